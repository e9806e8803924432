/*
 * Finds a printer on the local network by sending one SNMPv1 GET to the DHCP broadcast address for
 * the OIDs from PrinterOids.getSysDescrOids. If the responder's sysDescr value starts with a fixed
 * prefix, its IP address without the port becomes the result. Errors, timeouts, cancellation or a
 * mismatch give null instead. Every exit goes through deliverResult, which closes the session and
 * posts the result unless the task was cancelled.
 */
package app.print2;

import android.util.Log;

import app.network.WifiManagerAdapter;

import app.print.PrinterOids;

import java.io.IOException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import snmp.ConnectParams;

public class SnmpSearchTask extends CancellableTask {
    private final ConnectParams config;
    private Snmp session;

    public SnmpSearchTask(ConnectParams connectParams) {
        this.config = connectParams;
    }

    private CommunityTarget createRequest(String address) {
        CommunityTarget target = new CommunityTarget();
        target.setAddress(new UdpAddress(address + "/161"));
        target.setCommunity(new OctetString(this.config.getCommunity()));
        target.setTimeout(this.config.getTimeoutMillis());
        target.setRetries(this.config.getRetries());
        // With SNMPv1, failures come back as the PDU's error status. The timeout and retry count
        // bound how long get blocks.
        target.setVersion(SnmpConstants.version1);
        return target;
    }

    @Override
    protected void doInBackground() {
        String[] sysDescrOids = PrinterOids.getSysDescrOids();
        PDU request = new PDU();
        request.setType(PDU.GET);
        request.setMaxRepetitions(5);
        for (String oid : sysDescrOids) {
            request.add(new VariableBinding(new OID(oid)));
        }
        ResponseEvent event;
        try {
            // the request goes to the broadcast address, the first matching printer answers
            String broadcast = WifiManagerAdapter.getInstance().getDhcpBroadcast();
            Log.d("SnmpSearchTask", "broadcast " + broadcast);
            event = sendRequest(request, createRequest(broadcast));
        } catch (Exception e) {
            e.printStackTrace();
            deliverResult(null);
            return;
        }
        // Checked after the blocking get, so a cancel during the wait still produces no callback.
        if (isCancelled() || event == null) {
            deliverResult(null);
            return;
        }
        PDU response = event.getResponse();
        // A null response after all retries means no agent answered within the timeout.
        if (response == null) {
            Log.d("SnmpSearchTask", "timeout");
            deliverResult(null);
            return;
        }
        if (response.getErrorStatus() != PDU.noError) {
            deliverResult(null);
            return;
        }
        // Bindings are scanned in order, and an exception binding aborts the search even if a
        // later binding holds sysDescr.
        for (VariableBinding binding : response.getVariableBindings()) {
            if (binding.isException()) {
                Log.d("SnmpSearchTask", "" + binding.getOid());
                deliverResult(null);
                return;
            } else if (binding.getOid().equals(new OID("1.3.6.1.2.1.1.1.0"))) {
                String sysDescr = binding.getVariable().toString();
                Log.d("SnmpSearchTask", sysDescr);
                // Only the single response returned by get is examined, so a non-matching device
                // that answers first yields null.
                if (!sysDescr.startsWith("OKI")) {
                    deliverResult(null);
                    return;
                }
                String peerAddress = event.getPeerAddress().toString();
                int slash = peerAddress.indexOf("/");
                if (slash != -1) {
                    peerAddress = peerAddress.substring(0, slash);
                }
                deliverResult(peerAddress);
                return;
            }
        }
        // Reached when the response held no sysDescr binding at all.
        deliverResult(null);
    }

    protected void deliverResult(String address) {
        // The session is closed in every case, and once cancelled the callback never runs.
        closeSession();
        if (!isCancelled()) {
            postResult(address);
        }
    }

    protected ResponseEvent sendRequest(PDU request, CommunityTarget target) throws IOException {
        // Each request gets a new UDP session. listen must run before get so the reply can be
        // received, and this field is what closeSession closes.
        this.session = new Snmp(new DefaultUdpTransportMapping());
        this.session.listen();
        return this.session.get(request, target);
    }

    protected void closeSession() {
        try {
            // Close failures are only logged. If sendRequest threw before assigning the session,
            // the resulting NullPointerException is caught here too.
            this.session.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
