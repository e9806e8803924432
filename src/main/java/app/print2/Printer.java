/*
 * Adds a fixed IP address to Printer2 and uses it as the host and as a stored preference.
 */
package app.print2;

import android.content.SharedPreferences;

import app.scan.ScanSettings;

/**
 * A network printer reached at an IP address; its host is that address.
 */
public class Printer extends Printer2 {
    private final String ipAddress;

    /**
     * A fresh default ScanSettings is used when none is given.
     */
    public Printer(String name, PrinterCapabilities settings, String ipAddress) {
        this(name, settings, new ScanSettings(), ipAddress);
    }

    public Printer(String name, PrinterCapabilities settings, ScanSettings config, String ipAddress) {
        super(name, settings, config);
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    @Override // app.print2.Printer2
    public String getHost() {
        return getIpAddress();
    }

    @Override // app.print2.Printer2
    public void saveToPreferences(SharedPreferences.Editor editor) {
        super.saveToPreferences(editor);
        // The address is added after the parent's keys and committed. Editor.commit writes
        // synchronously, so the value is stored when this returns.
        editor.putString("IP ADDRESS", getIpAddress());
        editor.commit();
    }
}
