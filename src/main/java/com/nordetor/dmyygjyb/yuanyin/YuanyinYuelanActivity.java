/*
 * Plays a preview video whose path arrives in the "yulanvideo" extra, with a media controller
 * attached to the video view. When it ends, the video is hidden and an overlay with a play icon
 * appears. Tapping the icon hides it. Two seconds later the overlay gives way to the video, which
 * gets a listener that starts it once prepared. The continue button replaces this screen with
 * PhoneticYuanyinActivity.
 */
package com.nordetor.dmyygjyb.yuanyin;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.gyf.barlibrary.ImmersionBar;
import com.nordetor.dmyygjyb.BaseActivity;
import com.nordetor.dmyygjyb.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * @Desc 音源预览
 *
 */

@ContentView(R.layout.activity_yulan_main)
public class YuanyinYuelanActivity extends BaseActivity {
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.video_view)
    private VideoView videoView;
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;
    @ViewInject(R.id.hy_rl)
    private RelativeLayout hy_rl;
    @ViewInject(R.id.play_iv)
    private ImageView play_iv;
    private MediaController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        left_ll.setVisibility(View.VISIBLE);
        title_tv.setText("国际音标");
        ///创建媒体控制器对象
        controller = new MediaController(this);
        //给视频控制器设置一个锚点（给哪个视频控制），
        controller.setAnchorView(videoView);
        //给videoview设置一个控制器 //真正的展示UI内容
        videoView.setMediaController(controller);

        Intent intent = getIntent();
        // The path is used as given, without the application proxy the other screens use. A null
        // or empty value leaves the video without a source.
        if (intent!=null) {
            Bundle bundle = intent.getExtras();
            String yulanvideo = bundle.getString("yulanvideo");
            if (yulanvideo!=null&&!yulanvideo.equals("")) {
                videoView.setVideoPath(yulanvideo);
            }
        }
        // On completion the controller is shown, then the video is swapped for the overlay and the
        // play icon.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                //播放结束时触发的事件
                controller.show();
                videoView.setVisibility(View.GONE);
                play_iv.setVisibility(View.VISIBLE);
                hy_rl.setVisibility(View.VISIBLE);
            }
        });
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
        continue_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =  new Intent(YuanyinYuelanActivity.this, PhoneticYuanyinActivity.class);
                startActivity(intent);
                // finish removes the preview, so going back from the home screen does not return
                // here.
                finish();
            }
        });

        play_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon hides at once, while the overlay stays for 2000 ms before the video
                // view takes its place.
                play_iv.setVisibility(View.GONE);
                // new Handler() binds to the looper of the thread handling the click, so the
                // delayed run can change views.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hy_rl.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                        // Playback starts from this prepared listener, which is set only once the
                        // delay has passed.
                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                videoView.start();
                                videoView.requestFocus();
                            }
                        });
                    }
                },2000);
            }
        });
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }

}
