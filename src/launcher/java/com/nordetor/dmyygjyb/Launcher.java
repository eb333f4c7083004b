/*
 * Drives the app's screens under Robolectric against a local StubServer, for manual runs and for
 * tests. host must run first: it starts the server once per JVM, publishes its address through
 * system properties and makes every shadowed media player report a fixed length. idle, until, next
 * and go advance the main looper in 100 ms steps and take the intents that screens start. follow
 * turns such an intent into a built activity. The start test chains these with visibleText and
 * screenshot to report the last screen reached.
 */
package com.nordetor.dmyygjyb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.user.ReloginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app on Robolectric, its host here, with the server stand-in on a loopback port:
 * starts WelcomeActivity, runs the main looper and starts what the app starts, as Android would,
 * then prints the screen shown with its visible text and saves a screenshot to
 * target/screenshot.png. Run it with the README's start command. Tests reuse its host, wait and
 * log-in helpers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * Shared by every test in the JVM and never reset, so it is null only until host first runs;
     * later calls reuse the same server and the same property values.
     */
    public static StubServer server;

    /** Starts the server stand-in once and points the app at it; gives media a length. */
    public static StubServer host() throws Exception {
        if (server == null) {
            server = new StubServer(new File(System.getProperty("user.dir")));
            // start() returns the root address, which becomes app.server.root; wx.token.url is
            // derived from root() once the server has started.
            System.setProperty("app.server.root", server.start());
            System.setProperty("wx.token.url", server.root() + "sns/oauth2/access_token");
        }
        // Set on every call, not only the first, so each test gets a provider reporting a 1000 ms
        // duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return server;
    }

    /**
     * Runs the main looper while the app's clock moves on by the given time, in steps of 100 ms
     * with a short real pause in each, so that replies from the server arrive.
     */
    public static void idle(long millis) {
        // Rounds up to whole 100 ms steps: idle(250) runs steps at t = 0, 100 and 200, so 300 ms
        // of looper time pass and about 60 ms of real time.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                // The real pause gives background threads, such as an HTTP reply, time to post
                // their results to the looper before the next step; an interrupt stops idling at
                // once.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs the app until the condition holds, for at most 30 s of its time; tells whether it holds. */
    public static boolean until(BooleanSupplier done) {
        // The condition is checked before each 100 ms step, so one that already holds costs no
        // looper time; 300 steps make the 30 s limit.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(100);
        }
        // Checked once more so that a condition that became true during the last step still
        // counts.
        return done.getAsBoolean();
    }

    /** Runs the app until the screen starts another, and checks that one's class; returns its intent. */
    public static Intent next(Activity from, Class<?> expected) {
        // peek leaves the intent queued; getNextStartedActivity then removes it, so a later next,
        // go or follow does not see the same intent again.
        assertTrue(until(() -> shadowOf(from).peekNextStartedActivity() != null));
        Intent next = shadowOf(from).getNextStartedActivity();
        // Compares fully qualified class names; a mismatch fails with an AssertionError, as a
        // timeout does above.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Runs the app until the screen starts another, and starts that one. */
    public static Activity go(Activity from) {
        // Fails with an AssertionError after 30 s of app time if the screen starts nothing.
        assertTrue(until(() -> shadowOf(from).peekNextStartedActivity() != null));
        return follow(from);
    }

    /**
     * A new user's device log-in, as the welcome screen runs it once the agreement is accepted,
     * from a device of its own with nothing stored; returns the log-in screen's intent that it opens.
     */
    public static Intent logIn(String device) throws Exception {
        host();
        // commit writes synchronously, so both preference files are empty before WelcomeActivity
        // is built below.
        for (String prefs : new String[] {"kaouyu", "dmyygjyb_data"}) {
            MyApplication.getInstance().getSharedPreferences(prefs, 0).edit().clear().commit();
        }
        // The user object is a static singleton shared by all tests, so an ID left by an earlier
        // test must be reset here.
        MyApplication.m_User.m_ID = 0;
        MyApplication.getInstance().m_DeviceID = device;
        // setup() takes the activity through create, start and resume, so its views exist before
        // the click.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.ty_bt).performClick();
        return next(welcome, ReloginActivity.class);
    }

    /** Starts the next screen that the given one started, if any; else returns the given one. */
    public static Activity follow(Activity activity) {
        // The intent is taken off the queue even when it is then ignored.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only explicit intents for this app's own package are started; an implicit intent, or one
        // for another package, leaves the current screen in place.
        if (next == null || next.getComponent() == null
                || !next.getComponent().getPackageName().equals(activity.getPackageName())) {
            return activity;
        }
        try {
            // The intent is passed to buildActivity so that the new screen sees its extras through
            // getIntent().
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            // A component naming a class that is not on the classpath ends the run with an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /** The text of every shown TextView (buttons too) under the view, one per line. */
    public static String visibleText(View view) {
        StringBuilder sb = new StringBuilder();
        // A hidden or gone view yields nothing for itself and for its whole subtree, even if its
        // children are marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Empty texts are skipped; texts come out in depth-first order, with a parent before its
        // children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(visibleText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects zero sizes, so a decor view that has not been laid out still
        // yields a 1 x 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the looper for five seconds of the app's time, starting the screens it opens. */
    private static Activity settle(Activity activity) {
        // Ten rounds of 500 ms make 5 s. follow moves on at most one screen per round, so a chain
        // of up to ten screens opened in a row is reached.
        for (int i = 0; i < 10; i++) {
            idle(500);
            activity = follow(activity);
        }
        return activity;
    }

    /**
     * The system property "launcher.click" lists view id names (e.g. "ty_bt") that the person
     * taps, in turn, on the screen shown.
     */
    @Test
    public void start() throws Exception {
        host();
        Activity activity = settle(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        // The empty default splits into a single empty name, which the check below skips. "ty_bt,
        // next" taps ty_bt and then next, with the spaces trimmed.
        for (String name : System.getProperty("launcher.click", "").split(",")) {
            if (!name.trim().isEmpty()) {
                System.out.println("Tap: " + name.trim());
                // getIdentifier maps the name to the resource id in this app's package; after each
                // tap, settle picks up any screen the tap opened.
                activity.findViewById(activity.getResources().getIdentifier(name.trim(), "id", activity.getPackageName())).performClick();
                activity = settle(activity);
            }
        }
        System.out.println("Screen shown: " + activity.getClass().getName());
        System.out.println(visibleText(activity.getWindow().getDecorView()));
        // The path is relative to the working directory the run starts in.
        File png = new File("target/screenshot.png");
        screenshot(activity, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
