/*
 * Static helpers with no shared state apart from one Random used by the two random generators, and
 * the "device" preferences file that keeps a fallback device id. Signal builds the sorted request
 * text and hands it to the private md5. The two bitmap helpers each draw onto a Canvas and return
 * a new bitmap.
 */
package com.nordetor.dmyygjyb.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.nordetor.dmyygjyb.application.MyConstants;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

public class Transformfunc {

    private static final Random random = new Random();

    /**
     * 设备ID：ANDROID_ID；取不到时生成一个 UUID 保存在 "device" 的 "DeviceID"，以后一直用它。
     */
    public static String getDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        id = sp.getString("DeviceID", "");
        if (TextUtils.isEmpty(id)) {
            // Removing the hyphens leaves 32 hex characters; the id is saved so the same value
            // comes back after restarts whenever ANDROID_ID stays empty.
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("DeviceID", id).apply();
        }
        return id;
    }

    //版本号 versionCode，取不到时为 0
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    //手机信息：厂商 型号 Android 版本
    public static String getMobileInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    //[min,max] 之间的随机整数
    public static int getNum(int min, int max) {
        // max - min + 1 must be positive or nextInt throws IllegalArgumentException; getNum(3, 5)
        // calls nextInt(3) and returns 3, 4 or 5.
        return min + random.nextInt(max - min + 1);
    }

    //n 位随机字符（数字和小写字母）
    public static String getNumSmallLetter(int n) {
        String chars = "0123456789abcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            // Each of the 36 characters is equally likely, and n of 0 gives an empty string.
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * 请求签名（服务端按同一规则校验）：
     * 除 "signal" 外的所有参数按键名升序排列，拼成 "k1=v1&k2=v2&...&"，再接 "key=" + MyConstants.APP_KEY，
     * 对该字符串（UTF-8）取 MD5，32 位大写十六进制即签名。
     * mode 0 返回签名；mode 1 返回带签名的查询串 "?k1=v1&k2=v2...&signal=签名"（值不编码），
     * 可直接接在地址后面。
     */
    public static String Signal(Map<String, String> map, int mode) {
        StringBuilder query = new StringBuilder();
        // Copying into a TreeMap sorts the keys in String order without changing the caller's map;
        // "signal" is skipped, so a map that already carries a signature gives the same result.
        for (Map.Entry<String, String> e : new TreeMap<>(map).entrySet()) {
            if (!e.getKey().equals("signal")) {
                query.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        // Example: {b=2, a=1} hashes "a=1&b=2&key=" followed by APP_KEY; an empty map hashes just
        // "key=" plus APP_KEY.
        String signal = md5(query + "key=" + MyConstants.APP_KEY);
        // With mode 1 the same map gives "?a=1&b=2&signal=" plus the hash; any other mode returns
        // the bare hash.
        if (mode == 1) {
            return "?" + query + "signal=" + signal;
        }
        return signal;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, digest) reads the 16 bytes as a positive number, and %032X left-pads
            // with zeros, so a digest starting with a zero byte still gives 32 uppercase digits.
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on Java platforms, so this only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 把（矢量）图片资源画成 Bitmap，再缩放到 width x height（filter 同 Bitmap.createScaledBitmap）。
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId, int width, int height, boolean filter) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // A drawable with no intrinsic size reports a value of 0 or less, so it is drawn directly
        // at the requested size instead.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        // When the drawn size already matches, no scaled copy is made and the drawn bitmap itself
        // is returned.
        if (w == width && h == height) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, filter);
        // The unscaled bitmap is recycled here because only the scaled copy leaves this method.
        bitmap.recycle();
        return scaled;
    }

    /**
     * 在二维码中间画上 logo，logo 宽为二维码宽的 ratio 倍（高按比例）。返回新的 Bitmap，原图不变。
     */
    public static Bitmap addQRCodeLogo(Bitmap qrBitmap, Bitmap logo, float ratio) {
        int qrWidth = qrBitmap.getWidth();
        int qrHeight = qrBitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(qrBitmap, 0, 0, null);
        int logoWidth = (int) (qrWidth * ratio);
        // Multiplying before dividing keeps precision: a 300x300 code with ratio 0.2 and a 100x50
        // logo gives a 60x30 logo placed at left 120, top 135.
        int logoHeight = logoWidth * logo.getHeight() / logo.getWidth();
        int left = (qrWidth - logoWidth) / 2;
        int top = (qrHeight - logoHeight) / 2;
        // A null source rect draws the whole logo, scaled into the destination rect.
        canvas.drawBitmap(logo, null, new Rect(left, top, left + logoWidth, top + logoHeight), null);
        return result;
    }
}
