package com.ralrofen.common.extend

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.shizhefei.view.indicator.Indicator
import com.shizhefei.view.indicator.slidebar.ColorBar
import com.shizhefei.view.indicator.slidebar.ScrollBar

/** A colour bar as wide as the text of the indicator's current tab (the whole tab without one). */
class CustomMasonTextWidthColorBar(
    context: Context?,
    private val indicator: Indicator,
    color: Int,
    height: Int,
    gravity: ScrollBar.Gravity
) : ColorBar(context, color, height, gravity) {

    override fun getWidth(tabWidth: Int): Int {
        val tab = indicator.getItemView(indicator.currentItem)
        val text = tab as? TextView ?: (tab as? ViewGroup)?.let { group ->
            (0 until group.childCount).map { group.getChildAt(it) }.firstOrNull { it is TextView } as? TextView
        }
        return text?.let { it.paint.measureText(it.text.toString()).toInt() } ?: tabWidth
    }
}
