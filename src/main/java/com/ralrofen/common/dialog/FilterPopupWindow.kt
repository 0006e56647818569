/*
 * Shows a list of sort options in a popup with a transparent background that can take focus and
 * closes when the user taps outside it. Picking an option with a new key updates the checked row,
 * reports the choice through onChooseItem, and closes the popup. The init block picks one of two
 * layouts using isCenterArrow and fills the list through FilterSortAdapter. The popup's
 * currentSortTypeEntity and the adapter's sortTypeEntity hold the same selection, and both the
 * click handler and notifyChoosePosition update them together.
 */
package com.ralrofen.common.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper

/**
 * ● 顶部筛选弹窗
 */
class FilterPopupWindow(
    mContext: Context,
    filterList: List<FilterSortTypeEntity>,
    private var currentSortTypeEntity: FilterSortTypeEntity,
    onChooseItem: (choose: FilterSortTypeEntity) -> Unit = {},
    isCenterArrow: Boolean = false,
    private var isNeedShowGold: Boolean = false,
) : PopupWindow(mContext) {

    private var rvSortBy: RecyclerView

    private var upRightTriangle: View

    init {
        // Both layouts need views with the ids rvSortBy and upRightTriangle, because the lookups
        // below assign them to non-null fields.
        val view = if (isCenterArrow) UIHelper.inflate(mContext, R.layout.popwindow_filter_center)
        else UIHelper.inflate(mContext, R.layout.popwindow_filter)
        contentView = view
        // A measure spec of 0 means UNSPECIFIED, so the content takes its natural size and that
        // size can be read before the popup is shown.
        contentView.measure(0, 0)

        //设置背景颜色为透明
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        //设置点评popUpWindow可获得焦点
        isFocusable = true
        // 设置点击外部，关闭弹窗
        isOutsideTouchable = true

        rvSortBy = view.findViewById(R.id.rvSortBy)
        upRightTriangle = view.findViewById(R.id.upRightTriangle)

        rvSortBy.layoutManager = LinearLayoutManager(mContext)
        // The adapter data is a copy of filterList, so a clicked position indexes filterList and
        // the adapter rows the same way.
        rvSortBy.adapter = FilterSortAdapter(currentSortTypeEntity, isNeedShowGold).apply {
            @Suppress("INVISIBLE_SETTER")
            this.data = filterList.toMutableList()
            // A click on the row that is already selected only closes the popup. A new key updates
            // both copies of the selection, calls the callback and redraws the check marks before
            // closing.
            setOnItemClickListener { adapter, _, position ->
                if (currentSortTypeEntity.key != filterList[position].key) {
                    currentSortTypeEntity = filterList[position]
                    sortTypeEntity = filterList[position]
                    onChooseItem(filterList[position])
                    notifyDataSetChanged()
                }
                dismiss()
            }
        }
    }

    class FilterSortAdapter(
        var sortTypeEntity: FilterSortTypeEntity,
        var isNeedShowGold: Boolean = false
    ) : BaseQuickAdapter<FilterSortTypeEntity, BaseViewHolder>(R.layout.item_moment_blog_sort) {

        override fun convert(holder: BaseViewHolder, item: FilterSortTypeEntity) {
            val tvSort = holder.getView<TextView>(R.id.tvSort)
            tvSort.text = item.key

            val ivChoice = holder.getView<ImageView>(R.id.ivChoice)
            val tvGold = holder.getView<TextView>(R.id.tvGold)
            tvGold.visible(isNeedShowGold && item.needGold)
            // A row is checked if its key or its value matches, while the click handler compares
            // keys only. For example, if the selection has key "A" and value 1, a row with key "B"
            // and value 1 is also checked.
            if (sortTypeEntity.key == item.key || sortTypeEntity.value == item.value) {
                ivChoice.visible()
            } else {
                ivChoice.invisible()
            }
            // With a font scale of 1.5, the label becomes 15 / 1.5 = 10 and the gold tag 9 / 1.5 =
            // 6. A scale of 1 or less keeps the sizes from the layout.
            if (UserManager.instance.getUserSetFontScale() > 1) {
                // 用户放大字体时按比例缩小字号
                tvSort.textSize = 15 / UserManager.instance.getUserSetFontScale()
                tvGold.textSize = 9 / UserManager.instance.getUserSetFontScale()
            }
        }
    }

    // 通过 itemEntity 中的 key 标示
    fun notifyChoosePosition(sortTypeEntity: FilterSortTypeEntity) {
        // Updating both copies means later clicks compare against this entry. onChooseItem is not
        // called here.
        currentSortTypeEntity = sortTypeEntity
        (rvSortBy.adapter as? FilterSortAdapter)?.apply {
            this.sortTypeEntity = currentSortTypeEntity
            notifyDataSetChanged()
        }
    }

    /**
     * 设置指向箭头的偏移
     */
    fun translationArrow(horizontalDp: Int) {
        (upRightTriangle.layoutParams as ConstraintLayout.LayoutParams).marginEnd =
            horizontalDp.dp2Px()
    }

    /**
     * 设置 pop 窗口的宽度
     */
    fun setPopWidth(width: Int) {
        // The width is in pixels. Assigning layoutParams back to the view applies the changed
        // width.
        rvSortBy.layoutParams = rvSortBy.layoutParams.also {
            it.width = width
        }
    }
}
