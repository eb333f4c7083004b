/*
 * Lets a user sign in, or sign in again, through WeChat or Alipay, and then restarts the app at
 * LoginActivity either as a guest or as a paid account the user picks. The "logintype" extra sets
 * m_fakelogin, and that flag decides both the title and what each successful authorization does.
 * The login button stamps a state string on the shared user object and then starts either a WeChat
 * SendAuth request or a server request for Alipay auth info. Every server reply comes back as a
 * Message on appinfoHandler, keyed by msg.what. The Alipay SDK result is passed from a worker
 * thread to aliHandler, which either stores the user id or asks the server for that id's order
 * list.
 */
package com.nordetor.dmyygjyb.user;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.sdk.app.AuthTask;
import com.gyf.barlibrary.ImmersionBar;
import com.nordetor.dmyygjyb.BaseActivity;
import com.nordetor.dmyygjyb.DataSave;
import com.nordetor.dmyygjyb.LoginActivity;
import com.nordetor.dmyygjyb.R;
import com.nordetor.dmyygjyb.alipay.AuthResult;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.application.NewUserInfo;
import com.nordetor.dmyygjyb.http.AsyncHttpPost;
import com.nordetor.dmyygjyb.util.SharedUtils;
import com.nordetor.dmyygjyb.util.Transformfunc;
import com.nordetor.dmyygjyb.view.ToastMaker;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_user_relogin)
public class ReloginActivity extends BaseActivity {
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Tags the Alipay SDK result that the auth worker thread posts to aliHandler; aliHandler
     * ignores every other what value.
     */
    private static final int SDK_AUTH_FLAG = 2;

    @ViewInject(R.id.left_ll)
    private LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.tvWelcome)
    private TextView tvWelcome;
    @ViewInject(R.id.tvInfo)
    private TextView tvInfo;
    @ViewInject(R.id.tvPolicy)
    private TextView tvPolicy;
    @ViewInject(R.id.rgLogintype)
    private RadioGroup m_rgLogintype;
    @ViewInject(R.id.btLogin)
    private Button btLogin;
    @ViewInject(R.id.btCancel)
    private Button btCancel;
    @ViewInject(R.id.tvCodeLogin)
    private TextView m_tvCodeLogin;

    /**
     * Aliases MyApplication.m_User, so m_WXstate and m_OldID written here land on the app-wide
     * user object.
     */
    private NewUserInfo myuser;
    /**
     * True only when the "logintype" extra is exactly "1". In that mode a successful authorization
     * just stores the WeChat openid or the Alipay user id and returns to LoginActivity, with no
     * payment check.
     */
    private boolean m_fakelogin;
    /**
     * Public and static, and replaced by a freshly created and registered instance on every
     * onCreate.
     */
    public static IWXAPI WXapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String loginType = getIntent().getStringExtra("logintype");
        // Calling equals on the literal also copes with a missing extra, since null (or any value
        // other than "1") selects relogin mode.
        m_fakelogin = "1".equals(loginType);

        if (m_fakelogin) {
            title_tv.setText("登录");
        } else {
            title_tv.setText("重新登录");
        }

        // Starts the app-info request at once; the HTTP_FUNC_APPINFO reply fills tvInfo.
        AsyncHttpPost.getInstance(appinfoHandler).appinfo();

        // checkSignature is true, and registerApp must follow creation before sendReq can reach
        // WeChat.
        WXapi = WXAPIFactory.createWXAPI(this, DataSave.wx_app_id, true);
        WXapi.registerApp(DataSave.wx_app_id);
    }

    @Override
    protected void initView() {
        super.initView();

        myuser = MyApplication.m_User;

        String s = "欢迎使用" + getString(R.string.app_name) + "。";
        tvWelcome.setText(s);

        tvPolicy.getPaint().setAntiAlias(true);
        s = "您可以阅读完整版用户协议和隐私政策";
        SpannableString policyText = new SpannableString(s);
        // In "您可以阅读完整版用户协议和隐私政策" the range 8 to 12 covers "用户协议" and 13 to 17 covers "隐私政策", the
        // last four of the 17 characters; the end index is exclusive.
        policyText.setSpan(new StyleSpan(Typeface.BOLD), 8, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        policyText.setSpan(new StyleSpan(Typeface.BOLD), 13, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The type codes passed here, 1 and 2, are what TextPartClickable.onClick uses to pick the
        // agreement page or the privacy page.
        policyText.setSpan(new TextPartClickable(1), 8, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        policyText.setSpan(new TextPartClickable(2), 13, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvPolicy.setText(policyText);
        // Without LinkMovementMethod the ClickableSpans would be drawn but never receive taps.
        tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps the tapped link from being painted with the default
        // selection colour.
        tvPolicy.setHighlightColor(getResources().getColor(android.R.color.transparent));

        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_fakelogin) {
                    // The prefix records which mode started the request, and
                    // Transformfunc.getNumSmallLetter(8) is appended to it; the result is sent as
                    // the WeChat request state.
                    myuser.m_WXstate = "UserLogin" + Transformfunc.getNumSmallLetter(8);
                } else {
                    myuser.m_WXstate = "ReLogin" + Transformfunc.getNumSmallLetter(8);
                }

                // The checked radio id picks the provider; when neither is checked, the final
                // branch only shows a toast.
                if (m_rgLogintype.getCheckedRadioButtonId() == R.id.rbWX) {
                    // Saves the current account ID before the new login can replace it.
                    myuser.m_OldID = myuser.m_ID;

                    dialog = showWaitDialog("正在打开微信...", true, null);
                    // When this check fails it has already shown its own toast and no request is
                    // sent.
                    if (isWXAppInstalledAndSupported(WXapi)) {
                        final SendAuth.Req req = new SendAuth.Req();
                        // snsapi_userinfo is the WeChat OAuth scope for user-info authorization;
                        // req.state echoes the value stored on myuser.
                        req.scope = "snsapi_userinfo";
                        req.state = myuser.m_WXstate;
                        WXapi.sendReq(req);

                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                } else if (m_rgLogintype.getCheckedRadioButtonId() == R.id.rbALI) {
                    myuser.m_OldID = myuser.m_ID;
                    // The server replies with HTTP_FUNC_ALIFINDAUTH carrying the auth info string
                    // that the Alipay SDK needs.
                    AsyncHttpPost.getInstance(appinfoHandler).findaliauth();
                } else {
                    ToastMaker.showShortToast("请选择登录方式。");
                }
            }
        });

        // Refusing exits the whole application rather than closing only this screen.
        btCancel.setText("拒绝并退出");
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyApplication.getInstance().AppExit();
            }
        });

        // The QR-code link starts hidden and the RadioGroup listener shows it only while WeChat is
        // selected; its click also checks for WeChat again.
        m_tvCodeLogin.setVisibility(View.INVISIBLE);
        m_tvCodeLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_rgLogintype.getCheckedRadioButtonId() == R.id.rbWX) {
                    // The HTTP_FUNC_WXCODE reply supplies the appid, noncestr and timestamp that
                    // CodeDialog uses.
                    AsyncHttpPost.getInstance(appinfoHandler).qrcode();
                }
            }
        });

        m_rgLogintype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbWX) {
                    m_tvCodeLogin.setVisibility(View.VISIBLE);
                } else {
                    m_tvCodeLogin.setVisibility(View.INVISIBLE);
                }
            }
        });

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
        // Pads the toolbar below the status bar, and keyboardEnable keeps input views clear of the
        // soft keyboard.
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Link span for the policy sentence; f_type 1 opens UserXieyiActivity, 2 opens
     * UserYinsiActivity, and any other value does nothing.
     */
    private class TextPartClickable extends ClickableSpan {
        private final int f_type;

        TextPartClickable(int type) {
            f_type = type;
        }

        @Override
        public void onClick(View widget) {

            if (f_type == 1) {
                startActivity(new Intent(ReloginActivity.this, UserXieyiActivity.class));
            } else if (f_type == 2) {
                startActivity(new Intent(ReloginActivity.this, UserYinsiActivity.class));
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Calling super first keeps the default link styling; the colour and underline below
            // then override it.
            super.updateDrawState(ds);
            ds.setColor(getResources().getColor(R.color.colorlink));
            ds.setUnderlineText(true);
        }
    }

    /**
     * Runs on the main looper, so the replies can touch views directly. A positive what carries a
     * JSONArray in obj, its negative counterpart means that request failed, and an unmatched code
     * shows a generic failure toast.
     */
    Handler appinfoHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null)
                return;

            if (msg.what == AsyncHttpPost.HTTP_FUNC_APPINFO) {
                JSONArray j = (JSONArray)msg.obj;
                if (j != null) {
                    // The description text is the first string of the first row of the reply.
                    String appInfos = j.optJSONArray(0).optString(0);
                    ReloginActivity.this.tvInfo.setText(appInfos);
                } else {
                    ToastMaker.showShortToast("解析简要说明失败！");
                }
            } else if (msg.what == AsyncHttpPost.HTTP_FUNC_WXCODE) {
                JSONArray j = (JSONArray)msg.obj;
                if (j != null) {
                    // The QR-code reply is a flat array: appid at 0, noncestr at 1, timestamp at
                    // 2.
                    final String appid = j.optString(0);
                    final String noncestr = j.optString(1);
                    final String timestamp = j.optString(2);

                    CodeDialog dialog = new CodeDialog(ReloginActivity.this, appid, noncestr, timestamp, new CodeDialog.OnCodedlgListener() {
                        @Override
                        public void onResult(OAuthErrCode errcode, String code) {
                            // Only WechatAuth_Err_OK forwards the scanned code to wxfindpay; any
                            // other error code just shows a toast.
                            if (errcode == OAuthErrCode.WechatAuth_Err_OK) {
                                AsyncHttpPost.getInstance(appinfoHandler).wxfindpay(code);
                            } else {
                                ToastMaker.showShortToast("未正常扫码授权。");
                            }
                        }
                    });
                    dialog.Show();
                } else {
                    ToastMaker.showShortToast("解析微信二维码信息失败！");
                }
            } else if (msg.what == AsyncHttpPost.HTTP_FUNC_ALIFINDAUTH) {
                JSONArray j = (JSONArray)msg.obj;

                // The default "" is used when the reply has no element 0.
                final String orderInfo = j.optString(0, "");
                // The Alipay SDK's authV2 blocks while the user authorizes, so it runs on a new
                // thread, and its result Map is handed back to the main thread through aliHandler.
                Runnable authRunnable = new Runnable() {
                    @Override
                    public void run() {
                        AuthTask authTask = new AuthTask(ReloginActivity.this);
                        Map<String, String> result = authTask.authV2(orderInfo, true);

                        Message msg = new Message();
                        msg.what = SDK_AUTH_FLAG;
                        msg.obj = result;
                        aliHandler.sendMessage(msg);
                    }
                };
                Thread authThread = new Thread(authRunnable);
                authThread.start();
            } else if (msg.what == 122) {
                JSONArray j = (JSONArray)msg.obj;

                // In login mode only the first row is read, and its element 8 is stored as the
                // WeChat openid; optString yields "" when the row is shorter.
                if (m_fakelogin) {
                    if (j != null && j.length() > 0) {
                        JSONArray orders = j.optJSONArray(0);
                        String wxopenid = orders.optString(8, "");

                        ToastMaker.showLongToast("微信授权已成功，正在为您跳转...");
                        SharedUtils.putWXOpenId(getApplicationContext(), wxopenid);
                        // The app-ads value is reset to "" before every return to LoginActivity.
                        SharedUtils.putAppAds(getApplicationContext(), "");

                        // This handler is created on the main thread, so the delayed restart also
                        // runs there, 1500 ms after the toast.
                        Handler delayHandle = new Handler();
                        delayHandle.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Finishing every activity first leaves the new LoginActivity as
                                // the only screen in the stack.
                                MyApplication.getInstance().finishAllActivity();
                                Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                startActivity(loginIntent);
                            }
                        }, 1500);
                    } else {
                        ToastMaker.showLongToast("微信授权失败，请重试。");
                    }
                } else {
                    // A row counts as paid only when both its first and second ints are above 0,
                    // and missing values default to 0. For example, rows [[1,0],[1,2]] fail on the
                    // first row and match on the second, so the account picker opens.
                    boolean payed = false;
                    if (j != null) {
                        for (int i = 0; i < j.length(); i++) {
                            JSONArray orders = j.optJSONArray(i);
                            int iResult = orders.optInt(0, 0);
                            int iPayState = orders.optInt(1, 0);

                            if (iResult > 0 && iPayState > 0) {
                                payed = true;
                                break;
                            }
                        }
                    }

                    if (payed) {
                        // SelectUserDialog receives the whole array, not only the paid row.
                        new SelectUserDialog(ReloginActivity.this, j).Show();
                    } else {
                        // A null array, an empty array or rows with no paid entry all take this
                        // path and continue as a guest.
                        ToastMaker.showLongToast("登录成功。您还没有付费，将以访客（Guest）身份使用App。");

                        SharedUtils.putAppAds(getApplicationContext(), "");
                        MyApplication.getInstance().finishAllActivity();
                        Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(loginIntent);
                    }
                }
            } else if (msg.what == 125) {
                JSONArray j = (JSONArray)msg.obj;
                // Same paid-row test and outcomes as the relogin branch above, but this code has
                // no separate login-mode path.
                boolean payed = false;

                if (j != null) {
                    for (int i = 0; i < j.length(); i++) {
                        JSONArray orders = j.optJSONArray(i);
                        int iResult = orders.optInt(0, 0);
                        int iPayState = orders.optInt(1, 0);

                        if (iResult > 0 && iPayState > 0) {
                            payed = true;
                            break;
                        }
                    }
                }

                if (payed) {
                    new SelectUserDialog(ReloginActivity.this, j).Show();
                } else {
                    ToastMaker.showLongToast("登录成功。您还没有付费，将以访客（Guest）身份使用App。");

                    SharedUtils.putAppAds(getApplicationContext(), "");
                    MyApplication.getInstance().finishAllActivity();
                    Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(loginIntent);
                }
            } else if (msg.what == -AsyncHttpPost.HTTP_FUNC_WXCODE) {
                ToastMaker.showShortToast("获取微信二维码信息失败！");
            } else if (msg.what == -122) {
                ToastMaker.showShortToast("微信获取付费信息失败。");
            } else if (msg.what == -125) {
                ToastMaker.showShortToast("支付宝获取付费信息失败。");
            } else if (msg.what == -AsyncHttpPost.HTTP_FUNC_ALIFINDAUTH) {
                ToastMaker.showShortToast("获取支付宝授权信息失败！");
            } else if (msg.what == -AsyncHttpPost.HTTP_FUNC_APPINFO) {
                ToastMaker.showShortToast("获取简要说明失败！");
            } else {
                ToastMaker.showShortToast("服务器通信失败！");
            }
        }
    };

    private final Handler aliHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Any what other than SDK_AUTH_FLAG is ignored.
            if (msg.what == SDK_AUTH_FLAG) {
                @SuppressWarnings("unchecked")
                AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                String resultStatus = authResult.getResultStatus();

                // 判断resultStatus 为“9000”且result_code
                // 为“200”则代表授权成功
                if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                    // The SDK result is a key=value query string, so a base URL is put in front of
                    // it to let Uri parse it. For example, "a=1&user_id=42" yields user_id "42".
                    String query = "https://app.example?" + authResult.getResult();
                    Uri uri = Uri.parse(query);
                    // Is null when the result has no user_id parameter.
                    String user_id = uri.getQueryParameter("user_id");

                    if (m_fakelogin) {
                        ToastMaker.showShortToast("支付宝授权已成功，正在为您跳转...");
                        // In login mode the Alipay user id is only stored, with no payment lookup,
                        // and the app then restarts at LoginActivity after 1500 ms.
                        SharedUtils.putAliUserId(getApplicationContext(), user_id);
                        SharedUtils.putAppAds(getApplicationContext(), "");

                        Handler delayHandle = new Handler();
                        delayHandle.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyApplication.getInstance().finishAllActivity();
                                Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                startActivity(loginIntent);
                            }
                        }, 1500);
                    } else {
                        // In relogin mode the user id is sent to alifindpay, and the order-list
                        // reply comes back on appinfoHandler.
                        AsyncHttpPost.getInstance(appinfoHandler).alifindpay(user_id);
                    }
                } else {
                    // 其他状态值则为授权失败
                    ToastMaker.showShortToast("支付宝未能正常授权！");
                }
            }
        }
    };

    /**
     * Checks in order whether WeChat is installed and whether its supported API level reaches the
     * fixed minimum; each failing check shows its own toast and returns false.
     */
    private static boolean isWXAppInstalledAndSupported(IWXAPI iwxapi) {
        boolean installed = iwxapi.isWXAppInstalled();
        if (!installed) {
            ToastMaker.showShortToast("微信客户端未安装，请确认");
            return false;
        }
        int version = iwxapi.getWXAppSupportAPI();
        if (version < 0x22000001) {
            ToastMaker.showShortToast("您的微信版本过低，不支持微信扫码登录，请安装或升级微信版本。");
            return false;
        }
        return true;
    }
}
