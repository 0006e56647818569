/*
 * Shows a recall notice for a message received in a chat room. After the base convert runs, it
 * picks the sender's display name and formats it into the receiver_recall string in
 * tv_conversation.
 */
package com.ralrofen.message.adapter.provider.chatroom.recall

import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.capitalizeFirstLetter
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ChatroomRecallReceiverItemProvider : ChatRoomBaseItemProvider() {
    /**
     * The recall value plus the receive offset marks the received variant;
     * ReportChatroomRecallSenderItemProvider uses the plain recall value.
     */
    override val itemViewType =
        MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId = R.layout.item_conversation_recall_send

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)

        val item = itemData.item
        val viewHolder = helper.getView<TextView>(R.id.tv_conversation)
        // A null webSocketData means a history item, so the name comes from the history fields;
        // otherwise it comes from the live webSocketData. In both cases an anonymous room uses the
        // anonymous name, and a missing name becomes an empty string.
        val who = if (item.webSocketData == null) {
            if (item.historyGroupType == MessageRoomType.ANONYMOUS.value) item.historyAnonymousName
                ?: "" else item.sender.profile.username
        } else {
            if (item.webSocketData?.groupType == MessageRoomType.ANONYMOUS.value) item.webSocketData?.anonymousName.orEmpty() else item.webSocketData?.fromName.orEmpty()
        }

        viewHolder.text = string(R.string.receiver_recall, who.capitalizeFirstLetter())
    }
}
