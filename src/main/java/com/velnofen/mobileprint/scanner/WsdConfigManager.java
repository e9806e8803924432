/*
 * Discovers a WSD scanner and stores its scan capabilities in preferences. run() starts UDP send
 * and receive threads on the socket bound by open(), plus an HTTP thread, and both receive paths
 * feed one response queue that run() drains in order. A Probe goes out first, and each
 * ProbeMatches leads to either a UDP Resolve or an HTTP Get. A GetResponse starts an SNMP name
 * lookup whose callback queues GetScannerElements, and the matching reply writes formats, sizes,
 * resolutions and colours to the device config preferences. Call open() and setUdpTimer() before
 * run(), because the socket and timer go to the threads at start.
 */
package com.velnofen.mobileprint.scanner;

import android.content.SharedPreferences;
import android.util.Log;

import com.velnofen.mobileprint.DeviceConfigurationData;
import com.velnofen.mobileprint.SaveKeys;
import com.velnofen.mobileprint.SnmpManeger;
import com.velnofen.mobileprint.activity.BaseActivity;
import com.velnofen.mobileprint.wsdseach.HttpTransceiverThread;
import com.velnofen.mobileprint.wsdseach.RequestQueue;
import com.velnofen.mobileprint.wsdseach.UDPReceiveThread;
import com.velnofen.mobileprint.wsdseach.UDPSendThread;
import com.velnofen.mobileprint.wsdseach.xml.soap.Get;
import com.velnofen.mobileprint.wsdseach.xml.soap.GetResponse;
import com.velnofen.mobileprint.wsdseach.xml.soap.GetScannerElements;
import com.velnofen.mobileprint.wsdseach.xml.soap.GetScannerElementsResponse;
import com.velnofen.mobileprint.wsdseach.xml.soap.Probe;
import com.velnofen.mobileprint.wsdseach.xml.soap.Resolve;

import java.io.ByteArrayInputStream;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;

import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.VariableBinding;

public class WsdConfigManager extends BaseActivity implements Runnable {

	private static final String TAG = "WsdConfigManager";

	// マルチキャストポート
	private static final String MULTICAST_PORT = "3702";

	// UDPソケットタイムアウト時間
	private int udpTimer;

	// 待ち受けUDPポート（競合しないようにする為ユニークな値をつけて割り当てる）
	private int myUdpPort;
	/**
	 * Shared counter for the next listen port: each constructor takes its value and increments it,
	 * so ports stay within 49152..49999.
	 */
	private static int udpPort = 49152;

	// 送信先
	private String sendIPAddres = "";
	private String sendHostPort;

	// 受信先
	private String receiveIPAddress;

	// UDPパケット送受信ソケット
	private DatagramSocket udpSocket;
	// UDPパケット送信スレッド
	private volatile UDPSendThread udpSendThread;
	// UDPパケット受信スレッド
	private volatile UDPReceiveThread udpReceiveThread;
	// TCP(HTTP)送受信スレッド
	private volatile HttpTransceiverThread httpThread;

	// ポートを開いたかどうか
	private boolean udpOpened = false;

	// デバイスコンフィグレーション
	private DeviceConfigurationData deviceConfigurationData;

	/**
	 * Loop guard for run(); the loop also ends when the response queue yields null.
	 */
	private volatile boolean done = false;

	private MobileScanActivity mActivity;

	private SharedPreferences mDeviceConfigPref;

	public WsdConfigManager(MobileScanActivity activity,
			SharedPreferences deviceConfigPref) {
		mActivity = activity;
		mDeviceConfigPref = deviceConfigPref;
		// 待ち受けポート設定
		if (udpPort == 50000)
			udpPort = 49152;
		// The wrap happens before a port is handed out: after the instance that gets 49999 the
		// counter is 50000, so the next instance resets it and gets 49152.
		myUdpPort = udpPort++;
	}

	/**
	 * Responses are handled one at a time until the queue returns null, then the worker threads
	 * are torn down.
	 */
	public void run() {
		// DPWSパケット送信キュー
		RequestQueue udpSendQueue = new RequestQueue();
		// DPWSパケット受信キュー
		RequestQueue responseQueue = new RequestQueue();

		// DPWSパケット送信スレッド開始
		udpSendThread = new UDPSendThread(udpSendQueue, udpSocket);
		// DPWSパケット受信スレッド開始
		udpReceiveThread = new UDPReceiveThread(responseQueue, udpSocket,
				udpTimer);
		// Both UDP threads share udpSocket, so replies to the Probe arrive on the port it was sent
		// from.
		udpSendThread.start();
		udpReceiveThread.start();

		// TCP送信キュー
		RequestQueue tcpRequestQueue = new RequestQueue();
		// TCP送受信スレッド
		httpThread = new HttpTransceiverThread(tcpRequestQueue, responseQueue);
		// The HTTP thread also writes its replies into responseQueue, so the loop below sees UDP
		// and HTTP results as one stream.
		httpThread.start();

		deviceConfigurationData = new DeviceConfigurationData();

		// メッセージクラスインスタンス化
		Probe probe = new Probe();

		// Resolve requests later reuse this port and sendIPAddres.
		sendHostPort = MULTICAST_PORT;
		// UDP send request layout: destination address, port, SOAP message.
		String[] requestQ = { sendIPAddres, sendHostPort, probe.getMessage() };

		// パケット送信
		udpSendQueue.putRequest(requestQ);

		while (!done) {

			// 返信待ち受け
			String[] responseQue = responseQueue.getRequest();

			// 空の場合はループを抜ける。
			if (responseQue == null) {
				// A null from the queue is the exit that leads to the teardown below.
				break;
			}

			// キャンセルボタンが押されていたら受信結果を処理しない
			if (mActivity.sCancelFlag) {
				// While cancelled, responses are still taken off the queue but dropped, so no
				// further requests are queued.
				continue;
			}

			// Receive情報
			receiveIPAddress = responseQue[0];
			// Every response array holds sender address, message type and message body in slots 0
			// to 2, and later slots depend on the type; receiveIPAddress is overwritten on each
			// pass.
			String receiveMsgType = responseQue[1];
			String receiveMsg = responseQue[2];

			Log.i(TAG, "requestQueue受信: " + receiveMsgType);

			// Probeパケットによる取得処理
			if ("ProbeMatches".equals(receiveMsgType)) {
				// ProbeMatches responses use slots 3 to 6; slot 5 is the type checked next and
				// slot 6 the transport addresses.
				String probeMatchesWsaTo = responseQue[3];
				String probeMatchesWsaAddress = responseQue[4];
				String probeMatcheswsdTypes = responseQue[5];
				String probeMatchesWsdXAddrs = responseQue[6];

				// A type slot of "false" or "Printer" skips the response; any other value goes on.
				if ("false".equals(probeMatcheswsdTypes)) {
					// OKI以外無視
					continue;
				} else if ("Printer".equals(probeMatcheswsdTypes)) {
					// プリンタは無視
					continue;
				}

				// With no transport address the device is resolved over UDP first, and the Resolve
				// goes to the Probe's destination and port, not to the responder's address.
				if ("".equals(probeMatchesWsdXAddrs)) {
					// Resolveパケットよる取得処理
					Log.i(TAG, "Resolve実行:" + receiveIPAddress);

					Resolve resolve = new Resolve(probeMatchesWsaAddress);

					// パラメータをセット
					String[] requestQ1 = { sendIPAddres, sendHostPort,
							resolve.getMessage() };

					// パケット送信
					udpSendQueue.putRequest(requestQ1);
				} else {
					// Getパケットよる取得処理
					Log.i(TAG, "Get実行:" + receiveIPAddress);

					Get get = new Get(probeMatchesWsaAddress,
							probeMatchesWsaTo);

					// パラメータをセット
					String[] requestQ1 = { receiveIPAddress, "Get",
							get.getMessage(), probeMatchesWsdXAddrs };
					// HTTP request layout: device address, request kind, SOAP body, endpoint from
					// XAddrs.
					tcpRequestQueue.putRequest(requestQ1);
				}
			}
			// Resolveパケットによる取得処理
			else if ("ResolveMatches".equals(receiveMsgType)) {
				String resolveMatchesWsaTo = responseQue[3];
				String resolveMatchesWsaAddress = responseQue[4];
				String resolveMatchesWsdXAddrs = responseQue[5];

				// A ResolveMatches without transport addresses is dropped, and that device goes no
				// further.
				if (!"".equals(resolveMatchesWsdXAddrs)) {
					// Get実行
					Log.i(TAG, "Get実行:" + receiveIPAddress);

					Get get = new Get(resolveMatchesWsaAddress,
							resolveMatchesWsaTo);

					// パラメータをセット
					String[] requestQ1 = { receiveIPAddress, "Get",
							get.getMessage(), resolveMatchesWsdXAddrs };
					tcpRequestQueue.putRequest(requestQ1);
				}
			}
			// Getパケットによる取得処理
			else if ("GetResponse".equals(receiveMsgType)) {
				// GetResponse受信
				GetResponse getResponse = new GetResponse(
						new ByteArrayInputStream(receiveMsg.getBytes()));
				// パースする
				if (getResponse.messageParser() == true) {

					// A failed parse drops the response. The SNMP lookup finishes later, and its
					// callback records the device and queues the next request while this loop
					// keeps reading.
					SnmpManeger snmpManeger = new SnmpManeger();
					// Copied into a final local because the callback runs after receiveIPAddress
					// may have been overwritten by another response.
					final String deviceIPAddress = receiveIPAddress;
					snmpManeger.getPrinterName(deviceIPAddress,
							new ResponseListener() {
								@Override
								public void onResponse(ResponseEvent responseEvent) {
									// 受信したデータを取得
									PDU resPDU = responseEvent.getResponse();

									// 応答がありエラーがない状態の時のみ処理を行う
									String printerName = null;
									// The SNMP name is used only when a response arrived, its
									// error status is 0 and its first binding is not an exception;
									// a timeout gives a null PDU and falls through to the friendly
									// name.
									if (resPDU != null) {
										if (resPDU.getErrorStatus() == 0) {
											VariableBinding var = resPDU
													.get(0);
											if (!var.isException()) {
												// MFPのプリンタ名を取得する。
												printerName = var
														.getVariable().toString();
											}
										}
									}

									// Finds the selected printer: SELECT_PRINTER index n reads key
									// "Printer"+n, whose value names the config preferences that
									// get the scanner URI; index 2, for example, reads "Printer2".
									String target = mActivity.mPrinterPref
											.getString(
													"Printer"
															+ mActivity.mPrinterPref
																	.getInt(
																			"SELECT_PRINTER",
																			-1),
													"");
									SharedPreferences.Editor editor = mActivity.getConfigPref(
											target).edit();
									editor.putString("HTTPURI",
											getResponse.getWsaAddressScanner());
									editor.commit();

									if (printerName == null) {
										// SNMPからプリンタ名が取得できなかった場合は、wsdpFriendlyNameを使用する。
										deviceConfigurationData.setFriendlyName(getResponse
												.getWsdpFriendlyName());
									} else {
										// SNMPで取得したプリンタ名を使用する。
										deviceConfigurationData
												.setFriendlyName(printerName);
									}
									// This IP is what the GetScannerElementsResponse branch
									// compares against, and a later GetResponse from another
									// device replaces it.
									deviceConfigurationData
											.setIPAddress(deviceIPAddress);

									// Get実行
									Log.i(TAG, "GetScannerElements実行:"
											+ deviceIPAddress);

									GetScannerElements getScannerElements = new GetScannerElements(
											getResponse.getWsaAddressScanner(),
											"sca:ScannerConfiguration");

									// パラメータをセット
									String[] requestQ1 = {
											deviceIPAddress,
											"GetScannerElements",
											getScannerElements.getMessage(),
											getResponse.getWsaAddressScanner() };
									// Goes through the same tcpRequestQueue as Get; the loop
									// expects its reply under the GetScannerElementsResponse type.
									tcpRequestQueue.putRequest(requestQ1);
								}
							});

				}
			}
			// Getパケットによる取得処理
			else if ("GetScannerElementsResponse".equals(receiveMsgType)) {
				GetScannerElementsResponse getScannerElementsResponse = new GetScannerElementsResponse(
						new ByteArrayInputStream(receiveMsg.getBytes()));

				// パースする
				if (getScannerElementsResponse.messageParser() == true) {
					// 設定デバイスと一致する場合のみ利用可能とする
					String settingIPAddress = deviceConfigurationData
							.getIPAddress();
					// Replies from any device other than the one last recorded by the SNMP
					// callback are ignored.
					if (settingIPAddress.equals(receiveIPAddress)) {
						// 状態の取得
						SharedPreferences.Editor editor = mDeviceConfigPref
								.edit();

						// 対応formatの取得
						ArrayList<String> mFormatValue = new ArrayList<String>();
						mFormatValue = getScannerElementsResponse
								.getFormatValue();
						// Lists are stored as a count plus 1-based keyed entries: formats [a, b]
						// give FORMAT=2 and entries under the keys for j=1 and j=2.
						editor.putInt("FORMAT", mFormatValue.size());

						for (int j = 1; j <= mFormatValue.size(); j++) {
							editor.putString(
									SaveKeys.PreferencesKey.TypeString
											.getScanDeviceFormatKey(j),
									mFormatValue.get(j - 1));
						}

						// 対応可能DocumentSizeAutoDetectの取得
						editor.putString("DOCUMENTSIZEAUTODETECT", String
								.valueOf(getScannerElementsResponse
										.isDocumentSizeAutoDetectSupported()));

						// 対応可能Brightnessの取得
						editor.putString("BRIGHTNESS", String
								.valueOf(getScannerElementsResponse
										.isBrightness()));

						// 対応可能Contrastの取得
						editor.putString("CONTRAST", String
								.valueOf(getScannerElementsResponse
										.isContrast()));

						// 原稿台サイズの取得
						int[] mPlatenMaximumSize = new int[2];
						// Fills the two-element array in place, index 0 as width and index 1 as
						// height, as the keys below store them.
						getScannerElementsResponse
								.getPlatenMaximumSize(mPlatenMaximumSize);
						editor.putInt("PLATEN MAXIMUMSIZE WIDTH",
								mPlatenMaximumSize[0]);
						editor.putInt("PLATEN MAXIMUMSIZE HEIGHT",
								mPlatenMaximumSize[1]);

						// ADFサイズの取得
						int[] mADFMaximumSize = new int[2];
						getScannerElementsResponse
								.getADFMaximumSize(mADFMaximumSize);
						editor.putInt("ADF MAXIMUMSIZE WIDTH",
								mADFMaximumSize[0]);
						editor.putInt("ADF MAXIMUMSIZE HEIGHT",
								mADFMaximumSize[1]);

						// 原稿台解像度の取得
						ArrayList<String> mResolution = new ArrayList<String>();
						mResolution = getScannerElementsResponse
								.getPlatenResolution();
						editor.putInt("PLATEN RESOLUTION", mResolution.size());

						for (int j = 1; j <= mResolution.size(); j++) {
							editor.putString(SaveKeys.PreferencesKey.TypeString
									.getScanDevicePlatenResolutionKey(j),
									mResolution.get(j - 1));
						}

						// 原稿台色設定の取得
						ArrayList<String> mColor = new ArrayList<String>();
						mColor = getScannerElementsResponse.getPlatenColor();
						editor.putInt("PLATEN COLOR", mColor.size());

						for (int j = 1; j <= mColor.size(); j++) {
							editor.putString(SaveKeys.PreferencesKey.TypeString
									.getScanDevicePlatenColorKey(j),
									mColor.get(j - 1));
						}

						// One commit writes every capability key from this response together.
						editor.commit();
					}
				}
			}
		} // while

		Log.i(TAG, "WsdConfigManager終了処理開始");

		try {

			// On cancel the selected printer's HTTPURI is cleared, which undoes any URI the SNMP
			// callback stored during this run.
			if (mActivity.sCancelFlag) {
				String target = mActivity.mPrinterPref.getString("Printer"
						+ mActivity.mPrinterPref.getInt("SELECT_PRINTER", -1),
						"");
				SharedPreferences.Editor editor = mActivity.getConfigPref(target).edit();
				editor.putString("HTTPURI", "");
				editor.commit();
			}

			// subResume() is called before the worker threads are stopped.
			mActivity.subResume();
			// ThreadのInterruptを呼び出す。
			httpThread.interrupt();
			httpThread.join();
			// The receive thread is joined without an interrupt, so this waits until it ends on
			// its own; the send thread is interrupted after it.
			udpReceiveThread.join();
			udpSendThread.interrupt();
			udpSendThread.join();

		} catch (InterruptedException e) {
			// An interrupt here skips the remaining joins.
			e.printStackTrace();
		}

		Log.i(TAG, "WsdConfigManager終了処理終了");

	}

	public void open() {
		try {
			// Binds the port chosen in the constructor. On failure the exception is only printed,
			// udpOpened stays false and udpSocket keeps its previous value.
			udpSocket = new DatagramSocket(myUdpPort);
			udpOpened = true;
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		// udpSocket is assigned only in open().
		udpSocket.close();
		udpOpened = false;
	}

	public boolean isOpened() {
		return udpOpened;
	}

	public void setSendIPAddres(String ipAddres) {
		sendIPAddres = ipAddres;
	}

	public void clearSendIPAddres() {
		sendIPAddres = "";
	}

	/**
	 * Read once when run() starts, to build the receive thread.
	 */
	public void setUdpTimer(int timer) {
		udpTimer = timer;
	}
}
