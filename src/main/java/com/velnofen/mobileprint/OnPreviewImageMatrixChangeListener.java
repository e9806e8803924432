/*
 * Callback passing a new preview image matrix and whether to animate the shift.
 */
package com.velnofen.mobileprint;

import android.graphics.Matrix;

public interface OnPreviewImageMatrixChangeListener {
    void onPreviewImageMatrixChange(boolean animateOnScreenShift, Matrix matrix);
}
