package com.lannerel.lilxan;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and the shuffle and repeat modes that decide
 * which track comes next. The activity and AudioService share one object once they agree on the
 * playlist id.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * AUTOMATIC: made by the app from its track arrays.
     */
    public enum PlaylistCreation {
        AUTOMATIC
    }

    /**
     * MANUAL: the listener asked for the next track. AUTOMATIC: the last track ended.
     */
    public enum TrackAdvance {
        MANUAL, AUTOMATIC
    }

    public String id;
    public String name;
    /**
     * The asset folder of the tracks: the first segment of the id.
     */
    public String folder;
    public String description;
    public String artwork;
    public String category;
    public String options;
    public String ownerClassName;
    public PlaylistCreation creation = PlaylistCreation.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private List<Integer> shuffledOrder;
    private int currentIndex = -1;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        this.folder = id != null && id.contains("/") ? id.substring(0, id.indexOf('/')) : id;
    }

    /**
     * Nothing needs setting up before playlists are compared: their items are compared as they
     * stand.
     */
    public static void prepare() {
    }

    /**
     * True when the track types hold a feed with a file, so the playlist is expanded from it.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves the current index as it is.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The position of this very item object, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Playlists match when they have the same id, whatever their tracks.
     */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /**
     * The same id and the same track uris in the same order.
     */
    public boolean contentEquals(Object other) {
        if (!(other instanceof Playlist) || !matches((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(items.get(i).uri, playlist.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new random play order. The current track leads it, so shuffling goes on from the
     * track that is playing.
     */
    public void shuffle() {
        List<Integer> order = naturalOrder();
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffledOrder = order;
    }

    /**
     * Moves to the next track in play order. Past the last one it wraps under ALL_TRACKS or when
     * the listener asked, else it stays. Returns whether the current index moved.
     */
    public boolean next(TrackAdvance advance) {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        int position = order.indexOf(currentIndex);
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS || advance == TrackAdvance.MANUAL) {
            currentIndex = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the track before in play order. Before the first one it wraps to the last under
     * ALL_TRACKS, else it stays.
     */
    public boolean previous() {
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (!order.isEmpty() && (repeatMode == RepeatMode.ALL_TRACKS || position < 0)) {
            currentIndex = order.get(repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0);
        } else {
            return false;
        }
        return true;
    }

    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return naturalOrder();
        }
        if (shuffledOrder == null || shuffledOrder.size() != items.size()) {
            shuffle();
        }
        return shuffledOrder;
    }

    private List<Integer> naturalOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("type", item.type.name()));
        }
        return new JSONObject().put("id", id).put("name", name).put("description", description)
                .put("artwork", artwork).put("category", category).put("options", options)
                .put("ownerClassName", ownerClassName).put("creation", creation.name())
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("items", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                    track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        Playlist playlist = new Playlist(json.getString("id"), items);
        playlist.name = json.optString("name", null);
        playlist.description = json.optString("description", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.category = json.optString("category", null);
        playlist.options = json.optString("options", null);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.creation = PlaylistCreation.valueOf(json.getString("creation"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Collects the id, modes and tracks of a playlist, then builds it.
     */
    public static class PlaylistBuilder {
        public String playlistId;
        public String name;
        public String description;
        public String artwork;
        public String category;
        public String options;
        public String ownerClassName;
        public PlaylistCreation creation = PlaylistCreation.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /**
         * Adds a track per entry of the files array, with the title, description and type at the
         * same position.
         */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromName(entry(types, i))));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(playlistId, new ArrayList<>(items));
            playlist.name = name;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.options = options;
            playlist.ownerClassName = ownerClassName;
            playlist.creation = creation;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        private static String entry(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }
    }

    /**
     * A playlist saved as JSON with the time it was written, in the app's files directory.
     */
    public static class PlaylistFile {
        public enum FileState {
            IDLE, READING, WRITING, DONE, FAILED, CANCELLED
        }

        /**
         * Another thread may set CANCELLED while a read or write runs; the end of that read or
         * write then keeps it.
         */
        public volatile FileState state = FileState.IDLE;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException, one that
         * holds no playlist an IOException.
         */
        public void open(Context context, String filename) throws IOException {
            state = FileState.READING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                finish(FileState.DONE);
            } catch (JSONException e) {
                finish(FileState.FAILED);
                throw new IOException(filename + " holds no playlist", e);
            } catch (IOException e) {
                finish(FileState.FAILED);
                throw e;
            }
        }

        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            state = FileState.WRITING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                finish(FileState.DONE);
            } catch (JSONException e) {
                finish(FileState.FAILED);
                throw new IOException("Cannot write " + filename, e);
            }
        }

        private synchronized void finish(FileState end) {
            if (state != FileState.CANCELLED) {
                state = end;
            }
        }
    }

    /**
     * Builds the full playlist from the track arrays: every entry but a feed is kept as it is,
     * and each feed is replaced by its episodes. A feed that cannot be read is left out.
     */
    public static class PlaylistExpander {
        private enum State {
            IDLE, STARTED, RUNNING, DONE
        }

        private static final int TIMEOUT_MILLIS = 15000;

        public String description;
        public String artwork;
        public String category;
        public String options;
        private final String id;
        private final String name;
        private volatile State state = State.IDLE;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Stops the expansion before its next entry.
         */
        public void cancel() {
            cancelled = true;
        }

        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.STARTED;
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.playlistId = id;
            builder.name = name;
            builder.description = description;
            builder.artwork = artwork;
            builder.category = category;
            builder.options = options;
            state = State.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(PlaylistBuilder.entry(trackTypes, i));
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        builder.items.addAll(readFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        // A feed that cannot be read is left out.
                    }
                } else {
                    builder.items.add(new AudioItem(files[i], PlaylistBuilder.entry(titles, i),
                            PlaylistBuilder.entry(descriptions, i), type));
                }
            }
            state = State.DONE;
            return builder;
        }

        /**
         * The RSS items that have an enclosure, as remote files.
         */
        private static List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            List<AudioItem> episodes = new ArrayList<>();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String title = null, description = null, url = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                        title = description = url = null;
                    } else if (event == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
                        title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "description".equals(parser.getName())) {
                        description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(parser.getName())) {
                        url = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && url != null) {
                        episodes.add(new AudioItem(url, title, description, AudioItem.TrackType.URL));
                    }
                }
            } finally {
                connection.disconnect();
            }
            return episodes;
        }
    }
}
