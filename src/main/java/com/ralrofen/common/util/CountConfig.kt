/*
 * Holds mutable settings for a character counter: the allowed count range, text style, visibility
 * flags, a default padding of 16/8 dp converted to pixels, and extra input filters.
 */
package com.ralrofen.common.util

import android.graphics.Color
import android.graphics.Rect
import android.text.InputFilter
import com.ralrofen.libs.extend.dp

data class CountConfig(
    var minCount: Int = 10,
    var maxCount: Int = 200,
    var textSize: Float = 12f,
    var textColor: Int = Color.WHITE,
    var alwaysShow: Boolean = false,
    var alwaysShowLocationTip: Boolean = false,
    var filterEmoji: Boolean = true,
    var padding: Rect = Rect(16.dp.toInt(), 8.dp.toInt(), 16.dp.toInt(), 0),
    var startHidden: Boolean = false,
    var ignoreConstraints: Boolean = false,
    var maxCountOffset: Int = 0,
    var emptyContentShowError: Boolean = true,//内容为空时，错误显示
    var otherFilter: MutableList<InputFilter> = arrayListOf(),
) {
    /**
     * Appends to otherFilter, and adding the same filter twice keeps both entries.
     */
    fun addFilter(filter: InputFilter) {
        otherFilter.add(filter)
    }
}
