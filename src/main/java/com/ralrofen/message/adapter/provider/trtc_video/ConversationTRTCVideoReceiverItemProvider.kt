/*
 * Builds the summary line for a received video call. convert takes the status and duration from
 * webSocketData when it is present and otherwise from the item itself, then hands them to
 * getVideoText. getVideoText maps each listed MessageVideoStatusEnum value to a label. Any other
 * status falls back to the generic video_call string.
 */
package com.ralrofen.message.adapter.provider.trtc_video

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.MessageVideoStatusEnum
import com.ralrofen.common.data.entity.VideoStatus
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationTRTCVideoReceiverItemProvider(private val chatUserName: String?) : MessageBaseItemProvider() {
    override val itemViewType: Int =
        MessageTypeIdEnum.MESSAGE_TYPE_TRTC.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value

    override val layoutId: Int = R.layout.item_conversation_trtc_video_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // Items without webSocketData use their own status and duration. The return stops the
        // second setText from reading the null data.
        if (item.webSocketData == null) {
            helper.setText(
                R.id.tv_conversation, getVideoText(
                    item.xInfoLocalStatus(), item.duration
                )
            )
            return
        }
        helper.setText(
            R.id.tv_conversation, getVideoText(
                item.webSocketData!!.xInfoLocalStatus(), item.webSocketData!!.duration
            )
        )
    }

    // duration is in seconds and shown as minutes and seconds
    private fun getVideoText(videoStatus: VideoStatus, duration: String = "120"): String {
        // This default label is what the else branch keeps for statuses not listed below.
        var text = context.getString(com.ralrofen.common.R.string.video_call)
        videoStatus.status.run {
            text = when (videoStatus.status) {
                MessageVideoStatusEnum.TERMINATE.value -> {
                    // duration must parse as an Int. For "125", 125 / 60 = 2 and 125 % 60 = 5 are
                    // passed to the format string as minutes and seconds.
                    context.getString(
                        R.string.trtc_video_incoming_call_duration, duration.toInt() / 60, duration.toInt() % 60
                    )
                }

                MessageVideoStatusEnum.SPONSOR_CANCEL.value -> {
                    "incoming call"
                }

                // On the receiving side, timeout and line busy both produce the same missed-call
                // label.
                MessageVideoStatusEnum.TIMEOUT.value, MessageVideoStatusEnum.LINE_BUSY.value -> {
                    "missed call"
                }

                MessageVideoStatusEnum.REJECT.value -> {
                    "declined call"
                }

                else -> {
                    text
                }
            }
        }
        return text
    }
}
