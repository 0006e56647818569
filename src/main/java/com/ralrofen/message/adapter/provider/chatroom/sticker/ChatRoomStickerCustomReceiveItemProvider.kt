/*
 * Binds a received custom sticker in a chat room. It loads the sender avatar under the same hiding
 * rules as the other receive providers, and it sizes the sticker view. A flagged item gets fixed
 * dimensions; any other item gets dimensions derived by pairWidthAndHeight. It then loads the
 * image with Glide, with rounded corners and a default image while loading. The history branch
 * (webSocketData null) and the live branch do the same steps. They differ only in where they read
 * detectedStatus, width, height and url: item fields in the first, webSocketData fields in the
 * second.
 */
package com.ralrofen.message.adapter.provider.chatroom.sticker

import android.widget.ImageView
import androidx.core.view.updateLayoutParams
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

class ChatRoomStickerCustomReceiveItemProvider : ChatRoomBaseItemProvider() {
    /**
     * The sticker value plus the receive offset makes this the received-side view type.
     */
    override val itemViewType =
        MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId = R.layout.item_chat_room_custom_sticker_recation_receive

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val item = itemData.item
        // The message corner radius is read once and shared by the thumbnail transform and the
        // main transform.
        val rect = dimen(context, R.dimen.message_radius)
        // A null webSocketData means a history item, so size, status and url come from item
        // itself.
        if (item.webSocketData == null) {
            // In the history branch the avatar is hidden for hidden or blocking senders and when
            // iCanSeePhoto is 0.
            val avatar =
                if (UserHelper.userIsHideForMe(item.sender.profile) || item.sender.profile.blockedMe == "1" || item.sender.profile.iCanSeePhoto == 0) null else item.sender.profile.avatar
            helper.getView<ImageView>(R.id.imgAvatar).load(
                avatar,
                "option_circle",
                placeholder = com.ralrofen.common.R.drawable.default_avatar
            )

            // The view's layout params are set before the load, so the row takes the final size
            // before the image arrives.
            val imgConversation = helper.getView<ImageView>(R.id.sticker_conversation)

            // Detected status 1 shows the fixed-size blocked image
            val (imageW, imageH) = if (item.detectedStatus == 1) {
                dimen(imgConversation, R.dimen.porn_photo_width) to dimen(
                    imgConversation,
                    R.dimen.porn_photo_height
                )
            } else {
                // The raw width and height go through pairWidthAndHeight, and its pair is used for
                // both the layout params and the Glide override.
                pairWidthAndHeight(item.width, item.height)
            }

            // The layout is set to the same values passed to override below, so the decoded bitmap
            // matches the view size.
            imgConversation.updateLayoutParams {
                width = imageW
                height = imageH
            }

            // This thumbnail request shows the default upload image, with the same rounding as the
            // final image, until the url loads.
            val thumbnail = Glide.with(imgConversation.context)
                .load(drawable(imgConversation.context, com.ralrofen.common.R.drawable.image_upload_default))
                .transform(CustomRoundedCorners(0, rect, rect, rect))

            // override decodes the image at the view size. The CustomRoundedCorners call gets 0
            // for its first corner and the message radius for the other three. The placeholder
            // shows the default upload image before any load result.
            Glide.with(imgConversation.context)
                .load(item.url)
                .apply(
                    RequestOptions()
                        .override(imageW, imageH)
                        .transform(
                            CustomRoundedCorners(
                                0,
                                rect,
                                rect,
                                rect
                            )
                        )
                        .placeholder(
                            drawable(
                                imgConversation.context,
                                com.ralrofen.common.R.drawable.image_upload_default
                            )
                        )
                )
                .thumbnail(thumbnail)
                .into(imgConversation)
        } else {
            // Live items take the avatar from item.sender.profile, the same as the history branch,
            // not from webSocketData.
            val avatar =
                when {
                    UserHelper.userIsHideForMe(item.sender.profile) -> null
                    item.sender.profile.blockedMe == "1" -> null
                    // Live items also hide the avatar when iCanSeePhoto is 0, like the history
                    // branch.
                    item.sender.profile.iCanSeePhoto == 0 -> null
                    else -> item.sender.profile.avatar
                }
            helper.getView<ImageView>(R.id.imgAvatar).load(
                avatar,
                "option_circle",
                placeholder = com.ralrofen.common.R.drawable.default_avatar
            )

            // The live branch repeats the history steps, but every size, status and url value
            // comes from webSocketData.
            val imgConversation = helper.getView<ImageView>(R.id.sticker_conversation)

            // The earlier check found webSocketData non-null, so this branch only runs for live
            // items.
            val (imageW, imageH) = if (item.webSocketData!!.detectedStatus == 1) {
                dimen(imgConversation, R.dimen.porn_photo_width) to dimen(
                    imgConversation,
                    R.dimen.porn_photo_height
                )
            } else {
                // The live width and height go through pairWidthAndHeight, as in the history
                // branch.
                pairWidthAndHeight(item.webSocketData!!.width, item.webSocketData!!.height)
            }

            imgConversation.updateLayoutParams {
                width = imageW
                height = imageH
            }

            // This is the same default thumbnail as the history branch, so both paths look alike
            // while loading.
            val thumbnail = Glide.with(imgConversation.context)
                .load(drawable(imgConversation.context, com.ralrofen.common.R.drawable.image_upload_default))
                .transform(CustomRoundedCorners(0, rect, rect, rect))

            // The live url loads with the same size override, corner rounding and placeholder as
            // the history request.
            Glide.with(imgConversation.context)
                .load(item.webSocketData!!.url)
                .apply(
                    RequestOptions()
                        .override(imageW, imageH)
                        .transform(
                            CustomRoundedCorners(
                                0,
                                rect,
                                rect,
                                rect
                            )
                        )
                        .placeholder(
                            drawable(
                                imgConversation.context,
                                com.ralrofen.common.R.drawable.image_upload_default
                            )
                        )
                )
                .thumbnail(thumbnail)
                .into(imgConversation)
        }
    }
}
