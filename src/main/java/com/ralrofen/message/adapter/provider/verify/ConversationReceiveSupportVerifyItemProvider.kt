/*
 * Renders a received verification card: [[...]] placeholders in the message are filled from jump
 * info, and each filled phrase becomes tappable. convert takes the text, keyword flag and jump
 * info from webSocketData when it is present and from the item otherwise. It then trims blank-line
 * runs, fills the placeholders in order and spans each replacement. A tap whose target is the
 * settings verify tab opens the verifications page and logs an event.
 */
package com.ralrofen.message.adapter.provider.verify

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.TeamChannelJumpEntity
import com.ralrofen.common.router.go
import com.ralrofen.common.util.MasonClickableSpan
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.color
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * @description: 个人信息验证聊天卡片， 接收方聊天界面
 */
class ConversationReceiveSupportVerifyItemProvider : MessageBaseItemProvider() {

    /**
     * The page and tab values that a tapped phrase must match to open the verifications page.
     */
    companion object {
        const val JUMP_TYPE_SETTING = "setting"
        const val JUMP_TYPE_VERIFY = "verify"
    }

    override val itemViewType: Int
        get() {
            return MessageTypeIdEnum.MESSAGE_TYPE_SUPPORT_VERIFY.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
        }

    override val layoutId: Int
        get() {
            return R.layout.item_conversation_team_channel_receive
        }

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)

        helper.getView<TextView>(R.id.tv_conversation).run {
            val webSocketData = item.webSocketData

            val result: String
            val containKeywords: Int
            val jumpInfo: TeamChannelJumpEntity

            if (webSocketData == null) {
                val message = item.message

                // The regex turns a newline followed by blank or whitespace-only lines into
                // "\r\n\n", so "a\n\n\n\nb" becomes "a\r\n\nb"; a null result becomes an empty
                // string.
                result = StringUtils.replaceSugarEmail(
                    message.replace(Regex("(\\r?\\n(\\s*\\r?\\n)+)"), "\r\n\n")
                ) ?: ""
                containKeywords = item.containKeywords
                jumpInfo = item.xInfoTeamChannelJumpInfo()
            } else {
                val content = webSocketData.content

                result = StringUtils.replaceSugarEmail(
                    content.replace(Regex("(\\r?\\n(\\s*\\r?\\n)+)"), "\r\n\n")
                ) ?: ""
                containKeywords = webSocketData.containKeyWords
                jumpInfo = webSocketData.xInfoTeamChannelJumpInfo()
            }

            // The money warning tip is hidden when the keyword count is 0 and shown for any other
            // value.
            helper.setGone(R.id.tvChatMoneyWarnTip, containKeywords == 0)

            var msg = StringUtils.deleteSugar(result)

            val collect = "\\[\\[(.*?)\\]\\]".toRegex().findAll(msg)
            val keyList = arrayListOf<String>()

            for(result in collect) {
                val value = result.value
                keyList.add(value)
            }

            // The i-th placeholder is replaced literally by the i-th replacement; extra
            // placeholders stay, so "go [[a]] or [[b]]" with the single replacement "verify"
            // becomes "go verify or [[b]]".
            keyList.forEachIndexed { index, key ->
                if (index < jumpInfo.replaceList.size) {
                    msg = msg.replaceFirst(key, jumpInfo.replaceList[index].replaceContent)
                }
            }

            val keywordSpan = SpannableString(msg)

            // Only the first occurrence of each replacement gets a span, so a phrase that appears
            // twice is clickable once.
            jumpInfo.replaceList.forEach {
                val indexOf = msg.indexOf(it.replaceContent)
                // skip replacements that are not present in the text
                if (indexOf < 0) {
                    return@forEach
                }
                val color = this@ConversationReceiveSupportVerifyItemProvider.context.color(com.ralrofen.common.R.color.text_theme)
                keywordSpan.setSpan(
                    MasonClickableSpan(
                        color,
                        true,
                        false,
                        click = {

                            if (it.page == ConversationReceiveSupportVerifyItemProvider.JUMP_TYPE_SETTING && it.tab == ConversationReceiveSupportVerifyItemProvider.JUMP_TYPE_VERIFY) {

                                // Any other page and tab pair makes the tap do nothing.
                                go("/user/verifications")

                                AnalysisHelper.logEvent("Edit_Profile_Page_View_From_TeamXXChat")
                            }
                        }
                    ),
                    indexOf,
                    indexOf + it.replaceContent.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // Without the movement method the spans are drawn, but taps never reach them.
            movementMethod =
                LinkMovementMethod.getInstance()
            text = keywordSpan
        }
    }
}
