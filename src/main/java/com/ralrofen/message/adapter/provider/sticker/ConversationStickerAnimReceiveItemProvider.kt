/*
 * Binds a received animated sticker. The message text is turned into an asset key, and the row
 * plays that asset as an animated PNG; when there is no key, it shows the unsupported tip. The
 * text comes from the socket message when present, else from the stored one.
 */
package com.ralrofen.message.adapter.provider.sticker

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.penfeizhou.animation.apng.APNGDrawable
import com.github.penfeizhou.animation.loader.AssetStreamLoader
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.ChatStickerHelper
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationStickerAnimReceiveItemProvider : MessageBaseItemProvider() {
    override val itemViewType: Int get() {
        return MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    }

    override val layoutId: Int get() {
        return R.layout.item_conversation_sticker_anim_receive
    }

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val imgAnim = helper.getView<ImageView>(R.id.image_anim)
        val unSupportTips = helper.getView<TextView>(R.id.unsupported_tips)
        // A null key is a sticker this version does not know: the tip shows instead.
        val cacheKey = ChatStickerHelper.getJson(item.webSocketData?.message ?: item.message)
        // Both branches set both views, so a recycled row that last showed the other case is put
        // right.
        if (cacheKey == null) {
            unSupportTips.visible()
            imgAnim.gone()
        } else {
            unSupportTips.gone()
            imgAnim.visible()
            // A new APNGDrawable is built on each bind, reading the asset named by the key through
            // the adapter's context.
            imgAnim.setImageDrawable(APNGDrawable(AssetStreamLoader(context, cacheKey)))
        }
    }
}
