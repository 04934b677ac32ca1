/*
 * Unlike the real SDK, which uploads events and offers no read-back, this singleton only keeps
 * them in a list that this class never clears.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Firebase Analytics SDK, which this build does not include. It sends nothing
 * anywhere: it keeps the collection flag and, in order, the events logged while collection is on,
 * in memory, where the app's tests read them.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;
    private final List<Pair<String, Bundle>> loggedEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /**
     * Keeps the event (a copy of its parameters) when collection is on, and drops it when it is off.
     */
    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            loggedEvents.add(new Pair<>(name, params == null ? null : new Bundle(params)));
        }
    }

    /**
     * The events kept so far: name and parameters.
     */
    public List<Pair<String, Bundle>> getLoggedEvents() {
        return loggedEvents;
    }
}
