package com.tormeren.bts_kpop_piano;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.tormeren.bts_kpop_piano.CacheItem.Status;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps a track's URL (its key) to its CacheItem. It holds at most capacity items; adding one more
 * drops the least recently used item and deletes its file. Its methods are synchronized because
 * the loader, saver and updater services use registered maps on their worker threads.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener listener;
    public DeleteCallback deleteListener;

    private final int capacity;
    // access order: the first entry is the least recently used one
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.tormeren.bts_kpop_piano/cache/audio";
    }

    /**
     * The MD5 hex digest of the key, with the extension of the URL's file, in getDirectory().
     */
    public String generatePath(String key) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            name = hex.toString();
        }
        catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension != null && extension.length() > 0) {
            name += "." + extension;
        }
        return getDirectory() + "/" + name;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getFileName(String key) {
        return new File(getItem(key).path).getName();
    }

    public synchronized boolean isOnDisk(String key) {
        return getItem(key).onDisk;
    }

    public synchronized void setItemPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized void setItemFlag(String key, boolean onDisk) {
        obtain(key).onDisk = onDisk;
    }

    public synchronized void setItemInt(String key, int value) {
        obtain(key).value = value;
    }

    public synchronized void setItemStatus(String key, Status status) {
        obtain(key).status = status;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Sets the status only while the item's int equals version.
     */
    public synchronized void setItemStatusAt(String key, int version, Status status) {
        CacheItem item = items.get(key);
        if (item != null && item.value == version) {
            setItemStatus(key, status);
        }
    }

    /**
     * Takes in other's items, least recently used first, replacing items with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem from = entry.getValue();
                CacheItem item = CacheItem.empty();
                item.path = from.path;
                item.onDisk = from.onDisk;
                item.status = from.status;
                item.value = from.value;
                put(entry.getKey(), item);
            }
        }
    }

    /**
     * The file format: the item count, then for each item from the least recently used on, its
     * key, path and status name (modified UTF-8), on-disk flag and int.
     */
    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.path);
            data.writeUTF(item.status.name());
            data.writeBoolean(item.onDisk);
            data.writeInt(item.value);
        }
        data.flush();
    }

    public synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            String key = data.readUTF();
            CacheItem item = CacheItem.empty();
            item.path = data.readUTF();
            try {
                item.status = Status.valueOf(data.readUTF());
            }
            catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.onDisk = data.readBoolean();
            item.value = data.readInt();
            put(key, item);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            put(key, item);
        }
        return item;
    }

    /**
     * Adds the item, then drops the least recently used items beyond capacity and deletes their
     * files. An item without a file on disk is dropped without a delete.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            String path = eldest.getValue().path;
            File file = new File(path);
            if (path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), path, success);
                }
            }
        }
    }
}
