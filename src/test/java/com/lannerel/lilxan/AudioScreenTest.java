/*
 * Drives Audio498454 through its views and menu against the AudioService that Host built, with
 * Robolectric's MediaPlayer giving every source a length of Host.DURATION_MILLIS, 3000 ms. Each
 * test clicks rows, buttons or menu items, then calls host.deliver so that started intents reach
 * the service and local broadcasts reach the screen before the views are read. Time-driven
 * behaviour, such as the position clock, the blink while paused and the end of a track, is moved
 * on with host.advance, which runs the main looper in 100 ms steps.
 */
package com.lannerel.lilxan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * The audio screen and its playback, as the app joins Audio498454 and AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private Host host;
    private ActivityController<Audio498454> controller;
    private Audio498454 activity;
    private AudioService service;

    @Before
    public void start() {
        host = new Host();
        // Host's constructor already built AudioService to register its binder, so this fetches
        // that same instance, the one the screen binds to.
        service = host.service(AudioService.class);
        // With no media server running, the expanded playlist leaves the feed out.
        controller = Screen.open(host, 4);
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * A RecyclerView makes no view holders until laid out, so it is measured and laid out at 480
     * by 800 first; a position off screen would have no holder.
     */
    private View row(int position) {
        activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        activity.recyclerView.layout(0, 0, 480, 800);
        return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * After the click, deliver runs the intents and broadcasts it caused, so the views show the
     * service's new state.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.deliver();
    }

    @Test
    public void screenOpensWithRowsAndIdleControls() {
        assertEquals("Audio", activity.getTitle().toString());
        // Four rows, 0 to 3, with no feed episodes; the last is the live radio.
        assertEquals(4, activity.recyclerView.getAdapter().getItemCount());
        assertEquals("Live radio", ((TextView) row(3).findViewById(R.id.title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While nothing plays, the controls bar's background is a plain ColorDrawable in the
        // primary colour.
        assertEquals(activity.getColor(R.color.primary),
                ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void tapOnRowPlaysItAndControlsFollow() {
        row(1).performClick();
        host.deliver();
        assertTrue(service.isPlaying());
        assertEquals("Evening", service.getNowPlayingText());
        assertEquals("Evening", text(R.id.track_title));
        // The 3000 ms length shows as 0:03, and the seek bar's maximum is that length in
        // milliseconds.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(Host.DURATION_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // Only the playing row shows its state label; the others hide it.
        assertEquals("Playing", ((TextView) row(1).findViewById(R.id.state)).getText().toString());
        assertEquals(View.GONE, row(0).findViewById(R.id.state).getVisibility());
        // One second of looper time moves the clock from 0:00 to 0:01.
        host.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void buttonsAndSeekBarDrivePlayback() {
        row(0).performClick();
        host.deliver();
        // Next from Morning, row 0, goes to Evening, row 1; prev comes back.
        click(R.id.next);
        assertEquals("Evening", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning", text(R.id.track_title));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500 ms.
        host.advance(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        host.advance(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Morning", service.getNowPlayingText());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; the service seeks to
        // 2000 ms, shown as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.deliver();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Stop from the menu resets the clock to 0:00 and brings back the play button.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleAndOutliveRecreation() {
        // Each tap on the repeat indicator steps off, single, all, off, with a toast at each step;
        // shuffle toggles on and off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);
        // recreate yields a new Audio498454 instance, so the field is read again and the test
        // waits until its adapter holds four rows once more.
        controller.recreate();
        activity = controller.get();
        host.until(() -> activity.recyclerView.getAdapter() != null && activity.recyclerView.getAdapter().getItemCount() == 4);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // The single-repeat icon is recognised by the drawable resource it was made from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Menu options = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand before the checked state of the items is read.
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlayingElseTheAppName() {
        // With nothing playing the shared text names the app; once a row plays, it names the
        // track.
        menu(R.id.share);
        assertEquals("Listening to lilxan", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        host.deliver();
        menu(R.id.share);
        assertEquals("Listening to Morning", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackEndFollowsRepeatModeAndFailedTrackIsSkipped() {
        row(0).performClick();
        host.deliver();
        // Past the 3000 ms length, with repeat off, playback moves on from Morning to Evening.
        host.advance(Host.DURATION_MILLIS + 100);
        assertEquals("Evening", text(R.id.track_title));

        // With single repeat, the end of Evening starts Evening again.
        menu(R.id.repeat_mode_single);
        host.advance(Host.DURATION_MILLIS + 100);
        assertEquals("Evening", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        menu(R.id.repeat_mode_off);
        // The next track, the remote song, fails on load: its error text shows, and two seconds
        // later the screen has moved on to Live radio, which plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/song.wav"), new IOException("gone"));
        host.advance(Host.DURATION_MILLIS + 100);
        assertEquals("Unable to play Remote song", text(R.id.track_title));
        host.advance(2000);
        assertEquals("Live radio", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }
}
