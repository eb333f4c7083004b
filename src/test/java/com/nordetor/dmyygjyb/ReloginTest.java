/*
 * Robolectric tests of ReloginActivity and of the WeChat entry screen: the title, the info text,
 * the policy links and the log-in choices, and what happens when WeChat or Alipay answers. WeChat
 * answers go through the SDK's own channel, MMessageActV2, to an entry activity, while Alipay's
 * answer is posted straight to the screen's private handler. When the answering account has paid
 * records, a dialog lists them and the user picks one; the chosen record's user id, book and
 * status then end up in the stored preferences. PayTest also uses the toast and wechatAnswers
 * helpers.
 */
package com.nordetor.dmyygjyb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.user.ReloginActivity;
import com.nordetor.dmyygjyb.user.UserXieyiActivity;
import com.nordetor.dmyygjyb.user.UserYinsiActivity;
import com.nordetor.dmyygjyb.util.SharedUtils;
import com.nordetor.dmyygjyb.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static com.nordetor.dmyygjyb.Launcher.logIn;
import static com.nordetor.dmyygjyb.Launcher.next;
import static com.nordetor.dmyygjyb.Launcher.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReloginTest {
    /**
     * True once the latest toast has exactly this text; until gives the app time to post it.
     */
    static boolean toast(String text) {
        return until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** WeChat's part: its answer sent through the SDK's own channel, then the screen it starts. */
    static Activity wechatAnswers(BaseResp resp, Class<? extends Activity> entry) {
        // Fills the Args with the target package and class, the SDK token and the answer written
        // into a bundle that also carries the token under wx_token_key.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = entry.getName();
        args.token = "com.tencent.mm.openapi.token";
        args.bundle = new android.os.Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", args.token);
        // send returns false when the message cannot go out, so this assert catches a broken
        // channel.
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        // Robolectric only records the started intent, so it is taken from the application and the
        // entry activity is built from it by hand.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(entry, intent).setup().get();
    }

    static ReloginActivity relogin(String type) {
        // The type sets the title: the intent from logIn carries "1" and gives the first log-in
        // title, while no type gives the relogin title.
        return Robolectric.buildActivity(ReloginActivity.class, new Intent().putExtra("logintype", type)).setup().get();
    }

    static Dialog dialogWith(int id) {
        // Waits for a dialog that is showing and holds the given view, so an earlier dialog of
        // another kind does not count.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void reloginOffersWeChatAndAlipayLogIn() throws Exception {
        ReloginActivity first = Robolectric.buildActivity(ReloginActivity.class, logIn("relogin-1")).setup().get();
        assertEquals("登录", ((TextView) first.findViewById(R.id.title_tv)).getText().toString());
        ReloginActivity screen = relogin(null);
        assertEquals("重新登录", ((TextView) screen.findViewById(R.id.title_tv)).getText().toString());
        // The info text is the first cell of the first row of appinfo in the server data.
        String info = Launcher.server.data.getJSONObject("pay").getJSONArray("appinfo").getJSONArray(0).getString(0);
        assertTrue(until(() -> info.equals(((TextView) screen.findViewById(R.id.tvInfo)).getText().toString())));

        TextView policy = screen.findViewById(R.id.tvPolicy);
        // The spans come in text order: the first opens the agreement screen and the second the
        // privacy screen.
        ClickableSpan[] links = ((Spanned) policy.getText()).getSpans(0, policy.length(), ClickableSpan.class);
        links[0].onClick(policy);
        assertEquals(UserXieyiActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        links[1].onClick(policy);
        assertEquals(UserYinsiActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // With no method chosen, the login button only asks for one.
        screen.findViewById(R.id.btLogin).performClick();
        assertEquals("请选择登录方式。", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.rbWX).performClick();
        // Choosing WeChat reveals the code log-in link.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvCodeLogin).getVisibility());
        screen.findViewById(R.id.btLogin).performClick();
        // No WeChat client exists under Robolectric, so the app log-in stops at a toast; the code
        // log-in instead shows a dialog with ivQRCode, and without a scan it ends in a failure
        // toast.
        assertEquals("微信客户端未安装，请确认", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.tvCodeLogin).performClick();
        assertTrue(toast("未正常扫码授权。"));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.ivQRCode) != null));

        screen.findViewById(R.id.rbALI).performClick();
        screen.findViewById(R.id.btLogin).performClick();
        assertTrue(toast("支付宝未能正常授权！"));
        // Cancel closes the screen.
        screen.findViewById(R.id.btCancel).performClick();
        assertTrue(screen.isFinishing());
    }

    /** Alipay's part: AuthTask's answer for a granted log-in, as the SDK hands it to the screen. */
    static void alipayAuthorises(ReloginActivity screen, String aliUserId) throws Exception {
        // The handler is private and is reached by reflection, so renaming aliHandler breaks this
        // helper.
        java.lang.reflect.Field field = ReloginActivity.class.getDeclaredField("aliHandler");
        field.setAccessible(true);
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "9000");
        // user_id is the only part the tests vary; it picks which account's paid records the
        // screen finds.
        result.put("result", "success=true&result_code=200&auth_code=A1&user_id=" + aliUserId);
        ((Handler) field.get(screen)).obtainMessage(2, result).sendToTarget();
    }

    static void pick(Dialog dialog, int row) {
        // Rows are list positions; in these tests position 1 is the earlier paid record and
        // position 2 the later one.
        ListView list = dialog.findViewById(R.id.lvPayBook);
        list.performItemClick(null, row, row);
    }

    @Test
    public void accountCheckLogsInAsGuestOrAsAChosenPaidRecord() throws Exception {
        // One Alipay account paid two orders: one over a year ago, one that two devices use.
        String account = "2088000000000101";
        JSONObject expired = PayTest.paid("relogin-2a", false, account);
        // Editing the server's record directly changes what the account check reports later.
        expired.put("time", "2019-06-30 10:00:00");
        JSONObject shared = PayTest.paid("relogin-2b", false, account);
        // With dvcount set to 2, this record refuses a further device.
        shared.put("dvcount", 2);
        logIn("relogin-2");
        // Kept so the test can check that cancelling the dialog leaves the device's own user in
        // place.
        int deviceUser = MyApplication.m_User.m_ID;
        ReloginActivity screen = relogin(null);
        // An account with no paid orders logs in as a guest.
        alipayAuthorises(screen, "2088000000000999");
        assertTrue(toast("登录成功。您还没有付费，将以访客（Guest）身份使用App。"));
        next(screen, LoginActivity.class);

        screen = relogin(null);
        alipayAuthorises(screen, account);
        Dialog dialog = dialogWith(R.id.lvPayBook);
        // Cancelling the record dialog goes back to LoginActivity with the stored UserID
        // unchanged.
        dialog.findViewById(R.id.btCancel).performClick();
        next(screen, LoginActivity.class);
        assertEquals(deviceUser, RuntimeEnvironment.getApplication().getSharedPreferences("kaouyu", 0).getInt("UserID", 0));

        screen = relogin(null);
        alipayAuthorises(screen, account);
        dialog = dialogWith(R.id.lvPayBook);
        // Gives the list time to fill before its text is read.
        Launcher.idle(200);
        String rows = Launcher.visibleText(dialog.getWindow().getDecorView());
        // The old record shows 2020-06-29, one day short of a year after its 2019-06-30 payment
        // time.
        assertTrue(rows, rows.contains(expired.getString("userid")) && rows.contains("2020-06-29")
                && rows.contains(shared.getString("userid")));
        pick(dialog, 2);
        // Picking the record shared by two devices is refused at once.
        assertEquals("本应用按设备授权，您已经在太多设备上重新登录此账号，请使用您购买本应用的设备登录。", ShadowToast.getTextOfLatestToast());
        // The refused pick leaves nothing selected, so the login fails.
        dialog.findViewById(R.id.btLogin).performClick();
        assertEquals("您没有选择付费记录，登录失败。", ShadowToast.getTextOfLatestToast());
        // The old record can be chosen: the device becomes that user and gets book 510, but with
        // status "0".
        pick(dialog, 1);
        dialog.findViewById(R.id.btLogin).performClick();
        next(screen, LoginActivity.class);
        assertEquals(expired.getIntValue("userid"), RuntimeEnvironment.getApplication().getSharedPreferences("kaouyu", 0).getInt("UserID", 0));
        assertEquals("0", SharedUtils.getBookStatus(screen));
        // The regex pulls the book id out of the stored JSON text.
        assertEquals("510", SharedUtils.getBook(screen).replaceAll(".*\"id\":\"(\\d+)\".*", "$1"));
    }

    @Test
    public void weChatAnswersLogInOrCheckTheAccount() throws Exception {
        JSONObject order = PayTest.paid("relogin-3a", true, "oWX_paid_0001");
        logIn("relogin-3");
        // Type "1" gives the first log-in version of the screen.
        ReloginActivity screen = relogin("1");
        screen.findViewById(R.id.rbWX).performClick();
        screen.findViewById(R.id.btLogin).performClick();
        SendAuth.Resp auth = new SendAuth.Resp();
        // The answer must echo the state the screen stored when it asked WeChat; the code picks
        // which server reply comes back.
        auth.state = MyApplication.m_User.m_WXstate;
        auth.code = "wxcode_new";
        Activity entry = wechatAnswers(auth, WXEntryActivity.class);
        next(entry, LoginActivity.class);
        // The open id that the server gives for this code is stored.
        assertEquals("oWX_new_0002", SharedUtils.getWXOpenId(entry));

        // A code already used gets an error body: it fails, and the stored open id stays.
        auth.state = MyApplication.m_User.m_WXstate;
        auth.code = "wxcode_used";
        entry = wechatAnswers(auth, WXEntryActivity.class);
        assertTrue(toast("\u5fae\u4fe1\u8ba4\u8bc1\u5931\u8d25\uff01"));
        assertEquals("oWX_new_0002", SharedUtils.getWXOpenId(entry));

        // A state that does not match m_WXstate is rejected with its own toast.
        auth.state = "UserLogin00000000";
        wechatAnswers(auth, WXEntryActivity.class);
        assertEquals("\u5fae\u4fe1\u9a8c\u8bc1\u5931\u8d25\u3002", ShadowToast.getTextOfLatestToast());

        screen = relogin(null);
        screen.findViewById(R.id.rbWX).performClick();
        screen.findViewById(R.id.btLogin).performClick();
        auth.state = MyApplication.m_User.m_WXstate;
        // This code belongs to the account that paid relogin-3a's order, so the record dialog
        // appears.
        auth.code = "wxcode_paid";
        entry = wechatAnswers(auth, WXEntryActivity.class);
        Dialog dialog = dialogWith(R.id.lvPayBook);
        pick(dialog, 1);
        dialog.findViewById(R.id.btLogin).performClick();
        next(entry, LoginActivity.class);
        // Picking the record switches the app to that order's user with an active book.
        assertEquals(order.getIntValue("userid"), MyApplication.m_User.m_ID);
        assertEquals("1", SharedUtils.getBookStatus(entry));

        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        // A share answer goes to the same entry activity and only shows a toast.
        wechatAnswers(share, WXEntryActivity.class);
        assertEquals("\u5206\u4eab\u6210\u529f", ShadowToast.getTextOfLatestToast());
    }
}
