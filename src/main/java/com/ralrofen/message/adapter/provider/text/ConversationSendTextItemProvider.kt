/*
 * Binds one outgoing text message into a chat row. The base provider's convert runs first, then
 * sendMessageStatus receives the status label and failure icon, then the message text and up to
 * three reaction icons are filled in. Text and reactions come from the stored item fields when
 * webSocketData is null, and from the live webSocketData object otherwise. The status label is
 * overwritten only in the stored case, so for live messages it keeps whatever sendMessageStatus
 * left in it.
 */
package com.ralrofen.message.adapter.provider.text

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationSendTextItemProvider : MessageBaseItemProvider() {
    override val itemViewType: Int = MessageTypeIdEnum.TEXT.value
    override val layoutId: Int = R.layout.item_conversation_text_send

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val tvSendStatus = helper.getView<TextView>(R.id.tvSendStatus)
        val failed = helper.getView<ImageView>(R.id.img_send_failed)
        // This runs before the branch below, so in the stored case the read or delivered text
        // replaces the label text left by this call. The failed icon stays as this call left it.
        sendMessageStatus(item, tvSendStatus, failed)
        val reactionInfoList: List<ReactionInfo>
        if (item.webSocketData == null) {
            reactionInfoList= item.reactionInfo
            // Runs of two or more line breaks, including lines that hold only whitespace, collapse
            // into one "\r\n\n". For example, "hi\n\n\nthere" becomes "hi\r\n\nthere", while a
            // single "\n" is left alone.
            helper.setText(
                R.id.tv_conversation,
                item.message.replace(Regex("(\\r?\\n(\\s*\\r?\\n)+)"), "\r\n\n")
            )
            // Stored messages separate only read from everything else, so any other status value
            // shows as delivered.
            if (item.messageStatus == MessageStatusEnum.READ.value) {
                tvSendStatus.text = string(R.string.label_read)
            } else {
                tvSendStatus.text = string(R.string.label_delivered)
            }
        } else {
            // The live branch leaves the status label untouched. Its text is whatever
            // sendMessageStatus set.
            reactionInfoList= item.webSocketData!!.reactionInfo
            helper.setText(
                R.id.tv_conversation,
                item.webSocketData!!.content.replace(Regex("(\\r?\\n(\\s*\\r?\\n)+)"), "\r\n\n")
            )
        }

        val viewReaction1=helper.getView<ImageView>(R.id.img_reaction_first)
        val viewReaction2=helper.getView<ImageView>(R.id.img_reaction_two)
        val viewReaction3=helper.getView<ImageView>(R.id.img_reaction_three)
        // The empty check keeps the when block from running on size 0. With 0 items, its else
        // branch would index elements 0 to 2 and throw.
        if(reactionInfoList.isEmpty()){
            viewReaction1.visible(false)
            viewReaction2.visible(false)
            viewReaction3.visible(false)
        }else{
            // All three icons are hidden first because the holder is reused across rows. A row
            // with one reaction must not keep the second and third icons from an earlier row.
            viewReaction1.visible(false)
            viewReaction2.visible(false)
            viewReaction3.visible(false)
            // Lists of three or more show the first three icons.
            when(reactionInfoList.size){
                1->{
                    viewReaction1.visible(true)
                    viewReaction1.setImageDrawable(getReactionDrawable(reactionInfoList[0].type))
                }
                2->{
                    viewReaction1.visible(true)
                    viewReaction1.setImageDrawable(getReactionDrawable(reactionInfoList[0].type))
                    viewReaction2.visible(true)
                    viewReaction2.setImageDrawable(getReactionDrawable(reactionInfoList[1].type))
                }
                else->{
                    viewReaction1.visible(true)
                    viewReaction1.setImageDrawable(getReactionDrawable(reactionInfoList[0].type))
                    viewReaction2.visible(true)
                    viewReaction2.setImageDrawable(getReactionDrawable(reactionInfoList[1].type))
                    viewReaction3.visible(true)
                    viewReaction3.setImageDrawable(getReactionDrawable(reactionInfoList[2].type))
                }
            }
        }
    }
}
