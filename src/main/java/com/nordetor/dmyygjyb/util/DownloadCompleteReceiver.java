/*
 * Reacts to the system download-complete broadcast for the download an UpdateAppManager started,
 * reading the manager's state only through its static accessors. On success it clears the
 * downloading flag, reports 100 percent and then success on the main thread, and passes the
 * downloaded file's URI to the manager's install step. On failure it clears the flag and reports
 * an error. In both final states it unregisters itself and nulls the manager's receiver field. The
 * manager must therefore have set downloadManager and downloadId and registered this receiver
 * before any broadcast arrives.
 */
package com.nordetor.dmyygjyb.util;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

class DownloadCompleteReceiver extends BroadcastReceiver {
    private final UpdateAppManager manager;

    DownloadCompleteReceiver(UpdateAppManager manager) {
        this.manager = manager;
    }

    @SuppressLint("Range")
    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManager.Query query = new DownloadManager.Query();
        // Filters by the manager's single download ID, so the cursor holds at most that one row;
        // the broadcast's own extras are not read.
        query.setFilterById(UpdateAppManager.getDownloadId(manager));
        try (@SuppressLint("Recycle") Cursor cursor = UpdateAppManager.getDownloadManager(manager).query(query)) {
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                // Other statuses, such as pending, running or paused, match no case, so nothing
                // happens and the receiver stays registered.
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        UpdateAppManager.setDownloading(manager, false);
                        if (UpdateAppManager.getCallback(manager) != null) {
                            UpdateAppManager.runOnMainThread(() -> UpdateAppManager.getCallback(manager).onProgress(100));
                            UpdateAppManager.runOnMainThread(() -> UpdateAppManager.getCallback(manager).onSuccess());
                        }
                        // 获取下载文件的URI
                        Uri apkUri = UpdateAppManager.getDownloadManager(manager).getUriForDownloadedFile(UpdateAppManager.getDownloadId(manager));
                        UpdateAppManager.triggerInstall(manager, apkUri);
                        cursor.close();
                        context.unregisterReceiver(UpdateAppManager.getCompleteReceiver(manager));
                        UpdateAppManager.setCompleteReceiver(manager,null);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        UpdateAppManager.setDownloading(manager, false);
                        if (UpdateAppManager.getCallback(manager) != null) {
                            UpdateAppManager.runOnMainThread(() -> UpdateAppManager.getCallback(manager).onFailure(new Exception("下载失败")));
                        }
                        cursor.close();
                        context.unregisterReceiver(UpdateAppManager.getCompleteReceiver(manager));
                        UpdateAppManager.setCompleteReceiver(manager,null);
                        break;
                }
            }
        }
    }
}
