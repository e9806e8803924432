package app.print2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import settings.CommonSettingsStore;
import stubs.DriveServer;
import stubs.GoogleSignIn;

/**
 * The office file conversion as MainActivity runs it (its Drive service, credential and
 * environment), against the Drive stand-in on loopback and the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleSignIn.class, instrumentedPackages = GoogleSignIn.PACKAGE)
public class DocumentUploaderTest {
    static final String ACCOUNT = "alice@example.com";

    private Context context;
    private DriveServer drive;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(context)).addAccount(new Account(ACCOUNT, "com.google"));
        drive = DriveServer.start();
        drive.configureApp(context);
        GoogleSignIn.reset();
    }

    @After
    public void tearDown() {
        drive.close();
    }

    @Test
    public void docxAndXlsxAreUploadedExportedAsPdfAndDeleted() throws Exception {
        File docx = writeZip("report.docx", "word/document.xml",
                "<w:document xmlns:w=\"w\"><w:body><w:p><w:r><w:t>Quarterly report</w:t></w:r></w:p>"
                        + "<w:p><w:r><w:t xml:space=\"preserve\">Sales &amp; costs </w:t></w:r><w:r><w:t>rose</w:t></w:r></w:p></w:body></w:document>");
        File xlsx = writeZip("sheet.xlsx", "xl/sharedStrings.xml",
                "<sst><si><t>Item</t></si><si><t>Paper</t></si></sst>",
                "xl/worksheets/sheet1.xml",
                "<worksheet><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"inlineStr\"><is><t>Count</t></is></c></row>"
                        + "<row r=\"2\"><c r=\"A2\" t=\"s\"><v>1</v></c><c r=\"B2\"><v>500</v></c></row></sheetData></worksheet>");

        String pdf = convert(docx, "application/vnd.openxmlformats-officedocument.wordprocessingml.document", DocumentUploader.Status2.OK);
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("/Type /Page ") && pdf.trim().endsWith("%%EOF"));
        assertTrue(pdf.contains("(Quarterly report) '") && pdf.contains("(Sales & costs rose) '"));

        pdf = convert(xlsx, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", DocumentUploader.Status2.OK);
        assertTrue(pdf.contains("(Item    Count) '") && pdf.contains("(Paper    500) '"));

        assertEquals(6, drive.calls.size());
        assertEquals("create report.docx", drive.calls.get(0));
        assertEquals("create sheet.xlsx", drive.calls.get(3));
        for (int i = 0; i < 6; i += 3) {
            String id = drive.calls.get(i + 1).split(" ")[1];
            assertEquals("export " + id + " application/pdf", drive.calls.get(i + 1));
            assertEquals("delete " + id, drive.calls.get(i + 2));
        }
        assertTrue(drive.files.isEmpty());
    }

    @Test
    public void signInRefusedIsACommunicationErrorAndAnUnknownAccountAPermissionError() throws Exception {
        File docx = writeZip("a.docx", "word/document.xml", "<w:document/>");
        GoogleSignIn.refuse(ACCOUNT);
        convert(docx, "application/msword", DocumentUploader.Status2.COMMUNICATION_ERROR);

        account = "bob@example.com";
        convert(docx, "application/msword", DocumentUploader.Status2.PERMISSION_ERROR);
        assertTrue(drive.calls.isEmpty());
    }

    @Test
    public void unreachableDriveIsACommunicationError() throws Exception {
        File docx = writeZip("a.docx", "word/document.xml", "<w:document/>");
        drive.close();
        convert(docx, "application/msword", DocumentUploader.Status2.COMMUNICATION_ERROR);
    }

    private String account = ACCOUNT;

    /** Runs the uploader as MainActivity builds it; returns the PDF it wrote. */
    private String convert(File officeFile, String mimeType, DocumentUploader.Status2 expected) throws Exception {
        GoogleAccountCredential request = GoogleAccountCredential.usingOAuth2(
                context, Collections.singletonList("https://www.googleapis.com/auth/drive.file"));
        request.setSelectedAccountName(account);
        File cacheFile = new File(context.getCacheDir(), officeFile.getName() + ".pdf");
        cacheFile.delete();
        CommonSettingsStore settings = new CommonSettingsStore(context);

        DocumentUploader task = new DocumentUploader(new DocumentUploader.Environment2() {
            @Override
            public File getFile() {
                return officeFile;
            }

            @Override
            public Drive createDriveService(NetHttpTransport transport) {
                return new Drive.Builder(transport, GsonFactory.getDefaultInstance(), request)
                        .setRootUrl(settings.getPreferences().getString("drive_root_url", Drive.DEFAULT_ROOT_URL))
                        .setApplicationName("Mobile Print")
                        .build();
            }

            @Override
            public File getCacheDir() {
                return cacheFile;
            }

            @Override
            public String getAccountName() {
                return mimeType;
            }
        });
        List<String> events = new ArrayList<>();
        task.setCallback(new DocumentUploader.Callback() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onResult(DocumentUploader.Status2 status, Intent intent) {
                events.add(status.name());
            }

            @Override
            public void onEnd() {
                events.add("end");
            }
        });
        task.start();
        for (long end = System.currentTimeMillis() + 10000; events.size() < 2 || events.get(events.size() - 1).equals("end"); ) {
            assertTrue("no result", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> want = new ArrayList<>(List.of("start"));
        if (expected == DocumentUploader.Status2.OK) {
            want.add("end");
        }
        want.add(expected.name());
        assertArrayEquals(want.toArray(), events.toArray());
        return expected == DocumentUploader.Status2.OK
                ? new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.ISO_8859_1) : null;
    }

    private File writeZip(String name, String... entries) throws Exception {
        File file = new File(context.getCacheDir(), name);
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }
}
