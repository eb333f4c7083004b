/*
 * Shows the first word passed in as JSON under the "datas" extra: an optional video played through
 * the application's proxy, and a list of example sentences whose rows play their own audio when
 * tapped. Only the first element of the parsed word list is used, and the list is kept in a field
 * so the handler can later attach exercises to it. Pressing continue requests that word's
 * exercises. The reply is handled on the main thread and turned into exercise beans, and the word
 * list is then forwarded as JSON to the follow-up screen, or the phonetic home screen opens when
 * no exercise came back. A single MediaPlayer is shared by all example rows and released when the
 * activity is destroyed.
 */
package com.nordetor.dmyygjyb.fuyin;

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

@ContentView(R.layout.activity_do_read_main)
public class FuyinDoReadMainActivity extends BaseActivity {

    /**
     * onCreate uses these injected views right after super.onCreate, so the xUtils binding must
     * have run by then.
     */
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.scrollView)
    private ScrollView scrollView;
    @ViewInject(R.id.video_view)
    private VideoView videoView;
    @ViewInject(R.id.listview)
    private ListViewForScrollView listview;
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;
    @ViewInject(R.id.video_ll)
    private LinearLayout video_ll;

    /**
     * Word list parsed from the intent. Only index 0 is read, by onCreate, the continue button and
     * the handler, which also stores the fetched exercises on it.
     */
    private  List<Word> words ;
    /**
     * One player reused by every example row: created on the first tap, reset on later taps,
     * released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Icon of the row whose clip was started last, so the next tap can set it back to the idle
     * image before the player is reset.
     */
    private ImageView playing_iv;
    private MediaController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        left_ll.setVisibility(View.VISIBLE);
        title_tv.setText("跟我读");
        // A null or empty parse result leads to the toast and finish() below.
        words = JSON.parseArray(getIntent().getStringExtra("datas"), Word.class);
        if(words != null && words.size() > 0){
            // The video is set up only when video_brush is non-empty; otherwise the whole video
            // section is hidden and the controller stays null.
            if(words.get(0).getVideo_brush()!= null && words.get(0).getVideo_brush().length()>0){
                controller = new MediaController(this);
                controller.setAnchorView(videoView);
                videoView.setMediaController(controller);
                // The path is videobrushurl, then "&filename=", then video_brush, mapped through
                // the application's proxy; for example "base?id=1" and "a.mp4" give
                // "base?id=1&filename=a.mp4" before mapping.
                String proxyUrl = MyApplication.getProxy().getProxyUrl(words.get(0).videobrushurl+"&filename="+words.get(0).getVideo_brush());
                videoView.setVideoPath(proxyUrl);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Starting and at once pausing leaves the video loaded and stopped at its
                        // beginning, with the controller shown so the user can start it.
                        videoView.start();

                        videoView.requestFocus();

                        // 暂停视频
                        videoView.pause();

                        //让MediaController组件显示出来
                        controller.show();

                        //让ScrollView滚到最上面
                        scrollView.scrollTo(0, 0);

                    }
                });
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        controller.show();
                    }
                });

            }else {
                video_ll.setVisibility(View.GONE);
            }
            List<Word.ExamplesBean> list = words.get(0).getExamples();
            ListViewAdapter adapter = new ListViewAdapter(this,list);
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

                // The reply arrives in wordExerciseHandler with what HTTP_FUNC_WORDEXERCISES.
                AsyncHttpPost.getInstance(wordExerciseHandler).WordExercises(words.get(0).getWord_id());
            }
        });
    }
    /**
     * Bound to the main looper, so the parsing and startActivity calls below run on the UI thread
     * whichever thread sends the reply.
     */
    Handler wordExerciseHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg == null)
            {

            }else {
                switch (msg.what){
                    // HTTP_FUNC_WORDEXERCISES carries the exercise rows as a JSONArray whose
                    // elements must themselves be JSONArrays. Any other code is ignored.
                    case AsyncHttpPost.HTTP_FUNC_WORDEXERCISES: {
                        if(msg.obj != null ){
                            JSONArray jsonArray = (JSONArray)msg.obj;
                            if(jsonArray != null){
                                List<Word.ExercisesBean> beanlist = new ArrayList<>();

                                // Rows are positional: column 0 is the id, 1 the server type, 3
                                // the question, 4 the items, 6 the answer, 7 the media name, 8 the
                                // media URL base and 9 the notes; columns 2 and 5 are not read.
                                // Missing ints read as 0 and missing strings as empty.
                                for(int i=0; i<jsonArray.length();i++){
                                    Word.ExercisesBean exercisesBean = new Word.ExercisesBean();
                                    JSONArray row = jsonArray.optJSONArray(i);
                                    int id = row.optInt(0,0);
                                    int serverType = row.optInt(1,0);
                                    String question = row.optString(3,"");
                                    String items = row.optString(4,"");
                                    String answer = row.optString(6,"");
                                    String media = row.optString(7,"");
                                    String mediaurl = row.optString(8,"");
                                    String notes = row.optString(9,"");

                                    // Server types are mapped to local ones: 8 becomes 1, 17
                                    // becomes 3, and any other value, such as 5, is kept. A type
                                    // 17 row thus ends up as "3", the only type
                                    // FuyinDoSayFastActivity lists.
                                    int type = 0;
                                    if(serverType == 8){
                                        type = 1;
                                    }else if(serverType == 17){
                                        type = 3;
                                    }else {
                                        type = serverType;
                                    }
                                    // Ids and types are stored as strings, and every exercise gets
                                    // the first word's word_id.
                                    exercisesBean.setId(String.valueOf(id));
                                    exercisesBean.setWord_id(words.get(0).getWord_id());
                                    exercisesBean.setType(String.valueOf(type));
                                    exercisesBean.setQuestion(question);
                                    exercisesBean.setItems(items);
                                    exercisesBean.setAnswer(answer);
                                    exercisesBean.setMedia(media);
                                    exercisesBean.mediaurl = mediaurl;
                                    exercisesBean.notes=notes;
                                    beanlist.add(exercisesBean);
                                }

                                // The exercises are attached to the first word before
                                // serialization, so the next screen receives them inside the same
                                // "datas" JSON.
                                words.get(0).setExercises(beanlist);
                                // With at least one row the word goes on to the follow-up screen;
                                // an empty reply shows a toast and opens the phonetic home screen
                                // instead. Neither branch finishes this activity.
                                if(beanlist.size() >0){
                                    Intent intent = new Intent(FuyinDoReadMainActivity.this, FuyinDoFollowMainActivity.class);
                                    intent.putExtra("datas", JSON.toJSONString(words));
                                    startActivity(intent);
                                }else {
                                    ToastMaker.showShortToast("数据整理中..");
                                    Intent intent = new Intent(FuyinDoReadMainActivity.this, PhoneticFuyinActivity.class);
                                    startActivity(intent);
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    };
    /**
     * View holder for one example row, kept in the row's tag so a recycled row reuses its
     * looked-up views.
     */
    private static class TextViewTag{
        public LinearLayout ll;
        public TextView textView1;
        public TextView textView2;
        public  TextView textView3;
        public ImageView imageView;
        public TextViewTag(TextView textView1,TextView textView2,TextView textView3,ImageView imageView,LinearLayout ll){
            this.textView1 = textView1;
            this.textView2 = textView2;
            this.textView3=textView3;
            this.imageView = imageView;
            this.ll = ll;

        }
    }

    /**
     * Plays url and marks iv as playing. The first call creates the shared player and later calls
     * reset it before loading, so at most one clip plays at a time. iv shows the playing image
     * once asynchronous preparation ends and the idle image on completion.
     */
    private void playAudio(String url, ImageView iv){
        if(mediaPlayer == null){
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
                        // Returning false lets MediaPlayer go on to call the completion listener,
                        // which restores the idle image.
                        return false;
                    }
                });
            } catch (IOException e) {
                // If loading fails the player stays allocated, so the next call takes the reset
                // branch.
                e.printStackTrace();
            }
        }else {
            try {
                // reset drops the clip without calling its completion listener, so the icon it
                // showed as playing is set back first.
                playing_iv.setImageResource(R.mipmap.role_hf0);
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
        // Recorded even after a failed load, so the next call always has a previous icon to
        // restore.
        playing_iv = iv;
    }

    private class ListViewAdapter extends SimpleBaseAdapter<Word.ExamplesBean> {

        public ListViewAdapter(Context context, List<Word.ExamplesBean> datas) {
            super(context, datas);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            TextViewTag tag;
            // Only new rows are inflated and looked up; recycled rows take the holder from their
            // tag.
            if(convertView == null){


                convertView =layoutInflater.inflate(R.layout.do_read_list_item, viewGroup, false);


                TextView textView1 = convertView.findViewById(R.id.tv1);
                TextView textView2 = convertView.findViewById(R.id.tv2);
                TextView textView3 = convertView.findViewById(R.id.tv3);
                ImageView imageView = convertView.findViewById(R.id.play_iv);
                LinearLayout linearLayout = convertView.findViewById(R.id.ll);
                tag = new TextViewTag(textView1,textView2,textView3,imageView,linearLayout);
                convertView.setTag(tag);

            }else{
                tag = (TextViewTag)convertView.getTag();
            }

            final Word.ExamplesBean examplesBean = datas.get(position);

            // Rows with Chinese text render both the English and the Chinese as HTML. Rows without
            // it show the English as plain text and hide the second line. In both cases the
            // English is red and the play icon is visible.
            if(examplesBean.getZh() != null && examplesBean.getZh().length() >0){
                tag.textView2.setVisibility(View.VISIBLE);
                tag.textView3.setVisibility(View.VISIBLE);
                tag.imageView.setVisibility(View.VISIBLE);
                tag.textView1.setText(Html.fromHtml(examplesBean.getEn()));
                tag.textView1.setTextColor(Color.RED);
                tag.textView2.setText(Html.fromHtml(examplesBean.getZh()));
                tag.textView3.setVisibility(View.GONE);
            }else {
                tag.textView1.setText(examplesBean.getEn());
                tag.textView1.setTextColor(Color.RED);
                tag.textView2.setVisibility(View.GONE);
                tag.textView3.setVisibility(View.GONE);
                tag.imageView.setVisibility(View.VISIBLE);

            }
            // The listener is replaced on every bind, so a recycled row plays the example it
            // currently shows. Its URL is audiourl plus "&filename=" and the audio name, mapped
            // through the proxy.
            tag.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String proxyUrl = MyApplication.getProxy().getProxyUrl(examplesBean.audiourl+"&filename="+examplesBean.getAudio());
                    playAudio(proxyUrl,tag.imageView);
                }
            });
            return convertView;
        }

    }

    @Override
    protected void initImmersionBar() {

            // Immersive status bar with the toolbar as title bar and keyboard handling enabled.
            ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null player means no clip was ever tapped, so there is nothing to release.
        if(mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
