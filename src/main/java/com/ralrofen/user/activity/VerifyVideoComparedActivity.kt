/*
 * Plays a recorded verification video on a loop and lets the user submit it, remove it from the
 * card, or discard it. initView reads the uri, duration, videoPath, open_from and verify_key
 * extras, wires the click handlers, then loads the uri into a lazily built ExoPlayer. Once the
 * player reports READY, a runnable on the shared progressHandler drives the progress bar.
 * Submitting forwards the same extras to the upload route and finishes this screen on success.
 * Leaving through the add area or retry deletes the uri via the content resolver at once, while
 * back asks through a dialog first, and onDestroy clears progressHandler before releasing the
 * player.
 */
package com.ralrofen.user.activity

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.user.R

class VerifyVideoComparedActivity: BaseActivity() {

    /**
     * Taken from the "uri" extra; when it is null no playback is set up and both exit and the
     * discard action skip the delete.
     */
    private var videoUri: Uri? = null
    private val playerView by bind<StyledPlayerView>(R.id.playerView)
    private val tvRetry by bind<TextView>(R.id.tvRetry)
    private val cardVideo by bind<CardView>(R.id.card_view)
    private val ivDelete by bind<ImageView>(R.id.ivDelete)
    private val ivPlay by bind<ImageView>(R.id.iv_play)
    private val tvSubmit by bind<TextView>(R.id.tvSubmit)
    private val addVideo by bind<ConstraintLayout>(R.id.add_video)
    /**
     * Built on first access, which is the playerView setup in initView; onDestroy releases it.
     */
    private val exoPlayer: SimpleExoPlayer by lazy {
        SimpleExoPlayer.Builder(baseContext).build()
    }
    /**
     * Comes from the "duration" extra and is the divisor for the progress bar; when it is 0 the
     * bar is never updated.
     */
    private var videoDuration: Long = 0
    /**
     * Shared with onDestroy, which removes every pending callback so the polling runnable stops
     * before the player is released.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    private val videoProgress by bind<ProgressBar>(R.id.videoProgress)
    private var videoPath = ""
    private val ivSelfGesture by bind<ImageView>(R.id.ivSelfGesture)
    private var openFrom = ""
    private var verifyKey = ""

    private val maxDuration by lazy {
        int(com.ralrofen.common.R.integer.verify_video_max_duration)
    }

    override fun getLayoutId() = R.layout.activity_verify_video_compared

    private fun initToolBar() {
        with(toolbar) {
            left(com.ralrofen.common.R.drawable.icon_back).click {
                onBackPressed()
            }
            center(string(R.string.label_verify_by_self_video_super_tips), com.ralrofen.common.R.color.text_theme)
        }
    }

    override fun initView() {
        videoUri = intent.getParcelableExtra("uri")
        videoDuration = intent.getLongExtra("duration", 0)
        videoPath = intent.getStringExtra("videoPath") ?: ""
        openFrom = intent.getStringExtra("open_from") ?: ""
        verifyKey = intent.getStringExtra("verify_key") ?: ""

        initToolBar()
        // Only stops playback, disables submit and swaps the card for the add area; the recording
        // stays on disk until exit or the discard action deletes it.
        ivDelete.click {
            exoPlayer.stop()
            tvSubmit.isEnabled = false
            addVideo.visible()
            cardVideo.invisible()
        }
        // Both go through exit, which deletes the recorded uri with no confirmation, unlike back.
        listOf(addVideo, tvRetry).clicks {
            exit()
        }
        // Pauses and shows the play icon so that, if the user comes back to this screen, the video
        // is paused with its play button visible.
        tvSubmit.click {
            exoPlayer.pause()
            ivPlay.visible()
            verifyVideo()
        }
        playerView.apply {
            player = exoPlayer
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            exoPlayer.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        }
        // Tapping the video pauses it and shows the play icon; tapping the icon resumes playback
        // and hides the icon again.
        playerView.click {
            ivPlay.visible()
            playerView.player?.pause()
        }
        ivPlay.click {
            playerView.player?.play()
            it.gone()
        }
        initGestureView()

        // Any exception while setting up the player closes the screen.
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
                                val mHandler = progressHandler
                                mHandler.post(object : Runnable {
                                    override fun run() {
                                        // Keep the progress bar in step with playback
                                        if (videoDuration > 0) {
                                            // The product is computed as a Long before dividing,
                                            // so with position 3,000 ms, max 100 and duration
                                            // 10,000 ms the bar shows 3,000 * 100 / 10,000 = 30.
                                            videoProgress.progress =
                                                (exoPlayer.currentPosition * videoProgress.max / videoDuration).toInt()
                                        }
                                        // The runnable re-posts itself every 100 ms until the
                                        // activity is finishing or destroyed.
                                        if (!isFinishing) {
                                            mHandler.postDelayed(this, 100)
                                        }
                                    }
                                })
                            }
                        }
                    })
                    // playerView is made visible only after prepare and play return without
                    // throwing.
                    prepare()
                    play()
                }
                playerView.visible()
            } catch (e: Exception) {
                finish()
            }
        }
    }

    private fun initGestureView() {
        // A missing or empty "guideUrl" extra hides the guide image entirely.
        val url = intent.getStringExtra("guideUrl") ?: ""
        if (TextUtils.isEmpty(url)) {
            ivSelfGesture.gone()
        } else {
            ivSelfGesture.visible()
            // Loads the image with 8 dp corners and a grey rounded placeholder drawable.
            ivSelfGesture.load(url, "option_corner", false, R.drawable.shape_dadada_radius8, radius = 8.dp2Px())
        }
    }

    /**
     * Only the right button is given an action: it stops playback, deletes the uri through the
     * content resolver and finishes, and a failed delete is logged without stopping the finish.
     */
    private fun showDialog() {
        CustomAlertDialog(this,
            content = string(com.ralrofen.common.R.string.discard_verification),
            leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = string(com.ralrofen.common.R.string.label_discard),
            leftBtnColor = com.ralrofen.common.R.color.color_666666,
            rightBtnColor = com.ralrofen.common.R.color.text_theme,
            rightAction = {
                exoPlayer.stop()
                videoUri?.let {
                    try {
                        contentResolver?.delete(it, null, null)
                    } catch (e: Exception) {
                        Flog.e(e.message)
                    }
                }
                finish()
            }
        ).show()
    }

    /**
     * super is never called, so back closes the screen only through the dialog's discard action.
     */
    override fun onBackPressed() {
        showDialog()
    }

    /**
     * Does the same cleanup as the dialog's discard action, but with no confirmation step.
     */
    private fun exit() {
        exoPlayer.stop()
        videoUri?.let {
            try {
                contentResolver?.delete(it, null, null)
            } catch (e: Exception) {
                Flog.e(e.message)
            }
        }
        finish()
    }

    override fun onDestroy() {
        // Removing the callbacks first keeps the runnable from reading the position of a released
        // player.
        progressHandler.removeCallbacksAndMessages(null)
        exoPlayer.release()
        super.onDestroy()
    }

    private fun verifyVideo() {
        // Forwards all five extras to the upload route with request code 1 and no transition
        // animation; the success callback finishes this screen.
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
