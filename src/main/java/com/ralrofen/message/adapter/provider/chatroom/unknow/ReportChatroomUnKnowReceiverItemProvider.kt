/*
 * Renders a received chat message of an unsupported type as a tip plus a site link, next to the
 * sender's avatar. convert calls the base binding, writes the text, and then turns its web link
 * into a clickable span drawn in the left-hand chat color. It then loads the avatar with a rule
 * that depends on the sender profile's hide, block and photo-visibility flags. Link handling
 * mirrors the sender provider: Linkify tags the text, and a span-free copy gets one click span per
 * http or https link.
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

class ReportChatroomUnKnowReceiverItemProvider : ChatRoomBaseItemProvider() {

    /**
     * The unknown-type id plus the receive offset keeps this row type apart from the sender
     * provider, which registers the bare id.
     */
    override val itemViewType: Int get() =
        MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    /**
     * This uses its own receive layout, which must contain both tv_conversation and imgAvatar.
     */
    override val layoutId: Int get() = R.layout.item_report_chat_room_unknow_receive

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, itemData: ViewModelWithFlag) {
        super.convert(helper, itemData)

        val item = itemData.item

        helper.getView<TextView>(R.id.tv_conversation).apply {
            val tip = string(R.string.un_support_msg_receive_tip)
            // The link keeps no trailing slash, so the URL opened on click is exactly the text
            // Linkify matched after the space.
            text = "$tip ${"https://www.sample-site.example/".removeSuffix("/")}"
            // This must run after the text is set, because it reads the text back from the view
            // and replaces it.
            interceptHyperLink(this)
        }

        val webSocketEntity = item.webSocketData

        // The avatar is shown unless the sender is hidden for me, blockedMe is "1" or iCanSeePhoto
        // is 0, with or without socket data. In any other case, null is
        // passed instead of the avatar URL, with default_avatar as the placeholder.
        if (webSocketEntity == null) {
            val profile = item.sender.profile

            helper.getView<ImageView>(R.id.imgAvatar)
                .load(
                    if (!UserHelper.userIsHideForMe(profile) && profile.blockedMe != "1" && profile.iCanSeePhoto != 0) profile.avatar else null,
                    "option_circle",
                    placeholder = com.ralrofen.common.R.drawable.default_avatar
                )
        }else{
            val profile = item.sender.profile
            helper.getView<ImageView>(R.id.imgAvatar)
                .load(
                    if (!UserHelper.userIsHideForMe(profile) && profile.blockedMe != "1"
                        && profile.iCanSeePhoto != 0
                    )
                        profile.avatar else null,
                    "option_circle",
                    placeholder = com.ralrofen.common.R.drawable.default_avatar
                )
        }


    }

    private fun interceptHyperLink(tv: TextView) {
        // Setting a movement method makes the TextView hold its text as Spannable, so the check
        // below passes for the String set in convert.
        tv.movementMethod = LinkMovementMethod.getInstance()
        tv.highlightColor = Color.TRANSPARENT
        val textMsg = tv.text
        if (textMsg is Spannable) {
            val end = textMsg.length
            val msp = tv.text as Spannable
            // Linkify.ALL may also tag numbers or emails; those spans are found here but skipped
            // in the loop and dropped by clearSpans.
            Linkify.addLinks(msp, Linkify.ALL)
            val urlSpans = msp.getSpans(0, end, URLSpan::class.java)
            // No links found means the text is left exactly as Linkify tagged it.
            if (urlSpans.isEmpty()) return
            val style = SpannableStringBuilder(textMsg)
            // Clearing the copy removes every Linkify span, so only the custom spans added below
            // remain clickable; start and end are still read from the tagged original.
            style.clearSpans()
            for (urlSpan in urlSpans) {
                val url = urlSpan.url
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
            // Received links use the left-hand chat color; the sender provider uses the right-hand
            // one.
            ds.color = color(BaseApplication.gContext, R.color.color_chat_left)
            // 是否设置下划线
            ds.isUnderlineText = true
        }

        override fun onClick(view: View) {
            val intent = Intent()
            // With no component set, the system resolves an app for the parsed URI; the activity
            // starts it from its own context.
            intent.action = Intent.ACTION_VIEW
            //将要跳转的网址赋值给data
            intent.data = Uri.parse(url)
            activity.startActivity(intent)
        }
    }

}
