/*
 * Runs a pronunciation practice screen: the "datas" extra is parsed into words, and the first
 * word's exercises of type "1" become the rows of a list. Each row can play a reference clip,
 * record the learner's take as an AMR file, play the take back and send it for scoring. The score
 * comes back through sttHandler on the main thread and is drawn as a set of three icons.
 * now_playing_index ties a recording to its row from the tap that starts it until the score
 * arrives, and whether mRecorder is null tells the mic button to start or to stop. One MediaPlayer
 * is reused for every clip, and playing_iv remembers whose icon to reset; the continue button
 * hands the word list on to YuanyinDoExerciseActivity.
 */
package com.nordetor.dmyygjyb.yuanyin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.gyf.barlibrary.ImmersionBar;
import com.nordetor.dmyygjyb.BaseActivity;
import com.nordetor.dmyygjyb.R;
import com.nordetor.dmyygjyb.adpter.SimpleBaseAdapter;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.http.AsyncHttpPost;
import com.nordetor.dmyygjyb.view.ListViewForScrollView;
import com.nordetor.dmyygjyb.view.ToastMaker;
import com.nordetor.dmyygjyb.word.Word;
import com.water.amraudiorecorder.AMRAudioRecorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_do_follow_main)
public class YuanyinDoFollowMainActivity extends BaseActivity {

    @ViewInject(R.id.listview)
    private ListViewForScrollView listview;
    /**
     * Non-null only while a take is being recorded; the mic handler starts a new recording when it
     * is null, and resetRecording sets it back to null after each stop.
     */
    private AMRAudioRecorder mRecorder;
    /**
     * Full path of the last finished take, read from the recorder when it stops and then copied
     * onto the scored row in stt.
     */
    private String audio_path;
    /**
     * File name for the next take: the current time in milliseconds plus ".amr", so each take gets
     * its own file in the yinbiao folder.
     */
    private String record_path;
    private ListViewAdapter listViewAdapter;
    /**
     * Row whose take is being recorded or was last sent; -1 until the first recording starts, and
     * the upload is skipped while it is still -1.
     */
    private int now_playing_index;
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;
    /**
     * Whole parsed list; only its first word feeds the rows, but all of it is serialized again for
     * the next screen.
     */
    private List<Word> words;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The @ViewInject views are used right after super.onCreate, so they must already be bound
        // by the time it returns, or these calls fail.
        left_ll.setVisibility(View.VISIBLE);
        title_tv.setText("练一练");
        words = JSON.parseArray(getIntent().getStringExtra("datas"), Word.class);
        // A missing or empty list takes the else branch, which shows a toast and closes the
        // screen.
        if (words != null && words.size() > 0) {
            exercisesBeanList = new ArrayList<>();
            // If the first word has no exercises, or none of type "1", the list stays empty and
            // the screen still opens.
            if (words.get(0).getExercises()!=null && words.get(0).getExercises().size()>0){
                for (int i = 0; i < words.get(0).getExercises().size(); i++) {
                    if (words.get(0).getExercises().get(i).getType().equals("1")){
                        exercisesBeanList.add(words.get(0).getExercises().get(i));
                    }
                }
            }
            listViewAdapter = new ListViewAdapter(this, exercisesBeanList);
            listview.setAdapter(listViewAdapter);
            now_playing_index = -1;
        } else {
            ToastMaker.showShortToast("数据初始化失败");
            finish();
        }
    }

    /**
     * Row data for the adapter; rows are changed in place by setScore and setAudio_path and then
     * redrawn through notifyDataSetChanged.
     */
    private List<Word.ExercisesBean> exercisesBeanList;

    @Override
    protected void initView() {
        super.initView();
    }

    @Override
    protected void setListener() {
        super.setListener();
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        continue_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(YuanyinDoFollowMainActivity.this, YuanyinDoExerciseActivity.class);
                // Serializes words as they are at the moment of the tap.
                intent.putExtra("datas", JSON.toJSONString(words));
                startActivity(intent);
            }
        });
    }

    /**
     * Does nothing when no recorder exists, so it can be called both after a stop and from
     * onDestroy.
     */
    private void resetRecording() {
        if (null == mRecorder) {
            return;
        }

        mRecorder.stop();
        mRecorder = null;
    }

    /**
     * Bound to the main looper so handleMessage can touch the dialog and the adapter whatever
     * thread AsyncHttpPost replies from.
     */
    Handler sttHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Closes the wait dialog opened in stt before any result is applied.
            dialog.dismiss();
            if (msg != null) {
                // An HTTP_FUNC_STT reply carries a JSONArray whose first item is the score; any
                // other code gives the row a fixed 61.
                if (msg.what == AsyncHttpPost.HTTP_FUNC_STT) {
                    String scoreText = ((JSONArray) msg.obj).optString(0, "-1");
                    // Worked numbers: "85.6" floors to 85 and is kept; "17.3" floors to 17 and is
                    // raised to 21; a missing first item gives the default "-1", which also
                    // becomes 21. A scored row therefore shows at least 21, which getView draws in
                    // the lowest band.
                    int score = (int) Math.floor(Float.parseFloat(scoreText));
                    if (score < 20) {
                        score = 21;
                    }
                    //更新答题数据
                    // arg1 carries back the row whose take was sent, so the score goes to that row
                    // even if another row has started recording since.
                    exercisesBeanList.get(msg.arg1).setScore(score);
                } else {
                    // This fallback uses now_playing_index at the time the reply arrives, not the
                    // row carried in arg1.
                    exercisesBeanList.get(now_playing_index).setScore(61);
                }
                listViewAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Opens the wait dialog that handleMessage dismisses and sends the take with the question text
     * and the row index. It then stores the take's path on the row; getView shows the score and
     * replay only once both the path and the score are set.
     */
    public void stt(File file, String question) {
        dialog = showWaitDialog("评分中...", true, null);
        AsyncHttpPost.getInstance(sttHandler).audioscore2(file, question, now_playing_index);
        exercisesBeanList.get(now_playing_index).setAudio_path(audio_path);
    }


    @Override
    protected void initImmersionBar() {
        //设置共同沉浸式样式
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a recording that is still running when the screen closes, and frees the player.
        resetRecording();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Draws one row per type-"1" exercise and wires its three buttons: reference clip, mic and
     * replay.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<Word.ExercisesBean> {


        public ListViewAdapter(Context context, List<Word.ExercisesBean> datas) {
            super(context, datas);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag viewTag;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.do_follow_list_item, parent, false);
                TextView tv1 = convertView.findViewById(R.id.tv1);
                TextView tv2 = convertView.findViewById(R.id.tv2);

                ImageView iv_s1 = convertView.findViewById(R.id.iv_s1);
                ImageView iv_s2 = convertView.findViewById(R.id.iv_s2);
                ImageView iv_s4 = convertView.findViewById(R.id.iv_s4);
                ImageView iv_s5 = convertView.findViewById(R.id.iv_s5);
                ImageView iv_s6 = convertView.findViewById(R.id.iv_s6);
                ImageView hf_iv = convertView.findViewById(R.id.hf_iv);
                LinearLayout ll2 = convertView.findViewById(R.id.ll2);
                LinearLayout score_ll = convertView.findViewById(R.id.score_ll);
                ImageView plays_iv = convertView.findViewById(R.id.plays_iv);
                ImageView fayin_iv = convertView.findViewById(R.id.fayin_iv);

                viewTag = new TextViewTag(tv1, tv2, iv_s1, iv_s2, iv_s4, iv_s5, iv_s6, hf_iv, ll2, score_ll, plays_iv, fayin_iv);
                convertView.setTag(viewTag);
            } else {
                viewTag = (TextViewTag) convertView.getTag();
            }
            final Word.ExercisesBean exercisesBean = datas.get(position);
            // Question text is HTML and is rendered as styled text.
            viewTag.tv1.setText(Html.fromHtml(exercisesBean.getQuestion()));
            if (exercisesBean.getAudio_path() != null && exercisesBean.getScore() != null) {
                viewTag.iv_s1.setVisibility(View.GONE);
                viewTag.iv_s2.setVisibility(View.GONE);
                viewTag.iv_s4.setVisibility(View.GONE);
                viewTag.iv_s5.setVisibility(View.GONE);
                viewTag.iv_s6.setVisibility(View.GONE);

                // Each band shows three of the five icons after all five are hidden: 85 shows s4,
                // s5 and s6; 61 (the fallback) shows s4, s5 and s1; 21 shows s4, s1 and s2.
                if (exercisesBean.getScore() >= 80) {
                    viewTag.iv_s4.setVisibility(View.VISIBLE);
                    viewTag.iv_s5.setVisibility(View.VISIBLE);
                    viewTag.iv_s6.setVisibility(View.VISIBLE);
                } else if (exercisesBean.getScore() >= 60) {
                    viewTag.iv_s4.setVisibility(View.VISIBLE);
                    viewTag.iv_s5.setVisibility(View.VISIBLE);
                    viewTag.iv_s1.setVisibility(View.VISIBLE);
                } else {
                    viewTag.iv_s4.setVisibility(View.VISIBLE);
                    viewTag.iv_s1.setVisibility(View.VISIBLE);
                    viewTag.iv_s2.setVisibility(View.VISIBLE);
                }
                viewTag.score_ll.setVisibility(View.VISIBLE);

                viewTag.hf_iv.setVisibility(View.VISIBLE);
                // Replays this row's own saved take, with hf_iv as its playing indicator.
                viewTag.ll2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //播放回放
                        playAudio(exercisesBean.getAudio_path(), viewTag.hf_iv);
                    }
                });
            } else {
                // INVISIBLE keeps the icons' space, so unscored rows keep the same layout, while
                // the score block and the replay icon collapse with GONE.
                viewTag.iv_s1.setVisibility(View.INVISIBLE);
                viewTag.iv_s2.setVisibility(View.INVISIBLE);
                viewTag.iv_s4.setVisibility(View.INVISIBLE);
                viewTag.iv_s5.setVisibility(View.INVISIBLE);
                viewTag.iv_s6.setVisibility(View.INVISIBLE);
                viewTag.score_ll.setVisibility(View.GONE);
                viewTag.hf_iv.setVisibility(View.GONE);

            }

            viewTag.plays_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reference clip URL is the row's mediaurl with a filename parameter
                    // added, passed through the application's proxy before playback.
                    String url = exercisesBean.mediaurl + "&filename=" + exercisesBean.getMedia();
                    //播放正确语音
                    String proxyUrl = MyApplication.getProxy().getProxyUrl(url);
                    playAudio(proxyUrl, viewTag.plays_iv);

                }
            });


            // The mic button toggles: the first tap starts recording for this row, and the next
            // tap stops it, plays the take back and sends it for scoring.
            viewTag.fayin_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request code must match the check in the callback.
                    requestPermission(GET_RECORD_AUDIO, new AndroidBasePermissionListener() {
                        @Override
                        public void permissionResult(int requestCode, int[] grantResults) {
                            if (requestCode == GET_RECORD_AUDIO) {
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    //录音处理：开始录音，或停止录音后回放并上传评分
                                    if (mRecorder == null) {
                                        // The row index is taken only when recording starts, so a
                                        // stop tap on any row scores the row where recording
                                        // began.
                                        now_playing_index = position;
                                        record_path = new Date().getTime() + ".amr";
                                        //开始录音
                                        resetRecording();
                                        // Takes go under the app's files directory in yinbiao,
                                        // which is created first if missing so the recorder can
                                        // write there.
                                        String path = getApplicationContext().getFilesDir().getAbsolutePath() + "/yinbiao/";
                                        File file = new File(path);
                                        if (!file.exists()) {
                                            file.mkdirs();
                                        }
                                        mRecorder = new AMRAudioRecorder(path, record_path);
                                        mRecorder.start();
                                        // icon_play marks a running recording, and tv2 is shown
                                        // until the stop tap hides it again.
                                        viewTag.fayin_iv.setImageResource(R.mipmap.icon_play);
                                        viewTag.tv2.setVisibility(View.VISIBLE);
                                    } else if (mRecorder.isRecording()) {
                                        viewTag.fayin_iv.setImageResource(R.mipmap.role_record0);
                                        viewTag.tv2.setVisibility(View.GONE);
                                        //关闭录音并返回
                                        mRecorder.stop();
                                        // The path is read before resetRecording drops the
                                        // recorder, since it is needed for playback, upload and
                                        // the row's audio path.
                                        audio_path = mRecorder.getAudioFilePath();
                                        //播放音频回放
                                        playAudio(audio_path, viewTag.hf_iv);
                                        //上传获取评分
                                        if (now_playing_index != -1) {
                                            File file = new File(audio_path);
                                            stt(file, exercisesBeanList.get(now_playing_index).getQuestion());
                                        }
                                        // Clears mRecorder so the next mic tap starts a new
                                        // recording.
                                        resetRecording();
                                    }
                                } else {
                                    // Shown when the permission is refused; no recorder is created
                                    // and the row is unchanged.
                                    Toast.makeText(YuanyinDoFollowMainActivity.this, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, Manifest.permission.RECORD_AUDIO);
                }
            });
            return convertView;
        }

        /**
         * Row position doubles as the id, since exercises carry no id of their own here.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * One player shared by every clip, created on the first playAudio call, reset for each later
     * one and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Icon of the last clip requested, so the next call can set it back to its idle image.
     */
    private ImageView playing_iv;

    /**
     * Plays a file path or URL and swaps iv to icon_play when playback starts and back to role_hf0
     * when it ends. Starting a new clip cuts off the one before.
     */
    private void playAudio(String path, ImageView iv) {

        //播放音频回放
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepareAsync();
                // Setting the listeners after prepareAsync still works, because onPrepared is
                // delivered through the main thread's message queue after this method returns.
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
                        // Returning false makes MediaPlayer call the completion listener, so a
                        // failed clip also sets its icon back to role_hf0.
                        return false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // reset drops the clip without calling its completion listener, so the icon it
                // showed as playing is set back first.
                playing_iv.setImageResource(R.mipmap.role_hf0);
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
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
        // Set after either branch; the first call never reads it, and every later call resets this
        // icon before reusing the player.
        playing_iv = iv;
    }

    /**
     * Holds a row's views once inflated, so getView looks each one up only when a new row is
     * created.
     */
    public static class TextViewTag {
        private final TextView tv1;
        private final TextView tv2;
        private final ImageView iv_s1;
        private final ImageView iv_s2;
        private final ImageView iv_s4;
        private final ImageView iv_s5;
        private final ImageView iv_s6;
        private final ImageView hf_iv;
        private final LinearLayout score_ll;
        private final LinearLayout ll2;
        private final ImageView plays_iv;
        private final ImageView fayin_iv;


        public TextViewTag(TextView tv1, TextView tv2, ImageView iv_s1, ImageView iv_s2, ImageView iv_s4, ImageView iv_s5, ImageView iv_s6, ImageView hf_iv, LinearLayout ll2, LinearLayout score_ll, ImageView plays_iv, ImageView fayin_iv) {
            this.tv1 = tv1;
            this.tv2 = tv2;
            this.iv_s1 = iv_s1;
            this.iv_s2 = iv_s2;
            this.iv_s4 = iv_s4;
            this.iv_s5 = iv_s5;
            this.iv_s6 = iv_s6;
            this.hf_iv = hf_iv;
            this.score_ll = score_ll;
            this.ll2 = ll2;
            this.plays_iv = plays_iv;
            this.fayin_iv = fayin_iv;
        }
    }
}
