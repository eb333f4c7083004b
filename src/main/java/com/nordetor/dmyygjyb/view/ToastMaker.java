/*
 * Both methods show a toast on MyApplication.applicationContext, so they need no open screen, but
 * that context must be set before the first call.
 */
package com.nordetor.dmyygjyb.view;

import android.widget.Toast;

import com.nordetor.dmyygjyb.application.MyApplication;

/**
 * 在应用上下文上显示提示。
 */
public class ToastMaker {

    public static void showShortToast(String msg) {
        Toast.makeText(MyApplication.applicationContext, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(String msg) {
        Toast.makeText(MyApplication.applicationContext, msg, Toast.LENGTH_LONG).show();
    }
}
