/*
 * Binds a received wink message. Its text and chat-room invite fields come from the socket payload
 * when one is attached, and from the stored entity otherwise. It switches between a normal and a
 * reply layout and hides the reply button for hidden users. When the invite has a room name, it
 * shows the message followed by a clickable prompt that opens the topic detail route with the room
 * id and title.
 */
package com.ralrofen.message.adapter.provider.wink

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * Received wink message, optionally inviting to a chat room
 */
class ConversationWinkReceiverItemProvider(var userIsHidden: Boolean) :
    MessageBaseItemProvider() {

    /**
     * The wink value plus the receive offset, which separates this provider from the sender's bare
     * wink value.
     */
    override val itemViewType: Int =
        MessageTypeIdEnum.WINK.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId: Int = R.layout.item_conversation_wink_receive

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val layoutWinkNormal = helper.getView<View>(R.id.layout_wink_normal)
        val layoutWinkReply = helper.getView<View>(R.id.layout_wink_reply)
        val tvConversation = helper.getView<TextView>(R.id.tv_conversation)
        // These locals are filled in by one branch of the let block. roomName then decides between
        // the invite text and the plain text below.
        var roomId = ""
        var roomName = ""
        var message = ""

        // A non-null webSocketData takes priority over the entity's own message and invite fields.
        item.webSocketData.let {
            if (it == null) {
                message = item.message
                roomId = item.xInfoChatRoomInviteWink().winkChatRoomId
                roomName = item.xInfoChatRoomInviteWink().roomName
                // The reply layout shows only when canWink is 1 and there is no room invite. For
                // example, canWink 1 with roomName "Lounge" keeps the normal layout.
                visWinkLayout(
                    layoutWinkNormal, layoutWinkReply,
                    item.canWink == 1 && roomName.isEmpty()
                )
                // Both text views get the raw message here, but tv_conversation is overwritten
                // below with either the spannable or the plain text.
                helper.setText(R.id.tv_conversation, item.message)
                helper.setText(R.id.tv_conversation_reply, item.message)
            } else {
                message = it.content
                roomId = it.xInfoChatRoomInviteWink().winkChatRoomId
                roomName = it.xInfoChatRoomInviteWink().roomName
                visWinkLayout(
                    layoutWinkNormal,
                    layoutWinkReply,
                    it.canWink == 1 && roomName.isEmpty()
                )
                helper.setText(R.id.tv_conversation, it.content)
                helper.setText(R.id.tv_conversation_reply, it.content)
            }
        }
        // The reply button is hidden while userIsHidden is true. Because it is a var, changing it
        // affects only rows bound after the change.
        helper.getView<View>(R.id.btn_conversation_reply).visible(!userIsHidden)
        // A non-empty room name marks an invite: the message is followed by a themed, clickable
        // "Hit to join!" link.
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
            // Assigning plain text replaces any spannable left on a recycled row.
            tvConversation.text = message
        }

    }

    /**
     * When vis is true, the reply layout shows and the normal one is gone; when false, the
     * reverse. Each call therefore leaves one layout visible.
     */
    private fun visWinkLayout(normalLayout: View, replyLayout: View, vis: Boolean) {
        if (vis) {
            normalLayout.gone()
            replyLayout.visible()
        } else {
            normalLayout.visible()
            replyLayout.gone()
        }
    }
}
