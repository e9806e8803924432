/*
 * Home screen of the print app: it takes a document from the gallery or file picker, the camera, a
 * VIEW or SEND launch intent, or an NFC tag, and hands it to PreviewActivity. Picked content is
 * first copied into a cache file by FileCopyTask, then sorted by file type: printable files go
 * straight to preview, and office files go through a Drive account chooser and a DocumentUploader
 * conversion to PDF first. Camera shots land in a temp file whose Uri is kept in imageUri across
 * recreation, are turned upright from their EXIF orientation, and are copied to the camera image
 * path. Input stays blocked from onCreate until focus shows the license is agreed. A single
 * currentDialog/dialogId pair tracks the restore dialogs and is reopened after recreation.
 */
package com.velnofen.mobileprint.activity;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.browser.MyWebView;
import com.velnofen.mobileprint.help.HelpTopActivity;
import com.velnofen.mobileprint.scanner.MobileScanActivity;

import app.print.AppPaths;
import app.print.FileTypes;
import app.print.PageLayout;
import app.print.PjlWriter;

import app.printui.ProgressDialogFragment;

import app.print2.CursorReader;
import app.print2.DocumentType;
import app.print2.DocumentUploader;
import app.print2.FileCopyTask;
import app.print2.NdefMessageBuilder;
import app.print2.Printer2;
import app.print2.PrivacyPolicy;
import app.print2.UserAuth;

import app.network.ConnectivityManagerAdapter;

import settings.ConfigStore;
import settings.VPhoneConfigStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class MainActivity extends BaseNfcActivity {

    private static final String TAG = "MainActivity";

    /**
     * Launch actions that mean "open this document". openPreview also checks them, to decide
     * whether this instance should finish before the preview starts.
     */
    public static final HashSet<String> VIEW_SEND_ACTIONS =
            new HashSet<>(Arrays.asList(Intent.ACTION_VIEW, Intent.ACTION_SEND));
    /**
     * Launch actions routed to handleNfcIntent, which still requires the license to be agreed.
     */
    public static final HashSet<String> NFC_ACTIONS =
            new HashSet<>(Arrays.asList(NfcAdapter.ACTION_NDEF_DISCOVERED));

    /**
     * The one AlertDialog this class tracks. showDialogById dismisses it before making a new one,
     * and canHandleTag refuses NFC tags while it is showing.
     */
    private Dialog currentDialog;
    /**
     * Id last passed to showDialogById (0 license, 1 restore defaults, 2 reset done) or -1 for
     * none. onSaveInstanceState writes it only while currentDialog is still showing.
     */
    private int dialogId = -1;
    /**
     * While true, dispatchKeyEvent and dispatchTouchEvent swallow every event. It is set in
     * onCreate and cleared only in onWindowFocusChanged once the license is agreed.
     */
    private boolean blockInput = false;

    /**
     * Office document awaiting conversion, set with officeFileSourceName in onOfficeFileSelected.
     * onAuthorizationResult and the upload environment read it, so it must be set before the
     * account chooser returns.
     */
    private File officeFile;
    private String officeFileSourceName;

    /**
     * Camera output Uri set by createImageFile. It is stored in the instance state bundle so
     * onCameraResult can still find the file if the activity is recreated while the camera app is
     * in front.
     */
    private Uri imageUri;

    /**
     * Launchers are registered as field initialisers, so registration happens during construction,
     * before the activity reaches STARTED, as registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> fileExplorerLauncher = 
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onFileExplorerResult);
    private final ActivityResultLauncher<Intent> cameraLauncher = 
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onCameraResult);
    private final ActivityResultLauncher<Intent> driveAuthLauncher = 
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onAuthorizationResult);

    /**
     * OK button of the restore-defaults dialog (id 1); it wipes stored settings through resetApp.
     */
    private void onResetConfirmed(DialogInterface dialog, int which) {
        resetApp();
    }

    /**
     * Cancel button of the restore-defaults dialog; it only sets the result code and leaves every
     * setting as it was.
     */
    private static void onCancelClicked(Activity activity, DialogInterface dialog, int which) {
        activity.setResult(RESULT_OK);
    }

    /**
     * Dialog id 2, shown at the end of resetApp. Its only button sets RESULT_OK.
     */
    private Dialog createConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String message = String.valueOf(getResources().getText(R.string.init_dialog_message_confirmation));
        String title = String.valueOf(getResources().getText(R.string.init_dialog_title_confirmation));

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.dialog_Close, this::onConfirmClicked);

        return builder.create();
    }

    private void onConfirmClicked(DialogInterface dialog, int which) {
        setResult(RESULT_OK);
    }

    /**
     * Dialog id 1: OK leads to resetApp through onResetConfirmed, and Cancel leads to
     * onCancelClicked.
     */
    private Dialog createOkCancelDialog(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, this::onResetConfirmed);
        builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> onCancelClicked(activity, dialog, id));

        return builder.create();
    }

    /**
     * Nulling the field after dismiss keeps canHandleTag and onSaveInstanceState from seeing a
     * stale dialog.
     */
    private void dismissCurrentDialog() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    private boolean isDialogShowing(Dialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public boolean canHandleTag() {
        return !isDialogShowing(currentDialog);
    }

    @Override
    public void onMessageDismissed(int id) {
        super.onMessageDismissed(id);

        BaseActivity.DialogCode dialogCode = BaseActivity.DialogCode.fromCode(id);
        switch (dialogCode) {
            case NECESSARY_TO_AGREE_LICENSE:
                super.showLicenseDialog();
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both key and touch dispatch return true without passing the event on, which consumes it
        // while the license state is still unchecked.
        if (blockInput) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (blockInput) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        Log.d(TAG, "onWindowFocusChanged");
        super.onWindowFocusChanged(hasFocus);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        if (hasFocus) {
            TextView printerName = findViewById(R.id.printerNameTextView);
            TextView updown_arrow = findViewById(R.id.arrowtTextView);
            // Caps the name so the arrow beside it stays visible. For example, a 1080 px wide
            // display with a 60 px arrow gives a maximum width of 1020.
            printerName.setMaxWidth(size.x - updown_arrow.getWidth());

            // Input is released only after agreement. Otherwise dialog 0 is shown and blockInput
            // stays true, so the home buttons stay inert.
            if (getWifiController().isAgreedToLicense()) {
                blockInput = false;
            } else {
                showDialogById(0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PjlWriter.releaseAll();
        updatePrinterName();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resetNetworkBinding();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so no event can get through before the first focus check in
        // onWindowFocusChanged.
        blockInput = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.printerNameLinearLayout).setOnClickListener(this::onPrinterSettingClick);

        View topContent = findViewById(R.id.main_top_content);
        // Button id to handler. Each id must exist inside main_top_content, otherwise
        // bindClickListener fails on a null view.
        Map<Integer, View.OnClickListener> map = new HashMap<>();

        map.put(R.id.top_button_web, this::onWebClick);
        map.put(R.id.top_button_gallery, this::onGalleryClick);
        map.put(R.id.top_button_file, this::onFileClick);
        map.put(R.id.top_button_camera, this::onCameraClick);
        map.put(R.id.top_button_device_information, this::onDeviceInfoClick);
        map.put(R.id.top_button_faq, this::onFaqClick);

        map.forEach((id, listener) -> bindClickListener(topContent, id, listener));

        Intent intent = getIntent();
        // A null savedInstanceState means first creation. On recreation the same launch intent is
        // not processed a second time.
        if (intent != null && savedInstanceState == null) {
            // Intents relaunched from the recent apps list are not handled again.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                String action = intent.getAction();
                // A null action is in neither set, so a plain launcher start does nothing here.
                if (NFC_ACTIONS.contains(action)) {
                    handleNfcIntent(intent);
                }
                else if (VIEW_SEND_ACTIONS.contains(action)) {
                    handleViewIntent(intent);
                }
            }
        }
    }

    /**
     * Ordinals double as menu item ids in onCreateOptionsMenu and are mapped back in
     * onOptionsItemSelected, so reordering or inserting constants renumbers the items.
     */
    protected enum MenuOption {
        SCAN,
        APP_SETTING,
        RESTORE,
        HELP,
        PRIVACY_POLICY
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        // The NFC icon comes from the XML menu; the items added below use ids 0 to 4 from
        // MenuOption ordinals.
        MenuItem item_nfc_icon = menu.findItem(R.id.menu_nfc_icon);
        item_nfc_icon.setVisible(true);
        menu.add(Menu.NONE, MenuOption.SCAN.ordinal(), Menu.NONE, R.string.scan);
        menu.add(Menu.NONE, MenuOption.APP_SETTING.ordinal(), Menu.NONE, R.string.settings);
        menu.add(Menu.NONE, MenuOption.RESTORE.ordinal(), Menu.NONE, R.string.restore_default);
        menu.add(Menu.NONE, MenuOption.HELP.ordinal(), Menu.NONE, R.string.help);
        menu.add(Menu.NONE, MenuOption.PRIVACY_POLICY.ordinal(), Menu.NONE, R.string.menu_privacy_policy);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        Intent intent;
        int itemId = menuItem.getItemId();
        // Ids outside the MenuOption range, such as the XML NFC icon, are left to the base class.
        if (itemId < 0 || itemId >= MenuOption.values().length) {
            return super.onOptionsItemSelected(menuItem);
        }
        MenuOption menuOption = MenuOption.values()[itemId];

        switch (menuOption) {
            case SCAN:
                openScanner();
                break;
            case APP_SETTING:
                intent = new Intent(this, AppSettingActivity.class);
                startActivity(intent);
                break;
            case RESTORE:
                showDialogById(1);
                break;
            case HELP:
                intent = new Intent(this, HelpTopActivity.class);
                startActivity(intent);
                break;
            // Reached only for PRIVACY_POLICY, which opens the privacy policy page for the default
            // locale.
            default:
                applyDefaultLocale();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Called from the copy task's callback, or directly with null arguments when no Uri was given.
     * On failure it returns before touching those arguments. The cache file's name decides the
     * route through FileTypes.typeOf: printable types go to preview, office types to conversion,
     * and anything else gets a toast.
     */
    protected void onFileCopyFinished(boolean isCopySucceed, CursorReader cursorReader, File cacheFile) {
        Log.d(TAG, "onFileCopyFinished");
        if (!isCopySucceed) {
            showToast(R.string.explorer_not_support_file);
            return;
        }

        Log.d(TAG, cacheFile.getAbsolutePath());
        Log.d(TAG, cursorReader.getDisplayName());
        Log.d(TAG, cursorReader.getMimeType());

        String fileName = cacheFile.getName();
        int type = FileTypes.typeOf(fileName);

        if (FileTypes.printableTypes().contains(type)) {
            openPreview(cacheFile.getAbsolutePath());
        } else if (FileTypes.officeTypes().contains(type)) {
            String accountName = cursorReader.getMimeType();
            onOfficeFileSelected(accountName, cacheFile);
        } else {
            showToast(R.string.explorer_not_support_file);
        }
    }

    private void onPrinterSettingClick(View v) {
        openPrinterSettings();
    }

    private void onWebClick(View v) {
        openWebBrowser();
    }

    private void onGalleryClick(View v) {
        pickImage();
    }

    private void onFileClick(View v) {
        pickAnyFile();
    }

    private void onCameraClick(View v) {
        checkCameraPermissionAndOpen();
    }

    private void onDeviceInfoClick(View v) {
        openDeviceInformation();
    }

    private void onFaqClick(View v) {
        applyCountryLocale();
    }

    /**
     * Finds each button inside the given parent rather than the whole window.
     */
    private static void bindClickListener(View parent, Integer resourceId, View.OnClickListener clickListener) {
        View v = parent.findViewById(resourceId);
        v.setOnClickListener(clickListener);
    }

    @Override
    protected void onOtherIntent(Intent intent) {
        finish();
        startActivity(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState()");

        imageUri = savedInstanceState.getParcelable("ImageUri");

        int dialogId = savedInstanceState.getInt("mDialogId");
        this.dialogId = dialogId;
        if (dialogId != -1) {
            showDialogById(dialogId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState()");

        outState.putParcelable("ImageUri", imageUri);

        int dialogId = this.dialogId;
        if (currentDialog == null || !currentDialog.isShowing()) {
            dialogId = -1;
        }
        outState.putInt("mDialogId", dialogId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the CAMERA and GET_ACCOUNTS request codes are handled here; any other code returns
        // after the base handling.
        BaseActivity.PermissionCode permissionCode = BaseActivity.PermissionCode.fromCode(requestCode);
        if (!Arrays.asList(BaseActivity.PermissionCode.CAMERA, BaseActivity.PermissionCode.GET_ACCOUNTS).contains(permissionCode)) {
            return;
        }

        // A single denial is enough to show the toast. An empty grantResults array means the
        // request was interrupted, so it is treated as a denial.
        if (grantResults.length == 0 || Arrays.stream(grantResults).anyMatch(grantResult -> grantResult != PackageManager.PERMISSION_GRANTED)) {
            onPermissionDenied();
            return;
        }

        // On a full grant, the step that needed the permission is retried: the camera is opened,
        // or the Drive account chooser is started.
        switch (permissionCode) {
            case CAMERA:
                openCamera();
                break;
            case GET_ACCOUNTS:
                setupDriveService();
                break;
        }
    }

    /**
     * Does nothing unless some app handles ACTION_IMAGE_CAPTURE. createImageFile also records
     * imageUri for onCameraResult. The FileProvider authority must match the provider declared for
     * this app.
     */
    protected void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager pm = getPackageManager();

        if (intent.resolveActivity(pm) != null) {
            try {
                File imgFile = createImageFile();
                Log.d(TAG, imgFile.getPath());
                Uri photoUri = FileProvider.getUriForFile(this, "com.velnofen.mobileprint.fileprovider", imgFile);

                // The content Uri is private to this app, so every app that can take the capture
                // intent gets read and write access before launch.
                List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                cameraLauncher.launch(intent);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same WAIT_PROGRESS tag as showOfficeConvertingDialog, so it removes that fragment.
     */
    protected void dismissConvertingDialog() {
        Log.d(TAG, "dismissOfficeFileConvertingDialog");
        dismissDialogByTag(BaseActivity.DialogCode.WAIT_PROGRESS.name());
    }

    /**
     * The view may be absent, for example before setContentView. A null printer for the selected
     * position shows the "not registered" text instead of a name.
     */
    protected void updatePrinterName() {
        TextView textView = findViewById(R.id.printerNameTextView);
        if (textView == null) {
            return;
        }
        Printer2 printer = getPrinterDevice().getPrinter(getPrinterDevice().getSelectedPrinter());
        if (printer == null) {
            textView.setText(R.string.home_not_registered);
            return;
        }
        textView.setText(printer.getName());
    }

    @Override
    protected void onPrinterPositionChanged(int position) {
        getPrinterDevice().setSelectedPrinter(position);
        runOnUiThread(this::updatePrinterName);
    }

    protected boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    protected void onPermissionDenied() {
        showToast(R.string.toast_permission_denied);
    }

    protected void openWebBrowser() {
        Intent intent = new Intent(getApplicationContext(), MyWebView.class);
        startActivity(intent);
    }

    /**
     * Both lists hold one page: the original camera file and the copy written by onCameraResult.
     * Mode CAMERA tells PreviewActivity where the image came from.
     */
    protected void openCameraPreview(String saveFilePath, String cacheFilePath) {
        ArrayList<PageLayout> originalPathList = new ArrayList<>(Arrays.asList(new PageLayout(saveFilePath, 1)));
        ArrayList<PageLayout> previewPathList = new ArrayList<>(Arrays.asList(new PageLayout(cacheFilePath, 1)));

        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putParcelableArrayListExtra("originalPathList", originalPathList);
        intent.putParcelableArrayListExtra("previewPathList", previewPathList);
        intent.putExtra("mode", DocumentType.CAMERA.name());

        startActivity(intent);
    }

    /**
     * Each guard below quietly drops the result: a non-OK code, no recorded Uri, no path, or a
     * missing file.
     */
    protected void onCameraResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
            return;
        }

        if (imageUri == null) {
            return;
        }

        if (imageUri.getPath() == null) {
            return;
        }

        File file = new File(imageUri.getPath());
        if (!file.exists()) {
            return;
        }

        // A zero-length file holds no image, so it is deleted and no preview opens.
        if (file.length() == 0) {
            file.delete();
            return;
        }

        Log.d(TAG, file.getPath());
        // getExifRotation returns 90, 180 or 270 for a rotated shot, 0 for none, and -1 if EXIF
        // could not be read. Both 0 and -1 take the plain copy branch.
        int rotate = getExifRotation(file.getPath());
        String filePath = AppPaths.cameraImagePath(1, this);

        try {
            // The EXIF orientation has been reset, so every rotated image must be turned here.
            if (rotate > 0) {
                // For 90 or 270 the rotated bitmap swaps width and height, so a 4000x3000 source
                // becomes 3000x4000. The last createBitmap argument turns on filtering.
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);

                Bitmap source = BitmapFactory.decodeFile(file.getPath());
                Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

                try (FileOutputStream outputStream = openOutputStream(filePath)) {
                    // JPEG quality 100 keeps recompression loss as low as the format allows.
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                }
            } else {
                // Unrotated images are copied byte for byte over file channels, from offset 0 for
                // the whole source size. All four resources close in reverse order.
                try (
                        FileInputStream is = new FileInputStream(file);
                        FileChannel inChannel = is.getChannel();
                        FileOutputStream os = openOutputStream(filePath);
                        FileChannel outChannel = os.getChannel()
                ) {
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                }
            }

            // The preview gets the original temp file and the upright copy at filePath.
            openCameraPreview(file.getPath(), filePath);

        } catch (IOException e) {
            e.printStackTrace();
            showToast(R.string.error_back_top);
        }
    }

    protected void checkCameraPermissionAndOpen() {
        // Without the permission, the request's result comes back in onRequestPermissionsResult
        // with the CAMERA code, which then calls openCamera.
        if (hasPermission(Manifest.permission.CAMERA)) {
            openCamera();
        } else {
            requestAppPermissions(new String[]{Manifest.permission.CAMERA}, BaseActivity.PermissionCode.CAMERA.getCode());
        }
    }

    /**
     * Creates a temp JPEG in the cache dir, prefixed with the current time in milliseconds, to
     * which createTempFile adds a unique part. The side effect of setting imageUri as a file Uri
     * lets onCameraResult rebuild the path with getPath.
     */
    protected File createImageFile() throws IOException {
        String timeStamp = "" + System.currentTimeMillis();
        File imageFile = File.createTempFile(timeStamp, ".jpg", getCacheDir());
        imageUri = Uri.fromFile(new File(imageFile.getAbsolutePath()));
        return imageFile;
    }

    protected void pickImage() {
        // Limits the picker to images; pickAnyFile below accepts any MIME type.
        openFilePicker("image/*");
    }

    protected void pickAnyFile() {
        openFilePicker("*/*");
    }

    protected void openPrinterSettings() {
        Intent intent = new Intent(this, PrinterSettingActivity.class);
        startActivity(intent);
    }

    /**
     * A non-OK result means nothing was picked. Otherwise the chosen Uri is copied into the cache
     * by a FileCopyTask, and the flow continues in onFileCopyFinished.
     */
    protected void onFileExplorerResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
            return;
        }

        Log.d(TAG, "onFileExplorerResult");
        Intent data = result.getData();
        Uri sourceUri = data.getData();
        Log.d(TAG, "uri = " + sourceUri.toString());

        FileCopyTask task = createFileCopyTask(sourceUri);
        task.start();
    }

    protected void openFilePicker(String type) {
        // ACTION_GET_CONTENT with a MIME filter; the result arrives in onFileExplorerResult.
        Intent intent = new Intent();
        intent.setType(type);
        intent.setAction(Intent.ACTION_GET_CONTENT);

        fileExplorerLauncher.launch(intent);
    }

    protected FileCopyTask createFileCopyTask(Uri sourceUri) {
        Log.d(TAG, "createFileCopyTask");

        // A null Uri reports failure at once, which shows a toast, and returns a task whose start
        // does nothing, so callers can always call start.
        if (sourceUri == null) {
            onFileCopyFinished(false, null, null);
            return new FileCopyTask(null) {
                @Override
                public void start() {
                }
            };
        }

        // Only the first row is read; CursorReader supplies the display name and MIME type used
        // for the cache file name and later routing.
        Cursor cursor = getContentResolver().query(sourceUri, null, null, null, null);
        cursor.moveToFirst();
        CursorReader cursorReader = new CursorReader(cursor);

        // baseName keeps only the last path element of the display name, so "docs/report.pdf"
        // becomes the cache file "report.pdf".
        File cacheFile = AppPaths.cacheFile(baseName(cursorReader.getDisplayName()));

        // The streams are opened by the task when it runs, not now. Input comes from the content
        // resolver and output goes to the cache file.
        FileCopyTask.StreamSource source = new FileCopyTask.StreamSource() {
            @Override
            public InputStream openInput() throws FileNotFoundException {
                return getContentResolver().openInputStream(sourceUri);
            }

            @Override
            public FileOutputStream openOutput() throws FileNotFoundException {
                return new FileOutputStream(cacheFile);
            }
        };

        FileCopyTask task = new FileCopyTask(source);
        // When the copy ends, the callback goes through onFileCopied to onFileCopyFinished, with
        // the same reader and cache file captured here.
        task.setCallback(isSucceed -> onFileCopied(cursorReader, cacheFile, isSucceed));

        return task;
    }

    protected boolean canSetupDriveService() {
        Log.d(TAG, "canSetupDriveService");
        // Drive setup depends only on the device reporting a network connection.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return new ConnectivityManagerAdapter(manager).isConnected();
    }

    protected void setupDriveService() {
        Log.d(TAG, "setupDriveService");
        // With a connection, a Google account chooser is launched for the Drive file scope and its
        // result goes to onAuthorizationResult. Without one, only a toast is shown.
        if (canSetupDriveService()) {
            String scope = "https://www.googleapis.com/auth/drive.file";
            GoogleAccountCredential authRequest = GoogleAccountCredential.usingOAuth2(
                    this, Collections.singletonList(scope));

            Intent intent = authRequest.newChooseAccountIntent();
            driveAuthLauncher.launch(intent);
        } else {
            showToast(R.string.dialog_connected_error_message);
        }
    }

    protected void onAuthorizationResult(ActivityResult result) {
        Log.d(TAG, "onAuthorizationResult");
        // A cancelled chooser ends the flow with no conversion.
        if (result.getResultCode() != RESULT_OK) {
            return;
        }

        Intent intent = result.getData();

        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        // The credential is rebuilt with the chosen account, since the one made in
        // setupDriveService is not kept.
        GoogleAccountCredential request = GoogleAccountCredential.usingOAuth2(
                this, Collections.singletonList("https://www.googleapis.com/auth/drive.file"));
        request.setSelectedAccountName(accountName);

        // The PDF output is named after the office file with ".pdf" added, so "report.docx"
        // becomes "report.docx.pdf".
        File cacheFile = AppPaths.cacheFile(officeFile.getName() + ".pdf");
        createConvertOfficeFileTask(cacheFile, request).start();
    }

    /**
     * The environment gives DocumentUploader the source file, a Drive client, the output file and
     * a name. The callback shows the progress dialog on start, switches its text to the download
     * message on end, and passes the status to onConvertFinished.
     */
    protected DocumentUploader createConvertOfficeFileTask(File cacheFile, GoogleAccountCredential request) {
        Log.d(TAG, "createConvertOfficeFileTask");

        DocumentUploader.Environment2 env = new DocumentUploader.Environment2() {
            @Override
            public File getFile() {
                return officeFile;
            }

            @Override
            public Drive createDriveService(NetHttpTransport transport) {
                // A stored setting may point the client at another Drive server.
                return new Drive.Builder(transport, GsonFactory.getDefaultInstance(), request)
                        .setRootUrl(getWifiController().getPreferences().getString("drive_root_url", Drive.DEFAULT_ROOT_URL))
                        .setApplicationName("Mobile Print")
                        .build();
            }

            // Despite its name, this returns the PDF output file rather than a directory.
            @Override
            public File getCacheDir() {
                return cacheFile;
            }

            @Override
            public String getAccountName() {
                return officeFileSourceName;
            }
        };

        DocumentUploader task = new DocumentUploader(env);
        task.setCallback(new DocumentUploader.Callback() {
            @Override
            public void onStart() {
                showOfficeConvertingDialog();
            }

            @Override
            public void onResult(DocumentUploader.Status2 result, Intent intent) {
                onConvertFinished(result, cacheFile, intent);
            }

            @Override
            public void onEnd() {
                updateConvertingDialogMessage(R.string.dialog_fileExplorer_office_file_download);
            }
        });

        return task;
    }

    protected void onConvertFinished(DocumentUploader.Status2 result, File cacheFile, Intent intent) {
        Log.d(TAG, "onConvertOfficeFileFinished");
        // The progress dialog is closed before any status is handled, so none of the cases leaves
        // it open.
        dismissConvertingDialog();

        Log.d(TAG, "result = " + result.name());

        switch (result) {
            case OK:
                openPreview(cacheFile.getAbsolutePath());
                break;
            case COMMUNICATION_ERROR:
                showToast(R.string.dialog_fileExplorer_office_file_communication_error);
                break;
            // The intent supplied by the uploader goes back through driveAuthLauncher, so its
            // result returns to onAuthorizationResult and the conversion starts again.
            case AUTHENTICATION_ERROR:
                driveAuthLauncher.launch(intent);
                break;
            case PERMISSION_ERROR:
                // If GET_ACCOUNTS is already granted, the error is shown as a communication error.
                // Otherwise the permission is requested, and a grant leads back to
                // setupDriveService.
                if (hasPermission(Manifest.permission.GET_ACCOUNTS)) {
                    showToast(R.string.dialog_fileExplorer_office_file_communication_error);
                } else {
                    requestAppPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, BaseActivity.PermissionCode.GET_ACCOUNTS.getCode());
                }
                break;
        }
    }

    public void openPreview(String fileName) {
        // When launched by VIEW or SEND, this instance finishes first, so the preview replaces it
        // in the task.
        Intent launchIntent = getIntent();
        if (launchIntent != null
                && VIEW_SEND_ACTIONS.contains(launchIntent.getAction())
        ) {
            finish();
        }

        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("path", fileName);
        startActivity(intent);
    }

    protected void showDialogById(int dialogId) {
        // Dismissing first means at most one AlertDialog is tracked. Id 0 is shown by the base
        // class and leaves currentDialog null. Ids 1 and 2 are created and tracked. Any other id
        // is recorded but shows nothing.
        dismissCurrentDialog();
        this.dialogId = dialogId;

        switch (dialogId) {
            case 0:
                super.showLicenseDialog();
                break;
            case 1:
                Dialog dialog = createOkCancelDialog(this,
                        String.valueOf(getResources().getText(R.string.restore_default)),
                        String.valueOf(getResources().getText(R.string.init_dialog_message)));
                currentDialog = dialog;
                break;
            case 2:
                currentDialog = createConfirmDialog();
                break;
        }

        if (currentDialog != null) {
            currentDialog.show();
        }
    }

    /**
     * Maps the EXIF orientation to degrees: 90, 180 or 270, and 0 for every other value, including
     * undefined and mirrored ones. It returns -1 when the file's EXIF cannot be read or written.
     */
    protected int getExifRotation(String filePath) {
        int rotate = -1;

        try {
            ExifInterface exifInterface = new ExifInterface(filePath);

            int attributeInt = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            switch (attributeInt) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    rotate = 0;
            }

            // A rotated file has its orientation tag rewritten to 0, ORIENTATION_UNDEFINED, and
            // saved, so the original passed to the preview no longer asks viewers to rotate it.
            if (rotate != 0) {
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "0");
                exifInterface.saveAttributes();
            }
        } catch (IOException e) {
            rotate = -1;
            e.printStackTrace();
        }
        return rotate;
    }

    protected void openScanner() {
        Intent intent = new Intent(this, MobileScanActivity.class);
        startActivity(intent);
    }

    /**
     * Adapts the copy task's boolean callback to onFileCopyFinished's argument order.
     */
    private void onFileCopied(CursorReader cursorReader, File cacheFile, boolean isCopySuccess) {
        onFileCopyFinished(isCopySuccess, cursorReader, cacheFile);
    }

    private static String baseName(String fileName) {
        // A null display name passes through as null rather than failing in the File constructor.
        if (fileName == null) {
            return null;
        }
        return new File(fileName).getName();
    }


    /**
     * Restores defaults by deleting each regular file in the app's shared_prefs directory. It then
     * clears the Wi-Fi controller, the printer list and the settings store, and writes a new
     * UserAuth to its preference file. Any failure during deletion is logged and the rest of the
     * reset still runs.
     */
    protected void resetApp() {
        try {
            String packageName = getPackageName();
            String packageFolder = getPackageManager().getApplicationInfo(packageName, 0).dataDir;
            File packageFolderFile = new File(packageFolder, "shared_prefs");
            if (packageFolderFile.isDirectory()) {
                File[] files = packageFolderFile.listFiles();
                // listFiles returns null on an I/O error, and the resulting exception is caught by
                // the outer catch.
                Objects.requireNonNull(files);
                Arrays.stream(files).filter(File::isFile).forEach(File::delete);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        getWifiController().clear();
        getPrinterDevice().clear();

        ConfigStore configStore = createSettingsStore();
        configStore.clear();

        UserAuth userAuth = new UserAuth();
        SharedPreferences pref = getSharedPreferences("userAuth_preference", MODE_PRIVATE);
        userAuth.save(pref);

        // Confirms completion with dialog 2 and refreshes the home printer label from the cleared
        // printer list.
        showDialogById(2);
        updatePrinterName();
    }

    /**
     * Overridable factory for the settings store that resetApp clears.
     */
    protected ConfigStore createSettingsStore() {
        return new VPhoneConfigStore(this);
    }

    /**
     * The FAQ button opens a URL built from the default locale's language and country codes, such
     * as "en" and "US".
     */
    protected void applyCountryLocale() {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        openFaq(NdefMessageBuilder.getUrl(language, country));
    }

    protected void applyDefaultLocale() {
        // Same locale codes as applyCountryLocale, but they select the privacy policy page, which
        // still opens through openFaq.
        Locale defaultLocale = Locale.getDefault();

        String language = defaultLocale.getLanguage();
        String country = defaultLocale.getCountry();

        String privacyPolicyUrl = PrivacyPolicy.getPrivacyPolicyUrl(language, country);
        openFaq(privacyPolicyUrl);
    }

    protected void openDeviceInformation() {
        Intent intent = new Intent(this, DeviceInformationActivity.class);
        startActivity(intent);
    }


    /**
     * Built in code: a message line above a checkbox with its label. Cancel closes with no action;
     * OK stores the checkbox state and starts Drive setup.
     */
    protected void showOfficeFileConfirmDialog() {

        Activity context = this;
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        TextView alertMessageTop = new TextView(context, null, android.R.attr.textAppearanceMedium);
        alertMessageTop.setText(getText(R.string.dialog_fileExplorer_office_file_message));
        alertMessageTop.setPadding(15, 0, 15, 0);
        container.addView(alertMessageTop);

        LinearLayout checkBoxLayout = new LinearLayout(context);
        CheckBox checkBox = new CheckBox(context);
        TextView checkBoxTextView = new TextView(context);
        checkBoxTextView.setText(getText(R.string.dialog_preview1_about_pdf_check_message));
        checkBoxLayout.addView(checkBox);
        checkBoxLayout.addView(checkBoxTextView);
        container.addView(checkBoxLayout);

        AlertDialog confirmDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_fileExplorer_office_file_title)
                .setView(container)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onOfficeDialogConfirmed(checkBox, dialog, which))
                .create();

        confirmDialog.show();
    }

    private void onOfficeDialogConfirmed(CheckBox checkBox, DialogInterface dialog, int which) {
        // Stores the checkbox state; when it is true, onOfficeFileSelected skips this dialog from
        // then on.
        getWifiController().setOfficeFileConversionDialog(checkBox.isChecked());
        setupDriveService();
    }

    /**
     * An NFC intent is only forwarded once the license is agreed. Otherwise the notice is shown,
     * and onMessageDismissed follows it with the agreement.
     */
    protected void handleNfcIntent(Intent intent) {
        if (getWifiController().isAgreedToLicense()) {
            super.handleNfcIntent(intent);
        } else {
            showLicenseDialog();
        }
    }

    /**
     * The notice is shown as an error dialog with code NECESSARY_TO_AGREE_LICENSE, so
     * onMessageDismissed follows it with the agreement dialog.
     */
    protected void showLicenseDialog() {
        int resTitle = android.R.string.dialog_alert_title;
        int messageId = R.string.dialog_tag_license;
        BaseActivity.DialogCode code = BaseActivity.DialogCode.NECESSARY_TO_AGREE_LICENSE;
        showErrorDialog(resTitle, messageId, code);
    }

    protected void handleViewIntent(Intent intent) {
        // VIEW carries the Uri as data and SEND carries it in EXTRA_STREAM. With neither,
        // createFileCopyTask gets null and reports failure.
        Uri uri = intent.getData();
        if (uri == null) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        FileCopyTask task = createFileCopyTask(uri);
        task.start();
    }

    /**
     * Records the file and name used by the upload environment before either branch. The stored
     * preference decides whether the confirm dialog is skipped.
     */
    protected void onOfficeFileSelected(String accountName, File fileForUpload) {
        Log.d(TAG, "onOfficeFileSelected");
        Log.d(TAG, accountName);
        Log.d(TAG, fileForUpload.getAbsolutePath());

        officeFileSourceName = accountName;
        officeFile = fileForUpload;

        if (getWifiController().isOfficeFileConversionDialog()) {
            setupDriveService();
        } else {
            showOfficeFileConfirmDialog();
        }
    }

    protected void showOfficeConvertingDialog() {
        Log.d(TAG, "showOfficeFileConvertingDialog");

        // The circular progress dialog uses the WAIT_PROGRESS tag so that
        // updateConvertingDialogMessage and dismissConvertingDialog can find it.
        ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(
                getString(R.string.dialog_fileExplorer_office_file_Upload),
                ProgressDialogFragment.ProgressStyle.CIRCLE);

        BaseActivity.DialogCode dialogCode = BaseActivity.DialogCode.WAIT_PROGRESS;
        showDialogWithTag(progressDialog, dialogCode, dialogCode.name());
    }

    protected void updateConvertingDialogMessage(int resId) {
        Log.d(TAG, "updateOfficeFileConvertingDialogMessage");
        FragmentManager fm = getSupportFragmentManager();
        String tag = BaseActivity.DialogCode.WAIT_PROGRESS.name();
        String message = getString(resId);
        Fragment f = fm.findFragmentByTag(tag);

        // Does nothing if no progress fragment is found under the tag, for example after it was
        // dismissed.
        if (f instanceof ProgressDialogFragment) {
            ProgressDialogFragment pdf = (ProgressDialogFragment) f;
            pdf.setMessage(message);
        }
    }

    /**
     * Hook for the output stream that onCameraResult writes the camera image through, in both the
     * rotated and the plain copy branch.
     */
    protected FileOutputStream openOutputStream(String filePath) throws FileNotFoundException {
        return new FileOutputStream(filePath);
    }
}
