/*
 * Binds a sent reply message in a report history list: the message text, a delivery status label
 * with an optional failure icon, the quoted message being replied to, and the multi-select state.
 * Whether webSocketData is null decides every source. History rows read item fields and only show
 * read or delivered, while live rows read the socket payload and its fuller set of statuses. Image
 * quotes load through Glide, and the pending target for each ImageView is kept in
 * replyImageTargets so the next bind of a recycled row can cancel it before starting its own.
 */
package com.ralrofen.message.adapter.provider.text_reply

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ReplyInfo
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.msgenum.ReplyInfoTypeEnum

class ReportHistorySendReplyTextItemProvider : MessageBaseItemProvider() {

    /**
     * Registers the bare reply type id. The receive provider adds the receive id to the same
     * value, so the two providers claim different rows.
     */
    override val itemViewType: Int = MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value

    override val layoutId: Int = R.layout.item_report_reply_text_send

    /**
     * Maps each reply ImageView to the Glide target last started on it. At the start of each bind
     * the entry is removed and cleared, and it is replaced only when the new item is an image
     * quote, so each view has at most one entry.
     */
    private val replyImageTargets = HashMap<ImageView, CustomTarget<Bitmap>>()

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val tvSendStatus: TextView = helper.getView(R.id.tvSendStatus)
        val msgSendFailed: ImageView = helper.getView(R.id.img_send_failed)
        val replyInfo: ReplyInfo
        // Runs of blank lines are collapsed into a single empty line
        if (item.webSocketData == null) {
            val reactionInfo = item.reactionInfo
            replyInfo = item.replyInfo
            // Unlike the receive provider, the text goes straight to the view after blank-line
            // collapsing, with no StringUtils pass.
            helper.setText(R.id.tv_conversation, item.message.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n"))
            // History rows have no sending or failed state: any status other than READ shows as
            // delivered, and the failure icon is hidden.
            if (item.messageStatus == MessageStatusEnum.READ.value) {
                tvSendStatus.text = string(R.string.label_read)
            } else {
                tvSendStatus.text = string(R.string.label_delivered)
            }
            msgSendFailed.visible(false)
            tvSendStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))

        } else {
            val reactionInfo = item.webSocketData!!.reactionInfo
            replyInfo = item.webSocketData!!.replyInfo
            helper.setText(R.id.tv_conversation, item.webSocketData!!.content.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n"))
            // Each branch sets the label, its colour and the icon together, so a recycled row
            // never keeps the failed styling of an earlier item.
            when (item.webSocketData!!.messageStatus) {
                MessageStatusEnum.SENDING.value -> {
                    tvSendStatus.text = string(R.string.label_sending)
                    msgSendFailed.visible(false)
                    tvSendStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                }
                MessageStatusEnum.SEND_SUCCESS.value -> {
                    tvSendStatus.text = string(R.string.label_delivered)
                    msgSendFailed.visible(false)
                    tvSendStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                }
                // Only this state shows the failure icon and uses the not-delivered colour.
                MessageStatusEnum.SEND_FAILED.value -> {
                    tvSendStatus.text = string(R.string.label_not_delivered)
                    tvSendStatus.setTextColor(color(context, com.ralrofen.common.R.color.message_not_delivered_color))
                    msgSendFailed.visible(true)
                }
                MessageStatusEnum.READ.value -> {
                    tvSendStatus.text = string(R.string.label_read)
                    msgSendFailed.visible(false)
                    tvSendStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                }
                else -> {
                    // An unmatched status is shown as its raw value converted to text.
                    tvSendStatus.text = item.webSocketData!!.messageStatus.toString()

                    msgSendFailed.visible(false)
                    tvSendStatus.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                }
            }
        }

        val tvReply: ExpandableTextView = helper.getView(R.id.tvReply)
        val ivReplyImage: ImageView = helper.getView(R.id.iv_reply_image)
        val replyImage: Group = helper.getView(R.id.reply_image)
        val replyText: Group = helper.getView(R.id.reply_text)
        val tvReplyUserName: TextView = helper.getView(R.id.tv_reply_user_name)
        // remove() drops the stale entry and returns it, so a load still pending from this
        // recycled view's previous item is cleared. When there is no entry, nothing happens.
        replyImageTargets.remove(ivReplyImage)?.let { Glide.with(ivReplyImage).clear(it) }
        // A recalled original message takes precedence over every quote type: the text group shows
        // a fixed unsent notice and no image load starts.
        if (replyInfo.replyTypeId == MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value.toString()) {
            replyImage.gone()
            replyText.visible()
            tvReply.originalText = context.getString(R.string.reply_msg_unsent)
        } else {
            // History entries carry the image URL, socket entries the reply content
            val pair = if (item.webSocketData == null) {
                // History rows take the type id and the image URL, while socket rows take
                // replyType as a string and replyContent. The second value is loaded as the image
                // or used as the voice fallback.
                replyInfo.replyTypeId to replyInfo.replyImage.replyImageUrl
            } else {
                replyInfo.replyType.toString() to replyInfo.replyContent
            }
            // An image or voice type string picks its own layout, and any other value, including
            // an empty or unknown one, falls to plain text.
            when (pair.first) {
                ReplyInfoTypeEnum.IMAGE.type.toString() -> {
                    replyImage.visible()
                    replyText.gone()

                    tvReplyUserName.text = "${replyInfo.to_username} :"
                    // into() returns the target itself, which is recorded here so the next bind of
                    // this view can cancel it.
                    replyImageTargets[ivReplyImage] = Glide.with(ivReplyImage)
                            .asBitmap()
                            .load(pair.second)
                            .apply(
                                    RequestOptions()
                                            .transform(
                                                    RoundedCorners(
                                                            6.dp.toInt()
                                                    )
                                            )
                            )
                            .into(object : CustomTarget<Bitmap>() {
                                override fun onResourceReady(
                                        resource: Bitmap,
                                        transition: Transition<in Bitmap>?
                                ) {
                                    // pairWidthAndHeight turns the bitmap size into a display
                                    // size, which is then shrunk to 70 percent. For a 200 by 100
                                    // result the view becomes 140 by 70 pixels, truncated by
                                    // toInt.
                                    val widthHeight = pairWidthAndHeight(
                                            resource.width,
                                            resource.height
                                    )
                                    val width = widthHeight.first
                                    val height = widthHeight.second
                                    ivReplyImage.layoutParams = ivReplyImage.layoutParams.apply {
                                        var showWidth = (width * 0.7).toInt()
                                        var showHeight = (height * 0.7).toInt()
                                        this.width = showWidth
                                        this.height = showHeight
                                    }
                                    ivReplyImage.setImageBitmap(resource)
                                }

                                // Runs when the load is cleared, including by the cancel step
                                // above, so the view stops showing the bitmap Glide is releasing.
                                override fun onLoadCleared(placeholder: Drawable?) {
                                    ivReplyImage.setImageDrawable(placeholder)
                                }
                            })
                }
                ReplyInfoTypeEnum.VOICE.type.toString() -> {
                    replyImage.gone()
                    replyText.visible()
                    // Shows the voice duration, or pair.second when the duration is empty,
                    // followed by a closing double quote.
                    tvReply.originalText = ("${replyInfo.to_username}: [audio] ${replyInfo.replyVoice.voiceDuration.ifEmpty {
                        pair.second
                    }}\"")
                }
                else -> {
                    replyImage.gone()
                    replyText.visible()
                    // Plain text quotes use replyContent in both branches, with the same
                    // blank-line collapsing as the main text.
                    tvReply.originalText = "${replyInfo.to_username}: ${replyInfo.replyContent.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n")}"
                }
            }
        }

        // Selection is set on every bind, on the checkbox and on the bubble container, which in
        // this layout also uses the receive_message id.
        val cbCheck = helper.getView<ImageView>(R.id.cb_check)
        val sendMessage = helper.getView<ConstraintLayout>(R.id.receive_message)
        cbCheck.isSelected = item.hasSelected
        sendMessage.isSelected = item.hasSelected
    }

}
