/*
 * Opens the app-settings screen by putting a new AppSettingFragment, built with an empty argument
 * bundle, into the activity's content area on create.
 */
package com.velnofen.mobileprint.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import app.printui.AppSettingFragment;

public class AppSettingActivity extends PrinterConnectionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("AppSettingActivity", "onCreate");
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        AppSettingFragment fragment = AppSettingFragment.newInstance(new Bundle());
        fragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
