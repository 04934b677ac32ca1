/*
 * Base activity that fixes the order of a screen's setup: the layout hook, toolbar and Up button
 * in onCreate, then colours, screen analytics and the deferred ad hook in onPostCreate. Up
 * navigation is resolved by NavigationHelper, which tries each class name the screen lists and
 * takes the first loadable activity class other than the screen's own.
 * getSupportParentActivityIntent builds the Up intent from that class.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook,
 * installs its toolbar as the action bar and shows Up when a parent screen is reachable. Once the
 * screen has built its controls they get the toolbar colours, the screen is logged for analytics,
 * and onDelayedAdLoad runs after the screen is first shown.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById so the toolbar view exists; screens set their layout in
        // this hook rather than calling setContentView themselves.
        setContentView();
        if (isToolbarEnabled()) {
            // Screens whose isToolbarEnabled is false keep whatever action bar their theme gives,
            // possibly none.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        ActionBar actionBar = getSupportActionBar();
        // Null when there is neither an installed toolbar nor a theme action bar, in which case no
        // Up button is configured.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the subclass's onCreate, so its controls exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No swatch and no toolbar colour yet: the controls take the toolbar theme's colours.
        onToolbarSwatchReady(-1, -1);
        // Logged on every creation, including a recreation after a configuration change, because
        // onPostCreate runs each time.
        AnalyticsHolder.trackScreen(getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
        // The decor view runs this once it is attached to the window, i.e. when the screen shows.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Sets the screen's layout; called first in onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * Class names of the screens Up may lead to (see NavigationHelper).
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * toolbarColor -1 means no background colour for the controls; swatchRgb -1 means the colours
     * come from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int swatchRgb);

    /**
     * Runs once the screen is first shown; screens load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu: the menu is shown when show is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean show) {
        // The return value alone decides whether the menu shows; super's result is not used.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    /**
     * Up leads to the reachable parent screen.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        Class<?> parent = NavigationHelper.findParent(this);
        // When no listed parent loads, super's result comes from the parent declared in the
        // manifest, which may also be null.
        return parent != null ? new Intent(this, parent) : super.getSupportParentActivityIntent();
    }

    public static class NavigationHelper {

        /**
         * True when one of the screen's parent class names is an activity class in this build
         * than the screen's own. style is the navigation style the screens use ("material").
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(AndromoActivity activity) {
            // The array order is the priority: the first class that loads wins, e.g. {"x.Missing",
            // "x.MainActivity"} gives MainActivity.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> cls = Class.forName(name);
                    // Rejects classes that are not activities and the screen's own class, so Up
                    // never leads back to the same screen.
                    if (Activity.class.isAssignableFrom(cls) && cls != activity.getClass()) {
                        return cls;
                    }
                } catch (ClassNotFoundException e) {
                    // Not in this build, so not reachable.
                }
            }
            return null;
        }
    }
}
