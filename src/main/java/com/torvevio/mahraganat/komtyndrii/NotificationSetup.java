/*
 * Puts a listener on the analytics switch of a settings fragment and passes the negated new value
 * of each change to AndromoApplication.configureAnalytics. attach must run after the fragment's
 * preferences are loaded, because the key is looked up at once.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Connects the settings screen's preferences to the app.
 */
public class NotificationSetup {

    /**
     * Switching "enable_analytics_fa" off stops analytics, and switching it on starts it.
     */
    public static void attach(PreferenceFragmentCompat fragment) {
        fragment.findPreference("enable_analytics_fa").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AndromoApplication.configureAnalytics(!(Boolean) newValue);
                // Returning true lets the preference store the new value.
                return true;
            }
        });
    }
}
