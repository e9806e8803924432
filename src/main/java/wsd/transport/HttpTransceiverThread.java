/*
 * Sends queued SOAP requests over HTTP and feeds recognised replies back to the search loop. Each
 * item taken from the request queue is {ip, kind, body, url}. The body is POSTed to the url and
 * the whole reply is read. If the reply names one of the known response actions, an item {ip,
 * action, reply} is put on the response queue. The loop blocks in take and ends when take returns
 * null, which happens when this thread is interrupted while waiting.
 */
package wsd.transport;

import android.util.Log;

import http.HttpConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

public class HttpTransceiverThread extends Thread {
    private final MessageQueue requestQueue;
    private final MessageQueue responseQueue;

    public HttpTransceiverThread(MessageQueue requestQueue, MessageQueue responseQueue) {
        this.requestQueue = requestQueue;
        this.responseQueue = responseQueue;
    }

    /**
     * Opens a SOAP POST connection to the given URL and writes the request body.
     */
    protected HttpConnection postRequest(URL url, String body) throws IOException {
        HttpConnection connection = new HttpConnection(url.openConnection());
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/soap+xml");
        // An OutputStreamWriter without a charset encodes with the platform default; closing it at
        // the end of the try flushes the whole body before the connection is returned.
        try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream())) {
            writer.write(body);
        } catch (IOException e) {
            // Disconnects before rethrowing so a failed write does not leave the connection open;
            // run then skips this request.
            connection.disconnect();
            throw e;
        }
        return connection;
    }

    @Override
    public void run() {
        while (true) {
            String[] work = requestQueue.take();
            if (work == null) {
                return;
            }

            HttpConnection connection;
            try {
                connection = postRequest(new URL(work[3]), work[2]);
            } catch (IOException e) {
                e.printStackTrace();
                // A failure to open or write drops only this request; later requests are still
                // sent.
                continue;
            }

            try {
                Log.d("HttpTransceiverThread", "connect " + connection.getUrl());
                connection.connect();
                // Any status other than 200 skips the reply, and this continue still passes
                // through finally, so the connection is disconnected.
                if (connection.getResponseCode() != 200) {
                    Log.d("HttpTransceiverThread", "connection.getResponseCode() != HttpURLConnection.HTTP_OK");
                    continue;
                }

                StringBuilder inputBuffer = new StringBuilder();
                try (InputStreamReader streamReader = new InputStreamReader(connection.getInputStream())) {
                    try (BufferedReader reader = new BufferedReader(streamReader)) {
                        String line;
                        // readLine strips line terminators, so the reply is joined into one line;
                        // the substring checks below do not depend on them.
                        while ((line = reader.readLine()) != null) {
                            inputBuffer.append(line);
                        }
                    }
                }

                // The first action name found anywhere in the reply decides the kind, and a reply
                // containing none of them is dropped without notice.
                for (String action : new String[] {"GetResponse", "GetPrinterElementsResponse",
                        "GetScannerElementsResponse", "ValidateScanTicketResponse", "CreateScanJobResponse", "RetrieveImageResponse"}) {
                    if (inputBuffer.toString().contains(action)) {
                        responseQueue.put(new String[] {work[0], action, inputBuffer.toString()});
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failure while reading the reply drops only this request, as above; the finally
                // block still disconnects.
                continue;
            } finally {
                connection.disconnect();
                Log.d("HttpTransceiverThread", "disconnect " + connection.getUrl());
            }
        }
    }
}
