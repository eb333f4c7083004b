/*
 * A base activity that the app's screens extend. onCreate registers the activity with
 * MyApplication, creates one shared MediaPlayer, runs xUtils view injection, sets up ImmersionBar
 * if enabled, and then calls the initData, initView and setListener hooks in that order. The play
 * methods reuse that single player for short raw sound effects. requestPermission sends runtime
 * permission requests through EasyPermissions. Each outcome reaches the static permissionListener
 * as either a one-element PERMISSION_GRANTED array or an empty array.
 */
package com.nordetor.dmyygjyb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gyf.barlibrary.ImmersionBar;
import com.gyf.barlibrary.OSUtils;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.util.SharedUtils;
import com.nordetor.dmyygjyb.view.DialogMaker;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.x;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class BaseActivity  extends AppCompatActivity implements DialogMaker.DialogCallBack, EasyPermissions.PermissionCallbacks {
    /**
     * The single wait dialog from showWaitDialog. It is kept so that a repeat call while it is
     * showing reuses it, and so dismissDialog can close it.
     */
    protected Dialog dialog;
    public static final int GET_RECORD_AUDIO = 0x1;
    /**
     * This field is static, so it is shared by every activity. Each requestPermission call
     * replaces it, and later permission callbacks in any activity report to whichever listener was
     * set last.
     */
    public static AndroidBasePermissionListener permissionListener;

    /**
     * One player serves all four play methods. Each call resets it before loading a new source, so
     * a new sound cuts off the one still playing. It is released and nulled in onDestroy.
     */
    private MediaPlayer root_mediaPlayer;
    //加载提示音
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        root_mediaPlayer = new MediaPlayer();

        // Injection runs before the three hooks below, so initData, initView and setListener can
        // already use the injected fields.
        x.view().inject(this);
        if (isImmersionBarEnabled()) {
            initImmersionBar();
        }
        initData();
        initView();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On EMUI 3.x the bars are initialised again on every resume, in addition to the setup
        // done in onCreate.
        if (OSUtils.isEMUI3_x() && isImmersionBarEnabled()) {
            ImmersionBar.with(this).init();
        }
    }

    protected void initData() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (root_mediaPlayer != null) {
            root_mediaPlayer.release();
            root_mediaPlayer = null;
        }
        // Cleared here. hideSoftKeyBoard fetches it again lazily if it is called later.
        mInputMethodManager = null;
        if (isImmersionBarEnabled()) {
            ImmersionBar.with(this).destroy();
        }
    }

    @Override
    public void onCancelDialog(Dialog dialog, Object tag) {

    }

    @Override
    public void onButtonClicked(Dialog dialog, int which, Object tag) {

    }

    protected void initImmersionBar() {

    }

    /**
     * Subclasses return false to skip every ImmersionBar call in onCreate, onResume,
     * onConfigurationChanged and onDestroy.
     */
    protected boolean isImmersionBarEnabled() {
        return true;
    }

    /**
     * Ready once the device log-in has given the user the id that HttpClient sends, which
     * requests above 100 need.
     */
    protected boolean isAppReady() {
        return MyApplication.m_User.m_ID > 0;
    }

    protected void initView() {
    }

    protected void setListener() {
    }

    public Dialog showWaitDialog(String message, boolean iscancel, Object tag) {
        // A new dialog is built only when none exists or the last one is no longer showing. While
        // one is showing, the message, iscancel and tag of a second call are ignored.
        if (dialog == null || !dialog.isShowing()) {
            dialog = DialogMaker.showCommenWaitDialog(this, message, this,iscancel, tag);

        }

        return dialog;
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }//正确音频

    public void playRightAudio() {

        // The sound plays unless the stored setting from SharedUtils.getShengyin equals "1".
        if (!SharedUtils.getShengyin(this).equals("1")) {
            AssetFileDescriptor fileDescriptor = getResources().openRawResourceFd(R.raw.correct);
        try {
            // MediaPlayer accepts setDataSource only in its idle state, and reset returns the
            // player there from any earlier playback.
            root_mediaPlayer.reset();

            root_mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
                    fileDescriptor.getStartOffset(),
                    fileDescriptor.getLength());
            root_mediaPlayer.prepare();
            // Closing is allowed once setDataSource has returned, because the player no longer
            // needs the caller's descriptor.
            fileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        root_mediaPlayer.start();
    }
    }

    //答案全对时候的音频
    public void playWellAudio() {

        // Skipped when the sound setting is "1", as in playRightAudio.
        if (!SharedUtils.getShengyin(this).equals("1")) {
        AssetFileDescriptor fileDescriptor = getResources().openRawResourceFd(R.raw.well_done);
        try {
            root_mediaPlayer.reset();

            root_mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
                    fileDescriptor.getStartOffset(),
                    fileDescriptor.getLength());
            root_mediaPlayer.prepare();
            fileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        root_mediaPlayer.start();
    }
    }

    /**
     * The loop body returns on its first pass. The result is therefore whether any character of
     * strName lies in U+4E00 to U+9FA5. For example, "ab中" gives true, "abc" gives false, and an
     * empty string skips the loop and gives false. A null argument throws at toCharArray.
     */
    public static boolean isChinese(String strName) {
        char[] ch = strName.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            String regEx = "[\\u4e00-\\u9fa5]";

            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(strName);
            return m.find();
        }
        return false;
    }

    //答案有错误时候的音频
    public void playErrorAudio() {
        // The sound is skipped when the setting is "1", the same rule as the other feedback
        // sounds.
        if (!SharedUtils.getShengyin(this).equals("1")){

        AssetFileDescriptor fileDescriptor = getResources().openRawResourceFd(R.raw.error);
        try {
            root_mediaPlayer.reset();

            root_mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
                    fileDescriptor.getStartOffset(),
                    fileDescriptor.getLength());
            root_mediaPlayer.prepare();
            fileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        root_mediaPlayer.start();
    }

    }

    //音频
    public void playRightAudioDing() {

        // Unlike the other three play methods, this one does not check the sound setting, so the
        // ding plays in every case.
        AssetFileDescriptor fileDescriptor = getResources().openRawResourceFd(R.raw.ding_);
        try {
            root_mediaPlayer.reset();

            root_mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
                    fileDescriptor.getStartOffset(),
                    fileDescriptor.getLength());
            root_mediaPlayer.prepare();
            fileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        root_mediaPlayer.start();
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The bars are set up again after a configuration change such as rotation.
        if (isImmersionBarEnabled()) {
            ImmersionBar.with(this).init();
        }
    }

    /**
     * Fetched lazily by hideSoftKeyBoard and set back to null in onDestroy.
     */
    private InputMethodManager mInputMethodManager;

    @Override
    public void finish() {
        super.finish();
        // The keyboard is hidden after finish has been requested, each time the activity finishes.
        hideSoftKeyBoard();
    }

    public void hideSoftKeyBoard() {

        View view = getCurrentFocus();
        if (this.mInputMethodManager == null) {
            this.mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // When no view has focus, there is no window token to hide from, so nothing happens.
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        if ((view != null) && (this.mInputMethodManager != null)) {
            this.mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * Rationale text, set by hasPermission for the first missing permission. Only RECORD_AUDIO and
     * REQUEST_INSTALL_PACKAGES set a text. Any other missing permission leaves the previous value,
     * which is null before the first set.
     */
    private String m_PermissionTips;
    /**
     * 判断是否有权限
     */
    private boolean hasPermission(String... perms) {
        // The loop stops at the first permission that is not granted. For example, with
        // {RECORD_AUDIO, CAMERA} and audio missing, it sets the microphone tip and returns false
        // without checking CAMERA.
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                if (p.contains("RECORD_AUDIO")) {
                    m_PermissionTips = "系统需要麦克风权限，才能完成录音功能。\r\n麦克风权限用于录制、回放您的语音，并为您的语音进行测评。";
                } else if (p.contains("REQUEST_INSTALL_PACKAGES")) {
                    m_PermissionTips = "系统需要安装权限，才能自动下载安装软件更新包。\r\n您也可以在应用市场自行下载更新本APP。";
                }

                return false;
            }
        }
        return true;
    }
    /**
     * Holds the app's own explanation dialog so that its two button handlers can dismiss it.
     */
    private AlertDialog mAlertDialog;
    /** The permissions of the result being handled. */
    private String[] m_ResultPerms;
    /**
     * 是否拥有权限, 没有去申请
     */
    public void requestPermission(int requestCode, @NonNull AndroidBasePermissionListener listener, String... perms) {
        // The listener is stored before the check so that both the immediate result and the later
        // EasyPermissions callbacks reach it.
        permissionListener = listener;
        // When every permission is already held, the result is reported at once with one
        // PERMISSION_GRANTED element, however many permissions were asked for.
        if (hasPermission(perms)) {
            if(permissionListener != null)
                permissionListener.permissionResult(requestCode, new int[]{PackageManager.PERMISSION_GRANTED});
        } else {
            // When m_checkstatus is set, an explanation comes first. EasyPermissions shows its
            // rationale if the system flags one for any permission; otherwise this activity shows
            // its own agree/refuse dialog. When m_checkstatus is not set, the request goes
            // straight to EasyPermissions.
            if (MyApplication.m_User.m_checkstatus) {
                // 可以弹出提示框
                if (shouldShowRequestPermission(perms)) {
                    EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, requestCode, perms)
                            .setRationale(m_PermissionTips)
                            .setPositiveButtonText("去授权")
                            .setNegativeButtonText("取消")
                            .build());
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(m_PermissionTips);
                    builder.setPositiveButton("同意", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // 手动去动态申请权限
                            EasyPermissions.requestPermissions(new PermissionRequest.Builder(BaseActivity.this, requestCode, perms)
                                    .setRationale(m_PermissionTips)
                                    .setPositiveButtonText("去授权")
                                    .setNegativeButtonText("取消")
                                    .build());
                            mAlertDialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Refusing in the app's own dialog reports an empty array, the same
                            // signal as a denial.
                            if(permissionListener != null)
                                permissionListener.permissionResult(requestCode, new int[]{});
                            mAlertDialog.dismiss();
                        }
                    });
                    mAlertDialog = builder.create();
                    mAlertDialog.show();
                }
            } else {
                EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, requestCode, perms)
                        .setRationale(m_PermissionTips)
                        .setPositiveButtonText("去授权")
                        .setNegativeButtonText("取消")
                        .build());
            }
        }
    }

    /**
     * 判断是否需要用户解释对话框来引用权限（仅当某些权限被拒绝时才有效）。
     * @param perms 用户 想申请的权限
     * @return 是否需要 用户 解释对话框来 应用 权限
     */
    private boolean shouldShowRequestPermission(String... perms) {
        // Returns true as soon as any permission has the system's rationale flag. The flag is
        // normally set only after an earlier refusal that did not choose "don't ask again".
        for (String perm : perms) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Stored so that onPermissionsGranted can compare the granted count with the number
        // requested.
        m_ResultPerms = permissions;
        // Hands the result to EasyPermissions, which calls onPermissionsGranted with the granted
        // ones and onPermissionsDenied with the refused ones on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * 授权成功
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only when every requested permission was granted; otherwise onPermissionsDenied follows.
        if(permissionListener != null && perms.size() == m_ResultPerms.length)
            permissionListener.permissionResult(requestCode, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /***
     * 授权失败
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        //用户选择了"拒接并永不提示"后onPermissionsDenied方法口将会进入
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // When some permission is permanently denied, the user is pointed to the app settings
            // screen, and the listener receives no result on this path.
            new AppSettingsDialog.Builder(this)
                    .setTitle("需要手动设置权限")
                    .setRationale("存在已永久拒绝的权限 , 需要手动前往设置界面为应用进行授权")
                    .setPositiveButton("前往设置界面")
                    .setNegativeButton("不使用该功能")
                    .build()
                    .show();
        } else {
            // An ordinary denial reports an empty array to the listener.
            if(permissionListener != null)
                permissionListener.permissionResult(requestCode, new int[]{});
        }
    }
    /**
     * Callback for requestPermission. Success arrives as a one-element array holding
     * PERMISSION_GRANTED, and failure as an empty array, so callers can tell them apart by the
     * array's length.
     */
    public interface AndroidBasePermissionListener {

        /**
         * 权限处理结果，
         * @param requestCode 请求码，权限标记
         * @param grantResults 授权结果
         */
        void permissionResult(int requestCode, int[] grantResults);
    }

}
