/*
 * Rotates selected preview images by a quarter turn on a background thread and writes each result
 * as a JPEG file. doInBackground picks the normal or N-up preview list from the Param and clones
 * it. createRotateBitmap then replaces, in the clone, each entry whose file id and path match a
 * rotate entry with a PreviewItem pointing at the rotated file. Callers read the clone through
 * getmNewPreviewItemList and the downscale flag through isShowResizeToast from the
 * OnPostExecuteListener, which runs on the UI thread after the work. The lists passed in are not
 * modified.
 */
package com.velnofen.mobileprint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class RotateTask extends AsyncTask<RotateTask.Param, Integer, Void> {
    private final String TAG = "RotateTask";
    /**
     * Null until doInBackground runs. Positions match the chosen input list, which
     * createRotateBitmap relies on when it replaces entries.
     */
    private ArrayList<PreviewItem> mNewPreviewItemList;

    private OnPostExecuteListener onPostExecuteListener;
    private OnCancelledListener onCancelledListener;

    /**
     * Set when any image had to be decoded at a sample size above 1, meaning the written image is
     * downscaled.
     */
    private boolean isShowResizeToast = false;

    @Override
    protected Void doInBackground(Param... params) {
        Log.d(TAG, "doInBackground");

        // Only the first Param is used, and executing with none throws
        // ArrayIndexOutOfBoundsException.
        Param param = params[0];
        ArrayList<PreviewItem> previewItemList;
        if (param.isNUpPreview()) {
            previewItemList = param.getnUpPreviewItemList();
        } else {
            previewItemList = param.getPreviewItemList();
        }

        // The clone is made before any rotation, so entries that are not rotated keep their
        // original items at the same positions.
        mNewPreviewItemList = clonePreviewItemList(previewItemList);

        createRotateBitmap(previewItemList, param);

        return null;
    }

    private ArrayList<PreviewItem> clonePreviewItemList(ArrayList<PreviewItem> list) {
        ArrayList<PreviewItem> newList = new ArrayList<>();
        for (PreviewItem item : list) {
            newList.add(item.clone());
        }
        return newList;
    }

    @Override
    protected void onPostExecute(Void unused) {
        Log.d(TAG, "onPostExecute");

        if (onPostExecuteListener != null) {
            onPostExecuteListener.onPostExecute(this);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (onCancelledListener != null) {
            onCancelledListener.onCancelled();
        }
    }

    private void createRotateBitmap(ArrayList<PreviewItem> previewItemList, Param param) {
        // For each rotate entry, the inner loop looks for a preview item with the same file id and
        // path. index is the 1-based position of that item; it names the output file and, minus
        // one, is the slot in the clone.
        for (PreviewItem rotateItem : param.getRotateFileList()) {
            int index = 0;
            for (PreviewItem previewItem : previewItemList) {
                index++;
                String previewItemPath = previewItem.getPath();
                if ((rotateItem.getFileId() == previewItem.getFileId()) && Objects.equals(rotateItem.getPath(), previewItemPath)) {
                    Bitmap bm, bitmapRotateImg;
                    String filePathRotate;

                    // Memory still available to the heap
                    Runtime runtime = Runtime.getRuntime();
                    // Heap headroom is the max heap minus what is in use, that is total minus
                    // free. For example, 256 MB max, 100 MB total and 20 MB free leave 176 MB.
                    long maxMemory = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();

                    // Estimated memory in KB for decoding and rotating the image, plus 200 KB extra.
                    int neededMemory = 200; // Default extra memory
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;

                    options.inJustDecodeBounds = true;    // Get width & height only
                    BitmapFactory.decodeFile(previewItemPath, options);
                    // The bounds-only decode gives the pixel count. A 2000x1500 image adds
                    // 2000*1500*9/1024 = 26367 KB, for 26567 KB in all.
                    neededMemory += options.outWidth * options.outHeight * 9 / 1024;

                    int sampleSize = 1;
                    // Doubles the sample size until the estimate divided by it fits the headroom
                    // in KB. With 26567 KB needed and 10000 KB free, 26567 and 13283 are too
                    // large, so sampleSize ends at 4 (6641).
                    while ((neededMemory / sampleSize) > (int) maxMemory / 1024) {
                        sampleSize *= 2;
                    }

                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sampleSize;

                    // If decoding or allocating the target throws OutOfMemoryError, the sample
                    // size doubles and both steps are retried.
                    while (true) {
                        try {
                            bm = BitmapFactory.decodeFile(previewItemPath, options);
                            // Width and height are swapped because a quarter turn makes a W x H
                            // image H x W.
                            bitmapRotateImg = Bitmap.createBitmap(bm.getHeight(), bm.getWidth(), Bitmap.Config.ARGB_8888);
                            break;
                        } catch (OutOfMemoryError e) {
                            // Catch the OutOfMemoryError and try smaller sample size.
                            sampleSize *= 2;
                            options.inSampleSize = sampleSize;
                        }
                    }

                    if (sampleSize > 1) {
                        isShowResizeToast = true;
                    }
                    int width = bitmapRotateImg.getWidth();
                    int height = bitmapRotateImg.getHeight();

                    Canvas canvasRotate = new Canvas(bitmapRotateImg);

                    // fill bitmap with white for transparent area.
                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    // The whole target is painted white first, so any area the image does not
                    // cover is white in the JPEG.
                    canvasRotate.drawRect(0, 0, width, height, paint);

                    // rotate image
                    if (param.getDegree() == 90) {
                        // For 90 degrees, each source point (x, y) lands at (width - y, x). Source
                        // 400x300 into target 300x400: (0,0) goes to (300,0) and (400,300) to
                        // (0,400).
                        canvasRotate.translate(width, 0);
                        canvasRotate.rotate(90);
                    } else if (param.getDegree() == 270) {
                        // For 270 degrees, each point lands at (y, height - x). Source (0,0) goes
                        // to (0,400) and (400,300) to (300,0).
                        canvasRotate.translate(0, height);
                        canvasRotate.rotate(-90);
                    }
                    canvasRotate.drawBitmap(bm, 0, 0, null);

                    if (param.isNUpPreview) {
                        filePathRotate = FilePath.getFilePathOfNupRotate(index);
                    } else {
                        filePathRotate = FilePath.getFilePathOfRotate(index);
                    }

                    // try-with-resources closes the stream. If opening or writing throws
                    // IOException, the clone keeps the unrotated item at that slot.
                    try (FileOutputStream out = new FileOutputStream(filePathRotate)) {
                        bitmapRotateImg.compress(Bitmap.CompressFormat.JPEG, 100, out);

                        // Replace the preview item with the rotated image
                        mNewPreviewItemList.remove(index - 1);
                        mNewPreviewItemList.add(index - 1, new PreviewItem(filePathRotate, previewItem.getFileId()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Stops at the first match, so each rotate entry rotates at most one preview
                    // item.
                    break;
                }
            }
        }
    }

    public boolean isShowResizeToast() {
        return isShowResizeToast;
    }

    public ArrayList<PreviewItem> getmNewPreviewItemList() {
        return mNewPreviewItemList;
    }

    public void setOnPostExecuteListener(OnPostExecuteListener onPostExecuteListener) {
        this.onPostExecuteListener = onPostExecuteListener;
    }

    public void setOnCancelledListener(OnCancelledListener onCancelledListener) {
        this.onCancelledListener = onCancelledListener;
    }

    public interface OnPostExecuteListener {
        void onPostExecute(RotateTask task);
    }

    public interface OnCancelledListener {
        void onCancelled();
    }

    /**
     * Inputs for one run: the items to rotate, both candidate preview lists, which of the two to
     * use, and the angle in degrees.
     */
    public static class Param {
        private final ArrayList<PreviewItem> rotateFileList;

        private final ArrayList<PreviewItem> previewItemList;

        private final ArrayList<PreviewItem> nUpPreviewItemList;

        private final boolean isNUpPreview;

        private final int degree;

        public Param(ArrayList<PreviewItem> rotateFileList, ArrayList<PreviewItem> previewItemList, ArrayList<PreviewItem> nUpPreviewItemList, boolean isNUpPreview, int degree) {
            this.rotateFileList = rotateFileList;
            this.previewItemList = previewItemList;
            this.nUpPreviewItemList = nUpPreviewItemList;
            this.isNUpPreview = isNUpPreview;
            this.degree = degree;
        }

        public ArrayList<PreviewItem> getRotateFileList() {
            return rotateFileList;
        }

        public ArrayList<PreviewItem> getPreviewItemList() {
            return previewItemList;
        }

        public ArrayList<PreviewItem> getnUpPreviewItemList() {
            return nUpPreviewItemList;
        }

        public boolean isNUpPreview() {
            return isNUpPreview;
        }

        public int getDegree() {
            return degree;
        }
    }
}
