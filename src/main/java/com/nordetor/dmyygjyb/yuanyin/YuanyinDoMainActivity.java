/*
 * Shows one pronunciation lesson built from a JSON list of Word objects passed in the "datas"
 * extra. The first Word supplies the bullet notes and the video, and up to three more fill the
 * example rows. onCreate fills the screen and sets up the video, and setListener wires taps on the
 * example rows to playAudio. playAudio keeps one shared MediaPlayer and remembers the icon it last
 * marked as playing. The video is either shown at once, paused on its first frame, or kept behind
 * a cover until play_iv is tapped; the continue button hands the same list on to
 * YuanyinDoReadMainActivity, and onDestroy releases the player.
 */
package com.nordetor.dmyygjyb.yuanyin;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.gyf.barlibrary.ImmersionBar;
import com.nordetor.dmyygjyb.BaseActivity;
import com.nordetor.dmyygjyb.R;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.util.DisplayUtil;
import com.nordetor.dmyygjyb.view.ToastMaker;
import com.nordetor.dmyygjyb.word.Word;

import java.io.IOException;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * The layout comes from the ContentView annotation, and each ViewInject field is bound to the view
 * with that id, so this class's code never assigns those fields.
 */
@ContentView(R.layout.activity_do_main)
public class YuanyinDoMainActivity extends BaseActivity {
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.video_view)
    private VideoView video_view;
    /**
     * Created only when the first Word has a video; the video callbacks and the play_iv tap both
     * use it.
     */
    private MediaController controller;
    @ViewInject(R.id.scrollView)
    private ScrollView scrollView;
    @ViewInject(R.id.hy_rl)
    private RelativeLayout hy_rl;
    @ViewInject(R.id.jq_ll)
    private LinearLayout jq_ll;
    @ViewInject(R.id.en_l1)
    private LinearLayout en_l1;
    @ViewInject(R.id.en_l2)
    private LinearLayout en_l2;
    @ViewInject(R.id.en_l3)
    private LinearLayout en_l3;
    @ViewInject(R.id.en_iv1)
    private ImageView en_iv1;
    @ViewInject(R.id.en_iv2)
    private ImageView en_iv2;
    @ViewInject(R.id.en_iv3)
    private ImageView en_iv3;
    @ViewInject(R.id.en_tv1)
    private TextView en_tv1;
    @ViewInject(R.id.en_tv2)
    private TextView en_tv2;
    @ViewInject(R.id.en_tv3)
    private TextView en_tv3;
    @ViewInject(R.id.play_iv)
    private ImageView play_iv;
    @ViewInject(R.id.emp_l2)
    private LinearLayout emp_l2;
    @ViewInject(R.id.emp_l3)
    private LinearLayout emp_l3;
    @ViewInject(R.id.emp_iv1)
    private ImageView emp_iv1;
    @ViewInject(R.id.emp_iv2)
    private ImageView emp_iv2;
    @ViewInject(R.id.emp_iv3)
    private ImageView emp_iv3;
    @ViewInject(R.id.emp_tv1)
    private TextView emp_tv1;
    @ViewInject(R.id.emp_tv2)
    private TextView emp_tv2;
    @ViewInject(R.id.emp_tv3)
    private TextView emp_tv3;
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;
    /**
     * Index 0 is the lesson item; indexes 1 to 3 back example rows 1 to 3, and the row listeners
     * read them by these fixed indexes.
     */
    private List<Word> words;
    /**
     * Created by the first playAudio call and reused by every later one; released and nulled in
     * onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Icon of the clip playAudio last started, so the next call can set it back to the idle image.
     */
    private ImageView playing_iv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        left_ll.setVisibility(View.VISIBLE);
        title_tv.setText("跟我学");
        // A missing extra or an empty array ends in the else branch below, which toasts and closes
        // the screen.
        words = JSON.parseArray(getIntent().getStringExtra("datas"), Word.class);
        if (words != null && words.size()>0){
            // Only sizes 1, 2, 3 and 4 set up rows; size 1 has no example, so every row is hidden.
            // With any other size the rows keep their layout defaults and no example text is
            // filled in.
            if (words.size() == 1){
                en_l1.setVisibility(View.GONE);
                emp_iv1.setVisibility(View.GONE);
                emp_tv1.setVisibility(View.GONE);
                en_l2.setVisibility(View.GONE);
                en_l3.setVisibility(View.GONE);
            }else if (words.size() == 2){
                // Row n shows words[n]: the English text goes in en_tvn and the phonetic in
                // emp_tvn, parsed as HTML so markup in it renders.
                en_tv1.setText(words.get(1).getEn());
                emp_tv1.setText(Html.fromHtml(words.get(1).getPhonetic()));
                en_l2.setVisibility(View.GONE);
                en_l3.setVisibility(View.GONE);
            }else if (words.size() == 3){
                en_tv1.setText(words.get(1).getEn());
                en_tv2.setText(words.get(2).getEn());
                emp_tv1.setText(Html.fromHtml(words.get(1).getPhonetic()));
                emp_tv2.setText(Html.fromHtml(words.get(2).getPhonetic()));
                // Unlike the en rows, the phonetic rows 2 and 3 are switched on here; with three
                // words only row 2 is.
                emp_l2.setVisibility(View.VISIBLE);
                en_l3.setVisibility(View.GONE);
            }else if (words.size() == 4){
                en_tv1.setText(words.get(1).getEn());
                en_tv2.setText(words.get(2).getEn());
                en_tv3.setText(words.get(3).getEn());
                emp_tv1.setText(Html.fromHtml(words.get(1).getPhonetic()));
                emp_tv2.setText(Html.fromHtml(words.get(2).getPhonetic()));
                emp_tv3.setText(Html.fromHtml(words.get(3).getPhonetic()));
                emp_l2.setVisibility(View.VISIBLE);
                emp_l3.setVisibility(View.VISIBLE);
            }
            // The Chinese text of words[0] is split on CRLF, and each piece becomes its own bullet
            // TextView, so "a\r\nb" gives two lines; text that uses bare LF stays a single line.
            String str = words.get(0).getZh();
            String[] lines = str.split("\r\n");
            for(String line:lines){
                TextView textView = new TextView(this);
                textView.setTextColor(Color.DKGRAY);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // 2dp on every side, converted to pixels for this screen's density.
                        params.setMargins(DisplayUtil.dip2px(this,2f), DisplayUtil.dip2px(this,2f),
                        DisplayUtil.dip2px(this,2f), DisplayUtil.dip2px(this,2f));
                textView.setLayoutParams(params);
                // Each line is parsed as HTML after the bullet is prefixed, so a line can carry
                // its own markup.
                textView.setText(Html.fromHtml("•"+line));
                jq_ll.addView(textView);
            }
            if (words.get(0).getVideo() != null){
                controller= new MediaController(this);
                controller.setAnchorView(video_view);   // 设置VideoView与MediaController建立关联
                video_view.setMediaController(controller);  // 设置MediaController与VideoView建立关联
                // The address is videourl with a filename parameter joined by "&", so videourl
                // must already hold a query string; it goes through the app's proxy before
                // VideoView gets it.
                String path = MyApplication.getProxy().getProxyUrl(words.get(0).videourl+"&filename="+ words.get(0).getVideo() );
                video_view.setVideoPath(path); // 设置加相应视频
                // Items whose English text contains any of these five substrings show the video at
                // once; all others keep hy_rl over it until play_iv is tapped.
                if (words.get(0).getEn().contains("eɪ") ||words.get(0).getEn().contains("au")||
                        words.get(0).getEn().contains("uə")|| words.get(0).getEn().contains("tr")
                        || words.get(0).getEn().contains("ts")){
                    hy_rl.setVisibility(View.GONE);
                    video_view.setVisibility(View.VISIBLE);
                    video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Starting and then pausing at once shows the first frame with the
                            // controller up, without playing on.
                            video_view.start(); // 开始播放视频
                            video_view.requestFocus();  // 取得焦点
                            video_view.pause();
                            controller.show();
                            // requestFocus can make the ScrollView scroll toward the video, so the
                            // page is put back at its top.
                            scrollView.scrollTo(0,0);
                        }
                    });
                    video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Showing the controller after the end lets the user replay from it.
                            controller.show();
                        }
                    });
                }else {
                    hy_rl.setVisibility(View.VISIBLE);
                    video_view.setVisibility(View.GONE);
                    video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // After playback the video is hidden and the cover and play_iv return,
                            // so each replay goes back through the play_iv tap and its delay.
                            controller.show();
                            video_view.setVisibility(View.GONE);
                            play_iv.setVisibility(View.VISIBLE);
                            hy_rl.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }else {
            ToastMaker.showShortToast("数据初始化失败");
            finish();
        }
    }
    @Override
    protected void initView() {
        super.initView();
    }

    @Override
    protected void setListener() {
        super.setListener();
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        en_l1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                en_iv2.setImageResource(R.mipmap.role_hf0);
                en_iv3.setImageResource(R.mipmap.role_hf0);
                String path = MyApplication.getProxy().getProxyUrl(words.get(1).audio0url+"&filename="+words.get(1).getAudio_0() );
                playAudio(path,en_iv1);
            }
        });
        en_l2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                en_iv1.setImageResource(R.mipmap.role_hf0);
                en_iv3.setImageResource(R.mipmap.role_hf0);
                String path = MyApplication.getProxy().getProxyUrl(words.get(2).audio0url+"&filename="+words.get(2).getAudio_0() );
                playAudio(path,en_iv2);
            }
        });
        en_l3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                en_iv1.setImageResource(R.mipmap.role_hf0);
                en_iv2.setImageResource(R.mipmap.role_hf0);
                String path = MyApplication.getProxy().getProxyUrl(words.get(3).audio0url+"&filename="+words.get(3).getAudio_0() );
                playAudio(path,en_iv3);
            }
        });
        emp_iv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emp_iv2.setImageResource(R.mipmap.role_hf0);
                emp_iv3.setImageResource(R.mipmap.role_hf0);
                String path = MyApplication.getProxy().getProxyUrl(words.get(1).audio2url+"&filename="+ words.get(1).getAudio_2() );
                playAudio(path,emp_iv1);
            }
        });
        emp_iv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emp_iv1.setImageResource(R.mipmap.role_hf0);
                emp_iv3.setImageResource(R.mipmap.role_hf0);
                String path = MyApplication.getProxy().getProxyUrl(words.get(2).audio2url+"&filename="+ words.get(2).getAudio_2() );
                playAudio(path,emp_iv2);
            }
        });
        emp_iv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emp_iv2.setImageResource(R.mipmap.role_hf0);
                emp_iv1.setImageResource(R.mipmap.role_hf0);
                String path = MyApplication.getProxy().getProxyUrl(words.get(3).audio2url+"&filename="+ words.get(3).getAudio_2() );
                playAudio(path,emp_iv3);
            }
        });
        // Tapping the phonetic text plays the same clip as its icon and animates the icon, not the
        // text.
        emp_tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emp_iv2.setImageResource(R.mipmap.role_hf0);
                emp_iv3.setImageResource(R.mipmap.role_hf0);
                String path = MyApplication.getProxy().getProxyUrl(words.get(1).audio2url+"&filename="+ words.get(1).getAudio_2() );
                playAudio(path,emp_iv1);
            }
        });
        emp_tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emp_iv1.setImageResource(R.mipmap.role_hf0);
                emp_iv3.setImageResource(R.mipmap.role_hf0);
                String path = MyApplication.getProxy().getProxyUrl(words.get(2).audio2url+"&filename="+ words.get(2).getAudio_2() );
                playAudio(path,emp_iv2);
            }
        });
        emp_tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emp_iv2.setImageResource(R.mipmap.role_hf0);
                emp_iv1.setImageResource(R.mipmap.role_hf0);
                String path = MyApplication.getProxy().getProxyUrl(words.get(3).audio2url+"&filename="+ words.get(3).getAudio_2() );
                playAudio(path,emp_iv3);
            }
        });

        continue_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole list, words[0] included, is serialized again for the next screen.
                Intent intent = new Intent(YuanyinDoMainActivity.this, YuanyinDoReadMainActivity.class);
                intent.putExtra("datas",JSON.toJSONString(words));
                startActivity(intent);
            }
        });
        play_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // play_iv hides at once, and 2000 ms later the cover goes and the video appears.
                // The Handler is made on the main thread, so the delayed step runs there. Its
                // prepared listener starts playback without the pause used in onCreate.
                play_iv.setVisibility(View.GONE);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hy_rl.setVisibility(View.GONE);
                        video_view.setVisibility(View.VISIBLE);
                        video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                video_view.start(); // 开始播放视频
                                video_view.requestFocus();  // 取得焦点
                                controller.show();
                            }
                        });
                    }
                }, 2000);
            }
        });
    }
    /**
     * Plays url on the shared player and shows iv as playing from onPrepared until completion.
     * Listeners are set after prepareAsync, which still works: the player posts its callbacks to
     * this main thread's looper, so none can run before this method returns. Returning false from
     * onError makes MediaPlayer call the completion listener, so a failed clip also sets iv back
     * to idle. If setDataSource throws, the error is only printed.
     */
    private void playAudio(String url, ImageView iv){
        if (mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        iv.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        iv.setImageResource(R.mipmap.role_hf0);
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {

                        return false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            try {
                // reset drops the clip without calling its completion listener, so the icon it
                // showed as playing is set back first.
                playing_iv.setImageResource(R.mipmap.role_hf0);
                // reset returns the player to its idle state, which setDataSource needs; a second
                // setDataSource without it would throw IllegalStateException.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        iv.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        iv.setImageResource(R.mipmap.role_hf0);
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Recorded after both branches, so the next call resets this icon even if its clip never
        // reached onPrepared.
        playing_iv = iv;
    }

    @Override
    protected void initImmersionBar() {
        // Marks the toolbar as the title bar under the immersive status bar and turns on keyboard
        // handling so the layout adjusts when the keyboard opens.
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true).init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released only once here; nulling the field means a later playAudio would build a new
        // player rather than use the released one.
        if (mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
