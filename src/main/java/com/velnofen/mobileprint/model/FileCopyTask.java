/*
 * Copies bytes from an input stream to a file on an AsyncTask background thread, then hands a
 * success flag to an optional listener on the main thread. The caller's Arguments opens both
 * streams inside doInBackground, so opening failures are caught there too. Set the listener before
 * execute; with no listener, the result is dropped.
 */
package com.velnofen.mobileprint.model;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileCopyTask extends AsyncTask<Void, Void, Boolean> {

    public interface Listener {
        void onPostFileCopyTaskExecute(boolean executeResult);
    }

    private final Arguments arguments;

    private Listener listener;

    public interface Arguments {
        InputStream getInputStream() throws IOException;

        FileOutputStream getFileOutputStream() throws IOException;
    }

    public FileCopyTask(Arguments arguments) {
        this.arguments = arguments;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Both streams are closed on exit by try-with-resources, whether the copy finishes or
        // fails partway through.
        try (InputStream in = arguments.getInputStream(); FileOutputStream out = arguments.getFileOutputStream()) {
            byte[] targetbyte = new byte[8192];
            int readBytes;
            while ((readBytes = in.read(targetbyte)) != -1) {
                out.write(targetbyte, 0, readBytes);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean executeResult) {
        if (listener != null) {
            listener.onPostFileCopyTaskExecute(executeResult);
        }
    }
}
