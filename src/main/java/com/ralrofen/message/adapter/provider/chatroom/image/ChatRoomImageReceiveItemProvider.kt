/*
 * Binds a received chat-room image message to its list row: it sets the sender avatar, sizes the
 * image view, loads the photo through Glide, then styles the reaction area. The message data comes
 * from the item's own fields, or from item.webSocketData when that is set. Both branches run the
 * same steps and differ only in where the values are read. getPhotoOption builds the
 * transformation chain that convert hands to Glide for the full-size photo.
 */
package com.ralrofen.message.adapter.provider.chatroom.image

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.glideTransform.BlurTransformation
import com.ralrofen.libs.glideTransform.CustomRoundedCorners
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ChatRoomImageReceiveItemProvider : ChatRoomBaseItemProvider() {
    /**
     * The row type is the IMAGE value plus the MESSAGE_TYPE_FOR_RECEIVE value. The adapter uses
     * this number to route received image rows to this provider.
     */
    override val itemViewType: Int
        get() = MessageTypeIdEnum.IMAGE.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int
        get() = R.layout.item_conversation_chat_room_image_recation_receive

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        // The base provider's convert runs first, and the image-specific binding follows it.
        super.convert(helper, itemData)
        val item = itemData.item
        val gpWarning = helper.getView<View>(R.id.gpWarning)


        val messageRadius = dimen(context, R.dimen.message_radius)
        // Declared without an initializer. Each branch below assigns it exactly once, which
        // satisfies Kotlin's definite-assignment rule for the reaction code after the if.
        val reactionInfo: List<ReactionInfo>
        if (item.webSocketData == null) {
            // The avatar URL is replaced by null when any one of three things holds:
            // userIsHideForMe is true, blockedMe is "1", or iCanSeePhoto is 0. The default_avatar
            // placeholder is passed on the same load call.
            val profile = if (UserHelper.userIsHideForMe(item.sender.profile) || item.sender.profile.blockedMe == "1" || item.sender.profile.iCanSeePhoto == 0) {
                null
            } else {
                item.sender.profile.avatar
            }
            helper.getView<ImageView>(R.id.imgAvatar).load(profile, "option_circle", placeholder = com.ralrofen.common.R.drawable.default_avatar)
            reactionInfo = item.reactionInfo

            // A detectedStatus of 1 shows the gpWarning group and replaces the message's own
            // dimensions with fixed dimens.
            val isPorn = item.detectedStatus == 1
            gpWarning.visible(isPorn)
            val imageConversation = helper.getView<ImageView>(R.id.image_conversation)
            // For example, with detectedStatus 1 the view always gets porn_photo_width by
            // porn_photo_height, whatever item.width and item.height hold. Otherwise
            // pairWidthAndHeight derives the size from them.
            val reSizeWidthAndHeight = if (isPorn) {
                Pair(dimen(imageConversation, R.dimen.porn_photo_width), dimen(imageConversation, R.dimen.porn_photo_height))
            } else {
                pairWidthAndHeight(item.width, item.height)
            }
            val resizeWidth = reSizeWidthAndHeight.first
            val resizeHeight = reSizeWidthAndHeight.second

            // The layout params are written before the Glide request so the view takes the same
            // size that override() asks Glide to decode to.
            val layoutParams = imageConversation.layoutParams
            layoutParams.width = resizeWidth
            layoutParams.height = resizeHeight
            imageConversation.layoutParams = layoutParams
            // A thumbnail request for the upload-default drawable, rounded with the same corner
            // arguments that getPhotoOption uses. It fills the view until item.url arrives.
            val thumbRequest = Glide.with(imageConversation.context)
                .load(drawable(imageConversation.context, com.ralrofen.common.R.drawable.image_upload_default))
                .transform(CustomRoundedCorners(0, messageRadius, messageRadius, messageRadius))
            // The argument is the same test as isPorn above, so a flagged photo gets the blur
            // step.
            val photoMultiOption: MultiTransformation<Bitmap> = getPhotoOption(item.detectedStatus == 1)
            Glide.with(imageConversation.context)
                .load(item.url)
                .transform(photoMultiOption)
                .apply(RequestOptions().override(resizeWidth, resizeHeight).placeholder(drawable(imageConversation.context, com.ralrofen.common.R.drawable.image_upload_default)))
                .thumbnail(thumbRequest)
                .into(imageConversation)
        } else {
            // The if above proved webSocketData non-null, so the !! here does not throw.
            val webSocketData = item.webSocketData!!
            // This is the same three-way avatar rule as the other branch, split into two nested
            // checks.
            val profile = if (UserHelper.userIsHideForMe(item.sender.profile) || item.sender.profile.blockedMe == "1") {
                null
            } else {
                // The avatar is also hidden when iCanSeePhoto is 0.
                if (item.sender.profile.iCanSeePhoto == 0) {
                    null
                } else {
                    item.sender.profile.avatar
                }
            }
            helper.getView<ImageView>(R.id.imgAvatar).load(profile, "option_circle", placeholder = com.ralrofen.common.R.drawable.default_avatar)
            reactionInfo = webSocketData.reactionInfo

            val isPorn = webSocketData.detectedStatus == 1
            gpWarning.visible(isPorn)
            val imageConversation = helper.getView<ImageView>(R.id.image_conversation)
            val reSizeWidthAndHeight = if (isPorn) {
                Pair(dimen(imageConversation, R.dimen.porn_photo_width), dimen(imageConversation, R.dimen.porn_photo_height))
            } else {
                pairWidthAndHeight(webSocketData.width, webSocketData.height)
            }

            val resizeWidth = reSizeWidthAndHeight.first
            val resizeHeight = reSizeWidthAndHeight.second


            val layoutParams = imageConversation.layoutParams
            layoutParams.width = resizeWidth
            layoutParams.height = resizeHeight
            imageConversation.layoutParams = layoutParams

            val photoMultiOption: MultiTransformation<Bitmap> = getPhotoOption(isPorn)

            val thumbRequest = Glide.with(imageConversation.context)
                .load(drawable(imageConversation.context, com.ralrofen.common.R.drawable.image_upload_default))
                .transform(CustomRoundedCorners(0, messageRadius, messageRadius, messageRadius))
            Glide.with(imageConversation.context)
                .load(webSocketData.url)
                .transform(photoMultiOption)
                .apply(RequestOptions().override(resizeWidth, resizeHeight).placeholder(drawable(imageConversation.context, com.ralrofen.common.R.drawable.image_upload_default)))
                .thumbnail(thumbRequest)
                .into(imageConversation)
        }

        // The reaction container is restyled on every bind, because recycled rows may still carry
        // the background and padding of an earlier message.
        val reactionCl = helper.getView<ConstraintLayout>(R.id.reactionCl)
        // When the chat_room_need_msg_reaction bool is false, the container is reset and
        // handleReaction is not called.
        if (boolean__4(com.ralrofen.common.R.bool.chat_room_need_msg_reaction)) {
            // With no reactions, the container has no background and zero padding, so it wraps
            // only the image.
            if (reactionInfo.isEmpty()) {
                reactionCl.background = null
                reactionCl.setPadding(0, 0, 0, 0)

            } else {
                // With reactions, it gets the shape_text_right background, 8dp padding on the
                // left, right and bottom, and 0 on top.
                reactionCl.background = drawable(context, R.drawable.shape_text_right)
                reactionCl.setPadding(8.dp2Px(), 0, 8.dp2Px(), 8.dp2Px())
            }
            handleReaction(helper,reactionInfo,true)
        }else{
            reactionCl.background = null
            reactionCl.setPadding(0, 0, 0, 0)
        }

    }

    /**
     * The chain runs in list order: CenterCrop, then BlurTransformation(10) only if the photo is
     * flagged, then the rounded corners last. For a non-flagged photo the list is [CenterCrop,
     * CustomRoundedCorners].
     */
    private fun getPhotoOption(isPorn: Boolean): MultiTransformation<Bitmap> {
        val messageRadius = dimen(context, R.dimen.message_radius)
        val transform = mutableListOf<Transformation<Bitmap>>(CenterCrop())
        if (isPorn) {
            transform.add(BlurTransformation(10))
        }
        transform.add(CustomRoundedCorners(0, messageRadius, messageRadius, messageRadius))
        return MultiTransformation(transform)
    }
}
