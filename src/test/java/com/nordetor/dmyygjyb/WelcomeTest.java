/*
 * Robolectric tests of start-up. They cover WelcomeActivity's agreement panel on first run and the
 * device log-in that accepting sets off. They also cover a later run, where LoginActivity shows
 * the stored book and offers an update before going home, and the welcome ad with its countdown.
 * setUp resets the shared user id, so each test starts as a device that has not logged in; the
 * plain Activity only gives SharedUtils a Context.
 */
package com.nordetor.dmyygjyb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.user.ReloginActivity;
import com.nordetor.dmyygjyb.user.UserXieyiActivity;
import com.nordetor.dmyygjyb.user.UserYinsiActivity;
import com.nordetor.dmyygjyb.util.SharedUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First run, a later run through LoginActivity, and the welcome ad. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private Activity app;

    @Before
    public void setUp() throws Exception {
        Launcher.host();
        MyApplication.m_User.m_ID = 0;
        app = Robolectric.buildActivity(Activity.class).get();
    }

    @Test
    public void firstRunAgreementLinksToggleAndDecline() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.xieyi_rl).getVisibility());
        ImageView box = welcome.findViewById(R.id.iv1);
        // The box shows radio2 after one click and radio again after the second.
        box.performClick();
        assertEquals(R.mipmap.radio2, shadowOf(box.getDrawable()).getCreatedFromResId());
        box.performClick();
        assertEquals(R.mipmap.radio, shadowOf(box.getDrawable()).getCreatedFromResId());
        // Ticking the box accepts nothing: after declining, the next run asks again.
        box.performClick();
        welcome.findViewById(R.id.xieyi4_tv).performClick();
        assertEquals(UserXieyiActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        welcome.findViewById(R.id.xieyi3_tv).performClick();
        assertEquals(UserYinsiActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // Declining finishes the screen and starts nothing, even after 2 s.
        welcome.findViewById(R.id.bty_bt).performClick();
        assertTrue(welcome.isFinishing());
        Launcher.idle(2000);
        assertNull(shadowOf(welcome).getNextStartedActivity());
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.xieyi_rl).getVisibility());
    }

    @Test
    public void acceptingLogsTheDeviceInAndOpensLogIn() throws Exception {
        // The intent that logIn returns opens the log-in with logintype "1", the first log-in.
        Intent next = Launcher.logIn("welcome-1");
        assertEquals("1", next.getStringExtra("logintype"));
        // Accepting stores xieyi 1, and the new user id lands both in the kaouyu preferences and
        // in the stored user text.
        assertEquals(1, SharedUtils.getXieyi(app));
        int id = RuntimeEnvironment.getApplication().getSharedPreferences("kaouyu", 0).getInt("UserID", 0);
        assertTrue(id > 0);
        assertTrue(SharedUtils.getUser(app).contains(String.valueOf(id)));
    }

    /** A later run of a user with a stored WeChat id: device log-in, then the book, then home. */
    private LoginActivity laterRun() {
        // With the agreement stored and a WeChat open id present, the welcome screen goes on to
        // LoginActivity.
        SharedUtils.putXieyi(app, 1);
        SharedUtils.putWXOpenId(app, "openid-1");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        return Robolectric.buildActivity(LoginActivity.class, Launcher.next(welcome, LoginActivity.class)).setup().get();
    }

    @Test
    public void laterRunShowsTheBookAndOpensHome() {
        LoginActivity login = laterRun();
        Launcher.idle(1000);
        assertEquals(View.VISIBLE, login.findViewById(R.id.book_ll).getVisibility());
        // The name and grade must match the server's book 510.
        JSONObject book = Launcher.server.data.getJSONObject("books").getJSONObject("510");
        assertEquals(book.getString("name"), ((TextView) login.findViewById(R.id.book_tv)).getText().toString());
        assertEquals(book.getString("grade"), ((TextView) login.findViewById(R.id.book_tv2)).getText().toString());
        assertTrue(SharedUtils.getBook(login).contains("\"510\""));
        // The book is stored but not active yet.
        assertEquals("0", SharedUtils.getBookStatus(login));
        Launcher.next(login, MainActivity.class);
    }

    @Test
    public void anUpdateIsOfferedFirstAndCancelGoesHome() {
        JSONObject appInfo = Launcher.server.data.getJSONObject("app");
        // With apkType 1 and a detail, the server announces an update; the finally block puts back
        // 0 and "" because the server data is static and shared by later tests.
        appInfo.put("apkType", 1);
        appInfo.put("apkDetail", "修复问题");
        try {
            LoginActivity login = laterRun();
            Launcher.idle(1000);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // While the dialog shows, no next screen has started.
            assertNull(shadowOf(login).getNextStartedActivity());
            // The negative button skips the update, and the flow goes on to home.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Launcher.next(login, MainActivity.class);
        } finally {
            appInfo.put("apkType", 0);
            appInfo.put("apkDetail", "");
        }
    }

    @Test
    public void welcomeAdCountsDownAndCloses() {
        SharedUtils.putXieyi(app, 1);
        // The agreement is stored and the book active, but no WeChat open id is set.
        SharedUtils.putBookStatus(app, "1");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // After 2.5 s the ad is shown, and its close text counts down as " 关闭推荐 " followed by one
        // digit.
        Launcher.idle(2500);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.ad_rl).getVisibility());
        assertTrue(((TextView) welcome.findViewById(R.id.close_tv)).getText().toString().matches(" 关闭推荐 \\d"));
        // The ad holds back the next screen until it is closed.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        welcome.findViewById(R.id.close_tv).performClick();
        assertEquals(View.GONE, welcome.findViewById(R.id.ad_rl).getVisibility());
        // Without a stored WeChat open id, the next screen is ReloginActivity rather than
        // LoginActivity.
        Launcher.next(welcome, ReloginActivity.class);
    }
}
