package com.pritafen.animemusicpiano;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from a theme that an attribute points at (the toolbar theme). The theme handle is the theme's
 * style id; its colours are read with the resources of the Context that opened it.
 */
public class ThemeAttrs {

    /**
     * Set by getThemeStyle; the colour readers below need it to have been called first with a
     * Context.
     */
    private static Resources resources;

    /** The resource id the attribute refers to in the context's theme, 0 if it does not resolve. */
    public static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a chain of attribute references is followed to the final
        // resource id.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** Opens the theme style for the colour readers below and returns its handle. */
    public static int getThemeStyle(Context context, int styleRes) {
        // The handle is just the style id; only the Resources are kept.
        resources = context.getResources();
        return styleRes;
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(int themeStyle) {
        // -1 (white) when the theme has no primary text colour.
        return readColor(themeStyle, android.R.attr.textColorPrimary, -1);
    }

    /** The theme's secondary text colour, or fallback if the theme has none. */
    public static int getSecondaryColor(int themeStyle, int fallback) {
        return readColor(themeStyle, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour of an attribute of the context's theme. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    private static int readColor(int themeStyle, int attr, int fallback) {
        // A fresh theme each time, so styles applied earlier do not carry over; force is true so
        // the style's values win.
        Resources.Theme theme = resources.newTheme();
        theme.applyStyle(themeStyle, true);
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
