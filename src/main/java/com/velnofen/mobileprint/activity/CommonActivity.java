package com.velnofen.mobileprint.activity;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.fragment.ConfirmDialogFragment;
import com.velnofen.mobileprint.fragment.LicenseAgreementDialogFragment;
import com.velnofen.mobileprint.fragment.NetworkConfigAgreementDialogFragment;
import com.velnofen.mobileprint.model.NfcPrinter;
import com.velnofen.mobileprint.model.network.NetworkManager;
import com.velnofen.mobileprint.model.repository.CommonSettingRepository;
import com.velnofen.mobileprint.model.repository.CommonSettingRepositoryInterface;
import com.velnofen.mobileprint.model.repository.PrinterRepository;
import com.velnofen.mobileprint.model.repository.PrinterRepositoryInterface;

/**
 * This class will be common functions in each screen.
 */
public class CommonActivity extends BaseActivity implements ConfirmDialogFragment.Listener {
    private static final String TAG = "CommonActivity";
    private PrinterRepositoryInterface printerRepository;
    private CommonSettingRepositoryInterface commonSettingRepository;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both repositories exist only from onCreate onward, so the getters below return null if
        // they are called earlier.
        printerRepository = new PrinterRepository(this);
        commonSettingRepository = new CommonSettingRepository(this);
    }

    /**
     * Get instance of PrinterRepository.
     *
     * @return printerRepository instance.
     */
    protected PrinterRepositoryInterface getPrinterRepository() {
        return printerRepository;
    }

    /**
     * Get instance of CommonSettingRepository.
     *
     * @return commonSettingRepository instance.
     */
    protected CommonSettingRepositoryInterface getCommonSettingRepository() {
        return commonSettingRepository;
    }


    /**
     * check for enable Location Service on this device.
     *
     * @return whether enable Location or not.
     */
    protected boolean isEnableLocationSettings() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Location counts as enabled if either the GPS or the network provider is on. No other
        // provider is checked.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * It will show when location service is disabled.
     */
    protected void showLocationServiceErrorDialog() {
        Log.d(TAG, "showLocationServiceErrorDialog");
        DialogFragment dialog = ConfirmDialogFragment.newInstance(
                getString(android.R.string.dialog_alert_title),
                getString(R.string.dialog_disable_location_service),
                getString(android.R.string.ok));
        showDialogFragment(dialog, RequestCode.LOCATION_SERVICE_ERROR,
                RequestCode.LOCATION_SERVICE_ERROR.name());
    }

    /**
     * It will show the license agreement dialog.
     */
    protected void showLicenseAgreementDialog() {
        Log.d(TAG, "showLicenseAgreementDialog");
        DialogFragment dialog = LicenseAgreementDialogFragment.newInstance();
        showDialogFragment(dialog, RequestCode.LICENSE_AGREEMENT,
                RequestCode.LICENSE_AGREEMENT.name());
    }

    /**
     * It will show when network setting change is needed.
     */
    protected void showNeedChangeNetworkConfigDialog() {
        Log.d(TAG, "showNeedChangeNetworkConfigDialog");
        DialogFragment dialog = NetworkConfigAgreementDialogFragment.newInstance();
        showDialogFragment(dialog, RequestCode.NEED_NETWORK_CONFIG,
                RequestCode.NEED_NETWORK_CONFIG.name());
    }

    /**
     * It will show when Connection Failed Error Dialog.
     */
    protected void showConnectionFailedErrorDialog() {
        Log.d(TAG, "showConnectionFailedErrorDialog");
        DialogFragment dialog = createRetryableDialog(R.string.dialog_retry_device_connection);
        showDialogFragment(dialog, RequestCode.CONNECTION_FAILED_ERROR,
                RequestCode.CONNECTION_FAILED_ERROR.name());
    }

    /**
     * It will show when device not found error.
     */
    public void showDeviceNotFoundErrorDialog() {
        Log.d(TAG, "showDeviceNotFoundErrorDialog");
        DialogFragment dialog = createRetryableDialog(R.string.dialog_retry_device_not_found);
        showDialogFragment(dialog, RequestCode.DEVICE_NOT_FOUND_ERROR,
                RequestCode.DEVICE_NOT_FOUND_ERROR.name());
    }

    /**
     * It will create dialog fragment for showing error.
     *
     * @param messageId String ID of the message to be displayed.
     * @return DialogFragment instance.
     */
    protected DialogFragment createRetryableDialog(int messageId) {
        return ConfirmDialogFragment.newInstance(getString(android.R.string.dialog_alert_title),
                getString(messageId), getString(R.string.button_retry), getString(android.R.string.cancel));
    }

    /**
     * Restore WiFi setting.
     */
    protected void restoreWifiSetting() {
        Log.d(TAG, "restoreWifiSetting");
        // Only an NFC printer target triggers a Wi-Fi restore. For any other target this returns
        // without touching the network, and onRestoreWifi is never called.
        if (!isNfcPrinter()) {
            Log.d(TAG, "target is not nfc printer");
            return;
        }
        NetworkManager networkManager = getNetworkManager();
        // The listener is set before restoreWifi, so a result reported during that call still
        // reaches onRestoreWifi.
        networkManager.setListener(this::onRestoreWifi);
        networkManager.restoreWifi();
    }

    /**
     * Get instance of NetworkManager.
     *
     * @return instance of NetworkManager.
     */
    protected NetworkManager getNetworkManager() {
        return NetworkManager.getDefaultManager();
    }

    /**
     * It will call when Restore Wifi.
     *
     * @param result result Configure NetworkManager.
     */
    protected void onRestoreWifi(NetworkManager.RequestNetworkResult result) {
        Log.d(TAG, "onRestoreWifi " + result.name());
        // Only UNAVAILABLE is shown to the user; every other result is just logged. The
        // application context is used because the toast may outlive this activity.
        if (result == NetworkManager.RequestNetworkResult.UNAVAILABLE) {
            Toast.makeText(this.getApplicationContext(),
                    R.string.dialog_wifi_setting_recover_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * It will check whether a device is an NFC printer.
     *
     * @return target is NFC printer or not.
     */
    protected boolean isNfcPrinter() {
        // instanceof is false for null, so this also returns false when getPrinter gives null for
        // the selected index.
        return printerRepository.getPrinter(printerRepository.getSelectedIndex()) instanceof NfcPrinter;
    }

    @Override
    public void onConfirmDialogPositiveButtonClicked(DialogFragment dialog) {
        // Only the license dialog stores acceptance. OK on any other confirm dialog does nothing
        // here.
        if (dialog instanceof LicenseAgreementDialogFragment) {
            commonSettingRepository.storeAgreeaEndUserLicenseAgreement(true);
        }
    }

    @Override
    public void onConfirmDialogNegativeButtonClicked(DialogFragment dialog) {
        if (dialog instanceof LicenseAgreementDialogFragment) {
            // Declining the license closes this screen.
            finish();
        }
    }
}
