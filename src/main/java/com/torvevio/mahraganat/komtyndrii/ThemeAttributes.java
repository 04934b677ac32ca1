/*
 * Each reader resolves one attribute against the context's theme through a one-element TypedArray.
 * It reads index 0 with a default value and recycles the array before returning.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public class ThemeAttributes {

    /**
     * The colour the theme gives attr, or 0 when the theme does not set it.
     */
    public static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        // recycle must come after the read, because the array is reused once it is handed back.
        a.recycle();
        return color;
    }

    /**
     * The resource (e.g. a style) the theme's attr refers to, or 0 when the theme does not set it.
     */
    public static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The context with the theme resource themeResId laid over its own theme.
     */
    public static Context wrap(Context context, int themeResId) {
        // Returns a new wrapper and leaves the passed context unchanged.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * color dimmed the way the theme draws inactive controls: its alpha is scaled by the theme's
     * disabledAlpha. Example: 0xffffffff with disabledAlpha 0.5 gives 0x80ffffff.
     */
    public static int getInactiveColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // When the theme has no disabledAlpha, the factor is 1 and the colour is left as it is.
        float disabledAlpha = a.getFloat(0, 1f);
        a.recycle();
        // The mask keeps the RGB bits, and the scaled alpha replaces the top byte. For white at
        // 0.26, round(255 × 0.26) = 66, which gives 0x42ffffff.
        return (color & 0x00ffffff) | (Math.round(Color.alpha(color) * disabledAlpha) << 24);
    }
}
