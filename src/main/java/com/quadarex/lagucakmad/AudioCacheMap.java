package com.quadarex.lagucakmad;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's items by URL, least recently used first; past its capacity the eldest item is
 * dropped and its downloaded file deleted.
 * <p>
 * A cache file holds one line an item: URL, path, size, downloaded and status, tab-separated.
 */
public final class AudioCacheMap {
    /** A map that holds nothing, standing for no cache. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told of each status change. */
    CacheController.CacheStatusListener statusListener;
    /** Told when the file of a dropped item has been deleted, or could not be. */
    CacheDeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    interface CacheDeleteListener {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order: every get or put, including the lookups below, moves the item to the end.
        // The eldest entry is therefore the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With capacity 0, as in EMPTY, every item put is dropped at
                // once.
                boolean full = size() > AudioCacheMap.this.capacity;

                if (full) {
                    deleteFile(eldest.getValue());
                }
                return full;
            }
        };
    }

    private void deleteFile(CacheItem item) {
        // Only a downloaded item with a path has a file to delete. A file that is already gone
        // counts as deleted.
        if (item.loaded && (item.path.length() > 0)) {
            File file = new File(item.path);
            boolean success = !file.exists() || file.delete();

            if (deleteListener != null) {
                deleteListener.onFileDeleted(item.fromUri, item.path, success);
            }
        }
    }

    /**
     * Creates the item on first use, which can drop the eldest item when the map is full.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);

        if (item == null) {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    /** Takes in every item of {@code other}; where both hold a URL, the item of {@code other} wins. */
    synchronized void merge(AudioCacheMap other) {
        // Each put can push out the eldest item of this map. This map's lock is held while the
        // other's items are copied.
        for (CacheItem item : other.getItems()) {
            items.put(item.fromUri, item);
        }
    }

    synchronized List<CacheItem> getItems() {
        return new ArrayList<>(items.values());
    }

    synchronized void setItemLoaded(String fromUri, boolean loaded) {
        obtain(fromUri).loaded = loaded;
    }

    /**
     * The listener is called outside the lock, and only when the status really changes.
     */
    void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        boolean changed;

        synchronized (this) {
            CacheItem item = obtain(fromUri);

            changed = item.status != status;
            item.status = status;
        }
        if (changed && (statusListener != null)) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    synchronized void setItemSize(String fromUri, int size) {
        obtain(fromUri).size = size;
    }

    void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheStatus status) {
        setItemSize(fromUri, size);
        setItemStatus(fromUri, status);
    }

    synchronized void setItemPath(String fromUri, String path) {
        obtain(fromUri).path = path;
    }

    synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    synchronized boolean isDownloaded(String fromUri) {
        CacheItem item = items.get(fromUri);

        return (item != null) && item.loaded;
    }

    synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);

        return (item != null) ? item.path : "";
    }

    synchronized CacheItem.CacheStatus getItemStatus(String fromUri) {
        CacheItem item = items.get(fromUri);

        return (item != null) ? item.status : CacheItem.CacheStatus.READY;
    }

    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);

        return (item != null) ? item : CacheItem.empty();
    }

    /** The name a download of {@code fromUri} is given: the URL's last segment. */
    String getCacheFileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();

        // A URL ending in /a/song.mp3 gives song.mp3. With no last segment, the URL's hash code
        // names the file.
        return (name != null) ? name : String.valueOf(fromUri.hashCode());
    }

    /** The app's own folder in external storage that downloads go to. */
    String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + getClass().getPackage().getName() + "/cache/audio").getPath();
    }

    /** A path in the cache directory named after the URL's last segment that no file has yet. */
    String createFilePath(String fromUri) {
        String name = getCacheFileName(fromUri);
        // dot > 0 keeps a name with only a leading dot whole: .ogg gets no extension and becomes
        // .ogg-1 if taken.
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getCacheDirectory(), name);

        // If song.mp3 is taken this gives song-1.mp3, then song-2.mp3. The file is not created
        // here.
        for (int i = 1; file.exists(); i++) {
            file = new File(getCacheDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    /** Writes every item to {@code out}, least recently used first. */
    synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);

        for (CacheItem item : items.values()) {
            // Fields are written as they stand. None may hold a tab or newline if read is to parse
            // the line back.
            writer.write(item.fromUri + "\t" + item.path + "\t" + item.size + "\t" + item.loaded + "\t" + item.status.name() + "\n");
        }
        writer.flush();
    }

    /** Reads the items that {@link #write} wrote into this map. */
    synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;

        while ((line = reader.readLine()) != null) {
            // The limit -1 keeps empty fields, so a line always splits into one more field than it
            // has tabs.
            String[] fields = line.split("\t", -1);

            if (fields.length != 5) {
                throw new IOException("Malformed cache line: " + line);
            }
            CacheItem item = new CacheItem(fields[0]);

            // NumberFormatException is an IllegalArgumentException, so a bad size and an unknown
            // status both end here.
            try {
                item.size = Integer.parseInt(fields[2]);
                item.status = CacheItem.CacheStatus.valueOf(fields[4]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Malformed cache line: " + line, e);
            }
            item.path = fields[1];
            // Any text other than true, in any case, reads as false.
            item.loaded = Boolean.parseBoolean(fields[3]);
            // Items are added to those already held and may push out the eldest. Lines read before
            // a malformed one stay in the map.
            items.put(item.fromUri, item);
        }
    }
}
