/*
 * Records a short identity-verification video with CameraX and hands the saved clip to a follow-up
 * screen. While idle, live face detection decides whether the record button is enabled. During
 * creation the cameras and their video qualities are listed once; after permissions are granted,
 * and on each resume, bindCaptureUsecase binds preview plus face analysis. Pressing record rebinds
 * preview plus video capture, starts a MediaStore recording and a countdown capped at maxDuration.
 * A tap or the timer stops it, and the Finalize event stores the uri and opens a preview screen if
 * the clip is long enough.
 */
package com.ralrofen.user.activity

import android.content.ContentValues
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.CountDownTimer
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenCreated
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.ralrofen.common.data.entity.CameraCapability
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.VerifyIdSuccessEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.go
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.camerax.getAspectRatio
import com.ralrofen.user.camerax.getAspectRatioString
import com.ralrofen.user.face_detection.FaceContourDetectionProcessor
import com.ralrofen.user.view.RecordProgressView
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registered with EventBus from initView until onDestroy, so a verification success event posted
 * elsewhere closes this screen.
 */
class VerifyIdByVideoActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_verify_id_by_video

    private val playerView: StyledPlayerView by bind(R.id.playerView)
    private val recordProgress: RecordProgressView by bind(R.id.recordProgress)
    private val ivRecord: ImageView by bind(R.id.ivRecord)
    private val ivBack: ImageView by bind(R.id.ivBack)
    private val tvSubmit: TextView by bind(R.id.tvSubmit)
    private val tvRetry: TextView by bind(R.id.tvRetry)
    private val confirmLayer: View by bind(R.id.confirmLayer)
    private val faceFinder: PreviewView by bind(R.id.faceFinder)
    private val tvRecordPress: TextView by bind(R.id.tvRecordPress)
    private val tvTime: TextView by bind(R.id.tvTime)
    private val tvNoFaceTip: TextView by bind(R.id.tvNoFaceTip)
    private val ivSelfGesture: ImageView by bind(R.id.ivSelfGesture)
    private val llVerifyTips: LinearLayout by bind(R.id.llVerifyTips)

    /**
     * Checked as a set: recording starts only when all three are granted, and a permanent denial
     * of any one of them offers the settings dialog.
     */
    private val videoPermissions = arrayOf(
        Permission.CAMERA,
        Permission.RECORD_AUDIO,
        Permission.WRITE_EXTERNAL_STORAGE
    )
    private var recordedTime: Long = 0L // 已录制时长，毫秒
    private var currentRecording: Recording? = null
    private var tempViews: Sequence<View>? = null
    /**
     * MediaStore display name, with a new random name for each recording; onActivityResult also
     * uses it being non-empty as the sign that a clip was made.
     */
    private var videoPath: String = ""
    /**
     * Set only by the Finalize event; restore deletes the MediaStore row it points to unless
     * called from submit.
     */
    private var videoUri: Uri? = null
    private var timer: CountDownTimer? = null // 录制倒计时
    private var videoDuration = 0L
    private var isRecording = false // 是否在录制中
    /**
     * Used as milliseconds, the same unit as recordedTime and the CountDownTimer.
     */
    private val minDuration by lazy {
        int(com.ralrofen.common.R.integer.verify_video_min_duration)
    }
    private val maxDuration by lazy {
        int(
            com.ralrofen.common.R.integer.verify_video_max_duration
        )
    }

    private var openFrom = ""
    /**
     * Filled once by the probe in init, back camera first then front, skipping absent ones, so
     * index 1 holds the front camera only when both exist.
     */
    internal val cameraCapabilities = mutableListOf<CameraCapability>()
    /**
     * Created on first use in initView and released in onDestroy.
     */
    private val exoPlayer: SimpleExoPlayer by lazy { SimpleExoPlayer.Builder(baseContext).build() }
    private var verifyKey = ""
    private var verifyGestureImg:String=""
    /**
     * Awaited and cleared by the first doGrantedAction that runs with permissions, so camera
     * binding never starts before the probe has finished.
     */
    private var enumerationDeferred: Deferred<Unit>? = null
    /**
     * These lateinit use cases are assigned by bindCaptureUsecase; startCamera reads them, so a
     * successful bind must come before any recording.
     */
    private lateinit var cameraSelector: CameraSelector
    private lateinit var preview: Preview
    private lateinit var imageAnalyzer: ImageAnalysis
    private lateinit var videoCapture: VideoCapture<Recorder>
    private lateinit var quality: Quality
    /**
     * Analyzer results and recording events arrive on the main thread, so their callbacks can
     * change views directly.
     */
    private val mainThreadExecutor by lazy { ContextCompat.getMainExecutor(this) }
    private var cameraExecutor: ExecutorService ?=null

    /**
     * Runs during construction; whenCreated suspends the block until the lifecycle reaches
     * CREATED, then each present camera is bound with no use cases just to read its CameraInfo.
     */
    init {
        createNewExecutor()
        enumerationDeferred = lifecycleScope.async {
            whenCreated {
                // The cameras and the video qualities each offers, back then front (index 1 is the front camera).
                val provider = ProcessCameraProvider.getInstance(this@VerifyIdByVideoActivity).await()
                provider.unbindAll()
                for (camSelector in listOf(CameraSelector.DEFAULT_BACK_CAMERA, CameraSelector.DEFAULT_FRONT_CAMERA)) {
                    if (!provider.hasCamera(camSelector)) continue
                    val camera = provider.bindToLifecycle(this@VerifyIdByVideoActivity, camSelector)
                    cameraCapabilities.add(CameraCapability(camSelector, QualitySelector.getSupportedQualities(camera.cameraInfo)))
                }
            }
        }
    }
    private fun createNewExecutor() {
        cameraExecutor = Executors.newSingleThreadExecutor()
    }

    /**
     * Forces full brightness and black system bars while this screen is shown; the permission
     * request here leads to the first camera bind through doGrantedAction.
     */
    override fun initView() {
        window.apply {
            statusBarColor = Color.BLACK
            navigationBarColor = Color.BLACK
            attributes.apply {
                screenBrightness = 1f
            }
        }
        playerView.apply {
            player = exoPlayer
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        exoPlayer.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        requestPermission()
        initListener()
        EventBusHelper.register(this)
        initGestureView()
    }

    private fun initListener() {
        // A tap toggles: it stops if recording, otherwise it rechecks permissions before picking a
        // new file name and starting.
        ivRecord.click {
            if (isRecording) {
                stopRecord()
            } else {
                val isGranted = XXPermissions.isGranted(baseContext, videoPermissions)
                if (!isGranted) {
                    requestPermission()
                    return@click
                }
                videoPath = "CameraX-recording-" + UUID.randomUUID() + ".mp4"
                startRecord()
            }
        }
        ivBack.click {
            // While recording or while the confirm layer shows, back cancels instead of leaving:
            // the timer stops, recordedTime resets, and restore rebinds face analysis and deletes
            // the last saved clip.
            if (isRecording || confirmLayer.visibility == View.VISIBLE) {
                isRecording = false
                ivRecord.setImageDrawable(drawable(R.drawable.bg_record_ready))
                stopTimer()
                recordedTime = 0L
                tvTime.gone()
                restore()
            } else {
                finish()
            }
        }
        tvSubmit.click {
            // Passes false so the file is kept, because verifyVideo hands its uri to the upload
            // screen.
            restore(false)
            verifyVideo()
        }
        tvRetry.click {
            restore()
        }
    }

    /**
     * Returns the screen to the ready state, putting preview and face analysis back in place of
     * video capture.
     */
    private fun restore(isDeleteFile: Boolean = true) {
        lifecycleScope.launch {
            bindCaptureUsecase()
        }
        tvRecordPress.text = string(R.string.video_record_to_begin)
        ivRecord.visible()
        playerView.gone()
        recordProgress.endAnim()
        confirmLayer.gone()
        llVerifyTips.visible()
        ivSelfGesture.visible()
        exoPlayer.stop()
        // 删除保存的文件
        if (isDeleteFile) videoUri?.let {
            contentResolver.delete(it, null, null)
        }
    }

    private fun verifyVideo() {
        // Opened with request code 1; coming back lands in onActivityResult.
        go("/user/VerifyVideoUpload", this, 1) {
            withParcelable("uri", videoUri)
            withString("videoPath", videoPath)
            withLong("duration", videoDuration)
            withString("open_from", openFrom)
            withString("verify_key",verifyKey)
        }
    }

    private fun requestPermission() {
        // The three video permissions are added to the request that
        // PermissionHelper.requestStorage builds.
        PermissionHelper.requestStorage(this, {
            addAll(videoPermissions)
        }, object : OnPermissionCallback {
            // Also called on a partial grant; doGrantedAction rechecks all three before binding.
            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                doGrantedAction()
            }

            override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                super.onDenied(permissions, doNotAskAgain)
                // Only a permanent denial that includes a video permission shows the dialog, and
                // its right button opens the system settings for the denied permissions.
                if (doNotAskAgain) {
                    if (permissions.any { it in videoPermissions }) {
                        CustomAlertDialog(this@VerifyIdByVideoActivity,
                            string(R.string.title_record_permission_dialog),
                            string(R.string.content_record_permission_dialog),
                            string(R.string.go_to_settings),
                            rightAction = {
                                XXPermissions.startPermissionActivity(
                                    this@VerifyIdByVideoActivity,
                                    permissions
                                )
                            }).show()
                    }
                }
            }
        })
    }

    /**
     * Runs from the Finalize event. With a minimum of 3000 ms, a clip stopped at 2000 ms returns
     * here without opening the preview, since stopRecord has already rebound analysis and shown
     * the toast.
     */
    private fun goToEdit() {
        videoUri?.let {
            try {
                if (recordedTime < minDuration) return

                previewVideo()
            } catch (e: Exception) {
                restore()
            }
        }
    }

    // 停止录制
    private fun stopRecord(showMinTip: Boolean = true) {
        // Order matters: stopTimer freezes recordedTime before it is compared with minDuration,
        // and stopCamera ends the recording, whose Finalize event later runs goToEdit.
        isRecording = false
        ivRecord.setImageDrawable(drawable(R.drawable.bg_record_ready))
        tvTime.gone()
        stopTimer()
        stopCamera()
        val timeOk = recordedTime >= minDuration
        // Too short: rebind face analysis and show the record button again; with showMinTip false
        // this branch is skipped.
        if (showMinTip && !timeOk) {
            lifecycleScope.launch {
                bindCaptureUsecase()
            }
            ToastUtils.textToast("Keep the video duration to 3-8 seconds.")
            ivRecord.visible()
            confirmLayer.gone()
            recordProgress.endAnim()
        } else {
            recordProgress.endAnim()
        }
    }

    // 开始录制
    private fun startRecord() {
        // The progress animation runs for maxDuration, the same span as the timer.
        isRecording = true
        ivRecord.setImageDrawable(drawable(R.drawable.bg_record_recording))
        recordProgress.setDuration(maxDuration)
        recordProgress.startAnim(false)
        tvRecordPress.text = string(R.string.video_record_saying)
        lifecycleScope.launch {
            // startCamera suspends on the provider before it starts the recording, so the timer
            // begins counting only after recording has begun.
            startCamera(videoPath)
            startTimer()
        }
    }


    private fun startTimer() {
        // Calls onFinish after maxDuration milliseconds, which stops the recording by itself.
        timer = object : CountDownTimer(maxDuration.toLong(), 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // With maxDuration 8000 and 5000 ms left, recordedTime becomes 3000 and the label
                // shows three seconds; the value moves in one-second steps, so it is the time as
                // of the last tick.
                recordedTime = maxDuration.minus(millisUntilFinished)
                tvTime.text = DateUtils.secToTime((recordedTime / 1000).toInt())
                tvTime.visible()
            }

            override fun onFinish() {
                stopRecord()
            }
        }.start()
    }

    private fun stopTimer() {
        // Skips a null timer, so repeated calls, as from onDestroy, do nothing more.
        timer?.cancel()
        timer = null
    }

    // 授权行为判断
    private fun doGrantedAction() {
        // Rechecks all three permissions because onResume calls this whether or not they were
        // granted.
        if (XXPermissions.isGranted(baseContext, videoPermissions)) {
            lifecycleScope.launch {
                if (enumerationDeferred != null) {
                    enumerationDeferred!!.await()
                    enumerationDeferred = null
                }
                bindCaptureUsecase()
            }
        }
    }

    /**
     * Builds video capture but binds only preview and face analysis; startCamera later swaps the
     * analyzer for video capture, so no face checks run during a recording.
     */
    private suspend fun bindCaptureUsecase() {

        val cameraProvider = ProcessCameraProvider.getInstance(this).await()

        try {
            cameraSelector = getCameraSelector(1)
            setupCameraCapabilities()
            setupFaceFinderLayout()
            preview = createPreview()
            imageAnalyzer = createImageAnalyzer()
            videoCapture = createVideoCapture()
            // unbindAll drops the probe bindings from init and any earlier recording binding
            // before the new pair is bound.
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(this, cameraSelector, preview,imageAnalyzer)
        } catch (e: Exception) {
            handleException(e)
        }
    }

    private fun setupCameraCapabilities() {
        // Reads the qualities at index 1 and keeps the last one, which then sets both the preview
        // ratio and the recorder quality.
        val supportQuality = cameraCapabilities[1].qualities
        if (supportQuality.isEmpty()) {
            ToastUtils.textToast("camera not working")
            finish()
        }
        quality = supportQuality.last()
    }

    /**
     * Sets the viewfinder's dimension ratio from the chosen quality and whether the device is in
     * portrait, so the preview matches the recorded frame.
     */
    private fun setupFaceFinderLayout() {
        faceFinder.let { preview ->
            val layoutParams = preview.layoutParams as ConstraintLayout.LayoutParams
            val deviceOrientation = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            val aspectRatio = quality.getAspectRatioString(quality, deviceOrientation)
            layoutParams.dimensionRatio = aspectRatio
            preview.layoutParams = layoutParams
        }
    }

    private fun createPreview(): Preview {
        val previewBuild = Preview.Builder()
        val previewMain: Preview = previewBuild.setTargetAspectRatio(quality.getAspectRatio(quality))
            .build() // Attach the viewfinder's surface provider to preview use case
            .apply {
                setSurfaceProvider(faceFinder.surfaceProvider)
            }
        return previewMain
    }

    private fun createImageAnalyzer(): ImageAnalysis {
        // STRATEGY_BLOCK_PRODUCER makes the camera wait for each frame to be analysed rather than
        // dropping frames, and the analysis runs on the main thread.
        return ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_BLOCK_PRODUCER)
            .build()
            .apply { setAnalyzer(mainThreadExecutor,selectAnalyzer()) }
    }

    private fun createVideoCapture(): VideoCapture<Recorder> {
        val recorder = Recorder.Builder()
            .setQualitySelector(QualitySelector.from(quality))
            .build()
        return VideoCapture.withOutput(recorder)
    }

    private fun handleException(e: Exception) {
        e.printStackTrace()
    }

    private fun selectAnalyzer(): ImageAnalysis.Analyzer {
        return FaceContourDetectionProcessor() { faces ->
            if (!isRecording) if (faces.isEmpty()) {
                ivRecord.setImageDrawable(drawable(R.drawable.bg_record_pending))
                ivRecord.isEnabled = false
                tvRecordPress.text = string(R.string.video_record_no_face)
                tvNoFaceTip.visible()
            } else {
                ivRecord.setImageDrawable(drawable(R.drawable.bg_record_ready))
                ivRecord.isEnabled = true
                tvRecordPress.text = string(R.string.video_record_to_begin)
                tvNoFaceTip.gone()
            }
        }
    }

    /**
     * Any failure here is only printed, leaving currentRecording as it was.
     */
    private suspend fun startCamera(fileName: String) {
        val cameraProvider = ProcessCameraProvider.getInstance(this).await()
        try {
            // Must to unbindAll to attach new usecases to lifecycle owner
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(
                this, cameraSelector, preview, videoCapture
            )

            // Create MediaStoreOutputOptions for our recorder
            val name = fileName
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME,name)
            }
            val mediaStoreOutput = MediaStoreOutputOptions.Builder(
                contentResolver,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            ).setContentValues(contentValues)
                .build()

            // Configure Recorder and start recording to the mediaStoreOutput.
            currentRecording = videoCapture.output.prepareRecording(this, mediaStoreOutput)
                .withAudioEnabled()
                .start(mainThreadExecutor, captureListener)

        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    /**
     * Returns early when no recording is active, so a second stop does nothing.
     */
    private fun stopCamera() {
        currentRecording?:return
        Log.d("recordingEnd","End")
        currentRecording?.stop()
        currentRecording = null
    }
    /**
     * Only Finalize is handled; it arrives on the main executor after stop and carries the
     * MediaStore uri of the saved file.
     */
    private val captureListener = Consumer<VideoRecordEvent> { event ->
        if (event is VideoRecordEvent.Finalize){
            Log.d("RecordEnd","End")
            videoUri = event.outputResults.outputUri
            goToEdit()
        }
    }

    private fun getCameraSelector(idx: Int): CameraSelector {
        if (cameraCapabilities.size == 0) {
            ToastUtils.textToast("camera not working")
            finish()
            return cameraCapabilities[idx % cameraCapabilities.size].camSelector
        }
        return CameraSelector.DEFAULT_FRONT_CAMERA
    }

    override fun onResume() {
        super.onResume()
        // Rebinds each time the screen comes back, for example after permissions were granted in
        // the settings; the first run waits on enumerationDeferred.
        doGrantedAction()
    }

    override fun initBeforeSetContent() {
        // Defaults to ME when the caller gives no source.
        openFrom = (intent.extras?.getString("open_from") ?: "ME")
        verifyKey = (intent.extras?.getString("verify_key") ?: "")
    }

    /**
     * Runs on the main thread when a verification success event is posted, closing this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVerifyIdSuccessEvent(event: VerifyIdSuccessEvent) {
        finish()
    }

    override fun onDestroy() {
        // Cancelling the timer here stops any later tick from touching views after the screen is
        // destroyed.
        EventBusHelper.unregister(this)
        exoPlayer.release()
        stopTimer()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 从校验页面返回的处理
        if (videoPath.isNotEmpty()) {
            exoPlayer.play()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    
    // 加载手势引导图
    private fun initGestureView() {
        // A missing or empty guideUrl hides the gesture image; otherwise it loads with rounded 6
        // dp corners.
        val url = intent.getStringExtra("guideUrl") ?: ""
        if (TextUtils.isEmpty(url)) {
            ivSelfGesture.gone()
        } else {
            ivSelfGesture.visible()
            ivSelfGesture.load(
                url = url,
                option = "option_corner",
                radius = 6.dp2Px()
            )
        }

    }
    private fun previewVideo() {
        // An empty vertical_guideUrl selects the preview screen, while a missing or non-empty one
        // selects the compared screen; the same value is passed on as guideUrl.
        val verticalUrl = intent.getStringExtra("vertical_guideUrl")
        val url = if (verticalUrl?.isEmpty()==true) "/user/VerifyVideoPreView" else "/user/VerifyVideoCompared"
        go(url, this, 1) {
            withParcelable("uri", videoUri)
            withString("videoPath", videoPath)
            // recordedTime is sent in milliseconds, as of the last timer tick.
            withLong("duration", recordedTime)
            withString("open_from", openFrom)
            withString("verify_key",verifyKey)
            withString("guideUrl",intent.getStringExtra("vertical_guideUrl") ?: "")

        }
    }
}
