/*
 * Writes numbered blank JPEG pages to the cache, runs NupFileCreateTask and RotateImageTask on
 * them and waits for each done listener, then checks sheet counts, page numbers and decoded sizes.
 * The range rule is checked directly on PrintRange. Every call to pages reuses the names page1.jpg
 * upward, so later calls overwrite earlier files.
 */
package app.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import app.print3.Orientation;
import app.print3.PrintRange;

/**
 * N-up sheets, page rotation and the page range rule, on page JPEGs in the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class PageSheetTest {

    /**
     * Page numbers start at 1 and match the file name.
     */
    private static ArrayList<PageLayout> pages(int count, int width, int height) throws IOException {
        ArrayList<PageLayout> pages = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            File file = AppPaths.cacheFile("page" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            pages.add(new PageLayout(file.getPath(), i));
        }
        return pages;
    }

    /**
     * Waits at most 500 rounds of 20 ms and idles the main looper so a listener posted there can
     * fire. A timeout leaves the reference null, and the caller then fails on it.
     */
    private static void await(AtomicReference<?> done) throws InterruptedException {
        for (int i = 0; i < 500 && done.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int[] size(PageLayout page) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(page.getName(), options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Every call makes portrait sheets at ratio 1.414; layout is the only argument that changes.
     */
    private static ArrayList<PageLayout> nup(ArrayList<PageLayout> pages, int layout) throws InterruptedException {
        AtomicReference<NupFileCreateTask> done = new AtomicReference<>();
        NupFileCreateTask task = new NupFileCreateTask(new NupFileCreateTask.NupParams(Orientation.PORTRAIT, pages, layout, 1.414f, 0, 1));
        task.setDoneListener(done::set);
        task.start();
        await(done);
        return done.get().getResults();
    }

    @Test
    public void twoUpAndFourUpMakeOneSheetPerGroup() throws Exception {
        ArrayList<PageLayout> pages = pages(5, 800, 1131);
        // Layout 1 puts two pages on a sheet: 5 pages give ceil(5 / 2) = 3 sheets.
        ArrayList<PageLayout> twoUp = nup(pages, 1);
        assertEquals(3, twoUp.size());
        // Layout 2 puts four pages on a sheet: ceil(5 / 4) = 2.
        ArrayList<PageLayout> fourUp = nup(pages, 2);
        assertEquals(2, fourUp.size());
        for (PageLayout sheet : fourUp) {
            // A sheet carries page number -1 and keeps the 800 x 1131 size of its source pages.
            assertEquals(-1, sheet.getPageNumber());
            assertEquals(800, size(sheet)[0]);
            assertEquals(1131, size(sheet)[1]);
        }
        // Layout 0 makes no sheets at all.
        assertTrue(nup(pages, 0).isEmpty());
    }

    @Test
    public void rotationTurnsOnlyTheChosenPages() throws Exception {
        ArrayList<PageLayout> pages = pages(2, 400, 300);
        PageLayout first = pages.get(0);
        AtomicReference<RotateImageTask> done = new AtomicReference<>();
        // The filter compares by identity, so only the first page object is rotated.
        RotateImageTask task = new RotateImageTask(new RotateImageTask.RotateParams(pages, 90, page -> page == first));
        task.setDoneListener(done::set);
        task.start();
        await(done);
        ArrayList<PageLayout> rotated = done.get().getResults();
        assertEquals(2, rotated.size());
        // A rotated page is a new PageLayout with the old page number, and 90 degrees turns 400 x
        // 300 into 300 x 400. A page left alone stays the same object.
        assertNotSame(first, rotated.get(0));
        assertEquals(1, rotated.get(0).getPageNumber());
        assertEquals(300, size(rotated.get(0))[0]);
        assertEquals(400, size(rotated.get(0))[1]);
        assertSame(pages.get(1), rotated.get(1));
    }

    @Test
    public void pageRangeMustLieWithinTheDocument() {
        // For SCOPE_PRINT, start must be at least 1 and not after end, and end must be at most the
        // page count, which is 5 here. CURRENT_PRINT passes even with 0 to 9.
        assertTrue(new PrintRange(2, 5, 5, PrintRange.PrintScope.SCOPE_PRINT).isValidRange());
        assertFalse(new PrintRange(0, 3, 5, PrintRange.PrintScope.SCOPE_PRINT).isValidRange());
        assertFalse(new PrintRange(4, 2, 5, PrintRange.PrintScope.SCOPE_PRINT).isValidRange());
        assertFalse(new PrintRange(3, 6, 5, PrintRange.PrintScope.SCOPE_PRINT).isValidRange());
        assertTrue(new PrintRange(0, 9, 5, PrintRange.PrintScope.CURRENT_PRINT).isValidRange());
    }
}
