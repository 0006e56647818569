/*
 * Shows a bubble popup next to an anchor view, listing sort options in a RecyclerView and
 * reporting the option the user picks. Construction inflates the layout, cleans up the list, and
 * wires the adapter and the dismiss listener. After that, show() measures the room below the
 * anchor, picks the arrow direction, caps the list height and dims the host window to 0.9 alpha.
 * The dismiss listener sets the alpha back to 1. FilterSortAdapter draws the premium divider key
 * with a divider layout and every other entry as a row with a checkmark.
 */
package com.ralrofen.module_center

import android.app.Activity
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ScreenUtils
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.bubbleview.BubbleLinearLayout
import com.ralrofen.common.widget.bubbleview.BubblePopupWindow
import com.ralrofen.common.widget.bubbleview.BubbleStyle
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper

class AppCenterFilterPopup(
    private val activity: Activity,
    private val anchor: View,
    private val filterList: List<FilterSortTypeEntity>,
    private val currentSortTypeEntity: FilterSortTypeEntity,
    private val onChooseItem: (FilterSortTypeEntity) -> Unit = {},
    private val onDismiss: (() -> Unit)? = null
) {
    private lateinit var popWindow: BubblePopupWindow
    private lateinit var bubbleLinearView: BubbleLinearLayout
    private lateinit var rvSortBy: RecyclerView
    private lateinit var popupRoot: View

    // Runs initView during construction, so every lateinit field is set before show() can touch
    // rvSortBy or popWindow.
    init {
        initView()
    }

    private fun initView() {
        popupRoot = UIHelper.inflate(activity, R.layout.app_center_list_popup)
        bubbleLinearView = popupRoot.findViewById(R.id.filter_root)
        rvSortBy = popupRoot.findViewById(R.id.rvSortBy)
        popWindow = BubblePopupWindow(popupRoot, bubbleLinearView)
        val adapter = FilterSortAdapter(currentSortTypeEntity)
        // Gold users don't see the premium divider; duplicate keys are dropped
        val filterSortTypeEntityList = if (UserManager.getInstance().user?.isGold() == true) {
            filterList.filter { it.key != "KEY_PREMIUM_DIVIDING" }
        } else {
            filterList
        }.distinctBy { it.key }
        adapter.setList(filterSortTypeEntityList)
        // Every tap closes the popup. The callback fires only for a row whose key differs from the
        // current one and is not the divider, so tapping the current option or the divider just
        // dismisses.
        adapter.setOnItemClickListener { adapter, _, position ->
            popWindow.dismiss()
            val item = adapter.getItem(position) as FilterSortTypeEntity
            if (currentSortTypeEntity.key != item.key && item.key != "KEY_PREMIUM_DIVIDING") {
                onChooseItem(item)
            }
        }
        rvSortBy.layoutManager = LinearLayoutManager(activity)
        rvSortBy.adapter = adapter
        // Undoes the dimming that show() applies to the activity window, then forwards to the
        // optional onDismiss.
        popWindow.setOnDismissListener {
            val itemWindow: Window = activity.window
            val params = itemWindow.attributes
            params.alpha = 1f
            itemWindow.attributes = params
            onDismiss?.invoke()
        }
        popWindow.setPadding(16.dp2Px())
    }

    fun show() {
        val location = IntArray(2)
        anchor.getLocationInWindow(location)

        val screenHeight = ScreenUtils.getScreenHeight()
        val navigationBarHeight = ScreenUtil.getNavigationBarRealHeight(activity)
        val anchorOffset = 50.dp2Px() + navigationBarHeight

        // For example, with an anchor top at 1800px, 50dp equal to 150px and a 130px navigation
        // bar, upHeight is 2080. On a 2200px screen downHeight is then 120, which is below 100dp
        // (300px), so the popup opens above the anchor.
        val upHeight = location[1] + anchorOffset
        val downHeight = screenHeight - upHeight

        // Show above the anchor when there is too little room below it
        val arrowDirection = if (downHeight < 100.dp2Px()) {
            val params = rvSortBy.layoutParams as ConstraintLayout.LayoutParams
            // When the popup opens above, the list may use at most the space above the anchor
            // minus 50dp.
            params.matchConstraintMaxHeight = location[1] - 50.dp2Px()
            BubbleStyle.ArrowDirection.Down
        } else {
            val params = rvSortBy.layoutParams as ConstraintLayout.LayoutParams
            // When it opens below, the list is capped to the measured space under the anchor.
            params.matchConstraintMaxHeight = downHeight
            BubbleStyle.ArrowDirection.Up
        }

        popWindow.showArrowTo(anchor, arrowDirection, 8)
        val itemWindow: Window = activity.window
        val params = itemWindow.attributes
        params.alpha = 0.9f
        itemWindow.attributes = params
    }

    // The entity passed in decides which rows show the checkmark. Rows are not updated after
    // creation, since the popup closes on each tap.
    inner class FilterSortAdapter(private val sortTypeEntity: FilterSortTypeEntity) :
        BaseDelegateMultiAdapter<FilterSortTypeEntity, BaseViewHolder>() {

        init {
            setMultiTypeDelegate(object : BaseMultiTypeDelegate<FilterSortTypeEntity>() {
                override fun getItemType(data: List<FilterSortTypeEntity>, position: Int): Int {
                    // Type 0 marks the divider and type 1 marks every other entry. These numbers
                    // must match the addItemType calls below.
                    return if (data[position].key == "KEY_PREMIUM_DIVIDING") 0 else 1
                }
            })
            getMultiTypeDelegate()?.apply {
                addItemType(0, com.ralrofen.common.R.layout.item_dividing_line_sort)
                addItemType(1, com.ralrofen.common.R.layout.item_moment_blog_sort)
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun convert(holder: BaseViewHolder, item: FilterSortTypeEntity) {
            if (item.key == "KEY_PREMIUM_DIVIDING") {
                val textView: TextView = holder.getView(com.ralrofen.common.R.id.text_view)
                textView.keepOriginTextSize(15F)
            } else {
                val textView: TextView = holder.getView(com.ralrofen.common.R.id.tvSort)
                // The row label is the entry's key itself.
                textView.text = item.key

                val imageView: ImageView = holder.getView(com.ralrofen.common.R.id.ivChoice)
                // A row is checked when its key or its value matches the current entry, so more
                // than one row can show a checkmark. invisible() rather than a gone state keeps
                // the icon's space, so row layout stays the same either way.
                if (sortTypeEntity.key == item.key || sortTypeEntity.value == item.value) {
                    imageView.visible()
                } else {
                    imageView.invisible()
                }
            }
        }
    }
}
