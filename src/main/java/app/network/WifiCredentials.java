/*
 * Holds a printer Wi-Fi's SSID, encrypted password and decryption key, filled directly or from an
 * NdefProvider, and can write them to shared preferences.
 */
package app.network;

import android.content.SharedPreferences;

import java.io.Serializable;

import app.print2.NdefProvider;

public class WifiCredentials implements Serializable {
    private final String ssid;
    private final String password;
    private final String key;

    public WifiCredentials(String ssid, String password, String key) {
        this.ssid = ssid;
        this.password = password;
        this.key = key;
    }

    public WifiCredentials(NdefProvider ndefProvider) {
        this(ndefProvider.getSsid(),
                ndefProvider.getPassword(),
                ndefProvider.getKey());
    }

    public String getPassword() {
        return password;
    }

    public String getKey() {
        return key;
    }

    public String getSsid() {
        return ssid;
    }

    public void saveTo(SharedPreferences.Editor editor)
    {
        editor.putString("PRINTER_SSID", ssid);
        editor.putString("PRINTER_PASSWORD", password);
        editor.putString("PRINTER_KEY", key);

        // commit writes synchronously, unlike the apply used for the saved SSID in
        // WifiManagerAdapter; a null value given to putString removes that key.
        editor.commit();
    }
}
