package com.garnotec.ruqyahsyariyyahfullmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Task that deletes one file off the main thread and reports on the main thread whether it is
 * gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    /**
     * Told once whether the file no longer exists
     */
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // The delete result is ignored. Success means the file is gone afterwards, so a path that
        // never existed also reports true.
        file.delete();
        return !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
