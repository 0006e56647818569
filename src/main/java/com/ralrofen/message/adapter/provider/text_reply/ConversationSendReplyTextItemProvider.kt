/*
 * Binds a reply message sent by the current user: body text, a delivery-status label with a
 * failure icon, up to three reaction icons, and a preview of the quoted message. convert reads
 * body, reactions and reply info from the plain entity fields when webSocketData is null and from
 * webSocketData otherwise. That same choice decides how many statuses the label can show. After
 * status and reactions, it clears any Glide target left on the recycled preview image. It then
 * fills the preview as an unsent notice, a 70%-scaled rounded image, a voice label or quoted text.
 * Visibility is set explicitly on both paths of each choice because holders are reused across
 * rows.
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
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.getDp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.entity.ReplyInfo
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.msgenum.ReplyInfoTypeEnum

/**
 * Description : 自己发出去的回复文本消息
 */
class ConversationSendReplyTextItemProvider : MessageBaseItemProvider() {

    /**
     * Registered under the plain reply type value; the receive-side provider adds the
     * receive-direction value to the same base to get its own view type.
     */
    override val itemViewType: Int =
        MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value

    override val layoutId: Int = R.layout.item_conversation_reply_text_send

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // The status text, its color and the failure icon's visibility are all set in each status
        // branch below, so a reused holder does not keep the state of the row it showed before.
        val tvSendStatus = helper.getView<TextView>(R.id.tvSendStatus)
        val imgSendFailed = helper.getView<ImageView>(R.id.img_send_failed)
        val reactions : List<ReactionInfo>
        val replyInfo :ReplyInfo
        if(item.webSocketData == null){
            reactions = item.reactionInfo
            replyInfo = item.replyInfo
            // The body gets only the blank-line folding, which turns runs of two or more line
            // breaks into "\r\n\n". Unlike the receive side, no StringUtils cleanup is applied
            // here.
            helper.setText(R.id.tv_conversation, item.message.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(),"\r\n\n") )
            // Entity data distinguishes only READ. Any other status value falls to delivered, with
            // the failure icon hidden and the normal text color.
            when (item.messageStatus) {
                MessageStatusEnum.READ.value -> {
                    tvSendStatus.text = string(R.string.label_read)
                }

                else -> {
                    tvSendStatus.text = string(R.string.label_delivered)
                }
            }
            imgSendFailed.visible(false)
            tvSendStatus.setTextColor(color(context,com.ralrofen.common.R.color.text_sub_theme))
        }else{
            reactions = item.webSocketData!!.reactionInfo
            replyInfo = item.webSocketData!!.replyInfo
            helper.setText(R.id.tv_conversation, item.webSocketData!!.content.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(),"\r\n\n") )

            // Live data carries the full send lifecycle. Only SEND_FAILED switches to the
            // not-delivered color and shows the failure icon; the other branches hide it.
            when (item.webSocketData!!.messageStatus) {
                MessageStatusEnum.SENDING.value -> {
                    tvSendStatus.text = string(R.string.label_sending)
                    imgSendFailed.visible(false)
                    tvSendStatus.setTextColor(color(context,com.ralrofen.common.R.color.text_sub_theme))
                }

                MessageStatusEnum.SEND_SUCCESS.value -> {
                    tvSendStatus.text = string(R.string.label_delivered)
                    imgSendFailed.visible(false)
                    tvSendStatus.setTextColor(color(context,com.ralrofen.common.R.color.text_sub_theme))

                }
                MessageStatusEnum.SEND_FAILED.value -> {
                    tvSendStatus.text = string(R.string.label_not_delivered)
                    tvSendStatus.setTextColor(color(context,com.ralrofen.common.R.color.message_not_delivered_color))
                    imgSendFailed.visible(true)
                }

                MessageStatusEnum.READ.value -> {
                    tvSendStatus.text = string(R.string.label_read)
                    imgSendFailed.visible(false)
                    tvSendStatus.setTextColor(color(context,com.ralrofen.common.R.color.text_sub_theme))
                }

                else -> {
                    // An unrecognised status is shown as its raw number, so a status of 7 displays
                    // "7".
                    tvSendStatus.text = item.webSocketData!!.messageStatus.toString()
                    imgSendFailed.visible(false)
                    tvSendStatus.setTextColor(color(context,com.ralrofen.common.R.color.text_sub_theme))
                }
            }
        }
        val imgReactionFirst = helper.getView<ImageView>(R.id.img_reaction_first)
        val imgReactionTwo = helper.getView<ImageView>(R.id.img_reaction_two)
        val imgReactionThree = helper.getView<ImageView>(R.id.img_reaction_three)
        // All three icons are hidden first, then one is revealed per reaction, capped at three. A
        // list of five reactions shows only reactions[0] to reactions[2], and an empty list leaves
        // all three hidden.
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


        // When the quoted message was recalled, only the unsent notice is shown. The type lookup
        // and the other preview branches are skipped by the else below.
        if (replyInfo.replyTypeId == MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value.toString()){
            replyImage.gone()
            replyText2.visible()
            replyText.originalText = context.getString(R.string.reply_msg_unsent)

        }else{
            // Entity data keeps the type in replyTypeId and the URL in replyImage.replyImageUrl.
            // Live data uses the numeric replyType as a string and replyContent as the image URL
            // or voice fallback.
            val pairReplyInfo : Pair<String,String> = if (item.webSocketData == null) {
                Pair(replyInfo.replyTypeId, replyInfo.replyImage.replyImageUrl)
            } else {
                Pair(replyInfo.replyType.toString(), replyInfo.replyContent)
            }
            val replyTypeId  = pairReplyInfo.first
            val replyImageUrl = pairReplyInfo.second

            if (replyTypeId == ReplyInfoTypeEnum.IMAGE.type.toString()){
                replyImage.visible()
                replyText2.gone()


                // Only the image layout fills the separate user-name view; text and voice previews
                // put the name inside the reply text.
                replyUserName.text = replyInfo.to_username.plus(" :")

                // 引用的图片按计算尺寸的 70% 显示
                ivMsgImage.tag = Glide.with(ivMsgImage).asBitmap().load(replyImageUrl).apply(RequestOptions().transform(RoundedCorners(6.getDp().toInt()))).into(object : CustomTarget<Bitmap>() {

                    // The target returned by into is stored in the view's tag for the next bind to
                    // clear. The size is 70% of what pairWidthAndHeight returns, truncated, so a
                    // 300x200 result becomes 210x140.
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
            }else if (replyTypeId == ReplyInfoTypeEnum.VOICE.type.toString()) {
                replyImage.gone()
                replyText2.visible()
                // Unlike the receive side, an empty duration drops the [audio] label and shows
                // just the name and replyImageUrl, which for live data is replyContent. With
                // duration "12" the text is NAME: [audio] 12".
                if (replyInfo.replyVoice.voiceDuration.isEmpty()) {
                    replyText.originalText = (
                        replyInfo.to_username.plus(": ").plus(replyImageUrl)
                    )

                } else {
                    replyText.originalText = (
                        replyInfo.to_username.plus(": ").plus("[").plus("audio").plus("] ")
                            .plus(replyInfo.replyVoice.voiceDuration).plus("\"")
                    )

                }
            }else{
                // Any other reply type quotes replyContent after the name, with the same
                // blank-line folding applied to it as to the body.
                replyImage.gone()
                replyText2.visible()
                replyText.originalText = ( (replyInfo.to_username.plus(": ")).plus(
                    replyInfo.replyContent.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(),"\r\n\n")))

            }
        }
    }
}
