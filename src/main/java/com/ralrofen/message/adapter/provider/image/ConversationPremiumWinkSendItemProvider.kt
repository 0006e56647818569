/*
 * Binds a sent premium wink row in the same way as the receive provider, using the send layout and
 * its image view. x_info is parsed into a PremiumWinkIconEntity, and its name and id select a wink
 * through PremiumWinkLottieHelper. The wink's url is loaded, and its animation starts after the
 * final image is set. Exceptions from parsing or lookup are logged and swallowed.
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

class ConversationPremiumWinkSendItemProvider : MessageBaseItemProvider() {
    /**
     * Uses the plain premium wink value, without the receive offset that the receive provider
     * adds.
     */
    override val itemViewType: Int = MessageTypeIdEnum.MESSAGE_TYPE_PREMIUM_WINK.value
    override val layoutId: Int = R.layout.item_conversation_premium_wink_send
    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // Prefers webSocketData's x_info; the entity's own x_info is read only when webSocketData
        // is null.
        val jsonStr = if (item.webSocketData == null) item.x_info else item.webSocketData!!.x_info
        try {
            val xInfo = JsonUtil.fromJson(jsonStr, PremiumWinkIconEntity::class.java)
            val entity = PremiumWinkLottieHelper.getPremiumWinkEntityFromXInfo(xInfo.name, xInfo.id)
            // When no wink matches the name and id, nothing is loaded.
            entity?.let { premiumWinkIconEntity ->
                helper.getView<SimpleDraweeView>(R.id.image_premium_wink_send).setUriToFresco(
                    Uri.parse(premiumWinkIconEntity.url),
                    object : BaseControllerListener<ImageInfo>() {
                        // Starts playback only for animated results; a static image gives a null
                        // animatable.
                        override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                            super.onFinalImageSet(id, imageInfo, animatable)
                            // play the animated wink once it has loaded
                            animatable?.start()
                        }
                    }
                )
            }
        } catch (e: Exception) {
            // Only the message is logged, so a bad x_info leaves the row without a loaded wink.
            Flog.e(e.message)
        }
    }
}
