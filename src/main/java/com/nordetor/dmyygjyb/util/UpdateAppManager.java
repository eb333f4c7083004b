/*
 * Downloads an update package through the system DownloadManager into the app's external downloads
 * folder, then opens the package installer on it. startDownload enqueues the request, registers a
 * DownloadCompleteReceiver and starts a ProgressPoller. Both helpers use the static accessors to
 * read and change this object's state, and they report to the Callback on the main thread. On
 * success the receiver calls installApk, which copies the file into the cache folder and shares it
 * through a FileProvider URI. cleanup unregisters the receiver, deletes the cached copy and
 * removes the download record.
 */
package com.nordetor.dmyygjyb.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UpdateAppManager {
    public final Context context;
    public final String url;
    public final String fileName;
    /**
     * Set only by enqueue in startDownload. The receiver, the poller and cleanup all use it to
     * find this download.
     */
    public long downloadId;
    public Callback callback;
    public DownloadManager downloadManager;
    /**
     * Blocks a second startDownload while one is running; only the receiver clears it, on success
     * or failure.
     */
    public boolean downloading = false;
    /**
     * Created with the object and set to null once it is unregistered. cleanup skips unregistering
     * when it is null.
     */
    public BroadcastReceiver completeReceiver = new DownloadCompleteReceiver(this);

    public interface Callback {
        void onSuccess();
        void onFailure(Throwable t);
        void onProgress(int percent); // 进度回调
    }

    public UpdateAppManager(Context context, String url, String fileName) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
    }

    // 供下载完成接收器和进度轮询访问的方法
    public static Callback getCallback(UpdateAppManager manager) {
        return manager.callback;
    }

    public static long getDownloadId(UpdateAppManager manager) {
        return manager.downloadId;
    }

    public static void setDownloading(UpdateAppManager manager, boolean downloading) {
        manager.downloading = downloading;
    }

    public static BroadcastReceiver getCompleteReceiver(UpdateAppManager manager) {
        return manager.completeReceiver;
    }

    public static void setCompleteReceiver(UpdateAppManager manager, BroadcastReceiver receiver) {
        manager.completeReceiver = receiver;
    }

    public static void runOnMainThread(Runnable runnable) {
        postToMainThread(runnable);
    }

    public static DownloadManager getDownloadManager(UpdateAppManager manager) {
        return manager.downloadManager;
    }

    public static void triggerInstall(UpdateAppManager manager, Uri apkUri) {
        manager.installApk(apkUri);
    }

    /**
     * Rejects a null or empty URL through the callback, and ignores calls while a download is
     * running. Otherwise it first deletes any earlier file with the same name in the destination
     * folder, so no stale copy is left under fileName.
     */
    public void startDownload(boolean hideNotification) {
        if (url == null || url.isEmpty()) {
            if (callback != null) {
                postToMainThread(() -> callback.onFailure(new Exception("无效的下载地址")));
            }
            return;
        }
        if (downloading) {
            return;
        }
        downloading = true;

        deleteOldFile();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedOverRoaming(true);

        // 适配不同版本
        if (hideNotification) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        } else {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        // setVisibleInDownloadsUi is applied only below Android 10, where the platform still uses
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            request.setVisibleInDownloadsUi(false);
        }

        request.setTitle("应用更新");
        request.setDescription("正在下载新版本...");
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);

        if (downloadManager == null) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        if (downloadManager != null) {
            downloadId = downloadManager.enqueue(request);
        }

        // From Android 13, registerReceiver takes an explicit export flag; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }


        // 启动进度轮询
        Handler handler = new Handler();
        // The poller starts 100 ms after enqueue and then reschedules itself. This Handler binds
        // to the calling thread's Looper, so startDownload must run on a thread that has one.
        handler.postDelayed(new ProgressPoller(this, handler), 100);
    }


    /**
     * Unregistering errors are logged and not rethrown. The delete targets the cache copy made by
     * copyUriToCache, and removing the download also drops its record.
     */
    public void cleanup() {
        if (completeReceiver != null) {
            try {
                context.unregisterReceiver(completeReceiver);
                completeReceiver = null;
            } catch (Exception e) {
                Log.e("UpdateAppManager", "unregisterReceiver error", e);
            }
        }
        // 使用内部存储
        File file = new File(context.getCacheDir(), fileName);
        if (file.exists() && !file.delete()) {
            Log.e("UpdateAppManager", "缓存APK删除失败: " + file.getAbsolutePath());
        }
        if (downloadId != -1 && downloadManager != null) {
            downloadManager.remove(downloadId);
        }
    }

    /**
     * The single ID filter gives a cursor with zero or one row; callers must close it.
     */
    public Cursor queryDownload() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        return downloadManager.query(query);
    }

    public final void deleteOldFile() {
    File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
    if (file.exists() && !file.delete()) {
        Log.e("UpdateAppManager", "旧文件删除失败: " + file.getAbsolutePath());
    }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Makes a new Handler on the main Looper on each call, so callbacks can be posted from any
     * thread.
     */
    public static void postToMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * getUriForFile needs a FileProvider declared for this authority with a path that covers the
     * cache folder. If it is missing, or the launch fails, the error is logged and reported to the
     * callback on the main thread.
     */
    public final void installApk(Uri apkUri) {
        String authority = context.getPackageName() + ".fileprovider";

        try {
            // 复制文件到缓存目录
            File cacheFile = copyUriToCache(context, apkUri);
            Uri contentUri = FileProvider.getUriForFile(context, authority, cacheFile);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI without reading this app's
            // files directly.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(intent);

        } catch (Exception e) {
            Log.e("installApk", "安装失败", e);
            if (callback != null) {
                postToMainThread(() -> callback.onFailure(e));
            }
        }
    }

    /**
     * Streams the source into cacheDir/fileName in 1024-byte chunks and overwrites any earlier
     * copy. Both streams close even if a read or write throws. A null stream from the resolver
     * becomes an IOException.
     */
    public final File copyUriToCache(Context context, Uri sourceUri) throws IOException {
        try (InputStream is = context.getContentResolver().openInputStream(sourceUri)) {
            if (is == null) throw new IOException("无法打开文件流");

            File cacheFile = new File(context.getCacheDir(), fileName);
            try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
            }
            return cacheFile;
        }
    }
}
