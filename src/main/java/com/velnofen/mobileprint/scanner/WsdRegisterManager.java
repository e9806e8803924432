/*
 * Re-applies push scan registration after a change of printer or model name. run() waits for the
 * activity's IP check thread. Unless that check timed out, it compares the current printer
 * (SELECT_PRINTER) with the newly chosen one (SELECT_PRINTER_TEMP). On a change it deletes the old
 * registration if PushScan was on, then registers with the new printer when that printer's
 * settings call for it. The task listener is notified at the end in every case, including a
 * timeout.
 */
package com.velnofen.mobileprint.scanner;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.velnofen.mobileprint.CustomListener;
import com.velnofen.mobileprint.R;

public class WsdRegisterManager implements Runnable {

	private static final String TAG = "WsdRegisterManager";

	private MobileScanActivity mActivity;
	private SharedPreferences mPref;
	private SharedPreferences mPrinterPref;

	private Handler mHandler = new Handler();

	private boolean mIsModelNameChange = false;

	private CustomListener.OnTaskInformListener mOnTaskInformListener;

	public WsdRegisterManager(MobileScanActivity activity,
			SharedPreferences pref, SharedPreferences printerPref,
			boolean isModelNameChange) {
		mActivity = activity;
		mPref = pref;
		mPrinterPref = printerPref;
		mIsModelNameChange = isModelNameChange;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {

		Log.i(TAG, "開始");

		try {
			if (mActivity.mMFPIPAddressCheckThread != null) {
				// Joined first so the timeout flag read next is final for this check.
				mActivity.mMFPIPAddressCheckThread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (!mActivity.mIPAddressCheckTimeOutFlag) {
			// An unset index reads key "Printer-1"; a missing or empty name maps to null
			// preferences, which skips the delete or add for that side.
			String beforeTarget = "Printer"
					+ mPrinterPref.getInt("SELECT_PRINTER", -1);
			beforeTarget = mPrinterPref.getString(beforeTarget, "");

			SharedPreferences beforeTargetPreferences;

			if ("".equals(beforeTarget)) {
				beforeTargetPreferences = null;
			} else {
				beforeTargetPreferences = mActivity
						.getConfigPref(beforeTarget);
			}

			String target = "Printer"
					+ mPrinterPref.getInt("SELECT_PRINTER_TEMP", -1);
			target = mPrinterPref.getString(target, "");

			SharedPreferences targetPreferences;

			if ("".equals(target)) {
				targetPreferences = null;
			} else {
				targetPreferences = mActivity.getConfigPref(target);
			}

			boolean isChangedPrinter = true;

			if (targetPreferences != null && beforeTargetPreferences != null) {
				// Only when both exist and equals holds is the printer unchanged; a null on either
				// side counts as changed.
				if (targetPreferences.equals(beforeTargetPreferences)) {
					isChangedPrinter = false;
				}
			}

			boolean isBeforePushScanEnabred = false;

			// With the same printer and no model change, nothing is deleted or added.
			if (isChangedPrinter || mIsModelNameChange) {
				if (beforeTargetPreferences != null
						&& mPref.getBoolean("PushScan", false)) {
					isBeforePushScanEnabred = true;
					// 前のプリンターのpushScan設定をDelete
					startDelete(beforeTargetPreferences);
				}

				// プリンター変更時、新プリンターでpushScan設定をAdd
				if (targetPreferences != null) {
					// An empty HTTPURI means no scanner endpoint is stored for the new printer, so
					// no registration is attempted.
					String httpUri = targetPreferences.getString("HTTPURI", "");

					// プリンターがRegisterされているか判断
					if (!"".equals(httpUri)) {
						// Model名が変更の場合
						if (mIsModelNameChange) {
							// 前のプリンターのpushScan設定をtrueになっている場合
							if (isBeforePushScanEnabred) {
								// プッシュスキャンを設定
								startAdd(targetPreferences, httpUri);
							}

						} else {
							// Model名が変更ではない場合
							if (!targetPreferences.getBoolean("MANUAL", false)) {
								// Without a model change, registration needs MANUAL false and
								// isEnabledPushScan true; with a model change it depends on
								// whether push scan was on before, which also required the old
								// printer to exist.
								if (targetPreferences.getBoolean("isEnabledPushScan", false)) {
									// プッシュスキャンを設定
									startAdd(targetPreferences, httpUri);
								}
							}
						} // -if(mIsModelNameChange)

					} // -if(!"".equals(httpUri))
				} //-if(targetPreferences != null) 

			} // -if(ChangedPrinter || mIsModelNameChange)

		} // -if(!mActivity.mIPAddressCheckTimeOutFlag)

		Log.i(TAG, "終了");
		if (mOnTaskInformListener != null) {
			mOnTaskInformListener.onTaskFinished();
		}
	}

	/**
	 * プッシュスキャンをOFFにする
	 * @param beforeTargetPreferences
	 */
	private void startDelete(SharedPreferences beforeTargetPreferences) {
		// The UI text and the PushScan flag are updated whatever isDelet returns.
		WsdRegisterExecute.isDelet(beforeTargetPreferences);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mActivity.mRegisteredStateTextView.setText(mActivity
						.getString(R.string.push_scan_Disable));
			}
		}, 1);
		SharedPreferences.Editor editor;
		editor = mPref.edit();
		editor.putBoolean("PushScan", false);
		editor.commit();
	}

	/**
	 * プッシュスキャンをONにする
	 * @param targetPreferences
	 * @param httpUri
	 */
	private void startAdd(SharedPreferences targetPreferences, String httpUri) {
		// On failure nothing is stored, so after an earlier delete PushScan stays false.
		if (WsdRegisterExecute.isAdd(httpUri, mActivity.mPushScanPort,
				mActivity.mModelName, mActivity.mMyIPAddress)) {
			SharedPreferences.Editor editor;
			editor = targetPreferences.edit();
			editor.putString("HTTPURI", httpUri);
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
		}
	}

	public void setOnTaskInformListener(CustomListener.OnTaskInformListener onTaskInformListener) {
		mOnTaskInformListener = onTaskInformListener;
	}

}
