/*
 * Binds an outgoing voice row for the report-history layout with a check box. Row selection is
 * applied first, and then playback controls, a send-status spinner and a failure icon are set up.
 * Playback through AudioPlayerHelper is refused while the websocket copy reports SENDING. Status
 * and duration come from webSocketData when present, and otherwise from the entity. A
 * PlayStateListener is registered last so that later player changes update this holder's views.
 */
package com.ralrofen.message.adapter.provider.voice

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.myIsDigitsOnly
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.audio.AudioPlayerHelper
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ReportHistoryVoiceSenderItemProvider(private val lifecycleOwner: LifecycleOwner) : MessageBaseItemProvider() {

    /**
     * This shares the plain voice view type with ReportHistoryVoiceSendItemProvider, but it
     * inflates a different layout with its own check and container ids.
     */
    override val itemViewType = MessageTypeIdEnum.VOICE.value
    override val layoutId = R.layout.item_report_voice_send

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // The check icon and the row container both take the item's selection state before
        // anything else is bound.
        helper.getView<ImageView>(R.id.cb_check).isSelected = item.hasSelected
        helper.getView<ConstraintLayout>(R.id.cs_report_sender_voice).isSelected = item.hasSelected
       // The spinner starts hidden, and only the SENDING status below shows it.
       helper.getView<ProgressBar>(R.id.sending_state).apply {
            gone()
        }

        //如果是发送语音，一直不让播放，表示不能播放
        val isSending = item.webSocketData != null && item.webSocketData!!.messageStatus == MessageStatusEnum.SENDING.value

        // The bubble starts playback only when this item is not current, so a second tap on a
        // playing bubble does nothing.
        helper.getView<View>(R.id.llVoice).click {
            if (isSending) {
                return@click
            }
            if (!AudioPlayerHelper.getInstance().isCurrentPlay(item)) {
                AudioPlayerHelper.getInstance().playOrStopAudioMessage(item, lifecycleOwner)
            }
        }
        helper.getView<SeekBar>(R.id.audio_progress).apply {
            gone()
            setOnSeekBarChangeListener(SeekBarChangeListener())
        }
        helper.getView<ImageView>(R.id.imgVoice).apply {
            click {  //语音播放

                if (isSending) {
                    return@click
                }
                // The icon toggles play or stop for this item through the shared player instance.
                AudioPlayerHelper.getInstance().playOrStopAudioMessage(item, lifecycleOwner)
            }
        }
        helper.getView<ProgressBar>(R.id.voiceLoading).apply {
            gone()
        }
        // The state is read from the singleton so that a recycled row reflects an item that is
        // already playing or paused.
        if (AudioPlayerHelper.getInstance().isCurrentPlay(item)) {
            // A paused current item shows the pause drawable, and any other state of the current
            // item shows the playing drawable.
            if (AudioPlayerHelper.getInstance().currentPlayState == AudioPlayerHelper.Companion.PlayState.state_pause) {
                helper.getView<ImageView>(R.id.imgVoice).setImageResource(R.drawable.chat_audio_play_pause)
            } else {
                helper.getView<ImageView>(R.id.imgVoice).setImageResource(R.drawable.chat_audio_play_state)
            }
            helper.getView<ProgressBar>(R.id.voiceLoading).gone()
            helper.getView<ImageView>(R.id.imgVoice).visible()
            helper.getView<SeekBar>(R.id.audio_progress).visible()
        } else {
            helper.getView<SeekBar>(R.id.audio_progress).gone()
            // When the item is not current, the sender drawable is shown and the progress bar
            // stays hidden.
            helper.getView<ImageView>(R.id.imgVoice).setImageResource(R.drawable.chat_ic_voice_sender)
        }
        helper.getView<Guideline>(R.id.guideLine).apply {
            var duration = 0
            // Status indicators come only from the websocket copy. Without it, the failure icon is
            // hidden and the duration text is set.
            if (item.webSocketData == null) {
                helper.getView<ImageView>(R.id.img_send_failed).visible(false)
                helper.setText(R.id.tvVoice, "${item.duration}\"")
                // A duration that fails myIsDigitsOnly is sized as 0 seconds, while its raw text
                // is still displayed.
                duration = if (item.duration.myIsDigitsOnly()) item.duration.toInt() else 0
            } else {
                helper.setText(R.id.tvVoice, "${item.webSocketData!!.duration}\"")
                duration = if (item.webSocketData!!.duration.myIsDigitsOnly()) item.webSocketData!!.duration.toInt() else 0
                // Each branch sets both indicators, which clears stale state left on a reused
                // holder.
                when (item.webSocketData!!.messageStatus) {
                    MessageStatusEnum.SENDING.value -> {
                        helper.getView<ImageView>(R.id.img_send_failed).visible(false)
                        helper.getView<ProgressBar>(R.id.sending_state).visible()
                    }
                    MessageStatusEnum.SEND_SUCCESS.value -> {
                        helper.getView<ImageView>(R.id.img_send_failed).visible(false)
                        helper.getView<ProgressBar>(R.id.sending_state).gone()
                    }
                    // The failure icon is visible only for SEND_FAILED.
                    MessageStatusEnum.SEND_FAILED.value -> {
                        helper.getView<ImageView>(R.id.img_send_failed).visible(true)
                        helper.getView<ProgressBar>(R.id.sending_state).gone()
                    }
                    MessageStatusEnum.READ.value -> {
                        helper.getView<ImageView>(R.id.img_send_failed).visible(false)
                        helper.getView<ProgressBar>(R.id.sending_state).gone()
                    }
                    else -> {
                        // Any unlisted status hides both the spinner and the failure icon.
                        helper.getView<ProgressBar>(R.id.sending_state).gone()
                        helper.getView<ImageView>(R.id.img_send_failed).visible(false)
                    }
                }
            }
            // The guideline percent is 0.2 + (60 − duration) × 0.3 / 60, so 0 s gives 0.5, 20 s
            // gives 0.4 and 60 s gives 0.2.
            setGuidelinePercent((0.2f + (((60 - duration) * 0.3f / 60).toFloat())))
        }
        // The listener takes this holder's icon, spinner and seek bar so that playback events
        // update them after binding.
        AudioPlayerHelper.getInstance()
            .listener(item, PlayStateListener(item, helper.getView(R.id.imgVoice), helper.getView(R.id.voiceLoading), helper.getView(R.id.audio_progress)))

    }
}
