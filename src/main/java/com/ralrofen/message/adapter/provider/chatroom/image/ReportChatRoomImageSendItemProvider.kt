/*
 * Binds a sent image message into its chat row. For socket-payload messages, `loadChatImage` sizes
 * the view and picks a local file or the remote URL; stored messages are sized and loaded inline
 * from `url`. Both paths round the corners with the second corner square. After the image,
 * `sendMessageStatus` updates the sending-state views. The reaction panel is then styled together
 * with the image's scale type, and the selection checkbox is set.
 */
package com.ralrofen.message.adapter.provider.chatroom.image

import android.net.Uri
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.glideTransform.CustomRoundedCorners
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

import java.io.File

class ReportChatRoomImageSendItemProvider : ChatRoomBaseItemProvider() {

    /**
     * This uses the image id without the receive offset, which keeps sent rows separate from
     * `ReportChatRoomImageReceiveItemProvider`.
     */
    override val itemViewType: Int = MessageTypeIdEnum.IMAGE.value
    override val layoutId: Int = R.layout.item_report_chat_room_image_reaction_send

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val item = itemData.item
        val radius = context.dimen(R.dimen.message_radius)
        val imageView = helper.getView<ImageView>(R.id.image_conversation)


        Flog.e("===ChatRoomImageSendItemProvider==" + JsonUtil.toJson(item))

        // Each branch assigns this exactly once, and the reaction code below reads it.
        val reactions: MutableList<ReactionInfo>
        if (item.webSocketData != null) {
            reactions = item.webSocketData!!.reactionInfo
            // The size is computed here, but `loadChatImage` applies it to the layout params and
            // to the Glide override.
            val (resizeWidth, resizeHeight) = pairWidthAndHeight(item.webSocketData!!.width, item.webSocketData!!.height)
            loadChatImage(helper, item, radius, resizeWidth, resizeHeight)
        } else {
            reactions = item.reactionInfo
            val (resizeWidth, resizeHeight) = pairWidthAndHeight(item.width, item.height)

            // The view is resized before loading, and `override` gets the same size, so the row
            // does not jump when the bitmap arrives.
            val layoutParams = imageView.layoutParams
            layoutParams.width = resizeWidth
            layoutParams.height = resizeHeight
            imageView.layoutParams = layoutParams

            // Unlike the receive provider, there is no thumbnail request and no blur: only the
            // rounded corners and a placeholder.
            Glide.with(imageView.context)
                .load(item.url)
                .transform(CustomRoundedCorners(radius, 0, radius, radius))
                .apply(
                    RequestOptions().override(resizeWidth, resizeHeight)
                        .placeholder(imageView.drawable(com.ralrofen.common.R.drawable.image_upload_default))
                )
                .into(imageView)

        }

        //发送中
        val tvSendStatus = helper.getView<TextView>(R.id.tvSendStatus)
        val sendProgress = helper.getView<TextView>(R.id.sendProgress)
        // The base class's `sendMessageStatus` fills in the status text, the failed icon and the
        // progress view from the item.
        sendMessageStatus(item, tvSendStatus, helper.getView(R.id.img_send_failed), sendProgress)

        //获取reaction
        val reactionCl = helper.getView<ConstraintLayout>(R.id.reactionCl)
        val needMsgReaction: Boolean = boolean__4(com.ralrofen.common.R.bool.chat_room_need_msg_reaction)
        if (needMsgReaction) {
            // The scale type changes with the reaction state. With no reactions, CENTER_CROP fills
            // the view. With reactions, FIT_START pins the image to the start edge inside the
            // padded panel.
            if (reactions.isEmpty()) {
                reactionCl.background = null
                reactionCl.setPadding(0, 0, 0, 0)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            } else {
                reactionCl.background = context.drawable(R.drawable.shape_text_right)
                reactionCl.setPadding(8.dp2Px(), 0, 8.dp2Px(), 8.dp2Px())
                imageView.scaleType = ImageView.ScaleType.FIT_START
            }

            // This call leaves out the third argument that the receive provider passes as `true`.
            handleReaction(helper, reactions)
        } else {
            // With the reaction feature off, the panel and image are reset the same way as for an
            // empty reaction list.
            reactionCl.background = null
            reactionCl.setPadding(0, 0, 0, 0)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        }
        helper.getView<ImageView>(R.id.cb_check).isSelected = item.hasSelected

    }

    /**
     * `item.webSocketData` must be non-null here; its only caller checks this first.
     */
    private fun loadChatImage(
        helper: BaseViewHolder,
        item: ChatMessageViewEntity,
        messageRadius: Int,
        resizeWidth: Int,
        resizeHeight: Int
    ) {
        val imageView = helper.getView<ImageView>(R.id.image_conversation)

        val layoutParams = imageView.layoutParams
        layoutParams.width = resizeWidth
        layoutParams.height = resizeHeight
        imageView.layoutParams = layoutParams

        //本地图片存在时优先使用本地图片
        val imageUrl = if (item.webSocketData!!.localPhotoPath.isNotEmpty()) {
            val uri = Uri.fromFile(File(item.webSocketData!!.localPhotoPath))
            uri.toString()
        } else {
            item.webSocketData!!.url
        }
        // Only when `isWebSocketItemSender()` is true is this local-or-remote `imageUrl` loaded.
        // The other branch always loads the remote URL, with the same corners and placeholder.
        if (item.isWebSocketItemSender()) {
            Glide.with(imageView.context)
                .load(imageUrl)
                .transform(CustomRoundedCorners(messageRadius, 0, messageRadius, messageRadius))
                .apply(
                    RequestOptions().override(resizeWidth, resizeHeight)
                        .placeholder(imageView.drawable(com.ralrofen.common.R.drawable.image_upload_default))
                )
                .into(imageView)
        } else {
            Glide.with(imageView.context)
                .load(item.webSocketData!!.url)
                .transform(CustomRoundedCorners(messageRadius, 0, messageRadius, messageRadius))
                .apply(
                    RequestOptions().override(resizeWidth, resizeHeight)
                        .placeholder(imageView.drawable(com.ralrofen.common.R.drawable.image_upload_default))
                )
                .into(imageView)
        }

    }
}
