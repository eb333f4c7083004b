/*
 * Shows a grid of phonetic consonant entries and opens a practice screen for the one tapped. On
 * create it hides rows ll7 to ll21 when the stored book is active, the stored book status is "1"
 * or the user's check status is set. A tap reads the word id from the view's tag and either
 * requests that word over HTTP or opens the payment screen. The reply reaches wordHandler, which
 * turns one JSON row into a list of Word objects and passes it as JSON to FuyinDoMainActivity.
 * onClick stores word_id in a field, and the handler reads that field when the reply arrives.
 */
package com.nordetor.dmyygjyb.fuyin;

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

@ContentView(R.layout.activity_phonetic_fuyin)
public class PhoneticFuyinActivity extends BaseActivity {

    @ViewInject(R.id.title_tv)
    private TextView title_tv;

    @ViewInject(R.id.ll7)
    private LinearLayout ll7;
    @ViewInject(R.id.ll8)
    private LinearLayout ll8;
    @ViewInject(R.id.ll9)
    private LinearLayout ll9;
    @ViewInject(R.id.ll10)
    private LinearLayout ll10;
    @ViewInject(R.id.ll11)
    private LinearLayout ll11;
    @ViewInject(R.id.ll12)
    private LinearLayout ll12;
    @ViewInject(R.id.ll13)
    private LinearLayout ll13;
    @ViewInject(R.id.ll14)
    private LinearLayout ll14;
    @ViewInject(R.id.ll15)
    private LinearLayout ll15;
    @ViewInject(R.id.ll16)
    private LinearLayout ll16;
    @ViewInject(R.id.ll17)
    private LinearLayout ll17;
    @ViewInject(R.id.ll18)
    private LinearLayout ll18;
    @ViewInject(R.id.ll19)
    private LinearLayout ll19;
    @ViewInject(R.id.ll20)
    private LinearLayout ll20;
    @ViewInject(R.id.ll21)
    private LinearLayout ll21;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;

    /**
     * Holds the user object that MyApplication.m_User referred to when this activity was built, so
     * assigning a new object to m_User later is not seen here.
     */
    private final NewUserInfo myuser = MyApplication.m_User;

    /**
     * Written by onClick and read by wordHandler when the reply arrives, so if a second tap lands
     * before the first reply, the first word is labelled with the second id.
     */
    private String word_id;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        left_ll.setVisibility(View.VISIBLE);
        title_tv.setText("国际音标");

        // The book is stored as a JSON string and parsed here; the three checks below are OR-ed,
        // so any one of them hides all fifteen rows.
        Book book = JSON.parseObject(SharedUtils.getBook(this), Book.class);
        if (book.isActive() || SharedUtils.getBookStatus(this).equals("1") || myuser.m_checkstatus) {
            ll7.setVisibility(View.GONE);
            ll8.setVisibility(View.GONE);
            ll9.setVisibility(View.GONE);
            ll10.setVisibility(View.GONE);
            ll11.setVisibility(View.GONE);
            ll12.setVisibility(View.GONE);
            ll13.setVisibility(View.GONE);
            ll14.setVisibility(View.GONE);
            ll15.setVisibility(View.GONE);
            ll16.setVisibility(View.GONE);
            ll17.setVisibility(View.GONE);
            ll18.setVisibility(View.GONE);
            ll19.setVisibility(View.GONE);
            ll20.setVisibility(View.GONE);
            ll21.setVisibility(View.GONE);
        }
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

    }

    /**
     * Each tappable entry carries a tag split on "_", whose second part is the word id; for
     * example "w_50435_a" gives word_id "50435". A tag with no "_" leaves no index 1 to read.
     */
    public void onClick(View v) {
        String wordtag = (String) v.getTag();
        String[] tagsarray = wordtag.split("_");
        word_id = tagsarray[1];
        StringBuilder builder = new StringBuilder();
        for (int i = 2; i < tagsarray.length; i++) {
            if (i == 2) {
                builder = new StringBuilder(tagsarray[i]);
            } else {
                builder.append(",").append(tagsarray[i]);
            }
        }

        // The access check here uses only book status "1" or the check status, not book.isActive()
        // as onCreate does. Without either, only the six listed entries fetch their word and every
        // other entry opens PayDemoActivity.
        if (SharedUtils.getBookStatus(this).equals("1") || myuser.m_checkstatus) {
            AsyncHttpPost.getInstance(wordHandler).GetWord_ByID(word_id);
        } else {
            if (v.getId() == R.id.tv_50435 || v.getId() == R.id.tv_50436 || v.getId() == R.id.tv_50437
            || v.getId() == R.id.tv_50444 || v.getId() == R.id.tv_50445 || v.getId() == R.id.tv_50446) {
                AsyncHttpPost.getInstance(wordHandler).GetWord_ByID(word_id);
            } else {
                Intent intent = new Intent(PhoneticFuyinActivity.this, PayDemoActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Bound to the main looper, so the parsing below and the startActivity call run on the UI
     * thread.
     */
    Handler wordHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                // Only the get-word-by-id reply is handled; msg.obj is expected to be a JSONArray
                // whose first element is the word's row of columns.
                if (msg.what == AsyncHttpPost.HTTP_FUNC_GETWORDBYID) {
                    JSONArray data = (JSONArray) msg.obj;
                    if (data != null && data.length() > 0) {
                        List<Word> words = new ArrayList<Word>();
                        JSONArray wordinfo = data.optJSONArray(0);
                        // Columns are read by fixed position, and optString falls back to "" for a
                        // missing or null column, so later length checks see an empty string
                        // instead of null.
                        String word_en = wordinfo.optString(0, "");
                        String word_zh = wordinfo.optString(1, "");
                        String word_phonetic = wordinfo.optString(2, "");
                        String word_audio_0 = wordinfo.optString(3, "");
                        String word_audio_url_0 = wordinfo.optString(4, "");
                        String word_audio_1 = wordinfo.optString(5, "");
                        String word_video = wordinfo.optString(7, "");
                        String word_video_url = wordinfo.optString(8, "");
                        String word_photo = wordinfo.optString(9, "");

                        String word_vb_video = wordinfo.optString(11, "");
                        String word_vb_video_url = wordinfo.optString(12, "");

                        String examples_en = wordinfo.optString(17, "");
                        String examples_audio = wordinfo.optString(18, "");
                        String example_audio_url = wordinfo.optString(19, "");

                        String fuyin_en = wordinfo.optString(21, "");
                        String fuyin_audio = wordinfo.optString(22, "");
                        String fuyin_audio_url = wordinfo.optString(23, "");

                        Word m_Word = new Word();
                        m_Word.setWord_id(word_id);
                        m_Word.setBook_id(String.valueOf(myuser.m_CurBookid));
                        m_Word.setEn(word_en);
                        m_Word.setZh(word_zh);
                        m_Word.setPhonetic(word_phonetic);
                        m_Word.setAudio_0(word_audio_0);
                        m_Word.audio0url=word_audio_url_0;
                        m_Word.setAudio_1(word_audio_1);
                        // audio_2 is filled from column 5, the same value as audio_1.
                        m_Word.setAudio_2(word_audio_1);
                        m_Word.setVideo(word_video);
                        m_Word.videourl=word_video_url;

                        m_Word.setVideo_brush(word_vb_video);
                        m_Word.videobrushurl=word_vb_video_url;

                        m_Word.setPhoto(word_photo);

                        List<Word.ExamplesBean> examplesBeans = new ArrayList<Word.ExamplesBean>();
                        // Examples are built only when both the text and the audio columns are
                        // longer than three characters.
                        if (examples_en.length() > 3 && examples_audio.length() > 3) {
                            // Example lines are split on CRLF, and the audio name and URL lists on
                            // "##", matched by index; a line past the end of either list keeps
                            // that field unset.
                            String[] examples_en_array = examples_en.split("\r\n");
                            String[] examples_audio_array = examples_audio.split("##");
                            String[] example_audio_url_array = example_audio_url.split("##");
                            for (int i = 0; i < examples_en_array.length; i++) {
                                Word.ExamplesBean m_example = new Word.ExamplesBean();
                                int pos = examples_en_array[i].indexOf("##");
                                // A line such as "Hi##你好" gives en "Hi" and zh "你好"; with no "##",
                                // or "##" at position 0, the whole line becomes en.
                                if (pos > 0) {
                                    m_example.setEn(examples_en_array[i].substring(0, pos));
                                    m_example.setZh(examples_en_array[i].substring(pos + 2));
                                } else {
                                    m_example.setEn(examples_en_array[i]);
                                }
                                if(i<examples_audio_array.length){
                                    m_example.setAudio(examples_audio_array[i]);
                                }
                                if(i<example_audio_url_array.length){
                                    m_example.audiourl=example_audio_url_array[i];
                                }
                                examplesBeans.add(m_example);
                            }
                        }
                        m_Word.setExamples(examplesBeans);
                        // The main word goes in first, so the next screen receives it ahead of any
                        // consonant sample words.
                        words.add(m_Word);

                        // Consonant lines come in pairs: the even line is a word and the odd line
                        // after it is its phonetic, and each audio list is indexed by the same
                        // line number. For example, lines "cat", "/kæt/", "dog", "/dɒg/" give two
                        // Words, the first with en "cat" and phonetic "/kæt/".
                        if (fuyin_en.length() > 3 && fuyin_audio.length() > 3) {
                            String[] fuyin_en_array = fuyin_en.split("\r\n");
                            String[] fuyin_audio_array = fuyin_audio.split("##");
                            String[] fuyin_audio_url_array = fuyin_audio_url.split("##");
                            Word p_word = null;
                            for (int m = 0; m < fuyin_en_array.length; m++) {
                                // An even index starts a new Word and adds it to the list at once,
                                // so an odd line count leaves the last word with no phonetic or
                                // second audio.
                                if (m % 2 == 0) {
                                    p_word = new Word();
                                    p_word.setEn(fuyin_en_array[m]);
                                    if(m<fuyin_audio_array.length)
                                        p_word.setAudio_0(fuyin_audio_array[m]);
                                    if(m<fuyin_audio_url_array.length)
                                        p_word.audio0url=fuyin_audio_url_array[m];
                                    words.add(p_word);
                                } else {
                                    // Updates the Word created on the previous even line, which is
                                    // already in the list.
                                    p_word.setPhonetic(fuyin_en_array[m]);
                                    if(m<fuyin_audio_array.length)
                                        p_word.setAudio_2(fuyin_audio_array[m]);
                                    if(m<fuyin_audio_url_array.length)
                                        p_word.audio2url=fuyin_audio_url_array[m];
                                }
                            }
                        }

                        if(words.size()>0){
                            Intent intent = new Intent(PhoneticFuyinActivity.this, FuyinDoMainActivity.class);
                            // The list is passed as a JSON string under the key "datas".
                            intent.putExtra("datas", JSON.toJSONString(words));
                            startActivity(intent);
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void initImmersionBar() {
        // Uses the toolbar as the title bar so content sits below the status bar, and
        // keyboardEnable lets the layout adjust when the soft keyboard opens.
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }
}
