/*
 * Renders a sent gold benefits card with its body text and a delivery status line. A stored row
 * with no socket payload shows the message text and either read or delivered. A row with a payload
 * shows the payload content, and its status picks the label, the colour and whether the failure
 * icon appears. Unlike the received card, the text is set unchanged, with no email replacement,
 * PREMIUM swap or bold span.
 */
package com.ralrofen.message.adapter.provider.gold_benefits

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * 金会员卡片item展示样式
 */
class ConversationSendGoldBenefitsItemProvider : MessageBaseItemProvider() {
    /**
     * Bare gold type with no receive offset, so this is the sending-side card.
     */
    override val itemViewType: Int = MessageTypeIdEnum.MESSAGE_TYPE_GOLD.value
    override val layoutId: Int = R.layout.item_conversation_gold_benefits_send
    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val tvSendStatus: TextView = helper.getView(R.id.tvSendStatus)
        val imgFailure = helper.getView<ImageView>(R.id.img_send_failed)

        // With no payload, any status except READ is shown as delivered.
        if (item.webSocketData == null) {
            helper.setText(R.id.tv_conversation, item.message)
            if (item.messageStatus == MessageStatusEnum.READ.value) {
                tvSendStatus.text = string(R.string.label_read)
            } else {
                tvSendStatus.text = string(R.string.label_delivered)
            }
            imgFailure.visible(false)
            tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
        } else {
            // Payload content is shown instead of item.message whenever a payload exists.
            helper.setText(R.id.tv_conversation, item.webSocketData!!.content)
            // Every branch sets the label, the colour and the icon state together, so a recycled
            // holder never keeps the previous row's values.
            when (item.webSocketData!!.messageStatus) {
                MessageStatusEnum.SENDING.value -> {
                    tvSendStatus.text = string(R.string.label_sending)
                    imgFailure.visible(false)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
                MessageStatusEnum.SEND_SUCCESS.value -> {
                    tvSendStatus.text = string(R.string.label_delivered)
                    imgFailure.visible(false)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
                // Only a failed send reveals the failure icon and uses the not-delivered colour.
                MessageStatusEnum.SEND_FAILED.value -> {
                    tvSendStatus.text = string(R.string.label_not_delivered)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.message_not_delivered_color))
                    imgFailure.visible(true)
                }
                MessageStatusEnum.READ.value -> {
                    tvSendStatus.text = string(R.string.label_read)
                    imgFailure.visible(false)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
                else -> {
                    // Unrecognised status codes appear as their raw number.
                    tvSendStatus.text = item.webSocketData!!.messageStatus.toString()
                    imgFailure.visible(false)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
            }
        }
    }
}
