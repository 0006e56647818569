/*
 * Binds a received invite-friend tip. The row only shows the message text, taken from the live
 * socket data when that is non-null and from the item otherwise.
 */
package com.ralrofen.message.adapter.provider.invite_friend

import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationReceiverInviteFriendItemProvider : MessageBaseItemProvider() {
    /**
     * Adds the receive offset to the invite-friend tip value, the same scheme the other receive
     * providers use for their view types.
     */
    override val itemViewType: Int
        get() = MessageTypeIdEnum.MESSAGE_TYPE_INVITE_FRIEND_EARN_MONEY_TIP.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int
        get() = R.layout.item_conversation_invite_friend_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val tvConversation = helper.getView<TextView>(R.id.tv_conversation)
        tvConversation.text = if (item.webSocketData == null) {
            item.message
        } else {
            item.webSocketData!!.message
        }
    }
}
