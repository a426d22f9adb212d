/*
 * Covers how Audio498454 gets its playlist: expanded from the feed on first start, loaded from
 * Audio498454_playlist.json on later starts, fetched again on refresh or when the file's timestamp
 * is over a day old, and saved when the screen is left. Each open waits until the saved file
 * exists. Because the manager handles its intents in order, drain can wait for a marker save, and
 * age edits the file only once nothing queued is left to overwrite it.
 */
package com.lannerel.lilxan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Feed playlists: Audio498454 gets its playlist from Audio498454_PlaylistManager, which loads
 * the saved file or expands the track arrays, and saves.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedPlaylistTest {
    private Host host;
    private File saved;

    @Before
    public void setUp() {
        host = new Host();
        saved = host.app.getFileStreamPath("Audio498454_playlist.json");
    }

    /**
     * Waits for the saved playlist file so the test can read or edit it safely afterwards.
     */
    private ActivityController<Audio498454> open(int rows) {
        ActivityController<Audio498454> controller = Screen.open(host, rows);
        host.until(saved::exists);
        return controller;
    }

    private static String title(ActivityController<Audio498454> controller, int row) {
        return ((AudioItem) ((PlaylistAdapter) controller.get().recyclerView.getAdapter()).getItem(row)).title;
    }

    private String savedText() {
        try {
            return new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the manager has done all the work queued so far: it handles intents in order.
     */
    private void drain() {
        host.app.startService(new android.content.Intent("com.lannerel.lilxan.Audio498454.PlaylistManager.action.SAVE",
                null, host.app, Audio498454_PlaylistManager.class)
                .putExtra("com.lannerel.lilxan.PlaylistManager.extra.FILENAME", "drained.json"));
        host.until(() -> host.app.getFileStreamPath("drained.json").exists());
    }

    /**
     * Rewrites the saved timestamp to now minus millis, after draining so that no queued save
     * writes over the edit; age(25 hours) makes the file over a day old.
     */
    private void age(long millis) throws Exception {
        drain();
        String text = savedText();
        // Only the first timestamp field is replaced, keeping the rest of the JSON as saved.
        Files.write(saved.toPath(), text.replaceFirst("\"timestamp\":\\d+",
                "\"timestamp\":" + (System.currentTimeMillis() - millis)).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstStartExpandsTheFeedAndSaves() throws Exception {
        try (MediaServer server = MediaServer.sample()) {
            // A play of the first episode waits for the playlist that holds it.
            AudioService player = host.service(AudioService.class);
            // Index 4 is the first feed row, after the four fixed rows 0 to 3.
            host.app.startService(new android.content.Intent(player.getPlayAction(), null, host.app, AudioService.class)
                    .putExtra("com.lannerel.lilxan.extra.TRACK_INDEX", 4)
                    .putExtra("com.lannerel.lilxan.extra.PLAYLIST_ID", "Audio498454/playlist_0"));
            ActivityController<Audio498454> controller = open(6);
            assertEquals("Live radio", title(controller, 3));
            host.until(player::isPlaying);
            assertEquals("Episode 1", player.getNowPlayingText());
            assertEquals("Episode 1", title(controller, 4));
            assertEquals("Episode 2", title(controller, 5));
            assertTrue(savedText().contains("episode2.wav"));
            // No action view on the refresh item means no fetch is showing progress.
            assertNull(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh).getActionView());
        }
    }

    @Test
    public void secondStartLoadsTheFileUnlessItIsADayOld() throws Exception {
        try (MediaServer server = MediaServer.sample()) {
            // The first start, with the server, saves a six-row playlist.
            open(6).pause().stop().destroy();
        }
        // Runs what closing the screen started before the next open.
        host.deliver();
        // The server is gone, so six rows can only come from the file.
        open(6).pause().stop().destroy();
        host.deliver();
        // Over a day old, the saved file is no longer used, so the next start gives the four rows
        // a start without the server gives.
        age(25L * 60 * 60 * 1000);
        open(4);
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        try (MediaServer server = MediaServer.sample()) {
            ActivityController<Audio498454> controller = open(6);
            String feed = new String(Files.readAllBytes(new File(server.dir, "feed.xml").toPath()), StandardCharsets.UTF_8);
            // An Episode 3 item is put before the first item, so after the refresh it is row 4 and
            // the count goes from 6 to 7.
            Files.write(new File(server.dir, "feed.xml").toPath(), feed.replaceFirst("<item>",
                    "<item><title>Episode 3</title><enclosure url=\"http://localhost:8765/song.wav\"/></item><item>")
                    .getBytes(StandardCharsets.UTF_8));
            MenuItem refresh = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
            shadowOf(controller.get()).clickMenuItem(R.id.refresh);
            // While the fetch runs, the refresh item shows an action view; it is removed once the
            // new playlist arrives.
            assertNotNull(refresh.getActionView());
            host.until(() -> controller.get().recyclerView.getAdapter().getItemCount() == 7 && refresh.getActionView() == null);
            assertEquals("Episode 3", title(controller, 4));
            host.until(() -> savedText().contains("Episode 3"));
        }
    }

    @Test
    public void withTheServerStoppedTheFeedIsLeftOut() {
        ActivityController<Audio498454> controller = open(4);
        assertEquals("Live radio", title(controller, 3));
    }

    @Test
    public void leavingSavesAndTheModesStayTheUsers() throws Exception {
        ActivityController<Audio498454> controller = open(4);
        shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_single);
        // age(0) drains and sets the timestamp to now, giving a fixed text to compare the next
        // save with.
        age(0);
        String before = savedText();
        // Pausing and stopping the screen saves the playlist again, now holding the ONE_TRACK
        // repeat mode.
        controller.pause().stop();
        host.until(() -> !savedText().equals(before) && savedText().contains("ONE_TRACK"));
        controller.destroy();

        // The preference says OFF, and the reopened screen shows the plain repeat icon although
        // the saved playlist holds ONE_TRACK.
        host.app.getSharedPreferences("com.lannerel.lilxan.AudioActivity", 0).edit().putString("REPEAT_MODE", "OFF").commit();
        ActivityController<Audio498454> again = open(4);
        host.until(() -> R.drawable.ic_repeat_black_24dp == shadowOf(
                ((ImageView) again.get().findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }
}
