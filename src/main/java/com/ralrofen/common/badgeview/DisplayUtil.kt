/*
 * Converts between dp and pixels by the display density, rounding to the nearest whole number: 5
 * dp at density 2.75 gives 13.75 + 0.5, truncated to 14 px.
 */
package com.ralrofen.common.badgeview

import android.content.Context

object DisplayUtil {
    @JvmStatic
    fun dp2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun px2dp(context: Context, px: Float): Int = (px / context.resources.displayMetrics.density + 0.5f).toInt()
}
