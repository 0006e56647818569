/*
 * Binds a received recall notice with the item_report_chat_room_recall_send layout. It resolves
 * the name the same way as ChatroomRecallReceiverItemProvider: history fields when webSocketData
 * is null, live fields otherwise.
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

class ReportChatroomRecallReceiverItemProvider : ChatRoomBaseItemProvider() {
    /**
     * This has the same view type as ChatroomRecallReceiverItemProvider: the recall value plus the
     * receive offset.
     */
    override val itemViewType =
        MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId = R.layout.item_report_chat_room_recall_send

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)

        val item = itemData.item
        val viewHolder = helper.getView<TextView>(R.id.tv_conversation)
        // Example: a live item in an anonymous room with a null anonymousName gives an empty name.
        // A history item outside an anonymous room uses sender.profile.username.
        val who = if (item.webSocketData == null) {
            if (item.historyGroupType == MessageRoomType.ANONYMOUS.value) item.historyAnonymousName
                ?: "" else item.sender.profile.username
        } else {
            if (item.webSocketData?.groupType == MessageRoomType.ANONYMOUS.value) item.webSocketData?.anonymousName.orEmpty() else item.webSocketData?.fromName.orEmpty()
        }

        // The name goes through capitalizeFirstLetter before it fills the placeholder in
        // receiver_recall.
        viewHolder.text = string(R.string.receiver_recall, who.capitalizeFirstLetter())
    }
}
