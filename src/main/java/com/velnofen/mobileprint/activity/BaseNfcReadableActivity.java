/*
 * Reacts to an NFC tag read from a printer: the tag's NDEF data either opens a FAQ page, shows an
 * error about the printer's wireless state, refreshes an already registered printer, or opens a
 * registration dialog. Registration runs as a chain of callbacks: onAddNfcPrinter,
 * requestJoinNfcPrinter, the permission and location checks, requestJoinNetwork with an optional
 * consent dialog, startJoinNetwork, onJoinNetwork, a background address search, onFinishSearch, an
 * SNMP capability query and finally onRespondNfcPrinterCapability, which stores the printer.
 * requestJoinNfcPrinter leaves exactly one connector in connectorRepository, and every later step
 * reads it back as element 0. Subclasses implement onUpdatePrinterByNfc to react once the stored
 * list has changed.
 */
package com.velnofen.mobileprint.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.google.common.base.Strings;
import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.fragment.ApModeDisabledDialogFragment;
import com.velnofen.mobileprint.fragment.ConfirmDialogFragment;
import com.velnofen.mobileprint.fragment.DialogFragmentWrapper;
import com.velnofen.mobileprint.fragment.FaqNotFoundDialogFragment;
import com.velnofen.mobileprint.fragment.NetworkConfigAgreementDialogFragment;
import com.velnofen.mobileprint.fragment.NfcRegisterDialogFragment;
import com.velnofen.mobileprint.fragment.WaitDialogFragment;
import com.velnofen.mobileprint.model.AbstractSearchTask;
import com.velnofen.mobileprint.model.FaqManager;
import com.velnofen.mobileprint.model.MyApplication;
import com.velnofen.mobileprint.model.NdefProvider;
import com.velnofen.mobileprint.model.NfcPrinter;
import com.velnofen.mobileprint.model.Printer;
import com.velnofen.mobileprint.model.PrinterFactory;
import com.velnofen.mobileprint.model.SearchTaskFactory;
import com.velnofen.mobileprint.model.UserAuth;
import com.velnofen.mobileprint.model.network.NetworkManager;
import com.velnofen.mobileprint.model.network.NfcPrinterConnector;
import com.velnofen.mobileprint.model.network.WifiConnectionSetting;
import com.velnofen.mobileprint.model.network.WifiManagerAdapter;
import com.velnofen.mobileprint.model.network.snmp.RequestManualPrinterCapabilityTask;
import com.velnofen.mobileprint.model.network.snmp.SnmpConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activity class that activities can read NFC.
 */
public abstract class BaseNfcReadableActivity extends CommonActivity implements NfcRegisterDialogFragment.Listener, ConfirmDialogFragment.Listener, FaqNotFoundDialogFragment.Listener, ApModeDisabledDialogFragment.Listener {

    private static final String TAG = "BaseNfcActivity";

    /**
     * Connector for the registration in progress; requestJoinNfcPrinter replaces its contents, and
     * the later network, search and capability callbacks read index 0, so they throw if reached
     * before any connector was added.
     */
    private List<NfcPrinterConnector> connectorRepository;
    /**
     * Builds Printer objects for new, updated, renamed and default-registered printers.
     */
    private PrinterFactory printerFactory;

    public List<NfcPrinterConnector> getConnectorRepository() {
        return connectorRepository;
    }

    protected PrinterFactory getPrinterFactory() {
        return printerFactory;
    }

    /**
     * Both fields are created here, so their getters return null before onCreate has run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        printerFactory = new PrinterFactory();
        connectorRepository = new ArrayList<>();
    }

    /**
     * Wi-Fi restoration runs after super.onDestroy, the same call made after a successful
     * registration and when an error dialog is declined.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        restoreWifiSetting();
    }

    /**
     * Unpacks the tag fields needed for the FAQ lookup and delegates to the four-argument
     * overload.
     */
    void onFaqGuidanceWithNfc(NdefProvider ndefProvider) {
        int languageId = ndefProvider.getLanguageId();
        int deviceDestinationId = ndefProvider.getDeviceDestinationId();
        String deviceName = ndefProvider.getDeviceName();
        onFaqGuidanceWithNfc(languageId, deviceDestinationId, deviceName, ndefProvider.getFaqSearchKeyword());
    }

    /**
     * A keyword equal to the resource string for a missing FAQ opens the not-found dialog; any
     * other keyword is paired with the device name to build a FAQ URL, with debug builds using the
     * test page URL.
     */
    void onFaqGuidanceWithNfc(int languageId, int deviceDestinationId, String deviceName, String searchKeyword) {
        String faqNotExistKeyword = getString(R.string.ndef_value_not_exist_faq);
        if (faqNotExistKeyword.equals(searchKeyword)) {
            Log.d(TAG, deviceName);
            DialogFragment df = FaqNotFoundDialogFragment.newInstance(languageId, deviceDestinationId, deviceName);
            showDialogFragment(df, RequestCode.FAQ_NOT_FOUND);
        } else {
            final String[] keywords = {searchKeyword, deviceName};
            if (isBuildTypeDebug()) {
                String url = FaqManager.createTestFaqPageUrl(keywords);
                showWebPageByInternalBrowser(url);
            } else {
                String url = FaqManager.createFaqPageUrlFromPrinter(languageId, deviceDestinationId, keywords);
                showWebPageByInternalBrowser(url);
            }
        }
    }

    /**
     * The checks run in a fixed order and each stops the flow. The help flag is checked first, so
     * a help tag never registers anything; then the wireless module, the wireless network and AP
     * mode. A printer already stored with the same name and SSID is updated rather than added.
     * Only a new printer is checked against the maximum count.
     */
    @Override
    protected void onTargetNdefDiscovered(NdefProvider ndefProvider) {
        super.onTargetNdefDiscovered(ndefProvider);
        if (ndefProvider.isHelpShown()) {
            onFaqGuidanceWithNfc(ndefProvider);
            return;
        }

        if (!ndefProvider.isInstalledWirelessModule()) {
            showNotInstalledWirelessModuleError();
            return;
        }

        if (!ndefProvider.isEnableWirelessNetwork()) {
            showNotEnableWirelessNetwork();
            return;
        }

        if (!ndefProvider.isEnableAPMode()) {
            showNotEnableAPMode(ndefProvider.getLanguageId(),
                    ndefProvider.getDeviceDestinationId(),
                    ndefProvider.getDeviceName());
            return;
        }

        String deviceName = ndefProvider.getDeviceName();
        String ssid = ndefProvider.getSsid();
        // indexOf returns -1 when no stored printer has both this device name and this SSID.
        int index = getPrinterRepository().indexOf(deviceName, ssid);
        if (index != -1) {
            showAlreadyRegisteredNotification();
            updatePrinter(index, ndefProvider.getPassword(), ndefProvider.getSerialId());
            onUpdatePrinterByNfc(index);
            // For an existing printer the user-auth prompt follows the tag's flag directly. A new
            // printer carries the same choice through the USER_AUTH request code instead.
            if (ndefProvider.isEnableUserAuth()){
                showUserAuthActivityIfNeeded();
            }
            return;
        }

        boolean canRegisterPrinter = canRegisterPrinter();
        if (!canRegisterPrinter) {
            showMaxRegisteredError();
            return;
        }

        // The request code travels through the dialog back into onAddNfcPrinter as requestId, then
        // into the connector. There it decides whether the user-auth screen opens and whether the
        // capability result is stored.
        RequestCode requestCode = ndefProvider.isEnableUserAuth() ?
                RequestCode.USER_AUTH :
                RequestCode.NEW_NFC_REGISTER;
        DialogFragment df = NfcRegisterDialogFragment.newAddInstance(deviceName, new WifiConnectionSetting(ndefProvider));
        showDialogFragment(df, requestCode);
    }

    /**
     * Replaces the entry in place: it removes at position and inserts at the same index, so the
     * order of the other printers stays unchanged, then writes the whole list back. position must
     * be a valid index into getAllPrinter.
     */
    protected void updatePrinter(int position, String encodedPassword, String serialId) {
        Log.d(TAG, "updatePrinter");
        Printer printer = getPrinterRepository().getPrinter(position);
        printer = getPrinterFactory().update(encodedPassword, serialId, printer);
        List<Printer> list = getPrinterRepository().getAllPrinter();
        list.remove(position);
        list.add(position, printer);
        getPrinterRepository().store(list);
    }

    protected void showNotInstalledWirelessModuleError() {
        showAlert(android.R.string.dialog_alert_title,
                R.string.dialog_device_wireless_module_not_installed,
                RequestCode.NOT_INSTALL_WIRELESS_MODULE_TO_PRINTER);
    }

    protected void showNotEnableWirelessNetwork() {
        showAlert(android.R.string.dialog_alert_title,
                R.string.dialog_device_wireless_disabled,
                RequestCode.NOT_ENABLE_WIRELESS_NETWORK);
    }

    /**
     * The AP-mode dialog receives language, destination and device name so its FAQ buttons can
     * build a URL (see onSearchFaqButtonClick and onViewFaqButtonClick).
     */
    protected void showNotEnableAPMode(int languageId, int deviceDestinationId, String deviceName) {
        DialogFragment df = ApModeDisabledDialogFragment.newInstance(languageId, deviceDestinationId, deviceName);
        showDialogFragment(df, RequestCode.NOT_ENABLE_AP_MODE);
    }

    /**
     * Only the USER_AUTH id leads on; for example, the NEW_NFC_REGISTER id does nothing here.
     */
    protected void showUserAuthActivityIfNeeded(int requestId) {
        if (requestId == RequestCode.USER_AUTH.getId()) {
            showUserAuthActivityIfNeeded();
        }
    }

    /**
     * Reads the saved user-auth preferences. When auth is disabled or not valid, it shows a notice
     * and opens the setting screen; when auth is enabled and valid, nothing happens.
     */
    protected void showUserAuthActivityIfNeeded() {
        SharedPreferences preferences = getSharedPreferences("userAuth_preference", MODE_PRIVATE);
        UserAuth userAuth = new UserAuth(preferences);
        if (!userAuth.isEnabled() || !userAuth.isValid()) {
            notifyMessage(R.string.dialog_user_auth_notice);
            Intent intent = new Intent(this, UserAuthSettingActivity.class);
            startActivity(intent);
        }
    }

    protected void showAlreadyRegisteredNotification() {
        notifyMessage(R.string.dialog_device_select);
    }

    /**
     * For example, with a maximum of 5 and 5 stored printers, 5 < 5 is false, so the tag ends in
     * the max-registered error.
     */
    protected boolean canRegisterPrinter() {
        int registeredPrinters = getPrinterRepository().getAllPrinter().size();
        return registeredPrinters < MyApplication.getRegisteredPrinterMaxSize();
    }

    /**
     * Callback from the register dialog. A null or empty name is rejected with a toast. The
     * name-and-SSID lookup is repeated using the name returned by the dialog, so a match with a
     * stored printer leads to an update and not to a second entry.
     */
    @Override
    public void onAddNfcPrinter(String deviceName, WifiConnectionSetting wifiConnectionSetting, int requestId) {
        Log.d(TAG, "onAddNfcPrinter");
        if (Strings.isNullOrEmpty(deviceName)) {
            notifyMessage(R.string.toast_invalid_value);
            return;
        }

        int index = getPrinterRepository().indexOf(deviceName, wifiConnectionSetting.getSsid());
        if (index == -1) {
            requestJoinNfcPrinter(deviceName, wifiConnectionSetting, requestId);
        } else {
            showAlreadyRegisteredNotification();
            updatePrinter(index, wifiConnectionSetting.getEncodedPassword(), wifiConnectionSetting.getSerial());
            onUpdatePrinterByNfc(index);
            showUserAuthActivityIfNeeded(requestId);
        }
    }

    /**
     * The connector's state picks the next step. Missing location permission triggers a request
     * that resumes in onRequestPermissionsResult. A disabled location service ends the flow with a
     * dialog. A connectable state goes straight on; any other state does nothing.
     */
    protected void requestJoinNfcPrinter(String deviceName, WifiConnectionSetting wifiConnectionSetting, int requestId) {
        Log.d(TAG, "requestJoinNfcPrinter");
        NfcPrinterConnector connector = createNfcPrinterConnector(deviceName, wifiConnectionSetting, requestId);
        getConnectorRepository().clear();
        getConnectorRepository().add(connector);
        switch (connector.getState(this)) {
            case NEED_REQUEST_LOCATION_PERMISSION:
                requestPermissionsWrapper(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PermissionRequestCode.LOCALTION.getId());
                break;

            case LOCATION_SERVICE_DISABLED:
                showLocationServiceErrorDialog();
                break;

            case CONNECTABLE:
                requestJoinNetwork();
                break;
        }
    }

    /**
     * Overridable hook, so subclasses can supply a different connector.
     */
    protected NfcPrinterConnector createNfcPrinterConnector(String deviceName, WifiConnectionSetting wifiConnectionSetting, int requestCode) {
        return new NfcPrinterConnector(deviceName, wifiConnectionSetting, requestCode);
    }

    /**
     * Only the location request code is handled; every other code returns right after super. Only
     * the first result is checked because only one permission is requested. An empty grantResults
     * array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final Integer[] targetRequestCodes = new Integer[] {
                PermissionRequestCode.LOCALTION.getId()
        };

        Log.d(TAG, "tartget = " + targetRequestCodes[0]);
        Log.d(TAG, "requestCode = " + requestCode);
        if (!Arrays.asList(targetRequestCodes).contains(requestCode)) {
            Log.d(TAG, "return");
            return;
        }

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestJoinNetwork();
        } else {
            notifyMessage(R.string.toast_permission_denied);
        }
    }

    /**
     * Records the current Wi-Fi network through storeSsid before any change. The consent dialog
     * appears only when the network manager shows connecting dialogs, the user has not chosen
     * never to be asked, and the connector wants to connect; otherwise joining starts at once. The
     * orientation locked here is unlocked by either confirm-dialog button.
     */
    protected void requestJoinNetwork() {
        Log.d(TAG, "requestJoinNetwork");
        NfcPrinterConnector connector = getConnectorRepository().get(0);
        storeSsid();
        final boolean neverAskChangeNetworkConfig = getCommonSettingRepository().getNeverAskChangeNetworkConfig();
        if (getNetworkManager().shouldShowWifiConnectingDialog() && !neverAskChangeNetworkConfig && connector.shouldConnect()) {
            lockScreenOrientation();
            showNeedChangeNetworkConfigDialog();
        } else {
            startJoinNetwork();
        }
    }

    protected void storeSsid() {
        WifiManagerAdapter.getDefaultManager().storeToPreferences();
    }

    /**
     * Progress appears only when the manager shows connecting dialogs. The listener is set before
     * requestNetwork so the result always reaches onJoinNetwork.
     */
    protected void startJoinNetwork() {
        Log.d(TAG, "startJoinNetwork");
        NfcPrinterConnector connector = getConnectorRepository().get(0);
        NetworkManager networkManager = getNetworkManager();
        if (networkManager.shouldShowWifiConnectingDialog()) {
            showProgress();
        }
        networkManager.setListener(this::onJoinNetwork);
        networkManager.saveSsidToCache();
        networkManager.requestNetwork(connector.getSetting());
    }

    /**
     * hideProgress runs even when no progress was shown; dismissal by tag then finds nothing. A
     * password length error and disabled Wi-Fi lead to the same failure dialog.
     */
    protected void onJoinNetwork(NetworkManager.RequestNetworkResult result) {
        Log.d(TAG, "onJoinNetwork");
        hideProgress();
        switch (result) {
            case AVAILABLE:
                onAvailableNetwork();
                break;

            case UNAVAILABLE:
                onUnavailableNetwork();
                break;

            case PASSWORD_LENGTH_ERROR:
                showConnectionFailedErrorDialog();
                break;

            case WIFI_DISABLED:
                showConnectionFailedErrorDialog();
                break;
        }
    }

    /**
     * Requests made with UPDATE_DEVICE_OPTION end here silently. Otherwise the failure dialog and
     * the default registration are decided separately, so both can happen for one failure.
     */
    protected void onUnavailableNetwork() {
        NfcPrinterConnector connector = getConnectorRepository().get(0);
        if (connector.getRequestCode() == RequestCode.UPDATE_DEVICE_OPTION.getId()) {
            return;
        }
        if (getNetworkManager().shouldShowWifiConnectingDialog()) {
            showConnectionFailedErrorDialog();
        }
        if (getCommonSettingRepository().shouldRegisterIfNotReachable()) {
            addUnreachablePrinter(connector);
        }
    }

    /**
     * The printer is built from the connector alone, without capability data, which is why the
     * default-option message is shown.
     */
    protected void addUnreachablePrinter(NfcPrinterConnector connector) {
        notifyRegisterByDefaultMessage();
        Printer printer = getPrinterFactory().create(connector);
        addAndUpdatePrinter(printer);
        showUserAuthActivityIfNeeded(connector.getRequestCode());
    }

    /**
     * The search task is configured from the common settings and runs on the shared thread pool.
     * It reports the found address, or null, to onFinishSearch.
     */
    protected void onAvailableNetwork() {
        Log.d(TAG, "onAvailableNetwork");
        showProgress();
        AbstractSearchTask searchTask = createSearchTaskFactory().create(getCommonSettingRepository());
        searchTask.setListener(this::onFinishSearch);
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private SearchTaskFactory createSearchTaskFactory() {
        return new SearchTaskFactory();
    }

    /**
     * A null address means the printer was not found: it is either registered with defaults or
     * reported by an error dialog, as the setting decides. A found address starts an SNMP
     * capability query using the community name, timeout and retry count from the common settings.
     */
    protected void onFinishSearch(String foundAddress) {
        Log.d(TAG, "onFinishSearch");
        hideProgress();
        if (foundAddress == null) {
            if (getCommonSettingRepository().shouldRegisterIfNotReachable()) {
                NfcPrinterConnector connector = getConnectorRepository().get(0);
                addUnreachablePrinter(connector);
            } else {
                showDeviceNotFoundErrorDialog();
            }
        } else {
            String itsCommunityName = getCommonSettingRepository().getSnmpCommunityName();
            int timeOut = getCommonSettingRepository().getDefaultSnmpTimeoutMs();
            int retryCount = getCommonSettingRepository().getDefaultSnmpRetries();
            RequestManualPrinterCapabilityTask task = createRequestManualPrinterCapabilityTask(new SnmpConfiguration(foundAddress, itsCommunityName, timeOut, retryCount));
            task.setListener(this::onRespondNfcPrinterCapability);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Overridable hook for building the capability task.
     */
    protected RequestManualPrinterCapabilityTask createRequestManualPrinterCapabilityTask(SnmpConfiguration snmpConfiguration) {
        return new RequestManualPrinterCapabilityTask(snmpConfiguration);
    }

    /**
     * Only USER_AUTH and NEW_NFC_REGISTER requests store a printer; any other code returns without
     * a message. A null result or a non-OK result code gives a failure toast and stores nothing.
     * Wi-Fi is restored here only on the success path.
     */
    protected void onRespondNfcPrinterCapability(RequestManualPrinterCapabilityTask task) {
        Log.d(TAG, "onResponseCapability");
        NfcPrinterConnector connector = getConnectorRepository().get(0);
        int requestCode = connector.getRequestCode();
        Integer[] targetRequestCodes = new Integer[]{
                RequestCode.USER_AUTH.getId(),
                RequestCode.NEW_NFC_REGISTER.getId()
        };
        if (!Arrays.asList(targetRequestCodes).contains(requestCode)) {
            return;
        }

        if (task.getResult() == null || task.getResult().getResultCode() != RequestManualPrinterCapabilityTask.ResultCode.OK) {
            notifyRegisterFailedMessage();
        } else {
            Printer printer = getPrinterFactory().create(connector, task);
            addAndUpdatePrinter(printer);
            showUserAuthActivityIfNeeded(requestCode);
            restoreWifiSetting();
        }
    }

    /**
     * Appends the printer and stores the list, then finds its position with indexOf, which returns
     * the first element equal to the printer, before notifying the subclass.
     */
    protected void addAndUpdatePrinter(Printer printer) {
        List<Printer> list = getPrinterRepository().getAllPrinter();
        list.add(printer);
        getPrinterRepository().store(list);
        int position = list.indexOf(printer);
        onUpdatePrinterByNfc(position);
    }

    /**
     * The dialog is tagged with the WAIT_PROGRESS name so hideProgress can find it by tag. The
     * orientation stays locked while it is shown.
     */
    protected void showProgress() {
        lockScreenOrientation();
        DialogFragment df = WaitDialogFragment.newInstance(getString(R.string.wait_message));
        showDialogFragment(df, RequestCode.WAIT_PROGRESS, RequestCode.WAIT_PROGRESS.name());
    }

    protected void hideProgress() {
        unlockScreenOrientation();
        dismissDialogFragment(RequestCode.WAIT_PROGRESS.name());
    }

    protected void notifyRegisterFailedMessage() {
        notifyMessage(R.string.toast_fail_manual_ip);
    }

    protected void notifyCanNotRespondCapabilityMessage() {
        notifyMessage(R.string.toast_can_not_respond_device_capability);
    }

    protected void notifyRegisterByDefaultMessage() {
        notifyMessage(R.string.toast_register_by_default_device_option);
    }

    /**
     * Replaces the renamed printer in place at the index of nfcPrinter in the stored list, keeping
     * the order of the other printers, then stores the list and notifies the subclass with that
     * index.
     */
    @Override
    public void onEditNfcPrinter(String deviceName, NfcPrinter nfcPrinter, int requestId) {
        Log.d(TAG, "onEditNfcPrinter");
        if (Strings.isNullOrEmpty(deviceName)) {
            notifyMessage(R.string.toast_invalid_value);
            return;
        }
        Printer printer = getPrinterFactory().rename(deviceName, nfcPrinter);
        List<Printer> printerList = getPrinterRepository().getAllPrinter();
        int index = printerList.indexOf(nfcPrinter);
        printerList.remove(index);
        printerList.add(index, printer);
        getPrinterRepository().store(printerList);
        onUpdatePrinterByNfc(index);
    }

    /**
     * Searches the FAQ with the device name as the only keyword, using the test page URL in debug
     * builds.
     */
    @Override
    public void onSearchFaqButtonClick(final int languageId, final int deviceDestinationId, String deviceName) {
        String[] keywords = new String[]{deviceName};
        if (isBuildTypeDebug()) {
            String url = FaqManager.createTestFaqPageUrl(keywords);
            showWebPageByInternalBrowser(url);
        } else {
            String url = FaqManager.createFaqPageUrlFromPrinter(languageId, deviceDestinationId, keywords);
            showWebPageByInternalBrowser(url);
        }
    }

    /**
     * Uses the AP-mode-disabled answer id resource as the first keyword, so the page points at
     * that specific answer for this device.
     */
    @Override
    public void onViewFaqButtonClick(final int languageId, final int deviceDestinationId, String deviceName) {
        String[] keywords = {
                getString(R.string.ndef_value_apmode_disabled_answerid),
                deviceName
        };
        if (isBuildTypeDebug()) {
            String url = FaqManager.createTestFaqPageUrl(keywords);
            showWebPageByInternalBrowser(url);
        } else {
            String url = FaqManager.createFaqPageUrlFromPrinter(languageId, deviceDestinationId, keywords);
            showWebPageByInternalBrowser(url);
        }
    }

    /**
     * Accepting the network agreement unlocks the orientation and starts joining. Accepting a
     * retry on the connection-failed or device-not-found dialog, matched by the wrapper's tag
     * against the request code name, restarts at requestJoinNetwork, which may show the consent
     * dialog again.
     */
    @Override
    public void onConfirmDialogPositiveButtonClicked(DialogFragment dialog) {
        super.onConfirmDialogPositiveButtonClicked(dialog);
        if (dialog instanceof NetworkConfigAgreementDialogFragment) {
            unlockScreenOrientation();
            startJoinNetwork();
        }
        RequestCode[] targetCodes = {
                RequestCode.CONNECTION_FAILED_ERROR,
                RequestCode.DEVICE_NOT_FOUND_ERROR
        };
        for (RequestCode requestCode : targetCodes) {
            String tag = requestCode.name();
            String fragmentTag = createDialogFragmentWrapper(dialog).getTag();
            if (tag.equals(fragmentTag)) {
                requestJoinNetwork();
            }
        }
    }

    /**
     * Declining the agreement only unlocks the orientation. Declining either error dialog restores
     * Wi-Fi and ends the registration attempt.
     */
    @Override
    public void onConfirmDialogNegativeButtonClicked(DialogFragment dialog) {
        super.onConfirmDialogNegativeButtonClicked(dialog);
        if (dialog instanceof NetworkConfigAgreementDialogFragment) {
            unlockScreenOrientation();
        }
        RequestCode[] targetCodes = {
                RequestCode.CONNECTION_FAILED_ERROR,
                RequestCode.DEVICE_NOT_FOUND_ERROR
        };
        for (RequestCode requestCode : targetCodes) {
            String tag = requestCode.name();
            String fragmentTag = createDialogFragmentWrapper(dialog).getTag();
            if (tag.equals(fragmentTag)) {
                restoreWifiSetting();
            }
        }
    }

    protected DialogFragmentWrapper createDialogFragmentWrapper(DialogFragment dialogFragment){
        return new DialogFragmentWrapper(dialogFragment);
    }

    /**
     * Called with the index of a printer that was just added, updated or renamed, after the list
     * has been stored.
     */
    protected abstract void onUpdatePrinterByNfc(int position);
}
