/*
 * Lists the exercises of the first word passed in as JSON whose type is "3", showing each question
 * with a tap target that plays the exercise's media. It uses the same single-player scheme as the
 * read screen: one MediaPlayer reused across rows, with playing_iv tracking the row whose icon
 * must be reset when another clip starts. The button at the bottom opens PhoneticYuanyinActivity.
 */
package com.nordetor.dmyygjyb.yuanyin;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gyf.barlibrary.ImmersionBar;
import com.nordetor.dmyygjyb.BaseActivity;
import com.nordetor.dmyygjyb.R;
import com.nordetor.dmyygjyb.adpter.SimpleBaseAdapter;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.view.ListViewForScrollView;
import com.nordetor.dmyygjyb.view.ToastMaker;
import com.nordetor.dmyygjyb.word.Word;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * @Desc 音源看谁说的快
 *
 */
@ContentView(R.layout.activity_do_sayfast)
public class YuanyinDoSayFastActivity extends BaseActivity {
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.listview)
    private ListViewForScrollView listview;
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;

    /**
     * Shared by all rows; it is created on the first tap and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Row icon last set to playing; it is reset when another clip starts.
     */
    private ImageView playing_iv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        left_ll.setVisibility(View.VISIBLE);
        title_tv.setText("看谁说的快");
        // Parsed from the "datas" extra; a null or empty list ends in the toast and finish below.
        List<Word> words = JSON.parseArray(getIntent().getStringExtra("datas"), Word.class);
        if (words!=null && words.size()>0) {
            // Keeps only exercises whose type string is "3", in their original order. A word
            // without exercises gives an empty list rather than an error.
            List<Word.ExercisesBean> datas =new ArrayList<>();
            if(words.get(0).getExercises()!=null&&words.get(0).getExercises().size()>0){
                for (int i = 0; i < words.get(0).getExercises().size(); i++) {
                    if (words.get(0).getExercises().get(i).getType().equals("3")) {
                        datas.add(words.get(0).getExercises().get(i));
                    }
                }
            }
            ListViewAdapter adapter = new ListViewAdapter(this, datas);
            listview.setAdapter(adapter);
        }else {
            ToastMaker.showShortToast("数据初始化失败");
            finish();
        }
        // Relabels the continue button; its click below opens PhoneticYuanyinActivity.
        continue_bt.setText("回到主页");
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
                // Opens the home screen without finishing this one, so this screen stays on the
                // back stack.
                Intent intent =  new Intent(YuanyinDoSayFastActivity.this, PhoneticYuanyinActivity.class);
                startActivity(intent);
            }
        });
    }

    //播放音频
    private void playAudio(final String audioUrl, final ImageView iv) {
        // First call builds the player. Later calls reset the previous row's icon and the player
        // before preparing the new clip. icon_play shows once prepared, and role_hf0 after
        // completion.
        if (mediaPlayer==null) {
            mediaPlayer=new MediaPlayer();
            try {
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
                // completion listener and restore the idle icon.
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
                // reset is needed before a new setDataSource. The listeners are replaced so they
                // refer to the new row's icon.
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
        // Set even when setDataSource threw, so the next call resets this icon.
        playing_iv = iv;
    }

    /**
     * Binds the type-3 ExercisesBean items to item_sayfast rows, with the question as the only
     * text.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<Word.ExercisesBean> {
        public ListViewAdapter(Context context, List<Word.ExercisesBean> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextViewTag viewTag;
            // A fresh row is inflated once and its views are cached in the tag; recycled rows
            // reuse them.
            if(convertView==null){
                convertView=layoutInflater.inflate(R.layout.item_sayfast,parent,false);
                TextView tv=convertView.findViewById(R.id.tv);
                ImageView iv=convertView.findViewById(R.id.play_iv);
                LinearLayout ll = convertView.findViewById(R.id.ll);
                viewTag = new TextViewTag(tv,iv,ll);
                convertView.setTag(viewTag);
            }else{
                viewTag = (TextViewTag)convertView.getTag();
            }

            final Word.ExercisesBean exercisesBean = datas.get(position);
            viewTag.textView.setText(exercisesBean.getQuestion());

            // Rebound on every getView, so a recycled row plays its current item's media: mediaurl
            // plus "&filename=" and media, through the application proxy.
            viewTag.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String proxyUrl = MyApplication.getProxy().getProxyUrl(exercisesBean.mediaurl+"&filename="+exercisesBean.getMedia());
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

    private static class TextViewTag {
        public TextView textView;
        public ImageView imageView;
        public LinearLayout ll;

        public TextViewTag(TextView textView,ImageView imageView,LinearLayout ll) {
            this.textView = textView;
            this.imageView = imageView;
            this.ll = ll;
        }
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player exists only if a row was tapped; it is released when the screen is destroyed.
        if (mediaPlayer!=null) {
            mediaPlayer.release();
            mediaPlayer=null;
        }
    }
}
