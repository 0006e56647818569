package com.ralrofen.common.view

import android.media.MediaPlayer
import com.ralrofen.common.util.MusicPlayerHelper

/**
 * Keeps a MusicPlayerLayout in step with its player: the name scrolls while playing, and the cover
 * and play icon come back when playback stops, completes or fails.
 */
class MusicPlayerListener(private val layout: MusicPlayerLayout) : MusicPlayerHelper.PlayListener {
    override fun startPlay() {
        layout.musicMarqueeView.startAnim()
    }

    override fun stopPlay() {
        layout.musicMarqueeView.stopAnim()
        layout.changeViewState(false)
    }

    override fun completePlay() = stopPlay()

    override fun onError(err: String) = stopPlay()

    override fun onPlayProgress(mediaPlayer: MediaPlayer, total: Int, current: Int) {}
}
