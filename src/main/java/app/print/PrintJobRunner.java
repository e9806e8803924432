package app.print;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.Consumer;

import app.ipp.IppClient;
import app.ipp.IppRequest;
import app.ipp.IppsClient;

/**
 * Sends a finished job file to the printer by the protocol setting: "RAW" over TCP port 9100
 * (the setting mobileprint.port.raw, a system property, points it elsewhere), "IPP" as a
 * Print-Job to http://host/ipp, anything else as the same over https. The start listener hears
 * when the connection stands, the finish listener when it ends; progress is reported after each
 * chunk. close() from another thread stops a running send.
 */
public class PrintJobRunner implements Closeable {
    private static final int TIMEOUT = 10000;
    private static final int BUFFER_SIZE = 4096;

    private final boolean secure;
    private Runnable startListener;
    private Runnable finishListener;
    private Consumer<PrintProgress> progressListener;
    private volatile Socket socket;
    private volatile IppClient client;
    private volatile boolean closed;

    public PrintJobRunner(boolean secure) {
        this.secure = secure;
    }

    public void send(File file, String host, String protocol, PrinterInfo printer) throws IOException, InterruptedException {
        this.closed = false;
        if ("RAW".equals(protocol)) {
            sendByRaw(file, host);
        } else {
            sendByIpp(file, host, protocol);
        }
    }

    protected void sendByRaw(File file, String host) throws IOException, InterruptedException {
        try (Socket s = new Socket()) {
            this.socket = s;
            s.connect(new InetSocketAddress(host, Integer.getInteger("mobileprint.port.raw", 9100)), TIMEOUT);
            s.setTcpNoDelay(true);
            notifyStart();
            try {
                OutputStream out = s.getOutputStream();
                writeData(file, out);
                out.flush();
                // The half-close ends the job; the printer closes its side when it has it all.
                s.shutdownOutput();
                InputStream in = s.getInputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                while (in.read(buffer) != -1) {
                    checkCancelled();
                }
            } finally {
                notifyFinish();
            }
        } finally {
            this.socket = null;
        }
    }

    protected void sendByIpp(File file, String host, String protocol) throws IOException, InterruptedException {
        String scheme = protocol.equals("IPP") ? "http" : "https";
        try (IppClient c = protocol.equals("IPP") ? new IppClient() : new IppsClient(this.secure)) {
            this.client = c;
            checkCancelled();
            notifyStart();
            try {
                c.send(host, IppRequest.createPrintJob(2, scheme + "://" + host + "/ipp"), file.length(), out -> writeData(file, out));
            } finally {
                notifyFinish();
            }
        } finally {
            this.client = null;
        }
    }

    protected void writeData(File file, OutputStream out) throws IOException, InterruptedException {
        long total = file.length();
        long count = 0;
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                checkCancelled();
                out.write(buffer, 0, read);
                count += read;
                int percent = (int) (count * 100 / total);
                if (this.progressListener != null) {
                    this.progressListener.accept(() -> percent);
                }
            }
        }
    }

    /**
     * The interrupt flag is read, not cleared, so that the task still sees itself cancelled.
     */
    private void checkCancelled() throws InterruptedException {
        if (this.closed || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    private void notifyStart() {
        if (this.startListener != null) {
            this.startListener.run();
        }
    }

    private void notifyFinish() {
        if (this.finishListener != null) {
            this.finishListener.run();
        }
    }

    public void setStartListener(Runnable listener) {
        this.startListener = listener;
    }

    public void setFinishListener(Runnable listener) {
        this.finishListener = listener;
    }

    public void setProgressListener(Consumer<PrintProgress> listener) {
        this.progressListener = listener;
    }

    @Override
    public void close() throws IOException {
        this.closed = true;
        IppClient c = this.client;
        if (c != null) {
            c.close();
        }
        Socket s = this.socket;
        if (s != null) {
            s.close();
        }
    }

    public interface PrintProgress {
        int getPercent();
    }
}
