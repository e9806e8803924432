/*
 * Holds whether a printer can print in color and duplex and which page description language it
 * takes, loaded from and saved to SharedPreferences under the same three keys. The preferences
 * constructor and save form a round trip: save writes the enum name, and the loader matches that
 * name back, falling back to PCL.
 */
package app.print2;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.Arrays;

public class PrinterCapabilities implements Serializable {

    private final boolean canColorPrint;
    private final boolean canDuplexPrint;
    private final FileType pdl;

    /**
     * Same defaults as reading preferences that hold none of the keys: color, duplex and PCL.
     */
    public PrinterCapabilities() {
        this(true, true, FileType.PCL);
    }

    public PrinterCapabilities(final SharedPreferences prefs) {
        canColorPrint = prefs.getBoolean("canColorPrint", true);
        canDuplexPrint = prefs.getBoolean("canDuplexPrint", true);
        FileType defaultPdl = FileType.PCL;
        String fileTypeName = prefs.getString("PRINTER_PDL", defaultPdl.name());
        // Searches the FileType constants for the stored name; a name that matches none yields PCL
        // instead of the exception FileType.valueOf would throw.
        pdl = Arrays.asList(FileType.values()).stream().filter(type -> matchesPdl(fileTypeName, type)).findFirst().orElse(defaultPdl);
    }

    public PrinterCapabilities(boolean canColorPrint, boolean canDuplexPrint, FileType pdl) {
        this.canColorPrint = canColorPrint;
        this.canDuplexPrint = canDuplexPrint;
        this.pdl = pdl;
    }

    private static boolean matchesPdl(String fileTypeName, FileType type) {
        return type.name().equals(fileTypeName);
    }

    public boolean getCanColorPrint() {
        return canColorPrint;
    }

    public boolean getCanDuplexPrint() {
        return canDuplexPrint;
    }

    public FileType getPdl() {
        return pdl;
    }

    public void save(SharedPreferences.Editor prefs) {
        prefs.putBoolean("canColorPrint", getCanColorPrint());
        prefs.putBoolean("canDuplexPrint", getCanDuplexPrint());
        prefs.putString("PRINTER_PDL", pdl.name());
        // commit writes synchronously on the calling thread, and its boolean success result is
        // ignored here.
        prefs.commit();
    }
}
