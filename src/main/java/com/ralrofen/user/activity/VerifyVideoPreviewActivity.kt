/*
 * Plays a recorded verification video on a loop with a progress bar and lets the user submit it or
 * discard it. initView reads the same five extras as the compared screen, wires the buttons and
 * starts playback. Submitting forwards those extras to the upload route, while the back arrow,
 * retry and system back all stop playback and delete the recording. Each READY event creates its
 * own Handler, so the polling runnable is stopped by its own isDestroyed check rather than by
 * onDestroy, which only releases the player.
 */
package com.ralrofen.user.activity

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R

class VerifyVideoPreviewActivity: BaseActivity() {

    private var videoUri: Uri? = null
    private val playerView by bind<StyledPlayerView>(R.id.playerView)
    private val ivBack by bind<ImageView>(R.id.ivBack)
    private val tvSubmit by bind<TextView>(R.id.tvSubmit)
    private val tvRetry by bind<TextView>(R.id.tvRetry)
    private val confirmLayer by bind<View>(R.id.confirmLayer)
    private val exoPlayer: SimpleExoPlayer by lazy {
        SimpleExoPlayer.Builder(baseContext).build()
    }
    private var videoDuration: Long = 0
    private val videoProgress by bind<ProgressBar>(R.id.videoProgress)
    private var videoPath = ""
    private var openFrom = ""
    private var verifyKey = ""

    private val maxDuration by lazy {
        int(com.ralrofen.common.R.integer.verify_video_max_duration)
    }

    override fun getLayoutId() = R.layout.activity_verify_video_preview

    override fun initView() {
        // A null uri means no playback is set up and back skips the delete.
        videoUri = intent.getParcelableExtra("uri")
        videoDuration = intent.getLongExtra("duration", 0)
        videoPath = intent.getStringExtra("videoPath") ?: ""
        openFrom = intent.getStringExtra("open_from") ?: ""
        verifyKey = intent.getStringExtra("verify_key") ?: ""

        // The back arrow and retry both route through onBackPressed, so either one deletes the
        // recording.
        ivBack.click {
            onBackPressed()
        }
        tvRetry.click {
            onBackPressed()
        }
        // Playback is paused before leaving for the upload screen.
        tvSubmit.click {
            exoPlayer.pause()
            verifyVideo()
        }
        playerView.apply {
            player = exoPlayer
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            exoPlayer.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        }

        videoUri?.let {
            try {
                exoPlayer.apply {
                    setMediaItem(MediaItem.fromUri(it))
                    repeatMode = Player.REPEAT_MODE_ALL
                    addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            super.onPlaybackStateChanged(playbackState)
                            exoPlayer.duration
                            if (playbackState == Player.STATE_READY) {
                                // A new Handler is created on each READY event, and onDestroy
                                // never references it.
                                val mHandler = Handler(Looper.getMainLooper())
                                mHandler.post(object : Runnable {
                                    override fun run() {
                                        // This check is the only thing that stops the runnable
                                        // after destruction, because onDestroy has no handler to
                                        // clear.
                                        if (isDestroyed) return
                                        // Keep the progress bar in step with playback
                                        if (videoDuration > 0) {
                                            // With position 4,500 ms, max 100 and duration 9,000
                                            // ms, the bar shows 4,500 * 100 / 9,000 = 50.
                                            videoProgress.progress =
                                                (exoPlayer.currentPosition * videoProgress.max / videoDuration).toInt()
                                        }
                                        // Polls every 100 ms until the activity is finishing or destroyed.
                                        if (!isFinishing) {
                                            mHandler.postDelayed(this, 100)
                                        }
                                    }
                                })
                            }
                        }
                    })
                    prepare()
                    play()
                }
                // playerView becomes visible only when setup did not throw, and any exception
                // finishes the screen.
                playerView.visible()
            } catch (e: Exception) {
                finish()
            }
        }
    }

    /**
     * Deletes the recording through the content resolver with no confirmation, then the default
     * back handling closes the screen.
     */
    override fun onBackPressed() {
        exoPlayer.stop()
        videoUri?.let { contentResolver.delete(it, null, null) }
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Only the player is released here.
        exoPlayer.release()
        super.onDestroy()
    }

    private fun verifyVideo() {
        // Sends the five extras to the upload route with request code 1 and no transition
        // animation; this screen finishes when the success callback fires.
        go("/user/VerifyVideoUpload", this, requestCode = 1, success = {
            finish()
        }) {
            withParcelable("uri", videoUri)
            withString("videoPath", videoPath)
            withLong("duration", videoDuration)
            withString("open_from", openFrom)
            withString("verify_key", verifyKey)
            withTransition(0, 0)
        }
    }
}
