package com.ralrofen.message.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.message.R
import com.ralrofen.message.entity.ChatUsersListEntity

/**
 * The public photos of a user the chat has no messages with yet. The first photo also carries the
 * user's name, photo count and place.
 */
class NoChatContentAdapter(
    private val username: String,
    private val photoCount: Int,
    private val address: String,
    extraUserData: ChatUsersListEntity?
) : BaseQuickAdapter<PhotoEntity, BaseViewHolder>(R.layout.item_no_chat_content_user_photo) {

    override fun convert(holder: BaseViewHolder, item: PhotoEntity) {
        holder.getView<ImageView>(R.id.ivPhoto).load(item.url)
        val first = holder.bindingAdapterPosition == 0
        holder.setGone(R.id.llUsername, !first)
        if (first) {
            holder.setText(R.id.tvUserName, username)
            holder.setText(R.id.tvPhoto, photoCount.toString())
            holder.setText(R.id.tvAddress, address)
        }
    }
}
