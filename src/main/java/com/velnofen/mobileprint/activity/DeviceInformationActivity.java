/*
 * Hosts a WebView that shows a printer's device pages, with a DeviceInformationPresenter driving
 * it through the PresenterView callbacks. onCreate wires the presenter to this view, the Wi-Fi
 * controller and the selected printer, and hands it the WebView's page, file-chooser and download
 * events. The presenter then calls back to load or reload URLs, show dialogs, toasts and the
 * refresh spinner, or close the screen. Swipe-to-refresh goes to presenter.refresh, and HTTP auth
 * and file choosing return through dialogs and the result launcher. WebView history is kept across
 * recreation in the instance-state bundle.
 */
package com.velnofen.mobileprint.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velnofen.mobileprint.R;

import app.printui.FragmentTitleProvider;

import app.print2.PageEventsClient;
import app.print2.FileChooserClient;

import presenter.DeviceInformationPresenter;

public class DeviceInformationActivity extends PrinterConnectionActivity implements DeviceInformationPresenter.PresenterView {
    /**
     * Registered as a field initializer, so it exists before the activity starts, as the result
     * API requires; results go to onFileChosen.
     */
    private final ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onFileChosen);
    private SwipeRefreshLayout swipeRefreshLayout;
    private DeviceInformationPresenter presenter;
    private WebView webView;

    private void hideRefreshIndicator() {
        swipeRefreshLayout.setRefreshing(false);
    }

    private void refreshPage() {
        presenter.refresh();
    }

    private void onAuthConfirmed(WebView view, HttpAuthHandler handler, String host, String realm,
                                 EditText editText, EditText editText2,
                                 DialogInterface dialog, int whichButton) {
        String userName = editText.getText().toString();
        String password = editText2.getText().toString();
        getPresenter().proceedAuth(view, handler, host, realm, userName, password);
    }

    private void onAuthCancelled(HttpAuthHandler handler, DialogInterface dialog, int whichButton) {
        getPresenter().cancelAuth(handler);
    }

    private void showRefreshIndicator() {
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void showNotSelectPrinterMessage() {
        Log.d("DeviceInformationActivity", "showNotSelectPrinterMessage");
        showToast(R.string.device_information_not_select_printer);
    }

    @Override
    public boolean isEmptyPage() {
        // True only when the WebView exists and has not loaded any URL yet; after onDestroy it is
        // false.
        return webView != null && webView.getUrl() == null;
    }

    @Override
    public void showRefreshing() {
        // Posted to the UI thread so the presenter can call it from any thread; hideRefreshing
        // does the same.
        runOnUiThread(this::showRefreshIndicator);
    }

    @Override
    public void showConfirmDialog(DialogInterface.OnClickListener onOkListener, DialogInterface.OnClickListener onCancelListener) {
        // The dialog can't be cancelled, so the user must press OK or Cancel and one of the two
        // listeners always runs.
        showDialog(new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title).setMessage(R.string.L00711).setPositiveButton(android.R.string.ok, onOkListener).setNegativeButton(android.R.string.cancel, onCancelListener).setCancelable(false).create());
    }

    @Override
    public void hideRefreshing() {
        runOnUiThread(this::hideRefreshIndicator);
    }

    protected DeviceInformationPresenter getPresenter() {
        return presenter;
    }

    protected void onFileChosen(ActivityResult activityResult) {
        presenter.onFileChooserResult(activityResult.getResultCode(), activityResult.getData());
    }

    @Override
    public void showNotSupportMobilePageMessage() {
        Log.d("DeviceInformationActivity", "showNotSupportMobilePageMessage");
        showToast(R.string.device_information_not_support_mobile_page);
    }

    protected void showDialog(AlertDialog dialog) {
        dialog.show();
    }

    @Override
    public void showPrinterIsNotReachableMessage() {
        Log.d("DeviceInformationActivity", "showPrinterIsNotReachableMessage");
        showToast(R.string.device_information_printer_is_not_reachable);
    }

    @Override
    public void showAuthDialog(WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        // The credentials are read from the two fields only when OK is pressed and go to
        // proceedAuth. Cancel calls cancelAuth, and because the dialog can't be dismissed any
        // other way the handler always gets one of these answers.
        View promptsView = LayoutInflater.from(this).inflate(R.layout.dialog_auth, null);
        final EditText editText = (EditText) promptsView.findViewById(R.id.dialog_editUser);
        final EditText editText2 = (EditText) promptsView.findViewById(R.id.dialog_editPass);
        DeviceInformationActivity activity = this;
        new AlertDialog.Builder(this)
                .setTitle(R.string.auth_dialog)
                .setView(promptsView)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.onAuthConfirmed(view, handler, host, realm, editText, editText2, dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> activity.onAuthCancelled(handler, dialog, which))
                .create()
                .show();
    }

    @Override
    public void onNegative(DialogFragment fragment) {
        super.onNegative(fragment);
        // The dialog fragment is wrapped in a FragmentTitleProvider so the presenter can tell
        // which dialog was answered; onPositive does the same.
        getPresenter().onNegative(new FragmentTitleProvider(fragment));
    }

    @Override
    public void loadUrl(String str) {
        Log.d("DeviceInformationActivity", "loadUrl " + str);
        webView.loadUrl(str);
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public void reload() {
        Log.d("DeviceInformationActivity", "reload");
        webView.reload();
    }

    @Override
    public void showDownloadError() {
        Log.d("DeviceInformationActivity", "showDownloadError");
        // OK forwards to the presenter, while Cancel has no listener and only closes the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.device_information_download_failed_title).setMessage(R.string.device_information_download_failed_message).setPositiveButton(android.R.string.ok, presenter::onDownloadErrorConfirmed).setNegativeButton(android.R.string.cancel, null).create().show();
    }

    @Override
    public void onPositive(DialogFragment fragment) {
        super.onPositive(fragment);
        getPresenter().onPositive(new FragmentTitleProvider(fragment));
    }

    @Override
    public void openInBrowser() {
        // Hands the page's current URL to whatever app handles a view intent.
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(webView.getUrl())));
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's own history and leaves the screen only when there
        // is none left.
        if (webView == null || !webView.canGoBack()) {
            super.onBackPressed();
        } else {
            webView.goBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("DeviceInformationActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_information);
        presenter = new DeviceInformationPresenter();
        presenter.setView(this);
        presenter.setWifiController(getWifiController());
        // The presenter is given the printer currently selected on the printer device.
        presenter.setPrinter(getPrinterDevice().getPrinter(getPrinterDevice().getSelectedPrinter()));
        webView = findViewById(R.id.device_info_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Mode 2 is the platform's compatibility mixed-content mode. Wide viewport with overview
        // mode makes desktop-width pages fit the screen.
        webView.getSettings().setMixedContentMode(2);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new PageEventsClient(presenter));
        webView.setWebChromeClient(new FileChooserClient(presenter));
        webView.setDownloadListener(presenter::onDownloadStart);
        // Restores the history saved in onSaveInstanceState after the activity is recreated.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        DeviceInformationActivity activity = this;
        swipeRefreshLayout = findViewById(R.id.device_info_swipe_refresh_layout);
        // A pull triggers presenter.refresh; the spinner stays until the presenter calls
        // hideRefreshing.
        swipeRefreshLayout.setOnRefreshListener(() -> activity.refreshPage());
    }

    @Override
    protected void onDestroy() {
        Log.d("DeviceInformationActivity", "onDestroy");
        // Destroying the WebView and dropping the reference lets the null checks in back, save and
        // restore skip it afterwards.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d("DeviceInformationActivity", "onPause");
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d("DeviceInformationActivity", "onRestoreInstanceState");
        if (webView != null) {
            webView.restoreState(savedInstanceState);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Log.d("DeviceInformationActivity", "onResume");
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("DeviceInformationActivity", "onSaveInstanceState");
        if (webView != null) {
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        Log.d("DeviceInformationActivity", "onStart");
        super.onStart();
        // The presenter's start and stop follow the activity's visible lifetime.
        getPresenter().onStart();
    }

    @Override
    protected void onStop() {
        Log.d("DeviceInformationActivity", "onStop");
        super.onStop();
        getPresenter().onStop();
    }

    @Override
    public void showFileChooser(WebChromeClient.FileChooserParams params) {
        Intent intent = params.createIntent();
        // When no app can handle the chooser intent as built, the MIME type is widened to any type
        // so that some picker can answer.
        if (getPackageManager().queryIntentActivities(intent, 0).size() == 0) {
            intent.setType("*/*");
        }
        fileChooserLauncher.launch(intent);
    }
}
