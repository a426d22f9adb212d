/*
 * Loads, expands and saves one shared playlist on an IntentService worker thread, reporting each
 * outcome with local broadcasts. It also stores a status value in private SharedPreferences, so
 * other components can query it through the static read helpers. LOAD reads a PlaylistFile, checks
 * its age and keeps the result in the static loadedPlaylist. EXPAND builds a new playlist from
 * that one plus four string-array resources and can go on to save it, while SAVE writes
 * loadedPlaylist to a file. CANCEL is caught in onStartCommand on the main thread and sets flags
 * that the worker checks after its long steps.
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

public class Audio498455_PlaylistManager extends IntentService {
  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
   * setStatus keeps it equal to the persisted value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread by onStartCommand and read by the worker in onHandleIntent.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so the playlist outlives each service instance; EXPAND and SAVE both work on whatever
   * LOAD or a previous EXPAND left here.
   */
  private static Playlist loadedPlaylist;
  /**
   * Replaced on the worker thread and marked cancelled from the main thread, hence volatile, as is
   * the expander below.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander expander;

  public Audio498455_PlaylistManager() {
    super("Audio498455_PlaylistManager");
  }

  /**
   * A max age of 0 turns the age check in loadPlaylist off, whereas a LOAD intent without this
   * extra gets the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.lannerel.lilxan.Audio498455.PlaylistManager.action.LOAD",
        null, context, Audio498455_PlaylistManager.class);
    intent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.MAX_AGE_MILLISECS",
        0L);

    return intent;
  }

  /**
   * Returns null when the file is cancelled, failed, stale, missing or unreadable. Each of these
   * sets a status except cancellation, which leaves LOADING for onHandleIntent to turn into
   * CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();
    try {
      // The time is taken before opening, so time spent in open does not count toward the file's
      // age.
      long currentTime = System.currentTimeMillis();
      playlistFile.open(this, filename);
      if (!playlistFile.isCancelled()) {
        if (!playlistFile.hasFailed()) {
          long fileTime = playlistFile.timestamp;
          long diff = currentTime - fileTime;
          // A timestamp in the future is stale too. For example, with maxAgeMillis 86400000 and a
          // file written 90000000 ms ago, diff exceeds the limit and STALE is returned.
          if (maxAgeMillis>0L && (
              diff<0L || diff>maxAgeMillis)) {

            setStatus(PlaylistStatus.STALE);

            return null;
          }
          playlist = playlistFile.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);

          // AudioService gets the playlist here, before onHandleIntent stores it in loadedPlaylist
          // and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
    } catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so it must be caught first to get the
      // NOT_FOUND status.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so it works from any component, even when no service instance is
   * running; it returns UNKNOWN when nothing has been stored. valueOf throws
   * IllegalArgumentException if the stored string is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
        "com.lannerel.lilxan.Audio498455.PlaylistManager",
        Context.MODE_PRIVATE
    );
    if (prefs!=null && prefs.contains(KEY_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return "com.lannerel.lilxan.Audio498455.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * On success it sets SAVED and sends PLAYLIST_SAVED; on invalid input or an IOException it sets
   * ERROR_SAVING and sends an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, final String filename) {
    if (playlist==null || filename==null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;

    }
    setStatus(PlaylistStatus.SAVING);
    playlistFile = new Playlist.PlaylistFile(playlist);
    try {
      playlistFile.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      // Returning here keeps the success path from falling through to the error status below.
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field is set before the preferences, and broadcastError reads the field for its STATUS
   * extra, so callers must call this before broadcasting.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(KEY_STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.lannerel.lilxan.Audio498455.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.FILENAME", filename);

    broadcaster.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    final String PREFS_NAME = "com.lannerel.lilxan.Audio498455.PlaylistManager";
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs!=null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor!=null) {
        editor.putString(key, status.name());  //Save the enum as a String
        // commit writes synchronously on the worker thread, so the status is stored before the
        // next broadcast is sent.
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the current status field. Filename and playlist id are added only
   * when not null, so receivers must allow them to be absent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.lannerel.lilxan.Audio498455.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.STATUS", status.name());
    if (filename!=null) intent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.FILENAME", filename);
    if (playlistId!=null) intent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * These helpers read the persisted status rather than the field, so they reflect the last status
   * any instance stored.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A file operation is left running while a save is in progress so the write can finish; in any
    // other status a pending read or write is marked cancelled.
    if (status!=PlaylistStatus.SAVING) {
      if (playlistFile!=null) {
        if (playlistFile.isReading() || playlistFile.isWriting()) {
          playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
      }
    }
    if (expander!=null) {
      if (expander.isStarted() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist playlist;
    long maxAgeMillis;
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.lannerel.lilxan.Audio498455.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.lannerel.lilxan.PlaylistManager.extra.FILENAME");
        maxAgeMillis = intent.getLongExtra("com.lannerel.lilxan.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);
        if (filename!=null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation wins over any result. This also checks an expander left by an earlier
          // EXPAND in this instance.
          if (cancelled
                  || playlistFile!=null && playlistFile.isCancelled()
                  || expander!=null && expander.isCancelled()
                ) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist!=null) {
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.lannerel.lilxan.Audio498455.PlaylistManager.broadcast.PLAYLIST_LOADED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast, so a receiver calling getLoadedPlaylist sees the new
            // playlist.
            loadedPlaylist = playlist;
            resultIntent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.FILENAME", filename);
            resultIntent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(resultIntent);
          } else {
            // The status carried here is STALE, NOT_FOUND or ERROR_LOADING. A cancelled read
            // ended above with CANCELLED_LOADING.
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.lannerel.lilxan.Audio498455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.STATUS", status.name());
            resultIntent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(resultIntent);
          }
        } else {
          // A null or empty filename ends the request without touching any file.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.lannerel.lilxan.Audio498455.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A local copy of the static, so the rest of this branch works on one playlist even if
        // setLoadedPlaylist replaces it.
        Playlist playlistToExpand = loadedPlaylist;
        if (playlistToExpand!=null) {
          String playlistToExpandId = playlistToExpand.id;
          // A missing resource-id extra gives 0, which getStringArray rejects with
          // Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.lannerel.lilxan.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.lannerel.lilxan.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.lannerel.lilxan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.lannerel.lilxan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.lannerel.lilxan.PlaylistManager.extra.FILENAME");
          // A null filename still passes this test, because "".equals(null) is false; savePlaylist
          // then rejects it with ERROR_SAVING after the expansion succeeds.
          boolean saveToDisk = !"".equals(filename)
              && intent.getBooleanExtra("com.lannerel.lilxan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          playlist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpandId);
            return;
          } else {
            Resources res = getResources();
            if (res!=null) {
              expander = new Playlist.PlaylistExpander(
                  playlistToExpand.id,
                  playlistToExpand.name
              );
              String[] targetFiles = res.getStringArray(filesResId);
              String[] targetTitles = res.getStringArray(titlesResId);
              String[] targetDescriptions = res.getStringArray(descriptionsResId);
              String[] targetTrackTypes = res.getStringArray(trackTypesResId);
              // The constructor takes only id and name, so the other metadata is copied across to
              // keep it in the expanded playlist.
              expander.description = playlistToExpand.description;
              expander.artwork = playlistToExpand.artwork;
              expander.category = playlistToExpand.category;
              expander.options = playlistToExpand.options;

              playlist = expander.expand(targetFiles, targetTitles, targetDescriptions,
                  targetTrackTypes).build();
            }
          }
          // A cancel from onStartCommand or onDestroy during expand discards any playlist that was
          // built.
          if (expander!=null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpandId);
          } else {
            if (playlist!=null) {
              setStatus(PlaylistStatus.EXPANDED);

              // This receives the expanded playlist, which also goes into loadedPlaylist and the
              // broadcast.
              AudioService.onPlaylistExpanded(playlist);

              Intent resultIntent = new Intent();
              resultIntent.setAction("com.lannerel.lilxan.Audio498455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces loadedPlaylist before the optional save, so
              // savePlaylist writes the expanded version.
              loadedPlaylist = playlist;
              resultIntent.putExtra("com.lannerel.lilxan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcaster.sendBroadcast(resultIntent);
              if (saveToDisk) {
                savePlaylist(playlist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistToExpandId);
            }
          }
        } else {
          // With nothing loaded there is no id to report, so the error carries neither filename
          // nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.lannerel.lilxan.Audio498455.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // If no playlist is loaded, savePlaylist replaces the SAVING status with ERROR_SAVING.
        playlist = loadedPlaylist;
        String filename = intent.getStringExtra("com.lannerel.lilxan.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      } else if ("com.lannerel.lilxan.Audio498455.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent!=null) {
      final String action = intent.getAction();
      if ("com.lannerel.lilxan.Audio498455.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (playlistFile!=null) {
          playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander!=null) {
          expander.cancel();
        }
        // Stopping the service leads to onDestroy, which cancels whatever work is still active.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The key under which setStatus and readStatus keep the status name in the preferences file.
   */
  private static final String KEY_STATUS = "STATUS";
}
