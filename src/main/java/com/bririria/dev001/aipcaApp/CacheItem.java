package com.bririria.dev001.aipcaApp;

/**
 * One entry of an AudioCacheMap: where the url's file lies and how its download stands.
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
    public String name = "";
    public int size;
    public int progress;
    /**
     * True while the downloaded file is in the cache.
     */
    public boolean saved;
    public Status status = Status.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
