/*
 * Persists print and discovery settings in the private SharedPreferences file "pref". Each setter
 * writes one key in its own synchronous commit, except setSubnetSetting, which batches its keys in
 * one editor. Getters return the stored value or a default, some taken from app resources. clear()
 * ends by writing Protocol back, and migrateProtocol writes it unless one is already stored.
 * getPreferences exposes the same instance, so callers can touch these keys directly.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.velnofen.mobileprint.R;

import snmp.AuthConfig;

public class CommonSettingsStore implements SettingsStore {

    private final SharedPreferences prefs;
    /**
     * Supplies defaults for seven getters; these are looked up on every call and never cached or
     * written back.
     */
    private final Resources resources;

    public CommonSettingsStore(Context context) {
        resources = context.getResources();
        prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    /**
     * commit() writes to disk synchronously on the calling thread; its boolean result is ignored,
     * and each call is a separate transaction.
     */
    private void saveBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    private void saveInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }


    private void saveString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    @Override
    public String getCopy() {
        // The copy count is kept as a string, "1" when never set.
        return prefs.getString("copy","1");
    }

    @Override
    public void setShouldVerifyCerts(boolean verify) {
        saveBoolean("should verify certs", verify);
    }

    @Override
    public void setLayout(int layoutType) {
        saveInt("layout_array", layoutType);
    }

    @Override
    public int getSnmpSearchTimeout() {
        // The resource default is not stored, so changing the resource shifts the value for users
        // who never saved one; the setter and clear use the same "snmp_serach_timeout" key
        // spelling.
        int defaultTimeout = resources.getInteger(R.integer.init_snmp_serch_timeout);
        return prefs.getInt("snmp_serach_timeout", defaultTimeout);
    }

    public void setNeverAskChangeNetworkConfig(boolean value) {
        saveBoolean("NEVER_ASK_CHANGE_NETWORK_CONFIG", value);
    }

    /**
     * Stores an initial protocol: the default one when no settings exist yet,
     * RAW when older settings lack a protocol entry.
     */
    @Override
    public void migrateProtocol() {
        String protocolValue;
        Log.d("CommonSettingRepository", "migrate");

        // AppSettings
        boolean isAppSettingsEmpty = prefs.getAll().size() == 0;
        // This counts every key in the file, so any earlier stored setting sends the flow to the
        // RAW branch.
        if (isAppSettingsEmpty) {
            Log.d("CommonSettingRepository", "store defalut protocol");
            // With no stored Protocol, this returns the default "IPPS".
            protocolValue = getProtocol();

        } else {
            boolean contailsProtocol = prefs.contains("Protocol");
            // If a protocol is already present it is left untouched, so repeated calls change
            // nothing.
            if (contailsProtocol)
                return;
            Log.d("CommonSettingRepository", "store raw protocol");
            protocolValue = "RAW";
        }

        setProtocol(protocolValue);
    }

    @Override
    public String getPrintTimeout() {
        // The resource integer is an index into entry_values_print_timeout. An index outside that
        // array throws ArrayIndexOutOfBoundsException even when a value is stored, because the
        // default is computed first.
        int defaultTimeoutValueIndex = resources.getInteger(R.integer.init_timeout);
        String defaultTimeout = resources.getStringArray(R.array.entry_values_print_timeout)[defaultTimeoutValueIndex];
        return prefs.getString("PrintTimeout", defaultTimeout);
    }

    @Override
    public String getColor() {
        return prefs.getString("color", "set_color");
    }

    @Override
    public boolean isOfficeFileConversionDialog() {
        return prefs.getBoolean("OfficeFileConversionDialog", false);
    }

    @Override
    public String getJob() {
        // An empty string means no job is stored.
        return prefs.getString("job", "");
    }


    @Override
    public void setDataTypePdfSelectPaperType(String mode) {
        saveString("DataTypePDFSelectPaperType", mode);
    }

    @Override
    public void setOfficeFileConversionDialog(boolean visible) {
        saveBoolean("OfficeFileConversionDialog", visible);
    }

    @Override
    public void setFontSize(String size) {
        saveString("fontsize", size);
    }

    @Override
    public void setMargin(String margin) {
        saveString("margin", margin);
    }

    @Override
    public void setSearchType(String searchType) {
        saveString("SearchType", searchType);
    }

    @Override
    public void setSubnetSetting(AuthConfig config) {
        SharedPreferences.Editor editor = prefs.edit();
        // The flag is always written, but user and password only when enabled, so disabling keeps
        // the earlier strings in the file; getSubnetSetting ignores them while the flag is false.
        editor.putBoolean("is_setting_subnet", config.isEnabled());
        if ( config.isEnabled() ) {
            editor.putString("subnet_editIP", config.getUser());
            editor.putString("subnet_editSubnet", config.getPassword());
        }
        // One commit covers the flag and both strings together.
        editor.commit();
    }

    @Override
    public void setTonerSave(String tonerSave) {
        saveString("TonerSave", tonerSave);
    }

    @Override
    public void setSnmpSearchTimeout(int seconds) {
        saveInt("snmp_serach_timeout", seconds);
    }

    @Override
    public void setColor(String color) {
        saveString("color", color);
    }

    @Override
    public String getProtocol() {
        // The "IPPS" default is what migrateProtocol and clear() store when no protocol is
        // present.
        return prefs.getString("Protocol", "IPPS");
    }
    @Override
    public String getSnmpCommunityName() {
        // The community name defaults to "public".
        return prefs.getString("snmp community name", "public");
    }

    @Override
    public void setRegisterIfNotReachable(boolean ignore) {
        saveBoolean("register_if_not_reachable", ignore);
    }

    @Override
    public boolean isAgreedToLicense() {
        // The same key name is used in setAgreedToLicense; both must change together.
        return prefs.getBoolean("agreedToLicense-2024-12-17", false);
    }

    @Override
    public int getPaperSize() {
        return prefs.getInt("Paper Size", 4);
    }

    @Override
    public String getPaperThickness() {

        // Same index-into-array pattern as getPrintTimeout: init_peper_thickness indexes
        // entry_values_thickness.
        int defaultPaperThicknessIndex = resources.getInteger(R.integer.init_peper_thickness);
        String[] valuesList = resources.getStringArray(R.array.entry_values_thickness);

        return prefs.getString("PaperThickness", valuesList[defaultPaperThicknessIndex]);
    }

    @Override
    public void clear() {
        // Keys not listed here, such as the license agreement, certificate check, job and subnet
        // entries, survive clear().
        String[] keys = new String[]{
                "Paper Size",
                "duplex",
                "copy",
                "color",
                "fontsize",
                "margin",
                "Protocol",
                "SearchType",
                "InputSource",
                "PaperThickness",
                "Resolution",
                "TonerSave",
                "PrintTimeout",
                "layout_array",
                "DataTypePDFSelectPaperType",
                "snmp_serach_timeout",
                "OfficeFileConversionDialog",
                "NEVER_ASK_CHANGE_NETWORK_CONFIG",
                "register_if_not_reachable",
                "snmp community name"
        };

        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        // All removals land in one synchronous commit before the protocol is read again.
        editor.commit();


        // After the removal getProtocol yields the default "IPPS", which is then stored
        // explicitly, so Protocol exists afterwards and a later migrateProtocol leaves it alone.
        String serchType = getProtocol();
        setProtocol(serchType);
    }

    @Override
    public void setPaperSize(int paperSize) {
        saveInt("Paper Size", paperSize);
    }

    @Override
    public String getTonerSaveValue() {

        // The default comes from a string resource when no value is stored.
        String defaultToneSave = resources.getString(R.string.preference_value_toner_save_default);

        return prefs.getString("TonerSave", defaultToneSave);
    }

    @Override
    public void setJob(String job) {
        saveString("job", job);
    }

    @Override
    public String getSearchType() {
        // Defaults to "SNMP" when unset.
        return prefs.getString("SearchType", "SNMP");
    }

    @Override
    public void setProtocol(String protocol) {
        saveString("Protocol", protocol);
    }

    @Override
    public String getMargin() {
        // Margin is kept as a string, "0.5" by default.
        return prefs.getString("margin", "0.5");
    }

    @Override
    public void setInputSource(String inputSource) {
        saveString("InputSource", inputSource);
    }


    @Override
    public String getInputSource() {

        // init_input_source indexes entry_values_print_input_source, with the same out-of-range
        // rule as getPrintTimeout.
        int defaultInputSourceIndex = resources.getInteger(R.integer.init_input_source);
        String[] valuesList = resources.getStringArray(R.array.entry_values_print_input_source);
        return prefs.getString("InputSource", valuesList[defaultInputSourceIndex]);
    }

    @Override
    public void setPrintTimeout(final String printTimeout) {
        saveString("PrintTimeout", printTimeout);
    }

    @Override
    public int getTimeoutMillis() {
        // Fixed at 500 and never read from preferences.
        return 500;
    }

    @Override
    public boolean isRegisterIfNotReachable() {
        return prefs.getBoolean("register_if_not_reachable", false);
    }

    @Override
    public void setCopy(final String copy) {
        saveString("copy", copy);
    }

    @Override
    public boolean isShouldVerifyCerts() {
        return prefs.getBoolean("should verify certs", false);
    }

    @Override
    public String getFontSize() {
        return prefs.getString("fontsize", "12");
    }

    @Override
    public int getLayout() {
        int defaultLayoutType = resources.getInteger(R.integer.init_layout_type);

        // Layout is stored as an int under "layout_array", defaulting to the init_layout_type
        // resource.
        return prefs.getInt("layout_array", defaultLayoutType);
    }

    @Override
    public SharedPreferences getPreferences() {
        // This returns the live field, so writes through it bypass these setters and show up in
        // their getters.
        return prefs;
    }

    @Override
    public String getDataTypePdfSelectPaperType() {
        // init_data_type_pdf_paper_select_type indexes entry_values_fit_to.
        int defaultPaperSelectType = resources.getInteger(R.integer.init_data_type_pdf_paper_select_type);

        String[] valuesList = resources.getStringArray(R.array.entry_values_fit_to);
        return prefs.getString("DataTypePDFSelectPaperType", valuesList[defaultPaperSelectType]);
    }

    @Override
    public AuthConfig getSubnetSetting() {
        // Address and mask are read only when the flag is set, and either may be null if never
        // stored; otherwise the one-argument constructor gets only false.
        if ( prefs.getBoolean("is_setting_subnet", false) ) {
            String ip = prefs.getString("subnet_editIP", null);
            String subnet = prefs.getString("subnet_editSubnet", null);
            return new AuthConfig(true, ip, subnet);
        } else {
            return new AuthConfig(false);
        }
    }

    @Override
    public void setAgreedToLicense(boolean agree) {
        saveBoolean("agreedToLicense-2024-12-17", agree);
    }

    @Override
    public void setDuplex(String duplex) {
        saveString("duplex",duplex);
    }

    @Override
    public void setPaperThickness(final String paperThickness) {
        saveString("PaperThickness", paperThickness);
    }

    @Override
    public void setSnmpCommunityName(String commName) {
        saveString("snmp community name", commName);
    }

    @Override
    public int getRetryCount() {
        // Fixed at 10 and never read from preferences.
        return 10;
    }
    @Override
    public String getDuplex() {
        // Defaults to "no_duplex" when unset.
        return prefs.getString("duplex","no_duplex");
    }

}
