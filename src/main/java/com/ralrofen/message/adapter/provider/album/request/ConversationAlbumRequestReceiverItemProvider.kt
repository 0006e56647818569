/*
 * Binds a received private-album request: a caption formatted with chatUserName, then three text
 * controls. Each control's label, underline, enabled state, colour and visibility follow one
 * status, canAccessMyPrivate. For example, status 2 shows accept request, Allow and Refuse, all
 * underlined, and status 1 shows the manage labels with Refuse hidden. Status 3 shows the declined
 * label on both of the first two controls, with the first greyed and disabled and Refuse hidden.
 * Every branch writes the paint and text again because the same views are reused for other items.
 */
package com.ralrofen.message.adapter.provider.album.request

import android.graphics.Paint
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * chatUserName is passed to String.format even when null, while the sender provider skips the
 * caption in that case.
 */
class ConversationAlbumRequestReceiverItemProvider(private val chatUserName: String?) :
    MessageBaseItemProvider() {
    override val itemViewType: Int =
        MessageTypeIdEnum.PRIVATE_ALBUM_REQUEST.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId: Int = R.layout.item_conversation_album_request_receive
    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        helper.setText(
            R.id.tv_conversation, String.format(
                string(R.string.label_chat_receive_request_private_photo),
                chatUserName
            )
        )
        // Same source rule as the other providers: webSocketData wins whenever it is non-null.
        val canAccessMyPrivateAlbum =
            if (item.webSocketData == null) item.canAccessMyPrivate else item.webSocketData!!.canAccessMyPrivate
        val msgAcceptRequest = helper.getView<TextView>(R.id.msgAcceptRequest)
        when (canAccessMyPrivateAlbum) {
            1 -> {
                // Assigning flags replaces the whole mask and drops anti-alias, so the next line
                // turns it back on.
                msgAcceptRequest.paint.flags =
                    Paint.UNDERLINE_TEXT_FLAG   // 下划线
                msgAcceptRequest.paint.isAntiAlias = true
                msgAcceptRequest.setText(R.string.msg_manage_the_access)
            }
            2 -> {
                msgAcceptRequest.paint.flags =
                    Paint.UNDERLINE_TEXT_FLAG   // 下划线
                msgAcceptRequest.paint.isAntiAlias = true
                msgAcceptRequest.setText(R.string.msg_accept_request)
            }
            else -> {
                // 其他值时不显示下划线
                msgAcceptRequest.paint.flags = Paint.ANTI_ALIAS_FLAG
                msgAcceptRequest.paint.isAntiAlias = true
                msgAcceptRequest.setText(R.string.manage_declined)
            }
        }
        // 当为'-1','3',0时， 显示的字符灰色 并且是不可点击的
        if (canAccessMyPrivateAlbum!=1 && canAccessMyPrivateAlbum != 2) {
            msgAcceptRequest.isEnabled = false
            msgAcceptRequest.setTextColor(color(msgAcceptRequest.context, com.ralrofen.common.R.color.color_888888))
        } else {
            // Set in both branches so that a view disabled for an earlier item becomes clickable
            // again.
            msgAcceptRequest.isEnabled = true
            msgAcceptRequest.setTextColor(color(msgAcceptRequest.context, R.color.color_chat_left))
        }
        // Before any answer (0) the card offers Allow and Decline and shows no outcome.
        msgAcceptRequest.visible(canAccessMyPrivateAlbum != 0)
        val tvAllowAccessPrivate = helper.getView<TextView>(R.id.allow_access_private)
        // Values outside 0..3, such as -1 or null, keep this declined label and have the
        // underline cleared.
        var tvAllowAccess: String?=string(R.string.manage_declined)
        // Here 0 gets an underlined Allow label, which pairs with the Refuse control shown for 0
        // below.
        when (canAccessMyPrivateAlbum) {
            1 -> {
                tvAllowAccess = string(R.string.msg_manage_access)
                tvAllowAccessPrivate.paint.flags = Paint.UNDERLINE_TEXT_FLAG // 下划线
                tvAllowAccessPrivate.paint.isAntiAlias = true
            }
            2 -> {
                tvAllowAccess = string(R.string.button_allow)
                tvAllowAccessPrivate.paint.flags = Paint.UNDERLINE_TEXT_FLAG // 下划线
                tvAllowAccessPrivate.paint.isAntiAlias = true
            }
            0 -> {
                tvAllowAccess = string(R.string.button_allow )
                tvAllowAccessPrivate.paint.flags = Paint.UNDERLINE_TEXT_FLAG   // 下划线
                tvAllowAccessPrivate.paint.isAntiAlias = true
            }
            3 -> {
                tvAllowAccess =string(R.string.manage_declined)
                // isUnderlineText clears just the underline bit and keeps the other paint flags.
                tvAllowAccessPrivate.paint.isUnderlineText = false
            }
            else -> tvAllowAccessPrivate.paint.isUnderlineText = false
        }
        tvAllowAccessPrivate.text=tvAllowAccess
        val tvRefusedAccessPrivate = helper.getView<TextView>(R.id.refused_access_private)
        // The Refuse control is always underlined; only its visibility varies.
        tvRefusedAccessPrivate.paint.flags = Paint.UNDERLINE_TEXT_FLAG // 下划线
        tvRefusedAccessPrivate.paint.isAntiAlias = true
        // Every path ends with button_refused, so the label never changes; only states 0 and 2
        // show it.
        var tvRefusedAccess:String?=string(R.string.button_refused)
        when (canAccessMyPrivateAlbum) {
            0 -> {
                tvRefusedAccess = string(R.string.button_refused)
                tvRefusedAccessPrivate.visible(true)
            }
            2 -> {
                tvRefusedAccess = string(R.string.button_refused)
                tvRefusedAccessPrivate.visible(true)
            }
            else -> tvRefusedAccessPrivate.visible(false)
        }
        tvRefusedAccessPrivate.text=tvRefusedAccess
    }
}
