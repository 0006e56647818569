/*
 * Binds a received text message row in the report chat-room list. One branch reads the stored
 * message and its reactions, and the other reads the live webSocketData content and reactions.
 * Both branches collapse blank lines, pass the text through StringUtils.replaceSugarEmail and
 * yield the avatar url. The avatar, reactions and selection checkbox are then bound from those
 * results.
 */
package com.ralrofen.message.adapter.provider.chatroom.text

import android.widget.ImageView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ReportChatRoomReceiveTextItemProvider : ChatRoomBaseItemProvider() {
    override val itemViewType: Int = MessageTypeIdEnum.TEXT.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId: Int = R.layout.item_report_chat_room_text_receive

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val item = itemData.item
        // Assigned exactly once in whichever branch runs, so it can stay a val.
        val reactionInfo: List<ReactionInfo>?
        val url = if (null == item.webSocketData) {
            reactionInfo = item.reactionInfo
            // Runs of two or more line breaks, even with whitespace-only lines between them,
            // collapse to one blank line: "a\n\n\n\nb" becomes "a\r\n\nb", while a single break is
            // left alone.
            helper.setText(
                R.id.tv_conversation,
                StringUtils.replaceSugarEmail(item.message.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n"))
            )
            if (!UserHelper.userIsHideForMe(item.sender.profile) && item.sender.profile.blockedMe != "1" && item.sender.profile.iCanSeePhoto != 0) item.sender.profile.avatar else null
        } else {
            reactionInfo = item.webSocketData!!.reactionInfo
            helper.setText(
                R.id.tv_conversation,
                StringUtils.replaceSugarEmail(item.webSocketData!!.content.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n"))
            )
            // Like stored ones, live messages also hide the avatar when photo viewing is explicitly denied
            when (item.sender.profile.iCanSeePhoto != 0) {
                true -> if (!UserHelper.userIsHideForMe(item.sender.profile) && item.sender.profile.blockedMe != "1") item.sender.profile.avatar else null
                else -> null
            }
        }
        // A null url from either branch makes load show default_avatar.
        helper.getView<ImageView>(R.id.imgAvatar).load(
            url,
            "option_circle",
            false,
            com.ralrofen.common.R.drawable.default_avatar
        )
        // Passes true as the third argument, which the send provider leaves out.
        handleReaction(helper, reactionInfo, true)
        helper.getView<ImageView>(R.id.cb_check).isSelected = item.hasSelected
    }
}
