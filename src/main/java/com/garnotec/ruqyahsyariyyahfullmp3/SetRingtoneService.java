/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the
 * AudioItem, the folder and the ringtone type from extras. copyToStorage then reads the source
 * through open (an app asset or an HTTP download) and writes it into the public folder that
 * directoryFor picks for the type. The returned media store Uri becomes the system default for
 * that type. From Android Q on, the media store creates the file from DISPLAY_NAME and
 * RELATIVE_PATH; before that, the file is written directly and registered by its DATA path. Any
 * IOException or RuntimeException, a missing url or a null Uri results in ERROR instead of
 * RINGTONE_SET.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public ringtone, notification or alarm folder, registers it in the media
 * store and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR when done.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Callers build their intents and result filters from these constants, so extras and actions
     * share this one namespace.
     */
    private static final String PREFIX = "com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done = false;
        try {
            // A null intent, a missing item or an empty url skips all work and ends in the ERROR
            // broadcast.
            AudioItem item = intent == null ? null : (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (item != null && item.url != null && item.url.length() > 0) {
                // Defaults to TYPE_RINGTONE; any type other than ringtone, notification or alarm
                // makes directoryFor throw IllegalArgumentException, which is reported as ERROR.
                int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                Uri uri = copyToStorage(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                if (uri != null) {
                    // Writing the system default needs the WRITE_SETTINGS permission; a
                    // SecurityException is a RuntimeException, so it also ends as ERROR.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    done = true;
                }
            }
        } catch (IOException | RuntimeException e) {
            // reported as ERROR below
        }
        Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Limited to this app's package, so only this app's receivers registered for the action
        // with the default category get the result.
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    /** Copies the track into the public folder of its type and returns its media store entry. */
    private Uri copyToStorage(AudioItem item, String folder, int type) throws IOException {
        String name = fileName(item);
        String mime = URLConnection.guessContentTypeFromName(name);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
        // For a known type exactly one of the three flags is true, and IS_MUSIC is false, so the
        // copy is marked as a sound rather than as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The source is opened before any media store row or file exists, so a failed download
        // leaves nothing behind; the finally below closes it on every path.
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the folder and takes its bytes.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
                Uri uri = resolver.insert(table, values);
                if (uri == null) {
                    throw new IOException("No media store entry for " + name);
                }
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException | RuntimeException e) {
                    // Removes the row just inserted, so a failed copy leaves no empty entry in the
                    // media store.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            // mkdirs returns false when the folder already exists, so isDirectory decides whether
            // that result is a failure.
            if (!dir.mkdirs() && !dir.isDirectory()) {
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, name);
            try {
                copy(in, new FileOutputStream(file));
            } catch (IOException e) {
                // Removes the partly written file before rethrowing; only IOException is caught
                // here.
                file.delete();
                throw e;
            }
            String path = file.getAbsolutePath();
            // Deletes any earlier row with the same path, so setting the same track twice leaves
            // one entry; the file itself was overwritten above.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            values.put(MediaStore.MediaColumns.DATA, path);
            // insert can return null, which onHandleIntent reports as ERROR.
            return resolver.insert(table, values);
        } finally {
            in.close();
        }
    }

    /**
     * Closes only the output, whether the copy succeeds or fails; the caller owns and closes the
     * input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The asset path is relative to the folder extra when one is given: folder Audio and
            // url tone1.ogg open Audio/tone1.ogg, while no folder opens tone1.ogg.
            return getAssets().open(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        int code = connection.getResponseCode();
        // Integer division accepts any 2xx code: 200 / 100 is 2, while 404 / 100 is 4, which
        // disconnects and throws.
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + code);
        }
        return connection.getInputStream();
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Unknown ringtone type " + type);
        }
    }

    /** The last path segment of the url, without any query or fragment of a remote address. */
    private static String fileName(AudioItem item) {
        String name = item.isAsset() ? item.url : Uri.parse(item.url).getLastPathSegment();
        if (name != null) {
            name = name.substring(name.lastIndexOf('/') + 1);
        }
        return name == null || name.length() == 0 ? "ringtone" : name;
    }
}
