/*
 * A printer identified by Wi-Fi credentials instead of an IP address. Its host is the network
 * SSID, so Printer2's getId, equals and hashCode all key on the name plus the SSID. Saving writes
 * the base fields, then the credentials, then commits the editor.
 */
package app.print2;

import android.content.SharedPreferences;

import app.network.WifiCredentials;
import app.scan.ScanSettings;

public class AuthPrinter extends Printer2 {
    private final WifiCredentials credentials;

    public AuthPrinter(String name, PrinterCapabilities printerCapabilities, WifiCredentials wifiCredentials) {
        super(name, printerCapabilities, new ScanSettings());
        this.credentials = wifiCredentials;
    }

    @Override // app.print2.Printer2
    public String getHost() {
        return this.credentials.getSsid();
    }

    @Override // app.print2.Printer2
    public void saveToPreferences(SharedPreferences.Editor editor) {
        super.saveToPreferences(editor);
        this.credentials.saveTo(editor);
        editor.commit();
    }

    public WifiCredentials getCredentials() {
        return this.credentials;
    }
}
