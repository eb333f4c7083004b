/*
 * Exercises the user-centre screens under Robolectric against a StubServer: the centre list and
 * where each row leads, the recommend row, logout and account deletion, audio settings, cache
 * clearing, the HTML pages, the contact screen and the order list. setUp starts the server through
 * Launcher.host, logs in a fresh device user "centre-1", records the id the server gave it and
 * stores a book with id 510 through SharedUtils, which the centre header shows. The helpers build
 * adapter rows, read texts and bitmaps, and press buttons on the newest alert dialog. page renders
 * the server's HTML so that expected texts come from server.data rather than literals. Loads
 * finish on later looper turns, so several checks poll with Launcher.until.
 */
package com.nordetor.dmyygjyb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nordetor.dmyygjyb.alipay.PayDemoActivity;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.book.Book;
import com.nordetor.dmyygjyb.set.ClearActivity;
import com.nordetor.dmyygjyb.set.SettingsActivity;
import com.nordetor.dmyygjyb.user.AboutUsActivity;
import com.nordetor.dmyygjyb.user.ContactUsActivity;
import com.nordetor.dmyygjyb.user.ReloginActivity;
import com.nordetor.dmyygjyb.user.UserOrderActivity;
import com.nordetor.dmyygjyb.user.UserXieyiActivity;
import com.nordetor.dmyygjyb.user.UserYinsiActivity;
import com.nordetor.dmyygjyb.util.SharedUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

import static com.nordetor.dmyygjyb.Launcher.logIn;
import static com.nordetor.dmyygjyb.Launcher.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** User centre, settings, cache, pages, contact and orders, with the server stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class CentreTest {
    /**
     * Shared with the tests, which read server.data, server.orders and validDate and call markPaid
     * to settle orders.
     */
    private StubServer server;
    private Context app;
    private int userId;

    @Before
    public void setUp() throws Exception {
        server = Launcher.host();
        app = RuntimeEnvironment.getApplication();
        logIn("centre-1");
        // Read after logIn because the server assigns the id; it builds the expected header, the
        // download query and the service code.
        userId = MyApplication.m_User.m_ID;
        // The current book, as the log-in screen stores it after the device log-in.
        Book book = new Book();
        // Id 510 is what makes the centre header read "C<userId>-B510".
        book.setId("510");
        SharedUtils.putBook(app, JSON.toJSONString(book));
    }

    /**
     * Builds a fresh row view from the adapter instead of looking up a laid-out child, so it works
     * before layout; clicks on it reach only the listeners the adapter sets inside getView.
     */
    private static View row(Activity activity, int list, int position) {
        ListView view = activity.findViewById(list);
        return view.getAdapter().getView(position, null, view);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns null while the view has no BitmapDrawable, so callers can poll until a bitmap
     * appears.
     */
    private static Bitmap bitmap(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /**
     * Idles 100 ms after the press so that work the dialog button posts has run before the caller
     * asserts.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Launcher.idle(100);
    }

    /**
     * Html.fromHtml followed by toString drops the markup, giving the same plain text a TextView
     * shows for that HTML.
     */
    private String page(String name) {
        return Html.fromHtml(server.data.getJSONObject("pages").getString(name)).toString();
    }

    @Test
    public void userCentreListsRowsThatOpenScreensAndLink() {
        HomeMyActivity home = Robolectric.buildActivity(HomeMyActivity.class).setup().get();
        String shown = Launcher.visibleText(home.getWindow().getDecorView());
        // The newline proves nothing follows the book id on that line; for user 7 the text holds
        // "C7-B510\n".
        assertTrue(shown, shown.contains("C" + userId + "-B510\n"));
        assertTrue(shown, shown.contains("版本：com.nordetor.dmyygjyb  V1.0.0"));
        // Index 8 is null because the download row fires an ACTION_VIEW link instead of a screen;
        // titles has a tenth entry, the recommend row, which the loop stops short of.
        Class<?>[] screens = {PayDemoActivity.class, UserOrderActivity.class, ReloginActivity.class,
                SettingsActivity.class, ClearActivity.class, UserXieyiActivity.class, UserYinsiActivity.class,
                ContactUsActivity.class, null};
        String[] titles = {"APP激活", "我的订单", "重新登录", "用户练习音频设置", "清除缓存", "用户服务协议",
                "用户隐私政策", "联系我们", "下载更新", "推荐给朋友"};
        assertEquals(titles.length, ((ListView) home.findViewById(R.id.listview)).getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            View row = row(home, R.id.listview, i);
            assertEquals(titles[i], text(row, R.id.tv));
            row.performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            if (screens[i] != null) {
                assertEquals(screens[i].getName(), next.getComponent().getClassName());
            } else {
                assertEquals(Intent.ACTION_VIEW, next.getAction());
                Uri link = next.getData();
                assertEquals("/Ufiles/downloadmax", link.getPath());
                Map<String, String> query = new HashMap<>();
                for (String name : link.getQueryParameterNames()) {
                    query.put(name, link.getQueryParameter(name));
                }
                assertEquals(String.valueOf(userId), query.get("userid"));
                assertEquals("99", query.get("funcid"));
                // The signal is recomputed by StubServer.sign from the parsed parameters, so any
                // change to the names or values the link sends breaks this check.
                assertEquals(StubServer.sign(query), query.get("signal"));
            }
        }
        // The share row sits in the second list; it needs the QR image saved in the files
        // directory and decoded into its icon.
        View share = row(home, R.id.listview2, 0);
        assertEquals(app.getString(R.string.app_name) + "App", text(share, R.id.tv));
        assertTrue(new File(app.getFilesDir(), "img_appqcode.jpg").length() > 0);
        assertTrue(bitmap(share.findViewById(R.id.icon_iv)).getWidth() > 0);
    }

    @Test
    public void recommendWithoutWeChatSendsNothing() {
        HomeMyActivity home = Robolectric.buildActivity(HomeMyActivity.class).setup().get();
        View row = row(home, R.id.listview, 9);
        assertEquals("推荐给朋友", text(row, R.id.tv));
        row.performClick();
        Launcher.idle(200);
        // With no sharing app present, the tap starts nothing, broadcasts nothing and leaves the
        // screen open.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertFalse(home.isFinishing());
    }

    @Test
    public void logoutAndDeleteAccountAskThenExit() {
        HomeMyActivity home = Robolectric.buildActivity(HomeMyActivity.class).setup().get();
        home.findViewById(R.id.logout_bt).performClick();
        assertEquals("退出App", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Cancelling must leave the screen open; only the positive button finishes it.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(home.isFinishing());
        home.findViewById(R.id.logout_bt).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());

        home = Robolectric.buildActivity(HomeMyActivity.class).setup().get();
        home.findViewById(R.id.useroff_bt).performClick();
        assertEquals("注销账号", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Deletion clears the stored user, the book and UserID in the "kaouyu" preferences at
        // once, but finishing waits, so the screen is still open until 1200 ms of idling.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", SharedUtils.getUser(app));
        assertEquals("", SharedUtils.getBook(app));
        assertEquals(0, app.getSharedPreferences("kaouyu", 0).getInt("UserID", 0));
        assertFalse(home.isFinishing());
        Launcher.idle(1200);
        assertTrue(home.isFinishing());
    }

    private static int icon(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the private root_mediaPlayer of BaseActivity by reflection; renaming that field makes
     * every test using this throw.
     */
    private static MediaPlayer player(BaseActivity activity) throws Exception {
        Field field = BaseActivity.class.getDeclaredField("root_mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(activity);
    }

    @Test
    public void settingsSwitchesStayAndSilenceTheSounds() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A fresh screen starts with iv2 on radio2, and one click on each row stores "1" for both
        // settings.
        assertEquals(R.mipmap.radio2, icon(settings, R.id.iv2));
        settings.findViewById(R.id.ll1).performClick();
        settings.findViewById(R.id.ll2).performClick();
        assertEquals("1", SharedUtils.getShowQues(app));
        assertEquals("1", SharedUtils.getShengyin(app));

        // A second instance shows radio on both icons, proving the values come from storage and
        // not from the first screen.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(R.mipmap.radio, icon(settings, R.id.iv1));
        assertEquals(R.mipmap.radio, icon(settings, R.id.iv2));
        settings.playRightAudio();
        settings.playErrorAudio();
        // With the sound setting at "1" neither play call starts the player, so it stays IDLE.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player(settings)).getState());

        // Clicking again stores "0", and the same call now leaves the player STARTED.
        settings.findViewById(R.id.ll2).performClick();
        assertEquals("0", SharedUtils.getShengyin(app));
        assertEquals(R.mipmap.radio2, icon(settings, R.id.iv2));
        settings.playErrorAudio();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(settings)).getState());
    }

    @Test
    public void clearDeletesFilesAfterConfirmingOnly() throws Exception {
        // One file at the top of the files directory and one in a subfolder show that clearing
        // reaches nested files.
        File folder = new File(app.getFilesDir(), "media");
        assertTrue(folder.mkdirs());
        File top = new File(app.getFilesDir(), "a.jpg");
        File inner = new File(folder, "b.mp3");
        new FileOutputStream(top).close();
        new FileOutputStream(inner).close();
        ClearActivity clear = Robolectric.buildActivity(ClearActivity.class).setup().get();
        clear.findViewById(R.id.ll1).performClick();
        click(DialogInterface.BUTTON_NEGATIVE);
        Launcher.idle(200);
        // Cancelling the dialog must delete nothing, even after the idle time a deletion would
        // need.
        assertTrue(top.exists() && inner.exists());

        clear.findViewById(R.id.ll1).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        // Deletion finishes later, so it is polled; the subfolder itself is kept, only its files
        // go.
        assertTrue(until(() -> !top.exists() && !inner.exists()));
        assertTrue(folder.isDirectory());
    }

    /** Opens the screen of a row and checks that it shows the page the stand-in serves. */
    private void showsPage(Activity from, int position, String title, String name) {
        row(from, R.id.listview, position).performClick();
        // Launcher.follow builds the activity the row click started.
        Activity page = Launcher.follow(from);
        TextView view = page.findViewById(R.id.tvView);
        // The page text arrives after a server call, so the title and text are checked only once
        // it is non-empty.
        assertTrue(until(() -> view.getText().length() > 0));
        assertEquals(title, ((TextView) page.findViewById(R.id.title_tv)).getText().toString());
        assertEquals(page(name), view.getText().toString());
    }

    @Test
    public void pagesShowTheServedHtml() {
        HomeMyActivity home = Robolectric.buildActivity(HomeMyActivity.class).setup().get();
        showsPage(home, 5, "用户服务协议", "license.html");
        showsPage(home, 6, "用户隐私政策", "policy.html");
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        // The contact rows are read only after the contact data has loaded, which the account text
        // signals.
        assertTrue(until(() -> ((TextView) contact.findViewById(R.id.llWX).findViewById(R.id.tv2)).getText().length() > 0));
        showsPage(contact, 0, "关于我们", "about.html");
    }

    @Test
    public void contactShowsAccountQrCodeServiceCodeAndReport() throws Exception {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        TextView account = contact.findViewById(R.id.llWX).findViewById(R.id.tv2);
        assertTrue(until(() -> account.getText().length() > 0));
        // Expected values come from the server's contact data, so they follow whatever it serves.
        JSONObject data = server.data.getJSONObject("contact");
        assertEquals(data.getString("wechat"), account.getText().toString());
        assertEquals("客服微信公众号：" + data.getString("wechat"), text(row(contact, R.id.listview, 1), R.id.tv));
        File qr = new File(app.getFilesDir(), data.getString("qcodefile"));
        assertTrue(qr.length() > 0);
        // The served QR code is wider than 100 pixels, which tells it apart from the 7-pixel image
        // written below.
        assertTrue(bitmap(contact.findViewById(R.id.qc_iv)).getWidth() > 100);

        // Overwriting the saved file with a 7 by 7 PNG and reopening the screen proves it shows
        // the file already in the files directory.
        try (FileOutputStream out = new FileOutputStream(qr)) {
            Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        ImageView image = contact.findViewById(R.id.qc_iv);
        assertTrue(until(() -> bitmap(image) != null));
        assertEquals(7, bitmap(image).getWidth());

        // Row 2 copies a service code of the form "<userId>-" plus six digits, for example
        // "42-123456", and then shows the same code in its second text.
        row(contact, R.id.listview, 2).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(until(clipboard::hasPrimaryClip));
        String code = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(code, code.matches(userId + "-\\d{6}"));
        assertEquals(code, text(row(contact, R.id.listview, 2), R.id.tv2));

        TextView report = contact.findViewById(R.id.tvReport);
        // The report text loads on the first tap and becomes visible; the second tap hides it
        // without a server call.
        contact.findViewById(R.id.llReport).performClick();
        assertTrue(until(() -> report.getVisibility() == View.VISIBLE));
        assertEquals(page("report.html"), report.getText().toString());
        contact.findViewById(R.id.llReport).performClick();
        assertEquals(View.GONE, report.getVisibility());
    }

    @Test
    public void checkStatusOnHidesPaidRowsShareAndWeChat() throws Exception {
        // The flag must be set before setUp logs in again, because the log-in reads it; it is
        // reset in finally so the server data stays as the other checks expect.
        server.data.getJSONObject("app").put("checkstatus", 1);
        try {
            setUp();
        } finally {
            server.data.getJSONObject("app").put("checkstatus", 0);
        }
        try {
            HomeMyActivity home = Robolectric.buildActivity(HomeMyActivity.class).setup().get();
            // With the flag on, the list drops from ten rows to six, starting at the audio
            // settings row, and the share list gets no adapter.
            assertEquals(6, ((ListView) home.findViewById(R.id.listview)).getAdapter().getCount());
            assertEquals("用户练习音频设置", text(row(home, R.id.listview, 0), R.id.tv));
            assertNull(((ListView) home.findViewById(R.id.listview2)).getAdapter());
            ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
            assertEquals(View.GONE, contact.findViewById(R.id.llWX).getVisibility());
            // Row 1 shows the contact email in place of the official account.
            assertEquals("客服邮箱：support@contact.example", text(row(contact, R.id.listview, 1), R.id.tv));
        } finally {
            // m_User is static, so the flag is cleared here or it would leak into later tests.
            MyApplication.m_User.m_checkstatus = false;
        }
    }

    @Test
    public void ordersListTheOrdersPaidFromThePayScreen() throws Exception {
        UserOrderActivity orders = Robolectric.buildActivity(UserOrderActivity.class).setup().get();
        // A user with no orders gets a toast and no adapter at all.
        assertTrue(ReloginTest.toast("暂无订单记录"));
        assertNull(((ListView) orders.findViewById(R.id.listview)).getAdapter());

        // A new user orders with both pay buttons; the test's own call pays each order.
        PayDemoActivity pay = PayTest.openPay("centre-2");
        String[] made = {PayTest.order(pay, true), PayTest.order(pay, false)};
        for (String tradeNo : made) {
            server.markPaid(tradeNo, "centre-account");
        }
        // A new screen is built so the list is fetched after both orders are marked paid.
        orders = Robolectric.buildActivity(UserOrderActivity.class).setup().get();
        ListView list = orders.findViewById(R.id.listview);
        assertTrue(until(() -> list.getAdapter() != null));
        assertEquals(2, list.getAdapter().getCount());
        // Rows keep the order they were made in, so the channel index doubles as the expected pay
        // method: the first order, made with true, shows 0 and the second shows 1.
        for (int channel = 0; channel < 2; channel++) {
            View row = row(orders, R.id.listview, channel);
            String time = server.orders.get(made[channel]).getString("time");
            assertEquals("音标发音入门 38.00元", text(row, R.id.tv));
            assertEquals("支付方式：" + channel, text(row, R.id.tv1));
            assertEquals("订单号：" + made[channel], text(row, R.id.tv2));
            assertEquals("购买日期：" + time, text(row, R.id.tv3));
            // The validity date is derived from the purchase time by server.validDate, so the two
            // always agree.
            assertEquals("有效期：" + server.validDate(time), text(row, R.id.tv4));
        }
    }
}
