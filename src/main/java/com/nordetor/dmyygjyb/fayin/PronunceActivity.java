/*
 * Shows phonetic symbols in a grid, plays each symbol's sound when tapped, and lets the user
 * record and replay their own attempt. initData asks AsyncHttpPost for the word list of a fixed
 * unit. wordHandler turns each reply row into a PhoneticSy with a category code and an attached
 * Word, then installs GridViewAdapter. A grid tap sets nowpsy_index and plays the symbol audio.
 * The record button works only after a selection and toggles an AMR recording in record(), while
 * the playback button replays the file in audio_path. One shared MediaPlayer serves all playback,
 * and onPause and onDestroy pause or release it.
 */
package com.nordetor.dmyygjyb.fayin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.dmyygjyb.BaseActivity;
import com.nordetor.dmyygjyb.R;
import com.nordetor.dmyygjyb.adpter.SimpleBaseAdapter;
import com.nordetor.dmyygjyb.alipay.PayDemoActivity;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.application.MyConstants;
import com.nordetor.dmyygjyb.application.NewUserInfo;
import com.nordetor.dmyygjyb.http.AsyncHttpPost;
import com.nordetor.dmyygjyb.util.SharedUtils;
import com.nordetor.dmyygjyb.view.MyGridView;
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
 * 音标 录音
 */
@ContentView(R.layout.activity_pronuce)
public class PronunceActivity extends BaseActivity {
    @ViewInject(R.id.gridView)
    private MyGridView gridView;


    /**
     * Rebuilt on every successful reply. Grid positions and nowpsy_index index into it.
     */
    private ArrayList<PhoneticSy> phoneticSyArrayList;

    @ViewInject(R.id.left_ll)
    private LinearLayout left_ll;

    //hf_ll回放的布局
    @ViewInject(R.id.hf_ll)
    private LinearLayout hf_ll;

    //录音的布局
    @ViewInject(R.id.ly_ll)
    private LinearLayout ly_ll;

    /**
     * Non-null only between the tap that starts a recording and the tap or pause that stops it, so
     * record() uses null to mean "start a new one".
     */
    private AMRAudioRecorder mRecorder;

    private GridViewAdapter gridViewAdapter;

    /**
     * Word of the symbol last tapped in the grid.
     */
    private Word nowword;

    @ViewInject(R.id.iv1)
    private ImageView iv1;

    @ViewInject(R.id.iv2)
    private ImageView iv2;

    @ViewInject(R.id.tv)
    private TextView tv;

    /**
     * Stays -1 until a symbol is tapped. The record button refuses to start while it is -1, and
     * getView uses it to pick the highlighted cell.
     */
    private int nowpsy_index = -1;

    /**
     * Path of the last finished recording. It is null until the first recording stops, so the
     * playback button does nothing before then.
     */
    private String audio_path;
    private MediaPlayer mediaPlayer;
    /**
     * Icon passed to the most recent playAudio call, kept so the next call can set it back to the
     * idle image.
     */
    private ImageView playing_iv;
    /**
     * Read once when the activity object is created.
     */
    private final NewUserInfo myuser = MyApplication.m_User;

    @Override
    protected void initData() {
        // The reply arrives in wordHandler: what 131 with the rows, or -131 for an empty reply.
        AsyncHttpPost.getInstance(wordHandler).wordlist(MyConstants.SET_UNIT_ID, 0);
    }


    /**
     * 获取单词的音标
     */
    Handler wordHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message codes other than 131 and -131 are ignored.
            if (msg.what == AsyncHttpPost.HTTP_FUNC_WORDLIST) {
                // A fresh list per reply. If the reply has no rows, no adapter is set below, and
                // the grid keeps whatever it showed before.
                phoneticSyArrayList = new ArrayList<>();
                JSONArray rows = (JSONArray) msg.obj;

                if (rows != null) {
                    for (int i = 0; i < rows.length(); i++) {

                        // Each row is an array of columns read by position. The opt calls give 0
                        // or "" for any missing column.
                        JSONArray row = rows.optJSONArray(i);
                        int word_id = row.optInt(0, 0);
                        String en = row.optString(1, "");
                        String zh = row.optString(2, "");
                        String phonetic_name = row.optString(3, "");
                        String audio_phonetic = row.optString(4, "");
                        String audio_phonetic_url = row.optString(5, "");
                        // Only columns 0–5, 8, 9, 12, 13, 18–20 and 22–24 are read. The rest of
                        // the row is ignored.
                        String video_phonetic = row.optString(8, "");
                        String video_phonetic_url = row.optString(9, "");
                        String video_phonetic_brush = row.optString(12, "");
                        String video_phonetic_brush_url = row.optString(13, "");
                        String example_ens = row.optString(18, "");
                        String example_audios = row.optString(19, "");
                        String example_audios_url = row.optString(20, "");
                        String phonetic = row.optString(22, "");
                        String phonetic_voice = row.optString(23, "");
                        String phonetic_voice_url = row.optString(24, "");


                        PhoneticSy phoneticSy = new PhoneticSy();
                        phoneticSy.setEn(en);
                        phoneticSy.setId(String.valueOf(word_id));
                        // Collapses a doubled dash in the display name.
                        phoneticSy.setName(phonetic_name.replace("——", "—"));
                        // The category code comes from the first keyword found in the name, so the
                        // order of these checks decides names that contain more than one. No
                        // keyword maps to 6, and a name with none leaves the code unset here.
                        if (phonetic_name.contains("单元音")) {
                            phoneticSy.setPid(0);
                        } else if (phonetic_name.contains("双元音")) {
                            phoneticSy.setPid(1);
                        } else if (phonetic_name.contains("爆破音")) {
                            phoneticSy.setPid(2);
                        } else if (phonetic_name.contains("摩擦音")) {
                            phoneticSy.setPid(3);
                        } else if (phonetic_name.contains("破擦音")) {
                            phoneticSy.setPid(4);
                        } else if (phonetic_name.contains("鼻音")) {
                            phoneticSy.setPid(5);
                        } else if (phonetic_name.contains("舌侧音")) {
                            phoneticSy.setPid(7);
                        } else if (phonetic_name.contains("半元音")) {
                            phoneticSy.setPid(8);
                        }


                        Word word = new Word();
                        // The book comes from the user's current book, but the unit is always the
                        // fixed constant used for the request.
                        word.setBook_id(String.valueOf(myuser.m_CurBookid));
                        word.setUnit_id(MyConstants.SET_UNIT_ID);
                        word.setWord_id(String.valueOf(word_id));
                        word.setEn(en);
                        word.setZh(zh);
                        word.setPhonetic(phonetic);
                        word.setVideo(video_phonetic);
                        word.videourl = video_phonetic_url;
                        word.audio0url = audio_phonetic_url;
                        word.setAudio_0(audio_phonetic);

                        word.audio2url = phonetic_voice_url;
                        word.setAudio_2(phonetic_voice);
                        word.setVideo_brush(video_phonetic_brush);
                        word.videobrushurl = video_phonetic_brush_url;


                        List<Word.ExamplesBean> examples = new ArrayList<>();
                        // Examples are parsed only when both the sentence and audio strings are
                        // longer than 3 characters. For example, "Hi##你好\r\nBye" gives two
                        // examples: en "Hi" with zh "你好", and en "Bye" with no zh. The j-th audio
                        // name and j-th URL from the "##"-split lists go to the j-th sentence.
                        if (example_ens.length() > 3 && example_audios.length() > 3) {
                            String[] example_ens_st = example_ens.split("\r\n");
                            String[] example_audios_st = example_audios.split("##");
                            String[] example_audios_urls = example_audios_url.split("##");

                            for (int j = 0; j < example_ens_st.length; j++) {
                                Word.ExamplesBean examplesBean = new Word.ExamplesBean();

                                int index = example_ens_st[j].indexOf("##");
                                // The index must be greater than 0, so a line that starts with
                                // "##" is kept whole as English text.
                                if (index > 0) {
                                    examplesBean.setEn(example_ens_st[j].substring(0, index));
                                    examplesBean.setZh(example_ens_st[j].substring(index + 2));

                                } else {
                                    examplesBean.setEn(example_ens_st[j]);
                                }
                                // Guards against fewer audio entries than sentences. Extra
                                // sentences get no audio.
                                if (j < example_audios_st.length)
                                    examplesBean.setAudio(example_audios_st[j]);
                                if (j < example_audios_urls.length)
                                    examplesBean.audiourl = example_audios_urls[j];
                                examples.add(examplesBean);
                            }
                        }
                        word.setExamples(examples);


                        phoneticSy.pword = word;

                        phoneticSyArrayList.add(phoneticSy);
                    }

                }

                // The adapter is replaced only when at least one row was parsed.
                if (phoneticSyArrayList != null && phoneticSyArrayList.size() > 0) {
                    gridViewAdapter = new GridViewAdapter(PronunceActivity.this, phoneticSyArrayList);
                    gridView.setAdapter(gridViewAdapter);
                }
            } else if (msg.what == -AsyncHttpPost.HTTP_FUNC_WORDLIST) {
                ToastMaker.showShortToast("获取音标错误");
            }
        }
    };

    @Override
    protected void setListener() {
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The same button starts and stops recording. Any symbol or playback sound is paused so it
        // does not overlap the recording.
        ly_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //需先选择音标
                if (nowpsy_index == -1) {
                    ToastMaker.showShortToast("请先选择音标！");
                } else {
                    record();
                    //暂停当前播放
                    if (mediaPlayer != null)
                        mediaPlayer.pause();
                }
            }
        });

        hf_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replays the last finished recording and swaps iv1 between playing and idle
                // icons.
                if (audio_path != null) {
                    playAudio(audio_path, iv1);
                }
            }
        });
    }

    /**
     * Toggles recording after the microphone permission is granted. With no recorder it starts a
     * new file; with a running recorder it stops, plays the result back and shows the playback
     * button. A recorder that exists but is not recording is left alone.
     */
    private void record() {
        // The request code must match the case below, or the result is ignored.
        requestPermission(GET_RECORD_AUDIO, new AndroidBasePermissionListener() {
            @Override
            public void permissionResult(int requestCode, int[] grantResults) {
                switch (requestCode) {
                    case GET_RECORD_AUDIO: {
                        // An empty result array means the request was interrupted and is treated
                        // as a denial.
                        if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                            if (mRecorder == null) {
                                //录音时隐藏回放
                                hf_ll.setVisibility(View.GONE);

                                // The file is named by the current time in milliseconds, so each
                                // recording gets a new file under the files directory's "yinbiao"
                                // folder.
                                String fi_name = (new Date()).getTime() + ".amr";
                                resetRecording();
                                String audioFileParentPath = MyApplication.getInstance().getFilesDir().getAbsolutePath() + "/yinbiao/";
                                File file = new File(audioFileParentPath);
                                if (!file.exists()) {
                                    file.mkdirs();
                                }
                                mRecorder = new AMRAudioRecorder(audioFileParentPath, fi_name);
                                mRecorder.start();
                                tv.setText("正在录音中...");
                                iv2.setImageResource(R.mipmap.icon_play);

                            } else if (mRecorder.isRecording()) {
                                // Stopped before the path is read, so the file is complete when
                                // playback starts.
                                mRecorder.stop();
                                audio_path = mRecorder.getAudioFilePath();
                                playAudio(audio_path, iv1);
                                // nowpsy_index is valid here because the record button only calls
                                // record() after a selection.
                                tv.setText(phoneticSyArrayList.get(nowpsy_index).getEn() + " " + phoneticSyArrayList.get(nowpsy_index).getName());
                                hf_ll.setVisibility(View.VISIBLE);
                                // Clears mRecorder so the next tap starts a new recording instead
                                // of stopping this one.
                                resetRecording();
                                iv2.setImageResource(R.mipmap.role_record0);
                            }
                        } else {
                            Toast.makeText(PronunceActivity.this, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Stops and drops the recorder, and does nothing when none exists.
     */
    private void resetRecording() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
    }

    /**
     * A single MediaPlayer is reused. iv is null for symbol playback from the grid, so that
     * playback changes no icon.
     */
    private void playAudio(String path, final ImageView iv) {

        // The first call creates the player. Later calls reset and reuse it, so only one sound
        // plays at a time.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            try {
                mediaPlayer.setDataSource(path);
                // Preparation is asynchronous: playback and the playing icon start in onPrepared,
                // not here.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        if (iv != null)
                            iv.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (iv != null)
                            iv.setImageResource(R.mipmap.role_hf0);
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning false makes MediaPlayer call the completion listener too, so
                        // an error still sets the icon back to idle.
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
                if (playing_iv != null)
                    playing_iv.setImageResource(R.mipmap.role_hf0);
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();

                        if (iv != null)
                            iv.setImageResource(R.mipmap.icon_play);

                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (iv != null)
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
        // Remembered for the next call. It is null after a grid tap, so a following recording
        // playback resets no icon.
        playing_iv = iv;


    }

    /**
     * Binds each PhoneticSy to a dogame_item cell. It sets the label, a background colour and the
     * lock overlay, and installs the tap handler that selects and plays the symbol.
     */
    private class GridViewAdapter extends SimpleBaseAdapter<PhoneticSy> {
        public GridViewAdapter(Context context, List<PhoneticSy> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextViewTag holder = null;

            // Recycles cells: a new cell stores its views in a TextViewTag, and a reused cell
            // reads them back from its tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.dogame_item, parent, false);
                TextView textView = convertView.findViewById(R.id.tv);
                LinearLayout ll = convertView.findViewById(R.id.ll);
                LinearLayout lock_ll = convertView.findViewById(R.id.lock_ll);

                holder = new TextViewTag(textView, ll, lock_ll);
                convertView.setTag(holder);
            } else {
                holder = (TextViewTag) convertView.getTag();
            }


            PhoneticSy phoneticSy = datas.get(position);
            holder.textView.setText(phoneticSy.getEn());

            // The selected cell's white highlight overrides its category colour. Codes 8 and 7 are
            // checked before the other categories.
            if (position == nowpsy_index) {
                holder.ll.setBackgroundColor(Color.parseColor("#ffffff"));
            } else if (phoneticSy.getPid() == 8) {
                //半元音
                holder.ll.setBackgroundColor(Color.parseColor("#FFE0E0"));
            } else if (phoneticSy.getPid() == 7) {
                //舌侧音
                holder.ll.setBackgroundColor(Color.parseColor("#F3E0F5"));
            } else {

                if (phoneticSy.getPid() == 0) {
                    //单元音
                    holder.ll.setBackgroundColor(Color.parseColor("#E0E3F5"));
                } else if (phoneticSy.getPid() == 1) {
                    //双元音
                    holder.ll.setBackgroundColor(Color.parseColor("#E0F4F5"));
                } else if (phoneticSy.getPid() == 2) {
                    //爆破音
                    holder.ll.setBackgroundColor(Color.parseColor("#E0F5E1"));
                } else if (phoneticSy.getPid() == 3) {
                    //摩擦音
                    holder.ll.setBackgroundColor(Color.parseColor("#F1F5E1"));
                } else if (phoneticSy.getPid() == 4) {
                    //破擦音
                    holder.ll.setBackgroundColor(Color.parseColor("#f9cbda"));
                } else if (phoneticSy.getPid() == 5) {
                    //鼻音
                    holder.ll.setBackgroundColor(Color.parseColor("#E9BEA0"));
                }


            }

            // Positions 0–4 are always free. From position 5 on, a cell is unlocked only when the
            // book status is "1" or m_checkstatus is set. For example, position 5 with status "0"
            // and no check shows the lock. The else-if is the exact opposite of the first
            // condition, so one branch always runs.
            if (SharedUtils.getBookStatus(MyApplication.getInstance()).equals("1") || position < 5 || myuser.m_checkstatus) {
                //免费或者已经购买或申请状态
                holder.lock_ll.setVisibility(View.GONE);
            } else if (!SharedUtils.getBookStatus(MyApplication.getInstance()).equals("1") && position >= 5 && !myuser.m_checkstatus) {
                //没有购买，显示锁
                holder.lock_ll.setVisibility(View.VISIBLE);

            }


            /*绑定点击事件*/
            holder.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same condition as the lock above, so a locked cell opens the payment screen
                    // instead of playing.
                    if (!SharedUtils.getBookStatus(MyApplication.getInstance()).equals("1") && position >= 5 && !myuser.m_checkstatus) {
                        //未解锁，进入支付页面
                        Intent intent = new Intent(PronunceActivity.this, PayDemoActivity.class);
                        startActivity(intent);

                    } else {

                        // Taps during a recording only show a toast and leave the selection
                        // unchanged.
                        if (mRecorder != null && mRecorder.isRecording()) {
                            //录音中
                            ToastMaker.showShortToast("正在录音中...");
                        } else {
                            tv.setVisibility(View.VISIBLE);
                            tv.setText(phoneticSy.getEn() + " " + phoneticSy.getName());

                            //选择的音标
                            nowpsy_index = position;
                            // Redraws all cells so the highlight moves to the new selection.
                            gridViewAdapter.notifyDataSetChanged();

                            nowword = phoneticSyArrayList.get(nowpsy_index).pword;
                            if (nowword != null) {
                                //播放音标
                                String proxyUrl = MyApplication.getProxy().getProxyUrl(nowword.audio0url + "&filename=" + nowword.getAudio_0());
                                // A null icon means symbol playback changes no icon.
                                playAudio(proxyUrl, null);
                            }
                        }
                    }
                }
            });


            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // Item ids are plain positions.
            return position;
        }


    }

    /**
     * Caches a cell's views so getView does not search for them again on reuse.
     */
    private static class TextViewTag {
        public TextView textView;
        public LinearLayout ll;
        public LinearLayout lock_ll;

        public TextViewTag(TextView textView, LinearLayout ll, LinearLayout lock_ll) {
            this.textView = textView;
            this.ll = ll;
            this.lock_ll = lock_ll;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        if (mRecorder != null && mRecorder.isRecording()) {
            resetRecording();
            iv2.setImageResource(R.mipmap.role_record0);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the shared player and clears the field, so no later call reuses a released
        // player.
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
