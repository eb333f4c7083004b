/*
 * Runs the launch screen that gates the app behind an agreement, logs the device in, and may show
 * one promoted ad before moving to a login screen. onCreate restores the stored user ID and
 * refreshes the saved user and book records, then either shows the agreement panel or sends the
 * login request. appsHandler reads the reply, may adopt the server's ID, and either builds a
 * one-page ad pager with a ten-second countdown or schedules the jump to login. The shared handler
 * carries the ad rotation and every delayed jump, and onDestroy clears it along with the
 * countdown.
 */
package com.nordetor.dmyygjyb;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.gyf.barlibrary.ImmersionBar;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.application.NewUserInfo;
import com.nordetor.dmyygjyb.book.Book;
import com.nordetor.dmyygjyb.http.AsyncHttpPost;
import com.nordetor.dmyygjyb.user.Ads;
import com.nordetor.dmyygjyb.user.ReloginActivity;
import com.nordetor.dmyygjyb.user.UserInfo;
import com.nordetor.dmyygjyb.user.UserXieyiActivity;
import com.nordetor.dmyygjyb.user.UserYinsiActivity;
import com.nordetor.dmyygjyb.util.SharedUtils;
import com.nordetor.dmyygjyb.util.Transformfunc;
import com.nordetor.dmyygjyb.view.ToastMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The annotations bind the layout and the ViewInject fields, and onCreate touches llselect and iv1
 * right after super.onCreate, so that binding has to be done by then.
 */
@ContentView(R.layout.activity_welcome)
public class WelcomeActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Holds one inflated page per ad, filled by createPageItems and handed to MyPagerAdapter,
     * which indexes it with the same position as adsList, so both lists must keep the same length.
     */
    private final List<View> m_viewList =new ArrayList<>();
    //当前显示的是第几页广告
    private int now_ad_num=0;
    /**
     * Set when the ad image is tapped; only the 1.5 second fallback jump checks it.
     */
    private boolean  if_click_ad=false;
    /**
     * Stays null until appsHandler decides to show an ad; task and the 200 ms runnable read its
     * size, and they are posted only in that same branch.
     */
    private ArrayList<Ads> adsList;
    /**
     * Application-wide user object, so the ID and flags written here are seen by the rest of the
     * app.
     */
    private final NewUserInfo myuser= MyApplication.m_User;
    @ViewInject(R.id.llselect)
    private LinearLayout llselect;
    @ViewInject(R.id.bty_bt)
    private Button bty_bt;
    @ViewInject(R.id.ty_bt)
    private Button ty_bt;
    @ViewInject(R.id.ad_rl)
    private RelativeLayout ad_rl;
    @ViewInject(R.id.xieyi_rl)
    private RelativeLayout xieyi_rl;
    @ViewInject(R.id.xieyi3_tv)
    private TextView xieyi3_tv;
    @ViewInject(R.id.xieyi4_tv)
    private TextView xieyi4_tv;
    @ViewInject(R.id.viewPager)
    private ViewPager viewPager;
    @ViewInject(R.id.close_tv)
    private TextView close_tv;
    @ViewInject(R.id.iv1)
    private ImageView iv1;


    /**
     * 0 means the agreement is not accepted and 1 means accepted; onCreate loads it from
     * SharedUtils and the checkbox toggles it.
     */
    private int xieyi;
    /**
     * Null until an ad is shown, which is why the close button and onDestroy check it before
     * cancelling.
     */
    private AdvTimeCount m_counttimer;
    //处理设备登录结果
    Handler appsHandler = new Handler(Looper.getMainLooper()) {
        // Receives the reply of transform_login on the main looper; what 97 carries a JSONArray,
        // and any other code only produces a toast showing that code.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                if (msg.what == 97) {

                    JSONArray appsJson = (JSONArray) msg.obj;
                    if (appsJson != null) {
                        // Each optX call falls back to 0 or an empty string when a position is
                        // missing, so a short array gives defaults rather than an exception;
                        // position 7 is never read.
                        int id = appsJson.optInt(0, 0);
                        myuser.Logintimes = appsJson.optInt(1, 0);
                        myuser.m_apkType = appsJson.optInt(2, 0);
                        myuser.m_apkFilename = appsJson.optString(3, "");
                        myuser.m_apkDetail = appsJson.optString(4, "");
                        // Any positive value at position 5 counts as checked, e.g. 1 gives true
                        // while 0 or a missing entry gives false.
                        myuser.m_checkstatus = appsJson.optInt(5, 0) > 0;
                        JSONArray ads = appsJson.optJSONArray(6);
                        String appSecret = appsJson.optString(8, "");
                        String appId = appsJson.optString(9, "");
                        // These are stored before the ID checks, so they are kept even when the
                        // mismatch branch returns early.
                        DataSave.wx_app_secret = appSecret;
                        DataSave.wx_app_id = appId;
                        //如果收到的ID不等于App里面的ID
                        if (id > 0&&myuser.m_ID!=id) {
                            if (myuser.m_ID > 0) {
                                ToastMaker.showShortToast("用户信息出错，请退出后重试。");
                                return;
                            }
                            else {
                                myuser.m_ID = id;
                                // Same preferences file and key that onCreate reads, so the
                                // adopted ID is restored on the next launch.
                                SharedPreferences sp =getSharedPreferences("kaouyu", 0);
                                SharedPreferences.Editor ed = sp.edit();
                                ed.putInt("UserID", myuser.m_ID);
                                ed.apply();
                                // Merges the new ID into any stored UserInfo JSON so its other
                                // fields survive; an empty string or a null parse result starts
                                // from a new UserInfo.
                                String useJson =  SharedUtils.getUser( WelcomeActivity.this);
                                UserInfo use =null;
                                if(!TextUtils.isEmpty(useJson)){
                                      use=JSON.parseObject(useJson, UserInfo.class);
                                }
                                if(use==null){
                                    use =new UserInfo();
                                }
                                use.setId(String.valueOf(myuser.m_ID));
                                use.setBook_id(String.valueOf(myuser.m_CurBookid));
                                SharedUtils.putUserId(WelcomeActivity.this, String.valueOf(myuser.m_ID) );
                                SharedUtils.putUser(WelcomeActivity.this, JSON.toJSONString(use) );
                            }
                        }
                            // Reached after reconciliation; if the ID is still 0 (no stored ID and
                            // the server sent 0), only an error toast is shown and nothing moves
                            // on.
                            if (myuser.m_ID > 0) {
                                boolean if_pop = false;
                                // A checked status stores the free flag as 1 and skips ads, so
                                // if_pop stays false and the 1.5 second jump is scheduled.
                                if (myuser.m_checkstatus) {
                                    SharedUtils.putIfFree(WelcomeActivity.this, 1);
                                } else {
                                    SharedUtils.putIfFree(WelcomeActivity.this, 0);
                                    if (ads != null) {
                                        if (ads.length() > 0) {
                                            // Stores the raw ads array; onCreate clears it to an
                                            // empty string on every launch, so only this reply's
                                            // ads remain.
                                            SharedUtils.putAppAds(WelcomeActivity.this, ads.toString());
                                            // Only the first entry is read, as an inner array of
                                            // photo, link, kind, level and image base URL.
                                            JSONArray j = ads.optJSONArray(0);
                                            String AdPhoto = j.optString(0, "");
                                            String AdLink = j.optString(1, "");
                                            int AdKind = j.optInt(2, 0);
                                            int Leve = j.optInt(3, 0);
                                            String adimg = j.optString(4, "");
                                            // With level 0, a link containing "wxlink?" gets a
                                            // source parameter, e.g. ".../wxlink?id=3" becomes
                                            // ".../wxlink?id=3&source=com.nordetor.dmyygjyb".
                                            if (Leve == 0 && AdLink.contains("wxlink?")) {
                                                AdLink += "&source=com.nordetor.dmyygjyb";
                                            }
                                            // The ad shows only when kind is 1, level is 0 and the
                                            // stored book status equals "1"; in every other case
                                            // if_pop stays false and the timed jump is used.
                                            if (AdKind == 1 && Leve == 0) {
                                                if (SharedUtils.getBookStatus(WelcomeActivity.this).equals("1")) {
                                                    //只显示第一个广告
                                                    adsList = new ArrayList<>();
                                                    Ads ad = new Ads();
                                                    ad.photo = AdPhoto;
                                                    ad.photourl = adimg;
                                                    ad.link = AdLink;
                                                    adsList.add(ad);
                                                    // Built before the adapter is set, because
                                                    // instantiateItem passes imageOptions to the image
                                                    // loader.
                                                    imageOptions = new ImageOptions.Builder()
                                                            .setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))
                                                            .setImageScaleType(ImageView.ScaleType.FIT_XY)
                                                            .setLoadingDrawableId(R.mipmap.ic_launcher)
                                                            .setFailureDrawableId(R.mipmap.ic_launcher)
                                                            .build();

                                                    // Appends one view per ad to m_viewList, one here,
                                                    // so the adapter gets a matching page list.
                                                    createPageItems(adsList);
                                                    viewPager.setAdapter(new MyPagerAdapter(m_viewList, adsList));
                                                    //一开始不让显示
                                                    viewPager.setVisibility(View.INVISIBLE);
                                                    // After 200 ms shows the pager and picks a page from
                                                    // the stored counter; with one ad, 1 minus any
                                                    // counter of 0 or more is never above 1, so the
                                                    // counter is reset to 0 and page 0 is shown.
                                                    viewPager.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            viewPager.setVisibility(View.VISIBLE);
                                                            //看这个广告显示了几个了
                                                            now_ad_num = SharedUtils.getWelcomeAd(WelcomeActivity.this);
                                                            //跳到当前的广告
                                                            if (((adsList.size() - now_ad_num) > 1)) {
                                                                SharedUtils.putWelcomeAd(WelcomeActivity.this, now_ad_num + 1);
                                                                viewPager.setCurrentItem(now_ad_num + 1, false);
                                                            } else {
                                                                SharedUtils.putWelcomeAd(WelcomeActivity.this, 0);
                                                                viewPager.setCurrentItem(0, false);
                                                            }
                                                        }
                                                    }, 200);
                                                    // Starts the rotation at once; task then reposts
                                                    // itself every 3 seconds.
                                                    handler.post(task);
                                                    if_pop = true;
                                                    ad_rl.setVisibility(View.VISIBLE);
                                                    // Ten-second countdown that ticks every second;
                                                    // onTick updates close_tv and onFinish hides the
                                                    // panel and moves on.
                                                    m_counttimer = new AdvTimeCount(10 * 1000, 1000);
                                                    m_counttimer.start();
                                                }
                                            }

                                        }
                                    }
                                }
                                // Without an ad the screen leaves after 1.5 seconds, unless the ad
                                // image was tapped by then.
                                if (!if_pop) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(!if_click_ad){
                                                goLoginActivity();
                                            }

                                        }
                                    }, 1500);
                                }
                            } else {
                                ToastMaker.showShortToast("用户信息出错");
                            }
                        } else {
                        ToastMaker.showShortToast("解析登录信息错误");
                    }
                } else {
                    ToastMaker.showShortToast("请求服务错误：" + msg.what);
                }
            }
        }
    };


    /**
     * 图片轮播
     */
    private ImageOptions imageOptions;
    /**
     * Created on the thread that builds the activity and carries the rotation and every delayed
     * jump, so onDestroy can drop them all with one call.
     */
    private final Handler handler = new Handler();
    /**
     * Reposts itself before doing anything, so it keeps running every 3 seconds until its
     * callbacks are removed; with one ad, 0 < 0 is false and the page index stays at 0.
     */
    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            //每3s执行一次,轮播图
            handler.postDelayed(this, 3000);
            if (now_ad_num < (adsList.size() - 1)) {
                now_ad_num++;
            } else {
                now_ad_num = 0;
            }
            viewPager.setCurrentItem(now_ad_num, false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The llselect row is hidden for the whole life of this screen.
        llselect.setVisibility(View.GONE);
        String User_ID_Name = "kaouyu";
        SharedPreferences sp = getApplicationContext().getSharedPreferences(User_ID_Name, 0);
        // 0 means no ID has been stored yet; only a positive value counts as a known user below.
        myuser.m_ID = sp.getInt("UserID", 0);
        // The current book ID is set to this fixed value before any record is written, so the book
        // and user records always carry it.
        myuser.m_CurBookid = 510;
        // Only a known user gets the saved user and book records refreshed with the current IDs.
        if(myuser.m_ID>0){
            String useJson =  SharedUtils.getUser( WelcomeActivity.this);
            UserInfo use =null;
            if(!TextUtils.isEmpty(useJson)){
                use=JSON.parseObject(useJson, UserInfo.class);
            }
            if(use==null){
                use =new UserInfo();
            }
            use.setId(String.valueOf(myuser.m_ID));
            use.setBook_id(String.valueOf(myuser.m_CurBookid));
            SharedUtils.putUserId(WelcomeActivity.this, String.valueOf(myuser.m_ID) );
            SharedUtils.putUser(WelcomeActivity.this, JSON.toJSONString(use) );
            // Same merge as for the user: the stored book JSON keeps its other fields and only its
            // ID is overwritten.
            String  bookjson =SharedUtils.getBook(WelcomeActivity.this);
            Book book =null;
            if(!TextUtils.isEmpty(bookjson)){
                book=JSON.parseObject(bookjson, Book.class);
            }
             if(book==null){
                 book=new Book();
             }
            book.setId(String.valueOf(myuser.m_CurBookid) );
            SharedUtils.putBookId(WelcomeActivity.this, String.valueOf(myuser.m_CurBookid) );
            SharedUtils.putBook(WelcomeActivity.this, JSON.toJSONString(book) );

        }

        // Clears ads left from an earlier launch; only a new login reply can store them again.
        SharedUtils.putAppAds(WelcomeActivity.this,"");
        xieyi =SharedUtils.getXieyi(WelcomeActivity.this);
        // The login request is sent only once the agreement is accepted, either here from the
        // stored flag or later from ty_bt.
        if(xieyi==0){
            iv1.setImageResource(R.mipmap.radio);
            xieyi_rl.setVisibility(View.VISIBLE);
        }else {
            // The device ID is filled in before the login request whenever the application has
            // none yet.
            if (TextUtils.isEmpty(MyApplication.getInstance().m_DeviceID))
                MyApplication.getInstance().m_DeviceID = Transformfunc.getDeviceID(getApplicationContext());
            iv1.setImageResource(R.mipmap.radio2);
            xieyi_rl.setVisibility(View.GONE);
            AsyncHttpPost.getInstance(appsHandler).transform_login();
        }
    }
    @Override
    protected void initImmersionBar() {
        //状态栏工具
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();

    }
    /**
     * Wires the ad close button, the agreement buttons and links, and the checkbox.
     */
    @Override
    protected void setListener() {
//                关闭广告页按钮点击
        close_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the ad and stops the countdown, then leaves after 2 seconds; the rotation
                // keeps posting until onDestroy clears the handler.
                ad_rl.setVisibility(View.GONE);
                if (m_counttimer != null)
                    m_counttimer.cancel();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        goLoginActivity();
                    }
                }, 2000);

            }
        });

        // Accepting stores xieyi as 1 whatever the checkbox state, hides the panel and sends the
        // same login request as onCreate.
        ty_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xieyi=1;
                if (TextUtils.isEmpty(MyApplication.getInstance().m_DeviceID))
                    MyApplication.getInstance().m_DeviceID = Transformfunc.getDeviceID(getApplicationContext());
                SharedUtils.putXieyi(WelcomeActivity.this,xieyi);
                xieyi_rl.setVisibility(View.GONE);
                AsyncHttpPost.getInstance(appsHandler).transform_login();
            }
        });
        // Opens the privacy screen on top; this activity stays and the agreement panel is still
        // shown on return.
        xieyi3_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(getApplicationContext(), UserYinsiActivity.class);
                startActivity(startIntent);
            }
        });

        xieyi4_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(getApplicationContext(), UserXieyiActivity.class);
                startActivity(startIntent);
            }
        });

        // Declining shows a long toast, finishes this screen and calls the application's exit
        // routine.
        bty_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastMaker.showLongToast("您将无法继续使用本软件！");
                WelcomeActivity.this.finish();
                //退出软件
                MyApplication.getInstance().AppExit();
            }
        });

        //复选框点击事件
        iv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the field between 0 and 1; only ty_bt stores the acceptance.
                if(xieyi==0){
                    //将图片设置为已选择状态
                    iv1.setImageResource(R.mipmap.radio2);
                    xieyi=1;
                }else {
                    //将图片设置为默认状态
                    iv1.setImageResource(R.mipmap.radio);
                    xieyi=0;

                }
            }
        });
    }


    //根据每个广告的图片信息，生成一个page
    public void createPageItems(List<Ads> urlList) {
        // Appends to m_viewList without clearing it, so a second call would leave more pages than
        // ads.
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < urlList.size(); i++) {
            //循环指定次数,每次增加一个view
            View v = inflater.inflate(R.layout.viewpage_item, null);
            m_viewList.add(v);
        }
    }

    /**
     * Counts down the ad display and moves to login when time runs out.
     */
    class AdvTimeCount extends CountDownTimer {
        private AdvTimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Called once the full time has passed; it hides the ad panel and jumps after 1 second.
         */
        @Override
        public void onFinish() {
            // 计时完毕时触发
            ad_rl.setVisibility(View.GONE);
            if (m_counttimer != null)
                m_counttimer.cancel();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goLoginActivity();
                }
            }, 1000);

        }

        /**
         * Integer division rounds the seconds down, e.g. 9987 ms left shows 9.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            // 计时过程显示
            close_tv.setText(String.format(Locale.getDefault(), " 关闭推荐 %d", millisUntilFinished / 1000));
        }
    }

    /**
     * With neither a stored WX openId nor an Ali user ID, ReloginActivity is opened with logintype
     * "1"; otherwise LoginActivity. finish() keeps Back from returning here.
     */
    private void goLoginActivity() {
        String openId = SharedUtils.getWXOpenId(getApplicationContext());
        String userId= SharedUtils.getAliUserId(getApplicationContext());
        Intent mainIntent ;
        if( "".equals(openId) && "".equals(userId) ){
            mainIntent = new Intent(getApplicationContext(), ReloginActivity.class);
            mainIntent.putExtra("logintype","1");
        }else {
            mainIntent = new Intent(getApplicationContext(), LoginActivity.class);
        }
        startActivity(mainIntent);
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown, the rotation and a pending jump to login so they do not run after
        // the activity is gone.
        if (m_counttimer != null)
            m_counttimer.cancel();
        //停止轮播
        handler.removeCallbacksAndMessages(null);

    }
    /**
     * Serves the pre-inflated pages from viewList and binds each one to the ad at the same index.
     */
    public class MyPagerAdapter extends PagerAdapter {
        private final List<View> viewList;
        private final List<Ads> datas;

        public MyPagerAdapter(List<View> viewList, List<Ads> datas) {
            this.viewList = viewList;
            this.datas = datas;
        }

        @Override
        public int getCount() {
            // The page count comes from viewList while datas is read with the same position, so
            // the two lists are expected to match.
            return viewList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = viewList.get(position);
            ImageView imageView = view.findViewById(R.id.image_view);

            // The image URL is the ad's base URL plus "&filename=" and the photo name, passed
            // through the application's proxy before loading.
            String pathfile=datas.get(position).photourl+"&filename="+datas.get(position).getPhoto();
            String imageUrl =MyApplication.getProxy().getProxyUrl(pathfile);
            x.image().bind(imageView,imageUrl,imageOptions,null);
            TextView textView = view.findViewById(R.id.text_view);
            // Shows the page number out of the total, e.g. position 0 of one ad gives "1/1".
            textView.setText(String.format(Locale.getDefault(), "%d/%d", (position+1), datas.size()));
            container.addView(view);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the ad as clicked before starting the browser, which stops the 1.5
                    // second fallback jump.
                    if_click_ad=true;
                    Uri uri = Uri.parse(datas.get(position).getLink());
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(it);
                    } catch (ActivityNotFoundException e) {
                        ToastMaker.showShortToast("您的系统没有可用浏览器。");
                    }
                }
            });
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page from the container but keeps it in viewList, so the same view is
            // reused when the page comes back.
            container.removeView(viewList.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check works because instantiateItem returns the page view itself as the
            // key.
            return view == object;

        }

    }
}
