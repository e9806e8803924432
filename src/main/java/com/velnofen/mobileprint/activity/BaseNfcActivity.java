/*
 * Turns an accepted NFC tag into a registered printer by joining the printer's Wi-Fi, searching
 * for the device and querying its capabilities over SNMP. onTagAccepted chooses between the FAQ,
 * error dialogs, updating an already stored printer, and a PrinterDialogFragment; that dialog's
 * onPrinterAdded callback calls requestJoinPrinter. requestJoinPrinter keeps a single
 * ConnectionRequest in printerItems, and startJoinNetwork, onSearchFinished, onCapabilityResponse
 * and onJoinUnavailable all read it back with get(0), so the list must be filled before they run.
 * Each step hands off through a callback: onNetworkJoined, then the search in onNetworkAvailable,
 * then onSearchFinished and onCapabilityResponse, which adds the printer and calls
 * restoreWifiSetting.
 */
package com.velnofen.mobileprint.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.model.MyApplication;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.network.ConnectionRequest;
import app.network.NetworkManager;
import app.network.WifiCredentials;
import app.network.WifiManagerAdapter;
import app.print2.AuthPrinter;
import app.print2.CancellableTask;
import app.print2.NdefMessageBuilder;
import app.print2.NdefProvider;
import app.print2.PermissionList;
import app.print2.Printer2;
import app.print2.PrinterFactory;
import app.print2.SearchTaskFactory;
import app.print2.UserAuth;
import app.printui.ApModeDisabledDialog;
import app.printui.FaqNotFoundDialog;
import app.printui.FragmentTitleProvider;
import app.printui.NetworkConfigDialogFragment;
import app.printui.PrinterDialogFragment;
import app.printui.ProgressDialogFragment;

import snmp.ConnectParams;
import snmp.SnmpGetTask;

public abstract class BaseNfcActivity
        extends PrinterConnectionActivity
        implements PrinterDialogFragment.PrinterDialogListener, FaqNotFoundDialog.Listener, ApModeDisabledDialog.Listener
{

    /**
     * The request for the printer being joined. Created empty in onCreate; requestJoinPrinter
     * clears it and adds one entry, and later steps read index 0.
     */
    private List<ConnectionRequest> printerItems;

    private PrinterFactory printerStore;

    /**
     * 0 is PackageManager.PERMISSION_GRANTED.
     */
    private static boolean isPermissionGranted(int result)
    {
        return result == 0;
    }

    /**
     * Locks the orientation first so a rotation cannot recreate the activity mid-join. The enum
     * name is the fragment tag, and hideWaitDialog dismisses by that same tag. Because the tag is
     * not "Dialog_Tag", the wait dialog does not block tag handling.
     */
    protected void showWaitDialog()
    {
        resetOrientation();
        ProgressDialogFragment waitFragment = ProgressDialogFragment.newCircleInstance(getString(R.string.wait_message));
        showDialogWithTag(waitFragment, DialogCode.WAIT_PROGRESS, DialogCode.WAIT_PROGRESS.name());
    }

    /**
     * Appends the printer, saves the whole list and reports its index. indexOf returns the first
     * element equal to the printer, which is the new last slot unless an equal entry already
     * exists.
     */
    protected void addPrinter(Printer2 printer)
    {
        List<Printer2> l = getPrinterDevice().getPrinters();
        l.add(printer);
        getPrinterDevice().savePrinters(l);
        onPrinterPositionChanged(l.indexOf(printer));
    }

    /**
     * Used when no capability data is available. The printer is built from the request alone, and
     * the toast tells the user the default device options were applied.
     */
    protected void registerNewDevice(ConnectionRequest request)
    {
        showDefaultDeviceError();
        Printer2 printer = getPrinterStore().createFromDevice(request);
        addPrinter(printer);
        maybeShowUserAuth(request.getMode());
    }

    /**
     * For example, with a maximum of 10, adding is allowed while at most 9 printers are stored.
     */
    protected boolean canAddPrinter()
    {
        return getPrinterDevice().getPrinters().size() < MyApplication.getMaxPrinterLength();
    }

    protected FragmentTitleProvider createDialogHandler(DialogFragment fragment) {
        return new FragmentTitleProvider(fragment);
    }

    protected void hideWaitDialog()
    {
        setUnspecifiedOrientation();
        dismissDialogByTag(DialogCode.WAIT_PROGRESS.name());
    }

    protected ConnectionRequest createPrinterInfo(String ssid, WifiCredentials credentials, int mode)
    {
        return new ConnectionRequest(ssid, credentials, mode);
    }

    protected SnmpGetTask createSearchTask(ConnectParams params)
    {
        return new SnmpGetTask(params);
    }

    protected SearchTaskFactory createDeviceSearch()
    {
        return new SearchTaskFactory();
    }

    public List<ConnectionRequest> getPrinterItems() {
        return printerItems;
    }

    /**
     * The short form encodes only the SSID; the long form also carries type and code.
     */
    @Override
    public void onFaqSearchRequested(int type, int code, String ssid) {
        String val;
        if (shouldUseShortAnswer()) {
            val = NdefMessageBuilder.buildMessage(new String[] {ssid});
        } else {
            val = NdefMessageBuilder.buildMessage(type, code, new String[] {ssid});
        }
        openFaq(val);
    }

    protected PrinterFactory getPrinterStore() {
        return printerStore;
    }

    protected void showCapabilityError()
    {
        showToast(R.string.toast_can_not_respond_device_capability);
    }

    protected void showDefaultDeviceError()
    {
        showToast(R.string.toast_register_by_default_device_option);
    }

    protected void showManualIpError()
    {
        showToast(R.string.toast_fail_manual_ip);
    }

    /**
     * Runs after a successful join. The wait dialog stays up until onSearchFinished hides it.
     */
    protected void onNetworkAvailable()
    {
        Log.d("BaseNfcActivity", "onAvailableNetwork");
        showWaitDialog();

        SearchTaskFactory searchFactory = createDeviceSearch();
        CancellableTask searchTask = searchFactory.createSearchTask(getWifiController());
        searchTask.setCallback(this::onSearchFinished);
        searchTask.start();
    }

    /**
     * When answerCode equals the resource value meaning no FAQ exists, a FaqNotFoundDialog is
     * shown. Otherwise the answer and error codes are packed into a FAQ identifier and opened in
     * the web view.
     */
    void showNdefFaq(int type, int code, String errorCodes, String answerCode){
        if (getString(R.string.ndef_value_not_exist_faq).equals(answerCode))
        {
            Log.d("BaseNfcActivity", errorCodes);
            FaqNotFoundDialog f = FaqNotFoundDialog.newInstance(type, code, errorCodes);
            showDialogForCode(f, DialogCode.FAQ_NOT_FOUND);
        }
        else
        {
            String val;
            if (shouldUseShortAnswer()) {
                val = NdefMessageBuilder.buildMessage(new String[] {answerCode, errorCodes});
            } else {
                val = NdefMessageBuilder.buildMessage(type, code, new String[] {answerCode, errorCodes});
            }
            openFaq(val);
        }
    }

    void handleNdefResult(NdefProvider provider)
    {
        // The tag's device name is passed as the error codes argument.
        showNdefFaq(provider.getPrimaryCode(), provider.getSecondaryCode(), provider.getDeviceName(), provider.getValueText());
    }

    /**
     * A negative answer on a connection-failed or device-not-found dialog ends the attempt by
     * restoring Wi-Fi. The dialog is matched by comparing its title from FragmentTitleProvider
     * with the enum constant's name.
     */
    @Override
    public void onNegative(DialogFragment dialog)
    {
        super.onNegative(dialog);
        //ネットワーク設定ダイアログ
        if (dialog instanceof NetworkConfigDialogFragment)
        {
            setUnspecifiedOrientation();
        }

        for (BaseActivity.DialogCode code : new DialogCode[] {BaseActivity.DialogCode.CONNECTION_FAILED_ERROR, BaseActivity.DialogCode
                .DEVICE_NOT_FOUND_ERROR})
        {
            if (code.name().equals(createDialogHandler(dialog).getTitle()))
            {
                restoreWifiSetting();
            }
        }
    }

    /**
     * A non-null value means the search found the device, so an SNMP capability query follows.
     * With none, the printer is still registered without settings if the controller allows
     * unreachable registration; otherwise the not-found dialog appears.
     */
    protected void onSearchFinished(String ssid)
    {
        Log.d("BaseNfcActivity", "onFinishSearch");

        hideWaitDialog();
        if (ssid != null)
        {
            String community = getWifiController().getSnmpCommunityName();
            int port = getWifiController().getTimeoutMillis();
            int timeout = getWifiController().getRetryCount();
            ConnectParams params = new ConnectParams(ssid, community, port, timeout);
            SnmpGetTask snmpGetTask = createSearchTask(params);
            snmpGetTask.setListener(this::onCapabilityResponse);
            snmpGetTask.start();
        }
        else
        {
            if (getWifiController().isRegisterIfNotReachable())
            {
                registerNewDevice(getPrinterItems().get(0));
            }
            else
            {
                showDeviceNotFoundDialog();
            }
        }
    }

    /**
     * Replaces the edited entry at its old position so the list order is kept. A name that is
     * null, empty or whitespace-only fails StringUtils.isBlank and shows a toast instead.
     */
    @Override
    public void onPrinterEdited(String printerName, AuthPrinter printer, int mode)
    {
        Log.d("BaseNfcActivity", "onEditNfcPrinter");
        if (StringUtils.isBlank(printerName))
        {
            showToast(R.string.toast_invalid_value);
        }
        else
        {
            Printer2 newPrinter = getPrinterStore().renameAuthPrinter(printerName, printer);
            List<Printer2> list = getPrinterDevice().getPrinters();
            int position = list.indexOf(printer);
            list.remove(position);
            list.add(position, newPrinter);
            getPrinterDevice().savePrinters(list);
            onPrinterPositionChanged(position);
        }
    }

    /**
     * The wait dialog is hidden first because onNetworkAvailable shows a new one. Any status other
     * than AVAILABLE or UNAVAILABLE shows the connection-failed dialog.
     */
    protected void onNetworkJoined(NetworkManager.NetworkStatus status)
    {
        Log.d("BaseNfcActivity", "onJoinNetwork");
        hideWaitDialog();
        switch (status)
        {
            case AVAILABLE:
                onNetworkAvailable();
                break;
            case UNAVAILABLE:
                onJoinUnavailable();
                break;
            default:
                showConnectionFailedDialog();
                break;
        }
    }

    /**
     * indexOfPrinter matches on name and SSID. A result of -1 means a new printer, so a Wi-Fi join
     * starts. Any other index refreshes the stored password and key without joining.
     */
    @Override
    public void onPrinterAdded(String printerName, WifiCredentials credentials, int mode)
    {
        Log.d("BaseNfcActivity", "onAddNfcPrinter");
        if (StringUtils.isBlank(printerName))
        {
            showToast(R.string.toast_invalid_value);
        }
        else
        {
            int d = getPrinterDevice().indexOfPrinter(printerName, credentials.getSsid());
            if (d == -1)
            {
                requestJoinPrinter(printerName, credentials, mode);
            }
            else
            {
                showDeviceSelectError();
                updatePrinter(d, credentials.getPassword(), credentials.getKey());
                onPrinterPositionChanged(d);
                maybeShowUserAuth(mode);
            }
        }
    }

    /**
     * Only the register modes USER_AUTH (603) and NEW_NFC_REGISTER (600) go on; for example, a
     * request in mode 604 returns with nothing added. On an OK result the printer is built with
     * the queried settings, and only that branch calls restoreWifiSetting.
     */
    protected void onCapabilityResponse(SnmpGetTask task)
    {
        Log.d("BaseNfcActivity", "onResponseCapability");
        ConnectionRequest request = getPrinterItems().get(0);
        int mode = request.getMode();
        if (!Arrays.asList(new Integer[] {BaseActivity.DialogCode.USER_AUTH.getCode(),
                BaseActivity.DialogCode.NEW_NFC_REGISTER.getCode()}).contains(mode))
        {
            return;
        }
        if (task.getResult() != null && task.getResult().getStatus() == SnmpGetTask.GetStatus.OK)
        {
            Printer2 printer = getPrinterStore().createFromDeviceWithSettings(request, task);
            addPrinter(printer);
            maybeShowUserAuth(mode);
            restoreWifiSetting();
        }
        else
        {
            showManualIpError();
        }
    }

    /**
     * A request in UPDATE_DEVICE_OPTION mode (604) stops here. Otherwise, registering without a
     * reachable device happens only when the Wi-Fi controller allows it.
     */
    protected void onJoinUnavailable()
    {
        ConnectionRequest request = getPrinterItems().get(0);
        if (request.getMode() == BaseActivity.DialogCode.UPDATE_DEVICE_OPTION.getCode())
        {
            return;
        }
        if (getWifiController().isRegisterIfNotReachable())
        {
            registerNewDevice(request);
        }
    }

    /**
     * Subclasses update their display of the printer at this list index.
     */
    protected abstract void onPrinterPositionChanged(int position);

    /**
     * The current SSID is saved through WifiManagerAdapter before the join starts.
     */
    protected void requestJoinNetwork()
    {
        Log.d("BaseNfcActivity", "requestJoinNetwork");
        resetPrinterNetwork();
        startJoinNetwork();
    }

    /**
     * The new request replaces any earlier one, so every later get(0) reads it. CONNECTABLE joins
     * at once. NEED_REQUEST_LOCATION_PERMISSION asks for location access, and the join resumes in
     * onRequestPermissionsResult. Any other result shows the location-service dialog.
     */
    protected void requestJoinPrinter(String ssid, WifiCredentials credentials, int mode)
    {
        Log.d("BaseNfcActivity", "requestJoinNfcPrinter");

        ConnectionRequest request = createPrinterInfo(ssid, credentials, mode);
        getPrinterItems().clear();
        getPrinterItems().add(request);

        switch (request.checkConnectable(this))
        {
            case CONNECTABLE:
                requestJoinNetwork();
                break;
            case NEED_REQUEST_LOCATION_PERMISSION:
                requestAppPermissions(PermissionList.getLocationPermissions(), PermissionCode.LOCALTION.getCode());
                break;
            default:
                showLocationServiceDialog();
                break;
        }
    }

    /**
     * A positive answer on the network config dialog starts the join directly. A retry from a
     * connection-failed or device-not-found dialog goes through requestJoinNetwork, which saves
     * the SSID again first.
     */
    @Override
    public void onPositive(DialogFragment dialog)
    {
        super.onPositive(dialog);

        //ネットワーク設定ダイアログ
        if (dialog instanceof NetworkConfigDialogFragment)
        {
            setUnspecifiedOrientation();
            startJoinNetwork();
        }

        for (BaseActivity.DialogCode code : new DialogCode[] {BaseActivity.DialogCode.CONNECTION_FAILED_ERROR, BaseActivity.DialogCode
                .DEVICE_NOT_FOUND_ERROR})
        {
            if (code.name().equals(createDialogHandler(dialog).getTitle()))
            {
                requestJoinNetwork();
            }
        }
    }

    protected void showDeviceSelectError()
    {
        showToast(R.string.dialog_device_select);
    }

    protected void showApModeError(int primaryCode, int secondaryCode, String id)
    {
        DialogFragment f = ApModeDisabledDialog.newInstance(primaryCode, secondaryCode, id);
        showDialogForCode(f, DialogCode.NOT_ENABLE_AP_MODE);
    }

    protected void showWirelessDisabledError()
    {
        showErrorDialog(android.R.string.dialog_alert_title, R.string.dialog_device_wireless_disabled, DialogCode.NOT_ENABLE_WIRELESS_NETWORK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        printerStore = new PrinterFactory();
        printerItems = new ArrayList<>();
    }

    /**
     * restoreWifiSetting runs on every destroy, so leaving mid-join still reaches it.
     */
    @Override
    protected void onDestroy()
    {
        Log.d("BaseNfcActivity", "onDestroy");
        super.onDestroy();
        restoreWifiSetting();
    }

    /**
     * Only the LOCALTION request code is handled. The join resumes only when every grant result is
     * PERMISSION_GRANTED; otherwise a toast reports the denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.d("BaseNfcActivity", "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Integer[] tartget = new Integer[] {
                PermissionCode.LOCALTION.getCode()};
        Log.d("BaseNfcActivity", "tartget = " + tartget[0]);
        Log.d("BaseNfcActivity", "requestCode = " + requestCode);
        if (!Arrays.asList(tartget).contains(requestCode))
        {
            Log.d("BaseNfcActivity", "return");
            return;
        }
        if (Arrays.stream(grantResults).allMatch(BaseNfcActivity::isPermissionGranted))
        {
            requestJoinNetwork();
        }
        else
        {
            showToast(R.string.toast_permission_denied);
        }
    }

    protected void showWirelessModuleError()
    {
        showErrorDialog(android.R.string.dialog_alert_title, R.string.dialog_device_wireless_module_not_installed, DialogCode.NOT_INSTALL_WIRELESS_MODULE_TO_PRINTER);
    }

    /**
     * Checks run in a fixed order and the first that applies ends handling: FAQ tag, missing
     * wireless module, wireless disabled, AP mode disabled. A printer already stored gets its
     * credentials refreshed. The capacity check applies only to new printers, and the add dialog's
     * code, USER_AUTH or NEW_NFC_REGISTER, comes back as the mode in onPrinterAdded.
     */
    @Override
    protected void onTagAccepted(NdefProvider provider)
    {
        super.onTagAccepted(provider);
        if (provider.isFaqRequired())
        {
            handleNdefResult(provider);
            return;
        }
        if (!provider.isWirelessModuleInstalled())
        {
            showWirelessModuleError();
            return;
        }
        if (!provider.isWirelessEnabled())
        {
            showWirelessDisabledError();
            return;
        }
        if (!provider.isApModeEnabled())
        {
            showApModeError(provider.getPrimaryCode(), provider.getSecondaryCode(), provider.getDeviceName());
            return;
        }
        String ssid = provider.getSsid();
        String name = provider.getDeviceName();
        int d = getPrinterDevice().indexOfPrinter(name, ssid);
        if (d != -1)
        {
            showDeviceSelectError();
            updatePrinter(d, provider.getPassword(), provider.getKey());
            onPrinterPositionChanged(d);
            if (provider.requiresUserAuth()) {
                UserAuth value = UserAuth.load(this);
                showUserAuthNotice(value);
            }
            return;
        }
        if (!canAddPrinter())
        {
            showMaxRegisteredError();
            return;
        }
        BaseActivity.DialogCode code = provider.requiresUserAuth() ? BaseActivity.DialogCode.USER_AUTH : BaseActivity.DialogCode
                .NEW_NFC_REGISTER;
        WifiCredentials creds = new WifiCredentials(provider);
        showDialogForCode(PrinterDialogFragment.newAddInstance(name, creds), code);
    }

    /**
     * Only mode 603 (USER_AUTH) checks the saved credentials.
     */
    protected void maybeShowUserAuth(int mode) {
        if (mode == BaseActivity.DialogCode.USER_AUTH.getCode()) {
            UserAuth credential = UserAuth.load(this);
            showUserAuthNotice(credential);
        }
    }

    /**
     * Opens the user-auth settings screen only when the stored credentials are disabled or
     * invalid.
     */
    protected void showUserAuthNotice(UserAuth credential) {
        if (!credential.isEnabled() || !credential.isValid()) {
            showToast(R.string.dialog_user_auth_notice);
            final Intent intent = new Intent(this, UserAuthSettingActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The listener is set before the request so the result reaches onNetworkJoined. The current
     * Wi-Fi state is stored before switching so it can be restored later.
     */
    protected void startJoinNetwork()
    {
        Log.d("BaseNfcActivity", "startJoinNetwork");
        ConnectionRequest request = getPrinterItems().get(0);
        NetworkManager n = getWifiRestorer();
        n.setListener(this::onNetworkJoined);
        n.storeWifiState();
        n.requestNetworkWith(request.getCredentials());
    }

    protected void resetPrinterNetwork()
    {
        WifiManagerAdapter.getInstance().saveSsid();
    }

    /**
     * Swaps the entry at position for a copy carrying the new password and key, then saves the
     * list; callers report the position themselves.
     */
    protected void updatePrinter(int position, String password, String key)
    {
        Log.d("BaseNfcActivity", "updatePrinter");
        Printer2 printer = getPrinterDevice().getPrinter(position);
        Printer2 newPrinter = getPrinterStore().updateCredentials(password, key, printer);
        List<Printer2> list = getPrinterDevice().getPrinters();
        int i = position;
        list.remove(i);
        list.add(i, newPrinter);
        getPrinterDevice().savePrinters(list);
    }

    /**
     * Both forms use the AP-mode-disabled answer id with the SSID; the short form leaves out type
     * and code.
     */
    @Override
    public void onDetailsRequested(int type, int code, String ssid) {
        String val;
        if (shouldUseShortAnswer())
        {
            String answer = getString(R.string.ndef_value_apmode_disabled_answerid);
            val = NdefMessageBuilder.buildMessage(new String[] {answer, ssid});
        }
        else
        {
            String answer = getString(R.string.ndef_value_apmode_disabled_answerid);
            val = NdefMessageBuilder.buildMessage(type, code, new String[] {answer, ssid});
        }
        openFaq(val);
    }

}
