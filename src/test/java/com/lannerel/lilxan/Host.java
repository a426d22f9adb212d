package com.lannerel.lilxan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part of the host, which Robolectric leaves out: it makes the app's services, hands
 * their binders to bindService, feeds every started intent (pending intents that were sent
 * included) to its service's onStartCommand and runs the main looper, so local broadcasts
 * arrive. Robolectric's MediaPlayer plays nothing: every source lasts DURATION_MILLIS. External
 * storage is mounted, as on a phone.
 */
final class Host {
    static final int DURATION_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // A new process: the app's static state starts empty, and no receiver of an earlier
        // test's services hears this one's broadcasts.
        try {
            java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audio498454_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio498454_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MILLIS, 0));
        bindable(AudioService.class, "com.lannerel.lilxan.audio.action.START", "com.lannerel.lilxan.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.lannerel.lilxan.AudioCache.action.START");
    }

    /**
     * Robolectric finds a binder by the whole intent, so each intent the app binds with is named.
     */
    private void bindable(Class<? extends Service> type, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    service(type).onBind(intent));
        }
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    /**
     * Android ends a service, as it does one that no client binds and nobody started; the next
     * intent for it makes a new one.
     */
    void destroy(Class<? extends Service> type) {
        Service service = services.remove(type);
        if (service != null) {
            service.onDestroy();
        }
    }

    /**
     * Hands each started intent to its service and runs what the main looper holds, until none
     * is left.
     */
    void deliver() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                try {
                    service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(started, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        } while (shadowOf(app).peekNextStartedService() != null || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Delivers and waits, as the services' worker threads run, until the condition holds.
     */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        for (deliver(); !condition.getAsBoolean(); deliver()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets time pass on the main looper, delivering what it starts.
     */
    void advance(long millis) {
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            deliver();
        }
    }
}
