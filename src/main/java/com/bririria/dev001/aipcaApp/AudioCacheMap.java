package com.bririria.dev001.aipcaApp;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps audio urls to CacheItems, keeping at most its size of them. Past that the least recently
 * used item goes: its cached file is deleted and the outcome reported to deleteListener. The
 * service calls it on the main thread and the helper services on their workers, so every method
 * holds the map's lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheManager.StatusListener listener;
    public DeleteListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // Access order puts the least recently used item first.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.size) {
                    return false;
                }
                deleteCachedFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteCachedFile(final String key, CacheItem item) {
        final String path = item.path;
        if (item.saved && path.length() > 0) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.CompletionListener() {
                @Override
                public void onComplete(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onDelete(key, path, success);
                    }
                }
            });
            task.execute(path);
        }
    }

    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changeStatus(String key, CacheItem item, CacheItem.Status status) {
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isItemCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    public synchronized String getItemPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getItemName(String key) {
        return getItem(key).name;
    }

    public synchronized void setItemPath(String key, String path) {
        CacheItem item = obtainItem(key);
        item.path = path;
        item.name = new File(path).getName();
    }

    public synchronized void setItemSize(String key, int size) {
        obtainItem(key).size = size;
    }

    public synchronized void setItemSaved(String key, boolean saved) {
        obtainItem(key).saved = saved;
    }

    public synchronized void setItemStatus(String key, CacheItem.Status status) {
        changeStatus(key, obtainItem(key), status);
    }

    public synchronized void setItemStatusWithProgress(String key, int progress, CacheItem.Status status) {
        CacheItem item = obtainItem(key);
        item.progress = progress;
        changeStatus(key, item, status);
    }

    /**
     * Takes in the other map's items that this one lacks, and those the other has downloaded.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                if (item == null || (entry.getValue().saved && !item.saved)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * The folder that java.io.tmpdir names: an app's own cache folder on a device.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * The url's file name behind its hash, so two urls with the same file name do not share a
     * file.
     */
    public String getDownloadPath(String key) {
        String filename = Integer.toHexString(key.hashCode()) + "-" + URLUtil.guessFileName(key, null, null);
        return new File(getCacheDirectory(), filename).getAbsolutePath();
    }

    /**
     * Writes the items, least recently used first, with their path, name, size and saved flag.
     */
    public synchronized void save(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.name);
                out.writeInt(item.size);
                out.writeBoolean(item.saved);
            }
        } finally {
            out.close();
        }
    }

    public static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.path = in.readUTF();
                item.name = in.readUTF();
                item.size = in.readInt();
                item.saved = in.readBoolean();
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
