/*
 * Converts dp to pixels with the screen density, rounding half up: 1 dp at density 1.5 gives 1.5 +
 * 0.5 = 2.0, cast to 2.
 */
package com.nordetor.dmyygjyb.util;

import android.content.Context;

public class DisplayUtil {

    //dp 转 px（四舍五入）
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
}
