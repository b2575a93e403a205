/*
 * Keeps a background thread in a polling loop on one DownloadManager entry. The subclass supplies
 * the download id, the poll interval and a stop condition. The loop ends on success, failure,
 * cancellation, shouldContinue returning false, or an interrupt. onComplete runs on the UI thread
 * only when the last status read is successful.
 */
package org.renvaren.app.android.common.tasks.download;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

// Polls the DownloadManager until the download ends; params: url, destination folder
public abstract class DownloadProgressTask extends AsyncTask<String, Void, Boolean> {
    private DownloadManager manager;
    private String url;

    public DownloadProgressTask(DownloadManager manager) {
        this.manager = manager;
    }

    protected abstract long getDownloadId();

    protected abstract long getPollInterval();

    protected abstract boolean shouldContinue();

    // Called on the UI thread when the download has completed
    protected abstract void onComplete();

    protected String getUrl() {
        return url;
    }

    private int queryStatus() {
        // Failed is the default when there is no cursor or no row, for example a removed id, which
        // ends the loop at once.
        int status = DownloadManager.STATUS_FAILED;
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(getDownloadId()));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
            cursor.close();
        }
        return status;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        url = params[0];
        int status = queryStatus();
        // Pending, running and paused statuses all keep the loop polling.
        while (!isCancelled() && shouldContinue()
                && status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
            try {
                Thread.sleep(getPollInterval());
            } catch (InterruptedException e) {
                // An interrupt ends the loop with the last status read, for example running, so
                // the task returns false without logging.
                break;
            }
            status = queryStatus();
        }
        if (status == DownloadManager.STATUS_FAILED) {
            Log.e("AB-Audio", "Download failed: " + params[0]);
        }
        // A stop through cancellation or shouldContinue gives false unless the download had
        // already succeeded. AsyncTask skips onPostExecute after a cancel.
        return status == DownloadManager.STATUS_SUCCESSFUL;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        if (successful) {
            onComplete();
        }
    }
}
