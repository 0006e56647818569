/*
 * Binds the parent category rows: a title with its count, and an expand arrow shown only when the
 * category has children. Tapping such a row asks the adapter to expand or collapse it with
 * animation and payload 200, then reports the position to itemViewClick. The payload path rebinds
 * only the arrow and animates it, while a full bind sets its rotation instantly. The view with id
 * view is hidden while the row is expanded and shown while it is collapsed.
 */
package com.ralrofen.module_center.firstdateidea

import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.core.view.ViewCompat
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.FirstDateIdeaCategoryEntity
import com.ralrofen.module_center.R

class FirstDateIdeaCategoryTitleProvider(private val itemViewClick: (Int) -> Unit) : BaseNodeProvider() {
    override val itemViewType: Int
        get() = 1
    override val layoutId: Int
        get() = R.layout.item_first_date_idea_category_title

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        if (item is FirstDateIdeaCategoryEntity) {
            helper.setText(R.id.title, "${item.category} (${item.cnt})")
            when {
                // A full bind of a new or recycled holder snaps the arrow to its current state
                // without animation.
                item.children.isNotEmpty() -> {
                    helper.setGone(R.id.arrow, false)
                    setArrowSpin(helper, item, false)
                }
                else -> helper.setGone(R.id.arrow, true)
            }
        }
    }

    /**
     * Partial rebind after expandOrCollapse. Only payload 200 is handled, so other payloads leave
     * the row unchanged.
     */
    override fun convert(helper: BaseViewHolder, item: BaseNode, payloads: List<Any>) {
        for (payload in payloads) {
            // 200 是展开/收起时传入的 payload
            if (payload is Int && payload == 200) {
                when {
                    (item as FirstDateIdeaCategoryEntity).children.isNotEmpty() -> {
                        // 显示箭头
                        helper.setGone(R.id.arrow, false)
                        setArrowSpin(helper, item, true)
                    }
                    else -> helper
                        .setGone(R.id.arrow, true)
                        .setGone(R.id.view, true)
                }
            }
        }
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
        if (data is FirstDateIdeaCategoryEntity) {
            // Rows without children ignore taps entirely, so itemViewClick never fires for them.
            if (data.children.isNotEmpty()) {
                // 只有非空才展开/收起
                getAdapter()?.expandOrCollapse(position, true, true, 200)
                itemViewClick.invoke(position)
            }
        }
    }

    private fun setArrowSpin(helper: BaseViewHolder, data: BaseNode, isAnimate: Boolean) {
        val flexibleEntity = data as FirstDateIdeaCategoryEntity
        val arrow = helper.getView<ImageView>(R.id.arrow)
        // Expanded rows hide view and turn the arrow to 90 degrees. Collapsed rows show view and
        // return the arrow to 0. Animated runs take 200 ms with deceleration.
        if (flexibleEntity.isExpanded) {
            helper.setGone(R.id.view, true)
            if (isAnimate) {
                ViewCompat.animate(arrow).setDuration(200L)
                    .setInterpolator(DecelerateInterpolator())
                    .rotation(90f).start()
            } else {
                arrow.rotation = 90f
            }
        } else {
            helper.setGone(R.id.view, false)
            if (isAnimate) {
                ViewCompat.animate(arrow).setDuration(200L)
                    .setInterpolator(DecelerateInterpolator())
                    .rotation(0f).start()
            } else {
                arrow.rotation = 0f
            }
        }
    }
}
