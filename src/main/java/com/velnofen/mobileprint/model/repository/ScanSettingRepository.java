/*
 * Keeps the scan screen's settings in a private SharedPreferences file named "pref_scan", with one
 * key per value. The values are the color, resolution, input source, paper size, brightness,
 * contrast, area mode, file format, push-scan flag, device name, crop region, bitmap size and
 * range result. Each getter reads its key and falls back to a fixed default, or to a
 * locale-dependent one for paper size, until a value has been stored. Each store method writes
 * that single key at once, so callers need no save step and no call order. The whole file can be
 * wiped, or handed to callers so they work on the same stored data.
 */
package com.velnofen.mobileprint.model.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Locale;

/**
 * One SharedPreferences instance, opened in the constructor, backs every getter and store method.
 */
public class ScanSettingRepository implements ScanSettingRepositoryInterface {
    /**
     * The key strings below are what sits on disk, so renaming one leaves values saved under the
     * old string unreadable through these methods.
     */
    private static final String PREF_KEY_SCAN = "pref_scan";
    private static final String SetKeyColor = "Color";
    private static final String SetKeyResolution = "Resolution";
    private static final String SetKeyInput = "InputSource";
    /**
     * Holds the paper size index despite the constant's name; the stored key is "PaperSize".
     */
    private static final String SetKeyReduce = "PaperSize";
    private static final String SetKeyBrightness = "Brightness";
    private static final String SetKeyContrast = "Contrast";
    private static final String SetKeyRangeMode = "RangeMode";
    private static final String SetKeyFileFormate = "file_format";
    private static final String SetKeyPushScan = "PushScan";
    private static final String SetModelName = "ModelName";
    private static final String SetRegionX = "RegionXOffset";
    private static final String SetRegionY = "RegionYOffset";
    private static final String SetRegionWidth = "RegionWidth";
    private static final String SetRegionHeight = "RegionHeight";
    private static final String SetKeyBmSizeW = "bmsize_w";
    private static final String SetKeyBmSizeH = "bmsize_h";
    private static final String SetRangeResult = "RangeResult";
    private final SharedPreferences sharedPreferences;

    /**
     * Opening the file by name in MODE_PRIVATE means every instance built from any Context of the
     * app shares the same stored values.
     */
    public ScanSettingRepository(Context context) {
        this.sharedPreferences = context.getSharedPreferences(PREF_KEY_SCAN, Context.MODE_PRIVATE);
    }

    @Override
    public boolean isPushScan() {
        return sharedPreferences.getBoolean(SetKeyPushScan, false);
    }

    @Override
    public void storePushScan(boolean value) {
        // Unlike the other store methods, this uses apply, which updates the in-memory values at
        // once and writes to disk in the background.
        sharedPreferences.edit().putBoolean(SetKeyPushScan, value).apply();
    }

    @Override
    public int getColorIndex() {
        return sharedPreferences.getInt(SetKeyColor, 0);
    }

    @Override
    public void storeColorIndex(int value) {
        // Here and in the remaining store methods, commit writes to disk on the calling thread,
        // and its boolean result is ignored.
        sharedPreferences.edit().putInt(SetKeyColor, value).commit();
    }

    @Override
    public String getResolution() {
        // The default is the literal string "200dpi", not a number, so callers parse or match this
        // text form.
        return sharedPreferences.getString(SetKeyResolution, "200dpi");
    }

    @Override
    public void storeResolution(String value) {
        sharedPreferences.edit().putString(SetKeyResolution, value).commit();
    }

    @Override
    public int getInputSourceIndex() {
        return sharedPreferences.getInt(SetKeyInput, 0);
    }

    @Override
    public void storeInputSourceIndex(int value) {
        sharedPreferences.edit().putInt(SetKeyInput, value).commit();
    }

    @Override
    public boolean isFlatBed() {
        // Only input source index 0 counts as flatbed; any other stored index, including negative
        // ones, gives false.
        return getInputSourceIndex() == 0;
    }

    @Override
    public int getPaperSizeIndex() {
        int defaultValue;

        // Locale.equals compares language and country, so only ja_JP picks default 2; for example,
        // plain "ja" with no country gets 0.
        if (Locale.getDefault().equals(Locale.JAPAN)) {
            defaultValue = 2;
        } else {
            defaultValue = 0;
        }
        // Once any paper size has been stored, the saved index wins and the locale no longer
        // matters.
        return sharedPreferences.getInt(SetKeyReduce, defaultValue);
    }

    @Override
    public void storePaperSizeIndex(int value) {
        sharedPreferences.edit().putInt(SetKeyReduce, value).commit();
    }

    @Override
    public int getBrightness() {
        return sharedPreferences.getInt(SetKeyBrightness, 0);
    }

    @Override
    public void storeBrightness(int value) {
        sharedPreferences.edit().putInt(SetKeyBrightness, value).commit();
    }

    @Override
    public int getContrast() {
        return sharedPreferences.getInt(SetKeyContrast, 0);
    }

    @Override
    public void storeContrast(int value) {
        sharedPreferences.edit().putInt(SetKeyContrast, value).commit();
    }

    @Override
    public int getScanAreaIndex() {
        return sharedPreferences.getInt(SetKeyRangeMode, 0);
    }

    @Override
    public void storeScanAreaIndex(int value) {
        sharedPreferences.edit().putInt(SetKeyRangeMode, value).commit();
    }

    @Override
    public String getFileFormat() {
        return sharedPreferences.getString(SetKeyFileFormate, "JPEG");
    }

    @Override
    public void storeFileFormat(String value) {
        sharedPreferences.edit().putString(SetKeyFileFormate, value).commit();
    }

    @Override
    public String getDeviceName() {
        // Until a name is stored, this returns the phone's own Build.MODEL string.
        return sharedPreferences.getString(SetModelName, Build.MODEL);
    }

    @Override
    public void storeDeviceName(String deviceName) {
        sharedPreferences.edit().putString(SetModelName, deviceName).commit();
    }

    @Override
    public float getRegionXOffset() {
        // All four region values default to 0f, so before any store the region reads as zero size
        // at the origin.
        return sharedPreferences.getFloat(SetRegionX, 0f);
    }

    @Override
    public void storeRegionXOffset(float x) {
        sharedPreferences.edit().putFloat(SetRegionX, x).commit();
    }

    @Override
    public float getRegionYOffset() {
        return sharedPreferences.getFloat(SetRegionY, 0f);
    }

    @Override
    public void storeRegionYOffset(float y) {
        sharedPreferences.edit().putFloat(SetRegionY, y).commit();
    }

    @Override
    public float getRegionWidth() {
        return sharedPreferences.getFloat(SetRegionWidth, 0f);
    }

    @Override
    public void storeRegionWidth(float width) {
        sharedPreferences.edit().putFloat(SetRegionWidth, width).commit();
    }

    @Override
    public float getRegionHeight() {
        return sharedPreferences.getFloat(SetRegionHeight, 0f);
    }

    @Override
    public void storeRegionHeight(float height) {
        sharedPreferences.edit().putFloat(SetRegionHeight, height).commit();
    }

    @Override
    public int getBitmapWidth() {
        // Both bitmap dimensions default to 0 when nothing has been stored.
        return sharedPreferences.getInt(SetKeyBmSizeW, 0);
    }

    @Override
    public void storeBitmapWidth(int bitmapWidth) {
        sharedPreferences.edit().putInt(SetKeyBmSizeW, bitmapWidth).commit();
    }

    @Override
    public int getBitmapHeight() {
        return sharedPreferences.getInt(SetKeyBmSizeH, 0);
    }

    @Override
    public void storeBitmapHeight(int bitmapHeight) {
        sharedPreferences.edit().putInt(SetKeyBmSizeH, bitmapHeight).commit();
    }

    @Override
    public String getRangeResult() {
        // Defaults to the string "OK" when no result has been stored.
        return sharedPreferences.getString(SetRangeResult, "OK");
    }

    @Override
    public void storeRangeResult(String rangeResult) {
        sharedPreferences.edit().putString(SetRangeResult, rangeResult).commit();
    }

    @Override
    public void clear() {
        // Removes every key in "pref_scan", including the push-scan flag, so every getter returns
        // its default again afterwards.
        sharedPreferences.edit().clear().commit();
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        // Returns the same instance the getters read, so edits made through it show up in this
        // class's getters.
        return sharedPreferences;
    }
}
