package com.velnofen.mobileprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.snmp4j.CommunityTarget;

public class PreviewActivity extends CommonActivity implements
		View.OnClickListener, View.OnTouchListener,
		CustomListener.OnTaskInformListener, TextWatcher,
		CustomListener.OnPreviewImageMatrixChangeListener, CustomListener.OnPreviewFlingListener,
		CustomListener.OnPreviewModeChangeListener {

	private AlertDialog mAlertDialog;
	
	private GetPrinterDetailInfoTask mAcquisitionInfoTask = null;

	private MultiFileCreateTask mMultiFileCreateTask = null;

	private NupFileCreateTask mNupCreateTask = null;

	private WebFileCreateTask mWebCreateTask = null;

	private String mRotateProgressMessage;
	
	private boolean mIsCurrentPrint;

	private int mArrayItemNum;

	private int mCopyNum;

	private Uri mImageUri;

	private boolean mIsSearching;

	private int mCurrentPage;

	private String mMode2;
	
	/** print timeout timer */
	private Timer mTimer;
	private TimerTask mTask;

	/** Original image list */
	private ArrayList<PreviewItem> mOriginalPathList;
	/** Preview image list */
	private ArrayList<PreviewItem> mPreviewItemList;
	private ArrayList<PreviewItem> mNupPreviewItemList;
	
	private boolean mIsNupPreview;

	private boolean mIsOnNewIntent;

	private boolean mIsCheckedCurrentPrint;

	private Handler mHandler;

	private boolean mHasText;

	private boolean mIsShowedPdfImageCanNotEditDialog;

	private int mBeforeCheckId;

	private PopupMenuWindow mPopupMenuWindow;

	private int mCurrentSnmpId;
	private SnmpData mSnmpData;

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog;
		switch (id) {
			case 120: {
				final ArrayList<PreviewItem> rotateFileList = bundle
						.getParcelableArrayList("rotateFileList");
				// Each new dialog opens with the first item checked.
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
										// Item 0 rotates only the page on screen, so the list from
										// the bundle is replaced by that one page. mCurrentPage
										// counts from 1.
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
										// 270 degrees is the left turn. The right-rotation dialog
										// below passes 90.
										startRotate(270, rotateFileList, false);
										break;
									default:
										boolean hasTextFile = mHasText;
										// In N-up preview the text flag is always passed as false.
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
		for (PreviewItem i : mPreviewItemList) {
			i.clearMatrix();
		}
		for (PreviewItem i : mNupPreviewItemList) {
			i.clearMatrix();
		}
	}

	private void startFontSizeChange(String value) {
		Log.i("PreviewActivity", value);
		SharedPreferences.Editor e = mPref.edit();
		e.putString("fontsize", value);
		e.putInt("fontsize_array", mArrayItemNum);
		// The values are committed before the task starts, so the new font size and its array
		// index are in the preferences first.
		e.commit();
		startMultiFileCreateTask(-2);
	}

	private void startFontMarginChange(String value) {
		Log.i("PreviewActivity", value);
		SharedPreferences.Editor e = mPref.edit();
		e.putString("margin", value);
		e.putInt("margin_array", mArrayItemNum);
		e.commit();
		startMultiFileCreateTask(-2);
	}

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
								// The positive button's "which" is a button id, not a list index,
								// so the OK handlers read the choice from mArrayItemNum.
								mArrayItemNum = which;
							}
						})
				.setNegativeButton(getResources().getText(R.string.dialog_Cancel), null)
				.setPositiveButton(getResources().getText(R.string.dialog_OK), okClick).create();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Removing the dialog on dismiss makes onCreateDialog build it again next time,
				// with the current bundle and a fresh selection.
				removeDialog(dialgId);
			}
		});
		return alertDialog;
	}
	
	@Override
	public void onTaskFinished() {
		dismissProgress();
		// The listed dialogs are removed only when mAlertDialog has been set.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mActivity.removeDialog(102);
			mActivity.removeDialog(103);
			mActivity.removeDialog(104);
			mActivity.removeDialog(105);
			mActivity.removeDialog(106);
			mActivity.removeDialog(109);
		}
		// Clearing the references lets a finished task be replaced by a new one.
		mMultiFileCreateTask = null;
		mNupCreateTask = null;
		mWebCreateTask = null;
		mAcquisitionInfoTask = null;
	}

	private int ajustValue(int variable) {
		// Negative values become 0. Zero and positive values pass unchanged.
		return (variable < 0) ? 0 : variable;
	}

	/**
	 * It acquires from the preference and returns IP address of the selected printer. 
	 * @return IP Address
	 */
	private String getIPAddress() {
		// read the preference of the selected printer
		String str = mPrinterPref.getString("Printer" + mPrinterPref.getInt("SELECT_PRINTER", 0),"");
		String ipAddress = null;
		// Returns null when no printer entry is stored.
		if (str != null && !str.equals("")) {
			// The stored entry holds the IP address after the first newline. With no newline,
			// indexOf gives -1 and the whole string is returned.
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
		mIsOnNewIntent = true;
		Log.d("PreviewActivity", "onNewIntent");
		// The activity finishes itself and is started again with the new intent, instead of
		// reusing the current state.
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
		int copyNums;
		if (s.length() > 0) {
			// Throws NumberFormatException on text that is not an int, such as digits beyond the
			// int range.
			copyNums = Integer.parseInt(s.toString());
		} else {
			copyNums = 1;
			// Appending to the field fires afterTextChanged again, this time with "1". That second
			// pass takes the parse branch and saves 1.
			s.append(String.valueOf(copyNums));
		}
		// Only the saved value is clamped, not the field text: "0" saves 1 and "1500" saves 999.
		if (copyNums < 1) {
			copyNums = 1;
		} else if (copyNums > 999) {
			copyNums = 999;
		}
		saveCopyNum(copyNums);
	}

	private void saveCopyNum(int copyNums) {
		mCopyNum = copyNums;
		SharedPreferences.Editor e = mPref.edit();
		// The copy count is stored as a string, not an int.
		e.putString("copy", String.valueOf(copyNums));
		e.commit();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d("PreviewActivity", "onRestoreInstanceState()");
		
		// restore URI of original image
		mImageUri = savedInstanceState.getParcelable("ImageUri");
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
			// The popup menu is closed before saving, and its showing state is recorded so
			// onRestoreInstanceState can create it again.
			closeMenu();
		}
		outState.putBoolean("isPopupMenuShowing", isMenuShowed);
	}
	
	public void startPrintTimer(Activity activity, SharedPreferences pref)
	{
		// No new timer is armed while a dialog from this activity is showing. Any earlier timer is
		// left running.
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			return;
			
		}
		printTimerCnacel();
		int timeout = getTimeout(activity, pref);
		mTask = new TimerTask() {
	        @Override
	        public void run() {
	            // TimerTask runs on the Timer's own thread, so the dialog is posted through
	            // mHandler to the thread that owns it.
	            mHandler.post(new Runnable() {
	                @Override
	                public void run() {
	                	showDialog(102);
	                }     
	            });               
	        }
	    };
	    
	    // A new Timer is made on every start because printTimerCnacel may have cancelled the old
	    // one, and a cancelled Timer cannot schedule again.
	    mTimer = new Timer();
	    mTimer.schedule(mTask, timeout);
	}
	
	public void printTimerCnacel()
	{
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		
	}
	
	private int getTimeout(Activity activity, SharedPreferences pref ) {

		// get preference values.
		Resources resources = activity.getResources();        
		String[] list_setting_print_timeout = resources.getStringArray(R.array.saved_list_setting_print_timeout);
	    // The settings array must hold at least eight entries, or these reads throw. The entries
	    // are compared by string value, so their order in the array sets which timeout each one
	    // gives.
	    String timeout15Sec = list_setting_print_timeout[0];
	    String timeout30Sec = list_setting_print_timeout[1];
	    String timeout45Sec = list_setting_print_timeout[2];
	    String timeout60Sec = list_setting_print_timeout[3];
	    String timeout75Sec = list_setting_print_timeout[4];
	    String timeout90Sec = list_setting_print_timeout[5];
	    String timeout105Sec = list_setting_print_timeout[6];
	    String timeout120Sec = list_setting_print_timeout[7];
		
		// With no saved setting, the fourth entry is used, giving 1000*60 = 60000 ms.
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
			// Any stored value that matches none of the eight entries falls through to here, and
			// this return is in the same milliseconds unit as the branches above.
			return 60;
		}
	}
	
	private class GetPrinterDetailInfoTask  extends AsyncTask<Void, Void, Void> {
		protected CommunityTarget mComTgt;
		protected SnmpData mSnmpData;
		protected PrinterInfo mPrinterInfo;
		protected boolean mIsFirstAccess;
		protected String mOids[];
		protected int mSnmpId;
		protected int mRequestId;
		protected CustomListener.OnTaskInformListener mInformListener;

		public GetPrinterDetailInfoTask(int requestId, int snmpId, CommunityTarget comTgt, SnmpData snmpData, PrinterInfo printerInfo) {
			mIsFirstAccess = false;
			mComTgt = comTgt;
			mSnmpData = snmpData;
			mSnmpId = snmpId;
			mPrinterInfo = printerInfo;
			mRequestId = requestId;
			// The request id picks the OID set to query. Ids outside 1 to 11 leave mOids null.
			switch(mRequestId) {
			case 1:
				mIsFirstAccess = true;
				// Only request 1 sets the activity's mIsSearching flag.
				mIsSearching = true;
				String oids = MibInfo.createSysDescrOid();
				mOids = new String[] {
						oids
				};
				break;
			case 2:
				// Requests 2 to 11 read from mPrinterInfo, so it must be non-null for them.
				mOids = MibInfo.createCheckColorPrinterOids(mPrinterInfo.getPrinterModel());
				break;
			case 3:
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
				mOids = null;
				break;
			}
		}
		
		public void setOnTaskInformListener(CustomListener.OnTaskInformListener l) {
			mInformListener = l;
		}
	}
}
