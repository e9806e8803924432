/*
 * Base for saved printers. It holds a display name, capabilities and scan settings, while
 * subclasses supply the host. Identity is the name plus the host, used by getId, equals and
 * hashCode, so two instances with the same pair compare equal even when their capabilities differ.
 * saveToPreferences writes the name and both settings objects, then commits.
 */
package app.print2;

import android.content.SharedPreferences;

import app.scan.ScanSettings;

import java.io.Serializable;
import java.util.Objects;

public abstract class Printer2 implements Serializable {
    private final ScanSettings config;
    private final String name;
    private final PrinterCapabilities settings;

    public Printer2(String name) {
        this(name, new PrinterCapabilities(), new ScanSettings());
    }

    public Printer2(String name, PrinterCapabilities settings, ScanSettings config) {
        this.name = name;
        this.settings = settings;
        this.config = config;
    }

    public abstract String getHost();

    public PrinterCapabilities getSettings() {
        return this.settings;
    }

    public String getName() {
        return this.name;
    }

    public String getId() {
        return getName() + ":" + getHost();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof admits any subclass, so an AuthPrinter and a Printer are equal when their
        // name and host match.
        if (!(obj instanceof Printer2)) {
            return false;
        }
        Printer2 other = (Printer2) obj;
        return Objects.equals(this.name, other.name) && Objects.equals(getHost(), other.getHost());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, getHost());
    }

    public ScanSettings getConfig() {
        return this.config;
    }

    public void saveToPreferences(SharedPreferences.Editor editor) {
        editor.putString("DEVICE NAME", getName());
        this.settings.save(editor);
        this.config.save(editor);
        // commit writes synchronously. Subclasses that add keys after this call must commit again.
        editor.commit();
    }
}
