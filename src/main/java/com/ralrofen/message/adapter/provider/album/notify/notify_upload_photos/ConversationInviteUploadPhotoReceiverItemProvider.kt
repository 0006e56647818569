/*
 * Binds a received invite-to-upload-photo chat item. It runs the base binding first. It then takes
 * the caption, image URL, size and photo type from webSocketData when that is non-null, and from
 * the item's own fields otherwise. The size goes through pairWidthAndHeight, and Glide loads the
 * URL into the image view with rounded corners, adding blur first when photoType is 2. The same
 * photoType test picks the placeholder, so the two kinds of photo look different both while
 * loading and after.
 */
package com.ralrofen.message.adapter.provider.album.notify.notify_upload_photos

import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.glideTransform.BlurTransformation
import com.ralrofen.libs.glideTransform.CustomRoundedCorners
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

open class ConversationInviteUploadPhotoReceiverItemProvider() : MessageBaseItemProvider() {
    /**
     * Adding the receive value to the base message type gives this provider a different view type
     * from the sender provider, which uses the base value alone for the same message kind.
     */
    override val itemViewType: Int =
        MessageTypeIdEnum.MESSAGE_TYPE_INVITE_UPLOAD_PHOTO_CHANGES.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId: Int = R.layout.item_conversation_invite_upload_photo_receive
    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // Read on each bind and passed as three of the four CustomRoundedCorners arguments; the
        // first argument is always 0.
        var radius = dimen(context, R.dimen.message_radius)
        // A non-null webSocketData supplies every field shown, and both branches then build the
        // same image request from their own source.
        if (item.webSocketData == null) {
            val img = helper.getView<ImageView>(R.id.image_invite_upload_photo_conversation)
            val resize = pairWidthAndHeight(item.width, item.height)
            val width = resize.first
            val height = resize.second
            val listTransform = mutableListOf<Transformation<Bitmap>>()
            // MultiTransformation applies its list in order, so for photoType 2 the blur runs
            // before the corners are cut; any other value, including 0, gets corners only.
            if (item.photoType == 2){
                listTransform.add(
                    BlurTransformation()
                )
                listTransform.add(CustomRoundedCorners(0, radius, radius, radius))
            }else{
                listTransform.add(
                    CustomRoundedCorners(
                        0,
                        radius,
                        radius,
                        radius
                    )
                )
            }
            // override makes Glide decode at the pair returned by pairWidthAndHeight rather than
            // at the view's size; the placeholder shows until the load finishes.
            Glide.with(img.context).load(item.url)
                .transform(MultiTransformation(listTransform)).apply(
                    RequestOptions()
                        .override(width, height)
                        .placeholder(
                            if (item.photoType == 2)
                                img.drawable(com.ralrofen.common.R.drawable.upload_private_photo_notify_place_holder)
                            else
                                img.drawable(com.ralrofen.common.R.drawable.image_upload_default)
                        )
                ).into(img)
            helper.setText(R.id.tv_conversation, item.message)
        } else {
            helper.setText(R.id.tv_conversation, item.webSocketData!!.content)
            val img = helper.getView<ImageView>(R.id.image_invite_upload_photo_conversation)
            val resize = pairWidthAndHeight(item.webSocketData!!.width, item.webSocketData!!.height)
            val width = resize.first
            val height = resize.second
            val listTransform = mutableListOf<Transformation<Bitmap>>()
            // Same photoType 2 rule as the local branch, read from webSocketData instead.
            if (item.webSocketData!!.photoType == 2){
                listTransform.add(
                    BlurTransformation()
                )
                listTransform.add(CustomRoundedCorners(0, radius, radius, radius))
            }else{
                listTransform.add(
                    CustomRoundedCorners(
                        0,
                        radius,
                        radius,
                        radius
                    )
                )
            }
            Glide.with(img.context).load(item.webSocketData!!.url)
                .transform(MultiTransformation(listTransform)).apply(
                    RequestOptions()
                        .override(width, height)
                        .placeholder(
                            if (item.webSocketData!!.photoType == 2)
                                img.drawable(com.ralrofen.common.R.drawable.upload_private_photo_notify_place_holder)
                            else
                                img.drawable(com.ralrofen.common.R.drawable.image_upload_default)
                        )
                ).into(img)
        }
    }
}
