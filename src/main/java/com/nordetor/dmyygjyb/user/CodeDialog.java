/*
 * Shows a WeChat QR-code login dialog and hands the resulting authorization code back through
 * OnCodedlgListener. The constructor builds the views and starts the OAuth request at once, so the
 * request is already running before Show() is called. WXCodeListener puts the returned QR image,
 * combined with a WeChat logo, into the dialog. When authorization finishes, it dismisses the
 * dialog and reports the error code and auth code. Any dismissal removes the OAuth listeners, then
 * stops and detaches the OAuth object.
 */
package com.nordetor.dmyygjyb.user;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.dmyygjyb.DataSave;
import com.nordetor.dmyygjyb.R;
import com.nordetor.dmyygjyb.util.Transformfunc;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

public class CodeDialog {

    private final Dialog m_Dialog;
    private final View m_View;
    private final ProgressBar m_pbCode;
    private final TextView m_tvTitle;
    private final ImageView m_ivQRCode;
    /**
     * Holds the code from onAuthFinish and starts as an empty string.
     */
    private String m_WXCode;
    private final IDiffDevOAuth m_oauth;
    Context m_context;

    private final OnCodedlgListener m_listener;
    
    public interface OnCodedlgListener {
        // 返回授权结果和获取到的 WXCode
        void onResult(OAuthErrCode nErrCode, String WXCode);
    }
    public CodeDialog(Context context, String noncestr, String timestamp, String signature, OnCodedlgListener listener) {
        m_context = context;
        m_listener=listener;
        m_Dialog = new Dialog(m_context, R.style.DialogTools);
        m_View = LayoutInflater.from(context).inflate(R.layout.dialog_code, null);
        m_pbCode = m_View.findViewById(R.id.pbCode);
        m_tvTitle = m_View.findViewById(R.id.tvTitle);
        m_ivQRCode = m_View.findViewById(R.id.ivQRCode);
        m_WXCode = "";

        m_oauth = DiffDevOAuthFactory.getDiffDevOAuth();
        // The nonce, timestamp and signature pass through unchanged; results come back only
        // through WXCodeListener.
        m_oauth.auth(DataSave.wx_app_id, "snsapi_userinfo", noncestr, timestamp, signature, new WXCodeListener());

        Button btClose = m_View.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_Dialog.isShowing()) {
                    m_Dialog.dismiss();
                }
            }
        });

        m_pbCode.setVisibility(View.VISIBLE);
        m_tvTitle.setText("正在生成二维码...");

        // Both ways of closing, the close button and a finished auth, pass through this listener,
        // which tears the OAuth session down.
        m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_oauth.removeAllListeners();
                m_oauth.stopAuth();
                m_oauth.detach();
            }
        });
    }

    public void Show() {
        if (m_Dialog != null) {
            if ((m_Dialog.getWindow() != null)) {
                // Fallback width in pixels, used when no WindowManager is returned.
                int width = 720;//屏幕宽度
                WindowManager wManager = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metric = new DisplayMetrics();
                if (wManager != null) {
                    Display display = wManager.getDefaultDisplay();    //为获取屏幕宽、高
                    display.getMetrics(metric);
                    width = metric.widthPixels;
                }
                m_Dialog.getWindow().setContentView(m_View);
                // The dialog takes 90% of the screen width, so a 1080 px screen gives 972 px, and
                // its height fits the content.
                m_Dialog.getWindow().setLayout((int) (width*0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
                // Not cancelable, so back presses and outside taps do not close it; only the close
                // button or the auth result dismisses it.
                m_Dialog.setCancelable(false);
                m_Dialog.getWindow().setDimAmount(0.7f);
                m_Dialog.show();
            }
        }
    }

    private class WXCodeListener implements OAuthListener {
        // Get QR code bitmap after calling auth.
        @Override
        public void onAuthGotQrcode(String qrCodeUrl, byte[] qrCodeImg) {
            // A null image is ignored, which leaves the progress bar and the generating title on
            // screen.
            if(qrCodeImg!=null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(qrCodeImg, 0, qrCodeImg.length);
                Bitmap logo = Transformfunc.getBitmapFromVectorDrawable(m_context, R.drawable.ic_wechatg, 400, 400,true);

                // The logo is combined with the QR bitmap using a 0.2 factor. Both source bitmaps
                // are recycled only after the composite exists, and only the composite goes into
                // the ImageView.
                Bitmap rsCodeBmp = Transformfunc.addQRCodeLogo(bitmap, logo, 0.2f);
                bitmap.recycle();
                logo.recycle();

                m_ivQRCode.setImageBitmap(rsCodeBmp);
                m_pbCode.setVisibility(View.GONE);
                m_tvTitle.setText("扫码完成前请勿退出此页面");
            }
        }

        // After scanning QR code, user needs click "Authorization" in WeChat.
        // Call back this method
        @Override
        public void onQrcodeScanned() {
            Toast.makeText(m_context, "请同意微信授权。", Toast.LENGTH_SHORT).show();
        }

        // After user authorized login, then will back to App
        @Override
        public void onAuthFinish(OAuthErrCode errCode, String authCode) {
            // Dismissing before calling the listener means the OAuth session is already stopped
            // and detached when the result is handed on.
            m_WXCode=authCode;
            if (m_Dialog.isShowing()) {
                m_Dialog.dismiss();
            }
            if(m_listener!=null)
                m_listener.onResult(errCode, m_WXCode);
        }
    }
}
