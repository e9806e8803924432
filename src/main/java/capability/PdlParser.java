package capability;

import java.util.HashMap;

import app.print2.FileType;

/**
 * Reads the page description language from the PDL value of an SNMP capability read. Models that
 * are not asked for it print PCL.
 */
public class PdlParser {
    private final HashMap<String, String> values;

    public PdlParser(HashMap<String, String> values) {
        this.values = values;
    }

    public FileType parse() {
        String pdl = values.get("1.3.6.1.4.1.2001.1.1.1.1.11.1.10.550.1.2.1");
        if (pdl == null || "PCL".equals(pdl)) {
            return FileType.PCL;
        }
        return "PDF".equals(pdl) ? FileType.PDF : FileType.OTHER;
    }
}
