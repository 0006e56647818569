/*
 * Binds a sent custom-sticker row in the chat room list: it sizes the sticker ImageView, loads the
 * picture through Glide with rounded corners, and then shows the send status. Where the picture
 * and its size come from depends on webSocketData: without it the item's own url, width and height
 * are used; with it the values come from webSocketData and loading goes through loadChatImage. On
 * both paths the pair from pairWidthAndHeight is written to the layout params before Glide starts
 * and is also passed to override, so the view and the decoded image share one size.
 */
package com.ralrofen.message.adapter.provider.chatroom.sticker

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.glideTransform.CustomRoundedCorners
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ChatRoomStickerCustomSendItemProvider : ChatRoomBaseItemProvider() {

    /**
     * The bare MESSAGE_TYPE_STICKER_CUSTOM value with no receive offset added, so this provider
     * only gets rows whose view type equals it.
     */
    override val itemViewType = MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value
    override val layoutId = R.layout.item_conversation_chat_room_custom_sticker_reaction_send

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        // The base binding runs first; everything below only touches the sticker image and the two
        // status views.
        super.convert(helper, itemData)
        val item = itemData.item
        // One radius, read from resources, is passed as three of the four CustomRoundedCorners
        // arguments, with 0 as the second, in every load in this class, so both paths give the
        // same shape.
        val pointRadius = context.dimen(R.dimen.message_radius)
        val image = helper.getView<ImageView>(R.id.sticker_conversation)
        // With no webSocketData the message data is read from the item itself, which the receive
        // provider's comments call the history path.
        if(item.webSocketData == null){
            val (w, h) = pairWidthAndHeight(item.width, item.height)
            val lp = image.layoutParams
            lp.width = w
            lp.height = h
            // Reassigning layoutParams makes the view request a new layout; changing lp alone
            // would not by itself do that.
            image.layoutParams = lp
            // The placeholder shows image_upload_default while loading; override makes Glide
            // decode at w by h rather than at the picture's own size.
            Glide.with(image.context)
                .load(item.url)
                .transform(
                    CustomRoundedCorners(
                        pointRadius,
                        0,
                        pointRadius,
                        pointRadius
                    )
                )
                .apply(
                    RequestOptions().override(w, h).placeholder(
                        image.drawable(com.ralrofen.common.R.drawable.image_upload_default)
                    )
                )
                .into(image)
        }else{
            // The !! calls depend on the null check above and on webSocketData staying non-null
            // for the rest of this call.
            val (w, h) = pairWidthAndHeight(
                item.webSocketData!!.width,
                item.webSocketData!!.height
            )
            loadChatImage(helper, item, pointRadius, w, h)
        }

        val sendStatus = helper.getView<TextView>(R.id.tvSendStatus)
        val imgSendFailed = helper.getView<ImageView>(R.id.img_send_failed)
        // This runs on both paths, after the image load has been started.
        sendMessageStatus(item, sendStatus, imgSendFailed)
    }

    /**
     * Loads the sticker for an item that has webSocketData; callers must have checked that it is
     * non-null, because each load here dereferences it with !!. The two branches build the same
     * request with the same url, corners and size, and differ only in the placeholder: when
     * isWebSocketItemSender() is true no placeholder is set.
     */
    private fun loadChatImage(
        helper: BaseViewHolder,
        item: ChatMessageViewEntity,
        messageRadius: Int,
        resizeWidth: Int,
        resizeHeight: Int
    ) {
        // Sizes the view the same way as the history path, so equal size values give the row equal
        // dimensions on both paths.
        val imageView = helper.getView<ImageView>(R.id.sticker_conversation)
        val lp = imageView.layoutParams
        lp.width = resizeWidth
        lp.height = resizeHeight
        imageView.layoutParams = lp
        if (item.isWebSocketItemSender()) {
            Glide.with(imageView.context)
                .load(item.webSocketData!!.url)
                .transform(
                    CustomRoundedCorners(
                        messageRadius,
                        0,
                        messageRadius,
                        messageRadius
                    )
                )
                .apply(RequestOptions().override(resizeWidth, resizeHeight))
                .into(imageView)
        } else {
            Glide.with(imageView.context)
                .load(item.webSocketData!!.url)
                .transform(
                    CustomRoundedCorners(
                        messageRadius,
                        0,
                        messageRadius,
                        messageRadius
                    )
                )
                .apply(
                    RequestOptions().override(resizeWidth, resizeHeight)
                        .placeholder(
                            imageView.drawable(com.ralrofen.common.R.drawable.image_upload_default)
                        )
                )
                .into(imageView)
        }
    }
}
