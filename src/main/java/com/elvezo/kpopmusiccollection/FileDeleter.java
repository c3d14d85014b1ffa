/*
 * Deletes the given paths on a background thread, then reports on the main thread whether every
 * deletion succeeded.
 */
package com.elvezo.kpopmusiccollection;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and tells its callback whether every one went. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // The &= folds each result into one flag and keeps deleting after a failure; a file that
        // does not exist counts as a failure, and an empty path list yields true.
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onDeleted(success);
    }
}
