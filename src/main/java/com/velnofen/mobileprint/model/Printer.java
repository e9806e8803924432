/*
 * Base for stored printers: a name, device options and scan settings, plus a description supplied
 * by each subclass. Identity combines name and description, so equals, hashCode and
 * getPreferenceName depend on the subclass override. Printers of different subclasses with the
 * same name and description are equal.
 */
package com.velnofen.mobileprint.model;

import android.content.SharedPreferences;

import com.velnofen.mobileprint.model.setting.Storable;
import com.velnofen.mobileprint.model.setting.scan.ScanSetting;

import java.io.Serializable;
import java.util.Objects;

public abstract class Printer implements Storable, Serializable {

	private final String name;

	private final ScanSetting scanSetting;

	private final DeviceOption deviceOption;

	public Printer(final String name) {
		this(name, new DeviceOption(), new ScanSetting());
	}

	public Printer(final String name, final DeviceOption deviceOption, final ScanSetting scanSetting) {
		this.name = name;
		this.deviceOption = deviceOption;
		this.scanSetting = scanSetting;
	}

	public String getName() {
		return this.name;
	}

	public DeviceOption getDeviceOption() {
		return this.deviceOption;
	}

	public ScanSetting getScanSetting() {
		return this.scanSetting;
	}

	public abstract String getDescription();

	/**
	 * For example, name "Office" with description "Lab-AP" gives "Office:Lab-AP".
	 */
	public String getPreferenceName() {
		return getName() + ":"
				+ getDescription();
	}

	/**
	 * Writes the name under "DEVICE NAME", then lets the device option and scan setting write on
	 * the same editor before committing. Subclasses call this first and then add their own keys.
	 */
	@Override
	public void save(final SharedPreferences.Editor editor) {
		editor.putString("DEVICE NAME", getName());
		this.deviceOption.save(editor);
		this.scanSetting.save(editor);
		editor.commit();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof Printer)) {
			return false;
		}

		final Printer printer = (Printer) o;
		return Objects.equals(this.name, printer.name)
				&& Objects.equals(getDescription(), printer.getDescription());
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.name, getDescription());
	}
}
