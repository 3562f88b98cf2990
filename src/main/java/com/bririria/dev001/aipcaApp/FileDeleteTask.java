package com.bririria.dev001.aipcaApp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then reports on it whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface CompletionListener {
        void onComplete(boolean success);
    }

    private final CompletionListener listener;

    public FileDeleteTask(CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onComplete(success);
        }
    }
}
