/*
 * Binds a received animated-sticker message in the chat-room report list. The sticker asset name
 * comes from the socket payload when one is attached, and from the stored message otherwise. The
 * sender avatar is loaded with the same hiding rules on both paths. A resolved name plays as an
 * APNG from app assets, and a null one shows the unsupported tip.
 */
package com.ralrofen.message.adapter.provider.chatroom.sticker.report

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.penfeizhou.animation.apng.APNGDrawable
import com.github.penfeizhou.animation.loader.AssetStreamLoader
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.ChatStickerHelper
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ReportChatRoomStickerAnimReceiveItemProvider : ChatRoomBaseItemProvider() {
    /**
     * The view type is the animated-sticker type id plus the receive offset; the send provider
     * registers the bare type id.
     */
    override val itemViewType = MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value +
            MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId = R.layout.item_chat_room_report_ticker_anim_receive

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val item = itemData.item
        val ivAnimSticker = helper.getView<ImageView>(R.id.image_anim)
        val unsupportedTips = helper.getView<TextView>(R.id.unsupported_tips)
        val assetName = if (item.webSocketData == null) {
            val assetName = ChatStickerHelper.getJson(item.message)

            helper.getView<ImageView>(R.id.imgAvatar).load(
                item.sender.profile.avatar.takeUnless {
                    UserHelper.userIsHideForMe(item.sender.profile) || item.sender.profile.blockedMe == "1" ||
                            item.sender.profile.iCanSeePhoto == 0
                },
                "option_circle", false, com.ralrofen.common.R.drawable.default_avatar
            )

            assetName
        } else {
            val assetName = ChatStickerHelper.getJson(item.webSocketData!!.message)

            helper.getView<ImageView>(R.id.imgAvatar).load(
                item.sender.profile.avatar.takeUnless {
                    UserHelper.userIsHideForMe(item.sender.profile) || item.sender.profile.blockedMe == "1" ||
                            item.sender.profile.iCanSeePhoto == 0
                },
                "option_circle", false, com.ralrofen.common.R.drawable.default_avatar
            )

            assetName
        }
        // Each branch sets the visibility of both views, because a recycled row may still carry
        // the other state.
        if (assetName == null) {
            unsupportedTips.visible()
            ivAnimSticker.gone()
        } else {
            unsupportedTips.gone()
            ivAnimSticker.visible()
            // A new APNGDrawable streams the named file from the app's assets on each bind.
            val apngDrawable = APNGDrawable(AssetStreamLoader(context, assetName))
            ivAnimSticker.setImageDrawable(apngDrawable)
        }
        helper.getView<ImageView>(R.id.cb_check).isSelected = item.hasSelected
    }

}
