/*
 * Binds a received sticker-icon message row in the report chat-room list. The sticker text comes
 * from the live webSocketData when present, or else from the stored message. ChatStickerHelper
 * maps that text to a drawable, and when it finds none the tips text shows instead of the image.
 * The sender avatar is then loaded under the visibility rules for either source, and the selection
 * checkbox mirrors the item's hasSelected flag.
 */
package com.ralrofen.message.adapter.provider.chatroom.sticker.report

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

class ReportChatRoomStickerIconReceiveItemProvider : ChatRoomBaseItemProvider() {
    /**
     * Offset by MESSAGE_TYPE_FOR_RECEIVE.value so this receive row gets its own view type, apart
     * from the send provider, which uses the bare sticker value.
     */
    override val itemViewType = MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId: Int = R.layout.item_chat_room_report_sticker_icon_receive

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val item = itemData.item
        val imageIcon = helper.getView<ImageView>(R.id.image_icon)
        val paddingView = helper.getView<TextView>(R.id.unsupported_tips)
        // A null resId means the text matched no known sticker, so the tips view and the image
        // swap visibility and only one of them shows.
        val resId = if (null == item.webSocketData) {
            ChatStickerHelper.getIcon(item.message)
        } else {
            ChatStickerHelper.getIcon(item.webSocketData!!.message)
        }
        if (null == resId) {
            paddingView.visible()
            imageIcon.gone()
        } else {
            paddingView.gone()
            imageIcon.visible()
            imageIcon.setImageResource(resId)
        }
        // Live messages, like stored ones, hide the avatar when photo viewing is explicitly denied
        val url = when (null == item.webSocketData) {
            // The avatar shows only when the sender is not hidden for me, blockedMe is not "1" and
            // iCanSeePhoto is not 0. A null url falls back to default_avatar.
            true -> if (!UserHelper.userIsHideForMe(item.sender.profile) && item.sender.profile.blockedMe != "1" && item.sender.profile.iCanSeePhoto != 0) item.sender.profile.avatar else null
            else -> when (item.sender.profile.iCanSeePhoto != 0) {
                true -> if (!UserHelper.userIsHideForMe(item.sender.profile) && item.sender.profile.blockedMe != "1") item.sender.profile.avatar else null
                else -> null
            }
        }
        helper.getView<ImageView>(R.id.imgAvatar).load(
            url,
            "option_circle",
            false,
            com.ralrofen.common.R.drawable.default_avatar
        )
        // Set on each bind so a reused row never keeps the previous item's selection state.
        helper.getView<ImageView>(R.id.cb_check).isSelected = item.hasSelected
    }
}
