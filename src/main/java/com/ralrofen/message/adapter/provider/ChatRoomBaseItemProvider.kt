/*
 * Binds the parts of a chat room message row that every message layout shares, for item providers
 * of a BaseRecyclerViewAdapterHelper list of ViewModelWithFlag. convert takes the wrapped
 * ChatMessageViewEntity and fills the time header, then the user name, using the receiver path or
 * the sender path depending on whether isHistoryItemSender or isWebSocketItemSender holds. A
 * message carries either history fields on the entity itself or a non-null webSocketData, and
 * several methods choose their source by checking webSocketData for null. Public helpers for image
 * sizing, reaction chips and send status take views or a holder and are applied by callers, and
 * the companion formats a match countdown.
 */
package com.ralrofen.message.adapter.provider

import com.ralrofen.common.extend.getValueByKey
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.capitalizeFirstLetter
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import java.util.Date

/**
 * All views are looked up by id on the holder, so any layout bound through this base must contain
 * tvUserName, group_time and tvSystemMessage, and for reactions the reaction ids, or the lookups
 * throw and the matching try block only logs the exception.
 */
abstract class ChatRoomBaseItemProvider :
    BaseItemProvider<ViewModelWithFlag>() {
    /**
     * The two name methods have complementary conditions, so exactly one of them fills tvUserName
     * for each item, and the time header is always refreshed first.
     */
    override fun convert(helper: BaseViewHolder, item: ViewModelWithFlag) {
        showTime(helper, item.item)
        showReceiverUserName(helper, item.item)
        showSenderUserName(helper, item.item)
    }

    /**
     * Runs only for messages not flagged as sent by the user, so the name and gender shown belong
     * to item.sender rather than the logged-in user.
     */
    private fun showReceiverUserName(parent: BaseViewHolder, item: ChatMessageViewEntity) {
        if (!item.isHistoryItemSender() && !item.isWebSocketItemSender()) {
            try {
                val name = parent.getView<TextView>(R.id.tvUserName)
                val gender = TypeConfig.getInstance().typeGender.getValueByKey(item.sender.profile.gender, true)
                // Live data wins over history: with webSocketData present the anonymous name or
                // fromName is used; otherwise historyAnonymousName for anonymous rooms, else the
                // sender's username. The result is passed through capitalizeFirstLetter.
                val displayName =
                    (if (item.webSocketData == null) (if (item.historyGroupType == MessageRoomType.ANONYMOUS.value) item.historyAnonymousName.toString() else item.sender.profile.username) else (if (item.webSocketData?.groupType == MessageRoomType.ANONYMOUS.value) item.webSocketData?.anonymousName else item.webSocketData?.fromName).toString()).capitalizeFirstLetter()
                // The elvis falls back to historyGroupType only when webSocketData is null, so a
                // live message is judged by its own groupType even if history fields are also set.
                val isOtherGroup = item.webSocketData?.let { it.groupType == MessageRoomType.MALE.value || it.groupType == MessageRoomType.FEMALE.value } ?: (item.historyGroupType == MessageRoomType.MALE.value || item.historyGroupType == MessageRoomType.FEMALE.value)
                val hiddenGender = item.webSocketData?.let { it.groupType == MessageRoomType.ANONYMOUS.value } ?: (item.historyGroupType == MessageRoomType.ANONYMOUS.value)
                // In MALE, FEMALE or ANONYMOUS rooms the bare name is shown; elsewhere a gender
                // suffix is added, e.g. "Alex, Female", but only when the gender text is non-empty
                // and the sender is not hidden for the viewer.
                if (isOtherGroup || hiddenGender) {
                    name.text = displayName
                } else {
                    if (gender.isNotEmpty() && !UserHelper.userIsHideForMe(item.sender.profile)) {
                        name.text = "$displayName, $gender"
                    } else {
                        name.text = displayName
                    }
                }
                // Greyed text marks a sender hidden for the viewer or one whose blockedMe is the
                // string "1"; any other value keeps the theme color.
                name.setTextColor(if (UserHelper.userIsHideForMe(item.sender.profile) || item.sender.profile.blockedMe == "1") {
                    context.color(com.ralrofen.common.R.color.color_888888)
                } else {
                    context.color(com.ralrofen.libs.R.color.text_theme)
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Mirror of showReceiverUserName for the user's own messages. The avatar is loaded before the
     * try and has its own try, so a failure here does not stop it.
     */
    private fun showSenderUserName(parent: BaseViewHolder, item: ChatMessageViewEntity) {
        if (item.isHistoryItemSender() || item.isWebSocketItemSender()) {
            loadSenderAvatar(parent, item)
            try {
                val name = parent.getView<TextView>(R.id.tvUserName)
                // Gender comes from the logged-in user, not the message sender; if getUser returns
                // null the !! throws and the catch leaves the name unchanged.
                val gender = TypeConfig.getInstance()
                    .typeGender
                    .getValueByKey(UserManager.getInstance().getUser()!!.gender, true)
                val displayName =
                    (if (item.webSocketData == null) (if (item.historyGroupType == MessageRoomType.ANONYMOUS.value) item.historyAnonymousName.toString() else item.sender.profile.username) else (if (item.webSocketData?.groupType == MessageRoomType.ANONYMOUS.value) item.webSocketData?.anonymousName else item.webSocketData?.fromName)
                        .toString()).capitalizeFirstLetter()
                val isOtherGroup = item.webSocketData?.let { it.groupType == MessageRoomType.MALE.value || it.groupType == MessageRoomType.FEMALE.value } ?: (item.historyGroupType == MessageRoomType.MALE.value || item.historyGroupType == MessageRoomType.FEMALE.value)
                val hiddenGender = item.webSocketData?.let { it.groupType == MessageRoomType.ANONYMOUS.value } ?: (item.historyGroupType == MessageRoomType.ANONYMOUS.value)
                if (isOtherGroup || hiddenGender) {
                    name.text = displayName
                } else {
                    // The hide check still reads item.sender.profile, even though the gender text
                    // above was taken from the logged-in user.
                    if (gender.isNotEmpty() && !UserHelper.userIsHideForMe(item.sender.profile)) {
                        name.text = "$displayName, $gender"
                    } else {
                        name.text = displayName
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Chooses whose picture goes on an own message: in an anonymous room the avatar stored with
     * the message, otherwise the logged-in user's current avatar.
     */
    private fun loadSenderAvatar(parent: BaseViewHolder, item: ChatMessageViewEntity) {
        try {
            val avatar: ImageView = parent.getView(R.id.imgAvatar)
            // Either source can mark the room anonymous, so a history item with an anonymous
            // historyGroupType takes this branch even if webSocketData names another type.
            if (item.historyGroupType == MessageRoomType.ANONYMOUS.value ||
                item.webSocketData?.groupType == MessageRoomType.ANONYMOUS.value) {

                // Inside this branch webSocketData is non-null whenever it is used, so the !!
                // cannot throw here; history items fall back to the sender profile avatar.
                avatar.load(if (item.webSocketData == null) item.sender.profile.avatar else item.webSocketData!!.avatar, "option_circle", false, com.ralrofen.common.R.drawable.default_avatar)
            } else {
                avatar.load(UserManager.getInstance().getUser()?.avatar, "option_circle", false, com.ralrofen.common.R.drawable.default_avatar)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Scales the longer side into the 300..600 range while keeping the aspect ratio
    fun pairWidthAndHeight(width: Int = 0, height: Int = 0): Pair<Int, Int> {
        // Worked examples: 1000x100 gives 600x60, 200x100 gives 300x150 and 400x800 gives 300x600,
        // so only the longer side is clamped and the shorter side follows by integer division.
        val miniImgSize = 300
        val maxImgSize = 600
        val pair = maxImgSize to maxImgSize
        // A zero or negative size on either side means unknown dimensions and yields a square
        // 600x600 box, which also keeps the divisions below from dividing by zero.
        if (width <=0 || height <= 0) {
            return pair
        }
        var newWidth = miniImgSize
        var newHeight = miniImgSize
        // A square image takes this branch, so 450x450 stays 450x450.
        if (width >= height) {
            newWidth = if (width > maxImgSize) {
                maxImgSize
            } else if (width < miniImgSize) {
                miniImgSize
            } else {
                width
            }
            newHeight = (newWidth * height) / width
        } else {
            newHeight = if (height > maxImgSize) {
                maxImgSize
            } else if (height < miniImgSize) {
                miniImgSize
            } else {
                height
            }
            newWidth = (newHeight * width) / height
        }
        return newWidth to newHeight
    }

    /**
     * Shows the time header only when showTime is exactly 1 and the formatted text is non-empty;
     * in every other case the group is hidden and the text cleared, so a recycled row never keeps
     * an old time.
     */
    private fun showTime(parent: BaseViewHolder, item: ChatMessageViewEntity) {
        try {
            val groupTime: Group = parent.getView(R.id.group_time)
            val systemMessage: TextView = parent.getView(R.id.tvSystemMessage)
            if (item.showTime == 1) {
                val messageTime =
                    DateUtils.transformMessageTime(Date(((if (item.webSocketData == null) "${item.created}000" else "${item.webSocketData!!.time}000")).toLong()))
                if (messageTime.isEmpty()) {
                    groupTime.visible(false)
                    systemMessage.text = ""
                } else {
                    groupTime.visible(true)
                    systemMessage.text = messageTime
                }
            } else {
                groupTime.visible(false)
                systemMessage.text = ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Maps reaction types 2, 3 and 4 to their "_2" images; any other type returns null, so callers
     * must handle a missing drawable.
     */
    fun getReactionDrawable(reactionType: Int): Drawable? =
        when (reactionType) {
            2 -> BaseApplication.gContext.drawable(com.ralrofen.common.R.drawable.emoji_love_2)
            3 -> BaseApplication.gContext.drawable(com.ralrofen.common.R.drawable.emoji_kiss_2)
            4 -> BaseApplication.gContext.drawable(com.ralrofen.common.R.drawable.emoji_nice_2)
            else -> null
        }

    /**
     * Unlike getReactionDrawable this set also covers type 5, and unknown types fall back to the
     * nice image instead of null, so every shown chip gets an image.
     */
    private fun getChatRoomReactionDrawable(reactionType: Int) =
        when (reactionType) {
            2 -> BaseApplication.gContext.drawable(com.ralrofen.common.R.drawable.emoji_love_1)
            3 -> BaseApplication.gContext.drawable(com.ralrofen.common.R.drawable.emoji_kiss_1)
            4 -> BaseApplication.gContext.drawable(com.ralrofen.common.R.drawable.emoji_nice_1)
            5 -> BaseApplication.gContext.drawable(com.ralrofen.common.R.drawable.emoji_belittle_1)
            else -> BaseApplication.gContext.drawable(com.ralrofen.common.R.drawable.emoji_nice_1)
        }

    /**
     * Only reacted == 1 counts as selected; 0 or any other value gets the plain receive
     * background.
     */
    private fun setChatroomReceiveSelectedBackground(view: View, reacted: Int) {
        if (reacted == 1) {
            view.background = context.drawable(R.drawable.shape_chat_room_reaction_receive_bg_selected)
        } else {
            view.background = context.drawable(R.drawable.shape_chat_room_reaction_receive_bg)
        }
    }

    /**
     * Receive chips are routed to the receive backgrounds; only isReceiver == false uses the send
     * drawables.
     */
    private fun setChatroomSendSelectedBackground(view: View,
                                                  reacted: Int,
                                                  isReceiver: Boolean = false) {
        if (isReceiver) {
            setChatroomReceiveSelectedBackground(view, reacted)
        } else {
            if (reacted == 1) {
                view.background = context.drawable(R.drawable.shape_chat_room_reaction_send_bg_selected)
            } else {
                view.background = context.drawable(R.drawable.shape_chat_room_reaction_send_bg)
            }
        }
    }

    /**
     * History messages have no send state, so all three views are hidden. For live messages the
     * views are first reset to hidden, then the status branch turns on what it needs.
     */
    fun sendMessageStatus(
        item: ChatMessageViewEntity,
        tvSendStatus: TextView,
        messageSendFailed: ImageView,
        tvSendProgress: TextView? = null
    ) {
        if (item.webSocketData == null) {
            messageSendFailed.visible(false)
            tvSendStatus.visible(false)
            tvSendProgress?.visible(false)
        } else {
            messageSendFailed.visible(false)
            // The status text and color are set for every status below, but the label is made
            // visible only for SENSITIVE_CONTENT.
            tvSendStatus.visible(item.webSocketData!!.messageStatus == MessageStatusEnum.SENSITIVE_CONTENT.value)
            tvSendProgress?.visible(false)
            when (item.webSocketData!!.messageStatus) {
                MessageStatusEnum.SENDING.value -> {
                    tvSendStatus.text = string(R.string.label_sending)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                    tvSendProgress?.let {
                        // The progress label hides once progress reaches 100, e.g. 99 shows "99"
                        // through send_message_progress while 100 hides it; it is only touched
                        // when the caller passed one.
                        tvSendProgress.visible(item.webSocketData!!.progress < 100)
                        tvSendProgress.text = string(
                            R.string.send_message_progress,
                            "${item.webSocketData!!.progress}"
                        )
                    }
                }
                MessageStatusEnum.SEND_SUCCESS.value -> {
                    tvSendStatus.text = string(R.string.label_delivered)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }
                MessageStatusEnum.SEND_FAILED.value -> {
                    tvSendStatus.text = string(R.string.label_not_delivered)
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.badge_text_color))
                    // The failure icon is shown for SEND_FAILED and SENSITIVE_CONTENT only; every
                    // other status leaves it hidden from the reset above.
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
                    // Unknown statuses show the raw status value as text so they remain visible.
                    tvSendStatus.text = item.webSocketData!!.messageStatus.toString()
                    tvSendStatus.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
                }

            }
        }
    }

    /**
     * Fills up to four reaction chips in list order, reactionInfo[i] into slot i, with isReceiver
     * choosing receive or send backgrounds.
     */
    fun handleReaction(helper: BaseViewHolder, reactionInfo: List<ReactionInfo>, isReceiver: Boolean = false) {
        try {
            val llReactionFirst = helper.getView<LinearLayout>(R.id.ll_reaction_first)
            val tvReactionFirstCount = helper.getView<TextView>(R.id.tv_reaction_first_count)
            val llReactionTwo = helper.getView<LinearLayout>(R.id.ll_reaction_two)
            val tvReactionTwoCount = helper.getView<TextView>(R.id.tv_reaction_two_count)
            val llReactionThree = helper.getView<LinearLayout>(R.id.ll_reaction_three)
            val tvReactionThreeCount = helper.getView<TextView>(R.id.tv_reaction_three_count)
            val llReactionFour = helper.getView<LinearLayout>(R.id.ll_reaction_four)
            val tvReactionFourCount = helper.getView<TextView>(R.id.tv_reaction_four_count)
            val imgReactionFirst = helper.getView<ImageView>(R.id.img_reaction_first)
            val imgReactionTwo = helper.getView<ImageView>(R.id.img_reaction_two)
            val imgReactionThree = helper.getView<ImageView>(R.id.img_reaction_three)
            val imgReactionFour = helper.getView<ImageView>(R.id.img_reaction_four)
            val llReactionAdd = helper.getView<LinearLayout>(R.id.ll_reaction_add)
            val reactionSpace = helper.getView<Space>(R.id.reactionSpace)

            val layouts = listOf(llReactionFirst, llReactionTwo, llReactionThree, llReactionFour)
            val images = listOf(imgReactionFirst, imgReactionTwo, imgReactionThree, imgReactionFour)
            val counts = listOf(tvReactionFirstCount, tvReactionTwoCount, tvReactionThreeCount, tvReactionFourCount)

            // Resetting every slot and count first matters because holders are reused: without it
            // a row with fewer reactions would keep chips from the previous item.
            layouts.forEach { it.visible(false) }
            // An empty list hides the add button and spacer as well, so the whole reaction area
            // collapses.
            llReactionAdd.visible(reactionInfo.isNotEmpty())
            reactionSpace.visible(reactionInfo.isNotEmpty())
            counts.forEach { it.text = "" }

            // Up to four reactions are shown; with more, only the add button stays
            if (reactionInfo.size <= 4) {
                for (index in reactionInfo.indices) {
                    showChatRoomReaction(layouts[index], images[index], counts[index], reactionInfo[index], isReceiver)
                }
                // With exactly four reactions every slot is used, so the add button is hidden;
                // with one to three it stays visible beside the chips.
                if (reactionInfo.size == 4) {
                    llReactionAdd.visible(false)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows one chip: its image by reaction type, its selected background from info.reacted, and
     * the count prefixed with a plus, e.g. cnt 3 shows "+3".
     */
    private fun showChatRoomReaction(
        layout: LinearLayout,
        image: ImageView,
        count: TextView,
        info: ReactionInfo,
        isReceiver: Boolean
    ) {
        layout.visible(true)
        image.setImageDrawable(getChatRoomReactionDrawable(info.type))
        setChatroomSendSelectedBackground(layout, info.reacted, isReceiver)
        count.text = "+${info.cnt}"
    }

    companion object {
        /**
         * One minute and one hour in milliseconds, used to bucket the time left in loadFirstMatch.
         */
        private const val MINUTE_MILLI = 60000L
        private const val HOUR_MILLI = 3600000L

        /**
         * Takes an epoch time in milliseconds and buckets the time left until it; a time at or
         * before now, including the default 0, gives the expired text built from
         * DateUtils.matchMessageTime.
         */
        fun loadFirstMatch(time: Long = 0): String {
            var result = ""
            val different = time - Date().time
            return if (different > 0) {
                // Up to one hour the count is in whole minutes, rounded down and raised to at
                // least 1: 30,000 ms gives "1 minute" and 150,000 ms gives "2 minutes", both
                // through label_chat_match_hour.
                if (different <= HOUR_MILLI) {
                    var elapsedHour = different / MINUTE_MILLI
                    if (elapsedHour == 1L || elapsedHour == 0L) {
                        elapsedHour = 1L
                    }
                    result = String.format(string(R.string.label_chat_match_hour), if (elapsedHour == 1L) ("$elapsedHour minute") else ("$elapsedHour minutes"))
                } else if (different > HOUR_MILLI && different <= HOUR_MILLI * 24) {
                    var elapsedHour = different / HOUR_MILLI
                    if (elapsedHour == 1L || elapsedHour == 0L) {
                        elapsedHour = 1L
                    }
                    result = String.format(string(R.string.label_chat_match_hour), if (elapsedHour == 1L) ("$elapsedHour hour") else ("$elapsedHour hours"))
                } else if (different > HOUR_MILLI * 24 && different <= HOUR_MILLI * 24 * 2) {
                    result = string(R.string.label_chat_match_2_day)
                } else if (different > HOUR_MILLI * 24 * 2) {
                    result = string(R.string.label_chat_match_24)
                }
                result
            } else {
                String.format(string(R.string.match_expired_time), DateUtils.matchMessageTime(Date(time)))
            }
        }
    }
}
