/*
 * Renders a received companion join-request message in a chat list. convert takes the companion
 * info, preferring the item's own companyInfo over the copy carried in webSocketData, and hands it
 * to setView. setView always runs the shared bindCompanionViewHolder with the join caption. Only
 * when the fun_event_logic_optimization boolean resource is true does it go on to drive the accept
 * button from the expected time and joinStatus.
 */
package com.ralrofen.message.adapter.provider.companion

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.util.DateUtils
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.CompanionInfo
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationReceiveCompanionJoinProvider(
    private val chatUserName: String,
) : MessageBaseItemProvider() {
    /**
     * Adding MESSAGE_TYPE_FOR_RECEIVE keeps this view type apart from the send-side join provider,
     * which registers the bare MESSAGE_TYPE_ASK_JOIN_COMPANION value.
     */
    override val itemViewType: Int =
        MessageTypeIdEnum.MESSAGE_TYPE_ASK_JOIN_COMPANION.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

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
        bindCompanionViewHolder(companionInfo, helper, string(com.ralrofen.message.R.string.chat_companion_join))
        if (boolean(com.ralrofen.common.R.bool.fun_event_logic_optimization)) {
            val attendView = helper.getView<TextView>(R.id.tv_attend)
            val attendingView = helper.getView<ImageView>(R.id.iv_attending)
            val requestJoinLayout = helper.getView<LinearLayout>(R.id.ll_requestJoin)
            // The layout starts hidden on every bind, so a past expected time, a null info, or a
            // joinStatus other than 0 or 1 all leave it hidden in a reused view holder.
            requestJoinLayout.gone()
            // A null info or a null expectedTime passes 0L to DateUtils.isBeforeTime.
            if (DateUtils.isBeforeTime(companionInfo?.expectedTime ?: 0L)) {
                requestJoinLayout.gone()
            } else if (companionInfo != null && companionInfo.joinStatus == 0) {
                // can attend
                attendingView.gone()
                // Status 0 shows an enabled accept button in the theme colour. Status 1 below
                // shows a disabled attending label with its icon. Each branch sets the background,
                // text colour, text and enabled state, so neither inherits the other's look.
                requestJoinLayout.visible()
                requestJoinLayout.background =
                    drawable(context, com.ralrofen.common.R.drawable.shape_request_companion_btn)
                attendView.setTextColor(color(context, com.ralrofen.common.R.color.text_theme))
                attendView.setText(string(com.ralrofen.common.R.string.btn_accept_first_uppercase))
                requestJoinLayout.isEnabled = true
            } else if (companionInfo != null && companionInfo.joinStatus == 1) {
                // has attended
                requestJoinLayout.visible()
                attendingView.visible()
                requestJoinLayout.background =
                    drawable(context, com.ralrofen.common.R.drawable.shape_requestion_companion_btn_disable)
                attendView.setTextColor(color(context, com.ralrofen.common.R.color.color_888888))
                attendView.setText(string(com.ralrofen.common.R.string.label_attending))
                requestJoinLayout.isEnabled = false
            }
        }
    }
}
