/*
 * Android service that holds the audio cache map of the currently selected cache file, starts
 * FileDownloader to fetch entries, and hands persistence to AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Four inner receivers, registered on the LocalBroadcastManager in onCreate,
 * take those workers' results. They update item status, the pendingDownloads set and the
 * activeDownloads counter, then re-broadcast outcomes under AudioCache.broadcast actions. A static
 * registry, cacheMaps, shares maps by filename across instances. At most one save and one load are
 * tracked at a time, through pendingSaveFilename and pendingLoadFilename. Unsaved changes are
 * detected by comparing lastUpdateTime with lastSaveTime, and when activeDownloads falls to zero
 * the map is saved if changed and the foreground notification is removed.
 */
package com.bririria.dev001.aipcaApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the current audio cache map (urls to file paths) in memory, starts
 * downloads into the cache and hands saving and loading of the map to the
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services.
 * Results are reported through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Handles FileDownloader broadcasts. An event counts when it names the current cache file or
     * when its URI is already in the current map. A DOWNLOADED event for another cache file is
     * also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String FILENAME = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.AUDIO_CACHE_FILENAME");
            // enqueueDownload stamps each request with the currentFilename of that moment. If
            // selectCache later switches from "a.cache" to "b.cache", results of downloads started
            // under "a.cache" arrive here with isCurrent false.
            boolean isCurrent = FILENAME != null && FILENAME.equals(currentFilename);

            if( "com.bririria.dev001.aipcaApp.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                final String URI = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI");

                if( URI != null && URI.length() > 0 ) {
                    // Only marks the item and records it as pending. activeDownloads was already
                    // raised in enqueueDownload, and adding the same URI twice is harmless because
                    // pendingDownloads is a set.
                    if( isCurrent || cacheMap.hasItem(URI) ) {
                        final String PATH = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.TO_PATH");
                        cacheMap.setItemStatus(URI, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(URI);
                        broadcastDownloading(URI, PATH);
                    }
                }
            }

            // This test starts a new if chain, separate from the DOWNLOADING test above. An intent
            // has a single action, so at most one branch runs.
            if( "com.bririria.dev001.aipcaApp.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                final String URI = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI");

                if( URI != null && URI.length() > 0 ) {
                    if( isCurrent || cacheMap.hasItem(URI) ) {
                        final String PATH = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.TO_PATH");
                        // The saved flag is set first, so it is already in place when the status
                        // change is reported through statusCallback.
                        cacheMap.setItemSaved(URI, true);
                        cacheMap.setItemStatus(URI, CacheItem.Status.DOWNLOADED);

                        // The PendingIntent is fired only if the request asked for autoplay. A
                        // cancelled PendingIntent is ignored, so the bookkeeping below still runs.
                        final boolean AUTOPLAY = intent.getBooleanExtra("com.bririria.dev001.aipcaApp.extra.AUTOPLAY", false);
                        if( AUTOPLAY ) {
                            final PendingIntent AUTOPLAY_INTENT = intent.getParcelableExtra("com.bririria.dev001.aipcaApp.extra.AUTOPLAY_INTENT");
                            if (AUTOPLAY_INTENT != null) {
                                try {
                                    AUTOPLAY_INTENT.send();
                                } catch (PendingIntent.CanceledException pic) {
                                    // Ignore
                                }
                            }
                        }

                        // This must be computed before the URI is removed from pendingDownloads,
                        // because isPending would return false afterwards. isCurrent also counts,
                        // so a download for the current file is counted off even if its
                        // DOWNLOADING broadcast was missed.
                        boolean processedPending = isCurrent || isPending(URI);

                        // The set is dropped back to null once empty. isPending and
                        // addPendingDownload both treat null as empty.
                        if( pendingDownloads != null ) {
                            pendingDownloads.remove(URI);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(URI, PATH);

                        // Example: two downloads raise activeDownloads to 2. The first result
                        // leaves 1 and the notification stays. The second result reaches 0, which
                        // saves the map if changed and removes the notification. The clamp keeps
                        // surplus results from driving the counter below zero.
                        if( processedPending ) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Download belongs to another cache file: let the updater record it there
                    if( !isCurrent ) {
                        final String CACHE_FILENAME = FILENAME;
                        final String PATH = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.TO_PATH");
                        // All three values must be non-empty before AudioCacheUpdater is asked to
                        // record the download in that other cache file.
                        if (CACHE_FILENAME != null && !CACHE_FILENAME.isEmpty() &&
                                URI != null && !URI.isEmpty() &&
                                PATH != null && !PATH.isEmpty()) {
                            // The download broadcast's extras are copied first, so the three
                            // putExtra calls below replace any keys they share.
                            // AUDIO_CACHE_FILENAME, for example, is written again.
                            Intent srv = new Intent("com.bririria.dev001.aipcaApp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if( intent != null ) {
                                // Carry over the extras of the download broadcast
                                srv.putExtras(intent.getExtras());
                            }

                            srv.putExtra("com.bririria.dev001.aipcaApp.extra.AUDIO_CACHE_FILENAME", CACHE_FILENAME);
                            // Using URI value as cache map key.
                            srv.putExtra("com.bririria.dev001.aipcaApp.extra.KEY", URI);
                            srv.putExtra("com.bririria.dev001.aipcaApp.extra.PATH", PATH);

                            // On API 26 and later this uses startForegroundService, which requires
                            // the started service to call startForeground shortly after starting.
                            ContextCompat.startForegroundService(AudioCacheService.this, srv);
                        }
                    }
                }
            } else if( "com.bririria.dev001.aipcaApp.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                final String URI = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI");

                if( URI != null && URI.length() > 0 ) {
                    if( isCurrent || cacheMap.hasItem(URI) ) {
                        // Both counts default to 0 when absent, and setProgress(0, 0, false) shows
                        // no bar. They are cast to int below, so the bar tracks sizes only up to
                        // Integer.MAX_VALUE bytes.
                        long progressBytes = intent.getLongExtra("com.bririria.dev001.aipcaApp.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.bririria.dev001.aipcaApp.extra.TOTAL_BYTES", 0);
                        String filename = "";
                        final String PATH = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.TO_PATH");
                        // Keeps the text after the last '/' or, failing that, the last '\'.
                        // "/media/track.mp3" gives "track.mp3", a path with no separator is kept
                        // whole, and a null path leaves "".
                        if( PATH != null ) {
                            filename = PATH;
                            int pos = filename.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filename.lastIndexOf('\\');
                            }
                            if( pos >= 0 ) {
                                filename = filename.substring(pos + 1);
                            }
                        }

                        // The builder is shared and keeps these values. Later notifications built
                        // from it start with this text and progress unless they set their own.
                        Notification nfn = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // This uses the same id as the foreground notification in
                        // showForegroundNotification, so it updates that notification in place
                        // rather than adding one.
                        notificationManager.notify(R.id.audio_download_notification, nfn);
                    }
                }
            } else if( "com.bririria.dev001.aipcaApp.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                final String URI = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI");

                if( URI != null && URI.length() > 0 ) {
                    if( isCurrent || cacheMap.hasItem(URI) ) {
                        // Apart from this status change, a cancellation is not re-broadcast. The
                        // pending entry and counter are settled as for DOWNLOADED.
                        cacheMap.setItemStatus(URI, CacheItem.Status.CANCELLED);
                        boolean processedPending = isCurrent || isPending(URI);

                        if( processedPending ) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(URI);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if( "com.bririria.dev001.aipcaApp.FileDownloader.broadcast.ERROR".equals(action) ) {
                final String URI = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI");

                if( URI != null && URI.length() > 0 ) {
                    if( isCurrent || cacheMap.hasItem(URI) ) {
                        cacheMap.setItemStatus(URI, CacheItem.Status.ERROR);

                        String errMsg = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.ERROR_MESSAGE");
                        // With a message, the downloader's text travels in the FILE extra.
                        // broadcastErrorMessage instead puts the message in ERROR_MESSAGE and the
                        // key in FILE, so listeners see two layouts under the same ERROR action.
                        if ((errMsg != null) && (errMsg.length() > 0)) {
                            Intent sc = new Intent();
                            sc.setAction("com.bririria.dev001.aipcaApp.AudioCache.broadcast.ERROR");
                            sc.addCategory(Intent.CATEGORY_DEFAULT);
                            sc.putExtra("com.bririria.dev001.aipcaApp.extra.FILE", errMsg);
                            localBroadcastManager.sendBroadcast(sc);
                        } else {
                            broadcastError();
                        }

                        // Same settling as for a cancellation: drop the pending entry, count the
                        // download off, and at zero save if changed and leave the foreground.
                        boolean processedPending = isCurrent || isPending(URI);

                        if( processedPending ) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(URI);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for the file in pendingSaveFilename count; results for any other save are
     * ignored. Every accepted outcome clears the pending save and then starts the load in
     * queuedFilename, if any, so a waiting load runs after the save however the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "com.bririria.dev001.aipcaApp.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                final String FILENAME = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.FILENAME");
                if( FILENAME != null && FILENAME.equals(pendingSaveFilename) ) {
                    // Only a successful save moves lastSaveTime. After a cancel or an error,
                    // hasUnsavedChanges stays true, so the next saveCacheIfChanged tries again.
                    // Example: with an update at 1000 and a save at 1500, no changes are reported
                    // until the next update.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(FILENAME);
                    pendingSaveFilename = "";

                    if( queuedFilename != null && queuedFilename.length() > 0 ) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if( "com.bririria.dev001.aipcaApp.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                final String FILENAME = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.FILENAME");
                if( FILENAME != null && FILENAME.equals(pendingSaveFilename) ) {
                    broadcastCancelled(FILENAME);
                    pendingSaveFilename = "";

                    if( queuedFilename != null && queuedFilename.length() > 0 ) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if( "com.bririria.dev001.aipcaApp.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                final String FILENAME = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.FILENAME");
                if( FILENAME != null && FILENAME.equals(pendingSaveFilename) ) {
                    broadcastError();
                    pendingSaveFilename = "";

                    if( queuedFilename != null && queuedFilename.length() > 0 ) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by MERGE_AND_DELETE. A plain load
     * makes the loaded file current. A merge-and-delete load folds the current map's items into
     * the loaded map, keeps it as current under currentFilename, and removes the loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if( "com.bririria.dev001.aipcaApp.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                final String FILENAME = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.FILENAME");
                if( FILENAME != null && FILENAME.length() > 0 ) {
                    // startLoader in this class never sets MERGE_AND_DELETE, so the loads it
                    // requests are always handled as plain loads.
                    boolean addingItemsAndDeleting = intent.getBooleanExtra("com.bririria.dev001.aipcaApp.extra.MERGE_AND_DELETE", false);
                    boolean fileWasDeleted = false;

                    if( addingItemsAndDeleting ) {
                        if( FILENAME != null && FILENAME.length() > 0 && !FILENAME.equals(currentFilename) ) {
                            // If no map is registered under that name, nothing changes and no
                            // LOADED broadcast is sent.
                            AudioCacheMap map = AudioCacheService.getCacheMap(FILENAME);

                            if( map != null ) {
                                map.deleteListener = deleteListener;
                                map.listener = statusCallback;
                                if( map != cacheMap && cacheMap != null ) {
                                    // The merge runs into the loaded map, taking items from the
                                    // map that was current.
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;

                                // Register the merged map under the current filename
                                AudioCacheService.registerCacheMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs in the background and its
                                // outcome is not used.
                                File f = getFileStreamPath(FILENAME);
                                String path = f.getAbsolutePath();
                                if( f.exists() ) {
                                    FileDeleteTask.CompletionListener cl = new FileDeleteTask.CompletionListener() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // Nothing to do once the old cache file is deleted.
                                        }
                                    };
                                    FileDeleteTask task = new FileDeleteTask(cl);
                                    task.execute(path);
                                }

                                // Remember that this cache file is gone
                                markNotFound(AudioCacheService.this, FILENAME);

                                // Drop the loaded map from the registry
                                if( FILENAME != null && FILENAME.length() > 0 && cacheMaps != null ) {
                                    // With the entry gone, a later getCacheMap for this name
                                    // returns null, so selectCache would create a fresh map and
                                    // start a new load.
                                    cacheMaps.remove(FILENAME);
                                }

                                fileWasDeleted = true;
                            }
                        }

                        if( fileWasDeleted ) {
                            // Bumping lastUpdateTime makes hasUnsavedChanges true, so the merged
                            // map is written at the next saveCacheIfChanged.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(FILENAME);
                        }
                    } else {
                        // A plain load is taken for the current file or the one last requested,
                        // which becomes current; a load for any other file is ignored.
                        if( FILENAME.equals(currentFilename) || FILENAME.equals(pendingLoadFilename) ) {
                            // pendingLoadFilename is cleared only afterwards. So if FILENAME is
                            // the pending load but no map is registered for it, selectCache
                            // creates an empty map, and startLoader refuses to request the same
                            // file again.
                            selectCache(FILENAME, true);
                            if (FILENAME.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(FILENAME);
                            pendingLoadFilename = "";
                        }
                    }
                }
            } else if( "com.bririria.dev001.aipcaApp.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                final String FILENAME = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.FILENAME");
                // A cancellation is reported only for the load still pending. A result for a load
                // that a newer startLoader replaced is ignored.
                if( FILENAME != null && FILENAME.equals(pendingLoadFilename) ) {
                    broadcastCancelled(FILENAME);
                    pendingLoadFilename = "";
                }
            } else if( "com.bririria.dev001.aipcaApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                final String FILENAME = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.FILENAME");
                boolean addingItemsAndDeleting = intent.getBooleanExtra("com.bririria.dev001.aipcaApp.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only remembered. No broadcast is sent and the
                // pending load is left as it is.
                if( addingItemsAndDeleting ) {
                    // Remember that this cache file does not exist
                    markNotFound(AudioCacheService.this, FILENAME);
                } else {
                    if( FILENAME != null && FILENAME.equals(pendingLoadFilename) ) {
                        broadcastError();
                        pendingLoadFilename = "";
                    }
                }
            } else if( "com.bririria.dev001.aipcaApp.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                final String FILENAME = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.FILENAME");
                boolean addingItemsAndDeleting = intent.getBooleanExtra("com.bririria.dev001.aipcaApp.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are not reported.
                if( !addingItemsAndDeleting ) {
                    if( FILENAME != null && FILENAME.equals(pendingLoadFilename) ) {
                        broadcastError();
                        pendingLoadFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded by the DOWNLOADED handler above.
     * The KEY extra carries the URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if( "com.bririria.dev001.aipcaApp.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                final String URI = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.KEY");

                if( URI != null && URI.length() > 0 ) {
                    final String PATH = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.PATH");

                    // Autoplay is fired as in the FileDownloader DOWNLOADED handler, whenever this
                    // broadcast carries the flag and a PendingIntent.
                    final boolean AUTOPLAY = intent.getBooleanExtra("com.bririria.dev001.aipcaApp.extra.AUTOPLAY", false);
                    if( AUTOPLAY ) {
                        final PendingIntent AUTOPLAY_INTENT = intent.getParcelableExtra("com.bririria.dev001.aipcaApp.extra.AUTOPLAY_INTENT");
                        if (AUTOPLAY_INTENT != null) {
                            try {
                                AUTOPLAY_INTENT.send();
                            } catch (PendingIntent.CanceledException pic) {
                                // Ignore
                            }
                        }
                    }

                    // If the DOWNLOADED handler already settled the URI, because it was in the
                    // current map, the URI is no longer pending and only the DOWNLOADED broadcast
                    // is repeated. Otherwise the pending entry and the counter are settled here.
                    if( isPending(URI) ) {
                        if( pendingDownloads != null ) {
                            pendingDownloads.remove(URI);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(URI, PATH);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(URI, PATH);
                    }
                }
            } else if( "com.bririria.dev001.aipcaApp.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                final String URI = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.KEY");

                if( URI != null && URI.length() > 0 ) {
                    // Only a pending URI is counted off. A cancellation for a URI that is not
                    // pending changes nothing and is not reported.
                    if( isPending(URI) ) {
                        if( pendingDownloads != null ) {
                            pendingDownloads.remove(URI);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if( "com.bririria.dev001.aipcaApp.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                final String URI = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.KEY");

                if( URI != null && URI.length() > 0 ) {
                    if( isPending(URI) ) {
                        if( pendingDownloads != null ) {
                            pendingDownloads.remove(URI);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Static, so the maps outlive onDestroy and are shared by every instance in the process. It is
     * created lazily by registerCacheMap, and ConcurrentHashMap rejects null values, which is why
     * registering null removes the entry.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    LocalBroadcastManager localBroadcastManager = null;
    /**
     * An empty string means no file is selected. Saves and loads for "" are refused by startSaver
     * and startLoader.
     */
    String currentFilename = "";
    /**
     * Null until onCreate registers the saver receiver, then "" whenever no save is pending.
     */
    private String pendingSaveFilename = null;
    /**
     * Null until onCreate registers the loader receiver, then "" whenever no load is pending.
     */
    private String pendingLoadFilename = null;
    /**
     * Non-empty values are started as a load once the pending save ends, and are cleared when that
     * file's load starts or is taken.
     */
    private String queuedFilename = "";
    /**
     * Set by statusCallback and by accepted LOADED results, then compared with lastSaveTime in
     * hasUnsavedChanges.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;

    private AudioCacheManager.StatusListener listener;
    /**
     * Holds URIs handed to FileDownloader and not yet settled, and is null while empty. Receivers
     * and onStartCommand reach it on the main thread.
     */
    private Set<String> pendingDownloads = null;
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Raised once per foreground start in showForegroundNotification and lowered once per settled
     * download. At zero the service saves if changed and leaves the foreground.
     */
    private int activeDownloads = 0;

    /**
     * Attached to every map that becomes current. A successful deletion is broadcast as DELETED,
     * and a failure as ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(final String key, final String path, boolean success) {
            if( success ) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Fields are initialized in textual order, so deleteListener is already set when it is passed
     * here. Moving this line above it would pass null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

    /**
     * Every status change bumps lastUpdateTime, so hasUnsavedChanges turns true. It then
     * broadcasts the status's enum name with the URI and forwards the change to listener if one is
     * set.
     */
    private AudioCacheManager.StatusListener statusCallback = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();

            Intent sc = new Intent();
            sc.setAction("com.bririria.dev001.aipcaApp.AudioCache.broadcast.STATUS_CHANGE");
            sc.addCategory(Intent.CATEGORY_DEFAULT);
            sc.putExtra("com.bririria.dev001.aipcaApp.extra.STATUS", status.name());
            sc.putExtra("com.bririria.dev001.aipcaApp.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(sc);

            if( listener != null ) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Default constructor.
     */
    public AudioCacheService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must come first, because statusCallback and every receiver registered below send or
        // receive through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // used in getNotificationBuilder, and the channel is kept quiet: low importance, hidden on
        // the lock screen, no badge, lights or vibration.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            CharSequence channel_name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", channel_name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The map from the field initializer is kept unless it is null or the shared EMPTY
        // instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }
        // Set here rather than in the initializer, because statusCallback sends broadcasts and
        // needs localBroadcastManager.
        cacheMap.listener = statusCallback;

        // Each receiver is created and registered only while its field is null. onDestroy nulls
        // the fields after unregistering them.
        if( downloaderReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.bririria.dev001.aipcaApp.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bririria.dev001.aipcaApp.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.bririria.dev001.aipcaApp.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.bririria.dev001.aipcaApp.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.bririria.dev001.aipcaApp.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if( downloaderReceiver != null ) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if( saverReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.bririria.dev001.aipcaApp.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.bririria.dev001.aipcaApp.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.bririria.dev001.aipcaApp.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                pendingSaveFilename = "";
            }
        }

        if( loaderReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.bririria.dev001.aipcaApp.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.bririria.dev001.aipcaApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.bririria.dev001.aipcaApp.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.bririria.dev001.aipcaApp.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                pendingLoadFilename = "";
            }
        }

        if( updaterReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.bririria.dev001.aipcaApp.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.bririria.dev001.aipcaApp.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.bririria.dev001.aipcaApp.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if( updaterReceiver != null ) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if( downloaderReceiver != null ) {
            // Receivers are unregistered before cacheMap is nulled below, so no late broadcast
            // reaches a missing map.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if( saverReceiver != null ) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the pending save lets the saveCacheIfChanged call below start even if an
            // earlier save never reported back. Its result will not be received, because the saver
            // receiver is gone.
            pendingSaveFilename = "";
        }

        if( loaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFilename = "";
        }

        if( updaterReceiver != null ) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run before cacheMap is nulled, because it passes cacheMap to startSaver.
        saveCacheIfChanged();

        if( cacheMap != null ) {
            // The map stays in the static registry, so its listeners are detached to keep it from
            // calling back into this destroyed service.
            cacheMap.listener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is read without a null check, so every start intent must carry an action.
        final String action = intent.getAction();

        if( action.equals("com.bririria.dev001.aipcaApp.AudioCache.action.START") ) {
            // Starting the service needs no further work.
        } else if( action.equals("com.bririria.dev001.aipcaApp.AudioCache.action.SAVE_CACHE") ) {
            String filename = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.FILENAME");
            // An empty or missing filename falls back to currentFilename. If both are empty,
            // startSaver receives "" and does nothing.
            if( (filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 ) {
                filename = currentFilename;
            }
            boolean ifChanged = intent.getBooleanExtra("com.bririria.dev001.aipcaApp.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs unconditionally. With it, the save runs only
            // when lastUpdateTime is later than lastSaveTime.
            if( !ifChanged || hasUnsavedChanges() ) {
                saveCache(filename);
            }
        } else if( action.equals("com.bririria.dev001.aipcaApp.AudioCache.action.LOAD_CACHE") ) {
            String filename = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.FILENAME");
            if( (filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 ) {
                filename = currentFilename;
            }
            // Only requests the load. The map becomes current when the loader receiver accepts the
            // LOADED result.
            startLoader(filename);
        } else if( action.equals("com.bririria.dev001.aipcaApp.AudioCache.action.SET_ITEM") ) {
            // Not handled.
        } else if( action.equals("com.bririria.dev001.aipcaApp.AudioCache.action.DOWNLOAD") ) {
            final String URI = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI");
            final boolean OVERWRITE = intent.getBooleanExtra("com.bririria.dev001.aipcaApp.extra.OVERWRITE", false);
            final boolean AUTOPLAY = intent.getBooleanExtra("com.bririria.dev001.aipcaApp.extra.AUTOPLAY", false);
            final PendingIntent AUTOPLAY_INTENT = intent.getParcelableExtra("com.bririria.dev001.aipcaApp.extra.AUTOPLAY_INTENT");
            // The boolean result of enqueueDownload is not reported back to the sender.
            enqueueDownload(URI, OVERWRITE, AUTOPLAY, AUTOPLAY_INTENT);
        } else if( action.equals("com.bririria.dev001.aipcaApp.AudioCache.action.DELETE") ) {
            final String URI = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI");
            deleteItem(URI);
        }

        // START_NOT_STICKY: after the process is killed, the system does not restart the service
        // just to deliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //make sure onRebind() is called
        return true;
    }

    void saveCache(String filename) {
        // Because this goes through startSaver, the current map is also registered under filename.
        // Saving under "b" while "a" is current makes getCacheMap("b") return the current map.
        startSaver(filename, cacheMap);
    }

    /**
     * With a registered map for filename, that map becomes current with this service's listeners,
     * and with savePrevious the old map's items are first merged into it. Without one, a fresh
     * empty map is registered and a load requested, and it stays empty until LOADED arrives.
     * currentFilename changes in both cases.
     */
    void selectCache(String filename, boolean savePrevious) {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if( map == null ) {
            // New map
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            cacheMap.listener = statusCallback;

            AudioCacheService.registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // Existing map
            map.deleteListener = deleteListener;
            map.listener = statusCallback;

            if( savePrevious ) {
                if (map != cacheMap && cacheMap != null) {
                    map.mergeFrom(cacheMap);
                }
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    static int defaultCacheSize() {
        // Passed as the size argument of every AudioCacheMap this class creates.
        return 1024;
    }

    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap ret = null;

        // Returns null for a null or empty name, or before any map has been registered.
        if( filename != null && filename.length() > 0 && cacheMaps != null ) {
            ret = cacheMaps.get(filename);
        }

        return ret;
    }

    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // An empty or null filename is ignored. A null map removes the entry instead of storing
        // it.
        if (filename != null && filename.length() > 0) {
            if( cacheMaps == null ) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if( cacheMaps != null ) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() >  0) {
            // The flag is stored as "notfound_" plus the key in the private "AudioCacheService"
            // preferences. apply() writes asynchronously.
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if( preferences != null ) {
                SharedPreferences.Editor editor = preferences.edit();
                if( editor != null ) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    void startLoader(String filename) {
        // A load for the file already pending is not repeated. A load for another file replaces
        // pendingLoadFilename, so the older load's result is ignored unless its file is current.
        // Example: after startLoader("a") and startLoader("b"), LOADED for "a" is taken only if
        // currentFilename is "a".
        if( filename != null && filename.length() > 0 && !filename.equals(pendingLoadFilename) ) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bririria.dev001.aipcaApp.extra.FILENAME", filename);

            pendingLoadFilename = filename;
            startService(intent);

            if( filename.equals(queuedFilename) ) {
                queuedFilename = "";
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // The saver receives only the filename, so the map is registered under that name first. As
        // with loads, a save for another file replaces pendingSaveFilename, and the older save's
        // result is then ignored.
        if( filename != null && filename.length() > 0 && map != null && !filename.equals(pendingSaveFilename) ) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(filename, map);
            intent.putExtra("com.bririria.dev001.aipcaApp.extra.FILENAME", filename);

            pendingSaveFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    void broadcastSaved(String cacheFilename) {
        Intent sc = new Intent();
        sc.setAction("com.bririria.dev001.aipcaApp.AudioCache.broadcast.SAVED");
        sc.addCategory(Intent.CATEGORY_DEFAULT);
        sc.putExtra("com.bririria.dev001.aipcaApp.extra.FILENAME", cacheFilename);
        localBroadcastManager.sendBroadcast(sc);
    }

    void broadcastError() {
        Intent sc = new Intent();
        sc.setAction("com.bririria.dev001.aipcaApp.AudioCache.broadcast.ERROR");
        sc.addCategory(Intent.CATEGORY_DEFAULT);
        // A bare error carries an empty FILE extra and no ERROR_MESSAGE.
        sc.putExtra("com.bririria.dev001.aipcaApp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(sc);
    }

    void broadcastErrorMessage(String file, String error) {
        Intent sc = new Intent();
        sc.setAction("com.bririria.dev001.aipcaApp.AudioCache.broadcast.ERROR");
        sc.addCategory(Intent.CATEGORY_DEFAULT);
        sc.putExtra("com.bririria.dev001.aipcaApp.extra.ERROR_MESSAGE", error);
        sc.putExtra("com.bririria.dev001.aipcaApp.extra.FILE", file);
        localBroadcastManager.sendBroadcast(sc);
    }

    void broadcastLoaded(String cacheFilename) {
        Intent sc = new Intent();
        sc.setAction("com.bririria.dev001.aipcaApp.AudioCache.broadcast.LOADED");
        sc.addCategory(Intent.CATEGORY_DEFAULT);
        sc.putExtra("com.bririria.dev001.aipcaApp.extra.FILENAME", cacheFilename);
        localBroadcastManager.sendBroadcast(sc);
    }

    void broadcastCancelled(String cacheFilename) {
        Intent sc = new Intent();
        sc.setAction("com.bririria.dev001.aipcaApp.AudioCache.broadcast.CANCELLED");
        sc.addCategory(Intent.CATEGORY_DEFAULT);
        sc.putExtra("com.bririria.dev001.aipcaApp.extra.FILENAME", cacheFilename);
        localBroadcastManager.sendBroadcast(sc);
    }

    void broadcastDeleted(String uri, String path) {
        Intent sc = new Intent();
        sc.setAction("com.bririria.dev001.aipcaApp.AudioCache.broadcast.DELETED");
        sc.addCategory(Intent.CATEGORY_DEFAULT);
        sc.putExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI", uri);
        sc.putExtra("com.bririria.dev001.aipcaApp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(sc);
    }

    void broadcastDownloaded(String uri, String path) {
        Intent sc = new Intent();
        sc.setAction("com.bririria.dev001.aipcaApp.AudioCache.broadcast.DOWNLOADED");
        sc.addCategory(Intent.CATEGORY_DEFAULT);
        sc.putExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI", uri);
        sc.putExtra("com.bririria.dev001.aipcaApp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(sc);
    }

    void broadcastDownloading(String uri, String path) {
        Intent sc = new Intent();
        sc.setAction("com.bririria.dev001.aipcaApp.AudioCache.broadcast.DOWNLOADING");
        sc.addCategory(Intent.CATEGORY_DEFAULT);
        sc.putExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI", uri);
        sc.putExtra("com.bririria.dev001.aipcaApp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(sc);
    }

    private boolean hasUnsavedChanges() {
        // Both timestamps start at 0, so a fresh service reports no changes. An update at 5000
        // after a save at 4000 reports true.
        return lastUpdateTime > lastSaveTime;
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent sc = new Intent();
        sc.setAction("com.bririria.dev001.aipcaApp.AudioCache.broadcast.ALREADY_IN_CACHE");
        sc.addCategory(Intent.CATEGORY_DEFAULT);
        sc.putExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI", uri);
        sc.putExtra("com.bririria.dev001.aipcaApp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(sc);
    }

    private void saveCacheIfChanged() {
        if( hasUnsavedChanges() ) {
            // Always targets currentFilename. With no file selected, startSaver ignores the
            // request.
            startSaver(currentFilename, cacheMap);
        }
    }

    @Override
    public void setItemSize(String key, final int size) {
        // These delegates do nothing once onDestroy has nulled cacheMap.
        if( cacheMap != null ) {
            cacheMap.setItemSize(key, size);
        }
    }

    @Override
    public void setItemStatusWithProgress(String key, final int progress, final CacheItem.Status status) {
        if( cacheMap != null ) {
            cacheMap.setItemStatusWithProgress(key, progress, status);
        }
    }

    @Override
    public void setItemStatus(String key, final CacheItem.Status status) {
        if( cacheMap != null ) {
            cacheMap.setItemStatus(key, status);
        }
    }

    public void setItemSaved(String key, final boolean cached) {
        if( cacheMap != null ) {
            cacheMap.setItemSaved(key, cached);
        }
    }

    @Override
    public boolean download(String uri) {
        // Plain download: no overwrite, no autoplay.
        return enqueueDownload(uri, false, false, null);
    }

    public String getCacheDirectory() {
        String dir = "";

        if( cacheMap != null ) {
            dir = cacheMap.getCacheDirectory();
        }

        return dir;
    }

    @Override
    public boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean alreadyInProgress = isPending(uri);
        if( alreadyInProgress ) {
            return true;
        }

        if( cacheMap != null && uri != null && uri.length() > 0 ) {
            // A cached entry whose file still exists is marked READY and reported as
            // ALREADY_IN_CACHE. If its file is gone, the code falls through to download it again.
            if( !overwrite && cacheMap.isItemCached(uri) ) {
                String path = cacheMap.getItemPath(uri);
                File f = new File(path);
                if( f.exists() ) {
                    cacheMap.setItemStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }

            boolean isOnline = NetworkUtil.isOnline();
            // When offline, nothing is queued and the item's status is left unchanged.
            if( isOnline ) {
                cacheMap.setItemStatus(uri, CacheItem.Status.QUEUED);

                // Ensure media folder exists
                File mediaFolder = new File(cacheMap.getCacheDirectory());
                // The result of mkdirs is not checked; mkdirs also returns false when the folder
                // already exists.
                mediaFolder.mkdirs();

                String filename = cacheMap.getDownloadPath(uri);
                // The download path is stored in the map first, and TO_PATH below reads it back
                // from there.
                cacheMap.setItemPath(uri, filename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI", uri);
                intent.putExtra("com.bririria.dev001.aipcaApp.extra.TO_PATH", cacheMap.getItemPath(uri));
                intent.putExtra("com.bririria.dev001.aipcaApp.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bririria.dev001.aipcaApp.extra.AUTOPLAY", autoplay);
                // The receivers compare this filename with currentFilename to tell whether a
                // result still belongs to the current cache file.
                intent.putExtra("com.bririria.dev001.aipcaApp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                long timestamp = System.currentTimeMillis();
                intent.putExtra("com.bririria.dev001.aipcaApp.extra.TIMESTAMP", timestamp);
                if( autoplayIntent != null ) {
                    intent.putExtra("com.bririria.dev001.aipcaApp.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // FileDownloader is always sent OVERWRITE false. The overwrite argument only
                // decides whether the cached-file check above is skipped.
                intent.putExtra("com.bririria.dev001.aipcaApp.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                // Responses of type text/html are listed as unacceptable for an audio download.
                intent.putStringArrayListExtra("com.bririria.dev001.aipcaApp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Only a download handed to FileDownloader raises activeDownloads and enters the
                // foreground, as only its result counts it off again.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Recording the URI as pending makes a repeated request return early at the top of
                // this method.
                addPendingDownload(uri);
                return true;
            }
        }

        return false;
    }

    public boolean isItemCached(String key) {
        boolean isCached = false;

        if( cacheMap != null ) {
            isCached = cacheMap.isItemCached(key);
        }

        return isCached;
    }

    public boolean hasItem(String key) {
        boolean hasItem = false;

        if( cacheMap != null ) {
            hasItem = cacheMap.hasItem(key);
        }

        return hasItem;
    }

    public CacheItem getItem(String key) {
        if( cacheMap != null ) {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    public String getItemPath(String key) {
        String path = "";

        if( cacheMap != null ) {
            path = cacheMap.getItemPath(key);
        }

        return path;
    }

    public String getItemName(String key) {
        String name = "";

        if( cacheMap != null ) {
            name = cacheMap.getItemName(key);
        }

        return name;
    }

    public boolean deleteItem(String uri) {
        // Returns true once a deletion is accepted, while the file result arrives later through
        // the listener. An entry with an empty path changes nothing yet still returns true.
        boolean deleteRequested = false;

        if( cacheMap != null && uri != null && uri.length() > 0 && NetworkUtil.isOnline() && cacheMap.isItemCached(uri) ) {
            // FileDeleteTask deletes the file in the background and reports back to the listener.
            final String path = cacheMap.getItemPath(uri);
            if( path != null && path.length() > 0 ) {
                File f = new File(path);
                if( f.exists() ) {
                    FileDeleteTask.CompletionListener cl = new FileDeleteTask.CompletionListener() {
                        @Override
                        public void onComplete(boolean success) {
                            if( success ) {
                                // This reads the cacheMap field when the task completes, so it
                                // updates whichever map is current at that moment.
                                cacheMap.setItemSaved(uri, false);
                                cacheMap.setItemStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };
                    FileDeleteTask task = new FileDeleteTask(cl);
                    task.execute(path);
                } else {
                    // If the file is already gone, the entry is just marked unsaved and READY, and
                    // no DELETED broadcast is sent.
                    cacheMap.setItemSaved(uri, false);
                    cacheMap.setItemStatus(uri, CacheItem.Status.READY);
                }
            }

            deleteRequested = true;
        }

        return deleteRequested;
    }

    //region Pending download helpers
    private void addPendingDownload(String uri) {
        if( pendingDownloads == null ) {
            // Created lazily and set back to null by the receivers once empty.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    boolean isPending(String uri) {
        // Null-safe for both the set and the URI.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }
    //endregion

    private void showForegroundNotification(Notification nfn) {
        // Each call adds one to the counter that the receivers count down. startForeground with
        // the same id replaces the notification already shown.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, nfn);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused for every download notification on the "audio_cache" channel from
        // onCreate. Being ongoing, it cannot be swiped away, and alerting once keeps progress
        // updates from alerting again.
        if( notificationBuilder == null ) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

}
