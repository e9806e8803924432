/*
 * Answers the WS-Scan and WS-Eventing SOAP messages an app sends, over an HTTP/1.1 loop on one
 * daemon thread that takes one request per connection. The last part of the Action header picks
 * the handler. Jobs and subscriptions live in synchronized maps keyed by job id and subscription
 * identifier, so CreateScanJob has to come before RetrieveImage and CancelJob, and Subscribe
 * before pressScan can post anything. Each RetrieveImage draws a page for the job and encodes it
 * as JPEG, BMP or a single-strip TIFF. It returns the page as a multipart XOP reply until the
 * job's page count runs out.
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the multi-function printer's WS-Scan service (part of the stand-in printer, see
 * {@link PrinterStub}): one HTTP endpoint on loopback that answers GetScannerElements,
 * CreateScanJob, RetrieveImage (a page it draws, in the asked format, size, resolution and
 * colour), CancelJob, and WS-Eventing Subscribe/Unsubscribe; {@link #pressScan} posts a
 * ScanAvailableEvent to every subscriber, as the printer's panel does. Not the device: only what
 * the app's scan jobs send is answered.
 */
public class ScanService implements Closeable {

    public static final String PATH = "/WSDScanner";
    private static final String SCA = "http://schemas.microsoft.com/windows/2006/08/wdp/scan";
    /** The WS-Discovery type that makes the printer a multi-function printer with a scanner. */
    public static final String SCAN_DEVICE_TYPE = "wscn:ScanDeviceType";
    private static final String[] FORMATS = {"jfif", "tiff-single-jpeg-tn2", "tiff-single-uncompressed", "dib"};

    private final ServerSocket server;
    private final Map<String, Job> jobs = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String[]> subscriptions = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The last word of each action received, in order (CreateScanJob, RetrieveImage, ...). */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** The body of the last CreateScanJob request. */
    public volatile String lastCreateScanJob = "";
    /** Sheets in the document feeder; an ADF job returns this many pages. */
    public volatile int adfSheets = 2;

    private static class Job {
        String token;
        String format;
        String inputSource;
        String color;
        int widthPx;
        int heightPx;
        int pagesLeft;
        int page;
        boolean cancelled;
    }

    /** One HTTP exchange: the request body in, the reply out. */
    private static class HttpExchange {
        final String body;
        int code;
        String contentType;
        byte[] reply;

        HttpExchange(String body) {
            this.body = body;
        }
    }

    /**
     * Starts the service on the printer's address and adds it to the printer: a scan device type
     * in its WS-Discovery answers and this service among the hosted services of its description.
     */
    public ScanService(PrinterStub printer, int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName(printer.host));
        printer.deviceTypes.add(SCAN_DEVICE_TYPE);
        printer.hostedServices.put(getAddress(), "wscn:ScannerServiceType");
        Thread thread = new Thread(this::serve, "stub-scan-service");
        thread.setDaemon(true);
        thread.start();
    }

    /** The service address that the printer's device description gives as its scanner. */
    public String getAddress() {
        return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + PATH;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /**
     * A plain HTTP/1.1 loop, one request a connection: the reply names its headers as printers do
     * ("Content-Type"), which the app looks up by exact name.
     */
    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                int length = 0;
                String line;
                // Only a Content-Length body is read. A chunked request body, which HTTP/1.1
                // servers must accept, is not decoded here, so the body is taken as empty and the
                // request falls to the 400 reply.
                while (!(line = readLine(in)).isEmpty()) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                byte[] body = new byte[length];
                in.readFully(body);
                HttpExchange exchange = new HttpExchange(new String(body, StandardCharsets.UTF_8));
                handle(exchange);
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 " + exchange.code + (exchange.code == 200 ? " OK" : " Error") + "\r\n"
                        + "Content-Type: " + exchange.contentType + "\r\nContent-Length: " + exchange.reply.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(exchange.reply);
                out.flush();
            } catch (IOException | RuntimeException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = exchange.body;
        String action = text(request, "Action");
        String name = action.substring(action.lastIndexOf('/') + 1);
        received.add(name);
        switch (name) {
            case "GetScannerElements":
                // The same fixed configuration is returned whatever the request names, whereas a
                // WS-Scan scanner returns the elements listed in the request's RequestedElements.
                soap(exchange, "GetScannerElementsResponse", scannerElements());
                break;
            case "CreateScanJob":
                createScanJob(exchange, request);
                break;
            case "RetrieveImage":
                retrieveImage(exchange, request);
                break;
            case "CancelJob":
                Job job = jobs.get(text(request, "JobId"));
                if (job == null) {
                    fault(exchange, "ClientErrorJobIdNotFound");
                } else {
                    job.cancelled = true;
                    soap(exchange, "CancelJobResponse", "");
                }
                break;
            case "Subscribe":
                String id = "urn:uuid:" + UUID.randomUUID();
                String token = "token-" + UUID.randomUUID();
                subscriptions.put(id, new String[]{text(request, "NotifyTo"), token, text(request, "ClientContext")});
                // Expires is always PT1H whatever the subscriber asked for. The subscription is
                // kept until Unsubscribe or close and never lapses after that hour, as a
                // WS-Eventing subscription would.
                soap(exchange, "SubscribeResponse",
                        "<wse:SubscriptionManager><wsa:Address>" + getAddress() + "</wsa:Address>"
                                + "<wsa:ReferenceParameters><wse:Identifier>" + id + "</wse:Identifier>"
                                + "</wsa:ReferenceParameters></wse:SubscriptionManager><wse:Expires>PT1H</wse:Expires>"
                                + "<sca:DestinationResponses><sca:DestinationResponse><sca:ClientContext>"
                                + text(request, "ClientContext") + "</sca:ClientContext><sca:DestinationToken>" + token
                                + "</sca:DestinationToken></sca:DestinationResponse></sca:DestinationResponses>");
                break;
            case "Unsubscribe":
                if (subscriptions.remove(text(request, "Identifier")) == null) {
                    fault(exchange, "InvalidMessage");
                } else {
                    soap(exchange, "UnsubscribeResponse", "");
                }
                break;
            default:
                send(exchange, 400, "text/plain", new byte[0]);
                break;
        }
    }

    private static String scannerElements() {
        StringBuilder formats = new StringBuilder();
        for (String format : FORMATS) {
            formats.append("<sca:FormatValue>").append(format).append("</sca:FormatValue>");
        }
        StringBuilder resolutions = new StringBuilder();
        for (String dpi : new String[]{"75", "100", "150", "200", "300"}) {
            resolutions.append("<sca:Width>").append(dpi).append("</sca:Width>");
        }
        String size = "<sca:Width>8500</sca:Width><sca:Height>11693</sca:Height>";
        return "<sca:ScannerElements><sca:ElementData Name=\"sca:ScannerConfiguration\" Valid=\"true\">"
                + "<sca:ScannerConfiguration><sca:DeviceSettings><sca:FormatsSupported>" + formats
                + "</sca:FormatsSupported><sca:BrightnessSupported>true</sca:BrightnessSupported>"
                + "<sca:ContrastSupported>true</sca:ContrastSupported></sca:DeviceSettings>"
                + "<sca:Platen><sca:PlatenColor><sca:ColorEntry>BlackAndWhite1</sca:ColorEntry>"
                + "<sca:ColorEntry>Grayscale8</sca:ColorEntry><sca:ColorEntry>RGB24</sca:ColorEntry></sca:PlatenColor>"
                + "<sca:PlatenMaximumSize>" + size + "</sca:PlatenMaximumSize>"
                + "<sca:PlatenResolutions><sca:Widths>" + resolutions + "</sca:Widths><sca:Heights>"
                + resolutions.toString().replace("Width>", "Height>") + "</sca:Heights></sca:PlatenResolutions></sca:Platen>"
                + "<sca:ADF><sca:ADFFront><sca:ADFMaximumSize>" + size + "</sca:ADFMaximumSize></sca:ADFFront></sca:ADF>"
                + "</sca:ScannerConfiguration></sca:ElementData></sca:ScannerElements>";
    }

    private void createScanJob(HttpExchange exchange, String request) throws IOException {
        lastCreateScanJob = request;
        Job job = new Job();
        job.format = text(request, "Format");
        job.inputSource = text(request, "InputSource");
        job.color = text(request, "ColorProcessing");
        boolean known = false;
        for (String format : FORMATS) {
            known |= format.equals(job.format);
        }
        if (!known) {
            fault(exchange, "ClientErrorFormatNotSupported");
            return;
        }
        if ("ADF".equals(job.inputSource) && adfSheets == 0) {
            fault(exchange, "InvalidArgs");
            return;
        }
        // Only the horizontal resolution is read, and it scales both sides of the region, so a
        // different vertical resolution in the request is ignored. For example, a region 8500 wide
        // at 300 dpi gives 2550 pixels per line.
        int dpi = Integer.parseInt(text(request, "Resolution", "Width"));
        // Region sizes are in 1/1000 inch.
        job.widthPx = Math.max(1, Integer.parseInt(text(request, "ScanRegionWidth")) * dpi / 1000);
        job.heightPx = Math.max(1, Integer.parseInt(text(request, "ScanRegionHeight")) * dpi / 1000);
        job.pagesLeft = "ADF".equals(job.inputSource) ? adfSheets : 1;
        job.token = "job-token-" + UUID.randomUUID();
        String jobId = String.valueOf(jobs.size() + 1);
        jobs.put(jobId, job);
        soap(exchange, "CreateScanJobResponse", "<sca:JobId>" + jobId + "</sca:JobId><sca:JobToken>" + job.token
                + "</sca:JobToken><sca:ImageInformation><sca:MediaFrontImageInfo><sca:PixelsPerLine>" + job.widthPx
                + "</sca:PixelsPerLine><sca:NumberOfLines>" + job.heightPx + "</sca:NumberOfLines>"
                + "</sca:MediaFrontImageInfo></sca:ImageInformation>");
    }

    private void retrieveImage(HttpExchange exchange, String request) throws IOException {
        Job job = jobs.get(text(request, "JobId"));
        if (job == null) {
            fault(exchange, "ClientErrorJobIdNotFound");
        } else if (!job.token.equals(text(request, "JobToken"))) {
            fault(exchange, "ClientErrorInvalidJobToken");
        } else if (job.cancelled) {
            fault(exchange, "ClientErrorJobCancelled");
        } else if (job.pagesLeft == 0) {
            fault(exchange, "ClientErrorNoImagesAvailable");
        } else {
            job.pagesLeft--;
            job.page++;
            byte[] image = encode(draw(job), job);
            String boundary = "MIMEBoundary" + UUID.randomUUID().toString().replace("-", "");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(("--" + boundary + "\r\nContent-Type: application/xop+xml; type=\"application/soap+xml\"\r\n"
                    + "Content-ID: <soap>\r\n\r\n" + envelope("RetrieveImageResponse",
                    "<sca:ScanData><xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:image\"/>"
                            + "</sca:ScanData>") + "\r\n--" + boundary + "\r\nContent-Type: application/octet-stream\r\n"
                    + "Content-ID: <image>\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            body.write(image);
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
            send(exchange, 200, "multipart/related; type=\"application/xop+xml\"; boundary=" + boundary
                    + "; start=\"<soap>\"", body.toByteArray());
        }
    }

    /** A white page with a frame and a band whose place and colour follow the page number. */
    private static BufferedImage draw(Job job) {
        BufferedImage image = new BufferedImage(job.widthPx, job.heightPx, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, job.widthPx, job.heightPx);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, job.widthPx - 1, job.heightPx - 1);
        g.setColor(job.page % 2 == 1 ? new Color(0, 90, 200) : new Color(200, 40, 0));
        g.fillRect(job.widthPx / 8, job.heightPx * job.page / 8 % job.heightPx, job.widthPx * 3 / 4, job.heightPx / 8 + 1);
        g.dispose();
        return image;
    }

    private static byte[] encode(BufferedImage rgb, Job job) throws IOException {
        int imageType = "BlackAndWhite1".equals(job.color) ? BufferedImage.TYPE_BYTE_BINARY
                : "Grayscale8".equals(job.color) ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB;
        if (job.format.equals("jfif") || job.format.equals("tiff-single-jpeg-tn2")) {
            // JPEG has no bilevel form; black and white is sent as grey.
            imageType = imageType == BufferedImage.TYPE_INT_RGB ? imageType : BufferedImage.TYPE_BYTE_GRAY;
        }
        BufferedImage image = new BufferedImage(rgb.getWidth(), rgb.getHeight(), imageType);
        image.getGraphics().drawImage(rgb, 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (job.format) {
            case "jfif":
                ImageIO.write(image, "jpeg", out);
                return out.toByteArray();
            case "dib":
                ImageIO.write(image, "bmp", out);
                return out.toByteArray();
            case "tiff-single-jpeg-tn2":
                ImageIO.write(image, "jpeg", out);
                return tiff(image, 7, out.toByteArray());
            default:
                return tiff(image, 1, uncompressed(image));
        }
    }

    private static byte[] uncompressed(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int type = image.getType();
        for (int y = 0; y < image.getHeight(); y++) {
            int bits = 0;
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                if (type == BufferedImage.TYPE_BYTE_BINARY) {
                    // WhiteIsZero: a set bit is black.
                    bits = bits << 1 | ((rgb & 0xFF) < 128 ? 1 : 0);
                    if (x % 8 == 7 || x == image.getWidth() - 1) {
                        out.write(bits << (7 - x % 8));
                        bits = 0;
                    }
                } else if (type == BufferedImage.TYPE_BYTE_GRAY) {
                    out.write(rgb & 0xFF);
                } else {
                    out.write(rgb >> 16 & 0xFF);
                    out.write(rgb >> 8 & 0xFF);
                    out.write(rgb & 0xFF);
                }
            }
        }
        return out.toByteArray();
    }

    /** Little-endian single-strip TIFF around the given image data. */
    private static byte[] tiff(BufferedImage image, int compression, byte[] strip) {
        int type = image.getType();
        int samples = type == BufferedImage.TYPE_INT_RGB ? 3 : 1;
        int bits = type == BufferedImage.TYPE_BYTE_BINARY ? 1 : 8;
        int photometric = compression == 7 ? (samples == 3 ? 6 : 1) : type == BufferedImage.TYPE_BYTE_BINARY ? 0 : samples == 3 ? 2 : 1;
        int[][] entries = {{256, 4, image.getWidth()}, {257, 4, image.getHeight()}, {258, 3, bits},
                {259, 3, compression}, {262, 3, photometric}, {273, 4, 8}, {277, 3, samples},
                {278, 4, image.getHeight()}, {279, 4, strip.length}};
        int ifd = 8 + strip.length + strip.length % 2;
        ByteBuffer b = ByteBuffer.allocate(ifd + 2 + entries.length * 12 + 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(ifd).put(strip);
        b.position(ifd);
        b.putShort((short) entries.length);
        for (int[] e : entries) {
            b.putShort((short) e[0]).putShort((short) e[1]).putInt(1);
            if (e[1] == 3) {
                b.putShort((short) e[2]).putShort((short) 0);
            } else {
                b.putInt(e[2]);
            }
        }
        return b.array();
    }

    /**
     * Posts a ScanAvailableEvent to every subscriber, as a press of the printer's scan key with
     * this scanner chosen as destination does. Returns the HTTP codes the subscribers answered.
     */
    public List<Integer> pressScan(String inputSource) throws IOException {
        List<Integer> codes = new ArrayList<>();
        List<String[]> targets;
        synchronized (subscriptions) {
            targets = new ArrayList<>(subscriptions.values());
        }
        for (String[] subscription : targets) {
            String event = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope"
                    + " xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""
                    + " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:sca=\"" + SCA + "\">"
                    + "<soap:Header><wsa:To>" + subscription[0] + "</wsa:To><wsa:Action>" + SCA
                    + "/ScanAvailableEvent</wsa:Action><wsa:MessageID>urn:uuid:" + UUID.randomUUID()
                    + "</wsa:MessageID></soap:Header><soap:Body><sca:ScanAvailableEvent><sca:ClientContext>"
                    + subscription[2] + "</sca:ClientContext><sca:ScanIdentifier>scan-" + UUID.randomUUID()
                    + "</sca:ScanIdentifier><sca:InputSource>" + inputSource + "</sca:InputSource>"
                    + "</sca:ScanAvailableEvent></soap:Body></soap:Envelope>";
            byte[] bytes = event.getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(subscription[0]).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/soap+xml");
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            codes.add(connection.getResponseCode());
            connection.disconnect();
        }
        return codes;
    }

    /** The number of subscriptions the service holds. */
    public int subscriberCount() {
        return subscriptions.size();
    }

    private static String envelope(String name, String content) {
        boolean eventing = name.contains("ubscribe");
        String action = (eventing ? "http://schemas.xmlsoap.org/ws/2004/08/eventing" : SCA) + "/" + name;
        String element = (eventing ? "wse:" : "sca:") + name;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope"
                + " xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                + " xmlns:wse=\"http://schemas.xmlsoap.org/ws/2004/08/eventing\" xmlns:sca=\"" + SCA + "\">"
                + "<soap:Header><wsa:Action>" + action + "</wsa:Action><wsa:MessageID>urn:uuid:" + UUID.randomUUID()
                + "</wsa:MessageID></soap:Header><soap:Body><" + element + ">" + content + "</" + element + ">"
                + "</soap:Body></soap:Envelope>";
    }

    private static void soap(HttpExchange exchange, String name, String content) throws IOException {
        send(exchange, 200, "application/soap+xml", envelope(name, content).getBytes(StandardCharsets.UTF_8));
    }

    private static void fault(HttpExchange exchange, String subcode) throws IOException {
        String fault = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope"
                + " xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:sca=\"" + SCA + "\">"
                + "<soap:Header><wsa:Action>http://schemas.xmlsoap.org/ws/2004/08/addressing/fault</wsa:Action>"
                + "</soap:Header><soap:Body><soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value>"
                + "<soap:Subcode><soap:Value>sca:" + subcode + "</soap:Value></soap:Subcode></soap:Code>"
                + "<soap:Reason><soap:Text xml:lang=\"en\">" + subcode + "</soap:Text></soap:Reason>"
                + "</soap:Fault></soap:Body></soap:Envelope>";
        // Faults go out with HTTP status 200 here, while the SOAP 1.2 HTTP binding sends a Sender
        // fault with 400 Bad Request.
        send(exchange, 200, "application/soap+xml", fault.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) {
        exchange.code = code;
        exchange.contentType = contentType;
        exchange.reply = body;
    }

    /** Text of the first element with this local name (inside the first parent, if given). */
    private static String text(String xml, String... path) {
        String scope = xml;
        for (int i = 0; i < path.length - 1; i++) {
            Matcher m = Pattern.compile("<(?:\\w+:)?" + path[i] + "\\b[^>]*>(.*?)</(?:\\w+:)?" + path[i] + ">",
                    Pattern.DOTALL).matcher(scope);
            scope = m.find() ? m.group(1) : "";
        }
        Matcher m = Pattern.compile("<(?:\\w+:)?" + path[path.length - 1] + "\\b[^>]*>(.*?)</", Pattern.DOTALL)
                .matcher(scope);
        if (!m.find()) {
            return "";
        }
        // NotifyTo holds its Address element; take the innermost text.
        return m.group(1).replaceAll("<[^>]*>", "").trim();
    }
}
