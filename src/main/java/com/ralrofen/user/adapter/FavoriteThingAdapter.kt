/*
 * Shows each TypeLevelEntity as a titled row whose child tags are check boxes laid out in a
 * FlowLayout, and keeps one list of chosen tags shared by all rows. setSelectTag seeds that list
 * from ids once data is set. convert binds each row through initFlowLayout, and initFlowData
 * rebuilds the check boxes from the shared list, so the choices stay shown after folding,
 * unfolding and recycling. A tap updates the list first and then reports the change through the
 * callback, and taps never add a tag once 10 are chosen.
 */
package com.ralrofen.user.adapter

import android.graphics.Paint
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.config.TypeLevelEntity
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R

class FavoriteThingAdapter : BaseQuickAdapter<TypeLevelEntity, BaseViewHolder>(R.layout.item_favorite_thing) {
    /**
     * Shared by every row, and initFlowData checks membership with contains, so it relies on
     * TypeEntity equality.
     */
    private val selectFavTagList = mutableListOf<TypeEntity>()

    private var onTagSelectChangeCallback: ((selected: Boolean, entity: TypeEntity) -> Unit)? = null

    /**
     * Returns the same list typed as read-only, not a copy, so it reflects later taps.
     */
    val selectTagList: List<TypeEntity>
        get() = selectFavTagList

    fun setOnTagSelectChangeCallback(callback: (selected: Boolean, entity: TypeEntity) -> Unit) {
        onTagSelectChangeCallback = callback
    }

    /**
     * Matches ids against the keys of tags already in data, so it must be called after the data is
     * set, and ids with no matching tag are ignored. It adds to the current selection instead of
     * replacing it.
     */
    fun setSelectTag(ids: List<Long>) {
        data.forEach { typeLevel ->
            typeLevel.child.forEach { typeEntity ->
                if (ids.contains(typeEntity.key)) {
                    selectFavTagList.add(typeEntity)
                }
            }
        }
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: TypeLevelEntity) {
        val title = holder.getView<TextView>(R.id.tv_fav_thing_name)
        val tvFlowMore = holder.getView<TextView>(R.id.tv_flow_more)
        val flowLayout = holder.getView<FlowLayout>(R.id.flow_fav_thing)
        tvFlowMore.paintFlags = tvFlowMore.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        title.text = item.parent.value
        val dataList = item.child
        initFlowLayout(flowLayout, tvFlowMore, dataList)
    }

    private fun initFlowLayout(
        flowLayout: FlowLayout,
        tvFlowMore: TextView,
        dataList: List<TypeEntity>,
    ) {
        flowLayout.specifyLines(FOLD_LINE)
        initFlowData(flowLayout, dataList)
        flowLayout.addOnLayoutChangeListener(FlowLayoutChangeListener(flowLayout, tvFlowMore))

        // The view's tag holds the expanded state, and resetting it here makes every rebound row
        // start folded.
        tvFlowMore.tag = false
        tvFlowMore.text = "more >>"
        tvFlowMore.click {
            val lines: Int
            if (tvFlowMore.tag as Boolean) {
                lines = FOLD_LINE
                tvFlowMore.text = "more >>"
            } else {
                // Using the tag count as the line count allows at least one line per tag, which is
                // enough to show them all; for example, 12 tags allow 12 lines.
                lines = dataList.size
                tvFlowMore.text = "<< less"
            }

            tvFlowMore.tag = !(tvFlowMore.tag as Boolean)
            flowLayout.specifyLines(lines)
            // Rebuilding after changing the line limit lays the tags out again, with their check
            // states read from the shared list.
            initFlowData(flowLayout, dataList)
        }
    }

    private fun initFlowData(flowLayout: FlowLayout, dataList: List<TypeEntity>) {
        // Clears the old check boxes so that repeated calls, on rebind or toggle, do not add
        // duplicates.
        flowLayout.removeAllViews()
        dataList.forEach { typeEntity ->
            val contentLayout = UIHelper.inflate(context, R.layout.item_choose_tag)
            val lnlContent = contentLayout.findViewById<LinearLayout>(R.id.lnlContent)
            val checkBox = contentLayout.findViewById<CheckBox>(R.id.checkbox)
            checkBox.text = typeEntity.value
            checkBox.isChecked = selectFavTagList.contains(typeEntity)//恢复选中状态

            lnlContent.click {
                // With 10 tags chosen, a tap on an unchecked box does nothing, while a tap on a
                // checked box still unchecks it and drops the count to 9.
                if (selectFavTagList.size < 10 || checkBox.isChecked) {//超过标签个数限制，取消选中
                    checkBox.isChecked = !checkBox.isChecked
                    val isChecked = checkBox.isChecked
                    if (isChecked) {
                        selectFavTagList.add(typeEntity)
                    } else {
                        selectFavTagList.remove(typeEntity)
                    }
                    // Fires only when the state actually changed, after the shared list has been
                    // updated.
                    onTagSelectChangeCallback?.invoke(isChecked, typeEntity)
                }
            }

            flowLayout.addView(contentLayout)
        }
    }

    companion object {
        private const val FOLD_LINE = 3
    }

}
