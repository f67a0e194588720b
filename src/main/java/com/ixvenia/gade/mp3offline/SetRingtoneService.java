/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, its
 * folder and the ringtone type from the extras, then opens the audio through open and copies it
 * into the public folder for that type. It inserts the copy into MediaStore with the matching
 * IS_RINGTONE, IS_NOTIFICATION or IS_ALARM flag and makes the new content uri the system default
 * of that type. Whatever the outcome, exactly one local broadcast is sent, and it carries only the
 * action.
 */
package com.ixvenia.gade.mp3offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that makes a track the default ringtone, notification sound or alarm: it copies
 * the audio (an asset under the playlist folder, a local file or a web URL) into the shared
 * ringtones / notifications / alarms folder, registers the copy in MediaStore, sets it as the
 * default of that type and sends RINGTONE_SET, or ERROR on any failure, as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.ixvenia.gade.mp3offline.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.ixvenia.gade.mp3offline.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.ixvenia.gade.mp3offline.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.ixvenia.gade.mp3offline.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.ixvenia.gade.mp3offline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR and becomes RINGTONE_SET only after every step has passed, so any
        // exception below, including a missing item extra, ends in ERROR.
        String action = ACTION_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type means ringtone, and any type other than alarm or notification also
            // goes to the ringtones folder.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // When the folder cannot be made, the FileOutputStream below throws and the request
            // ends in ERROR.
            dir.mkdirs();
            // The copy is named after the last path segment of the track's uri, so a uri
            // sounds/tone_a.wav becomes tone_a.wav in the chosen folder; an existing file of that
            // name is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // Both streams are closed when the copy ends or fails, before MediaStore is touched.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }

            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Exactly one of the three flags is true when the type is ringtone, notification or
            // alarm. For any other type all three are false, while the file still lands in the
            // ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            // A null from insert is turned into an exception so that it also ends in ERROR.
            Uri contentUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (contentUri == null) {
                throw new IllegalStateException("MediaStore refused " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, contentUri);
            action = ACTION_RINGTONE_SET;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filters, since every category of an intent
        // has to appear in the filter for it to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The track's audio: an asset at folder/uri (uri alone without folder), a web URL or a file. */
    private InputStream open(AudioItem item, String folder) throws Exception {
        if (item.isAsset()) {
            // An asset's path joins folder and uri with a slash, so folder tones and uri
            // tone_a.wav open tones/tone_a.wav; a null or empty folder opens the uri as it is.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        // Only http and https uris are fetched over the network, and the scheme check is
        // case-sensitive.
        if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri);
    }
}
