/*
 * Renders the chat-theme-change notice for a message the local user sent, formatting
 * change_chat_theme with the fixed word "You" instead of a name.
 */
package com.ralrofen.message.adapter.provider.theme

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationChangeThemeSenderItemProvider : MessageBaseItemProvider() {
    /**
     * The bare type value, with no FOR_RECEIVE offset, marks the sent variant; the layout is the
     * same one the receiver provider uses.
     */
    override val itemViewType: Int = MessageTypeIdEnum.MESSAGE_TYPE_CHANGE_CHAT_THEME.value

    override val layoutId: Int = R.layout.item_conversation_change_chat_theme

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        helper.setText(R.id.tv_conversation, string(R.string.change_chat_theme, "You"))
    }
}
