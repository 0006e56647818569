/*
 * Binds a received sticker-icon row: it picks the sender's avatar URL, loads it with
 * default_avatar as the fallback, and shows either the sticker icon or an unsupported tip. The
 * sticker key comes from item.message on the history path and from webSocketData.message
 * otherwise, and ChatStickerHelper.getIcon turns it into a resource id or null. Both paths use the
 * same three avatar checks, written in slightly different form, and then share the final
 * visibility step.
 */
package com.ralrofen.message.adapter.provider.chatroom.sticker

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.ChatStickerHelper
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ChatRoomStickerIconReceiveItemProvider : ChatRoomBaseItemProvider() {

    /**
     * Adding MESSAGE_TYPE_FOR_RECEIVE to the icon value keeps this view type apart from the send
     * provider, which registers the bare icon value.
     */
    override val itemViewType =
        MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId = R.layout.item_chat_room_sticker_icon_receive

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val item = itemData.item
        val imgIcon = helper.getView<ImageView>(R.id.image_icon)
        val unSupportTips = helper.getView<TextView>(R.id.unsupported_tips)
        // Holds the resource id from getIcon, or null when getIcon returns none; it is declared
        // without a value so each branch assigns it exactly once.
        val emojiName: Int?
        if (item.webSocketData == null){
            emojiName = ChatStickerHelper.getIcon(item.message)
            // A null URL makes load() fall back to default_avatar. That happens when the sender is
            // hidden for me, blockedMe is "1" or iCanSeePhoto is 0.
            val photoUrl = if (UserHelper.userIsHideForMe(item.sender.profile)
                || item.sender.profile.blockedMe == "1" || item.sender.profile.iCanSeePhoto == 0
            ) null else item.sender.profile.avatar
            helper.getView<ImageView>(R.id.imgAvatar).load(
                photoUrl,
                "option_circle",
                false,
                com.ralrofen.common.R.drawable.default_avatar
            )
        }else{
            // The live path reads the sticker key from webSocketData, while the sender profile
            // used for the avatar is still read from item.sender.
            emojiName = ChatStickerHelper.getIcon(item.webSocketData!!.message)
            val photoUrl = if (UserHelper.userIsHideForMe(item.sender.profile) ||
                item.sender.profile.blockedMe == "1"
            ) null else {
                // As on the history path, a value of 0 hides the avatar, while null or any other
                // value shows it.
                if (item.sender.profile.iCanSeePhoto == null || item.sender.profile.iCanSeePhoto != 0) {
                    item.sender.profile.avatar
                } else {
                    null
                }
            }
            helper.getView<ImageView>(R.id.imgAvatar).load(
                photoUrl,
                "option_circle",
                false,
                com.ralrofen.common.R.drawable.default_avatar
            )
        }
        // Both views are set on every bind because rows are reused; for example, a row that showed
        // an unsupported sticker and is then rebound with a known one must hide the tip again.
        if (emojiName == null) {
            unSupportTips.visible()
            imgIcon.gone()
        } else {
            unSupportTips.gone()
            imgIcon.visible()
            imgIcon.setImageResource(emojiName)
        }
    }
}
