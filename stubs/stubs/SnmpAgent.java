/*
 * Listens on UDP at the printer's host and answers SNMP GET requests with a matching community,
 * filling each OID from PrinterStub.snmpValue; close() ends the Snmp session.
 */
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Stand-in printer service: an SNMP v1 GET agent on UDP, answering from the printer's OID table
 * ({@link PrinterStub#snmpValue}). A request with another community is dropped, as agents do; an
 * unknown OID gives noSuchName.
 */
public class SnmpAgent implements Closeable {
    public static final int PORT = 161;

    private final PrinterStub printer;
    private final DefaultUdpTransportMapping transport;
    private final Snmp snmp;

    public SnmpAgent(PrinterStub printer, int port) throws IOException {
        this.printer = printer;
        transport = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName(printer.host), port));
        snmp = new Snmp(transport);
        snmp.addCommandResponder(new CommandResponder() {
            @Override
            public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
                answer(event);
            }
        });
        snmp.listen();
    }

    public int getPort() {
        return transport.getListenAddress().getPort();
    }

    protected void answer(CommandResponderEvent<?> event) {
        PDU request = event.getPDU();
        if (request == null || request.getType() != PDU.GET
                || !new OctetString(printer.community).equals(new OctetString(event.getSecurityName()))) {
            return;
        }
        PDU response = new PDU(request);
        response.setType(PDU.RESPONSE);
        for (int i = 0; i < response.size(); i++) {
            VariableBinding vb = response.get(i);
            String value = printer.snmpValue(vb.getOid().toString());
            if (value == null) {
                response.setErrorStatus(PDU.noSuchName);
                response.setErrorIndex(i + 1);
                vb.setVariable(Null.instance);
            } else if (response.getErrorStatus() == PDU.noError) {
                // Every found value is sent as an OctetString, while a real agent sends each
                // object's own type.
                vb.setVariable(new OctetString(value));
            }
        }
        event.setProcessed(true);
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                    event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                    event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() throws IOException {
        snmp.close();
    }
}
