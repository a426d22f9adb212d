package com.lannerel.lilxan;

import android.content.Context;

import java.util.Arrays;

final class ResourceUtils {
    private ResourceUtils() {
    }

    /**
     * The app's label. Every screen shares it, whatever its theme index.
     */
    static String getAppName(Context context, int themeIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The place of the screen's class in activity_000_classes, or -1 when it is not listed.
     */
    static int getThemeIndex(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(context.getClass().getName());
    }
}
