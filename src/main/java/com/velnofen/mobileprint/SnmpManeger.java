/*
 * Sends one SNMPv1 GET for the printer-name OID to a host on UDP port 161 and passes the outcome
 * to the caller's listener. getPrinterName feeds startSNMP, which builds the target and the PDU,
 * opens a new UDP transport and Snmp session, and sends the request asynchronously. The internal
 * listener cancels the request, forwards the event once, then closes the transport and session.
 * cancel and close work on the fields set by the latest startSNMP call, so a second call made
 * before the first answers replaces the first request's transport, session, PDU and listeners.
 */
package com.velnofen.mobileprint;

import java.io.IOException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpManeger {

    /**
     * The caller's listener for the pending request; every delivery path sets it to null, so the
     * caller gets at most one event per request.
     */
    private ResponseListener mLlistener;
    /**
     * Kept so that cancel can hand snmp4j the same listener instance that was registered with the
     * request.
     */
    private ResponseListener mSnmpResponseListener;
    private PDU pdu;
    private Snmp mSnmp;
    DefaultUdpTransportMapping mUtm;

    /**
     * Returns at once; the result, a timeout (null response) or an I/O error arrives later on the
     * listener.
     */
    public void getPrinterName(final String mAddress,final ResponseListener responseListener) {
        String oids = MibInfo.createPrinterNameOid();
        startSNMP(mAddress,oids,responseListener);
    }

    /**
     * Withdraws the pending request only when a session, PDU and listener all exist, then closes
     * the UDP transport but not the Snmp session.
     */
    public void cancel() {
        if (!nullCheck(mSnmp) && !nullCheck(pdu) && !nullCheck(mSnmpResponseListener)) {
            mSnmp.cancel(pdu, mSnmpResponseListener);
        }
        if (!nullCheck(mUtm)) {
            try {
                mUtm.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the transport and then the session, skipping whichever was never created; close
     * errors are only printed.
     */
    public void close() {
        if (!nullCheck(mUtm)) {
            try {
                mUtm.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!nullCheck(mSnmp)) {
            try {
                mSnmp.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean nullCheck(Object object) {
        if (null == object) {
            return true;
        } else {
            return false;
        }
    }

    private void startSNMP(final String mAddress, String oids, ResponseListener responseListener) {
        mLlistener = responseListener;
        CommunityTarget comTgt = new CommunityTarget();

        // プリンタのIPアドレスやポートを設定
        Address tartgetAddress = new UdpAddress(mAddress + "/161");
        comTgt.setAddress(tartgetAddress);

        // コミュニティ名設定
        String comname = "public";
        OctetString readNet = new OctetString(comname);
        comTgt.setCommunity(readNet);

        // SNMPバージョンを設定（0=v1,1=v2）
        comTgt.setTimeout(2000);
        // With a 2000 ms timeout and no retries, a silent printer produces an event with a null
        // response after about 2 s.
        comTgt.setRetries(0);
        comTgt.setVersion(0);
        // 取得データの設定
        pdu = new PDU();
        // getの種類（最初はこのままでOK）
        // 単回取得の場合
        pdu.setType(PDU.GET);
        // 最大取得回数（GETBULKを使う場合、連続取得して取り出したい回数）
        pdu.setMaxRepetitions(5);
        // SNMPに投げるoid
        OID oid = new OID(oids);
        pdu.add(new VariableBinding(oid));
        try {
            // Each call creates its own transport and session and stores them in the fields that
            // cancel and close act on.
            mUtm = new DefaultUdpTransportMapping();
            mSnmp = new Snmp(mUtm);
            // The session must be listening before get, or the reply datagram would not be
            // received.
            mSnmp.listen();
            // The order inside the callback is cancel, then deliver, then close. The request is
            // withdrawn before the caller runs, and the session stays open until the caller
            // returns.
            mSnmpResponseListener = new ResponseListener() {
                public void onResponse(ResponseEvent event) {
                    cancel();
                    if (null != mLlistener) {
                        mLlistener.onResponse(event);
                        mLlistener = null;
                    }
                    close();
                }
            };
            System.out.println("request start.");
            // Asynchronous send with no user handle; the method returns before any reply.
            mSnmp.get(pdu, comTgt, null, mSnmpResponseListener);

        } catch (IOException e) {
            // On an IO failure the transport is closed and the caller's listener gets an event carrying the error.
            e.printStackTrace();
            close();
            if (null != mLlistener) {
                // The field is cleared before the call, so a new request started from inside the
                // callback keeps its own listener.
                ResponseListener listener = mLlistener;
                mLlistener = null;
                // snmp4j 3.x takes the error together with a duration (nanoseconds); none elapsed.
                listener.onResponse(new ResponseEvent(this, tartgetAddress, pdu, null, null, e, 0));
            }
        }
    }
}
