/*
 * Shows the user service agreement. onCreate sets the title, makes the text view scroll, and
 * requests the page named by the file_license string resource through AsyncHttpPost. The reply
 * arrives in policyHandler on the main looper, which renders the HTML into the text view.
 */
package com.nordetor.dmyygjyb.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.nordetor.dmyygjyb.BaseActivity;
import com.nordetor.dmyygjyb.R;
import com.nordetor.dmyygjyb.http.AsyncHttpPost;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_user_xieyi)
public class UserXieyiActivity extends BaseActivity {
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.tvView)
    private TextView tvView;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_tv.setText("用户服务协议");

        // Lets a long agreement scroll inside the TextView itself, without an enclosing
        // ScrollView.
        tvView.setMovementMethod(ScrollingMovementMethod.getInstance());  //竖向滚动条

        // The text view stays empty until policyHandler receives the page.
        AsyncHttpPost.getInstance(policyHandler).gethtml(getString(R.string.file_license));
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }

    @Override
    protected void setListener() {
        super.setListener();
        // The back area in the title bar just closes this screen.
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Only what == HTTP_FUNC_GETHTML carries the page, and element 0 is the HTML text ("" when
     * missing). Other messages are ignored and leave the view unchanged.
     */
    Handler policyHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                if (msg.what == AsyncHttpPost.HTTP_FUNC_GETHTML) {
                    JSONArray lst = (JSONArray) msg.obj;

                    if (lst != null) {
                        String html = lst.optString(0, "");
                        // Html.fromHtml turns the tags into styled text; an empty string leaves
                        // the view blank.
                        tvView.setText(Html.fromHtml(html));
                    }
                }
            }
        }
    };
}
