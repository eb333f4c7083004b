/*
 * showCommenWaitDialog builds a wait dialog in code, with a spinner and an optional message in one
 * horizontal row. It shows the dialog at once and returns it, so the caller keeps it and dismisses
 * it when the work ends. The callback interface is how the caller learns that the user cancelled.
 */
package com.nordetor.dmyygjyb.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DialogMaker {

    public interface DialogCallBack {
        void onButtonClicked(Dialog dialog, int which, Object tag);

        void onCancelDialog(Dialog dialog, Object tag);
    }

    /**
     * 显示等待框：转圈加提示文字（文字为空时不显示）。可取消时，取消会回调 onCancelDialog(dialog, tag)。
     */
    public static Dialog showCommenWaitDialog(Context context, String message, final DialogCallBack callBack,
                                              boolean isCanCancel, final Object tag) {
        final Dialog dialog = new Dialog(context);
        // 16 dp converted to pixels for the current density, used as the outer padding and as the
        // gap between the spinner and the text.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        if (!TextUtils.isEmpty(message)) {
            TextView textView = new TextView(context);
            textView.setText(message);
            textView.setPadding(padding, 0, 0, 0);
            layout.addView(textView);
        }
        dialog.setContentView(layout);
        dialog.setCancelable(isCanCancel);
        // Touches outside never close it; of the user's gestures only the back key does, and only
        // when isCanCancel is true.
        dialog.setCanceledOnTouchOutside(false);
        // onCancel runs on the back key or a cancel() call but not on dismiss(), so closing the
        // dialog normally gives no callback; callBack may be null.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (callBack != null) {
                    callBack.onCancelDialog(dialog, tag);
                }
            }
        });
        dialog.show();
        return dialog;
    }
}
