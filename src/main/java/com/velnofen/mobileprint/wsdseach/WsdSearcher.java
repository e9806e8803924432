/*
 * Runs a WSD printer search that stops after a time limit. start schedules a one-shot Timer for
 * the timeout, opens the search runner if it is not already open, and runs that runner on a new
 * thread. Printers the runner reports are passed on to the registered found listener. When the
 * timer fires, onTimeout interrupts and waits for the search thread, then cancel tears down the
 * timer and closes the runner before the timeout listener is told. timerTask also serves as the
 * active flag, so isActive is true from start until cancel clears it.
 */
package com.velnofen.mobileprint.wsdseach;

import com.velnofen.mobileprint.model.NetworkPrinter;
import com.velnofen.mobileprint.model.repository.CommonSettingRepositoryInterface;

import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

public class WsdSearcher {

    private Timer timer;
    private TimerTask timerTask;

    private final WsdSearchRunner runner;
    private Thread thread;

    private OnFoundListener onFoundListener;
    private OnTimeoutListener onTimeoutListener;

    /**
     * コンストラクタ
     */
    public WsdSearcher(CommonSettingRepositoryInterface commonSettingRepository) {
        runner = new WsdSearchRunner(commonSettingRepository);
        // The runner reports each printer through onFoundPrinter, which passes it on only if a
        // found listener is set at that moment.
        runner.setListener(this::onFoundPrinter);
    }

    /**
     * プリンタ検出リスナ登録
     */
    public void setOnFoundListener(OnFoundListener listener) {
        this.onFoundListener = listener;
    }

    /**
     * タイムアウト通知リスナ登録
     */
    public void setOnTimeoutListener(OnTimeoutListener listener) {
        this.onTimeoutListener = listener;
    }

    /**
     * タイマー生成
     */
    protected TimerTask createTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                onTimeout();
            }
        };
    }

    /**
     * 検索開始
     */
    public void start(int timeout) throws SocketException {
        // A previous timer is cancelled so that its pending timeout does not fire into the new
        // search.
        if (timer != null) {
            timer.cancel();
        }
        // タイマーインスタンス生成
        timer = new Timer();

        // タイマー設定
        timerTask = createTimerTask();
        // timeout is a delay in milliseconds, and the task runs once on the Timer's own thread,
        // not the caller's.
        timer.schedule(timerTask, timeout);
        if (!runner.isOpened()) {
            // UDPでWSD通信開始
            runner.open();
        }
        runner.setUdpTimeout(timeout);
        // 検索実行
        thread = new Thread(runner);
        // Each start wraps the same runner in a new thread and replaces the earlier thread
        // reference without stopping it.
        thread.start();
    }

    /**
     * 検索停止(停止処理)
     */
    public void cancel() {
        if (timerTask != null) {
            // タイマー停止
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
            runner.close();
        }
    }

    /**
     * タイムアウト時処理
     */
    protected void onTimeout() {
        // 検索停止
        if (thread != null) {
            thread.interrupt();
            try {
                // join blocks the timer thread until the search thread ends, so cancel closes the
                // runner only after the search has stopped.
                thread.join();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        cancel();
        if (onTimeoutListener != null) {
            onTimeoutListener.onTimeout();
        }
    }

    /**
     * 検索中かどうかを返す。
     */
    public boolean isActive() {
        return timerTask != null;
    }

    protected void onFoundPrinter(final NetworkPrinter printer) {
        if (onFoundListener != null) {
            onFoundListener.onFoundPrinter(printer);
        }
    }

    public interface OnFoundListener {
        void onFoundPrinter(final NetworkPrinter printer);
    }

    public interface OnTimeoutListener {
        void onTimeout();
    }
}
