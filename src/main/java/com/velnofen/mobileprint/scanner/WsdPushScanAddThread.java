/*
 * Registers this device for push scanning with the scanner at the stored HTTP URI and records the
 * outcome. Port, model name, own IP and HTTPURI are copied when the object is built. run() calls
 * WsdRegisterExecute.isAdd, and on success it saves the URI, identifier and destination token to
 * the selected printer's config, sets PushScan and posts a UI update; on failure it posts a toast.
 */
package com.velnofen.mobileprint.scanner;

import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.Utility;

public class WsdPushScanAddThread implements Runnable {

	private SharedPreferences mPref;
	/**
	 * Created with the constructing thread's Looper, so posted UI work runs on that thread;
	 * construct this object on the UI thread.
	 */
	private Handler mHandler = new Handler();

	private MobileScanActivity mActivity;

	private String mHttpUri;
	private int mPushScanPort;
	private String mModelName;
	private String mMyIPAddress;

	public WsdPushScanAddThread(MobileScanActivity activity,
			SharedPreferences pref, SharedPreferences deviceConfigPref) {
		mActivity = activity;
		mPref = pref;
		mHttpUri = deviceConfigPref.getString("HTTPURI", "");
		mPushScanPort = activity.mPushScanPort;
		mModelName = activity.mModelName;
		mMyIPAddress = activity.mMyIPAddress;
	}

	@Override
	public void run() {
		String target = mActivity.mPrinterPref.getString(
				"Printer"
						+ mActivity.mPrinterPref.getInt("SELECT_PRINTER", -1),
				"");

		if (WsdRegisterExecute.isAdd(mHttpUri, mPushScanPort, mModelName,
				mMyIPAddress)) {
			SharedPreferences.Editor editor = mActivity.getConfigPref(target)
					.edit();
			editor.putString("HTTPURI", mHttpUri);
			editor.putString("IDENTIFIER",
					WsdRegisterExecute.getIdentifier());
			editor.putString("DESTINATIONTOKEN",
					WsdRegisterExecute.getDestinationToken());
			editor.commit();

			mActivity.mDestinationtoken = WsdRegisterExecute
					.getDestinationToken();

			editor = mPref.edit();
			editor.putBoolean("PushScan", true);
			editor.commit();

			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mActivity.mRegisteredStateTextView.setText(mActivity
							.getString(R.string.push_scan_Available));
				}
			}, 1);
		} else {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(mActivity,
							R.string.toast_fail_register_Add_NG,
							Toast.LENGTH_LONG).show();
				}
			}, 1);
		}

		// The dialog dismissal and orientation unlock run on the thread executing run(), after the
		// result has been posted.
		if (mActivity.settingDialog.isShowing()) {
			mActivity.settingDialog.dismiss();
		}

		Utility.lockScreenOrientation(mActivity, false);
	}
}
