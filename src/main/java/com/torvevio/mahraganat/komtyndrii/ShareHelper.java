/*
 * Resolves the app's display name either from a string resource id or from the application label.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.content.Context;

/**
 * The app name that share texts fall back to.
 */
public final class ShareHelper {

    private ShareHelper() {
    }

    /**
     * @return the string resource of the app's label (the manifest's android:label), or 0 when
     * the label is plain text.
     */
    public static int getAppNameResId(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * @param resId a string resource id from getAppNameResId; 0 or -1 reads the label itself.
     */
    public static String getAppName(Context context, int resId) {
        // Only positive ids are looked up, so the 0 from a literal label and a -1 both fall
        // through.
        if (resId > 0) {
            return context.getString(resId);
        }
        // loadLabel handles both a resource and a literal label, and falls back to the package
        // name when there is none.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
