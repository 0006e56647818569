/*
 * Binds a sent sticker-icon row: it sets the send status first, then turns the sticker key, taken
 * from item.message or from webSocketData.message when that is present, into a resource id with
 * ChatStickerHelper.getIcon. A null id shows the unsupported tip and hides the icon; any other id
 * shows the icon with the drawable for that id.
 */
package com.ralrofen.message.adapter.provider.chatroom.sticker

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.ChatStickerHelper
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ChatRoomStickerIconSendItemProvider : ChatRoomBaseItemProvider() {

    /**
     * The bare icon value with no receive offset; the receive provider adds
     * MESSAGE_TYPE_FOR_RECEIVE to the same value, so the two never share a view type.
     */
    override val itemViewType = MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value
    override val layoutId = R.layout.item_conversation_chat_room_sticker_icon_send

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val item = itemData.item
        val unSupportTips = helper.getView<TextView>(R.id.unsupported_tips)
        val sendStatus = helper.getView<TextView>(R.id.tvSendStatus)
        val imgSendFailed = helper.getView<ImageView>(R.id.img_send_failed)
        sendMessageStatus(item, sendStatus, imgSendFailed)
        val emojiName: Int?
        if (item.webSocketData == null){
            emojiName = ChatStickerHelper.getIcon(item.message)
        }else {
            emojiName = ChatStickerHelper.getIcon(item.webSocketData!!.message)
        }
        val imgIcon = helper.getView<ImageView>(R.id.image_icon)
        // Both views are toggled on each bind, so a reused row never keeps the visibility left by
        // the message it showed before.
        if (emojiName == null) {
            unSupportTips.visible()
            imgIcon.gone()
        } else {
            unSupportTips.gone()
            imgIcon.visible()
            // context.drawable resolves the id to a Drawable first, whereas the receive provider
            // passes the same id straight to setImageResource.
            imgIcon.setImageDrawable(context.drawable(emojiName))
        }
    }
}
