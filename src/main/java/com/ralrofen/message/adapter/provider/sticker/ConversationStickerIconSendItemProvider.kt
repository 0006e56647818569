/*
 * Binds an outgoing sticker-icon chat message to its row. For live socket messages it also maps
 * the delivery status to a label, a colour and a failure marker. Stored messages only resolve the
 * icon from their text. Either way the row ends by showing the sticker drawable or, when no icon
 * resolves, an "unsupported" tip.
 */
package com.ralrofen.message.adapter.provider.sticker

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.ChatStickerHelper
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationStickerIconSendItemProvider : MessageBaseItemProvider() {
    /**
     * No receive offset is added here, which keeps this type apart from the receive provider's id.
     */
    override val itemViewType: Int = MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value

    override val layoutId: Int = R.layout.item_conversation_sticker_icon_send


    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val tvSendStatus: TextView = helper.getView(R.id.tvSendStatus)
        val imgSendFailed: ImageView = helper.getView(R.id.img_send_failed)
        val imageView: ImageView = helper.getView(R.id.image_icon)
        val unsupportedTipsTv: TextView = helper.getView(R.id.unsupported_tips)
        // Status views are written only in the socket branch. For stored messages this method does
        // not touch tvSendStatus or imgSendFailed.
        val mediaId = if (item.webSocketData != null) {
            item.webSocketData?.let {
                val mediaId = ChatStickerHelper.getIcon(it.message)
                // Every branch sets the text, the colour and the failure icon's visibility, so a
                // recycled row keeps no state from a previous status. Only SEND_FAILED uses the
                // warning colour and shows the failure icon.
                when (it.messageStatus) {
                    MessageStatusEnum.SENDING.value -> {
                        tvSendStatus.text = string(R.string.label_sending)
                        imgSendFailed.visible(false)
                        tvSendStatus.setTextColor(color(context, CommonR.color.text_sub_theme))
                    }

                    MessageStatusEnum.SEND_SUCCESS.value -> {
                        tvSendStatus.text = string(R.string.label_delivered)
                        imgSendFailed.visible(false)
                        tvSendStatus.setTextColor(color(context, CommonR.color.text_sub_theme))
                    }

                    MessageStatusEnum.SEND_FAILED.value -> {
                        tvSendStatus.text = string(R.string.label_not_delivered)
                        tvSendStatus.setTextColor(color(context, CommonR.color.message_not_delivered_color))
                        imgSendFailed.visible(true)
                    }

                    MessageStatusEnum.READ.value -> {
                        tvSendStatus.text = string(R.string.label_read)
                        imgSendFailed.visible(false)
                        tvSendStatus.setTextColor(color(context, CommonR.color.text_sub_theme))
                    }

                    else -> {
                        // An unlisted status code is shown as its raw number in the sub-theme
                        // colour.
                        tvSendStatus.text = it.messageStatus.toString()
                        imgSendFailed.visible(false)
                        tvSendStatus.setTextColor(color(context, CommonR.color.text_sub_theme))
                    }
                }
                // This value is the let result, so the icon lookup is returned after the status
                // has been bound.
                mediaId
            }
        } else {
            ChatStickerHelper.getIcon(item.message)
        }
        // With a null icon the tip is shown and the image hidden, and with a non-null icon the
        // reverse. Both states are set on each bind for recycled rows.
        mediaId?.let {
            unsupportedTipsTv.gone()
            imageView.visible()
            imageView.setImageResource(it)
        } ?: let {
            unsupportedTipsTv.visible()
            imageView.gone()
        }
    }
}
