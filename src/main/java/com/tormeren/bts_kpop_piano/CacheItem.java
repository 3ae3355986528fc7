package com.tormeren.bts_kpop_piano;

/**
 * One entry of an AudioCacheMap: where the track's file is, whether it is on disk, its download
 * status and an int the caller may store with it.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public boolean onDisk;
    public Status status = Status.READY;
    public int value;

    /**
     * A new item with no file, not on disk, READY and 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
