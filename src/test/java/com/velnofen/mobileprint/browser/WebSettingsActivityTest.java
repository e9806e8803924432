package com.velnofen.mobileprint.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.printui.WebSettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import settings.VPhoneConfigStore;

@RunWith(RobolectricTestRunner.class)
public class WebSettingsActivityTest {

    @Test
    public void homePageEncodingAndJavaScriptAreStored() throws Exception {
        try (TestPages pages = new TestPages()) {
            String current = pages.url("/home.html");
            Intent i = new Intent(RuntimeEnvironment.getApplication(), WebSettingsActivity.class);
            i.putExtra("url", current);
            WebSettingsActivity screen = Robolectric.buildActivity(WebSettingsActivity.class, i).setup().get();
            WebSettingFragment fragment = (WebSettingFragment) screen.getSupportFragmentManager()
                    .findFragmentById(android.R.id.content);

            // home page: "current page", then OK
            fragment.findPreference("pref_home").performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            ((ListPreference) fragment.findPreference("pref_encode")).setValue("UTF-8");
            fragment.findPreference("pref_js").performClick();

            VPhoneConfigStore stored = new VPhoneConfigStore(RuntimeEnvironment.getApplication());
            assertEquals(current, stored.getHomeView());
            assertEquals(current, fragment.findPreference("pref_home").getSummary().toString());
            assertEquals("UTF-8", stored.getEncoding());
            assertFalse(stored.isJavaScriptEnabled());

            // clear cache: the screen returns RESULT_OK and the browser clears it
            Preference cache = fragment.findPreference("pref_cache");
            cache.performClick();
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        }
    }
}
