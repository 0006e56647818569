/*
 * Renders a sent companion like message with a delivery status line under it. convert sets the
 * status text, its colour and the failure icon from webSocketData when present, or else from the
 * item's own messageStatus. It then binds the companion info, the item's companyInfo before
 * webSocketData's, through bindCompanionViewHolder with the like caption.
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

class ConversationSendCompanionLikeProvider(
    private val chatUserName: String,
) : MessageBaseItemProvider() {
    /**
     * The bare like type, with no receive offset, is what separates this provider from the
     * received like provider.
     */
    override val itemViewType: Int = MessageTypeIdEnum.MESSAGE_TYPE_LIKE_COMPANION.value

    override val layoutId: Int = R.layout.item_conversation_companion_send


    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val sendStatusView = helper.getView<TextView>(R.id.tvSendStatus)
        val sendFailedView = helper.getView<ImageView>(R.id.img_send_failed)
        // With no webSocketData, only READ is distinguished; every other stored status value reads
        // as delivered.
        if (item.webSocketData == null) {
            if (item.messageStatus == MessageStatusEnum.READ.value) {
                sendStatusView.setText(string(R.string.label_read))
            } else {
                sendStatusView.setText(string(R.string.label_delivered))
            }
            sendFailedView.visible(false)
            sendStatusView.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
        } else {
            // Every branch sets text, colour and icon visibility together, since a reused holder
            // would otherwise keep the previous item's state.
            when (item.webSocketData!!.messageStatus) {
                MessageStatusEnum.SENDING.value -> {
                    sendStatusView.setText(string(R.string.label_sending))
                    sendFailedView.visible(false)
                    sendStatusView.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                }
                MessageStatusEnum.SEND_SUCCESS.value -> {
                    sendStatusView.setText(string(R.string.label_delivered))
                    sendFailedView.visible(false)
                    sendStatusView.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                }
                // Only a failed send shows the failure icon and the not-delivered colour.
                MessageStatusEnum.SEND_FAILED.value -> {
                    sendStatusView.setText(string(R.string.label_not_delivered))
                    sendStatusView.setTextColor(
                        color(
                            context,
                            com.ralrofen.common.R.color.message_not_delivered_color
                        )
                    )
                    sendFailedView.visible(true)
                }
                MessageStatusEnum.READ.value -> {
                    sendStatusView.setText(string(R.string.label_read))
                    sendFailedView.visible(false)
                    sendStatusView.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                }
                else -> {
                    // An unlisted status value is displayed as its raw number text.
                    sendStatusView.setText(item.webSocketData!!.messageStatus.toString())
                    sendFailedView.visible(false)
                    sendStatusView.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
                }
            }
        }
        // The item's own companyInfo takes precedence over the copy inside webSocketData.
        val info = item.companyInfo ?: item.webSocketData?.companyInfo
        setView(info, helper)
    }


    private fun setView(
        companionInfo: CompanionInfo?,
        helper: BaseViewHolder,
    ) {
        bindCompanionViewHolder(companionInfo, helper, string(R.string.chat_companion_like))
    }
}
