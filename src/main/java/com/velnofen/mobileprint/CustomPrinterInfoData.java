/*
 * Extends the label and value pair with a fixed list option that tells how the row is shown.
 */
package com.velnofen.mobileprint;

public class CustomPrinterInfoData extends CustomPrinterAdvancedData {

    // 項目表示オプションリスト
    public static final int LIST_ITEM_TOP = 1;
    public static final int LIST_CHILD = 2;
    public static final int LIST_CHILD_SEEKBAR = 3;

    /**
     * Meant to hold one of the three constants above; the constructor stores any int without
     * checking it.
     */
    private final int mListOption;

    public CustomPrinterInfoData(String settingList, String settingData, int listOption) {
        super(settingList, settingData);
        mListOption = listOption;
    }

    public int getListOption() {
        return mListOption;
    }
}
