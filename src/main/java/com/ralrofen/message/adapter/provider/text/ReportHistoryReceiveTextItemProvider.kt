/*
 * Binds a received text message into a report-history row that can be selected. The text comes
 * from the stored item fields when webSocketData is null and from the live webSocketData
 * otherwise. It then passes through blank-line collapsing, StringUtils.replaceSugarEmail and
 * StringUtils.deleteSugar, in that order. The keyword count from the same source decides whether
 * the warning tip shows, and hasSelected drives the selected state of both the checkbox and the
 * message container.
 */
package com.ralrofen.message.adapter.provider.text

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.util.StringUtils
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ReportHistoryReceiveTextItemProvider : MessageBaseItemProvider() {
    /**
     * The receive offset is added to the text type id, so received text gets its own view type,
     * separate from the plain text id.
     */
    override val itemViewType: Int = MessageTypeIdEnum.TEXT.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId: Int = R.layout.item_report_history_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val tvMsg = helper.getView<TextView>(R.id.tv_conversation)

        val msg: String?
        val containKeyWords:Int
        if (item.webSocketData == null) {
            // Blank-line runs collapse before the email replacement runs. For example, "a\n\n\nb"
            // reaches it as "a\r\n\nb".
            msg = StringUtils.replaceSugarEmail(item.message.replace(Regex("(\\r?\\n(\\s*\\r?\\n)+)"), "\r\n\n"))
            val reactionInfoList= item.reactionInfo
            containKeyWords= item.containKeywords
        } else {
            msg=StringUtils.replaceSugarEmail(
                item.webSocketData!!.content.replace(Regex("(\\r?\\n(\\s*\\r?\\n)+)"), "\r\n\n")
            )

            val reactionInfoList= item.webSocketData!!.reactionInfo
            containKeyWords=item.webSocketData!!.containKeyWords
        }
        // Any nonzero keyword count shows the tip. Zero hides it as gone, so it takes no space.
        helper.setGone(R.id.tvChatMoneyWarnTip,containKeyWords==0)
        tvMsg.text = StringUtils.deleteSugar(msg)

        val cb_check = helper.getView<ImageView>(R.id.cb_check)
        // Both selection flags are set on every bind, so a reused row never keeps the selected
        // look of a previous message.
        cb_check.isSelected = item.hasSelected

        val receive_message = helper.getView<LinearLayout>(R.id.receive_message)
        receive_message.isSelected = item.hasSelected
    }
}
