/*
 * Runs an in-app browser activity that keeps a list of WebView windows, shows one of them in the
 * linear_webview container, and can capture the shown page as a JPEG that is opened in
 * PreviewActivity. showWebView either builds a new window through createNewWebView, which appends
 * it to webViews, or switches to an existing one; either way it becomes currentWebView, which
 * nearly every other method reads. PrintWebViewClient calls back into notifyPageStarted and
 * notifyPageFinished, which drive the loading flag, the URL field, the progress bar and the
 * history table. When a share or view intent brings a URL, the page is loaded under a wait dialog
 * with paused set; the finished load then schedules a capture 3000 ms later, and cancelling the
 * dialog or pausing the activity clears that timer and the flag. Favorites, history, settings and
 * the window list run as child activities whose results come back through the three launchers.
 */
package com.velnofen.mobileprint.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.activity.BaseActivity;
import com.velnofen.mobileprint.activity.PreviewActivity;
import com.velnofen.mobileprint.db.WebHistoryDBOpenHelper;
import com.velnofen.mobileprint.help.HelpTopActivity;

import app.print.AppPaths;
import app.print.PjlWriter;
import app.print2.PrintWebViewClient;
import app.printui.MessageDialogFragment;
import app.printui.WaitDialogFragment;

import org.apache.commons.lang3.StringUtils;

import settings.ConfigStore;
import settings.VPhoneConfigStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Activity that also acts as the wait dialog's cancel listener (onCancelled) and as the page
 * listener of each PrintWebViewClient it creates (notifyPageStarted, notifyPageFinished,
 * notifySslError, notifyHttpAuth).
 */
public
class MyWebView
extends BaseActivity
implements WaitDialogFragment.CancelListener, PrintWebViewClient.WebPageListener {

    /**
     * Allocated only in updateWebViewHeight; onConfigurationChanged fills this existing object
     * instead of creating one, so it relies on updateWebViewHeight having run first from
     * onWindowFocusChanged.
     */
    private static DisplayMetrics displayMetrics;
    /**
     * Display height in pixels, refreshed before each WebView height calculation.
     */
    private static int screenHeight;
    private ConfigStore browserSettings;
    /**
     * One-shot timer for the delayed capture after a shared URL loads; scheduleTimer replaces it
     * and the cancel methods stop it without clearing the reference.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * True from notifyPageStarted until notifyPageFinished; reloadOrStop, openWindows and
     * onCancelled read it through isLoading.
     */
    private boolean loading = false;
    /**
     * Set only when handleShareIntent has loaded a URL from an intent; notifyPageFinished
     * schedules a capture only while it is set, and onCancelled, suspendWebView and onTimerExpired
     * clear it.
     */
    private boolean paused  = false;
    private WebView currentWebView;
    /**
     * All open windows in creation order; the index in this list is the position exchanged with
     * WindowsActivity. destroyAllWebViews sets it to null.
     */
    private List<WebView> webViews;

    private final Supplier<WebView> webViewFactory = this::createWebView;
    /**
     * Registered in a field initializer so registration happens before the activity starts, as the
     * activity result API requires. Favorites and history share this launcher, so both results go
     * through onFavoriteResult.
     */
    private final ActivityResultLauncher<Intent> listLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onFavoriteResult
    );
    /**
     * Result of WebSettingsActivity; RESULT_OK leads to a cache clear in onCacheCleared.
     */
    private final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onCacheCleared
    );
    private final ActivityResultLauncher<Intent> windowsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onWindowsResult
    );

    /**
     * The ordinal of each constant is used as the menu item ID on both the adding and the matching
     * side, so the two stay consistent if constants are reordered. Display order comes from
     * onCreateOptionsMenu, not from this declaration order, which is why EXIT is shown last.
     */
    protected enum MenuAction {
        PRINT,
        WINDOWS,
        FAVORITE,
        HISTORY,
        EXIT,
        SETTING,
        HELP
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any WebView is created so that draw() renders the whole document rather
        // than only the visible area, which captureBitmap depends on.
        WebView.enableSlowWholeDocumentDraw();
        setContentView(R.layout.activity_view);
        // The list and the config store must exist before handleShareIntent, because it creates
        // the first WebView, which is appended to the list and configured from the store.
        webViews        = new ArrayList<>();
        browserSettings = new VPhoneConfigStore(this);
        handleShareIntent(getIntent());
        EditText editText = (EditText) findViewById(R.id.web_edit_text);
        editText.setOnFocusChangeListener(this::onUrlFocusChanged);
        editText.setOnEditorActionListener(this::onUrlEditorAction);
        findViewById(R.id.button_reload).setOnClickListener((v) -> onReloadClick(v));
        findViewById(R.id.button_back).setOnClickListener((v) -> onBackClick(v));
        findViewById(R.id.button_forward).setOnClickListener((v) -> onForwardClick(v));
        findViewById(R.id.button_hv).setOnClickListener((v) -> onHvClick(v));
        findViewById(R.id.button_preview).setOnClickListener((v) -> onPreviewClick(v));
    }

    /**
     * Callback for Share with this app
     * @param intent Intent
     */
    @Override
    protected
    void onOtherIntent(Intent intent) { handleShareIntent(intent); }

    @Override
    public
    void onBackPressed() {
        // Back first walks the current window's history; the activity is only closed when there is
        // no earlier page.
        if(getCurrentWebView().canGoBack()) {
            goBackWebView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public
    void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reuses the static displayMetrics object created by updateWebViewHeight.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        // buttons, URL field and action bar above the WebView
        int buttonsHeight = findViewById(R.id.linear_buttons).getHeight();
        int urlHeight = findViewById(R.id.web_edit_text).getHeight();
        TypedArray typedArray = getApplicationContext()
                .getTheme()
                .obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        // Falls back to 0 if the theme has no actionBarSize value, which would make the WebView
        // taller by the action bar height.
        int actionBarHeight = (int) typedArray.getDimension(0, 0);
        typedArray.recycle();
        int a_height = buttonsHeight + urlHeight + actionBarHeight;
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        // The WebView gets the screen height minus the buttons, URL field, action bar and status
        // bar, as worked through in updateWebViewHeight.
        int b_height = screenHeight - (a_height + statusBarHeight);
        LinearLayout.LayoutParams b_params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, b_height);
        WebView webView = getCurrentWebView();
        webView.setLayoutParams(b_params);

        // zoom in and back out so the page is fitted to the new size again
        boolean zoomedIn = webView.zoomIn();
        webView.zoomOut();
        // zoomIn returns false when no further zoom-in is possible; in that case the zoomOut is
        // followed by a zoomIn so the level returns to where it started instead of staying one
        // step out.
        if(!zoomedIn) {
            webView.zoomIn();
        }
    }

    @Override
    public
    void onStart() {
        // Settings are reapplied on each start, so encoding and JavaScript values changed in the
        // config store while the activity was stopped take effect on the shown window.
        super.onStart();
        applyWebSettings(getCurrentWebView());
    }

    /**
     * Called when the wait dialog is cancelled and from suspendWebView. It stops any pending
     * delayed capture, clears the external-intent flag and stops a load in progress, so nothing is
     * captured afterwards.
     */
    @Override
    public
    void onCancelled() {
        cancelTimer();
        cancelTimerTask();
        paused = false;
        if(isLoading()) {
            getCurrentWebView().stopLoading();
        }
        cancelPendingTasks();
    }

    @Override
    public
    void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Recomputed on every focus change because the button bar and URL field have their
        // measured heights by then.
        updateWebViewHeight();
    }

    @Override
    protected
    void onDestroy() {
        setVisible(false);
        super.onDestroy();
        // WebViews are destroyed only when the activity is really finishing.
        if(isFinishing()) {
            destroyAllWebViews();
        }
    }

    @Override
    public
    void onPause() {
        // Suspends before super.onPause so the pending capture and wait dialog are cleared while
        // the activity is still fully active.
        suspendWebView();
        super.onPause();
    }

    @Override
    public
    void onResume() {
        super.onResume();
        setVisible(true);
        // The null checks cover a resume with no current window; resumeTimers undoes the
        // pauseTimers call made in suspendWebView.
        Optional.ofNullable(getCurrentWebView())
                .ifPresent(WebView::onResume);
        Optional.ofNullable(getCurrentWebView())
                .ifPresent(WebView::resumeTimers);
    }

    @Override
    public
    boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // LinkedHashMap keeps insertion order, so items appear in this order, with EXIT last.
        Map<MenuAction, Integer> menuActions = new LinkedHashMap<>();
        menuActions.put(MenuAction.PRINT, R.string.caputure);
        menuActions.put(MenuAction.WINDOWS, R.string.windows);
        menuActions.put(MenuAction.FAVORITE, R.string.favorite);
        menuActions.put(MenuAction.HISTORY, R.string.history);
        menuActions.put(MenuAction.SETTING, R.string.settings);
        menuActions.put(MenuAction.HELP, R.string.help);
        menuActions.put(MenuAction.EXIT, R.string.exit);
        menuActions.forEach((key, value) -> addMenuItem(menu, key, value));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public
    boolean onOptionsItemSelected(MenuItem item) {
        // Each entry is matched by comparing the enum ordinal with the item ID; an item with no
        // matching ordinal runs nothing, and the result of super is returned either way.
        Map<MenuAction, Runnable> actionMap = new HashMap<>();
        actionMap.put(MenuAction.PRINT, this::capturePage);
        actionMap.put(MenuAction.WINDOWS, this::openWindows);
        actionMap.put(MenuAction.FAVORITE, this::openFavorites);
        actionMap.put(MenuAction.EXIT, this::finish);
        actionMap.put(MenuAction.HISTORY, this::openHistory);
        actionMap.put(MenuAction.SETTING, this::openWebSettings);
        actionMap.put(MenuAction.HELP, this::openHelp);
        actionMap.entrySet()
                .stream()
                .filter(entry -> matchesMenuItem(item, entry))
                .map(Map.Entry::getValue)
                .findFirst()
                .ifPresent(Runnable::run);
        return super.onOptionsItemSelected(item);
    }

    /**
     * 加载页面时的回调
     * @param view WebView
     * @param url URL
     * @param favicon Favicon
     */
    @Override
    public
    void notifyPageStarted(WebView view, String url, Bitmap favicon) {
        // The URL field shows a loading text and is made non-focusable, so it cannot be edited
        // while a page is loading.
        loading = true;
        EditText urlEditText = (EditText) findViewById(R.id.web_edit_text);
        urlEditText.setText(R.string.is_loading);
        urlEditText.setFocusable(false);
        findViewById(R.id.web_progress_bar).setVisibility(View.VISIBLE);
    }

    /**
     * 页面加载完成的回调
     * @param view WebView
     * @param url URL
     */
    @Override
    public
    void notifyPageFinished(WebView view, String url) {
        loading = false;
        EditText urlEditText = (EditText) findViewById(R.id.web_edit_text);
        // setFocusable(false) in notifyPageStarted also turns off focusability in touch mode, so
        // both flags are restored here.
        urlEditText.setFocusable(true);
        urlEditText.setFocusableInTouchMode(true);
        urlEditText.setText(view.getTitle());
        findViewById(R.id.web_progress_bar).setVisibility(View.INVISIBLE);
        // Every finished page load writes a history row for the current window.
        saveHistory();
        // Only a URL received by intent leads to an automatic capture, 3000 ms after its page
        // finishes loading.
        if(isExternalIntent()) {
            scheduleTimer(3000);
        }
    }

    /**
     * SSL出错
     * @param view WebView
     * @param handler SslErrorHandler
     * @param error SslError
     */
    @Override
    public
    void notifySslError(WebView view, final SslErrorHandler handler, SslError error) {
        Log.d("MyWebView", "onReceivedSslError");
        // The handler is cancelled, so a page with a certificate error is never loaded; the user
        // only sees a cancelable alert.
        handler.cancel();
        view.stopLoading();

        showDialogForCode(
                MessageDialogFragment.newInstanceWithCancelable(
                        android.R.string.dialog_alert_title,
                        R.string.L00706,
                        true
                ),
                DialogCode.BROWSER_TLS_ERROR
        );
    }

    /**
     * HTTP Auth认证的回调
     * @param view WebView
     * @param httpAuthHandler HttpAuthHandler
     * @param host String
     * @param realm String
     */
    @Override
    public
    void notifyHttpAuth(WebView view, HttpAuthHandler httpAuthHandler, String host, String realm) {
        String username = null;
        String password = null;

        // Stored credentials are looked up only when the handler allows them and a view is given;
        // they are used only when exactly two entries come back and both are non-null, otherwise
        // the user is asked through the dialog.
        if(httpAuthHandler.useHttpAuthUsernamePassword() && view != null) {
            WebViewDatabase httpAuthDatabase = getWebViewDatabase(view.getContext());
            String[] httpAuthUsernamePassword =
                    httpAuthDatabase.getHttpAuthUsernamePassword(host, realm);
            if(httpAuthUsernamePassword != null && httpAuthUsernamePassword.length == 2) {
                username = httpAuthUsernamePassword[0];
                password = httpAuthUsernamePassword[1];
            }
        }
        if(username != null && password != null) {
            httpAuthHandler.proceed(username, password);
        } else {
            showAuthDialog(view, httpAuthHandler, host, realm);
        }
    }

    /**
     * The item ID is the enum ordinal, and Menu.NONE as order keeps items in the order they are
     * added.
     */
    private static
    void addMenuItem(Menu menu, MenuAction action, Integer title) {
        menu.add(Menu.NONE, action.ordinal(), Menu.NONE, title);
    }

    /**
     * Accepts only a MIME type that equals an entry of the webview_downloadable_mime_type_list
     * array exactly.
     */
    protected
    boolean isDownloadableMime(String mimeType) {
        return Arrays.asList(
                getResources().getStringArray(R.array.webview_downloadable_mime_type_list)
        ).contains(mimeType);
    }

    /**
     * URL区域焦点变化的回调
     * @param v View
     * @param hasFocus boolean
     */
    protected
    void onUrlFocusChanged(View v, boolean hasFocus) {
        WebView webView = getCurrentWebView();
        setUrlText(hasFocus ? webView.getUrl() : webView.getTitle());
    }

    /**
     * Downloads are not saved here: an allowed MIME type is handed to another app with
     * ACTION_VIEW, and any exception from parsing the URL or starting that activity ends in a
     * bad-URL toast.
     */
    protected
    void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        if(!isDownloadableMime(mimeType)) {
            showToast(R.string.preview_error1);
        } else {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
                showToast(android.R.string.httpErrorBadUrl);
            }
        }
    }

    /**
     * Reload按钮的点击事件
     * @param view View
     */
    private
    void onReloadClick(View view) { reloadOrStop(); }

    /**
     * Back按钮的点击事件
     * @param view View
     */
    private
    void onBackClick(View view) { goBackIfPossible(); }

    /**
     * Forward按钮的点击事件
     * @param view View
     */
    private
    void onForwardClick(View view) { goForwardIfPossible(); }

    /**
     * HV按钮的点击事件
     * @param view View
     */
    private
    void onHvClick(View view) { loadHomePage(); }

    /**
     * Capture按钮的点击事件
     * @param view View
     */
    private
    void onPreviewClick(View view) { capturePage(); }

    /**
     * Taking focus into the WebView makes the URL field lose focus, so onUrlFocusChanged switches
     * it back to the title. Returning false leaves the touch to the WebView.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected
    boolean onWebViewTouch(View v, MotionEvent event) {
        v.requestFocus();
        return false;
    }

    /**
     * URL区域编辑动作的回调
     * @param v TextView
     * @param actionId int
     * @param event KeyEvent
     */
    protected
    boolean onUrlEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            hideKeyboard(v);
            String inputUrlString = v.getText().toString();
            String url;
            // input that does not start with http(s):// or ftp:// is
            // treated as a search query
            if(Arrays.asList("http://", "https://", "ftp://").stream()
                    .filter((x) -> startsWithPrefix(inputUrlString, x))
                    .map((x) -> alwaysTrue(x))
                    .findFirst()
                    .orElse(false)) {
                url = inputUrlString;
            } else {
                url = getString(R.string.web_search_url, Uri.encode(inputUrlString));
            }
            WebView webView = getCurrentWebView();
            webView.loadUrl(url);
            webView.setSelected(true);
        }
        return true;
    }

    /**
     * Switch to the WebView at the given position
     * @param position int
     */
    protected
    void selectWebView(int position) {
        int index = Math.min(Math.max(0, position), getWebViews().size() - 1);
        WebView webView = getWebViews().get(index);
        // Selecting the window already shown does nothing, so the container is not emptied and
        // refilled.
        if(webView.equals(getCurrentWebView())) {
            return;
        }
        showWebView(webView);
    }

    /**
     * 认证需要的输入用户名密码的dialog
     */
    protected
    void showAuthDialog(WebView view, HttpAuthHandler handler, String host, String realm) {
        View authView =
                LayoutInflater.from(MyWebView.this)
                        .inflate(R.layout.dialog_auth, null);
        EditText userEdit = (EditText) authView.findViewById(R.id.dialog_editUser);
        EditText passEdit = (EditText) authView.findViewById(R.id.dialog_editPass);
        new AlertDialog.Builder(MyWebView.this).setTitle(R.string.auth_dialog)
                .setView(authView)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        (d, which) -> onAuthCredentialsEntered(view, handler, host, realm, userEdit, passEdit, d, which))
                .setNegativeButton(android.R.string.cancel, (d, which) -> cancelAuth(handler, d, which))
                .create()
                .show();
    }

    /**
     * Stores the credentials for host and realm before proceeding, so a later request for the same
     * pair proceeds from notifyHttpAuth without a dialog; the view must be non-null.
     */
    public
    void saveAndProceedAuth(WebView view, HttpAuthHandler handler, String host, String realm, String username, String password) {
        getWebViewDatabase(view.getContext()).setHttpAuthUsernamePassword(host, realm, username,
                password
        );
        handler.proceed(username, password);
    }

    /**
     * Capture失败时的提示对话框
     */
    protected
    void showCaptureError(boolean outOfMemory) {
        // OutOfMemoryError during bitmap creation gets its own message; every other capture
        // failure gets the general capture error.
        int message = outOfMemory ? R.string.error_memory : R.string.error_caputure;
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).create().show();
    }

    protected
    WebViewDatabase getWebViewDatabase(Context context) { return WebViewDatabase.getInstance(context); }

    private static
    void cancelAuth(HttpAuthHandler handler, DialogInterface d, int which) { handler.cancel(); }

    /**
     * 对Share with this app的response
     * @param intent Intent
     */
    protected
    void handleShareIntent(Intent intent) {
        String action = intent.getAction();
        List<String> invalidActions = Arrays.asList(Intent.ACTION_SEND, Intent.ACTION_VIEW);
        if(invalidActions.contains(action)) {
            try {
                String url = intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
                if(StringUtils.isEmpty(url)) {
                    throw new RuntimeException();
                }
                showWebView(null);
                openUrl(url);
                // The text is cleared after use, so the same intent object carries no URL if it is
                // handled again.
                intent.putExtra(Intent.EXTRA_TEXT, "");
                paused = true;
                resetNetworkBinding();
                showWaitProgress();
            } catch (RuntimeException e) {
                intent.setClass(MyWebView.this, PreviewActivity.class);
                startActivity(intent);
                finish();
            }
        } else {
            // Any other action also opens a new window; the home page is loaded only when that
            // window has no URL yet.
            showWebView(null);
            if(getCurrentWebView().getUrl() == null) {
                // no page loaded yet, show the home page
                loadHomePage();
            }
        }
    }

    protected
    boolean isExternalIntent() { return paused; }

    /**
     * 停止WebView
     */
    protected
    void suspendWebView() {
        setVisible(false);
        Fragment fragment = findFragment(DialogCode.WAIT_PROGRESS.name());
        if(fragment != null) {
            onCancelled();
        } else {
            cancelTimer();
            cancelTimerTask();
            paused = false;
            cancelPendingTasks();
        }
        dismissWaitProgress();
        Optional.ofNullable(getCurrentWebView()).ifPresent(WebView::onPause);
        Optional.ofNullable(getCurrentWebView()).ifPresent(WebView::pauseTimers);
    }

    /**
     * Cancel the current timer for capturing if it exists
     */
    protected
    void cancelTimer() {
        // Cancelling a Timer again has no further effect, so calling this repeatedly does nothing
        // harmful.
        Optional.ofNullable(getTimer()).ifPresent(Timer::cancel);
    }

    /**
     * Cancel the current timer task if it exists
     */
    protected
    void cancelTimerTask() {
        Optional.ofNullable(getTimerTask()).ifPresent(TimerTask::cancel);
    }

    public
    boolean isLoading() { return loading; }

    /**
     * The previous Timer is cancelled first, which also drops its scheduled task. A new Timer runs
     * the task on its own thread, and the task posts onTimerExpired to the UI thread because
     * capturing touches views.
     */
    protected
    void scheduleTimer(long delay) {
        cancelTimer();
        timerTask = new TimerTask() {
            @Override
            public
            void run() { runOnUiThread(MyWebView.this::onTimerExpired); }
        };
        timer = new Timer();
        getTimer().schedule(getTimerTask(), delay);
    }

    public
    List<WebView> getWebViews() { return webViews; }

    /**
     * Timer中断时的回调
     */
    protected
    void onTimerExpired() {
        capturePage();
        cancelPendingTasks();
        paused = false;
    }

    /**
     * The tag is the code's name, which is what findFragment and cancelDialogByTag look up.
     */
    protected
    void showWaitProgress() {
        showDialogWithTag(
                WaitDialogFragment.newInstance(),
                DialogCode.WAIT_PROGRESS,
                DialogCode.WAIT_PROGRESS.name()
        );
    }

    protected
    void dismissWaitProgress() { cancelDialogByTag(DialogCode.WAIT_PROGRESS.name()); }

    /**
     * Clients are detached before destroy, so a destroyed WebView no longer calls back into this
     * activity.
     */
    protected
    void destroyWebView(WebView webView) {
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        unregisterForContextMenu(webView);
        webView.destroy();
    }

    /**
     * Setting the list to null makes a second call return early.
     */
    protected
    void destroyAllWebViews() {
        if(getWebViews() == null) {
            return;
        }
        getWebViews().forEach(this::destroyWebView);
        getWebViews().clear();
        webViews = null;
    }

    /**
     * Current timer
     * @return Timer
     */
    public
    Timer getTimer() { return timer; }

    /**
     * Current timer task
     * @return TimerTask
     */
    public
    TimerTask getTimerTask() { return timerTask; }

    /**
     * Load the URL and show it in the URL field
     * @param url String
     */
    protected
    void openUrl(String url) {
        // The field shows the requested URL at once; notifyPageStarted then replaces it with the
        // loading text.
        getCurrentWebView().loadUrl(url);
        setUrlText(url);
    }

    /**
     * Capture the webview
     */
    protected
    void capturePage() {
        WebView webView = getCurrentWebView();
        Bitmap bitmap;
        try {
            bitmap = captureBitmap(webView);
        } catch (Throwable e) {
            e.printStackTrace();
            showCaptureError(e instanceof OutOfMemoryError);
            dismissWaitProgress();
            return;
        }
        // Failures while saving or opening the preview show the capture error and dismiss the
        // wait dialog.
        try {
            String path = AppPaths.webCapturePath(this);
            saveBitmap(bitmap, path);
            Intent previewIntent = new Intent(this, PreviewActivity.class);
            previewIntent.putExtra("path", path);
            startActivity(previewIntent);
        } catch (Exception e) {
            e.printStackTrace();
            showCaptureError(false);
            dismissWaitProgress();
        }
    }

    /**
     * JPEG at quality 100; try-with-resources closes the stream even when compress fails, and an
     * IOException goes up to capturePage.
     */
    protected
    void saveBitmap(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        }
    }

    /**
     * Browser settings
     */
    protected
    ConfigStore getBrowserSettings() { return browserSettings; }

    /**
     * return to the previous webview page
     */
    protected
    void goBackWebView() {
        // Callers check canGoBack before calling this.
        WebView webView = getCurrentWebView();
        webView.goBack();
        setUrlText(webView.getUrl());
    }

    /**
     * A null view is ignored. Wide viewport with overview mode fits the page width to the screen;
     * encoding and JavaScript come from the config store, while zoom controls, mixed-content
     * compatibility and DOM storage are always on.
     */
    protected
    void applyWebSettings(WebView webView) {
        if(webView == null) {
            return;
        }
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setDefaultTextEncodingName(getBrowserSettings().getEncoding());
        settings.setJavaScriptEnabled(getBrowserSettings().isJavaScriptEnabled());
        settings.setDomStorageEnabled(true);
    }

    /**
     * The current URL and title are passed so FavActivity can offer them; a chosen entry comes
     * back through onFavoriteResult.
     */
    protected
    void openFavorites() {
        Intent i = new Intent(MyWebView.this, FavActivity.class);
        WebView webView = getCurrentWebView();
        i.putExtra("url", webView.getUrl());
        i.putExtra("title", webView.getTitle());
        listLauncher.launch(i);
    }

    /**
     * load a new webview page
     * @param webView WebView
     */
    protected
    void showWebView(WebView webView) {
        // The container is emptied first so it holds only the window that becomes current.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear_webview);
        linearLayout.removeAllViews();
        if(webView == null) {
            createNewWebView();
        } else {
            // A view can have only one parent, so an existing window is detached from its old
            // parent before being added here.
            switchWebView(webView, (ViewGroup) webView.getParent());
        }
        linearLayout.addView(currentWebView);
    }

    /**
     * Same calculation as in onConfigurationChanged, but it allocates the shared DisplayMetrics
     * object.
     */
    private
    void updateWebViewHeight() {
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        // 刷新mWebView高
        int buttonsHeight = findViewById(R.id.linear_buttons).getHeight();
        int urlHeight = findViewById(R.id.web_edit_text).getHeight();
        TypedArray typedArray = getApplicationContext()
                .getTheme()
                .obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        int actionBarHeight = (int) typedArray.getDimension(0, 0);
        typedArray.recycle();
        int a_height = buttonsHeight + urlHeight + actionBarHeight;
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        // Example: a 1920-pixel screen with 150 for buttons, 120 for the URL field, 168 for the
        // action bar and a status bar top of 72 gives 1920 - (438 + 72) = 1410 pixels for the
        // WebView.
        int b_height = screenHeight - (a_height + statusBarHeight);
        LinearLayout.LayoutParams b_params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, b_height);
        getCurrentWebView().setLayoutParams(b_params);
    }

    private
    WebView createWebView() { return new WebView(this); }

    /**
     * Return to next webview page
     */
    protected
    void goForwardWebView() {
        WebView webView = getCurrentWebView();
        webView.goForward();
        setUrlText(webView.getUrl());
    }

    /**
     * 生成一个新的WebView页面，并且把它作为现在的页面
     */
    protected
    void createNewWebView() {
        currentWebView = webViewFactory.get();
        applyWebSettings(currentWebView);
        currentWebView.requestFocus();
        // Each window gets its own PrintWebViewClient reporting page events back to this activity.
        currentWebView.setWebViewClient(new PrintWebViewClient(this));
        currentWebView.setWebChromeClient(new WebChromeClient());
        currentWebView.setDownloadListener(this::onDownloadRequested);
        currentWebView.setOnTouchListener(this::onWebViewTouch);
        webViews.add(currentWebView);
    }

    protected
    void openHelp() { MyWebView.this.startActivity(new Intent(this, HelpTopActivity.class)); }

    protected
    Fragment findFragment(String tag) { return getSupportFragmentManager().findFragmentByTag(tag); }

    protected
    void openHistory() {
        Intent i = new Intent(this, HistoryActivity.class);
        listLauncher.launch(i);
    }

    /**
     * An empty home page setting falls back to the default URL from PjlWriter.
     */
    protected
    void loadHomePage() {
        String defaultUrl = PjlWriter.getDefaultUrl(getResources());
        String homePage = getBrowserSettings().getHomeView();
        String home = "".equals(homePage) ? defaultUrl : homePage;
        openUrl(home);
    }

    protected
    void openWebSettings() {
        WebView webView = getCurrentWebView();
        // Focusing the WebView makes the URL field show the title again before the settings screen
        // opens.
        webView.requestFocus();
        Intent i = new Intent(MyWebView.this, WebSettingsActivity.class);
        i.putExtra("url", webView.getUrl());
        settingsLauncher.launch(i);
    }

    public
    WebView getCurrentWebView() { return currentWebView; }

    protected
    void onFavoriteResult(ActivityResult result) {
        Intent data = result.getData();
        // The URL is opened only for RESULT_OK with extras, and it replaces the page in the
        // current window.
        if(result.getResultCode() == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            openUrl(data.getStringExtra("url"));
        }
    }

    private
    void onAuthCredentialsEntered(WebView view, HttpAuthHandler handler, String host, String realm, EditText userEdit, EditText passEdit, DialogInterface d, int which) {
        saveAndProceedAuth(
                view,
                handler,
                host,
                realm,
                userEdit.getText().toString(),
                passEdit.getText().toString()
        );
    }

    protected
    void onCacheCleared(ActivityResult result) {
        if(result.getResultCode() == Activity.RESULT_OK) {
            // With true, disk files are removed as well; the WebView cache is per application, so
            // all windows are affected.
            getCurrentWebView().clearCache(true);
            showToast(R.string.success_cache);
        }
    }

    /**
     * メインメニュー ウィンドウ一覧 ダイアログ対応
     */
    protected
    void openWindows() {
        // The window list is not opened while a page is loading.
        if(isLoading()) {
            return;
        }
        Intent i = new Intent(MyWebView.this, WindowsActivity.class);
        // Each window becomes a title and URL item in list order, and the current window's index
        // goes along so the list can mark it.
        BrowserListItem[] list = getWebViews().stream().map(MyWebView::toWindowInfo)
                .toArray(MyWebView::newWindowInfoArray);
        int index = getWebViews().indexOf(getCurrentWebView());
        i.putExtra("list", new BrowserList(list));
        i.putExtra("currentPosition", index);
        windowsLauncher.launch(i);
    }

    protected
    void onWindowsResult(ActivityResult result) {
        Intent data = result.getData();
        // The result code is not checked; any result with extras is handled. Deletions are applied
        // first, so the selected position refers to the list after removal: for [A, B, C],
        // deleting [1] and selecting 1 shows C.
        if(data != null && data.getExtras() != null) {
            removeWebViews(data.getIntegerArrayListExtra("deletePositionList"));
            // A "create" code, or a list emptied by the deletions, opens a new window instead of
            // selecting one.
            if("create".equals(data.getStringExtra("code")) || getWebViews().size() == 0) {
                showWebView(null);
                if(getCurrentWebView().getUrl() == null) {
                    loadHomePage();
                }
            } else {
                int selectPosition = data.getIntExtra("selectPosition", 0);
                selectWebView(selectPosition);
            }
        }
    }

    protected
    void removeWebViews(ArrayList<Integer> deletePositionList) {
        // A null list means nothing to delete. An out-of-range position throws while positions are
        // being mapped, before any window is removed.
        if(deletePositionList == null) return;
        List<WebView> tmpList = getWebViews();
        // All positions are turned into WebViews before any removal, so earlier removals do not
        // shift later positions. For [A, B, C] and positions [0, 2], A and C are removed and B
        // remains. The removed WebViews are dropped from the list and destroyed.
        deletePositionList.stream()
                .map((x) -> getWebViewAt(tmpList, x))
                .collect(Collectors.toList())
                .forEach((wv) -> {
                    removeWebView(tmpList, wv);
                    destroyWebView(wv);
                });
    }

    private static
    void removeWebView(List<WebView> webviews, WebView x) { webviews.remove(x); }

    private static
    WebView getWebViewAt(List<WebView> webviews, Integer i) { return webviews.get(i); }

    /**
     * Makes the given window current, reapplies settings, focuses it and shows its URL in the
     * field.
     */
    protected
    void switchWebView(WebView webView, ViewGroup parentView) {
        if(parentView != null) {
            parentView.removeView(webView);
        }
        currentWebView = webView;
        applyWebSettings(currentWebView);
        currentWebView.requestFocus();
        setUrlText(currentWebView.getUrl());
    }

    private static
    BrowserListItem[] newWindowInfoArray(int size) { return new BrowserListItem[size]; }

    private static
    BrowserListItem toWindowInfo(WebView webView) {
        return new BrowserListItem(webView.getTitle(), webView.getUrl());
    }

    /**
     * Matches when the enum ordinal equals the menu item ID set in addMenuItem.
     */
    private static
    boolean matchesMenuItem(MenuItem item, Map.Entry<MenuAction, Runnable> m) {
        return m.getKey().ordinal() == item.getItemId();
    }

    /**
     * The reload button stops a running load and reloads otherwise.
     */
    protected
    void reloadOrStop() {
        WebView webView = getCurrentWebView();
        if(isLoading()) {
            webView.stopLoading();
        } else {
            webView.reload();
        }
    }

    /**
     * Turns a matched prefix into true, so findFirst reports whether any prefix matched.
     */
    private static
    Boolean alwaysTrue(String x) { return Boolean.valueOf(true); }

    private static
    boolean startsWithPrefix(String str, String x1) { return str.startsWith(x1); }

    /**
     * Keeps one row per URL per day: a row matching the URL and a yyyyMMdd date gets its time and
     * title updated, otherwise a new row is inserted with the URL. Example: the same page finished
     * at 09:00:00 and at 14:30:00 on one day leaves one row with time 143000.
     */
    protected
    void saveHistory() {
        LocalDateTime now = LocalDateTime.now();
        String date = now.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String time = now.format(DateTimeFormatter.ofPattern("HHmmss"));

        ContentValues cv = new ContentValues();
        cv.put("date", date);
        cv.put("time", time);
        WebView webView = getCurrentWebView();
        cv.put("title", webView.getTitle());

        WebHistoryDBOpenHelper helper = new WebHistoryDBOpenHelper(getApplicationContext());
        // The helper and database are opened on each call and closed at the end.
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "select id from his_tbl where url=? AND date=?; ";
        Cursor c = db.rawQuery(sql, new String[] { String.valueOf(webView.getUrl()), date });
        if(c.moveToFirst()) {
            db.update("his_tbl", cv, "id=" + c.getInt(0), null);
            c.close();
        } else {
            c.close();
            cv.put("url", webView.getUrl());
            db.insert("his_tbl", null, cv);
        }
        db.close();
    }

    /**
     * Set the text of the URL field
     * @param url String
     */
    protected
    void setUrlText(String url) {
        EditText urlEditText1 = (EditText) findViewById(R.id.web_edit_text);
        urlEditText1.setText(url);
    }

    protected
    void goBackIfPossible() {
        if(getCurrentWebView().canGoBack()) {
            goBackWebView();
        }
    }

    protected
    void goForwardIfPossible() {
        if(getCurrentWebView().canGoForward()) {
            goForwardWebView();
        }
    }

    protected
    void hideKeyboard(TextView v) {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown explicitly by the user.
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Measures the WebView with unconstrained specs so it reports its full content size, lays it
     * out at that size and draws it into a bitmap of the same size. ARGB_8888 uses 4 bytes per
     * pixel, so 1080 by 8000 needs 34,560,000 bytes; on failure ARGB_4444 halves that to
     * 17,280,000. A failure of the second attempt goes up to capturePage.
     */
    @SuppressWarnings("deprecation")
    protected
    Bitmap captureBitmap(WebView webView) {
        webView.measure(
                View.MeasureSpec.makeMeasureSpec(
                        View.MeasureSpec.UNSPECIFIED,
                        View.MeasureSpec.UNSPECIFIED
                ),
                View.MeasureSpec.makeMeasureSpec(
                        View.MeasureSpec.UNSPECIFIED,
                        View.MeasureSpec.UNSPECIFIED
                )
        );
        int width = webView.getMeasuredWidth();
        int height = webView.getMeasuredHeight();
        webView.layout(0, 0, width, height);
        webView.setDrawingCacheEnabled(true);
        webView.buildDrawingCache();
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Throwable e) {
            // OutOfMemoryError
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        }
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, bitmap.getHeight(), paint);
        webView.draw(canvas);
        return bitmap;
    }
}
