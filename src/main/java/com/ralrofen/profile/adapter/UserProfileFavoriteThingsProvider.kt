/*
 * Renders the profile's favourite-things card as a wrapping row of tags. convert reads the
 * comma-separated keys from the adapter's user. initFlowLayout turns those keys into config
 * entries. initFlowData then fills the FlowLayout, and when collapsed it stops at the cutoff index
 * that calculateItemLine measures for three lines. If entries were cut off, a "more" link is
 * shown; tapping it hides the link and rebuilds the whole list with no cutoff.
 */
package com.ralrofen.profile.adapter

import android.graphics.Paint
import android.text.Layout
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.profile.R

class UserProfileFavoriteThingsProvider : BaseItemProvider<Any>() {
    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_FAVORITE_THINGS.toInt()
    override val layoutId: Int = R.layout.item_profile_my_favorite_things


    override fun convert(helper: BaseViewHolder, item: Any) {
        val adapter = this.getAdapter() as UserProfileBaseAdapter
        val user = adapter.user
        val flowLayout = helper.getView<FlowLayout>(R.id.fl_layout)
        val tvFlowMore = helper.getView<TextView>(R.id.tv_flow_more)
        // The underline flag is OR-ed in, so any paint flags already set on the view are kept.
        tvFlowMore.paintFlags = tvFlowMore.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // With no favourites the row is collapsed to zero height rather than removed, so the item
        // keeps its place in the adapter.
        if (user.favoriteThings != null && user.favoriteThings.isNotEmpty()) {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            this.initFlowLayout(flowLayout, tvFlowMore, user.favoriteThings.split(","))
        } else {
            helper.itemView.layoutParams.height = 0
        }
    }

    private fun initFlowData(
        flowLayout: FlowLayout,
        dataList: MutableList<TypeEntity>,
        expand: Boolean = false
    ): Boolean {
        // Clearing first lets the same layout be refilled when the "more" link expands it.
        flowLayout.removeAllViews()
        // Index of the last item to show; everything when expanded
        var showLine = dataList.size - 1
        // Because of the short-circuit &&, calculateItemLine runs only when collapsed. Example:
        // ten entries with a cutoff of 6 give hasMore true. An empty list compares -1 with -1 and
        // gives false.
        val hasMore =
            if (!expand && this.calculateItemLine(dataList).also { showLine = it } < dataList.size - 1) {
                true
            } else {
                false
            }

        dataList.forEachIndexed { index, typeEntity ->
            val childView =
                UIHelper.inflate(
                    this@UserProfileFavoriteThingsProvider.context,
                    com.ralrofen.common.R.layout.item_proile_bottom_type_tag
                )
            val tvOption = childView.findViewById<TextView>(com.ralrofen.common.R.id.tvOption)
            tvOption.text = typeEntity.value
            flowLayout.addView(childView)
            // The loop returns right after adding the tag at index showLine, so tags 0 through
            // showLine inclusive are shown.
            if (index + 1 > showLine) {
                return hasMore
            }
        }
        return hasMore
    }

    private fun initFlowLayout(flowLayout: FlowLayout, tvFlowMore: TextView, ids: List<String>) {
        val dataList = mutableListOf<TypeEntity>()
        // Entries come out in config order, not in the order of ids, and a key repeated in ids
        // adds nothing extra.
        TypeConfig.instance.typeFavoriteThings.forEach { typeLevelEntity ->
            typeLevelEntity.child.forEach { typeEntity ->
                if (ids.contains(typeEntity.key.toString())) {
                    dataList.add(typeEntity)
                }
            }
        }
        if (initFlowData(flowLayout, dataList)) {
            tvFlowMore.visible()
        } else {
            tvFlowMore.gone()
        }

        // The listener is set again on each bind. Expanding passes expand true, so no cutoff is
        // applied.
        tvFlowMore.click {
            tvFlowMore.gone()
            flowLayout.specifyLines(dataList.size)
            this.initFlowData(flowLayout, dataList, true)
        }
    }

    /**
     * Returns the index of the last item that fits within [maxLine] lines.
     */
    private fun calculateItemLine(contentList: MutableList<TypeEntity>, maxLine: Int = 3): Int {
        var lineCount = 1
        val childView =
            UIHelper.inflate(
                this@UserProfileFavoriteThingsProvider.context,
                com.ralrofen.common.R.layout.item_proile_bottom_type_tag
            )
        val tvOption = childView.findViewById<TextView>(com.ralrofen.common.R.id.tvOption)
        // The available width is the screen width less 32dp. Each tag is costed at its measured
        // text width plus 36dp, using the paint of one sample inflated tag.
        val totalWidth =
            this@UserProfileFavoriteThingsProvider.context.resources.displayMetrics.widthPixels - 32.dp2Px()
        val textPaint = tvOption.paint
        var xOffset = totalWidth

        contentList.forEachIndexed { index, mongoliaEntity ->
            val listWidth =
                Layout.getDesiredWidth(mongoliaEntity.value, 0, mongoliaEntity.value.length, textPaint)
                    .toInt() + 36.dp2Px()
            // Tags fill each line greedily: a tag that does not fit the remaining width starts a
            // new line, and if that would be line four the previous index is returned. Example:
            // with 1000px and 300px tags, indices 0-2, 3-5 and 6-8 fill three lines, and index 9
            // needs a fourth, so 8 is returned.
            if (xOffset < listWidth) {
                if (lineCount + 1 > maxLine) {
                    return index - 1
                }
                xOffset = totalWidth
                lineCount++
            }
            // A tag wider than a whole line is still placed on it, which leaves xOffset negative
            // so the next tag wraps.
            xOffset -= listWidth
        }
        // Reached only when every entry fits within maxLine lines.
        return contentList.size - 1
    }
}
