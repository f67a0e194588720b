/*
 * Checks the eviction bound of AudioCacheMap with a capacity of 2. One queued item and one cached
 * item with a real file fill the map, then a third queued item forces out the idle cached one,
 * whose file is deleted and reported to the callback.
 */
package com.ixvenia.gade.mp3offline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cache map's bound: least recently used items go first, active downloads stay.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void overCapacityEvictsOldestIdleItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The eviction callback receives key, path and result, and each call is recorded as "key
        // result" so the assertion can compare plain strings.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        map.setStatus("http://h/queued.mp3", CacheItem.Status.QUEUED);
        String path = map.createPath("http://h/done.mp3");
        // createNewFile fails without its parent directory, so the directories are created first.
        new File(path).getParentFile().mkdirs();
        assertTrue(new File(path).createNewFile());
        map.setPath("http://h/done.mp3", path);
        map.setCached("http://h/done.mp3", true);

        // This third entry goes over the capacity of 2. The still-queued item is kept, and the
        // cached one is evicted with a result of true.
        map.setStatus("http://h/new.mp3", CacheItem.Status.QUEUED);

        assertEquals(Arrays.asList("http://h/done.mp3 true"), deleted);
        assertFalse(new File(path).exists());
        assertTrue(map.contains("http://h/queued.mp3") && map.contains("http://h/new.mp3"));
    }
}
