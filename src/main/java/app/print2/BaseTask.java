/*
 * Base for background jobs. Subclasses put the work in doInBackground, check isCancelled from
 * inside it, and use runOnMain to hand results to the main thread through a Handler bound to the
 * main Looper.
 */
package app.print2;

import android.os.Handler;
import android.os.Looper;

public abstract class BaseTask {
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected abstract void doInBackground();

    public boolean isCancelled() {
        // Reads the interrupt flag of whichever thread calls it, so it only reflects cancellation
        // when called from the worker thread running doInBackground.
        return Thread.currentThread().isInterrupted();
    }

    /**
     * Callers cancel here; subclasses holding a Future override onCancelled.
     */
    public void cancel(boolean mayInterrupt) {
        onCancelled(mayInterrupt);
    }

    public void onCancelled(boolean mayInterrupt) {
    }

    protected boolean runOnMain(Runnable runnable) {
        return this.handler.post(runnable);
    }
}
