/*
 * Sends a print file to a network printer over a TCP socket, either as a raw byte stream on port
 * 9100 or as an HTTP POST carrying an IPP request on port 80. transport picks the path from the
 * "Protocol" preference, and sendByIpp then picks one of two IPP request layouts from PrinterInfo.
 * Each path opens the socket, starts the print timer, writes its headers, streams the file through
 * writeData, half-closes output and drains the reply until the printer closes or a read times out,
 * then stops the timer and closes its resources. A volatile cancel flag, set from another thread,
 * makes writeData stop between chunks and report failure.
 */
package com.velnofen.mobileprint;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SendData {

    /**
     * Milliseconds; used as the connect timeout in sendByRaw and as the read timeout in both IPP
     * paths, where ten seconds of silence ends waitForClosePrinterSocket.
     */
    private static final int DEFAULT_TIMEOUT = 10000;
    private static final int RAW_PORT = 9100;
    private static final int BUFFER_SIZE = 1024;
    private static final String TAG = "SendData";
    private static final String USER_AGENT_INTERNET_PRINT_PROVIDER = "User-Agent: Internet Print Provider\r\n";
    private static final String CONNECTION_KEEP_ALIVE = "Connection: Keep-Alive\r\n";
    private static final String DEFAULT_CHARSET="UTF-8";
    private static final String CONTENT_TYPE_APPLICATION_IPP = "Content-Type: application/ipp\r\n";
    /**
     * Written unchanged after the HTTP headers in sendToOkiPrinterByIpp; its length is added into
     * Content-Length, so editing it changes that header through the sum.
     */
    private static final byte IPP_CONSTANT_DATA1[] = {0x01, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x02, 0x01, 0x47, 0x00,
            0x12, 0x61, 0x74, 0x74, 0x72, 0x69, 0x62, 0x75, 0x74, 0x65, 0x73, 0x2D, 0x63, 0x68, 0x61, 0x72, 0x73, 0x65,
            0x74, 0x00, 0x05, 0x75, 0x74, 0x66, 0x2D, 0x38, 0x48, 0x00, 0x1B, 0x61, 0x74, 0x74, 0x72, 0x69, 0x62, 0x75,
            0x74, 0x65, 0x73, 0x2D, 0x6E, 0x61, 0x74, 0x75, 0x72, 0x61, 0x6C, 0x2D, 0x6C, 0x61, 0x6E, 0x67, 0x75, 0x61,
            0x67, 0x65, 0x00, 0x05, 0x65, 0x6E, 0x2D, 0x75, 0x73, 0x45, 0x00, 0x0B, 0x70, 0x72, 0x69, 0x6E, 0x74, 0x65,
            0x72, 0x2D, 0x75, 0x72, 0x69, 0x00};

    private static final byte IPP_CONSTANT_DATA2[] = {0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f};
    private static final byte IPP_CONSTANT_DATA3[] = {0x2f, 0x69, 0x70, 0x70, 0x02, 0x03};
    private static final String CACHE_CONTROL_NO_CACHE = "Cache-Control: no-cache\r\n";
    /**
     * Receives the progress calls made in writeData; it is used without a null check, so it must
     * be non-null before any send runs.
     */
    private final SendingTask sendingTask;

    /**
     * volatile because cancel() is called from a different thread than the one looping in
     * writeData, and the loop must see the change.
     */
    private volatile boolean isCanceled = false;

    public SendData(SendingTask sendingTask) {
        this.sendingTask = sendingTask;
    }

    /**
     * Only raises the flag; the send stops at writeData's next chunk, not during a write in
     * progress or while draining the printer's reply.
     */
    public void cancel() {
        this.isCanceled = true;
    }

    protected boolean isCancelled() {
        return isCanceled;
    }

    /*
     * RAW デーモンの送信処理
     */
    protected boolean sendByRaw(String host, File file, Activity activity) {
        boolean ret = true;
        // ソケット、入出力ストリーム初期化
        Socket socket = new Socket();
        DataInputStream in = null;
        DataOutputStream out = null;
        try {
            try {
                // Only the connect has a timeout here; no read timeout is set on this socket, so
                // the drain below waits until the printer closes or the connection fails.
                socket.connect(new InetSocketAddress(host, RAW_PORT), DEFAULT_TIMEOUT);
                Log.d(TAG, "send");
                out = new DataOutputStream(socket.getOutputStream());
                in = new DataInputStream(socket.getInputStream());

                // With a listening activity this starts the print timer; the finally block stops
                // it on every outcome.
                startTimer(activity);
                // Nagle アルゴリズムを無効化
                socket.setTcpNoDelay(true);
                // データ送信
                ret = writeData(activity, out, file);
                if (ret) {
                    out.flush();
                    // Half-closes the socket so the printer sees end of data while the reply can
                    // still be read.
                    socket.shutdownOutput();
                    // プリンタ側がソケットを閉じるまで受信データを読み捨てる
                    waitForClosePrinterSocket(in);

                }


            } catch (Exception e) {
                ret = false;
                e.printStackTrace();
            }
        } finally {
            // Runs after success, failure and exceptions alike, so the timer never outlives the
            // send.
            cancelTimer(activity);
            // リソース開放
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Returns when the printer closes its side (read gives -1), or when a read timeout set on the
     * socket expires with nothing received. Reading until then keeps the
     * job from being cut off by an early close. An IOException here reaches the caller's catch and
     * the send counts as failed.
     */
    private void waitForClosePrinterSocket(DataInputStream in) throws IOException {
        // available() sizes the buffer to what is already waiting; when it is 0 a 1024-byte read
        // is used, which blocks until data, end of stream or a timeout.
        int len;
        try {
            do {
                len = in.available();
                if (len == 0) {
                    len = BUFFER_SIZE;
                }
            } while (in.read(new byte[len]) != -1);
        } catch (SocketTimeoutException e) {
            // 一定時間応答がなければ送信完了とみなす
            Log.d(TAG, "printer kept the connection open");
        }

    }

    protected void startTimer(Activity activity) {
        if (activity instanceof SendingTask.Listener) {
            ((SendingTask.Listener) activity).startPrintTimer();
        }
    }

    public void cancelTimer(Activity activity) {
        if (activity instanceof SendingTask.Listener) {
            ((SendingTask.Listener) activity).stopPrintTimer();
        }
    }

    public boolean transport(File file, String hostInfo, Activity activity, SharedPreferences preferences, PrinterInfo printerInfo) {
        Boolean ret;

        System.gc();

        // Any value other than exactly "IPP", including the missing-key default "", selects the
        // raw path.
        String prot = preferences.getString("Protocol", "");
        if ("IPP".equals(prot)) {
            ret = sendByIpp(hostInfo, activity, printerInfo, file);
        } else {
            ret = sendByRaw(hostInfo, file, activity);
        }


        return ret;
    }

    /**
     * IPPデーモンの送信処理
     */
    protected boolean sendByIpp(String host, Activity activity, PrinterInfo printerInfo, File file) {
        boolean ret = true;
        // A null printerInfo, or one matching neither type check, uses the Oki layout.
        if (printerInfo != null && (printerInfo.isFx757Type() || printerInfo.isFn298Type())) {
            ret = sendToTtecPrinterByIpp(host, file, activity);
        } else {
            ret = sendToOkiPrinterByIpp(host, file, activity);
        }
        return ret;
    }


    protected boolean sendToOkiPrinterByIpp(String host, File file, Activity activity) {
        boolean ret = true;
        // ソケット、入出力ストリーム初期化
        Socket socket = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        try {
            // This constructor connects with no explicit connect timeout, unlike sendByRaw.
            socket = new Socket(host, 80);
            socket.setTcpNoDelay(true);
            out = new DataOutputStream(socket.getOutputStream());
            in = new DataInputStream(socket.getInputStream());

            System.out.println("HTTPサーバ" + host + " に接続...");
            startTimer(activity);


            // Set before any write so that the drain after sending ends after ten seconds with no
            // reply.
            socket.setSoTimeout(DEFAULT_TIMEOUT);
            out.write("POST /ipp HTTP/1.1\r\n".getBytes(DEFAULT_CHARSET));
            // IPP ヘッダ、printer-uri、印刷データを合わせた長さ
            long dataSize = file.length() +
                    IPP_CONSTANT_DATA1.length +
                    IPP_CONSTANT_DATA2.length +
                    IPP_CONSTANT_DATA3.length +
                    host.length() + 1;
            out.write(CONTENT_TYPE_APPLICATION_IPP.getBytes(DEFAULT_CHARSET));//Content-Type: application/ipp
            out.write(USER_AGENT_INTERNET_PRINT_PROVIDER.getBytes(DEFAULT_CHARSET));
            out.write(("HOST: " + host + "\r\n").getBytes(DEFAULT_CHARSET)); // ホスト名
            // dataSize is the file's bytes plus the three constant arrays, the host's characters
            // and 1 for the single length byte from getHostLength; the int cast keeps it exact
            // only below 2^31.
            out.write(("Content-Length: " + (int) dataSize + "\r\n").getBytes(DEFAULT_CHARSET)); // データの長さ
            out.write(CONNECTION_KEEP_ALIVE.getBytes(DEFAULT_CHARSET));//Connection: Keep-Alive
            out.write(CACHE_CONTROL_NO_CACHE.getBytes(DEFAULT_CHARSET));
            // The empty line ends the HTTP headers; every byte after it is body and must match
            // Content-Length.
            out.write("\r\n".getBytes(DEFAULT_CHARSET));

            out.write(IPP_CONSTANT_DATA1);
            // printer-uri の長さを書く


            out.write(new byte[]{getHostLength(host)});
            // The length byte from getHostLength is written just before these bytes, and the
            // host's text goes between this array and IPP_CONSTANT_DATA3.
            out.write(IPP_CONSTANT_DATA2);
            out.write(host.getBytes(DEFAULT_CHARSET));
            // After this the file bytes follow directly, with nothing appended after them.
            out.write(IPP_CONSTANT_DATA3);


            ret = writeData(activity, out, file);
            if (ret) {
                out.flush();
                socket.shutdownOutput();

                waitForClosePrinterSocket(in);

            }

        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
        } finally {
            cancelTimer(activity);
            // リソース開放
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /*
     * "http://" + host + "/ipp" の長さ
     */
    private byte getHostLength(String host) {
        // Every branch gives length + 11, the same as the fallback: a 10-character host gives 0x15
        // = 21, a 12-character host 0x17 = 23; the byte cast keeps the value only up to 255 and
        // wraps beyond.
        if (host.length() == 10) {
            return 0x15;
        } else if (host.length() == 11) {
            return 0x16;
        } else if (host.length() == 12) {
            return 0x17;
        } else if (host.length() == 13) {
            return 0x18;
        } else if (host.length() == 14) {
            return 0x19;
        } else if (host.length() == 15) {
            return 0x1a;
        }
        return (byte) (host.length() + 11);
    }

    protected boolean sendToTtecPrinterByIpp(String host, File file, Activity activity) {
        boolean ret = true;
        // The URL is built once so that its length byte and its text written below always agree.
        String targetUrl = "http://" + host + "/Print";
        // As a signed byte this count stays positive only for URLs up to 127 characters.
        byte printUrlLength = (byte) targetUrl.length();
        // ソケット、入出力ストリーム初期化
        Socket socket = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        try {
            socket = new Socket(host, 80);
            socket.setTcpNoDelay(true);
            out = new DataOutputStream(socket.getOutputStream());
            in = new DataInputStream(socket.getInputStream());

            System.out.println("HTTPサーバ" + host + " に接続...");
            startTimer(activity);
            socket.setSoTimeout(DEFAULT_TIMEOUT);
            out.write("POST /Print HTTP/1.1\r\n".getBytes(DEFAULT_CHARSET));
            // 88 is the size of the fixed attribute array written below, 3 counts the 0x00 byte,
            // the length byte and the closing 0x03, and the URL and file bytes make up the rest.
            int lengthOfIppData = (int) (88 + printUrlLength + 3 + file.length());
            out.write(CONTENT_TYPE_APPLICATION_IPP.getBytes(DEFAULT_CHARSET));//Content-Type: application/ipp
            out.write(USER_AGENT_INTERNET_PRINT_PROVIDER.getBytes(DEFAULT_CHARSET));
            out.write(("HOST: " + host + "\r\n").getBytes(DEFAULT_CHARSET)); // ホスト名
            out.write(("Content-Length: " + lengthOfIppData + "\r\n").getBytes(DEFAULT_CHARSET)); // データの長さ
            out.write(CONNECTION_KEEP_ALIVE.getBytes(DEFAULT_CHARSET));//Connection: Keep-Alive
            out.write(CACHE_CONTROL_NO_CACHE.getBytes(DEFAULT_CHARSET));
            out.write("\r\n".getBytes(DEFAULT_CHARSET));

            out.write(new byte[]{(byte) 0x01,//Version Number(i.e. 1 for IPP/1.0)
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x0b,//Operation ID
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0b,
                    (byte) 01,//start of operation attributes
                    (byte) 71,//charset attribute tag
                    (byte) 0, (byte) 18, (byte) 97, (byte) 116, (byte) 116, (byte) 114,
                    (byte) 105, (byte) 98, (byte) 117, (byte) 116, (byte) 101, (byte) 115,
                    (byte) 45, (byte) 99, (byte) 104, (byte) 97, (byte) 114, (byte) 115,
                    (byte) 101, (byte) 116, (byte) 0, (byte) 5, (byte) 117, (byte) 116,
                    (byte) 102, (byte) 45, (byte) 56,//charset attribute(utf-8)
                    (byte) 72,//natural-language attribute tag
                    (byte) 0, (byte) 27, (byte) 97, (byte) 116, (byte) 116, (byte) 114,
                    (byte) 105, (byte) 98, (byte) 117, (byte) 116, (byte) 101, (byte) 115,
                    (byte) 45, (byte) 110, (byte) 97, (byte) 116, (byte) 117, (byte) 114,
                    (byte) 97, (byte) 108, (byte) 45, (byte) 108, (byte) 97, (byte) 110,
                    (byte) 103, (byte) 117, (byte) 97, (byte) 103, (byte) 101, (byte) 0,
                    (byte) 5, (byte) 101, (byte) 110, (byte) 45, (byte) 117, (byte) 115,
                    (byte) 69,//natural-language attribute(en-us)
                    (byte) 0, (byte) 11, (byte) 112, (byte) 114, (byte) 105, (byte) 110,
                    (byte) 116, (byte) 101, (byte) 114, (byte) 45, (byte) 117, (byte) 114,
                    (byte) 105});//printer-uri attribute name

            // The printer-uri value length is two bytes, high byte 0 and low byte printUrlLength,
            // so it fits only URLs under 256 characters.
            out.write(0x00);//uri-size
            out.write(printUrlLength);
            out.write(targetUrl.getBytes(DEFAULT_CHARSET));
            // Per the comment on the array above, 0x01 opened the attribute group; this byte comes
            // last before the document data.
            out.write((byte) 0x03);


            // As in the other paths, a false result skips the half-close and drain and goes
            // straight to cleanup.
            ret = writeData(activity, out, file);
            if (ret) {
                out.flush();
                socket.shutdownOutput();

                waitForClosePrinterSocket(in);

            } else {
                System.out.println("IOエラー発生");
                cancelTimer(activity);
            }

        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
        } finally {
            cancelTimer(activity);
            // リソース開放
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * writeData opens the file only through this method, so an override changes where the sent
     * bytes come from.
     */
    protected FileInputStream getInputStream(File file)
            throws FileNotFoundException {
        return new FileInputStream(file);
    }

    /**
     * データ転送
     */
    protected boolean writeData(Activity activity, OutputStream out, File file) {
        boolean ret = true;
        try (FileInputStream in = getInputStream(file)) {
            byte[] buf = new byte[4096];
            int read, count=0;
            // Progress is shown once before the first chunk; the per-chunk updates below then
            // report against the whole file size.
            sendingTask.showProgress(
                    1,
                    activity.getResources().getText(R.string.send_message),
                    true);
            // Cancellation is checked after each read and before its write, so the chunk just read
            // is dropped and the method returns false.
            while ((read = in.read(buf)) != -1) {
                if (isCancelled()) {
                    // キャンセル時は失敗扱い
                    ret = false;
                    break;
                }
                out.write(buf, 0, read);
                count = count + read;
                // Example: for a 10,000-byte file the 4096-byte buffer gives updates of 4096, 8192
                // and 10000 against a total of 10000.
                sendingTask.setPublishProgress((int) file.length(), count);
                // Called after every chunk, so a listening activity's startPrintTimer runs again
                // for each chunk sent.
                startTimer(activity);

            }
        } catch (Exception e) {
            // Read or write failures, including a file that cannot be opened, return false; the
            // try-with-resources still closes the file.
            ret = false;
            e.printStackTrace();
        }
        return ret;
    }
}
