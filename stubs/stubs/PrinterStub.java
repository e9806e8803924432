package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the network printer / multi-function printer (a device, not rebuilt): one small
 * program on this machine's loopback that answers what the app sends, computed from the request
 * and from its own state. Each service is a class of its own in this folder, started here.
 * Tests start it in-process; {@link #main} starts it alone.
 *
 * All services listen on one loopback address ({@link #host}); the app reaches it through its
 * settings (the SNMP subnet setting, a printer's stored address, the WS-Discovery address). The
 * standard ports of the app (SNMP 161, WS-Discovery 3702) stay, and {@link #start()} picks a free
 * 127.x.y.z address, so several stand-ins can run side by side. Each service has its own port,
 * exposed to tests.
 */
public class PrinterStub implements Closeable {

    /** The loopback address every service listens on. */
    public final String host;
    /** The print services (raw port, IPP, IPPS) and the jobs they received. */
    public PrintQueue print;

    // The printer's own state; services compute their answers from it.
    /** sysName, the WS-Discovery friendly name. */
    public String name = "Stand-in Printer";
    /** The model; sysDescr names it after "Attached to". */
    public String model = "MC780";
    /** sysDescr starts with the maker prefix that the app accepts. */
    public String descrPrefix = "OKI";
    public String community = "public";
    public boolean color = true;
    public boolean duplex = true;
    /** Page description languages, as the CMD field of the IEEE 1284 device id. */
    public String commands = "PJL,PCL";
    /** WS-Discovery endpoint address. */
    public final String uuid = "urn:uuid:" + UUID.randomUUID();
    /** False: ProbeMatches carry no XAddrs, so the app must Resolve. */
    public boolean xAddrsInProbe = true;
    /** WS-Discovery device types of ProbeMatches. */
    public final List<String> deviceTypes = new ArrayList<>(List.of("wsdp:Device", "wprt:PrintDeviceType"));
    /** Hosted services listed by the WS-Transfer Get response: HTTP path to service type. */
    public final Map<String, String> hostedServices = new LinkedHashMap<>(Map.of("/print", "wprt:PrinterServiceType"));
    /** Further SNMP values by OID, for services that other jobs read. */
    public final Map<String, String> snmpTable = new HashMap<>();

    public SnmpAgent snmp;
    public WsdResponder wsd;
    public SoapServer http;
    /** The printer's own web page (port 80). */
    public WebPage web;

    private final List<Closeable> services = new ArrayList<>();
    /** The WS-Scan service; the device description gives its address as the scanner. */
    public ScanService scan;

    protected PrinterStub(String host) {
        this.host = host;
    }

    /** Starts every service of the stand-in printer on a free loopback address. */
    public static PrinterStub start() throws IOException {
        Random random = new Random();
        for (int i = 0; ; i++) {
            String host = "127." + (1 + random.nextInt(254)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254));
            try {
                return start(host);
            } catch (BindException e) {
                if (i == 20) {
                    throw e;
                }
            }
        }
    }

    /** Starts every service of the stand-in printer on the given loopback address. */
    public static PrinterStub start(String host) throws IOException {
        PrinterStub stub = new PrinterStub(host);
        try {
            stub.snmp = stub.add(new SnmpAgent(stub, SnmpAgent.PORT));
            stub.wsd = stub.add(new WsdResponder(stub, WsdResponder.PORT));
            stub.http = stub.add(new SoapServer(stub, 0));
            stub.scan = stub.add(new ScanService(stub, 0));
            stub.print = stub.add(PrintQueue.start(host));
            stub.snmpTable.putAll(stub.print.supplies);
            stub.web = stub.add(new WebPage(stub, WebPage.PORT));
        } catch (IOException e) {
            stub.close();
            throw e;
        }
        return stub;
    }

    protected <T extends Closeable> T add(T service) {
        services.add(service);
        return service;
    }

    public String getSysDescr() {
        return descrPrefix + " network interface Attached to " + model + " Rev.1.00";
    }

    /** The SNMP value of an OID, or null when the printer has no such object. */
    public String snmpValue(String oid) {
        switch (oid) {
            case "1.3.6.1.2.1.1.1.0":
                return getSysDescr();
            case "1.3.6.1.2.1.1.5.0":
                return name;
            case "1.3.6.1.4.1.2001.1.1.1.1.11.1.10.70.0":
                return color ? "COLOR" : "MONO";
            case "1.3.6.1.4.1.2001.1.1.1.1.11.3.4.10.2.0":
                return duplex ? "DUPLEX" : null;
            case "1.3.6.1.4.1.2001.1.1.1.1.11.1.10.550.1.2.1":
                List<String> pdls = List.of(commands.split(","));
                return pdls.contains("PDF") ? "PDF" : pdls.contains("PCL") ? "PCL" : commands;
            default:
                return snmpTable.get(oid);
        }
    }

    /** The IEEE 1284 device id that GetPrinterElements reports. */
    public String getDeviceId() {
        return "MFG:Stand-in;CMD:" + commands + ";MDL:" + model + ";CLS:PRINTER;";
    }

    @Override
    public void close() throws IOException {
        for (Closeable service : services) {
            service.close();
        }
    }

    public static void main(String[] args) throws Exception {
        PrinterStub stub = args.length > 0 ? start(args[0]) : start("127.0.0.1");
        System.out.println("printer stand-in running on " + stub.host + " (SNMP " + stub.snmp.getPort()
                + ", WS-Discovery " + stub.wsd.getPort() + ", HTTP " + stub.http.getPort() + ", web page " + stub.web.getPort() + "); Ctrl-C stops it");
        Thread.currentThread().join();
    }
}
