/*
 * Binds profile video entries: an empty coverUrl shows the add cell, and any other entry hides it
 * and loads its cover with 4dp corners beside the mask view.
 */
package com.ralrofen.user.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.user.R

class MyProfileVideoAdapter(layoutResId: Int, data: MutableList<ProfileVideoEntity>) :
    BaseQuickAdapter<ProfileVideoEntity, BaseViewHolder>(layoutResId = layoutResId, data = data) {

    override fun convert(holder: BaseViewHolder, item: ProfileVideoEntity) {
        // setGone hides the view when the condition is true, so fl_add and flMask are never shown
        // together.
        holder.setGone(R.id.fl_add, item.coverUrl.isNotEmpty())
        holder.setGone(R.id.flMask, item.coverUrl.isEmpty())
        if (item.coverUrl.isNotEmpty()) {
            val ivCover = holder.getView<ImageView>(R.id.imgVideoCover)
            ivCover.load(item.coverUrl, radius = 4.dp2Px())
        }
    }


}
