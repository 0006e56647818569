/*
 * Fills a sent chat-room reply row the same way as the receive side, minus the avatar: body text,
 * send status, quoted reply, reactions and selection check. Fields come from webSocketData when it
 * is non-null, and from the item otherwise. sendMessageStatus is handed the status text and
 * failed-icon views to update.
 */
package com.ralrofen.message.adapter.provider.chatroom.text_reply

import android.widget.ImageView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import expandable.ChatRoomExpandableTextView
import expandable.ExpandableStatusFix

class ReportChatRoomSendTextReplyItemProvider: ChatRoomBaseItemProvider() {

    /**
     * The bare reply value; the receive provider adds the receive value to it.
     */
    override val itemViewType = MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value

    override val layoutId = R.layout.item_report_chat_room_text_reply_send

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val data = itemData.item
        val replyExpendView = helper.getView<ChatRoomExpandableTextView>(R.id.tvReply)
        val reactionInfo = if (data.webSocketData == null) data.reactionInfo else data.webSocketData!!.reactionInfo
        val replyInfo = if (data.webSocketData == null) data.replyInfo else data.webSocketData!!.replyInfo
        (if (data.webSocketData == null)
            data.message
        else
            data.webSocketData!!.content ).also {
            // Collapse runs of blank lines into a single empty line
            helper.setText(
                R.id.tv_conversation,
                StringUtils.replaceSugarEmail(Regex("(\\r?\\n(\\s*\\r?\\n)+)").replace(it, "\r\n\n"))
            )
        }
        sendMessageStatus(data,
            helper.getView(R.id.tvSendStatus)
            ,helper.getView(R.id.img_send_failed)
        )
        // The cast throws ClassCastException unless the item implements ExpandableStatusFix.
        replyExpendView.bind(itemData as ExpandableStatusFix)
        if(replyInfo.replyTypeId == MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value.toString()) {
            replyExpendView.setContent(string(R.string.reply_msg_unsent))
        } else {
            // The anonymous name comes first, so an empty one falls back to to_username;
            // blank-line runs in the quote are then squeezed like the body's.
            val displayName = if (replyInfo.replyToAnonymousName.isEmpty()) replyInfo.to_username else replyInfo.replyToAnonymousName
            replyExpendView.setContent(
                Regex("(\\r?\\n(\\s*\\r?\\n)+)").replace(
                    string(R.string.chat_room_reply, displayName, replyInfo.replyContent), "\r\n\n"
                )
            )
        }
        handleReaction(helper, reactionInfo)
        // Set on every bind so that a reused row shows this item's selection state.
        helper.getView<ImageView>(R.id.cb_check).isSelected = data.hasSelected
    }

}
