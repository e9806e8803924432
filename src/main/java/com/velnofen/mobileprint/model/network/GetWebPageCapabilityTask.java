/*
 * Probes a printer's web page over HTTP on a background thread and sorts it into one of three
 * outcomes. A GET is sent to the stored URL; any status other than 200, or any exception, gives
 * NOT_REACHABLE. Otherwise the whole body is read into memory and a page containing a closing
 * frameset tag is OLD_WEB_PAGE, anything else OK. The listener, if set before the task runs, gets
 * the result with the URL on the main thread.
 */
package com.velnofen.mobileprint.model.network;

import android.os.AsyncTask;

import http.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetWebPageCapabilityTask extends AsyncTask<Void, Void, GetWebPageCapabilityTask.Result> {
    private final static String TAG = "GetWebPageCapabilityTask";

    public enum Result {
        OK,
        OLD_WEB_PAGE,
        NOT_REACHABLE
    }

    public interface Listener {
        void onPostExecute(Result result, String url);
    }

    private final String url;
    private Listener listener;

    public GetWebPageCapabilityTask(String url) {
        this.url = url;
    }

    @Override
    protected Result doInBackground(Void... voids) {
        // The connection is closed by try-with-resources on every path, including the early
        // returns.
        try (HttpConnection connection = createConnection()) {
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.connect();

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return Result.NOT_REACHABLE;
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks until read returns -1, so bodies of any length are
            // collected whole.
            try (InputStream inputStream = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            }

            // Decoded with the platform default charset; only the ASCII tag below is looked for,
            // so the charset does not change the result.
            String content = new String(os.toByteArray());
            // Older printer web pages are built with framesets
            if (content.contains("</frameset>")) {
                return Result.OLD_WEB_PAGE;
            }

            return Result.OK;

        } catch (Exception e) {
            e.printStackTrace();
            return Result.NOT_REACHABLE;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (listener != null) listener.onPostExecute(result, url);
    }

    /**
     * Protected so a subclass can supply a different connection; opening happens inside
     * doInBackground, off the main thread.
     */
    protected HttpConnection createConnection() throws IOException {
        return new HttpConnection(new URL(url).openConnection());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
