/*
 * Probes a web page with an HTTP GET on a background thread and classifies it as OK, OLD_WEB_PAGE
 * or NOT_REACHABLE. start runs doInBackground on a one-off single-thread executor; doInBackground
 * inspects the status code and, for 200, reads the whole body and looks for a closing frameset
 * tag. postResult hands the result to runOnMain from the base class, which calls the listener with
 * the result and the probed URL. The listener must be set before start or the result is dropped.
 */
package app.network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import http.HttpConnection;
import app.print2.BaseTask;

public class GetWebPageCapabilityTask extends BaseTask {
    public enum CapabilityResult
    {
        OK, OLD_WEB_PAGE, NOT_REACHABLE
    }

    public interface ResultListener {
        void onResult(CapabilityResult result, String webPageUrl);
    }


    private ResultListener listener;

    private final String url;

    public GetWebPageCapabilityTask(String url) {
        this.url = url;
    }

    private void notifyListener(CapabilityResult result) {
        this.listener.onResult(result, this.url);
    }

    @Override
    protected void doInBackground() {
        Log.d("GetWebPageCapabilityTask", "doInBackground");
        try (HttpConnection connection = openConnection()){
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.connect();
            int responseCode = connection.getResponseCode();
            // a temporary redirect counts as a reachable page
            if (responseCode == 307) {
                postResult(CapabilityResult.OK);
                return;
            }

            // Any other status, such as 404, becomes an exception so the catch below reports
            // NOT_REACHABLE, the same as URL or connection errors.
            if (responseCode != 200) {
                throw new Exception("response code is not 200");
            }

            // The body is collected in full and decoded by toString with the platform default
            // charset; only whether the tag appears matters.
            ByteArrayOutputStream stringData = new ByteArrayOutputStream();

            copyStream(connection.getInputStream(), stringData);

            // a frameset page is the old web page
            if (stringData.toString().contains("</frameset>")) {
                postResult(CapabilityResult.OLD_WEB_PAGE);
                return;
            }

            postResult(CapabilityResult.OK);
        } catch (Exception e) {
            e.printStackTrace();

            postResult(CapabilityResult.NOT_REACHABLE);
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1; neither stream is closed here, as the
     * connection is closed by the try-with-resources in doInBackground.
     */
    protected void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[4096];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
    }

    protected HttpConnection openConnection() throws IOException {
        return new HttpConnection(new URL(url).openConnection());
    }



    public void start() {
        // shutdown lets the queued probe finish and then the thread ends, so each start uses its
        // own thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(this::doInBackground);
        executor.shutdown();
    }

    protected void postResult(CapabilityResult result) {
        if (this.listener != null) {
            runOnMain(() -> notifyListener(result));

        }
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

}
