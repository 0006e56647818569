package com.ralrofen.user.adapter

import android.view.View
import android.widget.TextView
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.libs.extend.visible

/**
 * Once the tags are laid out, offers the more/less toggle when they run past foldLines lines, and
 * folds them while the toggle's tag is not true (the adapter's "expanded" flag).
 */
class FlowLayoutChangeListener(
    private val flowLayout: FlowLayout,
    private val tvFlowMore: TextView,
    private val foldLines: Int = 3
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        val overflow = flowLayout.getLineNumList().size > foldLines
        tvFlowMore.visible(overflow)
        if (overflow && tvFlowMore.tag != true) flowLayout.specifyLines(foldLines)
    }
}
