package com.mivorio.dev62321.app247539;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache index: cache items by url. It is shared between the main thread and the worker
 * threads of the cache services, so its entries sit in a concurrent map. An index file holds the
 * entries as a serialized map.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String fileName, String path, boolean deleted);
    }

    /**
     * A shared instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Folder of the downloaded audio, set by AudioCacheService when it is created. */
    static String directory;

    /**
     * Concurrent because item() and the setters run on the main thread and on the services' worker
     * threads.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    StatusListener statusListener;
    FileDeleteListener deleteListener;

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads an index file from the app's files folder. A missing file throws FileNotFoundException.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            AudioCacheMap map = new AudioCacheMap(null);
            // Entries are copied into a concurrent map, which takes no null keys or values.
            map.items.putAll((Map<String, CacheItem>) in.readObject());
            return map;
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }

    void write(Context context, String fileName) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            // A plain HashMap copy is written, which is the type read() casts back to Map. The
            // copy is also a snapshot taken while other threads may still write.
            out.writeObject(new HashMap<>(items));
        }
    }

    private CacheItem item(String key) {
        // computeIfAbsent is atomic on a ConcurrentHashMap, so two setters racing on a new key
        // share one item.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unlike item(), this never adds an entry. An unknown key yields CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the map holds an entry for key.
     */
    boolean isDownloaded(String key) {
        // Any entry counts, even one that only setState or setProgress created.
        return items.containsKey(key);
    }

    /**
     * True when key's file is downloaded and kept.
     */
    boolean isReady(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    void setState(String key, CacheItem.CacheState state) {
        // This creates the entry if it is missing. The listener hears every change, even to the
        // same state.
        item(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    void setFlag(String key, boolean flag) {
        item(key).cached = flag;
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setPath(String key, String path) {
        item(key).fileName = path;
    }

    String getPath(String key) {
        String path = getItem(key).fileName;
        // Returns an empty string rather than null when no path is set.
        return path != null ? path : "";
    }

    String getDirectory() {
        return directory;
    }

    /**
     * A path under getDirectory() that no file has yet, named after url.
     */
    String createPath(String url) {
        // Example: a url whose hashCode is 0x1a2b and whose guessed name is song.mp3 gives
        // "1a2b_song.mp3". A negative hash gives eight hex digits.
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        File file = new File(getDirectory(), name);
        // On a clash the names are tried as "1_1a2b_song.mp3", "2_1a2b_song.mp3" and so on.
        // Nothing is created, so the path is only free at the moment of the check.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    /**
     * Copies every entry of other into this map; on the same key, other's entry wins.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Each merged entry is reported to the status listener, whether or not its state
            // changed.
            items.put(entry.getKey(), entry.getValue());
            if (statusListener != null) {
                statusListener.onStatusChanged(entry.getKey(), entry.getValue().state);
            }
        }
    }
}
