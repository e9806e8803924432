package app.print2;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;

import http.HttpConnection;

/**
 * Each method opens a new connection to the same URL, writes the whole body and closes the stream,
 * then returns the connection for the caller to read the response.
 */
public class SoapClient {

    private final String url;

    public SoapClient(String url) {
        this.url = url;
    }

    public HttpConnection postBytes(byte[] b) throws IOException {
        URL u = new URL(url);
        HttpConnection c = new HttpConnection(u.openConnection());
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        // Short 5 s limits here; postText allows 30 s and postDeflated 10 s.
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        c.setRequestProperty("Content-Type", "application/soap+xml");
        try (BufferedOutputStream os = new BufferedOutputStream(c.getOutputStream())) {
            os.write(b);
        }
        return c;
    }

    public HttpConnection postText(String v) throws IOException {
        URL u = new URL(url);
        HttpConnection c = new HttpConnection(u.openConnection());
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setConnectTimeout(30 * 1000);
        c.setReadTimeout(30 * 1000);
        c.setRequestProperty("Content-Type", "application/soap+xml");
        try (OutputStreamWriter os = new OutputStreamWriter(c.getOutputStream())) {
            os.write(v);
        }
        return c;
    }

    /**
     * Sets no timeouts, unlike the other posts. The body is sent as given; only the response is
     * requested with deflate encoding.
     */
    public HttpConnection postCompressed(byte[] b) throws IOException {
        URL u = new URL(url);
        HttpConnection c = new HttpConnection(u.openConnection());
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/soap+xml");
        c.setRequestProperty("Accept-Encoding", "deflate");
        c.setDoInput(true);
        c.setDoOutput(true);
        c.setUseCaches(false);
        try (BufferedOutputStream os = new BufferedOutputStream(c.getOutputStream())) {
            os.write(b);
        }
        return c;
    }

    public HttpConnection postDeflated(String v) throws IOException {
        URL u = new URL(url);
        HttpConnection c = new HttpConnection(u.openConnection());
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setDoInput(true);
        c.setRequestProperty("Content-Type", "application/soap+xml");
        c.setReadTimeout(10 * 1000);
        c.setConnectTimeout(10 * 1000);
        try (BufferedOutputStream os = new BufferedOutputStream(c.getOutputStream())) {
            // getBytes() uses the platform default charset, as does the writer in postText.
            os.write(v.getBytes());
        }
        return c;
    }
}
