/*
 * Exercises DeviceInformationActivity under Robolectric against a PrinterStub that is started for
 * each test and closed after it. Most tests register and select a printer at the stub's host and
 * launch the screen. Launching fires the network-available callbacks the activity registered, and
 * the test then polls until the shadow WebView records a loaded URL. The shadow WebView does
 * nothing on its own, so tests call the WebViewClient and DownloadListener the activity installed,
 * then answer the dialogs these raise by clicking their buttons. Other tests cover no selected
 * printer, a page without the mobile view, an unreachable printer and pull-to-refresh.
 */
package com.velnofen.mobileprint.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velnofen.mobileprint.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.print2.Printer;
import app.print2.Printer2;
import app.print2.PrinterCapabilities;
import settings.CommonSettingsStore;
import settings.PrinterRepository;
import stubs.PrinterStub;

/**
 * The device-information screen against the stand-in printer's web page on loopback. The
 * WebView is Robolectric's shadow: it records the URL it is told to load, and the tests play the
 * WebView's part for what it would do on its own (authentication request, download).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInformationActivityTest {
    /**
     * Set again in setUp for each test, as is the stub; each test reaches its own stub through
     * stub.host, stub.name and stub.web.
     */
    private Application context;
    private PrinterStub stub;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Agreed as the licence dialog's agree button stores it.
        new CommonSettingsStore(context).setAgreedToLicense(true);
        // The stub is started before any printer is registered, because registerPrinter uses its
        // name and the tests pass its host.
        stub = PrinterStub.start();
    }

    @After
    public void tearDown() throws Exception {
        stub.close();
    }

    /** Registers one printer at the given address and selects it, as the printer list does. */
    private void registerPrinter(String address) {
        PrinterRepository printers = new PrinterRepository(context);
        List<Printer2> list = new ArrayList<>();
        // The list holds only this printer, so index 0 below selects it.
        list.add(new Printer(stub.name, new PrinterCapabilities(), address));
        printers.savePrinters(list);
        printers.setSelectedPrinter(0);
    }

    /** Opens the screen with the intent the home screen uses; the system then grants Wi-Fi. */
    private DeviceInformationActivity launch() {
        DeviceInformationActivity activity = Robolectric.buildActivity(DeviceInformationActivity.class,
                new Intent(context, DeviceInformationActivity.class)).setup().get();
        // The WebView tells its client when each page starts and finishes loading.
        webViewOf(activity).performSuccessfulPageLoadClientCallbacks();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callback list is copied before iterating so that callbacks changing the
        // registrations do not disturb the loop. Each callback receives the active network as if
        // it had just come up.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        return activity;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls the condition every 20 ms of real time and also advances the main looper's clock
        // by 20 ms, so posted and delayed main-thread tasks run. The test fails once 10 seconds
        // have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static ShadowWebView webViewOf(DeviceInformationActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.device_info_webView));
    }

    /** Loads the printer's page and returns the screen showing it. */
    private DeviceInformationActivity openPage() throws InterruptedException {
        registerPrinter(stub.host);
        DeviceInformationActivity activity = launch();
        // launch returns before any URL is set, so the test polls until the shadow WebView records
        // a load.
        waitFor(() -> webViewOf(activity).getLastLoadedUrl() != null);
        return activity;
    }

    @Test
    public void showsThePrinterPageAndPullReloadsIt() throws Exception {
        DeviceInformationActivity activity = openPage();
        // The page is loaded over plain http at the bare host, with no path, and no toast has been
        // shown.
        assertEquals("http://" + stub.host, webViewOf(activity).getLastLoadedUrl());
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        SwipeRefreshLayout layout = activity.findViewById(R.id.device_info_swipe_refresh_layout);
        assertFalse(layout.isRefreshing());
        // A synthetic drag: DOWN at y 10, then 50 MOVE events every 20 px from y 20 to y 1000,
        // then UP. The pull is long enough for the layout to start refreshing.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 1000; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
        assertTrue(layout.isRefreshing());
        // The spinner's animation ends as it is drawn, and only then does the layout call its
        // refresh listener; Robolectric draws nothing, so the test draws the spinner frame by frame.
        View spinner = layout.getChildAt(1);
        // drawChild is protected in ViewGroup, so reflection and setAccessible are needed to call
        // it with a draw time. Each call advances the spinner's animation to the current uptime.
        Method drawChild = ViewGroup.class.getDeclaredMethod("drawChild", Canvas.class, View.class, long.class);
        drawChild.setAccessible(true);
        Canvas canvas = new Canvas(Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            try {
                drawChild.invoke(layout, canvas, spinner, SystemClock.uptimeMillis());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // The loop ends once the refresh listener has reloaded the WebView exactly once.
            return webViewOf(activity).getReloadInvocations() == 1;
        });
    }

    @Test
    public void noPrinterSelectedClosesWithItsMessage() {
        // No printer is registered in this test, so the screen shows its message and finishes
        // during launch.
        DeviceInformationActivity activity = launch();
        assertEquals(context.getString(R.string.device_information_not_select_printer), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void printerWithoutMobilePageShowsItsMessage() throws Exception {
        // The stub's web server answers without its mobile page. The page still loads, a toast is
        // shown, and the screen stays open.
        stub.web.mobilePage = false;
        DeviceInformationActivity activity = openPage();
        assertEquals("http://" + stub.host, webViewOf(activity).getLastLoadedUrl());
        assertEquals(context.getString(R.string.device_information_not_support_mobile_page), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unreachablePrinterClosesWithItsMessage() throws Exception {
        // Closing only the web server makes the printer unreachable. The screen finishes later, so
        // the test waits for isFinishing, and nothing is loaded.
        stub.web.close();
        registerPrinter(stub.host);
        DeviceInformationActivity activity = launch();
        waitFor(activity::isFinishing);
        assertEquals(context.getString(R.string.device_information_printer_is_not_reachable), ShadowToast.getTextOfLatestToast());
        assertEquals(null, webViewOf(activity).getLastLoadedUrl());
    }

    /** The WebView's part: a request with the given credentials, answered by the stand-in. */
    private int get(String url, String user, String password) throws Exception {
        // Sends a GET and returns only the status code, disconnecting in every case. When user is
        // non-null, it adds Basic credentials: user:password encoded as UTF-8 bytes and then as
        // Base64.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (user != null) {
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void httpAuthenticationAsksForUserAndPassword() throws Exception {
        DeviceInformationActivity activity = openPage();
        WebView webView = activity.findViewById(R.id.device_info_webView);
        String url = "http://" + stub.host + "/admin/";
        // An unauthenticated request first returns 401 and a WWW-Authenticate header. The regex
        // keeps only the quoted realm, so Basic realm="admin" yields admin.
        HttpURLConnection first = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(401, first.getResponseCode());
        String realm = first.getHeaderField("WWW-Authenticate").replaceAll(".*realm=\"([^\"]*)\".*", "$1");
        first.disconnect();
        // A one-element array lets the anonymous handler record the code, since captured locals
        // must be effectively final.
        int[] answer = {0};
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                try {
                    answer[0] = get(url, username, password);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };

        // Plays the WebView asking its client for credentials. The client is expected to show a
        // dialog with user and password fields.
        webViewOf(activity).getWebViewClient().onReceivedHttpAuthRequest(webView, handler, stub.host, realm);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_editUser)).setText(stub.web.user);
        ((EditText) dialog.findViewById(R.id.dialog_editPass)).setText(stub.web.password);
        // The positive button hands the typed values to proceed, which repeats the request with
        // them. Idling the main looper runs posted work before the 200 is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, answer[0]);
    }

    @Test
    public void downloadIsHandedToABrowser() throws Exception {
        DeviceInformationActivity activity = openPage();
        // Plays the WebView starting a CSV download. After the activity's dialog is confirmed, a
        // VIEW intent is expected whose data is the printer's root URL and not the file's URL.
        webViewOf(activity).getDownloadListener().onDownloadStart("http://" + stub.host + "/log.csv",
                "WebView", "attachment; filename=log.csv", "text/csv", 10);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://" + stub.host, intent.getDataString());
    }

    @Test
    public void certificateErrorGoesOnOnlyWhenTheUserAgrees() throws Exception {
        DeviceInformationActivity activity = openPage();
        WebView webView = activity.findViewById(R.id.device_info_webView);
        // Records which decision the activity passed to the handler; null means it has made none
        // yet.
        String[] answer = {null};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        // An untrusted-certificate error for the printer's https address. Neither handler method
        // may be called before the dialog is answered.
        SslError error = new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate(stub.host, stub.host, "", ""), "https://" + stub.host);

        webViewOf(activity).getWebViewClient().onReceivedSslError(webView, handler, error);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(null, answer[0]);
        // The negative button must cancel the load.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", answer[0]);

        // The same error a second time, now confirmed with the positive button, must proceed.
        webViewOf(activity).getWebViewClient().onReceivedSslError(webView, handler, error);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("proceed", answer[0]);
    }
}
