/*
 * Connects the device to a printer's Wi-Fi and later restores the user's previous Wi-Fi, reporting
 * each outcome to one listener as a RequestNetworkResult. From Android 10 on it asks for the
 * network through a specifier-based ConnectivityManagerAdapter request; below that it adds and
 * enables a WifiConfiguration and then binds the process. A static isRequesting flag is raised
 * before a connection attempt and lowered whenever a result is reported; restoreWifi does nothing
 * while it is raised. Restoring reads the SSID stored by saveSsidToCache and removes it from
 * preferences before acting.
 */
package com.velnofen.mobileprint.model.network;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.google.common.base.Strings;
import com.velnofen.mobileprint.model.PasswordCreator;

public class NetworkManager {
    private static final String TAG = "NetworkManager";

    /**
     * Static, so it is shared by every instance handed out by getDefaultManager.
     */
    private static boolean isRequesting;
    private static final int DEFAULT_TIMEOUT_MS = 30_000;

    public enum RequestNetworkResult {
        AVAILABLE,
        UNAVAILABLE,
        PASSWORD_LENGTH_ERROR,
        WIFI_DISABLED
    }

    public interface Listener {
        void onPostExecute(RequestNetworkResult result);
    }

    private Listener listener = null;

    private NetworkManager() {
    }

    public static NetworkManager getDefaultManager() {
        return new NetworkManager();
    }

    public void setListener(Listener l) {
        listener = l;
    }

    /**
     * @param setting WifiConnectionSetting
     */
    public void requestNetwork(WifiConnectionSetting setting) {
        requestNetwork(setting.getSsid(), setting.getEncodedPassword(), setting.getSerial());
    }

    public void requestNetwork(String ssid, String password, String serial) {
        Log.d(TAG, "requestNetwork");
        // Checks run in order: Wi-Fi off, then missing SSID, password or serial; an empty password
        // or serial passes, only null fails.
        if (!getWifiManagerAdapter().isWifiEnabled()) {
            onRequesNetworkExecute(RequestNetworkResult.WIFI_DISABLED);
            return;
        }

        if (Strings.isNullOrEmpty(ssid) || null == password || null == serial) {
            onRequesNetworkExecute(RequestNetworkResult.UNAVAILABLE);
            return;
        }

        // Already on the target SSID: skips reconnecting and only binds the process, without
        // raising isRequesting.
        if (!shouldRequestNetwork(ssid)) {
            bindToWifi();
            return;
        }

        isRequesting = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiNetworkSpecifierAdapter specifier = new WifiNetworkSpecifierAdapter(ssid, password, serial);
            enableNetworkForQ(specifier);
        } else {
            enableNetworkForP(ssid, password, serial);
        }
    }

    protected boolean shouldRequestNetwork(String target) {
        Log.d(TAG, "shouldRequestNetwork " + target);
        WifiManagerAdapter m = getWifiManagerAdapter();
        WifiInfo info = m.getConnectionInfo();

        // No connection info, or association not finished, counts as not connected, so a new
        // request is made.
        if (info == null || info.getSupplicantState() != SupplicantState.COMPLETED) return true;

        String current = m.getTrimedSSID();
        Log.d(TAG, "target  ssid " + target);
        Log.d(TAG, "current ssid " + current);
        return !target.equals(current);
    }

    protected WifiManagerAdapter getWifiManagerAdapter() {
        return WifiManagerAdapter.getDefaultManager();
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    protected void enableNetworkForQ(WifiNetworkSpecifierAdapter wifiNetworkSpecifier) {
        Log.d(TAG, "enableNetworkForQ");
        // An invalid password length is reported at once without any system request.
        if (!wifiNetworkSpecifier.isPasswordLengthValid()) {
            onRequesNetworkExecute(RequestNetworkResult.PASSWORD_LENGTH_ERROR);
        } else {
            NetworkRequestAdapter request = new NetworkRequestAdapter(wifiNetworkSpecifier);
            // Uses a 30 000 ms timeout; a miss ends in onUnavailable and so UNAVAILABLE.
            getConnectivityManagerAdapter().requestNetwork(request, new ConnectivityManagerAdapter.NetworkCallback() {
                @Override
                public void onAvailable() {
                    onRequesNetworkExecute(RequestNetworkResult.AVAILABLE);
                }

                @Override
                public void onUnavailable() {
                    onRequesNetworkExecute(RequestNetworkResult.UNAVAILABLE);
                }
            }, DEFAULT_TIMEOUT_MS);
        }
    }

    protected ConnectivityManagerAdapter getConnectivityManagerAdapter() {
        return ConnectivityManagerAdapter.getDefaultManager();
    }

    protected void onRequesNetworkExecute(RequestNetworkResult result) {
        Log.d(TAG, "onRequesNetworkExecute");
        // Every result lowers isRequesting, so restoreWifi works again after any outcome.
        isRequesting = false;
        if (listener != null) listener.onPostExecute(result);
    }

    @SuppressWarnings("deprecation")
    public void enableNetworkForP(String SSID, String password, String serial) {
        //noinspection deprecation
        WifiConfiguration wifiConfig = new WifiConfiguration();

        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // WifiConfiguration expects a literal SSID in double quotes, so "Printer" becomes
        // "\"Printer\"".
        wifiConfig.SSID = '"' + SSID + '"';

        // An empty password skips the pre-shared key; the encoded password is decoded with the
        // serial, and decoding errors end the request as UNAVAILABLE.
        if (password.length() != 0) {
            try {
                wifiConfig.preSharedKey = PasswordCreator.appendDoubleQuoteIfNeeded(PasswordCreator.decodePassword(password, serial));

            } catch (Exception e) {
                e.printStackTrace();
                onRequesNetworkExecute(RequestNetworkResult.UNAVAILABLE);
                return;
            }
        }

        WifiManagerAdapter wm = getWifiManagerAdapter();

        int netId = wm.addOrFindNetwork(wifiConfig);

        // Order matters: save the configuration, drop the current connection, then enable netId
        // with other networks disabled; bindToWifi then reports the final result.
        boolean success = wm.saveConfiguration();
        if (!success) {
            onRequesNetworkExecute(RequestNetworkResult.UNAVAILABLE);
            return;
        }
        wm.disconnect();

        success = wm.enableNetwork(netId, true);
        if (!success) {
            onRequesNetworkExecute(RequestNetworkResult.UNAVAILABLE);
            return;
        }

        bindToWifi();
    }

    public void saveSsidToCache() {
        getWifiManagerAdapter().storeToPreferences();
    }

    public String getSsidFromCache() {
        return getWifiManagerAdapter().getOriginSSID();
    }

    public void restoreWifi() {
        Log.d(TAG, "restoreWifi");

        WifiManagerAdapter wm = getWifiManagerAdapter();
        // Nothing to restore is reported as AVAILABLE straight away.
        if (!wm.shouldRestoreWifi()) {
            onRequesNetworkExecute(RequestNetworkResult.AVAILABLE);
            return;
        }

        // Returns with no listener call while a connection request is still pending.
        if (isRequesting) return;

        String ssid = wm.getOriginSSID();
        // The stored SSID is removed before restoring, so each stored value is used once.
        wm.removeOriginSSIDFromPreference();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            restoreWifiForQ(ssid);
        } else {
            restoreWifiForP(ssid);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void restoreWifiForQ(String ssid) {
        Log.d(TAG, "restoreWifiForQ " + ssid);

        WifiManagerAdapter wm = getWifiManagerAdapter();

        if (ssid.equals(wm.getTrimedSSID())) {
            onRequesNetworkExecute(RequestNetworkResult.AVAILABLE);
            return;
        }

        // Unregistering all recorded callbacks withdraws this app's network requests, letting the
        // system drop the printer network.
        getConnectivityManagerAdapter().releaseNetworkCallback();

        // An empty stored SSID means there was no earlier network, so leaving the printer network
        // is success; otherwise the earlier network is not reconnected here and UNAVAILABLE is
        // reported.
        onRequesNetworkExecute(ssid.isEmpty() ?
                RequestNetworkResult.AVAILABLE : RequestNetworkResult.UNAVAILABLE);
    }

    @SuppressWarnings("deprecation")
    public void restoreWifiForP(String ssid) {
        WifiManagerAdapter wm = getWifiManagerAdapter();
        WifiInfo info = wm.getConnectionInfo();

        if (ssid.equals(wm.getTrimedSSID())) {
            onRequesNetworkExecute(RequestNetworkResult.AVAILABLE);
            return;
        }

        if (ssid.isEmpty()) {
            // networkId -1 means no configured network is current; otherwise the current one is
            // removed and the result depends on whether removal succeeded.
            if (info != null && info.getNetworkId() != -1) {
                if (wm.removeNetwork(info.getNetworkId()))
                    onRequesNetworkExecute(RequestNetworkResult.AVAILABLE);
                else
                    onRequesNetworkExecute(RequestNetworkResult.UNAVAILABLE);
            } else {
                onRequesNetworkExecute(RequestNetworkResult.AVAILABLE);
            }

        } else {
            if (info != null && info.getNetworkId() != -1) {
                Log.d(TAG, "wifiInfo.getNetworkId() " + info.getNetworkId());
                wm.removeNetwork(info.getNetworkId());
            }

            // Reconnects with an empty password and serial, which pass the null checks; because
            // this path only runs below Android 10, requestNetwork goes to enableNetworkForP,
            // which sets no pre-shared key for the empty password.
            requestNetwork(ssid, "", "");
        }
    }

    public void bindToWifi() {
        ConnectivityManagerAdapter connectivityManager = getConnectivityManagerAdapter();
        // Both outcomes go through onRequesNetworkExecute, so a bind also lowers isRequesting.
        connectivityManager.requestNetwork(new NetworkRequestAdapter(null), new ConnectivityManagerAdapter.NetworkCallback() {
            @Override
            public void onAvailable() {
                onRequesNetworkExecute(RequestNetworkResult.AVAILABLE);
            }

            @Override
            public void onUnavailable() {
                onRequesNetworkExecute(RequestNetworkResult.UNAVAILABLE);
            }
        }, DEFAULT_TIMEOUT_MS);
    }

    public void resetBindProcessToNetwork() {
        getConnectivityManagerAdapter().resetBindProcessToNetwork();
    }

    public boolean shouldShowWifiConnectingDialog() {
        // WifiNetworkSpecifier API was introduced in Android 10 (API level 29).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return false;
        } else {
            return true;
        }
    }
}
