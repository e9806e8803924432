/*
 * Each test writes an input file to the app cache and builds a converter through ConverterFactory
 * with a fresh CommonSettingsStore and a 1.414 page ratio. It runs the converter in ConvertTask,
 * then checks the result type, the page count and the pixel size of each page file. convert is
 * static and package-visible, so it is the shared way to wait for a conversion.
 */
package app.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import app.print.PageLayout;
import app.print2.DocumentType;
import app.print3.Orientation;
import settings.CommonSettingsStore;

/**
 * Text files and captured web pages become page JPEGs through ConverterFactory and ConvertTask, as
 * the preview runs them. (PdfRenderer has no Robolectric shadow: a PDF gives no pages here.)
 */
@RunWith(RobolectricTestRunner.class)
public class PageConversionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 500 times at 20 ms, about 10 seconds, and idles the main looper each round so a
     * result callback posted there can run. It returns null if no result came.
     */
    static ConvertTask.ConvertInput convert(PageConverter converter) throws InterruptedException {
        AtomicReference<ConvertTask.ConvertInput> result = new AtomicReference<>();
        ConvertTask task = new ConvertTask(converter);
        task.setResultCallback(result::set);
        task.start();
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    /**
     * 1.414 is the height-to-width ratio that the page sizes below are checked against: 800 wide
     * gives 1131 and 500 wide gives 707.
     */
    private PageConverter converterFor(DocumentType type, String path, Orientation orientation) {
        return new ConverterFactory(new CommonSettingsStore(context))
                .createConverter(type, new PageConverter.ConvertOptions(1.414f, orientation, new PageLayout(path)));
    }

    /**
     * Decodes only the header bounds, so no bitmap is allocated.
     */
    private static void assertSize(int width, int height, PageLayout page) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(page.getName(), options);
        assertEquals(width, options.outWidth);
        assertEquals(height, options.outHeight);
    }

    @Test
    public void textFileBecomesPortraitPages() throws Exception {
        File text = new File(context.getCacheDir(), "notes.txt");
        try (FileWriter writer = new FileWriter(text)) {
            // Each line is short, so only the line count decides the page count.
            for (int i = 1; i <= 100; i++) {
                writer.write("line " + i + "\n");
            }
        }
        ConvertTask.ConvertInput input = convert(converterFor(DocumentType.TXT, text.getPath(), Orientation.PORTRAIT));
        // A TXT input comes back typed as TXT_IMAGE.
        assertEquals(DocumentType.TXT_IMAGE, input.getType());
        // 12 pt text with 0.5 spacing: 47 lines a page, so 100 lines fill 3 pages.
        assertEquals(3, input.getPages().size());
        for (PageLayout page : input.getPages()) {
            assertTrue(new File(page.getName()).length() > 0);
            // 800 * 1.414 = 1131.2, which gives 1131.
            assertSize(800, 1131, page);
        }
    }

    @Test
    public void blankLinesKeepTheirSpace() throws Exception {
        File text = new File(context.getCacheDir(), "paragraphs.txt");
        try (FileWriter writer = new FileWriter(text)) {
            for (int i = 1; i <= 50; i++) {
                writer.write("paragraph " + i + "\n\n");
            }
        }
        // 50 lines and 50 blank lines at 47 lines a page fill 3 pages.
        assertEquals(3, convert(converterFor(DocumentType.TXT, text.getPath(), Orientation.PORTRAIT)).getPages().size());
    }

    @Test
    public void webCaptureIsCutIntoPagesAndTheLastIsPadded() throws Exception {
        File capture = new File(context.getCacheDir(), "tmpwebcapture.jpg");
        try (FileOutputStream out = new FileOutputStream(capture)) {
            // A blank 500 x 1800 JPEG: only its size matters for the cut.
            Bitmap.createBitmap(500, 1800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ConvertTask.ConvertInput portrait = convert(converterFor(DocumentType.WEB, capture.getPath(), Orientation.PORTRAIT));
        assertEquals(DocumentType.SPLIT_WEB, portrait.getType());
        // Page height 500 * 1.414 = 707: two full pages and a padded third.
        assertEquals(3, portrait.getPages().size());
        for (PageLayout page : portrait.getPages()) {
            assertSize(500, 707, page);
        }
        // The same capture again, now cut at the landscape height.
        ConvertTask.ConvertInput landscape = convert(converterFor(DocumentType.WEB, capture.getPath(), Orientation.LANDSCAPE));
        // Landscape pages are 500 / 1.414 = 353 high: 1800 / 353 gives 6 pages.
        assertEquals(6, landscape.getPages().size());
        // The sixth page holds rows 1765 to 1799, which is 35 rows, and it is padded to the full
        // 353.
        assertSize(500, 353, landscape.getPages().get(5));
    }

    @Test
    public void unreadableInputGivesNoPages() throws Exception {
        // A missing path for TXT and for PDF, and then an existing empty text file, must each
        // still deliver a result, and that result must hold no pages. A missing result would fail
        // here as a null.
        String missing = new File(context.getCacheDir(), "missing.txt").getPath();
        assertFalse(convert(converterFor(DocumentType.TXT, missing, Orientation.PORTRAIT)).hasPages());
        assertFalse(convert(converterFor(DocumentType.PDF, missing, Orientation.PORTRAIT)).hasPages());
        File empty = new File(context.getCacheDir(), "empty.txt");
        assertTrue(empty.createNewFile());
        assertFalse(convert(converterFor(DocumentType.TXT, empty.getPath(), Orientation.PORTRAIT)).hasPages());
    }
}
