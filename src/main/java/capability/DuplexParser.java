package capability;

import java.util.HashMap;

/**
 * Reads duplex support from the duplex-unit value of an SNMP capability read: a "Null" value means
 * no duplex unit.
 */
public class DuplexParser {
    private final HashMap<String, String> values;

    public DuplexParser(HashMap<String, String> values) {
        this.values = values;
    }

    public boolean parse() {
        return !"Null".equals(values.get("1.3.6.1.4.1.2001.1.1.1.1.11.3.4.10.2.0"));
    }
}
