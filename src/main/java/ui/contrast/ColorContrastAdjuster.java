/*
 * Shifts colors toward a target color read from preferences, with a blend strength that grows with
 * an on-screen extent converted to dp by the display density. All settings are read once in the
 * constructor. adjustIfEnabled alters only colors whose opaque form equals the base color, and it
 * keeps the original alpha.
 */
package ui.contrast;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import b2.ColorPrefs;
import i2.PrefsReader;
import u1.PrefKeys;

public class ColorContrastAdjuster {
    private final boolean enabled;
    private final int targetColor;
    private final int baseColor;
    private final float density;

    public ColorContrastAdjuster(Context context) {
        enabled     = PrefsReader.resolveBoolean(context, PrefKeys.enabled, false);
        targetColor = ColorPrefs.getColor(context, PrefKeys.targetColor, 0);
        baseColor   = ColorPrefs.getColor(context, PrefKeys.baseColor, 0);
        density     = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Forces the alpha to 255 before comparing, so translucent variants of the base color also
     * match.
     */
    private boolean matchesBase(int color) {
        return ColorUtils.setAlphaComponent(color, 255) == baseColor;
    }

    // Blend strength grows logarithmically with the extent in dp, capped at 1.
    public float strengthFor(float extent) {
        if (density <= 0 || extent <= 0) {
            return 0f;
        }

        float dp = extent / density;
        // For example, 100 px at density 2 is 50 dp: 2 + 4.5 × ln(51) ≈ 19.7, giving a strength of
        // 0.197.
        float percent = (2.0f + 4.5f * (float) Math.log1p(dp)) / 100f;
        return Math.min(percent, 1.0f);
    }

    public int adjustColor(int color, float extent) {
        float strength = strengthFor(extent);
        int alpha = Color.alpha(color);
        int mixed = ColorPrefs.blend(ColorUtils.setAlphaComponent(color, 255), targetColor, strength);
        return ColorUtils.setAlphaComponent(mixed, alpha);
    }

    public int adjustIfEnabled(int color, float extent) {
        return (enabled && matchesBase(color))
                ? adjustColor(color, extent)
                : color;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
