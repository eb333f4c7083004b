/*
 * Loads the current book's details from the server, stores them, shows its cover, name and grade,
 * and then moves on to the home screen. initData makes sure the shared user has a positive book id
 * and sends the request. The reply arrives in bookHandler, which turns the positional array into a
 * Book and saves its id, JSON form and active status through SharedUtils. The handler then shows
 * the book views and calls popUpdateDlg. popUpdateDlg either offers an app update or, after two
 * seconds, opens MainActivity and closes this screen.
 */
package com.nordetor.dmyygjyb;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gyf.barlibrary.ImmersionBar;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.application.NewUserInfo;
import com.nordetor.dmyygjyb.book.Book;
import com.nordetor.dmyygjyb.http.AsyncHttpPost;
import com.nordetor.dmyygjyb.util.SharedUtils;
import com.nordetor.dmyygjyb.view.BaseDialog;
import com.nordetor.dmyygjyb.view.ToastMaker;

import java.util.Locale;

import org.json.JSONArray;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {
    @ViewInject(R.id.book_ll)
    private LinearLayout book_ll;
    @ViewInject(R.id.book_img)
    private ImageView book_img;
    @ViewInject(R.id.book_tv)
    private TextView book_tv;
    @ViewInject(R.id.book_tv2)
    private TextView book_tv2;

    /**
     * Holds the object that MyApplication.m_User referred to when the activity was built, so the
     * default book id written in initData lands on that shared user object and not on a copy.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    private ImageOptions imageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cover images are sized to 120 dp square and aligned to the top-left. They fall back to
        // the launcher icon when loading fails, and bookHandler reuses these options when the
        // reply arrives.
        imageOptions = new ImageOptions.Builder()
                .setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))
                .setImageScaleType(ImageView.ScaleType.FIT_START)
                .setFailureDrawableId(R.mipmap.ic_launcher)
                .build();
    }

    @Override
    protected void initImmersionBar() {
        // Lets the status bar library pad the toolbar and adjust the layout for the soft keyboard.
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    @Override
    protected void initData() {
        super.initData();
        // An id of zero or below counts as unset and becomes 510 on the shared user before the
        // request. The Book built later takes its id from this same field.
        if(myuser.m_CurBookid <= 0) {
            myuser.m_CurBookid = 510;
        }
        // The reply goes to bookHandler. Navigation away from this screen starts only from that
        // handler, so a failed reply leaves the activity open with just a toast.
        AsyncHttpPost.getInstance(bookHandler).new_books(myuser.m_CurBookid);
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    /**
     * Runs on the main looper, so it may touch views directly. Only a message with what 102 and a
     * non-null JSONArray counts as success; anything else shows a failure toast.
     */
    Handler bookHandler = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                if (msg.what == 102) {
                    JSONArray obj = (JSONArray)msg.obj;
                    if(obj != null){
                        // The reply is read by position: slots 0 to 19 are feature flags, 20 is
                        // the book type, 22 to 29 are text and price fields and 33 is the active
                        // flag. Slots 21 and 30 to 32 are not read, and missing slots read as 0 or
                        // an empty string.
                        int has_word = obj.optInt(0, 0);
                        int has_diandu = obj.optInt(1, 0);
                        int has_kouyu = obj.optInt(2, 0);
                        int has_textbook = obj.optInt(3, 0);
                        int has_tingli = obj.optInt(4, 0);
                        int has_biji = obj.optInt(5, 0);
                        int has_ganhuo = obj.optInt(6, 0);
                        int has_kwjj = obj.optInt(7, 0);
                        int has_jx = obj.optInt(8, 0);
                        int has_erge = obj.optInt(9, 0);
                        int has_shipin = obj.optInt(10, 0);
                        int has_exer = obj.optInt(11, 0);
                        int has_diandu2 = obj.optInt(12, 0);
                        int has_yinbiao = obj.optInt(13, 0);
                        int has_pindu = obj.optInt(14, 0);
                        int has_word2 = obj.optInt(15, 0);
                        int has_huiben = obj.optInt(16, 0);
                        int has_zimu = obj.optInt(17, 0);
                        int has_tongyao = obj.optInt(18, 0);
                        int has_yufa = obj.optInt(19, 0);
                        int booktype = obj.optInt(20, 0);
                        String name = obj.optString(22, "");
                        String grade = obj.optString(23, "");
                        String photo = obj.optString(24, "");
                        String photourl = obj.optString(25, "");
                        int price = obj.optInt(26, 0);
                        int sale_price = obj.optInt(27, 0);
                        String ad_info = obj.optString(28, "");
                        String detail = obj.optString(29, "");
                        int active = obj.optInt(33, 0);

                        Book mybook = new Book();
                        // The id comes from the requested value, not from the reply.
                        mybook.setId(String.valueOf(myuser.m_CurBookid));
                        mybook.setGrade(grade);
                        mybook.setName(name);
                        mybook.setPhoto(photo);
                        // Prices are kept as whole numbers turned into text, e.g. 1990 becomes
                        // "1990".
                        mybook.setPrice("" + price);
                        mybook.setSale_price("" + sale_price);
                        mybook.setAd_info(ad_info);
                        mybook.setDetail(detail);

                        // Each flag collapses any positive count to 1 and keeps zero or negative
                        // values unchanged, then stores it as text: 3 gives "1", 0 gives "0", -2
                        // gives "-2".
                        mybook.has_word = String.valueOf((has_word > 0) ? 1 : has_word);
                        mybook.has_diandu = String.valueOf((has_diandu > 0) ? 1 : has_diandu);
                        mybook.has_kouyu = String.valueOf((has_kouyu > 0) ? 1 : has_kouyu);
                        mybook.has_textbook = String.valueOf((has_textbook > 0) ? 1 : has_textbook);
                        mybook.has_tingli = String.valueOf((has_tingli > 0) ? 1 : has_tingli);
                        mybook.has_biji = String.valueOf((has_biji > 0) ? 1 : has_biji);
                        mybook.has_ganhuo = String.valueOf((has_ganhuo > 0) ? 1 : has_ganhuo);
                        mybook.has_kwjj = String.valueOf((has_kwjj > 0) ? 1 : has_kwjj);
                        mybook.has_jx = String.valueOf((has_jx > 0) ? 1 : has_jx);
                        mybook.has_erge = String.valueOf((has_erge > 0) ? 1 : has_erge);
                        mybook.has_shipin = String.valueOf((has_shipin > 0) ? 1 : has_shipin);
                        mybook.has_exer = String.valueOf((has_exer > 0) ? 1 : has_exer);
                        mybook.has_diandu2 = String.valueOf((has_diandu2 > 0) ? 1 : has_diandu2);
                        mybook.has_yinbiao = String.valueOf((has_yinbiao > 0) ? 1 : has_yinbiao);
                        mybook.has_pindu = String.valueOf((has_pindu > 0) ? 1 : has_pindu);
                        mybook.has_word2 = String.valueOf((has_word2 > 0) ? 1 : has_word2);
                        mybook.has_huiben = String.valueOf((has_huiben > 0) ? 1 : has_huiben);
                        mybook.has_zimu = String.valueOf((has_zimu > 0) ? 1 : has_zimu);
                        mybook.has_tongyao = String.valueOf((has_tongyao > 0) ? 1 : has_tongyao);
                        mybook.has_yufa = String.valueOf((has_yufa > 0) ? 1 : has_yufa);

                        mybook.booktype = booktype;
                        mybook.photourl = photourl;
                        mybook.setActive(active > 0);
                        // Saves the id, the whole Book serialized with fastjson, and a status of
                        // "1" when active is above zero or "0" otherwise. MainActivity reads a
                        // status through SharedUtils.getBookStatus and shows its ads only for "1".
                        SharedUtils.putBookId(LoginActivity.this, mybook.getId());
                        SharedUtils.putBook(LoginActivity.this, JSON.toJSONString(mybook));
                        SharedUtils.putBookStatus(LoginActivity.this, mybook.isActive() ? "1" : "0");

                        book_ll.setVisibility(View.VISIBLE);
                        // The cover URL is the reply's photourl with "&filename=" and the photo
                        // name appended, e.g. "u?id=1" and "c.png" give "u?id=1&filename=c.png".
                        // The app's proxy then rewrites it before xUtils binds it.
                        String link = mybook.photourl + "&filename=" + mybook.getPhoto();
                        link = MyApplication.getProxy().getProxyUrl(link);
                        // 加载网络图片
                        x.image().bind(book_img, link, imageOptions, null);
                        book_tv.setText(mybook.getName());
                        book_tv2.setText(String.format(Locale.getDefault(), "%s", mybook.getGrade()));

                        // Runs only after the book is saved and shown, so the cover stays visible
                        // during the delay that follows.
                        popUpdateDlg();
                    }else ToastMaker.showShortToast("获取book信息失败！");
                }else ToastMaker.showShortToast("获取book信息失败！");
            }
        }
    };

    /**
     * Chooses how the user leaves this screen. When m_apkType is above zero an update dialog
     * appears; otherwise MainActivity opens after 2000 ms and this activity finishes, so back does
     * not return here.
     */
    private void popUpdateDlg(){
        if(myuser.m_apkType > 0){
            BaseDialog.getDialog(this,
                    "新版本更新内容",
                    myuser.m_apkDetail,
                    null,
                    "马上更新",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opening the update page leaves this activity running and does not
                            // move on to MainActivity.
                            Uri uri = Uri.parse("https://app.example/Ufiles/wxlink?appid=YOUR_APP_ID&source=YOUR_APP_ID");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    },
                    "取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // The no-argument Handler binds to the calling thread's looper. This
                            // click runs on the main thread, so the delayed start also runs there.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 2000);
                        }
                    }).show();
        }else{
            // Same hand-off as the cancel button, reached directly when no update is flagged.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 2000);       //2秒钟后跳转
        }
    }
}
