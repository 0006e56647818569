/*
 * Binds an auto-reply message the user sent, showing its text, a delivery status label and a
 * failed-send icon, followed by the same settings-linked footer tip as the receive side. Stored
 * messages only tell read apart from delivered, while messages carrying live socket data map each
 * known send state to its own label and colour. Every branch resets the label text, the icon
 * visibility and the colour, so a reused row never keeps a previous message's failure styling.
 */
package com.ralrofen.message.adapter.provider.auto_reply

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationSendAutoReplyItemProvider(private val chatUserName: String?) :
    MessageBaseItemProvider() {

    override val itemViewType: Int get() {
        // Without the receive offset, this is the sender-side counterpart of the receive
        // provider's view type.
        return MessageTypeIdEnum.MESSAGE_TYPE_AUTO_REPLY.value
    }

    override val layoutId: Int get() {
        return R.layout.item_conversation_auto_reply_send
    }

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val tvSendStatus = helper.getView<TextView>(R.id.tvSendStatus)
        val imgSendFailed = helper.getView<ImageView>(R.id.img_send_failed)

        if (item.webSocketData == null) {
            // Only the blank-line collapse is applied here; unlike the receive side, the text does
            // not pass through replaceSugarEmail or deleteSugar.
            helper.setText(
                R.id.tv_conversation,
                "(\\r?\\n(\\s*\\r?\\n)+)".toRegex().replace(item.message, "\r\n\n")
            )
            // Stored messages count as delivered for any status other than read, so no failure
            // state can appear for them.
            if (item.messageStatus == MessageStatusEnum.READ.value) {
                tvSendStatus.text = R.string.label_read.string()
            } else {
                tvSendStatus.text = R.string.label_delivered.string()
            }
            imgSendFailed.visible(false)
            tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
        } else {
            helper.setText(
                R.id.tv_conversation,
                "(\\r?\\n(\\s*\\r?\\n)+)".toRegex().replace(item.webSocketData!!.content, "\r\n\n")
            )
            // The socket payload's status decides the label here; item.messageStatus is never read
            // in this branch.
            when (item.webSocketData!!.messageStatus) {
                MessageStatusEnum.SENDING.value -> {
                    tvSendStatus.text = R.string.label_sending.string()
                    imgSendFailed.visible(false)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
                MessageStatusEnum.SEND_SUCCESS.value -> {
                    tvSendStatus.text = R.string.label_delivered.string()
                    imgSendFailed.visible(false)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
                MessageStatusEnum.SEND_FAILED.value -> {
                    tvSendStatus.text = R.string.label_not_delivered.string()
                    // Failure is the only state that switches the label to the not-delivered
                    // colour and shows the failed-send icon.
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.message_not_delivered_color))
                    imgSendFailed.visible(true)
                }
                MessageStatusEnum.READ.value -> {
                    tvSendStatus.text = R.string.label_read.string()
                    imgSendFailed.visible(false)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
                else -> {
                    // An unrecognised status falls back to showing its raw value as the label
                    // text.
                    tvSendStatus.text =
                        item.webSocketData!!.messageStatus.toString()
                    imgSendFailed.visible(false)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
            }
        }
        helper.getView<TextView>(R.id.tvAutoReplyTip).buildSpannableString {
            // Unlike the receive side, the opening piece is a fixed first-person string rather
            // than the partner's name.
            this.addText(R.string.label_auto_message_from_my.string(), true)
            this.addText(R.string.label_auto_message_reply.string(), true) {
                config(
                    context.color(com.ralrofen.common.R.color.color_999999),
                    useUnderLine = true,
                    isBold = false
                ) {
                    "/setting/set_auto_message".go()
                }
            }
            this.addText(".", false)
        }

    }
}
