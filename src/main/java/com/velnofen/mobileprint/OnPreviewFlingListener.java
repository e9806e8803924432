/*
 * Fling callback taking an orientation flag and one of the two direction constants.
 */
package com.velnofen.mobileprint;

public interface OnPreviewFlingListener {
    public static final int FLING_TYPE_LEFT = 1;
    public static final int FLING_TYPE_RIGHT = 2;

    void onPreviewFling(boolean isVertical, int type);
}
