package com.bririria.dev001.aipcaApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

public class HttpUtils {

    /**
     * Told the total size first, then the bytes done every getChunkSize() bytes and at the end.
     * onProgress returns true to stop the transfer.
     */
    public interface ProgressCallback {
        boolean onProgress(long bytesCompleted);

        int getChunkSize();

        void setTotalBytes(long totalBytes);
    }

    /**
     * Returns null when the URL is not an HTTP or HTTPS one.
     */
    public static HttpURLConnection openConnection(String spec, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(spec).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection httpConnection = (HttpURLConnection) connection;
        httpConnection.setConnectTimeout(connectTimeout);
        httpConnection.setReadTimeout(readTimeout);
        httpConnection.setInstanceFollowRedirects(true);
        if (accept != null) {
            httpConnection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            httpConnection.setRequestProperty("User-Agent", userAgent);
        }
        return httpConnection;
    }

    /**
     * "text/html; charset=utf-8" counts as "text/html".
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int pos = contentType.indexOf(';');
        if (pos >= 0) {
            contentType = contentType.substring(0, pos);
        }
        return types.contains(contentType.trim().toLowerCase());
    }

    /**
     * The body goes to a ".part" file beside the target, which takes the target's name only once
     * the whole body is there, so a stopped or failed transfer leaves no file at the target path.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        File partFile = new File(file.getPath() + ".part");
        try {
            int status = connection.getResponseCode();
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            callback.setTotalBytes(connection.getContentLength());

            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long bytesCompleted = 0;
                long nextReport = callback.getChunkSize();
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesCompleted += count;
                    if (bytesCompleted >= nextReport) {
                        stopped = callback.onProgress(bytesCompleted);
                        nextReport = bytesCompleted + callback.getChunkSize();
                    }
                }
                stopped = stopped || callback.onProgress(bytesCompleted);
            } finally {
                out.close();
                in.close();
            }

            if (!stopped && !partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file.getPath());
            }
        } finally {
            partFile.delete();
            connection.disconnect();
        }
    }
}
