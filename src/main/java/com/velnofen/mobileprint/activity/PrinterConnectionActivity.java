/*
 * Base screen for printer-connection flows, whose subclasses reach its state through protected
 * getters. onCreate creates a printer repository and a common settings store, and the helpers use
 * them afterwards, so none of them may run before onCreate. The helpers show retry, license and
 * location dialogs tagged with their DialogCode name, check whether a location provider is on, and
 * restore Wi-Fi through the NetworkManager singleton when the selected printer is an AuthPrinter.
 * Dialog buttons arrive through ConfirmListener: for a LicenseDialog, positive stores the
 * agreement and negative closes the screen.
 */
package com.velnofen.mobileprint.activity;

import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;

import app.network.NetworkManager;
import app.print2.AuthPrinter;
import app.printui.ConfirmDialogFragment;
import app.printui.LicenseDialog;

import settings.CommonSettingsStore;
import settings.PrinterRepository;
import settings.PrinterStore;
import settings.SettingsStore;

public class PrinterConnectionActivity extends BaseActivity implements ConfirmDialogFragment.ConfirmListener {
    private static final String TAG = "CommonActivity";

    /**
     * Both stores are null until onCreate assigns them.
     */
    private PrinterStore printerDevice;
    /**
     * In this class it is used only to record license agreement.
     */
    private SettingsStore wifiController;


    public void showDeviceNotFoundDialog() {
        Log.d(TAG, "showDeviceNotFoundErrorDialog");

        // The tag passed is the DialogCode's name, so each dialog kind has its own tag.
        showDialogWithTag(
                createRetryDialog(R.string.dialog_retry_device_not_found),
                DialogCode.DEVICE_NOT_FOUND_ERROR,
                DialogCode.DEVICE_NOT_FOUND_ERROR.name());
    }

    /**
     * Builds an alert-titled dialog with the given message, a Retry button and a Cancel button;
     * onPositive and onNegative in this class act only on LicenseDialog, so nothing here responds
     * to these buttons.
     */
    protected DialogFragment createRetryDialog(int messageId) {
        return ConfirmDialogFragment.newInstanceWithNegative(
                getString(android.R.string.dialog_alert_title),
                getString(messageId),
                getString(R.string.button_retry),
                getString(android.R.string.cancel));
    }

    protected SettingsStore getWifiController() {
        return wifiController;
    }
    /**
     * Returns the shared singleton on each call; subclasses can override it to supply another
     * instance.
     */
    protected NetworkManager getWifiRestorer() {
        return NetworkManager.getInstance();
    }

    protected PrinterStore getPrinterDevice() {
        return printerDevice;
    }

    /**
     * True when either the GPS or the network provider is enabled, false only when both are off.
     */
    protected boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return true;
        }

        return false;
    }

    protected boolean isNfcPrinter() {
        // Looks up the currently selected printer in the repository and tests its runtime type, so
        // the repository must already exist.
        return printerDevice.getPrinter(printerDevice.getSelectedPrinter()) instanceof AuthPrinter;
    }
    protected void onWifiRestored(NetworkManager.NetworkStatus status) {
        Log.d(TAG, "onRestoreWifi " + status.name());
        // Only UNAVAILABLE shows the long toast; every other status is only logged.
        if (status == NetworkManager.NetworkStatus.UNAVAILABLE) {
            Toast.makeText(
                    getApplicationContext(),
                    R.string.dialog_wifi_setting_recover_failed,
                    Toast.LENGTH_LONG).show();
        }
    }

    protected void restoreWifiSetting() {
        Log.d(TAG, "restoreWifiSetting");
        // Wi-Fi restore is skipped unless the selected printer is an AuthPrinter.
        if (isNfcPrinter() == false) {
            Log.d(TAG, "target is not nfc printer");
            return;
        }

        NetworkManager networkRestorer = getWifiRestorer();
        // The listener is registered before restoreWifi so the status it reports reaches
        // onWifiRestored on this activity.
        networkRestorer.setListener(this::onWifiRestored);
        networkRestorer.restoreWifi();
    }

    protected void showConnectionFailedDialog() {
        Log.d(TAG, "showConnectionFailedErrorDialog");
        showDialogWithTag(
                createRetryDialog(R.string.dialog_retry_device_connection),
                DialogCode.CONNECTION_FAILED_ERROR,
                DialogCode.CONNECTION_FAILED_ERROR.name());
    }

    protected void showLicenseDialog() {
        Log.d(TAG, "showLicenseAgreementDialog");
        LicenseDialog dialogFragment = LicenseDialog.newInstance();
        showDialogWithTag(dialogFragment,
                DialogCode.LICENSE_AGREEMENT,
                DialogCode.LICENSE_AGREEMENT.name());
    }

    protected void showLocationServiceDialog() {
        Log.d(TAG, "showLocationServiceErrorDialog");

        // A single OK button and no negative button, so the dialog only informs.
        ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(
                getString(android.R.string.dialog_alert_title),
                getString(R.string.dialog_disable_location_service),
                getString(android.R.string.ok));
        showDialogWithTag(dialogFragment,
                DialogCode.LOCATION_SERVICE_ERROR,
                DialogCode.LOCATION_SERVICE_ERROR.name());
    }
 //   Listener

    @Override
    public void onNegative(DialogFragment dialog) {
        // Declining the license agreement closes the screen
        if (dialog instanceof LicenseDialog) {
            finish();
        }
    }

    @Override
    public void onPositive(DialogFragment dialog) {
        if (dialog instanceof LicenseDialog) {
            // Persists agreement, so later checks of the store see the license as accepted.
            wifiController.setAgreedToLicense(true);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created after super.onCreate, before any helper can use them.
        printerDevice = new PrinterRepository(this);
        wifiController =new CommonSettingsStore(this);
    }
}
