/*
 * Copies one stream to another on a single background thread. start runs doInBackground, which
 * opens both streams from the StreamSource, copies in 8 KB chunks and reports success or failure
 * through the callback on the main thread. Set the callback before start, because without it the
 * outcome is not reported.
 */
package app.print2;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileCopyTask extends BaseTask {
    private CopyCallback callback;
    private final StreamSource streams;

    public FileCopyTask(StreamSource source) {
        this.streams = source;
    }

    private void notifyCallback(boolean success) {
        callback.onCopyFinished(success);
    }

    @Override
    protected void doInBackground() {
        // try-with-resources closes both streams on every path, including when openOutput throws
        // after openInput has succeeded.
        try (InputStream inStream = streams.openInput();
             FileOutputStream outStream = streams.openOutput()) {
            byte[] buffer = new byte[8192];
            while (true) {
                int bytesRead = inStream.read(buffer);
                // read returns -1 only at the end of the stream. A short read just writes that
                // many bytes and loops again.
                if (bytesRead == -1) {
                    finish(true);
                    return;
                }
                outStream.write(buffer, 0, bytesRead);
            }
        } catch (Exception ex) {
            // Any error while opening, reading or writing ends up here, so the callback sees
            // false.
            ex.printStackTrace();
            finish(false);
        }
    }

    public void start() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(this::doInBackground);
        executor.shutdown();
    }

    protected void finish(boolean success) {
        if (callback != null) {
            runOnMain(() -> notifyCallback(success));
        }
    }

    public void setCallback(CopyCallback callback) {
        this.callback = callback;
    }

    public interface CopyCallback {
        void onCopyFinished(boolean success);
    }

    public interface StreamSource {
        InputStream openInput() throws FileNotFoundException;

        FileOutputStream openOutput() throws FileNotFoundException;
    }
}
