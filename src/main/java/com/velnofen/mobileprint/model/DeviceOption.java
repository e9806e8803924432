/*
 * Holds whether a device can print in color and in duplex, as two flags fixed at construction. The
 * no-argument form assumes both are available. save writes the flags to shared preferences under
 * fixed keys and commits them.
 */
package com.velnofen.mobileprint.model;

import android.content.SharedPreferences;

import com.velnofen.mobileprint.model.setting.Storable;

import java.io.Serializable;

public class DeviceOption implements Storable, Serializable {

    private final boolean canColorPrint;
    private final boolean canDuplexPrint;

    public DeviceOption() {
        this(true, true);
    }

    public DeviceOption(boolean canColorPrint, boolean canDuplexPrint) {
        this.canColorPrint = canColorPrint;
        this.canDuplexPrint = canDuplexPrint;
    }

    public boolean canColorPrint() {
        return canColorPrint;
    }

    public boolean canDuplexPrint() {
        return canDuplexPrint;
    }

    @Override
    public void save(SharedPreferences.Editor editor) {
        editor.putBoolean("canColorPrint", canColorPrint());
        editor.putBoolean("canDuplexPrint", canDuplexPrint());
        // commit writes synchronously on the calling thread; its success flag is not checked.
        editor.commit();
    }
}
