/*
 * Process-wide static fields that pass page, group, exercise, unit and WeChat values between
 * screens. Any class can read or overwrite them at any time. Most string fields start as empty
 * strings, while book_id, unit_id, unit_name and wx_pay_com start as null. fromHtml turns an HTML
 * string into styled text.
 */
package com.nordetor.dmyygjyb;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class DataSave {
    public static String page_main_info = "";
    public static int page_index = 0;
    public static String off_content="";
    public static String group_state = "";/////判断组队状态
    public static String members_info = "";////队员信息
    public static String member_info = "";////读取习题得到队员信息
    public static String group_info = "";////创建小组获取组队信息
    public static  String exercise_info = ""; ///获得题
    public static String word_info="";
    public static String book_id;
    public static String unit_id;
    public static String unit_name;//// 题目名字
    public static String wcome = "";
    public static  String wx_pay_com;
    public static int first_pages=0;
    public static String wx_app_id="";
    public static  String wx_app_secret="";

    public static Spanned fromHtml(String info){
        Spanned spanned;
        // From API 24 the two-argument overload with FROM_HTML_MODE_LEGACY is used. Older devices
        // fall back to the one-argument form, which gives the same legacy parsing.
        if (Build.VERSION.SDK_INT >= 24){
            spanned = Html.fromHtml(info,Html.FROM_HTML_MODE_LEGACY);
        }else{
            spanned = Html.fromHtml(info);
        }

        return spanned;
    }
}
