/*
 * Blends two packed ARGB colours for animators. Each colour channel is raised to the power 2.2
 * before mixing and to 1/2.2 after, while alpha is mixed directly, and getInstance hands out one
 * shared, stateless instance.
 */
package animation;

import android.animation.TypeEvaluator;

public class ArgbEvaluator implements TypeEvaluator<Integer> {
    private static final ArgbEvaluator sInstance = new ArgbEvaluator();

    public static ArgbEvaluator getInstance() {
        return sInstance;
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        // Alpha stays in the 0..1 range without the power step, so fading transparency is linear
        // in the fraction.
        float startA = ((startValue.intValue() >> 24) & 255) / 255.0f;
        float startR = (float) Math.pow(((startValue.intValue() >> 16) & 255) / 255.0f, 2.2d);
        float startG = (float) Math.pow(((startValue.intValue() >> 8) & 255) / 255.0f, 2.2d);
        float startB = (float) Math.pow((startValue.intValue() & 255) / 255.0f, 2.2d);
        float endA = ((endValue.intValue() >> 24) & 255) / 255.0f;
        float endR = (float) Math.pow(((endValue.intValue() >> 16) & 255) / 255.0f, 2.2d);
        float endG = (float) Math.pow(((endValue.intValue() >> 8) & 255) / 255.0f, 2.2d);
        float endB = (float) Math.pow((endValue.intValue() & 255) / 255.0f, 2.2d);
        float f2 = startA + ((endA - startA) * fraction);
        // Example: opaque black to opaque white at fraction 0.5 mixes to 0.5, and 0.5^(1/2.2) ×
        // 255 ≈ 186, giving 0xFFBABABA rather than the plain midpoint 0xFF808080.
        float outR = (float) Math.pow(startR + ((endR - startR) * fraction), 0.45454545454545453d) * 255.0f;
        float outG = (float) Math.pow(startG + ((endG - startG) * fraction), 0.45454545454545453d) * 255.0f;
        float outB = (float) Math.pow(startB + ((endB - startB) * fraction), 0.45454545454545453d) * 255.0f;
        return Integer.valueOf(Math.round(f2 * 255.0f) << 24) | (Math.round(outR) << 16) | (Math.round(outG) << 8) | Math.round(outB);
    }
}
