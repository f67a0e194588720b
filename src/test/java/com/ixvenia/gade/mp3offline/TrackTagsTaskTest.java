package com.ixvenia.gade.mp3offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** AssetInfoTask and ContentInfoTask hand the source's tags to their InfoCallback. */
@RunWith(RobolectricTestRunner.class)
public class TrackTagsTaskTest {

    private TrackDetails details;
    private boolean done;

    private final InfoCallback callback = new InfoCallback() {
        @Override
        public void onInfo(TrackDetails result) {
            details = result;
            done = true;
        }
    };

    private void await() throws InterruptedException {
        for (int i = 0; i < 500 && !done; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void assetTaskReadsTheAssetsTags() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_a.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        new AssetInfoTask(callback).execute(fd);
        await();

        assertEquals("Tone Band", details.artist);
        assertEquals("Sines", details.album);
        assertEquals("2001", details.year);
    }

    @Test
    public void contentTaskReadsAUrlsTagsWithTheirFallbacks() throws Exception {
        String url = "http://127.0.0.1:47291/files/tone_a.wav";
        DataSource source = DataSource.toDataSource(url);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Web Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20190304T000000.000Z");

        new ContentInfoTask(callback).execute(url);
        await();

        assertEquals("Web Band", details.artist);
        assertEquals("", details.album);
        assertEquals("2019", details.year);
    }
}
