package com.ralrofen.message.adapter.provider.text

import android.widget.ImageView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * Binds a received text message row: the message text and up to three reaction icons.
 */
class ConversationReceiveTextItemProvider(private val chatUserName: String) : MessageBaseItemProvider() {
    override val itemViewType: Int = MessageTypeIdEnum.TEXT.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId: Int = R.layout.item_conversation_text_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val text = item.webSocketData?.content ?: item.message
        val reactionInfoList: List<ReactionInfo> = item.webSocketData?.reactionInfo ?: item.reactionInfo
        // Same blank-line collapse as the sent rows.
        helper.setText(R.id.tv_conversation, text.replace(Regex("(\\r?\\n(\\s*\\r?\\n)+)"), "\r\n\n"))
        val views = listOf(
            helper.getView<ImageView>(R.id.img_reaction_first),
            helper.getView<ImageView>(R.id.img_reaction_two),
            helper.getView<ImageView>(R.id.img_reaction_three)
        )
        // As on the sent rows, more than three reactions show the first three icons.
        views.forEachIndexed { i, view ->
            val show = i < reactionInfoList.size
            view.visible(show)
            if (show) view.setImageDrawable(getReactionDrawable(reactionInfoList[i].type))
        }
    }
}
