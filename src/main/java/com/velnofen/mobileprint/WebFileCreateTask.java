/*
 * Loads a saved web-page capture and cuts it into equal-height JPEG pages, one PreviewItem per
 * file, on an AsyncTask background thread. doInBackground decodes the image and calls pageDivine
 * with the first Param's direction and ratio. pageDivine writes full pages while they fit, pads
 * any remainder onto a white page and records the count in masterPage. The result string goes to
 * the post-execute listener and cancellation to the cancel listener. The list and masterPage are
 * filled on the background thread, so their getters hold final values only once onPostExecute
 * runs.
 */
package com.velnofen.mobileprint;

import android.content.Context;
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

public class WebFileCreateTask extends AsyncTask<WebFileCreateTask.Param, Integer, String> {
    public static final String CREATE_BITMAP_NULL_ERROR = "CreateBitmapNullError";
    private static final String TAG = "WebFileCreateTask";
    private static final String RETURN_VALUE = "読み込み完了！";
    private final Context context;
    private final ArrayList<PreviewItem> previewItemArrayList = new ArrayList<>();
    private WebFileCreateTask.OnPostExecuteListener onPostExecuteListener;
    private WebFileCreateTask.OnCancelledListener onCancelledListener;
    /**
     * Page count; stays 1 if the task is cancelled during splitting.
     */
    private int masterPage = 1;

    public WebFileCreateTask(Context context) {
        this.context = context;
    }

    protected String doInBackground(WebFileCreateTask.Param... params) {
        Log.d(TAG, "doInBackground");
        // A decode that yields null returns CREATE_BITMAP_NULL_ERROR and creates no pages; only
        // params[0] is read.
        Bitmap bitmap = BitmapFactory.decodeFile(FilePath.getFilePathOfOriginalWeb(context), null);
        if (bitmap == null) {
            return CREATE_BITMAP_NULL_ERROR;
        }
        pageDivine(bitmap, params[0].getDirection(), params[0].getRatio());
        return RETURN_VALUE;
    }

    protected void onPostExecute(String param) {
        Log.d(TAG, "onPostExecute");
        if (onPostExecuteListener != null)
            onPostExecuteListener.onPostExecute(this, param);
    }

    public ArrayList<PreviewItem> getPreviewItemArrayList() {
        return previewItemArrayList;
    }

    public int getMasterPage() {
        return masterPage;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (onCancelledListener != null)
            onCancelledListener.onCancelled();
    }

    /**
     * Page height is width*ratio for "portrait" and width/ratio for any other direction string;
     * page files are numbered from 1.
     */
    protected void pageDivine(Bitmap bitmap, String direction, float ratio) {
        Bitmap tmpBitmap;
        int page = 1;
        String filePathOfWeb;
        if ("portrait".equals(direction)) {
            int bitmapHeight = (int) (bitmap.getWidth() * ratio);
            // Loops while page full pages fit: width 1000 and ratio 1.5 give a page height of
            // 1500, so a 4000 px tall image writes pages 1 and 2 and leaves page at 3.
            while (bitmap.getHeight() >= (bitmap.getWidth() * ratio) * page) {
                if (isCancelled()) {
                    return;
                }
                filePathOfWeb = FilePath.getFilePathOfWeb(page, context);
                previewItemArrayList.add(new PreviewItem(filePathOfWeb, 1));
                // Each item is added before its file is written, and a write error is only logged,
                // so the item stays in the list.
                tmpBitmap = Bitmap.createBitmap(bitmap, 0, (int) ((bitmap.getWidth() * ratio) * (page - 1)), bitmap.getWidth(), (int) (bitmap.getWidth() * ratio));
                page++;
                try (FileOutputStream fileOutputStream = new FileOutputStream(filePathOfWeb)) {
                    tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The remainder test also subtracts page: in the example 4000 - 3 - 3000 = 997 > 0, so
            // a third page is made; at 0 or less, masterPage is the full-page count.
            if (bitmap.getHeight() - page - bitmapHeight * (page - 1) <= 0) {
                masterPage = page - 1;
                return;
            }
            filePathOfWeb = FilePath.getFilePathOfWeb(page, context);
            previewItemArrayList.add(new PreviewItem(filePathOfWeb, 1));
            // The last page is a full-height white bitmap with the leftover strip (997 px in the
            // example) drawn at its top, so all pages share one height.
            tmpBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tmpBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(0.0F, 0.0F, (float) bitmap.getWidth(), (float) (bitmapHeight), paint);
            canvas.drawBitmap(Bitmap.createBitmap(bitmap, 0, (int) ((bitmap.getWidth() * ratio) * (page - 1)), bitmap.getWidth(),
                    bitmap.getHeight() - page - ((int) (bitmap.getWidth() * ratio)) * (page - 1)), 0.0F, 0.0F, null);
            try (FileOutputStream fileOutputStream = new FileOutputStream(filePathOfWeb)) {
                tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Mirrors the portrait branch with page height width/ratio; height*ratio >= width*page
            // is the same as height >= page height * page, so width 1500 and ratio 1.5 give 1000
            // px pages.
            while ((bitmap.getHeight() * ratio) >= (bitmap.getWidth() * page)) {
                if (isCancelled()) {
                    return;
                }
                filePathOfWeb = FilePath.getFilePathOfWeb(page, context);
                previewItemArrayList.add(new PreviewItem(filePathOfWeb, 1));
                tmpBitmap = Bitmap.createBitmap(bitmap, 0,
                        (int) ((bitmap.getWidth() / ratio) * (page - 1)),
                        bitmap.getWidth(), (int) (bitmap.getWidth() / ratio));
                page++;
                try (FileOutputStream fileOutputStream = new FileOutputStream(filePathOfWeb)) {
                    tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bitmap.getHeight() - page - ((int) (bitmap.getWidth() / ratio)) * (page - 1) <= 0) {
                masterPage = page - 1;
                return;
            }
            filePathOfWeb = FilePath.getFilePathOfWeb(page, context);
            previewItemArrayList.add(new PreviewItem(filePathOfWeb, 1));
            tmpBitmap = Bitmap.createBitmap(bitmap.getWidth(), (int) (bitmap.getWidth() / ratio), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tmpBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(0.0F, 0.0F, (float) bitmap.getWidth(), (int) (bitmap.getWidth() / ratio), paint);
            canvas.drawBitmap(Bitmap.createBitmap(bitmap, 0,
                            (int) ((bitmap.getWidth() / ratio) * (page - 1)),
                            bitmap.getWidth(),
                            bitmap.getHeight() - page - ((int) (bitmap.getWidth() / ratio)) * (page - 1)),
                    0.0F, 0.0F, null);
            try (FileOutputStream fileOutputStream = new FileOutputStream(filePathOfWeb)) {
                tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after a padded last page is made, so the count includes it (3 in the
        // portrait example).
        masterPage = page;
    }

    public void setOnPostExecuteListener(WebFileCreateTask.OnPostExecuteListener listener) {
        onPostExecuteListener = listener;
    }

    public void setOnCancelledListener(WebFileCreateTask.OnCancelledListener listener) {
        onCancelledListener = listener;
    }

    public static class Param {
        private final String direction;
        private final float ratio;

        public Param(String direction, float ratio) {
            this.direction = direction;
            this.ratio = ratio;
        }

        public String getDirection() {
            return direction;
        }

        public float getRatio() {
            return ratio;
        }
    }

    public interface OnPostExecuteListener {
        void onPostExecute(WebFileCreateTask task, String param);
    }

    public interface OnCancelledListener {
        void onCancelled();
    }
}
