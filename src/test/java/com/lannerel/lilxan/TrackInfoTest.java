/*
 * Tests the Track info item of the row context menu, which shows a progress dialog while a lookup
 * runs and then an info dialog or a toast. infoDialog waits for a showing AlertDialog that is not
 * the progress dialog. The stub media server on port 8765 supplies the live stream's 7.html and
 * the remote song, and is closed or starved in some tests to reach the error paths. Other tests
 * recreate the activity to check that the last error body, the dialog and its scroll position
 * survive.
 */
package com.lannerel.lilxan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;

/**
 * The row context menu's Track info, as Audio498454 runs its lookups.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private ActivityController<Audio498454> controller;

    @Before
    public void setUp() {
        host = new Host();
    }

    private void open(int rows) {
        controller = Screen.open(host, rows);
    }

    private void trackInfo(int position) {
        // Menu group 6 is Track info; position selects the row.
        Screen.action(host, controller, 6, position);
    }

    private Dialog infoDialog() {
        // ProgressDialog is a subclass of AlertDialog, so the second test is needed to skip the
        // progress dialog while the lookup runs.
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void toast(String text) {
        host.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void assetRowShowsTitleAndDescriptionOnly() {
        open(4);
        trackInfo(0);
        Dialog dialog = infoDialog();
        assertEquals("Morning", text(dialog, R.id.title_text));
        assertEquals("A short tone, shipped with the app.", text(dialog, R.id.description_text));
        // An asset row has no stream data, so the artist heading and stream lines are hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void streamRowShowsSevenHtmlAsItIsNow() throws Exception {
        try (MediaServer server = MediaServer.sample()) {
            open(6);
            trackInfo(3);
            Dialog dialog = infoDialog();
            // The row's title is followed by a blank line and the stream title from 7.html.
            assertEquals("Live radio\n\nStub FM - Test Tone", text(dialog, R.id.title_text));
            assertEquals("Stream online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 64 kbps",
                    text(dialog, R.id.shoutcast_text));
            // button1 is the dialog's positive button, which closes it before the second lookup.
            dialog.findViewById(android.R.id.button1).performClick();
            host.deliver();

            // Holding the stream open after reading one byte keeps one listener connected, so the
            // next lookup counts 1.
            try (InputStream listener = new URL(server.url("live")).openStream()) {
                listener.read();
                trackInfo(3);
                infoDialog();
                // Robolectric prepares a managed dialog only when it first makes it, so the
                // lines are read where onPrepareDialog takes them from.
                assertTrue(controller.get().trackInfoShoutcast.contains("Listeners: 1 (1 unique)"));
            }
        }
    }

    @Test
    public void remoteFileRowShowsTheDialogWhenTheFileAnswers() throws Exception {
        try (MediaServer server = MediaServer.sample()) {
            open(6);
            trackInfo(2);
            assertEquals("Remote song", text(infoDialog(), R.id.title_text));
            infoDialog().dismiss();
            // Only the server's temporary copy is deleted, so the next lookup of row 2 fails and
            // ends in a toast.
            assertTrue(new File(server.dir, "song.wav").delete());
            trackInfo(2);
            toast("Could not access http://localhost:8765/song.wav");
        }
    }

    @Test
    public void sevenHtmlErrorsAreToldAndTheBodyIsKept() throws IOException, InterruptedException {
        try (MediaServer server = MediaServer.sample("--seven-status", "503")) {
            open(6);
            trackInfo(3);
            toast("Could not connect to http://localhost:8765/live");
            // The 503 body is kept on the screen and must survive recreation, after which the six
            // rows load again.
            assertEquals("<html><body>Stream unavailable</body></html>", controller.get().lastErrorHtml);
            controller.recreate();
            host.until(() -> controller.get().recyclerView.getAdapter() != null
                    && controller.get().recyclerView.getAdapter().getItemCount() == 6);
            assertEquals("<html><body>Stream unavailable</body></html>", controller.get().lastErrorHtml);
        }
        // With the server closed, the lookup cannot connect, which gives a different toast naming
        // the exception.
        trackInfo(3);
        toast("Could not read the answer from http://localhost:8765/live: ConnectException (Connection refused)");
    }

    @Test
    public void cancelStopsTheLookupAndTheDialogOutlivesRecreation() throws IOException {
        open(4);
        // A bare socket on port 8765 accepts the connection but never replies, so row 2's lookup
        // hangs until the progress dialog is cancelled.
        try (ServerSocket silent = new ServerSocket(8765)) {
            // The remote file's server takes the connection and never answers.
            trackInfo(2);
            ShadowDialog.getLatestDialog().cancel();
            host.advance(1000);
        }
        // The cancelled progress dialog stays the latest and is not showing, so the cancelled
        // lookup opened no info dialog.
        host.advance(1000);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        trackInfo(1);
        ScrollView scroll = infoDialog().findViewById(R.id.scrollview);
        // The sample texts fit the screen, so the view is made short enough to scroll.
        scroll.layout(0, 0, 200, 10);
        scroll.scrollTo(0, 5);
        controller.recreate();
        assertEquals("Evening", text(infoDialog(), R.id.title_text));
        // The scroll position of 5 is restored after recreation.
        assertEquals(5, controller.get().trackInfoScrollY);
    }
}
