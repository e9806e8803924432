/*
 * Sends SOAP XML request bodies by HTTP POST to one fixed URL, each call opening a new connection.
 * Every method writes the whole body, closes the output stream and returns the connection unread,
 * leaving the response to the caller; the variants differ only in timeouts, body encoding and
 * extra headers.
 */
package app.print2;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;

import http.HttpConnection;

public class SoapClient {

    private final String url;

    public SoapClient(String url) {
        this.url = url;
    }

    /**
     * Five-second connect and read timeouts; the bytes are written unchanged.
     */
    public HttpConnection postBytes(byte[] body) throws IOException {
        URL endpoint = new URL(url);
        HttpConnection connection = new HttpConnection(endpoint.openConnection());
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("Content-Type", "application/soap+xml");
        try (BufferedOutputStream os = new BufferedOutputStream(connection.getOutputStream())) {
            os.write(body);
        }
        return connection;
    }

    /**
     * Thirty-second timeouts; OutputStreamWriter encodes the text with the platform default
     * charset.
     */
    public HttpConnection postText(String body) throws IOException {
        URL endpoint = new URL(url);
        HttpConnection connection = new HttpConnection(endpoint.openConnection());
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(30 * 1000);
        connection.setReadTimeout(30 * 1000);
        connection.setRequestProperty("Content-Type", "application/soap+xml");
        try (OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream())) {
            os.write(body);
        }
        return connection;
    }

    /**
     * Sets no timeouts and asks the server for a deflate-encoded response through Accept-Encoding;
     * the body bytes are written as given, and caching is turned off.
     */
    public HttpConnection postCompressed(byte[] body) throws IOException {
        URL endpoint = new URL(url);
        HttpConnection connection = new HttpConnection(endpoint.openConnection());
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/soap+xml");
        connection.setRequestProperty("Accept-Encoding", "deflate");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        try (BufferedOutputStream os = new BufferedOutputStream(connection.getOutputStream())) {
            os.write(body);
        }
        return connection;
    }

    /**
     * Ten-second timeouts; getBytes converts the string with the platform default charset, and no
     * compression is applied here.
     */
    public HttpConnection postDeflated(String body) throws IOException {
        URL endpoint = new URL(url);
        HttpConnection connection = new HttpConnection(endpoint.openConnection());
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "application/soap+xml");
        connection.setReadTimeout(10 * 1000);
        connection.setConnectTimeout(10 * 1000);
        try (BufferedOutputStream os = new BufferedOutputStream(connection.getOutputStream())) {
            os.write(body.getBytes());
        }
        return connection;
    }
}
