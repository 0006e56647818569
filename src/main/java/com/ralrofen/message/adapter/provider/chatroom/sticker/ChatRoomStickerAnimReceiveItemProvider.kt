/*
 * Binds a received animated sticker in a chat room. It first resolves an asset path with
 * ChatStickerHelper.getJson, and as a side step it loads the sender's avatar. If no path comes
 * back, it shows an unsupported notice. Otherwise it plays the asset as an APNG from the app's
 * assets.
 */
package com.ralrofen.message.adapter.provider.chatroom.sticker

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

class ChatRoomStickerAnimReceiveItemProvider : ChatRoomBaseItemProvider() {
    /**
     * The sticker value plus the receive offset tells this row apart from
     * ChatRoomStickerAnimSendItemProvider, which uses the plain value.
     */
    override val itemViewType =
        MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId = R.layout.item_chat_room_sticker_anim_receive

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val item = itemData.item
        val imgAnim = helper.getView<ImageView>(R.id.image_anim)
        val unsupportedTips = helper.getView<TextView>(R.id.unsupported_tips)
        // A history item reads the sticker payload from item.message, and a live item reads it
        // from webSocketData.message. Both branches load the avatar inside also, so the avatar is
        // set even when the path is null.
        val animUrl =
            if (item.webSocketData == null) {
                ChatStickerHelper.getJson(item.message).also {
                    // History items pass a null avatar when the sender is hidden for me, has
                    // blocked me or iCanSeePhoto is 0. default_avatar is the placeholder.
                    val avatar =
                        if (UserHelper.userIsHideForMe(item.sender.profile) || item.sender.profile.blockedMe == "1" || item.sender.profile.iCanSeePhoto == 0) null else item.sender.profile.avatar
                    helper.getView<ImageView>(R.id.imgAvatar).load(
                        avatar,
                        "option_circle",
                        placeholder = com.ralrofen.common.R.drawable.default_avatar
                    )
                }
            } else {
                // This branch runs only when the check above found webSocketData non-null. The
                // avatar still comes from item.sender.profile, not from webSocketData.
                ChatStickerHelper.getJson(item.webSocketData!!.message).also {
                    val avatar =
                        when {
                            // The three conditions give the same result as the single boolean in
                            // the history branch. If any one of them holds, the avatar is null and
                            // the placeholder shows.
                            UserHelper.userIsHideForMe(item.sender.profile) -> null
                            item.sender.profile.blockedMe == "1" -> null
                            item.sender.profile.iCanSeePhoto == 0 -> null
                            else -> item.sender.profile.avatar
                        }
                    helper.getView<ImageView>(R.id.imgAvatar).load(
                        avatar,
                        "option_circle",
                        placeholder = com.ralrofen.common.R.drawable.default_avatar
                    )
                }
            }

        // A null path means getJson could not resolve the sticker. The return skips the APNG
        // setup.
        if (animUrl == null) {
            unsupportedTips.visible()
            imgAnim.gone()
            return
        }

        // Both views are set on every bind, so a recycled row does not keep the unsupported state
        // of an earlier item.
        unsupportedTips.gone()
        imgAnim.visible()
        // AssetStreamLoader reads animUrl as a path in the app's assets, not as a network address.
        imgAnim.setImageDrawable(APNGDrawable(AssetStreamLoader(context, animUrl)))
    }
}
