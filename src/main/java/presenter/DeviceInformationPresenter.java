/*
 * Drives a screen that shows a printer's own web page in a WebView, working through the
 * PresenterView interface. onStart registers for network changes and asks for a network. An
 * AVAILABLE status leads through onAvailable and onResolveAddress to a capability check, whose
 * result loads the page or closes the screen. setView, setPrinter and setWifiController must come
 * before onStart, and onStop undoes it. The remaining public methods take WebView events for HTTP
 * authentication, certificate errors, file choosing and downloads and turn them into view calls.
 */
package presenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.velnofen.mobileprint.activity.BaseActivity;

import app.network.GetWebPageCapabilityTask;
import app.network.NetworkManager;
import app.print2.AuthPrinter;
import app.print2.CancellableTask;
import app.print2.Printer;
import app.print2.Printer2;
import app.print2.SearchTaskFactory;
import app.printui.FragmentTitleProvider;

import settings.SettingsStore;

public class DeviceInformationPresenter {

    /**
     * Everything the presenter shows or asks the user goes through this interface, so the
     * presenter holds no screen itself.
     */
    public interface PresenterView {
        void loadUrl(String url);
        void openInBrowser();

        void showRefreshing();
        void hideRefreshing();

        void reload();
        void closeScreen();

        void showPrinterIsNotReachableMessage();
        void showNotSupportMobilePageMessage();
        void showNotSelectPrinterMessage();
        void showDeviceNotFoundDialog();
        void showDownloadError();

        boolean isEmptyPage();
        void showFileChooser(WebChromeClient.FileChooserParams fileChooserParams);

        void showAuthDialog(WebView view, HttpAuthHandler handler, String host, String realm);

        void showConfirmDialog(DialogInterface.OnClickListener onOkListener, DialogInterface.OnClickListener onCancelListener);
    }

    private PresenterView view;

    private static final String TAG = "DeviceInformationActivityPresenter";
    /**
     * Only handed to the search task, which is used for printers that are not a Printer.
     */
    private SettingsStore wifiController;
    private Printer2 printer;

    /**
     * Non-null exactly while a file chooser opened by onShowFileChooser awaits its result.
     */
    private ValueCallback<Uri[]> filePathCallback = null;

    private NetworkManager networkManager;

    private SearchTaskFactory searchTaskFactory;

    public DeviceInformationPresenter() {
        Log.d(TAG, "DeviceInformationActivityPresenter");
        // Defaults to the shared NetworkManager instance and a new factory; the protected setters
        // below replace them.
        this.networkManager = NetworkManager.getInstance();
        this.searchTaskFactory = new SearchTaskFactory();
    }

    public void setView(PresenterView view) {
        this.view = view;
    }

    /**
     * Must run before onStart, which registers the listener on whichever manager is current.
     */
    protected void setNetworkManager(NetworkManager networkManager) {
        this.networkManager = networkManager;
    }

    protected void setSearchTaskFactory(SearchTaskFactory searchTaskFactory) {
        this.searchTaskFactory = searchTaskFactory;
    }

    public void setWifiController(SettingsStore wifiController) {
        this.wifiController = wifiController;
    }

    public void setPrinter(Printer2 printer) {
        this.printer = printer;
    }

    public void onStart() {
        // Registered before requesting, so the status the request produces reaches
        // onNetworkStateChanged.
        networkManager.setListener(this::onNetworkStateChanged);

        // The method goes on after closing; with a null printer both instanceof tests fail, so no
        // network is requested.
        if (printer == null) {
            view.showNotSelectPrinterMessage();
            view.closeScreen();
        }

        // A Printer uses the default network, while an AuthPrinter first saves the Wi-Fi state and
        // then requests a network with its credentials. Any other Printer2 gets the listener but
        // no request.
        if (printer instanceof Printer) {
            view.showRefreshing();
            networkManager.requestDefaultNetwork();
        }else if (printer instanceof AuthPrinter) {
            networkManager.storeWifiState();
            networkManager.requestNetworkWith(((AuthPrinter) printer).getCredentials());
        }
    }

    /**
     * This undoes onStart: the listener set there is cleared, and restoreWifi runs only for
     * AuthPrinter, matching storeWifiState.
     */
    public void onStop() {
        networkManager.setListener(null);
        networkManager.releaseNetwork();

        if (printer instanceof AuthPrinter) {
            networkManager.restoreWifi();
        }
    }

    public void refresh() {
        Log.d(TAG,"onRefresh");
        view.reload();
    }

    public void onPageStarted(String url) {
        view.showRefreshing();
    }

    public void onPageFinished(String url) {
        view.hideRefreshing();
    }

    public void onHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        String username = null;
        String password = null;
        // Saved credentials are used only when the handler allows it and the WebView is present; a
        // result that is not exactly a username and password pair counts as none.
        if (handler.useHttpAuthUsernamePassword() && view != null) {
            // 証明書保存済み確認　入力済みであれば使用
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if (credentials != null && credentials.length == 2) {
                username = credentials[0];
                password = credentials[1];
            }
        }
        // Without both values the user is asked, and the dialog's answer comes back through
        // proceedAuth or cancelAuth.
        if (username != null && password != null) {
            handler.proceed(username, password);
        } else {
            // 認証情報入力用のダイアログ表示
            this.view.showAuthDialog(view, handler, host, realm);
        }
    }

    /**
     * The page goes on only when the user accepts the certificate error in the confirm dialog.
     */
    public void onSslError(WebView view, SslErrorHandler handler, SslError error) {
        this.view.showConfirmDialog((dialog, which) -> handler.proceed(), (dialog, which) -> handler.cancel());
    }

    protected void onNetworkStateChanged(NetworkManager.NetworkStatus result) {
        Log.d(TAG,"onNetworkStateChanged " + result.name());

        // Progress is shown for every status. AVAILABLE keeps it until the page check answers, the
        // failure statuses close the screen, and any other status leaves it showing.
        view.showRefreshing();

        switch (result) {
            case AVAILABLE:
                onAvailable();
                break;
            case UNAVAILABLE:
            case PASSWORD_LENGTH_ERROR:
            case WIFI_DISABLED:
                view.showPrinterIsNotReachableMessage();
                view.closeScreen();
                break;
            default:
                break;
        }
    }

    /**
     * A network printer already knows its address. Other printers search with a task from the
     * factory, and its result, possibly null, arrives in onResolveAddress.
     */
    protected void onAvailable() {
        if (printer instanceof Printer) {
            Printer p = (Printer) printer;
            onResolveAddress(p.getIpAddress());
        }else{
            CancellableTask task = searchTaskFactory.createSearchTask(wifiController);
            task.setCallback(this::onResolveAddress);
            task.start();
        }
    }

    protected void onResolveAddress(String address) {
        Log.d(TAG,"onResolveAddress " + address);

        if (address == null) {
            view.showDeviceNotFoundDialog();
        }else {
            GetWebPageCapabilityTask task = createGetWebPageCapabilityTask("http://" + address);
            task.setListener(this::onRespondWebPageCapability);
            task.start();
        }
    }

    /**
     * When the view will not load, nothing else hides the progress, so it is hidden here. When it
     * will load, onPageFinished hides it. NOT_REACHABLE finishes whether or not a load was
     * wanted.
     */
    protected void onRespondWebPageCapability(GetWebPageCapabilityTask.CapabilityResult result, String url) {
        Log.d(TAG,"onRespondWebPageCapability " + result.name());

        if (!view.isEmptyPage()) {
            // To hide progress animation
            view.hideRefreshing();
        }

        // A page already shown is kept: OK and OLD_WEB_PAGE load only into an empty view, and
        // OLD_WEB_PAGE also shows a notice that the page is not the mobile one.
        switch (result) {
            case OK:
                if (view.isEmptyPage()) {
                    view.loadUrl(url);
                }
                break;
            case OLD_WEB_PAGE:
                if (view.isEmptyPage()) {
                    view.loadUrl(url);
                    view.showNotSupportMobilePageMessage();
                }
                break;
            case NOT_REACHABLE:
                view.showPrinterIsNotReachableMessage();
                view.closeScreen();
                break;
        }
    }

    /**
     * Matches the dialog by its title; retrying the device-not-found dialog runs the whole onStart
     * sequence again, network request included.
     */
    public void onPositive(FragmentTitleProvider dialog) {
        if(dialog.getTitle().equals(BaseActivity.DialogCode.DEVICE_NOT_FOUND_ERROR.name())) {
            onStart();
        }
    }

    public void onNegative(FragmentTitleProvider dialog) {
        if(dialog.getTitle().equals(BaseActivity.DialogCode.DEVICE_NOT_FOUND_ERROR.name())) {
            view.closeScreen();
        }
    }

    /**
     * The credentials are stored in the WebView, so later requests for the same host and realm
     * proceed in onHttpAuthRequest without a dialog.
     */
    public void proceedAuth(WebView view, HttpAuthHandler handler, String host, String realm, String username, String password) {
        view.setHttpAuthUsernamePassword(host, realm, username, password);
        handler.proceed(username, password);
    }

    public void cancelAuth(HttpAuthHandler handler) {
        handler.cancel();
    }

    /**
     * Protected so a subclass can return another task; onResolveAddress gets every capability task
     * from here.
     */
    protected GetWebPageCapabilityTask createGetWebPageCapabilityTask(String url) {
        return new GetWebPageCapabilityTask(url);
    }

    /**
     * Returning true tells the WebView that the presenter now owns filePathCallback and will
     * answer it once, through onFileChooserResult.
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
     * With no pending callback, such as when a result arrives twice, nothing happens. parseResult
     * gives null when the user cancelled, which the WebView takes as no file.
     */
    public void onFileChooserResult(int resultCode, Intent data) {
        if (filePathCallback == null) return;

        // Pass the file selection result to the callback
        filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));

        // Do not reuse
        filePathCallback = null;
    }

    /**
     * Downloads are not handled in the WebView: each one, whatever its arguments, only shows the
     * download error, and confirming it calls the view's openInBrowser through
     * onDownloadErrorConfirmed.
     */
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Log.d(TAG, "onDownloadStart");
        view.showDownloadError();
    }

    public void onDownloadErrorConfirmed(DialogInterface dialog, int which) {
        Log.d(TAG, "onDownloadErrorOkButtonClick");
        view.openInBrowser();
    }

}
