/*
 * Every getter and setter goes through sp, which opens the private "dmyygjyb_data" file; only the
 * user id is kept elsewhere, as an int in "kaouyu". All writes use apply, so a later read in this
 * process sees the new value at once while the disk write finishes in the background. clearAll
 * empties both files, and afterwards every string getter returns "" and every int getter returns 0
 * again.
 */
package com.nordetor.dmyygjyb.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的设置与数据。未保存时字符串返回 ""，数字返回 0。
 * 用户ID 与 NewUserInfo、AsyncHttpPost、WelcomeActivity 一样保存在 "kaouyu" 的 "UserID"（int）。
 */
public class SharedUtils {

    private static final String FILE_NAME = "dmyygjyb_data";
    private static final String USER_ID_FILE = "kaouyu";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        return sp(context).getString(key, "");
    }

    /**
     * apply changes the in-memory value now and writes the file later, so a value can be lost only
     * if the process dies before that write.
     */
    private static void putString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    private static int getInt(Context context, String key) {
        return sp(context).getInt(key, 0);
    }

    private static void putInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    //用户信息 JSON
    public static String getUser(Context context) {
        return getString(context, "user");
    }

    /**
     * The JSON text is stored as given and nothing is parsed here; getUser returns "" until it has
     * been put.
     */
    public static void putUser(Context context, String user) {
        putString(context, "user", user);
    }

    /**
     * 用户ID 写入 "kaouyu" 的 "UserID"（int），启动时 WelcomeActivity 从这里读取。
     */
    public static void putUserId(Context context, String userId) {
        SharedPreferences preferences = context.getSharedPreferences(USER_ID_FILE, Context.MODE_PRIVATE);
        // Integer.parseInt throws NumberFormatException for an empty or non-numeric id, so nothing
        // is stored in that case; "10001" is stored as the int 10001.
        preferences.edit().putInt("UserID", Integer.parseInt(userId)).apply();
    }

    //课本信息 JSON
    public static String getBook(Context context) {
        return getString(context, "book");
    }

    public static void putBook(Context context, String book) {
        putString(context, "book", book);
    }

    public static void putBookId(Context context, String bookId) {
        putString(context, "book_id", bookId);
    }

    //课本激活状态 "1" 已激活
    public static String getBookStatus(Context context) {
        return getString(context, "book_status");
    }

    public static void putBookStatus(Context context, String status) {
        putString(context, "book_status", status);
    }

    //服务器返回的广告 JSON
    public static String getAppAds(Context context) {
        return getString(context, "app_ads");
    }

    public static void putAppAds(Context context, String ads) {
        putString(context, "app_ads", ads);
    }

    //首页当前广告序号
    public static int getHomeAd(Context context) {
        // 0 is both the first ad index and the value returned when nothing was saved, so callers
        // cannot tell the two apart.
        return getInt(context, "home_ad");
    }

    public static void putHomeAd(Context context, int num) {
        putInt(context, "home_ad", num);
    }

    //欢迎页当前广告序号
    public static int getWelcomeAd(Context context) {
        return getInt(context, "welcome_ad");
    }

    public static void putWelcomeAd(Context context, int num) {
        putInt(context, "welcome_ad", num);
    }

    //1 永久免费
    public static int getIfFree(Context context) {
        return getInt(context, "if_free");
    }

    public static void putIfFree(Context context, int free) {
        putInt(context, "if_free", free);
    }

    //"1" 关闭提示音
    public static String getShengyin(Context context) {
        return getString(context, "shengyin");
    }

    public static void putShengyin(Context context, String shengyin) {
        putString(context, "shengyin", shengyin);
    }

    public static String getShowQues(Context context) {
        return getString(context, "show_ques");
    }

    public static void putShowQues(Context context, String showQues) {
        putString(context, "show_ques", showQues);
    }

    //1 已同意用户协议
    public static int getXieyi(Context context) {
        return getInt(context, "xieyi");
    }

    public static void putXieyi(Context context, int xieyi) {
        putInt(context, "xieyi", xieyi);
    }

    public static String getWXOpenId(Context context) {
        return getString(context, "wx_openid");
    }

    public static void putWXOpenId(Context context, String openId) {
        putString(context, "wx_openid", openId);
    }

    public static String getAliUserId(Context context) {
        return getString(context, "ali_userid");
    }

    public static void putAliUserId(Context context, String userId) {
        putString(context, "ali_userid", userId);
    }

    /**
     * 注销：清除以上所有数据，以及 "kaouyu" 中的用户ID 和当前课本。
     */
    public static void clearAll(Context context) {
        // clear() drops every key in each file, not only the keys this class writes.
        sp(context).edit().clear().apply();
        context.getSharedPreferences(USER_ID_FILE, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
