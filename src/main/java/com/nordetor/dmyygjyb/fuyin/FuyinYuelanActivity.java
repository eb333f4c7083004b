/*
 * Plays a preview video whose path arrives in the "yulanvideo" extra, behind a cover layout with a
 * play icon. Tapping the icon hides it and, two seconds later, swaps the cover for the video,
 * which starts once prepared. When playback ends, the cover and icon return so the video can be
 * played again. The continue button opens the phonetic home screen and finishes this one.
 */
package com.nordetor.dmyygjyb.fuyin;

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

@ContentView(R.layout.activity_yulan_main)
public class FuyinYuelanActivity extends BaseActivity {
    private MediaController controller;//使用MediaController来控制视频的播放

    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.play_iv)
    private ImageView play_iv;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.video_view)
    private VideoView videoView;
    /**
     * Cover layout shown over the video area while the video is not playing.
     */
    @ViewInject(R.id.hy_rl)
    private RelativeLayout hy_rl;
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        left_ll.setVisibility(View.VISIBLE);
        title_tv.setText("国际音标");


        controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        Intent intent = getIntent();
        // The path is used as given, without the proxy; a missing or empty extra leaves the video
        // view with no path.
        if(intent != null){
            Bundle bundle = intent.getExtras();
            if(bundle != null){
                final String yulanvideo = bundle.getString("yulanvideo");
                if(yulanvideo != null && !yulanvideo.equals("")){
                    videoView.setVideoPath(yulanvideo);
                }
            }
        }

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion restores the cover state: video hidden, play icon and cover shown,
                // and the controller displayed.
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
                Intent intent = new Intent(FuyinYuelanActivity.this,PhoneticFuyinActivity.class);
                startActivity(intent);
                // Finishing after starting the home screen removes this preview from the back
                // stack.
                finish();
            }
        });
        play_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play_iv.setVisibility(View.GONE);
                // Created during the click on the main thread, so the runnable runs on the UI
                // thread after 2 * 1000 ms.
                Handler handler= new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        hy_rl.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                        // Playback starts only from onPrepared, registered after the video view is
                        // made visible.
                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                videoView.start();

                                videoView.requestFocus();
                            }
                        });
                    }
                };
                handler.postDelayed(runnable,2*1000);
            }
        });
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }
}
