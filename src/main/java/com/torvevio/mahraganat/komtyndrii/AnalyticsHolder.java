/*
 * Builds Firebase events for custom events and screen views. Both track methods funnel into log,
 * which sends through the static firebaseAnalytics field and drops the event when that field is
 * null, so the field doubles as the on/off switch.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

/**
 * Records the app's analytics through Firebase Analytics. firebaseAnalytics is set while analytics
 * is on (AndromoApplication.configureAnalytics) and null while it is off, when nothing is recorded.
 */
public class AnalyticsHolder {

    public static FirebaseAnalytics firebaseAnalytics;

    /**
     * Logs the event "category_event" (category in lower case) with the action and label, e.g.
     * ("Audio", "Play", "Audio570508") gives audio_event with action Play and label Audio570508.
     */
    public static void trackEvent(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        // Locale.US keeps the lower-casing the same whatever the device language is.
        log(category.toLowerCase(Locale.US) + "_event", params);
    }

    /**
     * Logs a screen_view of the screen with the given type and title.
     */
    public static void trackScreen(String type, String title) {
        Bundle params = new Bundle();
        params.putString("screen_class", type);
        params.putString("screen_name", title);
        log("screen_view", params);
    }

    private static void log(String name, Bundle params) {
        // Read once into a local, so a disable that sets the field to null between the check and
        // the call cannot cause a NullPointerException.
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics != null) {
            analytics.logEvent(name, params);
        }
    }
}
