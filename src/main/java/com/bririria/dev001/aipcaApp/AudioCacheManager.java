/*
 * The calls through which download code reports an item's size, progress and status by its key and
 * asks for downloads; StatusListener hears status changes.
 */
package com.bririria.dev001.aipcaApp;

import android.app.PendingIntent;

public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void setItemSize(String key, int size);

    void setItemStatusWithProgress(String key, int progress, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    boolean download(String uri);

    boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
