/*
 * Serves the printer's Devices Profile for Web Services endpoints over HTTP on its host. "/"
 * answers a WS-Transfer Get with metadata built from the PrinterStub, and "/print" answers
 * GetPrinterElements. Each handler goes through soap(), which parses the request body into a Soap
 * and writes the returned string back.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Stand-in printer service: the printer's HTTP server. It answers the device's WS-Transfer Get
 * (at "/") with the device description and its hosted services, and the print service's
 * GetPrinterElements (at "/print") with the requested elements. Other services add their own
 * paths with {@link #createContext}.
 */
public class SoapServer implements Closeable {
    private static final String PRINT = "http://schemas.microsoft.com/windows/2006/08/wdp/print";
    private static final String DEVPROF = "http://schemas.xmlsoap.org/ws/2006/02/devprof";

    private final PrinterStub printer;
    private final HttpServer server;

    public SoapServer(PrinterStub printer, int port) throws IOException {
        this.printer = printer;
        server = HttpServer.create(new InetSocketAddress(printer.host, port), 0);
        createContext("/", soap(this::answerDevice));
        createContext("/print", soap(this::answerPrintService));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The device endpoint, as ProbeMatches and ResolveMatches give it. */
    public String getDeviceUrl() {
        return "http://" + printer.host + ":" + getPort() + "/";
    }

    public void createContext(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** A handler that reads a SOAP request and sends the answer, or a 400 when there is none. */
    public static HttpHandler soap(SoapAnswer answer) {
        return exchange -> {
            String reply = null;
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                reply = answer.answer(new Soap(body, body.length), exchange);
            } catch (Exception e) {
                e.printStackTrace();
            }
            byte[] data = Soap.bytes(reply == null ? "" : reply);
            exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            // An unknown action or an unparsable body gets a bare 400 with no body, where a real
            // device answers with a SOAP fault envelope.
            exchange.sendResponseHeaders(reply == null ? 400 : 200, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        };
    }

    public interface SoapAnswer {
        String answer(Soap request, HttpExchange exchange) throws Exception;
    }

    protected String answerDevice(Soap request, HttpExchange exchange) {
        if (!"http://schemas.xmlsoap.org/ws/2004/09/transfer/Get".equals(request.action())) {
            return null;
        }
        String base = "http://" + printer.host + ":" + getPort();
        StringBuilder hosted = new StringBuilder();
        for (Map.Entry<String, String> service : printer.hostedServices.entrySet()) {
            // A service with a server of its own is listed by its full address.
            hosted.append("<wsdp:Hosted><wsa:EndpointReference><wsa:Address>")
                    .append(service.getKey().startsWith("http") ? "" : base).append(service.getKey())
                    .append("</wsa:Address></wsa:EndpointReference><wsdp:Types>").append(service.getValue())
                    .append("</wsdp:Types><wsdp:ServiceId>").append(printer.uuid).append(service.getKey())
                    .append("</wsdp:ServiceId></wsdp:Hosted>");
        }
        String body = "<wsx:Metadata>"
                + "<wsx:MetadataSection Dialect=\"" + DEVPROF + "/ThisModel\"><wsdp:ThisModel>"
                + "<wsdp:Manufacturer>Stand-in</wsdp:Manufacturer><wsdp:ModelName>" + Soap.escape(printer.model)
                + "</wsdp:ModelName></wsdp:ThisModel></wsx:MetadataSection>"
                + "<wsx:MetadataSection Dialect=\"" + DEVPROF + "/ThisDevice\"><wsdp:ThisDevice>"
                + "<wsdp:FriendlyName>" + Soap.escape(printer.name) + "</wsdp:FriendlyName></wsdp:ThisDevice></wsx:MetadataSection>"
                + "<wsx:MetadataSection Dialect=\"" + DEVPROF + "/Relationship\"><wsdp:Relationship Type=\"" + DEVPROF + "/host\">"
                + "<wsdp:Host><wsa:EndpointReference><wsa:Address>" + printer.uuid + "</wsa:Address></wsa:EndpointReference>"
                + "<wsdp:Types>wsdp:Device</wsdp:Types><wsdp:ServiceId>" + printer.uuid + "</wsdp:ServiceId></wsdp:Host>"
                + hosted + "</wsdp:Relationship></wsx:MetadataSection></wsx:Metadata>";
        return request.reply("http://schemas.xmlsoap.org/ws/2004/09/transfer/GetResponse",
                "xmlns:wsx=\"http://schemas.xmlsoap.org/ws/2004/09/mex\" xmlns:wsdp=\"" + DEVPROF + "\""
                        + " xmlns:wprt=\"" + PRINT + "\" xmlns:wscn=\"http://schemas.microsoft.com/windows/2006/08/wdp/scan\"",
                Soap.ANONYMOUS, body);
    }

    protected String answerPrintService(Soap request, HttpExchange exchange) {
        if (!(PRINT + "/GetPrinterElements").equals(request.action())) {
            return null;
        }
        StringBuilder elements = new StringBuilder();
        for (String name : request.texts("Name")) {
            String localName = name.substring(name.indexOf(':') + 1);
            String data;
            if ("PrinterDescription".equals(localName)) {
                // Only color support, device ID and name are sent, a small part of what a real
                // print service puts in PrinterDescription.
                data = "<wprt:PrinterDescription><wprt:ColorSupported>" + printer.color + "</wprt:ColorSupported>"
                        + "<wprt:DeviceId>" + Soap.escape(printer.getDeviceId()) + "</wprt:DeviceId>"
                        + "<wprt:PrinterName>" + Soap.escape(printer.name) + "</wprt:PrinterName></wprt:PrinterDescription>";
            } else if ("PrinterConfiguration".equals(localName)) {
                data = "<wprt:PrinterConfiguration><wprt:DuplexerInstalled>" + printer.duplex
                        + "</wprt:DuplexerInstalled></wprt:PrinterConfiguration>";
            } else {
                elements.append("<wprt:ElementData Name=\"").append(Soap.escape(name)).append("\" Valid=\"false\"/>");
                continue;
            }
            elements.append("<wprt:ElementData Name=\"").append(Soap.escape(name)).append("\" Valid=\"true\">")
                    .append(data).append("</wprt:ElementData>");
        }
        return request.reply(PRINT + "/GetPrinterElementsResponse", "xmlns:wprt=\"" + PRINT + "\"", Soap.ANONYMOUS,
                "<wprt:GetPrinterElementsResponse><wprt:PrinterElements>" + elements
                        + "</wprt:PrinterElements></wprt:GetPrinterElementsResponse>");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
