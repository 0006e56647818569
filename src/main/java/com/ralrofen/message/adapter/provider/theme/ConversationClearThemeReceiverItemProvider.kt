/*
 * Renders the notice that the other party cleared the chat theme. convert runs the base binding,
 * then sets the text view to clear_chat_theme formatted with the chat user name passed in at
 * construction.
 */
package com.ralrofen.message.adapter.provider.theme

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationClearThemeReceiverItemProvider(private val chatUserName: String?) :
    MessageBaseItemProvider() {
    /**
     * The FOR_RECEIVE value added to the clear-theme type keeps this provider's view type distinct
     * from the sender variant's bare value.
     */
    override val itemViewType: Int =
        MessageTypeIdEnum.MESSAGE_TYPE_CLEAR_CHAT_THEME.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_conversation_clear_chat_theme

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // orEmpty turns a null chatUserName into an empty string for the format argument.
        helper.setText(
            R.id.tv_conversation,
            string(
                R.string.clear_chat_theme,
                chatUserName.orEmpty()
            )
        )
    }
}
