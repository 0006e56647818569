/*
 * Binds each ListUserEntity to a row whose layout the caller supplies, loading the avatar into the
 * image view with the "option_circle" option and showing the username.
 */
package com.ralrofen.message.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.message.R

class ChatBoostResultAdapter(
    layoutResId: Int
) : BaseQuickAdapter<ListUserEntity, BaseViewHolder>(layoutResId) {
    override fun convert(holder: BaseViewHolder, item: ListUserEntity) {
        holder.getView<ImageView>(R.id.img_boost_avatar).load(
            item.avatar,
            "option_circle"
        )
        // uppercase() ignores the device locale, so the same name always shows the same capitals.
        holder.setText(
            R.id.tvUserName,
            item.username.uppercase()
        )
    }
}
