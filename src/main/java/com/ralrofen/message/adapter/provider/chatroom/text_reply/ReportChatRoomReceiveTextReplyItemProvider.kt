/*
 * Fills a received chat-room reply row with the message body, sender avatar, quoted reply line,
 * reactions and selection check. Each field comes from webSocketData when that is non-null, and
 * from the item itself otherwise. The body and the quote both squeeze runs of blank lines with the
 * same regex. The quote view is bound to the item before its content is set.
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
import expandable.ExpandableStatusFix

class ReportChatRoomReceiveTextReplyItemProvider: ChatRoomBaseItemProvider() {

    /**
     * The reply value plus the receive value, while the send-side reply provider registers the
     * bare reply value.
     */
    override val itemViewType = MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId = R.layout.item_report_chat_room_text_reply_receive

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val data = itemData.item
        val reactionInfo = if (data.webSocketData == null) data.reactionInfo else data.webSocketData!!.reactionInfo
        // Example for the body below: "a\n\n \nb" becomes "a\r\n\nb" before replaceSugarEmail
        // runs.
        val replyInfo = if (data.webSocketData == null) data.replyInfo else data.webSocketData!!.replyInfo
        (if (data.webSocketData == null)
            data.message
        else
            data.webSocketData!!.content
                ).also {
            // Collapse runs of blank lines into a single empty line
            helper.setText(
                R.id.tv_conversation,
                StringUtils.replaceSugarEmail(Regex("(\\r?\\n(\\s*\\r?\\n)+)").replace(it, "\r\n\n"))
            )
        }
        // The avatar is null for a sender hidden for me or with blockedMe "1"; load still runs in
        // that case, with default_avatar as the placeholder.
        val img = helper.getView<ImageView>(R.id.imgAvatar)
        ( if (UserHelper.userIsHideForMe(data.sender.profile) ||
            data.sender.profile.blockedMe == "1") {
            null
        } else {
            // Stored and socket messages alike hide the avatar when iCanSeePhoto is 0.
            if (data.sender.profile.iCanSeePhoto == 0) null else data.sender.profile.avatar
        }
                ).apply {
            img.load(
                this,
                "option_circle",
                placeholder = com.ralrofen.common.R.drawable.default_avatar,
            )
        }
        helper.getView<ChatRoomExpandableTextView>(R.id.tvReply).let {
            it.bind(itemData as ExpandableStatusFix)
            // A quote of a recalled message shows the unsent notice instead of its content;
            // replyTypeId is a string, so the type number is compared as text.
            if(replyInfo.replyTypeId == MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value.toString()) {
                it.setContent(string(R.string.reply_msg_unsent))
            } else {
                // A non-empty anonymous name takes precedence over to_username.
                val displayName = if (replyInfo.replyToAnonymousName.isEmpty()) replyInfo.to_username else replyInfo.replyToAnonymousName
                it.setContent(
                    Regex("(\\r?\\n(\\s*\\r?\\n)+)").replace(
                        string(R.string.chat_room_reply, displayName, replyInfo.replyContent), "\r\n\n"
                    )
                )
            }

        }
        handleReaction(helper, reactionInfo, true)
        helper.getView<ImageView>(R.id.cb_check).isSelected = data.hasSelected
    }
}
