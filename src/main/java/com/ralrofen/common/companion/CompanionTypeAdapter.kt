/*
 * Binds each companion type row with its description and shows the check icon only where the
 * item's id equals the preselected entity's id. Because ids are compared rather than instances, an
 * equal id marks the row, and a null selection marks none.
 */
package com.ralrofen.common.companion

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.CompanionTypeEntity
import com.ralrofen.libs.extend.visible

class CompanionTypeAdapter(private val select: CompanionTypeEntity?) :
    BaseQuickAdapter<CompanionTypeEntity, BaseViewHolder>(R.layout.item_companion_type) {
    override fun convert(holder: BaseViewHolder, item: CompanionTypeEntity) {
        val tvTitle = holder.getView<TextView>(R.id.title)
        val imgSelected = holder.getView<ImageView>(R.id.iv_select)
        tvTitle.text = item.descr
        imgSelected.visible(item.id == select?.id)
    }
}
