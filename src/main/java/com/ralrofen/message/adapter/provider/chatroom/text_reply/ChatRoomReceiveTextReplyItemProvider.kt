/*
 * Binds a received chat room reply: the reply text, the sender's avatar, the quoted message in an
 * expandable view, and the reactions. When socket data is present, it is used for the text, the
 * quote and the reactions.
 */
package com.ralrofen.message.adapter.provider.chatroom.text_reply

import android.widget.ImageView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import expandable.ChatRoomExpandableTextView

class ChatRoomReceiveTextReplyItemProvider : ChatRoomBaseItemProvider() {
    override val itemViewType = MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId = R.layout.item_conversation_chat_room_text_reply_receive

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val data = itemData.item
        val socket = data.webSocketData
        val replyInfo = socket?.replyInfo ?: data.replyInfo
        helper.setText(
            R.id.tv_conversation,
            StringUtils.replaceSugarEmail(Regex("(\\r?\\n(\\s*\\r?\\n)+)").replace(socket?.content ?: data.message, "\r\n\n"))
        )
        val profile = data.sender.profile
        // The url is null when the sender is hidden from me, has blockedMe set to "1", or has
        // iCanSeePhoto set to 0; otherwise it is the profile avatar.
        val url = if (UserHelper.userIsHideForMe(profile) || profile.blockedMe == "1" || profile.iCanSeePhoto == 0) null
        else profile.avatar
        helper.getView<ImageView>(R.id.imgAvatar).load(url, "option_circle", placeholder = com.ralrofen.common.R.drawable.default_avatar)
        helper.getView<ChatRoomExpandableTextView>(R.id.tvReply).let {
            it.bind(itemData)
            // A quoted message whose reply type id equals the recall type, compared as strings,
            // shows the unsent notice instead of its content.
            if (replyInfo.replyTypeId == MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value.toString()) {
                it.setContent(string(R.string.reply_msg_unsent))
            } else {
                // The anonymous name is used when it is set, and an empty one falls back to
                // to_username.
                val displayName = replyInfo.replyToAnonymousName.ifEmpty { replyInfo.to_username }
                // The filled reply string gets the same blank-line squeeze as the message text.
                it.setContent(
                    Regex("(\\r?\\n(\\s*\\r?\\n)+)").replace(
                        string(R.string.chat_room_reply, displayName, replyInfo.replyContent), "\r\n\n"
                    )
                )
            }
        }
        handleReaction(helper, socket?.reactionInfo ?: data.reactionInfo, true)
    }
}
