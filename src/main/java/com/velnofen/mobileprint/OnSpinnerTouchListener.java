/*
 * Callback receiving the data object of the spinner the user touched.
 */
package com.velnofen.mobileprint;

public interface OnSpinnerTouchListener {
    void onSpinnerTouch(PrinterAdvanceSpinnerData data);
}
