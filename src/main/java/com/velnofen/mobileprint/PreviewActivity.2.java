package com.velnofen.mobileprint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;

public class PreviewActivity extends CommonActivity implements
        View.OnClickListener, View.OnTouchListener, CustomListener.OnTaskInformListener, TextWatcher,
        CustomListener.OnPreviewImageMatrixChangeListener, CustomListener.OnPreviewFlingListener,
        CustomListener.OnPreviewModeChangeListener {

    private TextView mVerticalCurrentPageText, mHorizontalCurrentPageText;
    private TextView mVerticalMaxPageText, mHorizontalMaxPageText, mPdfNotPreviewTextViewVertivcal, mPdfNotPreviewTextViewHorizontal;
    private TextView mVerticalCurrentModeText, mHorizontalCurrentModeText;
    private EditText mVerticalCopyNumEditText, mHorizontalCopyNumEditText;
    private ImageButton mVerticalLeftBtn, mVerticalRightBtn, mHorizontalLeftBtn, mHorizontalRightBtn;
    private ImageButton mVerticalLandscapePreviewBtn, mHorizontalVerticalPreviewBtn;
    private ImageButton mVerticalCameraBtn, mHorizontalCameraBtn;
    private ImageButton mVerticalCopyNumIncrementBtn, mVerticalCopyNumDecrementBtn;
    private ImageButton mHorizontalCopyNumIncrementBtn, mHorizontalCopyNumDecrementBtn;
    private ImageButton mVerticalAjustBtn, mHorizontalAjustBtn, mVerticalPrinterInfoBtn, mHorizontalPrinterInfoBtn;
    private ViewVertical mVerticalPreview;
    private ViewHorizontal mHorizontalPreviewView;
    private Spinner mVerticalColorSpinner, mVerticalPaperSizeSpinner,mVerticalDuplexSpinner;
    private Spinner mHorizontalColorSpinner, mHorizontalPaperSizeSpinner,mHorizontalDuplexSpinner;
    private Button mVerticalPrintoutBtn, mHorizontalPrintoutBtn, mVerticalOtherSettingBtn, mHorizontalOtherSettingBtn;

    private ArrayAdapter<CharSequence> mVerticalPaperSizeAdapter;
    private ArrayAdapter<CharSequence> mVerticalDuplexAdapter;
    private ArrayAdapter<CharSequence> mVerticalColorAdapter;
    private ArrayAdapter<CharSequence> mHorizontalPaperSizeAdapter;
    private ArrayAdapter<CharSequence> mHorizontalDuplexAdapter;
    private ArrayAdapter<CharSequence> mHorizontalColorAdapter;
    // Tasks
    private WebFileCreateTask mWebCreateTask;
    private MultiFileCreateTask mMultiFileCreateTask;

    private ArrayList<PreviewItem> mPreviewItemList;
    private ArrayList<PreviewItem> mNupPreviewItemList;
    private ArrayList<PreviewItem> mOriginalPathList;
    private Bitmap mBitmap;
    private int mPaperSize;
    private int mMaxPage;

    private float mVerticalImgWidthSize;
    private float mVerticalImgHeightSize;
    private float mHorizontalImgWidthSize;
    private float mHorizontalImgHeightSize;

    private int mCurrentPageNup;

    private int mCurrentStartPageNup;

    private int mCurrentPage;

    private boolean mIsEventBlock;
    private boolean mIsVerticalEditMode     = false;
    private boolean mIsHorizontailEditMode  = false;

    private boolean mIsNupPreview = false;
    private boolean mIsDummyCreate = false;

    private float mRatio;

    private int mEndScope;

    private String mMode;
    private String mMode2;

    private int mCopyNum;
    private LinearLayout mPreviewMainLayoutVertivcal, mPreviewMainLayoutHorizontal;
    private boolean mIsShowedPdfImageCanNotEditDialog;

    ////////////////////////////////////
    // + Method
    ////////////////////////////////////

    public void onWindowFocusChanged (boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){

            //--------------------------------
            //コンテンツ表示領域の上端位置の取得(未保存の場合のみ)
            //--------------------------------
            int statusBarHeight = mPref.getInt("contentViewTop Size", 0);
            // A stored 0 means the content top has not been measured yet. It is then measured once
            // and cached, so a measured top of 0 is measured again on every focus gain.
            if (statusBarHeight == 0) {
                Rect rect = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rect);
                statusBarHeight = window.findViewById(
                            Window.ID_ANDROID_CONTENT).getTop();
                SharedPreferences.Editor  e   = mPref.edit();
                e.putInt("contentViewTop Size", statusBarHeight);
                e.commit();
            }

            // ライセンス未同意の場合はダイアログを表示
            if(!mPref.getBoolean("agreedToLicense", false)){
                showDialog(123);
                return;
            }
            mIsEventBlock = false;

            // PDF mode starts no bitmap task here.
            if(!mMode.equals("pdf")){
                //--------------------------------
                //ビットマップ画像作成処理
                //--------------------------------
                int fileType = -1;
                //1ファイルのときのみタイプを格納
                if(mPreviewItemList.size() == 1){
                    fileType = FileType.checkFileType(mPreviewItemList.get(0).getPath());
                }
                // Same condition initDataSetting uses to set mIsDummyCreate: multi mode, or a
                // single file whose checked type is 10.
                if (mMode.equals("multi") || (fileType != -1 && fileType == 10)) {
                    // タスク未生成の場合のみ実行
                    if (mMultiFileCreateTask == null) {
                        mPref = getSharedPreferences("pref", Context.MODE_PRIVATE);
                        mPrinterPref = getSharedPreferences("prefPrinterKey", Context.MODE_PRIVATE);
                        startMultiFileCreateTask(-1);
                    }
                }
            }
        }
    }

    /**
     * Reads pages, N-up state, modes and the paper ratio from the intent and the saved state.
     * Several extras are reset after reading so they act only once.
     */
    private void checkIntent(Bundle savedInstanceState){
        Intent  intent = getIntent();
        if (intent.getStringExtra("result") != null) {
            if (intent.getStringExtra("result").equals("error")) {
                Message.customToast(mActivity, (String) getResources().getText(R.string.error_back_top));
                // finish() does not end this method, so the lists and modes below are still filled
                // before the activity closes.
                finish();
            }
        }

        mOriginalPathList = getOriginalPathList(intent,savedInstanceState);
        mPreviewItemList = getPreviewPathList(intent,savedInstanceState);

        // プレビューパスが無い場合オリジナルパスを設定
        if(mPreviewItemList.size() <= 0){
            mPreviewItemList.clear();
            mPreviewItemList = clonePreviewItemList(mOriginalPathList);
        }
        mNupPreviewItemList = getNupPreviewPathList(intent);
        if(mNupPreviewItemList.size()>0){
            mIsNupPreview = true;
            // -1 stands for a page value that was not passed.
            mCurrentStartPageNup = intent.getIntExtra("mCurrentStartPageNup", -1);
            mCurrentPageNup      = intent.getIntExtra("mCurrentPageNup", -1);

        }
        // Paging runs over the N-up list when one was passed, else over the preview list.
        // mEndScope starts at the last page, so the whole range is selected.
        if(mIsNupPreview){
            mMaxPage    = mNupPreviewItemList.size();
            mEndScope   = mMaxPage;
        }else{
            mMaxPage    = mPreviewItemList.size();
            mEndScope   = mMaxPage;
        }
        if (intent.getIntExtra("mCurrentPage", -1) != -1) {
            mCurrentPage = intent.getIntExtra("mCurrentPage", 1);
            // The page extra is consumed. Resetting it to 1 means a later call with the same
            // intent opens page 1, not the requested page.
            intent.putExtra("mCurrentPage", 1);
        }

        // Without a mode extra the previous mMode is kept. onWindowFocusChanged and
        // initDataSetting call equals on it, so it must be non-null by then.
        if(intent.getStringExtra("mode") != null){
            mMode = intent.getStringExtra("mode");
        }

        mPaperSize = mPref.getInt("Paper Size", 4);
        // mRatio scales every preview size below. Paper size index 4 is used when none is saved.
        mRatio = (float) PaperSize.getPaperRatio(mPaperSize);

        if(intent.getStringExtra("mode2") != null){
            mMode2 = intent.getStringExtra("mode2");
            // Clearing the extra makes it one-shot. Later calls take mMode2 from the saved state,
            // or "unKnown" when there is none.
            intent.putExtra("mode2", (String)null);
        }else if( savedInstanceState != null){
            mMode2 = savedInstanceState.getString("mMode2");
        }else{
            mMode2 = "unKnown";
        }

        if( savedInstanceState != null){
            mIsShowedPdfImageCanNotEditDialog = savedInstanceState.getBoolean("mIsShowedPdfImageCanNotEditDialog");
        }

        checkIntentMessage(intent);

    }

    private void checkIntentMessage(Intent intent) {

        if (intent.getBooleanExtra("msg1", false)) {
            Message.customToast(mActivity, getString(R.string.dialog_resize));
            // Cleared so the resize toast appears only once for this intent.
            intent.putExtra("msg1", false);
        }
    }

    /**
     * Resets edit modes, saves the copy count, job name and Wi-Fi MAC to the preferences, and
     * decides mIsDummyCreate. A web capture starts its task here.
     */
    private void initDataSetting() {

        mIsVerticalEditMode = false;
        mIsHorizontailEditMode = false;

        // コピー数が未保存の場合は１をセットする
        if(mPref.getString("copy", "").equals("")){
            saveCopyNum(1);
        }else{
            mCopyNum = Integer.parseInt(mPref.getString("copy", ""));
        }

        SharedPreferences.Editor  e       = mPref.edit();
        // PDFタイプは決め打ち
        if(mMode.equals("pdf")){
            String  printTypes[]    = getResources().getStringArray(R.array.setting_print_data_type);

            String  s = printTypes[0];
            e.putString("DataType", s);
            e.putInt("layout_array", 0);
            e.commit();
        }
        if(!mIsNupPreview){
            // Nupプレビュー時は更新しない
            e.putString("job", new File(getCurrentPath()).getName());
            e.putInt("layout_array", 0);
            e.commit();
        }
        WifiManager wifi;
        WifiInfo    info;
        wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        info = wifi.getConnectionInfo();
        e = mPref.edit();
        e.putString("MAC", info.getMacAddress());
        e.commit();
        int fileType = -1;
        //1ファイルのときのみタイプを格納
        if(mPreviewItemList.size() == 1){
            fileType = FileType.checkFileType(mPreviewItemList.get(0).getPath());
        }

        // Every branch except a single ordinary file sets mIsDummyCreate: PDF, multi, file type 10
        // and web capture.
        if(mMode.equals("pdf")){
            mIsDummyCreate = true;
        } else if (mMode.equals("multi") || (fileType != -1 && fileType == 10)) {
            mIsDummyCreate = true;
        } else{
            // Web画像を設定していた場合、そのイメージを表示する
            if(mPreviewItemList.get(0).getPath().equals(FilePath.PATH_TEMPORARY_FILE_WEP_CAPTURE)){
                mMode           = "web";
                Configuration   configuration = getResources().getConfiguration();
                if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
                    mMode2          = "landscape";
                }else{
                    mMode2          = "portrait";
                }
                mBitmap         = BitmapFactory.decodeFile(getCurrentPath(), null);
                mWebCreateTask  = new WebFileCreateTask(this);
                mWebCreateTask.setOnTaskInformListener(this);
                Param param = new Param();
                param.mMode2 = mMode2;
                param.mMode = mMode;
                param.mRatio = mRatio;
                mWebCreateTask.execute(param);

                // Dialog 100 is shown right after the task is started.
                showDialog(100);

                mIsDummyCreate = true;

                e.putString("job", mPref.getString("job", ""));
                e.commit();
            }
        }
    }

    /**
     * Computes both preview sizes from the current display size minus the cached content top. The
     * sizes depend on mRatio, so it must run after checkIntent.
     */
    private void calculationImageViewSize() {
        // 解像度情報の取得
        Configuration   configuration   = getResources().getConfiguration();
        int             orientation     = configuration.orientation;
        Display         disp            = getWindowManager().getDefaultDisplay();
        int             displyWidth     = disp.getWidth();
        int             displyHeight    = disp.getHeight();

        //--------------------------------
        //コンテンツ表示領域の上端位置を差し引く
        //--------------------------------
        int statusBarHeight = mPref.getInt("contentViewTop Size", 0);
        // With no cached top (0), the full display height is used.
        displyHeight = displyHeight - statusBarHeight;

        // ImageView縦サイズの計算
        calculationVerticalImageViewSize(orientation,displyWidth,displyHeight);
        // ImageView横サイズの計算
        calculationHorizontalImageViewSize(orientation,displyWidth,displyHeight);
    }

    private void calculationVerticalImageViewSize(int orientation,int displyWidth,int displyHeight){

        // 縦方向の場合
        if (orientation == 1) {
            // Integer arithmetic, e.g. 1080*28/50 = 604 (604.8 truncated). The height is truncated
            // to an int as well.
            mVerticalImgWidthSize = ((displyWidth*28)/50);
            mVerticalImgHeightSize = (int)((((displyWidth*28)/50)*mRatio));

            // The height is capped and the width recomputed from it, so proportions stay. Example:
            // ratio 1.5 and width 604 give height 906. With a display height of 1200 the cap is
            // 756, so the height becomes 756 and the width 504.
            if ( mVerticalImgHeightSize > (displyHeight*0.63) ) {
                mVerticalImgHeightSize = (float) (displyHeight*0.63);
                mVerticalImgWidthSize = mVerticalImgHeightSize / mRatio;
            }
        }
        // 横方向の場合
        else{
            // Landscape: 32% of the display width, with the height limited to 82% of the display
            // height.
            mVerticalImgWidthSize = ((displyWidth*32)/100);
            mVerticalImgHeightSize = (int)((((displyWidth*32)/100)*mRatio));
            if ( mVerticalImgHeightSize > (displyHeight*0.82) ) {
                mVerticalImgHeightSize = (float) (displyHeight*0.82);
                mVerticalImgWidthSize = mVerticalImgHeightSize / mRatio;
            }
        }

    }

    /**
     * The horizontal preview is sized from the height first, with width = height * mRatio. The
     * width is then capped and the height recomputed to keep the ratio.
     */
    private void calculationHorizontalImageViewSize(int orientation,int displyWidth,int displyHeight){

        // 縦方向の場合
        if (orientation == 1) {
            // Example: display height 1200 gives height 468. Ratio 1.5 gives width 702, which is
            // under 96% of 1080 (1036.8), so it is kept.
            mHorizontalImgHeightSize = (float) (displyHeight*0.39);
            mHorizontalImgWidthSize = mHorizontalImgHeightSize * mRatio;
            if ( mHorizontalImgWidthSize > (displyWidth*0.96) ) {
                mHorizontalImgWidthSize = (float) (displyWidth*0.96);
                mHorizontalImgHeightSize = mHorizontalImgWidthSize / mRatio;
            }
        }
        // 横方向の場合
        else{
            // Landscape: 60% of the display height, with the width limited to 59% of the display
            // width.
            mHorizontalImgHeightSize = (float) (displyHeight*0.6);
            mHorizontalImgWidthSize = mHorizontalImgHeightSize * mRatio;
            if ( mHorizontalImgWidthSize > (displyWidth*0.59) ) {
                mHorizontalImgWidthSize = (float) (displyWidth*0.59);
                mHorizontalImgHeightSize = mHorizontalImgWidthSize / mRatio;
            }
        }

    }

    /**
     * Both layouts' controls are looked up. findViewById gives null for ids missing from the
     * current content view.
     */
    private void findViewVertical(){

        mVerticalLeftBtn    = (ImageButton) findViewById(R.id.img_button1);
        mVerticalRightBtn   = (ImageButton) findViewById(R.id.img_button2);
        mVerticalLandscapePreviewBtn    = (ImageButton) findViewById(R.id.Button1);
        mVerticalCameraBtn  = (ImageButton) findViewById(R.id.Button4);
        mVerticalCopyNumIncrementBtn      = (ImageButton) findViewById(R.id.up_button);
        mVerticalCopyNumDecrementBtn      = (ImageButton) findViewById(R.id.down_button);
        mVerticalCopyNumEditText       = (EditText) findViewById(R.id.edit_number);
        mVerticalCurrentPageText       = (TextView) findViewById(R.id.text1);
        mVerticalMaxPageText           = (TextView) findViewById(R.id.text3);
        mVerticalCurrentModeText       = (TextView) findViewById(R.id.preview_mode);
        mVerticalPreview               = (ViewVertical) findViewById(R.id.ImageView01);
        mVerticalPrinterNameText       = (TextView) findViewById(R.id.oki_printer1);
        mVerticalAjustBtn              = (ImageButton) findViewById(R.id.menu_btn_correction);
        mVerticalPrinterInfoBtn        = (ImageButton) findViewById(R.id.printer_info_btn_vertical);
        mVerticalPaperSizeSpinner      = (Spinner) findViewById(R.id.spinner1);
        mVerticalDuplexSpinner         = (Spinner) findViewById(R.id.spinner2);
        mVerticalOtherSettingBtn       = (Button) findViewById(R.id.other_setting_button_vertical_preview);
        mVerticalColorSpinner          = (Spinner) findViewById(R.id.spinner5);
        mPreviewMainLayoutVertivcal    = (LinearLayout) findViewById(R.id.preview_main_layout_vertical);
        mPdfNotPreviewTextViewVertivcal = (TextView) findViewById(R.id.pdf_not_preview_textview_vertical);
        mVerticalPrintoutBtn           = (Button) findViewById(R.id.button_print_vertical);

    }

    /**
     * Drops the vertical control and adapter references. The main layout and the PDF notice view
     * are kept.
     */
    private void clearViewVertical(){
        mVerticalCurrentModeText   = null;
        mVerticalLeftBtn = null;
        mVerticalRightBtn = null;
        mVerticalLandscapePreviewBtn = null;
        mVerticalCameraBtn = null;
        mVerticalCopyNumIncrementBtn = null;
        mVerticalCopyNumDecrementBtn = null;
        mVerticalCopyNumEditText = null;
        mVerticalCurrentPageText = null;
        mVerticalMaxPageText = null;
        mVerticalPreview = null;
        mVerticalPrinterNameText = null;
        mVerticalAjustBtn = null;
        mVerticalPrinterInfoBtn = null;
        mVerticalPaperSizeSpinner = null;
        mVerticalDuplexSpinner = null;
        mVerticalOtherSettingBtn = null;
        mVerticalColorSpinner = null;
        mVerticalPaperSizeAdapter = null;
        mVerticalDuplexAdapter = null;
        mVerticalColorAdapter = null;
        mVerticalPrintoutBtn = null;
    }

    private void findViewHorizontal(){

        mHorizontalLeftBtn = (ImageButton) findViewById(R.id.img_button1_1);
        mHorizontalRightBtn = (ImageButton) findViewById(R.id.img_button2_1);
        mHorizontalVerticalPreviewBtn = (ImageButton) findViewById(R.id.Button2_1);
        mHorizontalCameraBtn = (ImageButton) findViewById(R.id.Button4_1);
        mHorizontalCopyNumIncrementBtn = (ImageButton) findViewById(R.id.up_button_1);
        mHorizontalCopyNumDecrementBtn = (ImageButton) findViewById(R.id.down_button_1);
        mHorizontalCopyNumEditText = (EditText) findViewById(R.id.edit_number_1);
        mHorizontalCurrentPageText = (TextView) findViewById(R.id.text1_1);
        mHorizontalMaxPageText = (TextView) findViewById(R.id.text3_1);
        mHorizontalCurrentModeText = (TextView) findViewById(R.id.preview_mode_1);
        mHorizontalPreviewView = (ViewHorizontal) findViewById(R.id.ImageView02);
        mHorizontalPrinterNameText = (TextView) findViewById(R.id.oki_printer1_1);
        mHorizontalAjustBtn = (ImageButton) findViewById(R.id.menu_btn_correction_land);
        mHorizontalPrinterInfoBtn = (ImageButton) findViewById(R.id.printer_info_btn_horizontal);
        mHorizontalPaperSizeSpinner = (Spinner) findViewById(R.id.spinner1_1);
        mHorizontalDuplexSpinner = (Spinner) findViewById(R.id.spinner2_1);
        mHorizontalOtherSettingBtn = (Button) findViewById(R.id.other_setting_button_horizon_preview);
        mHorizontalColorSpinner = (Spinner) findViewById(R.id.spinner5_1);
        mPreviewMainLayoutHorizontal    = (LinearLayout)findViewById(R.id.preview_main_layout_horizontal);
        mPdfNotPreviewTextViewHorizontal    = (TextView) findViewById(R.id.pdf_not_preview_textview_horizontal);
        mHorizontalPrintoutBtn = (Button) findViewById(R.id.button_print_horizontal);

    }

    /**
     * Drops the horizontal control and adapter references. The main layout and the PDF notice view
     * are kept.
     */
    private void clearViewHorizontal(){
        mHorizontalLeftBtn = null;
        mHorizontalRightBtn = null;
        mHorizontalVerticalPreviewBtn = null;
        mHorizontalCameraBtn = null;
        mHorizontalCopyNumIncrementBtn = null;
        mHorizontalCopyNumDecrementBtn = null;
        mHorizontalCopyNumEditText = null;
        mHorizontalCurrentPageText = null;
        mHorizontalMaxPageText = null;
        mHorizontalPreviewView = null;
        mHorizontalPrinterNameText = null;
        mHorizontalAjustBtn = null;
        mHorizontalPrinterInfoBtn = null;
        mHorizontalPaperSizeSpinner = null;
        mHorizontalDuplexSpinner = null;
        mHorizontalOtherSettingBtn = null;
        mHorizontalColorSpinner = null;
        mHorizontalPaperSizeAdapter = null;
        mHorizontalDuplexAdapter = null;
        mHorizontalColorAdapter = null;
        mHorizontalPrintoutBtn = null;
    }

}
