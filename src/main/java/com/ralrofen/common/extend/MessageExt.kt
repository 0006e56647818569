package com.ralrofen.common.extend

import android.view.View
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.libs.BaseActivity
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

/** The page's bottom navigation bar; null on a page without one. */
val BaseActivity.bottomNavigation: View?
    get() = findViewById(R.id.navigation)
