package com.velnofen.mobileprint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import com.velnofen.mobileprint.opencv.PictureEditActivity;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Page preview screen with parallel portrait and landscape widget sets that share one state.
 * Camera captures are appended as extra pages.
 */
public class PreviewActivity extends CommonActivity implements View.OnClickListener, View.OnTouchListener,
        CustomListener.OnTaskInformListener, TextWatcher, CustomListener.OnPreviewImageMatrixChangeListener,
        CustomListener.OnPreviewFlingListener, CustomListener.OnPreviewModeChangeListener {
    private Bitmap mBitmap;
    private int mPreviewMode;
    /**
     * One-based index of the shown page, from 1 to mMaxPage.
     */
    private int mCurrentPage;

    // プレビュー画像のパス
	private ArrayList<PreviewItem> mOriginalPathList;
    /**
     * Working copies of the pages, kept parallel to mOriginalPathList with the same file ids.
     */
    private ArrayList<PreviewItem> mPreviewItemList;
    private Uri mImageUri;
    private boolean mIsVerticalEditMode;
    private boolean mIsHorizontailEditMode;

    private boolean mIsNupPreview;
    /**
     * Page count. It is raised and lowered together with mEndScope.
     */
    private int mMaxPage;
    private int mEndScope;

	private int mCopyNum;
	private Spinner mHorizontalPaperSizeSpinner;
    private Spinner mVerticalPaperSizeSpinner;
	private int mPaperSize;
	private Spinner mHorizontalDuplexSpinner;
    private Spinner mVerticalDuplexSpinner;
	private Spinner mHorizontalColorSpinner;
    private Spinner mVerticalColorSpinner;

	private ImageButton mVerticalRightBtn;
	private ImageButton mVerticalLeftBtn;
	private ImageButton mVerticalCopyNumIncrementBtn;
	private ImageButton mVerticalCopyNumDecrementBtn;
	private ImageButton mVerticalCameraBtn;
	private TextView mVerticalCurrentPageText;
	private TextView mVerticalCurrentModeText;
	private TextView mVerticalMaxPageText;
	private EditText mVerticalCopyNumEditText;
	private ImageButton mVerticalLandscapePreviewBtn;
	private ImageButton mVerticalAjustBtn;
	private ImageButton mVerticalPrinterInfoBtn;
	private Button mVerticalOtherSettingBtn;
	private Button mVerticalPrintoutBtn;
	private ImageButton mHorizontalLeftBtn;
	private ImageButton mHorizontalRightBtn;

	private ImageButton mHorizontalCameraBtn;
	private ImageButton mHorizontalVerticalPreviewBtn;
	private ImageButton mHorizontalAjustBtn;
	private ImageButton mHorizontalPrinterInfoBtn;
	private Button mHorizontalOtherSettingBtn;
	private EditText mHorizontalCopyNumEditText;
	private ImageButton mHorizontalCopyNumIncrementBtn;
	private ImageButton mHorizontalCopyNumDecrementBtn;
	private TextView mHorizontalCurrentPageText;
	private TextView mHorizontalCurrentModeText;
	private TextView mHorizontalMaxPageText;
	private Button mHorizontalPrintoutBtn;
    private String mMode;

    private String mPrinterInfoParent;
    private String mMode2;
    private boolean mIsDummyCreate;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Log.d("PreviewActivity", "onActivityResult");
            // 201 is the camera capture started from either camera button with mImageUri as the
            // output. Both counters are raised before any file work so the path index at 144 and
            // 174 matches the new page number.
            if (resultCode == Activity.RESULT_OK && requestCode == 201) {
                // プレビュー画像の枚数を1枚増やす
                mMaxPage++;
                mEndScope++;

                // The camera buttons disappear once the preview holds 10 pages, so no more than 10
                // captures can be appended.
                if (mMaxPage >= 10) {
                    mVerticalCameraBtn.setVisibility(View.GONE);
                    mHorizontalCameraBtn.setVisibility(View.GONE);
                }

                try {
                    String currentPictureFilePath = null;
                    if(null != mImageUri){

                        // Turns the MediaStore content URI into a file path through the DATA
                        // column. If the query returns no cursor, the URI's own path is used
                        // instead.
                        Cursor c = getContentResolver().query(mImageUri, null, null, null, null);

                        if(c != null){
                            c.moveToFirst();
                            currentPictureFilePath = c.getString(c.getColumnIndex(Media.DATA));

                        }else{
                            currentPictureFilePath = mImageUri.getPath();
                        }

                    }
                    ExifInterface currentPictureExif = new ExifInterface(currentPictureFilePath);
                    currentPictureExif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
                    currentPictureExif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);
                    // getRotateDegree rewrites the EXIF orientation tag of this file to "0"
                    // whenever it reports a rotation, so it must be read here, once, before
                    // anything else looks at the tag. Only 90 degrees is turned into pixels below;
                    // 180 and 270 go through the plain copy.
                    int currentPictureDegree = this.getRotateDegree(currentPictureFilePath);

                    Matrix mat = null;
                    boolean isSave = false;
                    if (currentPictureDegree == 90) {
                        isSave = true;
                        mat = new Matrix();
                        mat.postRotate(currentPictureDegree);
                    }

                    Bitmap currentBitmap;
                    String currentPictureFilePathTemp = "";
                    if (isSave && mat != null) {
                        try {
                            currentBitmap =  BitmapFactory.decodeFile(currentPictureFilePath);
                            // The matrix rotation swaps the dimensions. For example, a 4000x3000
                            // capture becomes 3000x4000, with filtering on.
                            currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), mat, true);

                            FileOutputStream fos = null;
                            // mMaxPage has already been raised, so the new page gets its own
                            // camera file index. For example, with 3 pages the rotated or copied
                            // image is written under index 4.
                            currentPictureFilePathTemp = FilePath.getFilePathOfCamera(mMaxPage);
                            try {
                                fos = new FileOutputStream(currentPictureFilePathTemp);
                                currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                            } catch (Exception e) {
                                e.printStackTrace();

                            } finally {
                                try {
                                    // The rotated bitmap is recycled in the finally block whether
                                    // or not compress succeeded, and before the stream is closed.
                                    Utility.recycleBitmap(currentBitmap);
                                    if (fos != null) {
                                        fos.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            mMaxPage--;
                            mEndScope--;

                            Message.customToast(mActivity, getText(R.string.error_outofmemory_picture_not_show).toString());

                            return;
                        }
                    } else {
                        // ファイルコピー
                        File iFile = new File(currentPictureFilePath);
                        // When the image is not rotated, the file is copied byte for byte through
                        // FileChannel.transferTo, and the EXIF data is kept.
                        currentPictureFilePathTemp = FilePath.getFilePathOfCamera(mMaxPage);
                        File oFile = new File(currentPictureFilePathTemp);
                        try {
                            FileChannel iChannel = new FileInputStream(iFile).getChannel();
                            FileChannel oChannel = new FileOutputStream(oFile).getChannel();
                            iChannel.transferTo(0, iChannel.size(), oChannel);

                            iChannel.close();
                            oChannel.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // The new page takes the last original entry's id plus one, and both lists get
                    // the same id so an original and its preview copy stay paired. This needs
                    // mOriginalPathList to hold at least one entry.
                    int lastId = mOriginalPathList.get(mOriginalPathList.size() - 1).getFileId();
                    mOriginalPathList.add(new PreviewItem(currentPictureFilePath, lastId + 1));
                    mPreviewItemList.add(new PreviewItem(currentPictureFilePathTemp, lastId + 1));


                    // プレビュー画像の枚数を1枚増やしたのでマックスページ数も1増やす
                    mVerticalMaxPageText.setText(String.valueOf(mMaxPage));
                    mHorizontalMaxPageText.setText(String.valueOf(mMaxPage));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 202) {
                // 202 returns from printer selection and is handled whatever the result code.
                // SELECT_PRINTER_TEMP of -1 means nothing was picked. Only non-manual entries have
                // their device name looked up and their address checked.
                if (mPrinterPref.getInt("SELECT_PRINTER_TEMP", -1) != -1) {
                    String target = mPrinterPref.getString("Printer" + mPrinterPref.getInt("SELECT_PRINTER_TEMP", -1), "");
                    if (getConfigPref(target).getBoolean("MANUAL", false) == false) {
                        mPrinterName = getConfigPref(target).getString("DEVICE NAME", "");
                        if (!"".equals(mPrinterName)) {
                            initMFPIPAddressCheck(mPrinterName);
                        }
                    }
                }
                SharedPreferences.Editor e = mPrinterPref.edit();
                // The temporary choice is committed as the active printer even when it is -1.
                e.putInt("SELECT_PRINTER", mPrinterPref.getInt("SELECT_PRINTER_TEMP", -1));
                e.commit();
                updatePrinterView();
            } else if (resultCode == Activity.RESULT_OK && requestCode == 203) {
                // Under RESULT_OK the settings screen is expected to return extras holding
                // "reload" and "arrayItemNum".
                boolean isReload = data.getExtras().getBoolean("reload");
                if (isReload) {
                    int arrayItemNum = data.getExtras().getInt("arrayItemNum");
                    // The current matrix is cleared before the N-up layout is rebuilt from the
                    // returned item number.
                    clearMatrix();
                    startNup(arrayItemNum, true);
                }
            }

            // ダイアログを閉じる
            if (requestCode != 203) {
                dismissProgress();
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Returns 0, 90, 180 or 270 from the EXIF orientation tag, and -1 when the file can't be
     * opened. A nonzero result also writes orientation "0" back to the file, so a second call on
     * the same file returns 0.
     */
    private int getRotateDegree(String filePath) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degree = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degree = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degree = 270;
            }

            if (degree != 0) {
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "0");
                exifInterface.saveAttributes();
            }

        } catch (IOException e) {
            degree = -1;
            e.printStackTrace();
        }
        return degree;
    }

    @Override
    public void onClick(View v) {
        try {
            if (mVerticalLeftBtn != null && v.equals(mVerticalLeftBtn)) {
                // Paging is blocked only when the mode is "pdf" and mIsDummyCreate is set.
                if (!"pdf".equals(mMode) || !mIsDummyCreate) {
                    // Pages run from 1 to mMaxPage. The page text is rewritten even when the page
                    // doesn't change.
                    if (mCurrentPage > 1) {
                        mCurrentPage--;
                        pageChange();
                        showPageChangeToast(getString(R.string.toast_page_change, mCurrentPage));
                    }
                    mVerticalCurrentPageText.setText(String.valueOf(mCurrentPage));
                }

            } else if (mVerticalRightBtn != null && v.equals(mVerticalRightBtn)) {
                if (!"pdf".equals(mMode) || !mIsDummyCreate) {
                    if (mMaxPage > mCurrentPage) {
                        mCurrentPage++;
                        pageChange();
                        showPageChangeToast(getString(R.string.toast_page_change, mCurrentPage));
                    }
                    mVerticalCurrentPageText.setText(String.valueOf(mCurrentPage));
                }

            } else if (mHorizontalLeftBtn != null && v.equals(mHorizontalLeftBtn)) {
                if (!"pdf".equals(mMode) || !mIsDummyCreate) {
                    if (mCurrentPage > 1) {
                        mCurrentPage--;
                        pageChange();
                        showPageChangeToast(getString(R.string.toast_page_change, mCurrentPage));
                    }
                    mHorizontalCurrentPageText.setText(String.valueOf(mCurrentPage));
                }

            } else if (mHorizontalRightBtn != null && v.equals(mHorizontalRightBtn)) {
                if (!"pdf".equals(mMode) || !mIsDummyCreate) {
                    if (mMaxPage > mCurrentPage) {
                        mCurrentPage++;
                        pageChange();
                        showPageChangeToast(getString(R.string.toast_page_change, mCurrentPage));
                    }
                    mHorizontalCurrentPageText.setText(String.valueOf(mCurrentPage));
                }

            } else if (mVerticalLandscapePreviewBtn != null && v.equals(mVerticalLandscapePreviewBtn)) {
                // mMode2 is recorded before the N-up check, so it is set even when startNup
                // returns early.
                mMode2 = "landscape";

                if (mIsNupPreview) {
                    // -1 means no saved layout, and the plain landscape view is shown instead.
                    int arrayItemNum = mPref.getInt("layout_array", -1);
                    if (arrayItemNum != -1) {
                        startNup(arrayItemNum, false);
                        return;
                    }
                }

                // Flipper child 1 is the landscape layout and child 0 is the portrait one.
                viewFlipperChange(1);
                setTextChangedListener(mPreviewMode);

                findViewHorizontal();

                mHorizontalPaperSizeSpinner.setSelection(PaperSize.getSpinnerId(mPaperSize));

                // DUPLXスピナーの設定を反映
                if (mPref.getString("duplex", "").equals("no_duplex")) {
                    mHorizontalDuplexSpinner.setSelection(0);
                }
                if (mPref.getString("duplex", "").equals("longedge")) {
                    mHorizontalDuplexSpinner.setSelection(1);
                }
                if (mPref.getString("duplex", "").equals("shortedge")) {
                    mHorizontalDuplexSpinner.setSelection(2);
                }

                // COLORスピナーの設定を反映
                if (mPref.getString("color", "").equals("set_color")) {
                    mHorizontalColorSpinner.setSelection(0);
                }
                if (mPref.getString("color", "").equals("set_mono")) {
                    mHorizontalColorSpinner.setSelection(1);
                }

                // プリンタ情報を反映
                if (mPrinterPref.getString("Printer" + mPrinterPref.getInt("SELECT_PRINTER", 0), "").equals("")) {
                    mHorizontalPrinterNameText.setText(getResources().getText(R.string.preview2_no_ip).toString());
                } else {
                    mHorizontalPrinterNameText.setText(mPrinterPref.getString("Printer" + mPrinterPref.getInt("SELECT_PRINTER", 0), ""));
                }

                // コピー枚数をセット
                mVerticalCopyNumEditText.setText(String.valueOf(mCopyNum));
                mHorizontalCopyNumEditText.setText(String.valueOf(mCopyNum));

                mHorizontalCurrentPageText.setText(String.valueOf(mCurrentPage));
                if(mIsHorizontailEditMode) {
                    mHorizontalCurrentModeText.setText(getResources().getText(R.string.mode_edit).toString());
                }else {
                    mHorizontalCurrentModeText.setText(getResources().getText(R.string.mode_view).toString());
                }

                if(mIsVerticalEditMode) {
                    mVerticalCurrentModeText.setText(getResources().getText(R.string.mode_edit).toString());
                }else {
                    mVerticalCurrentModeText.setText(getResources().getText(R.string.mode_view).toString());
                }

            } else if (mHorizontalVerticalPreviewBtn != null && v.equals(mHorizontalVerticalPreviewBtn)) {
                mMode2 = "portrait";

                if (mIsNupPreview) {
                    int arrayItemNum = mPref.getInt("layout_array", -1);
                    if (arrayItemNum != -1) {
                        startNup(arrayItemNum, false);
                        return;
                    }
                }

                viewFlipperChange(0);
                setTextChangedListener(mPreviewMode);

                findViewVertical();

                mVerticalPaperSizeSpinner.setSelection(PaperSize.getSpinnerId(mPaperSize));

                // DUPLXスピナーの設定を反映
                if (mPref.getString("duplex", "").equals("no_duplex")) {
                    mVerticalDuplexSpinner.setSelection(0);
                }
                if (mPref.getString("duplex", "").equals("longedge")) {
                    mVerticalDuplexSpinner.setSelection(1);
                }
                if (mPref.getString("duplex", "").equals("shortedge")) {
                    mVerticalDuplexSpinner.setSelection(2);
                }

                // COLORスピナーの設定を反映
                if (mPref.getString("color", "").equals("set_color")) {
                    mVerticalColorSpinner.setSelection(0);
                }
                if (mPref.getString("color", "").equals("set_mono")) {
                    mVerticalColorSpinner.setSelection(1);
                }

                if(mPrinterPref.getString("Printer"+mPrinterPref.getInt("SELECT_PRINTER", 0), "").equals("")){
                    mVerticalPrinterNameText.setText(getResources().getText(R.string.preview1_no_ip).toString());
                }else{
                    mVerticalPrinterNameText.setText(mPrinterPref.getString("Printer"+mPrinterPref.getInt("SELECT_PRINTER", 0), ""));
                }

                // コピー枚数をセット
                mVerticalCopyNumEditText.setText(String.valueOf(mCopyNum));
                mHorizontalCopyNumEditText.setText(String.valueOf(mCopyNum));

                mVerticalCurrentPageText.setText(String.valueOf(mCurrentPage));
                if(mIsVerticalEditMode) {
                    mVerticalCurrentModeText.setText(getResources().getText(R.string.mode_edit).toString());
                }else {
                    mVerticalCurrentModeText.setText(getResources().getText(R.string.mode_view).toString());
                }
                if(mIsHorizontailEditMode) {
                    mHorizontalCurrentModeText.setText(getResources().getText(R.string.mode_edit).toString());
                }else {
                    mHorizontalCurrentModeText.setText(getResources().getText(R.string.mode_view).toString());
                }
            } else if (mVerticalCameraBtn != null && v.equals(mVerticalCameraBtn)) {
                // カメラ画像の保存先
                ContentValues values = new ContentValues();
                values.put(Media.MIME_TYPE, "image/jpeg");
                // Inserting an empty JPEG entry gives the camera a MediaStore URI to write into.
                // The 201 result branch reads it back from mImageUri.
                mImageUri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);

                // カメラ起動
                Intent intent = new Intent();
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                this.startActivityForResult(intent, 201);

            } else if (mHorizontalCameraBtn != null && v.equals(mHorizontalCameraBtn)) {
                // カメラ画像の保存先
                ContentValues values = new ContentValues();
                values.put(Media.MIME_TYPE, "image/jpeg");
                mImageUri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);

                // カメラ起動
                Intent intent = new Intent();
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                this.startActivityForResult(intent, 201);

            } else if (mHorizontalPrintoutBtn != null && v.equals(mHorizontalPrintoutBtn)) {
                mPrinterInfoParent = "PrintOut";
                checkPrinterWithSNMP(1, null);

            } else if (mVerticalPrintoutBtn != null && v.equals(mVerticalPrintoutBtn)) {
                mPrinterInfoParent = "PrintOut";
                checkPrinterWithSNMP(1, null);

            } else if (mVerticalCopyNumIncrementBtn != null && v.equals(mVerticalCopyNumIncrementBtn)) {
                Log.i("PreviewActivity", "up");
                // The copy count is kept between 1 and 999 by both pairs of buttons.
                if (mCopyNum < 999) {
                    mCopyNum++;
                }
                mVerticalCopyNumEditText.setText(String.valueOf(mCopyNum));

            } else if (mVerticalCopyNumDecrementBtn != null && v.equals(mVerticalCopyNumDecrementBtn)) {
                Log.i("PreviewActivity", "down");
                if (mCopyNum > 1) {
                    mCopyNum--;
                }
                mVerticalCopyNumEditText.setText(String.valueOf(mCopyNum));

            } else if (mHorizontalCopyNumIncrementBtn != null && v.equals(mHorizontalCopyNumIncrementBtn)) {
                Log.i("PreviewActivity", "up");
                if (mCopyNum < 999) {
                    mCopyNum++;
                }
                mHorizontalCopyNumEditText.setText(String.valueOf(mCopyNum));

            } else if (mHorizontalCopyNumDecrementBtn != null && v.equals(mHorizontalCopyNumDecrementBtn)) {
                Log.i("PreviewActivity", "down");
                if (mCopyNum > 1) {
                    mCopyNum--;
                }
                mHorizontalCopyNumEditText.setText(String.valueOf(mCopyNum));

            } else if (mVerticalAjustBtn != null && v.equals(mVerticalAjustBtn)) {
                this.setIntent(PictureEditActivity.class);

            } else if (mHorizontalAjustBtn != null && v.equals(mHorizontalAjustBtn)) {
                this.setIntent(PictureEditActivity.class);

            } else if (mVerticalPrinterInfoBtn != null && v.equals(mVerticalPrinterInfoBtn)) {
                mPrinterInfoParent = "PrinterInfoActivity";
                checkPrinterWithSNMP(1, null);

            } else if (mHorizontalPrinterInfoBtn != null && v.equals(mHorizontalPrinterInfoBtn)) {
                mPrinterInfoParent = "PrinterInfoActivity";
                checkPrinterWithSNMP(1, null);

            } else if ((mVerticalOtherSettingBtn != null && mVerticalOtherSettingBtn.equals(v))
                || (mHorizontalOtherSettingBtn != null && mHorizontalOtherSettingBtn.equals(v))) {
                // The 203 result can ask for an N-up reload in onActivityResult.
                setIntentResult(PrinterAdvancedSettingActivity.class, 203);

            } else if ((mVerticalPrinterNameText != null && v.equals(mVerticalPrinterNameText))
                || (mHorizontalPrinterNameText != null && v.equals(mHorizontalPrinterNameText))) {
                Intent i = new Intent(getApplicationContext(), PrinterSettingActivity.class);
                startActivityForResult(i, 202);
            }

        } catch (OutOfMemoryError e) {
            Utility.recycleBitmap(mBitmap);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Message.errorOutOfMemoryToast(mActivity);
                }
            });
            finish();
        }

    }

}
