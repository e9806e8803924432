/*
 * Shows the main app settings screen. Protocol, search type and search timeout are copied from
 * SettingsStore into a scratch SharedPreferences file before the XML is inflated, so the widgets
 * display them. Unlike the detail screen, each accepted change is written at once to a fresh
 * SettingsStore from its change listener. The detail item replaces the content view with
 * AppSettingDetailFragment and adds a back stack entry; the licenses item starts LicenseActivity.
 */
package app.printui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.Preference;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.activity.LicenseActivity;

import settings.SettingsStore;

public class AppSettingFragment extends SettingsBaseFragment {
    public static AppSettingFragment newInstance(Bundle bundle) {
        AppSettingFragment fragment = new AppSettingFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Log.d("AppSettingFragment", "onCreatePreferences");

        // Must be set before updateSummaries, which writes through getSharedPreferences().
        getPreferenceManager().setSharedPreferencesName("app.settings.main_tmp");
        updateSummaries(createSettings(requireContext()));
        setPreferencesFromResource(R.xml.preference_app_setting_main, rootKey);

        findPreferenceByRes(R.string.preference_key_print_protocol).setOnPreferenceChangeListener(this::onPrintProtocolChanged);
        findPreferenceByRes(R.string.preference_key_search_protocol).setOnPreferenceChangeListener(this::onSearchProtocolChanged);
        findPreferenceByRes(R.string.preference_key_search_timeout).setOnPreferenceChangeListener(this::onSearchTimeoutChanged);
        findPreferenceByRes(R.string.preference_key_detail_app_setting).setOnPreferenceClickListener(this::onDetailSettingsClick);
        findPreferenceByRes(R.string.preference_key_licenses).setOnPreferenceClickListener(this::onLicensesClick);
        findPreferenceByRes(R.string.preference_key_version).setSummary("2.8.0");
    }

    // Copies the stored settings into the preferences
    protected void updateSummaries(SettingsStore settings) {
        // The timeout is stored as a string here, and onSearchTimeoutChanged parses it back with
        // Integer.parseInt.
        new PreferenceReader(requireContext(), getPreferenceManager().getSharedPreferences()).createEditor()
                .putString(R.string.preference_key_print_protocol, settings.getProtocol())
                .putString(R.string.preference_key_search_protocol, settings.getSearchType())
                .putString(R.string.preference_key_search_timeout, String.valueOf(settings.getSnmpSearchTimeout()))
                .commit();
    }

    protected boolean onDetailSettingsClick(Preference preference) {
        AppSettingDetailFragment fragment = AppSettingDetailFragment.newInstance(new Bundle());
        // Replacing android.R.id.content and adding to the back stack lets the detail fragment's
        // popBackStack return to this screen.
        getParentFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
        return true;
    }

    protected boolean onLicensesClick(Preference preference) {
        Intent intent = new Intent(requireContext(), LicenseActivity.class);
        startActivity(intent);
        return true;
    }

    /**
     * The old value is taken from the preference summary text, not from SettingsStore.
     */
    protected boolean onPrintProtocolChanged(Preference preference, final Object value) {
        // When the preference summary is "IPPS" and the new value is not "IPPS", a cancelable
        // message is shown. The change is accepted either way.
        if ("IPPS".contentEquals(preference.getSummary())) {
            if (!"IPPS".equals(value)) {
                int title = android.R.string.dialog_alert_title;
                MessageDialogFragment
                        .newInstanceWithCancelable(title, R.string.L00712, true)
                        .show(getParentFragmentManager(), null);
            }
        }

        // A new SettingsStore is created for each change. The dialog does not block the save, so
        // the protocol is written while the message is still showing.
        SettingsStore settings = createSettings(requireContext());
        settings.setProtocol(value.toString());
        return true;
    } // return true if the value should change.

    protected boolean onSearchProtocolChanged(Preference preference, Object value) {
        SettingsStore settings = createSettings(requireContext());
        settings.setSearchType(value.toString());
        return true;
    } // return true if the value should change.

    protected boolean onSearchTimeoutChanged(Preference preference, Object value) {

        SettingsStore settings = createSettings(requireContext());
        // Integer.parseInt throws NumberFormatException for non-numeric text, and that exception
        // leaves the listener.
        settings.setSnmpSearchTimeout(Integer.parseInt(value.toString()));
        return true;
    }}
