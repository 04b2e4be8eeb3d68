/*
 * Deletes the file at the first given path on a background thread, ignoring any other paths. It
 * then passes File.delete's result to the callback on the UI thread.
 */
package obretix.carinsurance.rifqyanfirstdiory.com;

import android.os.AsyncTask;

import java.io.File;

class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteResult(deleted);
    }
}
