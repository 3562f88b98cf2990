/*
 * An IntentService that downloads one URL at a time to a file or folder and reports each stage
 * through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. onHandleIntent
 * reads the request extras on the worker thread and calls downloadFile. downloadFile streams the
 * data through HttpUtils and passes it a ProgressListener. onStartCommand runs on the main thread
 * and handles CANCEL intents at once. It sets the shared cancelled flags, and the listener reports
 * them back to HttpUtils on its next progress call. Each broadcast copies the request's extras, so
 * receivers can match it to their request.
 */
package com.bririria.dev001.aipcaApp;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * These fields are volatile because onStartCommand writes and reads them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String fromUri;
    ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null if spec or filepath is null or an IOException occurs. When
     * overwrite is false and the file already exists, it returns the existing file without
     * downloading.
     */
    private File downloadFile(String spec, String filepath, String accepts, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        File dest = null;
        if (spec != null && filepath != null) {
            dest = new File(filepath);

            // For a folder, the name comes from the URL. For example, folder /sdcard/x with a URL
            // ending in /a/song.mp3 gives /sdcard/x/song.mp3.
            if (dest.isDirectory()) {
                String filename = URLUtil.guessFileName(spec, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                dest = new File(dest, filename);
            }

            if (overwrite || !dest.exists()) {
                @SuppressLint("InvalidWakeLockTag") WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (lock != null) {
                        // Without reference counting, one release frees the lock however many
                        // times it was acquired.
                        lock.setReferenceCounted(false);
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // Download continues without the lock
                            e.printStackTrace();
                        }
                    }

                    String toPath = dest.getAbsolutePath();
                    Intent intent = new Intent();
                    intent.setAction("com.bririria.dev001.aipcaApp.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (requestIntent != null) {
                        // Request extras go in first, so the FROM_URI and TO_PATH values put after
                        // them replace any same-named keys.
                        intent.putExtras(requestIntent.getExtras());
                    }
                    intent.putExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI", spec);
                    intent.putExtra("com.bririria.dev001.aipcaApp.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);

                    // Stored in the field so that a cancel arriving in onStartCommand or onDestroy
                    // can reach the listener of the running transfer.
                    progressListener = new ProgressListener(spec, new Intent(requestIntent));
                    if (spec == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpUtils.openConnection(spec, accepts, null, 30000, 60000);
                    if (connection != null) {
                        // A content type on the rejected list is turned into a
                        // FileNotFoundException. The catch below then handles it like any other
                        // I/O failure.
                        if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            connection.disconnect();
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpUtils.downloadToFile(connection, dest, progressListener);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    dest = null;
                    // The ERROR broadcast is sent here, so onHandleIntent only needs to report a
                    // non-null result.
                    broadcastError(spec, e.getMessage(), requestIntent);
                } finally {
                    // isHeld guards the case where acquire threw, so release is only called on a
                    // lock that is held.
                    if (lock != null) {
                        if (lock.isHeld()) {
                            lock.release();
                        }
                    }
                }
            }
        }

        return dest;
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.bririria.dev001.aipcaApp.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.bririria.dev001.aipcaApp.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI", fromUri);
        intent.putExtra("com.bririria.dev001.aipcaApp.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager. onCreate runs before any onStartCommand or
        // onHandleIntent call, so it is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running transfer so that onHandleIntent reports CANCELLED rather than
        // DOWNLOADED once downloadFile returns.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL is handled whole in onStartCommand; it is no download request.
        if ("com.bririria.dev001.aipcaApp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.bririria.dev001.aipcaApp.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.TO_PATH");
        String accepts = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.bririria.dev001.aipcaApp.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite is the default when the extra is missing.
        boolean overwrite = intent.getBooleanExtra("com.bririria.dev001.aipcaApp.extra.OVERWRITE", true);

        // Missing parameters send an ERROR broadcast and start no download.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, accepts, unacceptableMimeTypes, overwrite, intent);
        // Cancellation takes precedence over the result, even when downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else {
            // A null result was either skipped because spec or filepath was null, or already
            // reported as ERROR inside downloadFile.
            if (downloadedFile != null) {
                Intent in = new Intent();
                in.setAction("com.bririria.dev001.aipcaApp.FileDownloader.broadcast.DOWNLOADED");
                in.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    in.putExtras(intent.getExtras());
                }
                in.putExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI", fromUri);
                in.putExtra("com.bririria.dev001.aipcaApp.extra.TO_PATH", downloadedFile.getAbsolutePath());
                broadcastManager.sendBroadcast(in);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.bririria.dev001.aipcaApp.FileDownloader.action.CANCEL")) {
                    String requestFromUri = intent.getStringExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI");
                    boolean isSameDownload = true;
                    long requestTimestamp = intent.getLongExtra("com.bririria.dev001.aipcaApp.extra.TIMESTAMP", 0);
                    // A timestamp of 0 on either side skips the check. Otherwise a cancel older
                    // than the running download is ignored: with a current timestamp of 200, a
                    // cancel stamped 150 is ignored and one stamped 250 applies.
                    if (requestTimestamp != 0 && timestamp != 0) {
                        if (requestTimestamp < timestamp) {
                            isSameDownload = false;
                        }
                    }

                    // No URI cancels whatever is running; otherwise only the matching, current download
                    if (requestFromUri == null || (requestFromUri.length() > 0 && requestFromUri.equals(fromUri) && isSameDownload)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }

        // The CANCEL intent still goes to the work queue, which is why onHandleIntent checks for
        // it again.
        return super.onStartCommand(intent, flags, startId);
    }

    final class ProgressListener implements HttpUtils.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;
        boolean cancelled;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final boolean onProgress(long bytesCompleted) {
            if (!cancelled) {
                sendProgressUpdate(fromUri, bytesCompleted, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public final int getChunkSize() {
            // The value scales with totalBytes. 100 MB gives 5 MB, while 10 MB gives 0.5 MB and is
            // raised to 2 MB. An unset total of 0 also yields 2 MB.
            double chunkSize = totalBytes;
            chunkSize = chunkSize * 0.05;
            return Math.max((int) chunkSize, 2 * 1024 * 1024); // chunksize = the maximum of 5% of the total size or 2MB
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void sendProgressUpdate(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.bririria.dev001.aipcaApp.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI", fromUri);
        intent.putExtra("com.bririria.dev001.aipcaApp.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.bririria.dev001.aipcaApp.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
