/*
 * Builds, but never shows, an AlertDialog from whichever parts are non-null; the shorter overload
 * passes true for both closing options.
 */
package com.nordetor.dmyygjyb.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * 标题、内容（或自定义 view）加确定/取消两个按钮的对话框，调用者自己 show()。
 */
public class BaseDialog {

    public static AlertDialog getDialog(Context context, String title, String message, View view,
                                        String positiveText, DialogInterface.OnClickListener positiveListener,
                                        String negativeText, DialogInterface.OnClickListener negativeListener) {
        return getDialog(context, title, message, view, positiveText, positiveListener,
                negativeText, negativeListener, true, true);
    }

    /**
     * @param cancelable        返回键能否关闭
     * @param touchOutsideClose 点击对话框外能否关闭
     */
    public static AlertDialog getDialog(Context context, String title, String message, View view,
                                        String positiveText, DialogInterface.OnClickListener positiveListener,
                                        String negativeText, DialogInterface.OnClickListener negativeListener,
                                        boolean cancelable, boolean touchOutsideClose) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) builder.setTitle(title);
        if (message != null) builder.setMessage(message);
        if (view != null) builder.setView(view);
        // A null listener still adds the button, and pressing it only closes the dialog.
        if (positiveText != null) builder.setPositiveButton(positiveText, positiveListener);
        if (negativeText != null) builder.setNegativeButton(negativeText, negativeListener);
        builder.setCancelable(cancelable);
        // setCanceledOnTouchOutside belongs to Dialog, not to the builder, so it is applied to the
        // created dialog.
        AlertDialog dialog = builder.create();
        // Passing true here also makes the dialog cancelable, so cancelable false with
        // touchOutsideClose true still lets the back key close it.
        dialog.setCanceledOnTouchOutside(touchOutsideClose);
        return dialog;
    }
}
