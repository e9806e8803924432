/*
 * Runs MainActivity's office-file flow under Robolectric. It uses a shadowed GoogleSignIn, a
 * DriveServer configured into the app, a device account, and an in-test content provider that
 * serves ZIP files from the app's files directory. setUp builds all of these before launching the
 * activity. Helpers drive the flow step by step: pick clicks File and returns a content URI,
 * chooseAccount answers the account picker, and awaitMain polls the main looper until the next
 * dialog, started activity or toast appears. The tests check the PDF handed to the preview and the
 * recorded Drive calls. They also check the error toasts for refused sign-in, closed server and no
 * network, and the permission request for an unknown account.
 */
package com.velnofen.mobileprint.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.velnofen.mobileprint.R;

import settings.CommonSettingsStore;
import stubs.DriveServer;
import stubs.GoogleSignIn;

/**
 * The home screen's office file path: File button, the picker's result, the confirmation dialog,
 * the account picker, then upload, export as PDF and delete on the Drive stand-in, and the preview
 * started with the PDF (PreviewActivityTest shows a PDF's pages).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleSignIn.class, instrumentedPackages = GoogleSignIn.PACKAGE)
public class MainActivityOfficeFileTest {
    /**
     * Added as a com.google device account in setUp. The tests choose it in the account picker,
     * and the refused-sign-in case refuses it.
     */
    static final String ACCOUNT = "alice@example.com";

    /** The picker's document provider: one office file per name. */
    public static class Documents extends ContentProvider {
        /**
         * Static so that setUp can point the provider instance Robolectric creates at the files
         * directory.
         */
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name", "mime_type", "_size"});
            String name = uri.getLastPathSegment();
            cursor.addRow(new Object[] {name, getType(uri), new File(dir, name).length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return uri.getLastPathSegment().endsWith(".docx")
                    ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                    : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the file read-only; a missing file throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private DriveServer drive;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new CommonSettingsStore(app).setAgreedToLicense(true);
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        drive = DriveServer.start();
        // Each test gets a new DriveServer, closed in tearDown, whose calls and files lists the
        // tests inspect.
        drive.configureApp(app);
        GoogleSignIn.reset();
        // dir is set before the provider is registered under the documents authority, which pick's
        // content URIs use.
        Documents.dir = app.getFilesDir();
        Robolectric.setupContentProvider(Documents.class, "documents");
        // The activity is set up and then given window focus before any button is clicked.
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
    }

    @After
    public void tearDown() {
        drive.close();
    }

    @Test
    public void docxAndXlsxAreConvertedThroughDriveAndOpenInThePreview() throws Exception {
        pick(writeZip("report.docx", "word/document.xml",
                "<w:document><w:body><w:p><w:r><w:t>Quarterly report</w:t></w:r></w:p></w:body></w:document>"));
        // The confirmation dialog; ticking its box skips it next time.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // find walks the dialog's views and returns the first checkbox, which the test ticks
        // before confirming.
        find(dialog.getWindow().getDecorView()).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String pdf = chooseAccountAndOpenPreview("report.docx");
        // The PDF is read as ISO-8859-1, one char per byte, so its header and content can be
        // matched as strings. The paragraph text should appear as a PDF string followed by the '
        // operator.
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("(Quarterly report) '"));

        pick(writeZip("sheet.xlsx", "xl/worksheets/sheet1.xml",
                "<worksheet><sheetData><row r=\"1\"><c r=\"A1\" t=\"inlineStr\"><is><t>Paper</t></is></c><c r=\"B1\"><v>500</v></c></row></sheetData></worksheet>"));
        // The box ticked above means no confirmation dialog this time; the flow goes straight to
        // the account picker.
        pdf = chooseAccountAndOpenPreview("sheet.xlsx");
        // A row's cells come out on one line: Paper and 500 separated by four spaces.
        assertTrue(pdf.contains("(Paper    500) '"));

        // Six calls means create, export and delete for each of the two files, in order. The empty
        // files list shows that both uploads were removed.
        assertEquals(6, drive.calls.size());
        assertEquals("create report.docx", drive.calls.get(0));
        assertTrue(drive.calls.get(1).matches("export \\w+ application/pdf") && drive.calls.get(2).startsWith("delete "));
        assertEquals("create sheet.xlsx", drive.calls.get(3));
        assertTrue(drive.files.isEmpty());
    }

    @Test
    public void refusedSignInUnknownAccountUnreachableDriveAndNoNetwork() throws Exception {
        // With this setting, each pick in this test leads straight to the account picker, with no
        // confirmation dialog.
        new CommonSettingsStore(app).setOfficeFileConversionDialog(true);
        File docx = writeZip("a.docx", "word/document.xml", "<w:document/>");

        // Sign-in is refused for this account, which is expected to end in the communication-error
        // toast.
        GoogleSignIn.refuse(ACCOUNT);
        pick(docx);
        chooseAccount(ACCOUNT);
        awaitMain(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.dialog_fileExplorer_office_file_communication_error), ShadowToast.getTextOfLatestToast());
        // The reset lets later sign-ins in this test succeed.
        GoogleSignIn.reset();

        // An account the device's accounts lack (they are unreadable without GET_ACCOUNTS): the
        // permission is asked for, and granting it opens the account picker again.
        ShadowToast.reset();
        pick(docx);
        chooseAccount("bob@example.com");
        awaitMain(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.GET_ACCOUNTS}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Robolectric does not deliver permission results by itself. The test grants the
        // permission on the shadow and passes the result by hand with the request's code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        chooseAccount(ACCOUNT);
        // With the permission granted, choosing the known account runs the conversion through to
        // the preview.
        awaitMain(() -> started(PreviewActivity.class.getName()) != null);

        ShadowToast.reset();
        // With the DriveServer closed, the next conversion fails and is expected to give the same
        // communication-error toast.
        drive.close();
        pick(docx);
        chooseAccount(ACCOUNT);
        awaitMain(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.dialog_fileExplorer_office_file_communication_error), ShadowToast.getTextOfLatestToast());

        // A null active network makes the pick end in the connection-error message, before any
        // account picker.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pick(docx);
        awaitMain(() -> ShadowToast.getTextOfLatestToast().equals(app.getString(R.string.dialog_connected_error_message)));
        // Neither the account picker nor the preview.
        assertNull(next());
    }

    /** File button, then the picker returns the document's content URI. */
    private void pick(File file) {
        activity.findViewById(R.id.top_button_file).performClick();
        Intent picker = next();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents/" + file.getName())));
        awaitMain(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                || shadowOf(activity).peekNextStartedActivityForResult() != null
                || ShadowToast.getLatestToast() != null);
    }

    private void chooseAccount(String account) {
        Intent chooser = next();
        // The account picker must use the Google Play services choose-account action. Its result
        // carries only the account name.
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
    }

    /** Answers the account picker; returns the PDF that the preview is started with. */
    private String chooseAccountAndOpenPreview(String name) throws Exception {
        // Waits until the account picker has been started, then answers it.
        awaitMain(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        chooseAccount(ACCOUNT);
        Intent[] preview = new Intent[1];
        awaitMain(() -> (preview[0] = started(PreviewActivity.class.getName())) != null);
        // The preview receives a file path extra. The PDF is named after the picked file plus
        // .pdf, for example report.docx.pdf.
        File pdf = new File(preview[0].getStringExtra("path"));
        assertEquals(name + ".pdf", pdf.getName());
        return new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** The next activity the screen started (for a result or not), taken off the list. */
    private Intent next() {
        // Each start is taken off both of the shadow's lists so they stay in step. The intent is
        // read from the for-result list, and null means no start is left.
        shadowOf(activity).getNextStartedActivity();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /** The activities started so far (taken off the list): the last of the class. */
    private Intent started(String className) {
        // Drains every recorded start and keeps the last one whose component names the class.
        // Starts of other classes are dropped, and intents without a component are skipped.
        Intent found = null;
        for (Intent i; (i = next()) != null; ) {
            if (i.getComponent() != null && className.equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    /**
     * Depth-first search that returns the first CheckBox under the view, or null if there is none.
     */
    private static CheckBox find(android.view.View view) {
        if (view instanceof CheckBox) {
            return (CheckBox) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                CheckBox box = find(((android.view.ViewGroup) view).getChildAt(i));
                if (box != null) {
                    return box;
                }
            }
        }
        return null;
    }

    private static void awaitMain(BooleanSupplier condition) {
        // Every 10 ms of real time, runs all tasks already due on the main looper until the
        // condition holds. The test fails once 10 seconds have passed.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private File writeZip(String name, String entry, String xml) throws Exception {
        // The ZIP is written into the files directory, which Documents.dir points at, so pick can
        // serve it by name. It holds one entry with the caller's XML.
        File file = new File(app.getFilesDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
