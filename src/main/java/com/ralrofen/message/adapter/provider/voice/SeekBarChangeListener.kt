package com.ralrofen.message.adapter.provider.voice

import android.widget.SeekBar
import com.ralrofen.message.audio.AudioPlayerHelper

/**
 * Moving a voice row's seek bar moves the playing message to that percent of its length.
 */
class SeekBarChangeListener : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (!fromUser) return
        val helper = AudioPlayerHelper.instance
        helper.audioPlayer?.seekTo(helper.duration * progress / 100)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
