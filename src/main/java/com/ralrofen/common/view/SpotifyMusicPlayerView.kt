/*
 * Shows a circular cover image that spins while music plays, with play, pause, loading and
 * circular progress overlays from an inflated layout. playMusic registers a listener with the
 * shared MusicPlayerHelper and asks it to play or pause a URL. The helper's state and progress
 * callbacks then choose which overlay is visible and drive the rotation animator, and are
 * forwarded to an optional external PlayListener. The rotation animator is the view's own record
 * of playback: isPlaying reads it, and stopAnim discards it.
 */
package com.ralrofen.common.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import com.airbnb.lottie.LottieAnimationView
import com.ralrofen.common.R
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.margin
import com.ralrofen.common.util.MusicPlayerHelper
import com.ralrofen.common.widget.CircleProgressView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper

class SpotifyMusicPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private val ivClover: ImageView by bind(this, R.id.iv_music_cover)
    private val progressMusic: CircleProgressView by bind(this, R.id.progress_music)
    private val ivMusicPlay: ImageView by bind(this, R.id.iv_music_play)
    private val ivMusicPause: ImageView by bind(this, R.id.iv_music_pause)
    private val lottieMusicLoading: LottieAnimationView by bind(this, R.id.lottie_music_loading)
    private var rotateAnimator: ObjectAnimator? = null
    private var isPause = false
    /**
     * Shared helper instance; playMusic and resetListener hand it this view's listener.
     */
    private val musicPlayerHelper = MusicPlayerHelper.instance
    /**
     * Created once and reused, so every setListener call passes the same object.
     */
    private val listener by lazy {
        object : MusicPlayerHelper.PlayListener {
            override fun changeState(state: MusicPlayerHelper.PlayState) {
                when (state) {
                    // startAnim restarts the spin and, through changeViewState(true), shows the
                    // pause icon and progress and hides the play icon and loading animation.
                    MusicPlayerHelper.PlayState.state_play -> {
                        lottieMusicLoading.gone()
                        ivMusicPause.gone()
                        progressMusic.visible()
                        startAnim()
                    }
                    // Pause only swaps overlays; the rotation keeps running unless pauseAnim is
                    // called.
                    MusicPlayerHelper.PlayState.state_pause -> {
                        lottieMusicLoading.gone()
                        ivMusicPause.visible()
                        progressMusic.gone()
                    }
                    MusicPlayerHelper.PlayState.state_buffering -> {
                        lottieMusicLoading.visible()
                        ivMusicPause.gone()
                        progressMusic.gone()
                    }
                    // End and idle reset rotation and progress to zero and show the play icon.
                    MusicPlayerHelper.PlayState.state_end, MusicPlayerHelper.PlayState.state_idel -> {
                        isPause = true
                        stopAnim()
                    }
                }
                // The external listener is called only after this view has updated itself.
                playListener?.changeState(state)
            }

            override fun changeProgress(progress: Int) {
                progressMusic.setCurrentProgress(progress)
                playListener?.changeProgress(progress)
            }
        }
    }
    private var playListener: MusicPlayerHelper.PlayListener? = null

    init {
        UIHelper.inflate(context, R.layout.layout_spotify_music_player, this)
        // Progress values from changeProgress are read on a 0..100 scale.
        progressMusic.setMaxProgress(100f)
    }

    fun setPlayListener(playListener: MusicPlayerHelper.PlayListener) {
        this.playListener = playListener
    }

    fun setClover(url: String) {
        ivClover.load(url, "option_circle", placeholder = R.drawable.default_avatar_blur)
    }

    fun setViewSpace(play: Int, pause: Int, progress: Int) {
        ivMusicPlay.setPadding(play, play, play, play)
        ivMusicPause.setPadding(pause, pause, pause, pause)
        // The loading animation gets half the play padding, so play 20 gives 10 on each side.
        lottieMusicLoading.setPadding(play / 2, play / 2, play / 2, play / 2)
        progressMusic.margin(progress, progress, progress, progress)
    }

    fun startAnim() {
        // Cancelling first keeps a single animator driving rotation; the new one turns the cover
        // once every 2 seconds at constant speed, with no end.
        rotateAnimator?.cancel()
        rotateAnimator = ObjectAnimator.ofFloat(ivClover, "rotation", 0f, 360f)
        rotateAnimator?.run {
            startDelay = 0
            duration = 2000
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            start()
        }
        changeViewState(true)
    }

    fun resetListener() {
        musicPlayerHelper.setListener(listener)
    }

    fun playMusic(url: String, lifecycle: LifecycleOwner) {
        // Registering before the play call lets the state changes it triggers reach this view.
        musicPlayerHelper.setListener(listener)
        musicPlayerHelper.playOrPauseMusic(url, lifecycle)
    }

    private fun changeViewState(vis: Boolean) {
        if (vis) {
            ivMusicPlay.gone()
            ivMusicPause.visible()
            progressMusic.visible()
        } else {
            ivMusicPlay.visible()
            ivMusicPause.gone()
            progressMusic.gone()
        }
        lottieMusicLoading.gone()
    }

    fun isPlaying(): Boolean {
        // Reflects the local animator rather than the helper; after stopAnim it is null, so this
        // returns false.
        return rotateAnimator?.isRunning ?: false
    }

    fun pauseAnim() {
        rotateAnimator?.pause()
        changeViewState(false)
    }

    fun resumeAnim() {
        rotateAnimator?.resume()
        changeViewState(true)
    }

    fun stopAnim() {
        rotateAnimator?.cancel()
        rotateAnimator = null
        // Cancel leaves the cover at its current angle, so the angle is set back to 0 explicitly.
        ivClover.rotation = 0f
        progressMusic.setCurrentProgress(0f)
        changeViewState(false)
    }

    fun stopMusic() {
        stopAnim()
        // The UI is reset before the helper stops the audio.
        musicPlayerHelper.stopAudio()
    }
}
