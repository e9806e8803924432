package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in printer (stubs/): the raw print port (TCP 9100 on a real printer; here a free port,
 * which the app's setting mobileprint.port.raw names). A connection that starts with "@PJL INFO"
 * gets the PJL INFO answer computed from the printer's state, ended by a form feed; any other
 * connection is a print job, read until the sender half-closes and kept as a file.
 */
public class RawPort implements Closeable {
    private final PrintQueue queue;
    private final ServerSocket server;
    private final Thread thread;

    public RawPort(PrintQueue queue, String host, int port) throws IOException {
        this.queue = queue;
        this.server = new ServerSocket(port, 50, InetAddress.getByName(host));
        this.thread = new Thread(this::serve, "stub-raw");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    public String getHost() {
        return this.server.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return this.server.getLocalPort();
    }

    private void serve() {
        while (!this.server.isClosed()) {
            try {
                Socket socket = this.server.accept();
                Thread t = new Thread(() -> handle(socket), "stub-raw-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                data.write(buffer, 0, read);
                String head = new String(data.toByteArray(), StandardCharsets.ISO_8859_1);
                if (head.startsWith("@PJL INFO") && head.contains("\n")) {
                    answerInfo(s.getOutputStream(), head.substring(0, head.indexOf('\n')).trim());
                    return;
                }
                while (this.queue.paused) {
                    Thread.sleep(20);
                }
            }
            if (data.size() > 0) {
                this.queue.keep(data.toByteArray(), "raw");
            }
        } catch (SocketException e) {
            // the sender went away (a cancelled job): nothing is kept
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /** Echoes the request line, then the status fields of the printer, then a form feed. */
    private void answerInfo(OutputStream out, String request) throws IOException {
        String reply = request + "\r\n"
                + "CODE=" + (this.queue.online ? "10001" : "10003") + "\r\n"
                + "DISPLAY=\"" + this.queue.display + "\"\r\n"
                + "ONLINE=" + (this.queue.online ? "TRUE" : "FALSE") + "\r\n"
                + "\f";
        out.write(reply.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    @Override
    public void close() throws IOException {
        this.server.close();
    }
}
