/*
 * Home screen with an ad carousel and entry tiles for the learning features. initData parses the
 * saved ad list, keeps only qualifying entries and inflates one page per ad. It then feeds the
 * pages to MyPagerAdapter and starts a self-rescheduling task that moves the pager every 5
 * seconds. The saved book status and the free flag decide whether the carousel is shown.
 * setListener wires the tiles to other activities. One tile sends a word lookup whose reply,
 * handled by onewordHandler, opens a preview. onDestroy stops the carousel task.
 */
package com.nordetor.dmyygjyb;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gyf.barlibrary.ImmersionBar;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.fayin.PronunceActivity;
import com.nordetor.dmyygjyb.fragment.ZoomOutPageTransformer;
import com.nordetor.dmyygjyb.fuyin.PhoneticFuyinActivity;
import com.nordetor.dmyygjyb.http.AsyncHttpPost;
import com.nordetor.dmyygjyb.jieshao.YuelanActivity;
import com.nordetor.dmyygjyb.set.SettingsActivity;
import com.nordetor.dmyygjyb.user.Ads;
import com.nordetor.dmyygjyb.util.SharedUtils;
import com.nordetor.dmyygjyb.view.ToastMaker;
import com.nordetor.dmyygjyb.yuanyin.PhoneticYuanyinActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.common.Callback;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {
    @ViewInject(R.id.viewPager)
    private ViewPager viewPager;

    @ViewInject(R.id.p_ll)
    private LinearLayout p_ll;
    @ViewInject(R.id.yx_ll)
    private LinearLayout yx_ll;
    @ViewInject(R.id.dd_ll2)
    private LinearLayout dd_ll2;
    @ViewInject(R.id.dc_ll)
    private LinearLayout dc_ll;
    @ViewInject(R.id.q_ll)
    private LinearLayout q_ll;
    @ViewInject(R.id.listen_ll)
    private LinearLayout listen_ll;

    @ViewInject(R.id.left_ll)
    private LinearLayout left_ll;
    @ViewInject(R.id.right_ll)
    private LinearLayout right_ll;

    /**
     * Time of the last back press that showed the exit hint; 0 until the first press.
     */
    private long firstTime = 0;
    /**
     * Index of the page the carousel last moved to, shared by the delayed start-up runnable and
     * the repeating task.
     */
    private int now_ad_num = 0;        //广告页码

    private ImageOptions imageOptions;

    /**
     * Holds one inflated page view per kept ad, in adsList order, because the adapter indexes both
     * lists by the same position.
     */
    private final List<View> m_viewList = new ArrayList<>();
    /**
     * Stays null unless ads are parsed, and task, which reads its size, is posted only after it
     * has been filled.
     */
    private List<Ads> adsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initData() {
        super.initData();
        // Ad images are sized to 120 dp square and stretched to fill. The launcher icon shows
        // while loading and on failure.
        imageOptions = new ImageOptions.Builder()
                .setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setLoadingDrawableId(R.mipmap.ic_launcher)
                .setFailureDrawableId(R.mipmap.ic_launcher)
                .build();
        //显示广告词
        String ads = SharedUtils.getAppAds(this);
        // Ads are parsed only when the saved ad string is longer than 10 characters and the saved
        // book status is "1". A malformed string is swallowed and leaves an empty list, so the
        // pager stays hidden.
        String active = SharedUtils.getBookStatus(this);
        boolean show_homeAd = false;
        if(ads.length() > 10 && "1".equals(active)) {
            adsList = new ArrayList<>();
            JSONArray obj = null;
            try {
                obj = new JSONArray(ads);
            } catch (JSONException ignored) {}
            if(obj != null){
                for(int i = 0; i < obj.length(); i++){
                    JSONArray ad = obj.optJSONArray(i);
                    String photo = ad.optString(0, "");
                    String link = ad.optString(1, "");
                    // A missing type reads as 1 and a missing fourth field as -1, so rows lacking
                    // either never pass the filter below.
                    int type = ad.optInt(2, 1);
                    int weixinFree = ad.optInt(3, -1);
                    String photourl = ad.optString(4, "");

                    // 只取类型100~199且第4项为0的广告
                    if(type >= 100 && type < 200){
                        if(weixinFree == 0){
                            Ads adinfo = new Ads();
                            adinfo.setPhoto(photo);
                            adinfo.setLink(link);
                            adinfo.setInfo("b");
                            adinfo.photourl = photourl;
                            adsList.add(adinfo);
                        }
                    }
                }
            }

            // The pager is filled while invisible and appears only in the delayed runnable, which
            // avoids showing page 0 before the saved page is selected.
            if(adsList.size() > 0) {
                show_homeAd = true;
                createPageItems(adsList);
                MyPagerAdapter myPagerAdapter = new MyPagerAdapter(m_viewList, adsList);
                viewPager.setAdapter(myPagerAdapter);
                viewPager.setVisibility(View.INVISIBLE);
                // After 500 ms the pager appears one page further on than the index saved on the
                // last launch. With 3 ads, saved 0 shows page 1 and saves 1, saved 1 shows page 2
                // and saves 2, and saved 2 shows page 0 and saves 0.
                viewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setVisibility(View.VISIBLE);
                        now_ad_num = SharedUtils.getHomeAd(MainActivity.this);
                        if(adsList.size() - now_ad_num > 1){
                            SharedUtils.putHomeAd(MainActivity.this, now_ad_num+1);
                            viewPager.setCurrentItem(now_ad_num+1, false);
                        }else{
                            SharedUtils.putHomeAd(MainActivity.this, 0);
                            viewPager.setCurrentItem(0, false);
                        }
                    }
                }, 500);
                viewPager.setPageTransformer(true,new ZoomOutPageTransformer());
                // Starts the carousel at once. The task re-posts itself every 5 seconds until
                // onDestroy removes it.
                handler.post(task);
            }
        }
        // The permanent-free flag hides the pager even when ads were loaded and the carousel task
        // has started.
        if(SharedUtils.getIfFree(MyApplication.getInstance()) == 1) show_homeAd = false;   //永久免费不显示广告
        if(!show_homeAd) viewPager.setVisibility(View.GONE);

        // All six feature tiles are shown whatever happened with the ads.
        dd_ll2.setVisibility(View.VISIBLE);
        p_ll.setVisibility(View.VISIBLE);
        dc_ll.setVisibility(View.VISIBLE);
        yx_ll.setVisibility(View.VISIBLE);
        q_ll.setVisibility(View.VISIBLE);
        listen_ll.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates each page with no parent and appends it to m_viewList, so that instantiateItem can
     * attach it to the pager itself.
     */
    public void createPageItems(List<Ads> datas) {
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < datas.size(); i++) {
            View pageView = inflater.inflate(R.layout.viewpage_item, null);
            m_viewList.add(pageView);
        }
    }

    @Override
    protected void setListener() {
        dd_ll2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, PronunceActivity.class);
                startActivity(intent);
            }
        });
        dc_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, PhoneticYuanyinActivity.class);
                startActivity(intent);
            }
        });
        yx_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, PhoneticFuyinActivity.class);
                startActivity(intent);
            }
        });
        listen_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lookup result arrives in onewordHandler, which opens the preview only if the
                // reply names a file.
                AsyncHttpPost.getInstance(onewordHandler).GetWord_ByID("58480");
            }
        });
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, HomeMyActivity.class);
                startActivity(intent);
            }
        });
        right_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent =new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed(){
        // Two presses within 1000 ms exit the app. A first press at time t (firstTime 0) shows the
        // hint and stores t; a second press at t+600 calls AppExit, while one at t+1500 only shows
        // the hint again.
        long secondTime = System.currentTimeMillis();
        if(secondTime - firstTime > 1000){
            ToastMaker.showShortToast("再按一次退出"+getString(R.string.app_name));
            firstTime = secondTime;
        }else{
            MyApplication.getInstance().AppExit();
        }
    }

    /**
     * Without removing task, it would keep re-posting itself every 5 seconds and keep driving this
     * activity's pager.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //停止轮播
        handler.removeCallbacks(task);
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    // 图片加载成功后播放动画
    public class CustomBitmapLoadCallBack2 implements Callback.ProgressCallback<Drawable> {
        /**
         * The image view that the animation targets once its picture has loaded.
         */
        private final ImageView iv;
        public CustomBitmapLoadCallBack2(ImageView iv) {
            this.iv = iv;
        }
        @Override
        public void onWaiting() {}
        @Override
        public void onStarted() {}
        @Override
        public void onLoading(long total, long current, boolean isDownloading) {}
        @Override
        public void onSuccess(Drawable drawable) {
            // Each successful load replays the small_to_big2 animator on that view. Errors and
            // cancellations do nothing, so the failure drawable stays still.
            Animator anim = AnimatorInflater.loadAnimator(MainActivity.this.getBaseContext(), R.animator.small_to_big2);
            iv.invalidate();
            anim.setTarget(iv);
            anim.start();
        }
        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {}
        @Override
        public void onCancelled(Callback.CancelledException e) {}
        @Override
        public void onFinished() {}
    }

    //ViewPage Adapter广告词
    public class MyPagerAdapter extends PagerAdapter {
        private final List<View> viewList;
        private final List<Ads> datas;

        public MyPagerAdapter(List<View> viewList, List<Ads> adsList) {
            this.viewList = viewList;
            this.datas = adsList;
        }

        /**
         * The page count follows the inflated views, which match adsList in size because
         * createPageItems builds one per ad.
         */
        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page key is the view itself, since instantiateItem returns the view it added.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the stored view for that position, which is the same object the pager was
            // given, so it can be added again when the page returns.
            container.removeView(viewList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Views are reused by position, so the image is bound again each time a page is
            // instantiated.
            final View view = viewList.get(position);
            ImageView imageView = view.findViewById(R.id.image_view);
            String link = datas.get(position).photourl + "&filename=" + datas.get(position).getPhoto();
            link = MyApplication.getProxy().getProxyUrl(link);
            x.image().bind(imageView, link, imageOptions, new CustomBitmapLoadCallBack2(imageView));

            TextView textView = view.findViewById(R.id.text_view);
            // Shows a one-based page label, e.g. position 1 with 3 ads gives "2/3".
            String text = String.format(Locale.getDefault(), "%d/%d", position + 1, datas.size());
            textView.setText(text);

            container.addView(view);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Opens the ad link in whatever app handles ACTION_VIEW for that URI, if any.
                    Uri uri = Uri.parse(datas.get(position).getLink());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ToastMaker.showShortToast("您的系统没有可用浏览器。");
                    }
                }
            });
            return view;
        }
    }

    /**
     * Created during construction on the main thread, so task runs on the UI thread and may move
     * the pager.
     */
    private final Handler handler = new Handler();
    private final Runnable task = new Runnable(){
        @Override
        public void run() {
            // Re-posts itself before moving, then advances with wrap-around: with 3 ads the index
            // goes 0, 1, 2, 0, and with one ad it stays at 0.
            handler.postDelayed(this, 5000); //设置延迟时间，此处是5秒
            if(now_ad_num < adsList.size()-1) now_ad_num++;
            else now_ad_num = 0;
            viewPager.setCurrentItem(now_ad_num, false);
        }
    };

    // 取得单词结果后打开预览页
    Handler onewordHandler = new Handler(Looper.getMainLooper()){
        // Ignores replies with any other what value and stays silent on an empty array.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                if (msg.what == AsyncHttpPost.HTTP_FUNC_GETWORDBYID) {
                    JSONArray arr = (JSONArray)msg.obj;
                    if(arr != null && arr.length() > 0){
                        // Only the first row is used: column 7 is the file name and column 8 the
                        // base URL. An empty file name opens nothing and shows no message.
                        JSONArray obj = arr.optJSONArray(0);
                        String filename = obj.optString(7, "");
                        String photourl = obj.optString(8, "");
                        if(!TextUtils.isEmpty(filename)) {
                            // The file URL is built the same way as the ad images, base URL plus
                            // "&filename=" plus name, then passed through the proxy and handed to
                            // YuelanActivity as "yulanvideo".
                            String voice = photourl + "&filename=" + filename;
                            voice = MyApplication.getProxy().getProxyUrl(voice);
                            Intent intent = new Intent(MainActivity.this, YuelanActivity.class);
                            intent.putExtra("yulanvideo", voice);
                            startActivity(intent);
                        }
                    }
                }
            }
        }
    };
}
