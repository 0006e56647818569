/*
 * Renders a sent accept-private-album-request message under the bare ACCEPT_PRIVATE_ALBUM_REQUEST
 * view type; convert runs the base binding, then writes the access_you_private_photo sentence with
 * the chat partner's name.
 */
package com.ralrofen.message.adapter.provider.album.accept

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationAlbumAcceptSenderItemProvider(private val chatUserName: String) :
    MessageBaseItemProvider() {
    override val itemViewType: Int get() {
        return MessageTypeIdEnum.ACCEPT_PRIVATE_ALBUM_REQUEST.value
    }

    override val layoutId: Int get() {
        return R.layout.item_conversation_album_accept_send
    }

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // The name comes from the constructor, not the item, so every row this provider binds
        // shows the same name.
        helper.setText(
            R.id.tv_conversation,
            String.format(string(R.string.access_you_private_photo), chatUserName)
        )

    }

}
