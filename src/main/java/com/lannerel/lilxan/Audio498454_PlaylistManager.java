/*
 * Runs playlist work one intent at a time on an IntentService worker thread: load reads a playlist
 * file and checks its age, expand builds a larger playlist from four string-array resources, and
 * save writes the in-memory playlist back to a file. Each result is kept in the static
 * currentPlaylist, which later expand and save intents read, so a load must succeed before either
 * has anything to work on. Every status change goes through setStatus, which also commits it to
 * shared preferences for the static query helpers, and each outcome is announced by a local
 * broadcast. A cancel intent acts at once in onStartCommand.
 */
package com.lannerel.lilxan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service to load, expand and save playlists.
 *
 */
public class Audio498454_PlaylistManager extends IntentService {
    /**
     * Static so it outlives this service instance, which IntentService stops once its queue is
     * empty; set by successful loads and expansions and read by the expand and save intents.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread; it mirrors the value committed to shared
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance and makes any later load or expand intent in it end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * The reader or writer of the current step, replaced at each load and save so that a cancel or
     * onDestroy can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Kept after an expansion ends; because a load checks it too, a cancelled expander also makes
     * later loads in this instance report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Also returned by getActionPrefix; the broadcast actions below extend it, so receivers must
     * match on the full strings.
     */
    private static final String ACTION_PREFIX = "com.lannerel.lilxan.Audio498454.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * These keys are used both for incoming intent extras and for outgoing broadcast extras, so
     * senders and receivers must use the same strings.
     */
    private static final String EXTRA_PREFIX = "com.lannerel.lilxan.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Shared preferences file and key holding the status.
    private static final String PREFS_NAME = "com.lannerel.lilxan.Audio498454.PlaylistManager";
    /**
     * Holds a PlaylistStatus name, which getStatus parses back with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    // Defaults for EXTRA_... extras.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Create a load intent without an age limit. The status of the playlist load
     * is kept in the shared preferences.
     * @param context The context to pass to a new Intent.
     * @param fileName The name of the playlist file to load.
     * @return A new load intent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio498454_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // An explicit 0 disables the age check in loadPlaylist; an intent without this extra gets
        // the 24-hour default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These three helpers read the committed status from shared preferences rather than an
     * instance field, so any component can call them without the service running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Get the status from the shared preferences.
     * @param contextWrapper The context wrapper inside of which to retrieve the
     *                       shared preferences.
     * @return The actual, saved status or PlaylistStatus.UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key yields UNKNOWN; a stored string that is not a PlaylistStatus name makes
        // valueOf throw IllegalArgumentException.
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audio498454_PlaylistManager() {
        // The name labels the IntentService worker thread, on which intents are handled one at a
        // time in arrival order.
        super("Audio498454_PlaylistManager");
    }

    /**
     * Try to load a playlist from a given file.
     * @param filename The name of the file.
     * @param maxAgeMillisecs The maximum age in milliseconds since the current datetime for
     *                        a particular playlist before it is considered stale. A value
     *                        of zero or less means no limit.
     * @return The playlist or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigned before opening so that a cancel arriving during the open or the read can reach
        // this loader.
        this.loader = new Playlist.PlaylistFile();
        try {
            long now = System.currentTimeMillis();
            this.loader.open(this, filename);
            // A cancelled open returns null without changing the status; onHandleIntent then
            // sets CANCELLED_LOADING. A failed one sets ERROR_LOADING.
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                long ageMillisecs = now - this.loader.timestamp;
                // Example with the 24-hour default of 86,400,000 ms: a file timestamped 2 hours
                // ago has age 7,200,000 and loads as FRESH, one 30 hours old is STALE, and so is a
                // timestamp later than now, whose age is negative. A limit of 0 or less skips the
                // check.
                if (maxAgeMillisecs <= 0L
                        || (ageMillisecs >= 0L
                        && ageMillisecs <= maxAgeMillisecs)) {
                    // FRESH is set and AudioService told only after readPlaylist returns; an
                    // IOException from the read skips both and ends in ERROR_LOADING.
                    playlist = this.loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // The playlist is stale.
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (this.loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // This clause must stay before the IOException one, its supertype, or the code does
            // not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null unless a fresh playlist was read; onHandleIntent then tells the cases apart through
        // this.status.
        return playlist;
    }

    /**
     * Save a playlist if it's valid.
     * @param playlist The playlist to save.
     * @param filename The filename to which to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty name, or a failed write all fall through to
        // ERROR_SAVING and an error broadcast; only a successful write returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader so a cancel acts on this writer, while onDestroy leaves it alone
            // as long as the status is SAVING.
            this.loader = new Playlist.PlaylistFile(playlist);
            try {
                this.loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the status of the service in a member variable and in the shared preferences.
     * @param status The status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves broadcasts and onDestroy in this process; the preference serves the
        // static helpers.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Save a new PlaylistStatus value in the shared preferences for the app.
     * @param key The key for the value.
     * @param status The status value to save as its name.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that usually follows on the same thread.
                editor.commit();
            }
        }
    }

    /**
     * Set the current, in-memory playlist.
     * @param playlist The playlist that has been loaded.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that the next expand or save intent will work on.
        currentPlaylist = playlist;
    }

    /**
     * Return the current, in-memory playlist.
     * @return The current, in-memory playlist or null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the service's Context is attached by the time onCreate runs.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write under SAVING is left to run; reads, and writes under any other status, are
        // marked cancelled.
        if (this.status != PlaylistStatus.SAVING
            && this.loader != null
            && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.expander != null
                && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each load, expand or save branch sets a final status and sends one broadcast, plus a
        // second for the save outcome when an expansion is saved; a cancel intent sends none.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist loadedPlaylist;
                long ageMaxMillisecs;
                // Without this extra the age limit is 24 hours; createLoadIntent sends 0, meaning
                // no limit.
                ageMaxMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (loadFilename != null && !"".equals(loadFilename)) {
                    loadedPlaylist = loadPlaylist(loadFilename, ageMaxMillisecs);
                    // Checked after loadPlaylist returns, so a cancel that hit mid-load overrides
                    // whatever status loadPlaylist set, and a playlist that was read is discarded.
                    if (this.cancelled
                        || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFilename, null);
                        return;
                    } else {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            Audio498454_PlaylistManager.currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, loadFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                            return;
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, loadFilename);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                            return;
                        }
                    }
                } else {
                    // A null or empty file name ends here; the error broadcast carries the name
                    // only when it is non-null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expansion left, so expanding twice
                // feeds the first result back in.
                Playlist expandingPlaylist = Audio498454_PlaylistManager.currentPlaylist;
                if (expandingPlaylist != null) {
                    // The id before expansion, sent with the cancel and error broadcasts below.
                    final String unExpandedPlaylistId = expandingPlaylist.id;
                    // These four ids default to 0, which is never a valid resource id, so
                    // getStringArray throws Resources.NotFoundException unless the caller supplies
                    // all of them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = (!"".equals(fileName)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // Only a cancel flagged before this point stops the expansion early; one that
                    // arrives during expand is seen through the expander below.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander =
                                    new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);
                            String[] playlistFiles = resources.getStringArray(filesResId);
                            String[] playlistTitles = resources.getStringArray(titlesResId);
                            String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist inherits the source playlist's description,
                            // artwork, category and options.
                            this.expander.description = expandingPlaylist.description;
                            this.expander.artwork = expandingPlaylist.artwork;
                            this.expander.category = expandingPlaylist.category;
                            this.expander.options = expandingPlaylist.options;
                            expandedPlaylist = this.expander.expand(
                                    playlistFiles, playlistTitles,
                                    playlistDescriptions, trackTypes).build();
                        }
                    }
                    // A cancel during expand wins over its result, and the built playlist is
                    // dropped.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unExpandedPlaylistId);
                        return;
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio498454_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                            // Saving happens after the EXPANDED broadcast, so receivers see that
                            // first and then a SAVED or error broadcast.
                            if (save) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unExpandedPlaylistId);
                        }
                    }
                } else {
                    // Reached when no playlist has been loaded, expanded or set in this process.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again when its input is valid, then SAVED or
                // ERROR_SAVING.
                savePlaylist(Audio498454_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing. The cancelled field has been set in onStartCommand.
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers learn the kind of failure from EXTRA_STATUS, so callers set the status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
        // busy with an earlier intent, which is why the flags set here are volatile.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to super, so it is queued and reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
