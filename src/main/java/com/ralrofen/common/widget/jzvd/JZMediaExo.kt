/*
 * Adapts ExoPlayer to the Jiaozi JZMediaInterface contract. Jzvd calls start, pause, seek, volume
 * and speed, and each of these acts on a single ExoPlayer, while this class listens to that player
 * and passes its state changes back to jzvd. Playback is prepared when the first SurfaceTexture
 * becomes available, and later texture views are given that same saved texture. Every control
 * method does nothing while no player exists.
 */
package com.ralrofen.common.widget.jzvd

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Surface
import cn.jzvd.JZMediaInterface
import cn.jzvd.Jzvd
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.video.VideoSize

/**
 * The Jiaozi player's media engine on ExoPlayer: plays the player's current url on its texture and
 * reports preparation, buffering, size, completion and errors back to the player.
 */
class JZMediaExo(jzvd: Jzvd) : JZMediaInterface(jzvd), Player.Listener {
    private var player: ExoPlayer? = null
    /**
     * The texture the current player draws into, kept so that a later prepare can attach it again.
     */
    private var surfaceTexture: SurfaceTexture? = null

    override fun prepare() {
        val context = jzvd.context
        // Any earlier player is torn down first, so only one ExoPlayer is alive for this engine.
        release()
        handler = Handler(Looper.getMainLooper())
        player = ExoPlayer.Builder(context).build().also {
            it.addListener(this)
            it.repeatMode = if (jzvd.jzDataSource.looping) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            it.setMediaItem(MediaItem.fromUri(jzvd.jzDataSource.currentUrl.toString()))
            // Playback starts as soon as preparation finishes, with no separate start call needed.
            it.playWhenReady = true
            it.prepare()
            // On the first run the texture is already known, because onSurfaceTextureAvailable
            // stores it before calling prepare.
            surfaceTexture?.let { texture -> it.setVideoSurface(Surface(texture)) }
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_READY -> jzvd.onPrepared()
            Player.STATE_BUFFERING -> jzvd.setBufferProgress(player?.bufferedPercentage ?: 0)
            Player.STATE_ENDED -> jzvd.onCompletion()
            else -> {}
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        jzvd.onVideoSizeChanged(videoSize.width, videoSize.height)
    }

    override fun onPlayerError(error: PlaybackException) {
        jzvd.onError(1000, error.errorCode)
    }

    override fun start() {
        player?.playWhenReady = true
    }

    override fun pause() {
        player?.playWhenReady = false
    }

    override fun isPlaying() = player?.isPlaying == true

    override fun seekTo(time: Long) {
        player?.seekTo(time)
    }

    override fun release() {
        player?.removeListener(this)
        player?.release()
        player = null
    }

    override fun getCurrentPosition() = player?.currentPosition ?: 0L

    override fun getDuration() = player?.duration ?: 0L

    override fun setVolume(leftVolume: Float, rightVolume: Float) {
        // Both channels are averaged into one volume, so 1.0 and 0.0 give 0.5.
        player?.volume = (leftVolume + rightVolume) / 2
    }

    override fun setSpeed(speed: Float) {
        player?.playbackParameters = PlaybackParameters(speed)
    }

    override fun setSurface(surface: Surface?) {
        player?.setVideoSurface(surface)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        if (SAVED_SURFACE == null) {
            SAVED_SURFACE = surface
            surfaceTexture = surface
            prepare()
        } else {
            // A texture is already saved, so the new texture view reuses it instead of starting a
            // second player.
            jzvd.textureView.setSurfaceTexture(SAVED_SURFACE!!)
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    /**
     * Returning false keeps TextureView from releasing the texture, so the saved one stays usable.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = false

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
