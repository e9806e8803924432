/*
 * Rotates selected page images by a quarter turn on a background thread. start submits
 * doInBackground to a single-thread executor. rotateAll walks the pages in order, passing through
 * those the filter rejects and writing each accepted page, rotated, to a new JPEG in the cache
 * directory. The resulting list is stored in results, and one outcome is reported through
 * runOnMain: RotateCallback.onCancelled when BaseTask reports cancellation, otherwise
 * RotateDoneListener.onRotateDone.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import app.print2.BaseTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;

public class RotateImageTask extends BaseTask {
    private final RotateParams params;
    private RotateDoneListener doneListener;
    private final String tag = "RotateTask";

    public static class RotateParams {
        private final ArrayList<PageLayout> items;
        private final int rotation;
        private final Predicate<PageLayout> filter;

        public RotateParams(ArrayList<PageLayout> items, int rotation, Predicate<PageLayout> filter) {
            this.items = items;
            this.rotation = rotation;
            this.filter = filter;
        }

        public int getRotation() {
            return rotation;
        }

        public ArrayList<PageLayout> getItems() { return items; }

        public Predicate<PageLayout> getFilter() { return filter; }
    }

    public RotateImageTask(RotateParams params) {
        this.params = params;
    }

    @Override
    protected void doInBackground() {
        Log.d(tag,"doInBackground");
        // results stays null until this assignment, so getResults returns null before a run
        // finishes.
        results = rotateAll(params.getItems(), params.getRotation(), params.getFilter());

        if (isCancelled()) {
            notifyCancelled();
        } else {
            finishTask();
        }
    }

    @Override
    public void onCancelled(boolean all) {
        // Cancels the current submission, if any, with all as the interrupt flag, then clears it,
        // so a repeated call does nothing.
        Optional.ofNullable(future).ifPresent(running -> cancelFuture(all, running));
        future = null;
    }

    private static void cancelFuture(boolean all, Future future) {
        future.cancel(all);
    }

    protected ArrayList<PageLayout> rotateAll(ArrayList<PageLayout> files, int rotation, Predicate<PageLayout> filter) {
        ArrayList<PageLayout> result = new ArrayList<>();

        files.forEach(page -> processItem(filter, result, rotation, page));

        return result;
    }

    /**
     * Rejected pages are kept as they are. An accepted page is replaced by its rotated copy, which
     * keeps the original page number. If writing fails, the partial file is deleted and the
     * original page is kept, so a write failure still leaves one entry for that page.
     */
    private void processItem(Predicate<PageLayout> filter, ArrayList<PageLayout> result, int rotation, PageLayout inputPage) {
        if (!filter.test(inputPage)) {
            result.add(inputPage);
            return;
        }

        Bitmap originalBitmap = rotateBitmap(rotation, inputPage);
        File outputFile = AppPaths.cacheFile(UUID.randomUUID().toString() + ".jpg");

        try (FileOutputStream fos = openOutputStream(outputFile)) {
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException e) {
            e.printStackTrace();
            outputFile.delete();
            result.add(inputPage);
            return;
        }

        result.add(new PageLayout(outputFile.getPath(), inputPage.getPageNumber()));
    }

    /**
     * The destination swaps width and height, e.g. 400x600 becomes 600x400. With rotation 90 the
     * canvas is moved to the right edge and turned clockwise, mapping source (x, y) to (600 - y,
     * x). Any other value, 180 and 270 included, turns it counter-clockwise from the bottom edge,
     * mapping (x, y) to (y, 400 - x).
     */
    protected Bitmap rotateBitmap(int rotation, PageLayout file) {
        Bitmap originalBitmap = BitmapFactory.decodeFile(file.getName());
        Bitmap dest = Bitmap.createBitmap(originalBitmap.getHeight(), originalBitmap.getWidth(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(dest);
        canvas.drawColor(Color.WHITE);

        float degree;
        if (rotation == 90) {
            canvas.translate(dest.getWidth() ,0);
            degree = 90;
        } else {
            canvas.translate(0, dest.getHeight());
            degree = -90;
        }
        canvas.rotate(degree);
        canvas.drawBitmap(originalBitmap, 0,0,null);

        return dest;
    }

    protected FileOutputStream openOutputStream(File outputFile) throws FileNotFoundException {
        return new FileOutputStream(outputFile);
    }

    private ArrayList<PageLayout> results;
    private RotateCallback callback;
    private Future<?> future;

    /**
     * Each call uses a new executor, and shutdown lets the queued run finish; future holds only
     * the latest run, for onCancelled.
     */
    public void start() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        future = executor.submit(this::doInBackground);
        executor.shutdown();
    }

    public ArrayList<PageLayout> getResults() {
        return results;
    }

    /**
     * The method reference is built only when callback is non-null, since binding
     * callback::onCancelled to null would throw at once.
     */
    protected void notifyCancelled() {
        if (callback != null) {
            runOnMain(callback::onCancelled);
        }
    }

    /**
     * future is cleared before the done notification is posted.
     */
    protected void finishTask() {
        Log.d(tag,"onPostExecute");
        future = null;
        if (doneListener != null) {
            runOnMain(this::notifyDone);
        }
    }

    private void notifyDone() {
        doneListener.onRotateDone(this);
    }

    public void setCallback(RotateCallback callback) {
        this.callback = callback;
    }

    public void setDoneListener(RotateDoneListener doneListener) {
        this.doneListener = doneListener;
    }

    public interface RotateCallback {
        void onCancelled();
    }

    public interface RotateDoneListener {
        void onRotateDone(RotateImageTask task);
    }
}
