package capability;

import java.util.HashMap;

/**
 * Reads colour support from the printer-type value of an SNMP capability read: every type but
 * "MONO" prints colour.
 */
public class ColorParser {
    private final HashMap<String, String> values;

    public ColorParser(HashMap<String, String> values) {
        this.values = values;
    }

    public boolean parse() {
        return !"MONO".equals(values.get("1.3.6.1.4.1.2001.1.1.1.1.11.1.10.70.0"));
    }
}
