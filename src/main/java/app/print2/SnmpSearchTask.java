package app.print2;

import android.util.Log;

import app.network.WifiManagerAdapter;

import app.print.PrinterOids;

import java.net.SocketException;

import l5.e_2;
import l5.p_2;

import snmp.ConnectParams;

import t5.b_2;

/**
 * Sends one broadcast SNMP request and reports the responder's address if its sysDescr has the
 * expected prefix. Otherwise it reports null.
 */
public class SnmpSearchTask extends CancellableTask {
    private final ConnectParams config;
    private p_2 session;

    public SnmpSearchTask(ConnectParams connectParams) {
        this.config = connectParams;
    }

    private e_2 createRequest(String str) {
        e_2 target = new e_2();
        // The address gets "/161" appended, the standard SNMP port.
        target.c(new s5.p_2(str + "/161"));
        target.M(new s5.k_2(this.config.getHost()));
        target.C(this.config.getTimeoutMillis());
        target.l(this.config.getCommunity());
        target.D(0);
        return target;
    }

    @Override
    protected void doInBackground() {
        String[] sysDescrOids = PrinterOids.getSysDescrOids();
        l5.k_2 request = new l5.k_2();
        request.X(-96);
        request.U(5);
        for (String str : sysDescrOids) {
            // Every OID from PrinterOids goes into the one request.
            request.a(new s5.s_2(new s5.j_2(str)));
        }
        n5.e_2 event;
        try {
            // the request goes to the broadcast address, the first matching printer answers
            String broadcast = WifiManagerAdapter.getInstance().getDhcpBroadcast();
            Log.d("SnmpSearchTask", "broadcast " + broadcast);
            event = sendRequest(request, createRequest(broadcast));
        } catch (Exception e) {
            e.printStackTrace();
            // A send failure ends the search with null, or with no callback if already cancelled.
            deliverResult(null);
            return;
        }
        // A cancel during the send, or no event, ends with null.
        if (isCancelled() || event == null) {
            deliverResult(null);
            return;
        }
        l5.k_2 response = event.c();
        if (response == null) {
            Log.d("SnmpSearchTask", "timeout");
            deliverResult(null);
            return;
        }
        // Any nonzero value here ends the search with null.
        if (response.C() != 0) {
            deliverResult(null);
            return;
        }
        // Only sysDescr (1.3.6.1.2.1.1.1.0) decides the result. Bindings matching neither branch
        // are skipped, and the first match ends the loop.
        for (s5.s_2 binding : response.O()) {
            if (binding.y()) {
                Log.d("SnmpSearchTask", "" + binding.a());
                deliverResult(null);
                return;
            } else if (binding.a().equals(new s5.j_2("1.3.6.1.2.1.1.1.0"))) {
                String obj = binding.c().toString();
                Log.d("SnmpSearchTask", obj);
                // A description without this prefix is taken as some other device, and the result
                // is null.
                if (!obj.startsWith("OKI")) {
                    deliverResult(null);
                    return;
                }
                String obj2 = event.a().toString();
                // Keeps the text before the first "/". For example, "h/161" becomes "h".
                int indexOf = obj2.indexOf("/");
                if (indexOf != -1) {
                    obj2 = obj2.substring(0, indexOf);
                }
                deliverResult(obj2);
                return;
            }
        }
        deliverResult(null);
    }

    protected void deliverResult(String str) {
        // Once cancelled, the session is closed and the callback never runs.
        if (isCancelled()) {
            closeSession();
        } else {
            postResult(str);
        }
    }

    protected n5.e_2 sendRequest(l5.k_2 request, e_2 target) throws SocketException, l5.i_2 {
        // Each send opens a new session and replaces the field, so closeSession reaches only the
        // latest one.
        this.session = new p_2(new b_2());
        this.session.z();
        return this.session.s(request, target);
    }

    protected void closeSession() {
        try {
            // Before any send the session is null. The resulting exception is caught and only
            // logged.
            this.session.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
