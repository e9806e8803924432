/*
 * Sends a single SNMPv1 sysDescr GET to the configured destination and reports each responding
 * device whose description starts with the expected vendor prefix. doInBackground issues the
 * request asynchronously, with onResponse as the callback. It then sleeps for the configured
 * timeout so replies can arrive before the session and transport are closed. onResponse runs on an
 * SNMP4J thread and hands each match to publishProgress, which delivers it to the progress
 * listener on the main thread. After the sleep, onPostExecute sets isFinished and notifies the
 * post-execute listener.
 */
package com.velnofen.mobileprint.model.network.snmp;

import android.os.AsyncTask;
import android.util.Log;

import com.velnofen.mobileprint.PrinterInfo;

import java.io.IOException;
import java.util.Timer;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

public class SearchTask extends AsyncTask<Void, PrinterInfo, Void> {

	public interface OnProgressUpdateListener {
		void onProgressUpdate(PrinterInfo printerInfo);
	}

	public interface OnPostExecuteListener {
		void onPostExecute();
	}

	private static final String TAG = "snmp.SearchTask";

	private final Timer timer;
	private OnProgressUpdateListener onProgressUpdateListener;
	private OnPostExecuteListener onPostExecuteListener;
	private final SnmpConfiguration configuration;
	/**
	 * Set only in onPostExecute; a cancelled AsyncTask skips onPostExecute, so the flag then stays
	 * false.
	 */
	private boolean isFinished;

	public SearchTask(SnmpConfiguration configuration) {
		this.configuration = configuration;
		this.isFinished = false;
		this.timer = new Timer();
		// Nothing is scheduled on this timer, so its thread is released at once.
		this.timer.cancel();
	}

	public void setOnProgressUpdateListener(OnProgressUpdateListener onProgressUpdateListener) {
		this.onProgressUpdateListener = onProgressUpdateListener;
	}

	public void setOnPostExecuteListener(OnPostExecuteListener onPostExecuteListener) {
		this.onPostExecuteListener = onPostExecuteListener;
	}

	public boolean isFinished() {
		return isFinished;
	}

	public boolean isCancelledWrapper() {
		return isCancelled();
	}

	@Override
	protected Void doInBackground(Void... voids) {
		Log.d("SearchTask", "doInBackground");
		DefaultUdpTransportMapping utm;
		try {
			utm = createDefaultUdpTransportMapping();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// Binding to u lets try-with-resources close the transport; the session is closed first.
		try (DefaultUdpTransportMapping u = utm; Snmp snmp = createSnmp(u)) {

			CommunityTarget ct = createCommunityTarget();
			PDU pdu = createPdu();

			snmp.listen();
			// The user handle is null, and replies go to onResponse instead of being returned
			// here.
			snmp.get(pdu, ct, null, this::onResponse);
			Log.d(TAG, "timeout = " + configuration.getTimeout());
			// Responses arrive asynchronously; wait for them before closing
			Thread.sleep(configuration.getTimeout());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected Snmp createSnmp(DefaultUdpTransportMapping utm) {
		return new Snmp(utm);
	}

	protected DefaultUdpTransportMapping createDefaultUdpTransportMapping() throws IOException {
		return new DefaultUdpTransportMapping();
	}

	protected PDU createPdu() {
		PDU pdu = new PDU();
		pdu.setType(PDU.GET);
		pdu.setMaxRepetitions(5);
		pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.1.1.0")));  // SNMPv2-MIB::[sysDescr].0

		return pdu;
	}

	protected CommunityTarget createCommunityTarget() {
		CommunityTarget ct = new CommunityTarget();
		ct.setAddress(new UdpAddress(configuration.getDestination() + "/161"));
		ct.setCommunity(new OctetString(configuration.getCommunityName()));
		// Each attempt waits a tenth of the timeout, with ten times the retries; for example,
		// timeout 3000 and retries 1 give attempts of 300 ms and 10 retries.
		ct.setTimeout(configuration.getTimeout() / 10);
		ct.setRetries(configuration.getRetries() * 10);
		ct.setVersion(SnmpConstants.version1);

		return ct;
	}

	protected void onResponse(ResponseEvent responseEvent) {
		PDU response = responseEvent.getResponse();
		// A null response is a timeout event and yields no device.
		if (response == null) {
			return;
		}
		for (VariableBinding vb : response.getVariableBindings()) {
			if (vb.isException()) {
				continue;
			}
			if (vb.getOid().equals(new OID("1.3.6.1.2.1.1.1.0"))) {
				String sysDescr = vb.getVariable().toString();
				if (sysDescr.startsWith("OKI")) {
					// The peer address reads host/port, so "host/161" becomes "host" before it is
					// passed to PrinterInfo.
					String destination = responseEvent.getPeerAddress().toString();
					if (destination.contains("/")) {
						destination = destination.substring(0, destination.indexOf("/"));
					}
					PrinterInfo printerInfo = new PrinterInfo(destination);
					printerInfo.setPrinterSysDescrWithSNMP(sysDescr);
					publishProgress(printerInfo);
				}
			}
		}
	}

	@Override
	protected void onProgressUpdate(PrinterInfo... values) {
		super.onProgressUpdate(values);
		if (onProgressUpdateListener != null) {
			// Each publishProgress call passes one PrinterInfo, so only values[0] is used.
			onProgressUpdateListener.onProgressUpdate(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		isFinished = true;
		if (onPostExecuteListener != null) {
			onPostExecuteListener.onPostExecute();
		}
	}
}
