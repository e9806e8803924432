/*
 * Models a printer reached by network address. The address serves as its description, so Printer's
 * equality, hash code and preference name combine the printer name with it. save adds an "IP
 * ADDRESS" entry to the base fields.
 */
package com.velnofen.mobileprint.model;

import android.content.SharedPreferences;

import com.velnofen.mobileprint.model.setting.scan.ScanSetting;

import java.io.Serializable;

public class NetworkPrinter extends Printer implements Serializable {

	public static final long serialVersionUID = 1L;

	private final String address;

	public NetworkPrinter(final String name, final DeviceOption deviceOption,
			final String address) {
		this(name, deviceOption, new ScanSetting(), address);
	}

	public NetworkPrinter(final String name, final DeviceOption deviceOption,
			final ScanSetting scanSetting, final String address) {
		super(name, deviceOption, scanSetting);
		this.address = address;
	}

	public String getAddress() {
		return this.address;
	}

	@Override
	public String getDescription() {
		return getAddress();
	}

	/**
	 * The base save has already committed, so this second commit is what stores the address.
	 */
	@Override
	public void save(final SharedPreferences.Editor editor) {
		super.save(editor);
		editor.putString("IP ADDRESS", getAddress());
		editor.commit();
	}
}
