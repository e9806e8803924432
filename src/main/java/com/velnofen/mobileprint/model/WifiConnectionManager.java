package com.velnofen.mobileprint.model;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

public final class WifiConnectionManager {
    private static final String KEY = "WIFI_SSID";
    private final static String TAG = "WifiConnectionManager";
    /**
     * Only one callback is held; each bind unregisters the previous one before registering a new
     * one.
     */
    private static ConnectivityManager.NetworkCallback sNetworkCallback;

    private WifiConnectionManager() {
        // Prevent instantiation
    }

    public static boolean isWifiEnabled() {
        return MyApplication.getWifiManager().isWifiEnabled();
    }

    public static void saveCurrentWifiSetting() {
        Log.d(TAG, "saveCurrentWifiSetting");
        WifiManager wifiManager = MyApplication.getWifiManager();
        WifiInfo info = wifiManager.getConnectionInfo();
        putWifiSettingToPreference(info);
    }

    private static void putWifiSettingToPreference(WifiInfo info) {
        SharedPreferences settings = MyApplication.getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        String ssid;
        // Only SupplicantState.COMPLETED counts as connected; null info or any other state stores
        // "".
        if (null == info || info.getSupplicantState() != SupplicantState.COMPLETED) {
            ssid = "";
        } else {
            ssid = MyApplication.getWifiSsid();
        }
        Log.d(TAG, "ssid: " + ssid);
        editor.putString(KEY, ssid);
        editor.apply();
    }

    /**
     * Returns true when nothing was saved or the saved SSID is already current. Otherwise it
     * returns the outcome of the remove or reconnect.
     */
    public static boolean restoreWifiSetting() {
        Log.d(TAG, "restoreWifiSetting");
        boolean result = true;
        SharedPreferences settings = MyApplication.getPreferences();
        if (!settings.contains(KEY)) {
            return result;
        }

        String ssid = settings.getString(KEY, "");
        SharedPreferences.Editor editor = settings.edit();
        // The key is removed before any network change, so the saved value is used once even if
        // reconnecting fails.
        editor.remove(KEY);
        editor.apply();

        WifiManager wifiManager = MyApplication.getWifiManager();
        WifiInfo info = wifiManager.getConnectionInfo();

        // 空の場合は現在の接続設定を削除
        if (ssid.isEmpty()) {
            // With null info nothing is removed and the method still returns true.
            if (null != info) {
                result = wifiManager.removeNetwork(info.getNetworkId());
            }
        } else if (!ssid.equals(MyApplication.getWifiSsid())) {
            if (null != info) {
                wifiManager.removeNetwork(info.getNetworkId());
            }
            if (Build.VERSION.SDK_INT >= 21) {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
            result = MyApplication.enableNetwork(ssid, "", "");
        }
        return result;
    }

    /**
     * password is passed on as participateWifiNetwork's mode, and key as its pass.
     */
    public static boolean enableNetwork(String ssid, String password, String key) {
        Log.d(TAG, "enableNetwork");
        boolean result = false;
        // Any null argument or an empty SSID gives false; an empty password or key is accepted.
        if (ssid == null || password == null || key == null || ssid.isEmpty()) {
            Log.d(TAG, "illegal argument");
            return result;
        }

        WifiManager wifiManager = MyApplication.getWifiManager();
        WifiInfo info = wifiManager.getConnectionInfo();
        result = participateWifiNetwork(info, ssid, password, key);
        return result;
    }

    private static boolean participateWifiNetwork(WifiInfo info, String ssid, String mode, String pass) {
        boolean result = true;

        // The callback is registered before the connection attempt, so onAvailable can bind the
        // process once the Wi-Fi network appears.
        if (Build.VERSION.SDK_INT >= 21) {
            setProcessNetworkInterfaceToWifi();
        }

        boolean isConnected;
        if (null == info || info.getSupplicantState() != SupplicantState.COMPLETED) {
            isConnected = false;
        } else {
            isConnected = true;
        }

        // Connects when the SSID differs or the state is not COMPLETED. The same SSID while
        // connected returns true without reconnecting.
        if (!ssid.equals(MyApplication.getWifiSsid()) || !isConnected) {
            result = MyApplication.enableNetwork(ssid, mode, pass);
        } else {
            Log.d(TAG, "target ssid is already connected!");
        }
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static void setProcessNetworkInterfaceToWifi() {
        ConnectivityManager connectivityManager = MyApplication.getConnectivityManager();
        final NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // Wi-Fiを指定します。

        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Wi-Fi回線の接続イベントを監視します。
        if (sNetworkCallback != null) {
            // Unregisters the earlier request so only the newest callback stays registered.
            connectivityManager.unregisterNetworkCallback(sNetworkCallback);
        }
        // onAvailable routes the process's later traffic over the Wi-Fi network, and onLost
        // releases that binding.
        sNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                Log.d(TAG, "Call onAvailable");
                // Wi-Fiと接続されたら、以降の通信にWi-Fiを使用します。
                ConnectivityManager.setProcessDefaultNetwork(network);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                Log.d(TAG, "Call onLost");
                // Wi-Fiが切れたら、通信の拘束を解除します。
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        };
        // The request stays registered until this callback is unregistered on the next call.
        connectivityManager.requestNetwork(builder.build(), sNetworkCallback);
    }

    private final static String calculateBroadcastAddress(int ipAddress, int networkMask) throws UnknownHostException {
        int broadcast = (ipAddress & networkMask) | ~networkMask;
        return formatIpAddress(broadcast);
    }

    private final static String formatIpAddress(int ipAddress) throws UnknownHostException {
        byte[] quads = new byte[4];
        for (int j = 0; j < 4; j++) {
            // Byte j takes bits j*8 to j*8+7, so the lowest byte becomes the first octet;
            // 0xFF01A8C0 yields C0 A8 01 FF.
            quads[j] = (byte) ((ipAddress >> j * 8) & 0xff);
        }
        return InetAddress.getByAddress(quads).getHostAddress();
    }

    public final static String getBroadcastAddress() {
        WifiManager wifiManager = MyApplication.getWifiManager();
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        String broadcastAddress = null;
        try {
            // A zero netmask is treated as no mask, so the broadcast address is read from the
            // interface that owns the IP. A null DhcpInfo or a null interface throws inside the
            // try and falls back to the limited broadcast address.
            if (dhcp.netmask == 0) {
                InetAddress inetAddress = InetAddress.getByName(formatIpAddress(dhcp.ipAddress));
                NetworkInterface iFace = NetworkInterface.getByInetAddress(inetAddress);
                broadcastAddress = getBroadcastAddress(iFace);
            } else {
                broadcastAddress = calculateBroadcastAddress(dhcp.ipAddress, dhcp.netmask);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns the limited broadcast address rather than null.
            broadcastAddress = "255.255.255.255";
        }
        return broadcastAddress;
    }

    public final static String getBroadcastAddress(String ipAddress, String netmask) {
        String broadcastAddress = null;
        try {
            broadcastAddress = calculateBroadcastAddress(ipAddress, netmask);
        } catch (Exception e) {
            e.printStackTrace();
            broadcastAddress = "255.255.255.255";
        }
        return broadcastAddress;
    }

    /**
     * The last address with a non-null broadcast wins; an interface with none returns "", because
     * IPv6 addresses have no broadcast.
     */
    public final static String getBroadcastAddress(NetworkInterface iFace) throws UnknownHostException, SocketException {
        String broadcastAddress = "";
        for (InterfaceAddress address : iFace.getInterfaceAddresses()) {
            if (address.getBroadcast() != null) {
                broadcastAddress = address.getBroadcast().getHostAddress();
            }
        }
        return broadcastAddress;
    }

    private final static String calculateBroadcastAddress(String ipAddress, String netmask) throws UnknownHostException {
        byte[] ipAddressByte = InetAddress.getByName(ipAddress).getAddress();
        byte[] netmaskByte = InetAddress.getByName(netmask).getAddress();
        byte[] broadcast = new byte[4];
        for (int i = 0; i < broadcast.length; i++) {
            // Per octet, for example (10 & 255) | ~255 gives 10, and (0 & 0) | ~0 gives 0xFF,
            // which is 255.
            broadcast[i] = (byte) ((ipAddressByte[i] & netmaskByte[i]) | ~netmaskByte[i]);
        }
        return InetAddress.getByAddress(broadcast).getHostAddress();
    }
}
