package com.nordetor.dmyygjyb;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.user.ReloginActivity;
import com.nordetor.dmyygjyb.util.SharedUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Before
    public void setUp() throws Exception {
        Launcher.host();
        MyApplication.m_User.m_ID = 0;
    }

    @Test
    public void acceptingLogsTheDeviceInAndOpensLogIn() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.ty_bt).performClick();
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Launcher.idle(100);
            next = shadowOf(welcome).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(ReloginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("logintype"));
        assertEquals(1, SharedUtils.getXieyi(welcome));
        int id = RuntimeEnvironment.getApplication().getSharedPreferences("kaouyu", 0).getInt("UserID", 0);
        assertTrue(id > 0);
        assertTrue(SharedUtils.getUser(welcome).contains(String.valueOf(id)));
    }
}
