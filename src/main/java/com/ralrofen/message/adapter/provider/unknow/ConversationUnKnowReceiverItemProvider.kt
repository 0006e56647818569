/*
 * Shows a received message of an unsupported type as a tip sentence plus a help-site address, and
 * makes the address tappable. convert sets the bubble text, then interceptHyperLink lets Linkify
 * find links, rebuilds the text with no spans and lays a CustomUrlSpan over each web link, which
 * opens the address from the hosting activity.
 */
package com.ralrofen.message.adapter.provider.unknow

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * @description: 对方不支持某些消息类型
 */

class ConversationUnKnowReceiverItemProvider : MessageBaseItemProvider() {

    /**
     * Unknown-type id plus the receive offset, which keeps received unknown messages apart from
     * sent ones, since those use the bare id.
     */
    override val itemViewType = (MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value)
    override val layoutId =
        R.layout.item_conversation_text_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val constMsg = R.string.un_support_msg_receive_tip.string()
        val helperMsg = "https://www.app-site.example/".removeSuffix("/")

        helper.getView<TextView>(R.id.tv_conversation).run {
            text = "$constMsg $helperMsg"
            //对帮助文档链接进行拦截处理
            interceptHyperLink(this)
        }
    }

    private fun interceptHyperLink(tv: TextView) {
        // Setting a movement method makes the TextView keep its current text as a Spannable, which
        // the check below needs, and routes taps to clickable spans.
        tv.movementMethod =
            LinkMovementMethod.getInstance()

        tv.highlightColor = Color.TRANSPARENT
        val text = tv.text

        if (text is Spannable) {
            val end = text.length

            val sp = tv.text as Spannable
            // Linkify.ALL also marks emails and phone numbers, but only http and https spans are
            // carried into the rebuilt text.
            Linkify.addLinks(sp, Linkify.ALL)
            val urls = sp.getSpans(
                0, end,
                URLSpan::class.java
            )
            if (urls.isEmpty()) {
                return
            }
            val style = SpannableStringBuilder(text)
            // Dropping every copied span, Linkify's URLSpans included, leaves only the
            // CustomUrlSpans added below clickable.
            style.clearSpans()//should clear old spans

            for (urlSpan in urls) {
                val url = urlSpan.url
                if (url.indexOf("http://", 0) == 0 ||
                    url.indexOf("https://", 0) == 0) {
                    style.setSpan(
                        CustomUrlSpan(
                            url, context as BaseActivity
                        ),
                        sp.getSpanStart(urlSpan),
                        sp.getSpanEnd(urlSpan),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            }
            tv.text = style
        }
    }

    /**
     * Paints the link in the receive-side chat color with an underline, and on tap sends an
     * ACTION_VIEW intent for its URL; convert gets the activity by casting the context to
     * BaseActivity, which throws for any other context.
     */
    private class CustomUrlSpan(private val url: String, private val activity: Activity) : ClickableSpan() {

        override fun updateDrawState(ds: TextPaint) {
            ds.color = BaseApplication.gContext.color(R.color.color_chat_left)
            ds.isUnderlineText = true
        }

        override fun onClick(widget: View) {
            val it = Intent()
            it.action = Intent.ACTION_VIEW
            it.data = Uri.parse(url)
            activity.startActivity(it)
        }
    }
}
