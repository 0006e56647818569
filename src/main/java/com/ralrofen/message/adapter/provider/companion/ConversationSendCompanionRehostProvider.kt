/*
 * Binds a sent companion rehost row by choosing a status label, a text colour and failure-icon
 * visibility, then filling the shared companion card with a rehost caption. A row with no socket
 * payload is treated as a stored message, and only its read-or-delivered state is shown. A row
 * with a payload takes its status from the payload, which selects sending, delivered, not
 * delivered, read, or the raw status number. Companion details come from the stored message first
 * and fall back to the payload's.
 */
package com.ralrofen.message.adapter.provider.companion

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.CompanionInfo
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationSendCompanionRehostProvider(private val chatUserName: String) : MessageBaseItemProvider() {
    /**
     * Bare rehost companion type with no receive offset added, so this provider serves the sending
     * side.
     */
    override val itemViewType: Int = MessageTypeIdEnum.MESSAGE_TYPE_REHOST_COMPANION.value
    override val layoutId: Int = R.layout.item_conversation_companion_send
    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val tvSendStatus: TextView = helper.getView(R.id.tvSendStatus)
        val imgFailure = helper.getView<ImageView>(R.id.img_send_failed)
        // With no payload, any stored status other than READ shows as delivered and the failure
        // icon stays hidden.
        if (item.webSocketData == null) {
            if (item.messageStatus == MessageStatusEnum.READ.value) {
                tvSendStatus.text = string(R.string.label_read)
            } else {
                tvSendStatus.text = string(R.string.label_delivered)
            }
            imgFailure.visible(false)
            tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
        } else {
            // Each branch sets the text, the colour and the icon together, because a reused view
            // holder would otherwise keep the previous row's state.
            when (item.webSocketData!!.messageStatus) {
                MessageStatusEnum.SENDING.value -> {
                    tvSendStatus.text = string(R.string.label_sending)
                    imgFailure.visible(false)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
                MessageStatusEnum.SEND_SUCCESS.value -> {
                    tvSendStatus.text = string(R.string.label_delivered)
                    imgFailure.visible(false)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
                // Only the failed branch shows the failure icon and switches to the not-delivered
                // colour.
                MessageStatusEnum.SEND_FAILED.value -> {
                    tvSendStatus.text = string(R.string.label_not_delivered)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.message_not_delivered_color))
                    imgFailure.visible(true)
                }
                MessageStatusEnum.READ.value -> {
                    tvSendStatus.text = string(R.string.label_read)
                    imgFailure.visible(false)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
                else -> {
                    // Unknown codes are printed as their number, so a status of 7 reads "7".
                    tvSendStatus.text = item.webSocketData!!.messageStatus.toString()
                    imgFailure.visible(false)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
            }
        }
        // Stored companion info takes priority; if both sources are null, null is passed on to the
        // binder.
        setView(item.companyInfo ?: item.webSocketData?.companyInfo, helper)
    }

    /**
     * The rehost caption is the only thing this provider adds to the shared companion binding.
     */
    private fun setView(companionInfo: CompanionInfo?, helper: BaseViewHolder) {
        bindCompanionViewHolder(companionInfo, helper, string(R.string.chat_companion_rehost))
    }

}
