/*
 * Shows an about page whose HTML is fetched through AsyncHttpPost and rendered into a scrollable
 * TextView. onCreate sends the request with policyHandler as the reply target. The handler picks
 * out the reply by its message code and displays the first array element as HTML.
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
public class AboutUsActivity extends BaseActivity {
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.tvView)
    private TextView tvView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_tv.setText("关于我们");
        // ScrollingMovementMethod lets the TextView scroll long text by itself, with no
        // surrounding ScrollView.
        tvView.setMovementMethod(ScrollingMovementMethod.getInstance());
        AsyncHttpPost.getInstance(policyHandler).gethtml(getString(R.string.file_about));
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
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    /**
     * Bound to the main looper, so the TextView update runs on the UI thread whatever thread sends
     * the message. As a field initializer it already exists when onCreate passes it to the
     * request.
     */
    Handler policyHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // HTTP_FUNC_GETHTML: successful response carrying a JSON array
            if (msg != null && msg.what == AsyncHttpPost.HTTP_FUNC_GETHTML) {

                JSONArray jsonArray = (JSONArray) msg.obj;
                if (jsonArray != null) {
                    // A missing first element yields "", which renders as empty text.
                    String strhtml = jsonArray.optString(0, "");
                    tvView.setText(Html.fromHtml(strhtml));
                }
            }
        }
    };
}
