/*
 * Polls a download's progress as a Runnable that reposts itself on the given Handler every 200 ms
 * until the download ends. Each run queries the manager's download row and computes a whole
 * percent from bytes downloaded over total size. It posts that percent to the callback on the main
 * thread. Polling stops once the row is gone, the percent reaches 100, or the status is successful
 * or failed. The manager's downloadManager and downloadId must be set before the first run.
 */
package com.nordetor.dmyygjyb.util;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Handler;

public class ProgressPoller implements Runnable {
    private final UpdateAppManager manager;
    private final Handler handler;

    public ProgressPoller(UpdateAppManager manager, Handler handler) {
        this.manager = manager;
        this.handler = handler;
    }

    @Override
    public void run() {
        try (Cursor cursor = manager.queryDownload()) {
            // A download that is gone (removed or cancelled) has no row and ends the polling.
            boolean isComplete = cursor.getCount() == 0;
            if (cursor.moveToFirst()) {
                do {
                    @SuppressLint("Range") int progress = 0;
                    int totalSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

                    // A total that is not yet positive leaves progress at 0 and avoids dividing by
                    // zero. The product is computed in long, so large files do not overflow: for
                    // 3,000,000 of 8,000,000 bytes, 300,000,000 / 8,000,000 truncates to 37.
                    if (cursor.getLong(totalSizeIndex) > 0) {
                        progress = (int) (cursor.getLong(downloadedIndex) * 100
                                / cursor.getLong(totalSizeIndex));
                    }
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    if (UpdateAppManager.getCallback(manager) != null) {
                        int finalProgress = progress;
                        UpdateAppManager.runOnMainThread(() -> UpdateAppManager.getCallback(manager).onProgress(finalProgress));
                    }
                    if (progress == 100) {
                        isComplete = true;
                    }

                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        isComplete = true;
                    }
                    // The ID filter leaves one row, so the isLast check ends the loop after a
                    // single pass, before moveToNext is called.
                    if (cursor.isLast()) {
                        break;
                    }
                } while (cursor.moveToNext());
            }
            // Reposting the same instance keeps one poller alive per download; nothing else
            // cancels it.
            if (!isComplete) {
                handler.postDelayed(this, 200);
            }
        }
    }
}
