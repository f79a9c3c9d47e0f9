package com.mivorio.dev230101.app279721;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound, one request at a time
 * on the worker thread. The track is copied into the shared folder of its type (Ringtones,
 * Notifications or Alarms), registered in the media store's audio table flagged for that type
 * only, and set through RingtoneManager; the outcome is broadcast locally (RINGTONE_SET or
 * ERROR), carrying the request's extras.
 */
public class SetRingtoneService extends IntentService {
    /**
     * IntentService queues requests, runs them one by one on a single worker thread, and stops
     * itself when the queue is empty.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // A missing item fails with a NullPointerException below, which the catch turns into
            // an ERROR broadcast.
            AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev230101.app279721.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.mivorio.dev230101.app279721.SetRingtoneService.AUDIO_FOLDER");
            // A missing type reads as 0, which matches none of the three types and is rejected.
            int type = intent.getIntExtra("com.mivorio.dev230101.app279721.SetRingtoneService.RINGTONE_TYPE", 0);
            String directoryType = directoryTypeFor(type);
            if (directoryType == null) {
                throw new IllegalArgumentException("Invalid sound type: " + type);
            }
            if (audioItem.source.isStream()) {
                // A live stream has no end, so there is nothing to copy.
                throw new IllegalArgumentException("A live stream cannot be set as a sound: " + audioItem.url);
            }

            // Only the last path segment is kept. Two tracks with the same file name end up in the
            // same entry of a folder.
            String name = new File(localPath(audioItem.url)).getName();
            ContentValues values = soundValues(audioItem.title, name, type);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = saveThroughMediaStore(audioItem, folder, directoryType, name, values);
            } else {
                uri = saveToPublicDirectory(audioItem, folder, directoryType, name, values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendResultBroadcast("com.mivorio.dev230101.app279721.SetRingtoneService.RINGTONE_SET", intent, null);
        } catch (IOException | RuntimeException e) {
            // A RuntimeException covers bad requests and a SecurityException from a platform that
            // refuses the media store row or the setting.
            e.printStackTrace();
            // toString gives the exception's class name as well as its message.
            sendResultBroadcast("com.mivorio.dev230101.app279721.SetRingtoneService.ERROR", intent, e.toString());
        }
    }

    /**
     * The shared folder for RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM,
     * or null for any other type.
     */
    private static String directoryTypeFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * A file: URI is read as its path; anything else is taken as a path already.
     */
    private static String localPath(String url) {
        return url.toLowerCase().startsWith("file:") ? Uri.parse(url).getPath() : url;
    }

    /**
     * The columns every row gets: its title, its type, and the flag of the sound type set, the
     * other flags cleared.
     */
    private static ContentValues soundValues(String title, String name, int type) {
        int dot = name.lastIndexOf('.');
        // For example, "Bell.MP3" gives "mp3", and a name without a dot gives "".
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
        ContentValues values = new ContentValues();
        // The title falls back to the name without its extension, so "bell.ogg" becomes "bell".
        // For ".ogg", dot is 0 and the whole name is kept.
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : (dot > 0 ? name.substring(0, dot) : name));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeFor(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Cleared so the sound is not listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * From Android 10 the media store owns the shared folders: the row is made first (pending,
     * so nothing plays a half-written file), and the track is written through it. A row for the
     * same name in the same folder is reused and its file rewritten, so setting a track twice
     * leaves one entry.
     */
    private Uri saveThroughMediaStore(AudioItem audioItem, String folder, String directoryType, String name, ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // RELATIVE_PATH is kept with a trailing slash, for example "Ringtones/", so the lookup
        // needs the slash to match.
        String relativePath = directoryType + "/";
        Uri uri = findRow(contentUri,
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[] { relativePath, name });
        // True only for a row made by this call. Only such a row is deleted on failure or has its
        // pending flag cleared.
        boolean inserted = false;
        if (uri == null) {
            ContentValues newValues = new ContentValues(values);
            newValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            newValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            newValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(contentUri, newValues);
            if (uri == null) {
                throw new IOException("Could not add " + relativePath + name + " to the media store");
            }
            inserted = true;
        }
        try {
            InputStream in = openTrack(audioItem, folder);
            OutputStream out;
            try {
                // "wt" truncates, so a shorter track written over a longer file leaves no old
                // tail.
                out = resolver.openOutputStream(uri, "wt");
                if (out == null) {
                    throw new IOException("Could not write " + uri);
                }
            } catch (IOException | RuntimeException e) {
                // The input is closed here only when the output could not be opened. After that,
                // copy closes both.
                in.close();
                throw e;
            }
            copy(in, out);
        } catch (IOException | RuntimeException e) {
            if (inserted) {
                // Deleting the pending row deletes its partial file too.
                resolver.delete(uri, null, null);
            }
            throw e;
        }
        // A new row already got these values on insert and only needs IS_PENDING cleared. A reused
        // row is updated with them, so its flags follow the new type.
        ContentValues finalValues = values;
        if (inserted) {
            finalValues = new ContentValues();
            finalValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
        }
        resolver.update(uri, finalValues, null, null);
        return uri;
    }

    /**
     * Before Android 10 the app writes the shared folder itself and then describes the file to
     * the media store by its path. A row that already names the path is updated instead of
     * duplicated.
     */
    private Uri saveToPublicDirectory(AudioItem audioItem, String folder, String directoryType, String name, ContentValues values) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        // mkdirs returns false when the folder already exists, so isDirectory is checked first.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create " + directory);
        }
        File file = new File(directory, name);
        InputStream in = openTrack(audioItem, folder);
        try {
            OutputStream out;
            try {
                out = new FileOutputStream(file);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            copy(in, out);
        } catch (IOException e) {
            // A failed copy leaves no partial file under the sound's name.
            file.delete();
            throw e;
        }

        String path = file.getAbsolutePath();
        // These two columns are added to the caller's values, and only on this path.
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        ContentResolver resolver = getContentResolver();
        // The path decides between the internal and the external table.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        Uri uri = findRow(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        if (uri != null) {
            resolver.update(uri, values, null, null);
        } else {
            uri = resolver.insert(contentUri, values);
        }
        if (uri == null) {
            throw new IOException("Could not add " + path + " to the media store");
        }
        return uri;
    }

    /**
     * The URI of the first row that matches, or null.
     */
    private Uri findRow(Uri contentUri, String selection, String[] selectionArgs) {
        Cursor cursor = getContentResolver().query(contentUri,
                new String[] { MediaStore.MediaColumns._ID },
                selection,
                selectionArgs,
                null);
        // query may return null, which is treated as no match.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // _ID is the only projected column, so it is at index 0.
                    return ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * An asset's name is relative to the playlist folder when one is set; any other item is read
     * from its file.
     */
    private InputStream openTrack(AudioItem audioItem, String folder) throws IOException {
        if (audioItem.isLocal()) {
            String filename = audioItem.url;
            if (folder != null && folder.length() > 0) {
                filename = folder + "/" + filename;
            }
            // For example, folder "sounds" and url "bell.mp3" open the asset "sounds/bell.mp3".
            return getAssets().open(filename);
        } else {
            return new FileInputStream(localPath(audioItem.url));
        }
    }

    /**
     * Copies everything and closes both streams, also on failure.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * The platform's type for the extension, else audio/ and the extension.
     */
    private static String mimeTypeFor(String extension) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // An unknown "xyz" gives "audio/xyz". An empty extension gives "audio/".
        return mimeType != null ? mimeType : "audio/" + extension;
    }

    private void sendResultBroadcast(String action, Intent inIntent, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        // Intent filters match only if they hold every category of the intent, so receivers must
        // add CATEGORY_DEFAULT to their filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request extras lets receivers match the broadcast to the request they sent.
        broadcast.putExtras(inIntent.getExtras());
        if (errorMessage != null) {
            broadcast.putExtra("com.mivorio.dev230101.app279721.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
