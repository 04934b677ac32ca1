/*
 * Preference screen that inflates the one_signal_preferences XML and then hands itself to
 * NotificationSetup.attach once those preferences exist.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.one_signal_preferences);
        NotificationSetup.attach(this);
    }

}
