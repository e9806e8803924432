/*
 * Drives switching to a printer's Wi-Fi and back, reporting each outcome as a NetworkStatus to one
 * StatusListener. requestNetwork checks that Wi-Fi is on and the credentials are present, then
 * either asks for the default network when already on the target SSID or validates the passphrase
 * and requests that network, both with a 30-second timeout. storeWifiState saves the current SSID
 * before a switch and restoreWifi later compares it with the current one. The static requesting
 * flag, set before a specific request and cleared by every notifyStatus, makes restoreWifi wait
 * while a request is in flight.
 */
package app.network;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.util.Log;

import org.apache.commons.lang3.StringUtils;

public class NetworkManager {
    public enum NetworkStatus {
        AVAILABLE,
        UNAVAILABLE,
        PASSWORD_LENGTH_ERROR,
        WIFI_DISABLED
    }


    public interface StatusListener {
         void onStatus(NetworkStatus status);
    }

    private StatusListener listener = null;
    private static boolean requesting = false;

    private NetworkManager() {
    }

    /**
     * Each call returns a new manager with no listener, so setListener must be called on the same
     * instance that makes the request.
     */
    public static NetworkManager getInstance() {
        return new NetworkManager();
    }

    public void requestDefaultNetwork() {
        getConnectivityAdapter().requestNetwork(new NetworkRequestAdapter(null), new ConnectivityManagerAdapter.AvailabilityListener() {
            @Override
            public void onAvailable() {
                notifyStatus(NetworkStatus.AVAILABLE);
            }

            @Override
            public void onUnavailable() {
                notifyStatus(NetworkStatus.UNAVAILABLE);
            }
        }, 30 * 1000);
    }

    /**
     * A passphrase outside 8 to 63 characters, or one that fails to decrypt, is reported before
     * any request is made.
     */
    protected void enableNetworkForQ(WifiNetworkRequest networkRequest) {
        Log.d("NetworkManager", "enableNetworkForQ");
        if (!networkRequest.isPassphraseValid()) {
            notifyStatus(NetworkStatus.PASSWORD_LENGTH_ERROR);
            return;
        }
        NetworkRequestAdapter activity = new NetworkRequestAdapter(networkRequest);
        getConnectivityAdapter().requestNetwork(activity, new ConnectivityManagerAdapter.AvailabilityListener() {
            @Override
            public void onAvailable() {
                notifyStatus(NetworkStatus.AVAILABLE);
            }

            @Override
            public void onUnavailable() {
                notifyStatus(NetworkStatus.UNAVAILABLE);
            }
        }, 30 * 1000);
    }
    protected ConnectivityManagerAdapter getConnectivityAdapter()
    {
        return ConnectivityManagerAdapter.getInstance();
    }

    protected WifiManagerAdapter getWifiAdapter()
    {
        return WifiManagerAdapter.getInstance();
    }

    /**
     * Clears requesting even when no listener is set, so any finished request unblocks
     * restoreWifi.
     */
    protected void notifyStatus(NetworkStatus status) {
        Log.d("NetworkManager", "onRequesNetworkExecute");
        requesting = false;
        if (this.listener == null) {
            return;
        }

        this.listener.onStatus(status);
    }

    public void requestNetwork(String ssid, String password, String key) {
        Log.d("NetworkManager", "requestNetwork");

        if (!getWifiAdapter().isWifiEnabled()) {
            notifyStatus(NetworkStatus.WIFI_DISABLED);
            return;
        }

        if (StringUtils.isEmpty(ssid) || password == null || key == null) {
            notifyStatus(NetworkStatus.UNAVAILABLE);
            return;
        }

        // When already on the target SSID the process is bound to a default network instead, and
        // requesting stays false.
        if (!shouldRequestNetwork(ssid)) {
            requestDefaultNetwork();
            return;
        }

        requesting = true;
        this.enableNetworkForQ(new WifiNetworkRequest(ssid, password, key));
    }

    public void requestNetworkWith(WifiCredentials credentials) {
        requestNetwork(credentials.getSsid(), credentials.getPassword(), credentials.getKey());
    }

    public void releaseNetwork()
    {
        this.getConnectivityAdapter().unbindNetwork();
    }

    public void restoreWifi() {
        Log.d("NetworkManager", "restoreWifi");

        WifiManagerAdapter wifi = getWifiAdapter();

        // No saved SSID means nothing to restore, reported as AVAILABLE; while a request is
        // pending nothing is reported and the saved SSID is kept.
        if (!wifi.hasSavedSsid()) {
            notifyStatus(NetworkStatus.AVAILABLE);
            return;
        }

        if (requesting) {
            return;
        }

        String previous = wifi.getSavedSsid();
        // Cleared before restoring, so a second call finds nothing saved and reports AVAILABLE.
        wifi.clearSavedSsid();
        restoreWifiForQ(previous);
    }

    public void restoreWifiForQ(String previous) {
        Log.d("NetworkManager", "restoreWifiForQ " + previous);

        if (previous.equals(getWifiAdapter().getTrimmedSsid())) {
            notifyStatus(NetworkStatus.AVAILABLE);
            return;
        }

        // An empty saved SSID means the device was not on Wi-Fi when saved, giving AVAILABLE;
        // otherwise, for example saved "HomeNet" while on "PRINTER-1", the callbacks are released
        // and UNAVAILABLE is reported.
        getConnectivityAdapter().releaseCallbacks();
        notifyStatus(previous.isEmpty() ? NetworkStatus.AVAILABLE : NetworkStatus.UNAVAILABLE);
    }

    public void storeWifiState() {
        getWifiAdapter().saveSsid();
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * True when there is no connection info or the supplicant has not reached COMPLETED; otherwise
     * true only when the current trimmed SSID differs from the target.
     */
    protected boolean shouldRequestNetwork(String ssid) {
        Log.d("NetworkManager", "shouldRequestNetwork " + ssid);
        WifiManagerAdapter wifiManager = getWifiAdapter();
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();

        if (connectionInfo == null) {
            return true;
        }

        if (connectionInfo.getSupplicantState() != SupplicantState.COMPLETED) {
            return true;
        }

        Log.d("NetworkManager", "target  ssid " + ssid);
        Log.d("NetworkManager", "current ssid " + wifiManager.getTrimmedSsid());

        return !ssid.equals(wifiManager.getTrimmedSsid());

    }

}
