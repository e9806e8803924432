/*
 * Routes each request through handle, which checks the bearer token before dispatching on path and
 * method. A stored file comes from two steps. First, a resumable POST keeps the metadata and an
 * empty buffer under a fresh session id, sent back in Location. Then PUTs to that URL add bytes
 * until the declared total, when the file joins files under a new id.
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for Google Drive (a server that can't be had): a small HTTP server on loopback that
 * does the three Drive v3 calls the app makes for an office file, for real on its own state:
 * files.create (the resumable upload the Drive client sends: metadata, then the content),
 * files.export as application/pdf (a PDF of the uploaded document's text, read from the .docx,
 * .xlsx or .pptx zip XML, written page by page) and files.delete. Each call needs a token that the
 * sign-in stand-in ({@link GoogleSignIn}) gave out. The app reaches it through its stored setting
 * "drive_root_url" ({@link #configureApp}); its default is the Drive client's own root URL.
 * Tests start it in-process; {@link #main} starts it alone (then any bearer token is taken, as
 * there is no sign-in stand-in beside it).
 */
public class DriveServer implements Closeable {

    /** A stored file: name, declared MIME type and content. */
    public static class StoredFile {
        public final String name;
        public final String mimeType;
        public final byte[] content;

        StoredFile(String name, String mimeType, byte[] content) {
            this.name = name;
            this.mimeType = mimeType;
            this.content = content;
        }
    }

    private final HttpServer server;
    private boolean anyToken;
    /** The files on the drive, by id. */
    public final Map<String, StoredFile> files = Collections.synchronizedMap(new TreeMap<>());
    /** The calls done, in order: "create NAME", "export ID MIME", "delete ID". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> received = new HashMap<>();

    private DriveServer(HttpServer server) {
        this.server = server;
    }

    public static DriveServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        DriveServer drive = new DriveServer(http);
        http.createContext("/", drive::handle);
        http.start();
        return drive;
    }

    /** The root URL for the Drive client, as Drive.Builder.setRootUrl takes it. */
    public String rootUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** Points the app's Drive client at this server through its stored setting. */
    public void configureApp(android.content.Context context) {
        new settings.CommonSettingsStore(context).getPreferences().edit()
                .putString("drive_root_url", rootUrl()).commit();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DriveServer drive = start();
        // Drive answers 401 to a token it did not issue, but with this flag set any string after
        // "Bearer " is taken.
        drive.anyToken = true;
        System.out.println("Drive stand-in at " + drive.rootUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !anyToken && !GoogleSignIn.isValid(auth.substring(7))) {
                reply(exchange, 401, "application/json", error(401, "Invalid Credentials"));
                return;
            }
            Matcher m;
            // Drive also accepts media and multipart uploads, but here only uploadType=resumable
            // is served and other upload types get 404.
            if (path.equals("/upload/drive/v3/files") && method.equals("POST")
                    && "resumable".equals(query.get("uploadType"))) {
                String session = UUID.randomUUID().toString();
                synchronized (this) {
                    uploads.put(session, JsonParser.parseString(new String(body(exchange), StandardCharsets.UTF_8)).getAsJsonObject());
                    received.put(session, new ByteArrayOutputStream());
                }
                exchange.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
                reply(exchange, 200, "text/plain", new byte[0]);
            } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
                upload(exchange, query.get("upload_id"));
            } else if ((m = Pattern.compile("/drive/v3/files/([^/]+)/export").matcher(path)).matches() && method.equals("GET")) {
                export(exchange, m.group(1), query.get("mimeType"));
            } else if ((m = Pattern.compile("/drive/v3/files/([^/]+)").matcher(path)).matches() && method.equals("DELETE")) {
                calls.add("delete " + m.group(1));
                boolean found = files.remove(m.group(1)) != null;
                reply(exchange, found ? 204 : 404, "application/json", found ? new byte[0] : error(404, "File not found"));
            } else {
                reply(exchange, 404, "application/json", error(404, "Not Found"));
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "application/json", error(500, String.valueOf(e)));
        }
    }

    /** One piece of a resumable upload ("Content-Range: bytes FIRST-LAST/TOTAL"). */
    private void upload(HttpExchange exchange, String session) throws IOException {
        byte[] piece = body(exchange);
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        Matcher m = Pattern.compile("bytes (?:\\d+-\\d+|\\*)/(\\d+|\\*)").matcher(range == null ? "bytes */" + piece.length : range);
        if (!m.matches()) {
            reply(exchange, 400, "application/json", error(400, "Bad Content-Range"));
            return;
        }
        ByteArrayOutputStream content;
        JsonObject metadata;
        synchronized (this) {
            content = received.get(session);
            metadata = uploads.get(session);
        }
        content.write(piece);
        // Drive places each piece at the byte offset its Content-Range names, but here the
        // FIRST-LAST numbers are ignored and pieces are appended in arrival order, with only TOTAL
        // deciding completion.
        if (m.group(1).equals("*") || content.size() < Long.parseLong(m.group(1))) {
            if (content.size() > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (content.size() - 1));
            }
            reply(exchange, 308, "text/plain", new byte[0]);
            return;
        }
        synchronized (this) {
            uploads.remove(session);
            received.remove(session);
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        String name = metadata.has("name") ? metadata.get("name").getAsString() : "Untitled";
        String mimeType = metadata.has("mimeType") ? metadata.get("mimeType").getAsString() : "application/octet-stream";
        // Drive converts an upload declared as a Google Docs type into that format, but here the
        // uploaded bytes are kept unchanged and parsed again at export.
        files.put(id, new StoredFile(name, mimeType, content.toByteArray()));
        calls.add("create " + name);
        JsonObject file = new JsonObject();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id);
        file.addProperty("name", name);
        file.addProperty("mimeType", mimeType);
        reply(exchange, 200, "application/json; charset=UTF-8", file.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void export(HttpExchange exchange, String id, String mimeType) throws IOException {
        calls.add("export " + id + " " + mimeType);
        StoredFile file = files.get(id);
        if (file == null) {
            reply(exchange, 404, "application/json", error(404, "File not found: " + id));
            return;
        }
        List<String> lines = file.mimeType.startsWith("application/vnd.google-apps.") ? documentText(file.content) : null;
        // Drive exports Docs Editors files to several formats, such as plain text or Office
        // formats, but here only application/pdf succeeds.
        if (!"application/pdf".equals(mimeType) || lines == null) {
            reply(exchange, 400, "application/json", error(400, "Export only supports Docs Editors files."));
            return;
        }
        // Drive renders the document's layout, images and styles, but this PDF carries only its
        // text lines in one font.
        reply(exchange, 200, "application/pdf", pdf(lines));
    }

    /**
     * The text of a Word, Excel or PowerPoint (Office Open XML) document, one line per paragraph
     * or spreadsheet row, or null when the content is no such document.
     */
    static List<String> documentText(byte[] content) throws IOException {
        Map<String, String> parts = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().endsWith(".xml")) {
                    parts.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        List<String> lines = new ArrayList<>();
        if (parts.containsKey("word/document.xml")) {
            paragraphs(parts.get("word/document.xml"), "w", lines);
        } else if (parts.keySet().stream().anyMatch(n -> n.startsWith("xl/worksheets/"))) {
            List<String> shared = new ArrayList<>();
            for (String si : all(parts.getOrDefault("xl/sharedStrings.xml", ""), "<si>(.*?)</si>")) {
                shared.add(String.join("", all(si, "<t(?:\\s[^>]*)?>(.*?)</t>")));
            }
            for (Map.Entry<String, String> sheet : parts.entrySet()) {
                if (!sheet.getKey().matches("xl/worksheets/sheet\\d+\\.xml")) {
                    continue;
                }
                for (String row : all(sheet.getValue(), "<row[^>]*>(.*?)</row>")) {
                    List<String> cells = new ArrayList<>();
                    Matcher c = Pattern.compile("<c([^>]*?)(?:/>|>(.*?)</c>)").matcher(row);
                    while (c.find()) {
                        String body = c.group(2) == null ? "" : c.group(2);
                        String value = String.join("", all(body, "<v>(.*?)</v>"));
                        if (c.group(1).contains("t=\"s\"")) {
                            value = shared.get(Integer.parseInt(value.trim()));
                        } else if (c.group(1).contains("t=\"inlineStr\"")) {
                            value = String.join("", all(body, "<t(?:\\s[^>]*)?>(.*?)</t>"));
                        }
                        cells.add(unescape(value));
                    }
                    lines.add(String.join("    ", cells));
                }
            }
        } else if (parts.keySet().stream().anyMatch(n -> n.matches("ppt/slides/slide\\d+\\.xml"))) {
            for (Map.Entry<String, String> slide : parts.entrySet()) {
                if (slide.getKey().matches("ppt/slides/slide\\d+\\.xml")) {
                    paragraphs(slide.getValue(), "a", lines);
                    lines.add("");
                }
            }
        } else {
            return null;
        }
        return lines;
    }

    private static void paragraphs(String xml, String ns, List<String> lines) {
        for (String p : all(xml, "<" + ns + ":p[ >](.*?)</" + ns + ":p>")) {
            lines.add(unescape(String.join("", all(p.replace("<" + ns + ":tab/>", "<" + ns + ":t>    </" + ns + ":t>"),
                    "<" + ns + ":t(?:\\s[^>]*)?>(.*?)</" + ns + ":t>"))));
        }
    }

    private static List<String> all(String text, String regex) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /** A PDF of the lines: A4 pages, Helvetica 11 pt, 50 lines a page, long lines wrapped. */
    static byte[] pdf(List<String> lines) {
        List<String> wrapped = new ArrayList<>();
        for (String line : lines) {
            do {
                wrapped.add(line.substring(0, Math.min(90, line.length())));
                line = line.substring(Math.min(90, line.length()));
            } while (!line.isEmpty());
        }
        int pages = Math.max(1, (wrapped.size() + 49) / 50);
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages; i++) {
            StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 56 790 Td\n");
            for (String line : wrapped.subList(i * 50, Math.min(wrapped.size(), i * 50 + 50))) {
                text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
            }
            text.append("ET\n");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            byte[] stream = text.toString().getBytes(StandardCharsets.ISO_8859_1);
            objects.add("<< /Length " + stream.length + " >>\nstream\n" + new String(stream, StandardCharsets.ISO_8859_1) + "endstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        // Latin-1 keeps one byte a character, so the offsets above are byte offsets.
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static byte[] error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
