/*
 * Creates HTTP POST connections that carry SOAP XML to one fixed address, one method per request
 * kind. Each call parses the stored address again, so a malformed address shows up as an
 * IOException on the first create call, not in the constructor. Every method applies its headers
 * and timeouts, writes the whole body, and closes the body stream before returning. The caller
 * then reads the response from the returned wrapper. Timeouts differ by request: 30 seconds for
 * scan job creation, 5 for cancel, 10 for registration, and none set for image retrieval.
 */
package com.velnofen.mobileprint.model;

import http.HttpConnection;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;

public class HttpURLConnectionWrapperFactory {

    private final String url;

    public HttpURLConnectionWrapperFactory(String url) {
        this.url = url;
    }

    public HttpConnection createCreatScanJobConnection(String data)
            throws IOException {
        URL url = new URL(this.url);

        HttpConnection connection =
                new HttpConnection(url.openConnection());

        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Content-Type", "application/soap+xml");

        // OutputStreamWriter uses the platform default charset here, since none is given.
        try (OutputStreamWriter writer = new OutputStreamWriter(
                connection.getOutputStream())) {
            writer.write(data);
        }

        return connection;
    }

    /**
     * No timeouts are set, so the underlying connection's defaults apply. Because deflate encoding
     * is requested, the caller may receive a compressed response body.
     */
    public HttpConnection createRetriveImageConnection(byte[] data)
            throws IOException {
        URL url = new URL(this.url);

        HttpConnection connection =
                new HttpConnection(url.openConnection());
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type",
                "application/soap+xml");
        connection.setRequestProperty("Accept-Encoding", "deflate");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);

        try (BufferedOutputStream out =
                     new BufferedOutputStream(connection
                             .getOutputStream())) {
            out.write(data);
        }

        return connection;
    }

    /**
     * Uses the shortest timeouts of the four, so a slow device fails the cancel after about 5
     * seconds.
     */
    public HttpConnection createCancelJobConnection(byte[] data)
            throws IOException {
        URL url = new URL(this.url);

        HttpConnection connection =
                new HttpConnection(url.openConnection());

        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("Content-Type", "application/soap" +
                "+xml");

        try (BufferedOutputStream out =
                     new BufferedOutputStream(connection
                             .getOutputStream())) {
            out.write(data);
        }

        return connection;
    }

    public HttpConnection createWsdRegisterConnection(String data)
            throws IOException {
        URL url = new URL(this.url);

        HttpConnection connection =
                new HttpConnection(url.openConnection());

        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type",
                "application/soap+xml");
        connection.setReadTimeout(10_000);
        connection.setConnectTimeout(10_000);

        try (BufferedOutputStream out =
                     new BufferedOutputStream(connection
                             .getOutputStream())) {
            // getBytes without a charset encodes with the platform default.
            out.write(data.getBytes());
        }

        return connection;
    }
}
