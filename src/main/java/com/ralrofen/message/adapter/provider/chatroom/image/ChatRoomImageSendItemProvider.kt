/*
 * Binds a sent chat-room image message to its row: it sizes the image view, loads the photo with
 * rounded corners, updates the send status views, and styles the reaction area. Messages without
 * webSocketData load item.url directly. Messages with webSocketData go through loadChatImage,
 * which can load a local file instead. Whether reactions exist also switches the image's scale
 * type.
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
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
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

class ChatRoomImageSendItemProvider : ChatRoomBaseItemProvider() {
    /**
     * Sent images use the bare IMAGE value, without the receive offset that the received-image
     * provider adds.
     */
    override val itemViewType: Int
        get() = MessageTypeIdEnum.IMAGE.value

    override val layoutId: Int
        get() = R.layout.item_conversation_chat_room_image_reaction_send

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val item = itemData.item
        val messageRadius = dimen(context, R.dimen.message_radius)
        val imageConversation = helper.getView<ImageView>(R.id.image_conversation)
        val reactionInfo: List<ReactionInfo>
        // The whole item is serialized to JSON and logged through Flog.e on every bind.
        Flog.e("===ChatRoomImageSendItemProvider==" + JsonUtil.toJson(item))
        if (item.webSocketData == null) {
            reactionInfo = item.reactionInfo
            // pairWidthAndHeight from the base provider turns the message's stored width and
            // height into the view size used below.
            val reSizeWidthAndHeight = pairWidthAndHeight(item.width, item.height)
            val resizeWidth = reSizeWidthAndHeight.first
            val resizeHeight = reSizeWidthAndHeight.second

            val layoutParams = imageConversation.layoutParams
            layoutParams.width = resizeWidth
            layoutParams.height = resizeHeight
            imageConversation.layoutParams = layoutParams
            // There is no thumbnail request here, only the placeholder. The corner arguments put 0
            // second, where the received side puts it first.
            Glide.with(imageConversation.context)
                .load(item.url)
                .transform(CustomRoundedCorners(messageRadius, 0, messageRadius, messageRadius))
                .apply(
                    RequestOptions().override(resizeWidth, resizeHeight).placeholder(drawable(imageConversation.context, com.ralrofen.common.R.drawable.image_upload_default))
                )
                .into(imageConversation)

        } else {
            val webSocketData = item.webSocketData!!
            reactionInfo = webSocketData.reactionInfo
            val reSizeWidthAndHeight = pairWidthAndHeight(webSocketData.width, webSocketData.height)
            // loadChatImage sets the layout params itself, so this branch passes only the computed
            // size.
            loadChatImage(helper, item, messageRadius, reSizeWidthAndHeight.first, reSizeWidthAndHeight.second)
        }


        val tvSendStatus = helper.getView<TextView>(R.id.tvSendStatus)
        val sendProgress = helper.getView<TextView>(R.id.sendProgress)
        val img_send_failed = helper.getView<ImageView>(R.id.img_send_failed)
        // The status text, failure icon and progress view are all refreshed from the same item.
        sendMessageStatus(item, tvSendStatus, img_send_failed, sendProgress)

        val reactionCl = helper.getView<ConstraintLayout>(R.id.reactionCl)
        if (boolean__4(com.ralrofen.common.R.bool.chat_room_need_msg_reaction)) {
            if (reactionInfo.isEmpty()) {
                reactionCl.background = null
                reactionCl.setPadding(0, 0, 0, 0)
                // Without reactions the image uses CENTER_CROP. With reactions it switches to
                // FIT_START. The value is set on every path because the view is reused across
                // rows.
                imageConversation.scaleType = ImageView.ScaleType.CENTER_CROP

            } else {
                reactionCl.background = drawable(context, R.drawable.shape_text_right)
                reactionCl.setPadding(8.dp2Px(), 0, 8.dp2Px(), 8.dp2Px())
                imageConversation.scaleType = ImageView.ScaleType.FIT_START
            }
            // Unlike the received side, handleReaction is called here without a third argument.
            handleReaction(helper, reactionInfo)
        } else {
            reactionCl.background = null
            reactionCl.setPadding(0, 0, 0, 0)
            imageConversation.scaleType = ImageView.ScaleType.CENTER_CROP
        }
    }

    /**
     * Requires item.webSocketData to be non-null, because the !! below throws otherwise. convert
     * calls it only from its webSocketData branch.
     */
    private fun loadChatImage(helper: BaseViewHolder, item: ChatMessageViewEntity, messageRadius: Int, resizeWidth: Int, resizeHeight: Int) {
        val imageConversation = helper.getView<ImageView>(R.id.image_conversation)
        val layoutParams = imageConversation.layoutParams
        layoutParams.width = resizeWidth
        layoutParams.height = resizeHeight
        imageConversation.layoutParams = layoutParams
        val webSocketData = item.webSocketData!!
        // Prefer the local file while the photo is still being sent
        val load = if (webSocketData.localPhotoPath.isNotEmpty()) {
            val localPhotoPath = webSocketData.localPhotoPath
            Uri.fromFile(File(localPhotoPath)).toString()
        } else {
            webSocketData.url
        }
        // The local-or-remote choice is used only when isWebSocketItemSender() is true. Otherwise
        // the remote url is always loaded and localPhotoPath is ignored.
        if (item.isWebSocketItemSender()) {
            Glide.with(imageConversation.context)
                .load(load)
                .transform(CustomRoundedCorners(messageRadius, 0, messageRadius, messageRadius))
                .apply(
                    RequestOptions().override(resizeWidth, resizeHeight).placeholder(drawable(imageConversation.context, com.ralrofen.common.R.drawable.image_upload_default))
                )
                .into(imageConversation)
        } else {
            Glide.with(imageConversation.context)
                .load(webSocketData.url)
                .transform(CustomRoundedCorners(messageRadius, 0, messageRadius, messageRadius))
                .apply(
                    RequestOptions().override(resizeWidth, resizeHeight).placeholder(drawable(imageConversation.context, com.ralrofen.common.R.drawable.image_upload_default))
                )
                .into(imageConversation)
        }
    }
}
