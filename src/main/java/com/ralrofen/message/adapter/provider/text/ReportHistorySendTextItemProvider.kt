/*
 * Binds a sent text message into a report-history row with a status label, a failure icon and a
 * selection state. It sets the status itself rather than calling sendMessageStatus. Stored
 * messages (webSocketData null) show only read or delivered, while live messages map each send
 * status to its own label. Only the failed status shows the failure icon and the not-delivered
 * color. Every branch sets the label text, icon visibility and color on each bind, because the
 * holder is reused between rows. Selection state is applied last, after either branch.
 */
package com.ralrofen.message.adapter.provider.text

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ReportHistorySendTextItemProvider : MessageBaseItemProvider() {
    override val itemViewType: Int = MessageTypeIdEnum.TEXT.value
    override val layoutId: Int = R.layout.item_report_history_send

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val tv = helper.getView<TextView>(R.id.tvSendStatus)
        val failed = helper.getView<ImageView>(R.id.img_send_failed)
        if (item.webSocketData == null) {
            val reactionInfoList=
                item.reactionInfo
            helper.setText(
                R.id.tv_conversation,
                StringUtils.deleteSugar(item.message.replace(Regex("(\\r?\\n(\\s*\\r?\\n)+)"), "\r\n\n"))
            )
            // Any stored status other than read is shown as delivered, including values that a
            // live message would show as sending or failed.
            if (item.messageStatus == MessageStatusEnum.READ.value) {
                tv.text = string(R.string.label_read)
            } else {
                tv.text = string(R.string.label_delivered)

            }
            // The icon and color are reset here because a reused holder may still show the failed
            // icon and the not-delivered color from an earlier row.
            failed.visible(false)
            tv.setTextColor(color(context, CommonR.color.text_sub_theme))

        } else {
            val reactionInfoList=
                item.webSocketData!!.reactionInfo
            helper.setText(
                R.id.tv_conversation,
                StringUtils.deleteSugar(
                    item.webSocketData!!.content.replace(Regex("(\\r?\\n(\\s*\\r?\\n)+)"), "\r\n\n")
                )
            )
            // Live messages carry the current send state, so sending and failed can only appear in
            // this branch.
            when (item.webSocketData!!.messageStatus) {
                MessageStatusEnum.SENDING.value -> {
                    tv.text = string(R.string.label_sending)
                    failed.visible(false)
                    tv.setTextColor(color(context, CommonR.color.text_sub_theme))
                }
                MessageStatusEnum.SEND_SUCCESS.value -> {
                    tv.text = string(R.string.label_delivered)
                    failed.visible(false)
                    tv.setTextColor(color(context, CommonR.color.text_sub_theme))
                }
                // This is the only case that shows the failure icon and switches to the
                // not-delivered color. Every other branch hides the icon and puts back the
                // sub-theme color.
                MessageStatusEnum.SEND_FAILED.value -> {
                    tv.text = string(R.string.label_not_delivered)
                    tv.setTextColor(color(context, CommonR.color.message_not_delivered_color))
                    failed.visible(true)
                }
                MessageStatusEnum.READ.value -> {
                    tv.text = string(R.string.label_read)
                    failed.visible(false)
                    tv.setTextColor(color(context, CommonR.color.text_sub_theme))
                }
                else -> {
                    // A status value not matched above is shown as its raw number. For example, a
                    // value of 7 displays "7".
                    tv.text = item.webSocketData!!.messageStatus.toString()
                    failed.visible(false)
                    tv.setTextColor(color(context, CommonR.color.text_sub_theme))
                }
            }

        }



        // Selection is applied to the checkbox and the container on every bind, whichever branch
        // ran. This way a reused row reflects only this item's hasSelected.
        val cb_check = helper.getView<ImageView>(R.id.cb_check)
        cb_check.isSelected = item.hasSelected

        val send_message = helper.getView<LinearLayout>(R.id.send_message)
        send_message.isSelected = item.hasSelected
    }
}
