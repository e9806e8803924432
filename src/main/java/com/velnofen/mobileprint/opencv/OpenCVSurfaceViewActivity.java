/*
 * Shows one preview image of a print job through an OpenCV surface view. onCreate picks the page's
 * image path from the intent lists and rewrites certain file types as a temporary JPEG on a white
 * background. If the file exists, it shows a wait dialog and starts asynchronous OpenCV loading.
 * The loader callback hands the intent values to mSurfaceView and runs loadImage, which reads the
 * file into mSrc, passes it through the overridable imageProcessing into mProcessMat, and converts
 * that into the displayed bitmap. mSurfaceView is used without a null check, so it must be set
 * before the callback runs.
 */
package com.velnofen.mobileprint.opencv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.velnofen.mobileprint.FilePath;
import com.velnofen.mobileprint.FileType;
import com.velnofen.mobileprint.PreviewItem;
import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.InstallCallbackInterface;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class OpenCVSurfaceViewActivity extends Activity {
    static private final String TAG = "ActivityOpenCVSurfaceView";
    static private final String OPENCV_MANAGER_PACKAGE_NAME = "org.opencv.engine";

    /* 取り込み画像のカラーイメージ設定（オリジナル画像） */
    public static final int COLOR_SAME = 200;
    /**
     * Kept for callers that need the Activity, such as initAsync and Utility.lowMemoryError.
     */
    protected Activity mActivity;
    /* ファイルパス */
    protected String mFilePath = "";
    /* 補正時に使用する保持用Mat画像 */
    protected Mat mSrc = null;
    /* 画像処理用Mat画像 */
    protected Mat mProcessMat = null;
    /* SurfaceView */
    protected OpenCVSurfaceView mSurfaceView;
    /* 画面表示用画像のカラー設定 */
    protected int mColorType = 200;
    /* 最大ピクセルサイズ */
    protected int mMaxSize = 600;
    /**
     * Bitmap last handed to mSurfaceView by loadImage; onDestroy recycles it.
     */
    protected Bitmap mBitmap;
    /**
     * Set by lowMemoryError after an OutOfMemoryError while loading.
     */
    protected boolean mIsLowMemory = false;
    /**
     * Set only when loading returns SUCCESS; onRestart reloads the image only while this is true.
     */
    protected boolean mIsOpenCvLoaded = false;
    /**
     * Single dialog slot shared by showDialog and dismissDialog; showDialog will not replace it
     * while it is showing.
     */
    protected Dialog mDialog;
    /* モード */
    private String mMode;
    /**
     * Together with the lists below, these intent values are forwarded unchanged to the surface
     * view on successful loading.
     */
    private String mMode2;
    private ArrayList<PreviewItem> mOriginalPathList;
    private ArrayList<PreviewItem> mPreviewItemList;
    private ArrayList<PreviewItem> mNupPreviewItemList;
    /**
     * Chooses mNupPreviewItemList over mPreviewItemList when picking the page's path.
     */
    private boolean mIsNupPreview = false;
    /**
     * One-based page number, so the list index is mCurrentPage - 1; page 3 reads element 2.
     */
    private int mCurrentPage = 1;
    private int mPage;
    /**
     * Set when the loader asks to install the OpenCV Manager, so that onRestart relaunches this
     * activity.
     */
    private boolean mIsNotOpenCVManager = false;

    /**
     * Holder of dialog settings read by showDialog. By default it adds no buttons, is cancelable
     * and has a null title and message.
     */
    protected class DialogItem {
        /**
         * These button-type values select which builder buttons showDialog adds; any other value
         * adds none.
         */
        public static final int DIALOG_BUTTON_TYPE_NOTHING = 0;
        public static final int DIALOG_BUTTON_TYPE_POSITVE_ONLY = 1;
        public static final int DIALOG_BUTTON_TYPE_NEGATIVE_ONLY = 2;
        public static final int DIALOG_BUTTON_TYPE_POSITVE_AND_NEGATIVE = 3;

        private int mButtonType = 0;
        private boolean mCancelable = true;
        private String mTitle = null;
        private String mMsg = null;
        private String mPositiveBtnText = null;
        private String mNegativeBtnText = null;
        private OnClickListener mPositiveBtnClickListener = null;
        private OnClickListener mNegativeBtnClickListener = null;

        public DialogItem(int buttonType) {
            mButtonType = buttonType;
        }

        public void setCancelable(boolean cancelable) {
            mCancelable = cancelable;
        }

        public boolean isCancelable() {
            return mCancelable;
        }

        public void setButtonType(int buttonType) {
            mButtonType = buttonType;
        }

        public int getButtonType() {
            return mButtonType;
        }

        public void setMsg(String msg) {
            mMsg = msg;
        }

        public String getMsg() {
            return mMsg;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setPositiveBtn(String positiveBtnText, OnClickListener positiveBtnClickListener) {
            mPositiveBtnText = positiveBtnText;
            mPositiveBtnClickListener = positiveBtnClickListener;
        }

        public String getPositiveBtnText() {
            return mPositiveBtnText;
        }

        public OnClickListener getPositiveBtnClickListener() {
            return mPositiveBtnClickListener;
        }

        public void setNegativeBtn(String negativeBtnText, OnClickListener negativeBtnClickListener) {
            mNegativeBtnText = negativeBtnText;
            mNegativeBtnClickListener = negativeBtnClickListener;
        }

        public String getNegativeBtnText() {
            return mNegativeBtnText;
        }

        public OnClickListener getNegativeBtnClickListener() {
            return mNegativeBtnClickListener;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        /* 呼び出し画面からパラメータを含むインテントを取得する */
        Intent intent = getIntent();
        mMode = intent.getStringExtra("mode");
        mMode2 = intent.getStringExtra("mode2");
        mPage = intent.getIntExtra("page", 1);
        mOriginalPathList = intent.getParcelableArrayListExtra("originalPathList");
        mPreviewItemList = intent.getParcelableArrayListExtra("previewPathList");
        /* nUpプレビュー用 */
        mNupPreviewItemList = intent.getParcelableArrayListExtra("nUpPreviewPathList");
        mIsNupPreview = intent.getBooleanExtra("mIsNupPreview", false);
        // A missing extra keeps the field's default of 1.
        mCurrentPage = intent.getIntExtra("mCurrentPage", mCurrentPage);

        // The chosen list must hold at least mCurrentPage items, or get throws
        // IndexOutOfBoundsException.
        if (mIsNupPreview) {
            /* nUpプレビューの場合はnUpプレビュー用画像をセットする */
            mFilePath = mNupPreviewItemList.get(mCurrentPage - 1).getPath();
        } else {
            mFilePath = mPreviewItemList.get(mCurrentPage - 1).getPath();
        }
        // Only the file types whose codes are tested here are re-encoded; any other type is loaded
        // from its own path.
        int fileType = FileType.checkFileType(mFilePath);
        if (fileType == 4 || fileType == 8 || fileType == 6 || fileType == 5 || fileType == 9 || fileType == 7) {
            Bitmap src = null;
            Bitmap bmp = null;
            FileOutputStream fos = null;
            int inSampleSize = 1;
            /* jpegに変換 */
            try {
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inJustDecodeBounds = false;
                option.inSampleSize = inSampleSize;

                // Each failed attempt doubles inSampleSize, and each doubling halves both sides.
                // For example, 4000x3000 decoded at 2 gives 2000x1500. A null decode shows up as
                // an exception on src.getWidth() and ends the conversion.
                while (true) {
                    try {
                        src = BitmapFactory.decodeFile(mFilePath, option);
                        // A same-sized ARGB_8888 bitmap receives the decoded image; a null decode
                        // throws here and is handled by the catch below.
                        bmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        Paint mPen = new Paint();
                        mPen.setColor(Color.WHITE);
                        // The white fill goes first, so transparent pixels come out white in the
                        // JPEG, which stores no alpha.
                        canvas.drawRect(0, 0, src.getWidth(), src.getHeight(), mPen);
                        canvas.drawBitmap(src, 0, 0, null);
                        break;
                    } catch (OutOfMemoryError e) {
                        inSampleSize *= 2;
                        option.inSampleSize = inSampleSize;
                        continue;
                    } catch (Exception e) {
                        if (src == null) {
                            throw e;
                        }
                        inSampleSize *= 2;
                        option.inSampleSize = inSampleSize;
                        continue;
                    }
                }
                // mFilePath switches to the temporary path before the stream opens, so after a
                // failed write deleteTemporaryJpeg removes the partial file. A failure before this
                // line leaves mFilePath on the original image, which is then loaded unchanged.
                mFilePath = FilePath.PATH_TEMPORARY_FILE_TO_JPG;
                fos = new FileOutputStream(mFilePath);
                if (fos != null) {
                    // Quality 100 is the highest JPEG setting, which keeps compression loss lowest
                    // for the later image processing.
                    bmp.compress(CompressFormat.JPEG, 100, fos);
                    fos.close();
                }
            } catch (Exception e) {
                deleteTemporaryJpeg();
            } catch (OutOfMemoryError e) {
                deleteTemporaryJpeg();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Both bitmaps are recycled whether or not the write worked, since later loading
                // reads the file on disk.
                Utility.recycleBitmap(src);
                Utility.recycleBitmap(bmp);
            }
        }
        // If the temporary JPEG was deleted after a failed write, this check fails, and the
        // activity shows a message and finishes.
        File file = new File(mFilePath);
        if (file.exists()) {
            // load OpenCV engine and init OpenCV library
            initOpenCVLibrary();
        } else {
            Toast.makeText(this, getText(R.string.file_not_find), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * The equality test means only the shared temporary JPEG is ever deleted, never the source
     * image.
     */
    private void deleteTemporaryJpeg() {
        if (FilePath.PATH_TEMPORARY_FILE_TO_JPG.equals(mFilePath)) {
            new File(mFilePath).delete();
        }
    }

    /**
     * ライブラリを初期化し、ファイルパスに存在する画像を読み込む
     */
    private void initOpenCVLibrary() {
        // The wait dialog has no buttons and cannot be cancelled; only the loader callback closes
        // it.
        OpenCVSurfaceViewActivity.DialogItem dialogItem = new OpenCVSurfaceViewActivity.DialogItem(
                OpenCVSurfaceViewActivity.DialogItem.DIALOG_BUTTON_TYPE_NOTHING);
        dialogItem.setMsg(getText(R.string.load_wait_message).toString());
        dialogItem.setCancelable(false);
        showDialog(this, dialogItem);
        // load OpenCV engine and init OpenCV library
        OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, mActivity, mLoaderCallback);
    }

    /**
     * Receives the result of initAsync.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    mIsOpenCvLoaded = true;
                    // Order matters: the surface view gets the intent values first, then the
                    // bitmap is loaded, and only then is its matrix set up and the view redrawn.
                    mSurfaceView.setIntentValue(mMode, mMode2, mPage, mOriginalPathList, mPreviewItemList,
                            mNupPreviewItemList, mIsNupPreview, mCurrentPage);
                    loadImage(mColorType, mMaxSize);
                    mSurfaceView.initMatrix();
                    mSurfaceView.updateView();
                    /* PictureEditSurfaceViewの場合、ポイントを初期化 */
                    if (mSurfaceView instanceof PictureEditSurfaceView) {
                        ((PictureEditSurfaceView) mSurfaceView).resetPoints();
                    }
                }
                    break;
                // Other statuses get BaseLoaderCallback's default handling.
                default:
                    super.onManagerConnected(status);
                    break;
            }
            // The wait dialog closes whatever the status.
            dismissDialog();
        }

        @Override
        public void onPackageInstall(final int operation, InstallCallbackInterface callback) {
            // The flag is set before delegating, so onRestart knows to relaunch once the user
            // returns from the install flow.
            mIsNotOpenCVManager = true;
            dismissDialog();
            super.onPackageInstall(operation, callback);
        }
    };

    /**
     * 画像をロードして表示する
     **/
    protected void loadImage() {
        // Defaults to no color conversion and a size of 600.
        loadImage(COLOR_SAME, 600);
    }

    /**
     * 画像をロードして表示する
     *
     * @param colorType
     **/
    protected void loadImage(int colorType) {
        loadImage(colorType, 600);
    }

    /**
     * 画像をロードして表示する
     *
     * @param colorType
     * @param size
     **/
    protected void loadImage(int colorType, int size) {
        // The steps must run in this order: setSrcMat fills mSrc, imageProcessing derives
        // mProcessMat from it, and only then is the bitmap built. An OutOfMemoryError in any step
        // is caught here, and the bitmap already on the view stays.
        try {
            Log.d(TAG, "loadImage()");
            setSrcMat(size);
            imageProcessing();
            // If mProcessMat is null, the view keeps its current bitmap.
            if (mProcessMat != null) {
                mBitmap = loadImageConvertBitmap(mProcessMat, colorType);
                mSurfaceView.setBitmap(mBitmap);
            }
        } catch (OutOfMemoryError e) {
            lowMemoryError();
        }
    }

    /**
     * 画像加工処理 派生クラスでオーバーライドして使用すること
     **/
    protected void imageProcessing() {
        // The base version shares the same Mat object, so a change made through mProcessMat also
        // changes mSrc.
        mProcessMat = mSrc;
    }

    /**
     * 画像をロードする
     *
     * @param size
     * @throws OutOfMemoryError
     **/
    protected void setSrcMat(int size) throws OutOfMemoryError {
        // size comes from the loadImage caller, which is mMaxSize (600) on the loader path.
        mSrc = mSurfaceView.loadPicture(mFilePath, size);
    }

    protected Bitmap loadImageConvertBitmap(Mat src) throws OutOfMemoryError {
        Bitmap bm;
        // RGB_565 uses 2 bytes per pixel, so a 600x400 image takes 480,000 bytes against 960,000
        // for ARGB_8888.
        bm = Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(src, bm);
        return bm;
    }

    protected Bitmap loadImageConvertBitmap(Mat src, int colorType) throws OutOfMemoryError {
        // COLOR_SAME (200) means a plain copy; any other value is passed to cvtColor as a
        // conversion code.
        if (colorType == COLOR_SAME) {
            return loadImageConvertBitmap(src);
        } else {
            return OpenCVUtility.convertMatToBitmap(src, colorType);
        }
    }

    protected void lowMemoryError() {
        // The flag is set before the shared low-memory handling runs.
        mIsLowMemory = true;
        Utility.lowMemoryError(mActivity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The displayed bitmap is freed, and the OpenCV Manager background process is stopped
        // along with the dialog.
        Utility.recycleBitmap(mBitmap);
        closeOpenCVManager();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart()");
        super.onRestart();
        // The activity is relaunched with the same intent, so the same page loads again now that
        // the manager can be installed.
        if (mIsNotOpenCVManager) {
            /* OpenCV Managerのインストールに遷移した場合、アクティビティを再起動 */
            startActivity(getIntent());
            closeOpenCVManager();
            finish();
        } else if (mIsOpenCvLoaded) {
            // In the other case the image is reloaded on restart once OpenCV has loaded.
            loadImage(mColorType, mMaxSize);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d(TAG, "onSaveInstanceState");
        // The saved path may be the temporary JPEG path that onCreate set.
        savedInstanceState.putString("filePath", mFilePath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState");
        // 画像パス復元
        mFilePath = savedInstanceState.getString("filePath");
    }

    protected void closeOpenCVManager() {
        // killBackgroundProcesses affects the OpenCV Manager only while it is in the background.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        manager.killBackgroundProcesses(OPENCV_MANAGER_PACKAGE_NAME);
        dismissDialog();
    }

    protected boolean showDialog(Activity activity, DialogItem item) {
        boolean ret = false;
        // ダイアログがSHOW状態の場合は処理しない
        if (mDialog != null && mDialog.isShowing()) {
            // Returns false without building anything, so callers can tell that no new dialog
            // appeared.
            return ret;
        }
        Builder builder = new Builder(activity);
        builder.setTitle(item.getTitle());
        builder.setMessage(item.getMsg());
        builder.setCancelable(item.isCancelable());
        // Each button type adds the matching buttons with the item's texts and listeners; type 0
        // and unknown values add none.
        switch (item.getButtonType()) {
            case DialogItem.DIALOG_BUTTON_TYPE_POSITVE_ONLY:
                builder.setPositiveButton(item.getPositiveBtnText(), item.getPositiveBtnClickListener());
                break;
            case DialogItem.DIALOG_BUTTON_TYPE_NEGATIVE_ONLY:
                builder.setNegativeButton(item.getNegativeBtnText(), item.getNegativeBtnClickListener());
                break;
            case DialogItem.DIALOG_BUTTON_TYPE_POSITVE_AND_NEGATIVE:
                builder.setPositiveButton(item.getPositiveBtnText(), item.getPositiveBtnClickListener());
                builder.setNegativeButton(item.getNegativeBtnText(), item.getNegativeBtnClickListener());
                break;
            default:
                break;
        }
        // mDialog is replaced only here, after the showing check has passed.
        mDialog = builder.create();
        mDialog.show();
        ret = true;
        return ret;
    }

    protected void dismissDialog() {
        // The reference stays after dismiss; since isShowing is then false, the next showDialog
        // builds a fresh dialog.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
