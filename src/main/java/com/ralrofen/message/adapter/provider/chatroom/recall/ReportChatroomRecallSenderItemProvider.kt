/*
 * Shows the fixed sender_recall text in tv_conversation for a recall item, using the report chat
 * room layout.
 */
package com.ralrofen.message.adapter.provider.chatroom.recall

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ReportChatroomRecallSenderItemProvider : ChatRoomBaseItemProvider() {
    /**
     * This uses the plain recall value with no receive offset, which sets it apart from the
     * receiver providers.
     */
    override val itemViewType = MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value
    override val layoutId: Int = R.layout.item_report_chat_room_recall_send

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        helper.setText(R.id.tv_conversation, string(R.string.sender_recall))
    }
}
