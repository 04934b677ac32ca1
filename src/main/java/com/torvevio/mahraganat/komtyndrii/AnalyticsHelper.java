/*
 * Turns Firebase Analytics collection on or off. disable also clears the instance that
 * AnalyticsHolder records through, so its tracking calls do nothing; enable only turns collection
 * on and leaves setting that instance to its caller.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Switches Firebase Analytics collection on and off for AndromoApplication.configureAnalytics.
 */
public class AnalyticsHelper {

    /**
     * Stops collection and drops the instance AnalyticsHolder records through, so nothing is
     * recorded until analytics is enabled again.
     */
    public static void disable() {
        // Cleared before the context check, so tracking stops even when no app context exists yet.
        AnalyticsHolder.firebaseAnalytics = null;
        // The app context is null until AndromoApplication.onCreate has run.
        Context context = AndromoApplication.getAppContext();
        if (context != null) {
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(false);
        }
    }

    public static void enable(Context context) {
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
    }
}
