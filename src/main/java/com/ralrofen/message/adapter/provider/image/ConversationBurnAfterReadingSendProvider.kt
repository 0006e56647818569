/*
 * Renders a sent burn-after-reading photo row in the same way as the receive provider. It differs
 * in three ways: the view type has no receive offset, the state test reads iReadTime instead of
 * oppositeReadTime, and the square corner is the second CustomRoundedCorners argument. The URL and
 * bolt info come from the socket payload when present, otherwise from the stored entity. A
 * positive read time shows a mosaicked bundled drawable with the destroyed caption; otherwise the
 * message's photo loads blurred with the view-prompt caption.
 */
package com.ralrofen.message.adapter.provider.image

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.BoltInfoEntity
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.glideTransform.BlurTransformation
import com.ralrofen.libs.glideTransform.CustomRoundedCorners
import com.ralrofen.libs.glideTransform.MosaicTransformation
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationBurnAfterReadingSendProvider : MessageBaseItemProvider() {
    override val itemViewType: Int get() {
        // Using the bare bolt type makes this the send-side match; receive rows add the receive
        // offset.
        return MessageTypeIdEnum.MESSAGE_TYPE_BOLT.value
    }

    override val layoutId: Int get() {
        return R.layout.item_conversation_burn_after_reading_send
    }

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // The second CustomRoundedCorners argument below is 0, so one corner stays square while
        // the other three use this radius.
        val blurRadius = dimen(context, R.dimen.message_radius)
        val image = helper.getView<ImageView>(R.id.image_conversation_burn_send)
        val iv_burn_tips = helper.getView<ImageView>(R.id.iv_burn_tips)
        val tv_burn_tips = helper.getView<TextView>(R.id.tv_burn_tips)
        var url: String? = null
        var boltInfo: BoltInfoEntity? = null
        // The socket payload wins whenever it is attached; the stored fields are the fallback.
        if (item.webSocketData == null) {
            url = item.url
            boltInfo = item.xInfoLocalBoltInfo()
        } else {
            url = item.webSocketData?.url
            boltInfo = item.webSocketData?.xInfoLocalBoltInfo()
        }
        // The `!!` throws when no bolt info exists. A zero or negative iReadTime keeps the row in
        // the viewable state.
        if (boltInfo!!.iReadTime > 0) {
            // The list order matters: cropping first fixes the frame that blur and mosaic act on,
            // and rounding last clips the finished image.
            val transformBurnIn = MultiTransformation(arrayListOf(
                CenterCrop(),
                BlurTransformation(),
                MosaicTransformation(12),
                CustomRoundedCorners(blurRadius, 0, blurRadius, blurRadius)
            )
            )
            iv_burn_tips.setImageResource(com.ralrofen.common.R.drawable.icon_message_burn_after)
            tv_burn_tips.text = string(R.string.photo_has_been_destroyed)
            // The message URL is not used in the destroyed state; the bundled drawable is shown
            // instead.
            Glide.with(context).load(com.ralrofen.common.R.drawable.bg_message_blot_iv).transform(transformBurnIn).apply(
                RequestOptions().placeholder(
                    drawable(
                        context,
                        com.ralrofen.common.R.drawable.image_upload_default
                    )
                )
            ).into(image)
        } else {
            val transformBurnBe = MultiTransformation(arrayListOf(
                CenterCrop(), BlurTransformation(), CustomRoundedCorners(blurRadius, 0, blurRadius, blurRadius)
            )
            )
            iv_burn_tips.setImageResource(com.ralrofen.common.R.drawable.icon_message_burn_before)
            tv_burn_tips.text = string(R.string.click_to_view_for_3_seconds)
            // The message's own photo is loaded, blurred only, with the same placeholder as the
            // destroyed state.
            Glide.with(context).load(url).transform(transformBurnBe).apply(RequestOptions().placeholder(drawable(context, com.ralrofen.common.R.drawable.image_upload_default))).into(image)
        }
    }


}
