/*
 * Binds a sent voice message row much like the receive row, adding send-status handling. Taps are
 * blocked while the message is sending, and a spinner or a failed icon reflects the webSocketData
 * status. Duration, status and reactions come from webSocketData when it is set; otherwise they
 * come from the entity, which is then treated as neither sending nor failed. The play icon, seek
 * bar and listener follow the shared AudioPlayerHelper singleton, and the bubble grows from the
 * opposite side to the receive row.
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
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.audio.AudioPlayerHelper
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageStatusEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * lifecycleOwner is passed to each playOrStopAudioMessage call made from this row.
 */
class ConversationVoiceSenderItemProvider(private val lifecycleOwner: LifecycleOwner) : MessageBaseItemProvider() {

    /**
     * The bare voice type marks send rows, while receive rows add the receive offset.
     */
    override val itemViewType = MessageTypeIdEnum.VOICE.value
    override val layoutId = R.layout.item_conversation_voice_send



    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)

        // sendFailed holds the sending_state spinner. It is hidden here and shown again only for
        // the SENDING status below.
        val sendFailed = helper.getView<ProgressBar>(R.id.sending_state)
        sendFailed.gone()
        // Clicks are ignored while the message is still being sent
        val itemLongClick = item.webSocketData?.messageStatus == MessageStatusEnum.SENDING.value
        // As in the receive row, the bubble tap only starts playback for an item that is not
        // current. The icon tap calls playOrStopAudioMessage whenever the message is not sending.
        helper.getView<View>(R.id.llVoice).click {
            if (!itemLongClick) {
                if (!AudioPlayerHelper.getInstance().isCurrentPlay(item)) {
                    AudioPlayerHelper.getInstance().playOrStopAudioMessage(item, lifecycleOwner)
                }
            }
        }

        val voiceSeekBar = helper.getView<SeekBar>(R.id.audio_progress)
        voiceSeekBar.gone()
        voiceSeekBar.setOnSeekBarChangeListener(SeekBarChangeListener())
        val voiceImgView = helper.getView<ImageView>(R.id.imgVoice)
        voiceImgView.click {
            if(!itemLongClick){
                AudioPlayerHelper.getInstance().playOrStopAudioMessage(item, lifecycleOwner)
            }
        }
        val audioLoadingProgress = helper.getView<ProgressBar>(R.id.voiceLoading)
        audioLoadingProgress.gone()
        // The current item gets the pause or play-state icon according to the helper's state, plus
        // a visible seek bar. Other items revert to the idle send icon, so a recycled row drops
        // old play state.
        if (AudioPlayerHelper.getInstance().isCurrentPlay(item)) {
            if (AudioPlayerHelper.getInstance().currentPlayState == AudioPlayerHelper.Companion.PlayState.state_pause) {
                voiceImgView.setImageResource(R.drawable.chat_audio_play_pause)
            } else{
                voiceImgView.setImageResource(R.drawable.chat_audio_play_state)
            }
            audioLoadingProgress.gone()
            voiceImgView.visible()
            voiceSeekBar.visible()
        } else {
            voiceSeekBar.gone()
            voiceImgView.setImageResource(R.drawable.chat_ic_voice_sender)
        }
        val guideLine = helper.getView<Guideline>(R.id.guideLine)
        val imgSendFailed = helper.getView<ImageView>(R.id.img_send_failed)
        val guideLineDuration = if (item.webSocketData == null) {
            helper.setText(R.id.tvVoice, "${item.duration}\"")
            imgSendFailed.visible(false)
            // Durations rejected by myIsDigitsOnly count as 0 for sizing, while the raw text is
            // still displayed.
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
            // Only SENDING shows the spinner and only SEND_FAILED shows the failed icon;
            // SEND_SUCCESS, READ and any other status hide both.
            if (item.webSocketData!!.messageStatus == MessageStatusEnum.SENDING.value) {
                imgSendFailed.visible(false)
                sendFailed.visible()
            } else if (item.webSocketData!!.messageStatus == MessageStatusEnum.SEND_SUCCESS.value) {
                imgSendFailed.visible(false)
                sendFailed.gone()
            } else if (item.webSocketData!!.messageStatus == MessageStatusEnum.SEND_FAILED.value) {
                imgSendFailed.visible(true)
                sendFailed.gone()
            } else if (item.webSocketData!!.messageStatus == MessageStatusEnum.READ.value) {
                imgSendFailed.visible(false)
                sendFailed.gone()
            } else {
                sendFailed.gone()
                imgSendFailed.visible(false)
            }
            lineDuration
        }
        // The guideline percent falls as duration rises, mirroring the receive row: 0 gives 0.5,
        // 30 gives 0.35 and 60 gives 0.2.
        guideLine.setGuidelinePercent((60 - guideLineDuration) * 0.3f / 60f + 0.2f)
        // A new PlayStateListener bound to this item and to this row's icon, spinner and seek bar
        // is handed to the helper on every bind.
        AudioPlayerHelper.getInstance().listener(item, PlayStateListener(item, voiceImgView, audioLoadingProgress, voiceSeekBar))

        //表情相关
        val reactionList = if (item.webSocketData == null) {
            item.reactionInfo
        } else {
            item.webSocketData!!.reactionInfo
        }
        val imgFirstView = helper.getView<ImageView>(R.id.img_reaction_first)
        val imgSecondView = helper.getView<ImageView>(R.id.img_reaction_two)
        val imgThirdView = helper.getView<ImageView>(R.id.img_reaction_three)
        // All three reaction slots are cleared before filling so a recycled row shows no earlier
        // reactions. Slots are filled in list order; lists of three or more show the first three.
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
