/*
 * Drives the two audio screens through the track context menu and checks that setting a sound ends
 * in SetRingtoneService. The checks cover the started intent, the file copied into the public
 * folder for that sound, the MediaStore row inserted for it, the Settings.System default pointing
 * at that row, and the local broadcast that follows. Each screen's gates come first: the
 * write-settings screen, the storage permission request with its rationale dialog, and refusals
 * shown as toasts. Robolectric only queues the services the screens start, and runService runs
 * them by hand, so every step can be inspected.
 */
package com.torvevio.mahraganat.komtyndrii;

import static com.torvevio.mahraganat.komtyndrii.TestDevice.item;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A track set as ringtone, notification or alarm sound from its context menu (groups 1, 2, 3),
 * through the service the screen starts; then the screens' refusals and a failing copy.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prefix of the service's action and extra names, used for the two broadcast actions and the
     * RINGTONE_TYPE and ERROR_MESSAGE extras.
     */
    private static final String PREFIX = "com.torvevio.mahraganat.komtyndrii.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Body served as /wake.mp3; the downloaded copy must hold exactly these bytes.
     */
    private static final byte[] SONG = {9, 8, 7, 6, 5};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Local broadcasts received during a test, in arrival order; the assertions expect exactly one
     * per service run.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Created anew for every test and closed in tearDown.
     */
    private LocalServer server;

    @Before
    public void setUp() throws IOException {
        // Every test starts with storage mounted and granted, so only the gate that a test changes
        // can stop the request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        // Robolectric's FakeMediaProvider follows scoped storage and refuses _data; the app targets
        // API 28, where _data is how a file is added. Without a provider the resolver records rows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // Listens for both outcomes of the service, success and error, on the local broadcast
        // manager.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // wake.mp3 serves SONG as audio/mpeg for the download case; gone.mp3 answers 404 to make
        // the copy fail.
        server = new LocalServer().serve("/wake.mp3", 200, "audio/mpeg", SONG)
                .serve("/gone.mp3", 404, "text/plain", "gone");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void ringtoneAfterTheWriteSettingsScreen() throws IOException {
        // With the write-settings app op refused, a ringtone request asks first. The dialog's
        // positive button opens the system write-settings screen for this package, and no service
        // starts yet.
        setCanWriteSettings(false);
        Activity screen = open(Audio570508.class);
        select(screen, 1, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertNull(startedSetRingtone());

        // The app op is allowed before the settings screen returns. The result code is
        // RESULT_CANCELED, yet the service still starts, so the outcome follows the permission and
        // not the result code. Group 1, index 0 copies chime_a.wav from the screen's assets.
        setCanWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertSoundSet(1, Environment.DIRECTORY_RINGTONES, "chime_a.wav", asset("Audio570508/chime_a.wav"),
                MediaStore.Audio.AudioColumns.IS_RINGTONE, Settings.System.RINGTONE);
    }

    @Test
    public void notificationAfterTheStoragePermission() throws IOException {
        // With storage denied, the notification item asks for the permission, using the menu
        // group, 2, as the request code.
        shadowOf(app).denyPermissions(STORAGE);
        Activity screen = open(Audio570474.class);
        select(screen, 2, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertNull(startedSetRingtone());

        shadowOf(app).grantPermissions(STORAGE);
        // Robolectric's FakeMediaProvider follows scoped storage and refuses _data; the app targets
        // API 28, where _data is how a file is added. Without a provider the resolver records rows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // Delivering the grant resumes the pending request, and the service starts for track 1,
        // tone_b.wav.
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertSoundSet(2, Environment.DIRECTORY_NOTIFICATIONS, "tone_b.wav", asset("Audio570474/tone_b.wav"),
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Settings.System.NOTIFICATION_SOUND);
    }

    @Test
    public void alarmFromARemoteTrackIsDownloaded() throws IOException {
        Activity screen = open(Audio570474.class);
        // Track 2 becomes a remote track on the local server, so the service must download it
        // rather than copy an asset.
        AudioItem song = item(screen, 2);
        song.type = AudioItem.TrackType.REMOTE;
        song.uri = server.url("/wake.mp3");
        select(screen, 3, 2);
        // Group 3 is the alarm, yet the service receives RINGTONE_TYPE 4. The copy is named after
        // the URL's last path segment, and its row carries the MIME type and the track's title.
        ContentValues row = assertSoundSet(4, Environment.DIRECTORY_ALARMS, "wake.mp3", SONG,
                MediaStore.Audio.AudioColumns.IS_ALARM, Settings.System.ALARM_ALERT);
        assertEquals("audio/mpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(song.title, row.getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void failedCopyBroadcastsErrorAndSetsNothing() {
        Activity screen = open(Audio570508.class);
        // A 404 for the remote track makes the copy fail. The result is exactly one ERROR
        // broadcast with a message, no MediaStore insert and no notification default.
        item(screen, 1).type = AudioItem.TrackType.REMOTE;
        item(screen, 1).uri = server.url("/gone.mp3");
        select(screen, 2, 1);
        runService(startedSetRingtone());
        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
        assertNotNull(broadcasts.get(0).getStringExtra(PREFIX + "ERROR_MESSAGE"));
        assertEquals(0, resolver().getInsertStatements().size());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void liveStreamMissingStorageAndNoPhoneEndInTheirToast() {
        // Each refusal is checked on both screens. Storage and phone type are restored at the end
        // of each pass, so the second screen starts from the same state.
        for (Class<? extends Activity> cls : screens()) {
            Activity screen = open(cls);
            // A live track, unmounted external storage and a device with no phone radio each end
            // in their own toast and no service start.
            item(screen, 0).type = AudioItem.TrackType.LIVE;
            select(screen, 2, 0);
            assertRefused(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)));

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            select(screen, 3, 1);
            assertRefused(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            select(screen, 1, 1);
            assertRefused(app.getString(R.string.unable_to_set_ringtone_on_wifi));
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
    }

    @Test
    public void deniedStoragePermissionEndsTheRequest() {
        for (Class<? extends Activity> cls : screens()) {
            // Rationale is forced on, so an alarm request shows the explanation dialog before the
            // permission request. Denying then ends the request with neither a service start nor a
            // toast.
            shadowOf(app).denyPermissions(STORAGE);
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            Activity screen = open(cls);
            select(screen, 3, 0);
            AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.file_save_permission_request), message(explain));
            explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(3, request.requestCode);

            screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(startedSetRingtone());
            assertNull(ShadowToast.getLatestToast());
        }
    }

    /** Runs the started service; checks the copy, the MediaStore row, the default and the broadcast. */
    private ContentValues assertSoundSet(int type, String folder, String name, byte[] content, String flag,
            String setting) throws IOException {
        // Takes the screen's start of the service off the queue and checks the sound type it
        // carries before running it.
        Intent started = startedSetRingtone();
        assertEquals(type, started.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        runService(started);

        // The copy goes to the public directory for that sound, such as
        // Environment.DIRECTORY_ALARMS for an alarm, under the given file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        // The first recorded insert is read because setUp left no MediaStore provider. It must
        // target the external audio table with DATA set to the copy's absolute path.
        ShadowContentResolver.InsertStatement insert = resolver().getInsertStatements().get(0);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        ContentValues row = insert.getContentValues();
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // Only the flag for this sound is true; the other two must be present and false, since a
        // missing value reads as null and fails.
        for (String column : new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}) {
            assertEquals(column, column.equals(flag), row.getAsBoolean(column));
        }
        // The default for this sound must be a row URI in the external audio table, that URI
        // followed by a slash and digits, such as /12.
        String sound = Settings.System.getString(app.getContentResolver(), setting);
        assertTrue(sound, sound.matches(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/\\d+"));
        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0).getAction());
        return row;
    }

    private void assertRefused(String toast) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(startedSetRingtone());
    }

    /**
     * Builds and creates the IntentService and handles the intent on the test thread. Idling
     * afterwards delivers the local broadcast, which LocalBroadcastManager hands out through the
     * main looper.
     */
    private void runService(Intent intent) {
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next SetRingtoneService start, or null. */
    private Intent startedSetRingtone() {
        // Robolectric queues every started service. Entries for other services are skipped and
        // dropped, and a returned intent is consumed, so a later call sees only newer starts.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private void setCanWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this uid and package: MODE_ERRORED sends a ringtone
        // request to the write-settings dialog, and MODE_ALLOWED lets it through.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getOpPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private ShadowContentResolver resolver() {
        // With no provider registered, the shadow records insert statements rather than passing
        // them on.
        return shadowOf(app.getContentResolver());
    }

    private byte[] asset(String path) throws IOException {
        try (InputStream in = app.getAssets().open(path)) {
            // Sized from available() and filled by one read; the assertion fails the test on a
            // short read rather than comparing partial bytes.
            byte[] buffer = new byte[in.available()];
            assertEquals(buffer.length, in.read(buffer));
            return buffer;
        }
    }

    private static String message(AlertDialog dialog) {
        // Reads the dialog's text from the standard android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static List<Class<? extends Activity>> screens() {
        return Arrays.asList(Audio570474.class, Audio570508.class);
    }

    private Activity open(Class<? extends Activity> cls) {
        // Both services are bound through TestDevice before the screen is built. setup() then
        // takes the activity through create, start and resume, and idling runs any work it posted.
        TestDevice.bindAsDevice(AudioService.class, "com.torvevio.mahraganat.komtyndrii.audio.action.START");
        TestDevice.bindAsDevice(AudioCacheService.class, AudioCacheService.ACTION_START);
        Activity screen = Robolectric.buildActivity(cls, new Intent(app, cls)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Delivers the track's context-menu item of that group. */
    private static void select(Activity screen, int group, int index) {
        // The group picks the sound (1 ringtone, 2 notification, 3 alarm), and the item id is the
        // track's position in the screen's list.
        RoboMenuItem menuItem = new RoboMenuItem(screen);
        menuItem.setGroupId(group);
        menuItem.setItemId(index);
        screen.onContextItemSelected(menuItem);
        // Idling lets the dialog, toast, permission request or service start caused by the
        // selection appear before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
