/*
 * Runs a subclass's conversion on a new single-thread executor and delivers its outcome through a
 * callback posted to the main thread. start clears the cancel flag and submits doInBackground,
 * which calls run. A subclass must call setOutputFile before publishResult, because publishResult
 * reads the file at that moment. cancel sets the flag and cancels the pending Future; the flag is
 * what stops delivery.
 */
package app.print2;

import android.content.Context;

import java.io.File;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.print.PrintSettings;

/**
 * Base of the tasks that build a print job file on a background thread. A subclass sets the
 * output file and publishes one result, which reaches the callback on the main thread with that
 * file. A cancelled task publishes nothing.
 */
public abstract class ConvertTask extends BaseTask {

    public enum ConvertResult {
        SUCCESS,
        FILE_NOT_FOUND,
        FILE_CREATION_FAILED
    }

    public interface Callback {
        void onResult(ConvertResult result, File file);
    }

    private final Context context;
    private final PrintSettings settings;
    private File outputFile;
    private Callback callback;
    private Future<?> task;
    /**
     * Volatile because start and cancel write it on the caller's thread, while the posted publish
     * block reads it on the main thread.
     */
    private volatile boolean cancelled;

    protected ConvertTask(Context context, PrintSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    protected abstract void run();

    @Override
    protected void doInBackground() {
        run();
    }

    public void start() {
        this.cancelled = false;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Each start gets its own executor. Calling shutdown right after submit still lets the
        // queued job run, and the thread then ends.
        this.task = executor.submit(this::doInBackground);
        executor.shutdown();
    }

    @Override
    public void cancel(boolean mayInterrupt) {
        this.cancelled = true;
        // task is null before the first start or after an earlier cancel, and the Optional guard
        // skips it then.
        Optional.ofNullable(this.task).ifPresent(task -> task.cancel(mayInterrupt));
        this.task = null;
    }

    protected void publishResult(ConvertResult result) {
        // Read here rather than inside the block, so a setOutputFile after this call does not
        // change the file the callback receives.
        File file = this.outputFile;
        runOnMain(() -> {
            // Checked when the block runs, not when it was posted, so a cancel that lands between
            // publishing and delivery still drops the result.
            if (this.cancelled) {
                return;
            }
            Optional.ofNullable(this.callback).ifPresent(callback -> callback.onResult(result, file));
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    protected void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    protected Context getContext() {
        return this.context;
    }

    protected PrintSettings getSettings() {
        return this.settings;
    }
}
