/*
 * Drives the course screens under Robolectric: the pronunciation grid with its locks and
 * recording, the vowel and consonant lists, the five-step lesson flow, lessons without examples or
 * exercises, a paid book and the preview videos. setUp logs in a new device user before each test.
 * home passes through LoginActivity, which loads the book before Launcher.go hands back the
 * MainActivity, and open clicks an entry and follows the activity it started. Launcher.idle
 * advances the main looper so delayed posts run, and Launcher.next asserts which screen was
 * started. Tests that change Launcher.server.data put the value back in finally.
 */
package com.nordetor.dmyygjyb;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;
import com.nordetor.dmyygjyb.alipay.PayDemoActivity;
import com.nordetor.dmyygjyb.application.MyConstants;
import com.nordetor.dmyygjyb.fayin.PronunceActivity;
import com.nordetor.dmyygjyb.fuyin.FuyinDoMainActivity;
import com.nordetor.dmyygjyb.fuyin.FuyinYuelanActivity;
import com.nordetor.dmyygjyb.fuyin.PhoneticFuyinActivity;
import com.nordetor.dmyygjyb.jieshao.YuelanActivity;
import com.nordetor.dmyygjyb.yuanyin.PhoneticYuanyinActivity;
import com.nordetor.dmyygjyb.yuanyin.YuanyinDoMainActivity;
import com.nordetor.dmyygjyb.yuanyin.YuanyinYuelanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static com.nordetor.dmyygjyb.Launcher.logIn;
import static com.nordetor.dmyygjyb.Launcher.next;
import static com.nordetor.dmyygjyb.Launcher.until;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The course screens with the server stand-in: pronunciation, symbol lists, the course, previews. */
@RunWith(RobolectricTestRunner.class)
public class CourseTest {
    /**
     * Granted to the shadow application before recording, since the screens ask for it at runtime.
     */
    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A new user: the welcome screen logs the device in once the agreement is accepted.
        logIn("course-1");
        app = RuntimeEnvironment.getApplication();
    }

    /** The log-in screen loads and stores the book, then opens the home screen. */
    private static MainActivity home() {
        // Launcher.go follows the intent the log-in screen starts; the cast fails if it opens
        // anything but MainActivity.
        return (MainActivity) Launcher.go(Robolectric.buildActivity(LoginActivity.class).setup().get());
    }

    private static Activity open(MainActivity home, int entry) {
        home.findViewById(entry).performClick();
        return Launcher.go(home);
    }

    private static int icon(View parent, int id) {
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int shown(View parent, int id) {
        return parent.findViewById(id).getVisibility();
    }

    private static View click(View parent, int id) {
        parent.findViewById(id).performClick();
        Launcher.idle(100);
        return parent;
    }

    /**
     * Assumes each cell's "ll" has a plain ColorDrawable background; any other drawable throws
     * ClassCastException.
     */
    private static int cellColor(ViewGroup grid, int position) {
        return ((ColorDrawable) grid.getChildAt(position).findViewById(R.id.ll).getBackground()).getColor();
    }

    /**
     * The grid fills after the symbols load, so it waits for children before returning it.
     */
    private static ViewGroup grid(Activity pronunce) {
        ViewGroup grid = pronunce.findViewById(R.id.gridView);
        assertTrue(until(() -> grid.getChildCount() > 0));
        return grid;
    }

    @Test
    public void pronunciationGridLocksRecordsAndPlaysBack() {
        Activity screen = open(home(), R.id.dd_ll2);
        ViewGroup grid = grid(screen);
        // 33 cells; cells 0, 11 and 15 each start a group with its own colour.
        assertEquals(33, grid.getChildCount());
        assertEquals(Color.parseColor("#E0E3F5"), cellColor(grid, 0));
        assertEquals(Color.parseColor("#E0F4F5"), cellColor(grid, 11));
        assertEquals(Color.parseColor("#E0F5E1"), cellColor(grid, 15));
        // Cell 4 is the last free one and cell 5 the first locked one; tapping a locked cell opens
        // the pay screen.
        assertEquals(View.GONE, shown(grid.getChildAt(4), R.id.lock_ll));
        assertEquals(View.VISIBLE, shown(grid.getChildAt(5), R.id.lock_ll));
        click(grid.getChildAt(5), R.id.ll);
        next(screen, PayDemoActivity.class);

        // Recording before a symbol is chosen only shows a toast.
        screen.findViewById(R.id.ly_ll).performClick();
        assertEquals("请先选择音标！", ShadowToast.getTextOfLatestToast());
        click(grid.getChildAt(0), R.id.ll);
        // The screen's own label follows the grid's scroll view (each cell has a "tv" too).
        TextView label = (TextView) ((ViewGroup) grid.getParent().getParent()).getChildAt(2);
        assertEquals("/iː/ 单元音", label.getText().toString());

        // The first take asks for the microphone; granted, it records.
        screen.findViewById(R.id.ly_ll).performClick();
        assertArrayEquals(new String[]{MIC}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(MIC);
        // The request code 1 passed here has to be the one the screen checks, or the grant is
        // ignored and recording never starts.
        screen.onRequestPermissionsResult(1, new String[]{MIC}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("正在录音中...", label.getText().toString());
        // The second tap stops recording, restores the label and shows the playback row with its
        // play icon.
        View root = click(screen.getWindow().getDecorView(), R.id.ly_ll);
        assertEquals("/iː/ 单元音", label.getText().toString());
        assertEquals(View.VISIBLE, shown(root, R.id.hf_ll));
        assertEquals(R.mipmap.icon_play, icon(root, R.id.iv1));
    }

    @Test
    public void anEmptyWordListIsReported() {
        MainActivity home = home();
        JSONObject course = Launcher.server.data.getJSONObject("course");
        // Unit "0" yields an empty symbol list, which the screen reports with a toast; finally
        // puts back MyConstants.SET_UNIT_ID.
        course.put("unit", "0");
        try {
            open(home, R.id.dd_ll2);
            assertTrue(ReloginTest.toast("获取音标错误"));
        } finally {
            course.put("unit", MyConstants.SET_UNIT_ID);
        }
    }

    /** The free symbol's course through every step and back to the list; a locked one asks to pay. */
    private void course(int entry, int lockRow, int locked, int free, String example, Class<?> list) throws Exception {
        // entry opens the list, lockRow is the locked section, locked and free are symbol ids,
        // example is the first example word, and list is the class the flow returns to.
        Activity symbols = open(home(), entry);
        assertEquals(list, symbols.getClass());
        assertEquals(View.VISIBLE, symbols.findViewById(lockRow).getVisibility());
        symbols.findViewById(locked).performClick();
        next(symbols, PayDemoActivity.class);

        symbols.findViewById(free).performClick();
        Activity main = Launcher.go(symbols);
        View root = main.getWindow().getDecorView();
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.jq_ll)).getChildCount());
        assertEquals(example, PayTest.text(main, R.id.en_tv1));
        assertEquals(View.VISIBLE, shown(root, R.id.emp_l3));
        // click returns the parent, so the icon is read after the tap has been handled.
        assertEquals(R.mipmap.icon_play, icon(click(root, R.id.en_l1), R.id.en_iv1));
        assertEquals(R.mipmap.icon_play, icon(click(root, R.id.emp_iv3), R.id.emp_iv3));
        play(main);

        main.findViewById(R.id.continue_bt).performClick();
        Activity read = Launcher.go(main);
        ListView sentences = read.findViewById(R.id.listview);
        // getChildCount counts laid-out rows, so 2 means both sentence rows are on screen.
        assertEquals(2, sentences.getChildCount());
        assertEquals(R.mipmap.icon_play, icon(click(sentences.getChildAt(1), R.id.ll), R.id.play_iv));

        read.findViewById(R.id.continue_bt).performClick();
        Activity follow = Launcher.go(read);
        ListView takes = follow.findViewById(R.id.listview);
        assertEquals(2, takes.getChildCount());
        assertEquals(R.mipmap.icon_play, icon(click(takes.getChildAt(0), R.id.plays_iv), R.id.plays_iv));
        shadowOf(app).grantPermissions(MIC);
        // The first microphone tap starts recording and shows tv2; the second stops it, and
        // scoring finishes later, hence the poll.
        assertEquals(View.VISIBLE, shown(click(takes.getChildAt(0), R.id.fayin_iv), R.id.tv2));
        click(takes.getChildAt(0), R.id.fayin_iv);
        assertTrue(until(() -> shown(takes.getChildAt(0), R.id.score_ll) == View.VISIBLE));
        // The take is empty: it scores low, one star of three.
        View take = takes.getChildAt(0);
        assertEquals(View.VISIBLE, shown(take, R.id.iv_s1));
        assertEquals(View.GONE, shown(take, R.id.iv_s5));
        assertEquals(View.GONE, shown(takes.getChildAt(1), R.id.score_ll));

        follow.findViewById(R.id.continue_bt).performClick();
        Activity exercise = Launcher.go(follow);
        String question = PayTest.text(exercise, R.id.tv);
        ListView options = exercise.findViewById(R.id.listview);
        assertEquals(3, options.getChildCount());
        assertEquals(View.GONE, shown(options.getChildAt(0), R.id.tv2));
        // Option 0 is wrong: it gets the error mark and its hint, and option 1 is marked as the
        // right answer.
        click(options.getChildAt(0), R.id.ll);
        assertEquals(R.drawable.word_error, icon(options.getChildAt(0), R.id.img));
        assertEquals(R.mipmap.word_correct, icon(options.getChildAt(1), R.id.img));
        assertEquals(View.VISIBLE, shown(options.getChildAt(0), R.id.tv2));
        // Continue on a shown answer moves to the next question rather than leaving the screen.
        click(exercise.getWindow().getDecorView(), R.id.continue_bt);
        assertNotEquals(question, PayTest.text(exercise, R.id.tv));
        assertEquals(View.VISIBLE, exercise.findViewById(R.id.play_iv).getVisibility());

        exercise.findViewById(R.id.continue_bt).performClick();
        Activity fast = Launcher.go(exercise);
        ListView lines = fast.findViewById(R.id.listview);
        assertEquals(2, lines.getChildCount());
        assertEquals(R.mipmap.icon_play, icon(click(lines.getChildAt(0), R.id.ll), R.id.play_iv));
        fast.findViewById(R.id.continue_bt).performClick();
        // The last step returns to the symbol list the flow started from.
        next(fast, list);

        // Each screen's player, used above, is released when the screen is destroyed.
        exercise.findViewById(R.id.play_iv).performClick();
        for (Activity screen : new Activity[] {main, read, follow, exercise, fast}) {
            // getDeclaredField looks only at the concrete class, so each screen must declare its
            // own "mediaPlayer"; an inherited one throws NoSuchFieldException.
            Field field = screen.getClass().getDeclaredField("mediaPlayer");
            field.setAccessible(true);
            MediaPlayer player = (MediaPlayer) field.get(screen);
            // The activity is destroyed directly; END then shows the player was released.
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    /** The play button shows the video after 2 s. */
    private static void play(Activity screen) {
        screen.findViewById(R.id.play_iv).performClick();
        // Checking at 1.9 s and again at 2.1 s pins the delay from both sides.
        Launcher.idle(1900);
        assertEquals(View.GONE, screen.findViewById(R.id.video_view).getVisibility());
        Launcher.idle(200);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.video_view).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.hy_rl).getVisibility());
    }

    @Test
    public void vowelCourseRunsBackToTheList() throws Exception {
        course(R.id.dc_ll, R.id.ll1, R.id.tv_50438, R.id.tv_50435, "bee", PhoneticYuanyinActivity.class);
    }

    @Test
    public void consonantCourseRunsBackToTheList() throws Exception {
        course(R.id.yx_ll, R.id.ll7, R.id.tv_50447, R.id.tv_50444, "pen", PhoneticFuyinActivity.class);
    }

    /** A lesson with no example words shows no example rows, whose taps would read past the list. */
    @Test
    public void aLessonWithoutExamplesHidesTheExampleRows() {
        for (Class<? extends Activity> lesson : Arrays.asList(FuyinDoMainActivity.class, YuanyinDoMainActivity.class)) {
            // The lesson data has a rule text but no example words.
            Intent intent = new Intent(app, lesson).putExtra("datas", "[{\"zh\":\"rule\"}]");
            View root = Robolectric.buildActivity(lesson, intent).setup().get().getWindow().getDecorView();
            for (int row : new int[] {R.id.en_l1, R.id.emp_iv1, R.id.emp_tv1, R.id.en_l2, R.id.en_l3}) {
                assertEquals(View.GONE, shown(root, row));
            }
        }
    }

    @Test
    public void aWordWithoutExercisesGoesBackToTheList() {
        MainActivity home = home();
        // Both words have no exercises: continue on the reading screen returns to the list with a
        // toast.
        int[][] cases = {{R.id.dc_ll, R.id.tv_50436}, {R.id.yx_ll, R.id.tv_50445}};
        for (int[] c : cases) {
            Activity symbols = open(home, c[0]);
            symbols.findViewById(c[1]).performClick();
            Activity main = Launcher.go(symbols);
            main.findViewById(R.id.continue_bt).performClick();
            Activity read = Launcher.go(main);
            read.findViewById(R.id.continue_bt).performClick();
            next(read, symbols.getClass());
            assertEquals("数据整理中..", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aPaidBookUnlocksEverySymbol() throws Exception {
        // Pays for the book as a new user before home() loads it, so the list sees it as paid.
        PayTest.paid("course-paid", false, "2088000000000301");
        MainActivity home = home();

        Activity vowels = open(home, R.id.dc_ll);
        // Both lock sections are hidden, a high-numbered symbol opens its lesson, and grid cell
        // 32, the last one, has no lock.
        assertEquals(View.GONE, vowels.findViewById(R.id.ll1).getVisibility());
        assertEquals(View.GONE, vowels.findViewById(R.id.ll6).getVisibility());
        vowels.findViewById(R.id.tv_50467).performClick();
        next(vowels, YuanyinDoMainActivity.class);
        Activity consonants = open(home, R.id.yx_ll);
        assertEquals(View.GONE, consonants.findViewById(R.id.ll7).getVisibility());
        assertEquals(View.GONE, consonants.findViewById(R.id.ll21).getVisibility());
        consonants.findViewById(R.id.tv_50461).performClick();
        next(consonants, FuyinDoMainActivity.class);
        assertEquals(View.GONE, shown(grid(open(home, R.id.dd_ll2)).getChildAt(32), R.id.lock_ll));
    }

    @Test
    public void previewsShowTheVideoAndGoOnToTheList() {
        Activity intro = open(home(), R.id.listen_ll);
        assertEquals(YuelanActivity.class, intro.getClass());
        play(intro);
        // The intro's own video extra is reused so both previews play the same video.
        String video = intro.getIntent().getStringExtra("yulanvideo");
        Class<?>[][] cases = {{YuanyinYuelanActivity.class, PhoneticYuanyinActivity.class},
                {FuyinYuelanActivity.class, PhoneticFuyinActivity.class}};
        for (Class<?>[] c : cases) {
            Intent intent = new Intent(app, c[0]).putExtra("yulanvideo", video);
            Activity preview = Robolectric.buildActivity(c[0].asSubclass(Activity.class), intent).setup().get();
            play(preview);
            preview.findViewById(R.id.continue_bt).performClick();
            next(preview, c[1]);
            // Continue also finishes the preview, so going back does not return to it.
            assertTrue(preview.isFinishing());
        }
    }
}
