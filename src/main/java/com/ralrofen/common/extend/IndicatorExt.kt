package com.ralrofen.common.extend

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.FontRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.R
import com.ralrofen.common.badgeview.QBadgeView
import com.ralrofen.libs.extend.dp2Px
import com.shizhefei.view.indicator.Indicator
import java.util.WeakHashMap

/**
 * Shows [fragments] in this pager and [titles] as the tabs of [indicator], kept in step both
 * ways. Each tab is [layoutId] with its title in tvIndicator and the selection bar in
 * indicatorScroller; the selected tab takes [selectColor], [selectTextSize] (sp, or dp with
 * [keepOriginTextSize]) and [selectFont], the others the unselected ones. [showDivider] puts a thin
 * line between tabs.
 */
fun ViewPager2.bindTitle2Indicator(
    indicator: Indicator,
    titles: List<String>,
    fragments: List<Fragment>,
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    @ColorRes selectColor: Int = R.color.text_theme,
    @ColorRes unSelectColor: Int = R.color.color_888888,
    @LayoutRes layoutId: Int = R.layout.item_tab_title_fisrt_level_with_scrollbar,
    selectTextSize: Int = 15,
    unSelectTextSize: Int = 15,
    @FontRes selectFont: Int? = null,
    @FontRes unSelectFont: Int? = null,
    keepOriginTextSize: Boolean = false,
    showDivider: Boolean = false
) {
    adapter = object : FragmentStateAdapter(fragmentManager, lifecycle) {
        override fun getItemCount() = fragments.size
        override fun createFragment(position: Int) = fragments[position]
    }
    fun style(view: View?, selected: Boolean) {
        val title = view?.findViewById<TextView>(R.id.tvIndicator) ?: return
        title.setTextColor(ContextCompat.getColor(title.context, if (selected) selectColor else unSelectColor))
        title.setTextSize(if (keepOriginTextSize) TypedValue.COMPLEX_UNIT_DIP else TypedValue.COMPLEX_UNIT_SP,
            (if (selected) selectTextSize else unSelectTextSize).toFloat())
        (if (selected) selectFont else unSelectFont)?.let { title.typeface = ResourcesCompat.getFont(title.context, it) }
            ?: run { title.typeface = Typeface.DEFAULT }
        view.findViewById<View>(R.id.indicatorScroller)?.visibility = if (selected) View.VISIBLE else View.INVISIBLE
    }
    indicator.setAdapter(object : Indicator.IndicatorAdapter() {
        override fun getCount() = titles.size
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            view.findViewById<TextView>(R.id.tvIndicator)?.text = titles[position]
            style(view, position == currentItem)
            return view
        }
    })
    if (showDivider && indicator is LinearLayout) {
        indicator.dividerDrawable = GradientDrawable().apply {
            setColor(ContextCompat.getColor(context, R.color.color_d8d8d8))
            setSize(1, 12.dp2Px())
        }
        indicator.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        indicator.dividerPadding = 0
    }
    indicator.setOnItemSelectListener { selectItemView, select, preSelect ->
        style(indicator.getItemView(preSelect), false)
        style(selectItemView, true)
        if (currentItem != select) currentItem = select
    }
    registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            if (indicator.currentItem != position) indicator.setCurrentItem(position, true)
        }
    })
    indicator.setCurrentItem(currentItem, false)
}

private val badges = WeakHashMap<View, QBadgeView>()

/** The badge on the title of tab [index], made on first use. */
private fun Indicator.badge(index: Int): QBadgeView? {
    val item = getItemView(index) ?: return null
    val target = item.findViewById<View>(R.id.tvIndicator) ?: item
    return badges.getOrPut(target) { QBadgeView(target.context).bindTarget(target) }
}

/**
 * Shows [count] on tab [index] (nothing for 0). [text], when given, replaces the tab's title;
 * [show] false hides the badge; [offsetX]/[offsetY] (px) and [gravity] place it.
 */
fun Indicator.updateText(index: Int, count: Int, maxCount: Int = 0, text: String = "", show: Boolean = true,
                         offsetX: Int = 0, offsetY: Int = 0, gravity: Int = Gravity.END or Gravity.TOP) {
    if (text.isNotEmpty()) getItemView(index)?.findViewById<TextView>(R.id.tvIndicator)?.text = text
    badge(index)?.apply {
        setBadgeGravity(gravity)
        setGravityOffset(offsetX.toFloat(), offsetY.toFloat(), false)
        setBadgeNumber(if (!show) 0 else if (maxCount in 1 until count) maxCount else count)
    }
}

/** Puts [title] on tab [index], with [count] as its badge. */
fun Indicator.updateTextName(index: Int, count: Int, title: String) = updateText(index, count, text = title)

/** The unread messages of tab [index]. */
fun Indicator.updateTabMessageUnread(index: Int, count: Int) = updateText(index, count)

/** The unread count of the app center tab [index]. */
fun Indicator.updateAppCenterUnread(index: Int, count: Int) = updateText(index, count)

/** A dot (a badge without number) on tab [index] while [show]. */
fun Indicator.updateNewTips(index: Int, show: Boolean) {
    badge(index)?.setBadgeNumber(if (show) -1 else 0)
}

/** The "new" image after the title of tab [index] while [show]. */
fun Indicator.updateNewTipsUseImage(index: Int, show: Boolean) {
    getItemView(index)?.findViewById<TextView>(R.id.tvIndicator)?.setCompoundDrawablesWithIntrinsicBounds(
        0, 0, if (show) R.drawable.icon_new_tip else 0, 0)
}

/** A dot on chat room tab [index] when [value] is above 0; [show] false hides it anyway. */
fun Indicator.chatRoomTabUpdateRedText(index: Int, value: Int, show: Boolean) = updateNewTips(index, show && value > 0)
