/*
 * Fetches a caller-given list of OIDs from one device over SNMPv1 on a background thread and
 * reports a single Result. doInBackground sends one GET per OID in order through snmpGet. snmpGet
 * builds a fresh transport and session for each call and closes both afterwards. The first
 * timeout, disallowed error status or exception ends the run, and the remaining OIDs are never
 * sent. onPostExecute stores the Result on the main thread before notifying the listener, so
 * getResult is null until then.
 */
package com.velnofen.mobileprint.model.network.snmp;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

public class RequestCapabilityTask extends AsyncTask<Void, Void, RequestCapabilityTask.Result> {

	public enum ResultCode {
		OK,
		ERROR,
		TIMEOUT,
	}

	/**
	 * responses is null for TIMEOUT and ERROR; for OK it maps each requested OID to the string
	 * form of its value.
	 */
	public static class Result {

		private final ResultCode resultCode;
		private final HashMap<String, String> responses;

		public Result(ResultCode resultCode, HashMap<String, String> response) {
			this.resultCode = resultCode;
			this.responses = response;
		}

		public ResultCode getResultCode() {
			return resultCode;
		}

		public HashMap<String, String> getResponses() {
			return responses;
		}
	}

	private final String[] oids;
	private final SnmpConfiguration configuration;
	private Result result;
	private OnPostExecuteListener onPostExecuteListener;

	public interface OnPostExecuteListener {
		void onPostExecute(RequestCapabilityTask task);
	}

	public RequestCapabilityTask(String[] oids, SnmpConfiguration configuration) {
		this.oids = oids;
		this.configuration = configuration;
	}

	public SnmpConfiguration getConfiguration() {
		return configuration;
	}

	public void setOnPostExecuteListener(OnPostExecuteListener onPostExecuteListener) {
		this.onPostExecuteListener = onPostExecuteListener;
	}

	public String[] getOids() {
		return oids;
	}

	public Result getResult() {
		return result;
	}

	@Override
	protected Result doInBackground(Void... voids) {
		HashMap<String, String> responseMap = new HashMap<>();
		// Example: with oids {A, B} and no reply for A, the task returns TIMEOUT at once and B is
		// never requested.
		for (String oid : oids) {
			try {
				PDU response = snmpGet(oid);
				if (response == null) {
					return new Result(ResultCode.TIMEOUT, null);
				}
				// Only noError and noSuchName are accepted; any other error status gives ERROR.
				HashSet<Integer> allowedStatus = new HashSet<>(Arrays.asList(PDU.noError, PDU.noSuchName));
				if (!allowedStatus.contains(response.getErrorStatus())) {
					return new Result(ResultCode.ERROR, null);
				}
				responseMap.put(oid, response.getVariable(new OID(oid)).toString());
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				return new Result(ResultCode.ERROR, null);
			}

		}
		for (String oid : oids) {
			if (!responseMap.containsKey(oid)) {
				return new Result(ResultCode.ERROR, null);
			}
		}
		return new Result(ResultCode.OK, responseMap);
	}

	protected PDU snmpGet(String oid) throws IOException {
		// Try-with-resources closes the session before the transport, whatever the outcome.
		try (DefaultUdpTransportMapping utm = createDefaultUdpTransportMapping();
				Snmp snmp = createSnmp(utm)) {
			CommunityTarget ct = new CommunityTarget();
			// SNMP4J addresses take the form host/port, so the agent is reached on the standard
			// SNMP port 161.
			ct.setAddress(new UdpAddress(configuration.getDestination() + "/161"));
			ct.setCommunity(new OctetString(configuration.getCommunityName()));
			ct.setTimeout(configuration.getTimeout());
			ct.setRetries(configuration.getRetries());
			ct.setVersion(SnmpConstants.version1);

			PDU pdu = new PDU();
			pdu.setType(PDU.GET);
			pdu.setMaxRepetitions(5);
			VariableBinding vb = new VariableBinding(new OID(oid));
			pdu.add(vb);

			// The transport must be listening before the GET is sent, or the reply could not be
			// received.
			snmp.listen();
			// Blocks until a reply arrives or the timeout and retries run out; a null response
			// means no reply came.
			return snmp.get(pdu, ct).getResponse();
		}
	}

	/**
	 * The factories are protected so a subclass can supply other session or transport objects.
	 */
	protected Snmp createSnmp(DefaultUdpTransportMapping utm) {
		return new Snmp(utm);
	}

	protected DefaultUdpTransportMapping createDefaultUdpTransportMapping() throws IOException {
		return new DefaultUdpTransportMapping();
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);

		this.result = result;
		if (onPostExecuteListener != null) {
			onPostExecuteListener.onPostExecute(this);
		}
	}
}
