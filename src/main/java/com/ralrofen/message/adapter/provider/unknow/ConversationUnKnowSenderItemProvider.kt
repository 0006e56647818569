/*
 * Shows the sender's own message of a type the other side cannot receive as a tip plus a help-site
 * address, with the address made tappable. convert fills the text, hides the send status and hands
 * the TextView to interceptHyperLink, which swaps Linkify's link spans for CustomUrlSpans that
 * open the address from the hosting activity.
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
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * @description: 对方不支持接收该类型消息， 提示文字
 */
class ConversationUnKnowSenderItemProvider : MessageBaseItemProvider() {

    /**
     * Sent unknown messages use the bare unknown-type id; the received variant adds the receive
     * offset to it.
     */
    override val itemViewType = MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value
    override val layoutId =
        R.layout.item_conversation_text_send

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        val constMsg = R.string.un_support_msg_receive_sent_tip.string()
        val helperMsg = "https://www.app-site.example/".removeSuffix("/")

        helper.getView<TextView>(R.id.tv_conversation).run {
            text = "$constMsg $helperMsg"
            interceptHyperLink(this)
        }
        // The send status is hidden for this notice, whatever the message's delivery state.
        helper.getView<View>(R.id.tvSendStatus).visible(false)
    }

    private fun interceptHyperLink(tv: TextView) {
        // The movement method must come before the Spannable check: setting it makes the TextView
        // hold its text as a Spannable and lets taps reach clickable spans.
        tv.movementMethod =
            LinkMovementMethod.getInstance()

        tv.highlightColor = Color.TRANSPARENT
        val text = tv.text

        if (text is Spannable) {
            val end = text.length

            val sp = tv.text as Spannable
            Linkify.addLinks(sp, Linkify.ALL)
            val urls = sp.getSpans(
                0, end,
                URLSpan::class.java
            )
            if (urls.isEmpty()) {
                return
            }
            val style = SpannableStringBuilder(text)
            // The rebuilt copy starts span-free, so only CustomUrlSpans end up on the text.
            style.clearSpans()//should clear old spans

            for (urlSpan in urls) {
                val url = urlSpan.url
                if (url.indexOf("http://", 0) == 0 ||
                    url.indexOf("https://", 0) == 0) {
                    // Ranges are read from sp; style has the same characters, so they match.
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
     * Underlined, in the send-side chat color; a tap opens the URL with an ACTION_VIEW intent from
     * the activity cast from the context.
     */
    private class CustomUrlSpan(private val url: String, private val activity: Activity) : ClickableSpan() {

        override fun updateDrawState(ds: TextPaint) {
            ds.color = BaseApplication.gContext.color(R.color.color_chat_right)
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
