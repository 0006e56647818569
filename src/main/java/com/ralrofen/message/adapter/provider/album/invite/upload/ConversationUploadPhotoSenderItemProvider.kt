/*
 * Renders a sent request-to-upload-photo message under the bare MESSAGE_TYPE_REQUEST_UPLOAD_PHOTO
 * view type; convert runs the base binding, then writes the sent_request_upload_photo sentence
 * with the chat partner's name.
 */
package com.ralrofen.message.adapter.provider.album.invite.upload

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationUploadPhotoSenderItemProvider(private val chatUserName: String) :
    MessageBaseItemProvider() {
    override val itemViewType: Int get() {
        return MessageTypeIdEnum.MESSAGE_TYPE_REQUEST_UPLOAD_PHOTO.value
    }

    override val layoutId: Int get() {
        return R.layout.item_conversation_upload_photo_send
    }

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // The name is fixed per provider instance rather than read from the item.
        helper.setText(
            R.id.tv_conversation,
            String.format(string(R.string.sent_request_upload_photo), chatUserName)
        )

    }

}
