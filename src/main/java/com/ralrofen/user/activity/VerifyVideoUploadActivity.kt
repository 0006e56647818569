/*
 * Takes a recorded video passed in by intent, reads a cover frame and metadata from it, uploads
 * both through UploadVideoHelper, then submits the returned attachment ids to the verification
 * endpoint. initView reads the extras, starts a progress animation, launches the upload and
 * registers the helper callback. A successful upload leads to verifyVideo, whose result switches
 * between the uploading, success and fail panels. The back arrow stays hidden while work runs and
 * comes back after each success or failure. Retry restarts the animation and the upload with the
 * same extras.
 */
package com.ralrofen.user.activity

import android.animation.ValueAnimator
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.FileUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.event.VerifyIdSuccessEvent
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.HttpParam
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UploadVideoHelper
import com.ralrofen.common.widget.CircleProgressView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VerifyVideoUploadActivity: BaseActivity() {
    private var videoUri: Uri? = null
    private var videoDuration = 0L
    private val cpvProgress: CircleProgressView by bind(R.id.cpvProgress)
    private val tvProgress: TextView by bind(R.id.tvProgress)
    private val clUploading: View by bind(R.id.clUploading)
    private val clUploadSuccess: View by bind(R.id.clUploadSuccess)
    private val clUploadFail: View by bind(R.id.clUploadFail)
    private val tvProgressTip: View by bind(R.id.tvProgressTip)
    private val btnSearchMember: View by bind(R.id.btnSearchMember)

    /**
     * This path, not the temporary output path, is what gets uploaded as the video file.
     */
    var videoPath = ""

    private var openFrom = ""

    /**
     * Sent to the server only when no user is logged in. When non-empty, the success panel shows
     * the progress tip and hides the search button.
     */
    private var verifyKey = ""
    private val uploadVideoHelper = UploadVideoHelper(this)
    /**
     * Uses the external cache directory if one exists, otherwise internal cache, with a "record/"
     * subfolder.
     */
    private val recordPath = ((BaseApplication.gContext.externalCacheDir
            ?: BaseApplication.gContext.cacheDir).absolutePath) + "/record/"
    private lateinit var leftBtnView: View

    override fun getLayoutId() = R.layout.activity_verify_video_upload

    override fun initView() {
        leftBtnView = toolbar.left(com.ralrofen.common.R.drawable.icon_back).apply {
            click {
                finish()
            }
        }
        toolbar.center(getString(R.string.verify_video))

        cpvProgress.setMaxProgress(100f)
        cpvProgress.setCurrentProgress(0f)
        startProgressAnim()
        videoUri = intent.getParcelableExtra("uri")
        videoDuration = intent.getLongExtra("duration", 0)
        videoPath = intent.getStringExtra("videoPath") ?: ""
        openFrom = intent.getStringExtra("open_from") ?: ""
        verifyKey = intent.getStringExtra("verify_key") ?: ""
        // The upload coroutine suspends at its switch to the IO dispatcher, so the callback below
        // is registered before upload() is reached.
        uploadVideo()

        initListener()
        uploadVideoHelper.setUploadCallback(object : UploadVideoHelper.FileUploadCallback {
            override fun onStart() {}

            override fun onSuccess(entity: UploadVideoHelper.UploadEntity) {
                // An upload that reports no video attachment id is treated the same as a failed
                // one.
                if (entity.videoAttachId.isNotEmpty()) {
                    verifyVideo(entity.videoAttachId, entity.coverAttachId)
                } else {
                    clUploadFail.visible()
                    clUploading.gone()
                    leftBtnView.visible()
                }
            }

            override fun onFailed(e: Exception) {
                clUploadFail.visible()
                clUploading.gone()
                leftBtnView.visible()
            }

        })

    }

    private fun initListener() {
        // Opens the main tab and points the page manager at the discover tab's browse page.
        findViewById<View>(R.id.btnSearchMember).click {
            go("/main/mainTab")
            PageManger.instance.mainPage.value = "/discover/tabDiscover"
            PageManger.instance.subPage.value = "/discover/browse"
        }
        findViewById<View>(R.id.tvMaybeLater).click {
            finish()
        }
        findViewById<View>(R.id.btnTryAgain).click {
            // Retry reuses the same uri and path from the intent. It only resets the visible state
            // before uploading again.
            cpvProgress.setCurrentProgress(0f)
            startProgressAnim()
            clUploadFail.gone()
            clUploading.visible()
            uploadVideo()
        }
    }

    private fun verifyVideo(videoId: String, videoCoverId: String) {
        leftBtnView.gone()
        // Logged-in requests carry only the attachment ids. Anonymous requests also carry
        // verifyKey.
        val param = if (UserManager.instance.isLogin()) {
            HttpParam.valueOf("videoId" to videoId, "videoCoverId" to videoCoverId)
        } else {
            HttpParam.valueOf(
                "videoId" to videoId,
                "videoCoverId" to videoCoverId,
                "key" to verifyKey
            )
        }
        ApiService.api.verifyPhotoByVideo(param)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                // This event is logged on every success. The extra event is logged only when the
                // screen was opened from "Verify pop".
                FirebaseAnalytics.getInstance(this).logEvent("Verifications_video_Upload", null)
                if (openFrom == "Verify pop") {
                    AnalysisHelper.logEvent("Verify_Pop_Submit_Success")
                }
                verifySuccessAction()
                leftBtnView.visible()
            }, {
                // A missing error message becomes an empty toast text.
                verifyFailAction(it.message ?: "")
                leftBtnView.visible()
            }))
    }

    private fun verifyFailAction(msg: String) {
        clUploadFail.visible()
        clUploading.gone()
        ToastUtils.textToast(msg)
    }

    private fun verifySuccessAction() {
        // Updates the cached user in place and posts an event so other listeners can react to the
        // verification.
        UserManager.instance.getUser()?.verified = 2
        UserManager.instance.getUser()?.canSendVerifyPhoto = 0
        EventBusHelper.post(VerifyIdSuccessEvent())
        clUploadSuccess.visible()
        // With a key: tip shown, search hidden. Without a key and not logged in: both hidden.
        // Logged in without a key: both keep their layout state.
        if (verifyKey.isNotEmpty()) {
            tvProgressTip.visible()
            btnSearchMember.gone()
        } else if (!UserManager.instance.isLogin()) {
            tvProgressTip.gone()
            btnSearchMember.gone()
        }
        clUploading.gone()
    }

    private fun uploadVideo() {
        leftBtnView.gone()
        videoUri?.let {
            // This handler treats any exception from the block as a failed upload: it shows the
            // fail view and the back arrow again.
            lifecycleScope.launch(CoroutineExceptionHandler { _, _ ->
                clUploadFail.visible()
                clUploading.gone()
                leftBtnView.visible()
            }) {
                // The directory is created if missing, and each attempt gets a fresh UUID-named
                // output file.
                FileUtils.createOrExistsDir(recordPath)
                val outputPath = recordPath + UUID.randomUUID() + ".mp4"
                val mediaData = withContext(Dispatchers.IO) {
                    mediaMetadataRetriever(this@VerifyVideoUploadActivity, it, outputPath)
                }
                val bitmap = mediaData.frameAtTime
                val durationStr = mediaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                val width =
                    mediaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
                val height =
                    mediaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt()
                        ?: 0
                // duration metadata is in milliseconds
                val duration = (durationStr?.toInt() ?: 0) / 1000L
                // The retriever is released once all frame and metadata reads are done, before the
                // upload starts.
                mediaData.release()
                // Without a decodable frame no cover is set, and the upload goes ahead with the
                // video alone.
                if (bitmap != null) {
                    uploadVideoHelper.setCover(bitmap)
                }
                // Duration is passed in whole seconds, truncated, so 12500 ms becomes 12. Width
                // and height fall back to 0 when their metadata is absent.
                uploadVideoHelper.setVideo(videoPath, duration, width, height)
                uploadVideoHelper.upload()
            }
        }
    }

    private fun startProgressAnim() {
        // The animation is timed, not driven by real upload progress. It runs from 0 to 95 over
        // three seconds and then stops short of 100.
        val animator = ValueAnimator.ofFloat(0f, 95f)
        animator.duration = 3000L
        animator.addUpdateListener {
            val value = it.animatedValue as Float
            cpvProgress.setCurrentProgress(value)
            // The percentage is truncated, so an animated value of 47.6 shows as "47%".
            tvProgress.text = "${value.toInt()}%"
        }
        animator.start()
    }

    override fun onBackPressed() {
        // Only the system back action sets result code -3. The toolbar arrow finishes without
        // setting a result.
        setResult(-3)
        finish()
    }
}
