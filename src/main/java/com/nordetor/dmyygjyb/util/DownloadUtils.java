/*
 * isActivityAlive guards showDownloadDialog, so the details dialog is never built for a screen
 * that is finishing or already destroyed.
 */
package com.nordetor.dmyygjyb.util;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.Locale;

/**
 * Helpers for the app market rows: whether a screen can still take results, and the app's
 * details dialog.
 */
public class DownloadUtils {
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Shows the app's id, version, platform, size in KB, downloads and rating. */
    public static void showDownloadDialog(Activity activity, String appId, int versionCode, int platform,
                                          int fileSize, int downloads, int rating) {
        if (!isActivityAlive(activity)) return;
        // The size is divided by 1024 in integer steps, so 5242880 bytes shows as 5120KB and
        // anything under 1024 bytes shows as 0KB; Locale.getDefault() picks the digit style.
        String details = String.format(Locale.getDefault(),
                "应用：%s\n版本：%d\n平台：%d\n大小：%dKB\n下载次数：%d\n评分：%d",
                appId, versionCode, platform, fileSize / 1024, downloads, rating);
        // The positive button has no listener, so pressing it only closes the dialog.
        new AlertDialog.Builder(activity).setTitle("应用详情").setMessage(details)
                .setPositiveButton("确定", null).show();
    }
}
