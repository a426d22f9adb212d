/*
 * Runs downloads of song.wav from a local server on port 8765 through AudioCacheService, mostly
 * via the screen's row context-menu actions, and records the cache's and the downloader's
 * broadcasts to know when each step is done. While MediaServer.sample runs, the screen is opened
 * with six rows; without it, with four. The tests cover a finished download and its removal,
 * download-and-play surviving a closed screen, a cancel mid-transfer, server errors, which actions
 * each row offers, and the cache map outliving a service restart while taking in an older cache
 * file.
 */
package com.lannerel.lilxan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads and the saved cache, as Audio498454 drives AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The song's address; its cache file is song.wav, the last path segment.
     */
    private static final String SONG = "http://localhost:8765/song.wav";

    private Host host;
    private AudioCacheService cache;
    private ActivityController<Audio498454> controller;
    private List<Intent> heard;

    @Before
    public void setUp() {
        host = new Host();
        cache = host.service(AudioCacheService.class);
        // Records every broadcast of these four actions for the whole test; heard matches them by
        // the suffix after the last dot.
        heard = Screen.listen(host.app, "com.lannerel.lilxan.AudioCache.broadcast.DOWNLOADED",
                "com.lannerel.lilxan.AudioCache.broadcast.DELETED", "com.lannerel.lilxan.FileDownloader.broadcast.CANCELLED",
                "com.lannerel.lilxan.FileDownloader.broadcast.ERROR");
    }

    /**
     * Whether a broadcast ending in this step was heard.
     */
    private boolean heard(String step) {
        return heard.stream().anyMatch(intent -> intent.getAction().endsWith("." + step));
    }

    private void open(int rows) {
        controller = Screen.open(host, rows);
    }

    /**
     * The menu group picks the action and the row position is the menu item's id, as the
     * row-actions test checks.
     */
    private void action(int group, int position) {
        Screen.action(host, controller, group, position);
    }

    private static File cached(String name) {
        return new File(CacheStorage.getDirectory(), name);
    }

    @Test
    public void downloadLandsInTheCacheWithItsNotification() throws Exception {
        try (MediaServer server = MediaServer.sample()) {
            open(6);
            // A download puts the service in the foreground, so a notification is posted at once;
            // the foreground state is stopped once the download ends.
            cache.queueDownload(SONG, false, false, null);
            assertNotNull(shadowOf(cache).getLastForegroundNotification());
            host.until(() -> heard("DOWNLOADED"));
            // The cached file has the byte length of the served sample, 4044.
            assertEquals(4044, cached("song.wav").length());
            assertTrue(cache.isDownloaded(SONG));
            assertTrue(shadowOf(cache).isForegroundStopped());
            // Already on disk: nothing to download, so no notification.
            cache.queueDownload(SONG, false, false, null);
            assertTrue(shadowOf(cache).isForegroundStopped());

            // Group 19 on row 2 removes the download: the file is deleted and DELETED is
            // broadcast.
            action(19, 2);
            host.until(() -> heard("DELETED"));
            assertFalse(cached("song.wav").exists());
            assertFalse(cache.isDownloaded(SONG));
        }
    }

    @Test
    public void downloadAndPlayPlaysTheFileAlsoWithTheScreenClosed() throws Exception {
        try (MediaServer server = MediaServer.sample()) {
            open(6);
            // Group 11 on row 2 downloads and plays; the screen is then closed and destroyed.
            action(11, 2);
            controller.pause().stop().destroy();
            // Unbound, the audio service ends; the new one has no playlist and loads it.
            host.destroy(AudioService.class);
            host.until(() -> host.service(AudioService.class).isPlaying());
            assertEquals("Remote song", host.service(AudioService.class).getNowPlayingText());
            // Not streaming shows the song is played from the cached file rather than from the
            // network.
            assertFalse(host.service(AudioService.class).isStreaming());
        }
    }

    @Test
    public void cancelWhileRunningLeavesNoFile() throws Exception {
        open(4);
        CountDownLatch cancelled = new CountDownLatch(1);
        // A hand-written server on the same port sends headers and 1000 bytes, then holds the
        // connection until the cancel, so the download is caught mid-transfer.
        try (ServerSocket slow = new ServerSocket(8765)) {
            Thread server = new Thread(() -> {
                try (Socket client = slow.accept(); OutputStream out = client.getOutputStream()) {
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n\r\n".getBytes());
                    out.write(new byte[1000]);
                    out.flush();
                    cancelled.await();
                    // After the cancel this write may throw on a closed connection, which the
                    // catch swallows; either way the thread ends.
                    out.write(new byte[1000]);
                } catch (Exception e) {
                    // The client went away.
                }
            });
            server.start();
            // Group 12 starts the download of row 2; group 13 cancels it once its status is
            // DOWNLOADING.
            action(12, 2);
            host.until(() -> cache.getCacheItem(SONG).status == CacheItem.CacheItemStatus.DOWNLOADING);
            action(13, 2);
            cancelled.countDown();
            host.until(() -> heard("CANCELLED"));
            // Joining lets the server thread finish before the socket is closed; neither the final
            // file nor the .part file may remain.
            server.join();
        }
        assertFalse(cached("song.wav").exists() || cached("song.wav.part").exists());
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getCacheItem(SONG).status);
    }

    @Test
    public void notFoundAndHtmlAnswersEndInError() throws Exception {
        try (MediaServer server = MediaServer.sample()) {
            open(6);
            // With the sample file gone, the server answers not found.
            assertTrue(new File(server.dir, "song.wav").delete());
            action(12, 2);
            host.until(() -> heard("ERROR"));
            // A folder of that name makes the server answer with its text/html listing.
            assertTrue(new File(server.dir, "song.wav").mkdir());
            // Cleared so the wait below cannot be met by the first ERROR.
            heard.clear();
            action(12, 2);
            host.until(() -> heard("ERROR"));
            assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getCacheItem(SONG).status);
            // An error leaves neither the file nor a .part file behind.
            assertFalse(cached("song.wav").exists() || cached("song.wav.part").exists());
        }
    }

    @Test
    public void rowActionsActOnTheCurrentTrackOnly() {
        open(4);
        // Group 14 on row 0 plays that row.
        action(14, 0);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        View row = controller.get().recyclerView.getLayoutManager().findViewByPosition(0);
        row.createContextMenu(menu);
        // The playing row 0 offers groups 6, 14, 16, 17 and 18; row 2, not playing, lacks 16 and
        // offers 11, 12, 13 and 19, each item's id being 2.
        for (int group : new int[]{6, 14, 16, 17, 18}) {
            assertTrue(String.valueOf(group), menu.findGroupIndex(group) >= 0);
        }
        menu = new ContextMenuBuilder(controller.get());
        controller.get().recyclerView.getLayoutManager().findViewByPosition(2).createContextMenu(menu);
        assertEquals(-1, menu.findGroupIndex(16));
        for (int group : new int[]{11, 12, 13, 19}) {
            MenuItem item = menu.getItem(menu.findGroupIndex(group));
            assertEquals(2, item.getItemId());
        }

        // Group 16 on row 1, not the current track, leaves playback alone, while on row 0 it
        // pauses; 18 on row 0 seeks back to 0; 17 does nothing on row 1 and stops on row 0.
        action(16, 1);
        assertTrue(player.isPlaying());
        action(16, 0);
        assertTrue(player.isPaused());
        player.seekTo(1500);
        action(18, 0);
        assertEquals(0, player.getPosition());
        action(17, 1);
        assertTrue(player.isPaused());
        action(17, 0);
        assertTrue(player.isStopped());
    }

    @Test
    public void theCacheOutlivesARestartAndTakesInTheOldFile() throws Exception {
        // A cache file under the older name Audio498454_cache.dat, holding one downloaded entry,
        // is written before the screen opens.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setDownloaded("http://localhost:8765/old.wav", true);
        old.write(host.app, "Audio498454_cache.dat");
        try (MediaServer server = MediaServer.sample()) {
            open(6);
            // The service takes the old entry into its own map and deletes the old file.
            host.until(() -> cache.isInCache("http://localhost:8765/old.wav")
                    && !host.app.getFileStreamPath("Audio498454_cache.dat").exists());
            cache.downloadFile(SONG);
            host.until(() -> heard("DOWNLOADED"));
        }
        controller.pause().stop().destroy();
        // Destroying the cache service writes its map to audio_cache.dat.
        host.destroy(AudioCacheService.class);
        host.until(() -> host.app.getFileStreamPath("audio_cache.dat").exists());

        // A new Host clears the registered maps, as a new process would, so the restarted service
        // can learn both entries only from audio_cache.dat.
        host = new Host();
        AudioCacheService restarted = host.service(AudioCacheService.class);
        // The saved playlist still holds the feed's episodes.
        open(6);
        host.until(() -> restarted.isDownloaded(SONG) && restarted.isInCache("http://localhost:8765/old.wav"));
    }
}
