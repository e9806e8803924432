/*
 * Runs a print-preview screen that shows the pages built from the chosen files in a portrait or
 * landscape layout held by a view flipper. The user can page through them, rotate, reset, set the
 * print range, paper size, duplex, colour and copy count, and then print. checkIntent fills the
 * page lists from the intent or saved state, pageChange draws the current page through getBitmap,
 * and background tasks (multi-file, N-up, web, rotate) rebuild the pages and report back through
 * onTaskFinished. Those tasks and the SNMP session are handed to the next instance across a
 * configuration change by onRetainNonConfigurationInstance and taskRestore. Settings live in the
 * "pref" and "prefPrinterKey" shared preferences. Printing and the printer-info button each run a
 * chain of SNMP steps in GetPrinterDetailInfoTask, where each response handler starts the next
 * step through checkPrinterWithSNMP.
 */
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
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.Display;
import android.view.Window;
import java.io.File;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.app.Activity;
import android.content.ContentValues;
import android.media.ExifInterface;
import android.provider.MediaStore.Images.Media;
import com.velnofen.mobileprint.opencv.PictureEditActivity;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import org.snmp4j.CommunityTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.Editable;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Acts as its own click, touch and text-watch listener and as the preview views' matrix, fling and
 * mode callback. Every button, spinner and copy-count field of both layouts therefore reports to
 * this one instance, which tells the sources apart by comparing the event's view with its fields.
 */
public class PreviewActivity extends CommonActivity implements android.view.View.OnClickListener, android.view.View.OnTouchListener, CustomListener.OnTaskInformListener, TextWatcher, CustomListener.OnPreviewImageMatrixChangeListener, CustomListener.OnPreviewFlingListener, CustomListener.OnPreviewModeChangeListener {

	/**
	 * Values stored in mPrinterInfoParent to record which button started the SNMP chain. Step 2 of
	 * that chain compares mPrinterInfoParent with the same strings written as literals.
	 */
	private static final String PRINT_OUT = "PrintOut";
	private static final String PRINTER_INFO = "PrinterInfoActivity";

	/**
	 * Dialog ids passed to showDialog. onCreateDialog and the callers switch on the same numbers
	 * written as literals (100 to 123), so these constants and those literals must be kept equal.
	 */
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

	/**
	 * Alert dialog created most recently by onCreateDialog. onTaskFinished dismisses it, and
	 * startPrintTimer does not schedule a timeout while it is showing.
	 */
	private AlertDialog mAlertDialog;

	/**
	 * Progress dialog shared by ids 100 and 101. It is set to null by the dismiss listener that
	 * onCreateDialog registers with Utility, and onResume dismisses it when no task field is still
	 * set.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Message for the rotate progress dialog. startRotate sets it before showDialog(101) reads it,
	 * and it is saved in instance state so a recreated dialog shows the same text.
	 */
	private String mRotateProgressMessage;
	/**
	 * Background tasks that rebuild preview files or query the printer. Each one gets this
	 * activity as its OnTaskInformListener, and the tasks are packed into a Tasks holder so they
	 * survive a configuration change.
	 */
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
	/**
	 * Indices of the two view flipper children: 0 is the portrait layout and 1 the landscape
	 * layout.
	 */
	private static final int PREVIEW_MODE_PORTRAIT = 0;
	private static final int PREVIEW_MODE_LANDSCAPE = 1;
	/**
	 * Index of the flipper child now shown. Only viewFlipperChange sets it, and
	 * setTextChangedListener uses it to choose which copy-count field carries the text watcher.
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
	/**
	 * Pixel size of the portrait preview image view. calculationVerticalImageViewSize computes it
	 * once, and it is then reused for the layout params, for fitting the bitmap and for the print
	 * parameters.
	 */
	private float mVerticalImgHeightSize;
	private float mVerticalImgWidthSize;
	/**
	 * Whether the portrait preview is in edit mode, as last reported by onPreviewModeChange.
	 * onClick uses it to restore the mode label after a layout switch.
	 */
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
	/**
	 * Pixel size of the landscape preview image view, computed in
	 * calculationHorizontalImageViewSize and used in the same ways as the portrait size.
	 */
	private float mHorizontalImgHeightSize;
	private float mHorizontalImgWidthSize;
	private boolean mIsHorizontailEditMode;
	/** ここまで */

	/** Activityのガイド用変数 */
	public static final String MODE_PDF = "pdf";
	/**
	 * Values that mMode can hold. Most of the code compares mMode against the same strings written
	 * as literals rather than against these fields.
	 */
	public static final String MODE_CAMERA = "CameraMode";
	private final String MODE_WEB = "web";
	private final String MODE_MULTI = "multi";
	private final String MODE_LANDSCAPE = "landscape";
	private final String MODE_PORTRAIT = "portrait";

	/** Activityのリクエスト　その他 */
	private final int REQUEST_INTENT_OTHER = 200;
	/**
	 * Request codes for startActivityForResult. onActivityResult matches the literals 201, 202 and
	 * 203, and the printer-info screen is started with 200.
	 */
	private final int REQUEST_GALLARY = 201;
	private final int REQUEST_PRINTER_SETTING = 202;
	private final int REQUEST_ADVANCE_SETTING = 203;

	/**
	 * MediaStore entry created just before the camera is launched. It is kept in instance state so
	 * onActivityResult can find the photo even if the activity was recreated while the camera was
	 * open.
	 */
	private Uri mImageUri;
	/**
	 * Bitmap decoded most recently by pageChange. It is recycled in onDestroy and when an
	 * out-of-memory error is caught.
	 */
	private Bitmap mBitmap;

	/**
	 * Toast kept across page changes, so each new page message replaces the previous one instead
	 * of queueing behind it.
	 */
	private Toast mPageChangeToast;

	private PopupMenuWindow mPopupMenuWindow;

	/**
	 * Current SNMP session. Every checkPrinterWithSNMP call cancels the old session before
	 * creating a new one here, and taskRestore takes it over across a configuration change.
	 */
	private SnmpData mSnmpData;

	/**
	 * Timer that shows the print timeout dialog. startPrintTimer creates it and printTimerCnacel
	 * cancels it.
	 */
	private Timer mTimer;
	private TimerTask mTask;

	/**
	 * Index chosen in whichever single-choice dialog is open. createSingleChoiceDialog updates it
	 * on each tap and the OK handlers read it, so the code sets it to the stored choice before
	 * each such dialog is shown.
	 */
	private int mArrayItemNum;
	/**
	 * Copy count. The buttons and afterTextChanged keep it within 1 to 999, and saveCopyNum stores
	 * it as a string under "copy".
	 */
	private int mCopyNum;
	/**
	 * Paper size id read from the "Paper Size" preference, default 4. mRatio is derived from it
	 * and the paper spinners show its spinner position.
	 */
	private int mPaperSize;
	/**
	 * Page count and start page of the N-up sheet, taken from the intent. When they are absent
	 * they are -1, and startNup then uses the whole preview list.
	 */
	private int mCurrentPageNup;
	private int mCurrentStartPageNup;

	/**
	 * Set on ACTION_DOWN on a spinner and cleared once the finger leaves it. ACTION_UP opens the
	 * choice dialog only while it is still set.
	 */
	private boolean mIsTouchEnabled;
	private final String SKY_DRIVE_PACKAGE = "com.microsoft.skydrive.";
	private final String GOOGLE_DOCUMENT_PACKAGE = "com.quickoffice.";
	private  DownloadGoogleDriveFileAsyncTask mDownloadGoogleDriveFileAsyncTask;
	private final String TAG = "PreviewActivity";

	/**
	 * Sample size used for the last decode: 1, 2, 4 or 8. pageChange passes it to PreviewItem.init
	 * and setBitmapSize together with the decoded size.
	 */
	private int mBitmapScale = 1;
	/**
	 * Page counter and current page. Both are 1-based, so the lists are indexed with mCurrentPage
	 * - 1, and mMaxPage follows the N-up list when N-up is active.
	 */
	private int mMaxPage = 1;
	private int mCurrentPage = 1;
	/**
	 * Paper length-to-width ratio from PaperSize.getPaperRatio. The image-view sizes and the
	 * bitmap fitting depend on it. 1.414 is only the value before checkIntent reads the stored
	 * paper size.
	 */
	private float mRatio = 1.414F;
	/**
	 * Print range, 1-based and inclusive. The mTmp copies are edited inside the page-range dialog
	 * and are written to mStartScope and mEndScope only when OK passes validation.
	 */
	private int mStartScope = 1;
	private int mEndScope = 1;
	private int mTmpStartScope = 1;
	private int mTmpEndScope = 1;
	/**
	 * Set in onPause and cleared in onResume. Together with mIsRetainNonConfigurationInstance it
	 * tells onDestroy and the SNMP callbacks whether the activity is going away rather than being
	 * recreated.
	 */
	private boolean mIsPause = false;
	private boolean mIsRetainNonConfigurationInstance = false;
	/**
	 * mIsCurrentPrint is the committed choice to print only the current page.
	 * mIsCheckedCurrentPrint follows the checkbox in the range dialog and is reset to the
	 * committed value on Cancel.
	 */
	private boolean mIsCurrentPrint = false;
	private boolean mIsCheckedCurrentPrint = false;
	/**
	 * Makes sure each SNMP session is closed once. It is set to false just before a request is
	 * sent, and every close path checks it and sets it back to true.
	 */
	private boolean mIsSnmpClosed = true;
	/**
	 * Records whether the SNMP chain was started for printing ("PrintOut") or for the printer-info
	 * screen ("PrinterInfoActivity"). Step 2 branches on it.
	 */
	private String mPrinterInfoParent = "";
	/**
	 * Source kind: pdf, CameraMode, web, multi, or empty for a single ordinary file. It decides
	 * menus, button states and which files a reset restores.
	 */
	private String mMode = "";
	/**
	 * Preview orientation: portrait, landscape, or unKnown. With unKnown, pageChange picks the
	 * orientation from the shape of the first decoded bitmap.
	 */
	private String mMode2 = "portrait";
	/**
	 * mOriginalPathList holds the chosen source files. mPreviewItemList holds the file each page
	 * now shows, which may be rotated, adjusted or generated. The two lists are linked by file id,
	 * not by position.
	 */
	private ArrayList<PreviewItem> mOriginalPathList = new ArrayList<>();
	private ArrayList<PreviewItem> mPreviewItemList = new ArrayList<>();
	/**
	 * Pages of the N-up sheets. When this list is non-empty, mIsNupPreview is set and paging,
	 * rotation and printing use it instead of mPreviewItemList.
	 */
	private ArrayList<PreviewItem> mNupPreviewItemList = new ArrayList<>();
	private boolean mIsNupPreview = false;
	/**
	 * True while the first SNMP query is outstanding. It is saved across recreation and keeps
	 * onResume from dismissing the progress dialog.
	 */
	private boolean mIsSearching = false;
	/**
	 * When set, getBitmap returns a 10x10 placeholder instead of decoding, and pageChange skips
	 * fitting and forces the portrait layout.
	 */
	private boolean mIsDummyCreate = false;
	/**
	 * Set by onNewIntent so that the onDestroy of the finishing instance leaves the progress
	 * dialog for the new instance.
	 */
	private boolean mIsOnNewIntent = false;
	/**
	 * Whether the originals include text files or other files. initLayout derives both; text only
	 * forces monochrome, and mHasText picks the rotate wait message.
	 */
	private boolean mHasText = false;
	private boolean mHasImage = false;
	private boolean mIsShowedPdfImageCanNotEditDialog = false;
	private int mBeforeCheckId = -1;

	/** SNMPの取得段階 */
	private final int SNMP_CHECK_OKI_PRINTER_MODEL = 1;
	/**
	 * Request ids of the SNMP steps. checkPrinterWithSNMP and GetPrinterDetailInfoTask use the
	 * same numbers as literals.
	 */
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
	/**
	 * Raised by one for each SNMP request. A response whose task id differs from it is ignored, so
	 * only the newest request is acted on.
	 */
	private int mCurrentSnmpId = 0;

	/** trueの間はタッチ・キーイベントを無視する */
	private boolean mIsEventBlock = false;
	/**
	 * Handler created on the main thread. The timer task posts the timeout dialog through it.
	 */
	private Handler mHandler = new Handler();
	

	/**
	 * Swallows every touch while mIsEventBlock is set, that is, from onCreate until
	 * onWindowFocusChanged finds the license agreed.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		if(mIsEventBlock){
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
	/**
	 * Blocks key events under the same condition as touches.
	 */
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
		// Builds the popup menu from scratch each time. In PDF mode only printer setting and help
		// are added. Otherwise rotation appears for N-up pages or for pages that are neither text
		// nor web. Text-size setting appears for a text page and reload for a text or web page,
		// both only outside N-up. Reset, print range and sharing are then added.
		mPopupMenuWindow = new PopupMenuWindow();
		mPopupMenuWindow.addMenu(MENU_PRINTER_SETTING, getResources().getString(R.string.menu_printer));
		if (!mMode.equals(MODE_PDF)) {
			// The current page's file id is looked up in mOriginalPathList, which decides whether
			// the page came from a text file.
			int currentIndex = mCurrentPage - 1;
			int previewFileId = mPreviewItemList.get(currentIndex).getFileId();
			boolean isText = isTextFile(previewFileId);
			if(mIsNupPreview || (!isText && !mMode.equals("web"))){
				mPopupMenuWindow.addMenu(MENU_ROTATE_LEFT, getResources().getString(R.string.menu_rotate_left));
				mPopupMenuWindow.addMenu(MENU_ROTATE_RIGHT, getResources().getString(R.string.menu_rotate_right));
			}
			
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
		// Menu choices arrive in the callback below. Each id opens a dialog, another screen or the
		// sharing intent.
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
					// If more than one page can be rotated, dialog 121 first asks whether to
					// rotate the current page or all pages. Otherwise the candidate list is
					// replaced by just the current page and rotated at once. Right is 90 degrees
					// and left is 270.
					ArrayList<PreviewItem> rotateFileList1 = getRotateFileList();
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
					// N-up pages reset everything after confirmation 118. A multi-page preview
					// first asks which pages to reset (119). A single page gets the plain
					// confirmation 117.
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
		// The menu key toggles the popup. Returning false lets the framework continue its own
		// handling of the key.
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
		// Blocks input before anything else. Only onWindowFocusChanged releases it, once the
		// license has been agreed to.
		mIsEventBlock = true;
		super.onCreate(savedInstanceState);
		Log.v("PreviewActivity","onCreate");
		Utility.makeDirectory();
		// AsyncTaskのエラー防止
		try {
			// Loads and initialises the AsyncTask class here on the main thread, before any task
			// is created.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {}
		mActivity = this;
		// Reattaches tasks kept from a configuration change before init runs, so their callbacks
		// reach this new instance.
		taskRestore();
		mPref = getSharedPreferences("pref", Context.MODE_PRIVATE);
		mPrinterPref = getSharedPreferences("prefPrinterKey", Context.MODE_PRIVATE);
		init(savedInstanceState);
	}

	private void taskRestore() {
		// getLastNonConfigurationInstance returns the Tasks built in
		// onRetainNonConfigurationInstance, or null on a fresh start. Each surviving task is
		// pointed at this instance as its listener.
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
	 * Path of the page on screen, taken from the N-up list while N-up is active. mCurrentPage must
	 * be within 1 and the size of that list.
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
	 * The order of steps matters. checkIntent fills the lists and modes, initDataSetting may
	 * switch to web mode, and the image-view sizes must exist before initLayout sizes the preview
	 * views and draws the first page.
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

		// The layout is inflated only after the sizes are computed, because initLayout applies
		// them to the preview views as soon as the views are found.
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

    ////////////////////////////////////
    // + Method
    ////////////////////////////////////

    public void onWindowFocusChanged (boolean hasFocus){
        // Runs each time the window gains focus, not just once. It caches the top of the content
        // area, stops at the license dialog if needed, and otherwise unblocks input and starts
        // multi-file creation when no such task exists yet.
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){

            //--------------------------------
            //コンテンツ表示領域の上端位置の取得(未保存の場合のみ)
            //--------------------------------
            int statusBarHeight = mPref.getInt("contentViewTop Size", 0);
            // A stored 0 means the offset was never measured. The top of the content view is saved
            // so calculationImageViewSize, on later launches, can subtract it from the display
            // height.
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
                // Input stays blocked. Dialog 123 records the agreement, and when it closes the
                // window regains focus and this method runs again.
                showDialog(123);
                return;
            }
            mIsEventBlock = false;

            if(!mMode.equals("pdf")){
                //--------------------------------
                //ビットマップ画像作成処理
                //--------------------------------
                int fileType = -1;
                //1ファイルのときのみタイプを格納
                if(mPreviewItemList.size() == 1){
                    fileType = FileType.checkFileType(mPreviewItemList.get(0).getPath());
                }
                // Multi-file mode, or a single file of type 10 (the type isTextFile treats as
                // text), needs its pages generated. -1 is the id passed for this first build,
                // while reload and font or margin changes pass -2.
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
     * Fills the page lists, page counts, modes and paper ratio from the intent, falling back to
     * saved state. Some extras are overwritten after reading (mCurrentPage with 1, mode2 with
     * null, msg1 with false), so a recreated activity holding the same intent does not apply them
     * again.
     */
    private void checkIntent(Bundle savedInstanceState){
        Intent  intent = getIntent();
        if (intent.getStringExtra("result") != null) {
            // An error result from the previous screen shows a toast and calls finish. The rest of
            // setup still runs on this instance.
            if (intent.getStringExtra("result").equals("error")) {
                Message.customToast(mActivity, (String) getResources().getText(R.string.error_back_top));
                finish();
            }
        }

        mOriginalPathList = getOriginalPathList(intent,savedInstanceState);
        mPreviewItemList = getPreviewPathList(intent,savedInstanceState);

        // プレビューパスが無い場合オリジナルパスを設定
        if(mPreviewItemList.size() <= 0){
            // With no separate preview list, the pages start as clones of the originals, so
            // preview edits are made on separate PreviewItem objects.
            mPreviewItemList.clear();
            mPreviewItemList = clonePreviewItemList(mOriginalPathList);
        }
        mNupPreviewItemList = getNupPreviewPathList(intent);
        // A non-empty N-up list switches to N-up pages, and the page count and range end then
        // follow that list instead of the preview list.
        if(mNupPreviewItemList.size()>0){
            mIsNupPreview = true;
            mCurrentStartPageNup = intent.getIntExtra("mCurrentStartPageNup", -1);
            mCurrentPageNup      = intent.getIntExtra("mCurrentPageNup", -1);

        }
        if(mIsNupPreview){
            mMaxPage    = mNupPreviewItemList.size();
            mEndScope   = mMaxPage;
        }else{
            mMaxPage    = mPreviewItemList.size();
            mEndScope   = mMaxPage;
        }
        // -1 marks the extra as absent. After it is read it is overwritten with 1, so a later
        // recreation starts on page 1.
        if (intent.getIntExtra("mCurrentPage", -1) != -1) {
            mCurrentPage = intent.getIntExtra("mCurrentPage", 1);
            intent.putExtra("mCurrentPage", 1);
        }

        if(intent.getStringExtra("mode") != null){
            mMode = intent.getStringExtra("mode");
        }

        // Paper size defaults to id 4, and mRatio is set from it before the image views are sized.
        mPaperSize = mPref.getInt("Paper Size", 4);
        mRatio = (float) PaperSize.getPaperRatio(mPaperSize);

        // The orientation comes from the intent first, then from saved state. Otherwise it is
        // unKnown, which lets pageChange choose it from the bitmap's shape.
        if(intent.getStringExtra("mode2") != null){
            mMode2 = intent.getStringExtra("mode2");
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

    /**
     * Shows the resize toast once and clears the flag in the intent so a recreated activity does
     * not repeat it.
     */
    private void checkIntentMessage(Intent intent) {

        if (intent.getBooleanExtra("msg1", false)) {
            Message.customToast(mActivity, getString(R.string.dialog_resize));
            intent.putExtra("msg1", false);
        }
    }

    /**
     * Prepares stored settings for this preview: the copy count, the data type for PDF, the job
     * name and the MAC entry. It also decides whether the pages start as placeholders, and
     * regenerates a web capture if one is the first page.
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
        // Outside N-up, the job name becomes the file name of the current page and the layout
        // index is reset to 0. During N-up both keep the values stored when the sheets were built.
        if(!mIsNupPreview){
            // Nupプレビュー時は更新しない
            e.putString("job", new File(getCurrentPath()).getName());
            e.putInt("layout_array", 0);
            e.commit();
        }
        WifiManager wifi;
        WifiInfo    info;
        // Stores whatever WifiInfo.getMacAddress returns under the MAC key.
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

        // PDF sources, and multi-file or single text sources, are marked for placeholder bitmaps.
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

                showDialog(100);

                mIsDummyCreate = true;

                e.putString("job", mPref.getString("job", ""));
                e.commit();
            }
        }
    }

    /**
     * Reads the display size, subtracts the cached content top, and sizes both preview views from
     * mRatio for the current screen orientation.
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
        displyHeight = displyHeight - statusBarHeight;

        // ImageView縦サイズの計算
        calculationVerticalImageViewSize(orientation,displyWidth,displyHeight);
        // ImageView横サイズの計算
        calculationHorizontalImageViewSize(orientation,displyWidth,displyHeight);
    }

    /**
     * Orientation 1 is Configuration.ORIENTATION_PORTRAIT. Width is a share of the screen width,
     * height is width times ratio, and both shrink if the height passes its cap. Portrait example,
     * 1080x1845 after the top offset, ratio 1.414: width 1080*28/50 = 604, height 854, below the
     * cap of 1162, so 604x854. Landscape example, 1920x1005: width 614, height 868, above the cap
     * of 824.1, so height 824.1 and width 582.8.
     */
    private void calculationVerticalImageViewSize(int orientation,int displyWidth,int displyHeight){

        // 縦方向の場合
        if (orientation == 1) {
            mVerticalImgWidthSize = ((displyWidth*28)/50);
            mVerticalImgHeightSize = (int)((((displyWidth*28)/50)*mRatio));

            if ( mVerticalImgHeightSize > (displyHeight*0.63) ) {
                mVerticalImgHeightSize = (float) (displyHeight*0.63);
                mVerticalImgWidthSize = mVerticalImgHeightSize / mRatio;
            }
        }
        // 横方向の場合
        else{
            mVerticalImgWidthSize = ((displyWidth*32)/100);
            mVerticalImgHeightSize = (int)((((displyWidth*32)/100)*mRatio));
            if ( mVerticalImgHeightSize > (displyHeight*0.82) ) {
                mVerticalImgHeightSize = (float) (displyHeight*0.82);
                mVerticalImgWidthSize = mVerticalImgHeightSize / mRatio;
            }
        }

    }

    /**
     * Height is a share of the screen height, width is height times ratio, and both shrink if the
     * width passes its cap. Portrait example, 1080x1845, ratio 1.414: height 719.55, width 1017.4,
     * below the cap of 1036.8. Landscape example, 1920x1005: height 603, width 852.6, below the
     * cap of 1132.8.
     */
    private void calculationHorizontalImageViewSize(int orientation,int displyWidth,int displyHeight){

        // 縦方向の場合
        if (orientation == 1) {
            mHorizontalImgHeightSize = (float) (displyHeight*0.39);
            mHorizontalImgWidthSize = mHorizontalImgHeightSize * mRatio;
            if ( mHorizontalImgWidthSize > (displyWidth*0.96) ) {
                mHorizontalImgWidthSize = (float) (displyWidth*0.96);
                mHorizontalImgHeightSize = mHorizontalImgWidthSize / mRatio;
            }
        }
        // 横方向の場合
        else{
            mHorizontalImgHeightSize = (float) (displyHeight*0.6);
            mHorizontalImgWidthSize = mHorizontalImgHeightSize * mRatio;
            if ( mHorizontalImgWidthSize > (displyWidth*0.59) ) {
                mHorizontalImgWidthSize = (float) (displyWidth*0.59);
                mHorizontalImgHeightSize = mHorizontalImgWidthSize / mRatio;
            }
        }

    }

    /**
     * Looks up the portrait widgets. onClick calls it again after switching to the portrait
     * layout, before it refreshes their values.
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
     * Drops the portrait widget and adapter references in onDestroy after the bitmaps are
     * recycled. onClick checks these fields for null before comparing.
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

	//レイアウトの設定
	private void initLayout() {
		// キーボードを隠す
		keybordHidden();
		// カスタムスピナー用EditText操作不可
		setEdittextFocasable(false);
		// リスナー設定
		setListener();

		// カメラボタンの非表示設定（Nアップ表示・CameraMode以外・10ページ以上）
		boolean isGone = false;
		// Camera buttons are hidden here for the listed cases, and onActivityResult also hides
		// them once a new photo brings the page count to 10.
		if (mIsNupPreview || !mMode.equals("CameraMode") || mMaxPage >= 10) {
			isGone = true;
		}
		if (isGone) {
			mVerticalCameraBtn.setVisibility(View.GONE);
			mHorizontalCameraBtn.setVisibility(View.GONE);
		}

		// Next・Previousの現在ページ・最大ページ表示設定
		mVerticalCurrentPageText.setText(String.valueOf(mCurrentPage));
		mVerticalMaxPageText.setText(String.valueOf(mMaxPage));
		mHorizontalCurrentPageText.setText(String.valueOf(mCurrentPage));
		mHorizontalMaxPageText.setText(String.valueOf(mMaxPage));

		// PDFファイルの場合
		if ("pdf".equals(mMode)) {
			// 調整ボタン非表示
			mVerticalAjustBtn.setVisibility(View.GONE);
			mHorizontalAjustBtn.setVisibility(View.GONE);
			// 縦向き・横向きの強制ボタン非活性
			mVerticalLandscapePreviewBtn.setEnabled(false);
			mHorizontalVerticalPreviewBtn.setEnabled(false);

			// PDFダミー画像の場合
			if (mIsDummyCreate) {
				// PDFプレビュー非対応表示
				mPdfNotPreviewTextViewVertivcal.setVisibility(View.VISIBLE);
				mPdfNotPreviewTextViewHorizontal.setVisibility(View.VISIBLE);
				// ページ表示を「-」にする
				mVerticalCurrentPageText.setText("-");
				mVerticalMaxPageText.setText("-");
				mHorizontalCurrentPageText.setText("-");
				mHorizontalMaxPageText.setText("-");
			}
		}

		// プレビュー画面背景色
		mVerticalPreview.setBackgroundColor(Color.WHITE);
		mHorizontalPreviewView.setBackgroundColor(Color.WHITE);

		// Tells both preview views the source mode, so they can adjust their own behaviour to it.
		mVerticalPreview.setMode(mMode);
		mHorizontalPreviewView.setMode(mMode);

		// プレビュー画面サイズ設定
		FrameLayout.LayoutParams verticalLayout = new FrameLayout.LayoutParams(
				(int) mVerticalImgWidthSize, (int) mVerticalImgHeightSize);
		// Preview views are centred in their frames at the computed pixel sizes, which pageChange
		// later uses to fit each bitmap.
		verticalLayout.gravity = Gravity.CENTER;
		mVerticalPreview.setLayoutParams(verticalLayout);

		FrameLayout.LayoutParams horizontalLayout = new FrameLayout.LayoutParams(
				(int) mHorizontalImgWidthSize, (int) mHorizontalImgHeightSize);
		horizontalLayout.gravity = Gravity.CENTER;
		mHorizontalPreviewView.setLayoutParams(horizontalLayout);

		/* 用紙サイズ */
		mVerticalPaperSizeAdapter = ArrayAdapter.createFromResource(this,
				R.array.paper_size, android.R.layout.simple_spinner_item);
		mVerticalPaperSizeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mVerticalPaperSizeSpinner.setAdapter(mVerticalPaperSizeAdapter);
		// PaperSize.getSpinnerId turns the stored paper id into a spinner position. The paper
		// dialog maps the position back with getPaperId.
		mVerticalPaperSizeSpinner.setSelection(PaperSize.getSpinnerId(mPaperSize));
		mVerticalPaperSizeSpinner.setFocusable(false);

		mHorizontalPaperSizeAdapter = ArrayAdapter.createFromResource(this,
				R.array.paper_size, android.R.layout.simple_spinner_item);
		mHorizontalPaperSizeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mHorizontalPaperSizeSpinner.setAdapter(mHorizontalPaperSizeAdapter);
		mHorizontalPaperSizeSpinner.setSelection(PaperSize
				.getSpinnerId(mPaperSize));
		mHorizontalPaperSizeSpinner.setFocusable(false);

		/* 両面 */
		mVerticalDuplexAdapter = ArrayAdapter.createFromResource(this,
				R.array.duplex, android.R.layout.simple_spinner_item);
		mVerticalDuplexAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mVerticalDuplexSpinner.setAdapter(mVerticalDuplexAdapter);

		// Duplex spinner positions are 0 for no duplex (the default position, left as it is), 1
		// for long edge and 2 for short edge. startTouchEvent and dialog 109 use the same mapping.
		if (mPref.getString("duplex", "").equals("longedge")) {
			mVerticalDuplexSpinner.setSelection(1);
		}
		if (mPref.getString("duplex", "").equals("shortedge")) {
			mVerticalDuplexSpinner.setSelection(2);
		}

		mHorizontalDuplexAdapter = ArrayAdapter.createFromResource(this,
				R.array.duplex, android.R.layout.simple_spinner_item);
		mHorizontalDuplexAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mHorizontalDuplexSpinner.setAdapter(mHorizontalDuplexAdapter);

		if (mPref.getString("duplex", "").equals("longedge")) {
			mHorizontalDuplexSpinner.setSelection(1);
		}
		if (mPref.getString("duplex", "").equals("shortedge")) {
			mHorizontalDuplexSpinner.setSelection(2);
		}

		/* 色 */
		mVerticalColorAdapter = ArrayAdapter.createFromResource(this,
				R.array.color, android.R.layout.simple_spinner_item);
		mVerticalColorAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mVerticalColorSpinner.setAdapter(mVerticalColorAdapter);

		mHorizontalColorAdapter = ArrayAdapter.createFromResource(this,
				R.array.color, android.R.layout.simple_spinner_item);
		mHorizontalColorAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mHorizontalColorSpinner.setAdapter(mHorizontalColorAdapter);

		// 色（テキストのみ or テキスト+画像データ混在）
		for (PreviewItem item : mOriginalPathList) {
			// Sorts the original files into text (type 10) and everything else, stopping as soon
			// as both kinds have been seen.
			if (FileType.checkFileType(item.getPath()) == 10) {
				mHasText = true;
			} else {
				mHasImage = true;
			}

			if (mHasText && mHasImage) {
				break;
			}
		}

		// 色（テキストのみ）
		if (mHasText && !mHasImage) {
			// Text-only sources force monochrome. The stored colour becomes set_mono, both
			// spinners show position 1 and cannot be changed.
			SharedPreferences.Editor editor = mPref.edit();
			editor.putString("color", "set_mono");
			editor.commit();
			mVerticalColorSpinner.setSelection(1);
			mHorizontalColorSpinner.setSelection(1);
			mVerticalColorSpinner.setEnabled(false);
			mHorizontalColorSpinner.setEnabled(false);

			// 色（テキスト+画像データ混在 or その他）
		} else {
			// Mixed or image sources show the stored colour choice, where position 1 means
			// set_mono and position 0 is the default.
			if (mPref.getString("color", "").equals("set_mono")) {
				mVerticalColorSpinner.setSelection(1);
			}
			if (mPref.getString("color", "").equals("set_mono")) {
				mHorizontalColorSpinner.setSelection(1);
			}
		}

		// プリンター
		updatePrinterView();

		// The first page is drawn here, since viewFlipperChange ends with pageChange. Placeholders
		// always use portrait. An unKnown orientation also starts in portrait, and pageChange may
		// then switch it.
		if (mIsDummyCreate) {
			// PDF画像無し→縦向き固定表示
			viewFlipperChange(0);

		} else {
			// mMode2がlandscapeの場合は横表示
			if (mMode2.equals("landscape")) {
				viewFlipperChange(1);

			} else {
				viewFlipperChange(0);
			}
		}

		// カスタムスピナー用EditText操作可
		setEdittextFocasable(true);
	}

	// リスナー設定
	private void setListener() {
		// 接続画面スタート時に終了
		Utility.setOnMainActivityStartListener(new CustomListener.OnMainActivityStartListener() {
			@Override
			public void onMainActivityStart() {
				finish();
			}
		});

		//Vertical
		mVerticalPreview
				.setOnPreviewImageMatrixChangeListener(this);
		// Both preview views report matrix changes, flings and mode changes to this activity.
		mVerticalPreview.setOnPreviewFlingListener(this);
		mVerticalPreview.setOnPreviewModeChangeListener(this);
		//Horizontal
		mHorizontalPreviewView
				.setOnPreviewImageMatrixChangeListener(this);
		mHorizontalPreviewView.setOnPreviewFlingListener(this);
		mHorizontalPreviewView.setOnPreviewModeChangeListener(this);

		//前へ・次へボタン
		mVerticalLeftBtn.setOnClickListener(this);
		mVerticalRightBtn.setOnClickListener(this);
		mHorizontalLeftBtn.setOnClickListener(this);
		mHorizontalRightBtn.setOnClickListener(this);
		//縦横変更ボタン
		if(!mMode.equals("pdf")){
			// In PDF mode the orientation buttons get no listener, and initLayout has already
			// disabled them.
			mVerticalLandscapePreviewBtn.setOnClickListener(this);
			mHorizontalVerticalPreviewBtn.setOnClickListener(this);
		}
		//カメラ撮影ボタン
		mVerticalCameraBtn.setOnClickListener(this);
		mHorizontalCameraBtn.setOnClickListener(this);

		//horizontal/Vertical 設定ボタン
		mVerticalOtherSettingBtn.setOnClickListener(this);
		mVerticalCopyNumIncrementBtn.setOnClickListener(this);
		mVerticalCopyNumDecrementBtn.setOnClickListener(this);
		mHorizontalOtherSettingBtn.setOnClickListener(this);
		mHorizontalCopyNumIncrementBtn.setOnClickListener(this);
		mHorizontalCopyNumDecrementBtn.setOnClickListener(this);

		//horizontal/Vertical 調整ボタン
		mVerticalAjustBtn.setOnClickListener(this);
		mHorizontalAjustBtn.setOnClickListener(this);

		//horizontal/Vertical プリンタ情報ボタン
		mVerticalPrinterInfoBtn.setOnClickListener(this);
		mHorizontalPrinterInfoBtn.setOnClickListener(this);

		//horizontal/Vertical プリントアウトボタン
		mVerticalPrintoutBtn.setOnClickListener(this);
		mHorizontalPrintoutBtn.setOnClickListener(this);

		//horizontal/Vertical ドロップダウンメニュー
		mVerticalPaperSizeSpinner.setOnTouchListener(this);
		// Spinners get touch listeners instead of item listeners. onTouch consumes ACTION_UP, so
		// the spinner's own dropdown does not open and startTouchEvent shows a choice dialog
		// instead.
		mVerticalDuplexSpinner.setOnTouchListener(this);
		mVerticalColorSpinner.setOnTouchListener(this);
		mHorizontalPaperSizeSpinner.setOnTouchListener(this);
		mHorizontalDuplexSpinner.setOnTouchListener(this);
		mHorizontalColorSpinner.setOnTouchListener(this);

		//horizontal/Vertical プリンタ名表示
		mVerticalPrinterNameText.setOnClickListener(this);
		mHorizontalPrinterNameText.setOnClickListener(this);
	}

	// プリンター表示更新
	private void updatePrinterView() {
		/* プリンタを取得できなかった場合表示を直す */
		if (mPrinterPref.getString("Printer" + mPrinterPref.getInt("SELECT_PRINTER", 0), "").equals("")) {
			// Printer entries are stored as "Printer" plus the index in SELECT_PRINTER. An empty
			// entry shows the no-printer text and hides both info buttons.
			mVerticalPrinterNameText.setText(getResources().getText(R.string.preview2_no_ip).toString());
			mHorizontalPrinterNameText.setText(getResources().getText(R.string.preview2_no_ip).toString());
			mVerticalPrinterInfoBtn.setVisibility(View.GONE);
			mHorizontalPrinterInfoBtn.setVisibility(View.GONE);

		} else {
			// The whole stored entry is shown. getIPAddress and printStart take the address from
			// the part after its first newline.
			mVerticalPrinterNameText.setText(mPrinterPref.getString("Printer" + mPrinterPref
					.getInt("SELECT_PRINTER", 0), ""));
			mHorizontalPrinterNameText.setText(mPrinterPref.getString("Printer" + mPrinterPref
					.getInt("SELECT_PRINTER", 0), ""));
			mVerticalPrinterInfoBtn.setVisibility(View.VISIBLE);
			mHorizontalPrinterInfoBtn.setVisibility(View.VISIBLE);
		}
	}

	// リストを複製
	private ArrayList<PreviewItem> clonePreviewItemList(
			ArrayList<PreviewItem> cloneBaseList) {
		// Copies each item with PreviewItem.clone, so the returned list is a separate list from
		// its source.
		ArrayList<PreviewItem> cloneList = new ArrayList<PreviewItem>();

		for (PreviewItem item : cloneBaseList) {
			cloneList.add(item.clone());
		}

		return cloneList;
	}

	// Intentから選択ファイルリスト生成
	private ArrayList<PreviewItem> getOriginalPathList(Intent processImageIntent, Bundle savedInstanceState) {
		// Resolves the chosen files in this order: saved state, a single EXTRA_STREAM or data URI,
		// a list of EXTRA_STREAM URIs (which selects multi mode), an originalPathList extra, then
		// a plain path extra. File ids are 1-based positions. A lone file of type 11 switches to
		// PDF mode.
		ArrayList<PreviewItem> originalPathList = new ArrayList<PreviewItem>();

		if (savedInstanceState != null
				&& savedInstanceState.getParcelableArrayList("originalPathList") != null) {
			originalPathList = savedInstanceState.getParcelableArrayList("originalPathList");

		} else {
			ArrayList<Parcelable> uris = processImageIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			// A single stream URI, or failing that the intent data, takes priority over the URI
			// list read above.
			Uri uri = (Uri) processImageIntent.getParcelableExtra(Intent.EXTRA_STREAM);

			if (uri == null) {
				uri = processImageIntent.getData();
			}

			String path = null;
			if (uri != null) {
				try {
					if ("content".equals(uri.getScheme())) {
						// URIs containing this package prefix are queried only for the display
						// name. If the name's type is not one of the excluded ones and has an
						// extension string, the file is downloaded and the temporary directory is
						// recorded as the path.
						if (uri.toString().indexOf("com.quickoffice.") != -1) {
							Uri pUri = uri;
							String pName = "";
							String[] ATTACHMENT_META_COLUMNS = {
									OpenableColumns.DISPLAY_NAME,
									OpenableColumns.SIZE};
							Cursor c = getContentResolver().query(uri,
									ATTACHMENT_META_COLUMNS, null, null,
									null);

							if (c != null) {
								try {
									if (c.moveToFirst()) {
										int index = 0;
										pName = c.getString(index++);
										c.getInt(index);
									}
								} finally {
									c.close();
								}
							}

							if (pName == null) {
								pName = uri.getLastPathSegment();
							}

							int type = FileType.checkFileType(pName);
							// Types -1, 12, 14, 16, 18, 20 and 22 are not downloaded, and the path
							// then stays null.
							if (type != -1 && type != 12
									&& type != 14
									&& type != 20
									&& type != 22
									&& type != 16
									&& type != 18) {

								String filetype = FileType
										.checkFileTypeString(pName);
								if (filetype != null) {
									filetype = "." + filetype;
									// getFileOnDrive only starts a background download. The path
									// recorded is the temporary directory, not a finished file.
									getFileOnDrive(filetype,
											processImageIntent, pUri);
									path = FilePath.PATH_DIRECTORY_TMP;
								}
							}
						} else {
							Cursor c = getContentResolver().query(uri, null, null, null, null);
							if (c != null) {
								c.moveToFirst();
								// _data列がある場合はローカルのファイルパスを使う

								if (c.getColumnIndex(MediaStore.Files.FileColumns.DATA) > -1) {
									// With a _data column, the local path is used directly, except
									// for URIs with the other package prefix, which are always
									// downloaded, and rows where the path is null, which are
									// downloaded too.
									if (uri.toString().indexOf(
											"com.microsoft.skydrive.") != -1) {
										getFileOnDrive(c, processImageIntent,
												uri);
										path = FilePath.PATH_DIRECTORY_TMP;

									} else {
										path = c.getString(c.getColumnIndex(
												MediaStore.Files.FileColumns.DATA));
										if (path == null) {
											getFileOnDrive(c,
													processImageIntent, uri);
											path = FilePath.PATH_DIRECTORY_TMP;
										}
									}

								} else {
									// _data列が無い場合はダウンロードする
									Uri pUri = uri;
									// Without a _data column, the content is downloaded and the
									// temporary directory is recorded.
									getFileOnDrive(c, processImageIntent, pUri);
									path = FilePath.PATH_DIRECTORY_TMP;
								}
								c.close();

							} else {
								// A content URI that gives no cursor falls back to its own path
								// part.
								path = uri.getPath();
							}
						}

					} else {
						// URIs with other schemes, such as file URIs, use their path directly.
						path = uri.getPath();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				if (path != null) {
					// A single file always gets id 1.
					originalPathList.add(new PreviewItem(path, 1));
				}

			} else if (uris != null) {
				mMode = "multi";

				try {
					int i = 0;
					for (; i < uris.size(); i++) {
						// Each shared URI is queried for its _data path, or its own path when no
						// cursor comes back. Ids follow the position in the shared list, so an
						// entry without a path leaves a gap in the ids.
						Cursor c = getContentResolver().query(
								Uri.parse(uris.get(i).toString()), null, null, null,
								null);
						if (c != null) {
							c.moveToFirst();
							path = c.getString(c.getColumnIndex(
									MediaStore.Files.FileColumns.DATA));
							c.close();
							if (path != null) {
								originalPathList.add(new PreviewItem(path, (i + 1)));
							}

						} else {
							path = Uri.parse(uris.get(i).toString()).getPath();
							if (path != null) {
								originalPathList.add(new PreviewItem(path, (i + 1)));
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// ArrayList<PreviewItem>
			} else if (processImageIntent.
					getParcelableArrayListExtra("originalPathList") != null) {
				originalPathList = processImageIntent.getParcelableArrayListExtra("originalPathList");

				// String
			} else if (processImageIntent.getStringExtra("path") != null) {
				originalPathList.add(new PreviewItem(
						processImageIntent.getStringExtra("path"), 1));
			}
		}

		// PDFファイル1件の場合
		if (originalPathList.size() == 1 && FileType.checkFileType(originalPathList.get(0).getPath()) == 11) {
			// PDF mode is chosen only when exactly one file of type 11 was resolved.
			mMode = "pdf";

		}
		return originalPathList;
	}

	// GoogleDriveからファイルを取ってくる場合
	private void getFileOnDrive(Cursor c, Intent processImageIntent, Uri uri) {
		// The mime type comes from the cursor, or from the intent if there is no mime_type column.
		// The download then runs as a background task.
		String filetype = getFileTypeOnDrive(c, processImageIntent);
		mDownloadGoogleDriveFileAsyncTask = new DownloadGoogleDriveFileAsyncTask(mActivity, uri, filetype);
		mDownloadGoogleDriveFileAsyncTask.execute();
	}

	private void getFileOnDrive(String filetype, Intent processImageIntent, Uri uri) {
		mDownloadGoogleDriveFileAsyncTask = new DownloadGoogleDriveFileAsyncTask(mActivity, uri, filetype);
		mDownloadGoogleDriveFileAsyncTask.execute();
	}

	private String getFileTypeOnDrive(Cursor c, Intent processImageIntent) {
		String filetype;
		// mime_type列が無い場合はIntentのタイプを使う
		int typeIndex = c
				.getColumnIndex("mime_type");
		if (typeIndex == -1) {
			filetype = processImageIntent.getType();

		} else {
			filetype = c.getString(typeIndex);
		}

		return filetype;
	}

	// プレビュー用ファイルリスト生成
	private ArrayList<PreviewItem> getPreviewPathList(Intent processImageIntent, Bundle savedInstanceState) {
		// Preview files come from saved state, then from a pdfImagePathList extra, then from a
		// previewPathList extra. Otherwise the list is empty and checkIntent clones the originals.
		ArrayList<PreviewItem> previewPathList = new ArrayList<PreviewItem>();

		if (savedInstanceState != null&& savedInstanceState.getParcelableArrayList("previewPathList") != null) {
			previewPathList.clear();
			previewPathList = savedInstanceState.getParcelableArrayList("previewPathList");

			// PDF&XPS
		} else if (processImageIntent.getParcelableArrayListExtra("pdfImagePathList") != null) {
			previewPathList.clear();
			// PDF page images arrive as strings, and each becomes an item with file id 1, so all
			// pages are tied to the single source file.
			ArrayList<String> pdfImagePathList = processImageIntent.getStringArrayListExtra("pdfImagePathList");

			for (String pdfImagePath : pdfImagePathList) {
				previewPathList.add(new PreviewItem(pdfImagePath, 1));
			}

			// その他
		} else if (processImageIntent.getParcelableArrayListExtra("previewPathList") != null) {
			previewPathList.clear();
			previewPathList = processImageIntent.getParcelableArrayListExtra("previewPathList");
		}

		return previewPathList;
	}

	private ArrayList<PreviewItem> getNupPreviewPathList(Intent processImageIntent) {
		ArrayList<PreviewItem> nUpPreviewPathList = new ArrayList<PreviewItem>();
		// N-up pages are taken only when the stored layout index is at most 2 (which includes -1
		// when unset) and the extra exists.
		if (mPref.getInt("layout_array", -1) <= 2 && processImageIntent.getParcelableArrayListExtra("nUpPreviewPathList") != null) {
			nUpPreviewPathList = processImageIntent.getParcelableArrayListExtra("nUpPreviewPathList");
		}
		return nUpPreviewPathList;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Acts like a press on a spinner: DOWN presses it, moving outside releases the press, and
		// UP opens the dialog only if the press survived.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mIsTouchEnabled = true;
			v.setPressed(true);
			break;
		case MotionEvent.ACTION_MOVE:
			float movePointX = event.getX();
			float movePointY = event.getY();

			int[] coordinates = new int[2];
			v.getLocationOnScreen(coordinates);
			int x = coordinates[0];
			int y = coordinates[1];

			// 30 divided by the screen density, plus 0.5, then truncated. Density 2 gives 15
			// pixels and density 3 gives 10. It extends the allowed area below the view by that
			// many pixels.
			int minRright = (int) (30 / getResources().getDisplayMetrics().density + 0.5f);

			// タッチ位置がビューの範囲外に出たら押下状態を解除する
			boolean isRange;
			// x and y sit on both sides of each test, so this reduces to 0 < eventX < width and 0
			// < eventY < height + minRright in view-local coordinates.
			if ((x < x + movePointX) && (x + movePointX < x + v.getWidth())
					&& (y < y + movePointY)
					&& (y + movePointY < y + v.getHeight() + minRright)) {
				isRange = true;
			} else {
				isRange = false;
			}
			if (!isRange) {
				mIsTouchEnabled = false;
				v.setPressed(false);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsTouchEnabled) {
				startTouchEvent(v);
			}
			mIsTouchEnabled = false;
			v.setPressed(false);
			// UP is consumed, which stops the spinner's own click handling.
			return true;
		}
		return false;
	}

	/**
	 * Sets mArrayItemNum to the stored choice, so the dialog opens with that item checked. Then it
	 * shows the colour (105), paper (106) or duplex (109) dialog.
	 */
	private void startTouchEvent(View v) {
		if ((mVerticalColorSpinner != null && mVerticalColorSpinner.equals(v))
				|| (mHorizontalColorSpinner != null && mHorizontalColorSpinner
						.equals(v))) {
			if (mPref.getString("color", "").equals("set_mono")) {
				mArrayItemNum = 1;
			} else {
				mArrayItemNum = 0;
			}
			showDialog(105);

		} else if ((mVerticalPaperSizeSpinner != null && mVerticalPaperSizeSpinner
				.equals(v))
				|| (mHorizontalPaperSizeSpinner != null && mHorizontalPaperSizeSpinner
						.equals(v))) {
			mArrayItemNum = PaperSize.getSpinnerId(mPaperSize);
			showDialog(106);

		} else if ((mVerticalDuplexSpinner != null && mVerticalDuplexSpinner
				.equals(v))
				|| (mHorizontalDuplexSpinner != null && mHorizontalDuplexSpinner
						.equals(v))) {
			// Unknown or missing duplex values are shown as position 0.
			if (mPref.getString("duplex", "").equals("shortedge")) {
				mArrayItemNum = 2;
			} else if (mPref.getString("duplex", "").equals("no_duplex")) {
				mArrayItemNum = 0;
			} else if (mPref.getString("duplex", "").equals("longedge")) {
				mArrayItemNum = 1;
			} else {
				mArrayItemNum = 0;
			}
			showDialog(109);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("PreviewActivity", "onResume");
		mIsPause = false;

		// Shows the copy count in both layouts, then attaches the text watcher to the field of the
		// visible layout.
		mVerticalCopyNumEditText.setText(String.valueOf(mCopyNum));
		mHorizontalCopyNumEditText.setText(String.valueOf(mCopyNum));

		setTextChangedListener(mPreviewMode);

		// A progress dialog left open is dismissed once no task field is set and no first SNMP
		// query is pending.
		if (!nullCheck(mProgressDialog)) {
			if ((nullCheck(mSendingTask)) && (nullCheck(mWebCreateTask))
					&& (nullCheck(mAcquisitionInfoTask))
					&& (nullCheck(mMultiFileCreateTask))
					&& (nullCheck(mNupCreateTask)) && (nullCheck(mRotateTask))) {
				if (!mIsSearching) {
					dismissProgress();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v("PreviewActivity", "onPause");
		// Pausing cancels any print send and saves the copy count. Background tasks and SNMP are
		// cancelled only when the activity is finishing, so a configuration change keeps them
		// running.
		mIsPause = true;

		if (mSendingTask != null) {
			mSendingTask.startCancel(true);
			mSendingTask = null;
		}

		if (mSendingTask != null && mSendingTask.mProgressDialog != null) {
			Log.v("this.m_SimpleThread.m_ProgressDialog.isShowing()",
					String.valueOf(mSendingTask.mProgressDialog.isShowing()));
			if (mSendingTask.mProgressDialog.isShowing()) {
				mSendingTask.mProgressDialog.dismiss();
			}
		}

		saveCopyNum(mCopyNum);

		if (isFinishing()) {
			if (mMultiFileCreateTask != null) {
				mMultiFileCreateTask.cancel(true);
			}
			if (mNupCreateTask != null) {
				mNupCreateTask.cancel(true);
			}
			if (mWebCreateTask != null) {
				mWebCreateTask.cancel(true);
			}
			if (mAcquisitionInfoTask != null) {
				mAcquisitionInfoTask.cancel(true);
				if (!nullCheck(mSnmpData)) {
					mSnmpData.cancel();
				}
			}
			if (mIsSearching && !nullCheck(mSnmpData)) {
				mSnmpData.cancel();
			}
		}

		// A running IP address check thread is interrupted, and its dialog is dismissed and
		// dropped.
		if (mMFPIPAddressCheckThread != null) {
			mMFPIPAddressCheckThread.interrupt();
			if (mMFPIPAddressCheckDialog != null) {
				mMFPIPAddressCheckDialog.dismiss();
				mMFPIPAddressCheckDialog = null;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("PreviewActivity", "onDestroy");

		// Bitmaps and view references are released on every destroy. Tasks are cancelled only when
		// the destroy follows a pause that is not a configuration change.
		Utility.recycleBitmap(mBitmap);
		Utility.recycleBitmap(mHorizontalPreviewView);
		Utility.recycleBitmap(mVerticalPreview);

		clearViewHorizontal();
		clearViewVertical();

		mPageChangeToast = null;

		if (mIsPause && !mIsRetainNonConfigurationInstance) {
			if (!nullCheck(mSendingTask)) {
				mSendingTask.startCancel(true);
			}
			if (!nullCheck(mWebCreateTask)) {
				mWebCreateTask.cancel(true);
			}
			if (!nullCheck(mAcquisitionInfoTask)) {
				mAcquisitionInfoTask.cancel(true);
			}
			if (!nullCheck(mMultiFileCreateTask)) {
				mMultiFileCreateTask.cancel(true);
			}
			if (!nullCheck(mNupCreateTask)) {
				mNupCreateTask.cancel(true);
			}
			if (!nullCheck(mRotateTask)) {
				mRotateTask.cancel(true);
			}
			// After onNewIntent the progress dialog is left alone, because the new instance takes
			// it over.
			if (!mIsOnNewIntent) {
				dismissProgress();
			}
			if (mIsSearching && !nullCheck(mSnmpData)) {
				mSnmpData.cancel();
			}
		}
	}

	/**
	 * Returns true when the argument is null.
	 */
	private boolean nullCheck(Object obj) {
		boolean isNull = false;
		if (obj == null) {
			isNull = true;
		}
		return isNull;
	}

	/**
	 * Finds the original file with the given id and reports whether its type is 10. An id with no
	 * match gives false.
	 */
	private boolean isTextFile(int targetId) {
		int mimeType = -1;
		for (PreviewItem item : mOriginalPathList) {
			if (item.getFileId() == targetId) {
				mimeType = FileType.checkFileType(item.getPath());
				break;
			}
		}
		boolean isText;
		if (mimeType == 10) {
			isText = true;
		} else {
			isText = false;
		}
		return isText;
	}

	/**
	 * In N-up, returns clones of all N-up pages. Otherwise it returns the preview items whose
	 * original file is not text, in the order of the original list. These are the same objects
	 * held in mPreviewItemList.
	 */
	private ArrayList<PreviewItem> getRotateFileList() {
		ArrayList<PreviewItem> fileList = null;

		if (mIsNupPreview) {
			// 回転対象のリストを作成:NIUpの場合
			fileList = clonePreviewItemList(mNupPreviewItemList);
		} else {
			// 回転対象のリストを作成:NIUpではない場合
			ArrayList<Integer> idList = new ArrayList<Integer>();
			for (PreviewItem item : mOriginalPathList) {
				int imageType = FileType.checkFileType(item.getPath());
				if (imageType != 10) {
					idList.add(item.getFileId());
				}
			}
			fileList = new ArrayList<PreviewItem>();
			for (int id : idList) {
				for (PreviewItem item : mPreviewItemList) {
					if (item.getFileId() == id) {
						fileList.add(item);
					}
				}
			}
		}

		return fileList;
	}

	/**
	 * Clears N-up state, then points pages back to unedited files. Camera, web and text pages get
	 * their fixed path for the page number (from 1), and other pages get clones of their
	 * originals. The activity is then restarted through setIntent with the updated lists.
	 * isAllReset false handles only the current page.
	 */
	private void startReset(boolean isAllReset) {
		
		mNupPreviewItemList.clear();
		mIsNupPreview = false;
	
		if (isAllReset) {
			if (mMode.equals("CameraMode")) {		
				for (int count = 0; count < mPreviewItemList.size(); count++) {
					int fileId = mPreviewItemList.get(count).getFileId();
					// Removing and re-adding at the same index keeps the page order while the item
					// is swapped.
					mPreviewItemList.remove(count);
					mPreviewItemList.add(count, new PreviewItem(FilePath
							.getFilePathOfCamera(count + 1), fileId));
				}
			} else if (mMode.equals("web")) {
				for (int count = 0; count < mPreviewItemList.size(); count++) {
					int fileId = mPreviewItemList.get(count).getFileId();
					mPreviewItemList.remove(count);
					mPreviewItemList.add(
							count,
							new PreviewItem(FilePath.getFilePathOfWeb(count + 1), fileId));
				}
			} else {
				for (int i = 0; i < mPreviewItemList.size(); i++) {
					int id = mPreviewItemList.get(i).getFileId();
					if (isTextFile(id)) {
						mPreviewItemList.remove(i);
						mPreviewItemList.add(i, new PreviewItem(FilePath.getFilePathOfText(i + 1), id));
					} else {
						for (PreviewItem item : mOriginalPathList) {
							if (item.getFileId() == id) {
								mPreviewItemList.remove(i);
								mPreviewItemList.add(i, item.clone());
							}
						}
					}
				}
			}
			setIntent(PreviewActivity.class);
		} else {
			PreviewItem item = null;
			int pathIndex = mCurrentPage - 1;
			int fileId = mPreviewItemList.get(pathIndex).getFileId();
			if (mMode.equals("CameraMode")) {
				item = new PreviewItem(FilePath
						.getFilePathOfCamera(mCurrentPage), fileId);
			} else if (mMode.equals("web")) {
				item = new PreviewItem(FilePath.getFilePathOfWeb(mCurrentPage),
						fileId);
			} else {
				for (PreviewItem originalItem : mOriginalPathList) {
					if (originalItem.getFileId() == fileId) {
						if (FileType.checkFileType(originalItem.getPath()) == 10) {
							item = new PreviewItem(FilePath
									.getFilePathOfText(mCurrentPage), fileId);
						} else {
							item = originalItem.clone();
						}
						break;
					}
				}
			}
			// If no original matches the file id, the page is left as it is and no restart
			// happens.
			if (item != null) {
				mPreviewItemList.remove(pathIndex);
				mPreviewItemList.add(pathIndex, item);
				setIntent(PreviewActivity.class);
			}
		}
	}

	/**
	 * Passes the lists and current state to RotateTask by reference, then shows dialog 101. The
	 * wait message depends on hasTextFile. 90 rotates right and 270 rotates left.
	 */
	private void startRotate(int degree, ArrayList<PreviewItem> rotateFileList,
			boolean hasTextFile) {
		mRotateTask = new RotateTask(this, rotateFileList);
		mRotateTask.setOnTaskInformListener(this);
		Param param = new Param();
		param.mOriginalPathList = mOriginalPathList;
		param.mPreviewItemList = mPreviewItemList;
		param.mNupPreviewItemList = mNupPreviewItemList;
		param.mIsNupPreview = mIsNupPreview;
		param.mMode = mMode;
		param.mMode2 = mMode2;
		param.mDegree = degree;
		param.mCurrentPage = mCurrentPage;
		mRotateTask.execute(param);

		// テキストファイルを含む場合は専用の待機メッセージを表示
		if (hasTextFile) {
			mRotateProgressMessage = getString(R.string.rotate_wait_message);
		} else {
			mRotateProgressMessage = getString(R.string.wait_message);
		}
		showDialog(101);
	}

	/**
	 * Offers font size or margin. Each sets mArrayItemNum to the stored index (defaults 4 and 1)
	 * before it opens dialog 113 or 114.
	 */
	private AlertDialog sizeListDialog() {
		String[] items = {
				(String) getResources().getText(R.string.menu_size_title),
				(String) getResources().getText(R.string.menu_margin_title) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getText(R.string.menu_size_setting));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					mArrayItemNum = mPref.getInt("fontsize_array", 4);
					showDialog(113);
				} else if (which == 1) {
					mArrayItemNum = mPref.getInt("margin_array", 1);
					showDialog(114);
				}
			}
		});
		builder.setNeutralButton(R.string.dialog_Close, null);
		return builder.create();
	}

	/**
	 * Starts the given activity with the full preview state: lists, N-up flag, page count, modes
	 * and current page. Resets and paper-ratio changes use it to relaunch this activity, and the
	 * adjust buttons use it to open PictureEditActivity.
	 */
	private void setIntent(Class<?> cls) {
		Intent intent = new Intent(getApplicationContext(), cls);
		intent.putParcelableArrayListExtra("originalPathList",
				mOriginalPathList);
		intent.putParcelableArrayListExtra("previewPathList", mPreviewItemList);
		intent.putParcelableArrayListExtra("nUpPreviewPathList",
				mNupPreviewItemList);
		intent.putExtra("mIsNupPreview", mIsNupPreview);

		intent.putExtra("page", mMaxPage);
		intent.putExtra("mode", mMode);
		intent.putExtra("mode2", mMode2);
		intent.putExtra("mCurrentPage", mCurrentPage);
		startActivity(intent);

	}

	/**
	 * Same extras as setIntent, plus isPDFPreview in PDF mode, started for a result. The advanced
	 * settings screen returns to onActivityResult with request 203.
	 */
	private void setIntentResult(Class<?> cls, int requestCode) {
		Intent intent = new Intent(getApplicationContext(), cls);
		intent.putParcelableArrayListExtra("originalPathList",
				mOriginalPathList);
		intent.putParcelableArrayListExtra("previewPathList", mPreviewItemList);
		intent.putParcelableArrayListExtra("nUpPreviewPathList",
				mNupPreviewItemList);
		intent.putExtra("mIsNupPreview", mIsNupPreview);

		intent.putExtra("page", mMaxPage);
		intent.putExtra("mode", mMode);
		intent.putExtra("mode2", mMode2);
		intent.putExtra("mCurrentPage", mCurrentPage);

		if (mMode.equals("pdf")) {
			intent.putExtra("isPDFPreview", true);
		}
		startActivityForResult(intent, requestCode);
	}

	private void setIntent(ArrayList<Uri> uris) {
		Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
		i.setType("image/*");
		i.putExtra(Intent.EXTRA_STREAM, uris);
		startActivity(i);
	}

	/**
	 * The message warns about adjusted images: in web mode any adjusted page counts, otherwise
	 * only the current one does. OK regenerates the pages with WebFileCreateTask or with
	 * startMultiFileCreateTask(-2).
	 */
	private AlertDialog reloadDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(getResources().getText(R.string.dialog_reload_title));
		if (mMode.equals("web")) {
			if (hasAjustedImage()) {
				ad.setMessage(getResources().getText(
						R.string.dialog_reload_message2));
			} else {
				ad.setMessage(getResources().getText(
						R.string.dialog_reload_message));
			}
		} else {
			if (isCurrentAjusted()) {
				ad.setMessage(getResources().getText(
						R.string.dialog_reload_message2));
			} else {
				ad.setMessage(getResources().getText(
						R.string.dialog_reload_message));
			}
		}

		ad.setPositiveButton(getResources().getText(R.string.dialog_OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mMode.equals("web")) {
							Param param = new Param();
							param.mMode2 = mMode2;
							param.mMode = mMode;
							param.mRatio = mRatio;
							mWebCreateTask = new WebFileCreateTask(mActivity);
							mWebCreateTask
									.setOnTaskInformListener(PreviewActivity.this);
							mWebCreateTask.execute(param);
							showDialog(100);
						} else {
							startMultiFileCreateTask(-2);
						}
					}
				});
		ad.setNegativeButton(getResources().getText(R.string.dialog_Cancel),
				null);
		return ad.create();
	}

	/**
	 * A page counts as adjusted when its path starts with the adjust-picture path for its page
	 * number.
	 */
	private boolean isCurrentAjusted() {
		boolean flag = false;
		String path = mPreviewItemList.get(mCurrentPage - 1).getPath();
		if (path.startsWith(FilePath.getFilePathOfAdjustPicture(mCurrentPage))) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Checks every preview page with the same prefix test as isCurrentAjusted, using each page's
	 * 1-based position.
	 */
	private boolean hasAjustedImage() {
		boolean flag = false;
		for (int i = 0; i < mPreviewItemList.size(); i++) {
			String path = mPreviewItemList.get(i).getPath();
			if (path.startsWith(FilePath.getFilePathOfAdjustPicture(i + 1))) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Collects the ids of text originals, then reports whether any preview page with such an id
	 * has a path starting with the adjust-picture path for its position.
	 */
	private boolean hasAjustedText() {
		ArrayList<Integer> textList = new ArrayList<Integer>();
		for (PreviewItem originalItem : mOriginalPathList) {
			if (FileType.checkFileType(originalItem.getPath()) == 10) {
				textList.add(originalItem.getFileId());
			}
		}
		boolean flag = false;
		for (Integer textId : textList) {
			for (int i = 0; i < mPreviewItemList.size(); i++) {
				PreviewItem item = mPreviewItemList.get(i);
				if (textId == item.getFileId()) {
					String path = item.getPath();
					if (path.startsWith(FilePath.getFilePathOfAdjustPicture(i
							+ 1))) {
						flag = true;
						break;
					}
				}
			}
		}
		return flag;
	}

	/**
	 * Edits only the temporary scope copies. The range and current-page checkboxes work as a pair,
	 * one always checked. The page fields show dashes and are disabled in current-page mode.
	 */
	private AlertDialog pageSetDialog() {
		mTmpStartScope = mStartScope;
		mTmpEndScope = mEndScope;

		LayoutInflater factory = LayoutInflater.from(this);

		final View inputView = factory.inflate(R.layout.dialog_page_scope,
				null);
		final EditText editpage1 = (EditText) inputView
				.findViewById(R.id.dialog_page_start);
		final EditText editpage2 = (EditText) inputView
				.findViewById(R.id.dialog_page_end);
		final CheckBox scope = (CheckBox) inputView
				.findViewById(R.id.dialog_check_scope_print);
		final CheckBox current = (CheckBox) inputView
				.findViewById(R.id.dialog_check_current_print);

		final ImageButton up_button1 = (ImageButton) inputView
				.findViewById(R.id.up_scope1);
		final ImageButton down_button1 = (ImageButton) inputView
				.findViewById(R.id.down_scope1);
		final ImageButton up_button2 = (ImageButton) inputView
				.findViewById(R.id.up_scope2);
		final ImageButton down_button2 = (ImageButton) inputView
				.findViewById(R.id.down_scope2);

		editpage1.setText(String.valueOf(mStartScope));
		editpage2.setText(String.valueOf(mEndScope));

		if (mIsCheckedCurrentPrint) {
			// 現在編集中のページを印刷範囲
			current.setChecked(true);
			editpage1.setText("-");
			editpage2.setText("-");
			editpage1.setEnabled(false);
			editpage2.setEnabled(false);

			up_button1.setEnabled(false);
			down_button1.setEnabled(false);
			up_button2.setEnabled(false);
			down_button2.setEnabled(false);
		} else {
			// 指定範囲印刷
			scope.setChecked(true);
		}

		scope.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (scope.isChecked()) {
					// scopeを選択した場合
					mIsCheckedCurrentPrint = false;
					current.setChecked(false);
					editpage1.setText(String.valueOf(mTmpStartScope));
					editpage2.setText(String.valueOf(mTmpEndScope));
					editpage1.setEnabled(true);
					editpage2.setEnabled(true);

					up_button1.setEnabled(true);
					down_button1.setEnabled(true);
					up_button2.setEnabled(true);
					down_button2.setEnabled(true);

				} else {
					// 面だけの印刷を選択した場合
					mIsCheckedCurrentPrint = true;
					current.setChecked(true);
					editpage1.setText("-");
					editpage2.setText("-");
					editpage1.setEnabled(false);
					editpage2.setEnabled(false);

					up_button1.setEnabled(false);
					down_button1.setEnabled(false);
					up_button2.setEnabled(false);
					down_button2.setEnabled(false);

				}
			}
		});

		current.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (current.isChecked()) {
					// 面を選択した場合
					mIsCheckedCurrentPrint = true;
					scope.setChecked(false);
					editpage1.setText("-");
					editpage2.setText("-");
					editpage1.setEnabled(false);
					editpage2.setEnabled(false);

					up_button1.setEnabled(false);
					down_button1.setEnabled(false);
					up_button2.setEnabled(false);
					down_button2.setEnabled(false);
				} else {
					// scopeを選択した場合
					mIsCheckedCurrentPrint = false;
					scope.setChecked(true);
					editpage1.setText(String.valueOf(mTmpStartScope));
					editpage2.setText(String.valueOf(mTmpEndScope));
					editpage1.setEnabled(true);
					editpage2.setEnabled(true);

					up_button1.setEnabled(true);
					down_button1.setEnabled(true);
					up_button2.setEnabled(true);
					down_button2.setEnabled(true);

				}
			}
		});

		// Checks the start field when it loses focus. Empty or 0 resets the start to 1, a start
		// above the end shows the last accepted start again, and anything else is accepted.
		// Example: start 3, end 5, typing 7 shows 3 again.
		editpage1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// フォーカスが失われたときに起こる処理
					if (editpage1.getText().toString().equals("")
							|| editpage1.getText().toString().equals("0")) {
						// 空状態だったかどうか
						mTmpStartScope = 1;
						editpage1.setText(String.valueOf(mTmpStartScope));
					} else {
						if (Integer.parseInt(editpage1.getText().toString()) > mTmpEndScope) {
							// start＞end
							editpage1.setText(String.valueOf(mTmpStartScope));
						} else {
							// start≦endだった場合
							mTmpStartScope = Integer.parseInt(editpage1
									.getText().toString());
							editpage1.setText(String.valueOf(mTmpStartScope));
						}
					}
				}
			}
		});

		// When a key with code 66 is released, the end field is checked the same way as on focus
		// loss.
		editpage2.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == 66) {

						// The end is accepted only if start ≤ end ≤ mMaxPage. Example: start 2 and
						// mMaxPage 8, so 9 shows the old end again and 6 is accepted.
						if (editpage2.getText().toString().equals("")
								|| editpage2.getText().toString().equals("0")) {
							editpage2.setText(String.valueOf(mTmpEndScope));
						} else {
							if (mTmpStartScope <= Integer.parseInt(editpage2
									.getText().toString())
									&& Integer.parseInt(editpage2.getText()
											.toString()) <= mMaxPage) {
								mTmpEndScope = Integer.parseInt(editpage2
										.getText().toString());
								editpage2.setText(String.valueOf(mTmpEndScope));
							} else {
								editpage2.setText(String.valueOf(mTmpEndScope));
							}
						}
					}
				}
				return false;
			}
		});

		editpage2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {

					if (editpage2.getText().toString().equals("")
							|| editpage2.getText().toString().equals("0")) {
						editpage2.setText(String.valueOf(mTmpEndScope));
					} else {
						if (mTmpStartScope <= Integer.parseInt(editpage2
								.getText().toString())
								&& Integer.parseInt(editpage2.getText()
										.toString()) <= mMaxPage) {
							mTmpEndScope = Integer.parseInt(editpage2
									.getText().toString());
							editpage2.setText(String.valueOf(mTmpEndScope));
						} else {
							editpage2.setText(String.valueOf(mTmpEndScope));
						}
					}
				}
			}
		});

		// The four stepper buttons keep 1 ≤ start ≤ end ≤ mMaxPage. Each press changes a value by
		// one only when the bound allows it.
		up_button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTmpStartScope < mTmpEndScope) {
					mTmpStartScope += 1;
				}
				editpage1.setText(String.valueOf(mTmpStartScope));
			}
		});

		down_button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTmpStartScope > 1) {
					mTmpStartScope -= 1;
				}
				editpage1.setText(String.valueOf(mTmpStartScope));
			}
		});

		up_button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("PreviewActivity", "up");
				if (mTmpEndScope < mMaxPage) {
					mTmpEndScope += 1;
				}
				editpage2.setText(String.valueOf(mTmpEndScope));
			}
		});

		down_button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTmpEndScope > mTmpStartScope) {
					mTmpEndScope -= 1;
				}
				editpage2.setText(String.valueOf(mTmpEndScope));
			}
		});

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(getResources().getText(R.string.dialog_copy_scope_title));

		ad.setView(inputView);
		ad.setPositiveButton(R.string.dialog_OK,
				new DialogInterface.OnClickListener() {
					// Commits the checkbox choice. In range mode both fields are read again, and
					// the range is written only if both are non-empty, non-zero and start ≤ end ≤
					// mMaxPage. On failure the old range stays and a toast is shown.
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						mIsCurrentPrint = mIsCheckedCurrentPrint;

						if (current.isChecked()) {
							Message.customToast(mActivity,
									(String) getResources().getText(
											R.string.toast_current_page_print));
						} else {
							if (editpage2.getText().toString().equals("")
									|| editpage2.getText().toString()
											.equals("0")
									|| editpage1.getText().toString()
											.equals("")
									|| editpage1.getText().toString()
											.equals("0")) {
								Message.customToast(mActivity,
										(String) getResources().getText(
												R.string.toast_fail_page_scope));

							} else {
								if (Integer.parseInt(editpage1.getText()
										.toString()) > Integer.parseInt(editpage2
										.getText().toString())
										|| Integer.parseInt(editpage2.getText()
												.toString()) > mMaxPage) {
									Message.customToast(
											mActivity,
											(String) getResources()
													.getText(
															R.string.toast_fail_page_scope));
								} else {
									mStartScope = Integer.parseInt(editpage1
											.getText().toString());
									mEndScope = Integer.parseInt(editpage2
											.getText().toString());
									if (mStartScope <= mEndScope
											&& mStartScope > 0) {
										Message.customToast(mActivity, (String) getResources()
												.getText(R.string.toast_page_scope)
												+ "："
												+ mStartScope
												+ "～"
												+ mEndScope);
									}
								}
							}
						}
					}
				});
		ad.setNegativeButton(R.string.dialog_Cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancel sets the checkbox state back to the committed choice. The
						// temporary scopes are set again the next time the dialog is built.
						mIsCheckedCurrentPrint = mIsCurrentPrint;
					}
				});
		// The dialog cannot be dismissed by back or an outside tap, so OK or Cancel always decides
		// what happens to the checkbox state.
		ad.setCancelable(false);
		return ad.create();
	}

	/**
	 * ダミーBitmap作成
	 * 
	 * @return 10x10ピクセルのビットマップ
	 */
	private Bitmap getDummyBitmap() throws OutOfMemoryError {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError me) {

			throw me;
		}
		return bitmap;
	}

	/**
	 * オリジナルBitmap作成
	 * 
	 * @param previewPath
	 *            ファイルパス
	 * @return Bitmap データ
	 */
	private Bitmap getBitmap(final String previewPath) {
		// Returns the placeholder in placeholder mode and for types 11 and 10. Other files are
		// decoded with a sample size that limits memory, falling back to the placeholder.
		Bitmap bitmap = null;
		if (mIsDummyCreate) {
			bitmap = getDummyBitmap();
		} else {
			// 形式判定
			int fileType = FileType.checkFileType(previewPath);
			if (fileType == 11
					|| fileType == 10) {
				bitmap = getDummyBitmap();
			} else {
				try {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(previewPath, opts);
					// Each side's factor is side/800 + 1, and the larger factor becomes the sample
					// size, rounded down to 2, 4 or 8 from 3 upward. Example: 3000x2000 gives 4
					// and 3, so 4 (about 750x500). 2000x1500 gives 3, which becomes 2.
					int scaleW = (opts.outWidth / 800) + 1;
					int scaleH = (opts.outHeight / 800) + 1;
					mBitmapScale = Math.max(scaleW, scaleH);
					// 3以上は2, 4, 8に丸める
					if (mBitmapScale >= 3) {
						if (mBitmapScale < 4) {
							mBitmapScale = 2;
						}
						else if (mBitmapScale < 8) {
							mBitmapScale = 4;
						} else {
							mBitmapScale = 8;
						}

					}
					// Images of at most 640000 pixels are decoded at full size. Example: 1000x600
					// first gets factor 2, then 1.
					if (opts.outWidth * opts.outHeight <= 640000) {
						mBitmapScale = 1;
					}
					opts.inJustDecodeBounds = false;
					opts.inSampleSize = mBitmapScale;
					bitmap = BitmapFactory.decodeFile(previewPath, opts);
					// A file that cannot be decoded is shown as the placeholder.
					if (bitmap == null) {
						bitmap = getDummyBitmap();
					}
				} catch (final OutOfMemoryError me) {
					// On out of memory the placeholder is tried. If that also fails, mBitmap is
					// recycled, an error toast is posted to the UI thread, the activity finishes
					// and null is returned, which pageChange skips.
					try {
						bitmap = getDummyBitmap();
					} catch (final OutOfMemoryError memoryError) {
						Utility.recycleBitmap(mBitmap);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Message.errorOutOfMemoryToast(mActivity);
							}
						});

						finish();
						bitmap = null;
					}
				}
			}
		}
		return bitmap;
	}

	/**
	 * OnPreviewImageMatrixChangeListener.onPreviewImageMatrixChangeメソッドの実装
	 */
	@Override
	public void onPreviewImageMatrixChange(boolean isVertical, Matrix matrix) {
		// Stores the matrix reported by the view on the current page item for that orientation, so
		// the zoom and pan come back when the page is shown again. A page index out of range is
		// ignored.
		try {
			PreviewItem item = null;
			if (mIsNupPreview) {
				item = mNupPreviewItemList.get(mCurrentPage - 1);
			} else{
				item = mPreviewItemList.get(mCurrentPage - 1);
			}
			if (item != null) {
				item.setMatrix(isVertical, matrix);
			}
		} catch (IndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * OnPreviewFlingListener.onPreviewFlingメソッドの実装
	 */
	@Override
	public void onPreviewFling(boolean isVertical, int flingType) {
		// Fling type 1 clicks the layout's next-page button and type 2 its previous-page button,
		// so fling paging gets the same bounds checks and toasts.
		switch (flingType) {
		// 左へフリック
		case 1:
			if (isVertical) {
				mVerticalRightBtn.performClick();
			} else {
				mHorizontalRightBtn.performClick();
			}
			break;

		// 右へフリック
		case 2:
			if (isVertical) {
				mVerticalLeftBtn.performClick();
			} else {
				mHorizontalLeftBtn.performClick();
			}
			break;
		}

	}

	/**
	 * OnPreviewModeChangeListener.onPreviewModeChangeメソッドの実装
	 */
	@Override
	public void onPreviewModeChange(boolean isVertical, int previewImageMode) {
		// Records the mode for each layout, so onClick can restore the label after a layout
		// switch. Other mode values change nothing and show no toast.
		String modeMessage = null;
		switch (previewImageMode) {
		// 参照モード
		case 1:
			modeMessage = getString(R.string.toast_mode_view);
			if (isVertical) {
				mIsVerticalEditMode = false;
				mVerticalCurrentModeText.setText(mActivity.getResources()
						.getText(R.string.mode_view).toString());
			} else {
				mIsHorizontailEditMode = false;
				mHorizontalCurrentModeText.setText(mActivity.getResources()
						.getText(R.string.mode_view).toString());
			}
			break;

		// 編集モード
		case 2:
			modeMessage = getString(R.string.toast_mode_edit);
			if (isVertical) {
				mIsVerticalEditMode = true;
				mVerticalCurrentModeText.setText(mActivity.getResources()
						.getText(R.string.mode_edit).toString());
			} else {
				mIsHorizontailEditMode = true;
				mHorizontalCurrentModeText.setText(mActivity.getResources()
						.getText(R.string.mode_edit).toString());
			}
			break;
		}

		if (modeMessage != null) {
			Message.customToast(mActivity, modeMessage);
		}
	}

	/**
	 * Sendボタンタップ時のuriを作成
	 */
	private void sendCloud() {
		// Collects file URIs for pages 1 to mMaxPage from the active list, skipping positions past
		// its end and null entries.
		final ArrayList<Uri> contentUris = new ArrayList<Uri>();
		File sendFile;
		if (mIsNupPreview) {
			int listSize = mNupPreviewItemList.size();
			for (int i = 0; i < mMaxPage; i++) {
				if (i < listSize && mNupPreviewItemList.get(i)!=null) {
					sendFile = new File(mNupPreviewItemList.get(i).getPath());
					contentUris.add(Uri.fromFile(sendFile));
				}
			}
		}else{
			int listSize = mPreviewItemList.size();
			for (int i = 0; i < mMaxPage; i++) {
				if (i < listSize && mPreviewItemList.get(i)!=null) {
					sendFile = new File(mPreviewItemList.get(i).getPath());
					contentUris.add(Uri.fromFile(sendFile));
				}
			}
		}

		setIntent(contentUris);

	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Log.d("PreviewActivity", "onActivityResult");
            // A camera photo becomes a new last page. The page count and range end grow first, and
            // they are lowered again only when the rotation runs out of memory.
            if (resultCode == Activity.RESULT_OK && requestCode == 201) {
                // プレビュー画像の枚数を1枚増やす
                mMaxPage++;
                mEndScope++;

                // Camera buttons disappear once the page count reaches 10, matching the rule
                // applied in initLayout.
                if (mMaxPage >= 10) {
                    mVerticalCameraBtn.setVisibility(View.GONE);
                    mHorizontalCameraBtn.setVisibility(View.GONE);
                }

                try {
                    String currentPictureFilePath = null;
                    // The photo path is read from the MediaStore row that was created before the
                    // camera started, or from the URI path if no cursor comes back.
                    if(null != mImageUri){

                        Cursor c = getContentResolver().query(mImageUri, null, null, null, null);

                        if(c != null){
                            c.moveToFirst();
                            currentPictureFilePath = c.getString(c.getColumnIndex(Media.DATA));
                            c.close();

                        }else{
                            currentPictureFilePath = mImageUri.getPath();
                        }

                    }
                    ExifInterface currentPictureExif = new ExifInterface(currentPictureFilePath);
                    currentPictureExif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
                    currentPictureExif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);
                    // getRotateDegree rewrites the EXIF orientation tag of this file to "0"
                    // whenever it reports a rotation, so it must be read here, once, before
                    // anything else looks at the tag. Every reported rotation is turned into
                    // pixels below; 0 and -1 go through the plain copy.
                    int currentPictureDegree = this.getRotateDegree(currentPictureFilePath);

                    Matrix mat = null;
                    boolean isSave = false;
                    if (currentPictureDegree == 90 || currentPictureDegree == 180 || currentPictureDegree == 270) {
                        isSave = true;
                        mat = new Matrix();
                        mat.postRotate(currentPictureDegree);
                    }

                    Bitmap currentBitmap;
                    String currentPictureFilePathTemp = "";
                    if (isSave && mat != null) {
                        try {
                            currentBitmap =  BitmapFactory.decodeFile(currentPictureFilePath);
                            currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), mat, true);

                            FileOutputStream fos = null;
                            // The rotated copy is written as JPEG at quality 100 to the camera
                            // path numbered by the already raised mMaxPage. Example: a sixth page
                            // goes to the path for 6.
                            currentPictureFilePathTemp = FilePath.getFilePathOfCamera(mMaxPage);
                            try {
                                fos = new FileOutputStream(currentPictureFilePathTemp);
                                currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                            } catch (Exception e) {
                                e.printStackTrace();

                            } finally {
                                try {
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
                            // Undoes the raised page count and range end, so the new page is not
                            // added.
                            mMaxPage--;
                            mEndScope--;

                            Message.customToast(mActivity, getText(R.string.error_outofmemory_picture_not_show).toString());

                            return;
                        }
                    } else {
                        // ファイルコピー
                        File iFile = new File(currentPictureFilePath);
                        // Without rotation, the photo is copied byte for byte to the camera path
                        // for the new page number.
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

                    // The new page's file id is one more than the last original's. The original
                    // list records the photo itself and the preview list its copy.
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
                // SELECT_PRINTER_TEMP becomes SELECT_PRINTER whatever the result code. For a
                // printer that is not manual and has a stored device name, an IP address check is
                // started first.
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
                e.putInt("SELECT_PRINTER", mPrinterPref.getInt("SELECT_PRINTER_TEMP", -1));
                e.commit();
                updatePrinterView();
            } else if (resultCode == Activity.RESULT_OK && requestCode == 203) {
                // When advanced settings ask for a reload, the page matrices are cleared and the
                // N-up sheets are rebuilt with the returned layout, starting again from page 1.
                boolean isReload = data.getExtras().getBoolean("reload");
                if (isReload) {
                    int arrayItemNum = data.getExtras().getInt("arrayItemNum");
                    clearMatrix();
                    startNup(arrayItemNum, true);
                }
            }

            // ダイアログを閉じる
            if (requestCode != 203) {
                // Result 203 may have started startNup, whose progress dialog must stay up, so
                // only other results close the progress here.
                dismissProgress();
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Turns the EXIF orientation tag into 0, 90, 180 or 270. Any other value, mirrored ones
     * included, gives 0, and an unreadable file gives -1.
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
        // Finds the clicked view by comparing it with each field. The null checks matter because
        // onDestroy clears the fields.
        try {
            if (mVerticalLeftBtn != null && v.equals(mVerticalLeftBtn)) {
                // Paging is off only in PDF mode with placeholders. The page counter text is
                // rewritten even when already at the first or last page.
                if (!"pdf".equals(mMode) || !mIsDummyCreate) {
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
                // mMode2 is set first so that pageChange, run by viewFlipperChange, fits the page
                // for landscape. N-up with a stored layout is instead rebuilt by startNup for the
                // new orientation.
                mMode2 = "landscape";

                if (mIsNupPreview) {
                    int arrayItemNum = mPref.getInt("layout_array", -1);
                    if (arrayItemNum != -1) {
                        startNup(arrayItemNum, false);
                        return;
                    }
                }

                viewFlipperChange(1);
                setTextChangedListener(mPreviewMode);

                // The landscape widgets are looked up again, and their spinners, printer name and
                // labels are refreshed from the stored settings, because each layout has its own
                // copies.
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
                // Same steps as the landscape switch, in the other direction.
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
                // Creates an empty JPEG entry in external media and passes its URI as
                // EXTRA_OUTPUT. The camera writes there, and onActivityResult with request 201
                // reads it back through mImageUri.
                values.put(Media.MIME_TYPE, "image/jpeg");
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
                // Records that the chain is for printing, then starts the SNMP chain at step 1
                // with no printer info yet.
                mPrinterInfoParent = "PrintOut";
                checkPrinterWithSNMP(1, null);

            } else if (mVerticalPrintoutBtn != null && v.equals(mVerticalPrintoutBtn)) {
                mPrinterInfoParent = "PrintOut";
                checkPrinterWithSNMP(1, null);

            } else if (mVerticalCopyNumIncrementBtn != null && v.equals(mVerticalCopyNumIncrementBtn)) {
                Log.i("PreviewActivity", "up");
                // The copy count stays within 1 to 999. Setting the field's text lets the watcher
                // on the visible field store the new value.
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
                // Opens the picture editor with the full preview state.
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
                // Opens advanced settings for a result. onActivityResult with request 203 handles
                // a requested N-up rebuild.
                setIntentResult(PrinterAdvancedSettingActivity.class, 203);

            } else if ((mVerticalPrinterNameText != null && v.equals(mVerticalPrinterNameText))
                || (mHorizontalPrinterNameText != null && v.equals(mHorizontalPrinterNameText))) {
                // Tapping the printer name opens printer selection. Request 202 then applies the
                // selection.
                Intent i = new Intent(getApplicationContext(), PrinterSettingActivity.class);
                startActivityForResult(i, 202);
            }

        } catch (OutOfMemoryError e) {
            // On out of memory while handling a click, the bitmap is recycled, an error toast is
            // shown and the activity finishes.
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

	/**
	 * Reads the whole response body line by line, joining the lines without line breaks. An I/O
	 * failure returns null, which the caller treats as an unreachable printer, and an empty body
	 * returns an empty string.
	 */
	private String httpGet(String strURL) {
		
		InputStream stream = null;
		BufferedReader input = null;
		String result = "";
		URL url;
		try {
			url = new URL(strURL);
			URLConnection conn = url.openConnection();
			conn.setDoInput(true);
			stream = conn.getInputStream();
			input = new BufferedReader(new InputStreamReader(stream));

			String tmp;
			while ((tmp = input.readLine()) != null) {
				result += tmp;
			}
		} catch (IOException e) {
			result = null;
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Builds the custom toast view with 5dp side padding, for example (int)(5*2+0.5) = 10 pixels
	 * at density 2, and reuses one Toast so messages replace each other.
	 */
	private void showPageChangeToast(String message) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast,null);
		float scale = getResources().getDisplayMetrics().density;
		final int PADDING = (int) (5 * scale + 0.5f);
		layout.setPadding(PADDING, 0, PADDING, 0);
		TextView text = (TextView) layout.findViewById(R.id.toast_text);
		text.setText(message);
		
		if(mPageChangeToast== null){
			mPageChangeToast = new Toast(this);
			mPageChangeToast.setDuration(Toast.LENGTH_SHORT);
		}
		
		mPageChangeToast.setView(layout);
		mPageChangeToast.show();
	}

	/**
	 * Decodes the current page. It then either picks the orientation for an unKnown mode or fits
	 * the bitmap into the active preview view. A page index out of range or a null bitmap returns
	 * with nothing drawn.
	 */
	private void pageChange() throws OutOfMemoryError {
		PreviewItem item = null;
		try {
			if (mIsNupPreview) {
				item = mNupPreviewItemList.get(mCurrentPage - 1);
			} else {
				item = mPreviewItemList.get(mCurrentPage - 1);
			}
		} catch (IndexOutOfBoundsException e1) {
			//do nothing.
		}

		if(item == null){
			return;
		}
		
		boolean isVertival;
		String path = item.getPath();
		mBitmap = getBitmap(path);

		if(mBitmap != null){
			
			int	bitmapWidth = mBitmap.getWidth();
			int	bitmapHeight = mBitmap.getHeight();
			final float ratio = mRatio;
			
			if (!mIsDummyCreate && "unKnown".equals(mMode2)) {

				// unKnown picks landscape for a bitmap wider than it is tall. viewFlipperChange
				// then calls pageChange again, and since mMode2 is now set, the fitting branch
				// runs.
				if (bitmapWidth > bitmapHeight) {
					mMode2 = "landscape";
					viewFlipperChange(1);
				} else {
					mMode2 = "portrait";
					viewFlipperChange(0);
				}
			} else {

				isVertival = mIsDummyCreate ? true : mMode2.equals("portrait");

				if (isVertival) {
					float imageViewWidthSize = mVerticalImgWidthSize;
					float imageViewHeightSize = mVerticalImgHeightSize;
					float previewScale;
					float previewAjustX;
					float previewAjustY;

					// Fits by width when the bitmap is no taller than the paper ratio allows,
					// otherwise by height, then centres it. Example: view 604x854, bitmap 800x600,
					// ratio 1.414. 800*1.414 = 1131 ≥ 600, so scale = 604/800 = 0.755, x offset 0,
					// y offset (854-453)/2 = 200.5.
					if ((bitmapWidth * ratio) >= bitmapHeight) {
						previewScale = imageViewWidthSize / bitmapWidth;
						previewAjustX = (imageViewWidthSize - bitmapWidth * previewScale) / 2;
						previewAjustY = (imageViewHeightSize - bitmapHeight * previewScale) / 2;
					} else {
						previewScale = imageViewHeightSize / bitmapHeight;
						previewAjustX = (imageViewWidthSize - bitmapWidth * previewScale) / 2;
						previewAjustY = (imageViewHeightSize - bitmapHeight * previewScale) / 2;
					}
					// The bitmap the view showed before is recycled before the new one is set.
					Utility.recycleBitmap(mVerticalPreview);
					if (!mIsDummyCreate) {
						// The matrix is set up only the first time a page is shown in each
						// orientation, so zoom and pan reported through onPreviewImageMatrixChange
						// survive paging. clearMatrix forces it to be set up again.
						if (item.getVerticalMatrix() == null) {
							item.init(true, imageViewWidthSize, imageViewHeightSize, mBitmapScale, bitmapWidth, bitmapHeight, ratio);
						}
						item.setBitmapSize(bitmapWidth, bitmapHeight, mBitmapScale);
						mVerticalPreview.init(item, bitmapWidth, bitmapHeight, previewScale, previewAjustX, previewAjustY, imageViewWidthSize,
								imageViewHeightSize);
					}
					mVerticalPreview.setImageBitmap(mBitmap);
				} else {
					final float imageViewWidthSize = mHorizontalImgWidthSize;
					final float imageViewHeightSize = mHorizontalImgHeightSize;
					float previewScale;
					float previewAjustX;
					float previewAjustY;

					// Fits by height when the width is at most height times ratio, otherwise by
					// width. Example: view 1017x720, bitmap 800x600. 600*1.414 = 848 ≥ 800, so
					// scale = 720/600 = 1.2, x offset (1017-960)/2 = 28.5, y offset 0.
					if ((bitmapHeight * ratio) >= bitmapWidth) {
						previewScale = imageViewHeightSize / bitmapHeight;
						previewAjustX = (imageViewWidthSize - bitmapWidth * previewScale) / 2;
						previewAjustY = (imageViewHeightSize - bitmapHeight * previewScale) / 2;
					} else {
						previewScale = imageViewWidthSize / bitmapWidth;
						previewAjustX = (imageViewWidthSize - bitmapWidth * previewScale) / 2;
						previewAjustY = (imageViewHeightSize - bitmapHeight * previewScale) / 2;
					}

					Utility.recycleBitmap(mHorizontalPreviewView);
					if (!mIsDummyCreate) {
						if (item.getHorizontalMatrix() == null) {
							item.init(false, imageViewWidthSize, imageViewHeightSize, mBitmapScale, bitmapWidth, bitmapHeight, ratio);
						}
						item.setBitmapSize(bitmapWidth, bitmapHeight, mBitmapScale);
						mHorizontalPreviewView.init(item, bitmapWidth, bitmapHeight, previewScale, previewAjustX, previewAjustY, imageViewWidthSize,
								imageViewHeightSize);
					}					
					mHorizontalPreviewView.setImageBitmap(mBitmap);
				}
			}
		}
	}

	/**
	 * The disconnect toast appears only while the activity is in the foreground or is being
	 * recreated for a configuration change.
	 */
	private void showToastDisconnect() {
		if(!mIsPause || mIsRetainNonConfigurationInstance) {
			Message.customToast(mActivity,getText(R.string.toast_disconnect).toString());
		}
	}

	/**
	 * Goes through Utility, which calls the dismiss listener registered when the progress dialog
	 * was created.
	 */
	private void dismissProgress(){
		Utility.dismissPreviewProgress();
	}

	//exec item report request.
	private void checkPrinterWithSNMP(int targetAcquisiton,
			PrinterInfo connectionTestInfo) {
		
		// Starts one step of the SNMP chain. The address comes from the selected printer at step
		// 1, or from the PrinterInfo passed by the previous step. Each call raises mCurrentSnmpId,
		// cancels the old session and opens a new one, so answers to earlier steps are ignored. An
		// empty address or a setup failure shows the disconnect toast.
		int snmpID;
		String ipAddr;

		if(connectionTestInfo == null){
			ipAddr = getIPAddress();
		}else{
			ipAddr = connectionTestInfo.getIpAddress();
		}
		
		if (ipAddr != null && !ipAddr.equals("")) {

			if(connectionTestInfo == null){
				connectionTestInfo = new PrinterInfo(ipAddr);
			}
		
			mCurrentSnmpId++;	
			snmpID = mCurrentSnmpId;
			
			CommunityTarget comTgt;

			try {
				comTgt = new CommunityTarget();

				// UDP port 161 with community "public", a 2000 ms timeout, one retry and SNMP
				// version 1.
				comTgt.setAddress(new UdpAddress(ipAddr + "/161"));
				comTgt.setCommunity(new OctetString("public"));
				comTgt.setTimeout(2000);
				comTgt.setRetries(1);
				comTgt.setVersion(SnmpConstants.version1);
			} catch (Exception e) {

				this.runOnUiThread(new Runnable() {
					public void run() {
						showToastDisconnect();
					}
				});
				dismissProgress();
				return;
			}

			if(mSnmpData != null){
				mSnmpData.cancel();
			}
			
			try {
				
				mSnmpData = new SnmpData();
			} catch (IOException e) {
				
				this.runOnUiThread(new Runnable() {
					public void run() {
						showToastDisconnect();
					}
				});
				dismissProgress();
				return;
			}
			
			final SnmpData fainalmSnmpData = mSnmpData;
			
			switch (targetAcquisiton) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			//set request check.
				if (connectionTestInfo != null && (connectionTestInfo.getPrinterModel() != null || targetAcquisiton == 1)) {
					if (mAcquisitionInfoTask != null) {
						mAcquisitionInfoTask.cancel(true);
						mAcquisitionInfoTask = null;
					}	
					if (targetAcquisiton == 1) {

						// The progress dialog is shown only at step 1. A failure toast or the end
						// of the chain closes it.
						this.runOnUiThread(new Runnable() {
							public void run() {										
								showDialog(100);
							}
						});

						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								1, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);

					} else if (targetAcquisiton == 2) {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								2, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					} else if (targetAcquisiton == 5) {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								5, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					} else if (targetAcquisiton == 6) {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								6, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					} else if (targetAcquisiton == 7) {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								7, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					} else if (targetAcquisiton == 8) {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								8, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					} else if (targetAcquisiton == 10) {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								10, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					} else if (targetAcquisiton == 11) {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								11, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					} else if (targetAcquisiton == 4) {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								4, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					} else if (targetAcquisiton == 9) {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								9, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					} else {
						mAcquisitionInfoTask = new GetPrinterDetailInfoTask(
								3, snmpID, comTgt, fainalmSnmpData, connectionTestInfo);
					}
						mAcquisitionInfoTask.setOnTaskInformListener(this);
						mAcquisitionInfoTask.execute();
				}
				break;
			default:
				break;
			}

		}else{
			showToastDisconnect();
		}
	}

	/**
	 * Builds the send parameters: the active layout's view size, the preview list (the N-up list
	 * when active) and the page selection. Example with 5 pages: range 2 to 4 gives mPages 3 and
	 * mStartPage 2, the full range gives 5 pages from start 0, and current-page mode gives 1 page
	 * from mCurrentPage.
	 */
	private void printStart(final PrinterInfo printerInfo) {

		final Param param = new Param();
		final PreviewActivity activity=this;
		boolean isVertival;

		isVertival = mMode2.equals("portrait");

		if (isVertival) {
			param.mImageViewWidth = mVerticalImgWidthSize;
			param.mImageViewHeight = mVerticalImgHeightSize;
		} else {
			param.mImageViewWidth = mHorizontalImgWidthSize;
			param.mImageViewHeight = mHorizontalImgHeightSize;
		}

		param.mOriginalPathList = mOriginalPathList;
		if(mIsNupPreview){
			param.mPreviewItemList = mNupPreviewItemList;
		}else{
			param.mPreviewItemList = mPreviewItemList;
		}
		
		param.mRatio = mRatio;
		
		if(mIsCurrentPrint){
			Log.i("PreviewActivity", "current_mode\uff1a" + mCurrentPage + " page print");
			param.mPages = 1;
			param.mStartPage = mCurrentPage;
		}else{
			if (mStartScope == 1 && mEndScope == mMaxPage) {
				param.mPages = mMaxPage;
				param.mStartPage = 0;
			} else {
				Log.i("PreviewActivity", "scope_mode:" + mStartScope + " from " + mEndScope);
				param.mPages = mEndScope - mStartScope + 1;
				param.mStartPage = mStartScope;
			}			
		}
		
		param.mMode = mMode;
		param.mMode2 = mMode2;
		final String str = mPrinterPref.getString("Printer" + mPrinterPref.getInt("SELECT_PRINTER", 0), "");
		final int index = str.indexOf("\n");
		// The address is the part after the first newline. An entry without a newline gives
		// indexOf -1, so substring(0) returns the whole entry.
		param.mIp = str.substring(index + 1);
		param.mPreferences = mPref;

		// printStart is reached from the SNMP response listener, so the send task is created and
		// run through runOnUiThread.
		this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					mSendingTask = new SendingTask(mActivity, printerInfo);
					mSendingTask.setOnTaskInformListener(activity);
					mSendingTask.execute(param);
				}catch(IllegalStateException e) {
					//do nothing.
				}
			}
		});

	}

	/**
	 * Shows layout 0 (portrait) or 1 (landscape). It records mPreviewMode, hides the keyboard,
	 * makes the copy fields unfocusable while visibility changes down the view tree, then draws
	 * the current page.
	 */
	private void viewFlipperChange(int page) {

		mPreviewMode = page;

		keybordHidden();
		setEdittextFocasable(false);

		if (page == 0) {
			mPreviewMainLayoutHorizontal.setVisibility(View.GONE);
			mPreviewMainLayoutVertivcal.setVisibility(View.VISIBLE);
		} else {
			mPreviewMainLayoutHorizontal.setVisibility(View.VISIBLE);
			mPreviewMainLayoutVertivcal.setVisibility(View.GONE);
		}

		// Every other flipper child is hidden recursively, so its views stay hidden.
		for (int i = 0; i < mViewFlipper.getChildCount(); i++) {
			if (page != i) {
				View goneViews = mViewFlipper.getChildAt(i);
				if (goneViews instanceof ViewGroup) {
					setVisibleViewGroup(((ViewGroup) goneViews), View.GONE);
				}
			}
		}

		mViewFlipper.getChildAt(page).setVisibility(View.VISIBLE);
		View visibleViews = mViewFlipper.getChildAt(page);
		if (visibleViews instanceof ViewGroup) {
			setVisibleViewGroup(((ViewGroup) visibleViews), View.VISIBLE);
		}

		setEdittextFocasable(true);

		mViewFlipper.setDisplayedChild(page);
		pageChange();
	}

	/**
	 * Nested groups are visited before the group itself is set. The skipped views keep the
	 * visibility given to them by initLayout, updatePrinterView and onActivityResult.
	 */
	private void setVisibleViewGroup(ViewGroup viewGroup, int visibilityState) {

		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View view = viewGroup.getChildAt(i);
			if (view instanceof ViewGroup) {
				setVisibleViewGroup(((ViewGroup) view), visibilityState);
			}

			// These buttons and labels manage their own visibility.
			if (mVerticalCameraBtn.equals(view)
					|| mHorizontalCameraBtn.equals(view)
					|| mVerticalPrinterInfoBtn.equals(view)
					|| mHorizontalPrinterInfoBtn.equals(view)
					|| mPdfNotPreviewTextViewVertivcal.equals(view)
					|| mPdfNotPreviewTextViewHorizontal.equals(view)
					|| mVerticalAjustBtn.equals(view)
					|| mHorizontalAjustBtn.equals(view)) {
			} else {
				view.setVisibility(visibilityState);
			}
		}
		viewGroup.setVisibility(visibilityState);
	}

	/**
	 * Only the visible layout's copy field carries the watcher, so setting the hidden field's text
	 * does not save anything.
	 */
	private void setTextChangedListener(int page) {

		if (page == 0) {
			mHorizontalCopyNumEditText.removeTextChangedListener(this);
			mVerticalCopyNumEditText.addTextChangedListener(this);
		} else {
			mVerticalCopyNumEditText.removeTextChangedListener(this);
			mHorizontalCopyNumEditText.addTextChangedListener(this);
		}
	}

	private void keybordHidden(){
		
		InputMethodManager inputMgr;
		
		inputMgr = (InputMethodManager) this.getSystemService(
						Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard for both copy fields, since either layout's field may have
		// opened it.
		inputMgr.hideSoftInputFromWindow(mVerticalCopyNumEditText
				.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		inputMgr.hideSoftInputFromWindow(mHorizontalCopyNumEditText
				.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	
	/**
	 * Turning focus off also clears it, so neither copy field keeps the cursor while layouts
	 * change.
	 */
	private void setEdittextFocasable(boolean isEnabled) {
		if (isEnabled) {
			mVerticalCopyNumEditText.setFocusable(true);
			mVerticalCopyNumEditText.setFocusableInTouchMode(true);
			mHorizontalCopyNumEditText.setFocusable(true);
			mHorizontalCopyNumEditText.setFocusableInTouchMode(true);
		} else {
			mVerticalCopyNumEditText.setFocusable(false);
			mVerticalCopyNumEditText.setFocusableInTouchMode(false);
			mHorizontalCopyNumEditText.setFocusable(false);
			mHorizontalCopyNumEditText.setFocusableInTouchMode(false);
			mVerticalCopyNumEditText.clearFocus();
			mHorizontalCopyNumEditText.clearFocus();

		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the coming destroy is a configuration change, so onDestroy leaves tasks
		// running. Then it packs the tasks and session for taskRestore and clears the matrices, so
		// the new instance sets them up for its own view sizes.
		mIsRetainNonConfigurationInstance = true;
		
		Tasks task = new Tasks(mMultiFileCreateTask, mNupCreateTask, mWebCreateTask, mAcquisitionInfoTask, mRotateTask, mSnmpData);
		clearMatrix();
		return task;
	}

	/**
	 * Regenerates pages in the background behind progress dialog 100. Font size and margin default
	 * to "12" and "0.5". id -1 marks the first build and -2 a reload or a font or margin change.
	 */
	private void startMultiFileCreateTask(int id) {
		mMultiFileCreateTask = new MultiFileCreateTask(mActivity, id);
		mMultiFileCreateTask.setOnTaskInformListener(this);
		final Param p = new Param();
		p.mMode = mMode;
		p.mOriginalPathList = mOriginalPathList;
		p.mPreviewItemList = mPreviewItemList;
		p.mMode2 = mMode2;
		p.mRatio = mRatio;
		p.mCurrentPage = mCurrentPage;
		// font size and margin set
		p.mFontSize = mPref.getString("fontsize", "12");
		p.mMargin = mPref.getString("margin", "0.5");
		mMultiFileCreateTask.execute(p);
		showDialog(100);
	}

	/**
	 * Stores the layout index and maps indices 0 to 2 to the layout number (other ids set none).
	 * Then it picks the pages: the existing N-up range, else the current page, the full range from
	 * start 0, or the chosen range.
	 */
	private void startNup(int id, boolean isActivityResult) {
		mNupCreateTask = new NupFileCreateTask(PreviewActivity.this);
		mNupCreateTask.setOnTaskInformListener(this);

		SharedPreferences.Editor editor = mPref.edit();
		editor.putInt("layout_array", id);
		editor.commit();

		mArrayItemNum = id;

		final Param param = new Param();
		if (mArrayItemNum == 0) {
			param.mLayoutNumber = 0;
		} else if (mArrayItemNum == 1) {
			param.mLayoutNumber = 1;
		} else if (mArrayItemNum == 2) {
			param.mLayoutNumber = 2;
		}
		param.mRatio = mRatio;
		param.mMode = mMode;
		param.mMode2 = mMode2;

		if (mIsNupPreview) {
			if (mCurrentPageNup != -1 && mCurrentStartPageNup != -1) {
				param.mPages = mCurrentPageNup;
				param.mStartPage = mCurrentStartPageNup;
			} else {
				param.mPages = mPreviewItemList.size();
				param.mStartPage = 0;
			}
		} else if (mIsCurrentPrint) {
			Log.i("PreviewActivity", "current_mode：" + mCurrentPage + " page print");
			param.mPages = 1;
			param.mStartPage = mCurrentPage;
		} else if (mStartScope == 1 && mEndScope == mMaxPage) {
			param.mPages = mMaxPage;
			param.mStartPage = 0;
		} else {
			Log.i("PreviewActivity", "scope_mode:" + mStartScope + " from " + mEndScope);
			param.mPages = (mEndScope - mStartScope) + 1;
			param.mStartPage = mStartScope;
		}
		param.mOriginalPathList = mOriginalPathList;
		param.mPreviewItemList = mPreviewItemList;
		param.mNupPreviewItemList = mNupPreviewItemList;

		if (isActivityResult) {
			// After advanced settings the preview starts again at page 1.
			mCurrentPage = 1;
		}
		param.mCurrentPage = mCurrentPage;
		param.mPreferences = mPref;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The progress dialog is shown through runOnUiThread before the task starts.
				mActivity.showDialog(100);
			}
		});

		mNupCreateTask.execute(param);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Ids 100 and 101 share mProgressDialog. The dismiss listener registered with Utility
		// closes it and removes dialog 100, so dismissProgress works for both ids.
		case 100:
		case 101:
			mProgressDialog = new ProgressDialog(this);
			if (id == 101) {
				mProgressDialog.setMessage(mRotateProgressMessage);
			} else {
				mProgressDialog.setMessage(getResources().getText(
						R.string.wait_message));
			}
			mProgressDialog.setCancelable(false);
			// Dismiss Progress
			Utility.setOnDismissProgressListener(new CustomListener.OnDismissProgressListener() {
				@Override
				public void onDismissProgress() {
					if (!nullCheck(mProgressDialog)) {
						mProgressDialog.dismiss();
						mActivity.removeDialog(100);
						mProgressDialog = null;
					}
				}
			});
			return mProgressDialog;
		// 102 offers to wait again, which restarts the timer, or to cancel, which opens
		// confirmation 104. 104's OK opens 103, whose Close asks the sending task to cancel, and
		// 104's Cancel restarts the timer.
		case 102:
		case 103:
		case 104:
			// print dialog
			AlertDialog.Builder builderTimeout = new AlertDialog.Builder(
					mActivity);
			builderTimeout.setTitle(getString(R.string.dialog_printing));

			String message;
			if (102 == id) {
				message = getString(R.string.dialog_print_timeout_message);
				builderTimeout.setPositiveButton(getString(R.string.dialog_OK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mAlertDialog = null;
								startPrintTimer(PreviewActivity.this, mPref);
							}
						});
				builderTimeout.setNegativeButton(
						getString(R.string.dialog_Cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								showDialog(104);
							}
						});

			} else if (104 == id) {
				message = getString(R.string.dialog_print_timeout_cancel_confirmation_message);
				builderTimeout.setPositiveButton(getString(R.string.dialog_OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								showDialog(103);
							}
						});
				builderTimeout.setNegativeButton(
						getString(R.string.dialog_Cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mAlertDialog = null;
								startPrintTimer(PreviewActivity.this, mPref);
							}
						});

			} else {
				message = getString(R.string.dialog_print_timeout_cancel_message);
				builderTimeout.setPositiveButton(
						getString(R.string.dialog_Close),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (mSendingTask != null) {
									mSendingTask.startCancel(false);
								}
							}
						});
			}
			builderTimeout.setMessage(message);
			mAlertDialog = builderTimeout.create();
			mAlertDialog.setCancelable(false);
			return mAlertDialog;
		// Writes set_color for position 0 or set_mono for position 1 and syncs both spinners.
		case 105:
			final String[] color = mActivity.getResources().getStringArray(
					R.array.color);
			mAlertDialog = createSingleChoiceDialog(id,
					getString(R.string.preview1_color), color, mArrayItemNum,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor e = mPref.edit();
							if (mArrayItemNum == 0) {
								e.putString("color", ("set_color"));
							} else if (mArrayItemNum == 1) {
								e.putString("color", ("set_mono"));
							}
							e.commit();
							mVerticalColorSpinner.setSelection(mArrayItemNum);
							mHorizontalColorSpinner.setSelection(mArrayItemNum);
						}
					});
			return mAlertDialog;
		// A paper ratio that differs by more than 1e-6 changes the preview view sizes, so the
		// matrices are cleared and the activity is relaunched. The same ratio with a different id
		// only updates mPaperSize.
		case 106:
			final String[] size = mActivity.getResources().getStringArray(
					R.array.paper_size);
			mAlertDialog = createSingleChoiceDialog(id,
					getString(R.string.preview1_size), size, mArrayItemNum,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int paperSize = PaperSize
									.getPaperId(mArrayItemNum);
							double ratio = PaperSize.getPaperRatio(paperSize);
							SharedPreferences.Editor e = mPref.edit();
							e.putInt("Paper Size", paperSize);
							e.commit();

							if (Math.abs(mRatio - ratio) > 1.e-6) {
								clearMatrix();
								setIntent(PreviewActivity.class);
								finish();
								Message.customToast(mActivity, (String) getResources()
										.getText(R.string.toast_change));
							} else if (mPaperSize != paperSize) {
								mPaperSize = paperSize;
								Message.customToast(mActivity, (String) getResources()
										.getText(R.string.toast_change));
							}

							mHorizontalPaperSizeSpinner
									.setSelection(mArrayItemNum);
							mVerticalPaperSizeSpinner
									.setSelection(mArrayItemNum);
						}
					});
			return mAlertDialog;
		// Positions 0, 1 and 2 are stored as no_duplex, longedge and shortedge, and both spinners
		// are synced.
		case 109:
			final String[] duprex = mActivity.getResources().getStringArray(
					R.array.duplex);
			mAlertDialog = createSingleChoiceDialog(id,
					getString(R.string.preview1_duplex), duprex, mArrayItemNum,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor e = mPref.edit();
							if (mArrayItemNum == 1) {
								e.putString("duplex", "longedge");
							} else if (mArrayItemNum == 2) {
								e.putString("duplex", "shortedge");
							} else if (mArrayItemNum == 0) {
								e.putString("duplex", "no_duplex");
							}
							e.commit();
							mHorizontalDuplexSpinner
									.setSelection(mArrayItemNum);
							mVerticalDuplexSpinner.setSelection(mArrayItemNum);
						}
					});
			return mAlertDialog;
		// Dialogs 110 to 112 remove themselves when dismissed, so the next showDialog builds them
		// again with current values.
		case 110:
			mAlertDialog = pageSetDialog();
			mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					removeDialog(110);
				}
			});
			return mAlertDialog;
		case 111:
			mAlertDialog = reloadDialog();
			mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					removeDialog(111);
				}
			});
			return mAlertDialog;
		case 112:
			mAlertDialog = sizeListDialog();
			mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					removeDialog(112);
				}
			});
			return mAlertDialog;
		case 113:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			final String[] itemsfont = getResources().getStringArray(
					R.array.setting_font_size_items);

			mAlertDialog = createSingleChoiceDialog(id,
					getString(R.string.menu_size_title), itemsfont,
					mArrayItemNum, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// If any text page has been adjusted, confirmation 115 appears before
							// startFontSizeChange runs.
							if (hasAjustedText()) {
								showDialog(115);
							} else {
								// font size change
								startFontSizeChange(itemsfont[mArrayItemNum]);
							}
						}
					});
			return mAlertDialog;
		case 114:
			final String[] itemsMargin = getResources().getStringArray(
					R.array.setting_font_margin_items);
			mAlertDialog = createSingleChoiceDialog(id,
					getString(R.string.menu_margin_title), itemsMargin,
					mArrayItemNum, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (hasAjustedText()) {
								showDialog(116);
							} else {
								// change margin size
								startFontMarginChange(itemsMargin[mArrayItemNum]);
							}
						}
					});
			return mAlertDialog;
		case 115:
			final String[] itemsfontforAlert = getResources().getStringArray(
					R.array.setting_font_size_items);
			AlertDialog.Builder adbNext = new AlertDialog.Builder(this);
			adbNext.setTitle(getResources().getText(
					R.string.dialog_font_size_title));
			adbNext.setMessage(getResources().getText(
					R.string.dialog_font_size_message));
			adbNext.setPositiveButton(
					getResources().getText(R.string.dialog_OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Uses mArrayItemNum, which still holds the choice made in dialog 113.
							startFontSizeChange(itemsfontforAlert[mArrayItemNum]);
						}
					});
			adbNext.setNegativeButton(
					getResources().getText(R.string.dialog_Cancel),
					(DialogInterface.OnClickListener) null);
			mAlertDialog = adbNext.create();
			return mAlertDialog;
		case 116:
			final String[] itemsMarginforAlert = getResources()
					.getStringArray(R.array.setting_font_margin_items);
			AlertDialog.Builder adbMarginNext = new AlertDialog.Builder(this);
			adbMarginNext.setTitle(getResources().getText(
					R.string.dialog_font_margin_title));
			adbMarginNext.setMessage(getResources().getText(
					R.string.dialog_font_margin_message));
			adbMarginNext.setPositiveButton(
					getResources().getText(R.string.dialog_OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Uses mArrayItemNum, which still holds the choice made in dialog 114.
							startFontMarginChange(itemsMarginforAlert[mArrayItemNum]);
						}
					});
			adbMarginNext.setNegativeButton(
					getResources().getText(R.string.dialog_Cancel),
					(DialogInterface.OnClickListener) null);
			mAlertDialog = adbMarginNext.create();
			return mAlertDialog;
		case 117:
			// Reset Dialog
			AlertDialog.Builder builderResetDialog = new AlertDialog.Builder(
					this);
			builderResetDialog.setTitle(getResources().getText(
					R.string.dialog_reset_title));
			builderResetDialog.setMessage(getString(R.string.dialog_reset_message));
			builderResetDialog.setPositiveButton(
					getResources().getText(R.string.dialog_OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Resets only the current page.
							startReset(false);
						}
					});
			builderResetDialog.setNegativeButton(
					getResources().getText(R.string.dialog_Cancel),
					(DialogInterface.OnClickListener) null);

			mAlertDialog = builderResetDialog.create();
			return mAlertDialog;
		case 118:
			// Reset Nup Dialog
			AlertDialog.Builder builderResetNupDialog = new AlertDialog.Builder(
					this);
			builderResetNupDialog.setTitle(getResources().getText(
					R.string.dialog_reset_title));
			// Stored layout index 1 or 2 picks the message for that layout. Any other value gets
			// the general N-up reset message.
			int layout = mPref.getInt("layout_array", -1);
			if (layout == 1) {
				builderResetNupDialog
						.setMessage(getString(R.string.dialog_reset_message2up));
			} else if (layout == 2) {
				builderResetNupDialog
						.setMessage(getString(R.string.dialog_reset_message4up));
			} else {
				builderResetNupDialog
						.setMessage(getString(R.string.dialog_reset_message2));
			}
			builderResetNupDialog.setPositiveButton(
					getResources().getText(R.string.dialog_OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							startReset(true);
						}
					});
			builderResetNupDialog.setNegativeButton(
					getResources().getText(R.string.dialog_Cancel),
					(DialogInterface.OnClickListener) null);

			mAlertDialog = builderResetNupDialog.create();
			return mAlertDialog;
		case 119:
			final String[] pageSelectionItems = getResources()
					.getStringArray(R.array.page_selection_array);
			// Starts on position 0. Position 0 resets the current page and any other position
			// resets every page.
			mArrayItemNum = 0;
			mAlertDialog = createSingleChoiceDialog(id,
					getString(R.string.dialog_reset_selection_page_title),
					pageSelectionItems, mArrayItemNum,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (mArrayItemNum) {
							case 0: {
								startReset(false);
								break;
							}
							default: {
								startReset(true);
								break;
							}
							}
						}
					});
			return mAlertDialog;
		case 123:
			mAlertDialog = Message.createAgreedToLicenseDialog(mActivity, mPref);

			// If no license dialog can be built, a toast is shown, the activity finishes and the
			// superclass result is returned.
			if (mAlertDialog == null) {
				Toast.makeText(mActivity,
						getResources().getString(R.string.error_back_top), Toast.LENGTH_SHORT)
						.show();
				mActivity.finish();
				break;
			} else {
				// Prevent to cancel this dialog by user
				mAlertDialog.setCancelable(false);

				mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						removeDialog(123);

					}
				});
			}
			return mAlertDialog;
		default:
			break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog;
		switch (id) {
			// The bundle's list holds the pages that can be rotated. Choice 0 replaces it with the
			// current page. Any other choice rotates all of them, with the text wait message when
			// text exists outside N-up.
			case 120: {
				final ArrayList<PreviewItem> rotateFileList = bundle
						.getParcelableArrayList("rotateFileList");
				mArrayItemNum = 0;
				String array[] = getResources().getStringArray(
						R.array.page_selection_array);
				mAlertDialog = createSingleChoiceDialog(
						id,
						getString(R.string.dialog_rotate_left_selection_page_title),
						array, mArrayItemNum, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								switch (mArrayItemNum) {

									case 0:
										rotateFileList.clear();
										if (mIsNupPreview) {
											rotateFileList
													.add(mNupPreviewItemList
															.get(mCurrentPage - 1));
										} else {
											rotateFileList
													.add(mPreviewItemList
															.get(mCurrentPage - 1));
										}
										startRotate(270, rotateFileList, false);
										break;
									default:
										boolean hasTextFile = mHasText;
										if (mIsNupPreview) {
											hasTextFile = false;
										}
										startRotate(270, rotateFileList,
												hasTextFile);
										break;
								}
							}
						});
				dialog = mAlertDialog;
				break;
			}
			// Same steps as dialog 120, rotating by 90 degrees to the right.
			case 121: {
				final ArrayList<PreviewItem> rotateFileList = bundle
						.getParcelableArrayList("rotateFileList");
				mArrayItemNum = 0;
				String[] array = getResources().getStringArray(
						R.array.page_selection_array);
				mAlertDialog = createSingleChoiceDialog(
						id,
						getString(R.string.dialog_rotate_right_selection_page_title),
						array, mArrayItemNum, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								switch (mArrayItemNum) {
									case 0:
										rotateFileList.clear();
										if (mIsNupPreview) {
											rotateFileList
													.add(mNupPreviewItemList
															.get(mCurrentPage - 1));
										} else {
											rotateFileList
													.add(mPreviewItemList
															.get(mCurrentPage - 1));
										}
										startRotate(90, rotateFileList, false);
										break;
									default:
										boolean hasTextFile = mHasText;
										if (mIsNupPreview) {
											hasTextFile = false;
										}
										startRotate(90, rotateFileList, hasTextFile);
										break;
								}
							}
						});
				dialog = mAlertDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id, bundle);
				break;
		}
		return dialog;
	}

	
	/**
	 * Clear preview file's matrix
	 */
	private void clearMatrix() {
		// Clears both lists, so pageChange sets up each page's matrix again the next time the page
		// is shown.
		for (PreviewItem i : mPreviewItemList) {
			i.clearMatrix();
		}
		for (PreviewItem i : mNupPreviewItemList) {
			i.clearMatrix();
		}
	}

	/**
	 * Stores the font size value and its index, then regenerates the pages with id -2.
	 */
	private void startFontSizeChange(String value) {
		Log.i("PreviewActivity", value);
		SharedPreferences.Editor e = mPref.edit();
		e.putString("fontsize", value);
		e.putInt("fontsize_array", mArrayItemNum);
		e.commit();
		startMultiFileCreateTask(-2);
	}

	/**
	 * Stores the margin value and its index, then regenerates the pages with id -2.
	 */
	private void startFontMarginChange(String value) {
		Log.i("PreviewActivity", value);
		SharedPreferences.Editor e = mPref.edit();
		e.putString("margin", value);
		e.putInt("margin_array", mArrayItemNum);
		e.commit();
		startMultiFileCreateTask(-2);
	}

	/**
	 * Tapping an item only updates mArrayItemNum, and the OK handlers read that field rather than
	 * their which argument. Dismissing removes the dialog by id, so it is built again next time.
	 */
	private AlertDialog createSingleChoiceDialog(int dialgId,
			String dialogTitle, String[] itemList, int checkedItem, DialogInterface.OnClickListener okClick) {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(dialogTitle)
				.setSingleChoiceItems(itemList,
						checkedItem,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mArrayItemNum = which;
							}
						})
				.setNegativeButton(getResources().getText(R.string.dialog_Cancel), null)
				.setPositiveButton(getResources().getText(R.string.dialog_OK), okClick).create();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				removeDialog(dialgId);
			}
		});
		return alertDialog;
	}

	
	@Override
	public void onTaskFinished() {
		dismissProgress();
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mActivity.removeDialog(102);
			mActivity.removeDialog(103);
			mActivity.removeDialog(104);
			mActivity.removeDialog(105);
			mActivity.removeDialog(106);
			mActivity.removeDialog(109);
		}
		mMultiFileCreateTask = null;
		mNupCreateTask = null;
		mWebCreateTask = null;
		mAcquisitionInfoTask = null;
	}

	/**
	 * Raises negative counter values to 0, for example -2 becomes 0.
	 */
	private int ajustValue(int variable) {
		return (variable < 0) ? 0 : variable;
	}

	/**
	 * It acquires from the preference and returns IP address of the selected printer. 
	 * @return IP Address
	 */
	private String getIPAddress() {
		// read the preference of the selected printer
		String str = mPrinterPref.getString("Printer" + mPrinterPref.getInt("SELECT_PRINTER", 0),"");
		// Returns the text after the first newline of the selected printer entry, or the whole
		// entry if it has no newline. An empty entry gives null.
		String ipAddress = null;
		if (str != null && !str.equals("")) {
			int index = str.indexOf("\n");
			// get IP address
			ipAddress = str.substring(index + 1);
		}
		return ipAddress;
	}

	/**
	 * Finishes this activity and starts it again with the new intent.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Flags the restart so onDestroy keeps the progress dialog, then finishes this instance
		// and starts a fresh one with the new intent.
		mIsOnNewIntent = true;
		Log.d("PreviewActivity", "onNewIntent");
		mActivity.finish();
		startActivity(intent);
	}

	/** {@inheritDoc} */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// none
	}

	/** {@inheritDoc} */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// none
	}

	/** {@inheritDoc} */
	@Override
	public void afterTextChanged(Editable s) {
		// An empty field is filled with 1, which runs this watcher again with "1". Values are kept
		// within 1 to 999 before saving, but the field keeps what was typed; for example typing 0
		// saves 1.
		int copyNums;
		if (s.length() > 0) {
			copyNums = Integer.parseInt(s.toString());
		} else {
			copyNums = 1;
			s.append(String.valueOf(copyNums));
		}
		if (copyNums < 1) {
			copyNums = 1;
		} else if (copyNums > 999) {
			copyNums = 999;
		}
		saveCopyNum(copyNums);
	}

	/**
	 * Updates mCopyNum and stores it as a string under "copy", which initDataSetting reads back.
	 */
	private void saveCopyNum(int copyNums) {
		mCopyNum = copyNums;
		SharedPreferences.Editor e = mPref.edit();
		e.putString("copy", String.valueOf(copyNums));
		e.commit();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d("PreviewActivity", "onRestoreInstanceState()");
		
		// restore URI of original image
		mImageUri = savedInstanceState.getParcelable("ImageUri");
		// Runs after onCreate. The lists and mode2 were already read from the same bundle in
		// checkIntent, so only the flags and the popup menu are restored here.
		mIsSearching = savedInstanceState.getBoolean("IsSearching");
		mArrayItemNum = savedInstanceState.getInt("arrayItemNum");
		mIsCurrentPrint = savedInstanceState.getBoolean("mIsCurrentPrint");
		mIsCheckedCurrentPrint = savedInstanceState.getBoolean("mIsCheckedCurrentPrint");
		mRotateProgressMessage = savedInstanceState.getString("mRotateProgressMessage");
		mBeforeCheckId = savedInstanceState.getInt("mBeforeCheckId");
		mCurrentSnmpId = savedInstanceState.getInt("mCurrentSnmpId");
		boolean isMenuShowed = savedInstanceState
				.getBoolean("isPopupMenuShowing");
		if (isMenuShowed) {
			createMenu();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The popup menu is closed, and whether it was open is saved so onRestoreInstanceState can
		// reopen it.
		super.onSaveInstanceState(outState);
		Log.d("PreviewActivity", "onSaveInstanceState()");
		
		// save uri for original image
		outState.putParcelable("ImageUri", mImageUri);
		outState.putBoolean("IsSearching", mIsSearching);
		outState.putInt("arrayItemNum", mArrayItemNum);
		outState.putBoolean("mIsCurrentPrint", mIsCurrentPrint);
		outState.putBoolean("mIsCheckedCurrentPrint", mIsCheckedCurrentPrint);

		// image lists are saved only after the license has been agreed to
		if (mPref.getBoolean("agreedToLicense", false)) {
			outState.putParcelableArrayList("originalPathList", mOriginalPathList);
			outState.putParcelableArrayList("previewPathList", mPreviewItemList);
		}
		
		outState.putString("mMode2", mMode2);
		outState.putString("mRotateProgressMessage", mRotateProgressMessage);
		outState.putBoolean("mIsShowedPdfImageCanNotEditDialog",
				mIsShowedPdfImageCanNotEditDialog);
		outState.putInt("mBeforeCheckId", mBeforeCheckId);
		outState.putInt("mCurrentSnmpId", mCurrentSnmpId);
		boolean isMenuShowed = false;
		if (mPopupMenuWindow != null) {
			isMenuShowed = mPopupMenuWindow.isShowing();
			closeMenu();
		}
		outState.putBoolean("isPopupMenuShowing", isMenuShowed);
	}

	
	public void startPrintTimer(Activity activity, SharedPreferences pref)
	{
		// Does nothing while an alert is showing. Otherwise it cancels the old timer and schedules
		// dialog 102 after the configured timeout, posting through mHandler because TimerTask runs
		// on the Timer's own thread.
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			return;
			
		}
		printTimerCnacel();
		int timeout = getTimeout(activity, pref);
		mTask = new TimerTask() {
	        @Override
	        public void run() {
	            mHandler.post(new Runnable() {
	                @Override
	                public void run() {
	                	showDialog(102);
	                }     
	            });               
	        }
	    };
	    
	    mTimer = new Timer();
	    mTimer.schedule(mTask, timeout);
	}

	
	public void printTimerCnacel()
	{
		// Cancels the timer and drops its cancelled tasks. startPrintTimer then creates a new
		// Timer.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		
	}

	
	/**
	 * Compares the stored PrintTimeout string with the first eight array entries in order, 15 s to
	 * 120 s in 15 s steps. A missing or unmatched value gives 60000 ms.
	 */
	private int getTimeout(Activity activity, SharedPreferences pref ) {

		// get preference values.
		Resources resources = activity.getResources();        
		String[] list_setting_print_timeout = resources.getStringArray(R.array.saved_list_setting_print_timeout);
	    String timeout15Sec = list_setting_print_timeout[0];
	    String timeout30Sec = list_setting_print_timeout[1];
	    String timeout45Sec = list_setting_print_timeout[2];
	    String timeout60Sec = list_setting_print_timeout[3];
	    String timeout75Sec = list_setting_print_timeout[4];
	    String timeout90Sec = list_setting_print_timeout[5];
	    String timeout105Sec = list_setting_print_timeout[6];
	    String timeout120Sec = list_setting_print_timeout[7];
		
		String timeout = pref.getString("PrintTimeout", timeout60Sec);
		
		if (timeout.equals(timeout15Sec)) {
			return 1000*15;
		} else if (timeout.equals(timeout30Sec)) {
			return 1000*30;
		} else if (timeout.equals(timeout45Sec)) {
			return 1000*45;
		} else if (timeout.equals(timeout60Sec)) {
			return 1000*60;
		} else if (timeout.equals(timeout75Sec)) {
			return 1000*75;
		} else if (timeout.equals(timeout90Sec)) {
			return 1000*90;
		} else if (timeout.equals(timeout105Sec)) {
			return 1000*105;
		} else if (timeout.equals(timeout120Sec)) {
			return 1000*120;
		} else {
			return 1000*60;
		}
	}

    /**
     * One step of the SNMP chain. The constructor picks the OIDs for the request id, and the
     * listener stores the answer, closes the session and calls checkPrinterWithSNMP for the next
     * step. The info chain runs 1, 2, 6, 7/8 and 10/11 when there is a featured colour, 4, 5 if
     * waste toner is enabled, 9, and 3, which opens PrinterInfoActivity. For printing, step 2 ends
     * in printStart or a toast.
     */
    private class GetPrinterDetailInfoTask extends AsyncTask<Void, Void, Void> {

		public GetPrinterDetailInfoTask(int requestId, int snmpId, CommunityTarget comTgt, SnmpData snmpData, PrinterInfo printerInfo) {
			mIsFirstAccess = false;
			mComTgt = comTgt;
			mSnmpData = snmpData;
			mSnmpId = snmpId;
			mPrinterInfo = printerInfo;
			mRequestId = requestId;
			switch(mRequestId) {
			case 1:
				// Step 1 sets mIsSearching, so the progress dialog survives onResume until the
				// first answer arrives or sending fails.
				mIsFirstAccess = true;
				mIsSearching = true;
				String oids = MibInfo.createSysDescrOid();
				mOids = new String[] {
						oids
				};
				break;
			case 2:
				mOids = MibInfo.createCheckColorPrinterOids(mPrinterInfo.getPrinterModel());
				break;
			case 3:
				// Steps 3 and 9 choose colour or mono OIDs from the result of step 2.
				if(mPrinterInfo.isColorPrinter()) {
					mOids = MibInfo.createColorOids(mPrinterInfo.getPrinterModel());
				} else {
					mOids = MibInfo.createMonoOids(mPrinterInfo.getPrinterModel());
				}
				break;
			case 4:
				mOids = MibInfo.createWasteTonerEnabledOids();
				break;
			case 5:
				mOids = MibInfo.createWasteTonerOids();
				break;
			case 6:
				mOids = MibInfo.createFeaturedEnabledOids();
				break;
			case 7:
				mOids = MibInfo.createFeaturedWhiteTonerOids(mPrinterInfo.getPrinterModel());
				break;
			case 8:
				mOids = MibInfo.createFeaturedClearTonerOids(mPrinterInfo.getPrinterModel());
				break;
			case 9:
				if(mPrinterInfo.isColorPrinter()) {
					mOids = MibInfo.createColorDrumOids(mPrinterInfo.getPrinterModel());
				} else {
					mOids = MibInfo.createMonoDrumOids(mPrinterInfo.getPrinterModel());
				}
				break;
			case 10:
				mOids = MibInfo.createFeaturedWhiteDrumOids(mPrinterInfo.getPrinterModel());
				break;
			case 11:
				mOids = MibInfo.createFeaturedClearDrumOids(mPrinterInfo.getPrinterModel());
				break;
			default:
				// An unknown request id gives no OIDs, and doInBackground then shows the
				// disconnect toast.
				mOids = null;
				break;
			}
		}
		
		public void setOnTaskInformListener(CustomListener.OnTaskInformListener l) {
			mInformListener = l;
		}
        protected final PrinterInfo mPrinterInfo;
        protected final int mRequestId;
        protected final int mSnmpId;
        protected final String[] mOids;
        protected final CommunityTarget mComTgt;
        protected final SnmpData mSnmpData;
        protected CustomListener.OnTaskInformListener mInformListener;
        protected boolean mIsFirstAccess = false;

        @Override
        protected Void doInBackground(Void... params) {
            if (mOids == null) {
                PreviewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreviewActivity.this.dismissProgress();
                        PreviewActivity.this.showToastDisconnect();
                    }
                });
            } else {
                // Before the first query the printer's status command is sent. An empty reply, a
                // reply without the expected markers, or the tested character after ONLINE counts
                // as sleeping. A sleeping printer is contacted by HTTP GET first, and if that
                // fails the chain stops with the disconnect toast.
                if (mIsFirstAccess && mSnmpData != null) {
                    GetInfoOKIStatusCommand getComm = new GetInfoOKIStatusCommand(mPrinterInfo.getIpAddress());
                    String result = getComm.sendCommand();
                    boolean isDeepSleep = false;
                    if ("".equals(result)) {
                        isDeepSleep = true;
                    } else {
                        try {
                            int index = result.indexOf("ONLINE");
                            result = result.substring(index, result.length());
                            index = result.indexOf("\r\n");
                            result = result.substring(index, result.length());
                            index = result.indexOf("\r\n\f");
                            if (result.substring(0, index).indexOf(10772) != -1) {
                                isDeepSleep = true;
                            }
                        } catch (Exception e) {
                            isDeepSleep = true;
                            e.printStackTrace();
                        }
                    }

                    if (isDeepSleep) {
                        if (null == PreviewActivity.this.httpGet("http://" + mPrinterInfo.getIpAddress())) {
                            PreviewActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PreviewActivity.this.dismissProgress();
                                    PreviewActivity.this.showToastDisconnect();
                                }
                            });
                            return null;
                        }
                    }
                }

                Object userHandle = null;
                try {
                    // Marks the session open just before sending, so exactly one later close call
                    // closes it.
                    mIsSnmpClosed = false;
                    ResponseListener listener = new ResponseListener() {
                        @Override
                        public void onResponse(ResponseEvent event) {
                            // Ignores answers to requests that a newer checkPrinterWithSNMP call
                            // has replaced.
                            if (mSnmpId != mCurrentSnmpId) {
                                return;
                            }
                            PDU resPDU = event.getResponse();

                            switch (mRequestId) {
                            // Only the first binding is read. A description starting with the
                            // expected three-letter prefix is stored and step 2 follows; otherwise
                            // no next step starts. A timeout without an error shows the disconnect
                            // toast.
                            case 1:
                                mIsSearching = false;
                                if (resPDU != null && resPDU.getErrorStatus() == PDU.noError) {
                                    int numVarBinds = resPDU.size();
                                    for (int i = 0; i < numVarBinds; i++) {
                                        VariableBinding varBind = resPDU.get(i);

                                        if (!varBind.isException()) {
                                            if (i == 0) {
                                                String sysDescr = varBind.getVariable().toString();
                                                if (sysDescr.substring(0, 3).equals("OKI")) {
                                                    mSnmpData.cancel();
                                                    mPrinterInfo.setPrinterSysDescrWithSNMP(sysDescr);
                                                    checkPrinterWithSNMP(2, mPrinterInfo);
                                                }
                                            }
                                        } else {
                                            System.out.println(varBind.getOid() + " -> has exception syntax!");
                                        }
                                    }
                                } else {
                                    if (resPDU == null) {
                                        System.out.println("request timeout.");
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }

                                    if (resPDU == null) {
                                        System.out.println("request timeout.");
                                        if (event.getError() == null) {
                                            PreviewActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    PreviewActivity.this.dismissProgress();
                                                    PreviewActivity.this.showToastDisconnect();
                                                }
                                            });
                                        }
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }
                                }
                                break;

                            case 2:
                                // In each step, if the activity is leaving for good rather than
                                // being recreated, the session is closed and the chain stops.
                                if (PreviewActivity.this.mIsPause && !mIsRetainNonConfigurationInstance) {
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                                // Bindings are matched by OID. Type COLOR marks a colour printer,
                                // status values 2 to 5 become "TRUE" (which printStart needs), and
                                // the printer name is read. The results are stored even when a
                                // binding is missing.
                                if (resPDU != null && resPDU.getErrorStatus() == PDU.noError) {
                                    int numVarBinds = resPDU.size();
                                    String printerName = null;
                                    String printerStatus = null;
                                    boolean isColorPrinter = false;
                                    for (int i = 0; i < numVarBinds; i++) {
                                        VariableBinding varBind = resPDU.get(i);
                                        if (varBind.isException()) {
                                            System.out.println(varBind.getOid() + " -> has exception syntax!");
                                            continue;
                                        }
                                        String responseOid = varBind.getOid().toString();
                                        if (MibInfo.getMibPrinterType(mPrinterInfo.getPrinterModel()).equals(
                                                responseOid)) {
                                            String printerType = varBind.getVariable().toString();
                                            if (printerType.equals("COLOR")) {
                                                isColorPrinter = true;
                                            } else {
                                                isColorPrinter = false;
                                            }
                                            continue;
                                        }
                                        if (MibInfo.getMibStatus(mPrinterInfo.getPrinterModel()).equals(responseOid)) {
                                            printerStatus = varBind.getVariable().toString();
                                            if ("2".equals(printerStatus) || "3".equals(printerStatus)
                                                    || "4".equals(printerStatus) || "5".equals(printerStatus)) {
                                                printerStatus = "TRUE";
                                            }
                                            continue;
                                        }
                                        if (MibInfo.getMibPrinterName(mPrinterInfo.getPrinterModel()).equals(
                                                responseOid)) {
                                            printerName = varBind.getVariable().toString();
                                            continue;
                                        }
                                    }
                                    // close snmp connection
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }

                                    mPrinterInfo.setPrinterNameWithSNMP(printerName);
                                    mPrinterInfo.setPrinterStatus(printerStatus);
                                    mPrinterInfo.setColorPrinter(isColorPrinter);

                                    // With an answer, the info chain goes on to step 6, while
                                    // printing closes the progress and either sends the job or
                                    // shows the print failure toast.
                                    if (numVarBinds > 0 && mPrinterInfoParent.equals("PrinterInfoActivity")) {
                                        checkPrinterWithSNMP(6, mPrinterInfo);
                                        mSnmpData.cancel();
                                    } else if (numVarBinds > 0 && mPrinterInfoParent.equals("PrintOut")) {
                                        PreviewActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissProgress();
                                            }
                                        });

                                        if ("TRUE".equals(mPrinterInfo.getPrinterStatus())) {
                                            PreviewActivity.this.printStart(mPrinterInfo);
                                        } else {
                                            PreviewActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Message.customToast(PreviewActivity.this.mActivity, getText(
                                                            R.string.toast_fail_print).toString());
                                                }
                                            });
                                        }
                                        mSnmpData.cancel();
                                    }
                                } else {
                                    if (resPDU == null) {
                                        System.out.println("request timeout.");
                                        if (event.getError() == null) {
                                            PreviewActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    PreviewActivity.this.dismissProgress();
                                                    PreviewActivity.this.showToastDisconnect();
                                                }
                                            });
                                        }
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }
                                }
                                break;

                            case 3:
                                // onTaskFinished runs first for the last step and closes the
                                // progress and alert dialogs.
                                if (mAcquisitionInfoTask != null) {
                                    if (mAcquisitionInfoTask.mInformListener != null) {
                                        mAcquisitionInfoTask.mInformListener.onTaskFinished();
                                    }
                                }

                                if (PreviewActivity.this.mIsPause && !mIsRetainNonConfigurationInstance) {
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                                if (resPDU != null && resPDU.getErrorStatus() == PDU.noError) {
                                    int numVarBinds = resPDU.size();
                                    for (int i = 0; i < numVarBinds; i++) {
                                        VariableBinding varBind = resPDU.get(i);
                                        if (varBind.isException()) {
                                            System.out.println(varBind.getOid() + " -> has exception syntax!");
                                            continue;
                                        }

                                        // Bindings are read by position: 0 to 3 are black, cyan,
                                        // magenta and yellow toner, 4 and 5 the belt, 6 and 7 the
                                        // fuser. Negative values become 0.
                                        switch (i) {
                                        case 0:
                                            mPrinterInfo.setTonerBlack(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                            break;

                                        case 1:
                                            mPrinterInfo.setTonerCyan(ajustValue(Integer.parseInt(varBind.getVariable()
                                                    .toString())));
                                            break;

                                        case 2:
                                            mPrinterInfo.setTonerMagenta(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                            break;

                                        case 3:
                                            mPrinterInfo.setTonerYellow(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                            break;

                                        case 4:
                                            mPrinterInfo.setBeltCurrent(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                            break;
                                        case 5:
                                            mPrinterInfo.setBeltMax(ajustValue(Integer.parseInt(varBind.getVariable()
                                                    .toString())));
                                            break;
                                        case 6:
                                            mPrinterInfo.setFuserCurrent(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                            break;
                                        case 7:
                                            mPrinterInfo.setFuserMax(ajustValue(Integer.parseInt(varBind.getVariable()
                                                    .toString())));
                                            break;
                                        }
                                    }
                                    // close snmp connection
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    // With any answer, PrinterInfoActivity opens with request code
                                    // 200 and the collected PrinterInfo.
                                    if (numVarBinds != 0) {
                                        PreviewActivity.this.dismissProgress();
                                        Intent intent = new Intent(getApplicationContext(), PrinterInfoActivity.class);
                                        intent.putExtra("printer_name", mPrinterInfo.getPrinterName());
                                        intent.putExtra("printer_type", mPrinterInfo.isColorPrinter());
                                        intent.putExtra("printer_status", mPrinterInfo.getPrinterStatus());
                                        intent.putExtra("printerInfo", mPrinterInfo);
                                        startActivityForResult(intent, 200);
                                    }
                                } else {
                                    if (resPDU == null) {
                                        System.out.println("request timeout.");
                                        if (event.getError() == null) {
                                            PreviewActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    PreviewActivity.this.dismissProgress();
                                                    PreviewActivity.this.showToastDisconnect();
                                                }
                                            });
                                        }
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }
                                }
                                break;

                            case 4:
                                if (PreviewActivity.this.mIsPause && !mIsRetainNonConfigurationInstance) {
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                                if (resPDU != null && resPDU.getErrorStatus() == PDU.noError) {
                                    int numVarBinds = resPDU.size();
                                    boolean isWasteTonerEnabled = false;
                                    for (int i = 0; i < numVarBinds; i++) {
                                        VariableBinding varBind = resPDU.get(i);
                                        if (varBind.isException()) {
                                            System.out.println(varBind.getOid() + " -> has exception syntax!");
                                            continue;
                                        }
                                        // A valid first binding means the waste toner counter
                                        // exists, so step 5 reads it. Otherwise its values are set
                                        // to -1 and the chain goes on to step 9.
                                        if (i == 0) {
                                            isWasteTonerEnabled = true;
                                        }
                                    }
                                    // close snmp connection
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    if (isWasteTonerEnabled) {
                                        checkPrinterWithSNMP(5, mPrinterInfo);
                                    } else {
                                        mPrinterInfo.setWasteTonerCurrent(-1);
                                        mPrinterInfo.setWasteTonerMax(-1);
                                        checkPrinterWithSNMP(9, mPrinterInfo);
                                    }
                                } else {
                                    if (resPDU == null) {
                                        // A timeout with no answer in steps 4 to 11 sets that
                                        // step's values to -1 and continues the chain, but only if
                                        // the session was still open.
                                        if (mSnmpData != null) {
                                            try {
                                                if (!PreviewActivity.this.mIsSnmpClosed) {
                                                    PreviewActivity.this.mIsSnmpClosed = true;
                                                    mSnmpData.close();
                                                    mPrinterInfo.setWasteTonerCurrent(-1);
                                                    mPrinterInfo.setWasteTonerMax(-1);
                                                    checkPrinterWithSNMP(9, mPrinterInfo);
                                                }
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }
                                }
                                break;

                            case 5:
                                if (PreviewActivity.this.mIsPause && !mIsRetainNonConfigurationInstance) {
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                                if (resPDU != null && resPDU.getErrorStatus() == PDU.noError) {
                                    int numVarBinds = resPDU.size();
                                    for (int i = 0; i < numVarBinds; i++) {
                                        VariableBinding varBind = resPDU.get(i);
                                        if (varBind.isException()) {
                                            System.out.println(varBind.getOid() + " -> has exception syntax!");
                                            continue;
                                        }

                                        // Position 0 is the current waste toner level and position
                                        // 1 its maximum.
                                        switch (i) {
                                        case 0:
                                            mPrinterInfo.setWasteTonerCurrent(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                            break;

                                        case 1:
                                            mPrinterInfo.setWasteTonerMax(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                            break;
                                        }
                                    }
                                    // close snmp connection
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    checkPrinterWithSNMP(9, mPrinterInfo);
                                } else {
                                    if (resPDU == null) {
                                        if (mSnmpData != null) {
                                            try {
                                                if (!PreviewActivity.this.mIsSnmpClosed) {
                                                    PreviewActivity.this.mIsSnmpClosed = true;
                                                    mSnmpData.close();
                                                    mPrinterInfo.setWasteTonerCurrent(-1);
                                                    mPrinterInfo.setWasteTonerMax(-1);
                                                    checkPrinterWithSNMP(9, mPrinterInfo);
                                                }
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }
                                }
                                break;

                            case 6:
                                if (PreviewActivity.this.mIsPause && !mIsRetainNonConfigurationInstance) {
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                                if (resPDU != null && resPDU.getErrorStatus() == PDU.noError) {
                                    int numVarBinds = resPDU.size();
                                    String featuredType = null;
                                    for (int i = 0; i < numVarBinds; i++) {
                                        VariableBinding varBind = resPDU.get(i);
                                        if (varBind.isException()) {
                                            System.out.println(varBind.getOid() + " -> has exception syntax!");
                                            continue;
                                        }
                                        if (i == 0) {
                                            featuredType = varBind.getVariable().toString();
                                        }
                                    }
                                    // close snmp connection
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    // A featured colour of WHITE or CLEAR picks its toner step, 7
                                    // or 8. Any other value clears all featured values and goes on
                                    // to step 4.
                                    if ("WHITE".equals(featuredType)) {
                                        mPrinterInfo.setFeaturedColor("WHITE");
                                        checkPrinterWithSNMP(7, mPrinterInfo);
                                    } else if ("CLEAR".equals(featuredType)) {
                                        mPrinterInfo.setFeaturedColor("CLEAR");
                                        checkPrinterWithSNMP(8, mPrinterInfo);
                                    } else {
                                        mPrinterInfo.setFeaturedColor(null);
                                        mPrinterInfo.setFeaturedToner(-1);
                                        mPrinterInfo.setFeaturedDrumCurrent(-1);
                                        mPrinterInfo.setFeaturedDrumMax(-1);
                                        checkPrinterWithSNMP(4, mPrinterInfo);
                                    }
                                } else {
                                    if (resPDU == null) {
                                        if (mSnmpData != null) {
                                            try {
                                                if (!PreviewActivity.this.mIsSnmpClosed) {
                                                    PreviewActivity.this.mIsSnmpClosed = true;
                                                    mSnmpData.close();
                                                    mPrinterInfo.setFeaturedColor(null);
                                                    mPrinterInfo.setFeaturedToner(-1);
                                                    mPrinterInfo.setFeaturedDrumCurrent(-1);
                                                    mPrinterInfo.setFeaturedDrumMax(-1);
                                                    checkPrinterWithSNMP(4, mPrinterInfo);
                                                }
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }
                                }
                                break;

                            case 7:
                            case 8:
                                if (PreviewActivity.this.mIsPause && !mIsRetainNonConfigurationInstance) {
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                                if (resPDU != null && resPDU.getErrorStatus() == PDU.noError) {
                                    int numVarBinds = resPDU.size();
                                    for (int i = 0; i < numVarBinds; i++) {
                                        VariableBinding varBind = resPDU.get(i);
                                        if (varBind.isException()) {
                                            System.out.println(varBind.getOid() + " -> has exception syntax!");
                                            continue;
                                        }

                                        switch (i) {
                                        case 0:
                                            mPrinterInfo.setFeaturedToner(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                            break;
                                        }
                                    }
                                    // close snmp connection
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    // After the featured toner, its drum is read in step 10 or 11.
                                    // Without a colour the drum values are set to -1 and the chain
                                    // goes on to step 4.
                                    String colorType = mPrinterInfo.getFeaturedColor();
                                    if ("WHITE".equals(colorType)) {
                                        checkPrinterWithSNMP(10, mPrinterInfo);
                                    } else if ("CLEAR".equals(colorType)) {
                                        checkPrinterWithSNMP(11, mPrinterInfo);
                                    } else {
                                        mPrinterInfo.setFeaturedDrumCurrent(-1);
                                        mPrinterInfo.setFeaturedDrumMax(-1);
                                        checkPrinterWithSNMP(4, mPrinterInfo);
                                    }
                                } else {
                                    if (resPDU == null) {
                                        if (mSnmpData != null) {
                                            try {
                                                if (!PreviewActivity.this.mIsSnmpClosed) {
                                                    PreviewActivity.this.mIsSnmpClosed = true;
                                                    mSnmpData.close();
                                                    mPrinterInfo.setFeaturedColor(null);
                                                    mPrinterInfo.setFeaturedToner(-1);
                                                    mPrinterInfo.setFeaturedDrumCurrent(-1);
                                                    mPrinterInfo.setFeaturedDrumMax(-1);
                                                    checkPrinterWithSNMP(4, mPrinterInfo);
                                                }
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }
                                }
                                break;

                            case 10:
                            case 11:
                                if (PreviewActivity.this.mIsPause && !mIsRetainNonConfigurationInstance) {
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                                if (resPDU != null && resPDU.getErrorStatus() == PDU.noError) {
                                    int numVarBinds = resPDU.size();
                                    for (int i = 0; i < numVarBinds; i++) {
                                        VariableBinding varBind = resPDU.get(i);
                                        if (varBind.isException()) {
                                            System.out.println(varBind.getOid() + " -> has exception syntax!");
                                            continue;
                                        }
                                        String responseOid = varBind.getOid().toString();
                                        // Matches the white or clear drum level OID for the
                                        // current value and their max-level OIDs for the maximum.
                                        // Bindings matching neither are ignored.
                                        if (!(MibInfo.getMibDrumWhite(mPrinterInfo.getPrinterModel()).equals(
                                                responseOid) || MibInfo.getMibDrumClear(mPrinterInfo.getPrinterModel())
                                                .equals(responseOid))) {
                                            if (MibInfo.getMibDrumWhiteMaxLebel(mPrinterInfo.getPrinterModel())
                                                    .equals(responseOid)
                                                    || MibInfo.getMibDrumClearMaxLebel(
                                                            mPrinterInfo.getPrinterModel()).equals(responseOid)) {
                                                mPrinterInfo.setFeaturedDrumMax(ajustValue(Integer.parseInt(varBind
                                                        .getVariable().toString())));
                                            }
                                        } else {
                                            mPrinterInfo.setFeaturedDrumCurrent(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                        }
                                    }
                                    // close snmp connection
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    checkPrinterWithSNMP(4, mPrinterInfo);
                                } else {
                                    if (resPDU == null) {
                                        if (mSnmpData != null) {
                                            try {
                                                if (!PreviewActivity.this.mIsSnmpClosed) {
                                                    PreviewActivity.this.mIsSnmpClosed = true;
                                                    mSnmpData.close();
                                                    mPrinterInfo.setFeaturedDrumCurrent(-1);
                                                    mPrinterInfo.setFeaturedDrumMax(-1);
                                                    checkPrinterWithSNMP(4, mPrinterInfo);
                                                }
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }
                                }
                                break;

                            case 9:
                                if (PreviewActivity.this.mIsPause && !mIsRetainNonConfigurationInstance) {
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                                if (resPDU != null && resPDU.getErrorStatus() == PDU.noError) {
                                    int numVarBinds = resPDU.size();
                                    for (int i = 0; i < numVarBinds; i++) {
                                        VariableBinding varBind = resPDU.get(i);
                                        if (varBind.isException()) {
                                            System.out.println(varBind.getOid() + " -> has exception syntax!");
                                            continue;
                                        }
                                        String responseOid = varBind.getOid().toString();
                                        // Each drum colour's current and maximum values are
                                        // matched by OID, and step 3 follows.
                                        if (MibInfo.getMibDrumBlack(mPrinterInfo.getPrinterModel()).equals(responseOid)) {
                                            mPrinterInfo.setDrumBlackCurrent(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                        } else if (MibInfo.getMibDrumBlackMaxLebel(mPrinterInfo.getPrinterModel())
                                                .equals(responseOid)) {
                                            mPrinterInfo.setDrumBlackMax(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                        } else if (MibInfo.getMibDrumCyan(mPrinterInfo.getPrinterModel()).equals(
                                                responseOid)) {
                                            mPrinterInfo.setDrumCyanCurrent(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                        } else if (MibInfo.getMibDrumCyanMaxLebel(mPrinterInfo.getPrinterModel())
                                                .equals(responseOid)) {
                                            mPrinterInfo.setDrumCyanMax(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                        } else if (MibInfo.getMibDrumMagenta(mPrinterInfo.getPrinterModel()).equals(
                                                responseOid)) {
                                            mPrinterInfo.setDrumMagentaCurrent(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                        } else if (MibInfo.getMibDrumMagentaMaxLebel(mPrinterInfo.getPrinterModel())
                                                .equals(responseOid)) {
                                            mPrinterInfo.setDrumMagentaMax(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                        } else if (MibInfo.getMibDrumYellow(mPrinterInfo.getPrinterModel()).equals(
                                                responseOid)) {
                                            mPrinterInfo.setDrumYellowCurrent(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                        } else if (MibInfo.getMibDrumYellowMaxLebel(mPrinterInfo.getPrinterModel())
                                                .equals(responseOid)) {
                                            mPrinterInfo.setDrumYellowMax(ajustValue(Integer.parseInt(varBind
                                                    .getVariable().toString())));
                                        }
                                    }
                                    // close snmp connection
                                    if (mSnmpData != null) {
                                        try {
                                            if (!PreviewActivity.this.mIsSnmpClosed) {
                                                PreviewActivity.this.mIsSnmpClosed = true;
                                                mSnmpData.close();
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    checkPrinterWithSNMP(3, mPrinterInfo);
                                } else {
                                    if (resPDU == null) {
                                        if (mSnmpData != null) {
                                            try {
                                                if (!PreviewActivity.this.mIsSnmpClosed) {
                                                    PreviewActivity.this.mIsSnmpClosed = true;
                                                    mSnmpData.close();
                                                    mPrinterInfo.setDrumBlackCurrent(-1);
                                                    mPrinterInfo.setDrumBlackMax(-1);
                                                    mPrinterInfo.setDrumCyanCurrent(-1);
                                                    mPrinterInfo.setDrumCyanMax(-1);
                                                    mPrinterInfo.setDrumMagentaCurrent(-1);
                                                    mPrinterInfo.setDrumMagentaMax(-1);
                                                    mPrinterInfo.setDrumYellowCurrent(-1);
                                                    mPrinterInfo.setDrumYellowMax(-1);
                                                    checkPrinterWithSNMP(3, mPrinterInfo);
                                                }
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    } else {
                                        System.out.println(resPDU.getErrorStatusText());
                                    }
                                }
                                break;
                            }
                        }
                    };
                    // Sends the request asynchronously, and the answer comes back through the
                    // listener built above.
                    mSnmpData.get(mOids, mComTgt, userHandle, listener);
                } catch (IOException e) {
                    e.printStackTrace();
                    // If the request cannot be sent, the search flag is cleared so onResume may
                    // dismiss the progress dialog.
                    mIsSearching = false;
                }
            }
            return null;
        }
    }

    /**
     * Holds a UDP transport and an Snmp instance made in the constructor. get starts listening and
     * sends one request, cancel withdraws the pending request and closes the transport, and close
     * also closes the Snmp instance.
     */
    private class SnmpData {
        private DefaultUdpTransportMapping mUtm;
        private CommunityTarget mComTgt;
        private Snmp mSnmp;
        private ResponseListener mSnmpResponseListener;
        private PDU mPdu;
        
        public SnmpData() throws IOException {
			mUtm = new DefaultUdpTransportMapping();
			mSnmp = new Snmp(mUtm);
		}
        
        public void cancel() {
        	// The pending request can be withdrawn only after get has stored its PDU and listener.
        	if (!nullCheck(mSnmp) && !nullCheck(mPdu) && !nullCheck(mSnmpResponseListener)) {
    			mSnmp.cancel(mPdu, mSnmpResponseListener);
    		}
    		
    		if (!nullCheck(mUtm)) {
    			try {
					mUtm.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
        
		public void get(String[] oids, CommunityTarget comTgt, Object userObject, ResponseListener snmpResponseListener) throws IOException {
        	mSnmp.listen();
        	mComTgt = comTgt;
	        mSnmpResponseListener = snmpResponseListener;
	        // Each request gets a new PDU, so cancel refers to the last one sent.
	        mPdu = new PDU();
	        mPdu.setType(-96);
	        mPdu.setMaxRepetitions(5);

        	for (int i = 0; i < oids.length; i++) {
        	    OID oid = new OID(oids[i]);
        	    mPdu.add(new VariableBinding(oid));
        	}

        	mSnmp.get(mPdu, mComTgt, userObject, mSnmpResponseListener);
        }
        
    	public void close() throws IOException {

    		if (!nullCheck(mUtm)) {
    			try {
					mUtm.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

    		// When the activity is leaving for good, closing the session also closes the progress
    		// dialog.
    		if (mIsPause && !mIsRetainNonConfigurationInstance) {
    			dismissProgress();
            }

    		if (!nullCheck(mSnmp)) {
    			mSnmp.close();
    		}

    	}
        
    }

    
    /**
     * Carries the running tasks and the SNMP session from onRetainNonConfigurationInstance to
     * taskRestore in the next instance.
     */
    private class Tasks {
        private final MultiFileCreateTask mMultiFileCreateTask;
        private final NupFileCreateTask mNupCreateTask;
        private final WebFileCreateTask mWebFileCreateTask;
        private final GetPrinterDetailInfoTask mAcquisitionInfoTask;
        private final RotateTask mRotateTask;
        private final SnmpData mSnmpData;

        public Tasks(MultiFileCreateTask multiFileCreateTask, NupFileCreateTask nupCreateTask, WebFileCreateTask webFileCreateTask, GetPrinterDetailInfoTask acquisitionInfoTask, RotateTask rotateTask, SnmpData snmpData) {
            mMultiFileCreateTask = multiFileCreateTask;
            mNupCreateTask = nupCreateTask;
            mWebFileCreateTask = webFileCreateTask;
            mAcquisitionInfoTask = acquisitionInfoTask;
            mSnmpData = snmpData;
            mRotateTask = rotateTask;
        }

        public MultiFileCreateTask getMultiFileCreateTask() {
            return mMultiFileCreateTask;
        }

        public NupFileCreateTask getNupFileCreateTask() {
            return mNupCreateTask;
        }

        public WebFileCreateTask getWebFileCreateTask() {
            return mWebFileCreateTask;
        }

        public GetPrinterDetailInfoTask getAcquisitionInfoTask() {
            return mAcquisitionInfoTask;
        }

        public RotateTask getRotateTask() {
            return mRotateTask;
        }

        public SnmpData getSnmpData() {
            return mSnmpData;
        }
    }
}
