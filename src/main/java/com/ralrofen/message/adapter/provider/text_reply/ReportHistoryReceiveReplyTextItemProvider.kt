/*
 * Binds a received reply message in a report history list: it fills the message text, a quote
 * block showing the message being replied to, and the multi-select state. Data comes from the
 * stored history fields, or from the live socket payload when webSocketData is set. That choice
 * decides both the text source and how the quote type and content are read. Image quotes load
 * through Glide into a target kept as a view tag, so a recycled row first cancels the load left
 * from its previous item before starting its own.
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
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ReplyInfo
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.msgenum.ReplyInfoTypeEnum

class ReportHistoryReceiveReplyTextItemProvider : MessageBaseItemProvider() {

    /**
     * The view type is the sum of the reply and receive type ids, which keeps it apart from the
     * send provider in this package, which registers the reply id alone.
     */
    override val itemViewType: Int =
        MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_report_reply_text_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val replyInfo: ReplyInfo
        // Runs of blank lines are collapsed into a single empty line
        if (item.webSocketData == null) {
            // For "a\n\n\n\nb" the regex matches "\n\n\n\n" and yields "a\r\n\nb", leaving one
            // empty line. The result then passes through StringUtils.replaceSugarEmail and then
            // deleteSugar before it is shown.
            helper.setText(R.id.tv_conversation, StringUtils.deleteSugar(StringUtils.replaceSugarEmail(item.message.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n"))))
            val reactionInfo = item.reactionInfo
            replyInfo = item.replyInfo
        } else {
            // Live messages read the text from webSocketData.content and the quote from its
            // replyInfo, with the same cleanup as the history branch.
            helper.setText(R.id.tv_conversation, StringUtils.deleteSugar(StringUtils.replaceSugarEmail(item.webSocketData!!.content.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n"))))
            val reactionInfo = item.webSocketData!!.reactionInfo
            replyInfo = item.webSocketData!!.replyInfo
        }
        val tvReply: ExpandableTextView = helper.getView(R.id.tvReply)
        val ivReplyImage: ImageView = helper.getView(R.id.iv_reply_image)
        val replyImage: Group = helper.getView(R.id.reply_image)
        val replyText: Group = helper.getView(R.id.reply_text)
        val tvReplyUserName: TextView = helper.getView(R.id.tv_reply_user_name)
        (ivReplyImage.getTag(R.id.iv_reply_image) as? CustomTarget<*>)?.let { Glide.with(ivReplyImage).clear(it) }
        // A recalled original message takes precedence over every quote type: the text group shows
        // a fixed unsent notice and no image load starts.
        if (replyInfo.replyTypeId == MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value.toString()) {
            replyImage.gone()
            replyText.visible()
            tvReply.originalText = context.getString(R.string.reply_msg_unsent)
        } else {
            // History entries carry the image URL, socket entries the reply content
            val pair = if (item.webSocketData == null) {
                // The first value is compared as a string against the ReplyInfoTypeEnum types. The
                // second is loaded as the image for image quotes or used as the voice fallback.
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
                    // into() returns the target itself, so the tag holds it for the cancel step at
                    // the start of the next bind.
                    ivReplyImage.setTag(R.id.iv_reply_image, Glide.with(ivReplyImage)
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
                            }))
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


        // Selection is set on every bind, so a recycled row never keeps the checkbox or highlight
        // of its previous item.
        val cbCheck = helper.getView<ImageView>(R.id.cb_check)
        val sendMessage = helper.getView<ConstraintLayout>(R.id.receive_message)
        cbCheck.isSelected = item.hasSelected
        sendMessage.isSelected = item.hasSelected
    }


}
