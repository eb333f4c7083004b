/*
 * Lists the exercises of type "3" stored on the first word in the "datas" JSON extra, showing each
 * one's question and playing its media clip when the row is tapped. No word state is kept after
 * onCreate; the filtered list lives only in the adapter. A single MediaPlayer is shared by all
 * rows, reset for each new clip and released in onDestroy. The continue button is relabeled here
 * and opens the phonetic home screen.
 */
package com.nordetor.dmyygjyb.fuyin;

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

@ContentView(R.layout.activity_do_sayfast)
public class FuyinDoSayFastActivity extends BaseActivity {

    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.listview)
    private ListViewForScrollView listview;
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;
    /**
     * One player for all rows, created on the first tap and reset for each later clip.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Icon of the clip started last, set back to idle before the player loads another.
     */
    private ImageView playing_iv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        left_ll.setVisibility(View.VISIBLE);
        title_tv.setText("看谁说的快");
        // A null or empty parse result shows a toast and finishes the activity.
        List<Word> words = JSON.parseArray(getIntent().getStringExtra("datas"), Word.class);
        if(words != null && words.size() > 0){
            List<Word.ExercisesBean> exercisesBeanList = new ArrayList<>();
            // Only exercises whose type string is exactly "3" are kept; for example types "1",
            // "3", "3" yield two rows. A word with no exercises gives an empty list rather than an
            // error.
            if(words.get(0).getExercises() != null && words.get(0).getExercises().size() > 0){
                for (int i=0; i<words.get(0).getExercises().size(); i++){
                    if(words.get(0).getExercises().get(i).getType().equals("3")){
                        exercisesBeanList.add(words.get(0).getExercises().get(i));
                    }
                }
            }
            ListViewAdapter adapter = new ListViewAdapter(this,exercisesBeanList);
            listview.setAdapter(adapter);
        }else {
            ToastMaker.showShortToast("数据初始化失败");
            finish();
        }
        // Relabels the continue button. Its click opens the phonetic home screen without finishing
        // this one.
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
                Intent intent = new Intent(FuyinDoSayFastActivity.this, PhoneticFuyinActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * View holder for a row, stored in the row's tag so recycled rows skip the lookups.
     */
    private static class TextViewTag{
        public LinearLayout ll;
        public TextView textView;
        public ImageView imageView;
        public TextViewTag(TextView textView,ImageView imageView,LinearLayout linearLayout){
            this.textView = textView;
            this.imageView = imageView;
            this.ll = linearLayout;
        }
    }

    private class ListViewAdapter extends SimpleBaseAdapter<Word.ExercisesBean> {

        public ListViewAdapter(Context context, List<Word.ExercisesBean> datas) {
            super(context, datas);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            TextViewTag tag;
            // Only new rows are inflated; recycled rows reuse their holder.
            if(convertView == null){


                convertView =layoutInflater.inflate(R.layout.item_sayfast, viewGroup, false);
                TextView textView = convertView.findViewById(R.id.tv);
                ImageView imageView = convertView.findViewById(R.id.play_iv);
                LinearLayout linearLayout = convertView.findViewById(R.id.ll);
                tag = new TextViewTag(textView,imageView,linearLayout);
                convertView.setTag(tag);

            }else{
                tag = (TextViewTag)convertView.getTag();
            }

            final Word.ExercisesBean exercisesBean = datas.get(position);

            // Only the question text is shown; items and answer are not displayed.
            tag.textView.setText(exercisesBean.getQuestion());

            // Replaced on every bind so a recycled row plays its current exercise. The URL is
            // mediaurl plus "&filename=" and the media name, mapped through the application's
            // proxy.
            tag.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String proxyUrl = MyApplication.getProxy().getProxyUrl(exercisesBean.mediaurl+"&filename="+exercisesBean.getMedia());
                    playAudio(proxyUrl,tag.imageView);
                }
            });
            return convertView;
        }

    }

    /**
     * Plays url with the shared player. The first call creates it and later calls reset it, so at
     * most one clip plays. iv shows the playing image once preparation ends and the idle image on
     * completion.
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
                        // Returning false makes MediaPlayer call the completion listener after an
                        // error, restoring the idle image.
                        return false;
                    }
                });
            } catch (IOException e) {
                // On failure the player stays allocated, so later calls take the reset branch.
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
        // Set even after a failed load, so the next call always has an icon to restore.
        playing_iv = iv;
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player only if a row was ever tapped.
        if(mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
