/*
 * Renders a sent chat message whose type the app cannot display as a fixed tip followed by a site
 * link. It also hides the send-status view and rewrites the link so it is drawn in the right-hand
 * chat color and opens through the hosting activity. convert runs the base binding first, then
 * assigns the text, then calls interceptHyperLink, which has to come after the assignment because
 * it reads the text back from the view.
 */
package com.ralrofen.message.adapter.provider.chatroom.unknow

import android.annotation.SuppressLint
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
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ReportChatRoomUnKnowSenderItemProvider : ChatRoomBaseItemProvider() {

    /**
     * This is the plain unknown-type id; the receiving provider adds the receive offset to the
     * same id, so the two bind different rows.
     */
    override val itemViewType: Int get() = MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value
    override val layoutId: Int get() = R.layout.item_conversation_text_send

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)

        helper.getView<TextView>(R.id.tv_conversation).apply {

            // The text is the tip, one space, and the link with its trailing slash removed, so the
            // link Linkify finds starts right after the space.
            text =
                string(R.string.un_support_msg_receive_sent_tip) + " " + "https://www.sample-site.example/".removeSuffix(
                    "/"
                )

            interceptHyperLink(this)
        }

        helper.getView<View>(R.id.tvSendStatus).visible(false)
    }

    /**
     * Rebuilds the view's text so only http and https links stay clickable. Linkify tags every
     * kind of link, and the spans are read from that tagged text. A copy with all spans cleared
     * then gets one CustomUrlSpan per web link, at the same start and end. Links of other kinds,
     * such as a phone number, end up with no span. If Linkify finds nothing, the method returns
     * early and no copy is made.
     */
    private fun interceptHyperLink(tv: TextView) {
        // This is set before the text is read, because once a movement method is present the
        // TextView keeps its text as Spannable, which the check below needs; it also delivers taps
        // to the spans.
        tv.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight means the tapped link gets no pressed background.
        tv.highlightColor = Color.TRANSPARENT
        val textMsg = tv.text
        if (textMsg is Spannable) {
            val end = textMsg.length
            val msp = tv.text as Spannable
            Linkify.addLinks(msp, Linkify.ALL)
            val urlSpans = msp.getSpans(0, end, URLSpan::class.java)
            if (urlSpans.isEmpty()) return
            val style = SpannableStringBuilder(textMsg)
            style.clearSpans()
            for (urlSpan in urlSpans) {
                val url = urlSpan.url
                // Only links that start with a web scheme survive; every other span was removed by
                // clearSpans and is not put back.
                if (url.indexOf("http://") != 0 && url.indexOf("https://") != 0) {
                    continue
                }
                val customUrlSpan: CustomUrlSpan =
                    CustomUrlSpan(url, context as BaseActivity)
                style.setSpan(
                    customUrlSpan,
                    msp.getSpanStart(urlSpan),
                    msp.getSpanEnd(urlSpan),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            tv.text = style
        }
    }

    private class CustomUrlSpan(val url: String, val activity: Activity) : ClickableSpan() {

        override fun updateDrawState(ds: TextPaint) {
            // The color is resolved from the application context on every draw.
            ds.color = color(BaseApplication.gContext, R.color.color_chat_right)
            // 是否设置下划线
            ds.isUnderlineText = true
        }

        override fun onClick(view: View) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            //将要跳转的网址赋值给data
            intent.data = Uri.parse(url)
            activity.startActivity(intent)
        }
    }
}
