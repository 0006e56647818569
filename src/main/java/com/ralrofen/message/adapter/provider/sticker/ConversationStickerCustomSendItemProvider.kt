/*
 * Renders a custom sticker sent by the user, sized from its stored dimensions, and shows a
 * delivery status for live messages. For history items, convert loads the stored url directly and
 * hides the failure icon. For live items, it hands sizing and loading to loadChatImage and then
 * maps the socket status to a label, a color and an icon. loadChatImage picks its corner shape
 * according to whether the socket item counts as sent by this user.
 */
package com.ralrofen.message.adapter.provider.sticker

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.glideTransform.CustomRoundedCorners
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationStickerCustomSendItemProvider : MessageBaseItemProvider() {
    override val itemViewType: Int get() {
        return MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value
    }

    override val layoutId: Int get() {
        return R.layout.item_conversation_custom_sticker_reaction_send
    }

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // This radius in pixels is shared by every corner transform below.
        val messageRadius = context.dimen(R.dimen.message_radius)
        val tvSendStatus = helper.getView<TextView>(R.id.tvSendStatus)
        val imgSendFailed = helper.getView<ImageView>(R.id.img_send_failed)
        val ivSticker = helper.getView<ImageView>(R.id.sticker_conversation)
        if (item.webSocketData == null) {
            // For history items, the size comes from the item's own fields through the base
            // provider's pairWidthAndHeight.
            val widthAndHeight = pairWidthAndHeight(item.width, item.height)
            val resizeWidth = widthAndHeight.first
            val resizeHeight = widthAndHeight.second
            // The view is sized before the request starts, so the row has its final dimensions
            // while the image loads.
            val layoutParams = ivSticker.layoutParams
            layoutParams.width = resizeWidth
            layoutParams.height = resizeHeight
            ivSticker.layoutParams = layoutParams
            // The second corner argument is zero, so one corner stays square while the other three
            // use the radius.
            Glide.with(ivSticker.context).load(item.url).transform(
                CustomRoundedCorners(
                    messageRadius,
                    0,
                    messageRadius,
                    messageRadius
                )
            ).apply(
                RequestOptions().override(resizeWidth, resizeHeight)
                    .placeholder(ivSticker.drawable(com.ralrofen.common.R.drawable.image_upload_default))
            ).into(ivSticker)
            // History items always hide the failure icon, and the status label is not set in this
            // branch.
            imgSendFailed.visible(false)
        } else {
            val widthAndHeight =
                pairWidthAndHeight(item.webSocketData!!.width, item.webSocketData!!.height)
            // Live items delegate sizing and loading, passing the display size computed from the
            // socket data's dimensions.
            loadChatImage(
                helper,
                item,
                messageRadius,
                widthAndHeight.first,
                widthAndHeight.second
            )
            val messageStatus = item.webSocketData!!.messageStatus
            // Each status sets label text, color and failure icon together; only SEND_FAILED uses
            // the not-delivered color and shows the icon.
            if (messageStatus == MessageStatusEnum.SENDING.value) {
                tvSendStatus.text = string(R.string.label_sending)
                imgSendFailed.visible(false)
                tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
            } else if (messageStatus == MessageStatusEnum.SEND_SUCCESS.value) {
                tvSendStatus.text = string(R.string.label_delivered)
                imgSendFailed.visible(false)
                tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
            } else if (messageStatus == MessageStatusEnum.SEND_FAILED.value) {
                tvSendStatus.text = string(R.string.label_not_delivered)
                tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.message_not_delivered_color))
                imgSendFailed.visible(true)
            } else if (messageStatus == MessageStatusEnum.READ.value) {
                tvSendStatus.text = string(R.string.label_read)
                imgSendFailed.visible(false)
                tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
            } else {
                tvSendStatus.text = item.webSocketData!!.messageStatus.toString()
                imgSendFailed.visible(false)
                tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
            }
        }
    }

    /**
     * Applies the given size to the sticker view, then loads the socket data's url at that size
     * with one square corner. Which corner is square, and whether a placeholder is set, both
     * depend on isWebSocketItemSender.
     */
    private fun loadChatImage(
        helper: BaseViewHolder,
        item: ChatMessageViewEntity,
        messageRadius: Int,
        resizeWidth: Int,
        resizeHeight: Int
    ) {
        val ivSticker = helper.getView<ImageView>(R.id.sticker_conversation)
        val layoutParams = ivSticker.layoutParams
        layoutParams.width = resizeWidth
        layoutParams.height = resizeHeight
        ivSticker.layoutParams = layoutParams
        // The sender branch passes zero as the second corner argument and sets no placeholder
        // drawable.
        if (item.isWebSocketItemSender()) {
            Glide.with(ivSticker.context).load(item.webSocketData!!.url)
                .transform(
                    CustomRoundedCorners(
                        messageRadius,
                        0,
                        messageRadius,
                        messageRadius
                    )
                )
                .apply(RequestOptions().override(resizeWidth, resizeHeight))
                .into(ivSticker)
        } else {
            // The non-sender branch names its corners: top-right is square, the other three use
            // the radius, and the default placeholder is added.
            Glide.with(ivSticker.context).load(
                item.webSocketData!!.url
            ).transform(
                CustomRoundedCorners(
                    topLeft = messageRadius,
                    topRight = 0,
                    bottomRight = messageRadius,
                    bottomLeft = messageRadius
                )
            ).apply(
                RequestOptions().override(resizeWidth, resizeHeight)
                    .placeholder(ivSticker.drawable(com.ralrofen.common.R.drawable.image_upload_default))
            ).into(ivSticker)
        }
    }
}
