package com.ralrofen.common.extend

import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.widget.bubbleview.BubblePopupWindow

/**
 * Message's screens look a type value up by an Int key; the list stores its keys as Long.
 */
fun TypeEntityList.getValueByKey(key: Int, abbreviation: Boolean = false): String =
    getValueByKey(key.toLong(), abbreviation)

/** Closes the bubble [millis] ms from now, unless it is closed before. */
fun BubblePopupWindow.setCancelOnLater(millis: Long) {
    contentView.postDelayed({ if (isShowing) dismiss() }, millis)
}
