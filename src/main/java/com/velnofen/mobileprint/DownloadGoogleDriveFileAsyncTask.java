package com.velnofen.mobileprint;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.velnofen.mobileprint.activity.BaseActivity;
import com.velnofen.mobileprint.activity.PreviewActivity;
import com.velnofen.mobileprint.model.NotificationFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the content behind mUri into the app's temp cache directory on a background thread, then
 * opens PreviewActivity on the copy.
 */
public class DownloadGoogleDriveFileAsyncTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "DownloadGoogleDriveFileAsyncTask";
	private final BaseActivity mActivity;
	public ProgressDialog mProgressDialog;
	private OnTaskInformListener mOnTaskInformListener;
	private final Uri mUri;
	private final String mFiletype;
	private Context mContext;

	private NotificationManager mNotificationManager;
	private Notification mNotification;

	public DownloadGoogleDriveFileAsyncTask(BaseActivity activity, Uri uri,
			String filetype) {
		mActivity = activity;
		mUri = uri;
		mFiletype = filetype;
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setTitle(R.string.dialog_downloading);
		mProgressDialog.setMessage(mActivity.getResources().getText(
				R.string.dialog_downloading_message));
		mProgressDialog.setIcon(0);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Back and outside touches cannot close the dialog, so the Cancel button is the only way
		// out while the copy runs.
		mProgressDialog.setCancelable(false);
		mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		mContext = mActivity.getApplicationContext();
		// The orientation stays locked for the whole download. It is unlocked by the Cancel button
		// or when the copy finishes.
		mActivity.lockScreenOrientation();
		// Cancel button
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getText(android.R.string.cancel), (dialog, which) -> {
            String mes = (String) mActivity.getResources().getText(R.string.toast_downloading_cancel);
            Message.customToast(mActivity, mes);

            // The copy loop checks isCancelled() before each chunk, so the copy stops at the next
            // read.
            startCancel(false);	// Cancel AsyncTask

            mNotification = new NotificationFactory(mContext).create(NotificationFactory.NotificationType.CANCEL_DOWNLOAD);
            if (mNotification != null) {
                mNotificationManager.notify(R.string.app_name, mNotification);
            }

			/* Close the preview when the download is cancelled from it */
            if (mActivity instanceof PreviewActivity) {
                mActivity.finish();
            }
            mActivity.unlockScreenOrientation();
        });
		mProgressDialog.show();
	}

	/**
	 * Cancels the task and calls onCancelled.
	 * @param mayInterruptIfRunning false: If already started, the running download is not interrupted.
	 */
	private void startCancel(boolean mayInterruptIfRunning) {
		cancel(mayInterruptIfRunning);
		// onCancelled runs at once on the calling thread instead of waiting for doInBackground to
		// return.
		onCancelled();
	}

	@Override
	protected String doInBackground(Void... arg0) {
        // Cached path to save image file
        String path = FilePath.PATH_DIRECTORY_TMP;
        // Cached file name: Google Drive data is put in always.
        // File name extension is different depending on file type.
        String fileName;
        // PDF
        if (mFiletype.contains(".pdf")) {
            fileName = "tmpimage_cache.pdf";
        }
        // Text
        else if (mFiletype.contains("text/")) {
            fileName = "tmpimage_cache.txt";
        }
        // Image
        else {
            // extracts the file extensions
            int startIndex = mFiletype.indexOf("/") + 1;
            String extension = mFiletype.substring(startIndex);
            fileName = "tmpimage_cache." + extension;
        }

		// Image file
		File cacheFile = new File(path, fileName);

		try (
			// Get downloaded file from Google Drive.
			InputStream is = mContext.getContentResolver().openInputStream(mUri);
			OutputStream os = new FileOutputStream(cacheFile)) {
			byte[] buffer = new byte[1024];
			int length = 0;
		    
		    // The loop ends when read returns -1 at end of stream. A read of 0 bytes also ends it.
		    while ((length = is.read(buffer)) > 0) {
		    	/* Stop copying once the task has been cancelled */
		    	if (isCancelled()) {
		    		// A cancelled task still returns the path, but AsyncTask then calls
		    		// onCancelled instead of onPostExecute, so the partial file is not previewed.
		    		break;
		    	}
		        os.write(buffer, 0, length);
		    }
		    
			is.close();
			os.close();

			return path + fileName;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including opening the URI or writing the file, yields null, which
			// onPostExecute reports with a toast.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String path) {
	    Log.d(TAG, "onPostExecute");
		if (path != null) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				try {
					mProgressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			
			Intent intent = new Intent(mContext, PreviewActivity.class);
			// The "path" extra carries the absolute path of the cached copy.
			intent.putExtra("path", path);
			mActivity.startActivity(intent);
			
			/* A new preview has been started for the downloaded file */
            if (mActivity instanceof PreviewActivity) {
                mActivity.finish();
            }
            mActivity.unlockScreenOrientation();
        } else {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            mActivity.unlockScreenOrientation();
            Toast.makeText(mContext, mActivity.getResources().getText(R.string.error_back_top), Toast.LENGTH_SHORT).show();
        }
    }

	public void setOnTaskInformListener(OnTaskInformListener listener) {
		mOnTaskInformListener = listener;
	}
}
