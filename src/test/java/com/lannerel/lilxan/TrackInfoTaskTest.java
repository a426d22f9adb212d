/*
 * Tests the 7.html parser and how the track info lookups report a bad HTTP status, a readable file
 * and an unreachable host. Each lookup is a task given a Report as its status handler. run clears
 * the report, starts the task on an address, and waits until one of the three callbacks has
 * written an outcome string. Lookups share one Report, so each run must finish before the next
 * starts.
 */
package com.lannerel.lilxan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/**
 * Reading 7.html and the error paths of the track info lookups.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final Host host = new Host();

    /**
     * Writes down what a lookup reported.
     */
    private static final class Report implements IcecastInfo.StatusHandler {
        /**
         * volatile so an outcome written on another thread is seen by the waiting check.
         */
        volatile String outcome;

        @Override
        public void onPostExecute(StreamMetadata metadata) {
            outcome = "metadata " + metadata.currentListeners;
        }

        @Override
        public void onBadStatusCode(String body) {
            outcome = "bad status " + body;
        }

        @Override
        public void onIOException(IOException e) {
            outcome = "failed " + e.getClass().getSimpleName();
        }
    }

    private String run(TrackInfoTask<String> task, Report report, String address) {
        // Clearing first makes the wait end on this lookup's report, not on one left from the run
        // before.
        report.outcome = null;
        task.execute(address);
        host.until(() -> report.outcome != null);
        return report.outcome;
    }

    @Test
    public void sevenHtmlNeedsSevenFieldsOfWhichSixAreNumbers() throws IOException {
        // The fields are current, status, peak, maximum, unique listeners, then bitrate;
        // everything after the sixth comma is the title, so its own comma is kept.
        StreamMetadata metadata = StreamMetadata.fromSevenHtml("<html><body>3,1,5,32,2,128,Artist - Song, live</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(5, metadata.peakListeners);
        assertEquals(32, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, live", metadata.getSongTitle());
        // Three fields are too few, and a non-numeric second field fails too; both throw
        // IOException.
        assertThrows(IOException.class, () -> StreamMetadata.fromSevenHtml("<html><body>3,1,5</body></html>"));
        assertThrows(IOException.class, () -> StreamMetadata.fromSevenHtml("<html><body>3,on,5,32,2,128,Song</body></html>"));
    }

    @Test
    public void lookupsTellBadStatusesWithTheBodyAndUnreachableHosts() throws Exception {
        Report report = new Report();
        // The option makes the stub answer the live status lookup with 503 and an HTML body, which
        // is passed to onBadStatusCode whole.
        try (MediaServer server = new MediaServer(MediaServer.freePort(), "--seven-status", "503")) {
            assertEquals("bad status <html><body>Stream unavailable</body></html>",
                    run(new MetadataFetchTask(report), report, server.url("live")));
            assertTrue(run(new FileInfoTask(report), report, server.url("missing.wav")).startsWith("bad status"));
            // A file that answers is reported as metadata with zero current listeners.
            assertEquals("metadata 0", run(new FileInfoTask(report), report, server.url("song.wav")));
        }
        // The server is closed and a newly freed port has no listener, so the connection is
        // refused.
        assertEquals("failed ConnectException", run(new MetadataFetchTask(report), report,
                "http://localhost:" + MediaServer.freePort() + "/live"));
    }
}
