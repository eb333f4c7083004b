/*
 * Receives WeChat payment results and confirms them with the server before restarting the app. A
 * successful type 5 response shows a wait dialog; two seconds later it dismisses the dialog and
 * asks AsyncHttpPost to query the order for the current book id. The reply arrives on
 * activeHandler, which records the outcome, clears the stored ad value, closes every activity and
 * opens LoginActivity.
 */
package com.nordetor.dmyygjyb.wxapi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nordetor.dmyygjyb.DataSave;
import com.nordetor.dmyygjyb.LoginActivity;
import com.nordetor.dmyygjyb.R;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.http.AsyncHttpPost;
import com.nordetor.dmyygjyb.util.SharedUtils;
import com.nordetor.dmyygjyb.view.DialogMaker;
import com.nordetor.dmyygjyb.view.ToastMaker;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created in onCreate; onNewIntent uses it, so onCreate must have run first.
     */
    private IWXAPI api;
    private Dialog dialog;
    private Dialog dialog2;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);

        api = WXAPIFactory.createWXAPI(this, DataSave.wx_app_id);
        api.handleIntent(getIntent(), this);
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent rather than the
        // launching one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
        // 5: payment response
        if (resp.getType() == 5) {
            // A failed or cancelled payment closes the screen without querying the server.
            if(resp.errCode != 0) {
                finish();
                return;
            }
            // showWaitDialog may hand back an already showing dialog, so dialog2 can point at the
            // same object as dialog.
            dialog2 = showWaitDialog("\u652f\u4ed8\u7ed3\u679c\u786e\u8ba4\u4e2d...",false,null);
            // The 2000 ms delay runs before the order query is sent.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog2 != null && dialog2.isShowing()) {
                        dialog2.dismiss();
                    }
                    AsyncHttpPost httpPost = AsyncHttpPost.getInstance(activeHandler);
                    httpPost.new_wxqueryorder(MyApplication.m_User.m_CurBookid);

                }
            }, 2000);
        }

	}

    Handler activeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg != null) {
                if (msg.what == 107) {
                    JSONArray jsArray = (JSONArray)msg.obj;
                    boolean isSuccess = false;
                    // Only a first element of exactly SUCCESS counts; a missing element defaults
                    // to an empty string and fails. Only on success is the book status stored as
                    // 1.
                    if(jsArray != null && jsArray.optString(0, "").equals("SUCCESS")) {
                        isSuccess = true;
                        SharedUtils.putBookStatus(WXPayEntryActivity.this,"1");
                        ToastMaker.showLongToast("\u5df2\u6210\u529f\u6fc0\u6d3b\uff0c\u611f\u8c22\u60a8\u7684\u4f7f\u7528\uff01");
                    }
                    if(!isSuccess) {
                        ToastMaker.showLongToast("\u652f\u4ed8\u51fa\u73b0\u95ee\u9898\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002");
                    }
                    // Both success and failure continue here to restart the app at LoginActivity.
                    SharedUtils.putAppAds(WXPayEntryActivity.this,"");
                    MyApplication.getInstance().finishAllActivity();
                    finish();
                    Intent nextAct = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(nextAct);
                }else {
                    // Any other what value only shows a toast and leaves this screen open.
                    ToastMaker.showLongToast("\u652f\u4ed8\u8fd4\u56de\u6570\u636e\u51fa\u9519\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002");
                }
            }
        }
    };

    /**
     * Reuses the dialog while one is showing, so repeated calls do not stack dialogs; text,
     * isCancelable and data apply only when a new one is made. The callback ignores both button
     * clicks and cancels.
     */
    public Dialog showWaitDialog(String text, boolean isCancelable, Object data) {
        if (dialog == null || !dialog.isShowing()) {
            dialog = DialogMaker.showCommenWaitDialog(this, text,  new DialogMaker.DialogCallBack() {
                @Override
                public void onButtonClicked(Dialog clickedDialog, int which, Object data) {}

                @Override
                public void onCancelDialog(Dialog cancelledDialog, Object cancelData) {
                }
            }, isCancelable,data);
        }
        return dialog;
    }
}
