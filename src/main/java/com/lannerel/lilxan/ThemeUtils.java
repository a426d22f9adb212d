package com.lannerel.lilxan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute names, or 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * The resource, such as a style, that a theme attribute names, or 0.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resourceId = values.getResourceId(0, 0);
        values.recycle();
        return resourceId;
    }

    static Context wrap(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * Icons on a bar take the bar theme's primary text colour.
     */
    static int getIconColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * An indicator that is off is the icon colour dimmed by the theme's disabledAlpha, so it
     * tells apart from one that is on.
     */
    static int getIndicatorColor(Context themedContext, int iconColor) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return (iconColor & 0x00FFFFFF) | (Math.round(Color.alpha(iconColor) * alpha) << 24);
    }
}
