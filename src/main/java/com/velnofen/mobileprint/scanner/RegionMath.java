/*
 * Converts a rectangle into pixels through two static scale factors shared by every caller. Each
 * offset call sets the factor for its axis, and the matching size call then reuses it, so an
 * offset call must come first.
 */
package com.velnofen.mobileprint.scanner;

class RegionMath {
    private static float amplificationX = 1.0f;
    private static float amplificationY = 1.0f;

    public static int getRegionXOffset(float left, int width, int px) {
        // Width 100 with px 1000 gives factor 10, so left 12.5 becomes 125; the cast truncates.
        RegionMath.amplificationX = (float)px / (float)width;
        return (int)(left * RegionMath.amplificationX);
    }

    public static int getRegionYOffset(float top, int height, int px) {
        RegionMath.amplificationY = (float)px / (float)height;
        return (int)(top * RegionMath.amplificationY);
    }

    public static int getRegionWidth(float rectWidth) {
        return (int)(rectWidth * RegionMath.amplificationX);
    }

    public static int getRegionHeight(float rectHeight) {
        return (int)(rectHeight * RegionMath.amplificationY);
    }
}
