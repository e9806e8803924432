package app.ipp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts IPP requests to a printer's /ipp over HTTP and reads the reply. The port is 80; the
 * setting mobileprint.port.http (a system property) points it elsewhere.
 */
public class IppClient implements AutoCloseable {
    private static final int TIMEOUT = 10000;
    private volatile HttpURLConnection connection;

    public IppRequest send(String host, IppRequest request) throws IOException, InterruptedException {
        return send(host, request, 0, null);
    }

    /**
     * The document, if any, follows the request in the same body; its length is given. A reply
     * whose status is not successful-ok ends in an IOException.
     */
    public IppRequest send(String host, IppRequest request, long documentLength, Document document) throws IOException, InterruptedException {
        byte[] header = request.toBytes();
        HttpURLConnection c = open(createUrl(host));
        this.connection = c;
        c.setConnectTimeout(TIMEOUT);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/ipp");
        c.setFixedLengthStreamingMode(header.length + documentLength);
        try (OutputStream out = c.getOutputStream()) {
            out.write(header);
            if (document != null) {
                document.writeTo(out);
            }
        }
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + c.getResponseCode());
        }
        IppRequest response;
        try (InputStream in = c.getInputStream()) {
            response = IppRequest.read(in);
        }
        if (response.getCode() != 0) {
            throw new IOException("IPP status " + response.getCode());
        }
        return response;
    }

    protected URL createUrl(String host) throws IOException {
        return new URL("http", host, Integer.getInteger("mobileprint.port.http", 80), "/ipp");
    }

    protected HttpURLConnection open(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    @Override
    public void close() {
        HttpURLConnection c = this.connection;
        if (c != null) {
            c.disconnect();
        }
    }

    public interface Document {
        void writeTo(OutputStream out) throws IOException, InterruptedException;
    }
}
