/*
 * Plays one video whose path arrives in the launching intent's extras under "yulanvideo", on a
 * screen with a back row and a fixed title. onCreate attaches a MediaController to the VideoView
 * and loads the path. When playback ends, the video is hidden and the play image and the hy_rl
 * overlay are shown again. Tapping the play image hides it, then two seconds later hides the
 * overlay, shows the video again and starts playback once the player reports it is prepared.
 */
package com.nordetor.dmyygjyb.jieshao;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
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

@ContentView(R.layout.activity_yulan_main)
public class YuelanActivity extends BaseActivity {
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.video_view)
    private VideoView videoView;
    private MediaController controller;
    @ViewInject(R.id.play_iv)
    private ImageView play_iv;
    @ViewInject(R.id.hy_rl)
    private RelativeLayout hy_rl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        left_ll.setVisibility(View.VISIBLE);
        title_tv.setText("国际音标");
        // Anchoring the controller to the video view sets where its playback bar appears.
        controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            String video = bundle.getString("yulanvideo");
            // A missing or empty path leaves the video view with no source, so nothing can be
            // played.
            if (video != null && !video.equals("")) {
                videoView.setVideoPath(video);
            }
        }

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion restores the state the play button expects: video hidden, play image
                // and overlay visible.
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
        play_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play_iv.setVisibility(View.GONE);
                // The Handler is created here on the UI thread, so the delayed runnable also runs
                // on the UI thread.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        hy_rl.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // Starting from the prepared callback waits until the player has
                                // loaded the source.
                                videoView.start();
                                videoView.requestFocus();
                            }
                        });
                    }
                }, 2000);

            }
        });
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }
}
