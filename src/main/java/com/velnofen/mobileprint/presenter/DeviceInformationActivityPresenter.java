package com.velnofen.mobileprint.presenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.velnofen.mobileprint.activity.BaseActivity;
import com.velnofen.mobileprint.fragment.DialogFragmentWrapper;
import com.velnofen.mobileprint.model.AbstractSearchTask;
import com.velnofen.mobileprint.model.NetworkPrinter;
import com.velnofen.mobileprint.model.NfcPrinter;
import com.velnofen.mobileprint.model.Printer;
import com.velnofen.mobileprint.model.SearchTaskFactory;
import com.velnofen.mobileprint.model.network.GetWebPageCapabilityTask;
import com.velnofen.mobileprint.model.network.NetworkManager;
import com.velnofen.mobileprint.model.repository.CommonSettingRepositoryInterface;

/**
 * Reaches the printer's network, resolves its address, checks that the printer serves a usable web
 * page, and only then asks the view to load it.
 */
public class DeviceInformationActivityPresenter {

    public interface View {
        void loadUrl(String url);
        void startActivityByCurrentUrl();

        void showProgress();
        void hideProgress();

        void reload();
        void requestFinish();

        void showPrinterIsNotReachableMessage();
        void showNotSupportMobilePageMessage();
        void showNotSelectPrinterMessage();
        void showDeviceNotFoundErrorDialog();
        void showDownloadError();

        boolean shouldLoadUrl();
        void showFileChooser(WebChromeClient.FileChooserParams fileChooserParams);

        void showHttpAuthDialog(WebView view, HttpAuthHandler handler, String host, String realm);
    }

    private View view;

    private static final String TAG = "DeviceInformationActivityPresenter";
    private CommonSettingRepositoryInterface commonSettingRepository;
    private Printer printer;

    private ValueCallback<Uri[]> filePathCallback = null;

    private NetworkManager networkManager;

    private SearchTaskFactory searchTaskFactory;

    public DeviceInformationActivityPresenter() {
        Log.d(TAG, "DeviceInformationActivityPresenter");
        this.networkManager = NetworkManager.getDefaultManager();
        this.searchTaskFactory = new SearchTaskFactory();
    }

    public void setView(View view) {
        this.view = view;
    }

    protected void setNetworkManager(NetworkManager networkManager) {
        this.networkManager = networkManager;
    }

    protected void setSearchTaskFactory(SearchTaskFactory searchTaskFactory) {
        this.searchTaskFactory = searchTaskFactory;
    }

    public void setCommonSettingRepository(CommonSettingRepositoryInterface commonSettingRepository) {
        this.commonSettingRepository = commonSettingRepository;
    }

    public void setPrinter(Printer printer) {
        this.printer = printer;
    }

    /**
     * The listener is set first so network results reach onNetworkStateChanged. A null printer
     * requests finish but does not return; neither instanceof branch matches null, so nothing else
     * runs.
     */
    public void onStart() {
        networkManager.setListener(this::onNetworkStateChanged);

        if (printer == null) {
            view.showNotSelectPrinterMessage();
            view.requestFinish();
        }

        // A network printer uses the current Wi-Fi. An NFC printer caches the current SSID before
        // switching to the printer's own network, so onStop can restore it.
        if (printer instanceof NetworkPrinter) {
            view.showProgress();
            networkManager.bindToWifi();
        }else if (printer instanceof NfcPrinter) {
            networkManager.saveSsidToCache();
            networkManager.requestNetwork(((NfcPrinter) printer).getWifiConnectionSetting());
        }
    }

    /**
     * This undoes onStart: the listener set there is cleared, and restoreWifi runs only for
     * NfcPrinter, matching saveSsidToCache.
     */
    public void onStop() {
        networkManager.setListener(null);
        networkManager.resetBindProcessToNetwork();

        if (printer instanceof NfcPrinter) {
            networkManager.restoreWifi();
        }
    }

    public void onRequestRefreshWebPage() {
        Log.d(TAG,"onRefresh");
        view.reload();
    }

    public void onWebPageStarted(String url) {
        view.showProgress();
    }

    public void onWebPageFinished(String url) {
        view.hideProgress();
    }

    /**
     * The parameter view is the WebView and shadows the field, so the dialog goes through
     * this.view. Saved credentials are used only when the handler allows it and both username and
     * password are present.
     */
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        String username = null;
        String password = null;
        if (handler.useHttpAuthUsernamePassword() && view != null) {
            // 証明書保存済み確認　入力済みであれば使用
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if (credentials != null && credentials.length == 2) {
                username = credentials[0];
                password = credentials[1];
            }
        }
        if (username != null && password != null) {
            handler.proceed(username, password);
        } else {
            // 認証情報入力用のダイアログ表示
            this.view.showHttpAuthDialog(view, handler, host, realm);
        }
    }

    /**
     * Progress is shown for every result, even ones the switch ignores. Each error result ends the
     * screen.
     */
    protected void onNetworkStateChanged(NetworkManager.RequestNetworkResult result) {
        Log.d(TAG,"onNetworkStateChanged " + result.name());

        view.showProgress();

        switch (result) {
            case AVAILABLE:
                onAvailable();
                break;
            case UNAVAILABLE:
            case PASSWORD_LENGTH_ERROR:
            case WIFI_DISABLED:
                view.showPrinterIsNotReachableMessage();
                view.requestFinish();
                break;
            default:
                break;
        }
    }

    /**
     * A NetworkPrinter already knows its address. Other printers search with a task from the
     * factory, and its result, possibly null, arrives in onResolveAddress.
     */
    protected void onAvailable() {
        if (printer instanceof NetworkPrinter) {
            NetworkPrinter p = (NetworkPrinter) printer;
            onResolveAddress(p.getAddress());
        }else{
            AbstractSearchTask task = searchTaskFactory.create(commonSettingRepository);
            task.setListener(this::onResolveAddress);
            task.execute();
        }
    }

    protected void onResolveAddress(String address) {
        Log.d(TAG,"onResolveAddress " + address);

        if (address == null) {
            view.showDeviceNotFoundErrorDialog();
        }else {
            GetWebPageCapabilityTask task = createGetWebPageCapabilityTask("http://" + address);
            task.setListener(this::onRespondWebPageCapability);
            task.execute();
        }
    }

    /**
     * When the view will not load, nothing else hides the progress, so it is hidden here. When it
     * will load, onWebPageFinished hides it. NOT_REACHABLE finishes whether or not a load was
     * wanted.
     */
    protected void onRespondWebPageCapability(GetWebPageCapabilityTask.Result result, String url) {
        Log.d(TAG,"onRespondWebPageCapability " + result.name());

        if (!view.shouldLoadUrl()) {
            // To hide progress animation
            view.hideProgress();
        }

        switch (result) {
            case OK:
                if (view.shouldLoadUrl()) {
                    view.loadUrl(url);
                }
                break;
            case OLD_WEB_PAGE:
                if (view.shouldLoadUrl()) {
                    view.loadUrl(url);
                    view.showNotSupportMobilePageMessage();
                }
                break;
            case NOT_REACHABLE:
                view.showPrinterIsNotReachableMessage();
                view.requestFinish();
                break;
        }
    }

    /**
     * Only the device-not-found dialog is handled here. Retry runs the whole onStart sequence
     * again.
     */
    public void onConfirmDialogPositiveButtonClicked(DialogFragmentWrapper dialog) {
        if(dialog.getTag().equals(BaseActivity.RequestCode.DEVICE_NOT_FOUND_ERROR.name())) {
            onStart();
        }
    }

    public void onConfirmDialogNegativeButtonClicked(DialogFragmentWrapper dialog) {
        if(dialog.getTag().equals(BaseActivity.RequestCode.DEVICE_NOT_FOUND_ERROR.name())) {
            view.requestFinish();
        }
    }

    /**
     * The credentials are stored in the WebView, so later requests for the same host and realm
     * proceed in onReceivedHttpAuthRequest without a dialog.
     */
    public void onEnterHttpAuth(WebView view, HttpAuthHandler handler, String host, String realm, String username, String password) {
        view.setHttpAuthUsernamePassword(host, realm, username, password);
        handler.proceed(username, password);
    }

    public void onCancelHttpAuth(HttpAuthHandler handler) {
        handler.cancel();
    }

    protected GetWebPageCapabilityTask createGetWebPageCapabilityTask(String url) {
        return new GetWebPageCapabilityTask(url);
    }

    /**
     * Only one chooser can be pending. Returning true commits this presenter to answering the
     * callback, which onFileChooserResult does.
     */
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // A file chooser is already pending
        if (this.filePathCallback != null) {
            return false;
        }

        view.showFileChooser(fileChooserParams);

        // Assign the arguments to the member variable
        this.filePathCallback = filePathCallback;

        return true;
    }

    /**
     * Each callback is answered at most once. Results that arrive with no chooser pending are
     * dropped.
     */
    public void onFileChooserResult(int resultCode, Intent data) {
        if (filePathCallback == null) return;

        // Pass the file selection result to the callback
        filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));

        // Do not reuse
        filePathCallback = null;
    }

    /**
     * Downloads are never performed inside the web view. The error dialog's OK button passes the
     * current URL to another activity.
     */
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Log.d(TAG, "onDownloadStart");
        view.showDownloadError();
    }

    public void onDownloadErrorOkButtonClick(DialogInterface dialog, int which) {
        Log.d(TAG, "onDownloadErrorOkButtonClick");
        view.startActivityByCurrentUrl();
    }

}
