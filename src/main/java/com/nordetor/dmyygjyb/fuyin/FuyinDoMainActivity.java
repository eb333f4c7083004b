/*
 * Shows one lesson built from a JSON list of Word items passed in the "datas" extra: the first
 * item supplies bullet text lines and an optional video, and up to three more items fill rows
 * whose icons and texts each play an audio clip. onCreate parses the list, sets up the rows,
 * builds the bullet views and wires the VideoView, which is either shown at once or kept behind a
 * cover until a play tap swaps it in after two seconds. The row handlers in setListener share one
 * lazily created MediaPlayer through playAudio, which remembers the icon of the clip it last
 * started so that icon can be reset when another clip begins. The continue button hands the same
 * list to FuyinDoReadMainActivity, and onDestroy releases the player.
 */
package com.nordetor.dmyygjyb.fuyin;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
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

@ContentView(R.layout.activity_do_main)
public class FuyinDoMainActivity extends BaseActivity {
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.play_iv)
    private ImageView play_iv;
    @ViewInject(R.id.en_l2)
    private LinearLayout en_l2;
    @ViewInject(R.id.en_l3)
    private LinearLayout en_l3;
    @ViewInject(R.id.emp_l2)
    private LinearLayout emp_l2;
    @ViewInject(R.id.emp_l3)
    private LinearLayout emp_l3;
    @ViewInject(R.id.hy_rl)
    private RelativeLayout hy_rl;
    @ViewInject(R.id.video_view)
    private VideoView video_view;
    @ViewInject(R.id.scrollView)
    private ScrollView scrollView;
    @ViewInject(R.id.jq_ll)
    private LinearLayout jq_ll;
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;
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
    @ViewInject(R.id.en_l1)
    private LinearLayout en_l1;
    @ViewInject(R.id.en_iv1)
    private ImageView en_iv1;
    @ViewInject(R.id.en_tv1)
    private TextView en_tv1;
    @ViewInject(R.id.en_iv2)
    private ImageView en_iv2;
    @ViewInject(R.id.en_tv2)
    private TextView en_tv2;
    @ViewInject(R.id.en_iv3)
    private ImageView en_iv3;
    @ViewInject(R.id.en_tv3)
    private TextView en_tv3;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;

    /**
     * One player shared by every row clip; it is created on the first tap, reset and reused for
     * each later clip, and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Icon of the clip started last, so playAudio can set it back when another clip replaces it;
     * it stays null until the first playAudio call.
     */
    private ImageView playing_iv;
    /**
     * Created only when the lesson item has a video; the video listeners and the play button's
     * delayed task all show this same instance.
     */
    private MediaController controller ;
    /**
     * Parsed from the "datas" extra; index 0 is the lesson and indexes 1 to 3 back the example
     * rows used by the click handlers.
     */
    private List<Word> words ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        left_ll.setVisibility(View.VISIBLE);
        title_tv.setText("跟我学");
        // fastjson returns null for a missing or null extra, which the next check catches together
        // with an empty array.
        words = JSON.parseArray(getIntent().getStringExtra("datas"),Word.class) ;
        if (words!=null&&words.size()>0){
            // Item 0 holds the lesson itself and items 1 to 3 fill the example rows, so a list of
            // 1, 2, 3 or 4 shows 0, 1, 2 or 3 rows. Rows without an item are hidden so their click
            // handlers never index past the list; other sizes leave the layout as declared.
            if (words.size() == 1){
                // There is no single view for the first phonetic row, so its icon and text are
                // hidden one by one.
                en_l1.setVisibility(View.GONE);
                emp_iv1.setVisibility(View.GONE);
                emp_tv1.setVisibility(View.GONE);
                en_l2.setVisibility(View.GONE);
                en_l3.setVisibility(View.GONE);
            }else if (words.size() == 2){
                en_tv1.setText(words.get(1).getEn());
                en_l2.setVisibility(View.GONE);
                en_l3.setVisibility(View.GONE);
                emp_tv1.setText(Html.fromHtml(words.get(1).getPhonetic()));
            }else if (words.size() == 3){
                en_tv1.setText(words.get(1).getEn());
                en_tv2.setText(words.get(2).getEn());
                emp_tv1.setText(Html.fromHtml(words.get(1).getPhonetic()));
                emp_tv2.setText(Html.fromHtml(words.get(2).getPhonetic()));
                // emp_l2 and emp_l3 are made visible only at sizes 3 and 4, so at size 2 they keep
                // the visibility the layout gives them.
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
            // Each CRLF-separated part of the lesson's zh text becomes one bullet row; for example
            // "a\r\nb" gives two rows, "•a" and "•b", while text without CRLF gives one row.
            String[] lines = words.get(0).getZh().split(("\r\n")) ;
            for (String line : lines ){
                TextView textView = new TextView(this);
                textView.setTextColor(Color.DKGRAY);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(DisplayUtil.dip2px(this,2),DisplayUtil.dip2px(this,2),DisplayUtil.dip2px(this,2),DisplayUtil.dip2px(this,2));
                textView.setLayoutParams(params);
                // Html.fromHtml renders any markup inside the line, and the bullet is prepended
                // before parsing.
                textView.setText(Html.fromHtml("•"+line));
                jq_ll.addView(textView);
            }
            // Without a video the controller is never created, and the video view and cover keep
            // their layout visibility.
            if (words.get(0).getVideo()!=null){
                controller = new MediaController(this);
                controller.setAnchorView(video_view);
                video_view.setMediaController(controller);
                // The source is the item's videourl with "&filename=" and the video name appended,
                // then handed to the application's proxy, whose URL is what the VideoView opens.
                String url = MyApplication.getProxy().getProxyUrl(words.get(0).videourl+"&filename="+words.get(0).getVideo());
                video_view.setVideoPath(url);
                // If the lesson's en text contains any of these five substrings, the video is
                // shown at once; otherwise the cover with its play button is shown and the video
                // stays hidden until tapped.
                if (words.get(0).getEn().contains("eɪ")||words.get(0).getEn().contains("au")||words.get(0).getEn().contains("uə")
                        ||words.get(0).getEn().contains("tr")||words.get(0).getEn().contains("ts")){
                    hy_rl.setVisibility(View.GONE);
                    video_view.setVisibility(View.VISIBLE);
                    video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Starting and at once pausing leaves the clip ready at its start,
                            // waiting for the user, with the controller shown.
                            video_view.start();
                            video_view.requestFocus();
                            video_view.pause();
                            controller.show();
                            // Scroll back to the top, so the video is in view once it is ready.
                            scrollView.scrollTo(0,0);
                        }
                    });
                    video_view.setOnCompletionListener(new  MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            controller.show();
                        }
                    });
                }else {
                    // In the cover branch the prepared listener is set only by the play button's
                    // handler, so the clip starts only after a tap.
                    hy_rl.setVisibility(View.VISIBLE);
                    video_view.setVisibility(View.GONE);
                    video_view.setOnCompletionListener(new  MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            controller.show();
                            // After the clip ends the cover and play button come back, so the user
                            // can tap again to replay.
                            video_view.setVisibility(View.GONE);
                            play_iv.setVisibility(View.VISIBLE);
                            hy_rl.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }else {
            // Empty or unparsable data leaves nothing to show, so a short toast is raised and the
            // screen closes.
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
        // The back area only closes this screen; playAudio's player is released in onDestroy.
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Each en row clears the other two en icons and then plays its item's audio_0 clip; the
        // icon of a clip from the other column is reset inside playAudio.
        en_l1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                en_iv2.setImageResource(R.mipmap.role_hf0);
                en_iv3.setImageResource(R.mipmap.role_hf0);
                // Like the video, the clip URL is the item's base url plus "&filename=" and the
                // file name, passed through the application's proxy.
                String url = MyApplication.getProxy().getProxyUrl(words.get(1).audio0url+"&filename="+words.get(1).getAudio_0());
                playAudio(url,en_iv1);
            }
        });
        en_l2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                en_iv1.setImageResource(R.mipmap.role_hf0);
                en_iv3.setImageResource(R.mipmap.role_hf0);
                String url = MyApplication.getProxy().getProxyUrl(words.get(2).audio0url+"&filename="+words.get(2).getAudio_0());
                playAudio(url,en_iv2);
            }
        });
        en_l3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                en_iv1.setImageResource(R.mipmap.role_hf0);
                en_iv2.setImageResource(R.mipmap.role_hf0);
                String url = MyApplication.getProxy().getProxyUrl(words.get(3).audio0url+"&filename="+words.get(3).getAudio_0());
                playAudio(url,en_iv3);
            }
        });
        // The phonetic column plays the same item's audio_2 clip rather than audio_0, and marks
        // its own emp icon as playing.
        emp_iv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emp_iv2.setImageResource(R.mipmap.role_hf0);
                emp_iv3.setImageResource(R.mipmap.role_hf0);
                String url = MyApplication.getProxy().getProxyUrl(words.get(1).audio2url+"&filename="+words.get(1).getAudio_2());
                playAudio(url,emp_iv1);
            }
        });
        emp_iv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emp_iv1.setImageResource(R.mipmap.role_hf0);
                emp_iv3.setImageResource(R.mipmap.role_hf0);
                String url = MyApplication.getProxy().getProxyUrl(words.get(2).audio2url+"&filename="+words.get(2).getAudio_2());
                playAudio(url,emp_iv2);
            }
        });
        emp_iv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emp_iv2.setImageResource(R.mipmap.role_hf0);
                emp_iv1.setImageResource(R.mipmap.role_hf0);
                String url = MyApplication.getProxy().getProxyUrl(words.get(3).audio2url+"&filename="+words.get(3).getAudio_2());
                playAudio(url,emp_iv3);
            }
        });
        // Tapping a phonetic text does exactly what tapping its icon does, with the same clip and
        // the same icon.
        emp_tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emp_iv2.setImageResource(R.mipmap.role_hf0);
                emp_iv3.setImageResource(R.mipmap.role_hf0);
                String url = MyApplication.getProxy().getProxyUrl(words.get(1).audio2url+"&filename="+words.get(1).getAudio_2());
                playAudio(url,emp_iv1);
            }
        });
        emp_tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emp_iv1.setImageResource(R.mipmap.role_hf0);
                emp_iv3.setImageResource(R.mipmap.role_hf0);
                String url = MyApplication.getProxy().getProxyUrl(words.get(2).audio2url+"&filename="+words.get(2).getAudio_2());
                playAudio(url,emp_iv2);
            }
        });
        emp_tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emp_iv2.setImageResource(R.mipmap.role_hf0);
                emp_iv1.setImageResource(R.mipmap.role_hf0);
                String url = MyApplication.getProxy().getProxyUrl(words.get(3).audio2url+"&filename="+words.get(3).getAudio_2());
                playAudio(url,emp_iv3);
            }
        });
        continue_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FuyinDoMainActivity.this,FuyinDoReadMainActivity.class);
                // The whole list is serialized back to JSON under the same "datas" key, and this
                // screen stays on the back stack.
                intent.putExtra("datas",JSON.toJSONString(words));
                startActivity(intent);
            }
        });
        play_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The play button is hidden at once so it cannot be tapped twice, and the cover
                // stays in place for the 2000 ms delay.
                play_iv.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hy_rl.setVisibility(View.GONE);
                        video_view.setVisibility(View.VISIBLE);
                        // This listener is set in the same task that makes the video visible, and
                        // it starts playback and shows the controller without pausing.
                        video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                video_view.start();
                                video_view.requestFocus();
                                controller.show();
                            }
                        });
                    }
                },2000);
            }
        });
    }
    /**
     * Plays url on the shared player and shows imageView as playing from preparation until
     * completion. The player is built on the first call and reset and reused on later ones; the
     * two branches set the same three listeners, and each call replaces the listeners of the call
     * before it.
     */
    private void playAudio(String url, final ImageView imageView){
        // On the first call there is no previous clip, so playing_iv is still null and has nothing
        // to reset.
        if (mediaPlayer==null){
            mediaPlayer = new MediaPlayer();
            try {
                // An IOException from setDataSource skips the remaining steps of this branch, is
                // only printed, and no clip plays.
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        imageView.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        imageView.setImageResource(R.mipmap.role_hf0);
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning false makes MediaPlayer also call the completion listener, so
                        // the icon returns to its idle image after an error.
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
                // reset returns the player to its idle state, the only state in which
                // setDataSource may be called again.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        imageView.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        imageView.setImageResource(R.mipmap.role_hf0);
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
        // Assigned after either branch, even after an IOException, so once the player exists the
        // next call always has an icon to reset.
        playing_iv = imageView;
    }
    @Override
    protected void initImmersionBar() {
        // ImmersionBar pads the toolbar for the status bar and, with keyboardEnable, adjusts the
        // layout when the soft keyboard opens.
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer!=null){
            // Clearing the field after release keeps a released player from being reused.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
