/*
 * Receives WeChat SDK callbacks for sign-in and share results, and turns a sign-in result into an
 * app session. onCreate and onNewIntent pass the incoming intent to the SDK, which calls onResp.
 * An authorization result is checked against the state stored on MyApplication.m_User. It is then
 * either exchanged for an access token over HTTP or passed to AsyncHttpPost, whose reply arrives
 * on userHandler. A successful path calls SharedUtils.putAppAds with an empty string, closes every
 * activity and starts LoginActivity; most failure paths show a toast and finish this screen.
 */
package com.nordetor.dmyygjyb.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.nordetor.dmyygjyb.BaseActivity;
import com.nordetor.dmyygjyb.DataSave;
import com.nordetor.dmyygjyb.LoginActivity;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.application.NewUserInfo;
import com.nordetor.dmyygjyb.entity.AccessToken;
import com.nordetor.dmyygjyb.http.AsyncHttpPost;
import com.nordetor.dmyygjyb.user.SelectUserDialog;
import com.nordetor.dmyygjyb.util.SharedUtils;
import com.nordetor.dmyygjyb.view.ToastMaker;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    /**
     * The handle is static, so each new instance replaces it in onCreate and every instance shares
     * it. onNewIntent relies on it having been set already.
     */
    public static IWXAPI WXapi;

    /**
     * Set from the token reply in getWXAccessToken; it becomes null when the reply body is null.
     */
    private AccessToken accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WXapi = WXAPIFactory.createWXAPI(this,DataSave.wx_app_id,true);
        // The SDK reads the intent and calls onReq or onResp on this activity.
        WXapi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An instance that is reused receives later results here and sends them through the same
        // static handle.
        WXapi.handleIntent(intent, this);

    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any nonzero error code closes the screen at once, with no message.
        if(resp.errCode != 0){ finish();return;}

        int respType = resp.getType();
        // 1: authorization response
        if(respType == 1) {
            NewUserInfo userInfo = MyApplication.m_User;
            // The casts assume a type 1 response is a SendAuth.Resp; state and code come from that
            // reply.
            String state = ((SendAuth.Resp) resp).state;
            String wxCode = ((SendAuth.Resp) resp).code;

            // state must equal the value kept in m_WXstate; on a mismatch the flow stops with a
            // toast.
            if(state.equals(userInfo.m_WXstate)) {
                // The text inside state picks the branch. Containing UserLogin exchanges the code
                // for a token; containing ReLogin sends the code to wxfindpay. A matching state
                // with neither word does nothing and leaves the screen open.
                if(state.contains("UserLogin")) {
                    RequestParams params = new RequestParams();
                    params.addBodyParameter("appid", "" + DataSave.wx_app_id);
                    params.addBodyParameter("secret", "" + DataSave.wx_app_secret);
                    params.addBodyParameter("code", "" + ((SendAuth.Resp) resp).code);
                    params.addBodyParameter("grant_type",  "authorization_code");
                    getWXAccessToken(params);
                }else if(state.contains("ReLogin")) {
                    AsyncHttpPost httpPost = AsyncHttpPost.getInstance(userHandler);
                    // The server reply is delivered to userHandler on the main thread.
                    httpPost.wxfindpay(wxCode);
                }

            }else {
                ToastMaker.showShortToast("\u5fae\u4fe1\u9a8c\u8bc1\u5931\u8d25\u3002");
                finish();
            }
        // 2: message sent to WeChat
        }else if(respType == 2) {
            // A share result only shows a toast and closes the screen.
            ToastMaker.showShortToast("\u5206\u4eab\u6210\u529f");
            finish();
        }
    }

    private void getWXAccessToken(RequestParams params) {
        // The system property "wx.token.url", when set, points the token request at this machine.
        params.setUri(System.getProperty("wx.token.url", "https://api.weixin.qq.com/sns/oauth2/access_token"));
        // x.http().post runs the request in the background and reports through the callback
        // methods below.
        x.http().post(params, new Callback.CacheCallback<String>() {
            private boolean hasError = false;
            private String result = null;

            @Override
            public void onSuccess(String result) {
                // An error body (an expired or used code) has no open id and fails like no reply.
                accessToken = result == null ? null : JSON.parseObject(result,AccessToken.class);
                // Success needs both a parsed object and an openid. When both hold, the openid is
                // stored, and after a 1500 ms delay this screen and all others close and
                // LoginActivity starts.
                if (accessToken != null && accessToken.getOpenid() != null) {
                    this.result = result;
                    ToastMaker.showLongToast("\u5fae\u4fe1\u6388\u6743\u5df2\u6210\u529f\uff0c\u6b63\u5728\u4e3a\u60a8\u8df3\u8f6c...");
                    SharedUtils.putWXOpenId(getApplicationContext(),accessToken.getOpenid());
                    SharedUtils.putAppAds(getApplicationContext(),"");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            MyApplication.getInstance().finishAllActivity();
                            Intent nextAct = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(nextAct);
                        }
                    }, 1500);
                }else {
                    ToastMaker.showShortToast("\u5fae\u4fe1\u8ba4\u8bc1\u5931\u8d25\uff01");
                    finish();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Unlike the failure branch in onSuccess, an error here only shows its message and
                // does not call finish, so this screen stays open.
                hasError = true;
                Toast.makeText(x.app(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (ex instanceof HttpException) { // 网络错误
                    HttpException httpEx = (HttpException) ex;
                    int responseCode = httpEx.getCode();
                    String responseMsg = httpEx.getMessage();
                    String errorResult = httpEx.getResult();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // Cancellation also leaves the screen open.
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinished() {
            }

            @Override
            public boolean onCache(String result) {
                // 得到缓存数据, 缓存过期后不会进入这个方法.

                // 如果你信任该缓存返回 true, 将不再请求网络;
                // 否则进入 onSuccess 后继续网络请求并覆盖缓存.
                return false;
            }
        });
    }

    /**
     * Handles the wxfindpay reply. A message with what 122 carries a JSONArray of rows; the first
     * row whose values at index 0 and 1 are both above 0 opens SelectUserDialog with the whole
     * array. For example, rows [[0,1],[1,1]] open the dialog, while [[1,0]] takes the guest path.
     */
    Handler userHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg != null) {
                if (msg.what == 122) {
                    JSONArray jsArray = (JSONArray)msg.obj;
                    boolean showPay = false;
                    if(jsArray != null && jsArray.length()>0) {
                        for (int idx = 0; idx < jsArray.length(); idx++) {
                            JSONArray single = jsArray.optJSONArray(idx);
                            // optInt returns the default 0 when the value is missing or not
                            // numeric, so such a row never qualifies.
                            int withAds = single.optInt(0, 0);
                            int charge = single.optInt(1, 0);
                            if(withAds>0 && charge>0) {
                                showPay = true;
                                break;
                            }
                        }
                    }
                    if(showPay) {
                        SelectUserDialog dialog = new SelectUserDialog(WXEntryActivity.this,jsArray);
                        dialog.Show();
                    }else {
                        ToastMaker.showLongToast("\u767b\u5f55\u6210\u529f\u3002\u60a8\u8fd8\u6ca1\u6709\u4ed8\u8d39\uff0c\u5c06\u4ee5\u8bbf\u5ba2\uff08Guest\uff09\u8eab\u4efd\u4f7f\u7528App\u3002");
                        SharedUtils.putAppAds(getApplicationContext(),"");
                        // The guest path clears the stored ad value and restarts at LoginActivity,
                        // without calling finish here directly.
                        MyApplication.getInstance().finishAllActivity();
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }else {
                    // Any other what value is treated as a failed lookup and closes the screen.
                    ToastMaker.showShortToast("\u5fae\u4fe1\u83b7\u53d6\u4fe1\u606f\u5931\u8d25\u3002");
                    finish();
                }
            }
        }
    };
}
