package com.garnotec.ruqyahsyariyyahfullmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme, for tinting the music controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Colour value of a theme attribute such as R.attr.colorPrimary. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references, so an attribute pointing at a colour resource yields the final
        // value.
        context.getTheme().resolveAttribute(attr, value, true);
        // If the attribute does not resolve, the fresh TypedValue keeps data 0, a transparent
        // colour.
        return value.data;
    }

    /** Resource id held by a theme attribute such as R.attr.toolbar_theme; 0 when unset. */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context themeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** Primary text colour of the theme. */
    public static int getThemeColor(Context themed) {
        // 0 is the fallback when the theme has no primary text colour.
        return getThemeColorOrDefault(themed, android.R.attr.textColorPrimary, 0);
    }

    /** Secondary (inactive) text colour of the theme, or fallback when it has none. */
    public static int getThemeColorOrDefault(Context themed, int fallback) {
        return getThemeColorOrDefault(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getThemeColorOrDefault(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
        // For a colour state list attribute, this is the list's default colour.
        int color = a.getColor(0, fallback);
        // Returns the array to the pool; it must not be read afterwards.
        a.recycle();
        return color;
    }
}
