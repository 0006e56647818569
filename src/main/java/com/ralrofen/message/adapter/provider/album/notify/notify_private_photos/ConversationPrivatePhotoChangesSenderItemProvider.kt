/*
 * Renders a sent private-photo-change notice as plain text, under the bare
 * MESSAGE_TYPE_UPLOAD_PRIVATE_PHOTO_NOTIFY_OTHERS view type.
 */
package com.ralrofen.message.adapter.provider.album.notify.notify_private_photos

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

// upload
class ConversationPrivatePhotoChangesSenderItemProvider : MessageBaseItemProvider() {
    override val itemViewType: Int get() {
        return MessageTypeIdEnum.MESSAGE_TYPE_UPLOAD_PRIVATE_PHOTO_NOTIFY_OTHERS.value
    }

    override val layoutId: Int get() {
        return R.layout.item_conversation_upload_private_photo_notify_text_send
    }

    /**
     * Unlike the other providers here, this binds only the text and does not call super.convert;
     * the text is item.message when webSocketData is null and webSocketData.content otherwise.
     */
    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        helper.setText(
            R.id.tv_conversation,
            if (item.webSocketData == null) item.message else item.webSocketData!!.content
        )
    }

}
