/*
 * Binds a chat-room invite sent by the user. Besides the invite text and join link, it renders a
 * delivery status line and a failure icon. The invite info and status come from the live socket
 * data when that is non-null, otherwise from the item's own fields. Every status branch sets text,
 * color and icon visibility together, because a recycled row would otherwise keep the previous
 * message's state.
 */
package com.ralrofen.message.adapter.provider.invite

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationSendChatRoomInviteItemProvider(private val chatUserName: String) : MessageBaseItemProvider() {
    /**
     * Uses the bare invite value with no receive offset; the receiver provider adds that offset.
     */
    override val itemViewType: Int
        get() = MessageTypeIdEnum.MESSAGE_TYPE_CHAT_ROOM_INVITE.value

    override val layoutId: Int
        get() = R.layout.item_conversation_chat_room_invite_send

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val tvStatus = helper.getView<TextView>(R.id.tvSendStatus)
        val tvHitJoin = helper.getView<TextView>(R.id.tvHitJoin)
        val imgSendFailed = helper.getView<ImageView>(R.id.img_send_failed)
        val tvConversation = helper.getView<TextView>(R.id.tv_conversation)
        // Without socket data only two outcomes are shown: read when the stored status equals
        // READ, delivered for any other value, so a stored row never shows sending or failed.
        val tmpLocalInfo = if (item.webSocketData == null) {
            val localInfo = item.xInfoChatRoomInviteInfo()
            val messageStatus = item.messageStatus
            if (messageStatus == MessageStatusEnum.READ.value) {
                tvStatus.text = string(R.string.label_read)
            } else {
                tvStatus.text = string(R.string.label_delivered)
            }
            imgSendFailed.visible(false)
            tvStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
            localInfo
        } else {
            val webSocketInfo = item.webSocketData!!.xInfoChatRoomInviteInfo()
            val messageStatus = item.webSocketData!!.messageStatus
            // Each status maps to its own label; only SEND_FAILED switches to the not-delivered
            // color and shows the failure icon.
            when (messageStatus) {
                MessageStatusEnum.SENDING.value -> {
                    tvStatus.text = string(R.string.label_sending)
                    imgSendFailed.visible(false)
                    tvStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                }

                MessageStatusEnum.SEND_SUCCESS.value -> {
                    tvStatus.text = string(R.string.label_delivered)
                    imgSendFailed.visible(false)
                    tvStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                }

                MessageStatusEnum.SEND_FAILED.value -> {
                    tvStatus.text = string(R.string.label_not_delivered)
                    tvStatus.setTextColor(color(context, com.ralrofen.common.R.color.message_not_delivered_color))
                    imgSendFailed.visible(true)
                }

                MessageStatusEnum.READ.value -> {
                    tvStatus.text = string(R.string.label_read)
                    imgSendFailed.visible(false)
                    tvStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                }

                else -> {
                    // A status code matching none of the four cases is shown as its raw integer
                    // text instead of a label.
                    tvStatus.text = item.webSocketData!!.messageStatus.toString()
                    imgSendFailed.visible(false)
                    tvStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                }
            }

            webSocketInfo
        }
        // The name is trimmed here and in the extra below, so the title shown and the one passed
        // to the detail screen match.
        tvConversation.text = "Come and join me in the topic chatroom \"${tmpLocalInfo.name.trim()}\". "
        tvHitJoin.click {
            // The click lambda captures tmpLocalInfo from this bind, so a tap opens the room of
            // the message currently bound to the row.
            go("/message/topicDetailActivity", context) {
                withString("CHAT_ROOM_GROUP_ID", tmpLocalInfo.id)
                withString("CHAT_ROOM_GROUP_TITLE", tmpLocalInfo.name.trim())
            }
        }
    }
}
