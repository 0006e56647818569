/*
 * Binds an outgoing image message row: it sizes the image view, loads the picture, shows the
 * delivery status and draws up to three reaction icons. convert first lets MessageBaseItemProvider
 * bind the shared parts, then takes one of two paths. An entity with no webSocketData uses its own
 * url, size and reactions. An entity carrying webSocketData uses that object's fields and goes
 * through loadChatImage and the status switch. Both paths fill listReaction, which the reaction
 * block reads afterwards, and both set the visibility of the progress text and failure icon, so a
 * recycled row does not keep a previous message's state for them.
 */
package com.ralrofen.message.adapter.provider.image

import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import java.io.File

class ConversationImageSendItemProvider : MessageBaseItemProvider() {
    override val itemViewType: Int = MessageTypeIdEnum.IMAGE.value
    override val layoutId: Int = R.layout.item_conversation_image_reaction_send
    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val tvSendStatus = helper.getView<TextView>(R.id.tvSendStatus)
        val tvProgress = helper.getView<TextView>(R.id.sendProgress)
        val imgSendFail = helper.getView<ImageView>(R.id.img_send_failed)
        val image_conversation = helper.getView<SimpleDraweeView>(R.id.image_conversation)
        "===ConversationImageSendItemProvider==${JsonUtil.toJson(item)}".apply { Flog.e(this) }
        // Starts empty and is replaced by one of the two branches below; the reaction block reads
        // it only after that choice.
        var listReaction = emptyList<ReactionInfo>()
        // In this branch the progress text and failure icon are always hidden, and the send status
        // text is cleared.
        if (item.webSocketData == null) {
            listReaction = item.reactionInfo
            tvSendStatus.text = ""
            visible(tvProgress, false)
            // pairWidthAndHeight turns the stored width and height into the view size, and the
            // params are assigned back so the view lays out again with that size.
            val (resizeWidth, resizeHeight) = pairWidthAndHeight(item.width, item.height)
            val layoutParams = image_conversation.layoutParams
            layoutParams.width = resizeWidth
            layoutParams.height = resizeHeight
            image_conversation.layoutParams = layoutParams
            val uri = Uri.parse(item.url)
            image_conversation.setUriToFresco(uri)
            visible(imgSendFail, false)
        } else {
            listReaction = item.webSocketData!!.reactionInfo
            val (resizeWidth, resizeHeight) = pairWidthAndHeight(item.webSocketData!!.width, item.webSocketData!!.height)
            // loadChatImage applies the same resize as the branch above and then chooses the image
            // source itself.
            loadChatImage(helper, item, resizeWidth, resizeHeight)
            // Maps messageStatus to a label and a color. Only SEND_FAILED shows the failure icon
            // and uses the not-delivered color, and only SENDING can show the progress text.
            if (item.webSocketData!!.messageStatus == MessageStatusEnum.SENDING.value) {
                tvSendStatus.text = string(R.string.label_sending)
                visible(imgSendFail, false)
                tvSendStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                // Progress of 100 or more hides the percentage, so an upload that is finished but
                // still in SENDING shows only the sending label. For example, progress 42 shows
                // the text and progress 100 hides it.
                if (item.webSocketData!!.progress >= 100) {
                    visible(tvProgress, false)
                } else {
                    visible(tvProgress, true)
                }
                tvProgress.text = string(R.string.send_message_progress, item.webSocketData!!.progress.toString())
            } else if (item.webSocketData!!.messageStatus == MessageStatusEnum.SEND_SUCCESS.value) {
                tvSendStatus.text = string(R.string.label_delivered)
                visible(imgSendFail, false)
                tvSendStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                visible(tvProgress, false)
            } else if (item.webSocketData!!.messageStatus == MessageStatusEnum.SEND_FAILED.value) {
                tvSendStatus.text = string(R.string.label_not_delivered)
                tvSendStatus.setTextColor(color(context, com.ralrofen.common.R.color.message_not_delivered_color))
                visible(imgSendFail, true)
                visible(tvProgress, false)
            } else if (item.webSocketData!!.messageStatus == MessageStatusEnum.READ.value) {
                tvSendStatus.text = string(R.string.label_read)
                visible(imgSendFail, false)
                tvSendStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                visible(tvProgress, false)
            } else {
                // Any other status value is shown as its raw number, with the failure icon and
                // progress hidden.
                tvSendStatus.text = item.webSocketData!!.messageStatus.toString()
                visible(imgSendFail, false)
                tvSendStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                visible(tvProgress, false)
            }
        }
        // reaction
        val reactionCl = helper.getView<ConstraintLayout>(R.id.reactionCl)
        // Reactions are drawn only when boolean__4 returns true for need_msg_reaction; otherwise
        // the container falls back to the no-reaction look below.
        if (boolean__4(com.ralrofen.common.R.bool.need_msg_reaction)) {
            val firstView = helper.getView<ImageView>(R.id.img_reaction_first)
            val twoView = helper.getView<ImageView>(R.id.img_reaction_two)
            val threeView = helper.getView<ImageView>(R.id.img_reaction_three)
            // With no reactions the container loses its background and padding, and the image
            // fills its box with CENTER_CROP.
            if (listReaction.isEmpty()) {
                visible(firstView, false)
                visible(twoView, false)
                visible(threeView, false)
                reactionCl.background = null
                reactionCl.setPadding(0, 0, 0, 0)
                image_conversation.scaleType = ImageView.ScaleType.CENTER_CROP
            } else {
                // With reactions the container gets the bubble drawable and 8 dp padding on the
                // left, right and bottom, and the image switches to FIT_START so it sits at the
                // start of the padded area.
                reactionCl.background = drawable(context, R.drawable.shape_text_right)
                reactionCl.setPadding(dp2Px(8), 0, dp2Px(8), dp2Px(8))
                image_conversation.scaleType = ImageView.ScaleType.FIT_START
                // All three icons are hidden first, then shown in list order; three or more show three.
                visible(firstView, false)
                visible(twoView, false)
                visible(threeView, false)
                // The size is at least 1 here, so else covers 3 and more: a list of 5 shows
                // entries 0, 1 and 2 and ignores the rest. Each icon comes from
                // getReactionDrawable with that entry's type.
                when (listReaction.size) {
                    1 -> {
                        visible(firstView, true)
                        firstView.setImageDrawable(getReactionDrawable(listReaction[0].type))
                    }

                    2 -> {
                        visible(firstView, true)
                        firstView.setImageDrawable(getReactionDrawable(listReaction[0].type))
                        visible(twoView, true)
                        twoView.setImageDrawable(getReactionDrawable(listReaction[1].type))
                    }

                    else -> {
                        visible(firstView, true)
                        firstView.setImageDrawable(getReactionDrawable(listReaction[0].type))
                        visible(twoView, true)
                        twoView.setImageDrawable(getReactionDrawable(listReaction[1].type))
                        visible(threeView, true)
                        threeView.setImageDrawable(getReactionDrawable(listReaction[2].type))
                    }
                }
            }
        } else {
            // This is the same reset as the empty-reaction case, but the three reaction icons are
            // left untouched.
            reactionCl.background = null
            reactionCl.setPadding(0, 0, 0, 0)
            image_conversation.scaleType = ImageView.ScaleType.CENTER_CROP
        }
    }

    /**
     * Called only for entities with webSocketData, which it dereferences with !!. It sets the view
     * to the given size, then picks a URI and passes it to setUriToFresco.
     */
    private fun loadChatImage(helper: BaseViewHolder, item: ChatMessageViewEntity, resizeWidth: Int, resizeHeight: Int) {
        val iv = helper.getView<SimpleDraweeView>(R.id.image_conversation)
        val layoutParams = iv.layoutParams
        layoutParams.width = resizeWidth
        layoutParams.height = resizeHeight
        iv.layoutParams = layoutParams
        val urlStr: String = if (item.webSocketData!!.localPhotoPath.isNotEmpty()) {
            val file = File(item.webSocketData!!.localPhotoPath)
            val imageUri = Uri.fromFile(file)
            imageUri.toString()
        } else {
            item.webSocketData!!.url
        }
        // The local-first urlStr is used only when isWebSocketItemSender is true; otherwise the
        // remote url is loaded and the local path is ignored.
        if (item.isWebSocketItemSender()) {
            val uri = Uri.parse(urlStr)
            iv.setUriToFresco(uri)
        } else {
            val uri = Uri.parse(item.webSocketData!!.url)
            iv.setUriToFresco(uri)
        }
    }
}
