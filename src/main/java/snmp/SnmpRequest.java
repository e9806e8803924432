/*
 * Builds a community target and a one-binding GET PDU from ConnectParams, sends it through an
 * SnmpWalk over a fresh SnmpTransport, and turns the reply into bindings or an exception. Both
 * resources live only for one send call and are closed when it returns or throws.
 */
package snmp;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

/**
 * One SNMPv1 GET of one OID on its own transport. No reply within timeout and retries throws
 * TimeoutException; an error status other than noSuchName throws IOException.
 */
public class SnmpRequest {
    private final OID oid;
    private final ConnectParams config;

    public SnmpRequest(OID oid, ConnectParams config) {
        this.oid = oid;
        this.config = config;
    }

    public List<? extends VariableBinding> send() throws IOException, TimeoutException {
        try (SnmpTransport transport = new SnmpTransport();
             SnmpWalk walk = new SnmpWalk(transport)) {
            CommunityTarget<UdpAddress> target = new CommunityTarget<>();
            target.setAddress(new UdpAddress(config.getHost() + "/161"));
            target.setCommunity(new OctetString(config.getCommunity()));
            target.setTimeout(config.getTimeoutMillis());
            target.setRetries(config.getRetries());
            target.setVersion(SnmpConstants.version1);

            PDU pdu = new PDU();
            pdu.setType(PDU.GET);
            pdu.add(new VariableBinding(oid));

            walk.listen();
            PDU response = walk.get(pdu, target).getResponse();
            // snmp4j gives a null response when no reply came within the timeout and all retries.
            if (response == null) {
                throw new TimeoutException(oid.toString());
            }
            // noSuchName, which SNMPv1 returns for an unknown OID, is let through, so the caller
            // still gets the bindings.
            if (response.getErrorStatus() != PDU.noError && response.getErrorStatus() != PDU.noSuchName) {
                throw new IOException(response.getErrorStatusText());
            }
            return response.getVariableBindings();
        }
    }
}
