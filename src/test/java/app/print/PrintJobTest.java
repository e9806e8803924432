/*
 * setUp starts a PrinterStub and configures the app for it, and tearDown closes it, so each test
 * has its own printer. The test builds a PrintTask for the printer's raw host with image settings
 * and a 32 MiB job file. It keeps the printer paused, cancels once sending has begun, and checks
 * that no result comes and no received job is complete.
 */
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
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import app.print2.DocumentType;
import app.print2.FileType;
import app.print2.PrinterCapabilities;
import app.print3.Orientation;
import stubs.PrinterStub;

/**
 * Sending as the preview screen runs it (PrintTask with the preview's settings), against the
 * stand-in printer, where the screen test cannot reach: a cancel while the job data is still
 * going out.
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
    public void cancelWhileTheDataIsStillGoingOutStopsTheJob() throws Exception {
        PrintSettings settings = imageSettings("RAW", FileType.PCL);
        File job = new File(context.getCacheDir(), "big.pcl");
        try (FileOutputStream out = new FileOutputStream(job)) {
            // 32 * 1024 * 1024 = 33,554,432 zero bytes; each received job is compared against this
            // length below.
            out.write(new byte[32 * 1024 * 1024]);
        }
        // The printer stays paused from before start until the cancel has been reported.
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
        // Waits for onStart and then 300 ms more, so the cancel falls after sending has begun.
        await(started::get);
        Thread.sleep(300);
        task.cancel(true);
        await(cancelled::get);
        // The printer is unpaused only after the cancel and then given 300 ms, so anything still
        // arriving is counted before the checks.
        printer.print.paused = false;
        Thread.sleep(300);
        // A cancelled job delivers nothing to the result listener.
        assertEquals(null, result.get());
        // The loop checks only jobs that arrived; if none arrived, it passes.
        for (File received : printer.print.jobs()) {
            assertTrue(received.length() < job.length());
        }
    }

    /**
     * Builds settings for one 60 x 40 blue JPEG page, with the page list and the selected pages
     * being the same list. The protocol goes into setFileName and the printer host into setTitle.
     */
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

    /**
     * Polls every 10 ms for up to 20 seconds and idles the main looper each time so listeners
     * posted there run. Passing the deadline fails the test with "timed out", and an interrupt is
     * rethrown as an AssertionError.
     */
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
