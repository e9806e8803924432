/*
 * Provides shared easing curves for animations and small numeric helpers: lerp blends linearly,
 * mapRange clamps and rescales a value onto it, and lerpInt rounds the blended step.
 */
package animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class Interpolators {

    public static final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

    public static final TimeInterpolator EASE_IN = new FastOutLinearInInterpolator();

    public static final TimeInterpolator EASE_OUT = new LinearOutSlowInInterpolator();

    public static final TimeInterpolator EASE_IN_OUT = new FastOutSlowInInterpolator();

    public static final TimeInterpolator DECELERATE = new DecelerateInterpolator();

    public static float lerp(float fromValue, float toValue, float f) {
        return fromValue + (f * (toValue - fromValue));
    }

    /**
     * Values below toLeft return fromLeft and values above toRight return fromRight; otherwise,
     * for example, mapRange(0, 100, 10, 20, 15) gives 50. If toLeft equals toRight and value
     * equals both, the division is 0/0 and the result is NaN.
     */
    public static float mapRange(float fromLeft, float fromRight, float toLeft, float toRight, float value) {
        if (value < toLeft) {
            return fromLeft;
        }
        if (value > toRight) {
            return fromRight;
        }
        return lerp(fromLeft, fromRight, (value - toLeft) / (toRight - toLeft));
    }

    /**
     * Only the step is rounded: lerpInt(0, 10, 0.25f) is 0 + round(2.5) = 3.
     */
    public static int lerpInt(int fromValue, int toValue, float f) {
        return fromValue + Math.round(f * (toValue - fromValue));
    }
}
