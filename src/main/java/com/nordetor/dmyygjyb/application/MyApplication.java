/*
 * Application subclass that publishes itself and its context through static fields in onCreate,
 * holds the shared user and the device ID, and keeps a list of open screens so that all of them
 * can be finished together. It also creates the media cache proxy on first use. Everything static
 * here works only after onCreate has run.
 */
package com.nordetor.dmyygjyb.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

/**
 * 应用入口：保存全局用户对象、设备ID，登记各界面以便统一关闭，并提供媒体缓存代理。
 */
public class MyApplication extends Application {

    /**
     * Null until onCreate runs, so getInstance returns null before that.
     */
    private static MyApplication instance;
    /**
     * 全局上下文，onCreate 中赋值
     */
    public static Context applicationContext;
    /**
     * 全局用户对象（NewUserInfo 单例）
     */
    public static NewUserInfo m_User = NewUserInfo.getInstance();
    /**
     * 设备ID，WelcomeActivity 在为空时用 Transformfunc.getDeviceID 填入
     */
    public String m_DeviceID = "";

    private static HttpProxyCacheServer proxy;
    /**
     * BaseActivity.onCreate 登记的界面
     */
    private final List<Activity> activityList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        applicationContext = getApplicationContext();
        // Initializes xUtils, which the HTTP code reaches through x.http().
        x.Ext.init(this);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * 媒体缓存代理，第一次调用时创建，之后一直使用同一个。
     */
    public static HttpProxyCacheServer getProxy() {
        if (proxy == null) {
            // Needs applicationContext, so the first call must come after onCreate.
            proxy = new HttpProxyCacheServer(applicationContext);
        }
        return proxy;
    }

    //登记界面
    public void addActivity(Activity activity) {
        // Duplicates are ignored; the list keeps a strong reference to each screen until
        // finishAllActivity clears it.
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    //关闭所有已登记的界面
    public void finishAllActivity() {
        for (Activity activity : activityList) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared after the loop rather than inside it, because removing elements during the
        // for-each would throw ConcurrentModificationException.
        activityList.clear();
    }

    /**
     * 退出应用：关闭所有界面（不结束进程）。
     */
    public void AppExit() {
        finishAllActivity();
    }
}
