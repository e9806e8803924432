package app.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import app.print2.ConvertTask;
import app.print2.DocumentType;
import app.print2.FileType;
import app.print2.PrintJobFactory;
import app.print2.PrinterCapabilities;
import app.print2.UserAuth;
import app.print3.Orientation;
import settings.CommonSettingsStore;
import stubs.PrinterStub;

/**
 * The print jobs as the preview screen runs them: PrintJobFactory makes the job file, PrintTask
 * sends it by the protocol setting to the stand-in printer.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintJobTest {
    private PrinterStub printer;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        printer = PrinterStub.start();
        printer.print.configureApp();
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    @Test
    public void imageOverRawReachesThePrinterAsOnePjlPclJobWithTheChosenSettings() throws Exception {
        CommonSettingsStore store = new CommonSettingsStore(context);
        store.setCopy("3");
        store.setColor("set_mono");
        UserAuth auth = new UserAuth(context.getSharedPreferences("userAuth_preference", Context.MODE_PRIVATE));
        auth.setEnabled(true);
        auth.setUserId("4711");
        auth.setUserName("alice");
        auth.save(context.getSharedPreferences("userAuth_preference", Context.MODE_PRIVATE));

        PrintSettings settings = imageSettings("RAW", FileType.PCL);
        File job = createJob(settings);
        assertEquals(PrintTask.JobResult.SUCCESS, send(settings, job));

        assertTrue(printer.print.awaitJobs(1, 5000));
        assertEquals(1, printer.print.jobs().size());
        String received = new String(Files.readAllBytes(printer.print.jobs().get(0).toPath()), StandardCharsets.ISO_8859_1);
        assertEquals(job.length(), received.length());
        assertTrue(received.contains("@PJL SET COPIES=3\n"));
        assertTrue(received.contains("@PJL SET RENDERMODE=GRAYSCALE\n"));
        assertTrue(received.contains("@PJL OKIJOBACCOUNTJOB JOBACCOUNTID=4711 USERID=\"alice\""));
        assertTrue(received.contains("PortName=" + printer.print.raw.getHost()));
        assertTrue(received.contains("@PJL ENTER LANGUAGE=PCL\n"));
    }

    @Test
    public void pdfOverIppAndIppsReachesThePrinterAsPrintJobsWithThePdfJob() throws Exception {
        for (String protocol : new String[]{"IPP", "IPPS"}) {
            PrintSettings settings = imageSettings(protocol, FileType.PDF);
            File job = createJob(settings);
            assertEquals(protocol, PrintTask.JobResult.SUCCESS, send(settings, job));
        }

        assertEquals(2, printer.print.jobs().size());
        assertTrue(printer.print.jobs().get(0).getName().endsWith("-ipp.prn"));
        assertTrue(printer.print.jobs().get(1).getName().endsWith("-ipps.prn"));
        for (File received : printer.print.jobs()) {
            String text = new String(Files.readAllBytes(received.toPath()), StandardCharsets.ISO_8859_1);
            assertTrue(text.contains("@PJL ENTER LANGUAGE=PDF\n"));
            assertTrue(text.contains("%PDF-1.2\n"));
            assertTrue(text.contains("%%EOF"));
        }
    }

    @Test
    public void busyUnreachableAndUntrustedPrintersEndTheJobWithTheirErrors() throws Exception {
        PrintSettings settings = imageSettings("IPP", FileType.PDF);
        File job = createJob(settings);
        printer.print.acceptingJobs = false;
        assertEquals(PrintTask.JobResult.PROTOCOL_ERROR, send(settings, job));
        printer.print.acceptingJobs = true;

        settings.setFileName("IPPS");
        assertEquals(PrintTask.JobResult.TLS_ERROR, send(settings, job, true));

        settings.setFileName("RAW");
        printer.print.raw.close();
        assertEquals(PrintTask.JobResult.FAILED, send(settings, job));
        assertEquals(0, printer.print.jobs().size());
    }

    @Test
    public void cancelDuringSendingStopsTheJob() throws Exception {
        PrintSettings settings = imageSettings("RAW", FileType.PCL);
        File job = new File(context.getCacheDir(), "big.pcl");
        try (FileOutputStream out = new FileOutputStream(job)) {
            out.write(new byte[32 * 1024 * 1024]);
        }
        printer.print.paused = true;
        AtomicReference<PrintTask.JobResult> result = new AtomicReference<>();
        AtomicReference<Boolean> cancelled = new AtomicReference<>(false);
        AtomicReference<Boolean> started = new AtomicReference<>(false);
        PrintTask task = new PrintTask.Builder(context).setJobInfo(new PrinterInfo(printer.print.raw.getHost()))
                .setSettings(settings).setFile(job).build();
        task.setStateListener(new PrintTask.StateListener() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onStart() {
                started.set(true);
            }
        });
        task.setResultListener(result::set);
        task.setCancelListener(() -> cancelled.set(true));
        task.start();
        await(started::get);
        Thread.sleep(300);
        task.cancel(true);
        await(cancelled::get);
        printer.print.paused = false;
        Thread.sleep(300);
        assertEquals(null, result.get());
        for (File received : printer.print.jobs()) {
            assertTrue(received.length() < job.length());
        }
    }

    PrintSettings imageSettings(String protocol, FileType pdl) throws Exception {
        File image = new File(context.getCacheDir(), "page1.jpg");
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<PageLayout> pages = new ArrayList<>();
        pages.add(new PageLayout(image.getPath(), 1));
        PrintSettings settings = new PrintSettings();
        settings.setFileName(protocol);
        settings.setTitle(printer.print.raw.getHost());
        settings.setOptions(new PrinterCapabilities(true, true, pdl));
        settings.setPaper(DocumentType.MULTIPLE);
        settings.setOrientation(Orientation.PORTRAIT);
        settings.setPages(pages);
        settings.setSelectedPages(pages);
        settings.setPageCount(1);
        settings.setPageIndex(1);
        settings.setMarginLeft(800);
        settings.setMarginTop(1131);
        settings.setMarginRight(1.414f);
        return settings;
    }

    File createJob(PrintSettings settings) {
        AtomicReference<ConvertTask.ConvertResult> result = new AtomicReference<>();
        AtomicReference<File> file = new AtomicReference<>();
        ConvertTask task = new PrintJobFactory(context).createJob(settings);
        task.setCallback((r, f) -> {
            result.set(r);
            file.set(f);
        });
        task.start();
        await(() -> result.get() != null);
        assertEquals(ConvertTask.ConvertResult.SUCCESS, result.get());
        return file.get();
    }

    PrintTask.JobResult send(PrintSettings settings, File job) {
        return send(settings, job, false);
    }

    PrintTask.JobResult send(PrintSettings settings, File job, boolean verifyCerts) {
        AtomicReference<PrintTask.JobResult> result = new AtomicReference<>();
        PrintTask task = new PrintTask.Builder(context).setJobInfo(new PrinterInfo(printer.print.raw.getHost()))
                .setSettings(settings).setFile(job).setSecure(verifyCerts).build();
        task.setStateListener(new PrintTask.StateListener() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onStart() {
            }
        });
        task.setResultListener(result::set);
        task.start();
        await(() -> result.get() != null);
        return result.get();
    }

    public static void await(Supplier<Boolean> done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.get()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
