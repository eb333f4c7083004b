package com.nordetor.dmyygjyb;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app starts on its host: the first run shows the welcome screen with the agreement panel. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstRunShowsTheAgreement() throws Exception {
        Launcher.host();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Launcher.idle(500);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.xieyi_rl).getVisibility());
        assertTrue(Launcher.visibleText(welcome.getWindow().getDecorView()).contains("同意"));
    }
}
