/*
 * Robolectric tests of the paid path. A fresh device logs in, reaches home, taps a locked symbol
 * and lands on PayDemoActivity; orders are then placed with the WeChat and Alipay buttons, QR
 * codes are shown and read back with ZXing, and WeChat's pay answer is fed to WXPayEntryActivity.
 * ReloginTest reuses the static helpers openPay, order, paid, text and decode, so their return
 * values and the orders they leave on Launcher.server form part of its setup. All tests share the
 * static MyApplication.m_User, whose trade numbers and cached codes carry over from screen to
 * screen.
 */
package com.nordetor.dmyygjyb;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.nordetor.dmyygjyb.alipay.PayByQrcodeActivity;
import com.nordetor.dmyygjyb.alipay.PayDemoActivity;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.application.NewUserInfo;
import com.nordetor.dmyygjyb.util.SharedUtils;
import com.nordetor.dmyygjyb.wxapi.WXPayEntryActivity;
import com.nordetor.dmyygjyb.yuanyin.PhoneticYuanyinActivity;
import com.nordetor.dmyygjyb.yuanyin.YuanyinDoMainActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.nordetor.dmyygjyb.Launcher.logIn;
import static com.nordetor.dmyygjyb.Launcher.next;
import static com.nordetor.dmyygjyb.Launcher.until;
import static com.nordetor.dmyygjyb.ReloginTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * The same object as the app's static user, so the trade numbers and codes the screens write
     * can be read here directly.
     */
    private final NewUserInfo user = MyApplication.m_User;

    /** A new device logs in, the book loads, and a locked symbol opens the payment screen. */
    static PayDemoActivity openPay(String device) throws Exception {
        logIn(device);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        next(login, MainActivity.class);
        PhoneticYuanyinActivity symbols = Robolectric.buildActivity(PhoneticYuanyinActivity.class).setup().get();
        symbols.findViewById(R.id.tv_50440).performClick();
        // The intent the click started is reused, so the pay screen gets the extras the symbol
        // screen gave it.
        PayDemoActivity pay = Robolectric.buildActivity(PayDemoActivity.class, next(symbols, PayDemoActivity.class)).setup().get();
        // The title fills in only once the book data is in, so waiting on it means the screen is
        // ready for the checks.
        assertTrue(until(() -> text(pay, R.id.tvfeaturetitle).length() > 0));
        return pay;
    }

    /** Orders the book with the pay screen's WeChat or Alipay button; returns the new order's trade number. */
    static String order(PayDemoActivity pay, boolean weChat) {
        // Reset so that the toast checked below comes from this click and not from an earlier one.
        ShadowToast.reset();
        pay.findViewById(weChat ? R.id.bt4 : R.id.bt1).performClick();
        // Each button has its own closing toast; seeing it shows that the order was placed and the
        // attempt reached its end.
        assertTrue(toast(weChat ? "您尚未安装微信，请安装微信后再试。" : "您取消了支付"));
        // The screen writes the new order's number onto the shared user; it is read straight after
        // the toast, before any later order can overwrite it.
        return MyApplication.m_User.m_CurTradeNo;
    }

    /** A new device orders the book with the pay screen's WeChat or Alipay button, and the account pays it. */
    static JSONObject paid(String device, boolean weChat, String account) throws Exception {
        String tradeNo = order(openPay(device), weChat);
        Launcher.server.markPaid(tradeNo, account);
        // Returns the server's own order record, so callers can change fields such as time or
        // dvcount before the app asks about the account.
        return Launcher.server.orders.get(tradeNo);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the QR code that the drawable shows. */
    static String decode(Drawable qr) throws Exception {
        // The drawable must be a BitmapDrawable; any other type fails this cast.
        Bitmap bitmap = ((BitmapDrawable) qr).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Pixels are copied as ARGB ints, the form RGBLuminanceSource takes; the width is passed
        // as the stride, so rows have no padding.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer turns luminance into black and white; decode throws when it finds no QR
        // code, which fails the calling test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void payScreenShowsTheBookAndStartsPayments() throws Exception {
        PayDemoActivity pay = openPay("pay-1");
        JSONObject book = Launcher.server.book("510");
        JSONArray features = Launcher.server.data.getJSONObject("pay").getJSONObject("books").getJSONObject("510").getJSONArray("features");
        // The title is the name and the grade joined by one space.
        assertEquals(book.getString("name") + " " + book.getString("grade"), text(pay, R.id.tvfeaturetitle));
        TextView listPrice = pay.findViewById(R.id.tv3);
        // The list price of 98.00 must carry the strike-through paint flag, and the sale price of
        // 38.00 goes in tv4.
        assertEquals("定价：￥98.00", listPrice.getText().toString());
        assertTrue((listPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("￥38.00", text(pay, R.id.tv4));
        assertEquals(book.getString("detail"), text(pay, R.id.tv5));
        String shown = Launcher.visibleText(pay.getWindow().getDecorView());
        // Only the first five features are shown; the sixth, at index 5, must appear nowhere in
        // the visible text.
        for (int i = 0; i < 5; i++) {
            assertTrue(shown.contains(features.getString(i)));
        }
        assertFalse(shown.contains(features.getString(5)));

        // The Alipay button makes an order with channel 1 and the WeChat button one with channel
        // 0; neither is paid.
        JSONObject order = Launcher.server.orders.get(order(pay, false));
        assertEquals(1, order.getIntValue("channel"));
        assertFalse(order.getBooleanValue("paid"));
        assertEquals(0, Launcher.server.orders.get(order(pay, true)).getIntValue("channel"));
        // bt6 must lead to the QR payment screen.
        pay.findViewById(R.id.bt6).performClick();
        next(pay, PayByQrcodeActivity.class);
    }

    @Test
    public void qrCodesAreKeptAndEachConfirmChecksItsOrder() throws Exception {
        PayDemoActivity pay = openPay("pay-2");
        pay.findViewById(R.id.bt6).performClick();
        PayByQrcodeActivity qr = Robolectric.buildActivity(PayByQrcodeActivity.class, next(pay, PayByQrcodeActivity.class)).setup().get();
        // Waits until the Alipay trade number has the form U<user id>B… and the second image is
        // set; the WeChat code is read without a wait of its own.
        assertTrue(until(() -> String.valueOf(user.m_aliTradeNo).startsWith("U" + user.m_ID + "B")
                && ((ImageView) qr.findViewById(R.id.iv2)).getDrawable() != null));
        // Each code holds its channel's URL prefix followed by the trade number kept on the user.
        assertEquals("weixin://wxpay/bizpayurl?pr=" + user.m_wxTradeNo, decode(((ImageView) qr.findViewById(R.id.iv)).getDrawable()));
        assertEquals("https://qr.alipay.com/" + user.m_aliTradeNo, decode(((ImageView) qr.findViewById(R.id.iv2)).getDrawable()));

        int orders = Launcher.server.orders.size();
        // A second screen built while the codes are still fresh must add no orders and must show
        // the very same Bitmap object.
        PayByQrcodeActivity again = Robolectric.buildActivity(PayByQrcodeActivity.class).setup().get();
        Launcher.idle(1000);
        assertEquals(orders, Launcher.server.orders.size());
        assertSame(user.m_WXPayQcode, ((BitmapDrawable) ((ImageView) again.findViewById(R.id.iv)).getDrawable()).getBitmap());
        String kept = user.m_aliTradeNo;
        // Moving the creation time back 90 minutes makes the cache too old, so the next screen
        // makes two new orders, one for each channel.
        user.m_QcodeCreateTime -= 90 * 60 * 1000;
        Robolectric.buildActivity(PayByQrcodeActivity.class).setup();
        assertTrue(until(() -> !kept.equals(user.m_aliTradeNo)));
        assertEquals(orders + 2, Launcher.server.orders.size());

        // bt1 and bt2 each ask the server about their order; while it is unpaid, both show the
        // failure toast and go back to LoginActivity.
        again.findViewById(R.id.bt1).performClick();
        assertTrue(toast("支付未成功，请稍后再试。"));
        next(again, LoginActivity.class);
        ShadowToast.reset();
        again.findViewById(R.id.bt2).performClick();
        assertTrue(toast("支付未成功，请稍后再试。"));
        next(again, LoginActivity.class);
        // With the WeChat trade number cleared, the confirm has no order to ask about and shows
        // its own toast instead.
        user.m_wxTradeNo = null;
        again.findViewById(R.id.bt1).performClick();
        assertTrue(toast("没有付款信息！"));
    }

    @Test
    public void weChatPayAnswerChecksTheOrderAndRestarts() throws Exception {
        PayResp resp = new PayResp();
        // The answer names the order as "wx" followed by its trade number.
        resp.prepayId = "wx" + order(openPay("pay-3"), true);
        Activity entry = ReloginTest.wechatAnswers(resp, WXPayEntryActivity.class);
        // The order is unpaid, so the answer brings the error toast, a return to LoginActivity and
        // the book status "0".
        assertTrue(toast("支付出现问题，请稍后再试。"));
        next(entry, LoginActivity.class);
        assertEquals("0", SharedUtils.getBookStatus(entry));
    }

    @Test
    public void paidInTheTestActivatesTheBookAndOpensTheSymbols() throws Exception {
        PayResp resp = new PayResp();
        // The same answer, this time for an order the server has marked as paid.
        resp.prepayId = "wx" + paid("pay-4", true, "oWX_pay_0004").getString("tradeno");
        Activity entry = ReloginTest.wechatAnswers(resp, WXPayEntryActivity.class);
        assertTrue(toast("已成功激活，感谢您的使用！"));
        assertEquals("1", SharedUtils.getBookStatus(entry));
        // The status must still be "1" after the next log-in and the move to home.
        Activity login = Robolectric.buildActivity(LoginActivity.class, next(entry, LoginActivity.class)).setup().get();
        next(login, MainActivity.class);
        assertEquals("1", SharedUtils.getBookStatus(login));

        PhoneticYuanyinActivity symbols = Robolectric.buildActivity(PhoneticYuanyinActivity.class).setup().get();
        // Once the book is active, ll1 is hidden and the same symbol opens its own screen instead
        // of the pay screen.
        assertEquals(View.GONE, symbols.findViewById(R.id.ll1).getVisibility());
        symbols.findViewById(R.id.tv_50440).performClick();
        next(symbols, YuanyinDoMainActivity.class);
        PayDemoActivity active = Robolectric.buildActivity(PayDemoActivity.class).setup().get();
        // On an active book the pay screen labels bt1 as activated and hides the WeChat and QR
        // buttons.
        assertTrue(until(() -> text(active, R.id.bt1).equals("已激活")));
        assertEquals(View.GONE, active.findViewById(R.id.bt4).getVisibility());
        assertEquals(View.GONE, active.findViewById(R.id.bt6).getVisibility());
    }
}
