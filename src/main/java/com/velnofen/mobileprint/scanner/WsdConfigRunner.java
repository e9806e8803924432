/*
 * Discovers WSD scanners and saves their capabilities in SharedPreferences named by the selected
 * printer's id. run sends a Probe over UDP, then handles every reply from one response queue.
 * Probe and resolve matches lead to Resolve or HTTP Get requests. A parsed device description
 * starts an asynchronous SNMP name query whose callback saves HTTPURI, records the device and
 * requests scanner elements; the matching reply's formats, sizes, resolutions and colors are then
 * committed. openSocket, setTimeout and setToAddress must precede run, which hands socket, timeout
 * and target to worker threads.
 */
package com.velnofen.mobileprint.scanner;

import android.content.SharedPreferences;
import android.util.Log;

import wsd.transport.HttpTransceiverThread;
import wsd.transport.MessageQueue;
import wsd.transport.UdpReceiveThread;
import wsd.transport.UdpSendThread;

import print.wsd.CapabilityParser;
import print.wsd.DeviceDescriptionParser;
import print.wsd.ScannerElementsRequest;
import print.wsd.TransferGetRequest;

import app.print.SettingLabels;
import app.print2.Printer;
import com.velnofen.mobileprint.DeviceConfigurationData;

import settings.SettingsStore;

import snmp.ConnectParams;

import com.velnofen.mobileprint.model.network.snmp.SnmpManager;
import com.velnofen.mobileprint.wsdseach.xml.soap.Probe;
import com.velnofen.mobileprint.wsdseach.xml.soap.Resolve;

import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.VariableBinding;

import java.io.ByteArrayInputStream;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * Pulls scanner capabilities over WSDP.
 * Posts [endpoint, action, body, ...] onto requestQueue; handleGetResponse continues after async SNMP.
 */
public class WsdConfigRunner implements Runnable {
	// Local UDP ports cycle through 49152-49999
	private static int nextPort = 49152;
	private final int localPort;
	private boolean running = false;
	private DatagramSocket socket;
	private int timeout;
	/** Endpoint of the last received response */
	private String endpoint;
	private String toAddress = "";
	private final MobileScanActivity dialog;
	private final Printer selectedPrinter;
	private final SettingsStore scanSettings;
	/** Name and endpoint of the device whose scanner elements are requested */
	private DeviceConfigurationData wsdScannerStorage;
	/** Notified when the runner stops */
	private CompletionListener listener;

	public WsdConfigRunner(MobileScanActivity _dialog, Printer _selectedPrinter, SettingsStore _scanSettings) {
		dialog = _dialog;
		scanSettings = _scanSettings;
		selectedPrinter = _selectedPrinter;
		// Wraps before 50000, so the sequence repeats after 848 instances; the static counter is
		// advanced without locking.
		if (nextPort == 50000) {
			nextPort = 49152;
		}
		localPort = nextPort++;
	}

	public void resetTarget() {
		this.toAddress = "";
	}

	/**
	 * Needs a socket from a successful openSocket; otherwise socket is null and this throws
	 * NullPointerException.
	 */
	public void closeSocket(){
		socket.close();
		running = false;
	}
	public boolean isRunning() {
		return running;
	}

	/**
	 * On SocketException, for example a port in use, socket stays unset and running stays false,
	 * as isRunning reports.
	 */
	public void openSocket(){
		try {
			socket = new DatagramSocket(localPort);
			running = true;
		} catch (SocketException se) {
			se.printStackTrace();
		}
	}

	public void setListener(CompletionListener _listener) {
		listener = _listener;
	}

	public void setToAddress(String _toAddress) {
		toAddress = _toAddress;
	}
	
	public void setTimeout(int _timeout) {
		timeout = _timeout;
	}
	
	@Override
	public void run() {
		// The UDP send and receive threads share one socket. The HTTP thread takes requests from
		// subRequestQueue and is also given responseQueue, so every reply reaches the loop below.
		MessageQueue requestQueue = new MessageQueue();
		MessageQueue responseQueue = new MessageQueue();
		Thread udpSender = new UdpSendThread(requestQueue, socket);
		Thread udpReceiver = new UdpReceiveThread(responseQueue, socket, timeout);
		udpSender.start();
		udpReceiver.start();

		MessageQueue subRequestQueue = new MessageQueue();
		Thread httpTransceiver = new HttpTransceiverThread(subRequestQueue, responseQueue);
		httpTransceiver.start();
		
		wsdScannerStorage = new DeviceConfigurationData();
		Probe probeMessageBuilder = new Probe();

		String[] request = new String[3];
		request[0] = toAddress;
		// 3702 is the WS-Discovery port; each request array holds destination, port and message.
		request[1] = "3702";
		request[2] = probeMessageBuilder.getMessage();
		requestQueue.put(request);

		// Handle responses until the response queue is closed
		while (true) {
			request = responseQueue.take();
			if (request == null) {
				// Queue closed: notify the listener and stop the worker threads
				Log.i("WsdConfigRunner", "WsdConfigManager終了処理開始");
				//クリアする。。。のが良いのか？
				try {
					// After a cancelled scan, the stored HTTPURI is set to an empty string before
					// the listener is told.
					if (MobileScanActivity.scanCancelled) {
						SharedPreferences preferences = dialog.getSharedPreferences(selectedPrinter.getId(), 0);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("HTTPURI", "");
						editor.commit();
					}
					if (listener != null) {
						listener.onComplete();
					}
					// The HTTP and sender threads are interrupted before joining, but the receiver
					// is joined without an interrupt, so the join waits until that thread ends by
					// itself.
					httpTransceiver.interrupt();
					httpTransceiver.join();
					udpReceiver.join();
					udpSender.interrupt();
					udpSender.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.i("WsdConfigRunner", "WsdConfigManager終了処理終了");
				break;
			} else if (MobileScanActivity.scanCancelled){
				continue;
			}
			// Overwritten by every reply, so code that needs one device's endpoint must copy it
			// first.
			endpoint = request[0];
			String action = request[1];
			String body = request[2];
			Log.i("WsdConfigRunner", "requestQueue受信: " + action);
			
			if ("ProbeMatches".equals(action)) {
				//ProbeMatches受信
				String address = request[3];
				String uuid = request[4];
				String types = request[5];
				String xAddrs = request[6];
				// Only the exact types "false" and "Printer" are skipped. Without XAddrs the
				// device is resolved by UUID over UDP; with them, a transfer Get goes to the HTTP
				// thread with xAddrs as its fourth element.
				if (!"false".equals(types) && !"Printer".equals(types)) {
					if ("".equals(xAddrs)) {
						Log.i("WsdConfigRunner", "Resolve実行:" + endpoint);
						Resolve resolveMessageBuilder = new Resolve(uuid);
						requestQueue.put(new String[] { toAddress, "3702", resolveMessageBuilder.getMessage() });
					} else {
						Log.i("WsdConfigRunner", "Get実行:" + endpoint);
						TransferGetRequest transferGetRequest = new TransferGetRequest(uuid, address);
						subRequestQueue.put(new String[] { endpoint, "Get", transferGetRequest.getMessage(), xAddrs });
					}
				}
			} else if ("ResolveMatches".equals(action)) {
				//ResolveMatches受信
				String address = request[3];
				String uuid = request[4];
				String xAddrs = request[5];
				// A resolve match without XAddrs is dropped.
				if (!"".equals(xAddrs)) {
					Log.i("WsdConfigRunner", "Get実行:" + endpoint);
					TransferGetRequest transferGetRequest = new TransferGetRequest(uuid, address);
					subRequestQueue.put(new String[] { endpoint, "Get", transferGetRequest.getMessage(), xAddrs });
				}
			} else if ("GetResponse".equals(action)) {
				//GetResponse受信
				DeviceDescriptionParser deviceDescriptionParser = new DeviceDescriptionParser(new ByteArrayInputStream(body.getBytes()));
				// A description that fails to parse ends this device's chain here.
				if (deviceDescriptionParser.parse()) {
					final DeviceDescriptionParser parser = deviceDescriptionParser;
					// Copied because the SNMP reply arrives later on another thread, when the
					// endpoint field may already hold another reply's value.
					final String targetAddress = endpoint;
					final MessageQueue queue = subRequestQueue;
					// The second ConnectParams argument is the SNMP community name from the scan
					// settings.
					String scannerAddress = scanSettings.getSnmpCommunityName();
					int scannerTimeout = scanSettings.getTimeoutMillis();
					int scannerRetry = scanSettings.getRetryCount();
					SnmpManager scannerQueryExecutor = new SnmpManager();
					scannerQueryExecutor.getPrinterName(new ConnectParams(targetAddress, scannerAddress, scannerTimeout, scannerRetry),
							new ResponseListener() {
								@Override
								public <A extends org.snmp4j.smi.Address> void onResponse(ResponseEvent<A> response) {
									handleGetResponse(parser, queue, response, targetAddress);
								}
							});
				}
			} else if ("GetScannerElementsResponse".equals(action)) {
				// GetScannerElementsResponse受信
				CapabilityParser capabilityParser = new CapabilityParser(new ByteArrayInputStream(body.getBytes()));
				if (capabilityParser.parse()) {
					// JobStateにあるAddressと同じEndpointの場合だけ処理
					if (wsdScannerStorage.getAddress().equals(endpoint)){
						SharedPreferences preferences = dialog.getSharedPreferences(selectedPrinter.getId(), 0);
						SharedPreferences.Editor editor = preferences.edit();
						ArrayList<String> list;
						//Format
						list = capabilityParser.getFormats();
						// Each list is stored as a count plus labels numbered from 1: two formats
						// give FORMAT=2, with labels 1 and 2 holding list entries 0 and 1.
						editor.putInt("FORMAT",list.size());
						for (int i=1; i<=list.size(); i++) {
							editor.putString(SettingLabels.getFormatLabel(i), list.get(i-1));
						}

						//Maximum Size
						int[] maximumSize;
						//platenMaximumSize
						maximumSize = capabilityParser.getPlatenMaxSize();
						// Index 0 is the width and index 1 the height.
						editor.putInt("PLATEN MAXIMUMSIZE WIDTH",maximumSize[0]);
						editor.putInt("PLATEN MAXIMUMSIZE HEIGHT",maximumSize[1]);
						//adfMaximumSize
						maximumSize = capabilityParser.getAdfMaxSize();
						editor.putInt("ADF MAXIMUMSIZE WIDTH",maximumSize[0]);
						editor.putInt("ADF MAXIMUMSIZE HEIGHT",maximumSize[1]);

						//Resolution
						//platenResolution
						list = capabilityParser.getPlatenResolutions();
						editor.putInt("PLATEN RESOLUTION",list.size());
						for (int i=1; i<=list.size(); i++) {
							editor.putString(SettingLabels.getPlatenResolutionLabel(i), list.get(i-1));
						}

						//Color
						//platenColor
						list = capabilityParser.getColorEntries();
						editor.putInt("PLATEN COLOR",list.size());
						for (int i=1; i<=list.size(); i++) {
							editor.putString(SettingLabels.getPlatenColorLabel(i), list.get(i-1));
						}

						// Single commit persists all fields above at once
						editor.commit();
					}
				}
			}
		}
	}

	/**
	 * Called when the SNMP query returns. Stores HTTPURI, records the device name and
	 * endpoint in JobState and requests the scanner elements.
	 */
	private void handleGetResponse(final DeviceDescriptionParser deviceDescriptionParser, final MessageQueue httpQueue, final ResponseEvent<?> jsChangeEvent) {
		// Passes the endpoint field as it is at call time, which belongs to the latest reply
		// rather than necessarily the device that produced the parser.
		handleGetResponse(deviceDescriptionParser, httpQueue, jsChangeEvent, endpoint);
	}

	private void handleGetResponse(final DeviceDescriptionParser deviceDescriptionParser, final MessageQueue httpQueue, final ResponseEvent<?> jsChangeEvent, final String endpoint) {
		// DisplayName取得
		PDU fromState = jsChangeEvent.getResponse();
		String friendlyName = null;
		if (fromState != null) {
			// Use the first value as display name when the query succeeded
			if (fromState.getErrorStatus() == 0) {
				// Only the first binding is read, and only when the PDU reports no error and that
				// binding is not an exception value.
				VariableBinding xmlNode = fromState.get(0);
				if (!xmlNode.isException()) {
					friendlyName = xmlNode.getVariable().toString();
				}
			}
		}
		//HTTPURIをShared Preferenceに格納
		SharedPreferences preferences = dialog.getSharedPreferences(selectedPrinter.getId(), 0);
		SharedPreferences.Editor editor = preferences.edit();
		// HTTPURI is committed before the device is recorded and the elements request is queued.
		editor.putString("HTTPURI", deviceDescriptionParser.getScannerAddress());
		editor.commit();

		if (friendlyName == null) {
			wsdScannerStorage.setFriendlyName(deviceDescriptionParser.getFriendlyName());
		} else {
			wsdScannerStorage.setFriendlyName(friendlyName);
		}
		wsdScannerStorage.setAddress(endpoint);
		
		Log.i("WsdConfigRunner", "GetScannerElements実行:" + endpoint);
		ScannerElementsRequest scannerElementsRequest = new ScannerElementsRequest(deviceDescriptionParser.getScannerAddress(), "sca:ScannerConfiguration");
		// The description's scanner address is also the HTTP destination in the fourth element;
		// the reply is handled by run's GetScannerElementsResponse branch.
		httpQueue.put(new String[] { endpoint, "GetScannerElements", scannerElementsRequest.getMessage(), deviceDescriptionParser.getScannerAddress() });
	}

	/** Called when WsdConfigRunner stops */
	public interface CompletionListener {
		void onComplete();
	}
}
