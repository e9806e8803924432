/*
 * Holds the printer's Wi-Fi SSID, its password in encoded form and a serial string, taken either
 * directly or from an NdefProvider, and writes them to shared preferences through save.
 */
package com.velnofen.mobileprint.model.network;

import android.content.SharedPreferences;

import com.velnofen.mobileprint.model.NdefProvider;
import com.velnofen.mobileprint.model.setting.Storable;

import java.io.Serializable;

/**
 * Information about wifi connection between mobile device and printer.
 */
public class WifiConnectionSetting implements Storable, Serializable {
    /**
     * The serial version UID.
     */
    public static final long serialVersionUID = 1L;

    private final String ssid;

    private final String encodedPassword;

    private final String serial;

    /**
     * Copies the provider's getPassword value unchanged into encodedPassword; no decoding happens
     * here.
     */
    public WifiConnectionSetting(final NdefProvider wpsIdentifier) {
        this(wpsIdentifier.getSsid(), wpsIdentifier.getPassword(), wpsIdentifier.getSerialId());
    }

    public WifiConnectionSetting(final String ssid, final String encodedPassword, final String serial) {
        this.ssid = ssid;
        this.encodedPassword = encodedPassword;
        this.serial = serial;
    }

    public String getSsid() {
        return ssid;
    }

    public String getEncodedPassword() {
        return encodedPassword;
    }

    public String getSerial() {
        return serial;
    }

    /**
     * Writes the three values under fixed keys into the caller's editor and then calls commit,
     * which writes synchronously on the calling thread, unlike apply.
     */
    @Override
    public void save(SharedPreferences.Editor prefEditor) {
        prefEditor.putString("PRINTER_SSID", ssid);
        prefEditor.putString("PRINTER_PASSWORD", encodedPassword);
        prefEditor.putString("PRINTER_KEY", serial);
        prefEditor.commit();
    }
}
