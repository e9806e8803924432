/*
 * Discovers network printers and scanners by multicasting a WS-Discovery Probe, then following
 * each reply through further SOAP requests, reporting devices to a listener. run starts a UDP
 * sender and a UDP receiver on the socket from open(), plus an HTTP thread. The receiver and the
 * HTTP thread post replies onto one response queue, which run drains. ProbeMatches leads to
 * Resolve or Get, ResolveMatches to Get, and GetResponse to an SNMP name lookup followed by
 * GetPrinterElements or GetScannerElements. Element responses then fill in device data. open and
 * setUdpTimeout must come before run, because run hands the socket and timeout to the threads when
 * it starts.
 */
package com.velnofen.mobileprint.wsdseach;

import android.util.Log;

import com.velnofen.mobileprint.DeviceConfigurationData;
import com.velnofen.mobileprint.model.DeviceOption;
import com.velnofen.mobileprint.model.NetworkPrinter;
import com.velnofen.mobileprint.model.network.snmp.SnmpConfiguration;
import com.velnofen.mobileprint.model.network.snmp.SnmpManager;
import com.velnofen.mobileprint.model.repository.CommonSettingRepositoryInterface;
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
import org.snmp4j.smi.VariableBinding;

/**
 * Usage:
 * WsdSearchRunner runner = new WsdSearchRunner(repository);
 * runner.setUdpTimeout(5000); // in milliseconds
 * runner.open();
 * runner.setListener(new WsdSearchRunner.Listener() {
 *     public void foundPrinter(NetworkPrinter result) {
 *        // called when a printer has been found by the searching engine
 *     }
 * });
 * Thread thread = new Thread(runner);
 * thread.start();
 * ...
 * thread.join();
 * runner.close();
 */
public class WsdSearchRunner implements Runnable {
    private static final String TAG = "WsdSearchRunner";
    /**
     * Standard WS-Discovery multicast group and port; Probe and Resolve messages are sent here.
     */
    private static final String MULTICAST_IP = "239.255.255.250";
    private static final String MULTICAST_PORT = "3702";

    /**
     * Next local port to hand out, shared by all instances. Constructors take 49152 through 49999
     * in turn, then wrap.
     */
    private static int udpPort = 49152;

    /**
     * Fixed at construction; open binds the socket to this port.
     */
    private final int myUdpPort;
    private DatagramSocket udpSocket = null;
    private int udpTimeout;
    /**
     * May stay null, in which case found devices are not reported.
     */
    private Listener listener;

    private final CommonSettingRepositoryInterface repository;
    private boolean udpOpened = false;

    /**
     * Devices recorded from GetResponse replies in the current run; element responses look entries
     * up by IP address. The list is recreated each time run starts.
     */
    private ArrayList<Value> values;

    public WsdSearchRunner(CommonSettingRepositoryInterface repository) {
        this.repository = repository;
        // Worked case: the instance that finds udpPort at 50000 resets it and gets 49152, leaving
        // udpPort at 49153.
        if (udpPort == 50000) {
            udpPort = 49152;
        }
        myUdpPort = udpPort++;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        values = new ArrayList<>();

        String[] requestMSG;                                    // 送信メッセージ 宛先IP, 宛先ポート, 送信メッセージ(XML)
        RequestQueue sendRequestQueue = new RequestQueue();
        RequestQueue rvcResponseQueue = new RequestQueue();
        // Both UDP threads share one socket, so unicast replies to what the sender multicasts
        // arrive at the receiver on that same port.
        UDPSendThread udpSend = new UDPSendThread(sendRequestQueue, udpSocket);
        UDPReceiveThread udpReceive = new UDPReceiveThread(rvcResponseQueue, udpSocket, udpTimeout);
        udpSend.start();
        udpReceive.start();

        RequestQueue sendHttpRequestQueue = new RequestQueue();
        HttpTransceiverThread httpTrx = new HttpTransceiverThread(sendHttpRequestQueue, rvcResponseQueue);
        httpTrx.start();

        // 送信先情報
        requestMSG = new String[]{
                MULTICAST_IP,             // 1.宛先IP
                MULTICAST_PORT,           // 2.宛先ポート
                new Probe().getMessage(), // 3.送信メッセージ(XML)
        };

        // This Probe is the only request run queues itself; every later request is queued by a
        // handler reacting to a reply.
        sendRequestQueue.putRequest(requestMSG);

        while (true) {
            String ipaddr;                                         // 応答元IP
            String method;                                          // 復帰したメッセージの種別(サービス)
            String returnXML;                                       // 復帰したメッセージ(XML)

            // 応答を取り出す（nullならループを抜ける）
            requestMSG = rvcResponseQueue.getRequest();                  // 1.ipaddr 2.method 3.returnXML
            // The loop ends only when the response queue returns null. Unrecognized method names
            // are ignored.
            if (requestMSG == null) {
                break;
            }
            ipaddr = requestMSG[0];
            method = requestMSG[1];
            returnXML = requestMSG[2];
            Log.d(TAG, "requestQueue受信: " + method + " " + ipaddr);

            if ("ProbeMatches".equals(method)) {
                onReceiveProbeMatches(ipaddr, sendRequestQueue, sendHttpRequestQueue, requestMSG);
            } else if ("ResolveMatches".equals(method)) {
                onReceiveResolveMatches(ipaddr, sendHttpRequestQueue, requestMSG);
            } else if ("GetResponse".equals(method)) {
                onReceiveGetResponse(ipaddr, sendHttpRequestQueue, returnXML);
            } else if ("GetPrinterElementsResponse".equals(method)) {
                onReceiveGetPrinterElementsResponse(ipaddr, sendHttpRequestQueue, returnXML);
            } else if ("GetScannerElementsResponse".equals(method)) {
                onReceiveGetScannerElementsResponse(ipaddr, returnXML);
            }
        }
        Log.d(TAG, "WsdSearchManager終了処理開始");

        // The HTTP thread is interrupted and joined first. The receive thread is joined without an
        // interrupt, so this waits for its socket timeout or for the socket to close. The sender
        // is interrupted and joined last.
        try {
            httpTrx.interrupt();
            httpTrx.join();
            udpReceive.join();
            udpSend.interrupt();
            udpSend.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "WsdSearchManager終了処理終了");
    }

    /**
     * Copies scanner capabilities into every entry whose address matches. The list fields are
     * appended to, not replaced, so a repeated response for the same address adds its values
     * again. A failed parse leaves all entries unchanged.
     */
    protected void onReceiveGetScannerElementsResponse(String address, String returnXML) {
        Log.d(TAG, "onReceiveGetScannerElementsResponse");
        ByteArrayInputStream inTemp = new ByteArrayInputStream(returnXML.getBytes());
        GetScannerElementsResponse scannerResult = new GetScannerElementsResponse(inTemp);
        if (!scannerResult.messageParser()) {
            // XML解析失敗
            return;
        }

        for (Value value : values) {
            DeviceConfigurationData data = value.getDeviceConfigurationData();
            if (data.getAddress().equals(address)) {
                data.setPlatenMaximumSize(scannerResult.getPlatenMaximumSize());
                data.setADFMaximumSize(scannerResult.getADFMaximumSize());
                data.getFormats().addAll(scannerResult.getFormatValue());
                data.setDocumentSizeAutoDetect(scannerResult.isDocumentSizeAutoDetectSupported());
                data.setBrightness(scannerResult.isBrightness());
                data.setContrast(scannerResult.isContrast());
                data.getResolutions().addAll(scannerResult.getPlatenResolution());
                data.getColors().addAll(scannerResult.getPlatenColor());
            }
        }
    }

    /**
     * Reports a printer with color and duplex options, then requests scanner elements if the same
     * device's GetResponse gave a scanner endpoint. Only the first entry with a matching address
     * is used. If no entry matches, nothing is reported or requested.
     */
    protected void onReceiveGetPrinterElementsResponse(String addr, RequestQueue sendHttpRequestQueue, String returnXML) {
        Log.d(TAG, "onReceiveGetPrinterElementsResponse");
        ByteArrayInputStream inTemp = new ByteArrayInputStream(returnXML.getBytes());
        GetPrinterElementsResponse printerInfo = new GetPrinterElementsResponse(inTemp);
        if (printerInfo.messageParser()) {
            boolean supportsDuplex;
            String value = printerInfo.getWsprDuplexerInstalled();
            // Only "0" and "false" mean no duplex; "1", "true", any other text and null all give
            // true. Color below follows the same rule.
            if ("0".equals(value) || "false".equals(value)) {
                supportsDuplex = false;
            } else {
                supportsDuplex = true;
            }
            boolean supportsColor;
            value = printerInfo.getWsprColorSupported();
            if ("0".equals(value) || "false".equals(value)) {
                supportsColor = false;
            } else {
                supportsColor = true;
            }

            GetResponseWsaAddress scannerAddr = null;
            for (Value v : values) {
                String address = v.getDeviceConfigurationData().getAddress();
                if (addr.equals(address)) {
                    scannerAddr = v.getGetResponseWsaAddress();

                    NetworkPrinter result = new NetworkPrinter(
                            v.getDeviceConfigurationData().getFriendlyName(),
                            new DeviceOption(supportsColor, supportsDuplex),
                            addr);
                    if (listener != null) {
                        listener.foundPrinter(result);
                    }
                    break;
                }
            }

            Log.d(TAG, "GetScannerElements実行:" + addr);
            String[] requestMSG;

            // Scan supported
            if (scannerAddr != null) {
                String scannerAddress = scannerAddr.getScanner();
                if (!"".equals(scannerAddress)) {                            // スキャン機能あり
                    GetScannerElements getMSG = new GetScannerElements(scannerAddress, "sca:ScannerConfiguration");
                    // HTTP requests are [device IP, method, XML, endpoint]; the scanner endpoint
                    // address is both the message target and the POST URL.
                    requestMSG = new String[]{addr, "GetScannerElements", getMSG.getMessage(), scannerAddress};
                    sendHttpRequestQueue.putRequest(requestMSG);            // GetScannerElements送信
                }
            }
        }
    }

    /**
     * Handles a device's metadata reply. After a successful parse, it asks the device over SNMP
     * for a printer name, using the repository's community name, timeout and retries. Everything
     * else happens in the SNMP callback. A failed parse stops here, and the device is not
     * recorded.
     */
    protected void onReceiveGetResponse(String addr, RequestQueue sendHttpRequestQueue, String returnXML) {
        Log.d(TAG, "onReceiveGetResponse");
        ByteArrayInputStream inTemp = new ByteArrayInputStream(returnXML.getBytes());
        GetResponse responseMessage = new GetResponse(inTemp);

        if (responseMessage.messageParser()) {
            String communityName = repository.getSnmpCommunityName();
            int timeout = repository.getDefaultSnmpTimeoutMs();
            int retry = repository.getDefaultSnmpRetries();
            SnmpConfiguration configuration = new SnmpConfiguration(addr, communityName, timeout, retry);
            SnmpManager manager = new SnmpManager();
            manager.getPrinterName(configuration, event -> {
                PDU response = event.getResponse();
                String prntrName = null;
                // The SNMP name is used only when a response arrived with no error status and its
                // first binding is not an exception. Otherwise prntrName stays null, and the WSD
                // friendly name is used.
                if (response != null && response.getErrorStatus() == PDU.noError) {
                    VariableBinding vb = response.get(0);
                    if (!vb.isException()) {
                        prntrName = vb.getVariable().toString();
                    }
                }

                String[] requestMSG;
                GetResponseWsaAddress addrs = new GetResponseWsaAddress();
                addrs.setScanner(responseMessage.getWsaAddressScanner());
                String addrPr = responseMessage.getWsaAddressPrinter();

                DeviceConfigurationData deviceData = new DeviceConfigurationData();
                if (prntrName == null) {
                    deviceData.setFriendlyName(responseMessage.getWsdpFriendlyName());
                } else {
                    deviceData.setFriendlyName(prntrName);
                }
                deviceData.setAddress(addr);
                // The entry is recorded before any element request is queued, so the element
                // response handlers can find it by address.
                values.add(new Value(addrs, deviceData));

                // With a printer address, reporting waits for GetPrinterElementsResponse. Without
                // one, the device is reported now with default options and its scanner elements
                // are requested directly when a scanner address was given.
                if (!"".equals(addrPr)) {
                    Log.d(TAG, "GetPrinterElements実行:" + addr);
                    // The printer endpoint address serves as both the message target and the POST
                    // URL.
                    GetPrinterElements getMSG = new GetPrinterElements(responseMessage.getWsaAddressPrinter(), "pri:PrinterDescription", "pri:PrinterConfiguration");
                    String wsaTo = responseMessage.getWsaAddressPrinter();
                    requestMSG = new String[]{addr, "GetPrinterElements", getMSG.getMessage(), wsaTo};
                    sendHttpRequestQueue.putRequest(requestMSG);
                } else {
                    if (prntrName == null) {
                        prntrName = responseMessage.getWsdpFriendlyName();
                    }
                    NetworkPrinter result = new NetworkPrinter(
                            prntrName,
                            new DeviceOption(),
                            addr);
                    if (listener != null) {
                        listener.foundPrinter(result);
                    }

                    Log.d(TAG, "GetScannerElements実行:" + addr);
                    String addrSc = responseMessage.getWsaAddressScanner();
                    if (!"".equals(addrSc)) {                                // スキャン機能あり
                        GetScannerElements getMSGSc = new GetScannerElements(addrSc, "sca:ScannerConfiguration");
                        String wsaTo = responseMessage.getWsaAddressScanner();
                        requestMSG = new String[]{addr, "GetScannerElements", getMSGSc.getMessage(), wsaTo};
                        sendHttpRequestQueue.putRequest(requestMSG);         // GetScannerElements送信
                    }
                }
            });
        }
    }

    /**
     * Handles a Resolve reply laid out as [IP, "ResolveMatches", XML, To, Address, XAddrs].
     * Without XAddrs there is no URL for Get, so the device is dropped. Element 4 is passed to Get
     * first and element 3 second, and the Get is posted to the XAddrs value.
     */
    protected void onReceiveResolveMatches(String addr, RequestQueue sendHttpRequestQueue, String[] requestMSG) {
        Log.d(TAG, "onReceiveResolveMatches");
        String[] sendMSG;

        // Request Variable
        String wsaAddressTo;
        String wsaAddressFrom;
        String xAddrSource;

        xAddrSource = requestMSG[5];
        if ("".equals(xAddrSource)) {
            // XAddrsが得られなかった
            return;
        }
        wsaAddressTo = requestMSG[3];
        wsaAddressFrom = requestMSG[4];


        Log.d(TAG, "Get実行:" + addr);
        Get getMSG = new Get(wsaAddressFrom, wsaAddressTo);
        sendMSG = new String[]{addr, "Get", getMSG.getMessage(), xAddrSource};
        sendHttpRequestQueue.putRequest(sendMSG);
    }

    /**
     * Handles a Probe reply laid out as [IP, "ProbeMatches", XML, To, Address, Types, XAddrs]. A
     * Types value of "false" drops the device. When XAddrs is present, Get is posted to it
     * directly. Otherwise a Resolve for the match's address is multicast, and its ResolveMatches
     * reply returns through the receive thread.
     */
    protected void onReceiveProbeMatches(String addr, RequestQueue sendRequestQueue, RequestQueue sendHttpRequestQueue, String[] requestMSG) {
        Log.d(TAG, "onReceiveProbeMatches");
        String[] sendMSG;

        // Request Variable
        String wsaAddressTo;
        String wsaAddressFrom;
        String wsdTypes;
        String xAddrSource;

        wsaAddressTo = requestMSG[3];
        wsaAddressFrom = requestMSG[4];
        wsdTypes = requestMSG[5];
        xAddrSource = requestMSG[6];
        if ("false".equals(wsdTypes)) {
            return;
        }
        if ("".equals(xAddrSource)) {
            Log.d(TAG, "Resolve実行:" + addr);
            Resolve resolveMSG = new Resolve(wsaAddressFrom);
            sendMSG = new String[]{MULTICAST_IP, MULTICAST_PORT, resolveMSG.getMessage()};
            sendRequestQueue.putRequest(sendMSG);
        } else {
            Log.d(TAG, "Get実行:" + addr);
            Get getMSG = new Get(wsaAddressFrom, wsaAddressTo);
            sendMSG = new String[]{addr, "Get", getMSG.getMessage(), xAddrSource};
            sendHttpRequestQueue.putRequest(sendMSG);
        }
    }

    /**
     * Binds to the port chosen at construction; SocketException is thrown if the bind fails.
     */
    public void open() throws SocketException {
        udpSocket = new DatagramSocket(myUdpPort);
        udpOpened = true;
    }

    /**
     * Closing the socket also makes a receive in progress throw, which ends the receive thread.
     */
    public void close() {
        if (udpSocket != null) {
            udpSocket.close();
        }
        udpOpened = false;
    }

    /**
     * Reflects only calls to open and close, not the socket's actual state.
     */
    public boolean isOpened() {
        return udpOpened;
    }

    public void setUdpTimeout(int timeout) {
        udpTimeout = timeout;
    }

    /**
     * Pairs a device's scanner endpoint holder with its configuration data; one entry is added per
     * successful GetResponse callback.
     */
    private static class Value {
        private final GetResponseWsaAddress spec;
        private final DeviceConfigurationData deviceConfigurationData;

        public Value(GetResponseWsaAddress spec, DeviceConfigurationData deviceConfigurationData) {
            this.spec = spec;
            this.deviceConfigurationData = deviceConfigurationData;
        }

        public GetResponseWsaAddress getGetResponseWsaAddress() {
            return spec;
        }

        public DeviceConfigurationData getDeviceConfigurationData() {
            return deviceConfigurationData;
        }
    }

    /**
     * Receives each reported device, either from the printer elements handler or from the SNMP
     * callback in onReceiveGetResponse.
     */
    public interface Listener {
        void foundPrinter(NetworkPrinter printer);
    }
}
