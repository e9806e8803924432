/*
 * Carries a printer network's SSID together with its encoded password and the key needed to decode
 * it, and is Serializable so it can be passed around. PasswordCreator decodes the password each
 * time a WPA2 WifiNetworkSpecifier is built or its length is checked.
 */
package com.velnofen.mobileprint.model.network;

import android.net.wifi.WifiNetworkSpecifier;

import com.velnofen.mobileprint.model.PasswordCreator;

import java.io.Serializable;

/**
 * Adapter for WifiNetworkSpecifier instance.
 * @see WifiNetworkSpecifier
 */
public class WifiNetworkSpecifierAdapter implements Serializable {
    /**
     * The longest ASCII passphrase that WPA2 accepts.
     */
    public final static int ASCII_PASSWORD_MAX_LENGTH = 63;

    final private String ssid;

    final private String encodedPassword;

    final private String key;

    public WifiNetworkSpecifierAdapter(final String ssid, final String encodedPassword, final String key) {
        this.ssid = ssid;
        this.encodedPassword = encodedPassword;
        this.key = key;
    }

    public WifiNetworkSpecifier getWifiNetworkSpecifier() {
        WifiNetworkSpecifier.Builder builder = new android.net.wifi.WifiNetworkSpecifier.Builder();
        builder.setSsid(ssid);
        try {
            // If decoding throws, the exception is logged and the specifier is built with the SSID
            // only, without any passphrase.
            builder.setWpa2Passphrase(PasswordCreator.decodePassword(encodedPassword, key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.build();
    }

    /**
     * 8 to 63 characters, as WPA2 accepts; a decoding failure gives false.
     */
    public boolean isPasswordLengthValid() {
        try {
            // Decoding runs again here independently of getWifiNetworkSpecifier; a null decoded
            // value throws at length() and is caught, giving false.
            String plainPassword = PasswordCreator.decodePassword(encodedPassword, key);
            return plainPassword.length() >= 8 && plainPassword.length() <= ASCII_PASSWORD_MAX_LENGTH;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
