/*
 * Binds a received chat room text: the text with its blank lines squeezed, the sender's avatar
 * unless the profile rules it out, and the reactions. When the item has live socket data, that
 * data is used for the text and the reactions instead of the stored message.
 */
package com.ralrofen.message.adapter.provider.chatroom.text

import android.widget.ImageView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ChatRoomReceiveTextItemProvider : ChatRoomBaseItemProvider() {
    override val itemViewType: Int = MessageTypeIdEnum.TEXT.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId: Int = R.layout.item_conversation_chat_room_text_receive

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val item = itemData.item
        val socket = item.webSocketData
        val text = socket?.content ?: item.message
        // The regex turns a line break followed by one or more whitespace-only lines into a single
        // blank line. For example, a\n\n\nb becomes a\r\n\nb, and a lone line break is left as it
        // is.
        helper.setText(
            R.id.tv_conversation,
            StringUtils.replaceSugarEmail(text.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n"))
        )
        // Hidden or blocking senders, and one whose photos I may not see, get the
        // default avatar.
        val profile = item.sender.profile
        val url = if (UserHelper.userIsHideForMe(profile) || profile.blockedMe == "1" || profile.iCanSeePhoto == 0) null
        else profile.avatar
        helper.getView<ImageView>(R.id.imgAvatar).load(url, "option_circle", false, com.ralrofen.common.R.drawable.default_avatar)
        handleReaction(helper, socket?.reactionInfo ?: item.reactionInfo, true)
    }
}
