package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's obfuscated menu item helper, which the 28.0.0 classes here
 * do not hold: b shows an indeterminate progress bar (the app's refresh_progress layout) as the
 * item's action view, a removes it.
 */
public final class g {
    private g() {
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    public static void b(MenuItem item) {
        item.setActionView(com.lannerel.lilxan.R.layout.refresh_progress);
    }
}
