/*
 * Binds a sent wink message. Its text and invite fields come from the socket payload when present,
 * and from the stored entity otherwise. When the invite has a room name, the text gets a themed,
 * clickable "Hit to join!" suffix that routes to the topic detail screen; otherwise the bare
 * message is shown. Unlike the receiver, it has no layout toggle and no reply button.
 */
package com.ralrofen.message.adapter.provider.wink

import android.annotation.SuppressLint
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.color
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * Sent wink message, optionally inviting to a chat room
 */
class ConversationWinkSenderItemProvider :
    MessageBaseItemProvider() {

    /**
     * The bare wink value; the receiver adds the receive offset to it.
     */
    override val itemViewType: Int = MessageTypeIdEnum.WINK.value
    override val layoutId: Int = R.layout.item_conversation_wink_send

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        var roomId = ""
        var roomName = ""
        var message = ""

        // A non-null webSocketData takes priority over the entity fields, and exactly one branch
        // fills all three locals.
        item.webSocketData.let {
            if (it == null) {
                message = item.message
                roomId = item.xInfoChatRoomInviteWink().winkChatRoomId
                roomName = item.xInfoChatRoomInviteWink().roomName
            } else {
                message = it.content
                roomId = it.xInfoChatRoomInviteWink().winkChatRoomId
                roomName = it.xInfoChatRoomInviteWink().roomName
            }
        }
        val tvConversation = helper.getView<TextView>(R.id.tv_conversation)
        // Only roomName gates the link. For example, an empty roomName shows the message alone
        // even if roomId is set.
        if (roomName.isNotEmpty()) {
            tvConversation.buildSpannableString {
                addText(message, true)
                addText("Hit to join!", true) {
                    config(
                        context.color(com.ralrofen.common.R.color.text_theme),
                        true, true
                    ) {
                        "/message/topicDetailActivity".go(
                            context
                        ) {
                            withString("CHAT_ROOM_GROUP_ID", roomId)
                            withString("CHAT_ROOM_GROUP_TITLE", roomName)
                        }
                    }
                }
            }
        } else {
            // Assigning plain text replaces any spannable left on a recycled view.
            tvConversation.text = message
        }

    }

}
