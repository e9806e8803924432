/*
 * Persists print, search and SNMP preferences in the private "pref" SharedPreferences file, and
 * serves them through typed getters with defaults and matching store methods. Every single-value
 * store goes through putString, putInt or putBoolean, which commit synchronously. Several getters
 * take their default from resources: the default is the string-array entry at an index given by an
 * integer resource. clear removes a fixed list of print and search keys and leaves the other keys
 * in place.
 */
package com.velnofen.mobileprint.model.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.model.network.snmp.SnmpSubnetSetting;

import java.util.Arrays;
import java.util.HashMap;

public class CommonSettingRepository implements CommonSettingRepositoryInterface {

    /**
     * Key for the community name. clearSnmpCommunityName removes it on its own, and clear removes
     * it with the other keys.
     */
    private static final String KEY_SNMP_COMMUNITY_NAME = "snmp community name";
    private static final String KEY_REGISTER_IF_NOT_REACHABLE = "register_if_not_reachable";
    private final Resources resources;
    private final SharedPreferences sharedPreferences;

    public CommonSettingRepository(Context context) {
        resources = context.getResources();
        // getSharedPreferences returns this same instance, so callers can read these keys
        // directly.
        sharedPreferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    @Override
    public String getPrintProtocol() {
        return sharedPreferences.getString("Protocol", "RAW");
    }

    @Override
    public String getSearchProtocol() {
        return sharedPreferences.getString("SearchType", "SNMP");
    }

    @Override
    public SnmpSubnetSetting getSnmpSubnetSetting() {
        // The flag alone decides the result. An address and mask may still be stored from an
        // earlier enabled setting, because storeSnmpSubnetSetting leaves them untouched when it
        // disables.
        if (sharedPreferences.getBoolean("is_setting_subnet", false)) {
            String address =  sharedPreferences.getString("subnet_editIP", null);
            String subnetMask = sharedPreferences.getString("subnet_editSubnet", null);
            return new SnmpSubnetSetting(true, address, subnetMask);
        }
        return new SnmpSubnetSetting(false);
    }

    @Override
    public int getSearchTimeoutIndex() {
        // Stores an index, not a duration. The default index comes from an integer resource.
        int defaultValue = resources.getInteger(R.integer.init_snmp_serch_timeout);
        return sharedPreferences.getInt("snmp_serach_timeout", defaultValue);
    }

    @Override
    public int getContentViewTop() {
        return sharedPreferences.getInt("contentViewTop Size", 0);
    }

    @Override
    public int getPrintTimeout() {
        // Maps the first eight entries of the print timeout array to milliseconds in 15-second
        // steps, so the second entry gives 30000 and the eighth gives 120000.
        String[] timeoutsStrings = resources.getStringArray(R.array.saved_list_setting_print_timeout);
        HashMap<String, Integer> timeoutMap = new HashMap<>();
        timeoutMap.put(timeoutsStrings[0], 15000);
        timeoutMap.put(timeoutsStrings[1], 30000);
        timeoutMap.put(timeoutsStrings[2], 45000);
        timeoutMap.put(timeoutsStrings[3], 60000);
        timeoutMap.put(timeoutsStrings[4], 75000);
        timeoutMap.put(timeoutsStrings[5], 90000);
        timeoutMap.put(timeoutsStrings[6], 105000);
        timeoutMap.put(timeoutsStrings[7], 120000);

        // The default is the array entry at the init_timeout index. For example, index 3 selects
        // the fourth string, which maps to 60000.
        int timeoutIndex = resources.getInteger(R.integer.init_timeout);

        String defaultValue = timeoutsStrings[timeoutIndex];
        String timeoutString = sharedPreferences.getString("PrintTimeout", defaultValue);

        // The stored string must equal one of those eight entries, because the map lookup is
        // unboxed into the int return.
        return timeoutMap.get(timeoutString);
    }

    @Override
    public boolean agreeEndUserLicenseAgreement() {
        return sharedPreferences.getBoolean("agreedToLicense", false);
    }

    @Override
    public int getPaperSize() {
        return sharedPreferences.getInt("Paper Size", 4);
    }

    @Override
    public String getCopies() {
        return sharedPreferences.getString("copy", "1");
    }

    @Override
    public String getDuplex() {
        // Stores the raw token, such as "longedge", which getDuplexIndex then matches by position.
        return sharedPreferences.getString("duplex", "no_duplex");
    }

    @Override
    public int getDuplexIndex() {
        // The result is the position in this array: "no_duplex" gives 0, "longedge" gives 1 and
        // "shortedge" gives 2. Any other stored text gives -1 from indexOf.
        String[] duplexStrings = {"no_duplex", "longedge", "shortedge"};

        return Arrays.asList(duplexStrings).indexOf(getDuplex());
    }

    @Override
    public String getColor() {
        return sharedPreferences.getString("color", "set_color");
    }

    @Override
    public int getColorIndex() {
        // Uses the same scheme as duplex: "set_color" gives 0, "set_mono" gives 1 and anything
        // else gives -1.
        String[] colorStrings = {"set_color", "set_mono"};
        return Arrays.asList(colorStrings).indexOf(getColor());
    }

    @Override
    public int getLayoutArrayIndex() {
        int initValue = resources.getInteger(R.integer.init_layout_type);
        // The layout is stored as an index, and the default index comes from init_layout_type.
        return sharedPreferences.getInt("layout_array", initValue);
    }

    @Override
    public String getFontSize() {
        return sharedPreferences.getString("fontsize", "12");
    }

    @Override
    public String getTextMargin() {
        return sharedPreferences.getString("margin", "0.5");
    }

    @Override
    public boolean getNeverAskChangeNetworkConfig() {
        return sharedPreferences.getBoolean("NEVER_ASK_CHANGE_NETWORK_CONFIG", false);
    }

    @Override
    public boolean shouldRegisterIfNotReachable() {
        return sharedPreferences.getBoolean(KEY_REGISTER_IF_NOT_REACHABLE, false);
    }

    @Override
    public void storePrintProtocol(String protocol) {
        putString("Protocol", protocol);
    }

    @Override
    public void storeSearchProtocol(String searchType) {
        putString("SearchType", searchType);
    }

    @Override
    public void storeSnmpSubnetSetting(SnmpSubnetSetting snmpSubnetSetting) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // When disabled, only the flag is written. The last enabled address and mask stay on disk,
        // and getSnmpSubnetSetting ignores them until the flag is set again.
        editor.putBoolean("is_setting_subnet", snmpSubnetSetting.isEnable());
        if (snmpSubnetSetting.isEnable()) {
            editor.putString("subnet_editIP", snmpSubnetSetting.getAddress());
            editor.putString("subnet_editSubnet", snmpSubnetSetting.getSubnetMask());
        }

        // All three values go through one editor, so a single synchronous commit writes them
        // together.
        editor.commit();
    }

    @Override
    public void storeSearchTimeoutIndex(int selectedIndex) {
        putInt("snmp_serach_timeout", selectedIndex);
    }

    @Override
    public void storeShouldRegisterIfNotReachable(boolean b) {
        putBoolean(KEY_REGISTER_IF_NOT_REACHABLE, b);
    }

    @Override
    public void storeContentViewTop(int contentViewTop) {
        putInt("contentViewTop Size", contentViewTop);
    }

    @Override
    public void storeDataType(String dataType) {
        putString("DataType", dataType);
    }

    @Override
    public String getDataType() {
        // The default is the data type array entry at the init_data_type index. getInputSource,
        // getPaperThickness and getPdfSelectionType follow the same pattern with their own
        // resources.
        int defaultValue = resources.getInteger(R.integer.init_data_type);
        String[] dataTypes = resources.getStringArray(R.array.setting_print_data_type);
        return sharedPreferences.getString("DataType", dataTypes[defaultValue]);
    }

    @Override
    public void storeLayoutArrayIndex(int selectedIndex) {
        putInt("layout_array", selectedIndex);
    }

    @Override
    public String getJobName() {
        return sharedPreferences.getString("job", "");
    }

    @Override
    public void storeJobName(String jobName) {
        putString("job", jobName);
    }

    @Override
    public String getMACAddress() {
        return sharedPreferences.getString("MAC", "");
    }

    @Override
    public void storeMACAddress(String macAddress) {
        putString("MAC", macAddress);
    }

    @Override
    public void storeColor(String color) {
        putString("color", color);
    }

    @Override
    public void storeAgreeaEndUserLicenseAgreement(boolean value) {
        putBoolean("agreedToLicense", value);
    }

    @Override
    public void storePaperSize(int paperSize) {
       putInt("Paper Size", paperSize);
    }

    @Override
    public void storeDuplex(String duplex) {
        putString("duplex", duplex);
    }

    @Override
    public void storeFontSize(String fontSize) {
        putString("fontsize", fontSize);
    }

    @Override
    public void storeTextMargin(String textMargin) {
        putString("margin", textMargin);
    }

    @Override
    public void storeCopies(String numberOfCopies) {
        putString("copy", numberOfCopies);
    }

    @Override
    public boolean getOfficeFileConversionDialogIsNotShow() {
        return sharedPreferences.getBoolean("OfficeFileConversionDialog", false);
    }

    @Override
    public void storeOfficeFileConversionDialogIsNotShow(boolean isnotshow) {
        putBoolean("OfficeFileConversionDialog", isnotshow);
    }

    @Override
    public String getInputSource() {
        int defaultValue = resources.getInteger(R.integer.init_input_source);
        String[] inputSources = resources.getStringArray(R.array.saved_list_setting_input_source);
        return sharedPreferences.getString("InputSource", inputSources[defaultValue]);
    }

    @Override
    public void storeInputSource(String inputSource) {
        putString("InputSource", inputSource);
    }

    @Override
    public String getPaperThickness() {
        int defaultValue = resources.getInteger(R.integer.init_peper_thickness);
        String[] paperThicknesses = resources.getStringArray(R.array.saved_list_setting_peper_thickness);
        return sharedPreferences.getString("PaperThickness", paperThicknesses[defaultValue]);
    }

    @Override
    public void storePaperThickness(String thickness) {
        putString("PaperThickness", thickness);
    }

    @Override
    public void storeResolution(String resolution) {
        putString("Resolution", resolution);
    }

    @Override
    public String getTonerSave() {
        // This default comes straight from a string resource, not from an array index.
        String defaultValue =  resources.getString(R.string.preference_value_toner_save_default);
        return sharedPreferences.getString("TonerSave", defaultValue);
    }

    @Override
    public void storeTonerSave(String tonerSave) {
        putString("TonerSave", tonerSave);
    }

    @Override
    public void storePrintTimeout(String printTimeout) {
        putString("PrintTimeout", printTimeout);
    }

    @Override
    public String getPdfSelectionType() {
        String[] pdfSelectionTypeStrings = resources.getStringArray(R.array.saved_list_setting_print_data_type_pdf_paper_select_type);
        int pdfSelectionTypeIndex = resources.getInteger(R.integer.init_data_type_pdf_paper_select_type);

        return sharedPreferences.getString("DataTypePDFSelectPaperType", pdfSelectionTypeStrings[pdfSelectionTypeIndex]);
    }

    @Override
    public void storePdfSelectionType(String selectionType) {
        putString("DataTypePDFSelectPaperType", selectionType);
    }

    @Override
    public void storeNeverAskChangeNetworkConfig(boolean b) {
        putBoolean("NEVER_ASK_CHANGE_NETWORK_CONFIG", b);
    }

    @Override
    public void storeDefaultSnmpRetries(int defaultRetries) {
    }

    @Override
    public void storeDefaultSnmpTimeoutMs(int defaultTimeout) {
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    @Override
    public String getSnmpCommunityName() {
        // Falls back to "public" when no name is stored, including after clearSnmpCommunityName or
        // clear.
        return sharedPreferences.getString(KEY_SNMP_COMMUNITY_NAME, "public");
    }

    @Override
    public void clearSnmpCommunityName() {
        // Removes only the community name and commits synchronously.
        sharedPreferences.edit().remove(KEY_SNMP_COMMUNITY_NAME).commit();
    }

    @Override
    public int getDefaultSnmpRetries() {
        // Both SNMP defaults are constants, 10 retries and a timeout of 500, and neither is read
        // from preferences.
        return 10;
    }

    @Override
    public int getDefaultSnmpTimeoutMs() {
        return 500;
    }

    @Override
    public void storeSnmpCommunityName(String communityName) {
        putString(KEY_SNMP_COMMUNITY_NAME, communityName);
    }

    /**
     * Each helper opens its own editor and commits it, so every store call is a separate
     * synchronous write that finishes before the call returns. The boolean result of commit is
     * ignored.
     */
    private void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).commit();
    }

    private void putInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).commit();
    }

    private void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).commit();
    }

    @Override
    public void clear() {
        // Keys not in this list keep their values: the license flag, the subnet settings, the job
        // name, the MAC address and the content view top.
        String[] removeKey = {"Paper Size", "duplex",
                "copy", "color", "fontsize", "margin", "Protocol", "SearchType",
                "InputSource", "PaperThickness", "Resolution","TonerSave", "PrintTimeout",
                "layout_array", "DataType", "DataTypePDFSelectPaperType",
                "snmp_serach_timeout", "OfficeFileConversionDialog",
                "NEVER_ASK_CHANGE_NETWORK_CONFIG",
                KEY_REGISTER_IF_NOT_REACHABLE, KEY_SNMP_COMMUNITY_NAME
        };

        // All removals are batched on one editor, so a single commit applies them together.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        for (String key : removeKey) {
            editor.remove(key);
        }

        editor.commit();
    }
}
