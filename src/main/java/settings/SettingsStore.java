/*
 * Defines a contract for the app's print, discovery, license and network settings, implemented by
 * CommonSettingsStore over SharedPreferences; getPreferences exposes the backing store itself.
 */
package settings;

import android.content.SharedPreferences;

import snmp.AuthConfig;

public interface SettingsStore {
    SharedPreferences getPreferences();
    void setPaperSize(int paperSize);
    int getPaperSize();
    String getTonerSaveValue();

    /**
     * CommonSettingsStore resets only a listed set of keys, then stores the default protocol
     * again.
     */
    void clear();

    void setDuplex(String mode);

    String getDuplex();

    void setCopy(String count);

    String getCopy();

    void setColor(String color);

    String getColor();

    void setFontSize(String size);

    String getFontSize();

    void setMargin(String margin);

    void setDataTypePdfSelectPaperType(String mode);

    String getMargin();

    void setProtocol(String mode);

    String getProtocol();

    void setSearchType(String searchType);

    String getSearchType();

    void setInputSource(String mode);

    String getInputSource();

    void setPaperThickness(String paperThickness);

    String getPaperThickness();

    void setTonerSave(String mode);

    void setPrintTimeout(String timeout);

    String getPrintTimeout();

    int getLayout();

    void setLayout(int pageCount);

    /**
     * In CommonSettingsStore, this stores "IPPS" on an empty store and "RAW" when other keys exist
     * without a protocol, and does nothing if one is set.
     */
    void migrateProtocol();

    String getJob();

    void setJob(String job);

    void setOfficeFileConversionDialog(boolean visible);

    boolean isOfficeFileConversionDialog();

    String getDataTypePdfSelectPaperType();

    int getSnmpSearchTimeout();

    void setSnmpSearchTimeout(int seconds);

    void setSnmpCommunityName(String commName);

    String getSnmpCommunityName();

    void setRegisterIfNotReachable(boolean ignore);

    boolean isRegisterIfNotReachable();

    void setShouldVerifyCerts(boolean verify);

    boolean isShouldVerifyCerts();

    /**
     * CommonSettingsStore returns fixed values for this and getTimeoutMillis, 10 and 500, instead
     * of stored ones.
     */
    int getRetryCount();

    boolean isAgreedToLicense();

    void setAgreedToLicense(boolean agree);

    AuthConfig getSubnetSetting();

    void setSubnetSetting(AuthConfig config);

    int getTimeoutMillis();
}
