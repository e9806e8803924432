/*
 * Carries an SSID with an encrypted passphrase and its key, decrypting with StringDecryptor either
 * to build a WifiNetworkSpecifier or to check the passphrase length. NetworkManager calls
 * isPassphraseValid before buildSpecifier is reached through a request.
 */
package app.network;

import android.net.wifi.WifiNetworkSpecifier;

import java.io.Serializable;

import app.print2.StringDecryptor;

public class WifiNetworkRequest implements Serializable {
    private final String ssid;
    private final String password;
    private final String key;

    public WifiNetworkRequest(String ssid, String password, String key) {
        this.ssid = ssid;
        this.password = password;
        this.key = key;
    }

    public WifiNetworkSpecifier buildSpecifier() {
        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
        builder.setSsid(ssid);

        // If decryption or the passphrase setter throws, the failure is only logged and the
        // specifier is built with the SSID alone.
        try {
            builder.setWpa2Passphrase(StringDecryptor.decrypt(password, key));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder.build();
    }

    public boolean isPassphraseValid() {
        try {
            // A WPA2 passphrase has 8 to 63 characters; a decryption failure also counts as
            // invalid.
            int length = StringDecryptor.decrypt(password, key).length();
            return length >= 8 && length <= 63;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
