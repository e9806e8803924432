/*
 * Lets the user browse local storage from a fixed root and open a chosen file: directories are
 * listed with dot-prefixed names hidden, files with type codes 0 to 11 go straight to
 * PreviewActivity, and Office types are converted to PDF through Google Drive before previewing.
 * The Drive path always runs in one order: setupDriveService checks the network and Play Services,
 * the account picker result reaches onActivityResult, getDriveService builds the client, and
 * callDriveApi uploads with conversion on a worker thread. It then downloads the PDF export,
 * deletes the remote copy and opens the preview. Files shared in through the launch intent enter
 * the same path from checkIntent, sometimes after DownloadGoogleDriveFileAsyncTask calls back
 * onTaskFinished. The methods pass work to each other through fields rather than parameters,
 * chiefly mFile, mOfficeFile, mMimeType, mCredential, mDriveService and mHandler.
 */
package com.velnofen.mobileprint.activity;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.velnofen.mobileprint.CustomListener;
import com.velnofen.mobileprint.DownloadGoogleDriveFileAsyncTask;
import com.velnofen.mobileprint.FileArrayAdapter;
import com.velnofen.mobileprint.FilePath;
import com.velnofen.mobileprint.FileType;
import com.velnofen.mobileprint.PopupMenuWindow;
import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The spinner's touch handling is this class's own onTouch, and it receives the download task's
 * completion through onTaskFinished.
 */
public class FileExplorerActivity extends BaseActivity implements
		View.OnTouchListener, CustomListener.OnTaskInformListener {

	/**
	 * Keys for the switch in startDialog; they are separate from the request codes below, which
	 * reuse some of the same numbers.
	 */
	private final static int DIALOG_ID_EXPLORER_MODE = 1;
	private final static int DIALOG_ID_GOOGLE_DRIVE = 2;
	private final static int DIALOG_ID_GOOGLE_PLAY_SERVICES_INSTALL = 3;
	private final static int DIALOG_ID_GOOGLE_PLAY_SERVICES_INSTALL_CANCEL = 4;
	private final static int DIALOG_ID_GOOGLE_PLAY_SERVICES_UPDATE = 5;
	private final static int DIALOG_ID_GOOGLE_PLAY_SERVICES_UPDATE_CANCEL = 6;
	private final static int DIALOG_ID_GOOGLE_PLAY_SERVICES_ENABLE = 7;
	private final static int DIALOG_ID_CONNECTED_ERROR = 8;

	/**
	 * Item ids for the items added in code in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_ID2 = 3;
	private static final int MENU_ID3 = 4;
	private static final int MENU_ID4 = 5;

	/**
	 * True only during the 2000 ms after the first Back press at "/", so a second press within
	 * that window finishes the activity.
	 */
	private boolean mFinishFlag = false;

	private static Drawable mNormalBackDrawable;
	private static Drawable mPushBackDrawable;
	private static Drawable mNormalReloadDrawable;
	private static Drawable mPushReloadDrawable;
	private static Drawable mNormalHomeDrawable;
	private static Drawable mPushHomeDrawable;
	private ImageButton mBackButton;
	private Resources mResources;
	/**
	 * Index picked in the explorer-mode dialog; startDialog resets it to 0 each time the dialog
	 * opens, so an OK without a new pick means item 0.
	 */
	private int mArrayItemNum = 0;

	private SharedPreferences mPref;
	private CheckBox mIsOfficeDialogCheckBox;
	private PopupMenuWindow mPopupMenuWindow;

	private TextView mPathTexView;
	private Spinner mSpinnerMode;
	private Activity mActivity;

	/**
	 * Matched as a substring of the whole content URI string in checkIntent to choose the
	 * download-task path.
	 */
	private final String SKY_DRIVE_PACKAGE = "com.microsoft.skydrive.";
	private final String GOOGLE_DOCUMENT_PACKAGE = "com.quickoffice.";
	/**
	 * Set by checkIntent from the shared document's name and read later by onTaskFinished as the
	 * cache file's extension.
	 */
	private String typeString;

	private ArrayAdapter<CharSequence> mSpinnerAadapter;

	private DownloadGoogleDriveFileAsyncTask mDownloadGoogleDriveFileAsyncTask;

	/**
	 * Directory currently listed; every navigation handler replaces it and then refreshes the list
	 * and the path label from it.
	 */
	private File mFile;
	/**
	 * Created in onCreate on the main thread, so adapter changes posted through it run on the UI
	 * thread after the current event finishes.
	 */
	private Handler mFileHandler;
	private ListView mFileList;
	private FileArrayAdapter mFileListAdapter;
	/**
	 * Stays true from ACTION_DOWN on the spinner until a move leaves its bounds; only a release
	 * while it is still true opens the mode dialog.
	 */
	private boolean mIsTouchEnabled;
	private Toast mNotSupportFileToast;
	/**
	 * URI string of the file to convert; callDriveApi uploads the file at its path component, so
	 * it must be a file URI or a bare path.
	 */
	String mOfficeFile;

	/**
	 * Reused for two packages: the Play Store version in the install and update dialogs, and the
	 * Play Services version elsewhere.
	 */
	private int mAppVersionCode;
	/**
	 * Sent as the upload's MIME type; set either from the launch intent's type or from the file
	 * type code in the click listener.
	 */
	private String mMimeType;
	private ProgressDialog mUploadDialog;
	private ProgressDialog mDownloadDialog;
	private GoogleAccountCredential mCredential;
	/**
	 * Recreated on the main thread before each UI-started setupDriveService, so callDriveApi's
	 * worker can post the consent intent back to the UI thread.
	 */
	private Handler mHandler;
	private Drive mDriveService;
	/**
	 * Shut down in callDriveApi's finally, before a replacement is built and in onDestroy;
	 * getDriveService makes a new one for each account pick.
	 */
	private ApacheHttpTransport mApacheHttpTransport;
	private Uri mFileUri;

	private static final String TAG = "MobileScanActivity";
	/* Tags used to identify the request codes */
	private static final int REQUEST_ACCOUNT_PICKER = 1; // account picker
	private static final int REQUEST_AUTHORIZATION = 2; // user consent
	public static final String PACKAGE_NAME_GOOGLE_PLAY_SERVICES = "com.google.android.gms"; // Google
																								// Play
																								// Services
																								// package
																								// name
	public static final String PACKAGE_NAME_GOOGLE_PLAY_STORE = "com.android.vending"; // Google
																								// Play
																								// Store
																								// package
																								// name
	public static final String APP_CIFS_SUPPORT_PACKAGE_NAME = "com.velnofen.mobileprint.cifssupport";
	public static final String APP_CIFS_SUPPORT_EXPLORER_ACTIVITY = "com.velnofen.mobileprint.cifssupport.CIFSFileExplorerActivity";
	private static final int REQUEST_GOOGLE_PLAY_SERVICES_INSTALL = 3; // request code for the Google Play Services install
	/**
	 * Used for the explicit Play Store launch in the update dialog; onActivityResult treats it the
	 * same as the install result.
	 */
	private static final int REQUEST_GOOGLE_PLAY_SERVICES_UPDATE = 4;
	/**
	 * Result of the Play Services app details screen; onActivityResult follows it with the update
	 * dialog.
	 */
	private static final int REQUEST_GOOGLE_PLAY_SERVICES_ENABLE = 5;

	/**
	 * Builds the UI, lists the storage root, wires the navigation buttons, the mode spinner and
	 * the two progress dialogs, and finally checks for a shared file.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_explorer);
		mPref = getSharedPreferences("pref", MODE_PRIVATE);

		mResources = getResources();
		Utility.makeDirectory();

		mFileList = (ListView) findViewById(R.id.send_file);
		mFileHandler = new Handler();
		OnFileNameClickListener fileClickListener = new OnFileNameClickListener();
		mFileList.setOnItemClickListener(fileClickListener);

		// Fills the list before mFile is assigned below; the button handlers read mFile only when
		// clicked, which cannot happen before onCreate returns.
		setFileListAdapter(new File(FilePath.PATH_DIRECTORY_SD));

		mBackButton = (ImageButton) findViewById(R.id.back_folder);

		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Strips characters off the end until a '/' is last, which goes up one level:
				// "/sdcard/Download" becomes "/sdcard/", and new File turns that into "/sdcard".
				// At "/" the loop stops at once and the list simply reloads.
				String path = mFile.getAbsolutePath();

				while (!(path.substring(path.length() - 1, path.length())
						.equals("/"))) {
					path = path.substring(0, path.length() - 1);
				}

				mFile = new File(path);
				setFileListAdapter(mFile);
				mPathTexView.setText(mFile.getAbsolutePath());

			}
		});

		mBackButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final ImageButton button = (ImageButton) v;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (mPushBackDrawable == null) {
						mPushBackDrawable = mResources
								.getDrawable(R.drawable.leftarrow32);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (mNormalBackDrawable == null) {
						mNormalBackDrawable = mResources
								.getDrawable(R.drawable.leftarrow);
					}
				}
				// Returning false leaves the event unconsumed, so the button's click listener
				// still fires.
				return false;
			}
		});

		final ImageButton reloadBtn = (ImageButton) findViewById(R.id.button_explorer_reload);
		reloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Rebuilding the File from the same path and relisting picks up files added or
				// removed since the last listing.
				String path = mFile.getAbsolutePath();
				mFile = new File(path);
				setFileListAdapter(mFile);

			}
		});

		reloadBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final ImageButton button = (ImageButton) v;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (mPushReloadDrawable == null) {
						mPushReloadDrawable = mResources
								.getDrawable(R.drawable.reload32);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (mNormalReloadDrawable == null) {
						mNormalReloadDrawable = mResources
								.getDrawable(R.drawable.reload);
					}
				}
				return false;
			}
		});

		final ImageButton hvBtn = (ImageButton) findViewById(R.id.button_explorer_home);
		hvBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFile = new File(FilePath.PATH_DIRECTORY_SD);

				setFileListAdapter(mFile);
				mPathTexView.setText(mFile.getAbsolutePath());
			}
		});

		hvBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final ImageButton button = (ImageButton) v;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (mPushHomeDrawable == null) {
						mPushHomeDrawable = mResources
								.getDrawable(R.drawable.home32);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (mNormalHomeDrawable == null) {
						mNormalHomeDrawable = mResources
								.getDrawable(R.drawable.home);
					}
				}
				return false;
			}
		});

		// Every start, including a relaunch from the mode dialog, begins at the storage root.
		mFile = new File(FilePath.PATH_DIRECTORY_SD);

		mPathTexView = (TextView) findViewById(R.id.path);
		mPathTexView.setText(mFile.getAbsolutePath());

		mSpinnerMode = (Spinner) findViewById(R.id.select_mode);
		mSpinnerAadapter = ArrayAdapter.createFromResource(this,
				R.array.explorer_mode, android.R.layout.simple_spinner_item);
		mSpinnerAadapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerMode.setAdapter(mSpinnerAadapter);
		// This class's onTouch replaces the spinner's own drop-down with the explorer-mode dialog.
		mSpinnerMode.setOnTouchListener(this);

		mUploadDialog = new ProgressDialog(this);
		mUploadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mUploadDialog.setMessage(getString(R.string.dialog_fileExplorer_office_file_Upload));
		// With cancel disabled, the progress dialogs close only when callDriveApi dismisses them.
		mUploadDialog.setCancelable(false);

		mDownloadDialog = new ProgressDialog(this);
		mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDownloadDialog.setMessage(getString(R.string.dialog_fileExplorer_office_file_download));
		mDownloadDialog.setCancelable(false);

		mActivity = this;

		// Runs last because its branches may show dialogs or start the download task, which needs
		// mActivity and the progress dialogs set above.
		checkIntent();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Back goes up one directory with the same trailing-character stripping as the back button; at
	 * "/" it asks for a second press within 2000 ms before finishing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			String path = mFile.getAbsolutePath();

			// The exit prompt happens only at the filesystem root, not at the storage root where
			// browsing starts.
			if ("/".equals(path)) {
				if (mFinishFlag) {
					finish();
				} else {
					Toast.makeText(
							FileExplorerActivity.this,
							getResources().getText(R.string.toast_exit_again),
							Toast.LENGTH_SHORT).show();
					mFinishFlag = true;
					// The delayed reset closes the double-press window; a press after 2000 ms
					// shows the toast again.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mFinishFlag = false;
						}
					}, 2000);
				}
			} else {
				while (!(path.substring(path.length() - 1, path.length())
						.equals("/"))) {
					path = path.substring(0, path.length() - 1);

				}
			}

			// Reached in both branches, so at "/" the root is relisted as well as any exit prompt
			// being handled.
			mFile = new File(path);

			setFileListAdapter(mFile);
			mPathTexView.setText(mFile.getAbsolutePath());
		} else {
			// Keys other than Back keep their default handling and return value.
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	/**
	 * Returns a new array of the entries whose names do not start with '.', in the input order; an
	 * empty input gives an empty array.
	 */
	private File[] systemFileExclusion(final File[] listFiles) {
		ArrayList<File> showFileList = new ArrayList<File>();
		for (File file : listFiles) {
			if (!(file.getName().startsWith("."))) {
				showFileList.add(file);
			}
		}
		return showFileList.toArray(new File[showFileList.size()]);
	}

	private void setFileListAdapter(final File files) {
		// listFiles returns null when the path is not a directory or cannot be read; the else
		// branch shows an empty list instead of failing.
		File[] listFiles = files.listFiles();

		if (listFiles != null) {
			mFileListAdapter = new FileArrayAdapter(
					FileExplorerActivity.this, R.layout.item_folder,
					systemFileExclusion(listFiles));
			// The adapter is applied in a posted runnable that reads the field, so if two listings
			// are queued quickly both runnables apply the latest one.
			mFileHandler.post(new Runnable() {
				@Override
				public void run() {
					mFileList.setAdapter(mFileListAdapter);
				}
			});
		} else {
			mFileListAdapter = new FileArrayAdapter(
					FileExplorerActivity.this, R.layout.item_folder,
					new File[] {});
			mFileHandler.post(new Runnable() {
				@Override
				public void run() {
					mFileList.setAdapter(mFileListAdapter);
				}
			});
		}
	}

	/**
	 * Makes the spinner act like a button: a press that is released inside its bounds opens the
	 * mode dialog, and dragging out cancels it.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = true;
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:

			mIsTouchEnabled = true;

			v.setPressed(true);

			break;

		case MotionEvent.ACTION_MOVE:

			float movePointX = event.getX();
			float movePointY = event.getY();
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			int startPointX = location[0];
			int startPointY = location[1];

			final float scale = getResources().getDisplayMetrics().density;
			// Fixed slack below the spinner, 30 divided by the screen density and rounded; at
			// density 2.0 it is (int)(15 + 0.5) = 15 pixels.
			int spinnerTextViewHeight = (int) (30 / scale + 0.5f);

			// The on-screen start position appears on both sides of each comparison and cancels
			// out, so the test is 0 < x < width and 0 < y < height + slack, in view-relative
			// coordinates.
			if (((startPointX < (startPointX + movePointX)) && ((startPointX
					+ movePointX < (v.getWidth() + startPointX)) && (startPointY < (startPointY + movePointY)) && ((startPointY
					+ movePointY) < (v.getHeight() + startPointY
					+ spinnerTextViewHeight)))) == false) {

				mIsTouchEnabled = false;

				v.setPressed(false);

			}

			break;

		case MotionEvent.ACTION_UP:

			// Opens the dialog only if no move left the bounds since ACTION_DOWN.
			if (mIsTouchEnabled) {
				startTouchEvent(v);
			}

			mIsTouchEnabled = false;

			v.setPressed(false);

			// the release is consumed here so the spinner does not open its own drop-down
			return ret;
		}

		// Down and move events return false so the view still sees the gesture; only the release
		// is consumed.
		return false;
	}

	private void startTouchEvent(View v) {

		// The spinner is the only view routed here, and nothing else opens a dialog from a touch.
		if (v.equals(mSpinnerMode)) {
			startDialog(DIALOG_ID_EXPLORER_MODE);
		}

	}

	/**
	 * Builds and shows the dialog for the given id; unknown ids do nothing. The Play Services
	 * dialogs chain into each other, and the Drive dialog starts setupDriveService.
	 */
	private void startDialog(int Id) {

		final String[] array = getResources().getStringArray(
				R.array.explorer_mode);

		switch (Id) {

		case DIALOG_ID_EXPLORER_MODE:

			mArrayItemNum = 0;
			AlertDialog modeDialog = new AlertDialog.Builder(this)
					.setTitle(getText(R.string.explorer_spinner_mode))
					.setSingleChoiceItems(array, mArrayItemNum,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									mArrayItemNum = which;
								}
							})
					.setNegativeButton(
							getResources().getText(R.string.dialog_Cancel),
							null)
					.setPositiveButton(
							getResources().getText(R.string.dialog_OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									String s = array[mArrayItemNum];
									// Only item 1 leaves: it opens the FTP explorer with
									// "ftp_edited" false and finishes this activity. Any other
									// index just closes the dialog.
									if (mArrayItemNum == 1) {

										Intent i = new Intent(
												getApplicationContext(),
												FTPFileExplorerActivity.class);
										i.putExtra("ftp_edited", false);
										startActivity(i);
										finish();
									}

								}
							}).create();
			modeDialog.show();

			break;
		case DIALOG_ID_GOOGLE_DRIVE:
			// The dialog's view is built in code: a message line, then a checkbox with its label
			// beside it.
			AlertDialog.Builder driveDialog = new AlertDialog.Builder(this)
			.setTitle(getText(R.string.dialog_fileExplorer_office_file_title));

			LinearLayout base = new LinearLayout(this);
			base.setOrientation(LinearLayout.VERTICAL);

			TextView msgTextView = new TextView(this, null, android.R.attr.textAppearanceMedium);
			msgTextView.setText(getText(R.string.dialog_fileExplorer_office_file_message));
			msgTextView.setPadding(15, 0, 15, 0);
			base.addView(msgTextView);

			LinearLayout checkBoxView = new LinearLayout(this);

			mIsOfficeDialogCheckBox = new CheckBox(this);

			TextView checkBoxTextView = new TextView(this);
			checkBoxTextView.setText(getText(R.string.dialog_preview1_about_pdf_check_message));

			checkBoxView.addView(mIsOfficeDialogCheckBox);
			checkBoxView.addView(checkBoxTextView);

			base.addView(checkBoxView);

			driveDialog.setView(base);

			driveDialog.setNegativeButton(
					getResources().getText(R.string.dialog_Cancel),
					null)
					.setPositiveButton(
							getResources().getText(R.string.dialog_OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// The checkbox state is saved only on OK. Once it is true,
									// every Office path calls setupDriveService directly and skips
									// this dialog.
									mPref.edit()
									.putBoolean("OfficeFileConversionDialog",
											mIsOfficeDialogCheckBox.isChecked())
											.commit();

									// The handler is made here on the main thread because
									// callDriveApi's worker needs a main-thread handler to start
									// the consent screen.
									mHandler = new Handler();
									setupDriveService();
								}
							}).create();

			driveDialog.show();
			break;

		case DIALOG_ID_GOOGLE_PLAY_SERVICES_INSTALL:

			AlertDialog installServicesDialog = new AlertDialog.Builder(this)
			.setTitle(getText(R.string.dialog_fileExplorer_google_play_services_install_title))
			.setMessage(getText(R.string.dialog_fileExplorer_google_play_services_install_message))
			.setPositiveButton(getResources().getText(R.string.dialog_OK),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {

					// The Play Store version decides whether it can open a market link; below the
					// 80280020 threshold the user gets the cancel notice instead.
					mAppVersionCode = Utility.getVersionCode(
							FileExplorerActivity.this,
							PACKAGE_NAME_GOOGLE_PLAY_STORE);

					if (mAppVersionCode >= 80280020) {
						Uri uri = Uri
								.parse("market://details?id=com.google.android.gms");
						Intent intent = new Intent(
								Intent.ACTION_VIEW, uri);
						// The result comes back as REQUEST_GOOGLE_PLAY_SERVICES_INSTALL, and
						// onActivityResult checks the Play Services version again.
						startActivityForResult(intent,
								REQUEST_GOOGLE_PLAY_SERVICES_INSTALL);
					} else {
						startDialog(DIALOG_ID_GOOGLE_PLAY_SERVICES_INSTALL_CANCEL);
					}
				}
			}).create();

			installServicesDialog.show();

			break;

		case DIALOG_ID_GOOGLE_PLAY_SERVICES_INSTALL_CANCEL:

			AlertDialog installCancelDialog = new AlertDialog.Builder(this)
			.setTitle(getText(R.string.dialog_fileExplorer_google_play_services_install_cancel_title))
			.setMessage(getText(R.string.dialog_fileExplorer_google_play_services_cancel_message))
			.setPositiveButton(getResources().getText(R.string.dialog_OK),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {

						}
					}).create();

			installCancelDialog.show();

			break;

		case DIALOG_ID_GOOGLE_PLAY_SERVICES_UPDATE:

			AlertDialog updateServicesDialog = new AlertDialog.Builder(this)
			.setTitle(getText(R.string.dialog_fileExplorer_google_play_services_update_title))
			.setMessage(getText(R.string.dialog_fileExplorer_google_play_services_update_message))
			.setPositiveButton(getResources().getText(R.string.dialog_OK),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {

					mAppVersionCode = Utility.getVersionCode(
							FileExplorerActivity.this,
							PACKAGE_NAME_GOOGLE_PLAY_STORE);
					if (mAppVersionCode >= 80280020) {
						Uri uri = Uri
								.parse("market://details?id=com.google.android.gms");
						Intent intent = new Intent(
								Intent.ACTION_VIEW, uri);
						// Unlike the install dialog, this one names an explicit Play Store
						// activity for the market URI.
						ComponentName componentName = ComponentName
								.unflattenFromString(PACKAGE_NAME_GOOGLE_PLAY_STORE
										+ "/com.google.android.finsky.activities.LaunchUrlHandlerActivity");
						intent.setComponent(componentName);
						startActivityForResult(intent,
								REQUEST_GOOGLE_PLAY_SERVICES_UPDATE);
					} else {
						startDialog(DIALOG_ID_GOOGLE_PLAY_SERVICES_UPDATE_CANCEL);
					}
				}
			}).create();

			updateServicesDialog.show();

			break;

		case DIALOG_ID_GOOGLE_PLAY_SERVICES_UPDATE_CANCEL:

			AlertDialog updateCancelDialog = new AlertDialog.Builder(this)
			.setTitle(getText(R.string.dialog_fileExplorer_google_play_services_update_cancel_title))
			.setMessage(getText(R.string.dialog_fileExplorer_google_play_services_cancel_message))
			.setPositiveButton(getResources().getText(R.string.dialog_OK),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {

				}
			}).create();

			updateCancelDialog.show();

			break;

		case DIALOG_ID_GOOGLE_PLAY_SERVICES_ENABLE:

			AlertDialog enableServicesDialog = new AlertDialog.Builder(this)
			.setTitle(getText(R.string.dialog_fileExplorer_google_play_services_enable_title))
			.setMessage(getText(R.string.dialog_fileExplorer_google_play_services_enable_message))
			.setPositiveButton(getResources().getText(R.string.dialog_OK),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					// Opens the system app details screen for the Play Services package through an
					// explicit settings component, where the user can enable it.
					Uri uri = Uri.fromParts("package",
							PACKAGE_NAME_GOOGLE_PLAY_SERVICES, null);
					Intent intent = new Intent();
					intent.setData(uri);
					ComponentName componentName = ComponentName
							.unflattenFromString("com.android.settings/.applications.InstalledAppDetails");
					intent.setComponent(componentName);
					startActivityForResult(intent,
							REQUEST_GOOGLE_PLAY_SERVICES_ENABLE);
				}
			}).create();

			enableServicesDialog.show();

			break;

		case DIALOG_ID_CONNECTED_ERROR:

			AlertDialog connectedErrorDialog = new AlertDialog.Builder(this)
			.setTitle(getText(R.string.dialog_connected_error_title))
			.setMessage(getText(R.string.dialog_connected_error_message))
			.setPositiveButton(getResources().getText(R.string.dialog_OK),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {

				}
			}).create();

			connectedErrorDialog.show();

			break;

		default:

			break;
		}

	}

	/**
	 * Entry point of the Drive path. With no connection it shows the network error dialog;
	 * otherwise it prepares a DRIVE-scope credential and picks the next step from the Play
	 * Services version code.
	 */
	private void setupDriveService() {

		boolean isConnected = Utility.getConnectedState(this);

		if (isConnected) {
			// setup credential
			mCredential = GoogleAccountCredential.usingOAuth2(FileExplorerActivity.this,
					Arrays.asList(DriveScopes.DRIVE));

			// check installed "Google Play Services" or not
			mAppVersionCode = Utility.getVersionCode(FileExplorerActivity.this, PACKAGE_NAME_GOOGLE_PLAY_SERVICES);

			// A version code of 0 or below is treated as not installed and leads to the install
			// dialog.
			if (mAppVersionCode > 0) {
				// select google account
				if (mAppVersionCode >= 6111000) {
					// From 6111000 up the account picker opens directly, and its result continues
					// in onActivityResult.
					startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
				} else {
					// get "Google Play Services" setting value
					int i = getPackageManager().getApplicationEnabledSetting(PACKAGE_NAME_GOOGLE_PLAY_SERVICES);

					// 0 is PackageManager.COMPONENT_ENABLED_STATE_DEFAULT; any other state,
					// including an explicit enable, leads to the enable dialog.
					if (i == 0) {
						// update is needed if "Google Play Services" setting is "Enabled"
						startDialog(DIALOG_ID_GOOGLE_PLAY_SERVICES_UPDATE);
					} else {
						// dialog to check setting is needed if "Google Play Services" setting is "disable"
						startDialog(DIALOG_ID_GOOGLE_PLAY_SERVICES_ENABLE);
					}
				}
			} else {
				// install dialog
				startDialog(DIALOG_ID_GOOGLE_PLAY_SERVICES_INSTALL);
			}
		} else {
			// network error dialog
			startDialog(DIALOG_ID_CONNECTED_ERROR);
		}
	}

	/**
	 * Runs on a new thread: upload mOfficeFile with conversion, download the PDF export to the
	 * temp directory, delete the remote copy and open PreviewActivity with the local path. Any
	 * error ends in a toast or a retry, and both dialogs are always dismissed.
	 */
	private void callDriveApi() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// Dialog changes go through runOnUiThread because this is a worker thread; the
					// dismissals queued in finally therefore run after these shows.
					officeDialog(1);

					mFileUri = Uri.parse(mOfficeFile);
					// Only the URI's path is used, so mOfficeFile must point at a local file.
					File fileContent = new File(mFileUri.getPath());
					FileContent mediaContent = new FileContent(mMimeType, fileContent);

					com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
					body.setTitle(fileContent.getName());
					body.setMimeType(mMimeType);

					Drive.Files files = mDriveService.files();
					Drive.Files.Insert insertFile = files.insert(body, mediaContent);
					// With conversion on, Drive stores the upload as its own document type, which
					// is what provides the PDF export link read below.
					insertFile.setConvert(true);
					com.google.api.services.drive.model.File file = insertFile.execute();

					if (file != null) {
						if (mUploadDialog.isShowing()) {
							mUploadDialog.dismiss();
						}
					}

					officeDialog(2);

					InputStream stream = null;
					// The export is fetched through the service's request factory, so the request
					// carries the same account credential as the upload.
					HttpResponse resp = mDriveService
							.getRequestFactory()
							.buildGetRequest(new GenericUrl(file.getExportLinks().get("application/pdf")))
							.execute();
					stream = resp.getContent();

					// Saved as the Drive title plus ".pdf" in the temp directory, so a later file
					// with the same title overwrites it.
					File dlfile = new File(FilePath.PATH_DIRECTORY_TMP, file.getTitle() + ".pdf");

					try {
						storeFile(dlfile, stream);

						stream.close();
					} finally {
						// The converted copy on Drive is removed even when the local copy failed.
						delete(file.getId());
					}

					if (mDownloadDialog.isShowing()){
						mDownloadDialog.dismiss();
					}

					Intent i = new Intent(FileExplorerActivity.this.getApplicationContext(), PreviewActivity.class);
					i.putExtra("path", dlfile.getAbsolutePath());
					FileExplorerActivity.this.startActivity(i);

				} catch (UserRecoverableAuthIOException e) {
					// The consent screen must start from the UI thread; its result returns as
					// REQUEST_AUTHORIZATION and, if it carries an account name, rebuilds the
					// service and runs this method again.
					final Intent intent = e.getIntent();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							startActivityForResult(intent, REQUEST_AUTHORIZATION);
						}
					});
					// Returning here still runs the finally block, so the dialogs close while the
					// consent screen is up.
					return;
				} catch (GoogleAuthIOException e) {
					e.printStackTrace();
					showToast(getString(R.string.dialog_fileExplorer_office_file_communication_error));
				} catch (IOException e) {
					e.printStackTrace();
					showToast(getString(R.string.dialog_fileExplorer_office_file_communication_error));
				} catch (IllegalStateException e) {
					// Also catches storeFile's wrapped copy failures, so no preview opens for a
					// partly written PDF.
					e.printStackTrace();
					showToast(getString(R.string.dialog_fileExplorer_office_file_communication_error));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();

					// The missing permission is requested here, and onRequestPermissionsResult
					// restarts the whole path with setupDriveService once it is granted.
					if (!hasPermission(Manifest.permission.GET_ACCOUNTS)) {
						ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.GET_ACCOUNTS}, PermissionRequestCode.FILE_EXPLORER.getId());
					} else {
						showToast(getString(R.string.dialog_fileExplorer_office_file_communication_error));
					}

				} finally {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mUploadDialog.isShowing()) {
								mUploadDialog.dismiss();
							}
							if (mDownloadDialog.isShowing()) {
								mDownloadDialog.dismiss();
							}
						}
					});
					// Closes the transport after every run, so the next conversion needs a fresh
					// service from another account pick.
					if (mApacheHttpTransport != null) {
						mApacheHttpTransport.shutdown();
					}
				}
			}
		}).start();
	}

	/**
	 * Ignores the request code: a denial shows a toast, and a full grant restarts the Drive path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (!verifyPermissions(grantResults)) {
			showToast(getString(R.string.toast_permission_denied));
		} else {
			setupDriveService();
		}
	}

	/**
	 * Uses mActivity, which is set near the end of onCreate, so it must not run before then.
	 */
	private boolean hasPermission(final String permission) {
		return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * True only when every result is granted; an empty array has no denials and also returns true.
	 */
	private static boolean verifyPermissions(@NonNull int[] grantResults) {
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Continues the Drive path after screens started from this class. The Play Services results
	 * rerun the version check, and the account and consent results build a new Drive client.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		case REQUEST_ACCOUNT_PICKER:
		case REQUEST_AUTHORIZATION:
			// Consent results take the same branch as the picker, so they go on only when the
			// returned data carries an account name.
			if (resultCode == Activity.RESULT_OK && data != null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					if (mCredential == null) {
						mCredential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(DriveScopes.DRIVE));
					}
					mCredential.setSelectedAccountName(accountName);
					// The old transport is shut down before getDriveService replaces the field, so
					// none is left open.
					if (mApacheHttpTransport != null) {
						mApacheHttpTransport.shutdown();
					}
					mDriveService = getDriveService(mCredential);
					callDriveApi();
				}
			}
			break;
		case REQUEST_GOOGLE_PLAY_SERVICES_INSTALL:
		case REQUEST_GOOGLE_PLAY_SERVICES_UPDATE:

			mAppVersionCode = Utility.getVersionCode(
					FileExplorerActivity.this, PACKAGE_NAME_GOOGLE_PLAY_SERVICES);

			// If Play Services is still missing or below 6111000 after the store screen, nothing
			// further happens.
			if (mAppVersionCode >= 6111000) {
				if (mCredential == null) {
					mCredential = GoogleAccountCredential.usingOAuth2(
							FileExplorerActivity.this,
							Arrays.asList(DriveScopes.DRIVE));
				}
				startActivityForResult(mCredential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
			}

			break;

		case REQUEST_GOOGLE_PLAY_SERVICES_ENABLE:

			// After the settings screen the update dialog always follows, whatever the user
			// changed.
			startDialog(DIALOG_ID_GOOGLE_PLAY_SERVICES_UPDATE);

			break;
		}
	}

	/**
	 * Copies in 1024-byte chunks and closes the output even when copying fails. The input stream
	 * is left open for the caller. Errors are logged and rethrown as IllegalStateException, so
	 * callDriveApi does not go on to the preview.
	 */
	private void storeFile(File file, InputStream inStream) {

		// Opening the file is attempted in its own try, so a failure here is rethrown before the
		// copy and never reaches the close on a null stream.
		OutputStream output = null;

		try {
			output = new FileOutputStream(file);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}

		try {
			try {
				byte[] buffer = new byte[1024];
				int size = 0;
				while ((size = inStream.read(buffer)) != -1) {
					output.write(buffer, 0, size);
				}
				output.flush();
			} finally {
				// A failure in close is only printed, so it does not turn a finished copy into an
				// IllegalStateException.
				try {
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Removes the converted file from Drive; it does nothing without a service, and an IOException
	 * is only printed so the local PDF can still be previewed.
	 */
	private void delete(String fileId) {
		if (mDriveService != null) {
			Drive.Files files = mDriveService.files();
			try {
				Drive.Files.Delete delete = files.delete(fileId);
				delete.execute();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a Drive client on a new Apache transport stored in the field so the shutdown calls
	 * can close it, with Gson for JSON and the given account credential.
	 */
	private Drive getDriveService(GoogleAccountCredential credential) {
		mApacheHttpTransport = new ApacheHttpTransport();
		return new Drive.Builder(mApacheHttpTransport,
				new GsonFactory(), credential)
				.setApplicationName("Mobile Print")
				.build();
	}

	/**
	 * Safe to call from callDriveApi's worker thread because the toast is shown from a runnable on
	 * the UI thread.
	 */
	public void showToast(final String toast) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * An id of 1 shows the upload dialog, and any other value shows the download dialog.
	 */
	public void officeDialog(final int id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (id == 1) {
					mUploadDialog.show();
				} else {
					mDownloadDialog.show();
				}
			}
		});
	}

	/**
	 * Closes any transport still open when the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mApacheHttpTransport != null) {
			mApacheHttpTransport.shutdown();
		}
	}

	/**
	 * Handles a file handed to this activity by another app: intents without a MIME type are
	 * ignored, and the file comes from the data URI or from EXTRA_STREAM.
	 */
	private void checkIntent() {

		Intent intent = getIntent();

		if (intent.getType() != null) {
			mMimeType = intent.getType();

			Uri uri = intent.getData();

			// Share intents carry the file in EXTRA_STREAM rather than in the data field.
			if (uri == null) {
				uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);

			}

			try {
				if (uri != null) {
					Uri originalUri = uri;
					// Content URIs cannot be read by path directly, so they are either resolved to
					// a file path or copied by the download task first; other schemes are used as
					// given.
					if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {

						// For these URIs only the display name is queried, to get a type string;
						// the download task then fetches the content, and onTaskFinished
						// continues.
						if (uri.toString().indexOf(GOOGLE_DOCUMENT_PACKAGE) != -1) {
							Cursor cursor = null;
							String DocumentFileName = "";
							int sizeIndex;
							try {
								String[] ATTACHMENT_META_COLUMNS = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
								cursor = getContentResolver().query(uri, ATTACHMENT_META_COLUMNS, null, null, null);
								if (cursor != null) {
									if (cursor.moveToFirst()) {
										DocumentFileName = cursor.getString(0);
										sizeIndex = cursor.getInt(1);
									}
								}
							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}

							if (DocumentFileName != null) {

								typeString = FileType.checkFileTypeString(DocumentFileName);

								if (typeString != null) {

									getFileOnDrive(typeString, intent, originalUri);

								}
							}
						} else {
							// Queries every column and reads the file path from the DATA column of
							// the first row; a cursor without that column or without rows leads to
							// nothing.
							Cursor cursor = getContentResolver().query(uri, null, null, null, null);
							if (cursor != null) {
								final int DATA = cursor.moveToFirst() ? cursor.getColumnIndex(MediaStore.MediaColumns.DATA) : -1;
								if (DATA > -1) {

									// URIs from this package go through the download task, typed
									// by the last path segment, even though the row has a DATA
									// column.
									if (uri.toString().indexOf(SKY_DRIVE_PACKAGE) != -1) {

										String path = uri.getLastPathSegment();

										if (path != null) {

											typeString = FileType.checkFileTypeString(path);

											if (typeString != null) {

												getFileOnDrive(typeString, intent, originalUri);

											}
										}

									} else {
										String filePath = cursor.getString(DATA);
										if (filePath != null) {

											// The stored path becomes a file URI, the form
											// callDriveApi expects in mOfficeFile.
											mOfficeFile = Uri.fromFile(new File(filePath)).toString();

											if (!mPref.getBoolean("OfficeFileConversionDialog", false)) {
												startDialog(DIALOG_ID_GOOGLE_DRIVE);
											} else {
												mHandler = new Handler();
												setupDriveService();
											}
										}
									}

								}
								cursor.close();
							}
						}
					} else {
						// Non-content URIs, such as file URIs, are stored as they are.
						mOfficeFile = uri.toString();

						if (!mPref.getBoolean("OfficeFileConversionDialog", false)) {
							startDialog(DIALOG_ID_GOOGLE_DRIVE);
						} else {
							mHandler = new Handler();
							setupDriveService();
						}
					}
				}
			} catch (Exception e) {
				// Any failure while resolving the shared file is printed and dropped, and the
				// activity stays in normal browsing.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts the asynchronous copy of the shared document and registers this activity so that
	 * onTaskFinished runs when it ends; the intent argument is not used.
	 */
	private void getFileOnDrive(String file, Intent intent, Uri originalUri) {

		mDownloadGoogleDriveFileAsyncTask = new DownloadGoogleDriveFileAsyncTask(mActivity, originalUri, file);
		mDownloadGoogleDriveFileAsyncTask.setOnTaskInformListener(this);
		mDownloadGoogleDriveFileAsyncTask.execute();
	}

	/**
	 * Resumes the shared-document path after the download task finishes, pointing mOfficeFile at
	 * the temp cache file named with the type string saved by checkIntent.
	 */
	public void onTaskFinished(){

		Log.i(TAG, "onTaskFinished実行");

		mOfficeFile="file://"+FilePath.PATH_DIRECTORY_TMP+"tmpimage_cache."+typeString;

		if (!mPref.getBoolean("OfficeFileConversionDialog", false)) {
			startDialog(DIALOG_ID_GOOGLE_DRIVE);
		} else {
			mHandler = new Handler();
			setupDriveService();
		}
	}

	/**
	 * Handles taps in the file list: directories are entered, and files are routed by the integer
	 * type code from FileType.checkFileType.
	 */
	private class OnFileNameClickListener implements
	AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

			File f = (File) parent.getItemAtPosition(pos);

			if (f != null) {

				if (f.isDirectory()) {

					// The list is refreshed before mFile changes, and the path label is then taken
					// from the new mFile.
					setFileListAdapter(f);
					mFile = f;
					mPathTexView.setText(mFile.getAbsolutePath());

				} else {

					int fileType = FileType.checkFileType(f.getName());

					// Set for every tapped file before the switch; only the Office branches below
					// use it.
					mOfficeFile = Uri.fromFile(f).toString();

					switch (fileType) {
					// image and document types shown directly in the preview
					case 0:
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
						Intent i = new Intent(FileExplorerActivity.this.getApplicationContext(), PreviewActivity.class);
						i.putExtra("path", f.getAbsolutePath());
						FileExplorerActivity.this.startActivity(i);
						break;
					// Each pair of codes from 12 to 23 sets one Office MIME type for the upload
					// and then either asks first or goes straight to setupDriveService, depending
					// on the saved preference.
					case 12:
					case 13:
						mMimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
						if (!mPref.getBoolean("OfficeFileConversionDialog", false)) {
							startDialog(DIALOG_ID_GOOGLE_DRIVE);
						} else {
							mHandler = new Handler();
							setupDriveService();
						}
						break;
					case 14:
					case 15:
						mMimeType = "application/vnd.ms-powerpoint";
						if (!mPref.getBoolean("OfficeFileConversionDialog", false)) {
							startDialog(DIALOG_ID_GOOGLE_DRIVE);
						} else {
							mHandler = new Handler();
							setupDriveService();
						}
						break;
					case 16:
					case 17:
						mMimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
						if (!mPref.getBoolean("OfficeFileConversionDialog", false)) {
							startDialog(DIALOG_ID_GOOGLE_DRIVE);
						} else {
							mHandler = new Handler();
							setupDriveService();
						}
						break;
					case 18:
					case 19:
						mMimeType = "application/vnd.ms-excel";
						if (!mPref.getBoolean("OfficeFileConversionDialog", false)) {
							startDialog(DIALOG_ID_GOOGLE_DRIVE);
						} else {
							mHandler = new Handler();
							setupDriveService();
						}
						break;
					case 20:
					case 21:
						mMimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
						if (!mPref.getBoolean("OfficeFileConversionDialog", false)) {
							startDialog(DIALOG_ID_GOOGLE_DRIVE);
						} else {
							mHandler = new Handler();
							setupDriveService();
						}
						break;
					case 22:
					case 23:
						mMimeType = "application/msword";
						if (!mPref.getBoolean("OfficeFileConversionDialog", false)) {
							startDialog(DIALOG_ID_GOOGLE_DRIVE);
						} else {
							mHandler = new Handler();
							setupDriveService();
						}
						break;
					default:
						// One Toast is created and then reused, so repeated taps on unsupported
						// files show the same toast instead of stacking new ones.
						if (mNotSupportFileToast == null) {
							mNotSupportFileToast = Toast.makeText(FileExplorerActivity.this,
									getText(R.string.explorer_not_support_file), Toast.LENGTH_SHORT);
						}
						mNotSupportFileToast.show();
						break;
					}
				}
			}

		}
	}

	/**
	 * Adds the FTP and exit items in code after inflating the main menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater infl = getMenuInflater();
		infl.inflate(R.menu.main_menu, menu);

		MenuItem menuNfcItem = menu.findItem(R.id.menu_nfc_icon);

		menu.add(Menu.NONE, MENU_ID2, Menu.NONE, getResources().getString(R.string.menu_ftp));

		menu.add(Menu.NONE, MENU_ID3, Menu.NONE, getResources().getString(R.string.exit));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID2:
			// Unlike the mode dialog, this passes "ftp_edited" true and keeps this activity on the
			// back stack.
			Intent i = new Intent(getApplicationContext(), FTPFileExplorerActivity.class);
			i.putExtra("ftp_edited", true);
			startActivity(i);

			break;
		case MENU_ID3:
			FileExplorerActivity.this.finish();
			break;
		default:
			break;
		}
		// Even after handling an item, the result of the superclass call is returned.
		return super.onOptionsItemSelected(item);
	}
}
