/*
 * Plays one chat voice message at a time through a single shared ExoPlayer and tells every
 * registered listener about state and percentage progress. playOrStopAudioMessage either toggles
 * the current message or loads a new one. The player listener turns ExoPlayer callbacks into
 * PlayState changes, starts and stops a 100 ms progress loop on a lifecycle-bound handler, and
 * clears the current message on end or error. Each time playback starts, reportPlayStatus may send
 * a voice-play report over the websocket for a message from another user. release tears everything
 * down, and the next play builds a new player.
 */
package com.ralrofen.message.audio

import androidx.lifecycle.LifecycleOwner

import com.blankj.utilcode.util.FileUtils
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.ralrofen.common.R
import com.ralrofen.common.extend.myIsDigitsOnly
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.MessageVoiceReportPlayStatus

import ok.WsManager

class AudioPlayerHelper {

    /**
     * Lazy singleton, so all screens share one player, one listener list and one current message.
     */
    companion object {
        @get:JvmName("instance")
        val instance: AudioPlayerHelper by lazy { AudioPlayerHelper() }
        fun getInstance() = instance

        /**
         * Mirrors ExoPlayer states, plus a pause state that only this class sets.
         */
        enum class PlayState {
            state_idel, state_buffering, state_play, state_end, state_pause
        }
    }
    /**
     * Compared with incoming messages through isCurrentPlay. It is cleared when playback ends or
     * fails, so the next tap on any message starts fresh playback.
     */
    var currentPlayAudioMessage: ChatMessageViewEntity? = null
    var currentPlayState = PlayState.state_idel
    var audioProgressHandler: LifecycleHandler? = null
    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the loop that was posted.
     */
    var audioProgressCallBack: AudioBufferingUpdate = AudioBufferingUpdate()
    var audioPlayer: SimpleExoPlayer? = null
    /**
     * Starts as the message's stated length in seconds times 1000. It is replaced by the player's
     * own duration once that is positive.
     */
    var duration = 0L
    /**
     * Each pair is keyed by getTag. Every listener receives every state and progress change, not
     * only the listener of the playing message.
     */
    var playListeners = arrayListOf<Pair<String, PlayListener>>()

    inner class AudioBufferingUpdate: Runnable {
        override fun run() {
            if (audioPlayer != null) {
                val currentPosition = audioPlayer?.currentPosition
                if (audioPlayer?.duration != null) {
                    // Only positive values are taken, because ExoPlayer reports an unknown
                    // duration as a negative constant until it knows the real one.
                    if (audioPlayer!!.duration > 0) {
                        duration = audioPlayer!!.duration
                    }
                }
                if (currentPosition != null) {
                    if (duration > 0) {
                        playListeners.forEach {
                            // Percentage of the duration. For example, position 4500 ms with
                            // duration 9000 ms gives 50.
                            it.second.changeProgress((currentPosition * 100 / duration).toInt())
                        }
                    }
                    // Reschedules itself, so progress updates every 100 ms until a pause, end or
                    // error removes the callback.
                    audioProgressHandler?.postDelayed(audioProgressCallBack, 100)
                } else {
                    audioProgressHandler?.removeCallbacks(audioProgressCallBack)
                }
            }
        }
    }

    var listener = object: Player.Listener {
        // STATE_READY is not handled here. The play state comes from onIsPlayingChanged instead.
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
                    currentPlayAudioMessage = null
                    changePlayState(PlayState.state_end)
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            super.onIsPlayingChanged(isPlaying)
            if (isPlaying) {
                changePlayState(PlayState.state_play)
                // Removing before posting keeps only one progress loop running, even when playback
                // restarts after a pause.
                audioProgressHandler?.removeCallbacks(audioProgressCallBack)
                audioProgressHandler?.post(audioProgressCallBack)
                // Runs on every transition to playing, including a resume.
                reportPlayStatus()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            super.onPlayerError(error)
            currentPlayAudioMessage = null
            changePlayState(PlayState.state_idel)
            audioProgressHandler?.removeCallbacks(audioProgressCallBack)
        }

        override fun onPlayerErrorChanged(error: PlaybackException?) {
            super.onPlayerErrorChanged(error)
            // A null error means the error was cleared, so there is nothing to reset.
            if (error == null) return
            currentPlayAudioMessage = null
            changePlayState(PlayState.state_idel)
            audioProgressHandler?.removeCallbacks(audioProgressCallBack)
        }
    }

    fun pauseAudioMessage() {
        // Pausing is only allowed from play or buffering. In any other state the call does
        // nothing.
        if (currentPlayState == PlayState.state_play || currentPlayState == PlayState.state_buffering) {
            changePlayState(PlayState.state_pause)
            audioPlayer?.pause()
            audioProgressHandler?.removeCallbacks(audioProgressCallBack)
        }
    }

    fun resumeAudioMessage() {
        if (currentPlayState == PlayState.state_pause) {
            // The state becomes play at once, before the player confirms it, and the progress loop
            // restarts when onIsPlayingChanged fires.
            changePlayState(PlayState.state_play)
            audioPlayer?.playWhenReady = true
        }
    }

    fun playOrStopAudioMessage(message: ChatMessageViewEntity, lifecycleOwner: LifecycleOwner) {
        // A new handler is created whenever the caller's lifecycle owner changes. The old loop is
        // cancelled first so no callbacks run on the previous owner.
        if (audioProgressHandler == null || audioProgressHandler!!.lifecycleOwner != lifecycleOwner) {
            audioProgressHandler?.removeCallbacks(audioProgressCallBack)
            audioProgressHandler = LifecycleHandler(lifecycleOwner)
        }
        // Message durations are in seconds. For example, a websocket duration of "12" gives 12000
        // ms, and a value that is not all digits gives 0, so no progress is sent until the player
        // reports its own duration.
        duration = if (message.webSocketData == null) {
            message.duration.toInt() * 1000L
        } else  {
            if (myIsDigitsOnly(message.webSocketData!!.duration)) {
                message.webSocketData!!.duration.toInt() * 1000L
            } else 0L
        }
        // Tapping the current message toggles between paused and playing. In the idle or end state
        // nothing happens.
        if (isCurrentPlay(message)) {
            if (currentPlayState == PlayState.state_pause) {
                changePlayState(PlayState.state_play)
                audioPlayer?.playWhenReady = true
            } else if (currentPlayState == PlayState.state_play || currentPlayState == PlayState.state_buffering) {
                audioPlayer?.pause()
                audioProgressHandler?.removeCallbacks(audioProgressCallBack)
                changePlayState(PlayState.state_pause)
            }
        } else {
            try {
                // Only a message that is actively playing is stopped before the new source is
                // loaded.
                if (currentPlayState == PlayState.state_play) {
                    audioPlayer?.stop()
                }
                if (audioPlayer == null) {
                    // Built with the application context on first use and reused for later
                    // messages until release.
                    audioPlayer = SimpleExoPlayer.Builder(BaseApplication.gContext).build()
                }
                // Prefer the locally stored file when it still exists
                val filePath = if (message.webSocketData == null) {
                    message.url
                } else {
                    message.webSocketData?.run {
                        if (localPhotoPath != null && FileUtils.isFileExists(localPhotoPath)) {
                            localPhotoPath!!
                        } else {
                            url
                        }
                    }
                }
                currentPlayAudioMessage = message
                // Removing before adding keeps the listener registered only once on the reused
                // player.
                audioPlayer?.removeListener(listener)
                audioPlayer?.addListener(listener)
                // Constant-bitrate seeking lets MP3 files without a seek table still report a
                // duration and support seeking.
                val extractorsFactory = DefaultExtractorsFactory()
                    .setMp3ExtractorFlags(Mp3Extractor.FLAG_ENABLE_CONSTANT_BITRATE_SEEKING)
                    .setConstantBitrateSeekingEnabled(true)
                val dataSourceFactory = DefaultDataSourceFactory(BaseApplication.gContext, Util.getUserAgent(BaseApplication.gContext, string(R.string.app_name)))
                val audioSource = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(
                    MediaItem.fromUri(filePath.toString())
                )
                audioPlayer?.setMediaSource(audioSource)
                audioPlayer?.prepare()
                // Always starts the new message from the beginning.
                audioPlayer?.seekTo(0)
                audioPlayer?.playWhenReady = true
            } catch (e: Exception) {
                e.printStackTrace()
                Flog.v("--${Unit}---")
            }
        }
    }

    private fun changePlayState(state: PlayState) {
        currentPlayState = state
        playListeners.forEach {
            it.second.changeState(state)
        }
    }

    interface PlayListener {
        fun changeProgress(progress: Int)
        fun changeState(state: PlayState)
    }

    /**
     * Registering again for the same tag replaces the earlier listener, so each message keeps at
     * most one entry.
     */
    fun listener(message: ChatMessageViewEntity, listener: PlayListener) {
        playListeners.removeIf { it.first == getTag(message) }
        playListeners.add(Pair(getTag(message), listener))
    }

    /**
     * Falls back from the message's localId, to the websocket localId, to the object's hash code.
     */
    private fun getTag(message: ChatMessageViewEntity): String {
        if (message.localId.isNotEmpty()) {
            return message.localId
        }
        if (message.webSocketData?.localId.isNullOrEmpty().not()) {
            return message.webSocketData!!.localId
        }
        return message.hashCode().toString()
    }

    /**
     * A message counts as current if any one identifier matches, checked in this order. For
     * example, two messages with the same non-empty url both count as current.
     */
    fun isCurrentPlay(message: ChatMessageViewEntity): Boolean {
        if (message.localId.isNotEmpty() && message.localId == currentPlayAudioMessage?.localId) {
            return true
        }
        if (message.webSocketData?.localId.isNullOrEmpty().not() && message.webSocketData?.localId == currentPlayAudioMessage?.webSocketData?.localId) {
            return true
        }
        if (message.webSocketData?.messageId.isNullOrEmpty().not() && message.webSocketData?.messageId == currentPlayAudioMessage?.webSocketData?.messageId) {
            return true
        }
        if (message.historyId.isNotEmpty() && message.historyId == currentPlayAudioMessage?.historyId) {
            return true
        }
        if (message.url.isNotEmpty() && message.url == currentPlayAudioMessage?.url) {
            return true
        }
        // A local path counts only if the file still exists on disk.
        if (message.webSocketData?.localPhotoPath.isNullOrEmpty().not() && FileUtils.isFileExists(message.webSocketData?.localPhotoPath) && message.webSocketData?.localPhotoPath == currentPlayAudioMessage?.webSocketData?.localPhotoPath) {
            return true
        }
        if (message.webSocketData?.url.isNullOrEmpty().not() && message.webSocketData?.url == currentPlayAudioMessage?.webSocketData?.url) {
            return true
        }
        return false
    }

    private fun reportPlayStatus() {
        currentPlayAudioMessage?.run {
            // The sender id comes from the profile first, then from the websocket data.
            var fromUid = this.sender.profile.userId
            if (fromUid.isEmpty()) {
                fromUid = this.webSocketData?.fromUid ?: ""
            }
            // Voice messages sent by the logged-in user are never reported.
            if (fromUid.isNotEmpty() && fromUid != UserManager.instance.getUser()?.userId) {
                var historyId = this.historyId
                if (historyId.isEmpty()) {
                    historyId = this.webSocketData?.messageId ?: ""
                }
                // A report is sent only when a history or message id exists and neither the
                // message nor its websocket data already holds a read_time.
                if (historyId.isNotEmpty() && this.xInfoMessageVoicePlay().read_time.isNullOrEmpty()) {
                    val readTime = this.webSocketData?.xInfoMessageVoicePlay()?.read_time
                    if (readTime.isNullOrEmpty()) {
                        WsManager.getDefault()?.apply {
                            sendMessage(JsonUtil.toJson(MessageVoiceReportPlayStatus(historyId, fromUid)))
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears listeners and stops the progress loop before releasing the player, then resets the
     * state to idle so the next play builds a new player.
     */
    fun release() {
        playListeners.clear()
        audioProgressHandler?.removeCallbacks(audioProgressCallBack)
        audioProgressHandler = null
        audioPlayer?.release()
        audioPlayer = null
        currentPlayAudioMessage = null
        currentPlayState = PlayState.state_idel
    }

}
