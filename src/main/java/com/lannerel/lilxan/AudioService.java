/*
 * Routes action intents from onStartCommand to play, pause, resume, stop and skip on one Playlist.
 * play releases the previous MediaPlayer, builds a new one, picks an asset, a cached file or the
 * address as its source and prepares it asynchronously. onPrepared, onCompletion and onError then
 * start playback, advance to the next track, or skip after a delay. setState copies each state
 * into the playlist, and every change goes out as a local broadcast. A PLAY for a playlist the
 * service does not hold waits in the awaited fields until a manager reports that playlist through
 * the static instance.
 */
package com.lannerel.lilxan;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist in the background. Screens bind it to share their playlist and start it with
 * the actions below; it reports through local broadcasts. An asset plays from the app, a track
 * downloaded into the shared cache from its file, and anything else streams from its address.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The name() of each value is sent as EXTRA_STATE, for example "Playing".
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.lannerel.lilxan.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.lannerel.lilxan.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.lannerel.lilxan.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * How long a failed track's error stays on the title line before the next track starts.
     */
    private static final long ERROR_SKIP_DELAY_MILLIS = 2000;

    /**
     * The running service, for the playlist managers, which report to it statically.
     */
    private static AudioService instance;

    /**
     * Failures since the last track that played. Screens reset it when the listener picks a track.
     */
    int errorCount;

    /**
     * Bound to the main looper. It runs the delayed skip after a failure.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only when the player reads the track's address directly, rather than an asset or a
     * cached file.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    private boolean autoResume;
    private String awaitedPlaylistId;
    /**
     * A value of -1 together with a null awaitedPlaylistId means no PLAY is waiting.
     */
    private int awaitedTrackIndex = -1;

    /**
     * A single shared instance, so removeCallbacks can cancel a pending skip before it fires.
     */
    private final Runnable skipFailedTrack = new Runnable() {
        @Override
        public void run() {
            playNext();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(skipFailedTrack);
        releasePlayer();
        // Cleared only if it still points here, so a newer service created in the meantime keeps
        // its reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Worked example: paused on track 2 of the held playlist, a PLAY with index 2 resumes
            // where it stopped if isCurrentIndex accepts 2, while index 3 starts track 3 from the
            // beginning. A PLAY naming another playlist id waits for that playlist instead.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(playlistId, index, intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            playNext();
        }
        // With START_NOT_STICKY, a service killed by the system is not recreated just to redeliver
        // commands.
        return START_NOT_STICKY;
    }

    /**
     * A playlist manager loaded a playlist. A PLAY that waits for it plays now.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOn(playlist);
    }

    /**
     * A playlist manager expanded a playlist. A PLAY that waits for it plays now, when the
     * playlist holds its track.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOn(playlist);
    }

    /**
     * The managers call from their worker threads, so the playlist is handed to the main thread.
     */
    private static void handOn(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the awaited playlist id plays, and only when the awaited index is valid in
                // it. A report for another playlist, or one where the index is not yet valid,
                // leaves the wait in place.
                if (service != null && playlist != null && service.autoResume && playlist.id != null
                        && playlist.id.equals(service.awaitedPlaylistId) && playlist.isValidIndex(service.awaitedTrackIndex)) {
                    // The index is copied first because setAutoResume(false) resets
                    // awaitedTrackIndex to -1.
                    int index = service.awaitedTrackIndex;
                    service.setAutoResume(false);
                    service.setPlaylist(playlist);
                    service.play(index);
                }
            }
        });
    }

    private void awaitPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        setAutoResume(true);
        awaitedPlaylistId = playlistId;
        awaitedTrackIndex = index;
        // Without a load intent, the service just waits for a manager to report the playlist. A
        // cancelled intent ends the wait.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                setAutoResume(false);
            }
        }
    }

    /**
     * Plays the track at index, or the current track when index is outside the playlist, or the
     * first one in play order when there is no current track.
     */
    private void play(int index) {
        // Cancels a skip still pending from an earlier failure, so it cannot cut this track short.
        handler.removeCallbacks(skipFailedTrack);
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.next(Playlist.TrackAdvance.MANUAL);
        }
        // The old player is released before the new one is built, so only one MediaPlayer exists
        // at a time.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        sendText(BROADCAST_NOW_PLAYING_TEXT_CHANGED, EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        sendText(BROADCAST_TRACK_CHANGED, EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        // Preparing is set before the source is opened, so a synchronous failure below still moves
        // the state to Stopped through onError.
        setState(PlaybackState.Preparing);
        try {
            setDataSource(currentItem);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A synchronous failure goes through onError like an asynchronous one, so it is
            // counted and the next track is tried.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void playNext() {
        if (playlist != null && playlist.next(Playlist.TrackAdvance.MANUAL)) {
            play(playlist.getCurrentIndex());
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        // Computed for every item. An asset ignores it because the asset branch is checked first.
        String downloaded = downloadedFile(item.uri);
        streaming = false;
        if (item.isAsset()) {
            // Worked example: folder "music" and uri "a.mp3" open "music/a.mp3", and an empty or
            // null folder opens "a.mp3".
            String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
            try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        } else if (downloaded != null) {
            player.setDataSource(downloaded);
        } else {
            streaming = true;
            player.setDataSource(item.uri);
        }
    }

    /**
     * The file of a track downloaded into the shared cache, or null.
     */
    static String downloadedFile(String uri) {
        // Only the shared cache registered as "audio_cache.dat" is consulted. A track counts only
        // if its entry is marked downloaded and its file still exists.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isDownloaded(uri)) {
            String path = cache.getFilePath(uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * resume and pause each act only from the matching state, so a repeated PAUSE, or a resume
     * while playing, does nothing.
     */
    private void resume() {
        if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Stopping also cancels a pending skip, so a failed track cannot restart playback after
        // STOP.
        handler.removeCallbacks(skipFailedTrack);
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A track that prepares resets the failure count, so the give-up limit counts only
        // consecutive failures.
        errorCount = 0;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * ONE_TRACK plays the track again; otherwise the next one plays, or playback stops at the end
     * of a playlist that does not repeat.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // ONE_TRACK is checked before next, so repeating one track never advances the playlist.
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else if (playlist != null && playlist.next(Playlist.TrackAdvance.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * A failed track is reported, then skipped, until every track of the playlist has failed.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Worked example: with three tracks that all fail, errors 1 and 2 each schedule a skip two
        // seconds later, and error 3 (3 < 3 is false) leaves playback stopped. Returning true
        // marks the error as handled, so MediaPlayer does not call onCompletion as well.
        errorCount++;
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendText(BROADCAST_ERROR, EXTRA_ERROR_MESSAGE, "Unable to play " + nowPlayingText);
        if (playlist != null && errorCount < playlist.size()) {
            handler.postDelayed(skipFailedTrack, ERROR_SKIP_DELAY_MILLIS);
        }
        return true;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            // The playlist carries the state too, so a screen holding only the playlist can read
            // it.
            playlist.playbackState = state;
        }
        sendText(BROADCAST_STATE_CHANGED, EXTRA_STATE, state.name());
    }

    private void sendText(String action, String extra, String text) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extra, text);
        broadcaster.sendBroadcast(broadcast);
    }

    public void seekTo(int position) {
        // Seeking and its POSITION_CHANGED broadcast happen only while Playing or Paused, so a
        // seek during Preparing is dropped.
        if (isPrepared()) {
            player.seekTo(position);
            Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_SEEK_POSITION, position);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    /**
     * Dropping auto-resume also drops the PLAY that waits for a playlist.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
        if (!autoResume) {
            awaitedPlaylistId = null;
            awaitedTrackIndex = -1;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getPosition() {
        // Position and duration read as -1 whenever the player is not prepared, including while
        // Preparing.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * The player is prepared from the moment it plays until it stops or fails.
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the modes read as OFF and SEQUENTIAL, and setRepeatMode changes
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action getters give screens the strings to put on intents sent to onStartCommand.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
