/*
 * Binds a sent image message in the report history list. It sizes and loads the picture, shows a
 * delivery status line with an upload progress label, draws up to three reaction icons and sets
 * the selection state. convert reads from the item itself when webSocketData is null and from
 * webSocketData otherwise. Only the second path shows a real status, through a chain keyed on
 * messageStatus, and it hands image loading to loadChatImage, which picks between the local file
 * and the remote url. The image's scale type follows the reaction state and is FIT_START only
 * while reaction icons are drawn.
 */
package com.ralrofen.message.adapter.provider.image

import android.annotation.SuppressLint
import android.net.Uri
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.glideTransform.CustomRoundedCorners
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import java.io.File

/**
 * Provider for sent image rows, registered under IMAGE.value without the receive value that the
 * receiver provider adds to its key.
 */
class ReportHistoryImageSendItemProvider : MessageBaseItemProvider() {

    /**消息类型和处理者类型*/
    override val itemViewType: Int = MessageTypeIdEnum.IMAGE.value

    override val layoutId: Int = R.layout.item_report_history_image_send

    /**
     * The views used across branches are fetched once up front. The if-expression then fills the
     * image and status views and yields the reaction list drawn below.
     */
    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val messageRadius = dimen(context, R.dimen.message_radius)
        val tvSendStatus = helper.getView<TextView>(R.id.tvSendStatus)
        val sendProgress = helper.getView<TextView>(R.id.sendProgress)
        val imgSendFailed = helper.getView<ImageView>(R.id.img_send_failed)
        val image = helper.getView<ImageView>(R.id.image_conversation)
        // Serializes the whole item to JSON and logs it at error level on every bind.
        Flog.e("===ConversationImageSendItemProvider==" + JsonUtil.toJson(item))

        // Without webSocketData the row shows no status: the progress label is hidden, the status
        // text is empty in the sub-theme color, the failed icon is hidden and the image comes from
        // item.url.
        val reactionList = if (item.webSocketData == null) {
            visible(sendProgress, false)
            tvSendStatus.text = ""
            tvSendStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
            // One size pair feeds both the layout params and the Glide override, so the view and
            // the decoded bitmap match. The corner arguments here put 0 second, where the receiver
            // puts it first.
            val (resizeWidth, resizeHeight) = pairWidthAndHeight(item.width, item.height)

            image.layoutParams = image.layoutParams.apply {
                width = resizeWidth
                height = resizeHeight
            }
            /*load image file*/
            Glide.with(image.context)
                .load(item.url)
                .transform(CustomRoundedCorners(messageRadius, 0, messageRadius, messageRadius))
                .apply(RequestOptions().override(resizeWidth, resizeHeight).placeholder(
                    drawable(image.context, com.ralrofen.common.R.drawable.image_upload_default)))
                .into(image)

            visible(imgSendFailed, false)
            item.reactionInfo
        } else {
            // Non-null by the branch condition. The same size pair is handed to loadChatImage,
            // which sets the layout params itself.
            val it = item.webSocketData!!
            val (resizeWidth, resizeHeight) = pairWidthAndHeight(it.width, it.height)
            loadChatImage(helper, item, messageRadius, resizeWidth, resizeHeight)

            // Each status arm below, the fallback included, sets the status text, its color, the
            // failed icon and the progress label, so nothing from a reused row carries over.
            val messageStatus = it.messageStatus
            if (messageStatus == MessageStatusEnum.SENDING.value) {
                tvSendStatus.text = string(R.string.label_sending)
                visible(imgSendFailed, false)
                val colorInt = color(context, com.ralrofen.common.R.color.text_sub_theme)

                tvSendStatus.setTextColor(colorInt)
                /*sending*/
                if (it.progress >= 100) visible(sendProgress,
                    false) else visible(sendProgress, true)

                // The progress label is visible only below 100, but its text is refreshed either
                // way: progress 40 shows the label formatted with "40", while progress 100 hides
                // the label.
                val progressText = string(R.string.send_message_progress, it.progress.toString())
                sendProgress.text = progressText


            } else if (messageStatus == MessageStatusEnum.SEND_SUCCESS.value) {
                /*send success*/
                tvSendStatus.text = string(R.string.label_delivered)
                visible(imgSendFailed, false)
                val colorInt = color(context, com.ralrofen.common.R.color.text_sub_theme)
                tvSendStatus.setTextColor(colorInt)
                visible(sendProgress, false)
            } else if (messageStatus == MessageStatusEnum.SEND_FAILED.value) {
                /*send failed*/
                tvSendStatus.text = string(R.string.label_not_delivered)
                // Only the failed state uses message_not_delivered_color and shows
                // img_send_failed.
                val colorInt = color(context, com.ralrofen.common.R.color.message_not_delivered_color)
                tvSendStatus.setTextColor(colorInt)
                visible(imgSendFailed, true)
                visible(sendProgress, false)
            } else if (messageStatus == MessageStatusEnum.READ.value) {
                /*read*/
                tvSendStatus.text = string(R.string.label_read)
                visible(imgSendFailed, false)
                val colorInt = color(context, com.ralrofen.common.R.color.text_sub_theme)
                tvSendStatus.setTextColor(colorInt)
                visible(sendProgress, false)
            } else {
                // Any other status value is shown as its raw number, so an unmatched state still
                // appears in the row.
                tvSendStatus.text = it.messageStatus.toString()
                visible(imgSendFailed, false)
                val colorInt = color(context, com.ralrofen.common.R.color.text_sub_theme)
                tvSendStatus.setTextColor(colorInt)
                visible(sendProgress, false)
            }
            it.reactionInfo
        }

        val reactionCl = helper.getView<ConstraintLayout>(R.id.reactionCl)
        // Unlike the receiver, each path here also sets the image scale type: CENTER_CROP when the
        // flag is off or the list is empty, and FIT_START when icons are drawn.
        if (boolean(com.ralrofen.common.R.bool.need_msg_reaction)) {

            val reactionOne = helper.getView<ImageView>(R.id.img_reaction_first)
            val reactionTwo = helper.getView<ImageView>(R.id.img_reaction_two)
            val reactionThree = helper.getView<ImageView>(R.id.img_reaction_three)
            if (reactionList.isEmpty()) {
                visible(reactionOne, false)
                visible(reactionTwo, false)
                visible(reactionThree, false)
                reactionCl.background = null
                reactionCl.setPadding(0, 0, 0, 0)
                image.scaleType = ImageView.ScaleType.CENTER_CROP
            } else {
                // The container gets the shape_text_right background with 8dp padding on left,
                // right and bottom and none on top.
                reactionCl.background = drawable(context, R.drawable.shape_text_right)
                reactionCl.setPadding(8.dp2Px(), 0, 8.dp2Px(), 8.dp2Px())
                image.scaleType = ImageView.ScaleType.FIT_START
                // The icons are hidden before the when reveals one to three of them. Larger sizes
                // show the first three.
                visible(reactionOne, false)
                visible(reactionTwo, false)
                visible(reactionThree, false)
                // Each shown icon gets the drawable that getReactionDrawable returns for that
                // entry's type; size 0 never reaches this when because of the isEmpty check above.
                when(reactionList.size){
                    1 -> {
                            visible(reactionOne, true)
                            reactionOne.setImageDrawable(getReactionDrawable(reactionList[0].type))
                    }
                    2 -> {
                            visible(reactionOne, true)
                            reactionOne.setImageDrawable(getReactionDrawable(reactionList[0].type))
                            visible(reactionTwo, true)
                            reactionTwo.setImageDrawable(getReactionDrawable(reactionList[1].type))

                    }
                    else -> {
                            visible(reactionOne, true)
                            reactionOne.setImageDrawable(getReactionDrawable(reactionList[0].type))
                            visible(reactionTwo, true)
                            reactionTwo.setImageDrawable(getReactionDrawable(reactionList[1].type))
                            visible(reactionThree, true)
                            reactionThree.setImageDrawable(getReactionDrawable(reactionList[2].type))
                    }
                }
            }
        }else{
            // With reactions turned off the icons are left as they are, and only the container and
            // the scale type are reset.
            reactionCl.background = null
            reactionCl.setPadding(0, 0, 0, 0)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
        }
        // Selection is mirrored onto both the checkbox and the send_image container on every bind,
        // so a reused row matches item.hasSelected.
        helper.getView<ImageView>(R.id.cb_check)
            .isSelected = item.hasSelected
        helper.getView<LinearLayout>(R.id.send_image).isSelected = item.hasSelected

    }

    /**
     * Sets the view size, then loads the picture with the same corner rounding in both cases. When
     * item.isWebSocketItemSender() is true it decodes webSocketData.localPhotoPath at the override
     * size, with the same file as a thumbnail request; otherwise it loads webSocketData.url with
     * the default upload placeholder. It is only called from the non-null webSocketData branch of
     * convert, which is what makes the !! below hold.
     */
    private fun loadChatImage(
        helper: BaseViewHolder,
        item: ChatMessageViewEntity,
        messageRadius: Int,
        resizeWidth: Int,
        resizeHeight: Int
    ) {
        val image = helper.getView<ImageView>(R.id.image_conversation)
        image.layoutParams = image.layoutParams.apply {
            width = resizeWidth
            height = resizeHeight
        }
        val webSocketData = item.webSocketData!!
        val localPhotoPath = webSocketData.localPhotoPath
        // Uri.fromFile turns the local path into a file-scheme Uri string. It is built before the
        // branch, so it is computed even when the remote url is the one loaded.
        val thumbnail2 = Uri.fromFile(File(localPhotoPath)).toString()
        if (item.isWebSocketItemSender()) {
            // The local request sets no placeholder; Glide shows this thumbnail request's result
            // until the full load finishes.
            val thumbnail = Glide.with(image.context)
                .load(thumbnail2)

            Glide.with(image.context)
                .load(webSocketData.localPhotoPath)
                .transform(CustomRoundedCorners(messageRadius,
                    0,
                    messageRadius,
                    messageRadius))
                .apply(RequestOptions().override(resizeWidth, resizeHeight))
                .thumbnail(thumbnail)
                .into(image)
        } else {
            Glide.with(image.context)
                .load(webSocketData.url)
                .transform(CustomRoundedCorners(messageRadius,
                    0,
                    messageRadius,
                    messageRadius))
                .apply(RequestOptions().override(resizeWidth, resizeHeight).placeholder(
                    drawable(image.context, com.ralrofen.common.R.drawable.image_upload_default)))
                .into(image)
        }
    }

}
