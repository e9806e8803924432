/*
 * Sends one SNMP version 1 GET for the device name to UDP port 161 of the configured destination
 * and passes the outcome to a ResponseListener. getPrinterName supplies the OID, and startSNMP
 * opens a new UDP transport, blocks on the request, hands the response event to the listener, then
 * closes the transport.
 */
package com.velnofen.mobileprint.model.network.snmp;

import java.io.IOException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpManager {

    public void getPrinterName(SnmpConfiguration snmpConfig,
                                   ResponseListener listener) {
        // PrinterNameのOID
        startSNMP(snmpConfig, "1.3.6.1.2.1.1.5.0", listener);
    }

    private void startSNMP(SnmpConfiguration snmpConfig, String oid, ResponseListener listener) {
        try (DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping();
             Snmp snmp = new Snmp(transport)) {
            CommunityTarget target = new CommunityTarget();
            target.setAddress(new UdpAddress(snmpConfig.getDestination() + "/161"));
            target.setCommunity(new OctetString(snmpConfig.getCommunityName()));
            target.setTimeout(snmpConfig.getTimeout());
            target.setRetries(snmpConfig.getRetries());
            target.setVersion(SnmpConstants.version1);

            PDU pdu = new PDU();
            pdu.setType(PDU.GET);
            pdu.setMaxRepetitions(5);
            pdu.add(new VariableBinding(new OID(oid)));

            snmp.listen();
            // The synchronous get waits out the target's timeout and retries before returning, and
            // the listener runs on the calling thread. In SNMP4J the event's response is null when
            // nothing answered.
            listener.onResponse(snmp.get(pdu, target));

        } catch (IOException | RuntimeException e) {
            // On an I/O or runtime failure the stack trace is printed and the listener is not
            // called.
            e.printStackTrace();
        }
    }
}
