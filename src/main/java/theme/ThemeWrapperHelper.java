/*
 * Builds a context carrying the theme that a view's attributes or default style ask for. A theme
 * or overlay from the same attributes is then applied on top.
 */
package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import res.ThemeAttributes;
import wrapper.ThemeContextWrapper;

public class ThemeWrapperHelper {
    private static final int[] THEME_ATTRS = {
        android.R.attr.theme,
        ThemeAttributes.overlay
    };

    private static final int[] STYLE_ATTRS = {
        ThemeAttributes.theme
    };

    private static int resolveThemeAttr(Context c, AttributeSet attrs) {
        TypedArray ta = c.obtainStyledAttributes(attrs, THEME_ATTRS);

        int theme = ta.getResourceId(0, 0);
        int overlay = ta.getResourceId(1, 0);

        ta.recycle();

        // An explicit android:theme takes priority; the overlay is used only when no theme is
        // given, and 0 means neither is set.
        return theme == 0 ? overlay : theme;
    }

    private static int resolveStyleAttr(Context c, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray ta = c.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
        int theme = ta.getResourceId(0, 0);
        ta.recycle();
        return theme;
    }

    public static Context createThemedContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        /*
         * Wrap the context only when the style is set and not already applied by the given context.
         */
        int style = resolveStyleAttr(context, attrs, defStyleAttr, defStyleRes);

        // A wrapper that already holds the same style is returned as is, which avoids nesting
        // identical wrappers.
        boolean alreadExists = context instanceof ThemeContextWrapper
            && ((ThemeContextWrapper)context).getThemeResId() == style;

        if (style != 0 && !alreadExists) {
            Context themed =  new ThemeContextWrapper(context, style);

            int theme = resolveThemeAttr(context, attrs);

            if (theme != 0) {
                // Force is true, so these attributes override any the style has already set.
                themed.getTheme().applyStyle(theme, true);
            }

            return themed;
        }

        return context;
    }
}
