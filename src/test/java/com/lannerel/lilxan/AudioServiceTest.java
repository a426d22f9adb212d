/*
 * Gives AudioService a playlist in which every track fails to load and checks that it moves past
 * each failure in turn, then stops once each of the three tracks has failed once.
 */
package com.lannerel.lilxan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Test
    public void failedTracksAreSkippedUntilEachHasFailedOnce() {
        Host host = new Host();
        AudioService service = host.service(AudioService.class);
        String[] files = {"http://localhost:1/a", "http://localhost:1/b", "http://localhost:1/c"};
        // Each address gets an IOException from the shadow player, so no track can load.
        for (String file : files) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(file), new IOException("unreachable"));
        }
        service.setPlaylist(new Playlist.PlaylistExpander("test/failing", null)
                .expand(files, files, files, new String[]{"url", "url", "url"}).build());
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.lannerel.lilxan.extra.TRACK_INDEX", 1));
        host.deliver();
        // Starting at index 1, b fails at once; ten more seconds let the service try c and then a,
        // three failures in all, before it stops.
        assertEquals(1, service.errorCount);
        host.advance(10000);
        assertEquals(3, service.errorCount);
        assertTrue(service.isStopped());
        // The last track tried is a, reached by wrapping from c back to the start.
        assertEquals(files[0], service.getNowPlayingText());
    }
}
