/*
 * Binds a received chat-room invite message. It takes the invite info from the live socket data
 * when that is non-null, and from the item itself otherwise. It shows the info as an invitation
 * sentence and routes a tap on the join text to the topic detail screen with the room id and
 * trimmed name.
 */
package com.ralrofen.message.adapter.provider.invite

import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.click
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationReceiverChatRoomInviteItemProvider(private val chatUserName: String) : MessageBaseItemProvider() {
    /**
     * Adds the receive offset to the invite type value, so this row is told apart from the send
     * provider, which uses the bare invite value.
     */
    override val itemViewType: Int
        get() = MessageTypeIdEnum.MESSAGE_TYPE_CHAT_ROOM_INVITE.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int
        get() = R.layout.item_conversation_chat_room_invite_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val tvConversation = helper.getView<TextView>(R.id.tv_conversation)
        val tvHitJoin = helper.getView<TextView>(R.id.tvHitJoin)
        val tmpLocalInfo = if (item.webSocketData == null) {
            item.xInfoChatRoomInviteInfo()
        } else {
            item.webSocketData!!.xInfoChatRoomInviteInfo()
        }
        tvConversation.text = "Come and join me in the topic chatroom \"${tmpLocalInfo.name.trim()}\". "
        tvHitJoin.click {
            go("/message/topicDetailActivity", context) {
                withString("CHAT_ROOM_GROUP_ID", tmpLocalInfo.id)
                withString("CHAT_ROOM_GROUP_TITLE", tmpLocalInfo.name.trim())
            }
        }
    }
}
