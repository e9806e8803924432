/*
 * Declares the settings store for print options, search method, SNMP parameters and a few UI
 * flags, and pairs most getters with a store method for the same value. The implementation in this
 * package backs it with SharedPreferences: getSharedPreferences exposes that store, and clear
 * resets the print and search subset.
 */
package com.velnofen.mobileprint.model.repository;

import android.content.SharedPreferences;

import com.velnofen.mobileprint.model.network.snmp.SnmpSubnetSetting;

public interface CommonSettingRepositoryInterface {

    boolean agreeEndUserLicenseAgreement();

    int getPaperSize();

    String getCopies();

    String getDuplex();

    /**
     * In the shown implementation, returns the position of the stored duplex value among
     * no_duplex, longedge and shortedge, or -1 for any other value.
     */
    int getDuplexIndex();

    String getColor();

    int getColorIndex();

    String getFontSize();

    String getTextMargin();

    boolean getNeverAskChangeNetworkConfig();

    boolean shouldRegisterIfNotReachable();

    void storePrintProtocol(String printProtocol);

    void storeSearchProtocol(String searchProtocol);

    String getPrintProtocol();

    String getSearchProtocol();

    void storeSnmpSubnetSetting(SnmpSubnetSetting subnetSetting);

    SnmpSubnetSetting getSnmpSubnetSetting();

    void storeContentViewTop(int contentViewTop);

    void storeDataType(String dataType);

    void storeLayoutArrayIndex(int selectedIndex);

    void storeJobName(String jobName);

    String getJobName();

    /**
     * Takes an index into a list of search timeouts, not a duration.
     */
    void storeSearchTimeoutIndex(int selectedIndex);

    int getSearchTimeoutIndex();

    String getMACAddress();

    void storeMACAddress(String MACAddress);

    void storeColor(String color);

    void storeAgreeaEndUserLicenseAgreement(boolean b);

    void storePaperSize(int selectedIndex);

    void storeDuplex(String str);

    void storeFontSize(String fontSize);

    void storeTextMargin(String textMargin);

    void storeCopies(String copies);

    boolean getOfficeFileConversionDialogIsNotShow();

    void storeOfficeFileConversionDialogIsNotShow(boolean isNotShow);

    void storeInputSource(String inputSource);

    void storePaperThickness(String paperThickness);

    String getPaperThickness();

    void storeResolution(String resolution);

    String getTonerSave();

    void storeTonerSave(String selectedItem);

    void storePrintTimeout(String selectedItem);

    /**
     * Returns milliseconds derived from the stored timeout string. storePrintTimeout takes that
     * display string itself.
     */
    int getPrintTimeout();

    String getInputSource();

    String getPdfSelectionType();

    void storePdfSelectionType(String selectedItem);

    int getContentViewTop();

    String getDataType();

    int getLayoutArrayIndex();

    void storeNeverAskChangeNetworkConfig(boolean b);

    void storeDefaultSnmpRetries(int retries);

    void clear();

    void storeDefaultSnmpTimeoutMs(int timeout);

    SharedPreferences getSharedPreferences();

    int getDefaultSnmpRetries();

    int getDefaultSnmpTimeoutMs();

    String getSnmpCommunityName();

    void clearSnmpCommunityName();

    void storeSnmpCommunityName(String selectedItem);

    void storeShouldRegisterIfNotReachable(boolean isChecked);
}
