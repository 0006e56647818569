/*
 * Renders a received companion like message. convert takes the item's companyInfo, or failing that
 * the one in webSocketData, and setView passes it with the like caption to the shared
 * bindCompanionViewHolder, which does all of the binding.
 */
package com.ralrofen.message.adapter.provider.companion

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.CompanionInfo
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationReceiveCompanionLikeProvider(
    private val chatUserName: String,
) : MessageBaseItemProvider() {
    /**
     * The receive offset separates this type from the send-side like provider's bare
     * MESSAGE_TYPE_LIKE_COMPANION value; the layout is the received companion layout shared with
     * the join provider.
     */
    override val itemViewType: Int =
        MessageTypeIdEnum.MESSAGE_TYPE_LIKE_COMPANION.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_conversation_companion_receive


    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val info = item.companyInfo ?: item.webSocketData?.companyInfo
        setView(info, helper)
    }


    private fun setView(
        companionInfo: CompanionInfo?,
        helper: BaseViewHolder,
    ) {
        bindCompanionViewHolder(companionInfo, helper, string(com.ralrofen.message.R.string.chat_companion_like))
    }
}
