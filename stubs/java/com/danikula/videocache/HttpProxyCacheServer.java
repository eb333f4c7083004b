package com.danikula.videocache;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the media cache proxy library (not served). getProxyUrl returns the path of the
 * cached copy in the app's cache folder once the resource has been fetched, and otherwise the
 * original address, while it fetches the resource there in the background.
 */
public class HttpProxyCacheServer {
    private final File cacheDir;
    private final Set<String> fetching = new HashSet<>();

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "video-cache");
        cacheDir.mkdirs();
    }

    /**
     * The library answers a file URI once the resource is cached and otherwise an address on its
     * local proxy; this stub answers a bare path or the original address.
     */
    public String getProxyUrl(final String url) {
        final File cached = new File(cacheDir, key(url));
        if (cached.isFile()) {
            return cached.getAbsolutePath();
        }
        synchronized (fetching) {
            if (!fetching.add(url)) {
                return url;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File part = new File(cacheDir, cached.getName() + ".download");
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } catch (Exception e) {
                    part.delete();
                }
                if (part.isFile()) {
                    part.renameTo(cached);
                }
                synchronized (fetching) {
                    fetching.remove(url);
                }
            }
        }).start();
        return url;
    }

    /**
     * The library's file name keeps the URL's extension after the MD5 hex; this one drops it.
     */
    private static String key(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return String.valueOf(url.hashCode());
        }
    }
}
