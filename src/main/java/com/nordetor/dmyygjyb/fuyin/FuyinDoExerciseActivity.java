/*
 * Runs a multiple-choice drill over the exercises of type "4" taken from the first Word in the
 * JSON passed as the "datas" extra. onCreate parses and filters those exercises. initEx turns one
 * exercise into OptionObj rows and binds them to the list. Tapping a row marks it selected and the
 * exercise submitted, which makes the adapter show right and wrong marks. The continue button
 * advances now_index_ through initEx; on the last exercise it opens the next screen. One
 * MediaPlayer is shared by every question's audio and is released in onDestroy.
 */
package com.nordetor.dmyygjyb.fuyin;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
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
import com.nordetor.dmyygjyb.entity.OptionObj;
import com.nordetor.dmyygjyb.view.ListViewForScrollView;
import com.nordetor.dmyygjyb.view.ToastMaker;
import com.nordetor.dmyygjyb.word.Word;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 做单词练习
 */
@ContentView(R.layout.activity_do_exercise)
public class FuyinDoExerciseActivity extends BaseActivity {
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.play_iv)
    private ImageView play_iv;
    @ViewInject(R.id.listview)
    private ListViewForScrollView listview;
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;
    @ViewInject(R.id.tv)
    private TextView textView;
    /**
     * Holds only the type "4" exercises of the first word, in their original order; now_index_
     * indexes into this list.
     */
    private List<Word.ExercisesBean> exercisesBeanList;//练习1
    private ListViewAdapter listViewAdapter;
    private Word.ExercisesBean nowExercisesBean;//当前的练习题
    private int now_index_=0;//当前位置
    private List<Word> words;
    /**
     * Created on the first tap of the play icon, reset and reused on later taps, and released and
     * nulled in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Assigned only when initEx shows the last exercise, and read by the continue button only at
     * that index, so it has been set by the time it is used.
     */
    private boolean if_next;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        left_ll.setVisibility(View.VISIBLE);
        title_tv.setText("练一练");
        // Only the first parsed word supplies exercises; the full list is kept so it can be passed
        // on to FuyinDoSayFastActivity.
        String datas=getIntent().getStringExtra("datas");
         words= JSON.parseArray(datas, Word.class);
         if(words!=null&&words.size()>0){
             //做训练1
             exercisesBeanList=new ArrayList<>();
             // Type codes are compared as strings; an exercise whose type is not exactly "4" is
             // skipped.
             if(words.get(0).getExercises()!=null&&words.get(0).getExercises().size()>0){
                 for(int i=0;i<words.get(0).getExercises().size();i++){
                     if(words.get(0).getExercises().get(i).getType().equals("4")){
                         exercisesBeanList.add(words.get(0).getExercises().get(i));
                     }
                 }
             }
             // With no type "4" exercise nothing is initialised, and the continue button then does
             // nothing, because 0 is neither below nor equal to size-1, which is -1.
             if(exercisesBeanList.size()>0){
                 //开始做
                 initEx(0);
             }
         }else{
             // Reached when parsing yields null or an empty list; the screen closes right after
             // the toast.
             ToastMaker.showShortToast("数据初始化失败");
             finish();
         }

    }
    /**
     * The index is copied into now_index_, so the click handler that advances reads the same
     * index.
     */
    public void initEx(int index){
        this.now_index_=index;
        // Callers pass 0 or an index already checked to be below the list size, so this get stays
        // in range.
        nowExercisesBean=exercisesBeanList.get(index);
        List optionList=new ArrayList();
        //初始化某题
        textView.setText(nowExercisesBean.getQuestion());//显示题目文字
        //遍历items选项
        //区分分段符 "&nbsp;"
        String []qusList=nowExercisesBean.getItems().split("\r\n");
        String []ansList;
        // Notes are split the same way as the items when they hold line breaks; otherwise they are
        // split on "&nbsp;", e.g. "a&nbsp;b&nbsp;c" gives three notes.
        if(nowExercisesBean.notes.contains("\r\n")){
            ansList=nowExercisesBean.notes.split("\r\n");
        }else{
            ansList=nowExercisesBean.notes.split("&nbsp;");
        }
        // Extra notes beyond the item count are ignored, and an item without a matching note keeps
        // no answer text, which the adapter shows as "".
        for(int i=0;i<qusList.length;i++){
            OptionObj optionObj=new OptionObj();
            optionObj.setQus(qusList[i]);
            if(i<ansList.length){
                optionObj.setAns(ansList[i]);
            }
            // The answer is a 0-based item index parsed on every pass; for example "2" marks the
            // third item. A non-numeric answer throws NumberFormatException.
            if(i==Integer.parseInt(nowExercisesBean.getAnswer())){
                //选项答案
                optionObj.setIf_answer(true);
            }
            optionObj.setIf_selected(false);
            optionList.add(optionObj);
        }
        // The play icon is shown only when the exercise names a media file; otherwise it is
        // removed from the layout.
        if(nowExercisesBean.getMedia()!=null&&nowExercisesBean.getMedia().length()>0){
            play_iv.setVisibility(View.VISIBLE);
        }else{
            play_iv.setVisibility(View.GONE);
        }
        // Only the last exercise triggers the search for a type "3" exercise in the first word. If
        // one exists, the continue button keeps its label; otherwise it becomes "back to home".
        if(this.now_index_==exercisesBeanList.size()-1){
            if_next=false;
            //最后一题
            if(words.get(0).getExercises()!=null&&words.get(0).getExercises().size()>0){
                for(int i=0;i<words.get(0).getExercises().size();i++){
                    if(words.get(0).getExercises().get(i).getType().equals("3")){
                        if_next=true;
                        break;
                    }
                }
            }
            if(!if_next){
                continue_bt.setText("回到主页");
            }
        }
        // A fresh adapter is built for each question, so the list shows only the new option rows,
        // none of them selected.
        listViewAdapter=new ListViewAdapter(this, optionList);
        listview.setAdapter(listViewAdapter);
    }
    @Override
    protected void initView() {
        super.initView();
    }
    @Override
    protected void setListener() {
        super.setListener();
        // The back area simply closes this screen.
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        continue_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //到下一题
                if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                    play_iv.setImageResource(R.mipmap.role_hf0);
                }
                if(now_index_<exercisesBeanList.size()-1){
                    now_index_++;
                    initEx(now_index_);
                }else{
                    //最后了
                    if(now_index_==exercisesBeanList.size()-1){
                        //点最后一题的按钮
                        Intent intent;
                        if(if_next){
                            intent=new Intent(FuyinDoExerciseActivity.this, FuyinDoSayFastActivity.class);
                            // The whole word list is serialised again so the next drill can read
                            // the same data from its "datas" extra.
                            intent.putExtra("datas", JSON.toJSONString(words));
                        }else{
                            intent=new Intent(FuyinDoExerciseActivity.this, PhoneticFuyinActivity.class);
                        }
                        startActivity(intent);
                    }
                }
            }
        });
        play_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //播放
                String audioPath=MyApplication.getProxy().getProxyUrl(nowExercisesBean.mediaurl+"&filename="+nowExercisesBean.getMedia());
                playAudio(audioPath,play_iv);
            }
        });
    }
    /**
     *播放音频
     */
    private void playAudio(String audioPath,final ImageView iv){
        // The first play creates the player. Later plays call reset first, which puts it back in
        // the idle state that setDataSource requires.
        if(mediaPlayer==null){
            mediaPlayer=new MediaPlayer();
            try {
                mediaPlayer.setDataSource(audioPath);
                // prepareAsync returns at once; playback starts in onPrepared, which also switches
                // the icon to icon_play, and completion switches it back to role_hf0.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        iv.setImageResource(R.mipmap.icon_play);
                    }
                });
                //设置播放完成事件的监听器
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        iv.setImageResource(R.mipmap.role_hf0);
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    // Returning false means MediaPlayer then calls the completion listener, so the
                    // icon also reverts after an error.
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        //播放错误
                        return false;
                    }
                });
            } catch (IOException e) {
                // An IOException from setDataSource is only printed; no playback starts and the
                // icon stays unchanged.
                e.printStackTrace();
            }
        }else{
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(audioPath);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        iv.setImageResource(R.mipmap.icon_play);
                    }
                });
                //设置播放完成事件的监听器
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        //播放完成
                        iv.setImageResource(R.mipmap.role_hf0);

                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        //播放错误
                        return false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Row view holder stored in each row's tag so recycled rows skip the findViewById lookups.
     */
    private class TextViewTag{
        public TextViewTag(LinearLayout ll, LinearLayout ll2, TextView textView, TextView textView2, ImageView imageView) {
            this.ll = ll;
            this.ll2 = ll2;
            this.textView = textView;
            this.textView2 = textView2;
            this.imageView = imageView;
        }
        LinearLayout ll;//背景点击ll
        /**
         * Container of the right or wrong mark; its visibility is switched as a whole.
         */
        LinearLayout ll2;
        TextView textView;//选项1
        TextView textView2;//答案对错提示
        ImageView imageView;
    }
    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing frees the player's resources, and nulling it means any later playAudio call
        // would build a new player.
        if(mediaPlayer!=null){
            mediaPlayer.release();
            mediaPlayer=null;
        }
    }
    /**
     * Binds the current question's OptionObj rows and turns a tap on a row into a submission.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<OptionObj>{
        public ListViewAdapter(Context context, List<OptionObj> datas) {
            super(context, datas);
        }
        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final OptionObj optionObj=datas.get(i);
            final TextViewTag textViewTag;
            // Rows are inflated only when no recycled view is offered; otherwise the cached holder
            // is reused.
            if(view==null){
                view=layoutInflater.inflate(R.layout.word_option_item2,viewGroup,false);
                TextView textView=view.findViewById(R.id.tv);
                TextView textView2=view.findViewById(R.id.tv2);
                ImageView imageView=view.findViewById(R.id.img);
                LinearLayout ll=view.findViewById(R.id.ll);
                LinearLayout ll2=view.findViewById(R.id.iv_ll);
                textViewTag=new TextViewTag(ll, ll2,textView, textView2,imageView);
                view.setTag(textViewTag);
            }else{
                textViewTag=(TextViewTag)view.getTag();
            }
            String text="";
            String text2="";
            // Null or empty text becomes "", and Html.fromHtml renders markup such as "&nbsp;" in
            // the option and note.
            if(!TextUtils.isEmpty(optionObj.getQus()))
                text=optionObj.getQus().trim();
            if(!TextUtils.isEmpty(optionObj.getAns()))
                text2=optionObj.getAns().trim();
            textViewTag.textView.setText(Html.fromHtml(text));
            textViewTag.textView2.setText(Html.fromHtml(text2));
            // After submission the tapped row shows a correct or error mark, and an untapped
            // correct row also shows the correct mark so the answer is revealed. Other rows are
            // INVISIBLE, which keeps their space. For example, with answer 1 and a tap on row 0:
            // row 0 shows the error mark, row 1 the correct mark, and row 2 is blank.
            if(nowExercisesBean.getIf_submited()){
                //回显 正确不正确
                textViewTag.textView2.setVisibility(View.VISIBLE);
                if(optionObj.isIf_selected()){
                    if(optionObj.isIf_answer()){
                        textViewTag.imageView.setImageResource(R.mipmap.word_correct);
                    }else{
                        textViewTag.imageView.setImageResource(R.drawable.word_error);
                    }
                    textViewTag.ll2.setVisibility(View.VISIBLE);

                }else{
                    if(optionObj.isIf_answer()){
                        textViewTag.imageView.setImageResource(R.mipmap.word_correct);
                        textViewTag.ll2.setVisibility(View.VISIBLE);
                    }else{
                        textViewTag.ll2.setVisibility(View.INVISIBLE);
                    }
                }
            }else{
                //如果没提交 不显示任何的对钩或者叉
                textViewTag.textView2.setVisibility(View.GONE);
                textViewTag.ll2.setVisibility(View.GONE);
            }

            // The listener is set again on every bind because a recycled row would otherwise still
            // point at the OptionObj it showed before.
            textViewTag.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //选了
                    optionObj.setIf_selected(true);
                    // Taps are not blocked after submission, so each further tap also marks its
                    // row selected and plays its own feedback.
                    nowExercisesBean.setIf_submited(true);
                    if(optionObj.isIf_answer()){
                        //判断对错 播报
                        playRightAudio();
                    }else{
                        playErrorAudio();
                    }
                    // Redrawing every row lets the submitted branch above apply to all options at
                    // once, not just the tapped one.
                    listViewAdapter.notifyDataSetChanged();
                }
            });
            return view;
        }
    }
}
