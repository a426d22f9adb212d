/*
 * Tests saving and reading a playlist file, the statuses the playlist manager service broadcasts
 * when a load fails, and the expander that turns file lists into playlists. Files are written into
 * the app's private files directory. The load test sends one LOAD intent per file and waits for
 * each PLAYLIST_NOT_LOADED broadcast in turn, so each status is paired with the file that caused
 * it. The expander test runs a stub media server on a free port to supply one readable feed and
 * one missing feed.
 */
package com.lannerel.lilxan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The playlist file, the manager's load statuses and the expander.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest {
    private final Host host = new Host();

    /**
     * Each field is set to something other than its default, so the round trip shows it was
     * written and read back. The current index is 1 so the restored index is not just the first
     * track.
     */
    private Playlist sample() {
        Playlist playlist = new Playlist.PlaylistExpander("Audio498454/playlist_0", "Sample").expand(
                new String[]{"morning.wav", "http://localhost:8765/live"}, new String[]{"Morning", "Live"},
                new String[]{"Tone", ""}, new String[]{"asset", "live"}).build();
        playlist.description = "About";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        return playlist;
    }

    @Test
    public void fileRoundTripKeepsTracksModesAndFields() throws Exception {
        Playlist playlist = sample();
        new Playlist.PlaylistFile(playlist).write(host.app, "round.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(host.app, "round.json");
        Playlist read = file.readPlaylist(host.app);
        assertTrue(read.contentEquals(playlist));
        // The file's timestamp is taken when it is written, so it must lie within the last 60000
        // ms, one minute.
        assertTrue(System.currentTimeMillis() - file.timestamp < 60000);
        assertEquals("Sample", read.name);
        assertEquals("About", read.description);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.getCurrentIndex());
        assertTrue(read.getItem(1).type.isLive());
        assertEquals("Tone", read.getItem(0).description);
    }

    @Test
    public void loadReportsMissingStaleAndCorruptFiles() throws Exception {
        // The listener is registered before any load starts, so no broadcast can be missed.
        List<Intent> notLoaded = Screen.listen(host.app, "com.lannerel.lilxan.Audio498454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

        new Playlist.PlaylistFile(sample()).write(host.app, "stale.json");
        // The timestamp is moved back 90,000,000 ms, past the 86,400,000 ms (one day) maximum age
        // sent with each load. The file still parses, so STALE comes from the age check alone.
        String stale = new String(java.nio.file.Files.readAllBytes(host.app.getFileStreamPath("stale.json").toPath()),
                StandardCharsets.UTF_8).replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 90000000L));
        write("stale.json", stale);
        // The JSON breaks off inside the items array, so the file exists and is fresh but cannot
        // be parsed.
        write("corrupt.json", "{\"timestamp\": 1, \"playlist\": {\"items\": [");

        String[] expected = {"NOT_FOUND", "STALE", "ERROR_LOADING"};
        String[] files = {"missing.json", "stale.json", "corrupt.json"};
        for (int i = 0; i < files.length; i++) {
            host.app.startService(new Intent("com.lannerel.lilxan.Audio498454.PlaylistManager.action.LOAD", null,
                    host.app, Audio498454_PlaylistManager.class)
                    .putExtra("com.lannerel.lilxan.PlaylistManager.extra.FILENAME", files[i])
                    .putExtra("com.lannerel.lilxan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
            // The lambda cannot capture the loop variable, so the expected count is copied into a
            // fixed local. Waiting for exactly i + 1 broadcasts keeps each status in step with its
            // file.
            int count = i + 1;
            host.until(() -> notLoaded.size() == count);
            assertEquals(files[i], expected[i], notLoaded.get(i).getStringExtra("com.lannerel.lilxan.PlaylistManager.extra.STATUS"));
        }
    }

    private void write(String name, String text) throws Exception {
        try (OutputStream out = new FileOutputStream(host.app.getFileStreamPath(name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void expanderReplacesFeedsLeavesOutUnreadableOnesAndStopsWhenCancelled() throws Exception {
        // The expected episode address below names port 8765 while this server runs on a free
        // port, so episode addresses come from the feed's text, not from the server that sent it.
        try (MediaServer server = new MediaServer(MediaServer.freePort())) {
            String[] files = {"morning.wav", server.url("feed.xml"), server.url("missing.xml")};
            String[] texts = {"Morning", "Feed", "Gone"};
            String[] types = {"asset", "feed", "feed"};
            // The same texts are passed as both titles and descriptions.
            Playlist expanded = new Playlist.PlaylistExpander("Audio498454/playlist_0", null)
                    .expand(files, texts, texts, types).build();
            // Three rows: the asset stays, the readable feed becomes its two episodes at indices 1
            // and 2, and the missing feed adds nothing.
            assertEquals(3, expanded.size());
            assertEquals("Episode 1", expanded.getItem(1).title);
            assertEquals("The second episode.", expanded.getItem(2).description);
            assertEquals("http://localhost:8765/episode2.wav", expanded.getUri(2));
            assertTrue(expanded.getItem(2).isDownloadable());

            // Cancelling before expanding gives an empty playlist, so not even the asset row is
            // added.
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Audio498454/playlist_0", null);
            cancelled.cancel();
            assertEquals(0, cancelled.expand(files, texts, texts, types).build().size());
            assertTrue(cancelled.isCancelled());
        }
    }
}
