package app.network;

import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.velnofen.mobileprint.model.MyApplication;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

public class WifiManagerAdapter {

    private final WifiManager wifiManager;

    public WifiManagerAdapter(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    private String calcBroadcastFromInt(int address, int subnetMask) throws UnknownHostException {

        // network part of the address with all host bits set
        int broadcast = address & subnetMask | ~subnetMask;
        return intToIp(broadcast);
    }

    private String calcBroadcast(String addressWithMask, String subnetMask) throws UnknownHostException {
        byte[] ip = InetAddress.getByName(addressWithMask).getAddress();
        byte[] mask = InetAddress.getByName(subnetMask).getAddress();
        byte[] broadcast = new byte[4];

        for (int i = 0; i < 4; ++i) {
            broadcast[i] = (byte) ((ip[i] & mask[i]) | (~mask[i]));
        }

        return InetAddress.getByAddress(broadcast).getHostAddress();
    }

    // the int holds the address in little-endian byte order
    private String intToIp(int i) throws UnknownHostException {

        // Byte j takes bits 8j to 8j+7, so 0x0100A8C0 becomes 192.168.0.1.
        byte[] bytes = new byte[4];
        for (int j = 0; j < 4; j++) {
            bytes[j] = (byte) ((i >> (j * 8)) & 0xFF);
        }

        return InetAddress.getByAddress(bytes).getHostAddress();
    }

    public static WifiManagerAdapter getInstance() {
        return new WifiManagerAdapter(MyApplication.getWifiManager());
    }

    public String getDhcpBroadcast() {
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        try {
            // A zero netmask gives no usable mask, so the broadcast is read from the interface
            // owning the address; if none is found getInterfaceBroadcast throws and the catch
            // returns the fallback.
            if (dhcpInfo.netmask == 0) {
                NetworkInterface iface = NetworkInterface.getByInetAddress(InetAddress.getByName(intToIp(dhcpInfo.ipAddress)));
                return getInterfaceBroadcast(iface);
            }

            return calcBroadcastFromInt(dhcpInfo.ipAddress, dhcpInfo.netmask);
        } catch (Exception e) {
            e.printStackTrace();
            return "255.255.255.255";
        }
    }

    public String getBroadcast(String ip, String mask) {
        try {
            return calcBroadcast(ip, mask);
        } catch (Exception e) {
            e.printStackTrace();
            return "255.255.255.255";
        }
    }

    /**
     * Returns the last address that has a broadcast, or an empty string when none does, as with
     * interfaces carrying only IPv6 addresses.
     */
    public String getInterfaceBroadcast(NetworkInterface iface) {
        if (iface == null) {
            throw new IllegalArgumentException();
        }

        String broadcast = "";
        for (InterfaceAddress each : iface.getInterfaceAddresses()) {
            if (each.getBroadcast() == null) {
                continue;
            }

            broadcast = each.getBroadcast().getHostAddress();
        }

        return broadcast;
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public String getIpAddress() {
        WifiInfo info = getConnectionInfo();
        int ipNumeric = info.getIpAddress();
        return ((ipNumeric >> 0) & 0xFF) + "."
                + ((ipNumeric >> 8) & 0xFF) + "."
                + ((ipNumeric >> 16) & 0xFF) + "."
                + ((ipNumeric >> 24) & 0xFF);
    }


    public String getSavedSsid() {
        return getPreferences().getString("WIFI_SSID", "");
    }

    protected SharedPreferences getPreferences() {
        return MyApplication.getDefaultPreferences();
    }

    /**
     * Android reports a UTF-8 SSID wrapped in double quotes, so they are stripped; any exception,
     * such as from null connection info, yields an empty string.
     */
    public String getTrimmedSsid() {
        Log.d("WifiManagerAdapter", "getTrimedSSID");
        String trimmedSSID = "";

        try {
            trimmedSSID = getConnectionInfo().getSSID();

            if (trimmedSSID.startsWith("\"") && trimmedSSID.endsWith("\"")) {
                trimmedSSID = trimmedSSID.substring(1, trimmedSSID.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            trimmedSSID = "";
        }

        return trimmedSSID;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public void clearSavedSsid()
    {
        getPreferences().edit()
                .remove("WIFI_SSID")
                .apply();
    }

    public boolean hasSavedSsid() {
        return getPreferences().contains("WIFI_SSID");
    }

    /**
     * Stores an empty string when the supplicant is not COMPLETED, so unless an exception is
     * caught a value is saved, and an empty one later tells restoreWifiForQ the device was not on
     * Wi-Fi; apply writes asynchronously.
     */
    public void saveSsid() {
        Log.d("WifiManagerAdapter", "storeToPreferences");
        try {
            WifiInfo wifiInfo = this.getConnectionInfo();
            boolean connected = wifiInfo.getSupplicantState() == SupplicantState.COMPLETED;
            String ssid = "";
            if (connected) {
                ssid = getTrimmedSsid();
            }
            Log.d("WifiManagerAdapter", "ssid = " + ssid);

            getPreferences().edit()
                    .putString("WIFI_SSID", ssid)
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
