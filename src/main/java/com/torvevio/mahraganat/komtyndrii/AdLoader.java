/*
 * Three static entry points with empty bodies: whatever the arguments, including a null activity
 * or layout, and whatever the order of calls, nothing happens.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not include: no ad network is contacted and
 * no ad is shown. The app calls it where ads are set up: init at app start, loadInto with a
 * screen's ad layout, refresh when a playlist is read again. Each call leaves the app as it is.
 */
public class AdLoader {

    public static void init() {
    }

    public static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
