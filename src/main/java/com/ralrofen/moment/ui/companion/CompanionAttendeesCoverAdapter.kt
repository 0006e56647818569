/*
 * Binds one attendee to a round avatar cover in a horizontal strip. An attendee with
 * isHideProfileInCompanion set shows the shared hidden_circle drawable instead of their own
 * avatar.
 */
package com.ralrofen.moment.ui.companion

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.CompanionAttendEntity
import com.ralrofen.common.extend.load
import com.ralrofen.moment.R

class CompanionAttendeesCoverAdapter : BaseQuickAdapter<CompanionAttendEntity, BaseViewHolder>(R.layout.item_companion_attendees_cover) {
    override fun convert(holder: BaseViewHolder, item: CompanionAttendEntity) {
        holder.getView<ImageView>(R.id.iv_avatar).apply {
            val data: Any = if (item.isHideProfileInCompanion) {
                com.ralrofen.common.R.drawable.hidden_circle
            } else item.profile.avatar
            // The last of four covers carries the "more" overlay instead of the white border
            if (holder.layoutPosition == itemCount - 1 && itemCount == 4) {
                // Only the row at position 3 reaches this branch, and only when the list holds
                // exactly four items. With three or five items no row takes it, so every cover
                // keeps the border.
                load(data, "option_circle", true, isBlur = true)
                holder.setGone(R.id.iv_more, false)
                // Each branch sets the overlay, the blur and the background, so a recycled holder
                // never keeps the state of its previous row.
                setBackgroundResource(0)
            } else {
                load(data, "option_circle")
                holder.setGone(R.id.iv_more, true)
                setBackgroundResource(R.drawable.shape_white_stoke)
            }
        }
    }
}
