/*
 * Runs one WS-Discovery search on a background thread for a fixed time and reports devices found
 * to the caller. start arms a one-shot Timer, opens the runner's socket if needed and starts a
 * thread running it. Results flow from the runner through forwardScanner to the ResultListener.
 * When the timer fires, onTimeout on the Timer thread interrupts the search thread, waits for it
 * to finish, releases everything through stop and then calls the TimeoutListener.
 */
package wsd.transport;

import app.print2.Printer;

import settings.SettingsStore;

import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

public class WsdSearchManager {
    private final WsdSearchRunner runner;
    private Timer timer;
    private TimerTask timerTask;
    private ResultListener resultListener;
    private TimeoutListener timeoutListener;
    private Thread thread;

    public WsdSearchManager(SettingsStore settings) {
        runner = new WsdSearchRunner(settings);
        runner.setListener(this::forwardScanner);
    }

    /**
     * 検索を終了します。
     */
    public synchronized void stop() {
        // Does not interrupt the search thread; onTimeout does that before calling this method.
        // Synchronized because the Timer thread (onTimeout) and the UI thread (onStop) may both
        // get here, and each nulls the fields the other has just checked.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (thread != null) {
            thread = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (runner != null) {
            runner.stop();
        }
    }

    /**
     * タイマタスクを生成します。
     *
     * @return TimerTask タイマタスク
     */
    protected TimerTask createTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                onTimeout();
            }
        };
    }

    public boolean isRunning() {
        // True from start until stop clears the task, whether or not the search thread is still
        // alive.
        return timerTask != null;
    }

    protected void forwardScanner(Printer printer) {
        if (resultListener != null) {
            resultListener.onResult(printer);
        }
    }

    protected void onTimeout() {
        Thread t = thread;
        if (t != null) {
            t.interrupt();
            try {
                // Waits until the runner has shut down its worker threads, which includes waiting
                // for its UDP receive thread to time out.
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        stop();

        if (timeoutListener != null) {
            timeoutListener.onTimeout();
        }
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public void setTimeoutListener(TimeoutListener listener) {
        timeoutListener = listener;
    }

    /**
     * 検索を開始します。
     */
    public void start(int timeout) throws SocketException {
        // Cancelling an earlier Timer also discards its pending task, so a restart does not fire
        // the old timeout.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timerTask = createTimerTask();
        timer.schedule(timerTask, timeout);
        // The socket stays open until stop, and reopening while running would try to bind the same
        // port a second time.
        if (!runner.isRunning()) {
            runner.open();
        }
        runner.setTimeout(timeout);
        thread = new Thread(runner);
        thread.start();
    }

    public interface ResultListener {
        void onResult(Printer printer);
    }

    public interface TimeoutListener {
        void onTimeout();
    }
}
