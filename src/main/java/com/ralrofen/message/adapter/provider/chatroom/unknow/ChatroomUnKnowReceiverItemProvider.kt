/*
 * Renders a received message of a type the app cannot show: a fixed notice followed by a web
 * address, plus the sender's avatar. The address is made clickable the same way as on the send
 * side. The text is linkified and each http or https span is replaced with a private span that
 * opens it through an ACTION_VIEW intent, drawn here in color_chat_left. The avatar is chosen
 * according to whether webSocketData is present. It is then passed to load with a circle option
 * and a default placeholder.
 */
package com.ralrofen.message.adapter.provider.chatroom.unknow

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.ChatRoomBaseItemProvider
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class ChatroomUnKnowReceiverItemProvider: ChatRoomBaseItemProvider() {

    /**
     * The unknown value plus the receive value, while the send-side unknown provider registers the
     * bare unknown value.
     */
    override val itemViewType = MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value +
            MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_chat_room_unknow_receive

    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)
        val data = itemData.item
        val tips = string(R.string.un_support_msg_receive_tip)+" "+
                "https://www.app.example/".removeSuffix("/")
        val tv = helper.getView<TextView>(R.id.tv_conversation)
        tv.text = tips
        interceptHyperLink(tv)
        (if (data.webSocketData == null) {
            val avatar = if (UserHelper.userIsHideForMe(data.sender.profile) ||
                data.sender.profile.blockedMe == "1" || data.sender.profile.iCanSeePhoto == 0) {
                null
            } else {
                data.sender.profile.avatar
            }
            avatar
        } else {
            val avatar = if (UserHelper.userIsHideForMe(data.sender.profile) ||
                data.sender.profile.blockedMe == "1") {
                null
            } else {
                // As without socket data, an iCanSeePhoto of 0 gives null even when the sender is
                // visible.
                if (data.sender.profile.iCanSeePhoto == 0) null else data.sender.profile.avatar
            }
            avatar
        }
                ).apply {
            // load is called even when the value is null, with default_avatar as the placeholder.
            helper.getView<ImageView>(R.id.imgAvatar).load(
                this,
                "option_circle",
                placeholder = com.ralrofen.common.R.drawable.default_avatar,
            )
        }
    }

    // Replaces the web links in the text with spans that open them from the activity
    private fun interceptHyperLink(tv: TextView) {
        // The movement method makes the spans tappable; the transparent highlight hides the press
        // color.
        tv.movementMethod = LinkMovementMethod.getInstance()
        tv.highlightColor = Color.TRANSPARENT
        val textView = tv.text
        if (textView is Spannable) {
            val end = textView.length
            val spannable = tv.text as Spannable
            Linkify.addLinks(spannable, Linkify.ALL)
            val urlSpans = spannable.getSpans(0, end, URLSpan::class.java)
            if (urlSpans.isNotEmpty()) {
                val spannableStringBuilder = SpannableStringBuilder(textView)
                // clearSpans leaves the copy bare, so only the web links re-added in the loop keep
                // a span; other Linkify matches, such as phone numbers, lose theirs.
                spannableStringBuilder.clearSpans()
                for (span in urlSpans) {
                    val mUrl = span.url
                    if (mUrl.indexOf("http://") == 0 || mUrl.indexOf("https://") == 0) {
                        // Offsets taken from the linkified text fit the copy because both hold the
                        // same characters; the context must be a BaseActivity, or the cast throws.
                        spannableStringBuilder.setSpan(
                            CustomUrlSpan(mUrl, context as BaseActivity),
                            spannable.getSpanStart(span),
                            spannable.getSpanEnd(span),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
                tv.text = spannableStringBuilder
            }

        }
    }

    private class CustomUrlSpan(private val url: String, private val activity: Activity) :
        ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = BaseApplication.gContext.color(R.color.color_chat_left)
            ds.isUnderlineText = true
        }

        override fun onClick(widget: View) {
            val intent = Intent()
            intent.setAction(Intent.ACTION_VIEW)
            intent.setData(Uri.parse(url))
            activity.startActivity(intent)
        }
    }
}
