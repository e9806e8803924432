/*
 * Runs a PageConverter on one background thread and hands its outcome back through optional
 * callbacks, each passed to runOnMain. start submits doInBackground, which routes the converter's
 * progress to the page listener, converts, and then either fires the cancel trigger or delivers
 * the pages wrapped as a ConvertInput. onCancelled cancels the stored future, which can interrupt
 * the worker, so converters that poll the interrupt flag stop early.
 */
package app.convert;

import app.print2.BaseTask;
import app.print2.DocumentType;

import app.print.PageLayout;

import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ConvertTask extends BaseTask {
    /**
     * Held only while a run is pending; it is cleared on cancel and after a result is dispatched.
     */
    private Future<?> future;
    private final PageConverter converter;
    private Trigger trigger;
    private ResultCallback resultCallback;
    private PageListener pageListener;

    public ConvertTask(PageConverter pageConverter) {
        this.converter = pageConverter;
    }

    @Override
    public void onCancelled(final boolean mayInterrupt) {
        Optional.ofNullable(this.future).ifPresent(running -> running.cancel(mayInterrupt));
        this.future = null;
    }

    @Override
    protected void doInBackground() {
        this.converter.setProgressListener(this::onProgress);
        final ArrayList<PageLayout> convertPages = this.converter.convert();
        ConvertInput input = new ConvertInput() {
            @Override
            public DocumentType getType() {
                return ConvertTask.this.converter.getInputType();
            }

            @Override
            public boolean hasPages() {
                return convertPages.size() > 0;
            }

            @Override
            public ArrayList<PageLayout> getPages() {
                return convertPages;
            }
        };
        // The cancel flag is checked only after convert returns, so a cancelled run still waits
        // for the converter to finish or give up; the trigger then takes the place of the result.
        if (isCancelled()) {
            runCancelTrigger();
        } else {
            dispatchResult(input);
        }
    }

    public void start() {
        // Calling shutdown right after submit lets the one queued task finish and then lets the
        // worker thread end, so no executor outlives the run.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        this.future = executor.submit(this::doInBackground);
        executor.shutdown();
    }

    public void setTrigger(Trigger trigger) {
        this.trigger = trigger;
    }

    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    protected void runCancelTrigger() {
        Optional.ofNullable(this.trigger).ifPresent(cancelTrigger -> runOnMain(cancelTrigger::run));
    }

    protected void dispatchResult(final ConvertInput convertInput) {
        Optional.ofNullable(this.resultCallback)
                .ifPresent(callback -> runOnMain(() -> callback.onResult(convertInput)));
        this.future = null;
    }

    protected void onProgress(final int page, final int pageCount) {
        Optional.ofNullable(this.pageListener)
                .ifPresent(listener -> runOnMain(() -> listener.onProgress(page, pageCount)));
    }

    public interface PageListener {
        void onProgress(int page, int pageCount);
    }

    public interface ResultCallback {
        void onResult(ConvertInput convertInput);
    }

    public interface Trigger {
        void run();
    }

    public interface ConvertInput {
        ArrayList<PageLayout> getPages();

        DocumentType getType();

        boolean hasPages();
    }
}
