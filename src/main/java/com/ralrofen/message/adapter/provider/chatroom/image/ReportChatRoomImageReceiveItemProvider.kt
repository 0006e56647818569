/*
 * Binds a received image message into its chat row. Data comes from the live socket payload when
 * `webSocketData` is set, and from the message's own fields otherwise. Both branches run the same
 * steps in the same order: avatar, warning group, image view sizing, then a Glide load whose
 * thumbnail is a rounded placeholder. After that, shared code styles the reaction panel and sets
 * the selection checkbox. `getPhotoOption` builds the bitmap transformation chain for the main
 * load. Context, `pairWidthAndHeight` and `handleReaction` come from `ChatRoomBaseItemProvider`.
 */
package com.ralrofen.message.adapter.provider.chatroom.image

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.glideTransform.BlurTransformation
import com.ralrofen.libs.glideTransform.CustomRoundedCorners
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ReportChatRoomImageReceiveItemProvider : ChatRoomBaseItemProvider() {

    /**
     * The view type is the image id plus the receive offset. The send provider uses the image id
     * alone, so the adapter can tell received rows from sent ones by this value.
     */
    override val itemViewType: Int = MessageTypeIdEnum.IMAGE.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId: Int = R.layout.item_report_chat_room_image_recation_receive

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        // Base binding runs first, so the row-specific views below are set after it.
        super.convert(helper, itemData)
        val item = itemData.item

        val groupWarning = helper.getView<View>(R.id.gpWarning)
        val radius = context.dimen(R.dimen.message_radius)


        // Each branch assigns this exactly once, so the shared reaction code after the if/else
        // always has a list.
        val reactions: MutableList<ReactionInfo>
        if (item.webSocketData != null) {
            // 头像加载逻辑
            var photoUrl: String? = null
            // The avatar URL is set only if the sender is not hidden for the user and `blockedMe`
            // is not "1". If `iCanSeePhoto` is 0 it becomes null again, and a null URL shows the
            // default avatar placeholder.
            if (!UserHelper.userIsHideForMe(item.sender.profile) && item.sender.profile.blockedMe != "1") {
                photoUrl = if (item.sender.profile.iCanSeePhoto == 0) null else item.sender.profile.avatar
            }
            helper.getView<ImageView>(R.id.imgAvatar)
                .load(photoUrl, "option_circle", placeholder = com.ralrofen.common.R.drawable.default_avatar)

            reactions = item.webSocketData!!.reactionInfo
            // Only a `detectedStatus` of exactly 1 turns on the blur and shows the warning group.
            // Any other value shows the image normally.
            val needBlur: Boolean = item.webSocketData!!.detectedStatus == 1

            groupWarning.visible(needBlur)

            val iv = helper.getView<ImageView>(R.id.image_conversation)

            // Blurred images always use the fixed dimension resources and ignore the payload size.
            // Unblurred images get their size from the payload width and height through
            // `pairWidthAndHeight`.
            val (resizeWidth, resizeHeight) = if (needBlur) {
                Pair(iv.dimen(R.dimen.porn_photo_width), iv.dimen(R.dimen.porn_photo_height))
            } else {
                pairWidthAndHeight(item.webSocketData!!.width, item.webSocketData!!.height)
            }
            // The layout params are resized before the load so the row takes its final size at
            // once. The same width and height go to `override` below, so the decoded bitmap
            // matches the view.
            val layoutParams = iv.layoutParams
            layoutParams.width = resizeWidth
            layoutParams.height = resizeHeight
            iv.layoutParams = layoutParams

            // This request only loads the local upload-default drawable, rounded like the real
            // image. It is passed as the thumbnail, so it shows until the remote URL finishes
            // loading.
            val simpleOption = Glide.with(iv.context)
                .load(iv.drawable(com.ralrofen.common.R.drawable.image_upload_default))
                .transform(CustomRoundedCorners(0, radius, radius, radius))
            // `webSocketData` is non-null inside this branch, so the condition always takes its
            // second side and gives the same value as `needBlur`.
            val blurOption =
                getPhotoOption(if (item.webSocketData == null) item.detectedStatus == 1 else item.webSocketData!!.detectedStatus == 1)
            Glide.with(iv.context)
                .load(item.webSocketData!!.url)
                .transform(blurOption)
                .apply(
                    RequestOptions().override(resizeWidth, resizeHeight)
                        .placeholder(iv.drawable(com.ralrofen.common.R.drawable.image_upload_default))
                )
                .thumbnail(simpleOption)
                .into(iv)

        } else {
            // 头像加载逻辑
            var photoUrl: String? = null
            if (!UserHelper.userIsHideForMe(item.sender.profile) && item.sender.profile.blockedMe != "1") {
                photoUrl = if (item.sender.profile.iCanSeePhoto == 0) null else item.sender.profile.avatar
            }
            helper.getView<ImageView>(R.id.imgAvatar)
                .load(photoUrl, "option_circle", placeholder = com.ralrofen.common.R.drawable.default_avatar)

            reactions = item.reactionInfo
            val needBlur: Boolean = item.detectedStatus == 1

            groupWarning.visible(needBlur)

            val iv = helper.getView<ImageView>(R.id.image_conversation)
            val (resizeWidth, resizeHeight) = if (needBlur) {
                Pair(iv.dimen(R.dimen.porn_photo_width), iv.dimen(R.dimen.porn_photo_height))
            } else {
                // The stored width and height are used here because there is no socket payload.
                pairWidthAndHeight(item.width, item.height)
            }
            val layoutParams = iv.layoutParams
            layoutParams.width = resizeWidth
            layoutParams.height = resizeHeight
            iv.layoutParams = layoutParams

            val iv1 = helper.getView<ImageView>(R.id.image_conversation)
            val simpleOption = Glide.with(iv1.context)
                .load(iv1.drawable(com.ralrofen.common.R.drawable.image_upload_default))
                .transform(CustomRoundedCorners(0, radius, radius, radius))
            // The flag passed here is the one that chose the fixed size above, so blur and size
            // always agree.
            val blurOption = getPhotoOption(needBlur)
            Glide.with(iv1.context)
                .load(item.url)
                .transform(blurOption)
                .apply(
                    RequestOptions().override(resizeWidth, resizeHeight)
                        .placeholder(iv.drawable(com.ralrofen.common.R.drawable.image_upload_default))
                )
                .thumbnail(simpleOption)
                .into(iv1)
        }
        //获取reaction
        val reactionCl = helper.getView<ConstraintLayout>(R.id.reactionCl)
        // A boolean resource switches the whole reaction feature. When it is false, the panel is
        // cleared and `handleReaction` is never called.
        val needMsgReaction: Boolean = boolean__4(com.ralrofen.common.R.bool.chat_room_need_msg_reaction)
        if (needMsgReaction) {

            // An empty list removes the background and padding so no empty bubble shows. A
            // non-empty list gets the `shape_text_right` background and 8dp padding on the left,
            // right and bottom.
            if (reactions.isEmpty()) {
                reactionCl.background = null
                reactionCl.setPadding(0, 0, 0, 0)
            } else {
                reactionCl.background = context.drawable(R.drawable.shape_text_right)
                reactionCl.setPadding(8.dp2Px(), 0, 8.dp2Px(), 8.dp2Px())
            }

            // This call passes `true` as the third argument; the send provider leaves it out.
            handleReaction(helper, reactions, true)
        } else {
            reactionCl.background = null
            reactionCl.setPadding(0, 0, 0, 0)
        }


        // Rows are recycled, so the checkbox state is set again from `hasSelected` on every bind.
        helper.getView<ImageView>(R.id.cb_check).isSelected = item.hasSelected

    }

    /**
     * `MultiTransformation` applies the list in order. The bitmap is center-cropped first, then
     * blurred if needed, and the rounded corners come last so they also cut the blurred edges. The
     * first corner argument is 0, while the send provider puts its 0 in the second position.
     */
    private fun getPhotoOption(needBlur: Boolean): MultiTransformation<Bitmap> {

        val radius = context.dimen(R.dimen.message_radius)
        val ts = mutableListOf<Transformation<Bitmap>>()
        ts.add(CenterCrop())
        if (needBlur) {
            ts.add(BlurTransformation(10))
        }
        ts.add(CustomRoundedCorners(0, radius, radius, radius))
        return MultiTransformation(ts)
    }
}
