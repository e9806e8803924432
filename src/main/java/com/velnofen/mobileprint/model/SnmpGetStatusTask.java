/*
 * Asks a host over SNMPv1 for one status OID and reports whether the value reads exactly "TRUE",
 * passing that answer and the address to a listener. doInBackground builds a GET PDU. getEvent
 * opens a UDP session, sends synchronously and closes the session. The response is then checked
 * for a null PDU, an error status and a matching binding. Any exception, timeout, error status or
 * missing binding yields false. onCancelled closes the session stored in the snmp field by
 * getEvent.
 */
package com.velnofen.mobileprint.model;

import android.os.AsyncTask;
import android.util.Log;

import com.velnofen.mobileprint.MibInfo;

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

public class SnmpGetStatusTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "SnmpGetStatusTask";
    private static final String SNMP_COMMUNITY_NAME_PUBLIC = "public";
    private static final String VALUE_STATUS_ONLINE = "TRUE";
    /**
     * With the defaults a silent host gets up to four attempts of 3000 ms each, about 12 s, before
     * the event carries a null response.
     */
    private static final int DEFAULT_TIMEOUT_MS = 3000;
    private static final int MAX_REPETITIONS = 5;
    private static final int DEFAULT_RETRIES = 3;

    private Listener listener;
    private int timeoutMs = DEFAULT_TIMEOUT_MS;
    private final String address;
    /**
     * Set on the background thread by getEvent and closed from onCancelled; before getEvent runs
     * it is null, and the resulting exception is caught.
     */
    private Snmp snmp;

    public SnmpGetStatusTask(String address) {
        this.address = address;
    }

    /**
     * Must be called before execute, because createCommunityTarget reads it on the background
     * thread.
     */
    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * Closing here leads to the Snmp session being closed a second time if getEvent's finally
     * block has already run; any exception is printed.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        try {
            snmp.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Each OID string in this array gets its own binding below; at present there is only the
        // status OID.
        final String[] oids = {MibInfo.getMibStatus("")};
        PDU pdu = new PDU();
        pdu.setType(PDU.GET);
        pdu.setMaxRepetitions(MAX_REPETITIONS);
        for (String oidStr : oids) {
            pdu.add(new VariableBinding(new OID(oidStr)));
        }

        ResponseEvent responseEvent;
        try {
            responseEvent = getEvent(pdu);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "throw exception");
            return false;
        }

        PDU response = responseEvent.getResponse();
        // A null response means no reply arrived within the timeout and retries.
        if (null == response) {
            Log.d(TAG, "timeout");
            return false;
        } else if (response.getErrorStatus() == PDU.noError) {
            for (VariableBinding vb : response.getVariableBindings()) {
                // Skips bindings that carry an SNMP exception value or a different OID; the first
                // matching binding decides the result.
                if (vb.isException() || !vb.getOid().equals(new OID(MibInfo.getMibStatus("")))) {
                    continue;
                }
                Log.d(TAG, vb.getVariable().toString());
                // An exact, case-sensitive match, so "TRUE" gives true, while "true" or "1" gives
                // false.
                return VALUE_STATUS_ONLINE.equals(vb.getVariable().toString());
            }
            Log.d(TAG, "none response");
            return false;
        } else {
            Log.d(TAG, "error status : " + response.getErrorStatusText());
            return false;
        }
    }

    /**
     * A null PDU throws IllegalArgumentException. Every call creates a new session and closes it
     * in finally, even when get throws.
     */
    protected ResponseEvent getEvent(PDU pdu) throws Exception {
        if (null == pdu) {
            // コマンドが無い場合は引数エラー
            throw new IllegalArgumentException();
        }
        // Stored in the field so onCancelled can reach the session that is in use.
        snmp = new Snmp(new DefaultUdpTransportMapping());
        try {
            snmp.listen();
            // PDU送信
            return snmp.get(pdu, createCommunityTarget(address));
        } finally {
            snmp.close();
        }
    }

    @Override
    protected void onPostExecute(Boolean isOnline) {
        super.onPostExecute(isOnline);

        try {
            Log.d(TAG, "result isOnline:" + isOnline + " address: " + address);
            // A listener that was never set throws NullPointerException here; it is caught, so
            // only the log line remains.
            listener.onGetStatusTaskFinished(isOnline, address);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private CommunityTarget createCommunityTarget(String address) {
        CommunityTarget communityTarget = new CommunityTarget();
        communityTarget.setAddress(new UdpAddress(address + "/161"));
        communityTarget.setCommunity(new OctetString(SNMP_COMMUNITY_NAME_PUBLIC));
        communityTarget.setTimeout(timeoutMs);
        communityTarget.setRetries(DEFAULT_RETRIES);
        communityTarget.setVersion(SnmpConstants.version1);
        return communityTarget;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onGetStatusTaskFinished(boolean isOnline, String address);
    }
}
