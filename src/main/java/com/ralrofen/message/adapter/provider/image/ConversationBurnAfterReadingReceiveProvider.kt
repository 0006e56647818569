/*
 * Renders a received burn-after-reading photo row with Glide. The URL and bolt info come from the
 * socket payload when present, otherwise from the stored entity. The bolt info's oppositeReadTime
 * picks one of two states. Above zero, a bundled drawable is shown cropped, blurred, mosaicked and
 * rounded, with the destroyed icon and caption. Otherwise the message's own photo is loaded
 * cropped, blurred and rounded, with the view-prompt icon and caption. Both states share the same
 * placeholder drawable and corner radius.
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

class ConversationBurnAfterReadingReceiveProvider : MessageBaseItemProvider() {

    override val itemViewType: Int get() {
        // The view type is the bolt type plus the receive offset, which keeps it apart from the
        // send provider, which uses the bolt type alone.
        return MessageTypeIdEnum.MESSAGE_TYPE_BOLT.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    }

    override val layoutId: Int get() {
        return R.layout.item_conversation_burn_after_reading_receive
    }

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // The radius goes to three of the four CustomRoundedCorners arguments. The first argument
        // is 0 here, while the send provider puts its 0 second, so the square corner differs
        // between the two bubbles.
        val blurRadius = dimen(context, R.dimen.message_radius)
        val image = helper.getView<ImageView>(R.id.image_conversation_burn_receive)
        val iv_burn_tips = helper.getView<ImageView>(R.id.iv_burn_tips)
        val tv_burn_tips = helper.getView<TextView>(R.id.tv_burn_tips)
        var url: String? = null
        var boltInfo: BoltInfoEntity? = null
        // The socket payload is read first. The stored entity is only consulted when no payload is
        // attached.
        if (item.webSocketData == null) {
            url = item.url
            boltInfo = item.xInfoLocalBoltInfo()
        } else {
            url = item.webSocketData?.url
            boltInfo = item.webSocketData?.xInfoLocalBoltInfo()
        }
        // The `!!` throws if neither source produced bolt info. Only an oppositeReadTime greater
        // than zero selects the destroyed state; zero or less keeps the blurred photo.
        if (boltInfo!!.oppositeReadTime > 0) {
            // Glide applies these transformations in list order: crop, blur, mosaic, then
            // rounding. The corners are therefore cut after the pixel effects.
            val transformBurnIn = MultiTransformation(
                arrayListOf(
                    CenterCrop(),
                    BlurTransformation(),
                    MosaicTransformation(12), CustomRoundedCorners(
                        0, blurRadius, blurRadius, blurRadius
                    )
                )
            )

            iv_burn_tips.setImageResource(com.ralrofen.common.R.drawable.icon_message_burn_after)
            tv_burn_tips.text = string(R.string.photo_has_been_destroyed)
            // In this state the message URL is never loaded; only the local drawable is drawn
            // under the mosaic.
            Glide.with(context).load(com.ralrofen.common.R.drawable.bg_message_blot_iv).transform(transformBurnIn)
                .apply(
                    RequestOptions().placeholder(
                        drawable(
                            context,
                            com.ralrofen.common.R.drawable.image_upload_default
                        )
                    )
                )
                .into(image)
        } else {
            val transformBurnBe = MultiTransformation(
                arrayListOf(
                    CenterCrop(), BlurTransformation(), CustomRoundedCorners(
                        0, blurRadius, blurRadius, blurRadius
                    )
                )
            )
            iv_burn_tips.setImageResource(com.ralrofen.common.R.drawable.icon_message_burn_before)
            tv_burn_tips.text = string(R.string.click_to_view_for_3_seconds)
            // The real photo is loaded here, blurred but without the mosaic pass.
            Glide.with(context).load(url).transform(transformBurnBe).apply(
                RequestOptions().placeholder(
                    drawable(
                        context,
                        com.ralrofen.common.R.drawable.image_upload_default
                    )
                )
            )
                .into(image)
        }
    }
}
