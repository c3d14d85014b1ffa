/*
 * Exercises one in-memory AudioCacheMap in three steps: cache paths derived from URLs, merging a
 * second index into it, and its status listener. The steps share the map, so the merge depends on
 * the path set at the start, and the listener starts from the states the merge left.
 */
package com.elvezo.kpopmusiccollection;

import static com.elvezo.kpopmusiccollection.CacheItem.CacheItemState.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cache index's rules: file paths, merge, and state change notifications. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void pathsMergeAndStateChanges() {
        AudioCacheMap map = new AudioCacheMap(null);
        // Both URLs end in song.ogg and one adds a query. Their differing paths show that
        // createCachePath gives a new name once the first path is taken, while keeping the .ogg
        // extension and the cache directory.
        String one = "http://127.0.0.1/a/song.ogg", two = "http://127.0.0.1/b/song.ogg?x=1";
        String first = map.createCachePath(one);
        map.setCachePath(one, first);
        String second = map.createCachePath(two);
        assertNotEquals(first, second);
        for (String path : new String[] {first, second}) {
            assertTrue(path, path.endsWith(".ogg"));
            assertEquals(CacheSettings.getCacheDirectory(), new File(path).getParentFile());
        }
        assertEquals(first, map.getCachePath(one));

        AudioCacheMap other = new AudioCacheMap(null);
        map.setItemStatus(two, QUEUED);
        other.setItemStatus(two, DOWNLOADED);
        other.setItemStatus(one, ERROR);
        map.setItemFlag(one, true);
        // The merge takes the other index's DOWNLOADED over QUEUED for two, but its ERROR does not
        // replace one's state, which stays NONE. The flag set on one still counts it as in the
        // cache.
        map.merge(other);
        assertEquals(DOWNLOADED, map.getItemStatus(two));
        assertEquals(NONE, map.getItemStatus(one));
        assertTrue(map.isInCache(one));

        List<String> told = new ArrayList<>();
        map.statusListener = (key, state) -> told.add(key + "=" + state);
        // READY set twice is reported once, and setting two to the DOWNLOADED it already holds
        // reports nothing, so the listener hears only real changes.
        map.setItemStatus(one, READY);
        map.setItemStatus(one, READY);
        map.setItemStatus(two, DOWNLOADED);
        assertEquals(List.of(one + "=READY"), told);
    }
}
