/*
 * Holds one scanner's settings: its URL and identifier, a selected index plus a list of allowed
 * values for format, color and resolution, and a push-scan flag. The SharedPreferences constructor
 * reads each key and falls back to the same defaults as the no-arg constructor. The save method
 * writes every field back under those same keys and commits. Saving and then building from the
 * same preferences therefore returns the same values. The explicit constructor stores its
 * arguments as given.
 */
package com.velnofen.mobileprint.model.setting.scan;

import android.content.SharedPreferences;

import com.velnofen.mobileprint.model.setting.Storable;

import java.io.Serializable;

/**
 * All fields are final, but the getters return the arrays themselves, so changes made to a
 * returned array alter this object.
 */
public class ScanSetting implements Storable, Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized forms readable as long as the field layout
     * stays compatible.
     */
    public static final long serialVersionUID = 1L;

    /* Keys for SharedPreferences */
    
    public  static final String KEY_URL = "HTTPURI";
    
    public static final String KEY_IDENTIFIER = "IDENTIFIER";
    
    public static final String KEY_FORMAT = "FORMAT";
    
    public static final String KEY_FORMAT_1 = "FORMAT1";
    
    public static final String KEY_FORMAT_2 = "FORMAT2";
    
    public static final String KEY_COLOR = "PLATEN COLOR";
    
    public static final String KEY_COLOR_1 = "PLATEN COLOR1";
    
    public static final String KEY_COLOR_2 = "PLATEN COLOR2";
    
    public static final String KEY_COLOR_3 = "PLATEN COLOR3";
    
    public static final String KEY_RESOLUTION = "PLATEN RESOLUTION";
    
    public static final String KEY_RESOLUTION_1 = "PLATEN RESOLUTION1";
    
    public static final String KEY_RESOLUTION_2 = "PLATEN RESOLUTION2";
    
    public static final String KEY_RESOLUTION_3 = "PLATEN RESOLUTION3";
    
    public static final String KEY_RESOLUTION_4 = "PLATEN RESOLUTION4";
    
    public static final String KEY_RESOLUTION_5 = "PLATEN RESOLUTION5";

    /**
     * This key differs from the "PushScan" key used by ScanSettingRepository, so the two flags are
     * stored separately.
     */
    public static final String KEY_PUSHSCAN = "isEnabledPushScan";


    private final String url;
    private final String identifier;
    private final int format;
    private final String[] formatValues;
    private final int color;
    private final String[] colorValues;
    private final int resolution;
    private final String[] resolutionValues;
    private final boolean isPushscanEnabled;

    /**
     * Missing keys fall back one by one. For example, an empty file yields format 2 with values
     * "jfif" and "tiff-single-uncompressed", color 3, resolution 5, and push scan off.
     */
    public ScanSetting(SharedPreferences sharedPreferences) {
        this.url = sharedPreferences.getString(KEY_URL, "");
        this.identifier = sharedPreferences.getString(KEY_IDENTIFIER, "");
        // default index for format is 2
        this.format = sharedPreferences.getInt(KEY_FORMAT, 2);
        // The array sizes are fixed at 2, 3 and 5, which matches the indexes save writes; a
        // partially stored file still yields full arrays.
        this.formatValues = new String[2];
        formatValues[0] = sharedPreferences.getString(KEY_FORMAT_1, "jfif");
        formatValues[1] = sharedPreferences.getString(KEY_FORMAT_2, "tiff-single-uncompressed");
        // default index for color is 3
        this.color = sharedPreferences.getInt(KEY_COLOR, 3);
        this.colorValues = new String[3];
        colorValues[0] = sharedPreferences.getString(KEY_COLOR_1, "BlackAndWhite1");
        colorValues[1] = sharedPreferences.getString(KEY_COLOR_2, "Grayscale8");
        colorValues[2] = sharedPreferences.getString(KEY_COLOR_3, "RGB24");
        // default index for resolution is 5
        this.resolution = sharedPreferences.getInt(KEY_RESOLUTION, 5);
        this.resolutionValues = new String[5];
        resolutionValues[0] = sharedPreferences.getString(KEY_RESOLUTION_1, "75");
        resolutionValues[1] = sharedPreferences.getString(KEY_RESOLUTION_2, "100");
        resolutionValues[2] = sharedPreferences.getString(KEY_RESOLUTION_3, "150");
        resolutionValues[3] = sharedPreferences.getString(KEY_RESOLUTION_4, "200");
        resolutionValues[4] = sharedPreferences.getString(KEY_RESOLUTION_5, "300");
        this.isPushscanEnabled = sharedPreferences.getBoolean(KEY_PUSHSCAN, false);

    }

    /**
     * Builds the same values the SharedPreferences constructor produces when no keys are stored.
     */
    public ScanSetting() {
        // Set by default, this values will be used when there are no stored.
        this("", "", 2, new String[]{"jfif", "tiff-single-uncompressed"}, 3,
                new String[]{"BlackAndWhite1", "Grayscale8", "RGB24"}, 5,
                new String[]{"75", "100", "150", "200", "300"},
                false);

    }

    /**
     * Arrays are kept as passed. save later reads indexes 0 to 1, 0 to 2 and 0 to 4, so shorter
     * arrays make save throw ArrayIndexOutOfBoundsException.
     */
    public ScanSetting(String url, String identifier, int format, String[] formatValues,
                       int color, String[] colorValues, int resolution, String[] resolutionValues,
                       boolean isPushscanEnabled) {
        this.url = url;
        this.identifier = identifier;
        this.format = format;
        this.formatValues = formatValues;
        this.color = color;
        this.colorValues = colorValues;
        this.resolution = resolution;
        this.resolutionValues = resolutionValues;
        this.isPushscanEnabled = isPushscanEnabled;
    }

    public String getUrl() {
        return url;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getFormat() {
        return format;
    }

    public String[] getFormatValues() {
        return formatValues;
    }

    public int getColor() {
        return color;
    }

    public String[] getColorValues() {
        return colorValues;
    }

    public int getResolution() {
        return resolution;
    }

    public String[] getResolutionValues() {
        return resolutionValues;
    }

    public boolean isPushscanEnabled() {
        return isPushscanEnabled;
    }

    @Override
    public void save(SharedPreferences.Editor editor) {
        // Writes the same keys that the SharedPreferences constructor reads, so the two stay
        // symmetric.
        editor.putString(KEY_URL, url);
        editor.putString(KEY_IDENTIFIER, identifier);
        editor.putInt(KEY_FORMAT, getFormat());
        editor.putString(KEY_FORMAT_1, getFormatValues()[0]);
        editor.putString(KEY_FORMAT_2, getFormatValues()[1]);
        editor.putInt(KEY_COLOR, getColor());
        editor.putString(KEY_COLOR_1, getColorValues()[0]);
        editor.putString(KEY_COLOR_2, getColorValues()[1]);
        editor.putString(KEY_COLOR_3, getColorValues()[2]);
        editor.putInt(KEY_RESOLUTION, getResolution());
        editor.putString(KEY_RESOLUTION_1, getResolutionValues()[0]);
        editor.putString(KEY_RESOLUTION_2, getResolutionValues()[1]);
        editor.putString(KEY_RESOLUTION_3, getResolutionValues()[2]);
        editor.putString(KEY_RESOLUTION_4, getResolutionValues()[3]);
        editor.putString(KEY_RESOLUTION_5, getResolutionValues()[4]);
        editor.putBoolean(KEY_PUSHSCAN, isPushscanEnabled());
        // The editor is committed here, so callers need not commit it, and any other changes
        // already made on that editor are written too.
        editor.commit();
    }
}
