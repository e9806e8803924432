/*
 * Checks a printer's IP address on a background thread and reports the result on the UI thread.
 * initMFPIPAddressCheck shows a non-cancelable spinner and starts a MFPIPAddressCheckTask thread.
 * The result arrives through notifyUser() for failure or notifyUser(String) for success, and each
 * posts a dialog built in onCreateDialog; closeDialog() drops the task, thread and spinner.
 * Subclasses must set mActivity, the printer name views and aleatErrorNotification before any
 * result arrives.
 */
package com.velnofen.mobileprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.velnofen.mobileprint.scanner.MobileScanActivity;

public class CommonActivity extends Activity {

	protected SharedPreferences mPref;
	protected TextView mPrinterNameTextView;
	private final String TAG = "CommonActivity";
	protected ProgressDialog mMFPIPAddressCheckDialog;
	public Thread mMFPIPAddressCheckThread;

	private MFPIPAddressCheckTask mMFPIPAddressCheckTask;
	public String mPrinterName = "";
	public String mPrinterNameBefore = "";
	/**
	 * Both handlers are built along with the activity, so the work they are given runs on the
	 * thread that created it, normally the UI thread.
	 */
	private Handler mIpAddressHandler = new Handler();
	public AlertDialog.Builder aleatErrorNotification;
	public static final int DIALOG_ID_IP_CHECK_ERROR = -1;
	public static final int DIALOG_ID_IP_CHENGED = -2;
	public boolean mIPAddressCheckTimeOutFlag = false;
	private Handler mUIHandler = new Handler();
	public SharedPreferences mPrinterPref;
	protected Activity mActivity;

	protected TextView mHorizontalPrinterNameText;
	protected TextView mVerticalPrinterNameText;

	@SuppressWarnings("deprecation")
	public void initMFPIPAddressCheck(String selectedValue) {
		Log.i(TAG, "initMFPIPAddressCheck実行");
		mIPAddressCheckTimeOutFlag = false;

		// While a spinner is showing, the running check is left alone, so repeated calls never
		// start a second thread.
		if (mMFPIPAddressCheckDialog == null || !mMFPIPAddressCheckDialog.isShowing()) {

			mMFPIPAddressCheckDialog = new ProgressDialog(this);
			mMFPIPAddressCheckDialog.setTitle(R.string.dialog_ip_check_title);
			mMFPIPAddressCheckDialog.setMessage(getString(R.string.dialog_ip_checking));
			mMFPIPAddressCheckDialog.setIcon(0);
			mMFPIPAddressCheckDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mMFPIPAddressCheckDialog.setCancelable(false);
			mMFPIPAddressCheckDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.Cancel), new DialogInterface.OnClickListener() {
				// Cancel sets the flag first, then queues the failure dialog, then interrupts the
				// worker.
				public void onClick(DialogInterface dialog, int which) {
					mIPAddressCheckTimeOutFlag = true;
					notifyUser();
					mMFPIPAddressCheckThread.interrupt();
				}
			});
			mMFPIPAddressCheckDialog.show();

			mMFPIPAddressCheckTask = new MFPIPAddressCheckTask(this, "255.255.255.255", selectedValue);
			mMFPIPAddressCheckThread = new Thread(mMFPIPAddressCheckTask);

			mMFPIPAddressCheckThread.start();

		}
	}

	void notifyUser() {
		Log.i(TAG, "NG notifyUser実行");

		mIpAddressHandler.post(new Runnable() {
			@Override
			public void run() {
				showDialog(DIALOG_ID_IP_CHECK_ERROR);
			}
		});
	}

	void notifyUser(final String str) {
		Log.i(TAG, "OK notifyUser実行");
		/**
		 * UIスレッドでプリンタ名の表示を更新する
		 */
		mIpAddressHandler.post(new Runnable() {
			@Override
			public void run() {
				String printerName = str;
				// On the main screen the text after the last colon is dropped, e.g. "ABC:01"
				// becomes "ABC"; a string with no colon is kept whole.
				int cutIndex = printerName.lastIndexOf(":");
				// 最後の「:」以降を取り除く
				if (cutIndex != -1) {
					printerName = printerName.substring(0, cutIndex);
				}
				// If mActivity matches none of the three types, no view changes and only the
				// dialog appears.
				if (mActivity instanceof MainActivity) {
					mPrinterNameTextView.setText(printerName);
				} else if (mActivity instanceof MobileScanActivity) {
					mPrinterNameTextView.setText(str);
				} else if (mActivity instanceof PreviewActivity) {
					mVerticalPrinterNameText.setText(str);
					mHorizontalPrinterNameText.setText(str);
				}
				showDialog(DIALOG_ID_IP_CHENGED);
			}
		});
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Both result dialogs reuse one builder and reset its message each time; removeDialog on
		// dismiss discards the cached dialog so the next showDialog builds it here again.
		switch (id) {
		case DIALOG_ID_IP_CHECK_ERROR:
			aleatErrorNotification.setMessage(getString(R.string.ip_checking_NG)).setPositiveButton("OK", null);
			dialog = aleatErrorNotification.create();

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					removeDialog(DIALOG_ID_IP_CHECK_ERROR);
				}
			});
			break;
		case DIALOG_ID_IP_CHENGED:
			aleatErrorNotification.setMessage(getString(R.string.ip_checking_OK)).setPositiveButton("OK", null);
			dialog = aleatErrorNotification.create();

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					removeDialog(DIALOG_ID_IP_CHENGED);
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	void closeDialog() {
		Log.i(TAG, "closeDialog実行");
		// Runs on the UI thread so the worker can call this; nulling the spinner lets
		// initMFPIPAddressCheck start a new check.
		mUIHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mMFPIPAddressCheckTask != null)
					mMFPIPAddressCheckTask = null;

				if (mMFPIPAddressCheckThread != null)
					mMFPIPAddressCheckThread = null;

				if (mMFPIPAddressCheckDialog != null) {
					mMFPIPAddressCheckDialog.dismiss();
					mMFPIPAddressCheckDialog = null;
				}
			}

		});
	}

	/**
	 * Removes the first newline and uses the rest as the preference file name, e.g. "Name\nHost"
	 * opens "NameHost"; the value must contain a newline, otherwise substring(0, -1) throws
	 * StringIndexOutOfBoundsException.
	 */
	public SharedPreferences getConfigPref(String selectedValue) {
		String viewString = selectedValue.substring(0, selectedValue.indexOf("\n")) + selectedValue.substring(selectedValue.indexOf("\n") + 1, selectedValue.length());
		return CommonActivity.this.getSharedPreferences(viewString, MODE_PRIVATE);

	}
}
