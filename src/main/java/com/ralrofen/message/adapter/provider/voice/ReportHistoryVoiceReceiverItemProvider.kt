/*
 * Binds a received voice message row in the report-history list: it sets selection highlighting,
 * wires taps to the shared AudioPlayerHelper singleton, sizes the bubble from the clip duration
 * and shows an unplayed marker. convert hides the seek bar and loading spinner, then registers a
 * PlayStateListener for this item, then restores the icon and seek bar from the player's current
 * item and state. A recycled row therefore shows playback that started before it was bound.
 * Duration is read from webSocketData when that is present, and otherwise from the entity itself.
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
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.audio.AudioPlayerHelper
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ReportHistoryVoiceReceiverItemProvider(private val lifecycleOwner: LifecycleOwner) : MessageBaseItemProvider() {

    /**
     * The view type adds the receive value to the voice value, while the send providers in this
     * package use the voice value alone.
     */
    override val itemViewType = MessageTypeIdEnum.VOICE.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId = R.layout.item_report_voice_receive

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        helper.getView<ImageView>(R.id.cb_check).isSelected = item.hasSelected
        helper.getView<ConstraintLayout>(R.id.cs_report_receiver_voice).isSelected = item.hasSelected
        // Tapping the bubble only starts playback when this item is not the current one. Stopping
        // is left to the icon, whose handler toggles.
        helper.getView<View>(R.id.llVoice).click {
            if (!AudioPlayerHelper.getInstance().isCurrentPlay(item)) {
                AudioPlayerHelper.getInstance().playOrStopAudioMessage(item, lifecycleOwner)
            }
        }
        // The seek bar is hidden by default and shown again below only when this item is the one
        // playing.
        helper.getView<SeekBar>(R.id.audio_progress).apply {
            gone()
            setOnSeekBarChangeListener(SeekBarChangeListener())
        }
        helper.getView<ImageView>(R.id.imgVoice).apply {
            click {  //语音播放
                AudioPlayerHelper.getInstance().playOrStopAudioMessage(item, lifecycleOwner)
                // Each icon tap logs the whole item as JSON.
                Flog.e(JsonUtil.toJson(item))
            }

        }
        helper.getView<ProgressBar>(R.id.voiceLoading).apply {
            gone()
        }
        helper.getView<Guideline>(R.id.guideLine).apply {
            var duration = 0
            if (item.webSocketData == null) {
                helper.setText(R.id.tvVoice, "${item.duration}\"")
                // A duration that fails myIsDigitsOnly counts as 0 seconds for sizing, but the raw
                // text is still shown.
                duration = if (item.duration.myIsDigitsOnly()) item.duration.toInt() else 0
            } else {
                helper.setText(R.id.tvVoice, "${item.webSocketData!!.duration}\"")
                duration = if (item.webSocketData!!.duration.myIsDigitsOnly()) item.webSocketData!!.duration.toInt() else 0
            }
            // The guideline starts at 0.5 and moves 0.3 for every 60 seconds: 0 s gives 0.5, 30 s
            // gives 0.65 and 60 s gives 0.8.
            setGuidelinePercent((0.5f + (duration * 0.3f / 60).toFloat()))
        }
        // The listener is given this holder's icon, spinner and seek bar, so later player state
        // changes update these views without a rebind.
        AudioPlayerHelper.getInstance()
            .listener(item, PlayStateListener(item, helper.getView(R.id.imgVoice), helper.getView(R.id.voiceLoading), helper.getView(R.id.audio_progress)))

        //展示语音播放图标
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
            helper.getView<ImageView>(R.id.imgVoice).setImageResource(R.drawable.chat_ic_voice_receiver)
        }

        // The marker shows only when neither copy has a read_time. When webSocketData is null, its
        // side evaluates to null, which counts as empty, so only the entity's read_time decides.
        if (item.xInfoMessageVoicePlay().read_time.isNullOrEmpty() && item.webSocketData?.xInfoMessageVoicePlay()?.read_time.isNullOrEmpty()) {
            helper.getView<View>(R.id.unPlayTips).visible()
        } else {
            helper.getView<View>(R.id.unPlayTips).gone()
        }

    }

}
