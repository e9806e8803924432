/*
 * Runs a WSD device discovery as a Runnable: it sends a Probe over UDP, then handles each entry
 * taken from a response queue by its message type and queues follow-up requests. Resolve goes out
 * over UDP; Get, GetPrinterElements and GetScannerElements go out over HTTP. open() should run
 * before run(), because both UDP threads are given the socket it creates, and the HTTP thread is
 * handed the same response queue as the UDP receiver. Device data is staged in two parallel temp
 * lists, then published to the parent activity's lists, optionally filtered by the color and
 * duplex toggles, and scanner capabilities are written into the published entries last.
 */
package com.velnofen.mobileprint.wsdseach;

import android.util.Log;

import com.velnofen.mobileprint.DeviceConfigurationData;
import com.velnofen.mobileprint.SnmpManeger;
import com.velnofen.mobileprint.activity.PrinterSettingActivity;
import com.velnofen.mobileprint.wsdseach.xml.soap.Get;
import com.velnofen.mobileprint.wsdseach.xml.soap.GetPrinterElements;
import com.velnofen.mobileprint.wsdseach.xml.soap.GetPrinterElementsResponse;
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

/**
 * 
 * WSD Searchの処理を行うクラス
 * 
 */
public class WsdSearchManager implements Runnable {
	/**
	 * 保持用のSoapMsgのWsaAddressをリストにして保持
	 */
	private ArrayList<GetResponseWsaAddress> tempSoapMsgWsaAddress;
	/**
	 * 保持用のDeviceConfigurationDataをリストにして保持
	 */
	private ArrayList<DeviceConfigurationData> tempDeviceConfigurationData;
	/**
	 * Search実行元のActivity
	 */
	private PrinterSettingActivity printerSetting;

	/**
	 * Created by open() and shared by the UDP send and receive threads; null until open()
	 * succeeds.
	 */
	private DatagramSocket udpSocket;

	/**
	 * UDP送信用のスレッド
	 */
	private volatile UDPSendThread udpSendThread;

	/**
	 * UDP受信用のスレッド
	 */
	private volatile UDPReceiveThread udpReceiveThread;

	/**
	 * HTTP送受信用のスレッド
	 */
	private volatile HttpTransceiverThread httpThread;

	private static final String TAG = "WsdSearchManager";

	/**
	 * マルチキャストIPアドレス
	 */
	private static final String MULTICAST_IP = "239.255.255.250";

	/**
	 * WSD Search用ポート
	 */
	private static final String MULTICAST_PORT = "3702";

	/**
	 * 送信先ポート
	 */
	private String sendHostPort;

	/**
	 * 受信した応答の送信元IPアドレス
	 */
	private String receiveIPAddress;
	/**
	 * 送信元ポート
	 */
	private int myUdpPort;
	/**
	 * 送信元ポート番号に使う変数
	 */
	private static int udpPort = 49152;
	/**
	 * 送信IPアドレス
	 */
	private String sendIPAddres = "";
	/**
	 * カラートグルボタンの値
	 */
	private boolean mIsCheckedColorToggle;
	/**
	 * 両面印刷可否のトグルボタンの状態
	 */
	private boolean mIsCheckedDuplexToggle;

	/** UDP Timer */
	private int mUdpTimer;

	/** UDPソケットが開かれたかどうか */
	private boolean udpOpened = false;
	
	/**
	 * Loop condition of run(); volatile so a write from another thread would be seen by the loop.
	 */
	private volatile boolean done = false;

	/**
	 * コンストラクタ
	 * 
	 * @param parent
	 *            WsdSearchを実行する親Activity
	 */
	public WsdSearchManager(PrinterSettingActivity parent) {
		this.printerSetting = parent;
		// Local ports cycle within 49152..49999 across instances. For example, a counter at 49999
		// gives this instance 49999 and leaves 50000, which the next instance resets to 49152
		// before taking it.
		if(udpPort == 50000){
			udpPort = 49152;
		}
		this.myUdpPort = udpPort;
		udpPort++;
	}
	
	@Override
	public void run() {
		// リクエストキューを生成
		RequestQueue udpSendQueue = new RequestQueue();
		RequestQueue responseQueue = new RequestQueue();

		// UDPスレッド生成・開始
		udpSendThread = new UDPSendThread(udpSendQueue, udpSocket);
		// mUdpTimer is passed by value here, so setUdpTimer must be called before run() to have
		// any effect.
		udpReceiveThread = new UDPReceiveThread(responseQueue, udpSocket,mUdpTimer);
		udpSendThread.start();
		udpReceiveThread.start();

		
		// TCPスレッド生成・開始
		RequestQueue tcpRequestQueue = new RequestQueue();
		// The HTTP thread shares responseQueue with the UDP receiver, so the loop below dispatches
		// every entry by its type field whatever its origin.
		httpThread = new HttpTransceiverThread(tcpRequestQueue, responseQueue);
		httpThread.start();

		// -----検索結果保持用リストの生成-----
		// 保持用のSoapMsgのWsaAddressをリストにして保持
		tempSoapMsgWsaAddress = new ArrayList<GetResponseWsaAddress>();
		// 保持用のDeviceConfigurationDataをリストにして保持
		tempDeviceConfigurationData = new ArrayList<DeviceConfigurationData>();

		// Probe生成
		Probe probe = new Probe();
		// 送信IPアドレスが未入力の場合は、マルチキャストIPアドレスを設定
		if ("".equals(sendIPAddres)) {
			// An empty address means multicast discovery; a value from setSendIPAddres sends the
			// Probe to that host instead. The multicast address stays in the field and is reused
			// for Resolve.
			sendIPAddres = MULTICAST_IP;
		}
		sendHostPort = MULTICAST_PORT;
		// Probe送信
		String[] requestQ = new String[3];
		// UDP requests are laid out as [host, port, message]; TCP requests below use [ip, type,
		// message, endpoint].
		requestQ[0] = sendIPAddres;
		requestQ[1] = sendHostPort;
		requestQ[2] = probe.getMessage();
		udpSendQueue.putRequest(requestQ);

		while (!done) { // 処理終了するまで
			String[] responseQue = null;
			
			// 応答を受信
			responseQue = responseQueue.getRequest();
			// Entries are [sender IP, message type, raw message, then type-specific fields]; a
			// null entry ends discovery and leads to thread shutdown.
			if (responseQue == null) {
				break;
			}
			// 送信元IPアドレス
			receiveIPAddress = responseQue[0];
			// 受信したメッセージタイプ
			String receiveMsgType = responseQue[1];
			// 受信したメッセージ本体
			String receiveMsg = responseQue[2];

			Log.i(TAG, "requestQueue受信: " + receiveMsgType);

			if ("ProbeMatches".equals(receiveMsgType)) {
				// ProbeMatches---------------------------------------------------------------------------------------------------------------------

				// 処理に必要なアドレスの取り出し
				String probeMatchesWsaTo = responseQue[3];
				// ProbeMatches carry wsa:To, the endpoint address, types and XAddrs at indices 3
				// to 6; a types value of "false" skips the device.
				String probeMatchesWsaAddress = responseQue[4];
				String probeMatcheswsdTypes = responseQue[5];
				String probeMatchesWsdXAddrs = responseQue[6];

				// 当該機器が、WSD印刷が可能な機器の場合のみ処理を行う
				if (!"false".equals(probeMatcheswsdTypes)) {

					// XAddresが得られたかどうかの判断によって処理を変える
					if ("".equals(probeMatchesWsdXAddrs)) {
						// XAddressが得られなかった場合は、改めてResolveを送信
						Log.i(TAG, "Resolve実行:" + receiveIPAddress);
						// Resolve生成
						Resolve resolve = new Resolve(probeMatchesWsaAddress);
						// Resolve送信
						String[] requestQ1 = new String[3];
						// Resolve goes back over UDP to the same destination as the Probe, naming
						// the device by its endpoint address.
						requestQ1[0] = sendIPAddres;
						requestQ1[1] = sendHostPort;
						requestQ1[2] = resolve.getMessage();
						udpSendQueue.putRequest(requestQ1);
					} else {
						// XAddreessが得られた場合は、改めてGetを送信
						Log.i(TAG, "Get実行:" + receiveIPAddress);
						// Get生成
						Get get = new Get(probeMatchesWsaAddress,
								probeMatchesWsaTo);
						// Get送信
						String[] requestQ1 = new String[4];
						// With XAddrs known, Get goes straight over HTTP to that URL, with the
						// sender IP as the first field.
						requestQ1[0] = receiveIPAddress;
						requestQ1[1] = "Get";
						requestQ1[2] = get.getMessage();
						requestQ1[3] = probeMatchesWsdXAddrs;
						tcpRequestQueue.putRequest(requestQ1);
					}

				}

			} else if ("ResolveMatches".equals(receiveMsgType)) {
				// ResolveMatches---------------------------------------------------------------------------------------------------------------------

				// 処理に必要なアドレスの取り出し
				String resolveMatchesWsaTo = responseQue[3];
				// ResolveMatches carry To, the endpoint address and XAddrs at indices 3 to 5; an
				// empty XAddrs drops the device.
				String resolveMatchesWsaAddress = responseQue[4];
				String resolveMatchesWsdXAddrs = responseQue[5];

				// XAddreessが得られた場合のみ実行
				if (!"".equals(resolveMatchesWsdXAddrs)) {
					Log.i(TAG, "Get実行:" + receiveIPAddress);
					// Get生成
					Get get = new Get(resolveMatchesWsaAddress, resolveMatchesWsaTo);
					// Get送信
					String[] requestQ1 = new String[4];
					requestQ1[0] = receiveIPAddress;
					requestQ1[1] = "Get";
					requestQ1[2] = get.getMessage();
					requestQ1[3] = resolveMatchesWsdXAddrs;
					tcpRequestQueue.putRequest(requestQ1);
				}

			} else if ("GetResponse".equals(receiveMsgType)) {
				// getResponse---------------------------------------------------------------------------------------------------------------------

				GetResponse getResponse = new GetResponse(new ByteArrayInputStream(receiveMsg.getBytes()));
				if(getResponse.messageParser()){
	
					//SNMP Getでプリンタ名の解決
					SnmpManeger snmpManeger = new SnmpManeger();
					// receiveIPAddress is a field overwritten on every loop pass, so it is copied
					// to a final local before the asynchronous SNMP callback captures it.
					final String responseIPAddress = receiveIPAddress;
					// The callback runs when the SNMP reply arrives, possibly after the loop has
					// moved on to other entries, which is why the temp lists are locked below.
					snmpManeger.getPrinterName(responseIPAddress, new ResponseListener() {
					
						@Override
						public void onResponse(ResponseEvent responseEvent) {
							// このGetResponseの送信元IPアドレス
							String receiveIPAddress = responseIPAddress;
							PDU resPDU = responseEvent.getResponse();
							
							String printerName = null;
							
							// No response (null, as on timeout) or an SNMP error status leaves
							// printerName null, and the WSD friendly name from GetResponse is used
							// instead.
							if(resPDU != null && resPDU.getErrorStatus() == PDU.noError) {
								//SNMPの取得に成功した場合プリンタ名を取得
								VariableBinding translatedBind = resPDU.get(0);
								
								// Only the first variable binding is read; an exception value such
								// as noSuchObject also falls back to the WSD name.
								if(translatedBind.isException()) {
									printerName = null;
								}else {
									printerName = translatedBind.getVariable().toString();
								}
							}
							
							GetResponseWsaAddress getResponseWsaAddress =
									new GetResponseWsaAddress();
							// printerのWsaAddressをセット
							getResponseWsaAddress.setPrinter(getResponse
									.getWsaAddressPrinter());
							// scannerのWsaAddressをセット
							getResponseWsaAddress.setScanner(getResponse
									.getWsaAddressScanner());
							// DeviceConfigurationDataの生成
							DeviceConfigurationData deviceConfigData = new DeviceConfigurationData();
							

							if(printerName == null){
								// プリンタ名を設定
								deviceConfigData.setFriendlyName(getResponse
											.getWsdpFriendlyName());
							}
							else{
								deviceConfigData.setFriendlyName(printerName);
							}
							
							// IPアドレスをセット
							deviceConfigData.setIPAddress(receiveIPAddress);
							// ArrayList<GetResponseWsaAddress>とArrayList<DeviceConfigurationData> に保持
							synchronized (tempDeviceConfigurationData) {
								// Both temp lists are appended under one lock, so index i in one
								// pairs with index i in the other; the GetPrinterElementsResponse
								// branch relies on that pairing.
								tempSoapMsgWsaAddress.add(getResponseWsaAddress);
								tempDeviceConfigurationData.add(deviceConfigData);
							}

							// wsaAddressPrinterの値によって処理を変える
							if (!"".equals(getResponse.getWsaAddressPrinter())) {
								// printer種別
	
								Log.i(TAG, "GetPrinterElements実行:"
										+ receiveIPAddress);
								// GetPrinterElements生成
								GetPrinterElements getPrinterElements = new GetPrinterElements(
										getResponse.getWsaAddressPrinter(),
										"pri:PrinterDescription",
										"pri:PrinterConfiguration");
								// GetPrinterElements送信
								String[] requestQ1 = new String[4];
								// A device with a printer endpoint is published only later, once
								// its GetPrinterElementsResponse passes the toggle filter; the
								// printer endpoint is also the request's target field.
								requestQ1[0] = receiveIPAddress;
								requestQ1[1] = "GetPrinterElements";
								requestQ1[2] = getPrinterElements.getMessage();
								requestQ1[3] = getResponse.getWsaAddressPrinter();
								tcpRequestQueue.putRequest(requestQ1);
							} else {
								// wsaAddressPrinterの値が無かった場合の処理
								// 通信元のIPアドレスを保持
								printerSetting.mIPAddressArray
										.add(receiveIPAddress);
								// Without a printer endpoint the device is published at once, with
								// no color or duplex filtering.
								printerSetting.soapMsgWsaAddress
										.add(getResponseWsaAddress);
								// プリンタ名をmResolvePrinterに保持
								if(printerName == null){
									printerSetting.mResolvePrinter = getResponse
										.getWsdpFriendlyName();
								}
								else{
									printerSetting.mResolvePrinter = printerName;
								}
								// ユーザーに通知
								printerSetting.notifyUser(printerSetting.mResolvePrinter
										+ ":\n" + receiveIPAddress);
								// DeviceConfigurationDataを設定配列に追加
								printerSetting.deviceConfigurationData
										.add(deviceConfigData);
	
								// wsaAddressPrinterが無くてwsAddressScannerが取得できた場合はそのままGetScannerElementsを実行
								Log.i(TAG, "GetScannerElements実行:"
										+ receiveIPAddress);
								// GetScannerElements is sent only when GetResponse named a scanner
								// endpoint; the log line above runs either way.
								if (!"".equals(getResponse.getWsaAddressScanner())) {
								// GetScannerElements生成
								GetScannerElements getScannerElements = new GetScannerElements(
										getResponse.getWsaAddressScanner(),
										"sca:ScannerConfiguration");
								// GetScannerElements送信
								String[] requestQ1 = new String[4];
								requestQ1[0] = receiveIPAddress;
								requestQ1[1] = "GetScannerElements";
								requestQ1[2] = getScannerElements.getMessage();
								requestQ1[3] = getResponse.getWsaAddressScanner();
								tcpRequestQueue.putRequest(requestQ1);
								}
	
							}
						}
					
					});
				}

			} else if ("GetPrinterElementsResponse".equals(receiveMsgType)) {
				// GetPrinterElementsResponse--------------------------------------------------------------------------------------------

				GetPrinterElementsResponse getPrinterElementsResponse = new GetPrinterElementsResponse(new ByteArrayInputStream(receiveMsg.getBytes()));
				if(getPrinterElementsResponse.messageParser()){
	
					// With neither toggle on, every parsed printer response for a staged device is
					// published.
					if (!mIsCheckedColorToggle && !mIsCheckedDuplexToggle) {
						// Duplex、Colorボタンが有効化されていない場合
	
						// 通信元のIPアドレスを
						// mIPAddressArrayに保持
						printerSetting.mIPAddressArray.add(receiveIPAddress);
						// ArrayList<GetResponseWsaAddress> tempSoapMsgWsaAddressから
						// soapMsgWsaAddressに保持
						GetResponseWsaAddress getResponseWsaAddress = null;
						synchronized (tempDeviceConfigurationData) {
						// The search matches by sender IP and stops at the first hit, so if one IP
						// answered twice only its earliest temp entry is used.
						for (int i = 0; i < tempDeviceConfigurationData.size(); i++) {
							// 送信元IPアドレスに対応した機器を検索
							DeviceConfigurationData deviceConfigData = tempDeviceConfigurationData
									.get(i);
							if (receiveIPAddress.equals(deviceConfigData
									.getIPAddress())) {
								// printerの情報とscannerの情報を配列に保持
								getResponseWsaAddress = tempSoapMsgWsaAddress
										.get(i);
								printerSetting.soapMsgWsaAddress
										.add(getResponseWsaAddress);
								// ArrayList<DeviceConfigurationData> tempDeviceConfigurationDataから
								// mResolvePrinterに保持
								printerSetting.mResolvePrinter = deviceConfigData
										.getFriendlyName();
								// ユーザーに通知
								printerSetting.notifyUser(printerSetting.mResolvePrinter
										+ ":\n" + receiveIPAddress);
								// DeviceConfigurationDataを設定配列に追加
								printerSetting.deviceConfigurationData
										.add(deviceConfigData);
								break;
							}

						}
						}
						// GetScannerElementsを実行
						Log.i(TAG, "GetScannerElements実行:"
								+ receiveIPAddress);
						// getResponseWsaAddress stays null when no temp entry matched, and then no
						// scanner request is sent.
						if (getResponseWsaAddress != null
								&& !"".equals(getResponseWsaAddress
										.getScanner())) {
							// GetScannerElements生成
							GetScannerElements getScannerElements = new GetScannerElements(
									getResponseWsaAddress.getScanner(),
									"sca:ScannerConfiguration");
							// GetScannerElements送信
							String[] requestQ1 = new String[4];
							requestQ1[0] = receiveIPAddress;
							requestQ1[1] = "GetScannerElements";
							requestQ1[2] = getScannerElements.getMessage();
							requestQ1[3] = getResponseWsaAddress.getScanner();
							tcpRequestQueue.putRequest(requestQ1);

						}

					} else {
						// 両面Btn、カラーBtnの状態によって処理を変える
						// true : 有効化された機能に対応している場合は処理を実行
						// false: 有効化された機能に対応していない場合は処理を実行しない
						boolean executeFunction = true;

						if (mIsCheckedDuplexToggle) {
							// 両面対応Btnが有効化されている場合
							// 両面ユニットの有無を取得
							String duplexerInstalled = getPrinterElementsResponse
									.getWsprDuplexerInstalled();
							// Only an explicit 0 or false rejects; any other value keeps the
							// device, in line with the WSD default of a duplexer being installed.
							if ("0".equals(duplexerInstalled)
									|| "false".equals(duplexerInstalled)) {
								// 1	 MUST	Printer has a duplexer installed. (Default)
								// 0	 MAY	Printer does not have a duplexer installed.
								executeFunction = false;
							}
						}

						if (mIsCheckedColorToggle) {
							// カラーBtnが有効化されている場合
							// カラー対応の有無を取得
							String colorSupported = getPrinterElementsResponse
									.getWsprColorSupported();
							if ("0".equals(colorSupported)
									|| "false".equals(colorSupported)) {
								// MUST	true	Printer supports color printing. (Default)
								// MAY	false	Printer does not support color printing.
								executeFunction = false;
							}
						}

						// Every enabled toggle must pass. For example, with both toggles on,
						// ColorSupported false drops the device even if a duplexer is installed.
						if (executeFunction) {
							// 通信元のIPアドレスを設定リストに保持
							printerSetting.mIPAddressArray.add(receiveIPAddress);
							// ArrayList<GetResponseWsaAddress> tempSoapMsgWsaAddressから
							// soapMsgWsaAddressに保持
							GetResponseWsaAddress getResponseWsaAddress = null;
							synchronized (tempDeviceConfigurationData) {
							for (int i = 0; i < tempDeviceConfigurationData
									.size(); i++) {
								// 送信元IPアドレスに対応した機器を検索
								DeviceConfigurationData deviceConfigData = tempDeviceConfigurationData
										.get(i);
								if (receiveIPAddress.equals(deviceConfigData
										.getIPAddress())) {
									// printerの情報とscannerの情報を配列に保持
									getResponseWsaAddress = tempSoapMsgWsaAddress
											.get(i);
									printerSetting.soapMsgWsaAddress
											.add(getResponseWsaAddress);
									// ArrayList<DeviceConfigurationData>
									// tempDeviceConfigurationDataから
									// mResolvePrinterに保持
									printerSetting.mResolvePrinter = deviceConfigData
											.getFriendlyName();
									// ユーザーに通知
									printerSetting.notifyUser(printerSetting.mResolvePrinter
											+ ":\n" + receiveIPAddress);
									// DeviceConfigurationDataを設定配列に追加
									printerSetting.deviceConfigurationData
											.add(deviceConfigData);
									break;
								}

							}
							}
							// GetScannerElementsを実行
							// スキャナのアドレスが存在するかチェック
							Log.i(TAG, "GetScannerElements実行:"
									+ receiveIPAddress);
							if (getResponseWsaAddress != null
									&& !"".equals(getResponseWsaAddress
											.getScanner())) {
								// GetScannerElements生成
								GetScannerElements getScannerElements = new GetScannerElements(
										getResponseWsaAddress.getScanner(),
										"sca:ScannerConfiguration");
								// GetScannerElements送信
								String[] requestQ1 = new String[4];
								requestQ1[0] = receiveIPAddress;
								requestQ1[1] = "GetScannerElements";
								requestQ1[2] = getScannerElements.getMessage();
								requestQ1[3] = getResponseWsaAddress.getScanner();
								tcpRequestQueue.putRequest(requestQ1);
							}
	
						}
					}
				}

			} else if ("GetScannerElementsResponse".equals(receiveMsgType)) {
				// GetScannerElementsResponse--------------------------------------------------------------------------------------------

				GetScannerElementsResponse getScannerElementsResponse = new GetScannerElementsResponse(new ByteArrayInputStream(receiveMsg.getBytes()));
				if(getScannerElementsResponse.messageParser()){
	
					// Capabilities go into entries already published to the activity, so a reply
					// for an IP never published changes nothing; every published entry with that
					// IP is updated.
					for (int i = 0; i < printerSetting.deviceConfigurationData
							.size(); i++) {
						DeviceConfigurationData deviceConfigurationData = printerSetting.deviceConfigurationData
								.get(i);
						String settingIPAddress = deviceConfigurationData
								.getIPAddress();
						if (settingIPAddress.equals(receiveIPAddress)) {
							// プラテン用最大値を設定
							int[] mMaximumSize = new int[2];
							mMaximumSize[0] = 0;
							mMaximumSize[1] = 0;
							getScannerElementsResponse
									.getPlatenMaximumSize(mMaximumSize);
							deviceConfigurationData
									.setPlatenMaximumSize(mMaximumSize);
							// ADF用最大値を設定
							getScannerElementsResponse
									.getADFMaximumSize(mMaximumSize);
							deviceConfigurationData
									.setADFMaximumSize(mMaximumSize);

							// Format
							ArrayList<String> mFormatValue = new ArrayList<String>();
							mFormatValue = getScannerElementsResponse
									.getFormatValue();
							// Formats, resolutions and colors are handed to their setters one
							// value at a time, in list order.
							for (int ii = 0; ii < mFormatValue.size(); ii++) {
								deviceConfigurationData
										.setFormatValue(mFormatValue.get(ii));
							}

							// 自動検知対応可否
							deviceConfigurationData
									.setDocumentSizeAutoDetect(getScannerElementsResponse
											.isDocumentSizeAutoDetectSupported());

							// 濃度
							deviceConfigurationData
									.setBrightness(getScannerElementsResponse
											.isBrightness());

							// コントラスト
							deviceConfigurationData
									.setContrast(getScannerElementsResponse
											.isContrast());

							// Platen Resolution
							ArrayList<String> mResolution = new ArrayList<String>();
							mResolution = getScannerElementsResponse
									.getPlatenResolution();
							for (int ii = 0; ii < mResolution.size(); ii++) {
								deviceConfigurationData
										.setPlatenResolution(mResolution.get(ii));
							}

							// Platen Color
							ArrayList<String> mColor = new ArrayList<String>();
							mColor = getScannerElementsResponse.getPlatenColor();
							for (int ii = 0; ii < mColor.size(); ii++) {
								deviceConfigurationData.setPlatenColor(mColor
										.get(ii));
							}
						}
					}
				}
			}
		}
		Log.i(TAG, "WsdSearchManager終了処理開始");
		try {
			// The HTTP thread is interrupted and joined first. The UDP receiver is joined without
			// an interrupt, so this waits until it finishes by itself, and then the sender is
			// interrupted and joined. An interrupt of this thread during any join skips the
			// remaining joins.
			httpThread.interrupt();
			httpThread.join();
			udpReceiveThread.join();
			udpSendThread.interrupt();
			udpSendThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "WsdSearchManager終了処理終了");
	}
	
	public void open() {
		try {
			// Binds to this instance's port; on failure the error is only printed and isOpened
			// stays false.
			udpSocket = new DatagramSocket(this.myUdpPort);
			udpOpened = true;
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	
	public void close() {
		// Requires a prior successful open(), since udpSocket is null otherwise.
		udpSocket.close();
		udpOpened = false;
	}
	
	public boolean isOpened() {
		return udpOpened;
	}

	/**
	 * 送信IPアドレスの設定
	 * 
	 * @param sendIPAddres
	 *            送信IPアドレス
	 */
	public void setSendIPAddres(String sendIPAddres) {
		// Read at the start of run(); an empty string selects multicast.
		this.sendIPAddres = sendIPAddres;
	}

	/**
	 * カラートグルボタンの状態を設定
	 * 
	 * @param isCheckedColorToggle
	 *            カラートグルボタンの状態
	 */
	public void setCheckedColorToggle(boolean isCheckedColorToggle) {
		// Read on every GetPrinterElementsResponse, so set it before run().
		this.mIsCheckedColorToggle = isCheckedColorToggle;
	}

	/**
	 * 両面印刷可否トグルボタンの状態を設定
	 * 
	 * @param isCheckedDuplexToggle
	 *            両面印刷可否トグルボタンの状態
	 */
	public void setCheckedDuplexToggle(boolean isCheckedDuplexToggle) {
		// Read on every GetPrinterElementsResponse, like the color toggle; set it before run().
		this.mIsCheckedDuplexToggle = isCheckedDuplexToggle;
	}

	/**
	 * UDP Timer設定
	 * 
	 * @param time
	 *            UDP Timer
	 */
	public void setUdpTimer(int time) {
		this.mUdpTimer = time;
	}

	public void clearSendIPAddres() {
		// Needed before reusing the instance for multicast, because run() stores the multicast
		// address into sendIPAddres when the field is empty.
		sendIPAddres = "";
	}
}
