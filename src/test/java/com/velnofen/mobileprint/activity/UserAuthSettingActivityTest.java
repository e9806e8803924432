/*
 * Robolectric tests that drive the user authentication settings screen through its preference
 * dialogs, using the SettingsScreens helpers, then check what is stored and what is refused. The
 * first test fills in the screen and tears the activity down. It then reads the values back with
 * UserAuth.load and relaunches the screen to check the summaries. The second test checks that a
 * refused choice or entry keeps the previous value and shows a toast. Both tests click the
 * isEnabled preference before touching any other entry.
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
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.velnofen.mobileprint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.print2.UserAuth;

@RunWith(RobolectricTestRunner.class)
public class UserAuthSettingActivityTest {

    /**
     * The application context, used to build the launch intent, to read settings back with
     * UserAuth.load and to resolve the expected strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the screen the way PrinterSettingActivity and BaseNfcActivity do. */
    private ActivityController<UserAuthSettingActivity> launch() {
        // setup() takes the activity through create, start and resume. idle() then drains the main
        // looper so the preference fragment is attached before shown() looks it up.
        ActivityController<UserAuthSettingActivity> controller = Robolectric.buildActivity(
                UserAuthSettingActivity.class, new Intent(context, UserAuthSettingActivity.class)).setup();
        idle();
        return controller;
    }

    @Test
    public void userNameAndPasswordAreSavedWhereUserAuthReadsThem() {
        ActivityController<UserAuthSettingActivity> controller = launch();
        PreferenceFragmentCompat screen = shown(controller.get());
        click(screen, "UserAuthSettingFragment.isEnabled");
        // Index 1 of the authMethod list must map to UserAuth.Method.PASSWORD, as asserted below,
        // so reordering the list's entries breaks this test.
        choose(screen, "UserAuthSettingFragment.authMethod", 1);
        type(screen, "UserAuthSettingFragment.userName", "alice");
        type(screen, "UserAuthSettingFragment.password", "s3cret");
        // Finishing the whole lifecycle before loading means values written on pause or stop are
        // also seen.
        controller.pause().stop().destroy();

        UserAuth auth = UserAuth.load(context);
        assertTrue(auth.isEnabled());
        assertEquals(UserAuth.Method.PASSWORD, auth.getMethod());
        assertEquals("alice", auth.getUserName());
        assertEquals("s3cret", auth.getPassword());

        // A fresh activity shows the stored values: the user name as its summary, the password
        // only as a mask, and the userId entry hidden while the method is PASSWORD.
        screen = shown(launch().get());
        assertEquals("alice", screen.findPreference("UserAuthSettingFragment.userName").getSummary());
        assertEquals("******", screen.findPreference("UserAuthSettingFragment.password").getSummary());
        assertFalse(screen.findPreference("UserAuthSettingFragment.userId").isVisible());
    }

    @Test
    public void invalidValuesAreRefused() {
        PreferenceFragmentCompat screen = shown(launch().get());
        click(screen, "UserAuthSettingFragment.isEnabled");

        // Kerberos works with a user name and password, not with a PIN.
        choose(screen, "UserAuthSettingFragment.authType", 2);
        assertEquals(context.getString(R.string.user_authentication_error_notification_method_type),
                ShadowToast.getTextOfLatestToast());
        // The choice is refused before it is kept, so the list still holds LOCAL after the toast.
        assertEquals("LOCAL", ((ListPreference) screen.findPreference("UserAuthSettingFragment.authType")).getValue());

        // type returns the dialog's field, so the error set on it shows the entry was refused in
        // place. The stored text is still 1, and a new toast replaces the earlier one.
        assertNotNull(type(screen, "UserAuthSettingFragment.userId", "0").getError());
        assertEquals("1", ((EditTextPreference) screen.findPreference("UserAuthSettingFragment.userId")).getText());
        assertEquals(context.getString(R.string.toast_invalid_value), ShadowToast.getTextOfLatestToast());
    }
}
