/*
 * An IntentService worker, so each request runs on a background thread, one after another, and its
 * outcome goes back only as a local broadcast that carries the requested filename. The map it
 * reads is put in AudioCacheService's registry, and not passed in the broadcast.
 */
package com.bririria.dev001.aipcaApp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app file named FILENAME into a map, registers it under that name and answers LOADED,
 * FILE_NOT_FOUND or ERROR, echoing the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.FILENAME");
        // ERROR is the default. It stays when the name is null or empty, or when reading the file
        // throws an IOException.
        String action = "com.bririria.dev001.aipcaApp.AudioCacheLoader.broadcast.ERROR";
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                // A name with no file behind it is reported apart from a file that could not be
                // read.
                action = "com.bririria.dev001.aipcaApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                try {
                    // The map is registered before LOADED goes out, so a receiver of LOADED can
                    // already fetch it by filename.
                    AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(file));
                    action = "com.bririria.dev001.aipcaApp.AudioCacheLoader.broadcast.LOADED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.bririria.dev001.aipcaApp.extra.FILENAME", filename);
        // The flag is only passed back, false when the request lacks it; this worker neither
        // merges nor deletes anything.
        result.putExtra("com.bririria.dev001.aipcaApp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.bririria.dev001.aipcaApp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
