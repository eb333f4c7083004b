/*
 * Shows WeChat and Alipay payment QR codes for the user's current book and confirms payment with
 * the server. onCreate reuses the codes cached on the shared MyApplication.m_User object while
 * they are still valid. Otherwise it requests the WeChat code, and its handler payHandler2 then
 * requests the Alipay code through payHandler, so the two requests always run in that order. Each
 * handler renders the returned URL into a bitmap and stores the bitmap, the trade number and the
 * creation time on the shared user, where later visits find them. The two buttons wait two
 * seconds, then ask the server to confirm the matching trade number, and the confirm handlers
 * reset state and restart at LoginActivity whatever the outcome.
 */
package com.nordetor.dmyygjyb.alipay;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.zxing.QRCodeEncoder;
import com.gyf.barlibrary.ImmersionBar;
import com.nordetor.dmyygjyb.BaseActivity;
import com.nordetor.dmyygjyb.LoginActivity;
import com.nordetor.dmyygjyb.R;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.application.NewUserInfo;
import com.nordetor.dmyygjyb.book.Book;
import com.nordetor.dmyygjyb.http.AsyncHttpPost;
import com.nordetor.dmyygjyb.util.SharedUtils;
import com.nordetor.dmyygjyb.view.ToastMaker;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_pay_by_qcode)
public class PayByQrcodeActivity extends BaseActivity {
    /**
     * Holds a reference to the application-wide user object, so fields written here outlive this
     * activity and feed the cache check in onCreate.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    /**
     * Price sent with both QR requests. It is set only on the regeneration path in onCreate, which
     * is also the only path that triggers the handlers that read it.
     */
    private String m_saleprice;
    @ViewInject(R.id.iv)
    private ImageView iv;
    @ViewInject(R.id.iv2)
    private ImageView iv2;
    /**
     * Wait dialog shared by both confirm buttons; the delayed task dismisses whichever dialog was
     * shown last.
     */
    private Dialog dialog2;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.bt1)
    private Button bt1;
    @ViewInject(R.id.bt2)
    private Button bt2;
    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_tv.setText("扫描二维码支付");
        long curtime = System.currentTimeMillis();
        // Tag that a cached trade number must contain to belong to this user and book; for m_ID 7
        // and book 3 it is U7B3A.
        String monicat = "U"+myuser.m_ID+"B"+myuser.m_CurBookid+"A";
        // Regenerate if either trade number is missing or lacks the tag, if either bitmap is
        // missing, or if the codes are at least 5,400,000 ms (90 minutes) old. Both handlers reset
        // m_QcodeCreateTime, so the age is measured from whichever code was made last.
        boolean needcreate = (TextUtils.isEmpty(myuser.m_wxTradeNo) || !myuser.m_wxTradeNo.contains(monicat) ||
               TextUtils.isEmpty(myuser.m_aliTradeNo) || !myuser.m_aliTradeNo.contains(monicat) ||
                myuser.m_WXPayQcode == null || myuser.m_AliPayQcode == null || (curtime - myuser.m_QcodeCreateTime) >= 1000*60*90);
        if(needcreate) {//缓存内的二维码已经失效，需要重新生成
            // The price comes from the book JSON saved in shared preferences, parsed into a Book.
            String bookjson = SharedUtils.getBook(this);
            Book book = JSON.parseObject(bookjson, Book.class);
            m_saleprice = book.getSale_price();        //支付二维码需要金额
            // Only the WeChat request starts here; payHandler2 chains the Alipay request once its
            // reply arrives.
            AsyncHttpPost.getInstance(payHandler2).getwxcode(myuser.m_CurBookid, m_saleprice);
        }else{//缓存内的二维码仍然有效，直接使用
            iv.setImageBitmap(myuser.m_WXPayQcode);
            iv2.setImageBitmap(myuser.m_AliPayQcode);
        }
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

        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //确认微信付款结果
                if (myuser.m_wxTradeNo == null || myuser.m_wxTradeNo.length() <= 0) {
                    ToastMaker.showShortToast("没有付款信息！");
                    return;
                }
                dialog2 = showWaitDialog("支付结果确认中...", false, null);
                // The Handler is created on the main thread, so the task runs there after 2000 ms.
                // The dialog closes before the request goes out, so none is showing while the
                // reply is awaited.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (dialog2 != null && dialog2.isShowing()) {
                            dialog2.dismiss();
                        }
                        AsyncHttpPost.getInstance(activeHandler).comfirm_wxcodepay(myuser.m_CurBookid, myuser.m_wxTradeNo);
                    }
                }, 2000);
            }
        });
        // Mirrors the WeChat button, but uses the Alipay trade number and routes the reply to
        // activeHandler3.
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //确认支付宝付款结果
                if (myuser.m_aliTradeNo == null || myuser.m_aliTradeNo.length() <= 0) {
                    ToastMaker.showShortToast("没有付款信息！");
                    return;
                }
                dialog2 = showWaitDialog("支付结果确认中...", false, null);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (dialog2 != null && dialog2.isShowing()) {
                            dialog2.dismiss();
                        }
                        AsyncHttpPost.getInstance(activeHandler3).comfirm_alicodepay(myuser.m_CurBookid, myuser.m_aliTradeNo);
                    }
                }, 2000);
            }
        });

    }


    /**
     * Handles the WeChat code reply, message code 112. Array elements 0 to 3 are a step code, a
     * status string, the trade number and the URL to encode.
     */
    Handler payHandler2 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg == null) {
                return;
            }
            // Any reply with code 112, even a failed or empty one, goes on to request the Alipay
            // code. Any other code shows a toast and sends no Alipay request.
            if(msg.what == 112) {
                JSONArray ja = (JSONArray)msg.obj;
                if(ja != null) {
                    int commstep = ja.optInt(0,-1);
                    String payway = ja.optString(1,"");
                    // The trade number is stored even when the reply reports failure, and is empty
                    // if absent, so a failed reply can overwrite a cached one.
                    myuser.m_wxTradeNo = ja.optString(2,"");
                    String codeurl = ja.optString(3,"");
                    // Only step 0 with status success, compared ignoring case, produces a bitmap:
                    // 300 pixels, black, with the wx_icon image as its logo.
                    if(commstep == 0 && payway.equalsIgnoreCase("success")) {
                        Bitmap qrBitmap = QRCodeEncoder.syncEncodeQRCode(codeurl, 300, Color.BLACK, BitmapFactory.decodeResource(
                                getResources(),
                                R.mipmap.wx_icon));
                        iv.setImageBitmap(qrBitmap);
                        myuser.m_WXPayQcode = qrBitmap;
                        myuser.m_QcodeCreateTime =  System.currentTimeMillis();
                    }
                }
                //微信二维码请求完成，接着获取支付宝二维码
                AsyncHttpPost.getInstance(payHandler).getalicode(myuser.m_CurBookid, m_saleprice);

            }else{
                ToastMaker.showShortToast("微信二维码生成异常！");
            }
        }
    };
    /**
     * Handles the Alipay reply, message code 113, with the same array layout. It ends the chain
     * and uses the fb_icon image as its logo.
     */
    Handler payHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg == null) {
                return;
            }
            if(msg.what == 113) {
                JSONArray ja = (JSONArray)msg.obj;
                if(ja != null) {
                    int commstep = ja.optInt(0,-1);
                    String payway = ja.optString(1,"");
                    // As on the WeChat path, the trade number is overwritten even when the reply
                    // reports failure.
                    myuser.m_aliTradeNo = ja.optString(2,"");
                    String codeurl = ja.optString(3,"");
                    if(commstep == 0 && payway.equalsIgnoreCase("success")) {
                        Bitmap qrBitmap = QRCodeEncoder.syncEncodeQRCode(codeurl, 300, Color.BLACK, BitmapFactory.decodeResource(
                                getResources(),
                                R.mipmap.fb_icon));
                        iv2.setImageBitmap(qrBitmap);
                        myuser.m_AliPayQcode = qrBitmap;
                        myuser.m_QcodeCreateTime =  System.currentTimeMillis();
                    }
                }
            }else{
                ToastMaker.showShortToast("支付宝二维码生成异常！");
            }
        }
    };
    //微信确认付款后的反应
    Handler activeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg != null) {
                // Code 114 means a reply arrived. Only the exact status SUCCESS counts as paid,
                // and a null array counts as unpaid.
                if (msg.what == 114) {
                    boolean tmpBool = false;
                    JSONArray ja = (JSONArray) msg.obj;
                    if (ja != null) {
                        String paystatus = ja.optString(0, "");
                        tmpBool = paystatus.equals("SUCCESS");
                    }
                    if (tmpBool) {
                        // A paid result records status 1 for the book in shared preferences.
                        SharedUtils.putBookStatus(PayByQrcodeActivity.this, "1");
                        ToastMaker.showLongToast("已成功激活，感谢您的使用！");
                    } else {
                        ToastMaker.showLongToast("支付未成功，请稍后再试。");
                    }

                    // Paid and unpaid results alike clear the stored ads, close every activity and
                    // restart at LoginActivity, so this screen is left either way.
                    SharedUtils.putAppAds(PayByQrcodeActivity.this, "");
                    MyApplication.getInstance().finishAllActivity();

                    // 返回登录界面
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                } else {
                    // Any other code keeps the user on this screen to try again.
                    ToastMaker.showLongToast("未支付或系统延迟请稍后重试！");
                }
            }
        }
    };
    //支付宝确认付款后反应
    Handler activeHandler3 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg != null) {
                // Alipay accepts three status strings as paid: TRADE_SUCCESS, TRADE_FINISHED or
                // SUCCESS.
                if (msg.what == 115) {
                    boolean tmpBool = false;
                    JSONArray ja = (JSONArray) msg.obj;
                    if (ja != null) {
                        String paystatus = ja.optString(0, "");
                        tmpBool = (paystatus.equals("TRADE_SUCCESS") || paystatus.equals("TRADE_FINISHED") || paystatus.equals("SUCCESS"));
                    }
                    if (tmpBool) {
                        SharedUtils.putBookStatus(PayByQrcodeActivity.this, "1");
                        ToastMaker.showLongToast("已成功激活，感谢您的使用！");
                    } else {
                        ToastMaker.showLongToast("支付未成功，请稍后再试。");
                    }

                    // Same reset as the WeChat path, regardless of outcome.
                    SharedUtils.putAppAds(PayByQrcodeActivity.this, "");
                    MyApplication.getInstance().finishAllActivity();

                    // 返回登录界面
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                } else {
                    ToastMaker.showLongToast("未支付或系统延迟请稍后重试！");
                }
            }
        }
    };
}
