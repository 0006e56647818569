/*
 * Binds a received video message row. After the shared base binding, it loads the message's cover
 * image into the row's cover view. It takes the cover source and size from the entity's
 * webSocketData when that is present, and from the entity itself otherwise.
 */
package com.ralrofen.message.adapter.provider.video

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationVideoReceiverItemProvider : MessageBaseItemProvider() {

    /**
     * The receive view type is the video type plus the receive offset, so it differs from the
     * sender provider's bare video type.
     */
    override val itemViewType = MessageTypeIdEnum.VIDEO.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId = R.layout.item_conversation_video_receive



    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val view = helper.getView<ImageView>(R.id.imgVideoCover)
        if (item.webSocketData == null) {
            var (first, second) = pairWidthAndHeight(item.width, item.height)
            // The decode is sized to the pair from pairWidthAndHeight and prefers 16-bit RGB_565
            // over ARGB_8888, which halves bitmap memory.
            Glide.with(context).load(item.xInfoLocalStatus().cover).format(DecodeFormat.PREFER_RGB_565)
                .apply(RequestOptions().override(first, second)).into(view)
        } else {
            var (first, second) = pairWidthAndHeight(item.webSocketData!!.width, item.webSocketData!!.height)
            Glide.with(context).load(item.webSocketData!!.xInfoLocalStatus().cover)
                .format(DecodeFormat.PREFER_RGB_565).apply(RequestOptions().override(first, second)).into(view)
        }

    }
}
