/*
 * Serves a printer's web page and IPP endpoint from one HttpServer, either plain or over TLS with
 * a key pair that keytool makes in a temporary PKCS12 store. The "/" handler returns the
 * PrintQueue's display text in a page. The "/ipp" handler reads only the IPP header and skips
 * every attribute. It answers Get-Printer-Attributes and Print-Job from the queue's acceptingJobs
 * flag, and gives each accepted document to PrintQueue.keep.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in printer (stubs/): the printer's web server, plain (port 80 on a real printer) or over
 * TLS (IPPS, port 443) with a self-signed key made at start. Free ports here; the app's settings
 * mobileprint.port.http / mobileprint.port.https name them. "/" answers the wake-up GET with a
 * small page; "/ipp" takes IPP requests: Get-Printer-Attributes reports the printer's state and
 * Print-Job keeps the document that follows the request as a job file.
 */
public class IppServer implements Closeable {
    private static final int GET_PRINTER_ATTRIBUTES = 0x000B;
    private static final int PRINT_JOB = 0x0002;

    private final PrintQueue queue;
    private final HttpServer server;
    private int jobIds = 0;

    public IppServer(PrintQueue queue, String host, int port, boolean tls) throws IOException {
        this.queue = queue;
        InetSocketAddress address = new InetSocketAddress(host, port);
        if (tls) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(selfSigned(host)));
            this.server = https;
        } else {
            this.server = HttpServer.create(address, 0);
        }
        this.server.createContext("/ipp", this::handleIpp);
        this.server.createContext("/", this::handlePage);
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.start();
    }

    public int getPort() {
        return this.server.getAddress().getPort();
    }

    /** A key pair and certificate made by the JDK's keytool, valid for the given address. */
    private static SSLContext selfSigned(String host) throws IOException {
        File store = File.createTempFile("printer-stub", ".p12");
        store.delete();
        store.deleteOnExit();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        try {
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "printer", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "2", "-dname", "CN=" + host, "-ext", "SAN=ip:" + host,
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "printer")
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "printer".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "printer".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void handlePage(HttpExchange exchange) throws IOException {
        byte[] page = ("<html><body>" + this.queue.display + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    private void handleIpp(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        // Any version number is accepted and echoed back in the reply, whereas an IPP printer
        // answers a version it does not support with server-error-version-not-supported.
        int version = in.readUnsignedShort();
        int operation = in.readUnsignedShort();
        int requestId = in.readInt();
        // skips the attribute groups up to end-of-attributes; the rest is the document
        int tag;
        while ((tag = in.readUnsignedByte()) != 0x03) {
            if (tag >= 0x10) {
                in.readFully(new byte[in.readUnsignedShort()]);
                in.readFully(new byte[in.readUnsignedShort()]);
            }
        }
        byte[] document = in.readAllBytes();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int status;
        if (operation == GET_PRINTER_ATTRIBUTES) {
            status = 0x0000;
        } else if (operation == PRINT_JOB) {
            status = this.queue.acceptingJobs ? 0x0000 : 0x0506; // successful-ok / server-error-not-accepting-jobs
        } else {
            status = 0x0501; // server-error-operation-not-supported
        }
        out.writeShort(version);
        out.writeShort(status);
        out.writeInt(requestId);
        out.writeByte(0x01);
        attribute(out, 0x47, "attributes-charset", "utf-8".getBytes(StandardCharsets.US_ASCII));
        attribute(out, 0x48, "attributes-natural-language", "en-us".getBytes(StandardCharsets.US_ASCII));
        // Only these two printer attributes are returned, whatever the request's
        // requested-attributes names, whereas an IPP printer returns the attributes asked for.
        if (operation == GET_PRINTER_ATTRIBUTES) {
            out.writeByte(0x04);
            attribute(out, 0x22, "printer-is-accepting-jobs", new byte[]{(byte) (this.queue.acceptingJobs ? 1 : 0)});
            attribute(out, 0x23, "printer-state", new byte[]{0, 0, 0, (byte) (this.queue.acceptingJobs ? 3 : 5)});
        } else if (operation == PRINT_JOB && status == 0) {
            File file = this.queue.keep(document, exchange.getHttpContext().getServer() instanceof HttpsServer ? "ipps" : "ipp");
            int jobId = ++this.jobIds;
            out.writeByte(0x02);
            attribute(out, 0x21, "job-id", new byte[]{0, 0, 0, (byte) jobId});
            attribute(out, 0x42, "job-name", file.getName().getBytes(StandardCharsets.US_ASCII));
        }
        out.writeByte(0x03);
        byte[] reply = bytes.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/ipp");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(reply);
        }
    }

    private static void attribute(DataOutputStream out, int tag, String name, byte[] value) throws IOException {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        out.writeByte(tag);
        out.writeShort(n.length);
        out.write(n);
        out.writeShort(value.length);
        out.write(value);
    }

    @Override
    public void close() {
        this.server.stop(0);
    }
}
