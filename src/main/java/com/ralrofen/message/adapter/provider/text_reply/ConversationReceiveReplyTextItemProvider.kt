/*
 * Binds a received reply message row: the body text, up to three reaction icons, and a preview of
 * the message being replied to. convert first picks one source for body, reactions and reply info.
 * That is the plain entity fields when webSocketData is null, and the webSocketData copy
 * otherwise. It then resets the reaction views and cancels any image load left on the recycled
 * view. Last, it fills the quoted preview as an unsent notice, a rounded image sized from the
 * loaded bitmap, a voice label or quoted text.
 */
package com.ralrofen.message.adapter.provider.text_reply

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.getDp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.entity.ReplyInfo
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.msgenum.ReplyInfoTypeEnum

/**
 * Description : 收到的回复文本消息
 */
class ConversationReceiveReplyTextItemProvider : MessageBaseItemProvider() {

    /**
     * The view type is the sum of the reply and receive-direction type values, so a received reply
     * item must report this same number to be bound by this provider.
     */
    override val itemViewType: Int =
        MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_conversation_reply_text_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val reactions: List<ReactionInfo>
        val replyInfo: ReplyInfo
        // Received bodies pass through replaceSugarEmail and then deleteSugar, which the send-side
        // provider does not apply. The regex folds any run of two or more line breaks, including
        // whitespace-only lines between them, into "\r\n\n". For example, "a\n\n \n\nb" becomes
        // "a\r\n\nb", while a single \n is left alone.
        if (item.webSocketData == null) {
            helper.setText(
                R.id.tv_conversation, StringUtils.deleteSugar(
                    StringUtils.replaceSugarEmail(
                        item.message.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n")
                    )
                )
            )
            reactions = item.reactionInfo
            replyInfo = item.replyInfo
        } else {
            // Same normalisation as above, applied to the live copy's content instead of
            // item.message.
            helper.setText(
                R.id.tv_conversation, StringUtils.deleteSugar(
                    StringUtils.replaceSugarEmail(
                        item.webSocketData!!.content.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n")
                    )
                )
            )
            reactions = item.webSocketData!!.reactionInfo
            replyInfo = item.webSocketData!!.replyInfo
        }
        val imgReactionFirst = helper.getView<ImageView>(R.id.img_reaction_first)
        val imgReactionTwo = helper.getView<ImageView>(R.id.img_reaction_two)
        val imgReactionThree = helper.getView<ImageView>(R.id.img_reaction_three)
        // All three icons are hidden before any are shown, so a recycled holder does not keep
        // icons from the row it showed before. The when then reveals one icon per reaction, capped
        // at three, so a list of five reactions shows only reactions[0] to reactions[2].
        if (reactions.isEmpty()) {
            imgReactionFirst.visible(false)
            imgReactionTwo.visible(false)
            imgReactionThree.visible(false)
        } else {
            imgReactionFirst.visible(false)
            imgReactionTwo.visible(false)
            imgReactionThree.visible(false)
            when (reactions.size) {

                1 -> {
                    imgReactionFirst.visible(true)
                    imgReactionFirst.setImageDrawable(getReactionDrawable(reactions[0].type))
                }

                2 -> {
                    imgReactionFirst.visible(true)
                    imgReactionFirst.setImageDrawable(getReactionDrawable(reactions[0].type))

                    imgReactionTwo.visible(true)
                    imgReactionTwo.setImageDrawable(getReactionDrawable(reactions[1].type))
                }

                else -> {
                    imgReactionFirst.visible(true)
                    imgReactionFirst.setImageDrawable(getReactionDrawable(reactions[0].type))

                    imgReactionTwo.visible(true)
                    imgReactionTwo.setImageDrawable(getReactionDrawable(reactions[1].type))

                    imgReactionThree.visible(true)
                    imgReactionThree.setImageDrawable(getReactionDrawable(reactions[2].type))
                }
            }
        }
        val replyText = helper.getView<ExpandableTextView>(R.id.tvReply)
        val ivMsgImage = helper.getView<ImageView>(R.id.iv_reply_image)
        val replyImage = helper.getView<Group>(R.id.reply_image)
        val replyText2 = helper.getView<Group>(R.id.reply_text)
        val replyUserName = helper.getView<TextView>(R.id.tv_reply_user_name)
        (ivMsgImage.tag as? CustomTarget<*>)?.let { Glide.with(ivMsgImage).clear(it) }
        // When the quoted message was recalled, only the unsent notice is shown and the method
        // returns early, skipping the type lookup below.
        if (replyInfo.replyTypeId == MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value.toString()) {
            replyImage.gone()
            replyText2.visible()
            replyText.originalText = context.getString(R.string.reply_msg_unsent)
            return
        }
        // The two sources keep type and URL in different fields. Entity data uses replyTypeId and
        // replyImage.replyImageUrl, while live data uses the numeric replyType as a string and
        // replyContent as the image URL or voice fallback.
        val pairReplyInfo : Pair<String,String> = if (item.webSocketData == null) {
            Pair(replyInfo.replyTypeId, replyInfo.replyImage.replyImageUrl)
        } else {
            Pair(replyInfo.replyType.toString(), replyInfo.replyContent)
        }
        val replyTypeId  = pairReplyInfo.first
        val replyImageUrl = pairReplyInfo.second

        if (replyTypeId == ReplyInfoTypeEnum.IMAGE.type.toString()) {
            replyImage.visible()
            replyText2.gone()
            // Only the image layout uses the separate user-name view; text and voice previews put
            // the name inside the reply text itself.
            replyUserName.text = replyInfo.to_username.plus(" :")

            // 引用的图片按计算尺寸的 70% 显示
            ivMsgImage.tag = Glide.with(ivMsgImage).asBitmap().load(replyImageUrl).apply(RequestOptions().transform(
                    RoundedCorners(6.getDp().toInt()))).into(object : CustomTarget<Bitmap>() {

                // The target returned by into is kept in the view's tag for the clear at the start
                // of the next bind. The final size is 70% of what pairWidthAndHeight returns,
                // truncated, so a 300x200 result becomes 210x140.
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    val pair = pairWidthAndHeight(resource.width, resource.height)

                    val realWidth = pair.first.toInt()
                    val realHeight = pair.second.toInt()
                    ivMsgImage.layoutParams.also {
                        it.width = (realWidth * 0.7).toInt()
                        it.height = (realHeight * 0.7).toInt()
                        ivMsgImage.layoutParams = it
                    }
                    ivMsgImage.setImageBitmap(resource)
                }

                // Left empty, so clearing this target does not reset the image view.
                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })

        } else if (replyTypeId == ReplyInfoTypeEnum.VOICE.type.toString()) {
            replyImage.gone()
            replyText2.visible()
            // With name NAME and duration "12" this shows NAME: [audio] 12". An empty duration
            // falls back to replyImageUrl, which for live data is replyContent.
            replyText.originalText = (
                replyInfo.to_username.plus(": ").plus("[").plus("audio").plus("] ")
                    .plus(replyInfo.replyVoice.voiceDuration.ifEmpty { replyImageUrl }).plus("\"")
            )

        } else {
            replyImage.gone()
            replyText2.visible()
            // Any other reply type quotes replyContent after the name, with the same blank-line
            // folding as the body.
            replyText.originalText = (
                (replyInfo.to_username.plus(": ")).plus(replyInfo.replyContent.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n"))
            )
        }
    }
}
