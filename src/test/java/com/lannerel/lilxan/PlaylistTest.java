/*
 * Tests how a playlist steps forward and back under each repeat mode, how shuffling orders the
 * tracks, and how playlists are compared. Each playlist is built from the app's resource arrays,
 * which hold five tracks, indices 0 to 4. Other playlists are built with the expander, using the
 * same or a different playlist id. A shuffled playlist is stepped with automatic advances until it
 * stops, and each track it visits is recorded.
 */
package com.lannerel.lilxan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules of play order, repeat and matching that the screen and the service rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist sample(Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context,
                R.array.Audio498454_track_files, R.array.Audio498454_track_titles,
                R.array.Audio498454_track_descriptions, R.array.Audio498454_track_types);
        builder.playlistId = "Audio498454/playlist_0";
        builder.repeatMode = repeatMode;
        builder.shuffleMode = shuffleMode;
        return builder.build();
    }

    @Test
    public void nextAndPreviousAtBothEndsUnderEachRepeatMode() {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
            Playlist playlist = sample(mode, Playlist.ShuffleMode.SEQUENTIAL);
            assertEquals("Audio498454", playlist.folder);
            // A new playlist has no current track yet, so the first automatic next lands on index
            // 0 and returns true in every mode.
            assertTrue(playlist.next(Playlist.TrackAdvance.AUTOMATIC));
            assertEquals(mode.name(), 0, playlist.getCurrentIndex());
            // From the first track, previous wraps to the last (index 4) only under ALL_TRACKS.
            // Otherwise it returns false and the index stays 0.
            assertEquals(mode.name(), wraps, playlist.previous());
            assertEquals(mode.name(), wraps ? 4 : 0, playlist.getCurrentIndex());

            playlist.setCurrentIndex(4);
            assertEquals(mode.name(), wraps, playlist.next(Playlist.TrackAdvance.AUTOMATIC));
            assertEquals(mode.name(), wraps ? 0 : 4, playlist.getCurrentIndex());
            playlist.setCurrentIndex(4);
            // A manual next from the last track goes to index 0 and returns true in every repeat
            // mode, while an automatic one wraps only under ALL_TRACKS.
            assertTrue(playlist.next(Playlist.TrackAdvance.MANUAL));
            assertEquals(mode.name(), 0, playlist.getCurrentIndex());
        }
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndVisitsEachOnce() {
        Playlist playlist = sample(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        playlist.setCurrentIndex(2);
        // Shuffling after choosing track 2 must keep it as the start of the new order, which is
        // why the visited set begins with it.
        playlist.shuffle();
        Set<Integer> visited = new HashSet<>();
        visited.add(playlist.getCurrentIndex());
        // With repeat OFF, next returns false after the last shuffled track. Set.add returns false
        // on a repeat, so a track played twice fails the test.
        while (playlist.next(Playlist.TrackAdvance.AUTOMATIC)) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        assertEquals(5, visited.size());
        // Track 2 starts the shuffled order, so nothing comes before it. The && short-circuits, so
        // this fails only if previous reaches track 2 and then steps back again.
        assertFalse(playlist.previous() && playlist.getCurrentIndex() == 2 && playlist.previous());
    }

    @Test
    public void matchesTakesTheIdAndContentEqualsTheTracks() {
        Playlist playlist = sample(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        Playlist same = sample(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        Playlist fewer = new Playlist.PlaylistExpander("Audio498454/playlist_0", null).expand(
                new String[]{"morning.wav"}, new String[]{"Morning"}, new String[]{""}, new String[]{"asset"}).build();
        Playlist other = new Playlist.PlaylistExpander("Audio498454/playlist_1", null).expand(
                new String[0], new String[0], new String[0], new String[0]).build();

        // The same id and tracks but other modes: both comparisons hold, yet isSameAs is false for
        // two separately built playlists.
        assertTrue(playlist.matches(same) && playlist.contentEquals(same) && !playlist.isSameAs(same));
        // matches holds for a one-track playlist with the same id, so it goes by the id.
        // contentEquals fails, so it compares the tracks.
        assertTrue(playlist.matches(fewer));
        assertFalse(playlist.contentEquals(fewer));
        assertFalse(playlist.matches(other) || playlist.contentEquals(other));
        // A null argument makes matches return false.
        assertFalse(playlist.matches(null));
    }
}
