/*
 * Lets the user browse local storage from the SD root, preview supported files, and turn office
 * documents into PDFs through Google Drive before previewing them. Tapping a directory, the back,
 * reload and home buttons, and the back key all move mFile and rebuild the list adapter, while the
 * mode spinner can switch to the FTP explorer. Office files, whether tapped in the list or handed
 * in by another app through checkIntent, set mOfficeFile and mMimeType. They then pass through an
 * optional confirmation dialog and setupDriveService, which checks connectivity and Google Play
 * services before asking for an account. The account result builds the Drive client in
 * onActivityResult, and callDriveApi uploads with conversion, downloads the PDF export into the
 * temporary directory, deletes the Drive copy and opens the preview.
 */
package com.velnofen.mobileprint;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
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
import android.os.Parcelable;
import android.provider.MediaStore.Images.Media;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements View.OnTouchListener only for the mode spinner, and receives onTaskFinished from the
 * download task started in getFileOnDrive.
 */
public class FileExplorerActivity extends Activity implements View.OnTouchListener,
        CustomListener.OnTaskInformListener {

    private static final String TAG = "MobileScanActivity";

    /**
     * Package and activity of the separate CIFS support app, launched through an explicit intent
     * in the popup menu's MENU_ID4 branch.
     */
    public static final String APP_CIFS_SUPPORT_PACKAGE_NAME = "com.velnofen.mobileprint.cifssupport";
    public static final String APP_CIFS_SUPPORT_EXPLORER_ACTIVITY = "com.velnofen.mobileprint.cifssupport.CIFSFileExplorerActivity";

    /**
     * Spinner-style progress dialogs, built once in onCreate and not cancelable. officeDialog
     * shows them and callDriveApi's finally block dismisses them, so both must exist before any
     * conversion starts.
     */
    private ProgressDialog mUploadDialog = null;
    private ProgressDialog mDownloadDialog = null;
    private CheckBox mIsOfficeDialogCheckBox;
    private ImageButton mBackButton;
    /**
     * The button images are static, so all instances share them. Each is loaded lazily on the
     * first press or release and reused after that.
     */
    private static Drawable mNormalBackDrawable = null;
    private static Drawable mPushBackDrawable = null;
    private static Drawable mNormalReloadDrawable = null;
    private static Drawable mPushReloadDrawable = null;
    private static Drawable mNormalHomeDrawable = null;
    private static Drawable mPushHomeDrawable = null;
    private SharedPreferences mPref;
    /**
     * Directory currently listed. Every navigation path assigns it and rebuilds the list from it.
     */
    private File mFile;
    private Spinner mSpinnerMode;
    private ArrayAdapter<CharSequence> mSpinnerAadapter;
    /**
     * Index picked in the explorer mode dialog. It is reset to 0 each time that dialog opens.
     */
    private int mArrayItemNum = 0;
    private ListView mFileList;
    /**
     * MIME type sent to Drive with the upload. It comes from the tapped file's type code or from
     * the incoming intent's type.
     */
    private String mMimeType;
    private Resources mResources;
    /**
     * True for 2000 ms after the first back press at the root. A second press within that window
     * finishes the activity.
     */
    private boolean mFinishFlag = false;
    /**
     * Whether the current touch on the spinner is still inside it. A move outside the bounds
     * clears it, so the release then does nothing.
     */
    private boolean mIsTouchEnabled;
    private Toast mNotSupportFileToast;
    private TextView mPathTexView;
    private FileArrayAdapter mFileListAdapter;
    private Handler mFileHandler;
    private DownloadGoogleDriveFileAsyncTask mDownloadGoogleDriveFileAsyncTask;
    private Activity mActivity;

    /**
     * Null until the menu key first opens the popup; a new one is created on each opening.
     */
    private PopupMenuWindow mPopupMenuWindow;
    private static final int MENU_ID2 = 3;
    private static final int MENU_ID3 = 4;
    private static final int MENU_ID4 = 5;

    /**
     * Substrings searched for in an incoming content URI to choose the provider-specific handling
     * in checkIntent.
     */
    private final String SKY_DRIVE_PACKAGE = "com.microsoft.skydrive.";
    private final String GOOGLE_DOCUMENT_PACKAGE = "com.quickoffice.";
    /**
     * Extension returned by FileType.checkFileTypeString, kept so onTaskFinished can build the
     * name of the downloaded temporary file.
     */
    private String typeString;

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult. Their numbers
     * overlap the dialog IDs below, but the two sets are never compared with each other.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1;
    private static final int REQUEST_AUTHORIZATION = 2;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES_INSTALL = 3;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES_UPDATE = 4;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES_ENABLE = 5;
    public static final String PACKAGE_NAME_GOOGLE_PLAY_SERVICES = "com.google.android.gms";
    public static final String PACKAGE_NAME_GOOGLE_PLAY_STORE = "com.android.vending";

    /**
     * IDs accepted by startDialog; each one selects one dialog built there.
     */
    private static final int DIALOG_ID_EXPLORER_MODE = 1;
    private static final int DIALOG_ID_GOOGLE_DRIVE = 2;
    private static final int DIALOG_ID_GOOGLE_PLAY_SERVICES_INSTALL = 3;
    private static final int DIALOG_ID_GOOGLE_PLAY_SERVICES_INSTALL_CANCEL = 4;
    private static final int DIALOG_ID_GOOGLE_PLAY_SERVICES_UPDATE = 5;
    private static final int DIALOG_ID_GOOGLE_PLAY_SERVICES_UPDATE_CANCEL = 6;
    private static final int DIALOG_ID_GOOGLE_PLAY_SERVICES_ENABLE = 7;
    private static final int DIALOG_ID_CONNECTED_ERROR = 8;

    /**
     * Drive client built by getDriveService after an account is chosen, and used by callDriveApi
     * and delete.
     */
    private Drive mDriveService;
    private GoogleAccountCredential mCredential;
    /**
     * Created on the UI thread just before setupDriveService, so the worker thread in callDriveApi
     * can post the authorization intent back to it.
     */
    private Handler mHandler;
    private Uri mFileUri;
    /**
     * String form of the source file URI. callDriveApi parses it and uploads the file found at its
     * path.
     */
    String mOfficeFile;
    /**
     * Last version code read by Utility.getVersionCode, for Play services or for the Play Store
     * depending on the caller.
     */
    private int mAppVersionCode;
    /**
     * Transport behind the current Drive client. It is shut down after each conversion, before a
     * new client is built, and in onDestroy.
     */
    private ApacheHttpTransport mApacheHttpTransport;

    /**
     * Sets up the file list, the three navigation buttons, the mode spinner and the progress
     * dialogs. checkIntent runs last because it may start the conversion flow, which needs mPref,
     * mResources and both dialogs already in place.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_explorer);

        mPref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        mResources = getResources();
        Utility.makeDirectory();
        mFileList = (ListView) findViewById(R.id.send_file);
        mFileHandler = new Handler();

        OnFileNameClickListener fileClickListener = new OnFileNameClickListener();
        mFileList.setOnItemClickListener(fileClickListener);

        // Lists the SD root before mFile is assigned below; the listeners that read mFile only run
        // after onCreate returns.
        setFileListAdapter(new File(FilePath.PATH_DIRECTORY_SD));

        mBackButton = (ImageButton) findViewById(R.id.back_folder);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Drops characters from the end until the path ends in a separator, giving the
                // parent directory: /sdcard/Docs becomes /sdcard/, and new File turns that into
                // /sdcard. At the root, / already ends in a separator and stays as it is.
                String path = mFile.getAbsolutePath();
                while (!path.substring(path.length() - 1, path.length())
                        .equals("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                mFile = new File(path);
                setFileListAdapter(mFile);
                mPathTexView.setText(mFile.getAbsolutePath());
            }
        });
        mBackButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {

                ImageButton img = (ImageButton) v;
                // Shows the pushed image on press and the normal image on release. Returning false
                // lets the click listener still fire.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mPushBackDrawable == null) {
                        mPushBackDrawable = mResources
                                .getDrawable(R.drawable.leftarrow32);
                    }
                    img.setImageDrawable(mPushBackDrawable);
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    if (mNormalBackDrawable == null)
                        mNormalBackDrawable = mResources
                                .getDrawable(R.drawable.leftarrow);
                    img.setImageDrawable(mNormalBackDrawable);
                }
                return false;
            }
        });

        ImageButton reloadBtn = (ImageButton) findViewById(R.id.button_explorer_reload);
        reloadBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Rebuilds the list for the same directory, picking up files added or removed
                // since it was last listed.
                String path = mFile.getAbsolutePath();
                mFile = new File(path);
                setFileListAdapter(mFile);
            }
        });
        reloadBtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {

                ImageButton img = (ImageButton) v;
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mPushReloadDrawable == null) {
                        mPushReloadDrawable = mResources
                                .getDrawable(R.drawable.reload32);
                    }
                    img.setImageDrawable(mPushReloadDrawable);
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    if (mNormalReloadDrawable == null)
                        mNormalReloadDrawable = mResources
                                .getDrawable(R.drawable.reload);
                    img.setImageDrawable(mNormalReloadDrawable);
                }
                return false;
            }
        });

        ImageButton hvBtn = (ImageButton) findViewById(R.id.button_explorer_home);
        hvBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Jumps straight back to the SD root, however deep the current directory is.
                mFile = new File(FilePath.PATH_DIRECTORY_SD);
                setFileListAdapter(mFile);
                mPathTexView.setText(mFile.getAbsolutePath());
            }
        });
        hvBtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {

                ImageButton img = (ImageButton) v;
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mPushHomeDrawable == null) {
                        mPushHomeDrawable = mResources
                                .getDrawable(R.drawable.home32);
                    }
                    img.setImageDrawable(mPushHomeDrawable);
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    if (mNormalHomeDrawable == null)
                        mNormalHomeDrawable = mResources
                                .getDrawable(R.drawable.home);
                    img.setImageDrawable(mNormalHomeDrawable);
                }
                return false;
            }
        });

        mFile = new File(FilePath.PATH_DIRECTORY_SD);

        mPathTexView = (TextView) findViewById(R.id.path);
        mPathTexView.setText(mFile.getAbsolutePath());

        /* Find Mode Spinner View */
        mSpinnerMode = (Spinner) findViewById(R.id.select_mode);

        // Items come from R.array.explorer_mode, the same array the mode dialog shows, so dialog
        // indices match the spinner entries.
        mSpinnerAadapter = ArrayAdapter.createFromResource(this,
                R.array.explorer_mode, android.R.layout.simple_spinner_item);

        mSpinnerAadapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerMode.setAdapter(mSpinnerAadapter);
        // The spinner's own dropdown is replaced by the mode dialog through this activity's
        // onTouch.
        mSpinnerMode.setOnTouchListener(this);

        mUploadDialog = new ProgressDialog(this);
        mUploadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mUploadDialog.setMessage(getString(R.string.dialog_fileExplorer_office_file_Upload));
        // setCancelable(false) stops the back key from closing it, so it only goes away when the
        // code dismisses it; the same holds for the download dialog below.
        mUploadDialog.setCancelable(false);

        mDownloadDialog = new ProgressDialog(this);
        mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDownloadDialog
                .setMessage(getString(R.string.dialog_fileExplorer_office_file_download));
        mDownloadDialog.setCancelable(false);

        // Kept for getFileOnDrive, which passes it to the download task.
        mActivity = this;
        checkIntent();
    }

    /**
     * Builds a new popup each time the menu key opens it, with an FTP entry and an exit entry,
     * anchored on the base layout.
     */
    private void createMenu() {

        mPopupMenuWindow = new PopupMenuWindow();

        mPopupMenuWindow.addMenu(MENU_ID2, getResources().getString(
                R.string.menu_ftp));
        mPopupMenuWindow.addMenu(MENU_ID3,
                getResources().getString(R.string.exit));

        View baseLayout = findViewById(R.id.baselayout);
        mPopupMenuWindow.openPopupMenuWindow(getApplicationContext(),
                baseLayout, new CustomListener.OnPopupMenuItemSelected() {
                    @Override
                    public void onPopupMenuItemSelected(int index) {

                        switch (index) {

                        case MENU_ID2:
                            Intent intent = new Intent(
                                    getApplicationContext(),
                                    FTPFileExplorerActivity.class);
                            // Passes ftp_edited as true here, whereas the mode dialog passes
                            // false.
                            intent.putExtra("ftp_edited", true);
                            startActivity(intent);

                            break;

                        case MENU_ID3:
                            finish();
                            break;

                        case MENU_ID4:
                            // Targets an explicit component of the separate CIFS app.
                            // Utility.isIntentAvailable guards the launch; otherwise an error
                            // dialog is shown.
                            Intent smbintent = new Intent();
                            smbintent.setClassName(
                                    APP_CIFS_SUPPORT_PACKAGE_NAME,
                                    APP_CIFS_SUPPORT_EXPLORER_ACTIVITY);
                            if (Utility.isIntentAvailable(
                                    FileExplorerActivity.this, smbintent)) {
                                smbintent.putExtra("smb_edited", true);
                                // smb_reset is forwarded and then cleared, so only the first
                                // launch after it was set receives true.
                                smbintent.putExtra("smb_reset",
                                        mPref.getBoolean("smb_reset", false));
                                mPref.edit().putBoolean("smb_reset", false)
                                        .commit();
                                startActivity(smbintent);
                            } else {
                                Message
                                        .errorNotApplicationDialog(FileExplorerActivity.this);
                            }

                            break;
                        default:
                            break;
                        }
                    }
                });

    }

    /**
     * Does nothing before the first createMenu.
     */
    private void closeMenu() {
        if (mPopupMenuWindow != null)
            mPopupMenuWindow.dismissPopupMenuWindow();
    }

    @Override
    protected void onPause() {
        // Dismissing here keeps the popup from staying attached after the activity leaves the
        // foreground.
        closeMenu();
        super.onPause();
    }

    /**
     * Back moves up one directory, and at the root needs a second press within 2000 ms to finish.
     * The menu key toggles the popup and is reported as not consumed; other keys go to the default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        boolean eventConsumed = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String path = mFile.getAbsolutePath();
            // At the root the path is not shortened, so the code below simply reloads /.
            if ("/".equals(path)) {
                if (mFinishFlag) {
                    finish();
                } else {
                    Toast.makeText(this,
                            getResources().getText(R.string.toast_exit_again),
                            Toast.LENGTH_SHORT).show();

                    mFinishFlag = true;
                    Handler handler = new Handler();
                    // Clears the flag after 2000 ms, so a later back press shows the toast again
                    // instead of finishing.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mFinishFlag = false;
                        }
                    }, 2000);
                }
            } else {
                // Same parent computation as the back button: /sdcard/Docs/a becomes
                // /sdcard/Docs/.
                while (!path.substring(path.length() - 1, path.length())
                        .equals("/")) {
                    path = path.substring(0, path.length() - 1);
                }
            }
            mFile = new File(path);
            setFileListAdapter(mFile);
            mPathTexView.setText(mFile.getAbsolutePath());
        } else if (e.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (mPopupMenuWindow != null && mPopupMenuWindow.isShowing()) {
                closeMenu();
            } else {
                createMenu();
            }
            eventConsumed = false;
        } else {
            eventConsumed = super.onKeyDown(keyCode, e);
        }
        return eventConsumed;
    }

    /**
     * Hides entries whose name starts with a dot and keeps the rest in listFiles order. An empty
     * input gives an empty array.
     */
    private File[] systemFileExclusion(File[] ff) {

        ArrayList<File> showList = new ArrayList<File>();

        for (File file : ff) {
            if (!file.getName().startsWith(".")) {
                showList.add(file);
            }
        }

        File[] showFile = showList.toArray(new File[showList.size()]);
        return showFile;
    }

    /**
     * listFiles returns null when f is not a readable directory, and then an empty list is shown.
     * The new adapter is assigned to the field at once, but the ListView takes it only when
     * mFileHandler runs the posted task on a later turn of the main loop.
     */
    private void setFileListAdapter(File f) {
        File[] ff = f.listFiles();
        if (ff != null) {
            mFileListAdapter = new FileArrayAdapter(this, R.layout.item_folder,
                    systemFileExclusion(ff));
            mFileHandler.post(new Runnable() {
                public void run() {
                    mFileList.setAdapter(mFileListAdapter);
                }
            });
        } else {
            mFileListAdapter = new FileArrayAdapter(this, R.layout.item_folder,
                    new File[0]);
            mFileHandler.post(new Runnable() {
                public void run() {
                    mFileList.setAdapter(mFileListAdapter);
                }
            });
        }
    }

    /**
     * Opens directories in place and routes files by the code from FileType.checkFileType.
     */
    private class OnFileNameClickListener implements
            AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> item, View v, int pos, long arg3) {
            File f = (File) item.getItemAtPosition(pos);
            if (f != null) {
                if (f.isDirectory()) {
                    setFileListAdapter(f);
                    mFile = f;
                    mPathTexView.setText(mFile.getAbsolutePath());
                } else {
                    int type = FileType.checkFileType(f.getName());
                    // Set for every file before the switch, so the conversion path finds the
                    // tapped file in mOfficeFile.
                    mOfficeFile = Uri.fromFile(f).toString();
                    // Codes 0 to 11 go straight to PreviewActivity. Codes 12 to 23 come in pairs
                    // that share one MIME type and go through Drive conversion. Any other code
                    // shows the unsupported-file toast.
                    switch (type) {
                    // types opened directly in the preview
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
                    case 11: {
                        Intent prviewIntent = new Intent(
                                getApplicationContext(), PreviewActivity.class);
                        prviewIntent.putExtra("path", f.getAbsolutePath());
                        startActivity(prviewIntent);
                    }
                        break;
                    case 12:
                    case 13:
                        mMimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                        // The preference becomes true only after the user ticks the checkbox in
                        // the Drive dialog. When it is true, the dialog is skipped and setup
                        // starts directly; the other office cases below follow the same rule.
                        if (!mPref.getBoolean(
                                "OfficeFileConversionDialog", false)) {
                            startDialog(DIALOG_ID_GOOGLE_DRIVE);
                        } else {
                            // Created here on the UI thread so that callDriveApi's worker thread
                            // can post to it.
                            mHandler = new Handler();
                            setupDriveService();
                        }
                        break;
                    case 14:
                    case 15:
                        mMimeType = "application/vnd.ms-powerpoint";
                        if (!mPref.getBoolean(
                                "OfficeFileConversionDialog", false)) {
                            startDialog(DIALOG_ID_GOOGLE_DRIVE);
                        } else {
                            mHandler = new Handler();
                            setupDriveService();
                        }
                        break;
                    case 16:
                    case 17:
                        mMimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                        if (!mPref.getBoolean(
                                "OfficeFileConversionDialog", false)) {
                            startDialog(DIALOG_ID_GOOGLE_DRIVE);
                        } else {
                            mHandler = new Handler();
                            setupDriveService();
                        }
                        break;
                    case 18:
                    case 19:
                        mMimeType = "application/vnd.ms-excel";
                        if (!mPref.getBoolean(
                                "OfficeFileConversionDialog", false)) {
                            startDialog(DIALOG_ID_GOOGLE_DRIVE);
                        } else {
                            mHandler = new Handler();
                            setupDriveService();
                        }
                        break;
                    case 20:
                    case 21:
                        mMimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                        if (!mPref.getBoolean(
                                "OfficeFileConversionDialog", false)) {
                            startDialog(DIALOG_ID_GOOGLE_DRIVE);
                        } else {
                            mHandler = new Handler();
                            setupDriveService();
                        }
                        break;
                    case 22:
                    case 23:
                        mMimeType = "application/msword";
                        if (!mPref.getBoolean(
                                "OfficeFileConversionDialog", false)) {
                            startDialog(DIALOG_ID_GOOGLE_DRIVE);
                        } else {
                            mHandler = new Handler();
                            setupDriveService();
                        }
                        break;
                    default:
                        // Built once and reused on later taps.
                        if (mNotSupportFileToast == null) {
                            mNotSupportFileToast = Toast.makeText(
                                    FileExplorerActivity.this,
                                    getText(R.string.explorer_not_support_file),
                                    Toast.LENGTH_SHORT);
                        }
                        mNotSupportFileToast.show();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Treats the spinner as a button: it shows as pressed on down, the press is dropped if the
     * finger leaves, and the action runs on up. Returning true for up consumes the release, so the
     * spinner's own click does not open its dropdown; down and move return false and still reach
     * the spinner.
     */
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mIsTouchEnabled = true;
            v.setPressed(true);
            break;
        case MotionEvent.ACTION_MOVE:
            float mx = event.getX();
            float my = event.getY();

            int[] anchorPos = new int[2];
            v.getLocationOnScreen(anchorPos);

            int x = anchorPos[0];
            int y = anchorPos[1];

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float scale = metrics.density;
            // Extra vertical slack of 30 divided by the screen density, rounded. At density 2.0
            // this is (int)(15 + 0.5) = 15 pixels.
            int title = (int) (30 / scale + 0.5f);

            // The x and y terms cancel out, so this reduces to 0 < mx < width and 0 < my < height
            // + title, where mx and my are relative to the view.
            boolean isHit = (x < x + mx && x + mx < x + v.getWidth() && y < y
                    + my && y + my < y + v.getHeight() + title);

            if (!isHit) {
                mIsTouchEnabled = false;
                v.setPressed(false);
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mIsTouchEnabled) {
                // Only a release that never left the bounds triggers the action.
                startTouchEvent(v);
            }
            mIsTouchEnabled = false;
            v.setPressed(false);
            return true;
        }
        return false;
    }

    /**
     * Only the mode spinner has an action; any other view does nothing.
     */
    private void startTouchEvent(View v) {
        if (v.equals(mSpinnerMode)) {
            startDialog(DIALOG_ID_EXPLORER_MODE);
        }
    }

    /**
     * Builds and shows the dialog for one ID; unknown IDs do nothing. Several of these dialogs
     * lead into others or into startActivityForResult, and together they form the Play services
     * recovery flow.
     */
    private void startDialog(int id) {
        switch (id) {
        case DIALOG_ID_EXPLORER_MODE: {
            final String[] mode = getResources().getStringArray(
                    R.array.explorer_mode);
            // Each opening starts from item 0 rather than from the last pick.
            mArrayItemNum = 0;
            AlertDialog explorerDialog = new AlertDialog.Builder(this).setTitle(
                    getText(R.string.explorer_spinner_mode))
                    .setSingleChoiceItems(mode, mArrayItemNum,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    mArrayItemNum = which;
                                }
                            })
                    .setNegativeButton(
                            getResources().getText(R.string.dialog_Cancel),
                            null).setPositiveButton(
                            getResources().getText(R.string.dialog_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    String value = mode[mArrayItemNum];

                                    // Only item 1 leaves this screen: it opens the FTP explorer
                                    // with ftp_edited false and finishes this activity. Any other
                                    // pick leaves the local explorer as it is.
                                    if (mArrayItemNum == 1) {
                                        Intent ftpintent = new Intent(
                                                getApplicationContext(),
                                                FTPFileExplorerActivity.class);
                                        ftpintent.putExtra("ftp_edited", false);
                                        startActivity(ftpintent);
                                        finish();
                                    }

                                }
                            }).create();
            explorerDialog.show();

            break;
        }
        // Asks before uploading to Drive. The layout is built in code, with a message and a
        // checkbox below it.
        case DIALOG_ID_GOOGLE_DRIVE:
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(
                            getText(R.string.dialog_fileExplorer_office_file_title));
            LinearLayout msgLayout = new LinearLayout(this);
            msgLayout.setOrientation(LinearLayout.VERTICAL);
            TextView msgTextView = new TextView(this, null,
                    android.R.attr.textAppearanceMedium);
            msgTextView
                    .setText(getText(R.string.dialog_fileExplorer_office_file_message));
            msgTextView.setPadding(15, 0, 15, 0);

            msgLayout.addView(msgTextView);

            LinearLayout CheckboxLayout = new LinearLayout(this);

            mIsOfficeDialogCheckBox = new CheckBox(this);
            TextView CheckboxTextView = new TextView(this);
            CheckboxTextView
                    .setText(getText(R.string.dialog_preview1_about_pdf_check_message));

            CheckboxLayout.addView(mIsOfficeDialogCheckBox);
            CheckboxLayout.addView(CheckboxTextView);

            msgLayout.addView(CheckboxLayout);

            builder.setView(msgLayout);
            builder.setNegativeButton(
                    getResources().getText(R.string.dialog_Cancel), null)
                    .setPositiveButton(
                            getResources().getText(R.string.dialog_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Stores the checkbox state, so a ticked box makes later
                                    // conversions skip this dialog; setup then starts with a fresh
                                    // UI-thread handler. Cancel stores nothing and starts nothing.
                                    mPref.edit()
                                            .putBoolean(
                                                    "OfficeFileConversionDialog",
                                                    mIsOfficeDialogCheckBox
                                                            .isChecked())
                                            .commit();
                                    mHandler = new Handler();
                                    setupDriveService();
                                }
                            }).create();
            builder.show();
            break;
        case DIALOG_ID_GOOGLE_PLAY_SERVICES_INSTALL: {
            AlertDialog installDialog = new AlertDialog.Builder(this)
                    .setTitle(
                            getText(R.string.dialog_fileExplorer_google_play_services_install_title))
                    .setMessage(
                            getText(R.string.dialog_fileExplorer_google_play_services_install_message))
                    .setPositiveButton(
                            getResources().getText(R.string.dialog_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {

                                    // Opens the store page for Play services only when the Play
                                    // Store version code is at least 80280020; otherwise it shows
                                    // the install cancel dialog. The result comes back to
                                    // onActivityResult as REQUEST_GOOGLE_PLAY_SERVICES_INSTALL.
                                    mAppVersionCode = Utility.getVersionCode(
                                            FileExplorerActivity.this,
                                            PACKAGE_NAME_GOOGLE_PLAY_STORE);
                                    if (mAppVersionCode >= 80280020) {
                                        Uri uri = Uri
                                                .parse("market://details?id="
                                                        + PACKAGE_NAME_GOOGLE_PLAY_SERVICES);
                                        Intent i = new Intent(Intent.ACTION_VIEW,
                                                uri);
                                        startActivityForResult(i,
                                                REQUEST_GOOGLE_PLAY_SERVICES_INSTALL);
                                    } else {
                                        startDialog(DIALOG_ID_GOOGLE_PLAY_SERVICES_INSTALL_CANCEL);
                                    }
                                }
                            }).create();
            installDialog.show();
            break;
        }
        case DIALOG_ID_GOOGLE_PLAY_SERVICES_INSTALL_CANCEL: {
            AlertDialog installCancelDialog = new AlertDialog.Builder(this)
                    .setTitle(
                            getText(R.string.dialog_fileExplorer_google_play_services_install_cancel_title))
                    .setMessage(
                            getText(R.string.dialog_fileExplorer_google_play_services_cancel_message))
                    .setPositiveButton(
                            getResources().getText(R.string.dialog_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // none
                                }
                            }).create();
            installCancelDialog.show();
            break;
        }
        case DIALOG_ID_GOOGLE_PLAY_SERVICES_UPDATE: {
            AlertDialog updateDialog = new AlertDialog.Builder(this)
                    .setTitle(
                            getText(R.string.dialog_fileExplorer_google_play_services_update_title))
                    .setMessage(
                            getText(R.string.dialog_fileExplorer_google_play_services_update_message))
                    .setPositiveButton(
                            getResources().getText(R.string.dialog_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    mAppVersionCode = Utility.getVersionCode(
                                            FileExplorerActivity.this,
                                            PACKAGE_NAME_GOOGLE_PLAY_STORE);
                                    if (mAppVersionCode >= 80280020) {
                                        Uri uri = Uri
                                                .parse("market://details?id="
                                                        + PACKAGE_NAME_GOOGLE_PLAY_SERVICES);
                                        Intent i = new Intent(Intent.ACTION_VIEW,
                                                uri);
                                        // Unlike the install dialog, this intent is pinned to the
                                        // Play Store component named here, and its result returns
                                        // as REQUEST_GOOGLE_PLAY_SERVICES_UPDATE.
                                        ComponentName cn = ComponentName
                                                .unflattenFromString("com.android.vending"
                                                        + "/com.google.android.finsky.activities.LaunchUrlHandlerActivity");
                                        i.setComponent(cn);
                                        startActivityForResult(i,
                                                REQUEST_GOOGLE_PLAY_SERVICES_UPDATE);
                                    } else {
                                        startDialog(DIALOG_ID_GOOGLE_PLAY_SERVICES_UPDATE_CANCEL);
                                    }
                                }
                            }).create();
            updateDialog.show();
            break;
        }
        case DIALOG_ID_GOOGLE_PLAY_SERVICES_UPDATE_CANCEL: {
            AlertDialog updateCancelDialog = new AlertDialog.Builder(this)
                    .setTitle(
                            getText(R.string.dialog_fileExplorer_google_play_services_update_cancel_title))
                    .setMessage(
                            getText(R.string.dialog_fileExplorer_google_play_services_cancel_message))
                    .setPositiveButton(
                            getResources().getText(R.string.dialog_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // none
                                }
                            }).create();
            updateCancelDialog.show();
            break;
        }
        case DIALOG_ID_GOOGLE_PLAY_SERVICES_ENABLE: {
            AlertDialog enableDialog = new AlertDialog.Builder(this)
                    .setTitle(
                            getText(R.string.dialog_fileExplorer_google_play_services_enable_title))
                    .setMessage(
                            getText(R.string.dialog_fileExplorer_google_play_services_enable_message))
                    .setPositiveButton(
                            getResources().getText(R.string.dialog_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Opens the system app details screen for the Play services
                                    // package. On return, onActivityResult shows the update
                                    // dialog.
                                    Uri uri = Uri.fromParts("package",
                                            PACKAGE_NAME_GOOGLE_PLAY_SERVICES,
                                            null);
                                    Intent i = new Intent();
                                    i.setData(uri);
                                    ComponentName cn = ComponentName
                                            .unflattenFromString("com.android.settings"
                                                    + "/.applications.InstalledAppDetails");
                                    i.setComponent(cn);
                                    startActivityForResult(i,
                                            REQUEST_GOOGLE_PLAY_SERVICES_ENABLE);
                                }
                            }).create();
            enableDialog.show();
            break;
        }
        case DIALOG_ID_CONNECTED_ERROR: {
            AlertDialog connectedErrocDialog = new AlertDialog.Builder(this)
                    .setTitle(
                            getText(R.string.dialog_connected_error_title))
                    .setMessage(
                            getText(R.string.dialog_connected_error_message))
                    .setPositiveButton(
                            getResources().getText(R.string.dialog_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // none
                                }
                            }).create();
            connectedErrocDialog.show();
            break;
        }
        }
    }

    /**
     * Offline shows the connection error. Play services missing, meaning a version code of 0 or
     * less, shows the install dialog. A version code of at least 6111000 opens the account picker.
     * A lower version code shows the update dialog when its enabled setting is DEFAULT, and the
     * enable dialog otherwise. Example: version 6000000 with the package disabled by the user
     * leads to the enable dialog.
     */
    private void setupDriveService() {
        boolean isConnected = Utility.getConnectedState(this);
        if (isConnected) {
            // A new credential for each attempt, scoped to full Drive access. onActivityResult
            // sets the chosen account on it.
            mCredential = GoogleAccountCredential.usingOAuth2(this, Arrays
                    .asList(new String[] { DriveScopes.DRIVE }));
            mAppVersionCode = Utility.getVersionCode(this,
                    PACKAGE_NAME_GOOGLE_PLAY_SERVICES);
            if (mAppVersionCode > 0) {
                if (mAppVersionCode >= 6111000) {
                    startActivityForResult(mCredential.newChooseAccountIntent(),
                            REQUEST_ACCOUNT_PICKER);
                } else {
                    int appState = getPackageManager()
                            .getApplicationEnabledSetting(
                                    PACKAGE_NAME_GOOGLE_PLAY_SERVICES);
                    if (appState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                        startDialog(DIALOG_ID_GOOGLE_PLAY_SERVICES_UPDATE);
                    } else {
                        startDialog(DIALOG_ID_GOOGLE_PLAY_SERVICES_ENABLE);
                    }
                }
            } else {
                startDialog(DIALOG_ID_GOOGLE_PLAY_SERVICES_INSTALL);
            }
        } else {
            startDialog(DIALOG_ID_CONNECTED_ERROR);
        }
    }

    /**
     * Runs the network work on a new thread, in this order: upload with conversion, download the
     * PDF export, delete the Drive copy, then open the preview. Every exit passes through the
     * finally block, which hides both progress dialogs and shuts the transport, so each retry
     * needs the new client that onActivityResult builds.
     */
    private void callDriveApi() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    officeDialog(1);
                    // mOfficeFile holds a URI string, but only its path is used, so the file must
                    // be reachable on local storage.
                    mFileUri = Uri.parse(mOfficeFile);
                    java.io.File file = new java.io.File(mFileUri.getPath());

                    FileContent mediaContent = new FileContent(mMimeType, file);

                    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                    body.setTitle(file.getName());
                    body.setMimeType(mMimeType);

                    // setConvert(true) makes Drive store a converted copy, whose export links
                    // include the PDF form fetched below.
                    com.google.api.services.drive.model.File fileupload = mDriveService
                            .files().insert(body, mediaContent)
                            .setConvert(true).execute();

                    if (fileupload != null) {
                        if (mUploadDialog.isShowing()) {
                            mUploadDialog.dismiss();
                        }
                    }

                    officeDialog(2);

                    // The export link is fetched through the service's own request factory, so
                    // this request is built with the same credential as the upload.
                    HttpResponse resp = mDriveService
                            .getRequestFactory()
                            .buildGetRequest(
                                    new GenericUrl(fileupload.getExportLinks()
                                            .get("application/pdf"))).execute();
                    InputStream iStream = resp.getContent();
                    // Named from the Drive title plus .pdf; the title was set to the local file
                    // name at upload.
                    java.io.File f = new java.io.File(
                            FilePath.PATH_DIRECTORY_TMP, fileupload.getTitle()
                                    + ".pdf");
                    try {
                        storeFile(f, iStream);
                        iStream.close();
                    } finally {
                        // The converted copy on Drive is removed even when the local copy failed.
                        delete(fileupload.getId());
                    }

                    if (mDownloadDialog.isShowing()) {
                        mDownloadDialog.dismiss();
                    }

                    Intent prviewIntent = new Intent(getApplicationContext(),
                            PreviewActivity.class);
                    prviewIntent.putExtra("path", f.getAbsolutePath());
                    startActivity(prviewIntent);

                } catch (UserRecoverableAuthIOException e) {
                    final Intent authIntent = e.getIntent();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(authIntent,
                                    REQUEST_AUTHORIZATION);
                        }
                    });
                    return;
                } catch (GoogleAuthIOException e) {
                    e.printStackTrace();
                    showToast(getString(R.string.dialog_fileExplorer_office_file_communication_error));
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    showToast(getString(R.string.dialog_fileExplorer_office_file_communication_error));
                    return;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    showToast(getString(R.string.dialog_fileExplorer_office_file_communication_error));
                    return;
                } finally {
                    // Posted after officeDialog's show, so a dialog shown late is still closed.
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
                    // Shut down on success as well; onActivityResult builds a new transport for
                    // the next conversion.
                    if (mApacheHttpTransport != null) {
                        mApacheHttpTransport.shutdown();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Install and update results recheck the Play services version and continue to the account
     * picker only at 6111000 or above. The enable result returns to the update dialog. Account and
     * authorization results start a conversion.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_GOOGLE_PLAY_SERVICES_INSTALL:
        case REQUEST_GOOGLE_PLAY_SERVICES_UPDATE:
            mAppVersionCode = Utility.getVersionCode(this,
                    PACKAGE_NAME_GOOGLE_PLAY_SERVICES);
            if (mAppVersionCode >= 6111000) {
                if (mCredential == null) {
                    mCredential = GoogleAccountCredential.usingOAuth2(this,
                            Arrays.asList(new String[] { DriveScopes.DRIVE }));
                }
                startActivityForResult(mCredential.newChooseAccountIntent(),
                        REQUEST_ACCOUNT_PICKER);
            }
            break;
        case REQUEST_GOOGLE_PLAY_SERVICES_ENABLE:
            startDialog(DIALOG_ID_GOOGLE_PLAY_SERVICES_UPDATE);
            break;
        case REQUEST_ACCOUNT_PICKER:
        case REQUEST_AUTHORIZATION:
            // A canceled picker, or a result without an account name, ends the flow without any
            // message.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String accountname = data.getStringExtra(
                        AccountManager.KEY_ACCOUNT_NAME);
                if (accountname != null) {
                    if (mCredential == null) {
                        mCredential = GoogleAccountCredential.usingOAuth2(this,
                                Arrays.asList(new String[] { DriveScopes.DRIVE }));
                    }
                    mCredential.setSelectedAccountName(accountname);
                    // The previous transport is shut down before getDriveService replaces it.
                    if (mApacheHttpTransport != null) {
                        mApacheHttpTransport.shutdown();
                    }
                    mDriveService = getDriveService(mCredential);
                    callDriveApi();
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. Errors on close are only
     * logged. An IOException from opening or writing deletes the partial file and is rethrown as
     * IllegalStateException, which callDriveApi catches. The input stream is left for the caller
     * to close.
     */
    private void storeFile(java.io.File file, InputStream is) {
        OutputStream output;
        try {
            output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[1024];
                int read;

                while ((read = is.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }

                output.flush();
            } finally {
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removes the converted Drive file by ID. It does nothing without a service and logs failures
     * instead of throwing, so calling it from callDriveApi's finally block does not replace an
     * exception already in flight.
     */
    private void delete(String id) {
        if (mDriveService != null) {
            Drive.Files files = mDriveService.files();

            try {
                Drive.Files.Delete del = files.delete(id);
                del.execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the new transport in a field so it can be shut down later. The parameter shadows the
     * field of the same name, and the only caller passes that field.
     */
    private Drive getDriveService(GoogleAccountCredential mCredential) {
        mApacheHttpTransport = new ApacheHttpTransport();
        return new Drive.Builder(mApacheHttpTransport, new GsonFactory(),
                mCredential).setApplicationName("Mobile Print").build();
    }

    /**
     * Can be called from any thread; the toast itself is made on the UI thread.
     */
    public void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toast,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * An ID of 1 shows the upload dialog and any other ID shows the download dialog. The call is
     * posted to the UI thread because callDriveApi calls it from its worker thread.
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

    @Override
    protected void onDestroy() {
        // Releases the transport if a Drive client was built and its transport has not already
        // been shut down.
        super.onDestroy();
        if (mApacheHttpTransport != null) {
            mApacheHttpTransport.shutdown();
        }
    }

    /**
     * Handles files shared with or opened in this app by another app. Nothing happens unless the
     * intent has a MIME type, which becomes mMimeType for the upload. The URI comes from the data
     * field or, failing that, from EXTRA_STREAM. Any exception here is logged and dropped, and the
     * explorer stays on the SD root.
     */
    private void checkIntent() {
        Intent intent = getIntent();

        if (intent.getType() != null) {
            mMimeType = intent.getType();
            Uri intentUri = intent.getData();

            if (intentUri == null) {
                Parcelable p = intent
                        .getParcelableExtra(Intent.EXTRA_STREAM);
                if (p != null) {
                    intentUri = (Uri) p;
                }
            }

            try {
                if (intentUri != null) {
                    Uri uri = intentUri;
                    // Content URIs split three ways. Those from the GOOGLE_DOCUMENT_PACKAGE and
                    // SKY_DRIVE_PACKAGE providers are downloaded by the async task, while all
                    // others must expose a file path in Media.DATA.
                    if ("content".equals(intentUri.getScheme())) {
                        if (intentUri.toString().indexOf(
                                GOOGLE_DOCUMENT_PACKAGE) != -1) {
                            String[] ATTACHMENT_META_COLUMNS = {
                                    OpenableColumns.DISPLAY_NAME,
                                    OpenableColumns.SIZE };
                            String filename = "";
                            // Only the display name and size are requested. The name decides the
                            // type through checkFileTypeString, and a null type stops the flow.
                            Cursor c = getContentResolver().query(intentUri,
                                    ATTACHMENT_META_COLUMNS, null, null, null);
                            if (c != null) {
                                try {
                                    if (c != null && c.moveToFirst()) {
                                        filename = c.getString(0);
                                        int size = c.getInt(1);
                                    }
                                } finally {
                                    c.close();
                                }
                            }
                            if (filename != null) {
                                typeString = FileType
                                        .checkFileTypeString(filename);

                                if (typeString != null) {
                                    getFileOnDrive(typeString, intent, uri);
                                }
                            }
                        } else {
                            Cursor c = getContentResolver().query(intentUri,
                                    null, null, null, null);
                            if (c != null) {
                                try {
                                // A row and a Media.DATA column are both required, even for the
                                // SKY_DRIVE_PACKAGE branch, which takes its file name from the
                                // last URI segment rather than from the cursor.
                                if (c.moveToFirst() && c.getColumnIndex(Media.DATA) > -1) {
                                    if (intentUri.toString().indexOf(
                                            SKY_DRIVE_PACKAGE) != -1) {
                                        String filename = intentUri
                                                .getLastPathSegment();
                                        if (filename != null) {
                                            typeString = FileType
                                                    .checkFileTypeString(filename);

                                            if (typeString != null) {
                                                getFileOnDrive(typeString,
                                                        intent, uri);
                                            }
                                        }
                                    } else {
                                        final String filepath = c.getString(c
                                                .getColumnIndex(Media.DATA));
                                        // A path inside this app's data directory is refused, and
                                        // nothing is uploaded for it.
                                        if (filepath != null
                                                && !isInAppDataDir(filepath)) {
                                            mOfficeFile = Uri.fromFile(new File(filepath)).toString();
                                            if (!mPref
                                                    .getBoolean(
                                                            "OfficeFileConversionDialog",
                                                            false)) {
                                                startDialog(DIALOG_ID_GOOGLE_DRIVE);
                                            } else {
                                                mHandler = new Handler();
                                                setupDriveService();
                                            }
                                        }
                                    }
                                }
                                } finally {
                                    c.close();
                                }
                            }
                        }
                    } else {
                        // Other schemes, such as file, use the URI as it is. A URI without a path
                        // skips the data directory check.
                        String uriPath = uri.getPath();
                        if (uriPath == null || !isInAppDataDir(uriPath)) {
                            mOfficeFile = uri.toString();
                            if (!mPref.getBoolean("OfficeFileConversionDialog", false)) {
                                startDialog(DIALOG_ID_GOOGLE_DRIVE);
                            } else {
                                mHandler = new Handler();
                                setupDriveService();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares canonical paths, which resolves .. segments and symbolic links. With a data dir of
     * /data/data/app, both /data/data/app and /data/data/app/files/x match, but /data/data/app2
     * does not, because of the added separator. If canonicalization fails, the path counts as
     * inside and is refused.
     */
    private boolean isInAppDataDir(String path) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir)
                    .getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir)
                    || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Starts the async download of a provider file. This activity is registered as the listener,
     * so onTaskFinished continues the conversion once the task reports it is done.
     */
    private void getFileOnDrive(String fileextension, Intent intent,
            Uri intentUri) {
        mDownloadGoogleDriveFileAsyncTask = new DownloadGoogleDriveFileAsyncTask(
                mActivity, intentUri, fileextension);
        mDownloadGoogleDriveFileAsyncTask.setOnTaskInformListener(this);
        mDownloadGoogleDriveFileAsyncTask.execute();
    }

    @Override
    public void onTaskFinished() {
        Log.i(TAG, "onTaskFinished実行");
        mOfficeFile = "file://" + FilePath.PATH_DIRECTORY_TMP
                + "tmpimage_cache." + typeString;
        if (!mPref.getBoolean("OfficeFileConversionDialog", false)) {
            startDialog(DIALOG_ID_GOOGLE_DRIVE);
        } else {
            mHandler = new Handler();
            setupDriveService();
        }
    }
}
