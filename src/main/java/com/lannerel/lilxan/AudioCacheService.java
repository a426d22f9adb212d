/*
 * Runs as an Android service that owns one in-memory audio cache map, tied to a cache filename,
 * and drives downloads, saves and loads by starting helper services and reacting to their local
 * broadcasts. Public methods and onStartCommand actions turn requests into Intents for the
 * downloader, saver, loader or updater. The four receivers registered in onCreate handle those
 * results: they update item status in the map, send AudioCache broadcasts, and count down active
 * downloads so the foreground notification is removed when none remain. A static registry passes
 * cache maps between components by filename, and lastChangeTime compared with lastSaveTime decides
 * whether a save is due.
 */
package com.lannerel.lilxan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Set in onCreate. Every broadcast and receiver registration in this class goes through it, so
     * no broadcast helper can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs whose download was started here or reported as DOWNLOADING. The set is created lazily
     * and set back to null whenever a removal empties it, so every reader has to allow for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads started by queueDownload, which are the only increments. Each finish,
     * cancel or error of a pending or current download decrements it, and the value is clamped at
     * zero. The last finish triggers a save and stops foreground mode.
     */
    private int activeDownloads;

    /**
     * Name of the cache file whose saver is running. Empty means idle. startSaver skips a second
     * save of the same name, and the saver receiver acts only on results carrying this name.
     */
    private String savingFilename;
    /**
     * Name of the cache file whose loader is running. Empty means idle. startLoader skips a
     * duplicate load, and the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR branches act
     * only on results carrying this name.
     */
    private String loadingFilename;
    /**
     * Name of the cache file that cacheMap belongs to. It stays empty until the first switchCache,
     * and downloads are tagged with it so results can be matched to the right cache.
     */
    private String currentFilename = "";
    /**
     * A cache file to load once the running save ends. Each saver result starts its loader and
     * clears it, and startLoader clears it when it loads that same name directly.
     */
    private String queuedFilename = "";

    /**
     * Wall-clock milliseconds of the last confirmed save, set only when the saver reports SAVED
     * for savingFilename.
     */
    private long lastSaveTime;
    /**
     * Wall-clock milliseconds of the last item status change or completed load. Both time fields
     * start at 0, so nothing counts as changed until a change is stamped.
     */
    private long lastChangeTime;

    /**
     * Optional outside listener. It is called after the STATUS_CHANGE broadcast, and only when it
     * is non-null.
     */
    private AudioCacheApi.CacheStatusListener statusListener;
    /**
     * Attached to every cache map this service adopts. A successful delete becomes a DELETED
     * broadcast. A failed delete becomes an ERROR broadcast whose message is built from the
     * cacheDir argument.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener()
    {
        @Override
        public void onFileDeleted(String cacheKey, String cacheDir, boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(cacheKey, cacheDir);
            }
            else {
                broadcastErrorMessage(cacheKey,getString(R.string.unable_to_delete_file, cacheDir));
            }
        }
    };

    /**
     * Static registry shared by every instance and caller, keyed by cache filename.
     * registerCacheMap creates it on first use as a ConcurrentHashMap, so readers must allow for
     * null before then.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Starting map built when the instance is constructed. onCreate attaches the status listener,
     * and switchCache may later replace it or merge it into another map.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

    /**
     * Stamps lastChangeTime first, so the next saveIfChanged writes the map. It then broadcasts
     * STATUS_CHANGE with the status enum's name and the item key, and finally notifies
     * statusListener.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener()
    {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheItemStatus status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.lannerel.lilxan.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.lannerel.lilxan.extra.STATUS", status.name());
            broadcast.putExtra("com.lannerel.lilxan.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(broadcast);

            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Size argument passed to every AudioCacheMap this class constructs.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Increments activeDownloads once per started download. Progress updates notify under the same
     * notification id, so they replace this notification instead of adding new ones.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores a null or empty filename. A null map removes the entry rather than storing null,
     * since ConcurrentHashMap rejects null values. Registering again under a name replaces the
     * earlier map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheMap != null)
            {
                cacheRegistry.put(filename, cacheMap);
            }
            else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, when the registry has not been created yet, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0)
        {
            if (cacheRegistry != null)
            {
                cacheMap = cacheRegistry.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Stores a true flag in the private "AudioCacheService" preferences under "notfound_" plus the
     * filename, so "a.cache" becomes key "notfound_a.cache". apply() writes it asynchronously.
     * mergeAndDelete then skips that file on later calls.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor prefsEditor = settings.edit();
                if (prefsEditor != null)
                {
                    String key = "notfound_" + filename;
                    prefsEditor.putBoolean(key, true); // Storing boolean
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound and defaults to false, so a name never marked, or an
     * empty name, is not treated as missing.
     */
    private static boolean isNotFound(Context context, String filename)
    {
        boolean notFound = false;
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null)
            {
                String key = "notfound_" + filename;
                notFound = settings.getBoolean(key, false);
            }
        }
        return notFound;
    }

    /**
     * Skips the call when there is no name or map, or when that same name is already being saved.
     * The map is registered under the filename before the saver starts, and the same filename
     * travels in the extra. ContextCompat.startForegroundService starts a foreground service on
     * Android O and later, and a plain service on older releases.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename))
        {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(filename, cacheMap);
            saver.putExtra("com.lannerel.lilxan.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Unlike startSaver, this takes no map; the loader is told only the filename. Clearing
     * queuedFilename when it matches keeps the saver receivers from starting the same load a
     * second time.
     */
    final void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.lannerel.lilxan.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loader);
            if (filename.equals(queuedFilename))
            {
                queuedFilename = "";
            }
        }
    }

    /**
     * When nothing is registered under the name, a fresh empty map is registered and the loader is
     * started. When the loader later reports LOADED for this current file, this method runs again
     * with saveExisting true. It then picks up whatever map is registered under the name, attaches
     * both listeners, and merges the map in use into it if they differ. currentFilename is updated
     * last, on both paths.
     */
    private void setCurrentFile(String filename, boolean saveExisting)
    {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null)
        {
            this.cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            this.cacheMap.statusListener = cacheStatusListener;
            AudioCacheService.registerCacheMap(filename, this.cacheMap);
            startLoader(filename);
        }
        else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheStatusListener;
            if (saveExisting && this.cacheMap != null && cacheMap != this.cacheMap)
            {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }

        currentFilename = filename;
    }

    /**
     * Example: a change at 5000 ms and a save at 4000 ms give true. Any save at or after the last
     * change gives false.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Called when the last active download ends and from onDestroy. It saves the current map under
     * currentFilename.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Registers the map under its current name, so the saver can find it, before switchCache moves
     * to another file.
     */
    private void saveCurrentCache()
    {
        AudioCacheService.registerCacheMap(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    /**
     * Always writes the current map, whatever name is given. A SAVE_CACHE request with an explicit
     * filename therefore stores the current items under that name.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Built once and then reused. setContentText and setProgress change this shared builder, so
     * each build carries the last text and progress unless they are set again; queueDownload
     * resets the text to empty. The channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Like the setters below, this delegates to the current map and does nothing once onDestroy
     * has nulled it.
     */
    public void updateItem(String key, int status, CacheItem.CacheItemStatus subStatus)
    {
        if (cacheMap != null)
        {
            cacheMap.updateItem(key, status, subStatus);
        }
    }

    public void setItemStatus(String key, CacheItem.CacheItemStatus status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(key, status);
        }
    }

    public void setItemFlag(String key, boolean flag)
    {
        if (cacheMap != null)
        {
            cacheMap.setDownloaded(key, flag);
        }
    }

    public void setProgress(String key, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * ArraySet ignores duplicates, so reporting the same URL twice still leaves a single entry to
     * remove.
     */
    private void trackPendingDownload(String fromUrl)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUrl);
    }

    /**
     * Safe with a null set or null URL. DOWNLOADED uses it to decide whether activeDownloads
     * should be decremented, and queueDownload uses it to reject duplicate requests.
     */
    final boolean isPending(String fromUrl)
    {
        return (pendingDownloads != null && fromUrl != null && pendingDownloads.contains(fromUrl));
    }

    /**
     * The key goes in the FILE extra, so listeners can tell which item failed.
     */
    final void broadcastErrorMessage(String key, String error)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lannerel.lilxan.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lannerel.lilxan.extra.ERROR_MESSAGE", error);
        broadcast.putExtra("com.lannerel.lilxan.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic error with no message and an empty FILE extra. It is used for downloader errors that
     * carry no message and for failed saves and loads.
     */
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lannerel.lilxan.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lannerel.lilxan.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * LOADED carries the filename of a completed load or merge.
     */
    final void broadcastLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lannerel.lilxan.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lannerel.lilxan.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shared by cancelled saves and cancelled loads, so listeners cannot tell them apart from the
     * action alone.
     */
    final void broadcastCancelled(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lannerel.lilxan.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lannerel.lilxan.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent instead of starting a download when the item is flagged downloaded and its file still
     * exists.
     */
    private void broadcastAlreadyInCache(String key, String filepath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lannerel.lilxan.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lannerel.lilxan.extra.FROM_URI", key);
        broadcast.putExtra("com.lannerel.lilxan.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String key, String filepath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lannerel.lilxan.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lannerel.lilxan.extra.FROM_URI", key);
        broadcast.putExtra("com.lannerel.lilxan.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used by the map's delete listener and by deleteFile's callback.
     */
    final void broadcastDeleted(String key, String filepath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lannerel.lilxan.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lannerel.lilxan.extra.FROM_URI", key);
        broadcast.putExtra("com.lannerel.lilxan.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Must run before any other method, because it sets localBroadcastManager and registers the
     * receivers.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration, which suits a silent progress
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map, so the listener assignment below always has a real map
        // to attach to.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters the
        // receivers and nulls the fields, so registrations are never doubled.
        if (downloaderReceiver == null)
        {
            // Downloader results come back as local broadcasts with these actions, and
            // FileDownloaderReceiver sorts them by action.
            IntentFilter downloaderIntentFilter = new IntentFilter("com.lannerel.lilxan.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.lannerel.lilxan.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.lannerel.lilxan.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.lannerel.lilxan.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.lannerel.lilxan.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverIntentFilter = new IntentFilter("com.lannerel.lilxan.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.lannerel.lilxan.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.lannerel.lilxan.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
            // Marks the saver as idle, so the first save is not blocked by the duplicate check.
            savingFilename = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderIntentFilter = new IntentFilter("com.lannerel.lilxan.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.lannerel.lilxan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.lannerel.lilxan.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.lannerel.lilxan.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
            // Marks the loader as idle, so the first load is not blocked by the duplicate check.
            loadingFilename = "";
        }

        if (updaterReceiver == null)
        {
            // Results from the updater, which records downloads that finished for a cache file
            // other than the current one.
            IntentFilter updaterIntentFilter = new IntentFilter("com.lannerel.lilxan.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.lannerel.lilxan.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.lannerel.lilxan.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each action is compared as a fixed string. Unknown actions fall through and only return
        // START_NOT_STICKY, so the system does not recreate the service after killing it.
        String action = intent.getAction();
        if (action.equals("com.lannerel.lilxan.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.lannerel.lilxan.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.lannerel.lilxan.extra.FILENAME");
            // A missing or empty filename falls back to the current cache file, if there is one.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // ONLY_IF_CHANGED false saves unconditionally. True saves only if a change has been
            // stamped after the last confirmed save.
            if (!intent.getBooleanExtra("com.lannerel.lilxan.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.lannerel.lilxan.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.lannerel.lilxan.extra.FILENAME");
            // Same fallback as SAVE_CACHE. startLoader still ignores an empty name or one that is
            // already loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            startLoader(filename);
        }
        else if (action.equals("com.lannerel.lilxan.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.lannerel.lilxan.AudioCache.action.DOWNLOAD"))
        {
            String fromuri = intent.getStringExtra("com.lannerel.lilxan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lannerel.lilxan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lannerel.lilxan.extra.AUTOPLAY", false);
            // The optional PendingIntent travels with the download and is fired when it completes
            // with autoplay on.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lannerel.lilxan.extra.AUTOPLAY_INTENT");
            queueDownload(fromuri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.lannerel.lilxan.AudioCache.action.DELETE"))
        {
            String fromuri = intent.getStringExtra("com.lannerel.lilxan.extra.FROM_URI");
            // The deleteFile result is ignored, and success or failure is reported only through
            // broadcasts.
            deleteFile(fromuri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder is created on each bind, wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no downloader, saver, loader or updater result
        // reaches this instance during or after teardown.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A final save of unsaved changes is started before the map is released.
        saveIfChanged();

        // Detaching both listeners stops a map still held in the static registry from calling back
        // into the destroyed service.
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Returns true when the URL is already pending or a new download was started. It returns false
     * for a null map or empty URL, for an item already cached with its file present, or when
     * CacheStorage reports storage unavailable. An item flagged downloaded whose file is gone is
     * downloaded again.
     */
    public boolean queueDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(fromUrl))
        {
            return true;
        }

        if (cacheMap != null && (fromUrl != null) && (fromUrl.length() > 0))
        {
            boolean isAlready = false;
            // With overwrite true, the existing file check is skipped and the download always
            // proceeds.
            if (!overwrite && cacheMap.isDownloaded(fromUrl))
            {
                String filepath = cacheMap.getFilePath(fromUrl);
                if ((new File(filepath)).exists())
                {
                    cacheMap.setStatus(fromUrl, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromUrl, filepath);
                    isAlready = true;
                }
            }

            if (!isAlready && CacheStorage.isAvailable())
            {
                // The item is marked QUEUED before the downloader starts; DOWNLOADING arrives
                // later by broadcast.
                cacheMap.setStatus(fromUrl, CacheItem.CacheItemStatus.QUEUED);

                File file = new File(cacheMap.getDirectory());
                // Creates the cache directory if needed. The boolean result is ignored, since an
                // existing directory also returns false.
                file.mkdirs();

                String toextension = cacheMap.getExtension(fromUrl);
                // The extension chosen for the URL is written back to the item, so getFilePath
                // below and later lookups agree on the target name.
                cacheMap.setExtension(fromUrl, toextension);

                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.lannerel.lilxan.extra.FROM_URI", fromUrl);
                downloader.putExtra("com.lannerel.lilxan.extra.TO_PATH", cacheMap.getFilePath(fromUrl));
                // Only audio is requested, and text/html is listed as unacceptable for the
                // downloader to check against the response.
                downloader.putExtra("com.lannerel.lilxan.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.lannerel.lilxan.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file current at this moment. If switchCache
                // changes files before it finishes, the receiver sees a mismatch and routes the
                // result to the updater instead.
                downloader.putExtra("com.lannerel.lilxan.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloader.putExtra("com.lannerel.lilxan.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    downloader.putExtra("com.lannerel.lilxan.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloader.putExtra("com.lannerel.lilxan.extra.OVERWRITE", overwrite);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.lannerel.lilxan.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                // The foreground notification is shown and activeDownloads is counted only for a
                // download that is started, so that its end takes them back.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // The URL is tracked only after the service start is issued, so a failed
                // precondition above leaves no pending entry behind.
                startService(downloader);
                trackPendingDownload(fromUrl);

                return true;
            }
        }

        return false;
    }

    /**
     * Plain download with no overwrite and no autoplay; it returns queueDownload's result.
     */
    public boolean downloadFile(String fromUrl)
    {
        return queueDownload(fromUrl, false, false, null);
    }

    /**
     * A cancel is sent only for items in QUEUED or DOWNLOADING state. Any resulting CANCELLED
     * broadcast from the downloader is handled by FileDownloaderReceiver, which releases the
     * active count.
     */
    public void cancelDownload(String fromUrl)
    {
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0)
        {
            CacheItem.CacheItemStatus status = cacheMap.getStatus(fromUrl);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING)
            {
                // The cancel carries the same URL and cache-file tag as the original request.
                Intent cancelIntent = new Intent("com.lannerel.lilxan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.lannerel.lilxan.extra.FROM_URI", fromUrl);
                cancelIntent.putExtra("com.lannerel.lilxan.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.lannerel.lilxan.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once the item is known to be downloaded and storage is available, even if the
     * path is empty or the asynchronous delete later fails. The outcome is reported by broadcast
     * instead.
     */
    public boolean deleteFile(String fromUrl)
    {
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0 && CacheStorage.isAvailable() && cacheMap.isDownloaded(fromUrl))
        {
            final String key = fromUrl;
            final String path = cacheMap.getFilePath(key);
            if (path != null && path.length() > 0)
            {
                File file = new File(path);

                if (file.exists())
                {
                    // Deletion runs in FileDeleteTask. The callback clears the downloaded flag and
                    // resets the status to READY only when the file was really removed.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                    {
                        @Override
                        public void onComplete(boolean deleted)
                        {
                            if (deleted)
                            {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);

                                broadcastDeleted(key, path);
                            }
                            else {
                                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                }
                else
                {
                    // A file already gone is treated as deleted at once, with no broadcast.
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This and the following getters return a neutral default when the map has been released.
     */
    public boolean isInCache(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.contains(key);
        }
        return false;
    }

    public boolean isDownloaded(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public String getFilePath(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public String getFileName(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    /**
     * Switching to the current name does nothing. With no current name, the target map absorbs the
     * unnamed in-memory map (saveExisting true). Otherwise the current map is saved under its name
     * and the target is adopted without merging. Example: with current "" and target "a", items
     * gathered so far end up in "a".
     */
    public void switchCache(String filename)
    {
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (filename.equals(currentFilename))
                {
                    return; // don't reload if its already loaded
                }
                if (currentFilename == null || currentFilename.length() <= 0)
                {
                    setCurrentFile(filename, true);
                    return;
                }
                saveCurrentCache();
            }
            setCurrentFile(filename, false);
        }
    }

    public void mergeAndDelete(String filename)
    {
        // Skipped for a name already merged or marked missing, and for the current file, since
        // merging it into itself would then delete it.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename))
        {
            // Does not set loadingFilename, so a normal load in progress is unaffected. The
            // MERGE_AND_DELETE flag comes back on the loader's broadcast and selects the merge
            // branch in AudioCacheLoaderReceiver.
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.lannerel.lilxan.extra.FILENAME", filename);
            loader.putExtra("com.lannerel.lilxan.extra.MERGE_AND_DELETE", true);
            startService(loader);
        }
    }

    public String getCacheDirectory()
    {
        if (cacheMap != null)
        {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public CacheItem getCacheItem(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(key);
        }
        else {
            return CacheItem.empty();
        }
    }

    /**
     * Handles every downloader result. isCurrent is true when the result's cache-file tag equals
     * currentFilename. Each status branch acts only when isCurrent is true or the current map
     * already contains the URL. The DOWNLOADED forward to the updater depends only on isCurrent
     * being false.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String tempfilename = intent.getStringExtra("com.lannerel.lilxan.extra.AUDIO_CACHE_FILENAME");
            // A null tag makes isCurrent false, so only the map-contains check can admit the
            // result.
            boolean isCurrent = (tempfilename != null && tempfilename.equals(currentFilename));
            if ("com.lannerel.lilxan.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lannerel.lilxan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if ((isCurrent || cacheMap.contains(fromUri)))
                    {
                        String filepath = intent.getStringExtra("com.lannerel.lilxan.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Re-adding the URL makes the later DOWNLOADED, CANCELLED or ERROR
                        // handling treat it as active.
                        trackPendingDownload(fromUri);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.lannerel.lilxan.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.lannerel.lilxan.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.lannerel.lilxan.extra.TO_PATH", filepath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.lannerel.lilxan.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lannerel.lilxan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if ((isCurrent || cacheMap.contains(fromUri)))
                    {
                        String filepath = intent.getStringExtra("com.lannerel.lilxan.extra.TO_PATH");
                        // The downloaded flag is set before the status change, so STATUS_CHANGE
                        // listeners already see it as downloaded.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.lannerel.lilxan.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lannerel.lilxan.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as complete.
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }
                        // Evaluated before the URL is removed below, because removing it would
                        // make isPending return false.
                        boolean wasActivelyDownloaded = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filepath);

                        // Releases the active count. When the last one ends, the count is clamped
                        // at 0, the map is saved if changed, and foreground mode stops with the
                        // notification removed.
                        if (wasActivelyDownloaded)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!isCurrent)
                    {
                        // the download belongs to another cache file, let the updater record it there
                        String filepath = intent.getStringExtra("com.lannerel.lilxan.extra.TO_PATH");
                        // All three values must be present, because the updater is told which
                        // cache file, key and path to record.
                        if (tempfilename != null && !tempfilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && filepath != null && !filepath.isEmpty()
                                )
                        {
                            Intent updaterIntent = new Intent("com.lannerel.lilxan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // All the downloader's extras are copied, including the autoplay
                                // ones, and the three below then override their keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.lannerel.lilxan.extra.AUDIO_CACHE_FILENAME", tempfilename);
                            updaterIntent.putExtra("com.lannerel.lilxan.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.lannerel.lilxan.extra.PATH", filepath);
                            // Updater results arrive through AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.lannerel.lilxan.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lannerel.lilxan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if ((isCurrent || cacheMap.contains(fromUri)))
                    {
                        // Both byte counts default to 0 when missing.
                        long progress = intent.getLongExtra("com.lannerel.lilxan.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.lannerel.lilxan.extra.TOTAL_BYTES", 0);
                        String filepath = intent.getStringExtra("com.lannerel.lilxan.extra.TO_PATH");

                        String tmpFileName = "";
                        if (filepath != null)
                        {
                            // Keeps only the last path segment, trying '/' first and then '\\'.
                            // Example: "/data/cache/song.mp3" becomes "song.mp3"; a name with no
                            // separator is kept whole.
                            int lastDirChar = filepath.lastIndexOf('/');
                            if (lastDirChar < 0) {
                                lastDirChar = filepath.lastIndexOf('\\');
                            }
                            if (lastDirChar >= 0) {
                                filepath = filepath.substring(lastDirChar + 1);
                            }
                            tmpFileName = filepath;
                        }

                        // The bar uses total bytes as its maximum, so 500000 of 2000000 bytes
                        // shows a quarter full.
                        Notification notification = getNotificationBuilder().setContentText(tmpFileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.lannerel.lilxan.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lannerel.lilxan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if ((isCurrent || cacheMap.contains(fromUri)))
                    {
                        // Unlike DOWNLOADED, cancellation never forwards to the updater; the
                        // status change is recorded only in the current map.
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                        boolean wasActivelyDownloaded = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        if (wasActivelyDownloaded)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.lannerel.lilxan.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lannerel.lilxan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if ((isCurrent || cacheMap.contains(fromUri)))
                    {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);

                        // A missing or empty message falls back to the generic error broadcast,
                        // which carries no key.
                        String errorMessage = intent.getStringExtra("com.lannerel.lilxan.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            broadcastErrorMessage(fromUri, errorMessage);
                        }
                        else
                        {
                            broadcastError();
                        }

                        // Same release pattern as DOWNLOADED: pending status is read before
                        // removal, and the last active download saves and stops foreground mode.
                        boolean wasActivelyDownloaded = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        if (wasActivelyDownloaded)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads recorded in another cache file. Because those results carry no
     * current-file tag, only isPending decides whether this instance still counts the download as
     * active.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lannerel.lilxan.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lannerel.lilxan.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String filepath = intent.getStringExtra("com.lannerel.lilxan.extra.PATH");

                    // The updater echoes the copied downloader extras, so the autoplay flag and
                    // PendingIntent are available here.
                    boolean autoplay = intent.getBooleanExtra("com.lannerel.lilxan.extra.AUTOPLAY", false);
                    if (autoplay)
                    {

                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lannerel.lilxan.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }

                    }
                    }

                    // DOWNLOADED is broadcast on both paths. Only a still-pending URL releases the
                    // active count.
                    boolean wasActivelyDownloading = isPending(fromUri);
                    if (wasActivelyDownloading)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, filepath);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, filepath);
                    }
                }
            }
            else if ("com.lannerel.lilxan.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lannerel.lilxan.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Cancel and error send no broadcast and only release a pending download's
                    // count.
                    boolean wasActivelyDownloaded = isPending(fromUri);
                    if (wasActivelyDownloaded)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.lannerel.lilxan.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lannerel.lilxan.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    boolean wasActivelyDownloaded = isPending(fromUri);
                    if (wasActivelyDownloaded)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results whose filename equals savingFilename are handled, so stray or stale saver
     * results are ignored. Every handled outcome clears savingFilename and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lannerel.lilxan.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String tempfilename = intent.getStringExtra("com.lannerel.lilxan.extra.FILENAME");
                if (tempfilename != null && tempfilename.equals(savingFilename))
                {
                    // Only a successful save moves lastSaveTime, so after a cancelled or failed
                    // save hasChangedSinceSave stays true and the next saveIfChanged retries.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.lannerel.lilxan.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.lannerel.lilxan.extra.FILENAME", tempfilename);
                    localBroadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        // startLoader already clears queuedFilename when the names match; clearing
                        // it again here covers a load skipped because that file is already
                        // loading.
                        AudioCacheService.this.startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.lannerel.lilxan.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String tempfilename = intent.getStringExtra("com.lannerel.lilxan.extra.FILENAME");
                if (tempfilename != null && tempfilename.equals(savingFilename))
                {
                    broadcastCancelled(tempfilename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        AudioCacheService.this.startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.lannerel.lilxan.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String tempfilename = intent.getStringExtra("com.lannerel.lilxan.extra.FILENAME");
                if (tempfilename != null && tempfilename.equals(savingFilename))
                {
                    broadcastError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        AudioCacheService.this.startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for both normal loads and merge-and-delete loads, told apart by the
     * MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lannerel.lilxan.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String tempfilename = intent.getStringExtra("com.lannerel.lilxan.extra.FILENAME");
                if (tempfilename != null && tempfilename.length() > 0)
                {
                    // In the merge path, the loaded file's registered map takes in the current
                    // map's items, becomes the current map under currentFilename, and the loaded
                    // file is then deleted, marked not found and unregistered.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lannerel.lilxan.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        boolean merged = false;
                        // Rechecked because the current file may have changed since mergeAndDelete
                        // started the loader.
                        if (tempfilename.length() > 0 && !tempfilename.equals(currentFilename))
                        {
                            AudioCacheMap tempCacheMap = AudioCacheService.getCacheMap(tempfilename);
                            if (tempCacheMap != null)
                            {
                                tempCacheMap.deleteListener = deleteListener;
                                tempCacheMap.statusListener = cacheStatusListener;

                                if (tempCacheMap != cacheMap && cacheMap != null)
                                {
                                    tempCacheMap.merge(cacheMap);
                                }
                                cacheMap = tempCacheMap;
                                // The merged map is registered under the current name, so a later
                                // save or lookup for that name uses it.
                                AudioCacheService.registerCacheMap(currentFilename, cacheMap);

                                // the merged cache file is no longer needed
                                File fileToDelete = getFileStreamPath(tempfilename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where this deletion expects the cache
                                // file.
                                final String key = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists())
                                {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                                    {
                                        @Override
                                        public void onComplete(boolean deleted)
                                        {
                                        }
                                    });
                                    task.execute(key);
                                }

                                // Marked so that later mergeAndDelete calls skip this name, even
                                // if the asynchronous delete fails.
                                markNotFound(AudioCacheService.this, tempfilename);

                                if (cacheRegistry != null)
                                {
                                    cacheRegistry.remove(tempfilename);
                                }

                                merged = true;
                            }
                        }
                        if (merged)
                        {
                            // Stamping a change makes the next saveIfChanged write the merged
                            // result under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(tempfilename);
                        }
                    }
                    else {
                        // A normal load is applied only if it is still the current file. A load
                        // for a file that was switched away from leaves loadingFilename set until
                        // another result for it arrives.
                        if (tempfilename.equals(currentFilename))
                        {
                            // Adopts the registered map with saveExisting true, merging any items
                            // gathered while the load ran.
                            AudioCacheService.this.setCurrentFile(tempfilename, true);
                            if (tempfilename.equals(queuedFilename))
                            {
                                queuedFilename = "";
                            }
                            // Stamped so the merged map counts as unsaved.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(tempfilename);

                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.lannerel.lilxan.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String tempfilename = intent.getStringExtra("com.lannerel.lilxan.extra.FILENAME");
                // Cancellation is acted on only for the load in progress; merge-and-delete loads
                // are not tracked in loadingFilename.
                if (tempfilename != null && tempfilename.equals(loadingFilename))
                {
                    broadcastCancelled(tempfilename);

                    loadingFilename = "";
                }
            }

            if ("com.lannerel.lilxan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String tempfilename = intent.getStringExtra("com.lannerel.lilxan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lannerel.lilxan.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // A missing merge source is marked so mergeAndDelete stops trying it. A
                    // missing normal load is reported as a generic error.
                    markNotFound(AudioCacheService.this, tempfilename);
                }
                else if (tempfilename != null && tempfilename.equals(loadingFilename))
                {
                    broadcastError();

                    loadingFilename = "";
                }
            }

            if ("com.lannerel.lilxan.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String tempfilename = intent.getStringExtra("com.lannerel.lilxan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lannerel.lilxan.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without a broadcast or any state
                // change.
                if (!mergeAndDelete&& tempfilename != null && tempfilename.equals(loadingFilename))
                {
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }
}
