/*
 * Launches whatever activity the manifest names as launcher, waits for its playlist to show rows,
 * and prints the title, each row, the now-playing texts and the state of the playback controls. It
 * then draws the window into a bitmap and saves it as a PNG file. Native graphics mode makes
 * drawing produce real pixels, so the image shows the rendered screen.
 */
package com.lannerel.lilxan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app: the manifest's LAUNCHER activity under Robolectric, with the host's services.
 * Prints the screen and writes target/screen.png. Run it with mvn -q test -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        // The class is loaded by the name in the launch intent, so the run follows the manifest
        // rather than a fixed activity.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // The playlist manager loads or expands the playlist in the background.
        host.until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);

        System.out.println("Title: " + activity.getTitle());
        // The cast assumes the recycler's adapter is a PlaylistAdapter with AudioItem rows; any
        // other type throws ClassCastException and fails the run.
        PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            System.out.println("Row " + i + ": " + item.title + " - " + item.description);
        }
        System.out.println("Now playing: " + text(activity, R.id.track_title) + "  "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            View control = activity.findViewById(id);
            // Hidden covers both INVISIBLE and GONE; disabled is added only when a control is off,
            // whatever its visibility.
            System.out.println("Control " + activity.getResources().getResourceEntryName(id) + ": "
                    + (control.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + (control.isEnabled() ? "" : ", disabled"));
        }

        View screen = activity.getWindow().getDecorView();
        // The size is the decor view's laid-out size; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist there or
        // the write fails.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png (" + screen.getWidth() + "x" + screen.getHeight() + ")");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
