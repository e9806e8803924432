/*
 * Opens a raw TCP socket to the printer host, writes the command string, and collects reply bytes
 * until a form feed arrives or the stream ends, returning them as text. createSocket picks the
 * port from a system property, with 9100 as the default.
 */
package app.print;

import com.velnofen.mobileprint.model.Bytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Sends one PJL command over raw TCP to port 9100 (the setting mobileprint.port.raw, a system
 * property, points it elsewhere) and returns the reply as text.
 */
public class PjlCommand {
    private final String command;
    private final String host;

    /**
     * printer port
     */
    private static final int PORT = 9100;

    public PjlCommand(String ip, String command) {
        this.host = ip;
        this.command = command;
    }

    public String sendCommand() {
        try (Socket socket = createSocket();
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream()) {
            // Each read blocks at most ten seconds; a timeout throws, is caught below, and the
            // method then returns an empty string.
            socket.setSoTimeout(10000);
            out.write(command.getBytes());
            out.flush();

            int len;
            byte[] bytes = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole buffer is rescanned after each chunk, so a form feed anywhere in it ends
            // reading.
            while (Bytes.indexOf(baos.toByteArray(), (byte) 0x0C) == -1) { // 0x0C Formfeed
                len = in.read(bytes);
                if (len == -1) {
                    break;
                }
                baos.write(bytes, 0, len);
            }
            return baos.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

     protected Socket createSocket()
            throws IOException {
        // Being protected, this can be overridden by a subclass to supply a different socket.
        return new Socket(host, Integer.getInteger("mobileprint.port.raw", PORT));
    }
}
