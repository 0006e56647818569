/*
 * Binds each photo URL string to the thumbnail ImageView of an item_photo row, loading it with the
 * "option_corner" option and a 4 dp radius converted to pixels.
 */
package com.ralrofen.profile.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.profile.R

class BusinessPhotoAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_photo) {
    override fun convert(holder: BaseViewHolder, item: String) {
        holder.getView<ImageView>(R.id.thumb).load( url = item, option = "option_corner", radius = 4.dp2Px())
    }
}
