/*
 * Renders a sent companion invite message, binding the companion details with the invite caption
 * only when some companion info is present.
 */
package com.ralrofen.message.adapter.provider.companion

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationSendCompanionInviteProvider : MessageBaseItemProvider() {
    /**
     * Here the view type and layout are getters, recomputed on each access, and the type carries
     * no receive offset.
     */
    override val itemViewType: Int
        get() = MessageTypeIdEnum.MESSAGE_TYPE_INVITE_COMPANION.value

    override val layoutId: Int
        get() = R.layout.item_conversation_companion_send_invite


    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val info = item.companyInfo ?: item.webSocketData?.companyInfo

        // When neither the item nor its webSocketData carries companion info, the reaction block
        // is hidden and bindCompanionViewHolder is skipped entirely.
        helper.setGone(R.id.reactionCl, info == null)
        if (info != null) {
            bindCompanionViewHolder(
                item.companyInfo ?: item.webSocketData?.companyInfo,
                helper,
                string(com.ralrofen.message.R.string.chat_companion_invite)
            )
        }
    }

}
