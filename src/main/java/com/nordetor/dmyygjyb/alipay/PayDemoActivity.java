/*
 * Shows the current book's purchase page and drives its payment. onCreate requests the book
 * details, and bookHandler fills in prices and up to five feature rows, caches the merged Book and
 * wires the buy buttons. A tap requests an order whose reply reaches payHandler, which either
 * sends a WeChat pay request or runs the Alipay SDK on a worker thread. The Alipay result returns
 * to mHandler, which asks the user to confirm and then queries the server; activeHandler3 records
 * activation and restarts at login. Purchase state lives in both thisBook.isActive() and the
 * stored book status "1", and every buy path checks both.
 */
package com.nordetor.dmyygjyb.alipay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.gyf.barlibrary.ImmersionBar;
import com.nordetor.dmyygjyb.BaseActivity;
import com.nordetor.dmyygjyb.DataSave;
import com.nordetor.dmyygjyb.LoginActivity;
import com.nordetor.dmyygjyb.R;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.application.NewUserInfo;
import com.nordetor.dmyygjyb.book.Book;
import com.nordetor.dmyygjyb.http.AsyncHttpPost;
import com.nordetor.dmyygjyb.util.SharedUtils;
import com.nordetor.dmyygjyb.view.BaseDialog;
import com.nordetor.dmyygjyb.view.ToastMaker;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * The layout and the fields below are bound through xUtils annotations. onCreate uses title_tv
 * right after super.onCreate, so binding must be complete by then.
 */
@ContentView(R.layout.activity_pay_main)
public class PayDemoActivity extends BaseActivity {
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;//返回键
    @ViewInject(R.id.title_tv)
    private TextView title_tv;//标题
    @ViewInject(R.id.bt1)
    private Button bt1;
    @ViewInject(R.id.bt4)
    private Button bt4;
    @ViewInject(R.id.bt6)
    private Button bt6;
    @ViewInject(R.id.tv3)
    private TextView tv3;
    @ViewInject(R.id.tv4)
    private TextView tv4;
    @ViewInject(R.id.tv5)
    private TextView tv5;
    /**
     * Each feature row holds one line of the book's ad info, and rows beyond the number of lines
     * are hidden.
     */
    @ViewInject(R.id.llfeature1)
    private LinearLayout llfeature1;
    @ViewInject(R.id.llfeature2)
    private LinearLayout llfeature2;
    @ViewInject(R.id.llfeature3)
    private LinearLayout llfeature3;
    @ViewInject(R.id.llfeature4)
    private LinearLayout llfeature4;
    @ViewInject(R.id.llfeature5)
    private LinearLayout llfeature5;
    /**
     * Hidden in onCreate and again once the book is active; nothing in this class shows it.
     */
    @ViewInject(R.id.llhascode)
    private LinearLayout llhascode;
    /**
     * Price block, shown only while the book is not yet active.
     */
    @ViewInject(R.id.price_ll)
    private LinearLayout price_ll;

    @ViewInject(R.id.tvfeaturetitle)
    private TextView tvfeaturetitle;
    @ViewInject(R.id.tvfeature1)
    private TextView tvfeature1;
    @ViewInject(R.id.tvfeature2)
    private TextView tvfeature2;
    @ViewInject(R.id.tvfeature3)
    private TextView tvfeature3;
    @ViewInject(R.id.tvfeature4)
    private TextView tvfeature4;
    @ViewInject(R.id.tvfeature5)
    private TextView tvfeature5;

    /**
     * Set only in bookHandler, from the cached book merged with server data. The button listeners
     * that read it are attached in the same place, so they never see it null.
     */
    private Book thisBook;
    /**
     * Holds the "confirming" wait dialog so the delayed task can close it.
     */
    private Dialog dialog2;

    /**
     * Message code mHandler uses for an Alipay payV2 result map.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Message code mHandler uses for an Alipay auth result map.
     */
    private static final int SDK_AUTH_FLAG = 2;

    /**
     * Captured once when the activity is constructed, so a later replacement of
     * MyApplication.m_User is not seen here. The current book id is read from this object and the
     * trade number is written to it.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    /**
     * Created and registered in onCreate. payHandler uses it to check that WeChat is installed and
     * to send the pay request.
     */
    IWXAPI msgApi;

    /**
     * Bound to the main looper so the worker thread started in payHandler can post the SDK result,
     * and the dialogs open on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            // msg.obj is the raw Map returned by the SDK, and the casts below are unchecked.
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        dialog2 = showWaitDialog("支付结果确认中...",false,null);
                        // Created inside handleMessage on the main thread, so it uses the main
                        // looper. After 3000 ms it closes the wait dialog and asks the user
                        // whether the payment finished.
                        Handler mChangeHandle2 = new Handler();
                        mChangeHandle2.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Guarded because dialog2 may be null or already closed.
                                if ((dialog2!=null) && dialog2.isShowing()) {
                                    dialog2.dismiss();
                                }
                                // Choosing "是" asks the server about the order for
                                // myuser.m_CurBookid, and the reply arrives on activeHandler3.
                                // Choosing "否" only closes the dialog and leaves the book
                                // inactive.
                                Dialog dialog = BaseDialog.getDialog(PayDemoActivity.this, "支付结果确认", "是否完成了支付？", null, "是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dlg, int which) {
                                        dlg.dismiss();
                                        //检查支付

                                        AsyncHttpPost.getInstance(activeHandler3).new_aliqueryorder(myuser.m_CurBookid);
                                    }
                                }, "否", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dlg, int which) {
                                        dlg.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        }, 3000);
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        ToastMaker.showShortToast("您取消了支付");
                    }
                    break;
                // An auth result counts as success only when resultStatus is "9000" and the result
                // code is "200". In both cases the whole AuthResult text is shown in an alert.
                case SDK_AUTH_FLAG:
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus2 = authResult.getResultStatus();
                    // 判断resultStatus 为“9000”且result_code为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus2, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        showAlert(PayDemoActivity.this, getString(R.string.auth_success) + authResult);
                    } else {
                        // 其他状态值则为授权失败
                        showAlert(PayDemoActivity.this, getString(R.string.auth_failed) + authResult);
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Handles the book-detail reply requested in onCreate. Message code 106 carries a JSONArray
     * indexed as id, price, sale price, detail HTML, ad info, paid total, paid time and expiry.
     * Missing entries fall back to the defaults passed to optString and optInt.
     */
    Handler bookHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                // Every reply closes the loading dialog opened in onCreate, including a failed
                // one.
                if ((dialog!=null)&&dialog.isShowing()) dialog.dismiss();
                if (msg.what == 106) {
                    JSONArray res = (JSONArray) msg.obj;
                    if (res!=null) {
                        tvfeature1.setVisibility(View.VISIBLE);
                        tvfeature2.setVisibility(View.VISIBLE);
                        tvfeature3.setVisibility(View.VISIBLE);
                        tvfeature4.setVisibility(View.VISIBLE);
                        tvfeature5.setVisibility(View.VISIBLE);

                        // Starts from the cached Book, so fields the reply does not carry, such as
                        // the name and grade used for the title, keep their stored values. A null
                        // parse result gives a fresh Book.
                        thisBook = JSON.parseObject(SharedUtils.getBook(PayDemoActivity.this), Book.class);
                        if (thisBook == null) thisBook = new Book();

                        thisBook.setId(res.optString(0,"0"));
                        thisBook.setPrice(res.optString(1,"0"));
                        // A missing sale price defaults to 9999 hundredths, which displays as
                        // ￥99.99 rather than a zero price.
                        thisBook.setSale_price(res.optString(2,"9999"));
                        thisBook.setDetail(res.optString(3,""));
                        thisBook.setAd_info(res.optString(4,""));

                        // total is the paid amount in hundredths, and -1 (absent) means no
                        // purchase. For total 2900 the text reads 支付金额：￥29.00 and replaces the ad
                        // info, so its three lines become feature rows 1 to 3.
                        int total = res.optInt(5,-1);
                        String cTime = res.optString(6,"");
                        String eTime = res.optString(7,"");
                        if (total>=0){
                            thisBook.setAd_info(String.format(Locale.getDefault(), "本书您已购买。\r\n支付金额：￥%.2f\r\n支付时间：%s\r\n有效日期：%s", total/100.0, cTime, eTime));
                            thisBook.setActive(true);
                            // Stores the purchase so that later checks of the saved status pass
                            // even without thisBook.
                            SharedUtils.putBookStatus(PayDemoActivity.this, "1");
                        }

                        // Writes back the merged book and its id, so the next read of the cache
                        // gets the server's values.
                        SharedUtils.putBook(PayDemoActivity.this, JSON.toJSONString(thisBook));
                        SharedUtils.putBookId(PayDemoActivity.this, thisBook.getId());

                        String bTitle = thisBook.getName()+" "+thisBook.getGrade();
                        tvfeaturetitle.setText(bTitle);
                        // The struck-through list price shows only when it exceeds the sale price
                        // by at least 50. For price 3000 and sale 2900, 3000 > 2949 holds and
                        // "定价：￥30.00" appears. For sale 2960, 3000 > 3009 fails and the list price
                        // is hidden. Both strings must parse as integers here.
                        if (Integer.parseInt(thisBook.getPrice())>Integer.parseInt(thisBook.getSale_price())+49) {
                            tv3.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 设置中划线
                            tv3.setText(String.format(Locale.getDefault(),"定价：￥%.2f", Float.parseFloat(thisBook.getPrice()) / 100.0));
                            tv3.setVisibility(View.VISIBLE);
                        } else {
                            tv3.setVisibility(View.GONE);
                        }
                        tv4.setText(String.format(Locale.getDefault(),"￥%.2f", Float.parseFloat(thisBook.getSale_price()) / 100.0));
                        // The detail is server HTML rendered into tv5.
                        if (thisBook.getDetail()!=null) tv5.setText(Html.fromHtml(thisBook.getDetail()));
                        // Splits on CRLF. String.split always returns at least one element, so row
                        // 1 is always shown, and lines after the fifth are dropped. For example,
                        // "a\r\nb" fills rows 1 and 2 and hides rows 3 to 5.
                        String[] details = thisBook.getAd_info().split("\r\n");
                        if (details.length>0) {
                            llfeature1.setVisibility(View.VISIBLE);
                            tvfeature1.setText(details[0]);
                        }else
                            llfeature1.setVisibility(View.GONE);
                        if (details.length>1) {
                            llfeature2.setVisibility(View.VISIBLE);
                            tvfeature2.setText(details[1]);
                        }else
                            llfeature2.setVisibility(View.GONE);
                        if (details.length>2) {
                            llfeature3.setVisibility(View.VISIBLE);
                            tvfeature3.setText(details[2]);
                        }else
                            llfeature3.setVisibility(View.GONE);
                        if (details.length>3) {
                            llfeature4.setVisibility(View.VISIBLE);
                            tvfeature4.setText(details[3]);
                        }else
                            llfeature4.setVisibility(View.GONE);
                        if (details.length>4) {
                            llfeature5.setVisibility(View.VISIBLE);
                            tvfeature5.setText(details[4]);
                        }else
                            llfeature5.setVisibility(View.GONE);

                        // Either flag marks the book as bought. The buy button is greyed out and
                        // reads 已激活, and the other pay options, the price and the code row are
                        // hidden. bt1 stays visible, so its listener repeats the check.
                        if (SharedUtils.getBookStatus(PayDemoActivity.this).equals("1") || thisBook.isActive()){
                            bt1.setBackgroundColor(getResources().getColor(R.color.light_gray));
                            bt1.setText("已激活");
                            bt4.setVisibility(View.GONE);
                            bt6.setVisibility(View.GONE);
                            price_ll.setVisibility(View.GONE);
                            llhascode.setVisibility(View.GONE);
                        } else {
                            price_ll.setVisibility(View.VISIBLE);
                        }

                        // The first payorder argument selects the payment channel, and the sale
                        // price is sent as the amount. The reply arrives on payHandler as code 109
                        // or 110.
                        bt1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!SharedUtils.getBookStatus(PayDemoActivity.this).equals("1") && !thisBook.isActive()) {
                                    AsyncHttpPost.getInstance(payHandler).payorder(1, thisBook.getId(), thisBook.getSale_price());
                                } else {
                                    ToastMaker.showShortToast("本用户已经购买此书，请勿重复购买。");
                                }
                            }
                        });

                        bt4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!SharedUtils.getBookStatus(PayDemoActivity.this).equals("1") && !thisBook.isActive()) {
                                    AsyncHttpPost.getInstance(payHandler).payorder(0, thisBook.getId(), thisBook.getSale_price());
                                } else {
                                    ToastMaker.showShortToast("本用户已经购买此书，请勿重复购买。");
                                }
                            }
                        });

                        // QR-code payment opens its own screen instead of creating an order here.
                        bt6.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!SharedUtils.getBookStatus(PayDemoActivity.this).equals("1") && !thisBook.isActive()) {
                                    startActivity(new Intent(PayDemoActivity.this, PayByQrcodeActivity.class));
                                } else {
                                    ToastMaker.showShortToast("本用户已经购买此书，请勿重复购买。");
                                }
                            }
                        });
                    }
                } else {
                    ToastMaker.showShortToast("获取课本失败！");
                }
            }
        }
    };

    /**
     * Receives order replies. Code 109 is an array of result code, result text, trade number and a
     * WeChat prepay object. Code 110 is an array of trade number and the Alipay order string.
     */
    Handler payHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                if (msg.what == 109) {
                    JSONArray res = (JSONArray) msg.obj;
                    int rcode = res.optInt(0,-1);
                    String rinfo = res.optString(1,"");
                    // Only code 0 with "success" goes on; anything else is dropped without a
                    // message. The trade number is stored on myuser before payment starts.
                    if (rcode==0 && rinfo.equals("success")){
                        myuser.m_CurTradeNo = res.optString(2,"");
                        JSONObject weixinpay=res.optJSONObject(3);
                        if (weixinpay!=null) {
                            // A missing return_code or result_code counts as SUCCESS, so only an
                            // explicit failure value shows the server's message.
                            String return_code = weixinpay.optString("return_code","SUCCESS");
                            if (return_code.equals("SUCCESS")) {
                                String result_code = weixinpay.optString("result_code","SUCCESS");
                                if (result_code.equals("SUCCESS")) {
                                    // Checked before the request is built, because sendReq hands
                                    // the payment to the WeChat app.
                                    if (!msgApi.isWXAppInstalled()) {
                                        ToastMaker.showShortToast("您尚未安装微信，请安装微信后再试。");
                                        return;
                                    }
                                    // Every field, including the sign, is copied unchanged from
                                    // the server's prepay object, and nothing is signed here.
                                    PayReq req = new PayReq();
                                    req.appId = weixinpay.optString("appid");
                                    req.nonceStr = weixinpay.optString("noncestr");
                                    req.packageValue = weixinpay.optString("package");
                                    req.partnerId = weixinpay.optString("partnerid");
                                    req.prepayId = weixinpay.optString("prepayid");
                                    req.timeStamp = weixinpay.optString("timestamp");
                                    req.sign = weixinpay.optString("sign");
                                    msgApi.sendReq(req);
                                } else {
                                    ToastMaker.showShortToast(weixinpay.optString("err_code_des","微信支付失败。"));
                                }
                            } else {
                                ToastMaker.showShortToast(weixinpay.optString("return_msg","微信支付调用返回错误。"));
                            }
                        }
                    }
                } else if (msg.what == 110) {
                    JSONArray res = (JSONArray) msg.obj;
                    String orderInfo = res.optString(0,"");
                    String retmsg = res.optString(1,"FAIL");
                    // A missing second entry defaults to "FAIL", which stops the flow here with no
                    // message.
                    if (!retmsg.equals("FAIL")) {
                        myuser.m_CurTradeNo = orderInfo;
                        final String payInfo = retmsg;

                        // payV2 returns only when the Alipay flow ends, so it runs on a new thread
                        // and hands its result map to mHandler as SDK_PAY_FLAG.
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(PayDemoActivity.this);
                                Map<String, String> result = alipay.payV2(payInfo, true);
                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    }
                } else {
                    // Any other message code shows 订单异常.
                    ToastMaker.showShortToast("订单异常！");
                }
            }
        }
    };

    /**
     * Handles the server's trade-status reply, code 108. Three status strings count as paid and
     * set the stored book status to "1". Then, paid or not, the ads are cleared, all activities
     * are finished and LoginActivity starts, so the user logs in again.
     */
    Handler activeHandler3 = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                if (msg.what == 108){
                    JSONArray res = (JSONArray) msg.obj;
                    boolean isactive = false;
                    if (res!=null){
                        String trade_status = res.optString(0,"");
                        if (trade_status.equals("TRADE_SUCCESS") || trade_status.equals("TRADE_FINISHED") || trade_status.equals("SUCCESS")) {
                            SharedUtils.putBookStatus(PayDemoActivity.this, "1");
                            ToastMaker.showLongToast("已成功激活，感谢您的使用！");
                            isactive = true;
                        }
                    }
                    if (!isactive) ToastMaker.showLongToast("支付出现问题，请稍后再试。");

                    //重新登录
                    SharedUtils.putAppAds(PayDemoActivity.this,"");
                    MyApplication.getInstance().finishAllActivity();
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                } else ToastMaker.showLongToast("支付返回数据出错，请稍后再试。");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any pay request can be made, because payHandler relies on msgApi being
        // ready.
        msgApi = WXAPIFactory.createWXAPI(this, null);
        msgApi.registerApp(DataSave.wx_app_id);

        title_tv.setText("APP激活");

        // The loading dialog is kept in the inherited dialog field, and bookHandler closes it when
        // a reply arrives.
        dialog = showWaitDialog("数据加载中...",false,null);

        // The feature texts stay invisible until the book reply makes them visible, so empty rows
        // do not flash.
        tvfeature1.setVisibility(View.INVISIBLE);
        tvfeature2.setVisibility(View.INVISIBLE);
        tvfeature3.setVisibility(View.INVISIBLE);
        tvfeature4.setVisibility(View.INVISIBLE);
        tvfeature5.setVisibility(View.INVISIBLE);

        llhascode.setVisibility(View.GONE);

        // Details are requested only for a positive book id.
        if (myuser.m_CurBookid >0){
            AsyncHttpPost.getInstance(bookHandler).bookdetail(String.valueOf(myuser.m_CurBookid));
        } else
            ToastMaker.showShortToast("书本信息无效，请退出App后重试。");
    }

    @Override
    protected void initImmersionBar() {
        // Styles the status bar with R.id.toolbar as the title bar, and keyboardEnable lets the
        // layout adjust for the soft keyboard.
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }

    @Override
    protected void setListener() {
        super.setListener();
        // The back arrow closes this screen.
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * A plain message dialog with one confirm button, used for auth results.
     */
    private static void showAlert(Context ctx, String info) {
        new AlertDialog.Builder(ctx).setMessage(info).setPositiveButton(R.string.confirm, null).setOnDismissListener(null).show();
    }

}
