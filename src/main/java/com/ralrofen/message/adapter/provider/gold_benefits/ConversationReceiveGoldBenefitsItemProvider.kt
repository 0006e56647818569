/*
 * Renders a received gold membership benefits card. The text comes from the stored message, or
 * from the socket payload when one exists. It is passed through StringUtils.replaceSugarEmail, and
 * when app_has_premium_plus is set, the literal PREMIUM is swapped for a localized label. The
 * first match of the ten_more_features string is then bolded, and the learnMore view is given an
 * underline.
 */
package com.ralrofen.message.adapter.provider.gold_benefits

import android.graphics.Paint
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * 金会员卡片item展示样式
 */
class ConversationReceiveGoldBenefitsItemProvider : MessageBaseItemProvider() {
    /**
     * Gold type plus the receive offset keeps received cards apart from sent ones, which use the
     * bare gold type.
     */
    override val itemViewType: Int = MessageTypeIdEnum.MESSAGE_TYPE_GOLD.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId: Int = R.layout.item_conversation_gold_benefits_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // The PREMIUM swap is case-sensitive, because ignoreCase is false, and is skipped when
        // replaceSugarEmail yields null.
        val content: String? = when {
            item.webSocketData == null -> {
                if (boolean(com.ralrofen.common.R.bool.app_has_premium_plus)) {
                    StringUtils.replaceSugarEmail(item.message)?.replace("PREMIUM", string(com.ralrofen.common.R.string.label_premium), false)
                } else {
                    StringUtils.replaceSugarEmail(item.message)
                }
            }
            else -> {
                if (boolean(com.ralrofen.common.R.bool.app_has_premium_plus)) {
                    StringUtils.replaceSugarEmail(item.webSocketData!!.content)?.replace("PREMIUM", string(com.ralrofen.common.R.string.label_premium), false)
                } else {
                    StringUtils.replaceSugarEmail(item.webSocketData!!.content)
                }
            }
        }
        // Null or empty text is set as is, with no span work.
        if (content.isNullOrEmpty()) helper.setText(R.id.tv_conversation, content)
        else try {
            // The search is case-sensitive from index 0, and only the first match is bolded; a
            // phrase of length 18 found at index 12 covers 12 to 30.
            val start = content.indexOf(string(com.ralrofen.common.R.string.ten_more_features),0,false)
            if(start >= 0){
                val builder = SpannableString(content)
                val style = StyleSpan(Typeface.BOLD)
                builder.setSpan(style, start, start + string(com.ralrofen.common.R.string.ten_more_features).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                helper.setText(R.id.tv_conversation, builder)
            }else {
                helper.setText(R.id.tv_conversation, content)
            }
        } catch (e: Exception) {
            helper.setText(R.id.tv_conversation, content)
        }
        val learnMore = helper.getView<TextView>(R.id.learnMore)
        // Assigning flags replaces all existing paint flags, so anti-aliasing has to be set again
        // afterwards.
        learnMore.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        learnMore.paint.isAntiAlias = true
    }
}
