/*
 * Holds the current user's state in one process-wide object: server id, resource and data
 * versions, payment bitmaps and trade numbers, the chosen book with its feature flags, and the APK
 * request status. The constructor is private, so getInstance creates the object on its first call
 * and returns that same object afterwards. changebookid and setID change one field and also write
 * it to the "kaouyu" preferences file. All other fields live only in memory.
 */
package com.nordetor.dmyygjyb.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

/**
 * 单例
 */
public class NewUserInfo {

    /**
     * 用户服务端ID
     */
    public int m_ID = 0;
    /**
     * 旧用户ID
     */
    public int m_OldID;
    /**
     * 资源版本号
     */
    public int m_verResource = 100;
    /**
     * 数据版本号
     */
    public int m_verData = 0;

    public Bitmap m_AliPayQcode;
    public Bitmap m_WXPayQcode;
    public String m_WXstate;
    public String m_CurTradeNo;
    public String m_wxTradeNo;
    public String m_aliTradeNo;
    public long m_QcodeCreateTime;


    /**
     * 当前书本
     */
    public int m_CurBookid = 0;
    public String m_BookName = "您尚未选择课本";
    public String m_GradeSem = "";//年级

    /**
     * 用户登陆的次数
     */
    public int Logintimes = 0;

    /**
     * 当前书本的相应功能开关
     */
    public int m_Hasgame = 0;
    public int m_Hasdialog = 0;
    public int m_Haslistenning = 0;
    public int m_Hasnotes = 0;
    public int m_Hasdrycargo = 0;
    public int m_Haskewen = 0;
    public int m_Haspattern = 0;
    public int m_Hassongs = 0;
    public int m_Hasvideo = 0;
    public int m_Hasspoken = 0;
    /**
     * Unlike the other feature flags, these three start enabled.
     */
    public int m_Hasword = 1;
    public int m_Hasexercise = 1;
    public int m_Hasdictation = 1;

    public int m_Hasdiandu = 0;

    /**
     * 是否有简易文字板块
     */
    public int m_Hastext = 0;

    /**
     * 申请APK状态
     */
    public boolean m_checkstatus = false;
    public int m_apkType;//apk类型
    public String m_apkFilename;//APK 文件名
    public String m_apkDetail;//描述内容

    private static NewUserInfo f_User = null;

    private NewUserInfo() {

    }

    public static NewUserInfo getInstance() {
        if (f_User == null) {
            f_User = new NewUserInfo();
        }
        return f_User;
    }

    //更改用户当前课本，并保存到本地
    public void changebookid(int newid) {
        //1. 判断新的书本id和原来书本id是否相同
        if (m_CurBookid == newid)
            return;
        // The field is updated before the write, so memory and preferences agree. The early return
        // above skips the write when the id is unchanged.
        m_CurBookid = newid;
        Context context = MyApplication.getInstance();
        SharedPreferences preferences = context.getSharedPreferences("kaouyu", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("CurBook", m_CurBookid);
        // apply writes in the background and reports no failure.
        edit.apply();
    }


    /**
     * 设置用户id并保存到本地
     *
     * @param context 上下文
     * @param id      用户id
     */
    public void setID(Context context, int id) {
        // An id of 0 is ignored, so the previous id and its stored value stay.
        if (id == 0)
            return;
        m_ID = id;
        // Goes through the application context to the same "kaouyu" file and key set that
        // changebookid writes.
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("kaouyu", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("UserID", m_ID);
        edit.apply();
    }

    private int freecount = 0;//免费次数

    /**
     * Counts every call. Calls one to three see counts 1 to 3 and return true, and every later
     * call returns false. The count starts at 0 and is never saved.
     */
    public boolean iffree() {
        freecount++;
        return freecount < 4;
    }

    @Override
    protected void finalize() {

    }
}
