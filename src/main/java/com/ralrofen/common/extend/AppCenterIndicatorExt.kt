package com.ralrofen.common.extend

import android.view.View
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.libs.extend.visible

/** Unread count on the tab at [index] (item_tab_title_with_scroll_bar_and_dot): shown while above 0. */
fun CustomMasonRecyclerIndicatorView.updateAppCenterUnread(index: Int, count: Int) {
    getItemView(index)?.findViewById<TextView>(R.id.tvIndicatorNum)?.apply {
        text = count.toString()
        visible(count > 0)
    }
}

/** Shows or hides the dot image on the tab at [index]. */
fun CustomMasonRecyclerIndicatorView.updateNewTipsUseImage(index: Int, show: Boolean) {
    getItemView(index)?.findViewById<View>(R.id.iv_dot)?.visible(show)
}
