/*
 * Renders a received team-channel message as clickable text. The body comes from the stored
 * message or from the live socket payload. Blank-line runs are collapsed and the text is passed
 * through the sugar helpers. Each [[...]] placeholder is then replaced in order by the matching
 * replaceList entry from the jump info. Each substituted phrase gets a clickable span whose
 * handler routes by page value to upgrade, privilege, profile-edit or survey screens and logs an
 * analytics event.
 */
package com.ralrofen.message.adapter.provider.team_channel

import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.TeamChannelJumpEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.MasonClickableSpan
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.color
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import java.util.regex.Pattern
import kotlin.text.Regex

class ConversationReceiveTeamChannelItemProvider : MessageBaseItemProvider() {
    /**
     * This is the team-channel type plus the receive offset.
     */
    override val itemViewType: Int = MessageTypeIdEnum.MESSAGE_TYPE_TEAM_CHANNEL.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_conversation_team_channel_receive


    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val tvConversation = helper.getView<TextView>(R.id.tv_conversation)
        var tvContent = ""
        val containKeywords: Int
        val teamChannelJumpInfo: TeamChannelJumpEntity
        if (item.webSocketData == null) {
            // The regex turns a line break followed by one or more whitespace-only lines into a
            // single blank line. For example, "a\n  \n\nb" becomes "a\r\n\nb". A null from
            // replaceSugarEmail yields an empty body.
            tvContent = StringUtils.replaceSugarEmail(
                item.message.replace(
                    Regex("(\\r?\\n(\\s*\\r?\\n)+)"),
                    "\r\n\n"
                )
            ) ?: ""
            containKeywords = item.containKeywords
            teamChannelJumpInfo = item.xInfoTeamChannelJumpInfo()
        } else {
            tvContent = StringUtils.replaceSugarEmail(
                item.webSocketData!!.content.replace(
                    Regex("(\\r?\\n(\\s*\\r?\\n)+)"),
                    "\r\n\n"
                )
            ) ?: ""
            // Both the keyword flag and the jump info come from the socket payload whenever it
            // exists. The stored item fields are not consulted in that case.
            containKeywords = item.webSocketData!!.containKeyWords
            teamChannelJumpInfo = item.webSocketData!!.xInfoTeamChannelJumpInfo()
        }
        // The money-warning tip is hidden when containKeywords is 0 and shown for any other value.
        helper.setGone(R.id.tvChatMoneyWarnTip,containKeywords == 0)
        // 获取双括号内的内容
        val text = tvContent
        tvContent = StringUtils.deleteSugar(text)
        // The lazy (.*?) makes each [[...]] stop at the first closing "]]". So "[[a]] x [[b]]"
        // yields two matches, not one spanning both.
        val pt = Pattern.compile("\\[\\[(.*?)\\]\\]")
        val list: MutableList<String> = ArrayList()
        val each = pt.matcher(tvContent)
        while (each.find()) {
            val substring: String = each.group()
            list.add(substring)
        }
        // Placeholders are paired with replaceList by position. Any placeholder beyond the list's
        // size stays in the text literally. Because replaceFirst replaces literally, a token that
        // repeats is handled one occurrence at a time.
        for ((index, s) in list.withIndex()) {
            val replaceList = teamChannelJumpInfo.replaceList
            if (index < replaceList.size)
                tvContent = tvContent.replaceFirst(
                    s, replaceList[index].replaceContent,
                    false
                )
        }
        // The spannable is built only after all substitutions so that the indexOf offsets below
        // match the final text.
        val spannableString = SpannableString(tvContent)

        teamChannelJumpInfo.replaceList.forEach {
            val replaceContent = it.replaceContent
            // Only the first occurrence gets the span. If the phrase also appears earlier in
            // ordinary text, the link lands there instead.
            val indexOf = tvContent.indexOf(replaceContent, 0, false)
            // Entries whose text is not present in the message get no link
            if (indexOf < 0) return@forEach
            val textColor = color(
                context,
                CommonR.color.text_theme,
            )
            // The span covers [indexOf, indexOf + length). With EXCLUSIVE_EXCLUSIVE, text inserted
            // at either edge is not included.
            spannableString.setSpan(
                MasonClickableSpan(
                    textColor,
                    true,
                    false,
                    click = {
                        if (it.page == JUMP_TYPE_UPGRADE) {
                            // A null user compares unequal to true and is sent to the upgrade
                            // page. A page value matching none of the constants does nothing on
                            // click.
                            if (UserManager.getInstance().getUser()?.isGold == true) {
                                go("/user/authority")
                                AnalysisHelper.logEvent("Privilege_Page_View_From_TeamXXChat")
                            } else {
                                goUpgrade(
                                    from = "PAYMENT_BANNER_INDEX_MESSAGE")
                                AnalysisHelper.logEvent("Upgrade_Page_View_From_TeamXXChat")
                            }
                        } else if (it.page == JUMP_TYPE_EDIT_PROFILE) {
                            go("/user/editProfile")
                            AnalysisHelper.logEvent("Edit_Profile_Page_View_From_TeamXXChat")
                        } else if (it.page == JUMP_TYPE_SURVEY_SOURCE) {
                            go("/message/SurveyUserOrigins")
                            AnalysisHelper.logEvent("TEAM_CHANNEL_SURVEY_From_TeamXXChat")
                        }
                    },
                ), indexOf, indexOf + replaceContent.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // Without LinkMovementMethod the TextView would not dispatch touches to the clickable
        // spans.
        tvConversation.movementMethod = LinkMovementMethod.getInstance()
        tvConversation.text = spannableString

    }

    /**
     * These strings are compared against each entry's page value to pick the click destination.
     */
    companion object {
        const val JUMP_TYPE_UPGRADE = "upgrade"
        const val JUMP_TYPE_EDIT_PROFILE = "editProfile"
        const val JUMP_TYPE_SURVEY_SOURCE = "questionnaire"
    }
}
