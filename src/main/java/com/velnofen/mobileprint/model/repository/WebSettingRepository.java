/*
 * Keeps the in-app browser's settings in a private SharedPreferences file named "VPhoneConfig".
 * There are three values: the page text encoding, whether JavaScript is on, and the home page URL.
 * Each getter returns a default until something is stored, and each store method commits its one
 * key synchronously.
 */
package com.velnofen.mobileprint.model.repository;

import android.content.Context;
import android.content.SharedPreferences;

public class WebSettingRepository implements WebSettingRepositoryInterface {
    private static final String NAME = "VPhoneConfig";
    private static final String SetKeyPageENCODE = "ENCODE";
    private static final String SetKeyJS = "JS";
    private static final String SetKeyHomeView = "HOME_VIEW";
    private final SharedPreferences preferences;

    public WebSettingRepository(Context context) {
        this.preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    @Override
    public String getEncode() {
        // Defaults to the string "Latin-1" when no encoding has been stored.
        return preferences.getString(SetKeyPageENCODE, "Latin-1");
    }

    @Override
    public void storeEncode(String encode) {
        preferences.edit().putString(SetKeyPageENCODE, encode).commit();
    }

    @Override
    public boolean isJavaScriptEnabled() {
        // JavaScript counts as on until false has been stored.
        return preferences.getBoolean(SetKeyJS, true);
    }

    @Override
    public void storeIsJavaScriptEnabled(boolean isJavaScriptEnabled) {
        preferences.edit().putBoolean(SetKeyJS, isJavaScriptEnabled).commit();
    }

    @Override
    public String getHomeUrl() {
        // An empty string is returned when no home URL has been stored.
        return preferences.getString(SetKeyHomeView, "");
    }

    @Override
    public void storeHomeUrl(String url) {
        preferences.edit().putString(SetKeyHomeView, url).commit();
    }
}
