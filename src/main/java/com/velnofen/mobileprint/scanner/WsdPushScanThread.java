/*
 * Listens for WSD push-scan notifications on the activity's server socket and turns each valid one
 * into a scan. run accepts one connection at a time. receiveRequest reads a minimal HTTP POST and
 * parses its SOAP body as a ScanAvailableEvent, and sendResponse answers with the resulting
 * status. On 200 the scan identifier and input source are copied to the activity, and its scan
 * button is clicked through the activity's handler. The loop continues until an IOException from
 * accept or the response path ends it.
 */
package com.velnofen.mobileprint.scanner;

import android.util.Log;

import com.velnofen.mobileprint.scanner.xml.soap.ScanAvailableEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class WsdPushScanThread implements Runnable {

    private static final String TAG = "WsdPushScanManager";

    private final MobileScanActivity mActivity;

    private String mContentType;
    private int mContentLength;
    private String mRequest;
    private Socket socket;
    private InputStream mInputStream;
    private String mInputSource;
    private String responseData;
    private String mScanIdentifier;
    /**
     * Set only in run's catch block; once true, the accept loop exits after the current iteration.
     */
    private volatile boolean done = false;

    public WsdPushScanThread(MobileScanActivity activity) {
        this.mActivity = activity;
    }

    @Override
    public void run() {
        while (!done) {
            try {
                // Blocks until a client connects; if the server socket is closed, accept throws
                // and the loop ends.
                socket = mActivity.serverSocket.accept();
                int resultCode = receiveRequest(socket);
                sendResponse(socket, resultCode);
                // The fields and the flag are written before the click is posted, so the scan
                // started on the handler's thread can read them.
                if (200 == resultCode) {
                    mActivity.mScanIdentifier = this.mScanIdentifier;
                    mActivity.mPushScanInputSource = this.mInputSource;
                    mActivity.pushScanFlag = true;
                    mActivity.mPushHandler.post(() -> mActivity.scanButton.performClick());
                }
            } catch (IOException e) {
                e.printStackTrace();
                done = true;
            }
        }
        Log.i(TAG, "WsdPushScanThread終了");
    }

    /**
     * Returns 405 when no POST line is seen and 400 for malformed headers or a body that is not a
     * Scan ScanAvailableEvent. It returns 200 otherwise and stores the event's identifier and
     * input source.
     */
    private int receiveRequest(Socket socket) {
        try {
            mInputStream = socket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(mInputStream, StandardCharsets.UTF_8));
        String inputLine;
        int resultCode = 200;
        mRequest = null;
        mContentLength = 0;

        try {
            // Header matching is a case-sensitive substring test with exactly one space after the
            // colon: "Content-Length: 512" yields substring "512" after index + 16. A non-numeric
            // value throws NumberFormatException, which gives 400.
            while ((inputLine = reader.readLine()) != null) {
                if (inputLine.contains("POST")) {
                    mRequest = inputLine;
                } else if (inputLine.contains("Content-Type: ")) {
                    mContentType = inputLine.substring(inputLine.indexOf("Content-Type: ") + 14);
                } else if (inputLine.contains("Content-Length: ")) {
                    mContentLength = Integer.parseInt(inputLine.substring(inputLine.indexOf("Content-Length: ") + 16));
                }
                // The blank line ends the headers and leaves the body unread in the same reader.
                if (inputLine.length() == 0) {
                    break;
                }
            }

            // This also covers a stream that ends before any POST line arrives.
            if (mRequest == null || !mRequest.contains("POST")) {
                resultCode = 405;
                return resultCode;
            }

            ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
            OutputStreamWriter contentWriter = new OutputStreamWriter(contentStream, StandardCharsets.UTF_8);
            int byteCount = 0;
            // The reader yields chars, so the byte count is estimated per char. For example, "aé"
            // counts 1 + 2 = 3 and satisfies Content-Length 3 after two reads. If the stream ends
            // early, the partial body is parsed as read.
            while (byteCount < mContentLength) {
                int c = reader.read();
                if (c == -1) {
                    break;
                }
                byteCount += utf8Length((char) c);
                contentWriter.write(c);
            }
            contentWriter.flush();
            byte[] fileContentByte = contentStream.toByteArray();

            String fileContentAll = new String(fileContentByte, StandardCharsets.UTF_8);
            // All three checks (marker text, successful parse, client context "Scan") must pass
            // for 200; each failure path yields 400.
            if (fileContentAll.contains("ScanAvailableEvent")) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(fileContentAll.getBytes());
                ScanAvailableEvent scanAvailableEvent = new ScanAvailableEvent(inputStream);
                if (scanAvailableEvent.messageParser()) {
                    if ("Scan".equals(scanAvailableEvent.getWscnClientContext())) {
                        resultCode = 200;
                        this.mScanIdentifier = scanAvailableEvent.getWscnScanIdentifier();
                        this.mInputSource = scanAvailableEvent.getWscnInputSource();
                    } else {
                        resultCode = 400;
                    }
                } else {
                    resultCode = 400;
                }
            } else {
                resultCode = 400;
            }
        } catch (NumberFormatException | IOException e) {
            resultCode = 400;
            e.printStackTrace();
        }
        return resultCode;
    }

    /**
     * A 200 reply echoes the request's Content-Type with Content-Length 0, while 400 and 405 send
     * only a status line. Every reply ends with a blank line, and closing the socket's output
     * stream also closes the socket, so each connection carries one exchange.
     */
    private void sendResponse(Socket socket, int resultCode) {
        try {
            OutputStreamWriter writeoutputStream = new OutputStreamWriter(socket.getOutputStream());
            BufferedWriter writer = new BufferedWriter(writeoutputStream);
            switch (resultCode) {
                case 200:
                    String contentType = "Content-Type: " + mContentType + "\r\n";
                    responseData = "HTTP/1.1 200 OK\r\n" + contentType + "Content-Length: 0";
                    break;
                case 400:
                    responseData = "HTTP/1.1 400 Bad Request ";
                    break;
                case 405:
                    responseData = "HTTP/1.1 405 Method Not Allowed ";
                    break;
                default:
            }
            writer.write(responseData + "\r\n\r\n");
            writer.flush();
            writeoutputStream.close();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Only the BMP boundaries are checked; each surrogate half counts 2, so a supplementary
     * character totals 4 bytes, matching UTF-8.
     */
    private static int utf8Length(char c) {
        if (c < 0x80) {
            return 1;
        } else if (c < 0x800 || Character.isSurrogate(c)) {
            return 2;
        }
        return 3;
    }
}
