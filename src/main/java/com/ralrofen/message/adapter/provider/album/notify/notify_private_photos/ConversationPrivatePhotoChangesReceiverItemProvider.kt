/*
 * Renders a received notice that the other user changed their private photos: a rounded image, the
 * notice text and a photo count. convert reads its values from one of two sources, the item's own
 * fields when webSocketData is null and the webSocketData object otherwise. Both branches take the
 * same steps: size the image with pairWidthAndHeight, choose a placeholder from the album status,
 * and choose a singular or plural count string.
 */
package com.ralrofen.message.adapter.provider.album.notify.notify_private_photos

import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.glideTransform.CustomRoundedCorners
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import android.widget.ImageView

// upload
open class ConversationPrivatePhotoChangesReceiverItemProvider : MessageBaseItemProvider() {
    override val itemViewType: Int get() {
        // The receive offset keeps this type apart from the sender provider, which uses the bare
        // notify value.
        return MessageTypeIdEnum.MESSAGE_TYPE_UPLOAD_PRIVATE_PHOTO_NOTIFY_OTHERS.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    }

    override val layoutId: Int get() {
        return R.layout.item_conversation_album_private_photo_changes_receive
    }

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // Passed true on every bind, whatever the item holds.
        visible(helper.getView<View>(R.id.clUploadPrivatePhoto), true)

        // One radius from resources is applied to all four corners of the image.
        val round = dimen(context, R.dimen.message_radius)

        if (item.webSocketData == null) {
            val view = helper.getView<ImageView>(R.id.image_private_changes_notify_others_conversation)

            // The returned pair becomes the Glide override size, with first as width and second as
            // height.
            val wh = pairWidthAndHeight(item.width,item.height)
            // Status 1 shows the image_upload_default placeholder while loading; any other status
            // shows upload_private_photo_notify_place_holder.
            Glide.with(view.context).load(item.url)
                .transform(CustomRoundedCorners(round, round, round, round))
                .apply(
                    RequestOptions()
                        .override(wh.first, wh.second)
                        .placeholder(
                            if (item.privateAlbumStatus==1)drawable(
                                view.context,
                                com.ralrofen.common.R.drawable.image_upload_default
                            ) else
                            drawable(
                                view.context,
                                com.ralrofen.common.R.drawable.upload_private_photo_notify_place_holder
                            ))
                )
                .into(view)
            helper.setText(R.id.tv_conversation, item.message)
            // A count of 1 or less, 0 included, uses private_photo_count; a count of 3, for
            // example, uses private_photos_count.
            helper.setText(R.id.privatePhoto,if (item.privatePhotoCount<=1) String.format(string(R.string.private_photo_count),item.privatePhotoCount) else String.format(string(R.string.private_photos_count),item.privatePhotoCount))
        } else {
            // This uses the same singular/plural split, but the count comes from webSocketData;
            // the !! reads rely on this branch running only when webSocketData is non-null.
            helper.setText(R.id.privatePhoto,if (item.webSocketData!!.privatePhotoCount<=1)String.format(string(R.string.private_photo_count),item.webSocketData!!.privatePhotoCount) else String.format(string(R.string.private_photos_count),item.webSocketData!!.privatePhotoCount))

            // Here the text comes from webSocketData.content, where the other branch uses
            // item.message.
            helper.setText(
                R.id.tv_conversation,
                item.webSocketData!!.content
            )
            val view =
                helper.getView<ImageView>(R.id.image_private_changes_notify_others_conversation)
            val wh = pairWidthAndHeight(item.webSocketData!!.width,item.webSocketData!!.height)
            // This mirrors the other branch's Glide call, with the URL, size and placeholder
            // status taken from webSocketData.
            Glide.with(view.context).load(item.webSocketData!!.url)
                .transform(CustomRoundedCorners(round, round, round, round))
                .apply(
                    RequestOptions()
                        .override(wh.first, wh.second)
                        .placeholder(
                            if (item.webSocketData!!.privateAlbumStatus==1) drawable(
                                view.context,
                                com.ralrofen.common.R.drawable.image_upload_default
                            ) else drawable(
                                view.context,
                                com.ralrofen.common.R.drawable.upload_private_photo_notify_place_holder
                            )
                        )
                )
                .into(view)
        }
    }

}
