package com.lannerel.lilxan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the audio screen as a listener would.
 */
final class Screen {
    private Screen() {
    }

    /**
     * Starts Audio498454 and waits until its playlist shows that many rows.
     */
    static ActivityController<Audio498454> open(Host host, int rows) {
        ActivityController<Audio498454> screen = Robolectric.buildActivity(Audio498454.class).setup();
        host.until(() -> screen.get().recyclerView.getAdapter() != null
                && screen.get().recyclerView.getAdapter().getItemCount() == rows);
        return screen;
    }

    /**
     * Picks an item of a row's context menu: its group is the action, its id the row.
     */
    static void action(Host host, ActivityController<Audio498454> screen, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
        host.deliver();
    }

    /**
     * Collects the local broadcasts with these actions, as the app's receivers hear them.
     */
    static List<Intent> listen(Context context, String... actions) {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }
}
