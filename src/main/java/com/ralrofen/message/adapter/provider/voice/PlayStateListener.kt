/*
 * Implements AudioPlayerHelper.PlayListener by writing each progress value and state it is given
 * to the views passed at construction. The item passed with those views only picks the idle icon.
 */
package com.ralrofen.message.adapter.provider.voice

import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.audio.AudioPlayerHelper
import com.ralrofen.message.audio.AudioPlayerHelper.Companion.PlayState
import com.ralrofen.message.entity.ChatMessageViewEntity

/**
 * Shows the playback of one voice message on its row: the play or pause icon, the spinner while
 * buffering, and the progress on the seek bar.
 */
class PlayStateListener(
    private val item: ChatMessageViewEntity,
    private val imgVoice: ImageView,
    private val loading: ProgressBar,
    private val seekBar: SeekBar
) : AudioPlayerHelper.PlayListener {

    override fun changeProgress(progress: Int) {
        seekBar.progress = progress
    }

    override fun changeState(state: PlayState) {
        // Play, buffering and pause count as active; the seek bar shows for them and hides for any
        // other state.
        val active = state == PlayState.state_play || state == PlayState.state_buffering || state == PlayState.state_pause
        loading.visible(state == PlayState.state_buffering)
        seekBar.visible(active)
        imgVoice.setImageResource(
            when {
                // Pause is tested first because it is also active; in the other order, a paused
                // row would show the playing icon.
                state == PlayState.state_pause -> R.drawable.chat_audio_play_pause
                active -> R.drawable.chat_audio_play_state
                (if (item.webSocketData == null) item.isHistoryItemSender() else item.isWebSocketItemSender()) -> R.drawable.chat_ic_voice_sender
                else -> R.drawable.chat_ic_voice_receiver
            }
        )
    }
}
