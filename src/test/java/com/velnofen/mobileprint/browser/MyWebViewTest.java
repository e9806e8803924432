/*
 * Robolectric tests for the in-app browser MyWebView and the screens it starts for results:
 * history, favourites, windows and web settings. Each test launches the browser and drives it
 * through the address field, menu items and buttons. It then checks the URL the current WebView
 * last loaded, or the PreviewActivity intent the browser starts. Robolectric's WebView lays out
 * nothing and calls no client by itself. So the tests size pages by hand and call onPageStarted
 * and onPageFinished themselves. Child screens are built from the recorded request intent, and
 * their results are handed back with receiveResult.
 */
package com.velnofen.mobileprint.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.ListPreference;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.activity.PreviewActivity;
import com.velnofen.mobileprint.db.WebHistoryDBOpenHelper;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.print.AppPaths;
import app.printui.WebSettingFragment;
import settings.CommonSettingsStore;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewTest {
    /**
     * Supplies the page URLs. It is recreated in setUp and closed in tearDown, so each test gets
     * its own.
     */
    private TestPages pages;

    @Before
    public void setUp() throws Exception {
        // as the licence dialog's agree button stores it
        new CommonSettingsStore(RuntimeEnvironment.getApplication()).setAgreedToLicense(true);
        pages = new TestPages();
    }

    @After
    public void tearDown() {
        pages.close();
    }

    @Test
    public void typedUrlOpensAndOtherWordsAreSearched() {
        MyWebView web = launch().get();
        // With no URL in the intent, the browser starts on web_home_default_url.
        assertEquals(web.getString(R.string.web_home_default_url), lastLoaded(web));

        type(web, pages.url("/typed.html"));
        assertEquals(pages.url("/typed.html"), lastLoaded(web));

        type(web, "mobile print");
        // Text that is not a URL goes into the web_search_url template with the words
        // percent-encoded, so the space in mobile print becomes %20.
        assertEquals(web.getString(R.string.web_search_url, "mobile%20print"), lastLoaded(web));
    }

    @Test
    public void capturedPageOpensInThePreview() {
        MyWebView web = launch().get();
        type(web, pages.url("/capture.html"));
        WebView page = web.getCurrentWebView();
        // Robolectric's WebView lays out no content: the page gets the size a rendered page has
        page.setMinimumWidth(320);
        page.setMinimumHeight(480);

        // Pressing preview captures the sized WebView and starts the preview.
        web.findViewById(R.id.button_preview).performClick();

        // The preview is started with startActivity, not for a result, so getNextStartedActivity
        // finds it. Its path extra must equal AppPaths.webCapturePath, and the file there must be
        // non-empty.
        Intent preview = shadowOf(web).getNextStartedActivity();
        assertNotNull(preview);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        String path = preview.getStringExtra("path");
        assertEquals(AppPaths.webCapturePath(web), path);
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void sharedUrlOpensInANewWindowAndIsCaptured() throws Exception {
        String url = pages.url("/shared.html");
        // A share arrives as ACTION_SEND with text/plain and the URL as EXTRA_TEXT.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        // the manifest offers the browser for shared text
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0)
                .stream().anyMatch(r -> MyWebView.class.getName().equals(r.activityInfo.name)));

        // setClass aims the intent at MyWebView while keeping the action, type and extra, so the
        // browser opens the shared URL in a single window.
        MyWebView web = Robolectric.buildActivity(MyWebView.class,
                send.setClass(RuntimeEnvironment.getApplication(), MyWebView.class)).setup().get();
        assertEquals(1, web.getWebViews().size());
        assertEquals(url, lastLoaded(web));
        WebView page = web.getCurrentWebView();
        page.setMinimumWidth(320);
        page.setMinimumHeight(480);

        // 3 s after the page has loaded it is captured and previewed
        loaded(page, url);
        // Waits 3.5 s of real time, half a second past the capture delay, then drains the main
        // looper so whatever the delay posted can run.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        Intent preview = shadowOf(web).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(AppPaths.webCapturePath(web), preview.getStringExtra("path"));
    }

    @Test
    public void pageWithNothingToCaptureShowsTheError() {
        MyWebView web = launch().get();
        // The WebView is left unsized, so there is nothing to capture. The browser shows
        // error_caputure in a dialog and starts no preview.
        web.findViewById(R.id.button_preview).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(web.getString(R.string.error_caputure), message.getText().toString());
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void sharedContentWithoutTextGoesToThePreview() {
        Intent send = new Intent(RuntimeEnvironment.getApplication(), MyWebView.class)
                .setAction(Intent.ACTION_SEND).setType("text/plain");
        // an activity that finishes in onCreate goes no further
        MyWebView web = Robolectric.buildActivity(MyWebView.class, send).create().get();
        // With no EXTRA_TEXT, the share intent is passed on to PreviewActivity with ACTION_SEND
        // kept, and the browser finishes.
        Intent preview = shadowOf(web).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, preview.getAction());
        assertTrue(web.isFinishing());
    }

    @Test
    public void historyIsRecordedOncePerPageADayAndOpens() {
        MyWebView web = launch().get();
        String a = pages.url("/a.html");
        String b = pages.url("/b.html");
        // a visit of yesterday stays a row of its own
        String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // Written with a raw insert so the row sits under yesterday's date. The title column
        // simply holds the URL.
        SQLiteDatabase db = new WebHistoryDBOpenHelper(web).getWritableDatabase();
        db.execSQL("insert into his_tbl (title, url, date, time) values (?, ?, ?, '120000')",
                new Object[] {a, a, yesterday});
        db.close();
        // Today a, b, a: the second visit to a is not stored again, so today adds two rows. With
        // yesterday's row that makes 3.
        load(web, a);
        load(web, b);
        load(web, a);
        assertEquals(3, count("HIS_DATA", "his_tbl"));

        // menu History, tap a page: the browser opens it
        shadowOf(web).clickMenuItem(MyWebView.MenuAction.HISTORY.ordinal());
        ShadowActivity.IntentForResult request = shadowOf(web).getNextStartedActivityForResult();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, request.intent).setup().get();
        ListView list = history.findViewById(R.id.list_history);
        // today's header and two pages, yesterday's header and one page
        assertEquals(5, list.getAdapter().getCount());
        // Both pages were stored today, possibly with the same time, so the test taps whichever of
        // items 1 and 2 holds b.
        shadowOf(list).performItemClick(b.equals(((HistoryListItem) list.getAdapter().getItem(1)).getUrl()) ? 1 : 2);
        // Tapping a page finishes HistoryActivity with a result, and the browser loads that page
        // once the result is delivered.
        returnResult(web, request, history);
        assertEquals(b, lastLoaded(web));
    }

    @Test
    public void favoriteAddedFromThePageOpens() {
        MyWebView web = launch().get();
        String url = pages.url("/fav.html");
        load(web, url);

        // FAVORITE starts FavActivity for a result from the current page, so New saves that page.
        shadowOf(web).clickMenuItem(MyWebView.MenuAction.FAVORITE.ordinal());
        ShadowActivity.IntentForResult request = shadowOf(web).getNextStartedActivityForResult();
        FavActivity fav = Robolectric.buildActivity(FavActivity.class, request.intent).setup().get();
        fav.findViewById(R.id.button_new).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Counting rows in the FAV_DATA database confirms the save without going through the
        // activity.
        assertEquals(1, count("FAV_DATA", "fav_tbl"));

        // Moving to another page first means only the chosen favourite can bring url back.
        type(web, pages.url("/other.html"));
        shadowOf(web).clickMenuItem(MyWebView.MenuAction.FAVORITE.ordinal());
        request = shadowOf(web).getNextStartedActivityForResult();
        fav = Robolectric.buildActivity(FavActivity.class, request.intent).setup().get();
        // Row 0 is the only favourite, the page saved above.
        shadowOf((ListView) fav.findViewById(R.id.list_fav)).performItemClick(0);
        returnResult(web, request, fav);
        assertEquals(url, lastLoaded(web));
    }

    @Test
    public void windowsAddSwitchAndClose() {
        MyWebView web = launch().get();
        // Kept so windows can be compared by reference, since a new window loads the same home URL
        // as the first.
        WebView first = web.getCurrentWebView();

        // add
        WindowsActivity windows = openWindows(web);
        // button_window adds a window, makes it current and finishes WindowsActivity. The new
        // window opens at the default home URL.
        windows.findViewById(R.id.button_window).performClick();
        returnResult(web, windowsRequest, windows);
        assertEquals(2, web.getWebViews().size());
        WebView second = web.getCurrentWebView();
        assertTrue(second != first);
        assertEquals(web.getString(R.string.web_home_default_url), lastLoaded(web));

        // switch
        windows = openWindows(web);
        // Item 0 is the first window, matching the order web.getWebViews() keeps.
        shadowOf((ListView) windows.findViewById(R.id.list_windows)).performItemClick(0);
        returnResult(web, windowsRequest, windows);
        assertTrue(web.getCurrentWebView() == first);

        // close the second window
        windows = openWindows(web);
        ListView list = windows.findViewById(R.id.list_windows);
        list.getAdapter().getView(1, null, list).findViewById(R.id.deleteView).performClick();
        // Finishing here lets returnResult's isFinishing check hold and the result reach the
        // browser, which then keeps only first.
        windows.finish();
        returnResult(web, windowsRequest, windows);
        assertEquals(Arrays.asList(first), web.getWebViews());
        assertTrue(web.getCurrentWebView() == first);
    }

    @Test
    public void webSettingsAreStoredAndApplied() {
        ActivityController<MyWebView> controller = launch();
        MyWebView web = controller.get();
        String home = pages.url("/home.html");
        load(web, home);

        shadowOf(web).clickMenuItem(MyWebView.MenuAction.SETTING.ordinal());
        ShadowActivity.IntentForResult request = shadowOf(web).getNextStartedActivityForResult();
        // The browser is paused and stopped while the settings screen is up and is restarted after
        // the result, as when the screen covers it.
        controller.pause().stop();
        WebSettingsActivity settings = Robolectric.buildActivity(WebSettingsActivity.class, request.intent).setup().get();
        WebSettingFragment fragment = (WebSettingFragment) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // home page: the current page
        fragment.findPreference("pref_home").performClick();
        // clickOnItem(0) selects the first choice and the positive button confirms it. The later
        // button_hv check shows that home was stored.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListPreference) fragment.findPreference("pref_encode")).setValue("UTF-8");
        // The click turns JavaScript off, as the assertion below expects, which assumes it started
        // on.
        fragment.findPreference("pref_js").performClick();
        // clear cache ends the screen with RESULT_OK
        fragment.findPreference("pref_cache").performClick();
        // The cache click has already finished the settings screen with RESULT_OK, so its result
        // can be returned.
        returnResult(web, request, settings);
        // After restart and resume, the WebSettings read next must reflect the stored encoding,
        // JavaScript switch and cache clear.
        controller.restart().resume();

        WebSettings applied = web.getCurrentWebView().getSettings();
        assertEquals("UTF-8", applied.getDefaultTextEncodingName());
        assertFalse(applied.getJavaScriptEnabled());
        assertTrue(shadowOf(web.getCurrentWebView()).wasClearCacheCalled());
        type(web, pages.url("/elsewhere.html"));
        // button_hv loads the stored home page, so after going elsewhere the browser must return
        // to home.
        web.findViewById(R.id.button_hv).performClick();
        assertEquals(home, lastLoaded(web));
    }

    /**
     * Set by openWindows and read by the following returnResult, so each windows round trip must
     * finish before the next openWindows.
     */
    private ShadowActivity.IntentForResult windowsRequest;

    private WindowsActivity openWindows(MyWebView web) {
        shadowOf(web).clickMenuItem(MyWebView.MenuAction.WINDOWS.ordinal());
        windowsRequest = shadowOf(web).getNextStartedActivityForResult();
        return Robolectric.buildActivity(WindowsActivity.class, windowsRequest.intent).setup().get();
    }

    /** Hands the finished screen's result back to the browser, as the system does. */
    private static void returnResult(MyWebView web, ShadowActivity.IntentForResult request, Activity screen) {
        // Delivering a result from a screen that is still open would hide a screen that never
        // finishes.
        assertTrue(screen.isFinishing());
        // receiveResult calls the browser's onActivityResult with the original request intent, the
        // result code and the data the screen set.
        shadowOf(web).receiveResult(request.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** Types the URL and lets the WebView report the page loaded. */
    private static void load(MyWebView web, String url) {
        type(web, url);
        loaded(web.getCurrentWebView(), url);
    }

    /** What the WebView reports to its client when a page has loaded. */
    private static void loaded(WebView page, String url) {
        // The client the browser installed on this WebView. Calling it directly is how these tests
        // make a page count as loaded.
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, url, null);
        client.onPageFinished(page, url);
    }

    private static int count(String database, String table) {
        // Opens the database file read-only by its name, without the app's helper classes.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath(database).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            // queryNumEntries returns a long, and the cast suits the few rows these tests write.
            return (int) DatabaseUtils.queryNumEntries(db, table);
        } finally {
            db.close();
        }
    }

    private ActivityController<MyWebView> launch() {
        // as MainActivity.openWebBrowser starts it
        return Robolectric.buildActivity(MyWebView.class,
                new Intent(RuntimeEnvironment.getApplication(), MyWebView.class)).setup();
    }

    private static void type(MyWebView web, String text) {
        EditText field = web.findViewById(R.id.web_edit_text);
        // Focus comes first, as when a user taps the field. The search action then makes the
        // browser load or search the text.
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static String lastLoaded(MyWebView web) {
        // The shadow records each loadUrl call, so this is the last URL requested, not necessarily
        // a page that finished loading.
        return shadowOf(web.getCurrentWebView()).getLastLoadedUrl();
    }
}
