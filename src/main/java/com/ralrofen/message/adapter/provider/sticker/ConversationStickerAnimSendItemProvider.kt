/*
 * Renders an animated sticker sent by the user, together with its delivery status. convert first
 * resolves an asset key from the message text through ChatStickerHelper, reading the live socket
 * data when present and the stored message otherwise. Only live items update the status label and
 * the failure icon. A resolved key is played as an APNG from the app assets, and a missing key
 * swaps the animation for an unsupported notice.
 */
package com.ralrofen.message.adapter.provider.sticker

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.penfeizhou.animation.apng.APNGDrawable
import com.github.penfeizhou.animation.loader.AssetStreamLoader
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.ChatStickerHelper
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationStickerAnimSendItemProvider : MessageBaseItemProvider() {
    override val itemViewType: Int get() {
        return MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value
    }

    override val layoutId: Int get() {
        return R.layout.item_conversation_sticker_anim_send
    }

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val tvSendStatus = helper.getView<TextView>(R.id.tvSendStatus)
        val imgSendFailed = helper.getView<ImageView>(R.id.img_send_failed)
        val imgAnim = helper.getView<ImageView>(R.id.image_anim)
        val unSupportTips = helper.getView<TextView>(R.id.unsupported_tips)
        // This is null when the sticker helper cannot map the message to an asset, which selects
        // the unsupported branch below.
        val cacheKey: String?
        if (item.webSocketData == null) {
            cacheKey = ChatStickerHelper.getJson(item.message)
        } else {
            cacheKey = ChatStickerHelper.getJson(item.webSocketData!!.message)
            val messageStatus = item.webSocketData!!.messageStatus
            // Each known status sets text, color and failure-icon visibility together, so a reused
            // row shows no mix of two statuses.
            if (messageStatus == MessageStatusEnum.SENDING.value) {
                tvSendStatus.text = string(R.string.label_sending)
                imgSendFailed.visible(false)
                tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
            } else if (messageStatus == MessageStatusEnum.SEND_SUCCESS.value) {
                tvSendStatus.text = string(R.string.label_delivered)
                imgSendFailed.visible(false)
                tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
            } else if (messageStatus == MessageStatusEnum.SEND_FAILED.value) {
                tvSendStatus.text = string(R.string.label_not_delivered)
                tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.message_not_delivered_color))
                imgSendFailed.visible(true)
            } else if (messageStatus == MessageStatusEnum.READ.value) {
                tvSendStatus.text = string(R.string.label_read)
                imgSendFailed.visible(false)
                tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
            } else {
                tvSendStatus.text = item.webSocketData!!.messageStatus.toString()
                imgSendFailed.visible(false)
                tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
            }
        }
        // The paired visibility toggles keep exactly one of the tip and the image shown.
        if (cacheKey == null) {
            unSupportTips.visible()
            imgAnim.gone()
        } else {
            unSupportTips.gone()
            imgAnim.visible()
            // The key is used as a path into the app assets, and a new drawable is built on every
            // bind.
            val loader = AssetStreamLoader(context, cacheKey)
            val apngDrawable = APNGDrawable(loader)
            imgAnim.setImageDrawable(apngDrawable)
        }
    }
}
