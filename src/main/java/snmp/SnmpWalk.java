/*
 * SNMP session over a given transport, made AutoCloseable so that DiscoveryTask can close it with
 * try-with-resources.
 */
package snmp;

import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;

public class SnmpWalk extends Snmp implements AutoCloseable {
    public SnmpWalk(TransportMapping<?> transport) {
        super(transport);
    }
}
