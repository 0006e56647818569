/*
 * Binds a received voice message row and wires its taps to the shared AudioPlayerHelper singleton.
 * It shows the duration and sizes the bubble by it, restores the play icon and seek bar from the
 * helper's current state, marks unplayed clips, and fills up to three reaction icons. Fields come
 * from webSocketData when it is set, and from the entity itself otherwise. Rows are recycled, so
 * these views are set explicitly on each bind, and a fresh PlayStateListener is handed to the
 * helper each time.
 */
package com.ralrofen.message.adapter.provider.voice

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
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

/**
 * lifecycleOwner is passed to every playOrStopAudioMessage call made from this row.
 */
class ConversationVoiceReceiverItemProvider(private val lifecycleOwner: LifecycleOwner) : MessageBaseItemProvider() {

    /**
     * Receive rows use the voice type plus the receive offset, while the sender provider uses the
     * bare voice type.
     */
    override val itemViewType = MessageTypeIdEnum.VOICE.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId = R.layout.item_conversation_voice_receive



    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        // Tapping the bubble only starts playback when this item is not the current one, so it
        // never stops or restarts a clip already playing. The icon tap below calls
        // playOrStopAudioMessage unconditionally.
        helper.getView<View>(R.id.llVoice).click {
            if (!AudioPlayerHelper.getInstance().isCurrentPlay(item)) {
                AudioPlayerHelper.getInstance().playOrStopAudioMessage(item, lifecycleOwner)
            }
        }

        // The seek bar starts hidden and is shown below only for the item the helper reports as
        // current.
        val voiceSeekBar = helper.getView<SeekBar>(R.id.audio_progress)
        voiceSeekBar.gone()
        voiceSeekBar.setOnSeekBarChangeListener(SeekBarChangeListener())
        val voiceImgView = helper.getView<ImageView>(R.id.imgVoice)
        voiceImgView.click {
            AudioPlayerHelper.getInstance().playOrStopAudioMessage(item, lifecycleOwner)
            // Each icon tap also logs the whole item as JSON at error level.
            Flog.e(JsonUtil.toJson(item))
        }
        val audioLoadingProgress = helper.getView<ProgressBar>(R.id.voiceLoading)
        audioLoadingProgress.gone()
        val guideLine = helper.getView<Guideline>(R.id.guideLine)
        val guideLineDuration = if (item.webSocketData == null) {
            helper.setText(R.id.tvVoice, "${item.duration}\"")
            // Durations that myIsDigitsOnly rejects count as 0 for the bubble width, though the
            // raw text is still shown.
            val isNumber = item.duration.myIsDigitsOnly()
            val lineDuration = if (isNumber) {
                item.duration.toInt()
            } else {
                0
            }
            lineDuration
        } else {
            helper.setText(R.id.tvVoice, "${item.webSocketData!!.duration}\"")
            val isNumber = item.webSocketData!!.duration.myIsDigitsOnly()
            val lineDuration = if (isNumber) {
                item.webSocketData!!.duration.toInt()
            } else {
                0
            }
            lineDuration
        }
        // The guideline percent grows from 0.5 by 0.3 per 60 units of duration: 0 gives 0.5, 30
        // gives 0.65 and 60 gives 0.8.
        guideLine.setGuidelinePercent(guideLineDuration * 0.3f / 60f + 0.5f)
        // A new PlayStateListener bound to this item and to this row's icon, spinner and seek bar
        // is handed to the helper on every bind, so it holds the views this row shows now.
        AudioPlayerHelper.getInstance().listener(item, PlayStateListener(item, voiceImgView, audioLoadingProgress, voiceSeekBar))

        // The current item shows the pause or play-state icon according to the helper's state,
        // with the seek bar visible. Any other item drops back to the idle receive icon, which
        // clears play state left by a recycled row.
        if (AudioPlayerHelper.getInstance().isCurrentPlay(item)) {
            if (AudioPlayerHelper.getInstance().currentPlayState == AudioPlayerHelper.Companion.PlayState.state_pause) {
                voiceImgView.setImageResource(R.drawable.chat_audio_play_pause)
            } else {
                voiceImgView.setImageResource(R.drawable.chat_audio_play_state)
            }
            audioLoadingProgress.gone()
            voiceImgView.visible()
            voiceSeekBar.visible()
        } else {
            voiceSeekBar.gone()
            voiceImgView.setImageResource(R.drawable.chat_ic_voice_receiver)
        }
        //是否播放
        if (item.xInfoMessageVoicePlay().read_time.isEmpty()) {
            if (item.webSocketData?.xInfoMessageVoicePlay()?.read_time.isNullOrEmpty()) {
                helper.getView<View>(R.id.unPlayTips).visible()
            } else {
                helper.getView<View>(R.id.unPlayTips).gone()
            }
        } else {
            helper.getView<View>(R.id.unPlayTips).gone()
        }

        //表情相关
        val reactionList = if (item.webSocketData == null) {
            item.reactionInfo
        } else {
            item.webSocketData!!.reactionInfo
        }
        val imgFirstView = helper.getView<ImageView>(R.id.img_reaction_first)
        val imgSecondView = helper.getView<ImageView>(R.id.img_reaction_two)
        val imgThirdView = helper.getView<ImageView>(R.id.img_reaction_three)
        // All three reaction slots are hidden first so a recycled row keeps no earlier reactions.
        // Then slots are filled in list order; lists of three or more show the first three.
        if (reactionList.isEmpty()) {
            imgFirstView.visible(false)
            imgSecondView.visible(false)
            imgThirdView.visible(false)
        } else {
            imgFirstView.visible(false)
            imgSecondView.visible(false)
            imgThirdView.visible(false)
            when (reactionList.size) {
                1 -> {
                    imgFirstView.visible(true)
                    imgFirstView.setImageDrawable(getReactionDrawable(reactionList[0].type))
                }

                2 -> {
                    imgFirstView.visible(true)
                    imgFirstView.setImageDrawable(getReactionDrawable(reactionList[0].type))
                    imgSecondView.visible(true)
                    imgSecondView.setImageDrawable(getReactionDrawable(reactionList[1].type))
                }

                else -> {
                    imgFirstView.visible(true)
                    imgFirstView.setImageDrawable(getReactionDrawable(reactionList[0].type))

                    imgSecondView.visible(true)
                    imgSecondView.setImageDrawable(getReactionDrawable(reactionList[1].type))

                    imgThirdView.visible(true)
                    imgThirdView.setImageDrawable(getReactionDrawable(reactionList[2].type))
                }
            }
        }
    }
}
