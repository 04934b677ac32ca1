/*
 * Installs MultiDex before anything else, then in onCreate counts started activities to tell one
 * static listener when the app's first activity starts and its last one stops. It caches the
 * application context and resources in statics before running the settings, ad and crash-reporting
 * init calls. configureAnalytics reads the cached context, so it relies on onCreate having run
 * first.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AndromoApplication extends AirBopApplication {

    /**
     * Only one listener is held; assigning a new one replaces the old. It hears only the
     * transitions from zero to one and from one to zero started activities.
     */
    public static VisibilityListener visibilityListener;
    /**
     * Number of activities that are between onActivityStarted and onActivityStopped.
     */
    public int startedActivityCount = 0;

    public static Context getAppContext() {
        return appContext;
    }

    private static Context appContext;
    private static Resources resources;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so that classes in secondary dex files can be loaded by the
        // time onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                // Switching from activity A to B starts B (count 2) before A stops (back to 1), so
                // no false hidden-then-visible pair is reported.
                if (startedActivityCount == 1) {
                    if (visibilityListener!=null) {
                        visibilityListener.onVisibilityChanged(true);
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                if (startedActivityCount == 0) {
                    if (visibilityListener!=null) {
                        visibilityListener.onVisibilityChanged(false);
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
        resources = getResources();
        appContext = getApplicationContext();
        SettingsInitializer.init();
        AdLoader.init();
        CrashReporter.init(this);
    }

    // When true, analytics is switched off and the preference is cleared; otherwise Firebase Analytics is started.
    static void configureAnalytics(boolean optOut) {
        if (optOut) {
            AnalyticsHelper.disable();
            // If onCreate has not yet cached the context, the stored preference keeps its previous
            // value.
            if (appContext!=null) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
                if (pref != null) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("enable_analytics_fa", false);
                    editor.apply();
                }
            }
        } else {
            AnalyticsHelper.enable(appContext);
            AnalyticsHolder.firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
        }
    }

    /**
     * Receives true when the started-activity count rises to 1 and false when it drops to 0.
     */
    public interface VisibilityListener {
        public void onVisibilityChanged(boolean visible);
    }
}
