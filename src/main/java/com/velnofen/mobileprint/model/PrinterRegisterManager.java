/*
 * Checks, registers and selects a printer described by a device name, password, SSID and serial
 * id, keeping its data in SharedPreferences obtained from MyApplication. In the list preference
 * "prefPrinterKey" a printer appears as name + ":\n" + ssid. Its details live in a separate
 * preference file named name + ":" + ssid. checkRegistrationPrinter and isRegistered only read.
 * registerPrinter writes the list entry and the details and marks the printer selected.
 * selectDevice copies the details into the selected-printer preference.
 */
package com.velnofen.mobileprint.model;

import android.content.SharedPreferences;

public class PrinterRegisterManager {

    /**
     * Used whenever the given device name is null or empty.
     */
    private static final String DEFAULT_DEVICE_NAME = "Manual";
    private final String deviceName;
    private final String password;
    private final String ssid;
    private final String serialId;
    private final SharedPreferences printerListPreference;

    public PrinterRegisterManager(String deviceName, String password, String ssid, String serialId) {
        // For example, an empty name with SSID "PRN-01" yields the list string "Manual:\nPRN-01".
        if (null == deviceName || deviceName.isEmpty()) {
            deviceName = DEFAULT_DEVICE_NAME;
        }
        this.deviceName = deviceName;
        this.password = password;
        this.ssid = ssid;
        this.serialId = serialId;
        printerListPreference = MyApplication.getTargetPreferences("prefPrinterKey");
    }

    public static PrinterRegisterManager getDefaultManager(NdefProvider ndef) {
        return new PrinterRegisterManager(ndef.getDeviceName(), ndef.getPassword(), ndef.getSsid(), ndef.getSerialId());
    }

    /**
     * True while fewer printers are registered than the maximum, for example 4 of 5 gives true and
     * 5 of 5 gives false.
     */
    public static boolean canRegister() {
        return MyApplication.getRegisteredPrinterList().size() < MyApplication.getRegisteredPrinterMaxSize();
    }

    /**
     * A null password, SSID or serial id gives UNKNOWN_ERROR. Selection is checked before
     * registration, so a printer that is both selected and registered reports ALREADY_SELECTED.
     */
    public RegisterResultCode checkRegistrationPrinter() {
        RegisterResultCode resultCode;
        if (password == null || ssid == null || serialId == null) {
            resultCode = RegisterResultCode.UNKNOWN_ERROR;
        } else {
            // Built in the same "name:\nssid" form that registerPrinter stores and
            // isSelectedPrinter compares.
            final String registeredDeviceName = deviceName + ":\n" + ssid;

            if (isSelectedPrinter(registeredDeviceName)) {
                resultCode = RegisterResultCode.ALREADY_SELECTED;
            } else {
                if (isAlreadyRegisteredPrinter(registeredDeviceName)) {
                    resultCode = RegisterResultCode.ALREADY_REGISTERED;
                } else {
                    resultCode = RegisterResultCode.NEW_REGISTERED;
                }
            }
        }
        return resultCode;
    }

    public boolean isRegistered() {
        boolean isRegistered = false;
        if (null != password && null != ssid && null != serialId) {
            final String deviceName = this.deviceName + ":\n" + ssid;
            isRegistered = isAlreadyRegisteredPrinter(deviceName);
        }
        return isRegistered;
    }

    /**
     * Checks neither canRegister nor null fields; it writes whatever values this instance holds,
     * and apply commits asynchronously.
     */
    public void registerPrinter() {
        // save new printer list
        SharedPreferences.Editor editor = printerListPreference.edit();
        // The key comes from MyApplication and the value uses the ":\n" form read back by
        // isSelectedPrinter and isAlreadyRegisteredPrinter.
        editor.putString(MyApplication.createPrinterPreferencesName(), deviceName + ":\n" + ssid);
        editor.apply();

        //save each printer information
        final String savedPreferenceName = deviceName + ":" + ssid;
        SharedPreferences settings = MyApplication.getTargetPreferences(savedPreferenceName);
        editor = settings.edit();
        try {
            editor.putString("DEVICE NAME", deviceName);
            editor.putString("PRINTER_SSID", ssid);
            editor.putString("PRINTER_PASSWORD", password);
            editor.putString("PRINTER_KEY", serialId);
            editor.apply();
            // Marks the new printer as selected by SSID after its details have been queued for
            // writing.
            MyApplication.setSelectedPrinterPosition(ssid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same four keys as registerPrinter into any named preference file; exceptions are
     * printed and the write is skipped.
     */
    private void writeTargetPrinterInfo(String targetPreferenceName) {
        SharedPreferences settings = MyApplication.getTargetPreferences(targetPreferenceName);
        SharedPreferences.Editor editor = settings.edit();
        try {
            editor.putString("DEVICE NAME", deviceName);
            editor.putString("PRINTER_SSID", ssid);
            editor.putString("PRINTER_PASSWORD", password);
            editor.putString("PRINTER_KEY", serialId);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The selected position is updated before the selected preference name is read, and the
     * details are then copied there.
     */
    public void selectDevice() {
        MyApplication.setSelectedPrinterPosition(ssid);
        writeTargetPrinterInfo(MyApplication.getSelectedPrinterPreferenceName());
    }

    private boolean isSelectedPrinter(String registeredDeviceName) {
        // Position 2 reads the key "Printer2". With no stored position the key is "Printer-1",
        // whose missing value "" never equals a registered name, because that always contains
        // ":\n".
        int targetPrinterPosition = printerListPreference.getInt("SELECT_PRINTER_TEMP", -1);
        String targetPrinterName = printerListPreference.getString("Printer" + targetPrinterPosition, "");
        return registeredDeviceName.equals(targetPrinterName);
    }

    private boolean isAlreadyRegisteredPrinter(String registeredDeviceName) {
        boolean isRegisteredPrinter = false;
        try {
            // "Manual:\nPRN-01" gives the SSID "PRN-01", and a match is by SSID value alone. With
            // an empty SSID, split drops the trailing empty part, index 1 throws, and the result
            // is false.
            final String[] deviceNameList = registeredDeviceName.split(":\n");
            final String ssid = deviceNameList[1];
            isRegisteredPrinter = MyApplication.getRegisteredPrinterList().containsValue(ssid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isRegisteredPrinter;
    }

    public enum RegisterResultCode {
        NEW_REGISTERED,
        ALREADY_SELECTED,
        ALREADY_REGISTERED,
        UNKNOWN_ERROR,
    }
}
