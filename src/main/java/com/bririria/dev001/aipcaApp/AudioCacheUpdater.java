package com.bririria.dev001.aipcaApp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) as saved in the cache file AUDIO_CACHE_FILENAME and
 * answers SAVED or ERROR with the request's extras. AudioCacheService starts it with
 * startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(2, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.KEY");
        String path = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.PATH");
        String action = "com.bririria.dev001.aipcaApp.AudioCacheUpdater.broadcast.ERROR";
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                // A map that is registered is kept up to date; otherwise the file's own items are.
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                map.setItemPath(key, path);
                map.setItemSaved(key, true);
                map.save(file);
                action = "com.bririria.dev001.aipcaApp.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
