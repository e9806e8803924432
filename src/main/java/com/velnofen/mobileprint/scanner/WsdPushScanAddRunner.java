/*
 * Registers a WSD push-scan destination for one device on a background thread. run passes the
 * stored url, port, model name and address to WsdRegisterExecute.isAdd, then reports the outcome
 * to the listener.
 */
package com.velnofen.mobileprint.scanner;

import android.os.Handler;

class WsdPushScanAddRunner implements Runnable {

    private final String url;
    private final int port;
    private final String modelName;
    private final String address;
    private final Handler mHandler = new Handler();

    private OnPostExecuteListener listener;

    public WsdPushScanAddRunner(String url, int port, String modelName, String address) {
        this.url = url;
        this.port = port;
        this.modelName = modelName;
        this.address = address;
    }

    @Override
    public void run() {
        boolean success = WsdRegisterExecute.isAdd(url, port, modelName, address);
        if (listener != null) {
            // The identifier and token come from static getters on WsdRegisterExecute and are read
            // only after isAdd returns. If no listener was set before run, the result is dropped.
            listener.onPostExecute(success, url, WsdRegisterExecute.getIdentifier(), WsdRegisterExecute.getDestinationToken());
        }
    }

    public void setListener(OnPostExecuteListener scanAddInfoListener) {
        this.listener = scanAddInfoListener;
    }

    public interface OnPostExecuteListener {
        void onPostExecute(boolean success, String url, String id, String token);
    }
}
