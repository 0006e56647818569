package com.ralrofen.common.view

import com.ralrofen.common.util.MusicPlayerHelper

/**
 * Keeps a MusicPlayerLayout in step with its player: the name scrolls while playing, and the cover
 * and play icon come back when playback ends or stops.
 */
class MusicPlayerListener(private val layout: MusicPlayerLayout) : MusicPlayerHelper.PlayListener {
    override fun changeState(state: MusicPlayerHelper.PlayState) {
        when (state) {
            MusicPlayerHelper.PlayState.state_play -> layout.musicMarqueeView.startAnim()
            MusicPlayerHelper.PlayState.state_end, MusicPlayerHelper.PlayState.state_idel -> {
                layout.musicMarqueeView.stopAnim()
                layout.changeViewState(false)
            }
            else -> layout.musicMarqueeView.stopAnim()
        }
    }

    override fun changeProgress(progress: Int) {}
}
