/*
 * Finds every activity of this package that answers the launcher intent, requires both audio
 * screens among them, and builds each one with a copy of that intent. After the main looper runs,
 * the window is laid out at 480 × 800. The titles shown in the list are then compared with the
 * screen's <name>_track_titles array, and the drawn window is saved as a PNG.
 */
package com.torvevio.mahraganat.komtyndrii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this host: each launcher screen is opened the way Android opens it
 * (the Application, the activity lifecycle, the services bound as a device binds them),
 * what it shows is printed, and a screenshot of it is written to target/.
 * README: mvn -q test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsEachLauncherScreenWithItsTracks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> screens = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            screens.add(info.activityInfo.name);
        }
        assertTrue(screens.contains(Audio570474.class.getName()));
        assertTrue(screens.contains(Audio570508.class.getName()));

        // Bound before any screen is built, so each screen can reach the services while it starts.
        TestDevice.bindAsDevice(AudioService.class, "com.torvevio.mahraganat.komtyndrii.audio.action.START");
        TestDevice.bindAsDevice(AudioCacheService.class, AudioCacheService.ACTION_START);
        for (String name : screens) {
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            // The copy keeps the MAIN action and LAUNCHER category and adds the explicit class.
            Intent intent = new Intent(launcher).setClassName(app, name);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Runs posted work, such as filling the list, before anything is read from the screen.
            shadowOf(Looper.getMainLooper()).idle();

            // The array is found by name, e.g. Audio570474_track_titles. A missing array gives id
            // 0, and getStringArray then throws.
            String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(
                    cls.getSimpleName() + "_track_titles", "array", app.getPackageName()));
            RecyclerView recycler = activity.findViewById(R.id.recycler);
            View decor = activity.getWindow().getDecorView();
            // The window is measured and placed at a fixed 480 × 800. This gives the list a height
            // to fill with rows and gives the drawing the same size as the bitmap.
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);

            System.out.println("== " + cls.getSimpleName() + ": " + activity.getTitle());
            System.out.println("   now playing: " + text(activity, R.id.track_title)
                    + "  " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total)
                    + "  play " + shown(activity, R.id.play) + ", pause " + shown(activity, R.id.pause));
            // The adapter must hold every title in the array.
            assertEquals(titles.length, recycler.getAdapter().getItemCount());
            for (int i = 0; i < recycler.getChildCount(); i++) {
                TextView title = recycler.getChildAt(i).findViewById(R.id.title);
                System.out.println("   " + (i + 1) + ". " + title.getText());
                assertEquals(titles[i], title.getText().toString());
            }
            // Every row must be on screen, so all tracks have to fit in 800 pixels; a longer list
            // fails here.
            assertEquals(titles.length, recycler.getChildCount());

            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // Written under target in the working directory; mkdirs creates that folder when it is
            // absent.
            File png = new File("target", cls.getSimpleName() + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot: " + png.getPath());
        }
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A screen without the view prints "-" instead of failing.
        return view == null ? "-" : view.getText().toString();
    }

    private static String shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // INVISIBLE and GONE both count as hidden, as does a missing view.
        return view != null && view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
