/*
 * Renders a received companion-event invitation. It uses the message's own companyInfo or, failing
 * that, the one in its socket data. Without either, the reaction card is hidden and binding stops.
 * Otherwise the shared card binder fills the event fields. When a feature flag resource is on, an
 * accept control is shown, hidden or disabled based on the event time and the invitee's join
 * status.
 */
package com.ralrofen.message.adapter.provider.companion

import android.annotation.SuppressLint
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.CompanionInviteEntity
import com.ralrofen.common.router.go
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.clickable
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * chatUserIsHideProfile is fixed per adapter and only decides whether buildContent adds the accept
 * link.
 */
class ConversationReceiveCompanionInviteProvider(
    private val chatUserIsHideProfile: Boolean,
) : MessageBaseItemProvider() {

    /**
     * The invite type id plus the receive offset selects this provider for incoming invitations
     * only.
     */
    override val itemViewType: Int get() =
        MessageTypeIdEnum.MESSAGE_TYPE_INVITE_COMPANION.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int get() = R.layout.item_conversation_companion_receive_invite

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)

        val payload = item.companyInfo ?: item.webSocketData?.companyInfo
        // The card's visibility is set on every bind, so a recycled holder that showed an invite
        // is hidden for a message without one.
        helper.setGone(R.id.reactionCl, payload == null)
        if (payload == null) return

        val companionInfo = item.companyInfo ?: item.webSocketData?.companyInfo



        // The invitation title string is passed in as the card's tip line.
        bindCompanionViewHolder(companionInfo,helper, string(R.string.chat_companion_invite))

        // When the flag is false, the accept button, its label and the attending icon are not
        // touched here.
        if (boolean(com.ralrofen.common.R.bool.fun_event_logic_optimization)) {
            // 逻辑优化
            val imgAttenging = helper.getView<ImageView>(R.id.iv_attending)
            val tvAttend = helper.getView<TextView>(R.id.tv_attend)
            val llAcceptInvite = helper.getView<LinearLayout>(R.id.ll_accept_invite)
            // The button is hidden up front, so it stays hidden when the time check fails or
            // joinStatus is neither 0 nor 1.
            llAcceptInvite.gone()
            // # 1. 如果当前时间晚于活动设置开始时间（ expect time），接受 无效
            if (DateUtils.isBeforeTime(payload.expectedTime)) {
                llAcceptInvite.gone()
            } else { // # 2. 未发生加入活动操作，去接受 有效
                // A status of 0 shows an enabled Accept button with theme colors, and 1 shows a
                // disabled grey Attending button with its icon.
                if (payload.joinStatus == 0) {
                    imgAttenging.gone()
                    llAcceptInvite.visible()
                    llAcceptInvite.background =
                        drawable(context, com.ralrofen.common.R.drawable.shape_request_companion_btn)
                    tvAttend.setTextColor(color(context, com.ralrofen.common.R.color.text_theme))
                    tvAttend.text =
                        string(com.ralrofen.common.R.string.btn_accept_first_uppercase)
                    llAcceptInvite.isEnabled = true
                } else if (payload.joinStatus == 1) {
                    llAcceptInvite.visible()
                    imgAttenging.visible()
                    llAcceptInvite.background = drawable(
                        context,
                        com.ralrofen.common.R.drawable.shape_requestion_companion_btn_disable
                    )
                    tvAttend.setTextColor(
                        color(
                            context,
                            com.ralrofen.common.R.color.color_888888
                        )
                    )
                    tvAttend.text = string(com.ralrofen.common.R.string.label_attending)
                    llAcceptInvite.isEnabled = false
                }
            }
        }


    }

    /**
     * Builds invite text from HTML. Unless the chat user's profile is hidden, it adds a new line
     * and a "Click to Accept" link that routes to the companion request screen, carrying xInfo as
     * a serializable extra. The result is copied into an immutable SpannedString.
     */
    private fun buildContent(content: String, xInfo: CompanionInviteEntity): SpannedString {
        val sb = SpannableStringBuilder()

        sb.append(Html.fromHtml(content))

        if (!chatUserIsHideProfile) {

            sb.append("\n")

            sb.clickable("Click to Accept", underline = false) {
                // click to accept .
                go("/moment/requestCompanion", context) {
                    withSerializable("KEY_COMPANION_OWNER", xInfo)
                }
            }
        }

        return SpannedString(sb)
    }
}
