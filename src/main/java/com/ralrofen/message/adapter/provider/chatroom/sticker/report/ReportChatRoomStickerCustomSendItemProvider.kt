/*
 * Binds a sent custom-sticker message in the report list. Without a socket payload, it sizes the
 * sticker view from the stored width and height and loads the stored URL with a placeholder. With
 * a payload, loadChatImage does the same using the payload's URL and size. The send-status views
 * are updated after the image, and the checkbox copies the item's selection flag.
 */
package com.ralrofen.message.adapter.provider.chatroom.sticker.report

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.glideTransform.CustomRoundedCorners
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ReportChatRoomStickerCustomSendItemProvider : ChatRoomBaseItemProvider() {
    /**
     * Uses the bare custom-sticker type id; the receive provider adds the receive offset to this
     * value.
     */
    override val itemViewType = MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value
    override val layoutId = R.layout.item_chat_room_report_custom_sticker_reaction_send

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val item = itemData.item
        val messageRadius = context.dimen(R.dimen.message_radius)
        val ivChat = helper.getView<ImageView>(R.id.sticker_conversation)
        if (item.webSocketData == null) {
            val resizeValues = pairWidthAndHeight(item.width, item.height)
            val resizeWidth = resizeValues.first
            val resizeHeight = resizeValues.second
            val layoutParams = ivChat.layoutParams
            layoutParams.width = resizeWidth
            layoutParams.height = resizeHeight
            ivChat.layoutParams = layoutParams
            Glide.with(ivChat.context)
                .load(item.url)
                .transform(CustomRoundedCorners(messageRadius, 0, messageRadius, messageRadius))
                .apply(
                    RequestOptions()
                        .override(resizeWidth, resizeHeight)
                        .placeholder((ivChat as View).drawable(com.ralrofen.common.R.drawable.image_upload_default))
                )
                .into(ivChat)
        } else {
            // The !! relies on this branch being taken only when webSocketData is non-null.
            val resizeValues =
                pairWidthAndHeight(item.webSocketData!!.width, item.webSocketData!!.height)
            loadChatImage(helper, item, messageRadius, resizeValues.first, resizeValues.second)
        }
        sendMessageStatus(
            item, helper.getView(R.id.tvSendStatus),
            helper.getView(R.id.img_send_failed)
        )
        helper.getView<ImageView>(R.id.cb_check).isSelected = item.hasSelected
    }

    /**
     * Sizes the sticker view and loads the URL from item.webSocketData with the given radius, so
     * it requires webSocketData to be non-null. The two Glide calls differ only in the
     * placeholder: when isWebSocketItemSender() is true, no placeholder is set; otherwise, the
     * upload-default drawable is shown while the image loads.
     */
    private fun loadChatImage(
        helper: BaseViewHolder, item: ChatMessageViewEntity,
        messageRadius: Int, resizeWidth: Int, resizeHeight: Int
    ) {
        val ivChat = helper.getView<ImageView>(R.id.sticker_conversation)
        val layoutParams = ivChat.layoutParams
        layoutParams.width = resizeWidth
        layoutParams.height = resizeHeight
        ivChat.layoutParams = layoutParams
        if (item.isWebSocketItemSender()) {
            Glide.with(ivChat.context)
                .load(item.webSocketData!!.url)
                .transform(CustomRoundedCorners(messageRadius, 0, messageRadius, messageRadius))
                .apply(RequestOptions().override(resizeWidth, resizeHeight))
                .into(ivChat)
        } else {
            Glide.with(ivChat.context)
                .load(item.webSocketData!!.url)
                .transform(CustomRoundedCorners(messageRadius, 0, messageRadius, messageRadius))
                .apply(
                    RequestOptions().override(resizeWidth, resizeHeight)
                        .placeholder((ivChat as View).drawable(com.ralrofen.common.R.drawable.image_upload_default))
                )
                .into(ivChat)
        }
    }

}
