/*
 * Shows a recalled message sent by the user, adding an underlined edit link stamped with the
 * recall time when the recall helper still holds the original message. The lookup key is the live
 * socket message id, or the history id when there is no socket data. Each path in convert writes
 * both text views, so a recycled row keeps no earlier text.
 */
package com.ralrofen.message.adapter.provider.recall

import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.view.MsgCustomUnderlineTextView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.recall.MsgRecallEditHelper

class ConversationRecallSenderItemProvider : MessageBaseItemProvider() {

    override val itemViewType: Int get() {
        return MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value
    }

    override val layoutId: Int get() {
        return R.layout.item_conversation_recall_send
    }

    /**
     * Both labels are resolved once when the provider is built, not on every bind.
     */
    private val un = string(R.string.sender_recall_and_edit)
    private val unEdit = string(R.string.sender_recall_edit)

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val unsent= helper.getView<TextView>(R.id.tv_conversation)
        val recallMsg = helper.getView<MsgCustomUnderlineTextView>(R.id.tv_recall_edit)
        val msgId = item.webSocketData?.messageId ?: item.historyId
        // The edit link needs both a map entry and a non-null origin item; if either is missing,
        // the row falls back to the plain notice.
        if (MsgRecallEditHelper.recallMsgEditMap.containsKey(msgId)) {
            val bean = MsgRecallEditHelper.instance.getRecallMsgOriginItem(msgId)
            if (bean != null) {
                recallMsg.visible()
                unsent.text = un
                recallMsg.text = unEdit
                recallMsg.setCreatedTime(bean.recallOpTime)
            } else {
                resetEdit(recallMsg,unsent)
            }
        } else {
            resetEdit(recallMsg,unsent)
        }
    }




    private fun resetEdit(recallMsg: MsgCustomUnderlineTextView, unsent: TextView) {
        recallMsg.visible(false)
        recallMsg.text = ""
        // The plain notice reuses the recall-and-edit label, trimmed of surrounding whitespace.
        unsent.text = un.trim()
    }

}
