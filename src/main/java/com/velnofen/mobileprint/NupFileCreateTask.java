/*
 * Builds 2-up or 4-up sheet images in the background. doInBackground reads the first Param, sets a
 * minimum sheet size from orientation and ratio, then walks the preview images from the start page
 * in groups of two or four. For each group it sums the image bounds and calls
 * createNupImageBitmap, which sizes the sheet through calculationBackgroundSize and allocates it
 * through createBackgroundBitmap; these three share the mBackground fields. Each sheet is saved as
 * a JPEG and recorded as a PreviewItem. The getters are meant to be read after onPostExecute
 * passes the result to the listener; cancellation is forwarded to a second listener.
 */
package com.velnofen.mobileprint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * N-up作成用非同期タスククラス.
 *
 */
public class NupFileCreateTask extends AsyncTask<NupFileCreateTask.Param, Integer, String> {
    private final String TAG = "NupFileCreateTask";
    /**
     * Returned by doInBackground on every path that completes, including layout 0.
     */
    private static final String RETURN_VALUE = "読み込み完了！";
    /** 背景サイズ最小幅 */
    private int mBackgroundMinimumWidth;
    /** 背景サイズ最小高さ */
    private int mBackgroundMinimumHeight;
    /** 背景サイズ幅 */
    private int mBackgroundWidth;
    /** 背景サイズ高さ */
    private int mBackgroundHeight;
    /**
     * Upper bound in pixels for either side of the computed sheet, before any halving for memory.
     */
    private static final int MAX_PICTURE_SIZE = 3000;
    /** リスナ */
    private OnPostExecuteListener onPostExecuteListener;
    /**
     * Invoked from onCancelled after the task is cancelled; may stay null.
     */
    private OnCancelledListener onCancelledListener;

    /** N-up作成画像ファイルを保持する配列 */
    private final ArrayList<PreviewItem> mNewUpPreviewItemList = new ArrayList<>();
    /** N-upの開始ページ */
    private int mCurrentStartPageNup = -1;
    /** N-upのページ数 */
    private int mCurrentPageNup = -1;
    /** 用紙方向 */
    private boolean isPortrait;
    /** 用紙比率 */
    private float ratio;
    /** N-upレイアウト */
    private int layoutIndex;
    
    /**
     * Inputs for one run; only the first Param passed to execute is read. A direction of
     * "portrait" selects portrait and anything else landscape. layoutIndex 0 means no N-up, 1
     * means two pages per sheet, and other values mean four. ratio turns the 800-pixel short side
     * into the long side. startPage is a 1-based index into previewItems, and pages is how many
     * pages to place. Items in nUppreviewItems are reused by position instead of new ones.
     */
    static public class Param {
        private final String direction;
        private final ArrayList<PreviewItem> previewItems;
        private final ArrayList<PreviewItem> nUppreviewItems;        
        private final int layoutIndex;
        private final float ratio;
        private final int pages;
        private final int startPage;
        public Param(String direction, ArrayList<PreviewItem> previewItems, ArrayList<PreviewItem> nUppreviewItems, int layoutIndex, float ratio, int pages, int startPage) {
            this.direction = direction;
            this.previewItems = previewItems;
            this.nUppreviewItems = nUppreviewItems;
            this.layoutIndex = layoutIndex;
            this.ratio = ratio;
            this.pages = pages;
            this.startPage = startPage;
        }
        public String getDirection() {
            return direction;
        }
        
        public ArrayList<PreviewItem> getPreviewItems() {
            return previewItems;
        }

         public ArrayList<PreviewItem> getnUppreviewItems() {
            return nUppreviewItems;
        }

        public int getLayoutIndex() {
            return layoutIndex;
        }

        public float getRatio() {
            return ratio;
        }
        
        public int getPages() {
            return pages;
        }
        
        public int getStartPage() {
            return startPage;
        }
    }

    /**
     * OnPostExecuteListenerをセット.
     *
     * @param onPostExecuteListener OnPostExecuteListener
     */
    public void setOnPostExecuteListener(OnPostExecuteListener onPostExecuteListener) {
        this.onPostExecuteListener = onPostExecuteListener;
    }

    /**
     * OnCancelledListenerをセット.
     *
     * @param onCancelledListener OnCancelledListener
     */
    public void setOnCancelledListener(OnCancelledListener onCancelledListener) {
        this.onCancelledListener = onCancelledListener;
    }

    /**
     * キャンセル通知リスナ.
     */
    public interface OnCancelledListener {
        void onCancelled();
    }

    /**
     * onPostExecuteコールバック受信リスナ.
     */
    public interface OnPostExecuteListener {
        void onPostExecute(NupFileCreateTask task, String result);
    }

    /**
     * ファイル読み込み完了イベント通知.
     *
     * @param result 処理結果
     */
    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG ,"onPostExecute");
        // With no listener set, the result is dropped.
        if (onPostExecuteListener != null) {
            onPostExecuteListener.onPostExecute(this, result);
        }
    }

    /**
     * キャンセルイベント.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Runs after the base class handling; with no listener set, nothing else happens.
        if (onCancelledListener != null) {
            onCancelledListener.onCancelled();
        }
    }

    /**
     * 背景サイズ計算
     *
     * @param imageWidth 画像幅
     * @param imageHeight 画像高さ
     */
    private void calculationBackgroundSize(int imageWidth, int imageHeight) {
        int width;
        int height;
        // The longer image side is kept, capped at 3000, and the other side follows from ratio;
        // the 800 factors cancel, so in portrait height = width * ratio. Example: portrait, ratio
        // 1.414, image 2000x1000 gives width 2000 and height 2828.
        if (imageWidth > imageHeight) {
            width = Math.min(imageWidth, MAX_PICTURE_SIZE);
            if (!isPortrait) {
                height = Math.min((int) ((width * 800) / (ratio * 800)), MAX_PICTURE_SIZE);
            } else {
                height = Math.min((int) ((ratio * 800 * width) / 800), MAX_PICTURE_SIZE);
            }
            // If the derived side hit the cap, the kept side is recomputed from 3000 so the ratio
            // holds. Example: portrait, ratio 1.414, image 2500x1000 gives height min(3535, 3000)
            // = 3000 and width 3000 / 1.414 = 2121.
            if (height == MAX_PICTURE_SIZE) {
                if (!isPortrait) {
                    width = (int) ((ratio * 800 * height) / 800);
                } else {
                    width = (int) ((height * 800) / (ratio * 800));
                }
            }
        } else {
            height = Math.min(imageHeight, MAX_PICTURE_SIZE);
            if (!isPortrait) {
                width = Math.min((int) ((ratio * 800 * height) / 800), MAX_PICTURE_SIZE);
            } else {
                width = Math.min((int) ((height * 800) / (ratio * 800)), MAX_PICTURE_SIZE);
            }
            if (width == MAX_PICTURE_SIZE) {
                if (!isPortrait) {
                    height = (int) ((width * 800) / (ratio * 800));
                } else {
                    height = (int) ((ratio * 800 * width) / 800);
                }
            }
        }
        // The minimum is used only when both sides fall short of it; if just one side is smaller,
        // the computed size is kept.
        if (height < mBackgroundMinimumHeight && width < mBackgroundMinimumWidth) {
            mBackgroundWidth = mBackgroundMinimumWidth;
            mBackgroundHeight = mBackgroundMinimumHeight;
        } else {
            mBackgroundWidth = width;
            mBackgroundHeight = height;
        }
    }

    /**
     * 背景用ビットマップ作成.
     *
     * @return 背景用ビットマップ
     */
    private Bitmap createBackgroundBitmap() throws OutOfMemoryError {

        int width = mBackgroundWidth;
        int height = mBackgroundHeight;
        // A zero side from calculationBackgroundSize falls back to the minimum sheet.
        if (width == 0 || height == 0) {
            width = mBackgroundMinimumWidth;
            height = mBackgroundMinimumHeight;
        }
        double scaleFactor = 1;
        Bitmap currentBitmap = null;

        // メモリ不足の間はサイズを半分にして再試行
        while(currentBitmap == null) {
            try{
                // Each retry divides the requested size by 1, 2, 4 and so on, and writes it back
                // to the shared fields so they match the bitmap actually allocated.
                mBackgroundWidth = (int)(width / scaleFactor);
                mBackgroundHeight = (int)(height / scaleFactor);
                currentBitmap = Bitmap.createBitmap(mBackgroundWidth,  mBackgroundHeight, Bitmap.Config.ARGB_8888);
            }
            catch (OutOfMemoryError e){
                currentBitmap = null;
                scaleFactor = scaleFactor * 2;
            }
        }
        return currentBitmap;
    }


       
    /** 
     * N-up画像を作成する.
     *
     * @param imageWidth 画像幅
     * @param imageHeight 画像高さ
     * @param fileList ファイル名リスト
     * @return N-up用ビットマップ
     */
    private Bitmap createNupImageBitmap(int imageWidth, int imageHeight, ArrayList<String> fileList)
            throws OutOfMemoryError {
        // The sizes passed in are the averages computed by doInBackground, so the sheet follows
        // the group's typical image size.
        calculationBackgroundSize(imageWidth, imageHeight);
        Bitmap orgBitmap = createBackgroundBitmap();
        if (orgBitmap == null) {
            return null;
        }
        int bitmapHeight = orgBitmap.getHeight();
        int bitmapWidth = orgBitmap.getWidth();
        Canvas canvas = new Canvas(orgBitmap);
        
        // 白い紙にするためbackgroundを描画
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(0,  0, bitmapWidth, bitmapHeight, paint);

        // Layouts other than 1 and 2 get only the blank white sheet.
        if (layoutIndex != 1 && layoutIndex != 2) {
            return orgBitmap;
        }
        
        // 紙の余白
        float margin = 30;
        // Margins scale with the sheet: 30 px at minimum size. Example: a sheet twice the minimum
        // width gets a 60 px horizontal margin.
        float orgMarginX = margin * bitmapWidth / mBackgroundMinimumWidth;
        float orgMarginY = margin * bitmapHeight / mBackgroundMinimumHeight;
        
        // 2-upの場合は紙を上下又は左右に分割
        int maxWidth = 0;
        int maxHeight = 0;
        
        // Each half is the sheet half minus one and a half margins, leaving a full margin at both
        // outer edges and one margin between cells. Example: width 1600 with margin 60 gives 800 -
        // 90 = 710, and 60 + 710 + 60 + 710 + 60 = 1600. Portrait 2-up stacks the cells, landscape
        // 2-up puts them side by side, and layout 2 splits the sheet both ways.
        if (layoutIndex == 1) {
            if (isPortrait) {
                maxWidth = (int)(bitmapWidth - (orgMarginX + orgMarginX));
                maxHeight = (int)((bitmapHeight / 2) - (orgMarginY + orgMarginY / 2));
            } else {
                maxWidth = (int)((bitmapWidth / 2) - (orgMarginX + orgMarginX / 2));
                maxHeight = (int)(bitmapHeight - (orgMarginY + orgMarginY));
            }
        } else {
           maxWidth = (int)((bitmapWidth / 2) - (orgMarginX + orgMarginX / 2));
           maxHeight = (int)((bitmapHeight / 2) - (orgMarginY + orgMarginY / 2));
        }
        
        int index = 0;
        // index counts files from 1 and selects the cell that each image is drawn into.
        for (String pathItem : fileList) {
            index ++;
            
            int masterWidth = maxWidth;
            int masterHeight = maxHeight;
            
            Bitmap tempBitmap = null;
            boolean isFitResolution = false;
            // Tries sample sizes 1, 2, 4 and so on; an OutOfMemoryError ends the attempt and the
            // loop moves on to the next, doubled size. It stops once an image is drawn or the file
            // cannot be decoded.
            for (int i = 1; !isFitResolution; i *= 2) {
                BitmapFactory.Options opt = null;
                Matrix matrix;
                try {
                    opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    opt.inSampleSize = i;
                    // Only the bounds are read here, so the scale factors are known before pixels
                    // are loaded.
                    BitmapFactory.decodeFile(pathItem, opt);
                    int height = opt.outHeight;
                    int width = opt.outWidth;
                    // 横長の場合、ページ幅に合わせて拡大・縮小
                    matrix = new Matrix();
                    float widthScale;
                    float heightScale;
                    // 縦超 or 縦長の判定（横長画像はマスタより縦超とならない）
                    if (masterWidth > masterHeight) {
                    	// 縦超の場合、ページ幅に合わせて拡大・縮小
                    	widthScale = (float)masterWidth / width;
                    	heightScale = widthScale;
                    	// Wide cell: the image is fitted to the cell width, falling back to
                    	// fitting the height if the result overflows. Example: cell 1000x700 and
                    	// image 500x400 give scale 2 and height 800 > 700, so the scale becomes
                    	// 1.75 and the image is 875x700.
                    	if (((float)height * widthScale) > masterHeight) {
                    		heightScale = (float)masterHeight / (float)height;
                    		widthScale = heightScale;
                    	}
                    } else {
                    	// 縦長の場合、ページ高さに合わせて、拡大・縮小
                    	heightScale = (float)masterHeight / height;
                    	widthScale = heightScale;
                    	// Tall cell: mirror case, fitting the height first and then the width if
                    	// the result overflows.
                    	if (((float)width * heightScale) > masterWidth) {
                    		widthScale = (float)masterWidth / (float)width;
                    		heightScale = widthScale;
                    	}
                    }

                    matrix.postScale(widthScale, heightScale);
                    float scaledImageWidth = (float)width * widthScale;
                    float scaledImageHeight = (float)height * heightScale;
                    // At sample size 1 the file is decoded at full size without options.
                    if (i == 1) {
                        tempBitmap = BitmapFactory.decodeFile(pathItem);
                    } else {
                        opt.inJustDecodeBounds = false;
                        tempBitmap = BitmapFactory.decodeFile(pathItem, opt);
                    }
                    // An undecodable file ends the retries and leaves its cell blank.
                    if (tempBitmap == null) {
                        isFitResolution = true;
                        continue;
                    }
                    // Applies the uniform scale with filtering, giving an image that fits inside
                    // the cell.
                    tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,
                            tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
                    orgBitmap.setDensity(tempBitmap.getDensity());

                    // 描画座標計算
                    float startX = ((float)masterWidth - scaledImageWidth) / 2;
                    float startY = ((float)masterHeight - scaledImageHeight) / 2;

                    float drawX = 0f;
                    float drawY = 0f;
                    
                    // Cell origins are the outer margin for the first row or column, and half the
                    // sheet plus half a margin for the second. Portrait 4-up fills the cells row
                    // by row and landscape 4-up column by column. Example: width 1600 with margin
                    // 60 puts the second column at 830.
                    if (layoutIndex == 1) {
                        if (isPortrait) {
                            drawX = startX + orgMarginX;
                            if (index == 1) {
                                drawY = startY + orgMarginY;
                            } else if (index == 2) {
                                drawY = startY + bitmapHeight/2 + orgMarginY/2;
                            }
                        } else {
                            drawY = startY + orgMarginY;
                            if (index == 1) {
                                drawX = startX + orgMarginX;
                            } else if (index == 2) {
                                drawX = startX + bitmapWidth/2 + orgMarginX/2;
                            }
                        }
                    } else {
                        if (isPortrait) {
                            if (index == 1) {
                                drawY = startY + orgMarginY;
                                drawX = startX + orgMarginX;
                            } else if (index == 2) {
                                drawY = startY + orgMarginY;
                                drawX = startX + bitmapWidth/2 + orgMarginX/2;
                            } else if (index == 3) {
                                drawY = startY + bitmapHeight/2 + orgMarginY/2;
                                drawX = startX + orgMarginX;
                            } else if (index == 4) {
                                drawY = startY + bitmapHeight/2 + orgMarginY/2;
                                drawX = startX + bitmapWidth/2 + orgMarginX/2;
                            }
                        } else {
                            if (index == 1) {
                                drawY = startY + orgMarginY;
                                drawX = startX + orgMarginX;
                            } else if (index == 2) {
                                drawY = startY + bitmapHeight/2 + orgMarginY/2;
                                drawX = startX + orgMarginX;
                            } else if (index == 3) {
                                drawY = startY + orgMarginY;
                                drawX = startX + bitmapWidth/2 + orgMarginX/2;
                            } else if (index == 4) {
                                drawY = startY + bitmapHeight/2 + orgMarginY/2;
                                drawX = startX + bitmapWidth/2 + orgMarginX/2;
                            }
                        }
                    }
                    canvas.drawBitmap(tempBitmap, drawX, drawY, null);
                    Utility.recycleBitmap(tempBitmap);
                    isFitResolution = true;
                } catch (OutOfMemoryError e) {
                    Utility.recycleBitmap(tempBitmap);
                }
            }
        }
        return orgBitmap;
    }

    /**
     * 非同期で実行する処理.
     *
     * @param params paramsに指定された値が渡される
     */
    @Override
    protected String doInBackground(Param... params) {
        Log.d(TAG ,"doInBackground");
        // Only params[0] is read.
        isPortrait = "portrait".equals(params[0].getDirection());
        ratio = params[0].getRatio();
        layoutIndex = params[0].getLayoutIndex();
        ArrayList<PreviewItem> previewItems = params[0].getPreviewItems();
        ArrayList<PreviewItem> nUpPreItems = params[0].getnUppreviewItems();        
        boolean isNoNupFiles = (nUpPreItems == null || nUpPreItems.size() <= 0);
        
        // The minimum sheet has an 800-pixel short side and a long side of 800 * ratio. Example:
        // portrait with ratio 1.414 gives 800x1131.
        if (isPortrait) {
            mBackgroundMinimumWidth = 800;
            mBackgroundMinimumHeight = (int)(mBackgroundMinimumWidth * ratio);
        } else {
            mBackgroundMinimumHeight = 800;
            mBackgroundMinimumWidth = (int)(mBackgroundMinimumHeight * ratio);
        }

        // Returns before the page fields are set, so their getters stay at -1.
        if (layoutIndex == 0) { // No N-up
            return RETURN_VALUE;
        }

        // ページ数取得
        int pages = params[0].getPages();

        // 開始ページ
        mCurrentPageNup = pages;
        int startPage = params[0].getStartPage();
        // Zero or negative start pages are treated as 1.
        startPage = (startPage > 0) ? startPage : 1;
        mCurrentStartPageNup = startPage;
        // Layout 1 places two pages per sheet; any other non-zero layout places four.
        int nupPages = (layoutIndex == 1) ? 2 : 4;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reused for every file in the loop, so those decodeFile calls read only bounds and load
        // no pixels.
        options.inJustDecodeBounds = true;
        int fileIndex = 1;

        // page counts the remaining pages down while startPage moves forward through previewItems;
        // each outer pass fills one sheet. Example: 5 pages with four per sheet give sheets of 4
        // and 1 pages.
        for (int page = pages; page >= 1; ) {
            ArrayList<String> fileList = new ArrayList<String>();
            int imageWidth = 0;
            int imageHeight = 0;

            for (int count = 0; count < nupPages; count++) {
                if (page < 1) {
                    break;
                }

                // ページがオーバーする場合
                if (startPage > previewItems.size()) {
                    // Running past the end of previewItems zeroes page, which ends both loops.
                    page = 0;
                    break;
                }

                String path = previewItems.get(startPage - 1).getPath();
                fileList.add(previewItems.get(startPage - 1).getPath());
                BitmapFactory.decodeFile(path, options);
                // Bounds are summed here and divided by the file count below. Example: 1000x2000
                // and 3000x2000 average to 2000x2000.
                imageHeight += options.outHeight;
                imageWidth += options.outWidth;
                page--;
                startPage++;
            }

            int size = fileList.size();
            // An empty group occurs only after the overflow break or when no pages remain;
            // continue then re-checks page, which is below 1, so the loop ends.
            if (fileList.size() == 0) {
                continue;
            }

            // ビットマップ作成
            Bitmap bitmap = createNupImageBitmap(imageWidth / size,
                    imageHeight / size, fileList);

            // fileIndex numbers saved sheets from 1 and advances only after a successful write.
            String saveFileName = FilePath.getFilePathOfNup(fileIndex);

            try (FileOutputStream fileOutputStream = new FileOutputStream(saveFileName)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                // Without supplied N-up items, each sheet gets a new PreviewItem for the saved
                // file. Otherwise the supplied item at the same position is reused, and new items
                // are created only past the end of that list.
                if (isNoNupFiles) {
                    mNewUpPreviewItemList.add(new PreviewItem(saveFileName, -1));
                } else {
                    if (nUpPreItems.size() >= fileIndex) {
                        mNewUpPreviewItemList.add(nUpPreItems.get(fileIndex-1));
                    } else {
                        mNewUpPreviewItemList.add(new PreviewItem(saveFileName, -1));
                    }
                }
                fileIndex++;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return RETURN_VALUE;
    }

 
    /**
     * N-up後のプレビューイメージアイテムを戻す
     *
     * @return N-up後のプレビューイメージリスト
     */
     public ArrayList<PreviewItem> getmNewUpPreviewItemList() {
         // Filled on the worker thread in doInBackground; read it once onPostExecute has run.
         return mNewUpPreviewItemList;
     }

     /**
     * N-upの開始ページ
     *
     * @return N-upの開始ページ
     */
     public int getmCurrentStartPageNup() {
         // Stays -1 when layout 0 was used or before the task has run.
         return mCurrentStartPageNup;
     }

     /**
     * N-upのページ数
     *
     * @return N-upのページ数
     */
     public int getmCurrentPageNup() {
         // The requested page count, or -1 for layout 0 or before the task has run.
         return mCurrentPageNup;
     }    
}
