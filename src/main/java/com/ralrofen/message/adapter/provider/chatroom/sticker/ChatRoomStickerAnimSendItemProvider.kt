/*
 * Binds an animated sticker sent from this device. It first hands the item and the status views to
 * sendMessageStatus. It then resolves an asset path through ChatStickerHelper.getJson and either
 * plays it as an APNG or shows an unsupported notice. No avatar is loaded here, unlike in the
 * receive provider.
 */
package com.ralrofen.message.adapter.provider.chatroom.sticker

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

class ChatRoomStickerAnimSendItemProvider : ChatRoomBaseItemProvider() {
    /**
     * The plain sticker value, with no receive offset, selects this provider for outgoing rows.
     */
    override val itemViewType = MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value
    override val layoutId = R.layout.item_conversation_chat_room_sticker_anim_send

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val item = itemData.item
        val tvStatus = helper.getView<TextView>(R.id.tvSendStatus)
        val imgError = helper.getView<ImageView>(R.id.img_send_failed)
        // This runs before the sticker lookup, so the send status is set even when the sticker is
        // unsupported and convert returns early.
        sendMessageStatus(item, tvStatus, imgError)
        val imgAnim = helper.getView<ImageView>(R.id.image_anim)
        val unsupportedTips = helper.getView<TextView>(R.id.unsupported_tips)
        // The payload comes from item.message for history items and from webSocketData.message for
        // live ones.
        val animUrl = if (item.webSocketData == null) {
            ChatStickerHelper.getJson(item.message)
        } else {
            ChatStickerHelper.getJson(item.webSocketData!!.message)
        }

        // When getJson returns null, the notice is shown in place of the image and the method
        // stops.
        if (animUrl == null) {
            unsupportedTips.visible()
            imgAnim.gone()
            return
        }

        // Both views are reset on every bind so a reused row does not keep the previous state.
        unsupportedTips.gone()
        imgAnim.visible()
        imgAnim.setImageDrawable(APNGDrawable(AssetStreamLoader(context, animUrl)))
    }
}
