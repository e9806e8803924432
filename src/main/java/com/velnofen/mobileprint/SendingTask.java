/*
 * Sends one print job to a printer on an AsyncTask and reports the result. onPreExecute locks the
 * screen orientation and shows a spinner dialog. doInBackground hands the job file, the printer's
 * IP address and the preferences to SendData. onPostExecute then tells the Listener, shows a toast
 * and closes the dialog. Progress reaches the dialog through setPublishProgress and
 * onProgressUpdate, and every notification goes out through showNotification under one fixed id,
 * so each new one replaces the previous one. Cancelling from the dialog runs startCancel, and a
 * flag makes sure the cancel cleanup runs only once.
 */
package com.velnofen.mobileprint;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.velnofen.mobileprint.activity.BaseActivity;
import com.velnofen.mobileprint.model.NotificationFactory;

import java.io.File;

public class SendingTask extends AsyncTask<Param, Integer, String> {
    private static final String TAG = "SendingTask";
    private final BaseActivity mActivity;
    public static final int SUCCESS = 0;
    public static final int OUT_OF_MEMORY = 1;
    public static final int IO_ERROR = 2;
    public static final int FILE_NOT_FOUND = 3;
    /**
     * Codes accepted by showNotification; each one maps to a single NotificationFactory type.
     */
    public static final int NOTIFICATION_CANCEL = 10;
    public static final int NOTIFICATION_START = 11;
    public static final int NOTIFICATION_DISCONNECT = 12;
    public static final int NOTIFICATION_COMP = 13;
    private final PrinterInfo mPrinterInfo;
    private final File jobFile;
    /**
     * Null until the first showProgress call runs on the UI thread, and replaced by a new dialog
     * on each later call.
     */
    public CustomProgressDialog mProgressDialog;
    private final NotificationManager mNotificationManager;
    private Notification mNotification;
    /**
     * True only when transport succeeded and the task was not cancelled; onPostExecute reads it to
     * choose the listener argument and the toast.
     */
    private boolean mSendFlag;
    private final SendData mData = null;
    /**
     * Guards onCancelled, which can run twice: once directly from startCancel and again when the
     * framework delivers the cancellation.
     */
    private boolean mIsAlreadyCanceled = false;
    private Listener listener;


    /**
     * Callbacks the host sets through setListener. The calls made here are wrapped in try/catch,
     * so a missing listener or a throwing callback only prints a stack trace.
     */
    public interface Listener {
        void startPrintTimer();
        void stopPrintTimer();
        void onCancelSendingTask();
        void onPostSendingTaskExecuted(boolean sendFlag);
    }

    public SendingTask(BaseActivity activity, PrinterInfo pi, File f) {
        mActivity = activity;
        mPrinterInfo = pi;
        jobFile = f;
        mNotificationManager = (NotificationManager) activity
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The remote bundle is forwarded only for completion. An unknown code leaves mNotification
     * null, so nothing is posted. Because R.string.app_name is always the id, start, cancel,
     * disconnect and completion notices overwrite each other.
     */
    public void showNotification(int code, Bundle... remote) {

        mNotification = null;

        NotificationFactory notifications = new NotificationFactory(mActivity.getApplicationContext());

        switch (code) {
            case NOTIFICATION_COMP:
                mNotification = notifications.create(NotificationFactory.NotificationType.COMPLETE_PRINT, remote);
                break;
            case NOTIFICATION_CANCEL:
                mNotification = notifications.create(NotificationFactory.NotificationType.CANCEL_PRINT);
                break;
            case NOTIFICATION_DISCONNECT:
                mNotification = notifications.create(NotificationFactory.NotificationType.DISCONNECT_PRINTER);
                break;
            case NOTIFICATION_START:
                mNotification = notifications.create(NotificationFactory.NotificationType.START_PRINT);
        }

        if (mNotification != null) {
            mNotificationManager.notify(R.string.app_name, mNotification);
        }
    }

    /**
     * Resets the maximum only when it differs from the current one. It then sends the value
     * through publishProgress so that onProgressUpdate applies it on the UI thread. If no dialog
     * exists yet, the update is dropped.
     */
    public void setPublishProgress(int max, int progress) {
        if (mProgressDialog != null) {
            if (max != mProgressDialog.getMax()) {
                mProgressDialog.setMax(max);
            }
            publishProgress(progress);
        }
    }

    public void dismissProgress() {
        if (mProgressDialog == null) {
            return;
        }
        mProgressDialog.dismiss();
    }

    /**
     * Rebuilds the dialog on the UI thread and dismisses any old one first, so two dialogs never
     * stack. The dialog is not cancelable, so the negative button is the only way to leave it.
     * isTimeout only picks the toast text.
     */
    public void showProgress(final int progressStyle, final CharSequence message, final boolean isTimeout) {
        mActivity.runOnUiThread(() -> {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // theme 3: holo light
            mProgressDialog = new CustomProgressDialog(mActivity, 3);
            mProgressDialog.setTitle(R.string.dialog_printing);
            mProgressDialog.setMessage(message);
            mProgressDialog.setIcon(0);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(progressStyle);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    mActivity.getText(android.R.string.cancel),
                    (dialog, which) -> {
                        if (isTimeout) {
                            Message.customToast(mActivity, (String) mActivity.getResources().getText(R.string.dialog_print_timeout_cancel_message));

                        } else {
                            Message.customToast(mActivity, (String) mActivity.getResources().getText(R.string.toast_printing_cancel));
                        }
                        // Passing false leaves the worker thread uninterrupted; the transport is
                        // asked to stop only through the cancelled state.
                        startCancel(false);
                        showNotification(SendingTask.NOTIFICATION_CANCEL);
                    });
            mProgressDialog.show();
        });
    }

    @Override
    protected void onPreExecute() {
        mActivity.lockScreenOrientation();
        // style 0: spinner
        showProgress(0, mActivity.getResources().getText(R.string.send_create_print_data), false);
    }

    /**
     * Calls onCancelled directly so the dialog and notifications are cleaned up at once, without
     * waiting for the framework. The framework's later call is then absorbed by
     * mIsAlreadyCanceled.
     */
    public void startCancel(boolean mayInterruptIfRunning) {
        cancel(mayInterruptIfRunning);
        onCancelled();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        System.gc();
        Log.v(TAG, "onCancelled()");
        if (!mIsAlreadyCanceled) {
            try {
                listener.onCancelSendingTask();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mProgressDialog != null) {
                mProgressDialog.cancel();
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
            // Clear Notification
            if (mNotification != null) {
                // cancelAll removes every notification this app has posted, not only the one this
                // task stored.
                mNotificationManager.cancelAll();
            }
            mActivity.unlockScreenOrientation();
        }
        mIsAlreadyCanceled = true;
    }

    @Override
    protected String doInBackground(Param... params) {
        // Cleared at the start of each background run, so the cancel cleanup can run for this run.
        mIsAlreadyCanceled = false;
        SharedPreferences pref = params[0].getPreferences();
        String ipAddress = mPrinterInfo.getIpAddress();
        int pages = params[0].getPages();
        showNotification(SendingTask.NOTIFICATION_START);
        // Blocks the worker thread until SendData finishes or fails.
        boolean res = transportData(jobFile, ipAddress, mActivity, pref, mPrinterInfo);
        // fail to send data then set send flag to false
        if (!res) {
            // A failure after cancellation is expected, so no disconnect notice is posted; the
            // cancel notification stays.
            if (!isCancelled()) {
                showNotification(SendingTask.NOTIFICATION_DISCONNECT);
            }
            mSendFlag = false;
            return null;
        }
        // A send that succeeds after cancellation leaves mSendFlag false and posts no completion
        // notice.
        if(!isCancelled()) {
            Bundle data = new Bundle();
            data.putString("ip", ipAddress);
            data.putInt("page", pages);
            showNotification(SendingTask.NOTIFICATION_COMP, data);
            mSendFlag = true;
        }
        return null;
    }

    private boolean transportData(File jobFile, String ipAddress, Activity activity, SharedPreferences pref, PrinterInfo pi) {
        final SendData sendingData = new SendData(this);
        return sendingData.transport(jobFile, ipAddress, activity, pref, pi);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.d(TAG, "onProgressUpdate - " + values[0]);
        // values[0] is the progress value passed in by setPublishProgress.
        mProgressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "onPostExecute");
        System.gc();
        try {
            // The listener hears the outcome before the toast and before the orientation is
            // unlocked.
            listener.onPostSendingTaskExecuted(mSendFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }

        showCompletedSendingJobNotification(mSendFlag);
        mActivity.unlockScreenOrientation();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * True shows the print-complete toast; false shows the disconnect toast, which also covers any
     * failed transport.
     */
    protected void showCompletedSendingJobNotification(boolean result) {
        if (result) {
            Toast.makeText(mActivity, R.string.toast_printing_complete,
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mActivity, R.string.toast_disconnect,
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
