/*
 * Checks AudioCacheMap on its own and then through the services that save, load and sync it:
 * eviction when the map is full, file names and merging, a save through AudioCacheSaver with a
 * load through AudioCacheLoader, and the CacheSyncTask of Audio498454. JUnit builds a new instance
 * for each test, so each test gets a fresh Host, whose constructor clears the app's registered
 * cache maps. Files are really created in CacheStorage's directory, so the map's deletion and the
 * sync task's on-disk checks have something to act on.
 */
package com.lannerel.lilxan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache map's rules, its file, and the sync task's flag and status rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Made anew for each test; its constructor resets the static cache-map registry and the local
     * broadcast manager, so no test sees another's maps or receivers.
     */
    private final Host host = new Host();

    /**
     * Creates an empty file under the cache directory, making parent folders first, so a map entry
     * or sync check finds the name on disk.
     */
    private static File file(String name) throws Exception {
        File file = new File(CacheStorage.getDirectory(), name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void aFullMapPushesOutItsLeastRecentEntryAndDeletesItsFile() throws Exception {
        List<String> told = new ArrayList<>();
        // Capacity 2, and a listener that records each eviction as the key plus its deleted flag,
        // so the test sees which entry left and whether its file went with it.
        AudioCacheMap map = new AudioCacheMap(2, (key, dir, deleted) -> told.add(key + " " + deleted));
        File first = file("a.wav"), second = file("b.wav");
        map.setDownloaded("http://host/a.wav", true);
        map.setDownloaded("http://host/b.wav", true);
        // Reading a makes b the entry used longest ago; without this read, adding c would push out
        // a instead.
        map.getItem("http://host/a.wav");
        // A third entry overflows capacity 2, so b is evicted and b.wav is deleted.
        map.setDownloaded("http://host/c.wav", true);
        assertFalse(map.contains("http://host/b.wav"));
        assertFalse(second.exists());
        assertTrue(first.exists() && map.contains("http://host/a.wav"));
        // The listener fires exactly once, for b, with deleted true.
        assertEquals(List.of("http://host/b.wav true"), told);
    }

    @Test
    public void fileNamesComeFromTheAddressAndMergeTakesTheOtherMapsEntries() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The file name is the last path segment with the query dropped; a bare name comes back
        // unchanged.
        assertEquals("song.mp3", map.getFileName("http://host/a/song.mp3?id=1"));
        assertEquals("song.mp3", map.getFileName("song.mp3"));
        assertEquals(".mp3", map.getExtension("http://host/a/song.mp3"));
        // An address with no extension gets one set by hand, and its path is the cache directory
        // plus last segment plus extension: episode + .wav.
        map.setExtension("http://host/episode", ".wav");
        assertEquals(new File(CacheStorage.getDirectory(), "episode.wav").getPath(), map.getFilePath("http://host/episode"));

        map.setStatus("http://host/a.wav", CacheItem.CacheItemStatus.ERROR);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://host/a.wav", CacheItem.CacheItemStatus.DOWNLOADED);
        other.setDownloaded("http://host/b.wav", true);
        // For a key in both maps the other map's status wins, ERROR becoming DOWNLOADED; keys only
        // in the other map are added, and episode, only in this map, stays.
        map.merge(other);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, map.getStatus("http://host/a.wav"));
        assertTrue(map.isDownloaded("http://host/b.wav") && map.contains("http://host/episode"));
    }

    @Test
    public void saverAndLoaderRoundTripAndAMissingFile() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setDownloaded("http://host/a.wav", true);
        map.setProgress("http://host/a.wav", 1500);
        // The saver is given only a file name, so the map to write is registered under that name
        // first.
        AudioCacheService.registerCacheMap("saved.dat", map);
        host.app.startForegroundService(new Intent(host.app, AudioCacheSaver.class)
                .putExtra("com.lannerel.lilxan.extra.FILENAME", "saved.dat"));
        host.until(() -> host.app.getFileStreamPath("saved.dat").exists());

        // With the registration cleared, a map found under saved.dat afterwards can only have come
        // from the loader reading the file.
        AudioCacheService.registerCacheMap("saved.dat", null);
        List<Intent> answers = Screen.listen(host.app, "com.lannerel.lilxan.AudioCacheLoader.broadcast.LOADED",
                "com.lannerel.lilxan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // One load of the written file and one of a name never written; the answers are expected
        // in start order.
        for (String name : new String[]{"saved.dat", "missing.dat"}) {
            host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                    .putExtra("com.lannerel.lilxan.extra.FILENAME", name));
        }
        host.until(() -> answers.size() == 2);
        assertTrue(answers.get(0).getAction().endsWith("LOADED") && answers.get(1).getAction().endsWith("FILE_NOT_FOUND"));
        assertEquals("missing.dat", answers.get(1).getStringExtra("com.lannerel.lilxan.extra.FILENAME"));
        assertTrue(AudioCacheService.getCacheMap("saved.dat").isDownloaded("http://host/a.wav"));
        // Progress survives the round trip as well as the downloaded flag.
        assertEquals(1500, AudioCacheService.getCacheMap("saved.dat").getItem("http://host/a.wav").progress);
    }

    @Test
    public void syncTaskFlagsOnlyFilesOnDiskAndStopsTracksNotPlaying() throws Exception {
        ActivityController<Audio498454> controller = Screen.open(host, 4);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // morning.wav is flagged downloaded but has no file, so the sync must clear the flag.
        cache.setItemFlag("morning.wav", true);
        cache.setItemStatus("evening.wav", CacheItem.CacheItemStatus.DOWNLOADED);
        // evening.wav gets a real file under its cache file name, so its flag stands.
        file(cache.getFileName("evening.wav"));
        // The remote song is DOWNLOADED with no file and drops to NONE; the live stream, STREAMING
        // while nothing plays, becomes STOPPED.
        cache.setItemStatus("http://localhost:8765/song.wav", CacheItem.CacheItemStatus.DOWNLOADED);
        cache.setItemStatus("http://localhost:8765/live", CacheItem.CacheItemStatus.STREAMING);

        // CacheSyncTask is an inner class, so it is built on the activity instance, and its
        // activity field is set by hand before execute.
        Audio498454.CacheSyncTask task = controller.get().new CacheSyncTask();
        task.activity = controller.get();
        task.execute();
        // The live stream reaching STOPPED is the sign the task has finished its pass.
        host.until(() -> cache.getCacheItem("http://localhost:8765/live").status == CacheItem.CacheItemStatus.STOPPED);
        assertFalse(cache.isDownloaded("morning.wav"));
        assertTrue(cache.isDownloaded("evening.wav"));
        assertEquals(CacheItem.CacheItemStatus.NONE, cache.getCacheItem("http://localhost:8765/song.wav").status);
    }
}
