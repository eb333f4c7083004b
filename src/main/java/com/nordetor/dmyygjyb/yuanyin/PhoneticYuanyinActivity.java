/*
 * Shows a screen of phonetic-symbol entries and, when one is tapped, fetches that word's data and
 * opens YuanyinDoMainActivity with it. onClick reads the word id from the tapped view's tag. It
 * then either sends the user to PayDemoActivity or asks AsyncHttpPost for the word. The reply
 * comes back to wordHandler as a JSON array row read by position. The handler builds one main Word
 * plus extra words listed in the row, serializes them, and passes them on. The only state the two
 * share is word_id: it is set in onClick and read when the reply arrives.
 */
package com.nordetor.dmyygjyb.yuanyin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gyf.barlibrary.ImmersionBar;
import com.nordetor.dmyygjyb.BaseActivity;
import com.nordetor.dmyygjyb.R;
import com.nordetor.dmyygjyb.alipay.PayDemoActivity;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.application.NewUserInfo;
import com.nordetor.dmyygjyb.book.Book;
import com.nordetor.dmyygjyb.http.AsyncHttpPost;
import com.nordetor.dmyygjyb.util.SharedUtils;
import com.nordetor.dmyygjyb.word.Word;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_phonetic_yuanyin)
public class PhoneticYuanyinActivity extends BaseActivity {
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.ll1)
    private LinearLayout ll1;
    @ViewInject(R.id.ll2)
    private LinearLayout ll2;
    @ViewInject(R.id.ll3)
    private LinearLayout ll3;
    @ViewInject(R.id.ll4)
    private LinearLayout ll4;
    @ViewInject(R.id.ll5)
    private LinearLayout ll5;
    @ViewInject(R.id.ll6)
    private LinearLayout ll6;

    /**
     * Taken from MyApplication.m_User when the activity is constructed; its m_checkstatus gates
     * access and its m_CurBookid tags the built Word.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    /**
     * Overwritten on every tap and read only when the reply arrives, so if a second tap lands
     * before the first reply, the first reply is built with the second id.
     */
    private String word_id;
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
        title_tv.setText( "国际音标");
        // The current book comes from JSON kept by SharedUtils. The six rows are hidden either
        // when the book is active, or when it is inactive but the book status is "1" or
        // m_checkstatus is set. In every other case they keep their layout visibility.
        Book book= JSON.parseObject(SharedUtils.getBook(this),Book.class);
        if(!book.isActive()){
            if(SharedUtils.getBookStatus(this).equals("1")||myuser.m_checkstatus){
                ll1.setVisibility(View.GONE);
                ll2.setVisibility(View.GONE);
                ll3.setVisibility(View.GONE);
                ll4.setVisibility(View.GONE);
                ll5.setVisibility(View.GONE);
                ll6.setVisibility(View.GONE);
            }
        }else{
            ll1.setVisibility(View.GONE);
            ll2.setVisibility(View.GONE);
            ll3.setVisibility(View.GONE);
            ll4.setVisibility(View.GONE);
            ll5.setVisibility(View.GONE);
            ll6.setVisibility(View.GONE);
        }
    }
    @Override
    protected void setListener() {
        super.setListener();
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneticYuanyinActivity.this.finish();
            }
        });
    }

    public void onClick(View view){
        // Tags are underscore-separated with the word id in the second field. A tag with fewer
        // than two fields throws ArrayIndexOutOfBoundsException, and a missing tag throws
        // NullPointerException.
        String tags[]=((String) view.getTag()).split("_");
        word_id=tags[1];
        StringBuilder  filter= new StringBuilder();
        // Fields from the third onward are joined with commas; tag "w_12_a_b" gives word_id "12"
        // and filter "a,b", and a two-field tag leaves filter empty.
        for (int i = 2; i <tags.length ; i++) {
            if (i==2){
                filter = new StringBuilder(tags[i]);
            }else{
                filter.append(",").append(tags[i]);
            }
        }
        // The payment screen opens only when the book status is not "1", m_checkstatus is false,
        // and the tapped view is none of the six listed ids; those six ids always go straight to
        // the request.
        if(!SharedUtils.getBookStatus(this).equals("1")&&!myuser.m_checkstatus&&view.getId() != R.id.tv_50435 && view.getId() != R.id.tv_50436
                && view.getId() != R.id.tv_50437 && view.getId() != R.id.tv_50444 && view.getId() != R.id.tv_50445 && view.getId() != R.id.tv_50446){
            startActivity(new Intent(PhoneticYuanyinActivity.this, PayDemoActivity.class));
        }else{
            // The result is delivered asynchronously to wordHandler with what set to
            // HTTP_FUNC_GETWORDBYID.
            AsyncHttpPost.getInstance(wordHandler).GetWord_ByID(word_id);
        }
    }
    /**
     * Bound to the main looper so it can start activities directly from the reply. Messages with
     * any other what value are ignored.
     */
    Handler wordHandler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg!=null){
                switch (msg.what){
                    case AsyncHttpPost.HTTP_FUNC_GETWORDBYID:
                        JSONArray data= (JSONArray) msg.obj;
                        if(data!=null&&data.length()>0){
                            List<Word> wordList=new ArrayList<>();
                            // Only the first row is used, and its fields are read by fixed
                            // position. optString returns "" for any position the row lacks, so a
                            // short row yields empty fields rather than an exception.
                            JSONArray wordinfo= data.optJSONArray(0);
                            String en=wordinfo.optString(0,"");
                            String zh=wordinfo.optString(1,"");
                            String phonetic=wordinfo.optString(2,"");
                            String audio_0=wordinfo.optString(3,"");
                            String audio_0url=wordinfo.optString(4,"");
                            String audio_1=wordinfo.optString(5,"");
                            String video=wordinfo.optString(7,"");
                            String videourl=wordinfo.optString(8,"");
                            String photo=wordinfo.optString(9,"");
                            String video_brush=wordinfo.optString(11,"");
                            String video_brushurl=wordinfo.optString(12,"");

                            String example_en=wordinfo.optString(17,"");
                            String example_audio=wordinfo.optString(18,"");
                            String example_audiourl=wordinfo.optString(19,"");
                            String word_en=wordinfo.optString(21,"");
                            String word_audio=wordinfo.optString(22,"");
                            String word_audiourl=wordinfo.optString(23,"");

                            Word word=new Word();
                            word.setWord_id(word_id);
                            word.setBook_id(String.valueOf(myuser.m_CurBookid));
                            word.setEn(en);
                            word.setZh(zh);
                            word.setPhonetic(phonetic);
                            word.setAudio_0(audio_0);
                            word.audio0url=audio_0url;
                            word.setAudio_1(audio_1);
                            // The same value at position 5 fills both the audio_1 and audio_2
                            // slots.
                            word.setAudio_2(audio_1);
                            word.setVideo(video);
                            word.videourl=videourl;
                            word.setVideo_brush(video_brush);
                            word.videobrushurl=video_brushurl;
                            word.setPhoto(photo);
                            List<Word.ExamplesBean> examplesBeanList=new ArrayList<>();
                            // Examples are parsed only when both text and audio are longer than
                            // three characters. Text lines split on CRLF and audio on "##", and
                            // they are paired by index. For example, "Hi##hello\r\nBye" with audio
                            // "a.mp3##b.mp3" gives en "Hi" zh "hello" audio "a.mp3", then en "Bye"
                            // audio "b.mp3".
                            if(example_en.length()>3&&example_audio.length()>3){
                                String[] example_en_array=example_en.split("\r\n");
                                String[] example_audio_array=example_audio.split("##");
                                String[] example_audiourl_array=example_audiourl.split("##");
                                for (int i = 0; i <example_en_array.length ; i++) {
                                    Word.ExamplesBean examplesBean=new Word.ExamplesBean();
                                    // A "##" at index 0 is not treated as a separator, so such a
                                    // line is kept whole as the English text.
                                    int index= example_en_array[i].indexOf("##");
                                    if(index>0){
                                        examplesBean.setEn(example_en_array[i].substring(0,index));
                                        examplesBean.setZh(example_en_array[i].substring(index+2));
                                    }else{
                                        examplesBean.setEn(example_en_array[i]);
                                    }
                                    // Audio and URL lists may be shorter than the text list;
                                    // examples past their end keep no audio.
                                    if(i<example_audio_array.length){
                                        examplesBean.setAudio(example_audio_array[i]);
                                    }
                                    if(i<example_audiourl_array.length){
                                        examplesBean.audiourl=example_audiourl_array[i];
                                    }
                                    examplesBeanList.add(examplesBean);
                                }
                            }
                            word.setExamples(examplesBeanList);
                            wordList.add(word);

                            // Audio entries are indexed by the same line number as the text. For
                            // example, text "cat\r\n/kat/" with audio "c.mp3##p.mp3" gives one
                            // Word with en "cat", audio_0 "c.mp3", phonetic "/kat/" and audio_2
                            // "p.mp3".
                            if(word_en.length()>3&&word_audio.length()>3){
                                String[] word_en_array=word_en.split("\r\n");
                                String[] word_audio_array=word_audio.split("##");
                                String[] word_audiourl_array=word_audiourl.split("##");
                                Word wordexample = null;
                                for (int i = 0; i <word_en_array.length ; i++) {
                                    // even lines hold the word, odd lines its phonetic
                                    if(i%2==0){
                                        wordexample=new Word();
                                        wordexample.setEn(word_en_array[i]);
                                        if(i<word_audio_array.length){
                                            wordexample.setAudio_0(word_audio_array[i]);
                                        }
                                        if(i<word_audiourl_array.length){
                                            wordexample.audio0url=word_audiourl_array[i];
                                        }
                                        wordList.add(wordexample);
                                    }else{
                                        wordexample.setPhonetic(word_en_array[i]);
                                        if(i<word_audio_array.length){
                                            wordexample.setAudio_2(word_audio_array[i]);
                                        }
                                        if(i<word_audiourl_array.length){
                                            wordexample.audio2url=word_audiourl_array[i];
                                        }
                                    }
                                }
                            }

                            if(wordList.size()>0){
                                Intent intent=new Intent(PhoneticYuanyinActivity.this,YuanyinDoMainActivity.class);
                                // The whole list, main word first, travels as a JSON string under
                                // "datas", the key the exercise screens also read.
                                intent.putExtra("datas", JSON.toJSONString(wordList));
                                startActivity(intent);
                            }
                        }
                        break;
                }
            }
        }
    };

}
