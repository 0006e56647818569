/*
 * Binds a received custom-sticker message in the report list. When a socket payload is present, it
 * supplies the URL, size and detection status, and each of these falls back to the stored item
 * otherwise. The resolved size becomes both the view's layout params and Glide's decode override,
 * so the image matches its slot. Until the sticker URL loads, Glide shows the rounded
 * upload-default drawable as both placeholder and thumbnail.
 */
package com.ralrofen.message.adapter.provider.chatroom.sticker.report

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.glideTransform.CustomRoundedCorners
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ReportChatRoomStickerCustomReceiveItemProvider : ChatRoomBaseItemProvider() {
    /**
     * The view type is the custom-sticker type id plus the receive offset; the send provider uses
     * the bare id.
     */
    override val itemViewType = MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value +
            MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId = R.layout.item_chat_room_report_custom_sticker_reaction_receive

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val item = itemData.item
        val messageRadius = context.dimen(R.dimen.message_radius)
        val webSocketData = item.webSocketData
        // Socket data, when present, supplies the URL and size; otherwise the stored item's fields
        // are used. Both paths withhold the avatar when iCanSeePhoto is 0.
        val url = if (webSocketData == null) {
            helper.getView<ImageView>(R.id.imgAvatar).load(
                item.sender.profile.avatar.takeUnless {
                    UserHelper.userIsHideForMe(item.sender.profile) || item.sender.profile.blockedMe == "1" ||
                            item.sender.profile.iCanSeePhoto == 0
                },
                "option_circle", false, com.ralrofen.common.R.drawable.default_avatar
            )

            item.url
        } else {
            helper.getView<ImageView>(R.id.imgAvatar).load(
                item.sender.profile.avatar.takeUnless {
                    UserHelper.userIsHideForMe(item.sender.profile) || item.sender.profile.blockedMe == "1" ||
                            item.sender.profile.iCanSeePhoto == 0
                },
                "option_circle", false, com.ralrofen.common.R.drawable.default_avatar
            )

            webSocketData.url
        }
        val ivSticker = helper.getView<ImageView>(R.id.sticker_conversation)
        // The socket status takes precedence; the elvis operator falls back to the item's status
        // only when the payload is absent or its status is null.
        val detectedStatus = webSocketData?.detectedStatus ?: item.detectedStatus
        // A detectedStatus of 1 replaces the message's own size with the fixed porn_photo_width
        // and porn_photo_height dimensions. Otherwise, pairWidthAndHeight maps the width and
        // height from the same source that supplied the URL.
        val resizeValues = if (detectedStatus == 1) {
            Pair(
                ivSticker.dimen(R.dimen.porn_photo_width),
                ivSticker.dimen(R.dimen.porn_photo_height)
            )
        } else if (webSocketData == null) {
            pairWidthAndHeight(item.width, item.height)
        } else {
            pairWidthAndHeight(webSocketData.width, webSocketData.height)
        }
        val resizeWidth = resizeValues.first
        val resizeHeight = resizeValues.second
        // Writing the size into layoutParams and reassigning them makes the row reserve the
        // sticker's slot before the image arrives.
        val layoutParams = ivSticker.layoutParams
        layoutParams.width = resizeWidth
        layoutParams.height = resizeHeight
        ivSticker.layoutParams = layoutParams

        // The thumbnail request rounds the default drawable with the same CustomRoundedCorners
        // arguments as the main request, so the shape stays the same when the sticker replaces it.
        val thumbRequest = Glide.with(ivSticker.context)
            .load((ivSticker as View).drawable(com.ralrofen.common.R.drawable.image_upload_default))
            .transform(CustomRoundedCorners(0, messageRadius, messageRadius, messageRadius))
        Glide.with(ivSticker.context)
            .load(url)
            .apply(
                RequestOptions().override(resizeWidth, resizeHeight)
                    .transform(CustomRoundedCorners(0, messageRadius, messageRadius, messageRadius))
                    .placeholder((ivSticker as View).drawable(com.ralrofen.common.R.drawable.image_upload_default))
            )
            .thumbnail(thumbRequest)
            .into(ivSticker)
        helper.getView<ImageView>(R.id.cb_check).isSelected = item.hasSelected
    }

}
