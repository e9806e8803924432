/*
 * Lets the user find printers on the local network, keep a saved list of them, pick the active
 * one, and edit, delete or tune each entry. A search clears the results list and then uses either
 * WsdSearchManager or an SNMP DiscoveryTask. Each SNMP hit gets a follow-up MultiGetTask
 * capability query, tracked in foundPrinters until it answers or the search ends. Only printers
 * that pass isPrinterAllowed reach the results adapter. Saved printers live in registeredAdapter
 * and are copied to the printer device store through savePrinters, while saveSelectedIndex keeps
 * the checked row and the stored selection in step. Dialog callbacks start SNMP get tasks whose
 * listeners add or replace entries, and listener work that touches views is posted with
 * runOnUiThread.
 */
package com.velnofen.mobileprint.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.help.HelpTopActivity;
import com.velnofen.mobileprint.scanner.WsdRegisterExecute;

import app.printui.PrinterDialogFragment;
import app.printui.PrinterEditDialogFragment;
import app.printui.PrinterOptionsDialog;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.network.ConnectionRequest;
import app.network.Ipv4Validator;
import app.network.NetworkManager;

import app.print.ItemListAdapter;
import app.print.PrinterInfo;
import app.print.PrinterOids;
import app.print.RegisteredListAdapter;

import app.print2.AuthPrinter;
import app.print2.FileType;
import app.print2.Printer;
import app.print2.PrinterCapabilities;
import app.print2.Printer2;
import app.print2.UserAuth;

import settings.ScanPreferences;
import settings.ScanSettingsStore;

import snmp.ConnectParams;
import snmp.DiscoveryTask;
import snmp.MultiGetTask;
import snmp.SnmpGetTask;

import org.apache.commons.lang3.StringUtils;

import wsd.transport.WsdSearchManager;

/**
 * Receives save events from the add/edit printer dialog and update/confirm events from the device
 * options dialog, besides the NFC and network hooks it overrides from its base activity.
 */
public class PrinterSettingActivity extends BaseNfcActivity implements
        PrinterEditDialogFragment.PrinterSaveListener,
        PrinterOptionsDialog.Listener
{
    private static final String TAG = "PrinterSettingActivity";
    /**
     * Capability queries started for SNMP discovery hits that have not answered yet. It is null
     * until the first search, and onRequestSearch swaps in a fresh list before discovery begins.
     * Every access synchronizes on the list object, because listeners remove tasks while
     * onSearchFinished copies the list.
     */
    private ArrayList<MultiGetTask> foundPrinters;
    private ItemListAdapter searchAdapter;

    private RegisteredListAdapter registeredAdapter;
    private DiscoveryTask snmpSearcher;
    private WsdSearchManager wsdDiscovery;
    /**
     * Set in onPause and cleared in onResume, so the "search finished" toast is skipped while the
     * screen is in the background.
     */
    private boolean paused = false;

    /**
     * The ordinals double as menu item ids, and onOptionsItemSelected maps an id back with
     * values()[id], so reordering these constants changes which action each menu entry runs.
     */
    protected enum MenuItemId {
        USER_AUTH, APP_SETTING, ADD, HELP
    }

    private ScanSettingsStore scanSettings;

    /**
     * Rebuilding through setUpViews creates new adapters, so any search results on screen are lost
     * on a configuration change. The saved list is reloaded from the printer device store.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "onConfigurationChanged");
        setUpViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanSettings = new ScanPreferences(this);
        setUpViews();
        // The progress bar belongs to the layout inflated in setUpViews, so it can only be hidden
        // after that call.
        hideProgress();
    }

    /**
     * Can run more than once (onCreate and every configuration change), so each step must be safe
     * to repeat against a freshly inflated layout.
     */
    private void setUpViews() {
        setContentView(R.layout.printer_setting);

        findViewById(R.id.serch).setOnClickListener(this::onRequestSearch);

        ListView searchList = getSearchList();
        searchAdapter = new ItemListAdapter(this);
        searchList.setAdapter(getSearchAdapter());
        searchList.setOnItemClickListener(this::onSearchResultClick);

        registeredAdapter = new RegisteredListAdapter(this);
        RegisteredListAdapter registeredAdapter = getRegisteredAdapter();
        registeredAdapter.addItems(getPrinterDevice().getPrinters());
        ListView registeredList = getRegisteredList();
        registeredList.setAdapter(registeredAdapter);

        // The store reports INVALID_POSITION (-1) when nothing is selected; only a real position
        // is checked in the list.
        int pos = getPrinterDevice().getSelectedPrinter();
        if (pos != AdapterView.INVALID_POSITION) {
            registeredList.setItemChecked(pos, true);
        }

        registeredList.setOnItemClickListener(this::onRegisteredItemClick);
        registeredList.setOnItemLongClickListener(this::onRegisteredItemLongClick);

        // A manager from an earlier setUpViews call is stopped before it is replaced, so it does
        // not keep searching and calling back after the new one takes over.
        if (wsdDiscovery != null) {
            wsdDiscovery.stop();
        }
        wsdDiscovery = new WsdSearchManager(getWifiController());
        wsdDiscovery.setResultListener(this::onNewPrinterFound);
        wsdDiscovery.setTimeoutListener(this::onSearchTimeout);
        refreshUserAuthState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        MenuItem nfc = menu.findItem(R.id.menu_nfc_icon);
        nfc.setVisible(true);

        // Each extra entry uses group 0, order 0 and its enum ordinal as the id, which is the id
        // range checked in onOptionsItemSelected.
        menu.add(0,
                PrinterSettingActivity.MenuItemId.USER_AUTH.ordinal(),
                0, R.string.menu_user_authentication
        );

        menu.add(0,
                PrinterSettingActivity.MenuItemId.APP_SETTING.ordinal(),
                0, R.string.settings
        );

        menu.add(0,
                PrinterSettingActivity.MenuItemId.ADD.ordinal(),
                0, R.string.menu_direct_printer
        );

        menu.add(0,
                PrinterSettingActivity.MenuItemId.HELP.ordinal(),
                0, R.string.help
        );

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids outside 0..3, such as the NFC icon from the inflated menu resource, go straight to
        // the base class.
        if (item.getItemId() < 0 || item.getItemId() >= PrinterSettingActivity.MenuItemId.values().length) {
            return super.onOptionsItemSelected(item);
        }
        PrinterSettingActivity.MenuItemId
                menuItem = PrinterSettingActivity.MenuItemId.values()[item.getItemId()];
        Intent intent;
        switch(menuItem)
        {
            case USER_AUTH:
                openUserAuthSettings();
                break;

            case APP_SETTING:
                intent = new Intent(this, AppSettingActivity.class);
                startActivity(intent);
                break;

            case ADD:
                startAddPrinter();
                break;

            // Only HELP reaches this branch, since the other three constants are handled above.
            default:
                intent = new Intent(this, HelpTopActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        hideProgress();
        hideWaitDialog();
        // snmpSearcher stays null until the first SNMP search. wsdDiscovery is always set by
        // setUpViews during onCreate, so it can be stopped without a null check.
        if (snmpSearcher != null) {
            snmpSearcher.cancel(true);
        }

        wsdDiscovery.stop();
    }

    @Override
    protected void onPause() {
        paused = true;
        Log.d(TAG, "onPause");
        resetNetworkBinding();
        super.onPause();
    }

    @Override
    protected void onResume() {
        paused = false;
        Log.d(TAG, "onResume");
        super.onResume();
        refreshUserAuthState();
        bindToWiFi();
    }

    /**
     * Reacts only when the join attempt reports UNAVAILABLE. If the pending request came from an
     * options update, it reports the capability error and still opens the options dialog, using
     * empty default capabilities.
     */
    @Override
    protected void onNetworkJoined(NetworkManager.NetworkStatus status) {
        super.onNetworkJoined(status);
        if (status != NetworkManager.NetworkStatus.UNAVAILABLE) {
            return;
        }

        // Only a pending device option update is handled here.
        ConnectionRequest request = (ConnectionRequest) getPrinterItems().get(0);
        int mode = request.getMode();
        List<Integer> devcap = Arrays.asList(BaseActivity.DialogCode.UPDATE_DEVICE_OPTION.getCode());
        if (!devcap.contains(mode)) {
            return;
        }

        Printer2 printer = getPrinterDevice().getPrinter(getPrinterDevice().getSelectedPrinter());
        showCapabilityError();
        showDeviceOption(printer, new PrinterCapabilities());
    }

    /**
     * Completes an options update for an authenticated printer once the network join produced an
     * SNMP reply. An OK reply supplies fresh capabilities; otherwise the error is shown and empty
     * defaults are used. The Wi-Fi setting is restored after the dialog opens.
     */
    @Override
    protected void onCapabilityResponse(SnmpGetTask snmpTask) {
        super.onCapabilityResponse(snmpTask);
        ConnectionRequest request = (ConnectionRequest) getPrinterItems().get(0);
        int mode = request.getMode();
        List<Integer> devcap = Arrays.asList(BaseActivity.DialogCode.UPDATE_DEVICE_OPTION.getCode());
        if (!devcap.contains(mode)) {
            return;
        }

        Printer2 printer = getPrinterDevice().getPrinter(getPrinterDevice().getSelectedPrinter());
        PrinterCapabilities caps;
        if (snmpTask.getResult() != null &&
            snmpTask.getResult().getStatus() == SnmpGetTask.GetStatus.OK
        ) {
            caps = getPrinterStore().createFromSearchResult(snmpTask).getSettings();
        } else {
            showCapabilityError();
            caps = new PrinterCapabilities();
        }

        showDeviceOption(printer, caps);
        restoreWifiSetting();
    }

    /**
     * Can be called off the UI thread, so the list reload is posted to it.
     */
    @Override
    protected void onPrinterPositionChanged(int position) {
        runOnUiThread(() -> {
            refreshAfterSelect(position);
        });
    }

    /**
     * Any running WSD search is stopped before an NFC tag is processed. Whether the tag is handled
     * depends only on window focus; the base result is ignored.
     */
    @Override
    public boolean canHandleTag() {
        super.canHandleTag();
        if (wsdDiscovery.isRunning()) {
            wsdDiscovery.stop();
        }

        return hasWindowFocus();
    }

    /**
     * A printer is rejected if its PDL is OTHER, or if the color switch is on and the printer
     * cannot print color. For example, with the switch on, a monochrome printer is rejected; with
     * it off, the same printer passes.
     */
    protected boolean isPrinterAllowed(PrinterCapabilities caps) {
        return  (!isColorOptionChecked() || caps.getCanColorPrint()) &&
                caps.getPdl() != FileType.OTHER;
    }

    protected boolean isColorOptionChecked() {
        return ((Switch)findViewById(R.id.printer_setting_color_switch)).isChecked();
    }

    private void onSearchResultClick(AdapterView parent, View v, int position, long id) {
        onSearchResultSelected(position);
    }

    /**
     * There are three outcomes. If the tapped result is already saved (by equals), its row is
     * selected and an error is shown. If the list is full, the max error is shown. Otherwise the
     * register dialog opens. The cast to Printer assumes search results are always Printer
     * instances.
     */
    protected void onSearchResultSelected(int position) {
        Log.d(TAG, "onClickSearchResult");
        Printer2 printer = getSearchAdapter().getItem(position);

        RegisteredListAdapter adapter = getRegisteredAdapter();
        if (adapter.getItems().contains(printer)) {
            saveSelectedIndex(adapter.indexOf(printer));
            showDeviceSelectError();
        } else if (!canAddPrinter()) {
            showMaxRegisteredError();
        } else {
            showRegisterDialog((Printer)printer);
        }
    }

    /**
     * Reached from the WSD timeout, the SNMP done listener, or a failed WSD start. It re-enables
     * the search button that onRequestSearch disabled.
     */
    protected void onSearchFinished() {
        Log.d(TAG, "onFinishSearch");
        (findViewById(R.id.serch)).setEnabled(true);
        hideProgress();

        if (!paused) {
            showToast(R.string.search_finish);
        }
        ArrayList<MultiGetTask> pending;
        // The list is copied under the lock and cancelled outside it, so the loop does not walk
        // the live list while capability listeners remove tasks from it.
        synchronized (getFoundPrinters()) {
            pending = new ArrayList<>(getFoundPrinters());
        }
        pending.forEach(task -> {
            cancelCapability(task);
        });
    }

    /**
     * Runs for every SNMP discovery hit. It queries model-specific OIDs with the normal per-device
     * timeout and retry count, not the longer search timeout. The task is recorded so that
     * onSearchFinished can cancel it if it is still running.
     */
    protected void onFoundPrinter(PrinterInfo info) {
        Log.d(TAG, "onFoundPrinter");

        String host = info.getPrinterId();
        String community = getWifiController().getSnmpCommunityName();
        int timeout = getWifiController().getTimeoutMillis();
        int numRetries = getWifiController().getRetryCount();

        ConnectParams connectParams = new ConnectParams(host, community, timeout, numRetries);
        String[] oids = PrinterOids.getInfoOids(info.getModelName());
        MultiGetTask snmpTask = createCapabilityTask(oids, connectParams);
        snmpTask.setListener(this::onFoundPrinterCapability);
        snmpTask.start();
        synchronized (getFoundPrinters()) {
            getFoundPrinters().add(snmpTask);
        }
    }

    protected boolean shouldAddPrinter(DiscoveryTask searcher, MultiGetTask.MultiGetResult result) {
        // Replies arriving after the searcher is done or cancelled are dropped, as are replies
        // when no SNMP searcher exists.
        boolean searching = searcher != null && !searcher.isCancelled() && !searcher.isDone();
        boolean ready = result != null && result.getStatus() == MultiGetTask.MultiGetStatus.OK;
        return searching && ready;
    }

    protected void onFoundPrinterCapability(MultiGetTask snmpTask) {
        Log.d(TAG, "onRespondCapability");

        synchronized (getFoundPrinters()) {
            getFoundPrinters().remove(snmpTask);
        }
        // The task is removed from the pending list whether or not its reply is used.
        if (shouldAddPrinter(snmpSearcher, snmpTask.getResult())) {
            runOnUiThread(() -> {
                addCapablePrinter(snmpTask);
            });
        }
    }

    private void addCapablePrinter(MultiGetTask snmpTask) {
        // Goes through addToSearchResults so that the duplicate check and the color/PDL filter
        // apply.
        addToSearchResults(getPrinterStore().createFromSnmpResult(snmpTask));
    }

    protected void startAddPrinter() {
        if (!canAddPrinter()) {
            showMaxRegisteredError();
            return;
        }

        showAddDialog();
    }

    protected void startWsdSearch() throws SocketException {
        // Throws SocketException, which onRequestSearch catches to end the search at once.
        wsdDiscovery.start(getSearchTimeout());
    }

    private void onNewPrinterFound(Printer printer) {
        runOnUiThread(() -> {
            showDiscoveredPrinter(printer);
        });
    }

    private void onSearchTimeout() {
        runOnUiThread(() -> {
            this.onSearchFinished();
        });
    }

    private boolean onRegisteredItemLongClick(AdapterView parent, View v, int position, long id) {
        return showItemMenu(position);
    }

    /**
     * item is the row chosen from the long-press menu array. Any index other than 0, 1 or 2 does
     * nothing.
     */
    protected void onPopupSelected(int item, int position) {
        Printer2
        printer = getRegisteredAdapter().getItem(position);

        if (item == 0) {
            //Modify
            showEditDialog(position);
        } else if (item == 1) {
            //Delete
            showDeleteDialog(position);
        } else if (item == 2) {
            //Option
            showDeviceOption(printer, printer.getSettings());
        }
    }

    protected void showDeviceOption(Printer2 printer, PrinterCapabilities caps) {
        PrinterOptionsDialog dlg = PrinterOptionsDialog.newInstance(printer, caps);
        showDialogForCode(dlg, BaseActivity.DialogCode.DEVICE_OPTION);
    }

    /**
     * For a plain network printer, an SNMP get is sent to its IP and the wait dialog shown; the
     * reply ends in applyCapabilityResult. For an AuthPrinter, a network join is requested with
     * the UPDATE_DEVICE_OPTION code, which onNetworkJoined and onCapabilityResponse check to
     * finish the flow. Other Printer2 types are ignored.
     */
    @Override
    public void onOptionsUpdate(Printer2 printer) {
        if (printer instanceof Printer) {
            String host = ((Printer)printer).getIpAddress();
            String community = getWifiController().getSnmpCommunityName();
            int timeout = getWifiController().getTimeoutMillis();
            int numRetries = getWifiController().getRetryCount();

            ConnectParams connectParams = new ConnectParams(host, community, timeout, numRetries);
            SnmpGetTask snmpTask = createSearchTask(connectParams);
            snmpTask.setListener((result) -> {
                onRegisterResult(printer, result);
            });
            snmpTask.start();
            showWaitDialog();
        } else if (printer instanceof AuthPrinter) {
            String name = printer.getName();
            requestJoinPrinter(name, ((AuthPrinter)printer).getCredentials(), BaseActivity.DialogCode.UPDATE_DEVICE_OPTION.getCode());
        }
    }

    @Override
    public void onOptionsConfirmed(Printer2 printer, PrinterCapabilities caps) {
        // replacePrinter does nothing if the original printer is no longer in the saved list.
        replacePrinter(printer, getPrinterStore().updateSettings(caps, printer));
    }

    private void onRegisterResult(Printer2 printer, SnmpGetTask snmpTask) {
        applyCapabilityResult(snmpTask, printer);
    }

    /**
     * On a failed or empty SNMP result, this falls back to the printer's stored settings rather
     * than empty defaults, so the options dialog still shows the last known values.
     */
    public void applyCapabilityResult(SnmpGetTask snmpTask, Printer2 printer) {
        hideWaitDialog();
        PrinterCapabilities caps;
        if (snmpTask.getResult() != null && snmpTask.getResult().getStatus() == SnmpGetTask.GetStatus.OK) {
            caps = getPrinterStore().createFromSearchResult(snmpTask).getSettings();
        } else {
            caps = printer.getSettings();
            showCapabilityError();
        }

        showDeviceOption(printer, caps);
    }

    /**
     * The list is rebuilt from the printer device store before reselecting, so the rows match what
     * was saved.
     */
    private void refreshAfterSelect(int position) {
        RegisteredListAdapter adapter = getRegisteredAdapter();
        adapter.clearItems();
        adapter.addItems(getPrinterDevice().getPrinters());
        adapter.notifyDataSetChanged();
        saveSelectedIndex(position);
    }

    protected void showAddDialog() {
        PrinterEditDialogFragment dlg =
            PrinterEditDialogFragment.newInstance(null, PrinterEditDialogFragment.EditMode.ADD);
        // A null printer opens an empty form, unlike showRegisterDialog, which prefills a
        // discovered printer.
        showDialogForCode(dlg, BaseActivity.DialogCode.NEW_DEFAULT_REGISTER);
    }

    /**
     * Authenticated printers use a different dialog from plain network printers. Both use
     * MODIFY_PRINTER, which onSave uses to route to editNetworkPrinter. Any other Printer2 type
     * opens nothing.
     */
    public void showEditDialog(int position) {
        Printer2 printer = getRegisteredAdapter().getItem(position);
        androidx.fragment.app.DialogFragment df;

        if (printer instanceof AuthPrinter) {
            df = PrinterDialogFragment.newEditInstance((AuthPrinter)printer);
        } else if (printer instanceof Printer) {
            df = PrinterEditDialogFragment.newInstance((Printer)printer, PrinterEditDialogFragment.EditMode.EDIT);
        } else {
            return;
        }

        showDialogForCode(df, BaseActivity.DialogCode.MODIFY_PRINTER);
    }

    protected void showDeleteDialog(int position) {
        new AlertDialog.Builder(this)
                .setTitle(com.velnofen.mobileprint.R.string.delete)
                .setMessage(R.string.dialog_printer_delete_message)
                .setPositiveButton(android.R.string.ok,
                    (dialog, which) -> {
                        onDeleteConfirmed(position, dialog, which);
                    }
                )
                .setNegativeButton(android.R.string.cancel,null)
                .setCancelable(true)
                .create()
                .show();
    }

    private void onDeleteConfirmed(int position, DialogInterface dialog, int which) {
        deleteRegisteredPrinter(position);
    }

    private boolean showItemMenu(int position) {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getText(com.velnofen.mobileprint.R.string.dialog_printer_title))
                .setItems(R.array.items_printer_setting_dialog,
                    (dialog, which) -> {
                        onAddMethodSelected(position, dialog, which);
                    }
                )
                .create().show();
        // Returning true consumes the long press, so no regular item click follows it.
        return true;
    }

    private void onAddMethodSelected(int position, DialogInterface dialog, int which) {
        onPopupSelected(which, position);
    }

    public void onRequestSearch(View v) {
        v.setEnabled(false);
        showProgress();

        // A new list replaces the old one, so capability tasks from an earlier search are no
        // longer tracked or cancelled by this search.
        foundPrinters = new ArrayList<>();
        ItemListAdapter adapter = getSearchAdapter();
        adapter.clear();
        adapter.notifyDataSetChanged();

        String searchMode = getWifiController().getSearchType();

        // Any search type other than "WSD" falls back to SNMP discovery.
        if (searchMode.equals("WSD")) {
            try {
                startWsdSearch();
            } catch (SocketException e) {
                e.printStackTrace();
                hideProgress();
                // start() has already scheduled the timeout; stop it so the search ends only once.
                wsdDiscovery.stop();
                onSearchFinished();
            }
        } else {
            // The SNMP sweep uses the subnet setting as its host, the longer search timeout and a
            // single retry, whereas per-printer queries use the device timeout and retry settings.
            String host = getWifiController().getSubnetSetting().getEncodedCredentials();
            String community = getWifiController().getSnmpCommunityName();
            int timeout = getSearchTimeout();
            int numRetries = 1;

            ConnectParams connectParams = new ConnectParams(host, community, timeout, numRetries);
            searchSnmp(connectParams);
        }
    }

    protected void searchSnmp(ConnectParams connectParams) {
        Log.d(TAG, "searchSnmp");

        // Replacing the field also changes the searcher that shouldAddPrinter checks, so
        // capability replies are judged against the newest search.
        snmpSearcher = new DiscoveryTask(connectParams);
        snmpSearcher.setResultListener(this::onFoundPrinter);
        snmpSearcher.setDoneListener(this::onSearchDone);
        snmpSearcher.start();
    }

    private void onSearchDone() {
        runOnUiThread(() -> {
            this.onSearchFinished();
        });
    }

    private void showDiscoveredPrinter(Printer printer) {
        addToSearchResults(printer);
    }

    /**
     * Duplicates are found with contains (equals), and the color switch is read each time a
     * printer is added, so changing it mid-search only affects later arrivals.
     */
    public void addToSearchResults(Printer2 printer) {
        ItemListAdapter adapter = getSearchAdapter();
        if (adapter.getItems().contains(printer)) {
            return;
        }

        if (!isPrinterAllowed(printer.getSettings())) {
            return;
        }

        adapter.addItem(printer);
        adapter.notifyDataSetChanged();
    }

    private void onRegisteredItemClick(AdapterView parent, View v, int position, long id) {
        saveSelectedIndex(position);
    }

    /**
     * Does nothing when no row is checked, even for a valid position. The checked printer is
     * captured before removal because the indices shift. For example, with [A,B,C], C checked and
     * A deleted, C moves to index 1 and index 1 is saved. Deleting the checked row selects index
     * 0, and an empty list stores INVALID_POSITION.
     */
    private void deleteRegisteredPrinter(int position) {
        final int selected = getRegisteredList().getCheckedItemPosition();
        if (selected == AdapterView.INVALID_POSITION) {
            return;
        }

        RegisteredListAdapter adapter = getRegisteredAdapter();
        Printer2
        checkedPrinter = adapter.getItem(selected);
        Printer2
        deletePrinter = adapter.getItem(position);
        adapter.removeItem(position);

        boolean updated = position == selected;

        if (adapter.getCount() != 0) {
            int nextPos = updated ? 0 : adapter.indexOf(checkedPrinter);
            saveSelectedIndex(nextPos);
        } else {
            saveSelectedIndex(AdapterView.INVALID_POSITION);
        }

        getPrinterDevice().savePrinters(adapter.getItems());

        // Push scan is turned off and unsubscribed only when the deleted printer was the selected
        // one and is a plain network Printer. A failed unsubscribe shows a toast, but the deletion
        // still stands.
        if (updated &&
            scanSettings.isPushScan() &&
            deletePrinter instanceof Printer) {
            scanSettings.setPushScan(false);
            WsdRegisterExecute.unsubscribe(deletePrinter.getConfig(),
                (result) -> {
                    showDeleteFailure(result);
                }
            );
        }
    }

    private void showDeleteFailure(boolean result) {
        if (!result) {
            showToast(R.string.toast_fail_register_Delet_NG);
        }
    }

    protected void replacePrinter(Printer2 oldPrinter, Printer2 newPrinter) {
        RegisteredListAdapter adapter = getRegisteredAdapter();

        // indexOf returns -1 when the printer is missing, which equals INVALID_POSITION, so a
        // missing printer is left untouched.
        int index = adapter.getItems().indexOf(oldPrinter);
        if (index == AdapterView.INVALID_POSITION) {
            return;
        }

        adapter.replaceItem(index, newPrinter);
        adapter.notifyDataSetChanged();
        getPrinterDevice().savePrinters(adapter.getItems());
        saveSelectedIndex(index);
    }

    /**
     * An invalid index leaves the row check states as they are but is still stored, so the printer
     * device store records that nothing is selected.
     */
    protected void saveSelectedIndex(int index) {
        Log.d(TAG, "saveSelectedIndex " + index);

        if (index != AdapterView.INVALID_POSITION) {
            getRegisteredList().setItemChecked(index, true);
        }

        getRegisteredAdapter().notifyDataSetChanged();
        getPrinterDevice().setSelectedPrinter(index);
    }

    protected ItemListAdapter getSearchAdapter() {
        return searchAdapter;
    }

    protected ArrayList<MultiGetTask> getFoundPrinters() {
        return foundPrinters;
    }

    protected RegisteredListAdapter getRegisteredAdapter() {
        return registeredAdapter;
    }

    // Search wait time in milliseconds.
    public int getSearchTimeout() {
        // The timeout setting is treated as seconds and one extra second is added. For example, a
        // setting of 5 gives (5 + 1) * 1000 = 6000 ms.
        return (getWifiController().getSnmpSearchTimeout() + 1) * 1000;
    }

    protected ListView getSearchList() {
        return (ListView) findViewById(R.id.list_printer_setting_printer1);
    }

    protected ListView getRegisteredList() {
        return (ListView)findViewById(R.id.list_printer_setting_printer2);
    }

    protected void hideProgress() {
        ((ProgressBar) findViewById(R.id.printer_setting_progress)).setVisibility(View.GONE);
    }

    private static void cancelCapability(MultiGetTask snmpTask) {
        snmpTask.cancel(true);
    }

    protected String[] getStringArrayById(int id) {
        return getResources().getStringArray(id);
    }

    /**
     * Called from setUpViews and onResume, so returning from the user authentication screen shows
     * the new values.
     */
    protected void refreshUserAuthState() {
        TextView view = (TextView)findViewById(R.id.text_user_auth_state);
        TextView userName = (TextView)findViewById(R.id.user_name);
        TextView method = (TextView)findViewById(R.id.text_user_auth_method);
        TextView type = (TextView)findViewById(R.id.text_user_auth_type);

        SharedPreferences pref = getSharedPreferences("userAuth_preference", MODE_PRIVATE);
        UserAuth auth = new UserAuth(pref);

        if (!auth.isEnabled()) {
            view.setText(R.string.user_authentication_not_use);
            userName.setText("");
            method.setText("");
            type.setText("");
        } else {
            view.setText(R.string.user_authentication_use);
            userName.setText(auth.getUserName());
            try {
                // The label arrays are indexed by enum ordinal. If a lookup throws, for example on
                // an index out of range, only that field is blanked and the rest still shows.
                method.setText(getStringArrayById(R.array.entries_user_auth_method)
                        [auth.getMethod().ordinal()]);
            } catch (Exception e) {
                e.printStackTrace();
                method.setText("");
            }

            try {
                type.setText(getStringArrayById(R.array.entries_user_auth_type)
                        [auth.getType().ordinal()]);
            } catch (Exception e) {
                e.printStackTrace();
                type.setText("");
            }
        }
    }

    protected void openUserAuthSettings() {
        Intent userauth = new Intent(this, UserAuthSettingActivity.class);
        startActivity(userauth);
    }

    private void onEditResult(Printer printer, SnmpGetTask task) {
        applyEditResult(task, printer);
    }

    /**
     * On a failed reply, the edit is dropped unless the register-if-not-reachable setting is on;
     * in that case a warning is shown and the entry is still replaced with whatever
     * createFromSearchResult builds. Unlike addConnectedPrinter, no PDL check is made here.
     */
    protected void applyEditResult(SnmpGetTask snmpTask, Printer printer) {
        hideWaitDialog();

        SnmpGetTask.GetResult result = snmpTask.getResult();
        boolean resultOk =
            result != null && result.getStatus() ==
            SnmpGetTask.GetStatus.OK;

        if (!resultOk) {
            if (!getWifiController().isRegisterIfNotReachable()) {
                showCapabilityError();
                return;
            }

            showDefaultDeviceError();
        }

        Printer2 result2 = getPrinterStore().createFromSearchResult(snmpTask);
        replacePrinter(printer, result2);
    }

    protected MultiGetTask createCapabilityTask(String[] oids, ConnectParams connectParams) {
        return new MultiGetTask(oids, connectParams);
    }

    protected void editNetworkPrinter(String name, String ipAddress, Printer printer) {
        Log.d(TAG, "editNetworkPrinter");

        String community = getWifiController().getSnmpCommunityName();
        int timeout = getWifiController().getTimeoutMillis();
        int numRetries = getWifiController().getRetryCount();
        ConnectParams connection = new ConnectParams(ipAddress, community, timeout, numRetries);
        // The first argument is the entered name, the same value onManualCapability later reads
        // back with getOid().
        SnmpGetTask snmpTask = new SnmpGetTask(name, connection);
        snmpTask.setListener((result) -> {
            onEditResult(printer, result);
        });
        snmpTask.start();

        showWaitDialog();
    }

    /**
     * Follows the same reachability rule as applyEditResult. The name and host come back from the
     * task itself, and the cast assumes createFromSearchResult yields a Printer.
     */
    protected void onManualCapability(SnmpGetTask snmpTask) {
        Log.d(TAG, "onRespondManualPrinterCapability");

        hideWaitDialog();
        SnmpGetTask.GetResult result = snmpTask.getResult();
        if (result == null || result.getStatus() != SnmpGetTask.GetStatus.OK) {
            if (getWifiController().isRegisterIfNotReachable() == false) {
                showCapabilityError();
                return;
            }

            showDefaultDeviceError();
        }

        Printer2 printer = getPrinterStore().createFromSearchResult(snmpTask);
        String name = snmpTask.getOid();
        String ipAddress = snmpTask.getConfig().getHost();
        addConnectedPrinter(name, ipAddress, (Printer)printer);
    }

    /**
     * Printers whose PDL is OTHER are refused with a toast. Otherwise the renamed printer is
     * appended, the list is saved, and the new row is selected by looking up its index.
     */
    protected void addConnectedPrinter(String name, String ipAddress, Printer printer) {
        Log.d(TAG, "addConnectedPrinterToRegisteredList");

        PrinterCapabilities caps =
            printer.getSettings();

        if (caps.getPdl() == FileType.OTHER) {
            showToast(R.string.toast_respond_unsupport_device);
            return;
        }

        Printer2 newPrinter = getPrinterStore().updateName(name, ipAddress, printer);

        RegisteredListAdapter adapter = getRegisteredAdapter();
        adapter.addItem(newPrinter);
        getPrinterDevice().savePrinters(adapter.getItems());

        int newPosition = adapter.getItems().indexOf(newPrinter);
        saveSelectedIndex(newPosition);
    }

    /**
     * A printer picked from the search results already carries capabilities, so it is added
     * directly. A manually entered address is queried by SNMP first.
     */
    protected void registerNetworkPrinter(String instanceName, String ipAddress, Printer detectedPrinter) {
        Log.d(TAG, "registerNetworkPrinter");

        if (detectedPrinter != null) {
            addConnectedPrinter(instanceName, ipAddress, detectedPrinter);
            return;
        }

        String community = getWifiController().getSnmpCommunityName();
        int timeout = getWifiController().getTimeoutMillis();
        int numRetries = getWifiController().getRetryCount();
        ConnectParams connection = new ConnectParams(ipAddress, community, timeout, numRetries);
        SnmpGetTask snmpTask = new SnmpGetTask(instanceName, connection);
        snmpTask.setListener(this::onManualCapability);
        snmpTask.start();

        showWaitDialog();
    }

    protected void showRegisterDialog(Printer printer) {
        PrinterEditDialogFragment dlg =
            PrinterEditDialogFragment.newInstance(printer,
                    PrinterEditDialogFragment.EditMode.ADD);
        showDialogForCode(dlg, BaseActivity.DialogCode.NEW_DEFAULT_REGISTER);
    }

    protected void showProgress() {
        ((ProgressBar) findViewById(R.id.printer_setting_progress)).setVisibility(View.VISIBLE);
    }

    @Override
    public void onSave(String name, String ipAddress, Printer printer, int code) {
        Log.d(TAG, "onClickAcceptButton");

        Ipv4Validator validator = new Ipv4Validator(ipAddress);

        // An empty name or an address that fails IPv4 validation stops here with a toast.
        if (StringUtils.isEmpty(name) || !validator.isValid()) {
            showToast(R.string.toast_invalid_value);
            return;
        }

        // A name and address pair that is already saved only selects that entry. The duplicate
        // toast appears only when adding, so an edit that changes nothing just reselects.
        int position = getPrinterDevice().indexOfPrinter(name, ipAddress);
        if (position != AdapterView.INVALID_POSITION) {
            if (code == BaseActivity.DialogCode.NEW_DEFAULT_REGISTER.getCode()) {
                showToast(R.string.toast_fail_registered_ip);
            }

            saveSelectedIndex(position);
            return;
        }

        // Edits skip the capacity check because they replace an entry rather than add one.
        if (code == BaseActivity.DialogCode.MODIFY_PRINTER.getCode()) {
            editNetworkPrinter(name, ipAddress, printer);
            return;
        }

        if (!canAddPrinter()) {
            showMaxRegisteredError();
            return;
        }

        // Codes other than NEW_DEFAULT_REGISTER and MODIFY_PRINTER do nothing past the capacity
        // check.
        if (code == BaseActivity.DialogCode.NEW_DEFAULT_REGISTER.getCode()) {
            registerNetworkPrinter(name, ipAddress, printer);
        }
    }
}
