/*
 * Declares the contract for storing scan settings as getter and store pairs for each value. There
 * are also a derived flatbed check, a reset, and direct access to the backing SharedPreferences.
 * Code that depends on this interface, rather than on the SharedPreferences-based class, can be
 * given another implementation.
 */
package com.velnofen.mobileprint.model.repository;

import android.content.SharedPreferences;

public interface ScanSettingRepositoryInterface {
    boolean isPushScan();

    void storePushScan(boolean value);

    int getColorIndex();

    void storeColorIndex(int value);

    String getResolution();

    void storeResolution(String value);

    int getInputSourceIndex();

    void storeInputSourceIndex(int value);

    /**
     * Derived from the input source index rather than stored under a key of its own.
     */
    boolean isFlatBed();

    int getPaperSizeIndex();

    void storePaperSizeIndex(int value);

    int getBrightness();

    void storeBrightness(int value);

    int getContrast();

    void storeContrast(int value);

    int getScanAreaIndex();

    void storeScanAreaIndex(int value);

    String getFileFormat();

    void storeFileFormat(String value);

    float getRegionXOffset();

    void storeRegionXOffset(float x);

    float getRegionYOffset();

    void storeRegionYOffset(float y);

    float getRegionWidth();

    void storeRegionWidth(float width);

    float getRegionHeight();

    void storeRegionHeight(float height);

    int getBitmapWidth();

    void storeBitmapWidth(int bitmapWidth);

    int getBitmapHeight();

    void storeBitmapHeight(int bitmapHeight);

    String getRangeResult();

    void storeRangeResult(String rangeResult);

    String getDeviceName();

    void storeDeviceName(String deviceName);

    void clear();

    /**
     * Exposes the backing store, so callers can read or write keys beyond those covered by the
     * methods here.
     */
    SharedPreferences getSharedPreferences();
}
