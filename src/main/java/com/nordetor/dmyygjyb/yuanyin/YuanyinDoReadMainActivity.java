/*
 * Shows the first word passed in as JSON: an optional lesson video at the top, left paused on its
 * first frame, and a list of the word's example sentences, each of which plays its audio when
 * tapped. Audio for every row goes through one shared MediaPlayer, and playing_iv remembers which
 * row's icon shows playing so that starting another clip can set that icon back. The continue
 * button asks the server for the word's exercises. The reply arrives in wordExerciseHandler, which
 * turns each positional row into an ExercisesBean and attaches the list to the word. It then opens
 * either the follow screen or the phonetic home screen.
 */
package com.nordetor.dmyygjyb.yuanyin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * @Desc 音源跟着声音读主页面
 *
 */
@ContentView(R.layout.activity_do_read_main)
public class YuanyinDoReadMainActivity extends BaseActivity {
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.video_view)
    private VideoView videoView;
    @ViewInject(R.id.listview)
    private ListViewForScrollView listview;
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;
    @ViewInject(R.id.video_ll)
    private LinearLayout video_ll;
    @ViewInject(R.id.scrollView)
    private ScrollView scrollView;
    /**
     * Created only when the first word has a video; the prepared and completion callbacks both
     * show it.
     */
    private MediaController controller;
    /**
     * One player reused by every row; it is created on the first tap in playAudio and released in
     * onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Icon of the row started last, so the next playAudio call can put it back to the idle image.
     */
    private ImageView playing_iv;
    /**
     * Parsed from the "datas" extra. Only element 0 is read here, but the whole list is sent on to
     * the next screen.
     */
    private List<Word> words;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        left_ll.setVisibility(View.VISIBLE);
        title_tv.setText("跟我读");
        words = JSON.parseArray(getIntent().getStringExtra("datas"), Word.class);
        // A list that comes back null or empty ends in the toast and finish below.
        if (words!=null&&words.size()>0) {
            // The video block is used only when video_brush is non-empty; otherwise its container
            // is hidden and only the examples show.
            if (words.get(0).getVideo_brush()!=null&&words.get(0).getVideo_brush().length()>0) {
                ///创建媒体控制器对象
                controller = new MediaController(this);
                //给视频控制器设置一个锚点（给哪个视频控制），
                controller.setAnchorView(videoView);
                //给videoview设置一个控制器 //真正的展示UI内容
                videoView.setMediaController(controller);
                ///通过proxy获取url地址
                String proxyUrl = MyApplication.getProxy().getProxyUrl(words.get(0).videobrushurl+"&filename="+words.get(0).getVideo_brush());
                // The path is the proxy form of videobrushurl with "&filename=" and video_brush
                // appended, e.g. video_brush "a.mp4" adds "&filename=a.mp4" before proxying.
                videoView.setVideoPath(proxyUrl);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Calling start and then pause at once loads the first frame without
                        // playing on; the controller is then shown so the user can press play.
                        videoView.start();
                        videoView.requestFocus();
                        videoView.pause();
                        controller.show();
                        // Puts the page back at the top once the video is ready.
                        scrollView.scrollTo(0,0);
                    }
                });
                // When the video ends the controller is shown again so it can be replayed.
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        //播放结束时触发的事件
                        controller.show();
                    }
                });
            }else {
                video_ll.setVisibility(View.GONE);
            }
            // Rows are the first word's examples; each row's tap plays its own audio.
            List<Word.ExamplesBean> datas=words.get(0).getExamples();
            ListViewAdapter adapter = new ListViewAdapter(this, datas);
            listview.setAdapter(adapter);
        }else {
            ToastMaker.showShortToast("数据初始化失败");
            finish();
        }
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
                // Requests the exercises of the first word; the result comes back to
                // wordExerciseHandler on the main thread.
                AsyncHttpPost.getInstance(wordExerciseHandler).WordExercises(words.get(0).getWord_id());
            }
        });
    }

    //播放音频
    private void playAudio(final String audioUrl, final ImageView iv) {
        // Plays audioUrl and marks iv as the playing row. The first call builds the player and
        // later calls reset and reuse it. Preparing is asynchronous, so iv switches to icon_play
        // only in onPrepared and returns to role_hf0 on completion.
        if (mediaPlayer==null) {
            mediaPlayer=new MediaPlayer();
            try {
                // setDataSource can throw IOException. It is only logged and no icon changes in
                // that case.
                mediaPlayer.setDataSource(audioUrl);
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
                // Returning false leaves the error unhandled, which makes MediaPlayer call the
                // completion listener and so restore the idle icon.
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
                // reset returns the player to its idle state so a new data source can be set. The
                // listeners are set again so that they refer to the new iv.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(audioUrl);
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
        // Recorded after either branch, even when setDataSource threw, so the next call resets
        // this icon.
        playing_iv = iv;
    }

    /**
     * Binds Word.ExamplesBean items to do_read_list_item rows, reusing recycled views through a
     * TextViewTag holder.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<Word.ExamplesBean> {
        public ListViewAdapter(Context context, List<Word.ExamplesBean> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextViewTag viewTag;
            // A fresh row is inflated once and its child views are cached in the tag, so recycled
            // rows skip findViewById.
            if(convertView==null){
                convertView=layoutInflater.inflate(R.layout.do_read_list_item,parent,false);
                TextView tv1=convertView.findViewById(R.id.tv1);
                TextView tv2=convertView.findViewById(R.id.tv2);
                TextView tv3=convertView.findViewById(R.id.tv3);
                ImageView iv=convertView.findViewById(R.id.play_iv);
                LinearLayout ll = convertView.findViewById(R.id.ll);
                viewTag = new TextViewTag(tv1,tv2,tv3,iv,ll);
                convertView.setTag(viewTag);
            }else{
                viewTag = (TextViewTag)convertView.getTag();
            }

            final Word.ExamplesBean examplesBean = datas.get(position);
            // With a non-empty zh, en and zh are both parsed as HTML into tv1 and tv2. Without it,
            // only en is shown, as plain text. tv3 ends up hidden in both branches, and the play
            // icon is shown in both.
            if(null!= examplesBean.getZh() && examplesBean.getZh().length()>0){
                viewTag.textView2.setVisibility(View.VISIBLE);
                viewTag.textView3.setVisibility(View.VISIBLE);
                viewTag.imageView.setVisibility(View.VISIBLE);
                viewTag.textView1.setText(Html.fromHtml(examplesBean.getEn()));
                viewTag.textView1.setTextColor(Color.RED);
                viewTag.textView2.setText(Html.fromHtml(examplesBean.getZh()));
                viewTag.textView3.setVisibility(View.GONE);
            }else {
                viewTag.textView1.setText(examplesBean.getEn());
                viewTag.textView1.setTextColor(Color.RED);
                viewTag.textView2.setVisibility(View.GONE);
                viewTag.textView3.setVisibility(View.GONE);
                viewTag.imageView.setVisibility(View.VISIBLE);
            }
            // The listener is replaced on every bind, so a recycled row plays the audio of the
            // item it now shows.
            viewTag.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The audio URL is audiourl with "&filename=" and the audio name appended,
                    // passed through the application proxy.
                    String proxyUrl = MyApplication.getProxy().getProxyUrl(examplesBean.audiourl+"&filename="+examplesBean.getAudio());
                    playAudio(proxyUrl, viewTag.imageView);
                }
            });
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * View holder stored as the row's tag; its fields are filled once, when the row is inflated.
     */
    private static class TextViewTag {
        public TextView textView1,textView2,textView3;
        public ImageView imageView;
        public LinearLayout ll;

        public TextViewTag(TextView textView1,TextView textView2,TextView textView3,ImageView imageView,LinearLayout ll) {
            this.textView1 = textView1;
            this.textView2 = textView2;
            this.textView3 = textView3;
            this.imageView = imageView;
            this.ll = ll;
        }
    }

    @Override
    protected void initImmersionBar() {
        // Ties the immersive status bar to the toolbar and lets the layout adjust for the soft
        // keyboard.
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player exists only if a row was tapped; releasing it here frees it when the screen
        // goes away.
        if (mediaPlayer!=null) {
            mediaPlayer.release();
            mediaPlayer=null;
        }
    }

    /**
     * Bound to the main looper so the handler can update views and start activities.
     */
    Handler wordExerciseHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what HTTP_FUNC_WORDEXERCISES is the exercise reply. obj holds one JSONArray per
            // exercise with positional fields: 0 id, 1 type, 3 question, 4 items, 6 answer, 7 media,
            // 8 mediaurl, 9 notes. Fields 2 and 5 are unused. Missing fields fall back to 0 or an
            // empty string.
            if (msg != null && msg.what == AsyncHttpPost.HTTP_FUNC_WORDEXERCISES) {
                JSONArray jsonArrayData = (JSONArray) msg.obj;
                if(null!=jsonArrayData) {
                    List<Word.ExercisesBean> exercisesBeans = new ArrayList<>();
                    // For example, a row [12, 17, x, "q", "a|b", y, "b", "m.mp3", "u", "n"] gives
                    // id "12", type "3" after mapping, question "q", items "a|b", answer "b",
                    // media "m.mp3", mediaurl "u" and notes "n".
                    for (int i = 0; i < jsonArrayData.length(); i++) {
                        Word.ExercisesBean exercisesBean = new Word.ExercisesBean();
                        JSONArray row = jsonArrayData.optJSONArray(i);
                        int id = row.optInt(0, 0);
                        int type = row.optInt(1, 0);
                        String question = row.optString(3, "");
                        String items = row.optString(4, "");
                        String answer = row.optString(6, "");
                        String media = row.optString(7, "");
                        String mediaurl = row.optString(8, "");
                        String notes = row.optString(9, "");

                        //服务端题型转换为本地题型
                        switch (type) {
                            case 8:
                                type = 1;
                                break;
                            case 17:
                                type = 3;
                                break;
                        }

                        exercisesBean.setId(String.valueOf(id));
                        // Every exercise is tied to the first word's id.
                        exercisesBean.setWord_id(words.get(0).getWord_id());
                        exercisesBean.setType(String.valueOf(type));
                        exercisesBean.setQuestion(question);
                        exercisesBean.setItems(items);
                        exercisesBean.setAnswer(answer);
                        exercisesBean.setMedia(media);
                        exercisesBean.mediaurl = mediaurl;
                        exercisesBean.notes = notes;
                        exercisesBeans.add(exercisesBean);
                    }

                    // Replaces any exercises the word already held, so the serialized list carries
                    // exactly this reply.
                    words.get(0).setExercises(exercisesBeans);
                    // With at least one exercise, the whole words list, exercises included, goes
                    // to YuanyinDoFollowMainActivity as JSON under the same "datas" key. An empty
                    // reply shows a toast and opens PhoneticYuanyinActivity instead. This screen
                    // is not finished in either case.
                    if(exercisesBeans.size()>0){
                        Intent intent =  new Intent(YuanyinDoReadMainActivity.this, YuanyinDoFollowMainActivity.class);
                        intent.putExtra("datas", JSON.toJSONString(words));
                        startActivity(intent);
                    }else {
                        ToastMaker.showShortToast("数据整理中..");
                        Intent intent =  new Intent(YuanyinDoReadMainActivity.this, PhoneticYuanyinActivity.class);
                        startActivity(intent);
                    }
                }
            }
        }
    };

}
