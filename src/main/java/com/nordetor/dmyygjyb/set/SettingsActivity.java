/*
 * Settings screen with two on/off toggles stored through SharedUtils: ll1 and iv1 for the ShowQues
 * flag, and ll2 and iv2 for the Shengyin flag. onCreate reads each stored flag to pick its icon.
 * Each row click writes the flipped value and swaps the icon in the same step, so the icon matches
 * what was just stored.
 */
package com.nordetor.dmyygjyb.set;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.nordetor.dmyygjyb.BaseActivity;
import com.nordetor.dmyygjyb.R;
import com.nordetor.dmyygjyb.util.SharedUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_settings)
public class SettingsActivity extends BaseActivity {
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.ll1)
    private LinearLayout ll1;
    @ViewInject(R.id.ll2)
    private LinearLayout ll2;
    @ViewInject(R.id.iv1)
    private ImageView iv1;
    @ViewInject(R.id.iv2)
    private ImageView iv2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_tv.setText("设置");
        // Flags are strings: only "1" counts as on and shows radio. Any other value, including
        // "0", shows radio2.
        if (SharedUtils.getShowQues(this).equals("1")) {
            iv1.setImageResource(R.mipmap.radio);
        } else {
            iv1.setImageResource(R.mipmap.radio2);
        }
        if (SharedUtils.getShengyin(this).equals("1")) {
            iv2.setImageResource(R.mipmap.radio);
        } else {
            iv2.setImageResource(R.mipmap.radio2);
        }
    }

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
                finish();
            }
        });
        ll1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read from storage again rather than from a cached value, so the flip
                // follows whatever is persisted now. For example, stored "1" becomes "0" and the
                // icon becomes radio2.
                if (SharedUtils.getShowQues(SettingsActivity.this).equals("1")) {
                    SharedUtils.putShowQues(SettingsActivity.this, "0");
                    iv1.setImageResource(R.mipmap.radio2);
                } else {
                    SharedUtils.putShowQues(SettingsActivity.this, "1");
                    iv1.setImageResource(R.mipmap.radio);
                }
            }
        });
        ll2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flip as ll1: "1" becomes "0", and anything else becomes "1".
                if (SharedUtils.getShengyin(SettingsActivity.this).equals("1")) {
                    SharedUtils.putShengyin(SettingsActivity.this, "0");
                    iv2.setImageResource(R.mipmap.radio2);
                } else {
                    SharedUtils.putShengyin(SettingsActivity.this, "1");
                    iv2.setImageResource(R.mipmap.radio);
                }
            }
        });
    }

    /**
     * Registers R.id.toolbar as the title bar so ImmersionBar lays it out under the status bar;
     * keyboardEnable adjusts the layout when the soft keyboard opens.
     */
    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }
}
