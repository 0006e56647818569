/*
 * Binds a sent animated-sticker message in the chat-room report list. It first updates the
 * send-status text and the failure icon. It then resolves the sticker asset name from the socket
 * payload or the stored message and plays it as an APNG from app assets, showing the unsupported
 * tip when no name is found. The checkbox mirrors the item's selection flag.
 */
package com.ralrofen.message.adapter.provider.chatroom.sticker.report

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.penfeizhou.animation.apng.APNGDrawable
import com.github.penfeizhou.animation.loader.AssetStreamLoader
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.ChatStickerHelper
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ReportChatRoomStickerAnimSendItemProvider : ChatRoomBaseItemProvider() {
    override val itemViewType = MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value
    override val layoutId = R.layout.item_chat_room_report_sticker_anim_send

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val item = itemData.item
        sendMessageStatus(
            item, helper.getView(R.id.tvSendStatus),
            helper.getView(R.id.img_send_failed)
        )

        val ivAnimSticker = helper.getView<ImageView>(R.id.image_anim)
        val unsupportedTips = helper.getView<TextView>(R.id.unsupported_tips)
        // When a socket payload is attached, its message text is used instead of the stored
        // message text.
        val assetName = if (item.webSocketData == null) {
            ChatStickerHelper.getJson(item.message)
        } else {
            ChatStickerHelper.getJson(item.webSocketData!!.message)
        }
        // Both views get an explicit visibility in each branch, so a recycled row never keeps the
        // previous sticker's state.
        if (assetName == null) {
            unsupportedTips.visible()
            ivAnimSticker.gone()
        } else {
            unsupportedTips.gone()
            ivAnimSticker.visible()
            val apngDrawable = APNGDrawable(AssetStreamLoader(context, assetName))
            ivAnimSticker.setImageDrawable(apngDrawable)
        }
        helper.getView<ImageView>(R.id.cb_check).isSelected = item.hasSelected
    }
}
