/*
 * Declares what a bound client can do with the audio cache: set one item's int, status and on-disk
 * flag, start or cancel downloads, delete entries, look up items, paths and file names, and pick
 * which cache file is in use.
 */
package com.tormeren.bts_kpop_piano;

import android.app.PendingIntent;

import com.tormeren.bts_kpop_piano.CacheItem.Status;

/**
 * What a client bound to AudioCacheService can ask of it. Keys are track URLs.
 */
public interface AudioCacheApi {
    void setItemInt(String key, int size);

    void setItemStatus(String key, Status status);

    /**
     * In AudioCacheMap, the method of this name changes the status only when the item exists and
     * its int equals version.
     */
    void setItemStatusAt(String key, int version, Status status);

    void setItemFlag(String key, boolean exists);

    boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent);

    boolean download(String key);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    CacheItem getCacheItem(String key);

    boolean isCached(String key);

    boolean isCachedOnDisk(String key);

    String getCachedPath(String key);

    String getCacheFileName(String key);

    void loadCacheFile(String file_name);

    String getCacheDirectory();

    void selectCache(String file_name);
}
