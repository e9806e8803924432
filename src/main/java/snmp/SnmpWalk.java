package snmp;

import snmpcore.SnmpSession;
import snmpcore.Transport;

/**
 * Closeable session over a transport, closed by try-with-resources in DiscoveryTask.
 */
public class SnmpWalk extends SnmpSession implements AutoCloseable {
    public SnmpWalk(Transport transport) {
        super(transport);
    }
}
