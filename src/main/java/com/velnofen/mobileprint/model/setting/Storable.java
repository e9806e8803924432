/*
 * Contract for objects that write their own values into a SharedPreferences editor.
 */
package com.velnofen.mobileprint.model.setting;

import android.content.SharedPreferences;

public interface Storable {
    void save(SharedPreferences.Editor editor);
}
