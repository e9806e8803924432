/*
 * Models a printer identified by a Wi-Fi connection setting. Its SSID serves as the description,
 * so equality, hash code and preference name pair the printer name with that SSID.
 */
package com.velnofen.mobileprint.model;

import android.content.SharedPreferences;

import com.velnofen.mobileprint.model.network.WifiConnectionSetting;
import com.velnofen.mobileprint.model.setting.scan.ScanSetting;

import java.io.Serializable;

public class NfcPrinter extends Printer implements Serializable {

	public static final long serialVersionUID = 1L;

	private final WifiConnectionSetting wifiConnectionSetting;

	public NfcPrinter(final String name, final DeviceOption deviceOption,
			final WifiConnectionSetting wifiConnectionSetting) {
		super(name, deviceOption, new ScanSetting());
		this.wifiConnectionSetting = wifiConnectionSetting;
	}

	public WifiConnectionSetting getWifiConnectionSetting() {
		return this.wifiConnectionSetting;
	}

	@Override
	public String getDescription() {
		return this.wifiConnectionSetting.getSsid();
	}

	/**
	 * The base fields are written and committed first; the Wi-Fi setting then adds its own entries
	 * on the same editor before the final commit.
	 */
	@Override
	public void save(final SharedPreferences.Editor editor) {
		super.save(editor);
		this.wifiConnectionSetting.save(editor);
		editor.commit();
	}
}
