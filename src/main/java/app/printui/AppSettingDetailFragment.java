/*
 * Edits the detailed app settings: subnet, registration condition, SNMP community name and
 * certificate verification. It works on a separate scratch SharedPreferences file. On creation the
 * stored SettingsStore values are copied into that file before the preference XML is inflated, and
 * change listeners check each field edit as it is made. Nothing reaches SettingsStore until Back
 * is pressed. onBackPressedSave re-reads the scratch values and checks them with isSettingsValid.
 * Only if they pass does it write them, remove its own back callback and pop the fragment;
 * otherwise the screen stays open with a toast.
 */
package app.printui;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.velnofen.mobileprint.R;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import app.network.Ipv4Validator;
import app.print2.TextChangeWatcher;
import settings.SettingsStore;
import snmp.AuthConfig;
import snmp.Community;

public class AppSettingDetailFragment extends SettingsBaseFragment {

    /**
     * Factory used by AppSettingFragment, which passes an empty Bundle.
     */
    public static AppSettingDetailFragment newInstance(Bundle bundle) {
        AppSettingDetailFragment fragment = new AppSettingDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Log.d("AppSettingDetailFragment", "onCreatePreferences");
        // Points the preference manager at a scratch file, so edits here leave SettingsStore alone
        // until the back handler writes them. This must come before loadFromSettings, which writes
        // through getSharedPreferences().
        getPreferenceManager().setSharedPreferencesName("app.settings.detail_tmp");
        // Loading runs before setPreferencesFromResource, so the inflated preferences find the
        // copied values already persisted.
        loadFromSettings(createSettings(requireContext()));
        setPreferencesFromResource(R.xml.preference_app_setting_detail, rootKey);

        // Each of the three text fields gets a change validator and a binder that configures its
        // EditText when the edit dialog opens. The community field's binder also adds live error
        // feedback.
        findEditTextPreference(R.string.preference_key_subnet_address).setOnPreferenceChangeListener(this::onDetailPreferenceChanged);
        findEditTextPreference(R.string.preference_key_subnet_address).setOnBindEditTextListener(this::setupTextField);
        findEditTextPreference(R.string.preference_key_subnet_mask).setOnPreferenceChangeListener(this::onDetailPreferenceChanged);
        findEditTextPreference(R.string.preference_key_subnet_mask).setOnBindEditTextListener(this::setupTextField);
        findEditTextPreference(R.string.preference_key_community_name).setOnPreferenceChangeListener(this::onDetailPreferenceChanged);
        findEditTextPreference(R.string.preference_key_community_name).setOnBindEditTextListener(this::setupCommunityField);
        // The callback is enabled from the start, so it takes every Back press while this fragment
        // is active. It stays registered until the settings pass validation.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AppSettingDetailFragment.this.onBackPressedSave(this);
            }
        };
        // Tied to this fragment's lifecycle, so the dispatcher drops the callback when the
        // fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    protected void onBackPressedSave(OnBackPressedCallback callback)
    {
        Log.d("AppSettingDetailFragment", "onBackPressed");
        // Reads the scratch preferences, which hold every value the change listeners accepted.
        PreferenceReader reader = new PreferenceReader(requireContext(), getPreferenceManager().getSharedPreferences());
        // On failure the callback stays registered, so each further Back press shows the toast
        // again instead of leaving.
        if(!isSettingsValid(reader)) {
            showToast(R.string.toast_invalid_value);
        }
        else {
            writeSettings(reader, createSettings(requireContext()));
            // The callback is removed before popping, so it cannot intercept a later Back press.
            callback.remove();
            getParentFragmentManager().popBackStack();
        }
    }

    /**
     * A disabled subnet always passes. An enabled one needs getPassword() to pass Ipv4Validator
     * and getUser() to be non-empty, so an enabled subnet with user "" fails.
     */
    protected boolean isSettingsValid(PreferenceReader preferenceReader) {
        AuthConfig subnetSetting = preferenceReader.readSubnet();
        Ipv4Validator ipAddress = new Ipv4Validator(subnetSetting.getPassword());
        // && binds tighter than ||, so both field checks apply only when the subnet is enabled.
        return !subnetSetting.isEnabled() || ipAddress.isValid() && !subnetSetting.getUser().equals("");
    }

    /**
     * Unchecked cast: a key bound to another preference type throws ClassCastException.
     */
    protected EditTextPreference findEditTextPreference(int resId) {
        return (EditTextPreference)findPreferenceByRes(resId);
    }

    protected void setupTextField(final EditText editText)
    {
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Puts the cursor after the existing text rather than at the start.
        editText.setSelection(editText.length());
    }

    // Callback reference to onPreferenceChange
    protected boolean onDetailPreferenceChanged(final Preference preference, final Object value)
    {
        Log.d("AppSettingDetailFragment", "onPreferenceChanged");
        Log.d("AppSettingDetailFragment", "newValue = " + value);


        // The key-to-check map is rebuilt on every change, with keys from string resources so they
        // match the XML keys. The address field only has to be non-empty, while the mask field
        // must pass Ipv4Validator.
        Map<String, Predicate<Object>> preferenceChecks = new HashMap<>();
        preferenceChecks.put(getString(R.string.preference_key_subnet_address), (v) -> isNonEmpty(v));
        preferenceChecks.put(getString(R.string.preference_key_subnet_mask), (v) -> isValidIpAddress(v));
        preferenceChecks.put(getString(R.string.preference_key_community_name), (v) -> isValidCommunityName(v));


        // Keys without an entry fall back to alwaysValid and are accepted. Returning false rejects
        // the value and leaves the stored preference unchanged.
        if (preferenceChecks.getOrDefault(preference.getKey(), (v) -> alwaysValid(v)).test(value))
        {
            return true;
        }
        showToast(R.string.toast_invalid_value);
        return false;
    }

    protected void setupCommunityField(final EditText editText)
    {
        setupTextField(editText);
        // The hint matches the "public" fallback that writeSettings uses when the key is absent.
        editText.setHint("public");
        // The message is resolved once, while the fragment is attached, so the text watcher never
        // calls getString itself.
        String errorMessage =  getString(R.string.error_invalid_snmp_community_name);
        Function<String, String> communityErrorMessage = (value) -> communityErrorMessage(errorMessage, value);

        editText.addTextChangedListener(new TextChangeWatcher(
                (value) ->  setErrorText (editText, communityErrorMessage, value)));
    }

    private static void setErrorText (EditText editText, Function<String, String> finder, String value)
    {
        editText.setError(finder.apply(value));
    }

    /**
     * Returns null for a valid name, which setError treats as clearing the error indicator.
     */
    private static String communityErrorMessage(String errorMessage, String value)
    {
        Community community = new Community(value);
        if (community.isValid())
        {
            return null;
        }
        return  errorMessage;
    }

    // Accepts any value for preferences without a check
    private static boolean alwaysValid (Object o)
    {
        return true;
    }

    // checks if the community name is valid
    private static boolean isValidCommunityName(Object o) {
        Community community = new Community(o.toString());
        return community.isValid();
    }

    // checks if the IP address is valid
    private static boolean isValidIpAddress(Object o) {
        Ipv4Validator ipAddress = new Ipv4Validator(o.toString());
        return ipAddress.isValid();
    }

    // checks if the given value is not an empty string
    private static boolean isNonEmpty (Object o) {
        // Only the exact empty string is rejected; whitespace-only text passes.
        return !o.equals("");
    }

    // Copies the stored settings into the preferences
    protected boolean loadFromSettings(SettingsStore settings) {
        PreferenceReader reader = new PreferenceReader(requireContext(), getPreferenceManager().getSharedPreferences());
        AuthConfig subnet = settings.getSubnetSetting();
        return reader.createEditor()
                .putBoolean(R.string.preference_key_subnet_enabled, subnet.isEnabled())
                .putString(R.string.preference_key_subnet_address, subnet.isEnabled() ? subnet.getUser() : "")
                .putString(R.string.preference_key_subnet_mask, subnet.isEnabled() ? subnet.getPassword() : "")
                .putBoolean(R.string.preference_key_register_condition, settings.isRegisterIfNotReachable())
                .putString(R.string.preference_key_community_name, settings.getSnmpCommunityName())
                .putBoolean(R.string.preference_key_ipps_verify_certs, settings.isShouldVerifyCerts())
                .commit();
    }

    /**
     * Copies each scratch value back into SettingsStore. The defaults apply only when a key is
     * absent: false for both flags and "public" for the community name. It is called only after
     * isSettingsValid has passed.
     */
    protected void writeSettings(PreferenceReader reader, SettingsStore settings)
    {
        settings.setSubnetSetting(reader.readSubnet());
        settings.setRegisterIfNotReachable(reader.getBool(R.string.preference_key_register_condition, false));
        settings.setSnmpCommunityName(reader.getString(R.string.preference_key_community_name, "public"));
        settings.setShouldVerifyCerts(reader.getBool(R.string.preference_key_ipps_verify_certs, false));
    }
}
