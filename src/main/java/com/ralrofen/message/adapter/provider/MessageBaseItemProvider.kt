/*
 * Base item provider for chat message rows of ChatMessageViewEntity, supplying binding that
 * subclasses build on. convert fills only the time header, so a subclass that overrides convert
 * keeps that header only if it calls this implementation. The other members are helpers that
 * subclasses can call while binding. They size images to a bounded box, map reaction codes to
 * emoji drawables, pick reaction backgrounds, render send status from webSocketData and load a
 * Fresco image. The companion turns a match deadline into countdown text; most helpers read
 * resources through the provider's context, while the reaction lookups use
 * BaseApplication.gContext.
 */
package com.ralrofen.message.adapter.provider

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.ralrofen.common.util.DateUtils
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import java.util.Date

abstract class MessageBaseItemProvider : BaseItemProvider<ChatMessageViewEntity>() {

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        showTime(helper, item)
    }

    /**
     * Fills the time header of a row. Recall messages hide the header group entirely. Otherwise
     * the header shows only when showTime is 1 and the formatted time is non-empty. The time comes
     * from webSocketData when it is present, else from created. Any exception during view lookup
     * or formatting is printed, and the row then binds without further header changes.
     */
    private fun showTime(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        try {
            val group = helper.getView<Group>(R.id.group_time)
            if (item.messageType == MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value) {
                group.visible(false)
            } else {
                val content = helper.getView<TextView>(R.id.tvSystemMessage)
                // Each branch of this expression also sets the group's visibility, so the
                // visibility always matches whether any text was produced.
                content.text = if (item.showTime == 1) {
                    // timestamps are in seconds; append "000" to get milliseconds
                    val time =
                        if (item.webSocketData == null) DateUtils.transformMessageTime(Date("${item.created}000".toLong()))
                        else DateUtils.transformMessageTime(Date("${item.webSocketData!!.time}000".toLong()))
                    if (time.isNotEmpty()) {
                        group.visible(true)
                        // Lowercases the meridiem markers, so "9:05 PM" becomes "9:05 pm".
                        time.replace("AM", "am").replace("PM", "pm")
                    } else {
                        group.visible(false)
                        ""
                    }
                } else {
                    group.visible(false)
                    ""
                }
                if (item.showChatThemeTime == 1 || (item.webSocketData != null && item.webSocketData!!.showChatThemeTime == 1)) {
                    content.background = context.drawable(R.drawable.bg_time_layer)
                    content.setTextColor(context.color(com.ralrofen.common.R.color.color_text_chat_theme_time))
                } else {
                    content.background = context.drawable(R.drawable.bg_time_layer)
                    content.setTextColor(context.color(com.ralrofen.common.R.color.color_text_chat_theme_time))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fits image dimensions to a display size while keeping the aspect ratio. The longer side is
     * kept when it lies in (300, 600] and is otherwise set to 600. The shorter side is then scaled
     * by the same ratio using integer division. For example, 800x400 gives 600x300, 200x100 gives
     * 600x300, and 400x200 stays 400x200. Square inputs take the width branch.
     */
    fun pairWidthAndHeight(
        width: Int = 0,
        height: Int = 0
    ): Pair<Int, Int> {

        val defaultSize = 600
        val medianSize = 300

        if (width > 0 && height > 0) {
            var changeWidth = width
            var changeHeight = height
            if (changeWidth >= changeHeight) {
                if (changeWidth > defaultSize || changeWidth <= medianSize) {
                    changeWidth = defaultSize
                    if (changeWidth < medianSize) {
                        changeWidth = medianSize
                    }
                }
                changeHeight = changeHeight * changeWidth / width
            } else {
                if (changeHeight > defaultSize || changeHeight <= medianSize) {
                    changeHeight = defaultSize
                    if (changeHeight < medianSize) {
                        changeHeight = medianSize
                    }
                }
                changeWidth = changeWidth * changeHeight / height
            }
            return Pair(changeWidth, changeHeight)
        }

        // A zero or negative width or height, which includes the default arguments, gives a
        // 600x600 square.
        return Pair(defaultSize, defaultSize)

    }

    /**
     * Maps reaction codes 2, 3 and 4 to their emoji drawables. Any other code returns null, so
     * callers must cope with a missing icon.
     */
    fun getReactionDrawable(reactionType: Int): Drawable? {
        return when (reactionType) {
            2 -> BaseApplication.gContext.drawable(com.ralrofen.common.R.drawable.emoji_love_2)
            3 -> BaseApplication.gContext.drawable(com.ralrofen.common.R.drawable.emoji_kiss_2)
            4 -> BaseApplication.gContext.drawable(com.ralrofen.common.R.drawable.emoji_nice_2)
            else -> null
        }
    }

    /**
     * Chat-room variant with a different set of codes: 2, 3 and 5 have their own icons. Every
     * other code, 4 included, falls back to the nice icon instead of null.
     */
    fun getChatRoomReactionDrawable(reactionType: Int): Drawable? {
        return when (reactionType) {
            2 -> BaseApplication.gContext.drawable(com.ralrofen.common.R.drawable.emoji_love_1)
            3 -> BaseApplication.gContext.drawable(com.ralrofen.common.R.drawable.emoji_kiss_1)
            5 -> BaseApplication.gContext.drawable(com.ralrofen.common.R.drawable.emoji_belittle_1)
            else -> BaseApplication.gContext.drawable(com.ralrofen.common.R.drawable.emoji_nice_1)
        }
    }

    /**
     * A reacted value of exactly 1 selects the highlighted receive-side background; any other
     * value gives the plain one.
     */
    fun setChatroomReceiveSelectedBackground(view: View, reacted: Int) {
        if (reacted == 1) {
            view.background = context.drawable(R.drawable.shape_chat_room_reaction_receive_bg_selected)
        } else {
            view.background = context.drawable(R.drawable.shape_chat_room_reaction_receive_bg)
        }
    }

    /**
     * Same rule as the receive side, using the send-side shapes.
     */
    fun setChatroomSendSelectedBackground(view: View, reacted: Int) {
        if (reacted == 1) {
            view.background = context.drawable(R.drawable.shape_chat_room_reaction_send_bg_selected)
        } else {
            view.background = context.drawable(R.drawable.shape_chat_room_reaction_send_bg)
        }
    }

    /**
     * Renders delivery state from webSocketData.messageStatus. Each call first hides the failure
     * icon and the progress view, so a recycled row does not keep stale state, and the when branch
     * then sets the label text and colour. The status label is made visible only for
     * SENSITIVE_CONTENT, so for other statuses its text changes while it stays hidden. A null
     * webSocketData hides all three views.
     */
    fun sendMessageStatus(
        item: ChatMessageViewEntity,
        tvSendStatus: TextView,
        messageSendFailed: ImageView,
        tvSendProgress: TextView? = null
    ) {
        if (item.webSocketData != null) {
            messageSendFailed.visible(false)
            tvSendStatus.visible(item.webSocketData!!.messageStatus == MessageStatusEnum.SENSITIVE_CONTENT.value)
            tvSendProgress?.visible(false)
            when (item.webSocketData!!.messageStatus) {
                MessageStatusEnum.SENDING.value -> {
                    tvSendStatus.text = string(R.string.label_sending)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                    tvSendProgress?.also {
                        // Progress shows only while sending and below 100. A value of 42 shows the
                        // formatted 42 text, and 100 hides the view.
                        tvSendProgress.visible(item.webSocketData!!.progress < 100)
                        tvSendProgress.text = string(R.string.send_message_progress, item.webSocketData!!.progress.toString())
                    }
                }
                MessageStatusEnum.SEND_SUCCESS.value -> {
                    tvSendStatus.text = string(R.string.label_delivered)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
                MessageStatusEnum.SEND_FAILED.value -> {
                    tvSendStatus.text = string(R.string.label_not_delivered)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.badge_text_color))
                    // Failed sends, like sensitive content below, reveal the failure icon that was
                    // hidden at the start of the call.
                    messageSendFailed.visible(true)
                }
                MessageStatusEnum.READ.value -> {
                    tvSendStatus.text = string(R.string.label_read)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
                MessageStatusEnum.SENSITIVE_CONTENT.value -> {
                    tvSendStatus.text = string(R.string.label_detection)
                    messageSendFailed.visible(true)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.badge_text_color))
                }
                else -> {
                    // Status codes outside the known cases are shown as their raw number.
                    tvSendStatus.text = item.webSocketData!!.messageStatus.toString()
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
            }
        } else {
            messageSendFailed.visible(false)
            tvSendStatus.visible(false)
            tvSendProgress?.visible(false)
        }
    }

    /**
     * Loads uri into this view with progressive rendering and auto-playing animations. Passing the
     * current controller as the old one lets Fresco reuse it when the view is rebound. The
     * optional listener receives the load callbacks.
     */
    fun SimpleDraweeView.setUriToFresco(uri: Uri, controllerListener: ControllerListener<ImageInfo>? = null){
        val request = ImageRequestBuilder.newBuilderWithSource(uri)
            .setProgressiveRenderingEnabled(true).build()
        controller = Fresco.newDraweeControllerBuilder()
            .setControllerListener(controllerListener)
            .setUri(uri)
            .setImageRequest(request)
            .setAutoPlayAnimations(true)
            .setOldController(controller)
            .build()
    }

    companion object {
        /**
         * Builds text for the time left until userLastTime, in epoch milliseconds, measured
         * against the current clock. A deadline within an hour shows whole minutes, with 0 raised
         * to 1, so 90 seconds gives "1 minute" and 150000 ms gives "2 minutes". A deadline at or
         * before now instead formats the expired message with the deadline's own time.
         */
        fun loadFirstMatch(userLastTime: Long = 0): String {
            val time = userLastTime - Date().time
            return if (time > 0) when {
                time <= 60 * 60 * 1000 -> { //60分钟以内
                    val min = if (time / (60 * 1000) == 1L || time / (60 * 1000) == 0L) {
                        1L
                    } else {
                        time / (60 * 1000)
                    }
                    if (min == 1L) {
                        String.format(string(R.string.label_chat_match_hour), "$min minute")
                    } else {
                        String.format(string(R.string.label_chat_match_hour), "$min minutes")
                    }
                }
                // Hours are truncated, so 90 minutes gives "1 hour" and 5.9 hours gives "5 hours".
                time > 60 * 60 * 1000 && time <= 24 * 60 * 60 * 1000 -> {
                    if (time / (60 * 60 * 1000) == 1L || time / (60 * 60 * 1000) == 0L) {
                        String.format(string(R.string.label_chat_match_hour), "1 hour")
                    } else {
                        String.format(string(R.string.label_chat_match_hour), "${time / (60 * 60 * 1000)} hours")
                    }

                }
                // From just over one day up to two days, and beyond two days, fixed strings are
                // used with no count.
                time > 24 * 60 * 60 * 1000 && time <= 2 * 24 * 60 * 60 * 1000 -> { //一天小于两天以内
                    string(R.string.label_chat_match_2_day)
                }
                time > 2 * 24 * 60 * 60 * 1000 -> { //两天以上
                    string(R.string.label_chat_match_24)
                }
                else -> {
                    ""
                }
            } else {
                String.format(string(R.string.match_expired_time), DateUtils.matchMessageTime(Date(userLastTime)))
            }
        }
    }

}
