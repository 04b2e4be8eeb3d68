/*
 * Keeps cache entries per URL in a HashMap and stores them as one JSON object, mapping each URL to
 * its path, status name, cached flag and progress. Setters create entries on first use through
 * item(), while getters never add one. readFrom parses the format that writeTo produces.
 */
package obretix.carinsurance.rifqyanfirstdiory.com;

import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file, keyed by URL. The service changes it on the main thread while
 * the saver and the updater write it on theirs, so every access holds its lock.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String key, String path, boolean exists);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new HashMap<>();

    StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    synchronized boolean has(String url) {
        return items.containsKey(url);
    }

    synchronized boolean contains(String url) {
        return getItem(url).cached;
    }

    /**
     * An unknown URL yields a new blank item, not null: empty path, READY, not cached, progress 0.
     * Editing that item leaves the map unchanged.
     */
    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getFilePath(String url) {
        return getItem(url).path;
    }

    /**
     * Takes no lock of its own; its callers are the synchronized setters and readFrom, which calls
     * it on a freshly built map.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    synchronized void setStatus(String url, CacheItem.Status status) {
        CacheItem item = item(url);
        // The listener fires only on a real change, so setting the same status twice notifies
        // once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    synchronized void setCached(String url, boolean cached) {
        item(url).cached = cached;
    }

    synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    synchronized void setPath(String url, String path) {
        CacheItem item = item(url);
        File old = new File(item.path);
        // A different new path deletes the old file and clears cached. For example, going from
        // a.mp3 to b.mp3 deletes a.mp3 and reports whether the delete succeeded. An empty old
        // path, the same path or a missing old file changes only the path.
        if (!item.path.isEmpty() && !item.path.equals(path) && old.exists()) {
            item.cached = false;
            boolean deleted = old.delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(url, item.path, deleted);
            }
        }
        item.path = path;
    }

    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * Draws random UUID names in the temp-dir folder until one does not exist. The URL's extension
     * is kept, so a URL ending in song.mp3 gives <uuid>.mp3, and one with no extension gives a
     * bare UUID. The file is not created here.
     */
    String createTempPath(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        File file;
        do {
            file = new File(getDirectory(), UUID.randomUUID() + (extension.isEmpty() ? "" : "." + extension));
        } while (file.exists());
        return file.getPath();
    }

    /**
     * Locks this map, then the other. An incoming entry wins only if this map lacks the URL, or if
     * the incoming entry is cached and the local one is not. When it wins, the same item object is
     * then shared by both maps.
     */
    void merge(AudioCacheMap other) {
        synchronized (this) {
            synchronized (other) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    CacheItem item = items.get(entry.getKey());
                    if (item == null || (entry.getValue().cached && !item.cached)) {
                        items.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    synchronized void writeTo(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("path", item.path)
                    .put("status", item.status.name())
                    .put("cached", item.cached)
                    .put("progress", item.progress));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads the whole file into a buffer sized by its length, then parses it as UTF-8 JSON. A
     * missing field or an unknown status name throws.
     */
    static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = map.item(key);
            item.path = value.getString("path");
            item.status = CacheItem.Status.valueOf(value.getString("status"));
            item.cached = value.getBoolean("cached");
            item.progress = value.getInt("progress");
        }
        return map;
    }
}
