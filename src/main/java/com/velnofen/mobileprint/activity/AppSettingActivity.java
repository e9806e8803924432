package com.velnofen.mobileprint.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.x_2;

import app.printui.AppSettingFragment;

/**
 * Hosts AppSettingFragment in the whole content area. A fresh instance with empty arguments is
 * added on every onCreate.
 */
public class AppSettingActivity extends PrinterConnectionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("AppSettingActivity", "onCreate");
        super.onCreate(savedInstanceState);
        x_2 fragmentManager = D0();
        AppSettingFragment fragment = AppSettingFragment.newInstance(new Bundle());
        fragmentManager.o().n(android.R.id.content, fragment).g();
    }
}
