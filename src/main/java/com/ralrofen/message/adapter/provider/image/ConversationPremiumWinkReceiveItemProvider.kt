/*
 * Binds a received premium wink row. It parses the x_info JSON into a PremiumWinkIconEntity and
 * looks up the matching wink by name and id through PremiumWinkLottieHelper. It then loads that
 * wink's url into the row's image view and starts the animation once the final image is set. Any
 * exception while parsing or looking up is logged, and the row gets no new image.
 */
package com.ralrofen.message.adapter.provider.image

import android.graphics.drawable.Animatable
import android.net.Uri
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.ralrofen.common.helper.PremiumWinkIconEntity
import com.ralrofen.common.helper.PremiumWinkLottieHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationPremiumWinkReceiveItemProvider : MessageBaseItemProvider() {
    /**
     * The view type is the premium wink value plus the receive offset, which keeps it apart from
     * the send provider's plain premium wink value.
     */
    override val itemViewType: Int = (MessageTypeIdEnum.MESSAGE_TYPE_PREMIUM_WINK.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value)
    override val layoutId: Int = R.layout.item_conversation_premium_wink_receive
    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // x_info comes from webSocketData when present, otherwise from the entity itself.
        val jsonStr = if (item.webSocketData == null) item.x_info else item.webSocketData!!.x_info
        try {
            val xInfo = JsonUtil.fromJson(jsonStr, PremiumWinkIconEntity::class.java)
            val entity = PremiumWinkLottieHelper.getPremiumWinkEntityFromXInfo(xInfo.name, xInfo.id)
            // A null lookup result loads nothing, so the view keeps whatever it showed before.
            entity?.let { premiumWinkIconEntity ->
                helper.getView<SimpleDraweeView>(R.id.image_premium_wink_receive).setUriToFresco(
                    Uri.parse(premiumWinkIconEntity.url),
                    object : BaseControllerListener<ImageInfo>() {
                        // animatable is null for a non-animated image, and then nothing is
                        // started.
                        override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                            super.onFinalImageSet(id, imageInfo, animatable)
                            // play the animated wink once it has loaded
                            animatable?.start()
                        }
                    }
                )
            }
        } catch (e: Exception) {
            // Malformed JSON or a failed lookup lands here; only the exception message is logged
            // and binding ends without an image load.
            Flog.e(e.message)
        }

    }

}
