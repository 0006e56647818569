/*
 * Binds a received sticker-icon chat message to its row. It takes the icon from the live socket
 * payload when there is one, and from the stored message text otherwise. The row then shows either
 * that drawable or an "unsupported" tip in its place.
 */
package com.ralrofen.message.adapter.provider.sticker

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.ChatStickerHelper
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationStickerIconReceiveItemProvider : MessageBaseItemProvider() {
    /**
     * The type is the sticker-icon id plus the receive offset, so this provider handles incoming
     * stickers and the send provider handles outgoing ones.
     */
    override val itemViewType: Int = MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_conversation_sticker_icon_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val imageView: ImageView = helper.getView(R.id.image_icon)
        val unsupportedTipsTv: TextView = helper.getView(R.id.unsupported_tips)
        // When webSocketData is present, only its message is looked up. The stored item.message is
        // used only when no socket payload exists.
        val mediaId = if (item.webSocketData != null) {
            item.webSocketData?.let {
                ChatStickerHelper.getIcon(it.message)
            }
        } else {
            ChatStickerHelper.getIcon(item.message)
        }
        // A null result, meaning getIcon found nothing for the text, shows the tip and hides the
        // image. Both visibility states are set on each bind because recycled rows may carry the
        // other state.
        mediaId?.let {
            unsupportedTipsTv.gone()
            imageView.visible()
            imageView.setImageResource(it)
        } ?: let {
            unsupportedTipsTv.visible()
            imageView.gone()
        }
    }
}
