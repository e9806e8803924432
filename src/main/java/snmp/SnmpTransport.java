package snmp;

import java.net.SocketException;

import snmptransport.BaseTransport;

/**
 * Closeable, so DiscoveryTask opens it with try-with-resources and closes it.
 */
public class SnmpTransport extends BaseTransport implements AutoCloseable {
    public SnmpTransport() throws SocketException {
    }
}
