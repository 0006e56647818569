/*
 * Renders a custom sticker received from the other user as a rounded image. convert takes the
 * size, flagged status and url from the stored history fields when there is no live socket data,
 * and from that data otherwise. Both branches then fix the view size, build a placeholder
 * thumbnail and load the url with Glide at that size. Flagged items get the fixed flagged-photo
 * size instead of their own dimensions.
 */
package com.ralrofen.message.adapter.provider.sticker

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.glideTransform.CustomRoundedCorners
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationStickerCustomReceiveItemProvider : MessageBaseItemProvider() {

    override val itemViewType: Int get() {
        return MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    }

    override val layoutId: Int get() {
        return R.layout.item_conversation_custom_sticker_recation_receive
    }

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // One corner radius in pixels, read once and shared by the thumbnail and the main request.
        val messageRadius = context.dimen(R.dimen.message_radius)
        if (item.webSocketData == null) {
            val sticker = helper.getView<ImageView>(R.id.sticker_conversation)
            // A detected status of 1 uses the fixed flagged-photo size
            val widthAndHeight = if (item.detectedStatus == 1) {
                Pair(sticker.dimen(R.dimen.porn_photo_width), sticker.dimen(R.dimen.porn_photo_height))
            } else {
                // Otherwise the base provider's pairWidthAndHeight maps the stored dimensions to a
                // display size.
                pairWidthAndHeight(item.width, item.height)
            }
            val resizeWidth = widthAndHeight.first
            val resizeHeight = widthAndHeight.second
            // The view is given its final size before loading, so the row keeps that size while
            // the image arrives.
            val layoutParams = sticker.layoutParams
            layoutParams.width = resizeWidth
            layoutParams.height = resizeHeight
            sticker.layoutParams = layoutParams
            // This thumbnail request loads the default drawable with the same corners and is shown
            // until the real image is ready.
            val thumbnail = Glide.with(sticker.context).load(
                sticker.drawable(com.ralrofen.common.R.drawable.image_upload_default)
            ).transform(
                CustomRoundedCorners(
                    topLeft = 0,
                    topRight = messageRadius,
                    bottomRight = messageRadius,
                    bottomLeft = messageRadius
                )
            )
            // override decodes the image at the display size; the top-left corner stays square
            // while the other three use the message radius.
            Glide.with(sticker.context).load(item.url)
                .apply(RequestOptions().override(resizeWidth, resizeHeight).transform(
                    CustomRoundedCorners(
                        topLeft = 0,
                        topRight = messageRadius,
                        bottomRight = messageRadius,
                        bottomLeft = messageRadius
                    )
                ).placeholder(sticker.drawable(com.ralrofen.common.R.drawable.image_upload_default)))
                .thumbnail(thumbnail)
                .into(sticker)
        } else {
            // In the live branch the steps are the same, but every value is read from
            // webSocketData.
            val ivSticker = helper.getView<ImageView>(R.id.sticker_conversation)
            // The flagged check here reads the socket data's own detectedStatus, not the item's.
            val widthAndHeight = if (item.webSocketData!!.detectedStatus == 1) {
                Pair(ivSticker.dimen(R.dimen.porn_photo_width), ivSticker.dimen(R.dimen.porn_photo_height))
            } else {
                pairWidthAndHeight(item.webSocketData!!.width, item.webSocketData!!.height)
            }
            val resizeWidth = widthAndHeight.first
            val resizeHeight = widthAndHeight.second
            val layoutParams = ivSticker.layoutParams
            layoutParams.width = resizeWidth
            layoutParams.height = resizeHeight
            ivSticker.layoutParams = layoutParams
            val thumbnail = Glide.with(ivSticker.context).load(
                ivSticker.drawable(com.ralrofen.common.R.drawable.image_upload_default)
            ).transform(
                CustomRoundedCorners(
                    topLeft = 0,
                    topRight = messageRadius,
                    bottomRight = messageRadius,
                    bottomLeft = messageRadius
                )
            )
            // The url also comes from the socket data, with the same size, corners, placeholder
            // and thumbnail as the history branch.
            Glide.with(ivSticker.context).load(item.webSocketData!!.url)
                .apply(
                    RequestOptions().override(resizeWidth, resizeHeight).transform(
                    CustomRoundedCorners(
                        topLeft = 0,
                        topRight = messageRadius,
                        bottomRight = messageRadius,
                        bottomLeft = messageRadius
                    )
                ).placeholder(ivSticker.drawable(com.ralrofen.common.R.drawable.image_upload_default)))
                .thumbnail(thumbnail)
                .into(ivSticker)
        }
    }
}
