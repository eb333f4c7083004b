/*
 * Robolectric tests of MainActivity, the home screen, after setUp has logged a device in. The ad
 * pager stays hidden until the book status is "1"; it then shows only the ads meant for home, and
 * its paging stops once the screen is destroyed. Each entry view starts its own screen. A second
 * back press closes the app only when it comes soon enough after the first.
 */
package com.nordetor.dmyygjyb;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.nordetor.dmyygjyb.fayin.PronunceActivity;
import com.nordetor.dmyygjyb.fuyin.PhoneticFuyinActivity;
import com.nordetor.dmyygjyb.jieshao.YuelanActivity;
import com.nordetor.dmyygjyb.set.SettingsActivity;
import com.nordetor.dmyygjyb.util.SharedUtils;
import com.nordetor.dmyygjyb.yuanyin.PhoneticYuanyinActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen after the device log-in: its ads and its entries. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * A plain Activity that is never set up; it only gives SharedUtils a Context for writing the
     * book status.
     */
    private Activity app;

    @Before
    public void setUp() throws Exception {
        // The device log-in stores the server's ads; the stored book is not active yet.
        Launcher.logIn("home-1");
        app = Robolectric.buildActivity(Activity.class).get();
    }

    @Test
    public void adsOfTypes100To199ShowOnlyForAnActiveBook() {
        // Built with the status that the log-in stored, so the pager must be GONE.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.viewPager).getVisibility());

        SharedUtils.putBookStatus(app, "1");
        // A second screen is built so that its creation sees the status "1" just written.
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        // Gives queued work one second to run before the pager is read.
        Launcher.idle(1000);
        ViewPager pager = shown.get().findViewById(R.id.viewPager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // Of the four ads only types 101 and 150 with flag 0 are home ads.
        assertEquals(2, pager.getAdapter().getCount());
        // The pages turn every 5 s while the screen lives, and stop with it.
        shown.destroy();
        // The page is read after destroy; 10 s spans two turns of the 5 s timer, so any turn would
        // change it.
        int page = pager.getCurrentItem();
        Launcher.idle(10000);
        assertEquals(page, pager.getCurrentItem());
    }

    /**
     * Clicks the view and returns the class name of the activity the click started, taken from
     * Robolectric's queue of started intents.
     */
    private static String opens(MainActivity home, int id) {
        home.findViewById(id).performClick();
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void entriesOpenTheirScreens() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PronunceActivity.class.getName(), opens(home, R.id.dd_ll2));
        assertEquals(PhoneticYuanyinActivity.class.getName(), opens(home, R.id.dc_ll));
        assertEquals(PhoneticFuyinActivity.class.getName(), opens(home, R.id.yx_ll));
        assertEquals(HomeMyActivity.class.getName(), opens(home, R.id.left_ll));
        assertEquals(SettingsActivity.class.getName(), opens(home, R.id.right_ll));

        // The listen entry must start YuelanActivity with a non-empty "yulanvideo" extra; a
        // missing extra makes getStringExtra return null and the isEmpty call throw.
        home.findViewById(R.id.listen_ll).performClick();
        android.content.Intent preview = Launcher.next(home, YuelanActivity.class);
        assertFalse(preview.getStringExtra("yulanvideo").isEmpty());
    }

    @Test
    public void backTwiceWithinASecondExits() throws InterruptedException {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first press only shows the warning toast and does not finish.
        home.onBackPressed();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("再按一次退出"));
        // The screen times the presses with the wall clock.
        Thread.sleep(1100);
        // 1.1 s after the first press is past the one-second window, so this press counts as a
        // first press again.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        // 300 ms later falls inside the window, so this press finishes the screen.
        Thread.sleep(300);
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
