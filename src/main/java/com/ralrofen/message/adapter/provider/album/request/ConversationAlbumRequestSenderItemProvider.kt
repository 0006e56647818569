/*
 * Binds the sender's private-album request item: after the base binding, the caption is the
 * sent-request string with chatUserName as its format argument.
 */
package com.ralrofen.message.adapter.provider.album.request

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationAlbumRequestSenderItemProvider(private val chatUserName:String?): MessageBaseItemProvider() {
    override val itemViewType: Int = MessageTypeIdEnum.PRIVATE_ALBUM_REQUEST.value
    override val layoutId: Int = R.layout.item_conversation_album_request_send
    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // With a null name the caption is not set at all, and no fallback text is written.
        chatUserName?.let { name->
            helper.setText(R.id.tv_conversation, string(R.string.label_chat_sent_request_private_photo, name))

        }
    }
}
