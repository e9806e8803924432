/*
 * Runs doInBackground on an executor and keeps its Future so that cancel can stop it. Subclasses
 * finish by calling postResult, which posts the string to the callback on the main thread. Call
 * setCallback before start, because postResult drops the result when no callback is set.
 */
package app.print2;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

public abstract class CancellableTask extends BaseTask {
    private ResultCallback callback;
    private Future<?> future;

    private static void cancelFuture(boolean mayInterrupt, Future future) {
        future.cancel(mayInterrupt);
    }

    private void deliverCallback(String result) {
        callback.onResult(result);
    }

    @Override // app.print2.BaseTask
    public void cancel(boolean mayInterrupt) {
        // cancel(true) interrupts the worker, which is what makes isCancelled return true inside
        // doInBackground. Before start, or after a result, future is null and nothing happens.
        // This replaces BaseTask.cancel entirely, so onCancelled is not reached here.
        Optional.ofNullable(this.future).ifPresent(new Consumer() {
            @Override
            public final void accept(Object obj) {
                cancelFuture(mayInterrupt, (Future) obj);
            }
        });
        this.future = null;
    }

    public void start() {
        ExecutorService pool = Executors.newFixedThreadPool(20);
        this.future = pool.submit(this::doInBackground);
        // shutdown still lets the submitted task run but refuses new work, so each start call gets
        // its own pool.
        pool.shutdown();
    }

    protected void postResult(String result) {
        if (this.callback != null) {
            runOnMain(new Runnable() {
                @Override
                public final void run() {
                    deliverCallback(result);
                }
            });
        }
        // Clearing future here means a later cancel no longer touches the finished task, whether
        // or not a callback was set.
        this.future = null;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public interface ResultCallback {
        void onResult(String result);
    }
}
