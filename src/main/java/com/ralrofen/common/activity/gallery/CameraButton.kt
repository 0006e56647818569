/*
 * A camera control bar that switches between photo and video modes, runs the recording controls,
 * and then shows a preview with cancel and use buttons. The host registers an Actions listener,
 * picks the allowed modes with showVideoOrCapture, sets limits with initVideoDuration, feeds
 * elapsed time to updateVideoProgress while recording, and calls stopCapture or stopRecord with
 * showImagePreview or showVideoPreview once a result exists. The showVideo, showCapture and
 * minDuration fields carry that setup into every later mode switch. Video mode is entered only
 * after RECORD_AUDIO is granted, so on denial the layout and host stay in their previous mode.
 */
package com.ralrofen.common.activity.gallery

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnPreparedListener
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.ralrofen.common.R
import com.ralrofen.common.widget.CircleProgressView
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.fixInsetsByMargin
import com.ralrofen.libs.utils.UIHelper
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult

/**
 * The layout is inflated into this ConstraintLayout in init, and the child views below are bound
 * by id from it.
 */
class CameraButton @JvmOverloads constructor(
    mContext: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) :
    ConstraintLayout(mContext, attrs, defStyleAttr, defStyleRes) {

    private val captureText by bind<TextView>(R.id.captureText)
    private val captureBtn by bind<Button>(R.id.capture)

    private val videoProgress by bind<CircleProgressView>(R.id.videoProgress)
    private val videoBtn by bind<Button>(R.id.videoBtn)
    private val videoStopBtn by bind<Button>(R.id.videoStopBtn)
    private val videoText by bind<TextView>(R.id.videoText)
    private val videoTime by bind<TextView>(R.id.videoTime)

    private val constants by bind<ConstraintLayout>(R.id.constants)
    private val tvContent by bind<TextView>(R.id.tvContent)

    private val popupRecord by bind<View>(R.id.popupRecord)

    private val cancel by bind<TextView>(R.id.reverse)
    private val done by bind<TextView>(R.id.done_step)

    private val videoView by bind<VideoView>(R.id.video_preview)
    private val imagePreview by bind<ImageView>(R.id.image_preview)
    private val previewMask by bind<View>(R.id.previewMask)
    private val viewBottomLine by bind<View>(R.id.view_bottom_line)

    /**
     * Every call on the listener uses a safe call, so taps before setActionListener change only
     * the layout and reach no host.
     */
    private var actions: Actions ?= null

    /**
     * These flags decide whether the other mode's label is offered beside the selected one; both
     * start true.
     */
    private var showVideo = true
    private var showCapture = true

    /**
     * Held in seconds but compared against milliseconds by multiplying by 1000; it stays 10 until
     * initVideoDuration runs.
     */
    private var minDuration = 10
    private var isSelectedCapture = true

    /**
     * Inflation comes first because the click handlers below attach to views from this layout.
     */
    init {
        UIHelper.inflate(getContext(), R.layout.activity_camera_button, this)
        captureText.click {
            selectedCapture()
            actions?.changeCapture()
        }
        captureBtn.click {
            actions?.capture()
        }
        // The stop button starts disabled and updateVideoProgress enables it once the minimum is
        // reached; the mode labels are disabled or hidden so the mode cannot change mid-recording.
        videoBtn.click {
            actions?.recordVideo()
            videoBtn.gone()
            videoStopBtn.visible()
            videoStopBtn.isEnabled = false
            videoText.isEnabled = false
            captureText.gone()
        }
        videoStopBtn.click {
            actions?.recordEnd()
            videoStopBtn.gone()
            videoBtn.visible()
        }
        videoText.click {
            selectedVideo()
        }
        viewBottomLine.fixInsetsByMargin()
    }

    /**
     * Capture mode is preferred when allowed; otherwise video mode is entered, which first asks
     * for audio permission.
     */
    fun showVideoOrCapture(showVideo: Boolean, showCapture: Boolean) {
        this.showVideo = showVideo
        this.showCapture = showCapture
        if (showCapture) {
            selectedCapture()
        } else {
            selectedVideo()
        }
    }

    /**
     * Both durations are in seconds; the progress maximum is in milliseconds to match
     * updateVideoProgress, e.g. maxDuration 60 gives 60000.
     */
    fun initVideoDuration(maxDuration: Int, minDuration: Int) {
        // A minimum of 11 seconds is shown to the user as 10
        val minSecond = if (minDuration == 11) {
            minDuration - 1
        } else {
            minDuration
        }
        tvContent.setText(
            String.format(
                "Video must be at least %s seconds.",
                minSecond
            )
        )
        // The unadjusted value is stored, so with 11 the label says 10 but stopping still needs
        // 11000 ms.
        this.minDuration = minDuration
        videoProgress.setClockwise()
        videoProgress.setMaxProgress(maxDuration * 1000)
    }

    fun setActionListener(actions: Actions) {
        this.actions = actions
    }

    /**
     * With minDuration 10, at 9500 ms the stop button is disabled and the hint is shown; at 10000
     * ms the button is enabled and the hint is hidden.
     */
    fun updateVideoProgress(millisSeconds: Long) {
        videoStopBtn.isEnabled = millisSeconds >= (minDuration * 1000)
        popupRecord.visible(millisSeconds < (minDuration * 1000))
        videoProgress.setCurrentProgress(millisSeconds.toFloat())
        videoTime.visible()
        // With the 11-second minimum, 400 ms gives -200 and shows 0s, 10599 ms gives 9999 and
        // shows 9s, and 11600 ms gives 11000 and shows 11s.
        if (minDuration == 11) {
            // The displayed time is shifted back by 600 ms for an 11 second minimum
            val newTime = millisSeconds - 600
            if (newTime < 0) {
                videoTime.setText("0s")
            } else {
                videoTime.setText("${newTime / 1000}s")
            }
        } else {
            videoTime.setText("${millisSeconds / 1000}s")
        }
        videoText.invisible()
    }

    /**
     * The mask and image view appear at once, and the bitmap is set only when the decode callback
     * delivers it.
     */
    fun showImagePreview(result: PictureResult) {
        previewMask.visible()
        imagePreview.visible()
        result.toBitmap {
            imagePreview.setImageBitmap(it)
        }
    }

    /**
     * The mask and player are shown before preparation, and the height is corrected once the video
     * size is known.
     */
    fun showVideoPreview(result: VideoResult) {
        previewMask.visible()
        videoView.visible()
        videoView.setVideoURI(Uri.fromFile(result.file))
        videoView.setOnPreparedListener(object : OnPreparedListener {
            override fun onPrepared(mediaPlayer: MediaPlayer) {
                val lp = videoView.layoutParams
                val videoWidth = mediaPlayer.videoWidth.toFloat()
                val videoHeight = mediaPlayer.videoHeight.toFloat()
                // Height follows the video's aspect at the view's current width, e.g. 720x1280
                // video in a 1080-wide view gives rate 1.777 and height 1920.
                val rate = videoHeight / videoWidth
                lp.height = (videoView.width * rate).toInt()
                videoView.layoutParams = lp
                playVideo()
                result.isSnapshot
            }
        })
    }

    /**
     * Playback loops because the completion listener restarts the video; nothing happens if it is
     * already playing.
     */
    private fun playVideo() {
        if (!videoView.isPlaying()) {
            videoView.start()
            videoView.setOnCompletionListener(object : OnCompletionListener {
                override fun onCompletion(mediaPlayer: MediaPlayer) {
                    videoView.start()
                }
            })
        }
    }

    /**
     * Swaps the recording controls for cancel and use buttons; cancel stops playback and returns
     * to video mode, which requests audio permission again.
     */
    fun stopRecord() {
        cancel.visible()
        cancel.click {
            if (videoView.isPlaying()) {
                videoView.stopPlayback()
            }
            selectedVideo()
        }
        done.visible()
        done.setText("USE VIDEO")
        done.click {
            if (videoView.isPlaying()) {
                videoView.stopPlayback()
            }
            actions?.doneVideo()
        }
        captureText.gone()
        captureBtn.gone()
        videoStopBtn.gone()
        videoProgress.gone()
        videoTime.gone()
        videoBtn.gone()
        videoText.gone()
        popupRecord.gone()
    }

    /**
     * Unlike the video cancel, this cancel tells the host with changeCapture directly, because
     * selectedCapture itself never notifies the host.
     */
    fun stopCapture() {
        cancel.visible()
        cancel.click {
            selectedCapture()
            actions?.changeCapture()
        }
        done.visible()
        done.setText("USE PHOTO")
        done.click {
            actions?.doneImage()
        }
        captureText.gone()
        captureBtn.gone()
        videoStopBtn.gone()
        videoProgress.gone()
        videoBtn.gone()
        videoText.gone()
        popupRecord.gone()
        videoTime.gone()
    }

    /**
     * Each constraint helper clones the current constraints of the container, so other views keep
     * their positions, then edits one view and applies the set back.
     */
    private fun setCenterConstant(i: Int) {
        val set = ConstraintSet()
        set.clone(constants)
        // Both sides are pinned to the parent, which centres the view.
        set.connect(i, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        set.connect(i, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        set.applyTo(constants)
    }

    private fun setLeftConstant(i: Int) {
        val set = ConstraintSet()
        set.clone(constants)
        // The end constraint is cleared because centring had connected both sides; without that
        // the label would stay centred.
        set.connect(i, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 30.dp2Px());
        set.clear(i, ConstraintSet.END);
        set.applyTo(constants)
    }

    private fun setRightConstant(i: Int) {
        val set = ConstraintSet()
        set.clone(constants)
        set.connect(i, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 30.dp2Px());
        set.clear(i, ConstraintSet.START);
        set.applyTo(constants)
    }

    /**
     * Centres the capture label, offers the video label dimmed on the left when video is allowed,
     * and hides every recording and preview view.
     */
    private fun selectedCapture() {
        setCenterConstant(captureText.id)
        captureText.visible()
        captureText.setTextColor(color(R.color.white))
        captureText.typeface = ResourcesCompat.getFont(
            BaseApplication.gContext,
            com.ralrofen.libs.R.font.mm_hind_medium
        )
        captureBtn.visible()
        if (showVideo) {
            setLeftConstant(videoText.id)
            videoText.setTextColor(color(R.color.white60))
            videoText.typeface = ResourcesCompat.getFont(
                BaseApplication.gContext,
                com.ralrofen.libs.R.font.mm_hind_medium
            )
            videoText.isEnabled = true
            videoText.visible()
            videoText.isEnabled = true
        } else {
            videoText.gone()
        }
        videoBtn.gone()
        videoProgress.gone()
        videoStopBtn.gone()
        popupRecord.gone()
        cancel.gone()
        done.gone()
        imagePreview.gone()
        previewMask.gone()
        videoView.gone()
        videoTime.gone()
    }

    /**
     * The callback runs only when every requested permission is granted; on denial nothing is
     * called, so video mode is never entered.
     */
    private fun requestAudio(status: () -> Unit) {
        XXPermissions.with(context)
            .permission(Permission.RECORD_AUDIO)
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        status()
                    }
                }
            })
    }

    /**
     * All layout changes and the changeVideo call wait inside the permission callback, and the
     * progress is reset to 0 for a fresh recording.
     */
    private fun selectedVideo() {
        requestAudio {
            actions?.changeVideo()
            setCenterConstant(videoText.id)
            videoText.visible()
            videoBtn.visible()
            videoProgress.visible()
            videoProgress.setCurrentProgress(0f)
            popupRecord.visible()
            videoText.setTextColor(color(R.color.white))
            videoText.typeface = ResourcesCompat.getFont(
                BaseApplication.gContext,
                com.ralrofen.libs.R.font.mm_hind_medium
            )
            if (showCapture) {
                // The capture label moves right because the video label now takes the centre.
                setRightConstant(captureText.id)
                captureText.setTextColor(color(R.color.white60))
                captureText.typeface = ResourcesCompat.getFont(
                    BaseApplication.gContext,
                    com.ralrofen.libs.R.font.mm_hind_medium
                )
                captureText.isEnabled = true
                captureText.visible()
                captureText.isEnabled = true
            } else {
                captureText.gone()
            }
            videoTime.gone()
            captureBtn.gone()
            cancel.gone()
            done.gone()
            imagePreview.gone()
            videoView.gone()
            previewMask.gone()
        }
    }

    /**
     * Host callbacks: capture, recordVideo and recordEnd follow button taps, changeCapture and
     * changeVideo follow mode switches, and doneImage and doneVideo follow accepting a preview.
     */
    interface Actions {
        fun capture()

        fun changeCapture()

        fun doneImage()

        fun recordVideo()

        fun changeVideo()

        fun recordEnd()

        fun doneVideo()
    }

}
