/*
 * Binds a sent text message row in the report chat-room list. Text and reactions come from the
 * live webSocketData when present, or else from the stored message, with runs of blank lines
 * collapsed as on the receive side. Reactions, send status and the selection checkbox are bound
 * afterwards, and no avatar is loaded for this row.
 */
package com.ralrofen.message.adapter.provider.chatroom.text

import android.widget.ImageView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.util.StringUtils
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ReportChatRoomSendTextItemProvider : ChatRoomBaseItemProvider() {
    override val itemViewType: Int = MessageTypeIdEnum.TEXT.value
    override val layoutId: Int = R.layout.item_report_chat_room_text_send

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val item = itemData.item
        // Set once in the branch below and handed to handleReaction without the receive side's
        // third argument.
        val reactionInfo: List<ReactionInfo>?
        if (null == item.webSocketData) {
            reactionInfo = item.reactionInfo
            item.historyId
            helper.setText(
                R.id.tv_conversation,
                StringUtils.replaceSugarEmail(item.message.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n"))
            )
        } else {
            reactionInfo = item.webSocketData!!.reactionInfo
            item.webSocketData!!.messageId
            helper.setText(
                R.id.tv_conversation,
                StringUtils.replaceSugarEmail(item.webSocketData!!.content.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n"))
            )
        }
        handleReaction(helper, reactionInfo)
        // Called after the text and reactions are bound, with this row's status text view and
        // failure image.
        sendMessageStatus(
            item,
            helper.getView(R.id.tvSendStatus),
            helper.getView(R.id.img_send_failed)
        )
        helper.getView<ImageView>(R.id.cb_check).isSelected = item.hasSelected
    }
}
