package com.velnofen.mobileprint.model.network;

import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.util.Log;

import com.velnofen.mobileprint.model.MyApplication;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter of wifi manager.
 */
public class WifiManagerAdapter {

    private static final String TAG = "WifiManagerAdapter";

    /**
     * Restore decisions test whether this key is present, not what it holds, so a stored empty
     * string still counts as something to restore.
     */
    private static final String PREF_KEY_SAVED_WIFI_SSID = "WIFI_SSID";

    /**
     * The instance of {@link WifiManager}.
     */
    private final WifiManager wifiManager;

    /**
     * @param wifiManager wifi manager.
     */
    public WifiManagerAdapter(final WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /**
     * @return default instance.
     */
    public static WifiManagerAdapter getDefaultManager() {
        return new WifiManagerAdapter(
                MyApplication.getWifiManager());
    }

    /**
     * Get network broadcast address.
     *
     * @param iface Network interface.
     * @return network broadcast address.
     */
    public String getBroadcastAddress(final NetworkInterface iface)
            throws UnknownHostException, SocketException {
        // The null check also catches a failed NetworkInterface.getByInetAddress lookup; the
        // no-argument getBroadcastAddress turns the resulting exception into its fallback.
        if (null == iface) {
            throw new IllegalArgumentException();
        }
        String broadcastAddress = "";
        final List<InterfaceAddress> addresses = iface.getInterfaceAddresses();
        // IPv6 entries report no broadcast and are skipped; when several IPv4 entries exist, the
        // last one wins, and the result is "" when there are none.
        for (final InterfaceAddress address : addresses) {
            if (null != address.getBroadcast()) {
                broadcastAddress = address.getBroadcast().getHostAddress();
            }
        }
        return broadcastAddress;
    }

    /**
     * Get SSID without double quotations.
     *
     * @return SSID
     */
    public String getTrimedSSID() {
        Log.d(TAG, "getTrimedSSID");
        try {
            // WifiInfo.getSSID wraps UTF-8 names in double quotes, for example "\"Office\""
            // becomes Office; a null SSID throws here and the method returns "".
            String tmpSSID = getConnectionInfo().getSSID();

            if (tmpSSID.startsWith("\"") && tmpSSID.endsWith("\"")) {
                tmpSSID = tmpSSID.substring(1, tmpSSID.length() - 1);
            }
            return tmpSSID;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Find network id from registered network.
     *
     * @param ssid SSID to look up.
     * @return registered network id, return -1 if not exists.
     */
    public int findNetworkIdBySSID(final String ssid) {
        Log.d(TAG, "findNetworkIdBySSID");
        // Null means the list is unavailable and is treated as not found; the string comparison is
        // exact, so the argument must use the same quoting as the stored configuration SSID.
        if (null == wifiManager.getConfiguredNetworks()) {
            return -1;
        }
        for (final WifiConfiguration configuration : wifiManager.getConfiguredNetworks()) {
            if (ssid.equals(configuration.SSID)) {
                return configuration.networkId;
            }
        }
        return -1;
    }

    /**
     * Add new network if it does not exists.
     *
     * @param configuration Network configuration.
     * @return registered network id. Actually add new one or not.
     */
    public int addOrFindNetwork(final WifiConfiguration configuration) {
        Log.d(TAG, "addNetworkIfNeeded");
        int networkId = wifiManager.addNetwork(configuration);
        Log.d(TAG, "addNetwork result = " + networkId);
        // A result of -1 from addNetwork means failure, so a registered network whose SSID equals
        // the configuration's own SSID is looked up instead; the result stays -1 if there is none.
        if (networkId == -1) {
            //  adding failed, look up a registered network with same SSID
            networkId = findNetworkIdBySSID(configuration.SSID);
        }
        return networkId;
    }

    public boolean saveConfiguration() {
        Log.d(TAG, "saveConfiguration");
        final boolean result = wifiManager.saveConfiguration();
        // On Android 8 and later callers cannot learn from this result whether the save succeeded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return result;
        } else {
            // The result is ignored on Android 8 or later.
            return true;
        }
    }

    public boolean disconnect() {
        Log.d(TAG, "disconnect");
        return wifiManager.disconnect();
    }

    public boolean enableNetwork(int networkId, boolean disableOthers) {
        Log.d(TAG, "enableNetwork");
        return wifiManager.enableNetwork(networkId, disableOthers);
    }

    public boolean removeNetwork(int networkId) {
        return wifiManager.removeNetwork(networkId);
    }

    public int removeNetworkSuggestions(List<WifiNetworkSuggestion> networkSuggestions) {
        return wifiManager.removeNetworkSuggestions(networkSuggestions);
    }

    /**
     * Protected so a subclass can supply a different preferences source for the restore keys.
     */
    protected SharedPreferences getSharedPreferences() {
        return MyApplication.getDefaultPreferences();
    }

    /**
     * Store current SSID to preferences.
     */
    public void storeToPreferences() {
        Log.d(TAG, "storeToPreferences");
        try {
            String ssid = "";
            // The SSID is recorded only when the supplicant has completed association; otherwise
            // an empty string is stored. The key is written in both cases and apply writes it
            // asynchronously.
            if (getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED) {
                ssid = getTrimedSSID();
            }
            Log.d(TAG, "ssid = " + ssid);
            getSharedPreferences().edit()
                    .putString(PREF_KEY_SAVED_WIFI_SSID, ssid).apply();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return if saved SSID still exists in preference or not.
     */
    public boolean shouldRestoreWifi() {
        // True even when the stored value is empty, in which case getOriginSSID returns "".
        return getSharedPreferences().contains(PREF_KEY_SAVED_WIFI_SSID);
    }

    /**
     * @return last saved SSID
     */
    public String getOriginSSID() {
        return getSharedPreferences().getString(PREF_KEY_SAVED_WIFI_SSID, "");
    }

    /**
     * Remove saved SSID.
     */
    public void removeOriginSSIDFromPreference() {
        getSharedPreferences().edit().remove(PREF_KEY_SAVED_WIFI_SSID).apply();
    }

    /**
     * @return connection information.
     */
    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public String getBroadcastAddress() {
        final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        try {
            // A zero netmask in the DHCP data is treated as unknown, so the interface that owns
            // the IP address supplies the broadcast address instead.
            if (dhcpInfo.netmask == 0) {
                final NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(formatIpAddress(dhcpInfo.ipAddress)));
                return getBroadcastAddress(networkInterface);
            } else {
                return calculateBroadcastAddress(dhcpInfo.ipAddress, dhcpInfo.netmask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The limited broadcast address is the fallback for missing DHCP info, a failed lookup or
        // an unformattable value.
        return "255.255.255.255";
    }

    public String getBroadcastAddress(String ipAddress, String netmask) {
        try {
            return calculateBroadcastAddress(ipAddress, netmask);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "255.255.255.255";
    }

    /**
     * DhcpInfo and WifiInfo integers hold the first octet in the lowest byte, so shifting by k*8
     * yields octets in order. Example: 0x0101A8C0 gives 192.168.1.1.
     */
    private String formatIpAddress(int ipAddress) throws UnknownHostException {
        byte[] bytes = new byte[4];
        for (int k = 0; k < 4; k++) {
            bytes[k] = (byte) (ipAddress >> k * 8 & (0xFF));
        }
        final InetAddress address = InetAddress.getByAddress(bytes);
        return address.getHostAddress();
    }

    private String calculateBroadcastAddress(int ipAddress, int netmask) throws UnknownHostException {
        final int broadcastIp = ipAddress & netmask | ~netmask;
        return formatIpAddress(broadcastIp);
    }

    private String calculateBroadcastAddress(String ipAddress, String netmask) throws UnknownHostException {
        byte[] ipAddrBytes = InetAddress.getByName(ipAddress).getAddress();
        byte[] netmaskBytes = InetAddress.getByName(netmask).getAddress();

        byte[] broadcastAddrBytes = new byte[4];
        for (int i = 0; i < broadcastAddrBytes.length; ++i) {
            broadcastAddrBytes[i] = (byte) ((ipAddrBytes[i] & netmaskBytes[i])
                    | ~netmaskBytes[i]);
        }

        final InetAddress broadcastAddr = InetAddress.getByAddress(broadcastAddrBytes);
        return broadcastAddr.getHostAddress();
    }

    /**
     * Builds a single-element suggestion list naming only the currently connected SSID, in the
     * form removeNetworkSuggestions takes.
     */
    public List<WifiNetworkSuggestion> createRemoveSuggestion() {
        WifiNetworkSuggestion wifiNetworkSuggestion =
                new WifiNetworkSuggestion
                        .Builder()
                        .setSsid(getTrimedSSID())
                        .build();
        return Arrays.asList(wifiNetworkSuggestion);
    }

    public String getIpAddressString() {
        int ipAddress = getConnectionInfo().getIpAddress();
        StringBuilder s = new StringBuilder();
        s.append((int)(ipAddress >> 0 & 255));
        s.append(".");
        s.append((int)(ipAddress >> 8 & 255));
        s.append(".");
        s.append((int)(ipAddress >> 16 & 255));
        s.append( ".");
        s.append((int)(ipAddress >> 24 & 255));
        return s.toString();
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }
}
