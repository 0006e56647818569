/*
 * Binds a sent chat room text, sets its send status and wires its four reaction slots to the
 * callback. The text, the reactions and the ids come from the live socket data when the item has
 * it, else from the stored message.
 */
package com.ralrofen.message.adapter.provider.chatroom.text

import android.view.View
import android.widget.LinearLayout
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.click
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.entity.ReactionInfoIncludeMsgId
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.reaction.ChatReactionManager
import com.ralrofen.message.viewmodel.ViewModelWithFlag

/**
 * A sent chat room text. Tapping one of its reactions hands that reaction, the tapped view, the
 * message's reactions and its type id to [clickShowReactionCallback].
 */
class ChatRoomSendTextItemProvider(
    private val clickShowReactionCallback: ((
        reactionInfo: ReactionInfoIncludeMsgId,
        emojis: View,
        listReactionInfo1: MutableList<ReactionInfo>,
        messageTypeId: String
    ) -> Unit)? = null
) : ChatRoomBaseItemProvider() {
    override val itemViewType: Int = MessageTypeIdEnum.TEXT.value
    override val layoutId: Int = R.layout.item_conversation_chat_room_text_send

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val item = itemData.item
        val socket = item.webSocketData
        val reactionInfo = socket?.reactionInfo ?: item.reactionInfo
        val text = socket?.content ?: item.message
        helper.setText(
            R.id.tv_conversation,
            StringUtils.replaceSugarEmail(text.replace("(\\r?\\n(\\s*\\r?\\n)+)".toRegex(), "\r\n\n"))
        )
        handleReaction(helper, reactionInfo)
        sendMessageStatus(item, helper.getView(R.id.tvSendStatus), helper.getView(R.id.img_send_failed))
        // The reactions are tagged with the socket message id, or with the history id for a stored
        // message, so each one handed to the callback carries the id of its message.
        val reactions = ChatReactionManager.instance.toReactionInfoIncludeMsgId(reactionInfo, socket?.messageId ?: item.historyId)
        // The type id comes from the socket data, else from the stored message type, and is passed
        // to the callback as a string.
        val typeId = (socket?.typeId ?: item.messageType).toString()
        listOf(R.id.ll_reaction_first, R.id.ll_reaction_two, R.id.ll_reaction_three, R.id.ll_reaction_four)
            .forEachIndexed { index, id ->
                helper.getView<LinearLayout>(id).click {
                    // A slot past the last reaction does nothing when tapped: with two reactions,
                    // tapping the third or fourth slot calls nothing. A null callback makes every
                    // tap do nothing.
                    if (index < reactions.size) clickShowReactionCallback?.invoke(reactions[index], it, reactionInfo, typeId)
                }
            }
    }
}
