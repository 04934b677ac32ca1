/*
 * Reads one boolean from the default shared preferences, the same store the settings switch
 * writes, and passes it on to AndromoApplication.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

/**
 * Applies the stored settings at app start.
 */
public class SettingsInitializer {

    /**
     * Applies the stored "enable_analytics_fa" choice (on until switched off in the settings):
     * analytics starts when it is on and is stopped when it is off.
     */
    public static void init() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext());
        // configureAnalytics takes the off flag, hence the negation. A stored false passes true
        // and stops analytics; with nothing stored, the default true passes false.
        AndromoApplication.configureAnalytics(!prefs.getBoolean("enable_analytics_fa", true));
    }
}
