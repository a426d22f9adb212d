package com.lannerel.lilxan;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    @Test
    public void screenOpens() {
        Host host = new Host();
        Audio498454 activity = Robolectric.buildActivity(Audio498454.class).setup().get();
        host.deliver();
        assertEquals("Audio", activity.getTitle().toString());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(4, activity.recyclerView.getAdapter().getItemCount());
    }
}
