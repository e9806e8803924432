/*
 * Robolectric tests drive PreviewActivity's Print and printer-info buttons against a PrinterStub
 * started for each test, then check what reached the stub. openPreview stores one printer at the
 * stub's host with the chosen PDL, the protocol and a copy count of "2". It then writes a red JPEG
 * to the cache directory and opens the preview on that file. Each test clicks a button and calls
 * await, which runs the main looper until the result appears: the stub's job list, a dialog
 * fragment, a notification or a started activity.
 */
package com.velnofen.mobileprint.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velnofen.mobileprint.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import app.print.PrinterOption;
import app.print2.FileType;
import app.print2.Printer;
import app.print2.PrinterCapabilities;
import app.printui.MessageDialogFragment;
import app.printui.ProgressDialog2;
import app.printui.ProtocolErrorDialogFragment;
import settings.CommonSettingsStore;
import settings.PrinterRepository;
import stubs.PrinterStub;

/**
 * Printing from the preview's Print button and opening the printer info, against the stand-in
 * printer: the preview checks the printer, makes the job and sends it by the protocol setting.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewPrintTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PrinterStub printer;

    @Before
    public void setUp() throws Exception {
        // Marks the licence as agreed in the application's settings before any activity is built
        // in this test.
        new CommonSettingsStore(context).setAgreedToLicense(true);
        printer = PrinterStub.start();
        // Called right after the stub starts and before openPreview, so the protocol and copy
        // values that openPreview stores are written after this call.
        printer.print.configureApp();
    }

    @After
    public void tearDown() throws Exception {
        // The unreachable-printer test also closes the stub partway through, and this still runs
        // after it.
        printer.close();
    }

    /**
     * Writes the whole input for one print. The printer list holds one "Office" printer at the
     * stub's host, index 0 is selected, and the protocol and copies "2" are stored. A 120×160 red
     * JPEG at quality 90 becomes the intent's "path" extra. setup() takes the activity through
     * create, start and resume, so the returned preview accepts clicks at once.
     */
    private PreviewActivity openPreview(FileType pdl, String protocol) throws Exception {
        PrinterRepository printers = new PrinterRepository(context);
        // List.of gives an immutable list, so its single printer is copied into an ArrayList
        // before savePrinters receives it.
        printers.savePrinters(new ArrayList<>(List.of(new Printer("Office", new PrinterCapabilities(true, true, pdl), printer.host))));
        printers.setSelectedPrinter(0);
        CommonSettingsStore store = new CommonSettingsStore(context);
        store.setProtocol(protocol);
        // This is the value the RAW test expects to see as "@PJL SET COPIES=2" in the sent job.
        store.setCopy("2");
        File image = new File(context.getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Robolectric.buildActivity(PreviewActivity.class,
                new Intent(context, PreviewActivity.class).putExtra("path", image.getPath())).setup().get();
    }

    /**
     * Polls up to 1000 rounds, and each round runs the queued main-looper tasks and then sleeps 20
     * ms, so a background send gets about 20 seconds. Robolectric's main looper only runs posted
     * callbacks when it is idled, so without idle() the results posted back to the UI would never
     * arrive.
     */
    private static void await(Supplier<Boolean> done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a result that lands during the
        // last sleep still passes.
        assertTrue("timed out", done.get());
    }

    /**
     * ISO-8859-1 maps every byte to exactly one char, so binary job data never fails to decode and
     * the PJL lines can be found with contains.
     */
    private static String text(File job) throws Exception {
        return new String(Files.readAllBytes(job.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void printingAnImageOverRawSendsOnePjlPclJobWithTheChosenCopies() throws Exception {
        PreviewActivity preview = openPreview(FileType.PCL, "RAW");
        preview.findViewById(R.id.preview_button_print).performClick();

        // The click returns before the job is sent, so the test waits until the stub holds exactly
        // one job.
        await(() -> printer.print.jobs().size() == 1);
        String job = text(printer.print.jobs().get(0));
        assertTrue(job.contains("@PJL SET COPIES=2\n"));
        assertTrue(job.contains("@PJL ENTER LANGUAGE=PCL\n"));
        assertTrue(job.contains("PortName=" + printer.host));
    }

    @Test
    public void printingOverIppAndIppsSendsThePdfJob() throws Exception {
        for (String protocol : new String[]{"IPP", "IPPS"}) {
            PreviewActivity preview = openPreview(FileType.PDF, protocol);
            // Jobs from the first round stay in the stub's list, so the count taken before each
            // click picks out the job that round appends: index 0 for IPP, index 1 for IPPS.
            int before = printer.print.jobs().size();
            preview.findViewById(R.id.preview_button_print).performClick();
            await(() -> printer.print.jobs().size() == before + 1);
            String job = text(printer.print.jobs().get(before));
            assertTrue(job.contains("@PJL ENTER LANGUAGE=PDF\n"));
            assertTrue(job.contains("%PDF-1.2\n"));
        }
    }

    @Test
    public void busyUntrustedAndUnreachablePrintersShowTheirErrorDialogs() throws Exception {
        // With the stub refusing jobs, the IPP print ends in the protocol error dialog, which is
        // found by its DialogCode name used as the fragment tag.
        printer.print.acceptingJobs = false;
        PreviewActivity preview = openPreview(FileType.PDF, "IPP");
        preview.findViewById(R.id.preview_button_print).performClick();
        await(() -> preview.getSupportFragmentManager().findFragmentByTag(BaseActivity.DialogCode.PRINT_PROTOCOL_NOT_AVAILABLE.name()) instanceof ProtocolErrorDialogFragment);
        // Restored before the IPPS attempt, so there the certificate check is the only refusal.
        printer.print.acceptingJobs = true;

        // IPPS with certificate checking on: the stand-in's self-signed key is refused
        new CommonSettingsStore(context).setShouldVerifyCerts(true);
        PreviewActivity secure = openPreview(FileType.PDF, "IPPS");
        secure.findViewById(R.id.preview_button_print).performClick();
        // The certificate failure shows a MessageDialogFragment under the generic "Dialog_Tag"
        // tag, not a DialogCode tag.
        await(() -> secure.getSupportFragmentManager().findFragmentByTag("Dialog_Tag") instanceof MessageDialogFragment);
        // Neither the refused IPP job nor the rejected IPPS connection left a job in the stub.
        assertEquals(0, printer.print.jobs().size());

        // After the stub is closed, the first preview prints again to the same host, and nothing
        // answers there.
        printer.close();
        preview.findViewById(R.id.preview_button_print).performClick();
        await(() -> preview.getSupportFragmentManager().findFragmentByTag(BaseActivity.DialogCode.DEVICE_NOT_FOUND_ERROR.name()) != null);
    }

    @Test
    public void cancelInTheProgressDialogStopsTheSending() throws Exception {
        // Pausing the stub holds the send open, so the progress dialog stays up long enough to be
        // cancelled.
        printer.print.paused = true;
        PreviewActivity preview = openPreview(FileType.PCL, "RAW");
        preview.findViewById(R.id.preview_button_print).performClick();
        await(() -> preview.getSupportFragmentManager().findFragmentByTag(BaseActivity.DialogCode.PRINT_SEND.name()) instanceof ProgressDialog2);
        ProgressDialog2 progress = (ProgressDialog2) preview.getSupportFragmentManager().findFragmentByTag(BaseActivity.DialogCode.PRINT_SEND.name());
        ((AlertDialog) progress.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String cancelled = context.getString(R.string.notification_printing_cancel);
        // The cancel shows up as a notification whose text equals the notification_printing_cancel
        // string.
        await(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> cancelled.equals(n.extras.getString(Notification.EXTRA_TEXT))));
        // The stub is resumed before the check, and the check looks only once for a completion
        // notification, at that moment.
        printer.print.paused = false;
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .noneMatch(n -> context.getString(R.string.notification_comp).equals(n.extras.getString(Notification.EXTRA_TEXT))));
    }

    @Test
    public void printerInfoListsTheStandInsTonerLevelsAndStatus() throws Exception {
        PreviewActivity preview = openPreview(FileType.PCL, "RAW");
        preview.findViewById(R.id.preview_button_printer_info).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can still
        // take it and pass it on to start PrinterInfoActivity.
        await(() -> shadowOf(preview).peekNextStartedActivity() != null);
        Intent next = shadowOf(preview).getNextStartedActivity();
        assertEquals(PrinterInfoActivity.class.getName(), next.getComponent().getClassName());

        // Closing the controller at the end of the block lets Robolectric tear the info activity
        // down.
        try (ActivityController<PrinterInfoActivity> info = Robolectric.buildActivity(PrinterInfoActivity.class, next).setup()) {
            ListView list = info.get().findViewById(R.id.printerInfoListView);
            Map<String, String> rows = new HashMap<>();
            // getView is called for every row, so the adapter builds each row's view as well as
            // giving out its data.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                PrinterOption row = (PrinterOption) list.getAdapter().getItem(i);
                // Rows are keyed by their displayed label, and a repeated label would keep only
                // its last value.
                rows.put(row.getSettingList(), row.getSettingData());
                list.getAdapter().getView(i, null, list);
            }
            assertEquals(printer.name, rows.get("Name"));
            assertEquals(printer.host, rows.get("IP address"));
            assertEquals("Online", rows.get("Status"));
            assertEquals("Color", rows.get("Type"));
            assertEquals("80%", rows.get("Toner (black)"));
            assertEquals("60%", rows.get("Toner (cyan)"));
            assertEquals("40%", rows.get("Toner (magenta)"));
            assertEquals("20%", rows.get("Toner (yellow)"));
            assertEquals("80%", rows.get("Image drum (black)"));
            assertEquals("75%", rows.get("Waste toner box"));
        }
    }
}
