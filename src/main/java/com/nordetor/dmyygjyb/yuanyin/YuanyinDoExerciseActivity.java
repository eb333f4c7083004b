/*
 * Runs the multiple-choice practice for one word, one exercise at a time. The Word list arrives as
 * JSON in the "datas" extra, and only the first word's exercises of type "4" are kept. initEx
 * fills the question and option list for the current index. Tapping an option marks the exercise
 * submitted, plays a feedback sound and redraws the list to reveal answers. The continue button
 * steps through the exercises. After the last one it opens YuanyinDoSayFastActivity with the same
 * list if a type "3" exercise exists, and otherwise PhoneticYuanyinActivity. One MediaPlayer is
 * created on first playback, reused after that, and released in onDestroy.
 */
package com.nordetor.dmyygjyb.yuanyin;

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

@ContentView(R.layout.activity_do_exercise)
public class YuanyinDoExerciseActivity extends BaseActivity {
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;

    @ViewInject(R.id.tv)
    private TextView textView;
    @ViewInject(R.id.listview)
    private ListViewForScrollView listview;
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;
    @ViewInject(R.id.play_iv)
    private ImageView play_iv;

    /**
     * The exercise on screen; the adapter's rows and the play button both read it, so it must be
     * set by initEx before either is used.
     */
    private Word.ExercisesBean nowExercisesBean;
    private int now_index_=0;
    /**
     * Only type "4" exercises of the first word, in their original order; indexes into this list
     * drive initEx and the continue button.
     */
    private List<Word.ExercisesBean> exercisesBeanList;
    /**
     * Kept whole so it can be forwarded unchanged to YuanyinDoSayFastActivity.
     */
    private List<Word> words;
    private MediaPlayer mediaPlayer;
    @Override
    protected void initImmersionBar () {
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        left_ll.setVisibility(View.VISIBLE);
        title_tv.setText("练一练");

        words = JSON.parseArray(getIntent().getStringExtra("datas"), Word.class);
        if(words!=null&&words.size()>0){
            exercisesBeanList=new ArrayList<>();
            // Exercises on words other than the first are never shown here.
            if(words.get(0).getExercises()!=null && words.get(0).getExercises().size()>0){
                for (int i = 0; i <words.get(0).getExercises().size() ; i++) {
                    if(words.get(0).getExercises().get(i).getType().equals("4")){
                        exercisesBeanList.add(words.get(0).getExercises().get(i));
                    }
                }
            }
            // With no type "4" exercise, nothing is shown. The continue button then compares index
            // 0 with size-1 = -1, matches neither branch, and does nothing.
            if(exercisesBeanList.size()>0){
                initEx(0);
            }
        }else{
            ToastMaker.showShortToast("数据初始化失败");
            finish();
        }
    }

    /**
     * Held in a field so the row click handler can call notifyDataSetChanged on the current
     * adapter.
     */
    private ListViewAdapter listViewAdapter;
    /**
     * Shows exercise index and rebuilds the option list. Options come from items split on CRLF.
     * Explanations come from notes, split on CRLF if present and otherwise on "&nbsp;", and are
     * paired by index. The answer is a zero-based option index. For example, items "a\r\nb\r\nc"
     * with answer "1" marks "b" as correct. A non-numeric answer throws NumberFormatException.
     */
    public void initEx(int index){
        now_index_=index;
        nowExercisesBean=exercisesBeanList.get(index);
        String[] option;
        List<OptionObj> optionList=new ArrayList<>();
        textView.setText(nowExercisesBean.getQuestion());
        option =nowExercisesBean.getItems().split("\r\n");//选项
        String[] option_ans;
        if(nowExercisesBean.notes.contains("\r\n")){
            option_ans =nowExercisesBean.notes.split("\r\n");
        }else{
            option_ans =nowExercisesBean.notes.split("&nbsp;");
        }
        for (int i = 0; i < option.length; i++) {
            OptionObj optionObj=new OptionObj();
            optionObj.setQus(option[i]);
            if(i<option_ans.length){
                optionObj.setAns(option_ans[i]);
            }
            if(i==Integer.parseInt(nowExercisesBean.getAnswer())){
                optionObj.setIf_answer(true);
            }
            optionObj.setIf_selected(false);
            optionList.add(optionObj);
        }
        if(nowExercisesBean.getMedia()!=null&&nowExercisesBean.getMedia().length()>0){
            play_iv.setVisibility(View.VISIBLE);
        }else{
            play_iv.setVisibility(View.GONE);
        }
        // if_next is worked out only when the last exercise is shown. The continue button reads it
        // at that point to pick the next screen, and the button label changes only when no type
        // "3" exercise exists.
        if(now_index_==exercisesBeanList.size()-1){
            if_next=false;
            if(words.get(0).getExercises()!=null &&words.get(0).getExercises().size()>0){
                for (int i = 0; i <words.get(0).getExercises().size() ; i++) {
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
        listViewAdapter = new ListViewAdapter(YuanyinDoExerciseActivity.this, optionList);
        listview.setAdapter(listViewAdapter);
    }
    /**
     * Starts false and is written only by initEx for the last exercise.
     */
    private boolean if_next;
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
                YuanyinDoExerciseActivity.this.finish();
            }
        });

        continue_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback of the current exercise is paused and its icon restored before the next
                // exercise replaces nowExercisesBean.
                if (mediaPlayer!=null&&mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                    play_iv.setImageResource(R.mipmap.role_hf0);
                }

                // With three exercises, taps at index 0 and 1 advance, and a tap at index 2 starts
                // the next screen; further taps start it again.
                if (now_index_<exercisesBeanList.size()-1){
                    now_index_++;
                    initEx(now_index_);
                }else if(now_index_==exercisesBeanList.size()-1){
                    Intent intent;
                    if(if_next){
                        intent=new Intent(YuanyinDoExerciseActivity.this,YuanyinDoSayFastActivity.class);
                        intent.putExtra("datas", JSON.toJSONString(words));
                    }else{
                        intent=new Intent(YuanyinDoExerciseActivity.this,PhoneticYuanyinActivity.class);
                    }
                    startActivity(intent);
                }
            }
        });

        play_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file name is appended to mediaurl as a query parameter, and the application
                // proxy turns the result into the URL actually played.
                String audioUrl= MyApplication.getProxy().getProxyUrl(nowExercisesBean.mediaurl+"&filename="+nowExercisesBean.getMedia());
                playAudio(audioUrl,play_iv);
            }
        });
    }

    /**
     * Plays url asynchronously and uses imageView as the play-state icon. The first call creates
     * the player; later calls reset it so a new data source can be set. An IOException from
     * setDataSource is only printed, so nothing plays and the icon stays unchanged.
     */
    private void playAudio(String url,ImageView imageView) {
        if(mediaPlayer==null){
            mediaPlayer=new MediaPlayer();
            try {
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        imageView.setImageResource(R.mipmap.icon_play);
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        imageView.setImageResource(R.mipmap.role_hf0);
                    }
                });

                // Returning false lets MediaPlayer go on to call the completion listener after an
                // error, which restores the idle icon.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        imageView.setImageResource(R.mipmap.icon_play);
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        imageView.setImageResource(R.mipmap.role_hf0);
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
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player's native resources; clearing the field means no callback path reuses
        // the released player.
        if (mediaPlayer!=null){
            mediaPlayer.release();
            mediaPlayer=null;
        }
    }
    /**
     * Renders the current exercise's options. Row appearance depends on both each option's flags
     * and the exercise's submitted flag.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<OptionObj> {

        public ListViewAdapter(Context context, List<OptionObj> datas) {
            super(context, datas);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Views are recycled through a TextViewTag stored on the row, so every branch below must
         * set visibility explicitly to clear state left by a previous row.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextViewTag tag;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.word_option_item2, viewGroup, false);
                TextView textView = view.findViewById(R.id.tv);
                TextView textView2 = view.findViewById(R.id.tv2);
                ImageView imageView = view.findViewById(R.id.img);
                LinearLayout linearLayout = view.findViewById(R.id.ll);
                LinearLayout linearLayout_iv = view.findViewById(R.id.iv_ll);
                tag = new TextViewTag(linearLayout, linearLayout_iv,textView,textView2, imageView);
                view.setTag(tag);
            } else {
                tag = (TextViewTag) view.getTag();
            }
            OptionObj item = datas.get(i);
            String qus,ans;
            // Option and explanation text are trimmed and rendered as HTML; a null or empty value
            // shows as blank.
            if (!(TextUtils.isEmpty(item.getQus()))) {
                qus= item.getQus().trim();
            }else{
                qus="";
            }
            if (!(TextUtils.isEmpty(item.getAns()))) {
                ans= item.getAns().trim();
            }else{
                ans="";
            }
            tag.textView.setText(Html.fromHtml(qus) );
            tag.textView2.setText(Html.fromHtml(ans));
            // Before submission, explanations and marks are hidden. After it, every explanation
            // shows. Picked rows get a right or wrong mark, the correct row is always marked, and
            // other rows hide their mark.
            if (nowExercisesBean.getIf_submited()){
                tag.textView2.setVisibility(View.VISIBLE);
                if(item.isIf_selected()){
                    if(item.isIf_answer()){
                        tag.imageView.setImageResource(R.mipmap.word_correct);
                    }else{
                        tag.imageView.setImageResource(R.drawable.word_error);
                    }
                    tag.ll2.setVisibility(View.VISIBLE);
                }else{
                    if(item.isIf_answer()){
                        tag.imageView.setImageResource(R.mipmap.word_correct);
                        tag.ll2.setVisibility(View.VISIBLE);
                    }else{
                        // INVISIBLE rather than GONE keeps the mark's space so rows stay aligned.
                        tag.ll2.setVisibility(View.INVISIBLE);
                    }
                }
            }else{
                tag.textView2.setVisibility(View.GONE);
                tag.ll2.setVisibility(View.GONE);
            }

            // A tap marks the option picked and the whole exercise submitted, plays the right or
            // wrong sound, and redraws all rows.
            tag.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.setIf_selected(true);
                    nowExercisesBean.setIf_submited(true);
                    if(item.isIf_answer()){
                        playRightAudio();
                    }else{
                        playErrorAudio();
                    }
                    listViewAdapter.notifyDataSetChanged();
                }
            });
            return view;
        }

    }
    /**
     * Caches the row's views. ll is the tappable row, ll2 the container of the answer mark,
     * textView the option text and textView2 its explanation.
     */
    private static class TextViewTag {
        public LinearLayout ll;
        public LinearLayout ll2;
        public TextView textView;
        public TextView textView2;
        public ImageView imageView;

        public TextViewTag(LinearLayout ll,LinearLayout ll2,TextView textView,TextView textView2, ImageView imageView) {
            this.ll = ll;
            this.ll2 = ll2;
            this.textView=textView;
            this.textView2=textView2;
            this.imageView = imageView;
        }
    }
}
