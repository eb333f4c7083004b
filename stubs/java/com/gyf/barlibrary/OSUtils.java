package com.gyf.barlibrary;

/**
 * Stand-in for ImmersionBar 2.x's OSUtils (not served): hands on to the served
 * com.gyf.immersionbar.OSUtils.
 */
public class OSUtils {
    public static boolean isEMUI3_x() {
        return com.gyf.immersionbar.OSUtils.isEMUI3_x();
    }
}
