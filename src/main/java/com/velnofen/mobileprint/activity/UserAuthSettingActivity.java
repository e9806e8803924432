/*
 * Shows the user authentication settings screen by placing a new fragment in the activity's
 * content view when the activity is created.
 */
package com.velnofen.mobileprint.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import app.printui.UserAuthSettingFragment;

/**
 * Hosts UserAuthSettingFragment in the whole content area, like AppSettingActivity.
 */
public class UserAuthSettingActivity extends PrinterConnectionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("UserAuthSettingActivity", "onCreate");
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace keeps a single fragment in the content view.
        fragmentManager.beginTransaction().replace(android.R.id.content, new UserAuthSettingFragment()).commit();
    }
}
