/*
 * Browses the directories of a remote FTP server and opens chosen files in a preview screen,
 * converting office documents to PDF through Google Drive first. Each navigation action (list tap,
 * back button, home, reload, back key, resume) sets mFilePath and starts an FTPConnectTask. That
 * task opens a fresh FTPClient in the background, changes into the directory and lists it; on
 * success it records the path in mListedPath and fills the list, and on failure it restores
 * mFilePath. A download thread later uses the connected client in mFtpClient to fetch a tapped
 * file by bare name, relative to that working directory. Office files pass through Play services
 * checks, account picking and authorization in onActivityResult before callDriveApi uploads,
 * exports and deletes the Drive copy.
 */
package com.velnofen.mobileprint.activity;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.velnofen.mobileprint.FTPFileArrayAdapter;
import com.velnofen.mobileprint.FilePath;
import com.velnofen.mobileprint.FileType;
import com.velnofen.mobileprint.PopupMenuWindow;
import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * The activity also acts as the touch listener for the mode spinner, which lets it replace the
 * spinner's dropdown with its own dialog.
 */
public class FTPFileExplorerActivity extends BaseActivity implements OnTouchListener {
    /**
     * Ids accepted by startDialog, each selecting one AlertDialog. Their values overlap the
     * request codes below, but the two sets are matched in separate switches.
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
     * Ids for the items this activity adds beside those inflated from main_menu, matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_ID2 = 3;
    private static final int MENU_ID3 = 4;
    private static final int MENU_ID4 = 5;
    /**
     * Request codes passed to startActivityForResult and dispatched in onActivityResult.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1;
    private static final int REQUEST_AUTHORIZATION = 2;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES_INSTALL = 3;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES_UPDATE = 4;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES_ENABLE = 5;
    private Spinner mSpinnerMode;
    private ListView mFileList;
    private Handler mHandler;
    private Handler mFileHandler;
    /**
     * Target directory for the next connection. It is set before each FTPConnectTask starts and
     * rolled back to mListedPath when that task fails. It is kept absolute: "/" for the root,
     * otherwise slash-separated with no trailing slash, e.g. "/docs/a".
     */
    private String mFilePath = "/";
    /**
     * The path of the listing currently shown.
     */
    private String mListedPath = "/";
    /**
     * MIME type and local path of the office file chosen for conversion; set on the UI thread
     * after the download and read by the callDriveApi worker thread.
     */
    private String mMimeType;
    private String mOfficeFile;
    /**
     * Listing written by FTPConnectTask.doInBackground on a worker thread and read by
     * setListAdapter, which runs from onPostExecute on the UI thread.
     */
    private FTPFile[] mFtpfiles;
    private TextView mPathTextView;
    private FTPFileArrayAdapter mFileListAdapter;
    /**
     * True for 2000 ms after a back press at the root; a second press inside that window finishes
     * the activity.
     */
    private boolean mFinishFlag = false;
    /**
     * Index checked in the explorer-mode dialog; reset to 1 each time the dialog opens and read by
     * its OK button.
     */
    private int mArrayItemNum = 1;
    private ArrayAdapter<CharSequence> mSpinnerAdapter;
    /**
     * Set on ACTION_DOWN on the spinner and cleared when the finger moves out or lifts; the mode
     * dialog opens only on an ACTION_UP that still finds it true.
     */
    private boolean mIsTouchEnabled;
    private PopupMenuWindow mPopupMenuWindow;
    private SharedPreferences mPref;
    /**
     * Built once by exitDialog and reused, so repeated connection failures show one dialog rather
     * than stacking copies.
     */
    private Dialog mNotConnectDialog;
    private Resources mResources;
    /**
     * Static, so the pressed and normal button images are shared by every instance of this
     * activity; each is loaded from mResources on first touch.
     */
    private static Drawable mNormalReloadDrawable;
    private static Drawable mNormalBackDrawable;
    private static Drawable mNormalHomeDrawable;
    private static Drawable mPushReloadDrawable;
    private static Drawable mPushBackDrawable;
    private static Drawable mPushHomeDrawable;
    /**
     * Created once and reused, so repeated taps on unsupported files show one toast again instead
     * of queuing many.
     */
    private Toast mNotSupportFileToast;
    /**
     * Built in onCreate, shown through officeDialog and dismissed by callDriveApi. Both are not
     * cancelable, so back presses cannot close them while the Drive calls run.
     */
    private ProgressDialog mDownloadDialog;
    private ProgressDialog mUploadDialog;
    /**
     * Drive state: the credential and service are rebuilt in onActivityResult once an account is
     * chosen. The transport is shut down at the end of each callDriveApi run and again in
     * onDestroy.
     */
    private GoogleAccountCredential mCredential;
    private ApacheHttpTransport mApacheHttpTransport;
    private Drive mDriveService;
    private int mAppVersionCode;
    private CheckBox mIsOfficeDialogCheckBox;
    /**
     * One client shared by the connect task, the download thread and the disconnect calls in
     * onPause, the settings dialog and the mode switch; each FTPConnectTask disconnects it and
     * replaces it with a new one.
     */
    private FTPClient mFtpClient;
    private Uri mFileUri;
    /**
     * Current connect task, or null. It is cleared by onPostExecute, by the progress dialog's
     * dismiss listener and by onPause.
     */
    private FTPConnectTask mTask;
    /**
     * Runs one connect-and-list cycle for a single path under a spinner dialog. A new instance is
     * needed for each path because an AsyncTask executes only once.
     */
    private class FTPConnectTask extends AsyncTask<Void, Void, Boolean> {
        
        private Activity mActivity;
        private final String mPath;
        private final String TAG = "FTPConnectTask";
        private ProgressDialog mProgressDialog;
        public FTPConnectTask(Activity activity, String ftpPath) {
            mActivity = activity;
            mPath = ftpPath;
        }
        
        @Override
        protected void onPreExecute() {
            // The dialog stays cancelable, so backing out of it fires both listeners: onCancel
            // shows a toast and onDismiss cancels the task.
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mActivity.getResources().getText(R.string.ftp_connected_message));
            mProgressDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog){
                    // Dismissal also comes from onPostExecute, which nulls mTask first so a
                    // finished task is not cancelled here.
                    if( mTask != null ){
                        mTask.cancel( true );
                        mTask = null;
                    }
                }
            });
            mProgressDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog){
                    Toast.makeText(FTPFileExplorerActivity.this, getResources().getText(R.string.ftp_cancel_connect), Toast.LENGTH_SHORT).show();
                }
            });
            mProgressDialog.show();
            // doInBackground reads mPref, so it is loaded here on the UI thread if it is not
            // already set.
            if(mPref == null)
                mPref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        }
        @Override
        protected Boolean doInBackground(Void ... params) {
            String sAppName = getResources().getString(R.string.app_name);
            // These are the values saved by createFTPHostSettingDialog.
            String sHost = mPref.getString("ftp_server", "");
            String sUser = mPref.getString("ftp_user", "");
            String sPass = mPref.getString("ftp_pass", " ");
            // The port stays 21 when the saved value is an empty string; a saved "2121" gives
            // 2121.
            int nPort = 21;
            if(!(mPref.getString("ftp_port", "21").equals("")))
                nPort = Integer.parseInt(mPref.getString("ftp_port", "21"));
            
            // Timeout in milliseconds, applied to the connect, the default socket timeout, the
            // open control socket and data connections.
            int nTimeout = 10000;
            String sRemotePath = mPath;
            // A checked anonymous box overrides the stored credentials with user "anonymous" and
            // an empty password.
            if(mPref.getString("anonymous", "").equals("checked")) {
                sUser = "anonymous";
                sPass = "";
            }
            try {
                // Each attempt closes the client left by the previous task before building a new
                // one.
                if(mFtpClient != null)
                    mFtpClient.disconnect();
                Log.d(sAppName, "Start!");
                mFtpClient = new FTPClient();
                mFtpClient.setDefaultTimeout(nTimeout);
                mFtpClient.setConnectTimeout(nTimeout);
                // Shift_JIS is used for commands and replies, so file names in listings are
                // decoded with that charset; it is set before connect so it covers the whole
                // session.
                mFtpClient.setControlEncoding("SJIS");
                mFtpClient.connect(sHost, nPort);
     
                // Each failing step below throws with the server's reply code, which the catch
                // blocks log. Every error ends in a false result.
                if (FTPReply.isPositiveCompletion(mFtpClient.getReplyCode())) {
                    mFtpClient.setSoTimeout(nTimeout);
     
                    if (mFtpClient.login(sUser, sPass)) {
     
                        // Binary mode keeps downloaded documents byte-exact; passive mode makes
                        // the client open the data connections.
                        mFtpClient.setFileType(FTP.BINARY_FILE_TYPE);
     
                        mFtpClient.enterLocalPassiveMode();
     
                        mFtpClient.setDataTimeout(nTimeout);
     
                        // Staying in this directory lets the download thread later call
                        // retrieveFile with a bare file name.
                        if (mFtpClient.changeWorkingDirectory(sRemotePath)) {
                            mFtpfiles = mFtpClient.listFiles();
                            String str[] = mFtpClient.listNames();
                            for(int i = 0; i < str.length; i++){
                                Log.i(TAG, str[i]);
                            }
                            Log.d(sAppName, "Complete!");
                            // A cancel that arrives during listing still lets the listing finish;
                            // the connection is then closed and failure is reported.
                            if(isCancelled()) {
                                mFtpClient.disconnect();
                                return false;
                            }
                            return true;
                        } else {
                            throw new Exception("Failed changeWorkingDirectory() " + sRemotePath + " ReplyCode=" + mFtpClient.getReplyCode());
                        }
                    } else {
                        throw new Exception("FTP認証エラー ReplyCode=" + mFtpClient.getReplyCode());
                    }
                } else {
                    throw new Exception("FTP接続エラー ReplyCode=" + mFtpClient.getReplyCode());
                }
            } catch (SocketException soc) {
                Log.e(sAppName, "Error!soc", soc);
            } catch (IOException io) {
                Log.e(sAppName, "Error!io", io);
            } catch (Exception ex) {
                Log.e(sAppName, "Error!ex", ex);
            }
            
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared before the dismiss below, so the dialog's dismiss listener finds no task to
            // cancel.
            if( mTask != null ){
                mTask = null;
            }
            if(this.isCancelled()){
                if(mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
            } else {
                if(mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                // On failure mFilePath returns to the directory still on screen, so back and
                // reload keep working from there; leaving "/docs" for "/docs/a" and failing resets
                // it to "/docs".
                if(!result) {
                    mFilePath = mListedPath;
                    exitDialog();
                } else {
                    // Only a successful listing moves mListedPath and the path label.
                    mListedPath = mPath;
                    mPathTextView.setText(mPath);
                    // setListAdapter reads mFtpfiles, which doInBackground has just filled.
                    setListAdapter(mFtpfiles, 0);
                }
            }
        }
        
        @Override
        protected void onCancelled() {
            Log.i(TAG, "onCancelled実行");
            super.onCancelled();
            if(mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.file_explorer); 
        mPref = getSharedPreferences("pref", MODE_PRIVATE);
        mResources = this.getResources();
        mFileList = (ListView)findViewById(R.id.send_file);
        mFileHandler = new Handler();
        OnFileNameClickListener sdCardFileClickListener = new OnFileNameClickListener();
        mFileList.setOnItemClickListener( sdCardFileClickListener );
        mPathTextView = (TextView)findViewById(R.id.path);
        
        mSpinnerMode = (Spinner)findViewById(R.id.select_mode);
        mSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.explorer_mode, android.R.layout.simple_spinner_item);
        mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerMode.setAdapter(mSpinnerAdapter);
        // Index 1 of explorer_mode is this FTP view; choosing index 0 in startDialog switches to
        // FileExplorerActivity.
        mSpinnerMode.setSelection(1);
        mSpinnerMode.setOnTouchListener(this);
        
        ImageButton back = (ImageButton)findViewById(R.id.back_folder);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Strips the last path component. "/docs/a" has its last slash at 5 and becomes
                // "/docs". "/docs" has it at 0 and becomes "/". At the root nothing happens.
                if(!"/".equals(mFilePath)) {
                    int point = mFilePath.lastIndexOf("/");
                    if(point == 0)
                        mFilePath = mFilePath.substring(0, 1);
                    else
                        mFilePath = mFilePath.substring(0, point);
                    connectFTP(mFilePath);
                }
            }
        });
        // Swaps in the pressed image on touch-down and restores the normal one on touch-up.
        // Returning false lets the click listener still fire.
        back.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageButton backBtn = (ImageButton)v;
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(mPushBackDrawable == null)
                        mPushBackDrawable = mResources.getDrawable(R.drawable.leftarrow32);
                    backBtn.setBackgroundColor(Color.argb(255, 255, 255, 255));
                    backBtn.setImageDrawable(mPushBackDrawable);
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(mNormalBackDrawable == null)
                        mNormalBackDrawable = mResources.getDrawable(R.drawable.leftarrow);
                    backBtn.setBackgroundColor(Color.argb(255, 0, 0, 0));
                    backBtn.setImageDrawable(mNormalBackDrawable);
                }
                return false;
            }
        });
        ImageButton reloadBtn = (ImageButton)findViewById(R.id.button_explorer_reload);
        reloadBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload reconnects to mFilePath and lists it again.
                connectFTP(mFilePath);
            }
        });
        reloadBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageButton reloadBtn = (ImageButton)v;
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(mPushReloadDrawable == null)
                        mPushReloadDrawable = mResources.getDrawable(R.drawable.reload32);
                    reloadBtn.setBackgroundColor(Color.argb(255, 255, 255, 255));
                    reloadBtn.setImageDrawable(mPushReloadDrawable);
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(mNormalReloadDrawable == null)
                        mNormalReloadDrawable = mResources.getDrawable(R.drawable.reload);
                    reloadBtn.setBackgroundColor(Color.argb(255, 0, 0, 0));
                    reloadBtn.setImageDrawable(mNormalReloadDrawable);
                }
                return false;
            }
        });
        
        ImageButton hvBtn = (ImageButton)findViewById(R.id.button_explorer_home);
        hvBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home resets the target straight to the root before connecting.
                mFilePath = "/";
                connectFTP(mFilePath);
            }
        });
        hvBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageButton hvBtn = (ImageButton)v;
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(mPushHomeDrawable == null)
                        mPushHomeDrawable = mResources.getDrawable(R.drawable.home32);
                    hvBtn.setBackgroundColor(Color.argb(255, 255, 255, 255));
                    hvBtn.setImageDrawable(mPushHomeDrawable);
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(mNormalHomeDrawable == null)
                        mNormalHomeDrawable = mResources.getDrawable(R.drawable.home);
                    hvBtn.setBackgroundColor(Color.argb(255, 0, 0, 0));
                    hvBtn.setImageDrawable(mNormalHomeDrawable);
                }
                return false;
            }
        });
        mFilePath =  "/";
        // The Drive progress dialogs are created once here and reused by officeDialog and
        // callDriveApi for every conversion.
        mUploadDialog = new ProgressDialog(this);
        mUploadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mUploadDialog.setMessage(getString(R.string.dialog_fileExplorer_office_file_Upload));
        mUploadDialog.setCancelable(false);
        mDownloadDialog = new ProgressDialog(this);
        mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDownloadDialog.setMessage(getString(R.string.dialog_fileExplorer_office_file_download));
        mDownloadDialog.setCancelable(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if("/".equals(mFilePath)) {
                if(mFinishFlag) {
                    finish();
                }else {
                    Toast.makeText(this, getResources().getText(R.string.toast_exit_again),  Toast.LENGTH_SHORT).show();
                    mFinishFlag = true;
                    // A Handler on the UI thread clears the flag once the window expires.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() 
                    {
                        public void run()
                        {
                            mFinishFlag = false;
                        }
                     }, 2000);
                }
            }else {
                int point = mFilePath.lastIndexOf("/");
                if(point == 0) {
                    mFilePath = mFilePath.substring(0, 1);
                }
                else {
                    mFilePath = mFilePath.substring(0, point);
                }
                connectFTP(mFilePath);
            }
        }else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }
    
    /**
     * Starts one background connect and listing of path; the result arrives through onPostExecute.
     */
    private void connectFTP(String path) {
        mTask = new FTPConnectTask(this, path);
        if (mTask != null){
            mTask.execute();
        }
    }
    
    /**
     * Drops entries whose names begin with a dot, so hidden files, "." and ".." never appear;
     * ".profile" and "a.pdf" leave only "a.pdf". The rest keep their order.
     */
    private FTPFile[] systemFileExclusion(FTPFile[] ff) {
        ArrayList<FTPFile> showList = new ArrayList<FTPFile>();
        for(FTPFile file : ff) {
            if(!file.getName().startsWith(".")) {
                showList.add(file);
            }
        }
        return showList.toArray(new FTPFile[showList.size()]);
    }
    
    /**
     * Accepts only a name that File treats as a single final component. "a.pdf" passes.
     * "dir/a.pdf" fails because getName returns "a.pdf". Null, "", "." and ".." fail. The download
     * thread appends the accepted name to the temporary directory path.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && name.length() > 0
                && !".".equals(name) && !"..".equals(name)
                && name.equals(new File(name).getName());
    }
    
    /**
     * Builds a new adapter from mFtpfiles with dot-names removed and posts setAdapter through
     * mFileHandler onto the UI thread.
     */
    private void setListAdapter(FTPFile[] f, int pos) {
        
        int nTotal = mFtpfiles.length;
        String[] strarray = new String[nTotal];
        for (int i = 0; i < nTotal; i++) {
            strarray[i] = mFtpfiles[i].getName();
        }
        
        mFileListAdapter = new FTPFileArrayAdapter(this, R.layout.item_folder, 
                systemFileExclusion(mFtpfiles));
        
        mFileHandler.post(new Runnable() {
            @Override
            public void run() {
                mFileList.setAdapter(mFileListAdapter);
            }
        });
    }
    
    /**
     * Shows the not-connected alert; its Close button only dismisses it.
     */
    private void exitDialog() {
        if(mNotConnectDialog == null) {
            AlertDialog.Builder diag = new AlertDialog.Builder(this); 
            diag.setTitle(getText(R.string.ftp_connect));
            diag.setMessage((getResources().getText(R.string.ftp_not_connect)));
            diag.setPositiveButton(getText(R.string.dialog_Close), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {}
            });
            mNotConnectDialog = diag.create();
        }
        if(!mNotConnectDialog.isShowing())
            mNotConnectDialog.show();
    }
    
    /**
     * Loads the stored values into the form, toggles the user and password fields with the
     * anonymous box, and on OK saves all five keys. In normal mode, OK relaunches this activity
     * and finishes the current one, so the next onResume connects with the new settings. In
     * host-setting mode, any dismissal closes the connection, returns RESULT_OK and finishes.
     */
    private static void createFTPHostSettingDialog(final FTPFileExplorerActivity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View inputView = inflater.inflate(R.layout.dialog_ftp_setting, null);
        SharedPreferences pref = activity.getSharedPreferences("pref", MODE_PRIVATE);
        final EditText editServer = (EditText)inputView.findViewById(R.id.dialog_edit_HOST);
        final EditText editPort = (EditText)inputView.findViewById(R.id.dialog_edit_PORT);
        final EditText editUser = (EditText)inputView.findViewById(R.id.dialog_edit_USER);
        final EditText editPass = (EditText)inputView.findViewById(R.id.dialog_edit_PASS);
        final CheckBox annoy = (CheckBox)inputView.findViewById(R.id.dialog_check_anonymous);
        editServer.setText(pref.getString("ftp_server", ""));
        editPort.setText(pref.getString("ftp_port", "21"));
        editUser.setText(pref.getString("ftp_user", ""));
        editPass.setText(pref.getString("ftp_pass", ""));
        // The "anonymous" key holds "checked" or "nocheck". When checked, the user and password
        // fields are disabled but keep their stored text, which OK writes back unchanged.
        if(pref.getString("anonymous", "").equals("checked")) { 
            annoy.setChecked(true);
            editUser.setEnabled(false);
            editPass.setEnabled(false);
            editUser.setFocusable(false);
            editPass.setFocusable(false);
        } else {
            annoy.setChecked(false);
            editUser.setEnabled(true);
            editPass.setEnabled(true);
            editUser.setFocusableInTouchMode(true);
            editPass.setFocusableInTouchMode(true);
            editUser.setFocusable(true);
            editPass.setFocusable(true);
        }
        annoy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(annoy.isChecked()) {
                    editUser.setEnabled(false);
                    editPass.setEnabled(false);
                    editUser.setFocusable(false);
                    editPass.setFocusable(false);
                } else {
                    editUser.setEnabled(true);
                    editPass.setEnabled(true);
                    editUser.setFocusableInTouchMode(true);
                    editPass.setFocusableInTouchMode(true);
                    editUser.setFocusable(true);
                    editPass.setFocusable(true);
                }
            }
        });
        final SharedPreferences pref2 = pref;
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setTitle(activity.getResources().getText(R.string.dialog_ftp_regist));
        ad.setView(inputView);
        ad.setPositiveButton(activity.getResources().getText(R.string.dialog_OK), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {
                Editor e = pref2.edit();
                e.putString("ftp_server",editServer.getText().toString());
                e.putString("ftp_port",editPort.getText().toString());
                e.putString("ftp_user",editUser.getText().toString());
                e.putString("ftp_pass",editPass.getText().toString());
                if(annoy.isChecked())
                    e.putString("anonymous","checked");
                else
                    e.putString("anonymous","nocheck");
                // commit writes synchronously, so the relaunched activity reads the new values.
                e.commit();
                // In host-setting mode the dismiss listener below finishes instead.
                if(!activity.isCreatedForHostSetting()) {
                    Intent i = new Intent(activity.getApplicationContext(), FTPFileExplorerActivity.class);
                    activity.startActivity(i);
                    activity.finish();
                }
            }
        });
        ad.setNegativeButton(activity.getResources().getText(R.string.dialog_Cancel), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        Dialog dialog = ad.create();
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog){
                // Fires after OK, after Cancel and after any other dismissal.
                if(activity.isCreatedForHostSetting()) {
                    if(activity.mFtpClient != null)
                        try {
                            activity.mFtpClient.disconnect();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }
        });
        dialog.show();
    }
    
    /**
     * True only when the launching intent carries extras with a true "ftp_edited" boolean. In that
     * case the activity only edits the settings and reports back.
     */
    public boolean isCreatedForHostSetting(){
        boolean ret = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                boolean edited = intent.getBooleanExtra("ftp_edited", false);
                if(edited){
                    ret = true;
                }
            }
        }
        return ret;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // In host-setting mode only the dialog is shown and no connection is made. Otherwise it
        // reconnects to mFilePath on every resume, since onPause disconnects.
        if(isCreatedForHostSetting()) {
            createFTPHostSettingDialog(this);
        }
        else if(mFtpClient != null)
            connectFTP(mFilePath);
        else if(mFtpClient == null){
            connectFTP(mFilePath);
        }
    }
    

    @Override
    protected void onPause() {
        super.onPause();
        if(mTask != null){
            mTask.cancel(true);
            Toast.makeText(this, getResources().getText(R.string.ftp_cancel_connect), Toast.LENGTH_SHORT).show();
            mTask = null;
        }
        if(mFtpClient != null)
            try {
                mFtpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }
    
    /**
     * Handles taps on listing rows. Types 0 to 23 from FileType.checkFileType are downloaded; any
     * other entry is entered if it is a directory and rejected otherwise.
     */
    private class OnFileNameClickListener implements OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> item, View v, int pos, long arg3)
        {
            // The adapter's items are FTPFile objects, so the tapped row casts straight back.
            final FTPFile f = (FTPFile)item.getItemAtPosition(pos);
            final int fileType = FileType.checkFileType(f.getName());
            // types 0-23 are downloaded and previewed; 12-23 are office documents
            switch(fileType) {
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
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    {
                    // Names that are not a single plain component are refused before any local
                    // file is created.
                    if(!isPlainFileName(f.getName())) {
                        if(mNotSupportFileToast == null)
                            mNotSupportFileToast = Toast.makeText(FTPFileExplorerActivity.this, getText(R.string.explorer_not_support_file), Toast.LENGTH_SHORT);
                        mNotSupportFileToast.show();
                        return;
                    }
                    // The download runs on its own thread because Android forbids network I/O on
                    // the main thread. It uses mFtpClient, whose working directory is the listed
                    // one, so the bare name resolves there.
                    new Thread(new Runnable() {
                        public void run() {
                    FileOutputStream fos = null;
                    boolean stored = false;
                    Log.i("選択したファイルのパス", mFilePath + "/" + f.getName());
                    try {                       
                        // Overwrites any earlier download of the same name in the temporary
                        // directory.
                        fos = new FileOutputStream(FilePath.PATH_DIRECTORY_TMP + f.getName());                        
                        stored = mFtpClient.retrieveFile(f.getName(), fos);
                    }catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if(fos != null)
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                    }
                    // An exception or a false reply from retrieveFile leaves stored false, which
                    // shows the communication error toast and stops.
                    if(!stored) {
                        showToast(getString(R.string.dialog_fileExplorer_office_file_communication_error));
                        return;
                    }
                    // The remaining steps touch fields read by dialogs, show dialogs and start
                    // activities, so they are moved back to the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                    mOfficeFile = FilePath.PATH_DIRECTORY_TMP + f.getName();
                    // MIME type sent to Drive on upload. Each pair of types shares one format; 16
                    // and 17 both map to the spreadsheetml type.
                    switch(fileType) {
                        case 12:
                        case 13:
                            mMimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation"; break;
                        case 14:
                        case 15:
                            mMimeType = "application/vnd.ms-powerpoint"; break;
                        case 16:
                        case 17:
                            mMimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; break;
                        case 18:
                        case 19:
                            mMimeType = "application/vnd.ms-excel"; break;
                        case 20:
                        case 21:
                            mMimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"; break;
                        case 22:
                        case 23:
                            mMimeType = "application/msword"; break;
                            
                    }
                    // A stored true means the box in the Drive dialog was checked earlier, so
                    // conversion starts without asking again.
                    boolean flg = mPref.getBoolean("OfficeFileConversionDialog", false);
                    switch(fileType) {
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                            if(!flg) {
                                startDialog(DIALOG_ID_GOOGLE_DRIVE);
                            } else {
                                // The handler is created here on the UI thread because
                                // callDriveApi's worker thread posts the authorization intent to
                                // it.
                                mHandler = new Handler();
                                setupDriveService();
                            }
                            break;
                        default:
                        {
                            // Types 0 to 11 go straight to PreviewActivity with the downloaded
                            // path.
                            Intent i = new Intent(getApplicationContext(), PreviewActivity.class);
                            i.putExtra("path", FilePath.PATH_DIRECTORY_TMP + f.getName());
                            startActivity(i);
                            break;
                            }
                    }
                        }
                    });
                        }
                    }).start();
                    return;
                }
                default:
                    // Builds the child path without doubling the root slash: at "/", tapping
                    // "docs" gives "/docs"; at "/docs", tapping "a" gives "/docs/a".
                    if(f.isDirectory()) {
                        if("/".equals(mFilePath))
                            mFilePath = mFilePath + f.getName();
                        else
                            mFilePath = mFilePath + "/" + f.getName();
                        Log.i("選択したファイルのパス", mFilePath);
                        connectFTP(mFilePath);
                    } else {
                        // A plain file of an unsupported type is not downloaded. Its would-be full
                        // path is shown in the label, and the next successful listing overwrites
                        // it.
                        if(mNotSupportFileToast == null)
                            mNotSupportFileToast = Toast.makeText(FTPFileExplorerActivity.this, getText(R.string.explorer_not_support_file), Toast.LENGTH_SHORT);
                        mNotSupportFileToast.show();
                        if("/".equals(mFilePath))
                            mPathTextView.setText(mFilePath + f.getName());
                        else
                            mPathTextView.setText(mFilePath + "/" + f.getName());
                        Log.i("選択したファイルのパス",mFilePath + "/" + f.getName());
                    }
            }
        }
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean ret = false;
        
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN :
            mIsTouchEnabled = true;
            v.setPressed(true);
            break;
            
        case MotionEvent.ACTION_UP :
            if (mIsTouchEnabled) {
                startTouchEvent(v);
            }
            mIsTouchEnabled = false;
            v.setPressed(false);
            return true;
        
        case MotionEvent.ACTION_MOVE:
            float movePointX = event.getX();
            float movePointY = event.getY();
            
            int[] anchorPos = new int[2];
            v.getLocationOnScreen(anchorPos);

            int viewLeft    = anchorPos[0];
            int viewTop     = anchorPos[1];
            float mDense = FTPFileExplorerActivity.this.getResources().getDisplayMetrics().density;
            // Extra slack below the view: 30 divided by the screen density, plus 0.5 and
            // truncated. Density 2.0 gives 15.5, which becomes 15 pixels; density 1.0 gives 30.
            int mActionBar = (int)((float)30 / mDense + (float)0.5);
            // The screen offsets cancel on both sides, so this reduces to 0 < x < width and 0 < y
            // < height + mActionBar in view coordinates.
            ret = (viewLeft < viewLeft + movePointX && 
                    viewLeft + movePointX < viewLeft + v.getWidth() && 
                    viewTop  < viewTop + movePointY  && 
                    viewTop  + movePointY < viewTop  + v.getHeight() + mActionBar);
            // release the pressed state once the finger leaves the view
            if (!ret) {
                mIsTouchEnabled = false;
                v.setPressed(false);
            }
            break;
        }
        return( false );
    }
    
    /**
     * Only the mode spinner opens a dialog here.
     */
    private void startTouchEvent(View v) {
        if (v.equals(mSpinnerMode)) {
            this.startDialog(DIALOG_ID_EXPLORER_MODE);
        }
    }
    /**
     * Builds and shows the dialog for id; unknown ids do nothing. Several of these dialogs launch
     * activities whose request codes onActivityResult follows up.
     */
    private void startDialog(int id) {
        switch (id) {
        case DIALOG_ID_EXPLORER_MODE:
            final String[] modeItems = getResources().getStringArray(R.array.explorer_mode);
            // Resetting to 1 preselects this FTP mode, so pressing OK without changing the choice
            // stays here.
            mArrayItemNum = 1;
            AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setTitle(getText(R.string.explorer_spinner_mode))
            .setSingleChoiceItems(modeItems, mArrayItemNum, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mArrayItemNum = which;
                }
            }).setNegativeButton(getResources().getText(R.string.dialog_Cancel), null)
            .setPositiveButton(getResources().getText(R.string.dialog_OK), new DialogInterface.OnClickListener() 
            {   
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String s = modeItems[mArrayItemNum];
                    // Choosing index 0 closes the FTP connection and switches to
                    // FileExplorerActivity; any other choice leaves the screen as it is.
                    if(mArrayItemNum == 0) {
                        if(mFtpClient != null)
                            try {
                                mFtpClient.disconnect();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        Intent i = new Intent(getApplicationContext(), FileExplorerActivity.class);
                        startActivity(i);
                        finish();
                    }
                }
            }).create();
            alertDialog.show();
            break;
        case DIALOG_ID_GOOGLE_DRIVE:
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
                    getText(R.string.dialog_fileExplorer_office_file_title));
            // The dialog body is built in code: the message text, then a row with a checkbox and
            // its label.
            LinearLayout rootLayout = new LinearLayout(this);
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            TextView msgTextView = new TextView(this, null, android.R.attr.textAppearanceMedium);
            msgTextView.setText(getText(R.string.dialog_fileExplorer_office_file_message));
            msgTextView.setPadding(15, 0, 15, 0);
            rootLayout.addView(msgTextView);
            LinearLayout layout = new LinearLayout(this);
            mIsOfficeDialogCheckBox = new CheckBox(this);
            TextView AboutLicense = new TextView(this);
            AboutLicense.setText(getText(R.string.dialog_preview1_about_pdf_check_message));
            layout.addView(mIsOfficeDialogCheckBox);
            layout.addView(AboutLicense);
            rootLayout.addView(layout);
            builder.setView(rootLayout);
            builder.setNegativeButton(getResources().getText(R.string.dialog_Cancel),null
            ).setPositiveButton(getResources().getText(R.string.dialog_OK),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        // The checkbox state is saved first, so a checked box makes later office
                        // files skip this dialog.
                        mPref.edit().putBoolean("OfficeFileConversionDialog",
                                mIsOfficeDialogCheckBox.isChecked()).commit();
                        mHandler = new Handler();
                        setupDriveService();
                    }
                }).create();
            builder.show();
            break;
        case DIALOG_ID_GOOGLE_PLAY_SERVICES_INSTALL:
            AlertDialog alertDialog3 = new AlertDialog.Builder(this)
            .setTitle(getText(R.string.dialog_fileExplorer_google_play_services_install_title))
            .setMessage(getText(R.string.dialog_fileExplorer_google_play_services_install_message))
            .setPositiveButton(getResources().getText(R.string.dialog_OK), new DialogInterface.OnClickListener() 
            {   
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The Play Store's version code must reach 80280020 before the market link
                    // opens; a lower value shows the install-cancel dialog instead.
                    mAppVersionCode = Utility.getVersionCode(FTPFileExplorerActivity.this, "com.android.vending");
                    if(mAppVersionCode >= 80280020) {
                        Uri uri = Uri.parse("market://details?id=com.google.android.gms");
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        FTPFileExplorerActivity.this.startActivityForResult(i, REQUEST_GOOGLE_PLAY_SERVICES_INSTALL);
                    } else {
                       startDialog(DIALOG_ID_GOOGLE_PLAY_SERVICES_INSTALL_CANCEL);
                    }
                }
            }).create();
            alertDialog3.show();
            break;
        case DIALOG_ID_GOOGLE_PLAY_SERVICES_UPDATE:
            AlertDialog alertDialog5 = new AlertDialog.Builder(this)
            .setTitle(getText(R.string.dialog_fileExplorer_google_play_services_update_title))
            .setMessage(getText(R.string.dialog_fileExplorer_google_play_services_update_message))
            .setPositiveButton(getResources().getText(R.string.dialog_OK), new DialogInterface.OnClickListener() 
            {   
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mAppVersionCode = Utility.getVersionCode(FTPFileExplorerActivity.this, "com.android.vending");
                    if(mAppVersionCode >= 80280020) {
                        Uri uri = Uri.parse("market://details?id=com.google.android.gms");
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        // Unlike the install path, the update intent is pinned to the Play Store's
                        // LaunchUrlHandlerActivity component.
                        ComponentName cn = ComponentName.unflattenFromString("com.android.vending" + "/" + "com.google.android.finsky.activities.LaunchUrlHandlerActivity");
                        i.setComponent(cn);
                        FTPFileExplorerActivity.this.startActivityForResult(i, REQUEST_GOOGLE_PLAY_SERVICES_UPDATE);
                    } else {
                       startDialog(DIALOG_ID_GOOGLE_PLAY_SERVICES_UPDATE_CANCEL);
                    }
                }
            }).create();
            alertDialog5.show();
            break;
        case DIALOG_ID_GOOGLE_PLAY_SERVICES_INSTALL_CANCEL:
            AlertDialog alertDialog4 = new AlertDialog.Builder(this)
            .setTitle(getText(R.string.dialog_fileExplorer_google_play_services_install_cancel_title))
            .setMessage(getText(R.string.dialog_fileExplorer_google_play_services_cancel_message))
            .setPositiveButton(getResources().getText(R.string.dialog_OK), 
                    new DialogInterface.OnClickListener() {   
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            }).create();
            alertDialog4.show();
            break;
        case DIALOG_ID_GOOGLE_PLAY_SERVICES_UPDATE_CANCEL:
            AlertDialog alertDialog6 = new AlertDialog.Builder(this)
            .setTitle(getText(R.string.dialog_fileExplorer_google_play_services_update_cancel_title))
            .setMessage(getText(R.string.dialog_fileExplorer_google_play_services_cancel_message))
            .setPositiveButton(getResources().getText(R.string.dialog_OK), 
                    new DialogInterface.OnClickListener() {   
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            }).create();
            alertDialog6.show();
            break;
        case DIALOG_ID_GOOGLE_PLAY_SERVICES_ENABLE:
            AlertDialog alertDialog7 = new AlertDialog.Builder(this)
            .setTitle(getText(R.string.dialog_fileExplorer_google_play_services_enable_title))
            .setMessage(getText(R.string.dialog_fileExplorer_google_play_services_enable_message))
            .setPositiveButton(getResources().getText(R.string.dialog_OK), 
                    new DialogInterface.OnClickListener() {   
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the installed-app details screen for Google Play services through an
                    // explicit settings component; the result returns as
                    // REQUEST_GOOGLE_PLAY_SERVICES_ENABLE.
                    Uri uri = Uri.fromParts("package","com.google.android.gms", null);
                    Intent intent = new Intent();
                    intent.setData(uri);
                    ComponentName cn = ComponentName.unflattenFromString("com.android.settings/.applications.InstalledAppDetails");
                    intent.setComponent(cn);
                    FTPFileExplorerActivity.this.startActivityForResult(intent, REQUEST_GOOGLE_PLAY_SERVICES_ENABLE);
                }
            }).create();
            alertDialog7.show();
            break;
        case DIALOG_ID_CONNECTED_ERROR:
            AlertDialog alertDialog8 = new AlertDialog.Builder(this)
            .setTitle(getText(R.string.dialog_connected_error_title))
            .setMessage(getText(R.string.dialog_connected_error_message))
            .setPositiveButton(getResources().getText(R.string.dialog_OK), 
                    new DialogInterface.OnClickListener() {   
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            }).create();
            alertDialog8.show();
            break;
        default:
            break;
        }
    }
    
    @SuppressLint("NewApi")
    private void setupDriveService() {
        boolean result = Utility.getConnectedState(this);
        if(result) {
            // The credential asks for the full DRIVE scope; the account is chosen later in
            // onActivityResult.
            mCredential = GoogleAccountCredential.usingOAuth2(this,
                    Arrays.asList(DriveScopes.DRIVE));
            mAppVersionCode = Utility.getVersionCode(this, "com.google.android.gms");
            if(mAppVersionCode > 0) {
                if(mAppVersionCode >= 6111000) {
                    startActivityForResult(mCredential.newChooseAccountIntent(),
                            REQUEST_ACCOUNT_PICKER);
                } else {
                    int enable = getPackageManager().getApplicationEnabledSetting("com.google.android.gms");
                    if(enable == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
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
     * Needs mDriveService, mOfficeFile and mMimeType to be set. On a worker thread it uploads with
     * conversion, downloads the PDF export into the temporary directory, deletes the Drive copy
     * and opens PreviewActivity. Every path ends in the finally block, which closes both progress
     * dialogs and shuts down the transport, so a new service must be built before the next call.
     */
    private void callDriveApi() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // officeDialog only posts the show to the UI thread, so the dialog may appear
                    // after this thread has moved on.
                    officeDialog(1);
                    mFileUri = Uri.fromFile(new File(mOfficeFile));
                    File fileContent = new File(mFileUri.getPath());
                    FileContent mediaContent = new FileContent(mMimeType, fileContent);
                    
                    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                    body.setTitle(fileContent.getName());
                    body.setMimeType(mMimeType);
    
                    Drive.Files f = mDriveService.files();
                    // setConvert(true) has Drive store the upload in its own document format,
                    // which is what provides the PDF export link read below.
                    Drive.Files.Insert i = f.insert(body, mediaContent).setConvert(true);
                    com.google.api.services.drive.model.File file = i.execute();
                    
                    // The upload dialog is closed here only when the insert returned a file; the
                    // finally block covers every other path.
                    if (file != null && mUploadDialog.isShowing())
                        mUploadDialog.dismiss();
                    
                    officeDialog(2);
                    
                    // The export URL is looked up in the converted file's exportLinks map by MIME
                    // type. The request goes through the service's request factory, so it carries
                    // the credential.
                    HttpResponse resp = mDriveService.getRequestFactory()
                            .buildGetRequest(new GenericUrl(file.getExportLinks().get("application/pdf")))
                            .execute();
                    InputStream iStream = resp.getContent();
                    
                    // Named after the title set above plus ".pdf", so "report.docx" becomes
                    // "report.docx.pdf" in the temporary directory.
                    File dlfile = new File(FilePath.PATH_DIRECTORY_TMP,file.getTitle() + ".pdf");
                    try {
                        storeFile(dlfile, iStream);
                        iStream.close();
                    } finally {
                        // The converted copy on Drive is removed even when the local copy failed.
                        delete(file.getId());
                    }
                    
                    if (mDownloadDialog.isShowing())
                        mDownloadDialog.dismiss();
                    Intent intent = new Intent(getApplicationContext(), PreviewActivity.class);
                    intent.putExtra("path", dlfile.getAbsolutePath());
                    startActivity(intent);
                } catch (final UserRecoverableAuthIOException e) {
                    final Intent authIntent = e.getIntent();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(authIntent, REQUEST_AUTHORIZATION);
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
                } catch (IllegalStateException e){
                    e.printStackTrace();
                    showToast(getString(R.string.dialog_fileExplorer_office_file_communication_error));
                } finally {
                    // Posted after officeDialog's show, so a dialog shown late is still closed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mUploadDialog.isShowing()) {
                                mUploadDialog.dismiss();
                            }
                            if(mDownloadDialog.isShowing()) {
                                mDownloadDialog.dismiss();
                            }
                        }
                    });
                    // Also runs after the early returns above, so even the authorization path
                    // leaves the transport shut down.
                    if(mApacheHttpTransport != null)
                        mApacheHttpTransport.shutdown();
                } 
            }
        });
        t.start();
    }
    
    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_ACCOUNT_PICKER:
                if (resultCode == RESULT_OK && data != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        if(mCredential == null) {
                            mCredential = GoogleAccountCredential.usingOAuth2(this,
                                    Arrays.asList(DriveScopes.DRIVE));
                        }
                        mCredential.setSelectedAccountName(accountName);
                        // The previous transport is shut down before getDriveService replaces the
                        // field.
                        if(mApacheHttpTransport != null)
                            mApacheHttpTransport.shutdown();
                        mDriveService = getDriveService(mCredential);
                        callDriveApi();
                    }
                }
            break;
        case REQUEST_AUTHORIZATION:
            if (resultCode == RESULT_OK && data != null) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    if(mCredential == null) {
                        mCredential = GoogleAccountCredential.usingOAuth2(this,
                                Arrays.asList(DriveScopes.DRIVE));
                    }
                    mCredential.setSelectedAccountName(accountName);
                    if(mApacheHttpTransport != null)
                        mApacheHttpTransport.shutdown();
                    mDriveService = getDriveService(mCredential);
                    callDriveApi();
                }
            }
            break;
        case REQUEST_GOOGLE_PLAY_SERVICES_INSTALL:
        case REQUEST_GOOGLE_PLAY_SERVICES_UPDATE:
            mAppVersionCode = Utility.getVersionCode(this, "com.google.android.gms");
            if(mAppVersionCode >= 6111000) {
                if(mCredential == null) {
                    mCredential = GoogleAccountCredential.usingOAuth2(this,
                            Arrays.asList(DriveScopes.DRIVE));
                }
                startActivityForResult(mCredential.newChooseAccountIntent(),
                        REQUEST_ACCOUNT_PICKER);
            }
            break;
        case REQUEST_GOOGLE_PLAY_SERVICES_ENABLE:
            startDialog(DIALOG_ID_GOOGLE_PLAY_SERVICES_UPDATE);
            break;
        }
    }
    
    /**
     * Copies in 1024-byte chunks until read returns -1. The output is closed even on a write
     * error. Errors are logged and rethrown as IllegalStateException. The caller closes the input
     * after a successful copy.
     */
    private void storeFile(java.io.File file, InputStream input) {
        java.io.OutputStream output = null;
        try {
            output = new java.io.FileOutputStream(file);
            try {

            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            output.flush();

            } finally {
                output.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }
    /**
     * Does nothing without a service. A failed delete is only logged, so callDriveApi still goes
     * on to the preview.
     */
    private void delete(String id) {
        if(mDriveService != null) {
            final Drive.Files files = mDriveService.files();
            final String fileid = id;
            try {
                Drive.Files.Delete del = files.delete(fileid);
                del.execute();
            } catch (IOException e) {
                e.printStackTrace();
            } 
        }
    }
    /**
     * Each call creates a new transport and stores it in mApacheHttpTransport, so the shutdown
     * calls elsewhere reach the one in use.
     */
    private Drive getDriveService(GoogleAccountCredential mCredential) {
        mApacheHttpTransport = new ApacheHttpTransport();
        return new Drive.Builder(mApacheHttpTransport, new GsonFactory(), mCredential)
                .setApplicationName("Mobile Print").build();
    }
    /**
     * Callable from worker threads because the toast is posted to the UI thread; it uses the
     * application context.
     */
    public void showToast(final String toast)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * id 1 shows the upload dialog and any other value shows the download dialog. The show is
     * posted to the UI thread, so worker threads can call this.
     */
    public void officeDialog(final int id) {
        runOnUiThread(new Runnable() { 
            @Override
            public void run() {

                if(id == 1){
                    mUploadDialog.show();
                } else {
                    mDownloadDialog.show();
                }
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mApacheHttpTransport != null)
            mApacheHttpTransport.shutdown();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu );
        
        menu.add( Menu.NONE, MENU_ID2, Menu.NONE, getResources().getString( R.string.menu_ftp ) );
        menu.add( Menu.NONE, MENU_ID3, Menu.NONE, getResources().getString( R.string.exit ) );
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
        case MENU_ID2:
            // In normal mode, OK in this dialog restarts the activity with the new settings.
            createFTPHostSettingDialog(this);
            break;
        case MENU_ID3:
            finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }
}
