/*
 * Handles each request on the IntentService worker thread, one intent at a time: it reads the
 * three extras, picks the public folder from the type, copies the track there, registers the copy
 * with MediaStore and sets it as the system default. Every step throws on failure, and the single
 * catch turns any exception into an ERROR broadcast carrying its message, so each handled intent
 * ends in one broadcast. The action and extra keys all share the class-name prefix.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound. The screens start it with the
 * item, the playlist's asset folder and the RingtoneManager type (1, 2 or 4). The track is copied
 * (a bundled asset, or downloaded from its URI) into the matching public folder, added to the
 * MediaStore with the matching flag and set as the default of that type. The outcome is sent as a
 * local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.torvevio.mahraganat.komtyndrii.SetRingtoneService.";
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /**
     * Both actions go out through LocalBroadcastManager, so only receivers registered in this
     * process see them.
     */
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";
    private static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes the uri read below throw NullPointerException, which the catch
        // reports as ERROR.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra the request is treated as a ringtone (type 1).
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        try {
            // Any type other than 1, 2 or 4 throws here, before anything is written.
            File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
            // The result is not checked; if the folder is still missing, opening the output file
            // throws instead.
            dir.mkdirs();
            // The copy keeps the last path segment of the item's URI, so asset "songs/a.mp3"
            // becomes a.mp3 in the folder, and a second track with the same name overwrites it.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // The copy must finish first, because addToMediaStore reads the file's length for its
            // size column.
            String mimeType = copyItem(item, folder, file);
            Uri uri = addToMediaStore(file, item.title, mimeType, type);
            // Only the default for this type changes; the defaults of the other two types keep
            // their values.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcastManager.sendBroadcast(new Intent(ACTION_RINGTONE_SET));
        } catch (Exception e) {
            // getMessage may return null, in which case the extra holds null.
            Intent error = new Intent(ACTION_ERROR);
            error.putExtra(ERROR_MESSAGE, e.getMessage());
            broadcastManager.sendBroadcast(error);
        }
    }

    /**
     * Maps the RingtoneManager type to the public folder name: 1 to Ringtones, 2 to Notifications,
     * 4 to Alarms.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Copies the asset folder/uri (just uri when the folder is null or empty), or downloads the
     * item's URI, into file. Returns the MIME type: the server's for a download, otherwise the one
     * the file name implies.
     */
    private String copyItem(AudioItem item, String folder, File file) throws IOException {
        // The first guess comes from the file extension; it is null when the extension is unknown,
        // and assets always keep it.
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        InputStream in;
        if (item.isAsset()) {
            // A folder of "pl" and uri "a.mp3" open asset "pl/a.mp3"; with no folder, the uri is
            // the asset path itself.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        } else {
            // getInputStream sends the request and throws when the connection or response fails.
            URLConnection connection = new URL(item.uri).openConnection();
            in = connection.getInputStream();
            // The server's type, when it sends one, replaces the guess, since a download's
            // extension need not match its content.
            if (connection.getContentType() != null) {
                mimeType = connection.getContentType();
            }
        }
        // The nested finally blocks close the output before the input, and they close the input
        // even when the output file cannot be opened.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 only at end of stream. Only count bytes are written, because the
                // last read usually fills the buffer only partly.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return mimeType;
    }

    /**
     * Replaces any MediaStore row for the file's path with a new one flagged for the given type
     * only, and returns its content URI.
     */
    private Uri addToMediaStore(File file, String title, String mimeType, int type) throws IOException {
        // The absolute path is both the DATA value and the key that finds an older row.
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // For a valid type, exactly one of the three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // IS_MUSIC false keeps the copy out of the music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Deleting first means repeated requests for the same file, e.g. once as ringtone and then
        // as alarm, leave one row carrying the latest flags.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + " = ?", new String[] { path });
        Uri uri = resolver.insert(contentUri, values);
        // insert returns null when the provider does not add the row; throwing here sends that
        // case down the ERROR path.
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return uri;
    }
}
