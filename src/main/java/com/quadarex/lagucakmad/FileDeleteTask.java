/*
 * Deletes each given path on a background thread and passes one combined result to the callback on
 * the main thread.
 */
package com.quadarex.lagucakmad;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and answers on it.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;

        for (String path : paths) {
            // The &= still attempts every path after a failure; one failed delete makes the result
            // false, and no paths give true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
