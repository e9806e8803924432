/*
 * UDP transport mapping for SNMP that can be closed by try-with-resources; the constructor only
 * runs the default UDP mapping setup, which may throw SocketException.
 */
package snmp;

import java.net.SocketException;

import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpTransport extends DefaultUdpTransportMapping implements AutoCloseable {
    public SnmpTransport() throws SocketException {
    }
}
