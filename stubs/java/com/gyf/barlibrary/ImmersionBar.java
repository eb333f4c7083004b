package com.gyf.barlibrary;

import android.app.Activity;

/**
 * Stand-in for ImmersionBar 2.x (com.gyf.barlibrary), which no registry serves: the members this
 * app calls, handed on to its served successor com.gyf.immersionbar.ImmersionBar 3.2.2.
 */
public class ImmersionBar {
    private final Activity activity;
    private final com.gyf.immersionbar.ImmersionBar bar;

    private ImmersionBar(Activity activity) {
        this.activity = activity;
        this.bar = com.gyf.immersionbar.ImmersionBar.with(activity);
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    public ImmersionBar titleBar(int viewId) {
        bar.titleBar(viewId);
        return this;
    }

    public ImmersionBar keyboardEnable(boolean enable) {
        bar.keyboardEnable(enable);
        return this;
    }

    public void init() {
        bar.init();
    }

    /** 3.x has no instance destroy(); its static one releases what with(activity) kept. */
    public void destroy() {
        com.gyf.immersionbar.ImmersionBar.destroy(activity, null);
    }
}
