/*
 * Keeps the cache entries in an access-ordered LinkedHashMap keyed by address, so each get moves
 * an entry to the end and the eldest entry is evicted once the size passes maxSize. Readers fall
 * back to CacheItem.empty() for unknown keys. Setters create the entry through itemFor and tell
 * the status listener after leaving the lock. read and write turn the whole map into a JSON array
 * of entry objects in use order, so a saved file comes back in the same order.
 */
package com.lannerel.lilxan;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries, least recently used first, limited to a number of entries. An entry pushed
 * out has its file deleted and the delete listener told. The saver, loader and updater use the
 * map on their worker threads, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Called only when an evicted entry's file existed. deleted is what File.delete returned.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String cacheKey, String cacheDir, boolean deleted);
    }

    /**
     * The map of no cache at all.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Each listener is copied to a local before its null check, so clearing it on another thread
     * cannot break a call already past the check.
     */
    public volatile AudioCacheApi.CacheStatusListener statusListener;
    public volatile FileDeleteListener deleteListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access, not insertion. get and put count as an
        // access, containsKey does not.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With maxSize 0, as in EMPTY, each put evicts the entry just added, so that map
                // holds no entry.
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                evict(eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Runs inside put, so when the put comes from a synchronized method it runs under the map's
     * lock, listener call included.
     */
    private void evict(CacheItem item) {
        File file = new File(getDirectory(), item.fileName);
        if (file.exists()) {
            boolean deleted = file.delete();
            FileDeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(item.key, getDirectory(), deleted);
            }
        }
    }

    /**
     * The last segment of an address's path: "http://host/a/song.mp3?x=1" gives "song.mp3". A
     * plain file name comes back unchanged.
     */
    static String lastSegment(String key) {
        String segment = key != null ? Uri.parse(key).getLastPathSegment() : null;
        return segment != null ? segment : "";
    }

    public String getDirectory() {
        return CacheStorage.getDirectory().getPath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets CacheItem.empty() and no entry is created, so the status getters do
        // not grow the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).available;
    }

    /**
     * The extension set for the key, else the one its address ends in, such as ".mp3", else "".
     */
    public synchronized String getExtension(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.extension.length() > 0) {
            return item.extension;
        }
        String segment = lastSegment(key);
        // lastIndexOf keeps only the final extension: "track.v2.ogg" gives ".ogg", and a segment
        // with no dot gives "".
        return segment.contains(".") ? segment.substring(segment.lastIndexOf('.')) : "";
    }

    /**
     * A name without an extension takes this one for its file.
     */
    public synchronized void setExtension(String key, String extension) {
        CacheItem item = itemFor(key);
        item.extension = extension;
        String segment = lastSegment(key);
        item.fileName = segment.contains(".") ? segment : segment + extension;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        // Without an entry the name falls back to the address's last segment, and no entry is
        // created.
        return item != null ? item.fileName : lastSegment(key);
    }

    public String getFilePath(String key) {
        return new File(getDirectory(), getFileName(key)).getPath();
    }

    public void setDownloaded(String key, boolean downloaded) {
        // The lock covers only the change. changed runs after it is released, so the status
        // listener is not called while holding this map's lock.
        synchronized (this) {
            itemFor(key).available = downloaded;
        }
        changed(key);
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            itemFor(key).status = status;
        }
        changed(key);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            itemFor(key).progress = progress;
        }
        changed(key);
    }

    public void updateItem(String key, int progress, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            CacheItem item = itemFor(key);
            item.progress = progress;
            item.status = status;
        }
        changed(key);
    }

    /**
     * Takes in the other map's entries; where both have a key, the other map's entry wins.
     */
    public void merge(AudioCacheMap other) {
        ArrayList<CacheItem> entries;
        // Each map's lock is taken on its own, never both at once, so two maps merging into each
        // other cannot each wait on the other. The same CacheItem objects end up in both maps, and
        // puts beyond maxSize evict this map's eldest entries and delete their files.
        synchronized (other) {
            entries = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : entries) {
                items.put(item.key, item);
            }
        }
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        AudioCacheApi.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, getStatus(key));
        }
    }

    /**
     * Reads a cache file from the app's files directory. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            JSONArray entries = new JSONArray(bytes.toString(StandardCharsets.UTF_8.name()));
            // This map has no delete listener yet. A file with more entries than defaultCacheSize
            // has its eldest entries evicted, and their files deleted, unreported, while it is
            // read.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem(entry.getString("key"));
                item.fileName = entry.getString("fileName");
                item.extension = entry.getString("extension");
                item.status = CacheItem.CacheItemStatus.valueOf(entry.getString("status"));
                item.available = entry.getBoolean("available");
                item.progress = entry.getInt("progress");
                map.items.put(item.key, item);
            }
            return map;
        } catch (JSONException e) {
            throw new IOException(filename + " holds no cache", e);
        }
    }

    /**
     * The lock is held for the whole write, so no entry changes while the JSON is built.
     * MODE_PRIVATE replaces any earlier file of that name.
     */
    synchronized void write(Context context, String filename) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONArray entries = new JSONArray();
            for (CacheItem item : items.values()) {
                entries.put(new JSONObject().put("key", item.key).put("fileName", item.fileName)
                        .put("extension", item.extension).put("status", item.status.name())
                        .put("available", item.available).put("progress", item.progress));
            }
            out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Cannot write " + filename, e);
        }
    }
}
