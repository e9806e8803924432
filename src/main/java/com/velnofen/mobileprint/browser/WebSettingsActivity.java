/*
 * Shows a WebSettingFragment as the whole screen by placing it in the content root when the
 * activity is created.
 */
package com.velnofen.mobileprint.browser;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.printui.WebSettingFragment;

import com.velnofen.mobileprint.activity.BaseActivity;

public class WebSettingsActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        WebSettingFragment fragment = WebSettingFragment.newInstance();
        fragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }
}
