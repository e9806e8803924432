/*
 * Removes the push scan registration for the selected printer and reports the result. run() passes
 * that printer's config preferences to WsdRegisterExecute.isDelet, clears PushScan only on
 * success, and posts the result to the listener if one is set.
 */
package com.velnofen.mobileprint.scanner;

import android.content.SharedPreferences;
import android.os.Handler;

import com.velnofen.mobileprint.CustomListener;

public class WsdPushScanDeleteThread implements Runnable {

	private SharedPreferences mPref;
	/**
	 * Bound to the constructing thread's Looper; the listener is called on that thread.
	 */
	private Handler mHandler = new Handler();

	private MobileScanActivity mActivity;

	private CustomListener.OnWsdPushScanDeleteListener mWsdPushScanDeleteListener;

	public WsdPushScanDeleteThread(MobileScanActivity activity,
			SharedPreferences pref) {
		mActivity = activity;
		mPref = pref;
	}

	public void setOnWsdPushScanDeleteListener(
			CustomListener.OnWsdPushScanDeleteListener wsdPushScanDeleteListener) {
		mWsdPushScanDeleteListener = wsdPushScanDeleteListener;
	}

	@Override
	public void run() {
		SharedPreferences.Editor editor;
		String target = mActivity.mPrinterPref.getString(
				"Printer"
						+ mActivity.mPrinterPref.getInt("SELECT_PRINTER", -1),
				"");
		SharedPreferences filePref = mActivity.getConfigPref(target);

		boolean isDelete = WsdRegisterExecute.isDelet(filePref);

		if (isDelete) {
			editor = mPref.edit();
			editor.putBoolean("PushScan", false);
			editor.commit();
		}

		if (mWsdPushScanDeleteListener != null) {
			// The listener gets the result whether the deletion succeeded or not.
			final boolean z = isDelete;
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mWsdPushScanDeleteListener.onWsdPushScanDeleted(z);
				}
			}, 1);
		}
	}

	public void shutdown() {
		WsdRegisterExecute.shutdown();
	}
}
