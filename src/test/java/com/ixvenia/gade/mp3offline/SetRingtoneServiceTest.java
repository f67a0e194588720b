package com.ixvenia.gade.mp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.ixvenia.gade.mp3offline.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // Robolectric's FakeMediaProvider acts as MediaStore for apps targeting SDK 29+ and refuses
        // DATA; this app targets 28, so the resolver records the inserts itself instead.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void setAs(String assetPath, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(assetPath, "Tone A", "", AudioItem.SourceType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", (String) null);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTypeDefaultsToTheMediaStoreEntryOfTheCopiedAsset() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        long size = app.getAssets().openFd("audio/tone_a.wav").getLength();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        for (int i = 0; i < types.length; i++) {
            setAs("audio/tone_a.wav", types[i]);

            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "tone_a.wav");
            assertEquals(size, copy.length());
            ContentValues row = resolver.getInsertStatements().get(i).getContentValues();
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Tone A", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(row.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
            for (int j = 0; j < flags.length; j++) {
                assertEquals(flags[j], i == j, row.getAsBoolean(flags[j]));
            }
            // the shadow resolver numbers its inserts 1, 2, 3
            Uri entry = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(i + 1));
            assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(i));
        }
    }

    @Test
    public void unreadableTrackBroadcastsError() {
        setAs("audio/missing.wav", RingtoneManager.TYPE_RINGTONE);

        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "ERROR", broadcasts.get(0));
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }
}
