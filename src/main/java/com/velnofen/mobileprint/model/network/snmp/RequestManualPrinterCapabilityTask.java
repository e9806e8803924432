/*
 * Identifies a manually entered device over SNMPv1 and then reads a model-specific OID list in the
 * background. doInBackground first fetches sysDescr. It goes on only if that succeeds and the
 * description starts with the expected vendor prefix. It then builds a PrinterInfo from the
 * destination and the description and requests the OIDs that MibInfo.createSerchOids returns for
 * obj.getPrinterModel(). onPostExecute keeps the outcome on the main thread before calling the
 * listener.
 */
package com.velnofen.mobileprint.model.network.snmp;

import android.os.AsyncTask;

import com.velnofen.mobileprint.MibInfo;
import com.velnofen.mobileprint.PrinterInfo;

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

public class RequestManualPrinterCapabilityTask extends AsyncTask<Void, Void, RequestManualPrinterCapabilityTask.Result> {

	public enum ResultCode {
		OK,
		ERROR,
		TIMEOUT,
	}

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

	private static final String TAG = "RequestManualPrinterCapabilityTask";

	private final SnmpConfiguration configuration;
	/**
	 * Optional label, null through the one-argument constructor; only getName reads it.
	 */
	private final String name;
	private Result result;
	private Listener listener;

	public interface Listener {
		void onPostExecute(RequestManualPrinterCapabilityTask task);
	}

	public RequestManualPrinterCapabilityTask( SnmpConfiguration configuration) {
		this(null, configuration);
	}

	public RequestManualPrinterCapabilityTask(String name, SnmpConfiguration configuration) {
		this.name = name;
		this.configuration = configuration;
	}

	public SnmpConfiguration getConfiguration() {
		return configuration;
	}

	public String getName() {
		return name;
	}

	public Result getResult() {
		return result;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Result doInBackground(Void... voids) {
		try {
			Result result = request(new String[]{"1.3.6.1.2.1.1.1.0"});  // SNMPv2-MIB::[sysDescr].0
			// A TIMEOUT or ERROR from the first phase is passed on unchanged, so a timeout stays
			// distinguishable from an error.
			if (result.resultCode != ResultCode.OK) {
				return result;
			}
			String printerSysDescrWithSNMP = result.responses.get("1.3.6.1.2.1.1.1.0");
			// A device whose sysDescr lacks the vendor prefix is reported as ERROR, not as a
			// timeout.
			if (printerSysDescrWithSNMP == null || !printerSysDescrWithSNMP.startsWith("OKI")) {
				return new Result(ResultCode.ERROR, null);
			}
			PrinterInfo obj = new PrinterInfo(configuration.getDestination());
			obj.setPrinterSysDescrWithSNMP(printerSysDescrWithSNMP);
			// The second Result is returned as is, so an OK map holds only the model-specific OIDs
			// and not sysDescr.
			return request(MibInfo.createSerchOids(obj.getPrinterModel()));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return new Result(ResultCode.ERROR, null);
		}
	}

	/**
	 * Sends one GET per OID, each with a new transport and session that are closed on exit.
	 * IOException escapes to the caller, and the first timeout or disallowed status returns at
	 * once, skipping the remaining OIDs.
	 */
	protected Result request(String[] oids) throws IOException {
		HashMap<String, String> responseMap = new HashMap<>();
		for (String oid : oids) {
			CommunityTarget ct = new CommunityTarget();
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
			try (DefaultUdpTransportMapping utm = createDefaultUdpTransportMapping();
					Snmp snmp = createSnmp(utm)) {

				snmp.listen();
				PDU response = snmp.get(pdu, ct).getResponse();
				if (response == null) {
					return new Result(ResultCode.TIMEOUT, null);
				}
				// noSuchName is tolerated along with noError; any other status gives ERROR.
				HashSet<Integer> allowedStatus = new HashSet<>(Arrays.asList(PDU.noError, PDU.noSuchName));
				if (!allowedStatus.contains(response.getErrorStatus())) {
					return new Result(ResultCode.ERROR, null);
				}
				responseMap.put(oid, response.getVariable(new OID(oid)).toString());
			}
		}
		// Every requested OID must have a value before OK is reported.
		for (String oid : oids) {
			if (!responseMap.containsKey(oid)) {
				return new Result(ResultCode.ERROR, null);
			}
		}
		return new Result(ResultCode.OK, responseMap);
	}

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
		if (listener != null) {
			listener.onPostExecute(this);
		}
	}
}
