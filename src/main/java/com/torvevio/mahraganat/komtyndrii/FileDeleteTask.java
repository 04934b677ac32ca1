/*
 * Deletes a set of paths on the AsyncTask background thread and then passes one combined result to
 * a DeleteCallback on the main thread.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports on the main thread whether every
 * delete succeeded.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteFinished(boolean bSuccess);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the loop never runs and the result is true.
        boolean success = true;
        for (String path : paths) {
            // &= keeps deleting after a failure, so every path is tried; a path that does not
            // exist also makes the result false.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback is called without a null check, so the constructor needs a non-null one.
        callback.onDeleteFinished(success);
    }
}
