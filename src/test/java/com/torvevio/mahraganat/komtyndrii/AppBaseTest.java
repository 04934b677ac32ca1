/*
 * Runs under Robolectric, which creates the application from the manifest for each test, so its
 * start-up has already run. Each test builds screens with ActivityController, drives lifecycle
 * steps by hand, and idles the main looper where work is posted. The shared static state is the
 * analytics holder, the visibility listener and the logged events; the @After method resets them
 * so the tests do not depend on their order.
 */
package com.torvevio.mahraganat.komtyndrii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app base: the application's start, visibility across screens, each screen's toolbar, Up,
 * colours, analytics and ad hook, and the analytics switch of the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppBaseTest {

    /**
     * This is the instance Robolectric created and started; the settings test calls its onCreate
     * again to stand for a new app start.
     */
    private final AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so the screens built below can reach both services through their
     * start actions.
     */
    @Before
    public void bindServicesAsDevice() {
        TestDevice.bindAsDevice(AudioService.class, "com.torvevio.mahraganat.komtyndrii.audio.action.START");
        TestDevice.bindAsDevice(AudioCacheService.class, AudioCacheService.ACTION_START);
    }

    @After
    public void clearStatics() {
        // Static state outlives a test; each start must set it again.
        AnalyticsHolder.firebaseAnalytics = null;
        // A listener left set would keep collecting changes from a later test's screens.
        AndromoApplication.visibilityListener = null;
        events().clear();
    }

    @Test
    public void appStartRunsTheInitializers() {
        // getAppContext returns the very application object.
        assertSame(app, AndromoApplication.getAppContext());
        // SettingsInitializer applied the default choice: analytics on.
        assertNotNull(AnalyticsHolder.firebaseAnalytics);
    }

    @Test
    public void visibleOnTheFirstStartAndHiddenWhenTheLastStops() {
        // Collects every visibility change in order, so each assertion checks both the values and
        // that no extra change was sent.
        final List<Boolean> changes = new ArrayList<>();
        AndromoApplication.visibilityListener = new AndromoApplication.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                changes.add(visible);
            }
        };
        // setup runs create, start and resume, so the first screen to start reports visible once.
        ActivityController<Audio570474> first = Robolectric.buildActivity(Audio570474.class).setup();
        assertEquals(Arrays.asList(true), changes);
        // Moving on: the second screen starts before the first one stops.
        first.pause();
        ActivityController<Audio570508> second = Robolectric.buildActivity(Audio570508.class).setup();
        // Stopping the first screen while the second is started sends nothing, because the app
        // stays visible.
        first.stop();
        assertEquals(Arrays.asList(true), changes);
        // Once no screen is started, the app reports hidden; starting one again reports visible.
        second.pause().stop();
        assertEquals(Arrays.asList(true, false), changes);
        second.start();
        assertEquals(Arrays.asList(true, false, true), changes);
    }

    @Test
    public void eachScreenHasItsToolbarColoursAndUpOnlyBelowItsParent() {
        Audio570474 parent = Robolectric.buildActivity(Audio570474.class).setup().get();
        Audio570508 child = Robolectric.buildActivity(Audio570508.class).setup().get();
        assertScreen(parent, R.string.Audio570474_activity_title, false);
        assertScreen(child, R.string.Audio570508_activity_title, true);

        // Up leads from the second screen to the first one (activity_000_classes).
        assertEquals(Audio570474.class.getName(),
                child.getSupportParentActivityIntent().getComponent().getClassName());
        // The first screen has no parent, so there is no parent intent and no Up.
        assertNull(parent.getSupportParentActivityIntent());
    }

    /**
     * Checks a screen's toolbar title, its Up flag and the tint of two of its controls.
     */
    private static void assertScreen(AndromoActivity screen, int title, boolean up) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(title), toolbar.getTitle().toString());
        assertEquals(up, hasUp(screen));
        // The controls take the toolbar theme's text colour (white on the dark toolbar); the mode
        // indicators are dimmed by the theme's disabled alpha (0.26).
        assertEquals(filter(Color.WHITE), ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        // 0x42 is round(255 × 0.26) = 66, which matches getInactiveColor applied to white.
        assertEquals(filter(0x42ffffff), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    /**
     * The expected filter uses SRC_IN, which paints the icon's shape in the given colour;
     * assertEquals compares it with the filter the view holds.
     */
    private static PorterDuffColorFilter filter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private static boolean hasUp(AppCompatActivity screen) {
        // True when the DISPLAY_HOME_AS_UP bit is set in the action bar's display options.
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /** The second screen with other parent class names; counts its ad loads. */
    public static class ProbeScreen extends Audio570508 {
        /**
         * Static because Robolectric constructs the activity itself, so each test sets it before
         * building a screen.
         */
        static String[] parents;
        int adLoads;

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        public void onDelayedAdLoad() {
            // super runs first, so the screen's own ad loading still happens; the counter only
            // records each call.
            super.onDelayedAdLoad();
            adLoads++;
        }
    }

    @Test
    public void aParentMustBeAnExistingActivityOtherThanTheScreen() {
        // An unknown class name and the screen itself: no parent is reachable.
        ProbeScreen.parents = new String[] {"com.torvevio.mahraganat.komtyndrii.NoSuchScreen",
                ProbeScreen.class.getName()};
        ActivityController<ProbeScreen> controller = Robolectric.buildActivity(ProbeScreen.class).setup();
        // The ad hook is posted, so the looper must run before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hasUp(controller.get()));
        // The ad hook ran once the screen was shown, and does not run again on a new resume.
        assertEquals(1, controller.get().adLoads);
        // A new resume after a pause must not run the hook again.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, controller.get().adLoads);

        // The unknown name is passed over, and the next entry, an existing other activity, becomes
        // the parent, so Up appears.
        ProbeScreen.parents = new String[] {"com.torvevio.mahraganat.komtyndrii.NoSuchScreen",
                Audio570508.class.getName()};
        assertTrue(hasUp(Robolectric.buildActivity(ProbeScreen.class).setup().get()));
    }

    @Test
    public void screenAndPlayEventsAreRecordedOnlyWhileAnalyticsIsOn() {
        Audio570508 screen = Robolectric.buildActivity(Audio570508.class).setup().get();
        // Selecting track 0 logs a play event after the screen view that was logged during setup.
        screen.onTrackSelected(0);
        List<Pair<String, Bundle>> events = events();
        assertEquals(2, events.size());
        assertEquals("screen_view", events.get(0).first);
        assertEquals(screen.getString(R.string.Audio570508_activity_title), events.get(0).second.getString("screen_name"));
        assertEquals("audio_event", events.get(1).first);
        assertEquals("Play", events.get(1).second.getString("action"));
        // The label is the screen's class simple name, while screen_name is its title string.
        assertEquals("Audio570508", events.get(1).second.getString("label"));

        // configureAnalytics(true) turns recording off. A new screen and a new play then add
        // nothing, so the count stays at 2.
        AndromoApplication.configureAnalytics(true);
        Robolectric.buildActivity(Audio570508.class).setup().get().onTrackSelected(0);
        assertEquals(2, events.size());
    }

    @Test
    public void settingsSwitchStopsAndStartsAnalyticsAndTheChoiceHoldsAtTheNextStart() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment at once; idling then lets the preference list lay out
        // its rows.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // The analytics switch is the first row, and it is checked because nothing is stored yet.
        View row = fragment.getListView().getChildAt(0);
        assertEquals(host.getString(R.string.pref_enable_analytics),
                ((TextView) row.findViewById(android.R.id.title)).getText().toString());
        TwoStatePreference pref = (TwoStatePreference) fragment.findPreference("enable_analytics_fa");
        assertTrue(pref.isChecked());

        // Clicking the row toggles the switch, stops analytics at once and stores false.
        row.performClick();
        assertFalse(pref.isChecked());
        assertNull(AnalyticsHolder.firebaseAnalytics);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enable_analytics_fa", true));
        // Running onCreate again reapplies the stored false, so analytics stays off.
        app.onCreate();
        assertNull(AnalyticsHolder.firebaseAnalytics);

        row.performClick();
        assertTrue(pref.isChecked());
        assertNotNull(AnalyticsHolder.firebaseAnalytics);
        // Cleared by hand, so the non-null result after onCreate shows that the restart set it,
        // not the click.
        AnalyticsHolder.firebaseAnalytics = null;
        app.onCreate();
        assertNotNull(AnalyticsHolder.firebaseAnalytics);
    }

    /**
     * Returns the events logged on the app's FirebaseAnalytics instance during the test; they are
     * cleared after each test.
     */
    private List<Pair<String, Bundle>> events() {
        return FirebaseAnalytics.getInstance(app).getLoggedEvents();
    }
}
