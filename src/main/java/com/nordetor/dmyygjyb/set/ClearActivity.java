/*
 * Lets the user wipe the app's internal files directory after confirming in a dialog. Tapping ll1
 * opens a confirm/cancel dialog. Confirming closes that dialog, shows a wait dialog and starts a
 * background thread that runs deleteFile on getFilesDir(), then dismisses the wait dialog when the
 * walk returns. The back row only finishes the activity.
 */
package com.nordetor.dmyygjyb.set;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.dmyygjyb.BaseActivity;
import com.nordetor.dmyygjyb.R;
import com.nordetor.dmyygjyb.view.BaseDialog;

import java.io.File;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_clear)
public class ClearActivity extends BaseActivity {
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.ll1)
    private LinearLayout ll1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_tv.setText("清除缓存");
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
                // Dismissing the confirmation first leaves only the wait dialog on screen while
                // deleting.
                DialogInterface.OnClickListener positiveCallBack = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        final Dialog waitDialog = showWaitDialog("", true, null);
                        // The walk runs on its own thread, so a large tree does not stall the UI
                        // thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                deleteFile(getApplicationContext().getFilesDir());
                                // These checks cover a wait dialog that is null or already closed
                                // by the time the walk ends.
                                if (waitDialog != null && waitDialog.isShowing()) {
                                    waitDialog.dismiss();
                                }
                            }
                        }).start();

                    }
                };
                DialogInterface.OnClickListener negativeCallBack = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                BaseDialog.getDialog(ClearActivity.this, "缓存的存在将为您节省流量，确定要清空吗？", null, null
                        , "确定", positiveCallBack, "取消", negativeCallBack, false, false).show();

            }
        });
    }

    /**
     * Recursively removes each regular file under the given directory and descends into each
     * subdirectory. The directories themselves, including the root, are left in place. For
     * root/a.txt and root/sub/b.txt, both files are deleted, and root and sub remain. The result
     * of each delete call is ignored.
     */
    public void deleteFile(File file) {

        File[] flist = file.listFiles();
        for (File f : flist) {
            String name = file.getName();
            System.out.println(name);
            if (f.isDirectory()) {
                deleteFile(f);
            } else {
                f.delete();
            }
        }

    }
}
