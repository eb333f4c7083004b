/*
 * getInstance hands out one shared loader, and init must run before load or download, since the
 * executor stays null until then. Each load streams the response into a part file named after the
 * worker thread and renames it to the final name once the whole body has arrived. When a callback
 * is given, the saved file is decoded on the worker and the bitmap is posted to the main looper,
 * so onLoaded always runs on the main thread.
 */
package com.nordetor.dmyygjyb.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches "<url>&filename=<name>" into a folder under that name on a worker thread, and hands the
 * decoded image to a Callback on the main thread.
 */
public class ImageLoader {
    public interface Callback {
        void onLoaded(Bitmap bitmap, int resId);
    }

    private static ImageLoader instance;
    private ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /** Starts the worker threads once; later calls keep them. */
    public void init() {
        if (executor == null) {
            // Two threads, so at most two fetches run at once; further loads wait in the
            // executor's queue.
            executor = Executors.newFixedThreadPool(2);
        }
    }

    /**
     * download is load without a callback: the file is saved and nothing is decoded.
     */
    public void download(String url, String dir, String name) {
        load(url, dir, name, null);
    }

    public void load(final String url, final String dir, final String name, final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(dir, name);
                // One part file per worker: the list and its rows may fetch the same name at once.
                File part = new File(dir, name + "." + Thread.currentThread().getId() + ".part");
                // The name is added as one more query parameter after "&"; try-with-resources
                // closes both streams before the rename below.
                try (InputStream in = new URL(url + "&filename=" + name).openStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } catch (Exception e) {
                    // On any failure the partial file is removed and no callback runs, so callers
                    // hear nothing about errors.
                    part.delete();
                    return;
                }
                part.renameTo(file);
                if (callback != null) {
                    // BitmapFactory returns null for a file it cannot decode, and that null is
                    // passed on to the callback.
                    final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // resId is always 0 from this loader.
                            callback.onLoaded(bitmap, 0);
                        }
                    });
                }
            }
        });
    }
}
