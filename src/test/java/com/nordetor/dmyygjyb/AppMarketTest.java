/*
 * Robolectric tests open AppMarketActivity against StubServer and check the list, its icons, the
 * QR code, the details dialog, the browser link, download progress and installing. setUp calls
 * Launcher.host before every test, and tests that need a user call logIn with a name. Launcher's
 * until, idle and visibleText wait for the screen or read it. DownloadRecords is used only by the
 * download test, through its Config annotation.
 */
package com.nordetor.dmyygjyb;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.user.AppMarketActivity;
import com.nordetor.dmyygjyb.util.UpdateAppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import stubserver.StubServer;

import static com.nordetor.dmyygjyb.Launcher.logIn;
import static com.nordetor.dmyygjyb.Launcher.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app market screen, started by an intent, with the server stand-in answering function 123. */
@RunWith(RobolectricTestRunner.class)
public class AppMarketTest {
    @Before
    public void setUp() throws Exception {
        Launcher.host();
        // m_ID goes back to 0 before every test, which is the state in which the first test
        // expects the screen to build nothing.
        MyApplication.m_User.m_ID = 0;
    }

    /** Opens the screen and waits until its list has arrived. */
    private static ListView openList() {
        AppMarketActivity market = Robolectric.buildActivity(AppMarketActivity.class).setup().get();
        ListView list = market.findViewById(R.id.app_list);
        // until's result is asserted, so the test fails here rather than going on with an empty
        // list if no row ever arrives.
        assertTrue(until(() -> list.getChildCount() > 0));
        return list;
    }

    /** Scrolls the list to a row, as a finger would, and returns the row's view once its icon shows. */
    private static View row(ListView list, int position) {
        list.setSelection(position);
        // A one-slot array lets the lambda keep the row it found, since a lambda cannot assign a
        // local variable.
        View[] row = new View[1];
        // getChildAt counts only the rows on screen, so the position is offset by the first
        // visible one; the icon check waits for the icon, which loads asynchronously.
        assertTrue(until(() -> (row[0] = list.getChildAt(position - list.getFirstVisiblePosition())) != null
                && ((ImageView) row[0].findViewById(R.id.app_icon)).getDrawable() != null));
        return row[0];
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // try (in) closes the given stream after reading, whether or not the read throws.
        try (in) {
            return in.readAllBytes();
        }
    }

    @Test
    public void beforeTheDeviceLogInItShowsAndAsksNothing() {
        // A user id kept from an earlier run is not the one that requests send before the log-in.
        RuntimeEnvironment.getApplication().getSharedPreferences("kaouyu", 0).edit().putInt("UserID", 10001).commit();
        AppMarketActivity market = Robolectric.buildActivity(AppMarketActivity.class).setup().get();
        Launcher.idle(300);
        // No list view and no dialog means the screen built nothing, and a missing "app" folder
        // means no icon was fetched.
        assertNull(market.findViewById(R.id.app_list));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(new File(market.getFilesDir(), "app").exists());
    }

    @Test
    public void listsTheAppsWithIconsKeptInTheAppFolder() throws Exception {
        logIn("market-1");
        ListView list = openList();
        AppMarketActivity market = (AppMarketActivity) list.getContext();
        assertEquals("烤鱿鱼应用商店", ((TextView) market.findViewById(R.id.toolbar_title)).getText().toString());
        // The loading dialog was shown, and is gone once the list has arrived.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(Launcher.visibleText(loading.getWindow().getDecorView()).contains("加载中..."));
        assertFalse(loading.isShowing());
        // The row with no icon is dropped.
        assertEquals(2, list.getAdapter().getCount());
        String[] names = {"烤鱿鱼绘本", "烤鱿鱼单词"};
        for (int i = 0; i < 2; i++) {
            // row scrolls to each position first, so the check also works for rows that start off
            // screen.
            View row = row(list, i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.app_name)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.app_icon)).getDrawable());
        }
        // The saved icons must equal the server's files byte for byte, which shows the whole body
        // was written and then renamed into place.
        for (String icon : new String[] {"market_reader.png", "market_words.png"}) {
            assertArrayEquals(Files.readAllBytes(new File(StubServer.FILES_DIR, icon).toPath()),
                    Files.readAllBytes(new File(market.getFilesDir(), "app/" + icon).toPath()));
        }
        market.findViewById(R.id.toolbar_back).performClick();
        // The back button finishes the activity, so the next openList builds a fresh screen.
        assertTrue(market.isFinishing());

        // The next time a row is made, its icon is read from the app folder at once.
        ListView again = openList();
        // Calling getView directly with no recycled view checks the icon as soon as the call
        // returns, without waiting.
        View row = again.getAdapter().getView(0, null, again);
        assertNotNull(((ImageView) row.findViewById(R.id.app_icon)).getDrawable());
    }

    @Test
    public void aFailedListRequestClosesTheLoadingDialogAndSaysWhy() throws Exception {
        logIn("market-1");
        String root = System.getProperty("app.server.root");
        // Pointing the server root at "/gone/" makes the list request fail; the finally block
        // restores it so the following tests use the real root.
        System.setProperty("app.server.root", root.replace("/v2/", "/gone/"));
        try {
            Robolectric.buildActivity(AppMarketActivity.class).setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            // The loading dialog must close on failure and a toast must appear; the toast's text
            // is not checked.
            assertTrue(until(() -> !loading.isShowing()));
            assertNotNull(ShadowToast.getLatestToast());
        } finally {
            System.setProperty("app.server.root", root);
        }
    }

    @Test
    public void qrCodeDetailsAndBrowser() throws Exception {
        logIn("market-1");
        ListView list = openList();
        AppMarketActivity market = (AppMarketActivity) list.getContext();
        View row = row(list, 0);
        TextView hint = row.findViewById(R.id.hint_text);
        assertEquals("扫码下载（点击放大）", hint.getText().toString());
        // Index 3 of getCompoundDrawables is the bottom drawable, where the QR code sits below the
        // hint text.
        Drawable qr = hint.getCompoundDrawables()[3];
        // PayTest.decode reads the QR image back to text, which must be an https address.
        String read = PayTest.decode(qr);
        assertTrue(read, read.startsWith("https://"));
        hint.performClick();
        Dialog enlarged = ShadowDialog.getLatestDialog();
        assertTrue(enlarged.isShowing());
        // assertSame checks that the enlarged view shows the very same drawable object, not a
        // redrawn one.
        assertSame(qr, ((ImageView) enlarged.findViewById(R.id.qr_image)).getDrawable());

        row.findViewById(R.id.btn_qr).performClick();
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // 5120KB follows from DownloadUtils dividing the size in bytes by 1024.
        assertTrue(details, details.contains("应用：com.nordetor.reader") && details.contains("大小：5120KB"));

        row.findViewById(R.id.btn_browser).performClick();
        // With no activity for ACTION_VIEW the click only shows this toast and starts nothing.
        assertEquals("您的系统没有可用浏览器。", ShadowToast.getTextOfLatestToast());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/apps/reader"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        // Registering a browser for exactly this intent and address lets the second click start
        // it.
        shadowOf(market.getPackageManager()).addResolveInfoForIntent(view, browser);
        row.findViewById(R.id.btn_browser).performClick();
        Intent sent = shadowOf(market).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(view.getData(), sent.getData());
    }

    /** The download service's records: Robolectric's own cursor lacks isLast, which the poller calls. */
    @Implements(DownloadManager.class)
    public static class DownloadRecords extends ShadowDownloadManager {
        /**
         * Static, so it keeps counting across tests; the download test only compares two readings
         * taken a second apart.
         */
        static int queries;

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            String[] columns = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};
            // Each record's id, status, total bytes and downloaded bytes are copied into a
            // MatrixCursor, which the caller owns and closes.
            MatrixCursor rows = new MatrixCursor(columns);
            queries++;
            // The source cursor is closed here once its rows have been copied.
            try (Cursor all = super.query(query)) {
                while (all.moveToNext()) {
                    rows.addRow(new Object[] {all.getLong(all.getColumnIndex(columns[0])), all.getInt(all.getColumnIndex(columns[1])),
                            all.getLong(all.getColumnIndex(columns[2])), all.getLong(all.getColumnIndex(columns[3]))});
                }
            }
            return rows;
        }
    }

    @Test
    @Config(shadows = DownloadRecords.class)
    public void downloadFollowsProgressAndInstallsThroughTheFileProvider() throws Exception {
        logIn("market-1");
        ListView list = openList();
        AppMarketActivity market = (AppMarketActivity) list.getContext();
        View container = market.findViewById(R.id.progress_container);
        ProgressBar bar = market.findViewById(R.id.progress_bar);
        TextView percent = market.findViewById(R.id.progress_text);
        row(list, 1).findViewById(R.id.btn_download).performClick();
        // Row 1's address is rejected before any download is enqueued, so the progress area stays
        // hidden.
        assertEquals("更新地址无效", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, container.getVisibility());

        row(list, 0).findViewById(R.id.btn_download).performClick();
        assertEquals(View.VISIBLE, container.getVisibility());
        // The download service's part: it fetches the address, reports progress, then completion.
        DownloadManager manager = (DownloadManager) market.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        long id;
        // The click on row 0 is the only download enqueued so far, so the first record is its own.
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        assertEquals("market_reader.apk", request.getDestination().getLastPathSegment());
        // The test fetches the file itself from the requested address, so the bytes later served
        // as the finished download are the server's real ones.
        byte[] apk = readAll(new URL(request.getUri().toString()).openStream());
        request.setTotalSize(apk.length);
        request.setBytesSoFar(apk.length / 2);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // idle lets the screen's progress updates run before the checks below.
        Launcher.idle(500);
        // Integer steps: for 1001 bytes this is 500 * 100 / 1001 = 49, not 50, so the expected
        // value is computed rather than written as 50.
        int half = apk.length / 2 * 100 / apk.length;
        assertEquals(half, bar.getProgress());
        assertEquals(half + "%", percent.getText().toString());
        assertEquals(View.VISIBLE, container.getVisibility());

        request.setBytesSoFar(apk.length);
        ends(market, id, DownloadManager.STATUS_SUCCESSFUL, apk);
        assertEquals(100, bar.getProgress());
        assertEquals("100%", percent.getText().toString());
        assertEquals(View.GONE, container.getVisibility());
        Intent install = shadowOf(market).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install goes through the app's FileProvider authority with read permission granted,
        // not through a plain file path.
        assertEquals("com.nordetor.dmyygjyb.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the content URI back returns the registered bytes, which shows that the intent
        // points at the downloaded file.
        assertArrayEquals(apk, readAll(market.getContentResolver().openInputStream(install.getData())));

        // Used with no callback, the manager still installs, fails quietly, frees itself and stops polling.
        ends(market, update(market).downloadId, DownloadManager.STATUS_SUCCESSFUL, apk);
        assertEquals("application/vnd.android.package-archive", shadowOf(market).getNextStartedActivity().getType());
        // With no bytes registered the install finds no file and starts nothing, and no exception
        // reaches the test.
        ends(market, update(market).downloadId, DownloadManager.STATUS_SUCCESSFUL, null);
        assertNull(shadowOf(market).getNextStartedActivity());
        UpdateAppManager failed = update(market);
        ends(market, failed.downloadId, DownloadManager.STATUS_FAILED, null);
        // A STATUS_FAILED end leaves downloading false.
        assertFalse(failed.downloading);
        UpdateAppManager removed = update(market);
        // Removing the record means later queries for this download find nothing.
        removed.downloadManager.remove(removed.downloadId);
        Launcher.idle(300);
        int queries = DownloadRecords.queries;
        Launcher.idle(1000);
        // No new query during a further second means the polling stopped once the record was gone.
        assertEquals(queries, DownloadRecords.queries);
    }

    /** The download service's part: the download takes the status, the file if any, and its end is announced. */
    private static void ends(Context context, long id, int status, byte[] apk) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The status is set before the broadcast, so the receiver reads the final state.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(status);
        if (apk != null) {
            // The stream is registered under the URI that DownloadManager reports for this id,
            // where the install reads the file.
            shadowOf(context.getContentResolver()).registerInputStream(manager.getUriForDownloadedFile(id), new ByteArrayInputStream(apk));
        }
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // idle lets the broadcast receiver run before the caller checks the result.
        Launcher.idle(300);
    }

    private static UpdateAppManager update(Context context) {
        UpdateAppManager update = new UpdateAppManager(context, "https://app.example/apps/reader.apk", "reader.apk");
        // Each call enqueues a new download with its own downloadId, which the caller then ends.
        update.startDownload(true);
        return update;
    }
}
