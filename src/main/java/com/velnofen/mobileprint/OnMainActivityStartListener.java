/*
 * No-argument callback raised when the main activity starts.
 */
package com.velnofen.mobileprint;

public interface OnMainActivityStartListener {
    void onMainActivityStart();
}
