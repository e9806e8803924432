/*
 * Worker thread that sends queued SOAP requests as HTTP POSTs and passes recognized replies back
 * on a response queue. Each request is read as [source IP, method, XML body, target URL]. The body
 * is posted to the URL, and a 200 reply is read whole and tagged with the first known response
 * name found in it. Tagged replies go out as [source IP, response name, XML] on the response
 * queue, which also carries UDP replies.
 */
package com.velnofen.mobileprint.wsdseach;

import android.util.Log;

import http.HttpConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransceiverThread extends Thread {
    private static final String TAG = "HttpTransceiverThread";

    private final RequestQueue requestQueue;
    private final RequestQueue responseQueue;

    public HttpTransceiverThread(RequestQueue requestQueue, RequestQueue responseQueue) {
        this.requestQueue = requestQueue;
        this.responseQueue = responseQueue;

    }

    /**
     * The body is written before this returns, so the caller's connect() and response read see a
     * request whose payload is already sent. A failed write disconnects before rethrowing, so the
     * caller never receives an unusable connection.
     */
    protected HttpConnection createConnection(URL url, String xml) throws IOException {

        HttpConnection connection = new HttpConnection(url.openConnection());
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/soap+xml");
        try (OutputStreamWriter writer =
                     new OutputStreamWriter(connection.getOutputStream())) {
            writer.write(xml);
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }

        return connection;
    }

    public void run() {
        while (true) {
            String addr;
            String method;

            // A null request ends the loop. Element 1, the request method name, is never read
            // here.
            String[] requestMSG = requestQueue.getRequest();
            if (requestMSG == null) {
                break;
            }
            addr = requestMSG[0];
            String addrHttp = requestMSG[3];

            HttpConnection connection;
            try {
                // A malformed URL is also an IOException, so a bad target skips only this request.
                URL url = new URL(addrHttp);
                connection = createConnection(url, requestMSG[2]);
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }

            try {
                Log.d(TAG, "connect " + connection.getURL());
                connection.connect();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Xmlデータの取得
                    StringBuilder data = new StringBuilder();
                    try (InputStreamReader isr = new InputStreamReader(connection.getInputStream());
                         BufferedReader reader = new BufferedReader(isr)) {
                        String line;
                        // readLine drops line breaks, so the stored XML is the lines joined with
                        // nothing between them.
                        while ((line = reader.readLine()) != null) {
                            data.append(line);
                        }
                    }

                    // 応答メッセージの種別を識別して送る
                    String[] rcvMSG = {"GetResponse", "GetPrinterElementsResponse", "GetScannerElementsResponse", "ValidateScanTicketResponse", "CreateScanJobResponse", "RetrieveImageResponse"};
                    // Names are tried in this order and the first one contained in the body wins.
                    // A body containing none of them is dropped silently.
                    for (String soapXml : rcvMSG) {
                        if (data.toString().contains(soapXml)) {
                            method = soapXml;
                            requestMSG = new String[]{addr, method, data.toString()};
                            responseQueue.putRequest(requestMSG);

                            break;
                        }
                    }
                } else {
                    // Non-200 replies are dropped, and the queue gets no message for this request.
                    Log.d(TAG, "connection.getResponseCode() != HttpURLConnection.HTTP_OK");
                }
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            } finally {
                connection.disconnect();
                Log.d(TAG, "disconnect " + connection.getURL());
            }
        }
    }

}
