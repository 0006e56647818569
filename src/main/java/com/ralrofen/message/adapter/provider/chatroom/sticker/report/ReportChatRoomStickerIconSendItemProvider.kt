/*
 * Binds a sent sticker-icon message row in the report chat-room list. After the base binding,
 * sendMessageStatus fills the status text and the failure icon. The sticker drawable is then
 * resolved from the live webSocketData message or the stored message, and the tips text shows when
 * none matches.
 */
package com.ralrofen.message.adapter.provider.chatroom.sticker.report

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

class ReportChatRoomStickerIconSendItemProvider : ChatRoomBaseItemProvider() {
    /**
     * Uses the bare sticker value, while the receive provider adds MESSAGE_TYPE_FOR_RECEIVE.value
     * to it.
     */
    override val itemViewType = MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value
    override val layoutId: Int = R.layout.item_chat_room_report_sticker_icon_send

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val item = itemData.item
        val paddingView = helper.getView<TextView>(R.id.unsupported_tips)
        sendMessageStatus(
            item,
            helper.getView(R.id.tvSendStatus),
            helper.getView(R.id.img_send_failed)
        )
        val resId = if (item.webSocketData == null) {
            ChatStickerHelper.getIcon(item.message)
        } else {
            ChatStickerHelper.getIcon(item.webSocketData!!.message)
        }
        val imageIcon = helper.getView<ImageView>(R.id.image_icon)
        // Both visibilities are set on every bind, so a reused row switches cleanly between the
        // image and the tips.
        if (null == resId) {
            paddingView.visible()
            imageIcon.gone()
        } else {
            paddingView.gone()
            imageIcon.visible()
            imageIcon.setImageDrawable(context.drawable(resId))
        }
        helper.getView<ImageView>(R.id.cb_check).isSelected = item.hasSelected
    }
}
