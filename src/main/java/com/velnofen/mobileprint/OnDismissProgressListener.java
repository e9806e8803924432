/*
 * Single no-argument callback used to request closing a progress display.
 */
package com.velnofen.mobileprint;

public interface OnDismissProgressListener {
    void onDismissProgress();
}
