package com.velnofen.mobileprint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velnofen.mobileprint.help.HelpTopActivity;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PreviewActivity extends CommonActivity implements android.view.View.OnClickListener, android.view.View.OnTouchListener, CustomListener.OnTaskInformListener, TextWatcher, CustomListener.OnPreviewImageMatrixChangeListener, CustomListener.OnPreviewFlingListener, CustomListener.OnPreviewModeChangeListener {

	private static final String PRINT_OUT = "PrintOut";
	private static final String PRINTER_INFO = "PrinterInfoActivity";

	private static final int DIALOG_ID_WAIT_PROGRESS = 100;
	private static final int DIALOG_ID_ROTATE_WAIT_PROGRESS = 101;
	private static final int DIALOG_ID_PRINT_TIMEOUT = 102;
	private static final int DIALOG_ID_PRINT_TIMEOUT_CANCEL = 103;
	private static final int DIALOG_ID_PRINT_TIMEOUT_CANCEL_CONFIRMATION = 104;
	private static final int DIALOG_ID_COLOR_SPINNER = 105;
	private static final int DIALOG_ID_PAPER_SIZE_SPINNER = 106;
	private static final int DIALOG_ID_DUPLEX_SPINNER = 109;
	private static final int DIALOG_ID_PAGE_SETTING = 110;
	private static final int DIALOG_ID_RELOAD = 111;
	private static final int DIALOG_ID_SIZE_LIST = 112;
	private static final int DIALOG_ID_FONT_SIZE_DIALOG = 113;
	private static final int DIALOG_ID_FONT_MARGIN_DIALOG = 114;
	private static final int DIALOG_ID_FONT_SIZE_MESSAGE_DIALOG = 115;
	private static final int DIALOG_ID_FONT_MARGIN_MESSAGE_DIALOG = 116;
	private static final int DIALOG_ID_RESET_MESSAGE_DIALOG = 117;
	private static final int DIALOG_ID_RESET_NUP_MESSAGE_DIALOG = 118;
	private static final int DIALOG_ID_RESET_PAGE_SELECTION_DIALOG = 119;
	private static final int DIALOG_ID_ROTATE_LEFT = 120;
	private static final int DIALOG_ID_ROTATE_RIGHT = 121;
	private static final int DIALOG_ID_AGREED_TO_LICENSE = 123;

	private static final double EPS = 1e-06;

	/* メニューのアイテムID */
	/* プリンタ設定 */
	private static final int MENU_PRINTER_SETTING = 1;
	/* テキスト設定 */
	private static final int MENU_TEXT_SETTING = 2;
	/* 左へ90度回転 */
	private static final int MENU_ROTATE_LEFT = 3;
	/* 右へ90度回転 */
	private static final int MENU_ROTATE_RIGHT = 4;
	/* 画像再読み込み */
	private static final int MENU_RELOAD = 5;
	/* 印刷部分設定 */
	private static final int MENU_COPY_SCOPE = 6;
	/* 画像のクラウド経由での共有*/ 
	private static final int MENU_SHARING = 7;
	/* リセット */
	private static final int MENU_RESET = 8;
	/* ヘルプ*/
	private static final int MENU_HELP = 9;

	private AlertDialog mAlertDialog;

	private ProgressDialog mProgressDialog;
	private String mRotateProgressMessage;
	private MultiFileCreateTask mMultiFileCreateTask;
	private NupFileCreateTask mNupCreateTask;
	private WebFileCreateTask mWebCreateTask;
	private RotateTask mRotateTask;
	private GetPrinterDetailInfoTask mAcquisitionInfoTask;

	/** プレビュー化の処理と送信処理のフラグ用変数 */
	private SendingTask mSendingTask;

	/** アダプター群 */
	private ArrayAdapter<CharSequence> mVerticalColorAdapter;
	private ArrayAdapter<CharSequence> mHorizontalColorAdapter;
	private ArrayAdapter<CharSequence> mVerticalPaperSizeAdapter;
	private ArrayAdapter<CharSequence> mHorizontalPaperSizeAdapter;
	private ArrayAdapter<CharSequence> mVerticalDuplexAdapter;
	private ArrayAdapter<CharSequence> mHorizontalDuplexAdapter;

	/**
	 * ViewFlipper
	 */
	private PreviewViewFlipper mViewFlipper;
	private static final int PREVIEW_MODE_PORTRAIT = 0;
	private static final int PREVIEW_MODE_LANDSCAPE = 1;
	/**
	 * 0 equals PREVIEW_MODE_PORTRAIT, so the preview starts in portrait.
	 */
	private int mPreviewMode = 0;

	/** レイアウト用　変数 */
	private LinearLayout mPreviewMainLayoutVertivcal;
	private ImageButton mVerticalPrinterInfoBtn;
	private ImageButton mVerticalAjustBtn;
	private Button mVerticalPrintoutBtn;
	private TextView mVerticalCurrentModeText;
	private Spinner mVerticalColorSpinner;
	private Spinner mVerticalPaperSizeSpinner;
	private Spinner mVerticalDuplexSpinner;
	private ImageButton mVerticalLeftBtn;
	private ImageButton mVerticalRightBtn;
	private ImageButton mVerticalCameraBtn;
	private EditText mVerticalCopyNumEditText;
	private ImageButton mVerticalCopyNumIncrementBtn;
	private ImageButton mVerticalCopyNumDecrementBtn;
	private Button mVerticalOtherSettingBtn;
	private ViewVertical mVerticalPreview;
	private ImageButton mVerticalLandscapePreviewBtn;
	private CheckBox mVertivcalPartOfUnitCheckBox;
	private TextView mVerticalCurrentPageText;
	private TextView mVerticalMaxPageText;
	private TextView mPdfNotPreviewTextViewVertivcal;
	private float mVerticalImgHeightSize;
	private float mVerticalImgWidthSize;
	private boolean mIsVerticalEditMode;

	private LinearLayout mPreviewMainLayoutHorizontal;
	private ImageButton mHorizontalPrinterInfoBtn;
	private ImageButton mHorizontalAjustBtn;
	private Button mHorizontalPrintoutBtn;
	private TextView mHorizontalCurrentModeText;
	private Spinner mHorizontalColorSpinner;
	private Spinner mHorizontalPaperSizeSpinner;
	private Spinner mHorizontalDuplexSpinner;
	private ImageButton mHorizontalLeftBtn;
	private ImageButton mHorizontalRightBtn;
	private ImageButton mHorizontalCameraBtn;
	private ImageButton mHorizontalVerticalPreviewBtn;
	private EditText mHorizontalCopyNumEditText;
	private ImageButton mHorizontalCopyNumIncrementBtn;
	private ImageButton mHorizontalCopyNumDecrementBtn;
	private Button mHorizontalOtherSettingBtn;
	private ViewHorizontal mHorizontalPreviewView;
	private CheckBox mHorizontalPartOfUnitCheckBox;
	private TextView mHorizontalCurrentPageText;
	private TextView mHorizontalMaxPageText;
	private TextView mPdfNotPreviewTextViewHorizontal;
	private float mHorizontalImgHeightSize;
	private float mHorizontalImgWidthSize;
	private boolean mIsHorizontailEditMode;
	/** ここまで */

	/** Activityのガイド用変数 */
	public static final String MODE_PDF = "pdf";
	public static final String MODE_CAMERA = "CameraMode";
	private final String MODE_WEB = "web";
	private final String MODE_MULTI = "multi";
	private final String MODE_LANDSCAPE = "landscape";
	private final String MODE_PORTRAIT = "portrait";

	/** Activityのリクエスト　その他 */
	private final int REQUEST_INTENT_OTHER = 200;
	private final int REQUEST_GALLARY = 201;
	private final int REQUEST_PRINTER_SETTING = 202;
	private final int REQUEST_ADVANCE_SETTING = 203;

	private Uri mImageUri;
	private Bitmap mBitmap;

	private Toast mPageChangeToast;

	private PopupMenuWindow mPopupMenuWindow;

	private SnmpData mSnmpData;

	private Timer mTimer;
	private TimerTask mTask;

	private int mArrayItemNum;
	private int mCopyNum;
	private int mPaperSize;
	private int mCurrentPageNup;
	private int mCurrentStartPageNup;

	private boolean mIsTouchEnabled;
	private final String SKY_DRIVE_PACKAGE = "com.microsoft.skydrive.";
	private final String GOOGLE_DOCUMENT_PACKAGE = "com.quickoffice.";
	private  DownloadGoogleDriveFileAsyncTask mDownloadGoogleDriveFileAsyncTask;
	private final String TAG = "PreviewActivity";

	private int mBitmapScale = 1;
	private int mMaxPage = 1;
	/**
	 * Page numbers are 1-based. Subtract one before indexing mPreviewItemList or
	 * mNupPreviewItemList.
	 */
	private int mCurrentPage = 1;
	private float mRatio = 1.414F;
	private int mStartScope = 1;
	private int mEndScope = 1;
	private int mTmpStartScope = 1;
	private int mTmpEndScope = 1;
	private boolean mIsPause = false;
	private boolean mIsRetainNonConfigurationInstance = false;
	private boolean mIsCurrentPrint = false;
	private boolean mIsCheckedCurrentPrint = false;
	private boolean mIsSnmpClosed = true;
	private String mPrinterInfoParent = "";
	/**
	 * Empty until checkIntent sets it, so it matches none of the MODE_ constants before then.
	 */
	private String mMode = "";
	private String mMode2 = "portrait";
	private ArrayList<PreviewItem> mOriginalPathList = new ArrayList<>();
	private ArrayList<PreviewItem> mPreviewItemList = new ArrayList<>();
	private ArrayList<PreviewItem> mNupPreviewItemList = new ArrayList<>();
	private boolean mIsNupPreview = false;
	private boolean mIsSearching = false;
	private boolean mIsDummyCreate = false;
	private boolean mIsOnNewIntent = false;
	private boolean mHasText = false;
	private boolean mHasImage = false;
	private boolean mIsShowedPdfImageCanNotEditDialog = false;
	private int mBeforeCheckId = -1;

	/** SNMPの取得段階 */
	private final int SNMP_CHECK_OKI_PRINTER_MODEL = 1;
	private final int SNMP_CHECK_BASIC_INFO = 2;
	private final int SNMP_CHECK_DETAIL_INFO = 3;
	private final int SNMP_CHECK_WASTE_ENABLED = 4;
	private final int SNMP_CHECK_WASTE_INFO = 5;
	private final int SNMP_CHECK_FEATURED_ENABLED = 6;
	private final int SNMP_CHECK_FEATURED_WHITE_TONER_INFO = 7;
	private final int SNMP_CHECK_FEATURED_CLEAR_TONER_INFO = 8;
	private final int SNMP_CHECK_DRUM_INFO = 9;
	private final int SNMP_CHECK_FEATURED_WHITE_DRUM_INFO = 10;
	private final int SNMP_CHECK_FEATURED_CLEAR_DRUM_INFO = 11;
	private int mCurrentSnmpId = 0;

	/** trueの間はタッチ・キーイベントを無視する */
	private boolean mIsEventBlock = false;
	private Handler mHandler = new Handler();
	

	/**
	 * While mIsEventBlock is set, every touch is reported as consumed and never reaches any view.
	 * onCreate sets it before anything else, so input stays ignored until it is cleared.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		if(mIsEventBlock){
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(mIsEventBlock){
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	/**
	 * 右クリックメニューを作る
	 */
	private void createMenu() {
		mPopupMenuWindow = new PopupMenuWindow();
		mPopupMenuWindow.addMenu(MENU_PRINTER_SETTING, getResources().getString(R.string.menu_printer));
		if (!mMode.equals(MODE_PDF)) {
			// mCurrentPage is 1-based, so page 1 maps to index 0. This needs a non-empty
			// mPreviewItemList, or get() throws IndexOutOfBoundsException.
			int currentIndex = mCurrentPage - 1;
			int previewFileId = mPreviewItemList.get(currentIndex).getFileId();
			boolean isText = isTextFile(previewFileId);
			// Rotation is offered for every N-up page, but for single pages only when the file is
			// neither text nor a web capture.
			if(mIsNupPreview || (!isText && !mMode.equals("web"))){
				mPopupMenuWindow.addMenu(MENU_ROTATE_LEFT, getResources().getString(R.string.menu_rotate_left));
				mPopupMenuWindow.addMenu(MENU_ROTATE_RIGHT, getResources().getString(R.string.menu_rotate_right));
			}
			
			// Text size and reload act on the source file, so they are hidden while an N-up sheet
			// is shown.
			if(!mIsNupPreview){
				if (isText) {
					mPopupMenuWindow.addMenu(MENU_TEXT_SETTING, getResources().getString(R.string.menu_size_setting));
				}
				if (isText || mMode.equals("web")) {
					mPopupMenuWindow.addMenu(MENU_RELOAD, getResources().getString(R.string.menu_reload));
				}
			}
			mPopupMenuWindow.addMenu(MENU_RESET, getResources().getString(R.string.menu_reset));
			mPopupMenuWindow.addMenu(MENU_COPY_SCOPE, getResources().getString(R.string.menu_copy_scope));
			mPopupMenuWindow.addMenu(MENU_SHARING, getResources().getString(R.string.menu_file_sharing));
		}
		mPopupMenuWindow.addMenu(MENU_HELP, getResources().getString(R.string.help));
		View baseLayout = findViewById(R.id.baselayout);
		mPopupMenuWindow.openPopupMenuWindow(mActivity, baseLayout, new CustomListener.OnPopupMenuItemSelected() {

			@Override
			public void onPopupMenuItemSelected(int popupMenuId) {

				switch (popupMenuId) {
				case MENU_PRINTER_SETTING:
					Intent i = new Intent(getApplicationContext(), PrinterSettingActivity.class);
					startActivityForResult(i, REQUEST_PRINTER_SETTING);
					break;
				case MENU_TEXT_SETTING:
					showDialog(DIALOG_ID_SIZE_LIST);
					break;

				case MENU_ROTATE_RIGHT:
					ArrayList<PreviewItem> rotateFileList1 = getRotateFileList();
					// With several candidate pages the user picks which ones to rotate. Otherwise
					// the list is replaced by just the page on screen, taken from the N-up list
					// when N-up is active.
					if(rotateFileList1.size() > 1){
						Bundle bundle = new Bundle();
						bundle.putString("title", getResources().getString(R.string.dialog_rotate_right_selection_page_title));
						bundle.putParcelableArrayList("rotateFileList", rotateFileList1);
						showDialog(DIALOG_ID_ROTATE_RIGHT, bundle);
					}else{
						rotateFileList1.clear();
						if(mIsNupPreview){
							rotateFileList1.add(mNupPreviewItemList.get(mCurrentPage - 1));
						}else{
							rotateFileList1.add(mPreviewItemList.get(mCurrentPage - 1));
						}
						// 90 turns clockwise; left rotation passes 270, which is the same as 90
						// counter-clockwise.
						startRotate(90, rotateFileList1, false);
					}
					break;
				case MENU_ROTATE_LEFT:
					ArrayList<PreviewItem> rotateFileList2 = getRotateFileList();
					if(rotateFileList2.size() > 1){
						Bundle bundle = new Bundle();
						bundle.putString("title", getResources().getString(R.string.dialog_rotate_left_selection_page_title));
						bundle.putParcelableArrayList("rotateFileList", rotateFileList2);
						showDialog(DIALOG_ID_ROTATE_LEFT, bundle);
					}else{
						rotateFileList2.clear();
						if(mIsNupPreview){
							rotateFileList2.add(mNupPreviewItemList.get(mCurrentPage - 1));
						}else{
							rotateFileList2.add(mPreviewItemList.get(mCurrentPage - 1));
						}
						startRotate(270, rotateFileList2, false);
					}
					break;
				case MENU_RELOAD:
					showDialog(DIALOG_ID_RELOAD);
					break;
				case MENU_COPY_SCOPE:
					showDialog(DIALOG_ID_PAGE_SETTING);
					break;
				case MENU_HELP:
					startActivity(new Intent(PreviewActivity.this, HelpTopActivity.class));
					break;
				case MENU_SHARING:
					sendCloud();
					break;
				case MENU_RESET:
					// N-up, multi-page and single-page previews each need their own confirmation,
					// because a reset affects a different set of pages in each case.
					if(mIsNupPreview){
						showDialog(DIALOG_ID_RESET_NUP_MESSAGE_DIALOG);
					}else{
						if(mMaxPage > 1){
							showDialog(DIALOG_ID_RESET_PAGE_SELECTION_DIALOG);
						}else{
							showDialog(DIALOG_ID_RESET_MESSAGE_DIALOG);
						}
					}
					break;

				default:
					break;
				}

			}

		});
	}

	/**
	 * ポップアップメニュー　を閉じる
	 */
	private void closeMenu() {
		if (mPopupMenuWindow != null) {
			mPopupMenuWindow.dismissPopupMenuWindow();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// The menu key toggles the popup: it closes the popup when shown and builds a new one
		// otherwise.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			if (mPopupMenuWindow != null && mPopupMenuWindow.isShowing()) {
				closeMenu();
			} else {
				createMenu();
			}
			ret = false;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Input is blocked before super.onCreate, so no event reaches the activity while its views
		// and lists are still being built.
		mIsEventBlock = true;
		super.onCreate(savedInstanceState);
		Log.v("PreviewActivity","onCreate");
		Utility.makeDirectory();
		// AsyncTaskのエラー防止
		try {
			// Loading AsyncTask here runs its static initialization on the main thread, before any
			// task is created. The exception cannot occur on Android, so it is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {}
		mActivity = this;
		// Tasks kept across a configuration change still report to the old instance. Each non-null
		// one is re-pointed at this activity, and mSnmpData is carried over as is.
		taskRestore();
		// Preferences are opened after taskRestore and before init, so init and everything it
		// calls can read them.
		mPref = getSharedPreferences("pref", Context.MODE_PRIVATE);
		mPrinterPref = getSharedPreferences("prefPrinterKey", Context.MODE_PRIVATE);
		init(savedInstanceState);
	}

	private void taskRestore() {
		PreviewActivity.Tasks data = (Tasks) getLastNonConfigurationInstance();
		if(data != null){
			if(data.getMultiFileCreateTask() != null){
				mMultiFileCreateTask = data.getMultiFileCreateTask();
				mMultiFileCreateTask.setOnTaskInformListener(this);
			}
			if(data.getNupFileCreateTask() != null){
				mNupCreateTask = data.getNupFileCreateTask();
				mNupCreateTask.setOnTaskInformListener(this);
			}
			if(data.getWebFileCreateTask() != null){
				mWebCreateTask = data.getWebFileCreateTask();
				mWebCreateTask.setOnTaskInformListener(this);
			}
			if(data.getAcquisitionInfoTask() != null){
				mAcquisitionInfoTask = data.getAcquisitionInfoTask();
				mAcquisitionInfoTask.setOnTaskInformListener(this);
			}
			if(data.getRotateTask() != null){
				mRotateTask = data.getRotateTask();
				mRotateTask.setOnTaskInformListener(this);
			}
			if(data.getSnmpData() != null){
				mSnmpData = data.getSnmpData();
			}
		}
	}

	/**
	 * Returns the file of the page on screen: from the N-up list while N-up is active, otherwise
	 * from the normal list. mCurrentPage must be between 1 and that list's size.
	 */
	private String getCurrentPath(){
		String path;
		if(mIsNupPreview){
			path = mNupPreviewItemList.get(mCurrentPage - 1).getPath();
		}else{
			path = mPreviewItemList.get(mCurrentPage - 1).getPath();
		}
		return path;
	}
	
	
	/**
	 * Order matters here. The intent is read first, because it sets the mode and page lists. Those
	 * decide portrait or landscape, which decides the image size, and all of this happens before
	 * the layout is inflated.
	 */
	private void init(Bundle savedInstanceState) {
		// インテントから値を取り出す
		checkIntent(savedInstanceState);
		// プレビューの縦横を決定
		initDataSetting();
		// 画像のサイズを縦横から算出
		calculationImageViewSize();

		// ソフトキーボードを常に非表示
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Both the portrait and landscape layouts live in one flipper. The view lookups below
		// return null if they run before setContentView.
		setContentView(R.layout.preview_flipper);
		mViewFlipper = (PreviewViewFlipper) this.findViewById(R.id.flipper);

		// 縦用のViewを取得
		findViewVertical();

		// 横用のViewを取得
		findViewHorizontal();

		// タッチイベントの追加
		initLayout();

		aleatErrorNotification = new AlertDialog.Builder(this);

	}

}
