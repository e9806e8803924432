/*
 * Robolectric tests for the favourites screen. Each FavActivity is built from an intent carrying a
 * page url and title, and results are checked both through the list adapter and by reading fav_tbl
 * directly. Adding goes through the New button's form, which must arrive prefilled from the
 * intent. A successful add finishes the activity, while a duplicate URL leaves it open and the
 * table unchanged. Deleting one row uses that row's delete view, and deleting all goes through a
 * confirmation dialog.
 */
package com.velnofen.mobileprint.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.db.WebFavoriteDBOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavActivityTest {
    /**
     * Supplies the URLs stored as favourites. It is created in startPages and closed in stopPages
     * for each test.
     */
    private TestPages pages;

    @Before
    public void startPages() throws Exception {
        pages = new TestPages();
    }

    @After
    public void stopPages() {
        pages.close();
    }

    @Test
    public void addDeleteOneAndDeleteAll() {
        String one = pages.url("/one.html");
        String two = pages.url("/two.html");
        addFavorite(one, "/one.html");
        addFavorite(two, "/two.html");
        // the same URL again is refused
        FavActivity again = open(one, "/one.html");
        // isFinishing being false is the only sign from the activity, and the table check shows no
        // second row was written.
        confirmNewFavorite(again);
        assertFalse(again.isFinishing());
        assertEquals(Arrays.asList("/one.html " + one, "/two.html " + two), storedFavorites());

        // delete one
        FavActivity fav = open(one, "/one.html");
        ListView list = fav.findViewById(R.id.list_fav);
        // A newly built activity lists every stored favourite, so the count is 2 here.
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is one, the first added, as the remaining row two proves. Its delete view removes
        // it from the adapter and from fav_tbl with no confirmation.
        list.getAdapter().getView(0, null, list).findViewById(R.id.deleteView).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Arrays.asList("/two.html " + two), storedFavorites());

        // delete all, after the confirmation
        fav.findViewById(R.id.fav_all_delete_button).performClick();
        // Nothing is deleted until the positive button is pressed. clickPositive also idles the
        // looper so the click's posted work has run.
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(storedFavorites().isEmpty());
    }

    private void addFavorite(String url, String title) {
        FavActivity fav = open(url, title);
        confirmNewFavorite(fav);
        assertTrue(fav.isFinishing());
    }

    /** Taps New; the form is prefilled with the page's title and URL; OK saves it. */
    private void confirmNewFavorite(FavActivity fav) {
        fav.findViewById(R.id.button_new).performClick();
        // The form is a platform AlertDialog, so ShadowAlertDialog can fetch it. The ids, as they
        // stand, pair dialog_fav_input_printer_ip_edit_text with the title and
        // dialog_fav_input_printer_name_edit_text with the url.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        Intent intent = fav.getIntent();
        assertEquals(intent.getStringExtra("title"),
                ((EditText) form.findViewById(R.id.dialog_fav_input_printer_ip_edit_text)).getText().toString());
        assertEquals(intent.getStringExtra("url"),
                ((EditText) form.findViewById(R.id.dialog_fav_input_printer_name_edit_text)).getText().toString());
        clickPositive(form);
    }

    /** Opens the favourites the way MyWebView.openFavorites does. */
    private FavActivity open(String url, String title) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FavActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", title);
        // setup() runs the lifecycle up to resume, so the button and list views exist when the
        // test looks them up.
        return Robolectric.buildActivity(FavActivity.class, i).setup().get();
    }

    private static void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so any work the click posted has run before the caller checks the
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> storedFavorites() {
        SQLiteDatabase db = new WebFavoriteDBOpenHelper(RuntimeEnvironment.getApplication())
                .getReadableDatabase();
        List<String> rows = new ArrayList<>();
        // Ordering by id gives a stable order for the assertions to compare. Each row becomes
        // "title url", joined by one space.
        try (Cursor c = db.rawQuery("select title, url from fav_tbl order by id", null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1));
            }
        }
        // Each call opens and closes its own connection, so it sees whatever the activity has
        // already written.
        db.close();
        return rows;
    }
}
