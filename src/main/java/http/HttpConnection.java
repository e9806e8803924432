/*
 * Wraps a URLConnection cast to HttpURLConnection and forwards each call to it, so callers
 * configure, connect, read and close through one object. The usual HttpURLConnection order still
 * applies: set the method, properties and timeouts before connect, or before the first stream or
 * response-code call, which connects implicitly.
 */
package http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Wraps one URLConnection (an HttpURLConnection for http URLs). close() disconnects, so the
 * wrapper can stand in a try-with-resources block.
 */
public class HttpConnection implements AutoCloseable {

    private final HttpURLConnection connection;

    public HttpConnection(URLConnection connection) {
        // The cast throws ClassCastException at construction for a connection that is not HTTP,
        // such as one for a file URL.
        this.connection = (HttpURLConnection) connection;
    }

    public void setDoInput(boolean doInput) {
        connection.setDoInput(doInput);
    }

    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    public void setUseCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
    }

    public void setRequestMethod(String method) throws ProtocolException {
        connection.setRequestMethod(method);
    }

    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    public void setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
    }

    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    public void connect() throws IOException {
        connection.connect();
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    /**
     * HttpURLConnection throws an IOException here for error status codes, so getResponseCode can
     * be read first to tell them apart.
     */
    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    public String getContentType() {
        return connection.getContentType();
    }

    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }

    public URL getUrl() {
        return connection.getURL();
    }

    public URL getURL() {
        return connection.getURL();
    }

    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public void close() {
        // Streams obtained earlier should be read before close, since disconnect ends the
        // connection.
        disconnect();
    }
}
