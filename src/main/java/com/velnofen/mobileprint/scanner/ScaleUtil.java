/*
 * Per-axis factors live in static fields shared by every caller. A setScale call stores
 * logical/physical and applies it, and later scaleBy calls reuse that factor, which is 1 until
 * set.
 */
package com.velnofen.mobileprint.scanner;

/**
 * Scales sizes by factors taken from the last logical/physical size pair.
 */
class ScaleUtil {
	private static float scaleFactorX = 1;
	private static float scaleFactorY = 1;

	public static int scaleByY(float px) {
		return (int)(px * scaleFactorY);
	}
	public static int scaleByX(float px) {
		return (int)(px * scaleFactorX);
	}
	/**
	 * Example: physical 1080 and logical 540 store 0.5, so px 101 returns 50 after truncation.
	 */
	public static int setScaleXAndApply(float px, int physical, int logical) {
		scaleFactorX = (float) logical / (float) physical;
		return (int)(px * scaleFactorX);
	}
	public static int setScaleYAndApply(float px, int physical, int logical) {
		scaleFactorY = (float) logical / (float) physical;
		return (int)(px * scaleFactorY);
	}

}
