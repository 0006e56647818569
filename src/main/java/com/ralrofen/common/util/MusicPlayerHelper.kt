/*
 * Plays one audio URL at a time through a single lazily created ExoPlayer, shared via the
 * companion instance. It mirrors the player's state into its own PlayState so callers can toggle
 * play and pause by URL. playOrPauseMusic and playOrStopMusic choose between building a new media
 * source and pausing or resuming the current one, while the Player.Listener updates state on
 * buffering, end and error. During playback AudioBufferingUpdate reposts itself every 100 ms on a
 * LifecycleHandler bound to the caller's LifecycleOwner and reports progress as a percentage.
 * Every state change goes through changePlayState so the registered PlayListener hears it, and
 * release drops the player and handler and returns to idle.
 */
package com.ralrofen.common.util

import androidx.lifecycle.LifecycleOwner
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.ralrofen.common.R
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler

/**
 * 后台音频播放的辅助类, 主要控制播放, 暂停, 进度码, 释放等功能
 */
class MusicPlayerHelper {
    var currentPlayAudioUrl: String? = null
    var playListener: PlayListener? = null
    var audioPlayer: SimpleExoPlayer? = null
    var currentPlayState: PlayState = PlayState.state_idel
    /**
     * Fallback length in milliseconds for progress math; it is reset to 30000 on each
     * playOrStopMusic call and replaced by the player's own duration once that is positive.
     */
    var duration: Long = 0
    var audioProgressHandler: LifecycleHandler? = null

    var audioProgressCallBack: AudioBufferingUpdate = AudioBufferingUpdate()

    /**
     * STATE_READY has no branch here; the playing state comes from onIsPlayingChanged instead.
     */
    var listener: Player.Listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_IDLE -> {
                    changePlayState(PlayState.state_idel)
                }

                Player.STATE_BUFFERING -> {
                    changePlayState(PlayState.state_buffering)
                }

                Player.STATE_ENDED -> {
                    audioProgressHandler?.removeCallbacks(audioProgressCallBack)
                    currentPlayAudioUrl = null
                    changePlayState(PlayState.state_end)
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            super.onIsPlayingChanged(isPlaying)
            if (isPlaying) {
                changePlayState(PlayState.state_play)
                // Removing before posting keeps only one progress loop queued even if playback
                // toggles repeatedly.
                audioProgressHandler?.removeCallbacks(audioProgressCallBack)
                audioProgressHandler?.post(audioProgressCallBack)
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            super.onPlayerError(error)
            currentPlayAudioUrl = null
            changePlayState(PlayState.state_idel)
            audioProgressHandler?.removeCallbacks(audioProgressCallBack)

        }

        override fun onPlayerErrorChanged(error: PlaybackException?) {
            super.onPlayerErrorChanged(error)
            if (error == null) return
            currentPlayAudioUrl = null
            changePlayState(PlayState.state_idel)
            audioProgressHandler?.removeCallbacks(audioProgressCallBack)
        }
    }


    fun pauseAudio() {
        if (currentPlayState == PlayState.state_play || currentPlayState == PlayState.state_buffering) {
            changePlayState(PlayState.state_pause)
            audioPlayer?.pause()
            audioProgressHandler?.removeCallbacks(audioProgressCallBack)
        }
    }

    fun resumeAudio()  {
        // Buffering is accepted as well, so a resume during loading still switches playWhenReady
        // on.
        if (currentPlayState == PlayState.state_pause || currentPlayState == PlayState.state_buffering) {
            changePlayState(PlayState.state_play)
            audioPlayer?.playWhenReady = true
        }
    }

    fun stopAudio() {
        if (currentPlayState != PlayState.state_idel) {
            changePlayState(PlayState.state_idel)
            audioPlayer?.stop()
            // An empty string, not null, is stored here; either way a later request for a real URL
            // is treated as a new track.
            currentPlayAudioUrl = ""
        }
    }

    /**
     * For the same URL the action depends on state: ended or idle restarts, playing pauses, paused
     * resumes and buffering does nothing. Any other URL starts fresh, and the URL is recorded
     * afterwards in every case.
     */
    fun playOrPauseMusic(url: String, lifecycleOwner: LifecycleOwner) {
        if (currentPlayAudioUrl == url) {
            when (currentPlayState) {
                PlayState.state_end, PlayState.state_idel, -> playOrStopMusic(
                    url,
                    lifecycleOwner
                )
                PlayState.state_play -> pauseAudio()
                PlayState.state_pause -> resumeAudio()
                PlayState.state_buffering -> {
                }

            }
        } else {
            playOrStopMusic(url, lifecycleOwner)
        }
        currentPlayAudioUrl = url
    }

    fun playOrStopMusic(url: String, lifecycleOwner: LifecycleOwner) {
        // The handler is rebuilt when the owner changes, so progress posts follow the latest
        // owner's lifecycle; the old handler's pending callback is cleared first.
        if (audioProgressHandler == null || audioProgressHandler?.lifecycleOwner != lifecycleOwner) {
            audioProgressHandler?.removeCallbacks(audioProgressCallBack)
            audioProgressHandler = LifecycleHandler(lifecycleOwner)
        }
        duration = 30 * 1000L
        // Toggling applies only when this URL is loaded and not idle or ended; otherwise a new
        // media source is built on the existing player.
        if (isCurrentPlay(url) && currentPlayState != PlayState.state_idel && currentPlayState != PlayState.state_end) {
            if (currentPlayState == PlayState.state_pause){
                changePlayState(PlayState.state_play)
                audioPlayer?.playWhenReady = true
                return
            }
            if (currentPlayState == PlayState.state_play || currentPlayState == PlayState.state_buffering) {
                audioPlayer?.pause()
                audioProgressHandler?.removeCallbacks(audioProgressCallBack)
                changePlayState(PlayState.state_pause)
                return
            }
        } else {
            try {
                // Only a playing player is stopped explicitly; setMediaSource replaces whatever
                // was loaded in the other states.
                if (currentPlayState == PlayState.state_play) {
                    audioPlayer?.stop()
                }
                if (audioPlayer == null) {
                    audioPlayer =
                        SimpleExoPlayer.Builder(BaseApplication.gContext).build()
                }
                currentPlayAudioUrl = url
                // Removing before adding keeps the listener registered once, because the same
                // player is reused across tracks.
                audioPlayer?.removeListener(listener)
                audioPlayer?.addListener(listener)
                // Constant-bitrate seeking lets MP3 files without a seek table still be seeked
                // from any position.
                val extractorFactory =
                    DefaultExtractorsFactory().setMp3ExtractorFlags(1)
                        .setConstantBitrateSeekingEnabled(true)
                val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(
                    BaseApplication.gContext, Util.getUserAgent(
                        BaseApplication.gContext,
                        string(R.string.app_name)

                    )
                )
                val mediaSource =
                    ProgressiveMediaSource.Factory(dataSourceFactory, extractorFactory)
                        .createMediaSource(MediaItem.fromUri(url))
                audioPlayer?.setMediaSource(mediaSource)
                audioPlayer?.prepare()
                audioPlayer?.seekTo(0)
                audioPlayer?.playWhenReady = true
            } catch (e: Exception) {
                e.printStackTrace()
                Flog.v("--${Unit}---")
            }
        }
    }

    private fun changePlayState(currentState: PlayState) {
        this.currentPlayState = currentState
        playListener?.changeState(currentState)
    }

    fun setListener(listener: PlayListener) {
        playListener = listener
    }

    fun removeListener() {
        playListener = null

    }

    fun isCurrentPlay(url: String) = currentPlayAudioUrl == url

    inner class AudioBufferingUpdate : Runnable {
        override fun run() {
            audioPlayer?.apply {
                // Progress is position divided by duration times 100, truncated; e.g. 7500 ms of
                // 30000 ms gives 25.
                val currentPosition = this.currentPosition
                if (this.duration > 0) {
                    this@MusicPlayerHelper.duration = this.duration
                }
                if (currentPosition != null) {
                    if (this@MusicPlayerHelper.duration > 0) {
                        playListener?.changeProgress(((currentPosition * 100) / this@MusicPlayerHelper.duration).toInt())
                    }

                    // Reposting every 100 ms continues until a pause, end, error, owner change or
                    // release removes it.
                    audioProgressHandler?.postDelayed(audioProgressCallBack, 100)
                } else {
                    audioProgressHandler?.removeCallbacks(audioProgressCallBack)
                }
            }

        }
    }

    /**
     * After release, the next playOrStopMusic call builds a new player and handler, and a
     * PlayListener must be set again.
     */
    fun release() {
        playListener = null
        audioProgressHandler?.removeCallbacks(audioProgressCallBack)
        audioProgressHandler = null
        audioPlayer?.release()
        audioPlayer = null
        currentPlayAudioUrl = null
        currentPlayState = PlayState.state_idel
    }


    enum class PlayState {
        state_idel,
        state_buffering,
        state_play,
        state_end,
        state_pause
    }

    interface PlayListener {
        fun changeState(state: PlayState)
        fun changeProgress(progress: Int)
    }

    companion object {
        /**
         * JvmName compiles the getter as instance(), so Java callers can use instance() or
         * getInstance().
         */
        @get:JvmName("instance")
        val instance: MusicPlayerHelper by lazy { MusicPlayerHelper() }
        fun getInstance() = instance
    }
}
