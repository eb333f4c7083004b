/*
 * Shows the type "1" exercises of the first word passed in as JSON and lets the user play each
 * prompt's media, record a spoken attempt and get it scored. Tapping a row's record button once
 * starts an AMR recording. Tapping it again stops the recording, plays it back and sends the file
 * with the question text to the scoring request. The reply arrives on sttHandler, which writes the
 * score into that row's bean and refreshes the list. The rows share the recorder, one MediaPlayer
 * and now_playing_index through activity fields, and the continue button passes the whole word
 * list on to the exercise screen.
 */
package com.nordetor.dmyygjyb.fuyin;

import android.Manifest;
import android.annotation.SuppressLint;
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

/**
 * 跟读
 */
@ContentView(R.layout.activity_do_follow_main)

public class FuyinDoFollowMainActivity extends BaseActivity {

    @ViewInject(R.id.listview)
    private ListViewForScrollView listview;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;
    /**
     * Created only when the intent data parses to a non-empty list; the scoring handler calls
     * notifyDataSetChanged on it.
     */
    private ListViewAdapter listViewAdapter;
    /**
     * Non-null only while a take is in progress; the record button uses null to choose between
     * starting and stopping.
     */
    private AMRAudioRecorder mRecorder;
    /**
     * One player reused for every clip, so starting a new clip cuts off the one playing.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Icon of the clip started last, so the next playAudio call can set it back to idle.
     */
    private ImageView playing_iv;
    /**
     * Row whose take was recorded most recently; -1 until the first recording starts, and stt is
     * only called once it is set.
     */
    private int now_playing_index;
    /**
     * Holds only a file name built from the current time; the directory is added when the recorder
     * is created.
     */
    private String record_path;
    /**
     * Full list kept so the continue button can pass it on unchanged.
     */
    private List<Word> words;
    private List<Word.ExercisesBean> exercisesBeanList;
    /**
     * Full path the recorder reports for the last finished take, used for playback and stored on
     * the scored row.
     */
    private String audio_path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        left_ll.setVisibility(View.VISIBLE);
        title_tv.setText("练一练");
        // An empty or missing extra leaves words null or empty, which takes the toast-and-finish
        // branch below.
        words = JSON.parseArray(getIntent().getStringExtra("datas"), Word.class);
        if (words != null && words.size() > 0) {
            exercisesBeanList = new ArrayList<>();
            // Only the first word's exercises are read, and only those whose type is "1" become
            // rows, so the list can be empty even when words is not.
            if (words.get(0).getExercises() != null && words.get(0).getExercises().size() > 0) {
                for (int i = 0; i < words.get(0).getExercises().size(); i++) {
                    if (words.get(0).getExercises().get(i).getType().equals("1")) {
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
        continue_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FuyinDoFollowMainActivity.this, FuyinDoExerciseActivity.class);
                // Sends the original word list, not the filtered exercises or any scores set on
                // this screen.
                intent.putExtra("datas", JSON.toJSONString(words));
                startActivity(intent);
            }
        });
    }

    private class ListViewAdapter extends SimpleBaseAdapter<Word.ExercisesBean> {
        public ListViewAdapter(Context context, List<Word.ExercisesBean> datas) {
            super(context, datas);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id of their own, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            TextViewTag textViewTag;
            // Views are looked up only for a new row view and cached in a TextViewTag, so recycled
            // rows reuse the lookups.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.do_follow_list_item, parent, false);
                TextView tv1 = view.findViewById(R.id.tv1);
                TextView tv2 = view.findViewById(R.id.tv2);
                ImageView iv_s1 = view.findViewById(R.id.iv_s1);
                ImageView iv_s2 = view.findViewById(R.id.iv_s2);
                ImageView iv_s4 = view.findViewById(R.id.iv_s4);
                ImageView iv_s5 = view.findViewById(R.id.iv_s5);
                ImageView iv_s6 = view.findViewById(R.id.iv_s6);
                ImageView hf_iv = view.findViewById(R.id.hf_iv);
                LinearLayout ll2 = view.findViewById(R.id.ll2);
                LinearLayout score_ll = view.findViewById(R.id.score_ll);
                ImageView plays_iv = view.findViewById(R.id.plays_iv);
                ImageView fayin_iv = view.findViewById(R.id.fayin_iv);
                textViewTag = new TextViewTag(tv1, tv2, iv_s1, iv_s2, iv_s4, iv_s5, iv_s6, hf_iv, ll2, score_ll, plays_iv, fayin_iv);
                view.setTag(textViewTag);
            } else {
                textViewTag = (TextViewTag) view.getTag();
            }
            final Word.ExercisesBean exercisesBean = datas.get(position);
            textViewTag.tv1.setText(Html.fromHtml(exercisesBean.getQuestion()));
            // A row shows its score and replay icon only after it has both a recorded file and a
            // score; stt sets the path before the reply, so the row stays unscored until the
            // handler sets the score.
            if (exercisesBean.getAudio_path() != null && exercisesBean.getScore() != null) {
                textViewTag.iv_s1.setVisibility(View.GONE);
                textViewTag.iv_s2.setVisibility(View.GONE);
                textViewTag.iv_s4.setVisibility(View.GONE);
                textViewTag.iv_s5.setVisibility(View.GONE);
                textViewTag.iv_s6.setVisibility(View.GONE);
                // Three of the five icons are shown for any score: for example 85 shows s4, s5 and
                // s6, 70 shows s4, s5 and s1, and 21 shows s4, s1 and s2.
                if (exercisesBean.getScore() >= 80) {
                    textViewTag.iv_s4.setVisibility(View.VISIBLE);
                    textViewTag.iv_s5.setVisibility(View.VISIBLE);
                    textViewTag.iv_s6.setVisibility(View.VISIBLE);
                } else if (exercisesBean.getScore() >= 60) {
                    textViewTag.iv_s4.setVisibility(View.VISIBLE);
                    textViewTag.iv_s5.setVisibility(View.VISIBLE);
                    textViewTag.iv_s1.setVisibility(View.VISIBLE);
                } else {
                    textViewTag.iv_s4.setVisibility(View.VISIBLE);
                    textViewTag.iv_s1.setVisibility(View.VISIBLE);
                    textViewTag.iv_s2.setVisibility(View.VISIBLE);
                }
                textViewTag.score_ll.setVisibility(View.VISIBLE);
                textViewTag.hf_iv.setVisibility(View.VISIBLE);
                // Tapping the score area replays this row's own recording and animates its replay
                // icon.
                textViewTag.ll2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playAudio(exercisesBean.getAudio_path(), textViewTag.hf_iv);
                    }
                });
            } else {
                // INVISIBLE keeps the icons' space in the layout, while the score area and replay
                // icon are removed entirely with GONE.
                textViewTag.iv_s1.setVisibility(View.INVISIBLE);
                textViewTag.iv_s2.setVisibility(View.INVISIBLE);
                textViewTag.iv_s4.setVisibility(View.INVISIBLE);
                textViewTag.iv_s5.setVisibility(View.INVISIBLE);
                textViewTag.iv_s6.setVisibility(View.INVISIBLE);

                textViewTag.score_ll.setVisibility(View.GONE);
                textViewTag.hf_iv.setVisibility(View.GONE);
            }

            textViewTag.plays_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Appends the media name as a filename parameter to the exercise's media URL
                    // and plays it through the application's proxy rather than from the URL
                    // directly.
                    String proxyUrl = MyApplication.getProxy().getProxyUrl(exercisesBean.mediaurl + "&filename=" + exercisesBean.getMedia());
                    playAudio(proxyUrl,textViewTag.plays_iv);
                }
            });

            textViewTag.fayin_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Permission is requested on every tap, and the record-or-stop logic runs only
                    // in the result callback after a grant.
                    requestPermission(GET_RECORD_AUDIO, new AndroidBasePermissionListener() {
                        @Override
                        public void permissionResult(int requestCode, int[] grantResults) {
                            if (requestCode == GET_RECORD_AUDIO) {
                                if (grantResults.length > 0
                                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    // No recorder means this tap starts a take for this row.
                                    if (mRecorder == null) {
                                        now_playing_index = position;
                                        // The current time in milliseconds keeps each take's file
                                        // name distinct, for example 1700000000000.amr.
                                        record_path = new Date().getTime() + ".amr";
                                        resetRecording();
                                        // Takes go into a yinbiao folder under the app's private
                                        // files directory, which is created on first use.
                                        String path = getApplicationContext().getFilesDir().getAbsolutePath() + "/yinbiao/";
                                        File file = new File(path);
                                        if (!file.exists()) {
                                            file.mkdirs();
                                        }
                                        mRecorder = new AMRAudioRecorder(path, record_path);
                                        mRecorder.start();
                                        textViewTag.fayin_iv.setImageResource(R.mipmap.icon_play);
                                        textViewTag.tv2.setVisibility(View.VISIBLE);
                                    } else {
                                        // A second tap stops the take, plays it back on the row's
                                        // replay icon and sends it for scoring.
                                        if (mRecorder.isRecording()) {
                                            textViewTag.fayin_iv.setImageResource(R.mipmap.role_record0);
                                            textViewTag.tv2.setVisibility(View.GONE);
                                            mRecorder.stop();
                                            audio_path = mRecorder.getAudioFilePath();
                                            playAudio(audio_path, textViewTag.hf_iv);
                                            // The take is scored against the question of the row
                                            // that started it, which can differ from the tapped
                                            // row if recording began elsewhere.
                                            if (now_playing_index != -1) {
                                                File file = new File(audio_path);

                                                stt(file, exercisesBeanList.get(now_playing_index).getQuestion());
                                            }
                                            // Clears mRecorder so the next tap starts a new take.
                                            resetRecording();
                                        }
                                    }
                                } else {
                                    Toast.makeText(FuyinDoFollowMainActivity.this, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, Manifest.permission.RECORD_AUDIO);
                }
            });
            return view;
        }
    }

    /**
     * Stops and drops any recorder; after this, mRecorder is null.
     */
    private void resetRecording() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
    }

    /**
     * Shows a wait dialog that sttHandler dismisses, then posts the file, question and row index;
     * the index comes back as msg.arg1.
     */
    public void stt(File file, String question) {
        dialog = showWaitDialog("评分中...", true, null);
        AsyncHttpPost.getInstance(sttHandler).audioscore2(file, question, now_playing_index);
        // Storing the path on the row lets getView offer the replay once the score arrives.
        exercisesBeanList.get(now_playing_index).setAudio_path(audio_path);
    }

    /**
     * Handles the scoring reply on the main thread, so it can safely update the list and dismiss
     * the dialog.
     */
    @SuppressLint("HandlerLeak")
    Handler sttHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is dismissed before any check, so it closes for every message, including
            // a null one.
            dialog.dismiss();
            if (msg != null) {
                if (msg.what == AsyncHttpPost.HTTP_FUNC_STT) {
                    JSONArray data = (JSONArray) msg.obj;
                    // Reads the first array element as a decimal string and floors it, for example
                    // "73.6" gives 73; a missing element falls back to "-1".
                    int score = (int) Math.floor(Float.parseFloat(data.optString(0, "-1")));
                    // Scores under 20, including the -1 fallback, are raised to 21, so a scored
                    // row always gets the lowest icon set rather than an out-of-range value.
                    if (score < 20) {
                        score = 21;
                    }
                    // arg1 carries back the row whose take was sent, so the score goes to that row
                    // even if another row has started recording since.
                    exercisesBeanList.get(msg.arg1).setScore(score);
                } else {
                    // Any other reply gives the current row a fixed 61, which shows the middle
                    // icon set.
                    exercisesBeanList.get(now_playing_index).setScore(61);
                }
                listViewAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Plays a local file or URL and shows iv as playing from preparation until completion. The
     * first call creates the player, and later calls reset and reuse it.
     */
    private void playAudio(String path, final ImageView iv) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(path);
                // Preparation is asynchronous, so playback and the playing icon start only in
                // onPrepared.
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
                        // Returning false makes MediaPlayer call the completion listener after an
                        // error, which sets the icon back to idle.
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
        // Recorded even if setDataSource failed, so the next call resets this icon.
        playing_iv = iv;
    }


    @Override
    protected void initImmersionBar() {
        // Sets up the immersive status bar around the toolbar view with keyboard handling enabled.
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a recording still running when the screen closes, and frees the player.
        resetRecording();
        // The player is released here and nulled, so it is not used again after the screen closes.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    /**
     * Holds the views of one list row so that recycled row views skip findViewById.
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
