/*
 * Combines page images into two-up or four-up sheets. Input pages are grouped two or four at a
 * time, each group is drawn scaled and centered into equal cells of one white bitmap, and each
 * sheet is written to a new JPEG in the cache directory. start submits doInBackground to a
 * single-thread executor, and the composed PageLayout entries collect in results. Sheet geometry
 * comes from the params' orientation, scale and layout: composePage calls getCanvasSize,
 * computeMargin and computeCellSize, then computeScale and layoutTwoUp or layoutFourUp for each
 * image. Each run ends in dispatchResult, which notifies the NupStepListener if BaseTask reports
 * cancellation and the NupDoneListener otherwise.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;

import app.print2.BaseTask;
import app.print3.Orientation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

public class NupFileCreateTask extends BaseTask {
    /**
     * Composed sheets, one PageLayout per group written without an IOException, each with page
     * number -1; filled only by doInBackground.
     */
    private final ArrayList<PageLayout> results = new ArrayList<>();
    /**
     * May stay null, in which case a cancelled run reports to nobody.
     */
    private NupStepListener callback;
    private final NupParams params;
    /**
     * May stay null, in which case a finished run reports to nobody.
     */
    private NupDoneListener doneListener;

    /**
     * Settings for one run. Layout 0 means no composition, 1 means two pages per sheet, and any
     * other value means four. The files list is held as given, and doInBackground takes subList
     * views of it.
     */
    public static class NupParams {
        private final Orientation orientation;
        private final int layout;
        private final int gap;
        private final ArrayList<PageLayout> files;
        private final float scale;
        private final int copies;

        public NupParams(Orientation orientation, ArrayList<PageLayout> files, int layout, float scale, int gap, int copies) {
            this.orientation = orientation;
            this.files = files;
            this.layout = layout;
            this.scale = scale;
            this.gap = gap;
            this.copies = copies;
        }

        public int getLayout() {
            return layout;
        }

        public Orientation getOrientation() { return orientation; }

        public int getGap() { return gap; }

        public ArrayList<PageLayout> getFiles() { return files; }

        public float getScale() { return scale; }

        public int getCopies() { return copies; }
    }

    public NupFileCreateTask(NupParams params) {
        this.params = params;
    }

    @Override
    protected void doInBackground() {
        Log.d("NupFileCreateTask", "doInBackground");
        // Layout 0 reports completion at once with results still empty, so the listener receives
        // no composed files.
        if (params.getLayout() == 0) {
            dispatchResult();
            return;
        }

        ArrayList<List<PageLayout>> splitFiles = new ArrayList<>();
        ArrayList<PageLayout> files = params.getFiles();

        // Group size is 2 for two-up and 4 for every other non-zero layout.
        int eachCount = 4;
        if (params.getLayout() == 1) {
            eachCount = 2;
        }

        // Consecutive groups in input order; the last may be short, e.g. 5 pages four-up give
        // groups of 4 and 1, and the single page still gets a full four-up canvas.
        for (int i = 0; i < files.size(); i += eachCount) {
            splitFiles.add(files.subList(i, Math.min(i + eachCount, files.size())));
        }

        // Reads only each image's header for its dimensions, without decoding pixels.
        Function<PageLayout, Size> sizeCovertor = (item) -> readImageSize(item);

        for (List<PageLayout> eachFiles : splitFiles) {
            List<Size> sizes = eachFiles
                    .stream()
                    .map(sizeCovertor)
                    .collect(Collectors.toList());

            // The canvas is sized from the group's average dimensions, truncated to int; e.g.
            // 2000x2400 and 1000x1600 average to 1500x2000.
            int width = sizes.stream().collect(Collectors.averagingInt(Size::getWidth)).intValue();
            int height = sizes.stream().collect(Collectors.averagingInt(Size::getHeight)).intValue();
            List<String> realFiles = eachFiles.stream().map(PageLayout::getName).collect(Collectors.toList());
            Bitmap bitmap = composePage(width, height, realFiles);

            // Each sheet gets a fresh randomly named .jpg. If writing fails, the stack trace is
            // printed, that sheet is left out of results, and the next group is still processed.
            File file = createOutputFile();
            try (FileOutputStream fos = openOutputStream(file)) {
                compressBitmap(bitmap, fos);
                results.add(new PageLayout(file.getPath(), -1));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached after write failures too, so every run that gets past grouping reports one
        // outcome.
        dispatchResult();
    }

    /**
     * Picks the bitmap size for one sheet from the group's average image size. The axis called
     * shortestAxis is the height for portrait-shaped images (width <= height) and the width
     * otherwise, capped at 3000. Example: 2000x2400 with PORTRAIT and scale 1.5 gives shortestAxis
     * 2400, ratio 1/1.5, shortSizeScaled 1600 and longSizeMax 2400, so the result is 1600x2400.
     */
    protected Size getCanvasSize(int width, int height) {
        Log.d("NupFileCreateTask","createBmWidth " + width);
        Log.d("NupFileCreateTask","createBmHeight " + height);

        int ORIG_LENGTH = 3000;

        Orientation imageOrientation = width <= height ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
        int shortestAxis = Math.min(ORIG_LENGTH, imageOrientation == Orientation.PORTRAIT ? height : width);


        Orientation settingOrientation = params.getOrientation();
        Log.d("NupFileCreateTask","settingOrientation " + settingOrientation);
        // A mismatch between image shape and setting multiplies by scale (factor 1); a match
        // divides by scale (factor -1).
        int orientationFactor = imageOrientation != settingOrientation ? 1 : -1;
        float ratioShortest = (float)Math.pow(params.scale, orientationFactor);

        // The scaled axis is capped at 3000 as well.
        float shortSizeScaled = Math.min(shortestAxis * ratioShortest, ORIG_LENGTH);

        float longSizeMax = shortestAxis;
        // The other axis is recomputed as 3000 / ratio only when the cap was reached; e.g.
        // 2500x3000 with LANDSCAPE and scale 1.5 gives 4500, capped to 3000, then 2000, so
        // 3000x2000. Otherwise longSizeMax stays equal to shortestAxis.
        if (shortSizeScaled == ORIG_LENGTH) {
            longSizeMax = (float)Math.pow(ratioShortest, -1) * shortSizeScaled;
        }

        // For portrait-shaped images the scaled axis becomes the width; for landscape-shaped ones
        // it becomes the height.
        float createBmWidth = imageOrientation == Orientation.PORTRAIT ? shortSizeScaled : longSizeMax;
        float createBmHeight = imageOrientation == Orientation.PORTRAIT ? longSizeMax : shortSizeScaled;

        // When both sides are strictly below the page size, the page size is used instead; e.g.
        // 300x400 with PORTRAIT and scale 1.5 yields about 267x400 and is replaced by 800x1200.
        if (createBmHeight < getPageHeight() && createBmWidth < getPageWidth()) {
            return new Size(getPageWidth(), getPageHeight());
        }


        // Rounded up so the fractional part of a scaled side is not lost.
        return new Size((int) Math.ceil(createBmWidth), (int) Math.ceil(createBmHeight));
    }

    /**
     * Builds one sheet. It creates a white canvas of getCanvasSize, scales the margins to it and
     * derives equal cells. It then decodes each file in list order, fits it to a cell, centers it
     * and places it by its index in the group.
     */
    protected Bitmap composePage(int width, int height, List<String> files) {
        Size canvasSize = getCanvasSize(width, height);

        Bitmap resultBitmap = createBitmap(canvasSize.getWidth(), canvasSize.getHeight());

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawColor(Color.WHITE);

        PointF margin = computeMargin(resultBitmap.getWidth(), resultBitmap.getHeight());

        SizeF cellSize = computeCellSize(resultBitmap.getWidth(), resultBitmap.getHeight(), margin);

        for (int step = 0; step < files.size(); step++) {
            String name = files.get(step);
            // Decoding starts at full resolution; each OutOfMemoryError doubles inSampleSize (1,
            // 2, 4, ...) and retries the whole decode and draw for this file.
            int sampleSize = 1;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;

            boolean isNewBitmap = false;

            Bitmap currentBitmap;
            while (!isNewBitmap) {
                try {
                    currentBitmap = BitmapFactory.decodeFile(name, options);
                    if (currentBitmap == null) {
                        // An undecodable file leaves its cell blank.
                        break;
                    }

                    // A single factor for both axes keeps the aspect ratio while fitting the image
                    // inside the cell.
                    float ratioSizePixel = computeScale(cellSize, currentBitmap.getWidth(), currentBitmap.getHeight());

                    Matrix matrix = new Matrix();
                    matrix.postScale(ratioSizePixel, ratioSizePixel);

                    Bitmap scaledBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), matrix, true);

                    // The sheet ends up with the density of the last image drawn.
                    resultBitmap.setDensity(scaledBitmap.getDensity());

                    // Offset that centers the scaled image inside its cell; e.g. a 710x1110 cell
                    // and a 710x852 image give (0, 129).
                    PointF marginCenter = new PointF((cellSize.getWidth() - scaledBitmap.getWidth()) / 2, (cellSize.getHeight() - scaledBitmap.getHeight()) / 2);


                    Size bitmapSize = new Size(resultBitmap.getWidth(), resultBitmap.getHeight());
                    PointF marginPosition;
                    // step is the position within the group, so two-up uses 0 and 1 and four-up
                    // uses 0 to 3; any other step is placed at (0, 0).
                    if (params.getLayout() == 1) {
                        marginPosition = layoutTwoUp(bitmapSize, marginCenter, margin, step);
                    } else {
                        marginPosition = layoutFourUp(bitmapSize, marginCenter, margin, step);
                    }
                    canvas.drawBitmap(scaledBitmap, marginPosition.x, marginPosition.y, null);

                    isNewBitmap = true;
                } catch (OutOfMemoryError e) { //BitmapFactory.OOM
                    e.printStackTrace();
                    sampleSize *= 2;
                    options.inSampleSize = sampleSize;
                }
            }
        }

        return resultBitmap;
    }

    /**
     * A zero width or height falls back to the page size for both sides. ARGB_8888 stores 4 bytes
     * per pixel, so a 3000x3000 sheet takes 36,000,000 bytes.
     */
    protected Bitmap createBitmap(int width, int height) {        boolean validSize = width != 0 && height != 0;

        width = validSize ? width : getPageWidth();
        height = validSize ? height : getPageHeight();

        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * With inJustDecodeBounds the decode returns no bitmap and only fills outWidth and outHeight.
     */
    private static Size readImageSize(PageLayout file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getName(), options);
        int width = options.outWidth;
        int height = options.outHeight;

        return new Size(width, height);
    }

    /**
     * Posted by notifyCancelled, which checks callback for null first.
     */
    private void notifyCallback() {
        callback.onCancelled();
    }

    /**
     * Posted by finish, which checks doneListener for null first.
     */
    private void notifyDoneListener() {
        doneListener.onNupDone(this);
    }

    /**
     * UUID names keep the sheet files of different runs and groups apart.
     */
    protected File createOutputFile() {
        return AppPaths.cacheFile(UUID.randomUUID().toString() + ".jpg");
    }

    /**
     * Returns one factor that fits width x height inside the cell. It tries the factor for the
     * cell's longer side and falls back to the other side's factor if that would overflow.
     * Example: cell 710x1110 and image 2000x2400 give a height factor of 0.4625, which makes the
     * width 925 > 710, so the width factor 0.355 is used and the image becomes 710x852.
     */
    protected float computeScale(SizeF cellSize, int width, int height) {
        float defaultScale = cellSize.getWidth() / width;
        float DefaultHeightScale = cellSize.getHeight() / height;

        boolean isWidthBigger = cellSize.getWidth() > cellSize.getHeight();
        if (isWidthBigger) {
            if (defaultScale * height > cellSize.getHeight()) {
                return DefaultHeightScale;
            } else {
                return defaultScale;
            }
        } else {
            if (DefaultHeightScale * width > cellSize.getWidth()) {
                return defaultScale;
            } else {
                return DefaultHeightScale;
            }
        }
    }

    /**
     * Splitting an axis in two leaves three margins (both edges and the gap), while an unsplit
     * axis leaves two. Two-up stacks the cells vertically in PORTRAIT and side by side otherwise;
     * other layouts use a 2x2 grid. E.g. a 1600x2400 canvas with margin 60 gives a four-up cell of
     * 710x1110 and a PORTRAIT two-up cell of 1480x1110.
     */
    protected SizeF computeCellSize(int pageWidth, int pageHeight, PointF margin) {
        float eachTwoUPWidth = (pageWidth - (3 * margin.x)) / 2;
        float eachTwoUPHeight = (pageHeight - (3 * margin.y)) / 2;
        float eachFourUpWidth = (pageWidth - (3 * margin.x)) / 2;
        float eachFourUpHeight = (pageHeight - (3 * margin.y)) / 2;

        float pageWidthScaled = pageWidth - (2 * margin.x);
        float pageHeightScaled = pageHeight - (2 * margin.y);

        if (params.getLayout() == 1) {
            if (params.getOrientation() == Orientation.PORTRAIT) {
                return new SizeF(pageWidthScaled, eachTwoUPHeight);
            } else {
                return new SizeF(eachTwoUPWidth, pageHeightScaled);
            }
        } else {
            return new SizeF(eachFourUpWidth, eachFourUpHeight);
        }
    }

    /**
     * 30 page units on each axis, scaled by how much larger the canvas is than the page; e.g. a
     * 1600x2400 canvas for an 800x1200 page gives (60, 60).
     */
    protected PointF computeMargin(float pageWidth, float pageHeight) {
        float xScale = pageWidth / getPageWidth();
        float yScale = pageHeight / getPageHeight();

        return new PointF(xScale * 30, yScale * 30);
    }

    /**
     * The page's short side is 800 and its long side is 800 x scale; PORTRAIT puts the long side
     * vertically.
     */
    protected int getPageHeight() {
        return params.getOrientation() == Orientation.PORTRAIT ? getScaledSize() : 800;
    }

    protected int getPageWidth() {
        return params.getOrientation() == Orientation.PORTRAIT ? 800 : getScaledSize();
    }

    /**
     * Truncated to int; e.g. scale 1.414 gives 1131.
     */
    protected int getScaledSize() {
        return (int)(params.getScale() * 800);
    }

    private static void cancelFuture(boolean all, Future future) {
        future.cancel(all);
    }

    /**
     * Cancels the current submission, if any, passing all as the interrupt flag, then drops the
     * reference, so a repeated call does nothing.
     */
    @Override
    public void onCancelled(boolean all) {
        Optional.ofNullable(future).ifPresent(running ->  cancelFuture(all, running) );
        future = null;
    }

    private Future<?> future;

    /**
     * Each call creates a new executor. shutdown right after submit lets the queued doInBackground
     * finish before the thread ends. future is overwritten, so onCancelled reaches only the latest
     * run.
     */
    public void start() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        future = executor.submit(this::doInBackground);
        executor.shutdown();
    }

    /**
     * Returns the live list, which the worker thread fills; it is complete by the time the done
     * listener is notified.
     */
    public ArrayList<PageLayout> getResults() {
        return results;
    }

    protected void notifyCancelled() {
        if (callback != null) {
            runOnMain(this::notifyCallback);
        }
    }

    /**
     * future is cleared after the done notification is posted, so a later onCancelled has nothing
     * to cancel.
     */
    protected void finish() {
        Log.d("NupFileCreateTask","onPostExecute" );

        if (doneListener != null) {
            runOnMain(this::notifyDoneListener);
        }

        future = null;
    }

    /**
     * Exactly one outcome is reported per call, chosen by BaseTask's isCancelled.
     */
    protected void dispatchResult() {
        if (isCancelled()) {
            notifyCancelled();
        } else {
            finish();
        }
    }

    /**
     * Step 0 sits one margin in from the top-left corner, plus the centering offset. Step 1 moves
     * by half of (canvas size minus one margin), down in PORTRAIT and right otherwise, which
     * equals one cell plus one margin; e.g. canvas height 2400 and margin 60 give a shift of 1170
     * = 1110 + 60.
     */
    protected PointF layoutTwoUp(Size bitmapSize, PointF marginCenter, PointF margin, int step) {
        PointF result;
        boolean isPortrait = params.getOrientation() == Orientation.PORTRAIT;

        PointF basePosition = new PointF(marginCenter.x + margin.x, marginCenter.y + margin.y);
        PointF positionShift = new PointF((bitmapSize.getWidth() - margin.x) / 2, (bitmapSize.getHeight() - margin.y) / 2);

        switch (step) {
            case 0:
                result = basePosition;
                break;
            case 1:
                if (isPortrait) {
                    result = new PointF(basePosition.x, basePosition.y + positionShift.y);
                } else {
                    result = new PointF(basePosition.x + positionShift.x, basePosition.y);
                }
                break;
            default:
                result = new PointF(0, 0);
                break;
        }

        return result;
    }

    /**
     * PORTRAIT fills the grid row by row (top-left, top-right, bottom-left, bottom-right);
     * LANDSCAPE fills it column by column (top-left, bottom-left, top-right, bottom-right). E.g.
     * canvas 1600x2400, margin 60 and centering offset (0, 129) put step 0 at (60, 189) and the
     * right column at x = 830.
     */
    protected PointF layoutFourUp(Size bitmapSize, PointF marginCenter, PointF margin, int step) {
        PointF result;

        PointF positionShift = new PointF((bitmapSize.getWidth() - margin.x) / 2, (bitmapSize.getHeight() - margin.y) / 2);
        boolean isPortrait = params.getOrientation() == Orientation.PORTRAIT;


        PointF basePosition = new PointF(marginCenter.x + margin.x, marginCenter.y + margin.y);
        PointF positionLeftBottom = new PointF(basePosition.x, basePosition.y + positionShift.y);
        PointF positionRightTop = new PointF(basePosition.x + positionShift.x, basePosition.y);
        PointF positionRightBottom = new PointF(basePosition.x + positionShift.x, basePosition.y + positionShift.y);

        switch (step) {
            case 0:
                result = basePosition;
                break;
            case 1:
                if (isPortrait) {
                    result = positionRightTop;
                } else {
                    result = positionLeftBottom;
                }
                break;
            case 2:
                if (isPortrait) {
                    result = positionLeftBottom;
                } else {
                    result = positionRightTop;
                }
                break;
            case 3:
                result = positionRightBottom;
                break;
            default:
                result = new PointF(0, 0);
                break;
        }

        return result;
    }

    protected void compressBitmap(Bitmap bitmap, FileOutputStream fos) {
        // JPEG at the maximum quality setting of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
    }

    public void setCallback(NupStepListener callback) {
        this.callback = callback;
    }

    public void setDoneListener(NupDoneListener nupDoneListsner) {
        this.doneListener = nupDoneListsner;
    }

    protected FileOutputStream openOutputStream(File outputFile) throws FileNotFoundException {
        return new FileOutputStream(outputFile);
    }

    /**
     * At least 1, so zero or negative copies in the params become 1.
     */
    public int getCopyCount() {
        int copyCount = params.getCopies();
        return Math.max(copyCount,1);
    }

    public int getGap() {
        return params.getGap();
    }


    /**
     * Told when a run ends cancelled.
     */
    public interface NupStepListener {
        void onCancelled();
    }

    /**
     * Told, with this task, when a run ends without cancellation; results can then be read through
     * getResults.
     */
    public interface NupDoneListener {
        void onNupDone(NupFileCreateTask createTask);
    }


}
