/*
 * Mode-change callback taking a mode constant and whether a user touch caused the change.
 */
package com.velnofen.mobileprint;

public interface OnPreviewModeChangeListener {
    public static final int MODE_PREVIEW = 1;
    public static final int MODE_EDIT = 2;
    
    void onPreviewModeChange(boolean isUserTouch, int mode);
}
