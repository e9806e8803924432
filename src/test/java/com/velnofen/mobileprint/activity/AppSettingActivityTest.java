/*
 * Drives the settings screens under Robolectric through the SettingsScreens helpers, which find a
 * preference by its key on the shown fragment and then choose, type or click it. Each test sets
 * values through the UI and reads them back from CommonSettingsStore. It then finishes the
 * activity and launches a new one, to check that the screens show the stored values again. The
 * detail screen is reached by clicking its entry on the main screen. The tests expect its values
 * to be stored when back is pressed, and invalid input to get a field error and a toast. The last
 * test follows the licences entry to LicenseActivity.
 */
package com.velnofen.mobileprint.activity;

import static com.velnofen.mobileprint.activity.SettingsScreens.choose;
import static com.velnofen.mobileprint.activity.SettingsScreens.click;
import static com.velnofen.mobileprint.activity.SettingsScreens.idle;
import static com.velnofen.mobileprint.activity.SettingsScreens.shown;
import static com.velnofen.mobileprint.activity.SettingsScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.velnofen.mobileprint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.print.LicenseLoader;
import app.printui.AppSettingDetailFragment;
import app.printui.MessageDialogFragment;
import settings.CommonSettingsStore;
import settings.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class AppSettingActivityTest {

    /**
     * The Robolectric application resolves preference keys and builds the CommonSettingsStore
     * instances that read the preferences the screens write.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the screen the way MainActivity's Settings menu does. */
    private AppSettingActivity launch() {
        // setup() takes the activity through create, start and resume. idle() then lets pending
        // main-looper work such as fragment transactions finish, so shown(activity) sees the
        // settings fragment.
        AppSettingActivity activity = Robolectric.buildActivity(AppSettingActivity.class,
                new Intent(context, AppSettingActivity.class)).setup().get();
        idle();
        return activity;
    }

    private String key(int resId) {
        // Preference keys are string resources, so every lookup goes through the application's
        // resources.
        return context.getString(resId);
    }

    private PreferenceFragmentCompat openDetail(AppSettingActivity activity) {
        // Clicking the detail entry replaces the shown fragment. The instanceof check fails the
        // test here if that navigation did not happen.
        click(shown(activity), key(R.string.preference_key_detail_app_setting));
        PreferenceFragmentCompat detail = shown(activity);
        assertTrue(detail instanceof AppSettingDetailFragment);
        return detail;
    }

    @Test
    public void protocolSearchTypeAndTimeoutAreStoredAndShownAgain() {
        AppSettingActivity activity = launch();
        PreferenceFragmentCompat screen = shown(activity);
        // The last argument is a position in the ListPreference's entries. Position 0 of the
        // protocol list is expected to store RAW, as asserted below.
        choose(screen, key(R.string.preference_key_print_protocol), 0);
        // Leaving IPPS warns first.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof MessageDialogFragment));
        choose(screen, key(R.string.preference_key_search_protocol), 1);
        choose(screen, key(R.string.preference_key_search_timeout), 2);

        SettingsStore settings = new CommonSettingsStore(context);
        assertEquals("RAW", settings.getProtocol());
        assertEquals("WSD", settings.getSearchType());
        assertEquals(2, settings.getSnmpSearchTimeout());

        // Finishing and relaunching shows that the values come back from storage and not from the
        // live fragment.
        activity.finish();
        screen = shown(launch());
        assertEquals("RAW", ((ListPreference) screen.findPreference(key(R.string.preference_key_print_protocol))).getValue());
        assertEquals("WSD", ((ListPreference) screen.findPreference(key(R.string.preference_key_search_protocol))).getValue());
        assertEquals("3 s", screen.findPreference(key(R.string.preference_key_search_timeout)).getSummary().toString());
    }

    @Test
    public void communityAndSubnetAreStoredOnBackAndShownAgain() {
        AppSettingActivity activity = launch();
        PreferenceFragmentCompat detail = openDetail(activity);
        type(detail, key(R.string.preference_key_community_name), "private");
        // The subnet checkbox is ticked before the address and mask are typed, and the test
        // expects all three to be stored.
        click(detail, key(R.string.preference_key_subnet_enabled));
        type(detail, key(R.string.preference_key_subnet_address), "127.0.0.1");
        type(detail, key(R.string.preference_key_subnet_mask), "255.255.255.255");
        // Back on the detail screen is what commits its fields. Afterwards the main fragment
        // should be shown again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertFalse(shown(activity) instanceof AppSettingDetailFragment);

        SettingsStore settings = new CommonSettingsStore(context);
        assertEquals("private", settings.getSnmpCommunityName());
        assertTrue(settings.getSubnetSetting().isEnabled());
        // The SNMP search goes to the broadcast address of the stored subnet.
        assertEquals("127.0.0.1", settings.getSubnetSetting().getEncodedCredentials());

        activity.finish();
        detail = openDetail(launch());
        assertEquals("private", ((EditTextPreference) detail.findPreference(key(R.string.preference_key_community_name))).getText());
        assertTrue(((CheckBoxPreference) detail.findPreference(key(R.string.preference_key_subnet_enabled))).isChecked());
        assertEquals("255.255.255.255", ((EditTextPreference) detail.findPreference(key(R.string.preference_key_subnet_mask))).getText());
    }

    @Test
    public void invalidCommunityAndSubnetAreRefused() {
        AppSettingActivity activity = launch();
        PreferenceFragmentCompat detail = openDetail(activity);

        // type returns the dialog's EditText, so the test can inspect its error. A space in the
        // community name is refused, and the preference keeps its earlier value, public.
        EditText field = type(detail, key(R.string.preference_key_community_name), "pub lic");
        assertNotNull(field.getError());
        assertEquals(context.getString(R.string.toast_invalid_value), ShadowToast.getTextOfLatestToast());
        assertEquals("public", ((EditTextPreference) detail.findPreference(key(R.string.preference_key_community_name))).getText());
        assertNull(type(detail, key(R.string.preference_key_community_name), "private").getError());

        click(detail, key(R.string.preference_key_subnet_enabled));
        type(detail, key(R.string.preference_key_subnet_mask), "255.255.256.0");
        // An invalid mask leaves the preference text empty; the typed value is not kept.
        assertEquals("", ((EditTextPreference) detail.findPreference(key(R.string.preference_key_subnet_mask))).getText());

        // An enabled subnet without an address keeps the screen open and stores nothing.
        ShadowToast.reset();
        // The reset above makes the toast assertion below see only what this back press raises.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof AppSettingDetailFragment);
        assertEquals(context.getString(R.string.toast_invalid_value), ShadowToast.getTextOfLatestToast());
        // The community name is still public, because the refused back press also discarded the
        // valid private typed earlier.
        assertEquals("public", new CommonSettingsStore(context).getSnmpCommunityName());
    }

    @Test
    public void licenceListOpensAndShowsTheLibraries() throws Exception {
        AppSettingActivity activity = launch();
        click(shown(activity), key(R.string.preference_key_licenses));
        // getNextStartedActivity takes the intent fired by the licences entry off the shadow's
        // list. The same intent then launches LicenseActivity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), intent.getComponent().getClassName());

        LicenseActivity licenses = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        LinearLayout list = licenses.findViewById(R.id.baseLinearLayout);
        // Seven rows are expected. Row 1 is the snmp4j entry, and its name starts with a katakana
        // middle dot.
        assertEquals(7, list.getChildCount());
        TextView name = list.getChildAt(1).findViewById(R.id.LibraryNameTextView);
        TextView url = list.getChildAt(1).findViewById(R.id.LibraryURLTextView);
        assertEquals("\u30FBsnmp4j", name.getText().toString());
        assertEquals("https://agentpp.com", url.getText().toString());
        // The licence text of the default locale is read from the assets.
        assertTrue(LicenseLoader.loadLicenseText(licenses).contains("License_enu.txt"));
    }
}
