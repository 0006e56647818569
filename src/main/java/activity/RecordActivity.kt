/*
 * Records a short video with CameraView, enforces a minimum and maximum length, and hands the file
 * to EditVideoActivity. Tapping the record button requests permissions and calls takeVideo. The
 * camera listener then drives the rest: recording start runs startRecord and the countdown timer,
 * which updates recordedTime and tvTime every second and stops the video at the maximum. Recording
 * end runs stopRecord to reset the UI, and the taken video goes through goToEdit's length checks.
 * onResume reopens the camera and refreshes the album thumbnail, and the EventBus registration
 * made in initView is removed in onDestroy.
 */
package activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.CountDownTimer
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.FileUtils
import com.hjq.permissions.OnPermissionCallback
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.event.CloseRecordActivityEvent
import com.ralrofen.common.event.UpdateProfileVideoEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.record_video.R
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Mode
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.Constants
import java.io.File

class RecordActivity : BaseActivity() {
    private val cv: CameraView by bind(R.id.cv)
    private val ivBack: ImageView by bind(R.id.ivBack)
    private val tvTime: TextView by bind(R.id.tvTime)
    private val ivRotation: ImageView by bind(R.id.ivRotation)
    private val ivAlbum: ImageView by bind(R.id.ivAlbum)
    private val ivRecord: ImageView by bind(R.id.ivRecord)
    private val popupRecord: View by bind(R.id.popupRecord)

    private val TAG = "视频"
    private val videoPermissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO
    )
    /**
     * Set true only by startRecord and false only by stopRecord, both reached from camera
     * callbacks, so the record button's stop branch depends on the camera having actually started.
     */
    private var isRecording = false
    private var videoPath = ""
    /**
     * Both durations are in seconds; every comparison against recordedTime multiplies them by 1000
     * to get milliseconds.
     */
    private val maxDuration by lazy { int(R.integer.video_max_duration) }
    private val minDuration by lazy { int(R.integer.video_min_duration) }
    /**
     * Milliseconds elapsed, written only by the timer's onTick, so it moves in one-second steps.
     */
    private var recordedTime = 0L
    private var startTime = 0L
    /**
     * Built once and reused; stopRecord cancels it and startRecord starts it again from the full
     * maxDuration.
     */
    private val timeCountDownTimer by lazy {
        TimeCountDownTimer(maxDuration.toLong())
    }

    override fun getLayoutId() = R.layout.activity_record

    override fun initView() {
        // 删除之前录制的缓存视频
        FileUtils.delete(Constants.recordPath)
        ivBack.click { finish() }
        ivRotation.click { cv.toggleFacing() }
        ivRecord.click {
            if (isRecording) {
                cv.stopVideo()
            } else {
                // Requests storage together with the camera and audio permissions added in the
                // lambda; recording starts only if every one is granted.
                PermissionHelper.requestStorage(
                    this,
                    {
                        addAll(videoPermissions)
                    },
                    object : OnPermissionCallback {
                        override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                            if (allGranted) {
                                videoPath = Constants.recordPath
                                cv.takeVideo(File(videoPath))
                            }
                        }
                    }
                )
            }
        }
        ivAlbum.click {
            AnalysisHelper.logEvent("Edit_Profile_My_video_Album_Page_View")
            startActivity(Intent(this@RecordActivity, EditVideoActivity::class.java))
        }
        initCamera()
        EventBusHelper.register(this)
    }

    /**
     * Runs on every onResume, so coming back from a permission dialog or the editor reopens the
     * camera and reloads the thumbnail; the two checks are independent.
     */
    fun doGrantedAction() {
        PermissionHelper.isGranted(this@RecordActivity, arrayOf(*videoPermissions)) {
            if (it) cv.open()
        }
        PermissionHelper.isGrantedStorage(this@RecordActivity) {
            if (it) queryAlbumVideos()
        }
    }

    override fun onResume() {
        super.onResume()
        doGrantedAction()
    }

    private fun queryAlbumVideos() {
        var coverUri = Uri.EMPTY
        this.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Video.Media._ID),
            null,
            null,
            "${MediaStore.Video.Media.DATE_MODIFIED} DESC"
        )?.use {
            val idColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            Flog.d("Found ${it.count} images")

            // Sorted by modification date descending and stopped after the first row, so the newest
            // video becomes the cover; with no videos coverUri stays Uri.EMPTY.
            while (it.moveToNext()) {
                val id = it.getLong(idColumn)
                coverUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
                break
            }
        }
        // Shows the newest video's thumbnail with rounded corners, falling back to the placeholder
        // drawable.
        ivAlbum.load(
            coverUri,
            "option_corner",
            false,
            R.drawable.icon_record_video_placeholder,
            R.drawable.icon_record_video_placeholder,
            dimen(com.ralrofen.common.R.dimen.size_2dp)
        )
    }

    /**
     * Showing is delayed by 400 ms through a post on ivRecord, while hiding happens at once.
     */
    private fun showRecordTip(show: Boolean = true) {
        if (show) {
            ivRecord.postDelayed({
                popupRecord.visible()
            }, 400)
        } else {
            popupRecord.gone()
        }
    }

    private fun initCamera() {
        // Lets CameraView follow the activity lifecycle for opening and closing the camera.
        cv.setLifecycleOwner(this)
        cv.mode = Mode.VIDEO
        cv.addCameraListener(object : CameraListener() {
            override fun onCameraError(exception: CameraException) {
                Flog.d(TAG, "onCameraError ${exception.reason}")
                ToastUtils.textToast("camera error ${exception.reason}.")
                // Resets the UI without the minimum-length toast, since the error is already
                // shown.
                stopRecord(false)
            }

            override fun onVideoRecordingStart() {
                Flog.d(TAG, "onVideoRecordingStart")
                startTime = System.currentTimeMillis()
                startRecord()
            }

            override fun onVideoRecordingEnd() {
                Flog.d(TAG, "onVideoRecordingEnd, ${System.currentTimeMillis() - startTime}")
                stopRecord()
            }

            override fun onVideoTaken(result: VideoResult) {
                Flog.d(TAG, "onVideoTaken, recordedTime=$recordedTime")
                goToEdit()
            }
        })
    }

    private fun stopRecord(showMinTip: Boolean = true) {
        // For example, with minDuration 3 the limit is 3000 ms, so a recordedTime of 2000 shows
        // the "at least" toast.
        val isAtLeast = recordedTime >= minDuration * 1000
        if (showMinTip && !isAtLeast) {
            ToastUtils.textToast(R.string.moment_video_at_least_x_seconds.string(minDuration))
        }
        // Cancelling keeps later ticks from changing recordedTime and keeps onFinish from calling
        // stopVideo again.
        timeCountDownTimer.cancel()
        isRecording = false
        ivRecord.setImageDrawable(drawable(com.ralrofen.libs.R.drawable.record_start))
        ivRotation.visible()
        tvTime.text = ""
    }

    private fun startRecord() {
        isRecording = true
        showRecordTip(false)
        ivRotation.gone()
        ivRecord.setImageDrawable(drawable(com.ralrofen.libs.R.drawable.record_stop))
        timeCountDownTimer.start()
    }

    private fun goToEdit() {
        // 计时时长和视频文件的实际时长都需要达到最短时长
        if (recordedTime < minDuration * 1000) {
            showRecordTip()
            return
        }
        val mmr = MediaMetadataRetriever()
        // The file's own length is checked because it can differ from the timer count.
        mmr.setDataSource(videoPath)
        val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        mmr.release()
        Flog.d(TAG, "durationStr=$durationStr")
        // The metadata duration is a millisecond string; a missing value counts as 0 and fails the
        // check.
        if ((durationStr?.toLong() ?: 0L) < minDuration * 1000) {
            ToastUtils.textToast(R.string.moment_video_at_least_x_seconds.string(minDuration))
            return
        }
        val intent = Intent(this, EditVideoActivity::class.java)
        intent.putExtra("video_path", videoPath)
        startActivity(intent)
        // Shows the tip again so it is visible when the user returns from the editor.
        showRecordTip()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateProfileVideoEvent) {
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun closePage(event: CloseRecordActivityEvent) {
        finish()
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Takes seconds, converts them to milliseconds for CountDownTimer, and ticks once per second.
     */
    internal inner class TimeCountDownTimer(
            millisInFuture: Long
    ): CountDownTimer(millisInFuture * 1000, 1000) {
        @SuppressLint("SetTextI18n")
        override fun onTick(millisUntilFinished: Long) {
            // Elapsed time is the total minus the remaining time; with maxDuration 15 and 12000 ms
            // left this gives 3000, shown as "0:03".
            val millis = maxDuration * 1000 - millisUntilFinished
            recordedTime = millis
            tvTime.text = "0:${(millis / 1000).toString().padStart(2, '0')}"
        }

        override fun onFinish() {
            // Reaching the maximum stops the video, which leads to onVideoRecordingEnd and then
            // onVideoTaken as a normal stop does.
            cv.stopVideo()
        }
    }
}
