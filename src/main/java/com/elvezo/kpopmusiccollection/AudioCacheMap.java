package com.elvezo.kpopmusiccollection;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The audio cache index: items by key (a track's address) with their states, pins, values and file paths. */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    private static final int MAGIC = 0x41434d31; // "ACM1", first int of an index file

    public CacheStatusListener statusListener;
    public CacheDeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem obtain(String key) {
        return key == null || key.isEmpty() ? null : items.computeIfAbsent(key, k -> new CacheItem());
    }

    /** Takes in other's items; other's wins, except that an item pinned here keeps its file over an unpinned one. */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem mine = items.get(e.getKey());
            if (mine == null || e.getValue().pinned || !mine.pinned)
                items.put(e.getKey(), e.getValue());
        }
    }

    /** True when key's file is kept in the cache (the item is pinned to a path). */
    public boolean isInCache(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null && item.pinned && item.path != null && !item.path.isEmpty();
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getCacheItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheItemState getItemStatus(String key) {
        return getCacheItem(key).state;
    }

    public void setItemStatus(String key, CacheItem.CacheItemState state) {
        CacheItem item = obtain(key);
        if (item != null && item.state != state) {
            item.state = state;
            if (statusListener != null)
                statusListener.onStatusChanged(key, state);
        }
    }

    public void setItemFlag(String key, boolean pinned) {
        CacheItem item = obtain(key);
        if (item != null)
            item.pinned = pinned;
    }

    public void setItemValue(String key, int value) {
        CacheItem item = obtain(key);
        if (item != null)
            item.value = value;
    }

    /** The full path of key's file; a name that is no key is taken as a path, a relative one under the cache directory. */
    public String getCachePath(String key) {
        CacheItem item = key == null ? null : items.get(key);
        String path = item != null ? item.path : key;
        if (path == null || path.isEmpty())
            return "";
        return new File(path).isAbsolute() ? path : new File(getCacheDirectory(), path).getPath();
    }

    /** Gives key its file path; a file the item leaves behind is deleted, the outcome going to deleteListener. */
    public void setCachePath(String key, String path) {
        CacheItem item = obtain(key);
        if (item == null)
            return;
        String old = getCachePath(key);
        item.path = path == null ? "" : path;
        if (!old.isEmpty() && !old.equals(getCachePath(key)) && new File(old).exists())
            new FileDeleter(success -> {
                if (deleteListener != null)
                    deleteListener.onDeleted(key, old, success);
            }).execute(old);
    }

    /** A new file path under the cache directory for key: its last segment's name and extension, numbered when taken. */
    public String createCachePath(String key) {
        String name = key == null ? "" : key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        if (base.isEmpty())
            base = "audio";
        File file = new File(getCacheDirectory(), base + ext);
        for (int n = 1; file.exists() || isPathUsed(file.getPath()); n++)
            file = new File(getCacheDirectory(), base + "-" + n + ext);
        return file.getPath();
    }

    private boolean isPathUsed(String path) {
        for (String key : items.keySet())
            if (path.equals(getCachePath(key)))
                return true;
        return false;
    }

    public String getCacheDirectory() {
        return CacheSettings.getCacheDirectory().getPath();
    }

    /** Writes the index to the app file filename: MAGIC, count, then per item key, state, pinned, path, value. */
    public void save(Context context, String filename) throws IOException {
        synchronized (AudioCacheMap.class) { // the saver and the updater may write the same file at once
            write(context, filename);
        }
    }

    private void write(Context context, String filename) throws IOException {
        File tmp = context.getFileStreamPath(filename + ".tmp");
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tmp.getName(), Context.MODE_PRIVATE)))) {
            out.writeInt(MAGIC);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> e : snapshot.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.path == null ? "" : item.path);
                out.writeInt(item.value);
            }
        }
        if (!tmp.renameTo(context.getFileStreamPath(filename)))
            throw new IOException("Cannot write " + filename);
    }

    /** Reads the app file filename; FileNotFoundException when there is none, IOException when it is damaged. */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            if (in.readInt() != MAGIC)
                throw new IOException("Not an audio cache index: " + filename);
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                try {
                    item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Damaged audio cache index: " + filename, e);
                }
                item.pinned = in.readBoolean();
                item.path = in.readUTF();
                item.value = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }
}
