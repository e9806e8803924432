/*
 * Runs one print job on a background thread. start submits doInBackground to a single-thread
 * executor. That method posts a sending notification and checks over IPP or IPPS that the printer
 * accepts jobs (skipped for RAW). It then passes the file to PrintJobRunner and finishes with one
 * JobResult. Results, progress and cancellation reach the listeners through runOnMain, and each
 * outcome also posts a notification. cancel stops the Future and closes the runner. The state
 * listener has to be set before sending, because sendFile binds its methods.
 */
package app.print;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.velnofen.mobileprint.R;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;

import app.ipp.IppClient;
import app.ipp.IppRequest;
import app.ipp.IppsClient;
import app.print2.BaseTask;
import app.print2.NotificationHelper;

public class PrintTask extends BaseTask {
    private final File file;
    private final PrinterInfo jobInfo;
    private final PrintJobRunner sender;
    private final NotificationManager notificationManager;
    private final NotificationHelper notifier;
    private final PrintSettings settings;
    private final boolean secure;
    private Future<?> task;
    private StateListener stateListener;
    private CancelListener cancelListener;
    private ResultListener resultListener;
    private ProgressListener progressListener;

    /**
     * The sender comes from build, so each task owns its own PrintJobRunner, created with the
     * builder's secure flag.
     */
    private PrintTask(Builder builder) {
        this.jobInfo = builder.jobInfo;
        this.file = builder.file;
        this.settings = builder.settings;
        this.notificationManager = builder.notificationManager;
        this.notifier = builder.notifier;
        this.sender = builder.sender;
        this.secure = builder.secure;
    }

    private static void cancelFuture(boolean interrupt, Future<?> future) {
        future.cancel(interrupt);
    }

    private void deliverResult(JobResult result) {
        this.resultListener.onResult(result);
    }

    private void deliverProgress(PrintJobRunner.PrintProgress progress) {
        this.progressListener.onProgressUpdate(progress);
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * The runner's start, finish and progress callbacks are rebound before every send. A method
     * reference on a null stateListener throws NullPointerException here, which doInBackground
     * does not catch.
     */
    protected void sendFile(File file, String printerId, String path, PrinterInfo jobInfo) throws IOException, InterruptedException {
        PrintJobRunner runner = getSender();
        runner.setStartListener(this.stateListener::onStart);
        runner.setFinishListener(this.stateListener::onFinish);
        runner.setProgressListener(this::onProgress);
        runner.send(file, printerId, path, jobInfo);
    }

    @Override
    public void cancel(boolean interrupt) {
        // This works before start and after an earlier cancel. Setting task to null makes a second
        // call skip the Future. The runner is closed even if no task was ever started, and an
        // IOException from close is only printed.
        Optional.ofNullable(this.task).ifPresent(task -> cancelFuture(interrupt, task));
        this.task = null;
        try {
            getSender().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The value from settings.getFileName() is used both as the connection mode for checkPrinter
     * and as the path for sendFile. A printer that is not accepting jobs ends with PROTOCOL_ERROR
     * and no disconnect notice. Only the TLS_ERROR and FAILED paths post the disconnect notice,
     * and only when the task is not cancelled.
     */
    @Override
    protected void doInBackground() {
        JobResult result;
        String printerId = this.jobInfo.getPrinterId();
        notifySending();
        try {
            if (!checkPrinter(printerId, this.settings.getFileName())) {
                onFinished(JobResult.PROTOCOL_ERROR);
                return;
            }
            sendFile(this.file, printerId, this.settings.getFileName(), this.jobInfo);
            onFinished(JobResult.SUCCESS);
            notifySuccess();
            return;
        } catch (SSLException e) {
            e.printStackTrace();
            result = JobResult.TLS_ERROR;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            result = JobResult.FAILED;
        }
        onFinished(result);
        if (!isCancelled()) {
            notifyDisconnected();
        }
    }

    /**
     * isCancelled comes from BaseTask. A cancelled task goes to onCancelled instead, so the result
     * listener never receives the outcome of a cancelled job.
     */
    protected void onFinished(JobResult result) {
        if (isCancelled()) {
            onCancelled();
        } else {
            onPostExecute(result);
        }
    }

    /**
     * Only the exact string "IPP" gives a plain IppClient. Any other value gets an IppsClient with
     * the secure flag. "RAW" never gets here, because checkPrinter returns first.
     */
    protected IppClient createClient(String path) {
        return path.equals("IPP") ? new IppClient() : new IppsClient(this.secure);
    }

    public void start() {
        // A new executor is created on each call. Calling shutdown right after submit lets the
        // queued job finish and the thread end, with no pool left to close. Calling start twice
        // runs two jobs, and cancel can reach only the second Future.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        this.task = executor.submit(this::doInBackground);
        executor.shutdown();
    }

    public NotificationManager getNotificationManager() {
        return this.notificationManager;
    }

    protected boolean checkPrinter(String printerId, String path) throws SSLException {
        String url;
        // Raw connections skip the IPP readiness check
        if (path.equals("RAW"))
            return true;
        try (IppClient client = createClient(path)) {
            if (path.equals("IPP")) {
                url = "http://" + printerId + "/ipp";
            } else {
                url = "https://" + printerId + "/ipp";
            }
            IppRequest request = IppRequest.create(1, url);
            return (client.send(printerId, request).getBoolean("printer-is-accepting-jobs", false));
        } catch (SSLException e) {
            throw e;
        } catch (Exception e) {
            return false;
        }
    }

    protected PrintJobRunner getSender() {
        return this.sender;
    }

    /**
     * Every notification here uses the same id, R.string.app_name, so each one replaces the one
     * shown before it.
     */
    protected void notifyCancelling() {
        Notification note = this.notifier.createInfoNotification(R.string.notification_printing_cancel);
        getNotificationManager().notify(R.string.app_name, note);
    }

    protected void notifySuccess() {
        Notification note = this.notifier.createPageNotification(this.jobInfo.getPrinterId(), this.settings.getPageCount());
        getNotificationManager().notify(R.string.app_name, note);
    }

    protected void notifyDisconnected() {
        Notification note = this.notifier.createErrorNotification(R.string.notification_disconnect);
        getNotificationManager().notify(R.string.app_name, note);
    }

    protected void notifySending() {
        Notification note = this.notifier.createInfoNotification(R.string.notification_sending);
        getNotificationManager().notify(R.string.app_name, note);
    }

    /**
     * NotificationManager.cancelAll removes every notification this app has posted, and then the
     * cancelling notice is shown in their place.
     */
    protected void onCancelled() {
        Log.d("SendingTask", "onCancelled()");
        getNotificationManager().cancelAll();
        notifyCancelling();
        CancelListener listener = this.cancelListener;
        if (listener != null) {
            runOnMain(listener::onCancel);
        }
    }

    protected void onPostExecute(JobResult result) {
        Log.d("SendingTask", "onPostExecute");
        // The null check runs on the worker thread. deliverResult reads resultListener again when
        // the lambda runs on the main thread, and onProgress follows the same pattern.
        if (this.resultListener != null) {
            PrintTask parent = this;
            runOnMain(() -> parent.deliverResult(result));
        }
    }

    protected void onProgress(PrintJobRunner.PrintProgress progress) {
        if (this.progressListener != null) {
            PrintTask parent = this;
            runOnMain(() -> parent.deliverProgress(progress));
        }
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public void setCancelListener(CancelListener listener) {
        this.cancelListener = listener;
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    public enum JobResult {
        SUCCESS,
        FAILED,
        PROTOCOL_ERROR,
        TLS_ERROR;
    }

    public interface ProgressListener {
        void onProgressUpdate(PrintJobRunner.PrintProgress progress);
    }

    public interface StateListener {
        void onFinish();

        void onStart();
    }

    public interface CancelListener {
        void onCancel();
    }

    public interface ResultListener {
        void onResult(JobResult result);
    }

    public static class Builder {
        private PrinterInfo jobInfo;
        private File file;
        private PrintSettings settings;
        private PrintJobRunner sender;
        private boolean secure = false;
        private final NotificationManager notificationManager;
        private final NotificationHelper notifier;

        public Builder(Context context) {
            // "notification" is the value of Context.NOTIFICATION_SERVICE.
            this.notificationManager = (NotificationManager) context.getSystemService("notification");
            this.notifier = new NotificationHelper(context);
        }

        public Builder setJobInfo(PrinterInfo jobInfo) {
            this.jobInfo = jobInfo;
            return this;
        }

        public Builder setFile(File file) {
            this.file = file;
            return this;
        }

        public Builder setSettings(PrintSettings settings) {
            this.settings = settings;
            return this;
        }

        public Builder setSecure(boolean secure) {
            this.secure = secure;
            return this;
        }

        /**
         * Each call creates a new PrintJobRunner using secure as it is at that moment, so
         * setSecure has to be called before build. jobInfo, file and settings are not checked for
         * null.
         */
        public PrintTask build() {
            this.sender = new PrintJobRunner(this.secure);
            return new PrintTask(this);
        }
    }
}
