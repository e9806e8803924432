/*
 * Robolectric test for the browsing history screen. Rows are written straight into his_tbl in the
 * shape the browser writes them, then HistoryActivity is opened and its list checked. The list is
 * grouped by date, newest first, with a disabled header item before each date's pages, so three
 * pages over two dates give five items. Deleting the last page of a date also drops that date's
 * header. Deleting all clears both the adapter and the table after confirmation.
 */
package com.velnofen.mobileprint.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.db.WebHistoryDBOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    @Test
    public void listDeleteOneAndDeleteAll() throws Exception {
        // try-with-resources closes the TestPages even when an assertion fails.
        try (TestPages pages = new TestPages()) {
            String a = pages.url("/a.html");
            String b = pages.url("/b.html");
            String c = pages.url("/c.html");
            // b and c share the later date, and c has the later time, so c is listed first under
            // it.
            record("/a.html", a, "20261216", "090000");
            record("/b.html", b, "20261217", "080000");
            record("/c.html", c, "20261217", "100000");

            // newest first, one header per date
            HistoryActivity screen = open();
            ListView list = screen.findViewById(R.id.list_history);
            ListAdapter adapter = list.getAdapter();
            // Two headers plus three pages make 5 items. Item 0 is the newer date's header, shown
            // with slashes between year, month and day, and disabled. Item 1 is c.
            assertEquals(5, adapter.getCount());
            assertEquals("2026/12/17", ((TextView) adapter.getView(0, null, list).findViewById(R.id.dateTextView)).getText().toString());
            assertFalse(adapter.isEnabled(0));
            assertEquals(c, ((TextView) adapter.getView(1, null, list).findViewById(R.id.text_url)).getText().toString());

            // delete one: the last page of a date takes its date header with it
            list.getAdapter().getView(4, null, list).findViewById(R.id.deleteView).performClick();
            assertEquals(3, list.getAdapter().getCount());
            // storedUrls orders by id, so b then c remain.
            assertEquals(Arrays.asList(b, c), storedUrls());

            // delete all, after the confirmation
            screen.findViewById(R.id.his_all_delete_button).performClick();
            // Nothing is deleted until the positive button is pressed. Idling the main looper lets
            // the work the click posts run before the checks.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, list.getAdapter().getCount());
            assertTrue(storedUrls().isEmpty());
        }
    }

    /**
     * setup() brings the activity to resume, so the list and its adapter are in place when the
     * test reads them.
     */
    private static HistoryActivity open() {
        return Robolectric.buildActivity(HistoryActivity.class).setup().get();
    }

    /** A history row as MyWebView.saveHistory writes it. */
    private static void record(String title, String url, String date, String time) {
        // Each insert opens its own writable connection and closes it, so the row is written
        // before the activity reads the table.
        SQLiteDatabase db = new WebHistoryDBOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("url", url);
        cv.put("date", date);
        cv.put("time", time);
        db.insert("his_tbl", null, cv);
        db.close();
    }

    private static List<String> storedUrls() {
        SQLiteDatabase db = new WebHistoryDBOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        List<String> urls = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("select url from his_tbl order by id", null)) {
            while (cursor.moveToNext()) {
                urls.add(cursor.getString(0));
            }
        }
        db.close();
        return urls;
    }
}
