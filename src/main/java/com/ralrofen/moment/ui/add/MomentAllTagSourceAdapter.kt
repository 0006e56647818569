/*
 * Binds each tag as a label with its delete icon hidden, and hides tags already in chooseTags by
 * collapsing their root layout to zero size with no margins, rather than removing them from the
 * data. Visibility is decided on every bind, so changes to chooseTags only show after the rows are
 * bound again.
 */
package com.ralrofen.moment.ui.add

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R

class MomentAllTagSourceAdapter(
    private val chooseTags: MutableList<TagEntity> = mutableListOf()
) : BaseQuickAdapter<TagEntity, BaseViewHolder>(R.layout.item_tag_moment) {

    override fun convert(holder: BaseViewHolder, item: TagEntity) {
        holder.getView<TextView>(R.id.tvLabel).text = item.descr
        val ivDelete = holder.getView<View>(R.id.ivDelete)
        ivDelete.visible(false)
        val llRoot = holder.getView<LinearLayout>(R.id.llRoot)
        // Matching is by id, not object equality, so a different TagEntity instance with the same
        // id still counts as chosen.
        val isChoose = chooseTags.find {
            it.id == item.id
        }
        visTagView(isChoose == null, llRoot)
    }

    /**
     * Both branches set width, height and margins, because a recycled holder may still carry the
     * other state.
     */
    private fun visTagView(isShow: Boolean, view: LinearLayout) {
        val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
        if (isShow) {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            val padding = 6.dp2Px()
            layoutParams.setMargins(padding, padding, padding, padding)
        } else {
            layoutParams.width = 0
            layoutParams.height = 0
            layoutParams.setMargins(0, 0, 0, 0)
        }
    }

}
