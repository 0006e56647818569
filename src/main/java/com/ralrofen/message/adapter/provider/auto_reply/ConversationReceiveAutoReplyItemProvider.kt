/*
 * Binds a received auto-reply chat message into its row. It takes the text and a keyword count
 * from the live socket payload when one is present, and otherwise from the stored message fields.
 * It then tidies the text and shows a warning tip when the count is non-zero. A footer tip names
 * the chat partner and links to the auto-message settings route.
 */
package com.ralrofen.message.adapter.provider.auto_reply

import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationReceiveAutoReplyItemProvider(private val chatUserName: String?) :
    MessageBaseItemProvider() {

    override val itemViewType: Int get() {
        // Receive rows use the auto-reply type plus the receive offset, which keeps them apart
        // from the send provider's plain auto-reply type.
        return MessageTypeIdEnum.MESSAGE_TYPE_AUTO_REPLY.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    }

    override val layoutId: Int get() {
        return R.layout.item_conversation_auto_reply_receive
    }

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val tvContent = helper.getView<TextView>(R.id.tv_conversation)
        val msg: String
        val contains: Int
        if (item.webSocketData == null) {
            contains = item.containKeywords
            // The regex folds any run of two or more line breaks, including whitespace-only lines
            // between them, into one blank line: "a\n \n\nb" becomes "a\r\n\nb", while a single
            // break is kept. A null from replaceSugarEmail falls back to an empty string.
            msg = StringUtils.replaceSugarEmail("(\\r?\\n(\\s*\\r?\\n)+)".toRegex().replace(item.message, "\r\n\n")) ?: ""
        } else {
            contains = item.webSocketData!!.containKeyWords
            msg = StringUtils.replaceSugarEmail("(\\r?\\n(\\s*\\r?\\n)+)".toRegex().replace(item.webSocketData!!.content, "\r\n\n")) ?: ""
        }
        // The tip is hidden only when the count is exactly zero; any other value shows it.
        helper.setGone(R.id.tvChatMoneyWarnTip,contains==0)
        tvContent.text = StringUtils.deleteSugar(msg)

        helper.getView<TextView>(R.id.tvAutoReplyTip).buildSpannableString {
            // A null partner name is formatted as an empty string.
            this.addText(R.string.label_auto_message_from.string(chatUserName ?: ""), true)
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
