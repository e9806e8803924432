/*
 * Wraps one SNMP4J session and UDP transport, created in the constructor, for an asynchronous
 * multi-OID GET tied to a PreviewActivity. get packs every OID into a single PDU and remembers it
 * together with its listener, so cancel can withdraw the pending request before closing. close
 * shuts the transport and the session, and dismisses the activity's wait-progress dialog when its
 * mIsPause flag is set.
 */
package com.velnofen.mobileprint.model.network.snmp;

import com.velnofen.mobileprint.activity.BaseActivity;
import com.velnofen.mobileprint.activity.PreviewActivity;

import java.io.IOException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class SnmpData {

	private final PreviewActivity previewActivity;
	private final org.snmp4j.transport.DefaultUdpTransportMapping mUtm;
	private final org.snmp4j.Snmp mSnmp;
	/**
	 * Both stay null until get runs, so calling cancel before get only closes the transport and
	 * the session.
	 */
	private PDU mPdu;
	private ResponseListener mSnmpResponseListener;

	public SnmpData(PreviewActivity previewActivity) throws IOException {
		this.previewActivity = previewActivity;
		mUtm = new org.snmp4j.transport.DefaultUdpTransportMapping();
		mSnmp = new org.snmp4j.Snmp(mUtm);
	}

	/**
	 * Drops the pending request so the listener is not called, and closes the transport and the session.
	 */
	public void  cancel(){
		if(mPdu != null && mSnmpResponseListener != null){
			mSnmp.cancel(mPdu, mSnmpResponseListener);

		}
		if(mUtm != null){
			try {
				mUtm.close();
				// The session is closed only if closing the transport did not throw.
				mSnmp.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Calls listen on each use. The listener receives the reply, or a null response on timeout, on
	 * an SNMP4J thread.
	 */
	public void get(String[] serchOids, CommunityTarget snmpConfiguration, ResponseListener snmpResponseListener) throws IOException {
		mSnmp.listen();

		mSnmpResponseListener = snmpResponseListener;

		mPdu = new PDU();
		mPdu.setType(PDU.GET);
		mPdu.setMaxRepetitions(5);
		for (String oid : serchOids) {
			OID targetOID = new OID(oid);
			VariableBinding vb = new VariableBinding(targetOID);
			mPdu.add(vb);
		}

		mSnmp.get(mPdu, snmpConfiguration, null, mSnmpResponseListener);
	}

	public void close() throws IOException {
		if(mUtm != null){
			try {
				mUtm.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(previewActivity.mIsPause) {
			previewActivity.dismissDialogFragment(BaseActivity.RequestCode.WAIT_PROGRESS.name());
		}
		mSnmp.close();
	}
}
