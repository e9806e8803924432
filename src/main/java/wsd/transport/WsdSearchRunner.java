/*
 * Drives one WS-Discovery search as a chain of request and reply steps over three worker threads
 * and three queues. run multicasts a Probe, then takes replies from the response queue and
 * dispatches them by kind. A ProbeMatches leads to a multicast Resolve or an HTTP Get, and a
 * ResolveMatches to a Get. A GetResponse leads to an SNMP name lookup and then element requests,
 * and element replies lead to device reports through the ScannerListener. open must be called
 * before run, since run hands the socket to the UDP threads.
 */
package wsd.transport;

import android.util.Log;

import app.print.JobState;
import app.print2.Printer;
import app.print2.PrinterCapabilities;

import print.wsd.CapabilityParser;
import print.wsd.DeviceDescriptionParser;
import print.wsd.PrinterCapabilityParser;
import print.wsd.PrinterElementsRequest;
import print.wsd.ScannerElementsRequest;
import print.wsd.TransferGetRequest;


import settings.SettingsStore;

import snmp.ConnectParams;

import com.velnofen.mobileprint.model.network.snmp.SnmpManager;
import com.velnofen.mobileprint.wsdseach.GetResponseWsaAddress;
import com.velnofen.mobileprint.wsdseach.xml.soap.Probe;
import com.velnofen.mobileprint.wsdseach.xml.soap.Resolve;

import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.VariableBinding;

import java.io.ByteArrayInputStream;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;

public class WsdSearchRunner implements Runnable {
    private final SettingsStore settings;
    private final int port;
    private DatagramSocket socket = null;
    /**
     * Shared by all runners: each constructor takes the next port from 49152 up to 49999 and then
     * wraps, so the first runner gets 49152, the second 49153, and the one after 49999 gets 49152
     * again.
     */
    private static int nextPort = 49152;
    private int timeout;
    private boolean running = false;
    /**
     * Created fresh by each run, so it is null before the first run and earlier entries are
     * dropped on a new search.
     */
    private ArrayList<PendingDevice> pendingDevices;
    private ScannerListener listener;

    public WsdSearchRunner(SettingsStore settings) {
        this.settings = settings;
        if (nextPort == 50000) {
            nextPort = 49152;
        }
        port = nextPort++;
    }

    /**
     * Runs from the SNMP response listener. The name in the first variable binding is used when
     * the reply has a PDU, no error status and no exception; otherwise the friendly name is used.
     * The ip is stored as the JobState's status text, the key later element replies match on.
     */
    private void queueDeviceRequests(DeviceDescriptionParser deviceDescriptionParser, String ip, MessageQueue transceivedMessageQueue, ResponseEvent<?> event) {
        PDU message = event.getResponse();
        String name = null;
        if (message != null && message.getErrorStatus() == 0) {
            VariableBinding node = message.get(0);
            if (!node.isException()) {
                name = node.getVariable().toString();
            }
        }
        GetResponseWsaAddress info = new GetResponseWsaAddress();
        info.setScanner(deviceDescriptionParser.getScannerAddress());
        JobState jobState = new JobState();
        if (name == null) {
            jobState.setPrinterName(deviceDescriptionParser.getFriendlyName());
        } else {
            jobState.setPrinterName(name);
        }
        jobState.setStatusText(ip);
        getPendingDevices().add(new PendingDevice(info, jobState));

        // プリンタの情報取得
        if (!"".equals(deviceDescriptionParser.getPrinterAddress())) {
            // A device with a printer endpoint is reported only after its printer elements arrive;
            // one without is reported at once with default capabilities, and a scanner elements
            // request follows only if it has a scanner address.
            Log.d("WsdSearchRunner", "GetPrinterElements実行:" + ip);
            PrinterElementsRequest printerElementsRequest = new PrinterElementsRequest(deviceDescriptionParser.getPrinterAddress(), "pri:PrinterDescription", "pri:PrinterConfiguration");
            transceivedMessageQueue.put(new String[] {ip, "GetPrinterElements", printerElementsRequest.getMessage(), deviceDescriptionParser.getPrinterAddress()});
        } else {
            String scannerName = name;
            if (scannerName == null) {
                scannerName = deviceDescriptionParser.getFriendlyName();
            }
            Printer scanner = new Printer(scannerName, new PrinterCapabilities(), ip);
            if (listener != null) {
                listener.onScannerFound(scanner);
            }
            Log.d("WsdSearchRunner", "GetScannerElements実行:" + ip);
            if (!"".equals(deviceDescriptionParser.getScannerAddress())) {
                ScannerElementsRequest scannerElementsRequest = new ScannerElementsRequest(deviceDescriptionParser.getScannerAddress(), "sca:ScannerConfiguration");
                transceivedMessageQueue.put(new String[] {ip, "GetScannerElements", scannerElementsRequest.getMessage(), deviceDescriptionParser.getScannerAddress()});
            }
        }
    }

    protected boolean hasEndpoint(GetResponseWsaAddress info) {
        // False when no pending device matched the ip, leaving info null, or when the device
        // description gave an empty scanner address.
        return info != null && !"".equals(info.getScanner());
    }

    public void stop() {
        if (socket != null) {
            // Closing the socket makes a UDP receive blocked on it fail at once instead of waiting
            // for its timeout; clearing running makes the manager reopen on its next start.
            socket.close();
        }
        running = false;
    }

    protected PrinterCapabilityParser createPrinterElementsParser(ByteArrayInputStream in) {
        return new PrinterCapabilityParser(in);
    }

    public ArrayList<PendingDevice> getPendingDevices() {
        return pendingDevices;
    }

    public boolean isRunning() {
        return running;
    }

    protected void onPrinterElementsResponse(String ip, MessageQueue transceivedMessageQueue, String buf) {
        Log.d("WsdSearchRunner", "onReceiveGetPrinterElementsResponse");
        ByteArrayInputStream byteStream = new ByteArrayInputStream(buf.getBytes());
        PrinterCapabilityParser printerCapabilityParser = createPrinterElementsParser(byteStream);
        if (!printerCapabilityParser.parse()) {
            return;
        }
        PrinterCapabilities capabilities = new PrinterCapabilities(printerCapabilityParser.isColorSupported(), printerCapabilityParser.isDuplexerInstalled(), printerCapabilityParser.getDeviceType());
        GetResponseWsaAddress info = null;
        // Only the first pending device with this ip is reported; the capabilities come from this
        // reply and the name from the SNMP or friendly name stored earlier.
        for (PendingDevice pendingDevice : getPendingDevices()) {
            JobState jobState = pendingDevice.getDeviceInfo();
            if (ip.equals(jobState.getStatusText())) {
                info = pendingDevice.getEndpoint();
                Printer scanner = new Printer(jobState.getPrinterName(), capabilities, ip);
                if (listener != null) {
                    listener.onScannerFound(scanner);
                }
                break;
            }
        }

        Log.d("WsdSearchRunner", "GetScannerElements実行:" + ip);
        if (!hasEndpoint(info)) {
            return;
        }
        // Scanner elements go to the scanner address recorded for that device, so a device
        // offering both is queried for printer elements first, then scanner elements.
        ScannerElementsRequest scannerElementsRequest = new ScannerElementsRequest(info.getScanner(), "sca:ScannerConfiguration");
        transceivedMessageQueue.put(new String[] {ip, "GetScannerElements", scannerElementsRequest.getMessage(), info.getScanner()});
    }

    protected void onGetResponse(String ip, MessageQueue transceivedMessageQueue, String buf) {
        Log.d("WsdSearchRunner", "onReceiveGetResponse");
        ByteArrayInputStream byteStream = new ByteArrayInputStream(buf.getBytes());
        DeviceDescriptionParser deviceDescriptionParser = new DeviceDescriptionParser(byteStream);
        if (!deviceDescriptionParser.parse()) {
            return;
        }
        String snmpCommunity = settings.getSnmpCommunityName();
        // The element requests are queued from the SNMP listener, so they wait on the SNMP answer;
        // an answer without a PDU falls back to the friendly name.
        int timeout = settings.getTimeoutMillis();
        int retry = settings.getRetryCount();
        ConnectParams params = new ConnectParams(ip, snmpCommunity, timeout, retry);
        new SnmpManager().getPrinterName(params, new ResponseListener() {
            @Override
            public <A extends Address> void onResponse(ResponseEvent<A> event) {
                queueDeviceRequests(deviceDescriptionParser, ip, transceivedMessageQueue, event);
            }
        });
    }

    protected void onScannerElementsResponse(String ip, String buf) {
        Log.d("WsdSearchRunner", "onReceiveGetScannerElementsResponse");
        ByteArrayInputStream byteStream = new ByteArrayInputStream(buf.getBytes());
        CapabilityParser capabilityParser = new CapabilityParser(byteStream);
        if (!capabilityParser.parse()) {
            return;
        }
        // Unlike the printer reply, every pending device with this ip is updated, and list values
        // are appended, so a repeated reply for the same ip adds its entries again.
        for (PendingDevice pendingDevice : getPendingDevices()) {
            JobState jobState = pendingDevice.getDeviceInfo();
            if (jobState.getStatusText().equals(ip)) {
                jobState.setPageSize(capabilityParser.getPlatenMaxSize());
                jobState.setMargins(capabilityParser.getAdfMaxSize());
                jobState.getErrors().addAll(capabilityParser.getFormats());
                jobState.setBusy(capabilityParser.isAutoDetectSupported());
                jobState.setCancelled(capabilityParser.isBrightnessSupported());
                jobState.setFinished(capabilityParser.isContrastSupported());
                jobState.getNotices().addAll(capabilityParser.getPlatenResolutions());
                jobState.getWarnings().addAll(capabilityParser.getColorEntries());
            }
        }
    }

    protected void onProbeMatches(String ip, MessageQueue requestQueue, MessageQueue transceivedMessageQueue, String[] buf) {
        Log.d("WsdSearchRunner", "onReceiveProbeMatches");
        // Positions follow the ProbeMatches item built by the UDP receive thread: 3 is wsaTo, 4
        // wsaAddress, 5 wsdTypes and 6 xAddrs.
        String id = buf[3];
        String address = buf[4];
        String isFirmVertion1 = buf[5];
        String xAddrs = buf[6];
        // A match whose field 5 is the text "false" is ignored. With no xAddrs, the endpoint
        // address is resolved by multicast to port 3702; otherwise the Get is posted straight to
        // xAddrs.
        if ("false".equals(isFirmVertion1)) {
            return;
        } else if ("".equals(xAddrs)) {
            Log.d("WsdSearchRunner", "Resolve実行:" + ip);
            Resolve message = new Resolve(address);
            requestQueue.put(new String[] {getMulticastAddress(), "3702", message.getMessage()});
        } else {
            Log.d("WsdSearchRunner", "Get実行:" + ip);
            TransferGetRequest httpRequest = new TransferGetRequest(address, id);
            transceivedMessageQueue.put(new String[] {ip, "Get", httpRequest.getMessage(), xAddrs});
        }
    }

    protected void onResolveMatches(String ip, MessageQueue transceivedMessageQueue, String[] buf) {
        Log.d("WsdSearchRunner", "onReceiveResolveMatches");
        // Positions follow the ResolveMatches item: 3 is wsaTo, 4 wsaAddress and 5 xAddrs; a match
        // still without xAddrs gives no URL to post to and is dropped.
        String id = buf[3];
        String address = buf[4];
        String xAddrs = buf[5];
        if ("".equals(xAddrs)) {
            return;
        }
        Log.d("WsdSearchRunner", "Get実行:" + ip);
        TransferGetRequest message = new TransferGetRequest(address, id);
        transceivedMessageQueue.put(new String[] {ip, "Get", message.getMessage(), xAddrs});
    }

    /**
     * The WS-Discovery multicast address; a stored setting may point it elsewhere.
     */
    protected String getMulticastAddress() {
        return settings.getPreferences().getString("wsd_multicast_address", "239.255.255.250");
    }

    public void open() throws SocketException {
        // Binds this runner's port on the wildcard address, so replies to the Probe and Resolve
        // sent from it arrive on the same socket.
        socket = new DatagramSocket(port);
        running = true;
    }

    public void setListener(ScannerListener listener) {
        this.listener = listener;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public void run() {
        // Resets state for this search. The UDP threads share the one socket, and the HTTP thread
        // feeds its replies into the same response queue as the UDP receiver.
        pendingDevices = new ArrayList<>();
        MessageQueue requestQueue = new MessageQueue();
        MessageQueue responseQueue = new MessageQueue();
        Thread udpSendThread = new UdpSendThread(requestQueue, socket);
        Thread udpReceiveThread = new UdpReceiveThread(responseQueue, socket, timeout);
        udpSendThread.start();
        udpReceiveThread.start();
        MessageQueue transceivedMessageQueue = new MessageQueue();
        Thread tcpReceiveThread = new HttpTransceiverThread(transceivedMessageQueue, responseQueue);
        tcpReceiveThread.start();

        Probe message = new Probe();
        // Items for the send thread are {host, port, payload}, and 3702 is the WS-Discovery port.
        requestQueue.put(new String[] {getMulticastAddress(), "3702", message.getMessage()});

        while (true) {
            // レスポンス受信
            String[] work = responseQueue.take();
            // Null comes from take being interrupted, which is how the manager ends the search.
            if (work == null) {
                break;
            }
            String ip = work[0];
            String kind = work[1];
            String buf = work[2];
            Log.d("WsdSearchRunner", "requestQueue受信: " + kind + " " + ip);

            // Kinds not listed here, such as the scan ticket, scan job and image replies the HTTP
            // thread can forward, are taken and ignored.
            if ("ProbeMatches".equals(kind)) {
                onProbeMatches(ip, requestQueue, transceivedMessageQueue, work);
            } else if ("ResolveMatches".equals(kind)) {
                onResolveMatches(ip, transceivedMessageQueue, work);
            } else if ("GetResponse".equals(kind)) {
                onGetResponse(ip, transceivedMessageQueue, buf);
            } else if ("GetPrinterElementsResponse".equals(kind)) {
                onPrinterElementsResponse(ip, transceivedMessageQueue, buf);
            } else if ("GetScannerElementsResponse".equals(kind)) {
                onScannerElementsResponse(ip, buf);
            }
        }
        Log.d("WsdSearchRunner", "WsdSearchManager終了処理開始");
        try {
            // The HTTP thread waits in take, so interrupting it makes take return null. The
            // receive thread gets no interrupt and is joined until its socket times out or fails.
            // The sender is interrupted last.
            tcpReceiveThread.interrupt();
            tcpReceiveThread.join();
            udpReceiveThread.join();
            udpSendThread.interrupt();
            udpSendThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d("WsdSearchRunner", "WsdSearchManager終了処理終了");
    }

    public interface ScannerListener {
        void onScannerFound(Printer printer);
    }

    /**
     * Pairs a device's endpoint addresses with the JobState whose status text holds its ip and
     * which collects its scanner element values.
     */
    public static class PendingDevice {
        private final GetResponseWsaAddress endpoint;
        private final JobState deviceInfo;

        public PendingDevice(GetResponseWsaAddress endpoint, JobState deviceInfo) {
            this.endpoint = endpoint;
            this.deviceInfo = deviceInfo;
        }

        public JobState getDeviceInfo() {
            return deviceInfo;
        }

        public GetResponseWsaAddress getEndpoint() {
            return endpoint;
        }
    }
}
