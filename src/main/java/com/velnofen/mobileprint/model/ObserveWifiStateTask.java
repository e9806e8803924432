/*
 * Polls in the background until the app reports the expected SSID with a non-zero DHCP address, or
 * until a timer marks a timeout. It then passes true or false to a listener on the main thread.
 * doInBackground runs waitForConnect, which schedules a java.util.Timer to set isTimeout after
 * timeoutMs and checks the DHCP state every 500 ms. The timer thread and the polling thread share
 * isTimeout under this task's monitor. setTimeoutMs must be called before execution, because the
 * timer is scheduled inside the background run.
 */
package com.velnofen.mobileprint.model;

import android.net.DhcpInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

public class ObserveWifiStateTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "ObserveWifiStateTask";
    /**
     * 30 000 ms, which is about 60 polls at the 500 ms interval.
     */
    private static final int DEFAULT_TIMEOUT_MS = 30 * 1000;

    private Listener listener;
    private int timeoutMs = DEFAULT_TIMEOUT_MS;
    /**
     * Written by the timer thread and read by the polling thread, always inside synchronized
     * blocks on this task.
     */
    private boolean isTimeout = false;
    /**
     * The SSID the connection must match; it is compared with the app's current SSID on every
     * poll.
     */
    private final String ssid;

    public ObserveWifiStateTask(String ssid) {
        super();
        this.ssid = ssid;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Elapsed time is logged in the finally block, so it is logged for timeouts and other
        // exceptions too; 1500 ms logs as 1.5[s].
        long start = System.currentTimeMillis();
        try {
            waitForConnect();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            long obserationTime = System.currentTimeMillis() - start;
            float observationTimeSec = obserationTime / (float)1000;
            Log.d(TAG, "observation time: " + observationTimeSec + "[s]");
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        try {
            // A listener that was never set throws NullPointerException here; it is caught and
            // printed, and the result is dropped.
            listener.onPostObserveWifiStateTaskExecute(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * Returns normally once the connection is confirmed and throws TimeoutException once the timer
     * has fired. isTimeout is reset first, so the method can run again after an earlier timeout.
     */
    public void waitForConnect() throws TimeoutException {
        /* initialize */
        isTimeout = false;
        /* start timer for timeout detection */
        Timer timer = new Timer();
        // A one-shot timer: it fires once after timeoutMs and is cancelled in the finally block
        // whether the wait succeeds or throws.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Locks the outer task, which is the same monitor used by synchronized (this) in
                // the polling loop.
                synchronized (ObserveWifiStateTask.this) {
                    Log.d(TAG, "wifi network is unreachable");
                    isTimeout = true;
                }
            }
        }, timeoutMs);

        try {
            // The condition is checked before any sleep, so an existing connection returns at
            // once.
            while (!isConfirmedDhcpInfo(MyApplication.getWifiManager().getDhcpInfo(), MyApplication.getWifiSsid())) {
                synchronized (this) {
                    // The timeout flag is read only after a failed check, so a connection found on
                    // the poll right after the timer fires still counts as success.
                    if (isTimeout) {
                        throw new TimeoutException();
                    }
                }
                try {
                    // An interrupt is printed and polling goes on; only the timer flag or a
                    // confirmed connection ends the loop.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            /* stop timer for detect wifi state */
            timer.cancel();
        }
        // After success the flag stays true until the next waitForConnect call resets it at its
        // start.
        synchronized (this) {
            isTimeout = true;
        }
    }

    public boolean isConfirmedDhcpInfo(DhcpInfo dhcpInfo, String targetSsid) {
        boolean isConnected = false;
        try {
            // Requires all three conditions: the same SSID, DHCP info present, and a non-zero IP
            // address. A null targetSsid throws inside the try and yields false.
            isConnected = targetSsid.equals(ssid) && null != dhcpInfo && 0 != dhcpInfo.ipAddress;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConnected;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onPostObserveWifiStateTaskExecute(boolean isConnected);
    }

}
