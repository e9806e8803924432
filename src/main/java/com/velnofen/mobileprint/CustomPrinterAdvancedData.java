/*
 * Immutable pair of a setting label and its value text; the no-argument constructor leaves both
 * null.
 */
package com.velnofen.mobileprint;

class CustomPrinterAdvancedData {

    private String mSettingList;
    private String mSettingData;

    CustomPrinterAdvancedData() {
    }

    CustomPrinterAdvancedData(String settingList, String settingData) {
        mSettingList = settingList;
        mSettingData = settingData;
    }

    public String getSettingList() {
        return mSettingList;
    }

    public String getSettingData() {
        return mSettingData;
    }
}
