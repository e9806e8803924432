/*
 * Keeps a snapshot of scan options: an address, an identifier, three int settings each paired with
 * an array of text options, and a push-scan flag. The settings come from fixed defaults, from
 * Android SharedPreferences, or from explicit values. save writes them back under the same keys
 * the preferences constructor reads, so saving and then reloading restores them. All fields are
 * final; the arrays are kept by reference, not copied.
 */
package app.scan;

import android.content.SharedPreferences;

import java.io.Serializable;

public class ScanSettings implements Serializable {

    private final String httpUri;
    private final String identifier;

    /**
     * The arrays are shared as-is with getFormats, getPlatenColors and getPlatenResolutions, so a
     * change made through a getter shows up in this object and in the next save.
     */
    private final int format;
    private final String[] formats;

    private final int platenColor;
    private final String[] platenColors;

    private final int platenResolution;
    private final String[] platenResolutions;

    private final boolean pushScanEnabled;

    /**
     * These defaults equal the fallbacks the preferences constructor uses for missing keys; each
     * int default equals its array's length, 2, 3 and 5.
     */
    public ScanSettings(){
        this("", "", 2, new String[]{"jfif", "tiff-single-uncompressed"}, 3,
                new String[]{"BlackAndWhite1", "Grayscale8", "RGB24"}, 5,
                new String[]{"75", "100", "150", "200", "300"}, false);
    }

    /**
     * Missing keys fall back to the no-arg defaults, so empty preferences give the same settings
     * as new ScanSettings(). Keys such as "PLATEN COLOR1" contain spaces and must match save
     * exactly.
     */
    public ScanSettings(SharedPreferences pref){
        this.httpUri = pref.getString("HTTPURI", "");
        this.identifier = pref.getString("IDENTIFIER", "");

        this.format = pref.getInt("FORMAT", 2);
        this.formats = new String[]{pref.getString("FORMAT1", "jfif"), pref.getString("FORMAT2", "tiff-single-uncompressed")};

        this.platenColor = pref.getInt("PLATEN COLOR", 3);
        this.platenColors = new String[]{pref.getString("PLATEN COLOR1", "BlackAndWhite1"),
                pref.getString("PLATEN COLOR2", "Grayscale8"), pref.getString("PLATEN COLOR3", "RGB24")};

        this.platenResolution = pref.getInt("PLATEN RESOLUTION", 5);
        this.platenResolutions = new String[]{pref.getString("PLATEN RESOLUTION1", "75"),
                pref.getString("PLATEN RESOLUTION2", "100"), pref.getString("PLATEN RESOLUTION3", "150"),
                pref.getString("PLATEN RESOLUTION4", "200"), pref.getString("PLATEN RESOLUTION5", "300")};

        this.pushScanEnabled = pref.getBoolean("isEnabledPushScan", false);
    }

    /**
     * No length checks are made here; save reads fixed indices, so formats needs at least 2
     * entries, platenColors 3 and platenResolutions 5.
     */
    public ScanSettings(String httpUri, String identifier, int format, String[] formats, int platenColor, String[] platenColors,
                        int platenResolution, String[] platenResolutions, boolean pushScanEnabled) {
        this.httpUri = httpUri;
        this.identifier = identifier;
        this.format = format;
        this.formats = formats;
        this.platenColor = platenColor;
        this.platenColors = platenColors;
        this.platenResolution = platenResolution;
        this.platenResolutions = platenResolutions;
        this.pushScanEnabled = pushScanEnabled;
    }

    public int getPlatenColor() {
        return platenColor;
    }

    public String[] getPlatenColors() {
        return platenColors;
    }

    public int getFormat() {
        return format;
    }

    public String[] getFormats() {
        return formats;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getPlatenResolution() {
        return platenResolution;
    }

    public String[] getPlatenResolutions() {
        return platenResolutions;
    }

    public String getHttpUri() {
        return httpUri;
    }

    public boolean isPushScanEnabled(){
        return pushScanEnabled;
    }

    /**
     * Only the first 2, 3 and 5 entries of the arrays are stored, matching what the preferences
     * constructor reads back; any further entries are not kept.
     */
    public void save(SharedPreferences.Editor edit){
        edit.putString("HTTPURI", httpUri);

        edit.putString("IDENTIFIER", identifier);

        edit.putInt("FORMAT", getFormat());
        edit.putString("FORMAT1", getFormats()[0]);
        edit.putString("FORMAT2", getFormats()[1]);

        edit.putInt("PLATEN COLOR", getPlatenColor());
        edit.putString("PLATEN COLOR1", getPlatenColors()[0]);
        edit.putString("PLATEN COLOR2", getPlatenColors()[1]);
        edit.putString("PLATEN COLOR3", getPlatenColors()[2]);

        edit.putInt("PLATEN RESOLUTION", getPlatenResolution());
        edit.putString("PLATEN RESOLUTION1", getPlatenResolutions()[0]);
        edit.putString("PLATEN RESOLUTION2", getPlatenResolutions()[1]);
        edit.putString("PLATEN RESOLUTION3", getPlatenResolutions()[2]);
        edit.putString("PLATEN RESOLUTION4", getPlatenResolutions()[3]);
        edit.putString("PLATEN RESOLUTION5", getPlatenResolutions()[4]);
        edit.putBoolean("isEnabledPushScan", isPushScanEnabled());
        // commit writes synchronously and applies every pending change on this editor, including
        // any the caller added before passing it in.
        edit.commit();
    }
}
