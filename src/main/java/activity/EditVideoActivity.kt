/*
 * Lets the user trim a video to a time window and export that window as a new mp4. The video path
 * comes from the intent, or from the system content picker when none is given, and the video plays
 * on loop in ExoPlayer. Below the player is a thumbnail strip where each item stands for one
 * second, with two draggable handles over it. The handle positions and the strip's scroll offset
 * feed updateClip, which sets startTime and duration and seeks the player, while a polling
 * runnable keeps playback inside that window. Sizes must be read in initBeforeSetContent before
 * initView runs readVideo, initTimeline and initSlider in that order, because itemWidth divides
 * every pixel-to-time mapping.
 */
package activity

import VideoHandle.EpEditor
import VideoHandle.EpVideo
import VideoHandle.OnEditorListener
import android.content.Intent
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintSet
import androidx.customview.widget.ViewDragHelper
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import cn.jzvd.Jzvd
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.UriUtils
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CloseRecordActivityEvent
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.record_video.R
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.Constants
import widget.DragConstraintLayout
import widget.VideoTimelineAdapter

class EditVideoActivity : BaseActivity() {

    private val TAG = "视频"
    /**
     * Holds milliseconds: the resource value is in seconds and is multiplied here, and a
     * "max_duration" intent extra replaces it directly, so that extra must also be in
     * milliseconds.
     */
    private var maxDuration = int(R.integer.video_max_duration) * 1000
    private var maxDurationSecond = maxDuration / 1000
    /**
     * Stays in seconds, because it is compared with the strip's item count and multiplied by
     * itemWidth to get a gap in pixels.
     */
    private var minDuration = int(R.integer.video_min_duration)
    private val playerView: StyledPlayerView by bind(R.id.playerView)
    private val vVideoForge: View by bind(R.id.vVideoForge)
    private val ivBack: ImageView by bind(R.id.ivBack)
    private val btCancel: View by bind(R.id.btCancel)
    private val btDone: Button by bind(R.id.btDone)
    private val ivPause: ImageView by bind(R.id.ivPause)
    private val dclTimeline: DragConstraintLayout by bind(R.id.dclTimeline)
    private val vTimelineStart: View by bind(R.id.vTimelineStart)
    private val vTimelineEnd: View by bind(R.id.vTimelineEnd)
    private val vLineTop: View by bind(R.id.vLineTop)
    private val vLineBottom: View by bind(R.id.vLineBottom)
    private val ivStart: View by bind(R.id.ivStart)
    private val ivEnd: View by bind(R.id.ivEnd)
    private val exoPlayer: SimpleExoPlayer by lazy {
        val builder = SimpleExoPlayer.Builder(baseContext)
        builder.build()
    }
    private var videoPath: String? = null
    /**
     * startTime and duration are both in milliseconds and define the clip window; duration starts
     * at the full maximum, so the first loop covers up to maxDuration.
     */
    private var startTime = 0L
    private var duration = maxDuration.toLong()
    private val progressHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }
    /**
     * Runs on the main looper every 300 ms and reschedules itself before the check, so polling
     * continues for the whole life of the activity. Once playback passes the window's end,
     * updateClip seeks back to startTime with EXACT seeking, so the loop restarts at the selected
     * frame rather than at a nearby keyframe.
     */
    private val progressRunnable: Runnable by lazy {
        Runnable {
            currentPosition = exoPlayer.currentPosition
            progressHandler.postDelayed(progressRunnable, 300)
            if (currentPosition >= startTime + duration) {
                val seekParameters = SeekParameters.EXACT
                updateClip(seekParameters = seekParameters)
            }
        }
    }
    /**
     * Created once on an IO thread in initTimeline, passed to the timeline adapter, and released
     * in onDestroy.
     */
    private var metadataRetriever: MediaMetadataRetriever? = null
    private var currentPosition = 0L
    /**
     * Running sum of the strip's horizontal scroll in pixels, so the time under ivStart can
     * include thumbnails that have scrolled off to the left.
     */
    var scrollLength: Int = 0
    /**
     * Width left for thumbnails between the handles. For example, a 1080 px screen with a 40 px
     * margin and 20 px handles gives 1080 - 80 - 40 = 960; initSlider recomputes it when the strip
     * is shorter than the track.
     */
    private var maxSliderLength = 0
    private var itemWidth = 0
    private var sliderWidth = 0
    private var marginHorizontal = 0

    /**
     * Chooses what a successful export does: return the path to the caller, or open the next
     * screen.
     */
    private var byResult: Boolean = false

    /**
     * A cancelled pick closes the activity. Otherwise the Uri is resolved to a file path off the
     * main thread, and readVideo then runs on the main thread; the loading indicator shown here is
     * dismissed at the end of initTimeline.
     */
    private val contentActivityResult =
        registerForActivityResult(ActivityResultContracts.GetContent()) {
            if (it == null) {
                finish()
            }
            ivPause.gone()
            it?.let { uri ->
                lifecycleScope.launch(Dispatchers.Main) {
                    showLoading()
                    videoPath = withContext(Dispatchers.IO) {
                        UriUtils.uri2File(uri)?.absolutePath
                    }
                    readVideo()
                }
            }
        }

    override fun getLayoutId(): Int = R.layout.activity_edit_video

    /**
     * Intent extras override the resource defaults, and a new max duration also resets duration,
     * so the initial window spans the whole maximum. maxSliderLength must be set here, because
     * initTimeline sizes items from it.
     */
    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        videoPath = intent.getStringExtra("video_path")
        minDuration = intent.getIntExtra("min_duration", minDuration)
        maxDuration = intent.getIntExtra("max_duration", maxDuration)
            .also { duration = it.toLong() }
        maxDurationSecond = maxDuration / 1000
        byResult = intent.getBooleanExtra("by_result", false)
        sliderWidth = dimen(R.dimen.edit_video_slider_width)
        marginHorizontal = dimen(R.dimen.edit_video_timeline_margin)
        maxSliderLength = ScreenUtil.getScreenWidth() - marginHorizontal * 2 - sliderWidth * 2
        Flog.d("收到的视频地址是$videoPath")
        // With no path given, the record folder is deleted before the picker opens.
        if (videoPath.isNullOrEmpty()) {
            FileUtils.delete(Constants.recordPath)
        }
    }

    /**
     * Removing the callbacks stops the polling runnable, which would otherwise keep reading the
     * player's position.
     */
    override fun onDestroy() {
        metadataRetriever?.release()
        exoPlayer.release()
        progressHandler.removeCallbacks(progressRunnable)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        Jzvd.releaseAllVideos()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Jzvd.backPress returns true when it handled the back press, and the activity then stays
     * open.
     */
    override fun onBackPressed() {
        if (Jzvd.backPress()) {
            return
        }
        super.onBackPressed()
    }

    /**
     * The tap layer over the video pauses playback and shows the pause icon; tapping that icon
     * plays again, and the player listener hides it once playback actually resumes. Without a path
     * the picker opens, and readVideo then runs from its result.
     */
    override fun initView() {
        val operator =
            UltimateBarX.with(this).transparent().light(false) //设置状态栏和底部导航栏是否亮色模式，true代表亮色模式,false代表暗色模式
        operator.applyStatusBar()
        operator.applyNavigationBar()
        playerView.setPadding(0, UltimateBarX.getStatusBarHeight(), 0, 0)
        ivBack.click {
            onBackPressed()
        }
        btCancel.click {
            onBackPressed()
        }
        btDone.click {
            export()
        }
        ivPause.click {
            exoPlayer.play()
        }
        playerView.player = exoPlayer
        vVideoForge.click {
            if (exoPlayer.isPlaying) {
                ivPause.visible()
                exoPlayer.pause()
            }
        }
        if (TextUtils.isEmpty(videoPath)) {
            contentActivityResult.launch("video/*")
        } else {
            readVideo()
        }
        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                super.onIsPlayingChanged(isPlaying)
                if (isPlaying) {
                    ivPause.gone()
                }
            }
        })
    }

    /**
     * Loops the whole file, starts the position polling, and begins playback before the timeline
     * is built, so the video plays while the thumbnails load.
     */
    fun readVideo() {
        exoPlayer.apply {
            setMediaItem(MediaItem.fromUri(videoPath.toString()))
            repeatMode = Player.REPEAT_MODE_ALL
            prepare()
            progressHandler.post(progressRunnable)
            play()
        }
        initTimeline()
    }

    /**
     * A video shorter than minDuration seconds pauses playback and shows a dialog that cannot be
     * dismissed by tapping outside and whose button finishes the activity; setup still continues
     * behind it.
     */
    private fun initSlider(itemCount: Int) {
        if (itemCount < minDuration) {
            exoPlayer.pause()
            string(R.string.moment_video_at_least_x_seconds, minDuration).let {
                CustomAlertDialog(
                    this,
                    content = it,
                    leftText = string(com.ralrofen.common.R.string.label_ok),
                    canceledOutSide = false,
                    leftAction = {
                        finish()
                    }
                ).show()
            }
        }
        // At most maxDurationSecond items can sit between the handles.
        val displayCount = min(maxDurationSecond, itemCount)
        var rightMargin = marginHorizontal
        // Posted so that vLineTop has been measured. If the items are narrower than the track, the
        // end handle is moved left to the end of the last item. For example, a 900 px track with
        // 20 items of 30 px gives rightMargin = 900 - 600 + 40 = 340, and the drag clamp below
        // reads the updated value.
        dclTimeline.post {
            if (vLineTop.width > itemWidth * displayCount) {
                rightMargin =
                    vLineTop.width - displayCount * itemWidth + marginHorizontal
                maxSliderLength = ScreenUtil.getScreenWidth() - marginHorizontal - sliderWidth * 2 - rightMargin
                ConstraintSet().apply {
                    clone(dclTimeline)
                    connect(ivEnd.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, rightMargin)
                    applyTo(dclTimeline)
                }
            }
        }
        // Only the two handles can be captured and dragged, and only horizontally.
        val viewDragHelper = ViewDragHelper.create(dclTimeline, object : ViewDragHelper.Callback() {
            override fun tryCaptureView(child: View, pointerId: Int): Boolean {
                return child == ivStart || child == ivEnd
            }

            override fun getViewHorizontalDragRange(child: View): Int =
                if (child == ivStart || child == ivEnd) dclTimeline.width else 0

            override fun clampViewPositionHorizontal(
                child: View,
                left: Int,
                dx: Int
            ): Int {
                // Each handle is kept at least minDuration items away from the other. With
                // itemWidth 30 and minDuration 3, ivStart can go no further right than ivEnd.left
                // minus its own width minus 90 px, and ivEnd no further left than ivStart.right
                // plus 90 px. Each handle is also held inside its margin on the outer side.
                return when (child) {
                    ivStart -> {
                        min(
                            max(marginHorizontal, left),
                            ivEnd.left - ivStart.width - itemWidth * minDuration
                        )
                    }
                    ivEnd -> {
                        max(
                            min(left, dclTimeline.width - rightMargin - ivEnd.width),
                            ivStart.right + itemWidth * minDuration
                        )
                    }
                    else -> {
                        left
                    }
                }
            }

            override fun onViewPositionChanged(
                changedView: View,
                left: Int,
                top: Int,
                dx: Int,
                dy: Int
            ) {
                // The frame lines and shaded overlays follow the handles by setting left and right
                // directly. Moving the start handle seeks the preview without playing, so the
                // frame under the handle shows during the drag; moving the end handle does not
                // seek, because startTime does not change.
                when (changedView) {
                    ivStart -> {
                        vLineTop.left = ivStart.right
                        vLineBottom.left = ivStart.right
                        vTimelineStart.right = ivStart.right
                        updateClip(false)
                    }

                    ivEnd -> {
                        vLineTop.right = ivEnd.left
                        vLineBottom.right = ivEnd.left
                        vTimelineEnd.left = ivEnd.left
                    }
                }

            }

            // Releasing either handle recomputes the window and resumes playback from its new
            // start.
            override fun onViewReleased(
                releasedChild: View,
                xvel: Float,
                yvel: Float
            ) {
                updateClip()
            }

            // Playback is paused while a handle is held, so the polling runnable does not seek
            // during the drag.
            override fun onViewCaptured(capturedChild: View, activePointerId: Int) {
                if (capturedChild == ivStart || capturedChild == ivEnd) {
                    exoPlayer.pause()
                }
            }
        })
        dclTimeline.setDragHelper(viewDragHelper)
    }

    /**
     * Item width follows a 9:16 ratio of the strip height and shrinks when a full maximum-length
     * strip would not fit. For example, a 64 px height gives 36, and 36 × 60 = 2160 exceeds 960,
     * so itemWidth becomes 960 / 60 = 16.
     */
    private fun initTimeline() {
        val rvTimeline = findViewById<RecyclerView>(R.id.rvTimeline)
        // 重新计算itemWidth
        val timelineHeight = dimen(R.dimen.edit_video_timeline_height)
        itemWidth = timelineHeight * 9 / 16
        if (itemWidth * maxDurationSecond > maxSliderLength) {
            itemWidth = maxSliderLength / maxDurationSecond
        }
        lifecycleScope.launch(Dispatchers.Main) {
            // The retriever is created only on the first call, and the `!!` below depends on this
            // block having run.
            if (metadataRetriever == null) {
                withContext(Dispatchers.IO) {
                    metadataRetriever = MediaMetadataRetriever().apply {
                        setDataSource(videoPath)
                    }
                }
            }
            // The padding puts the first item's left edge at the start handle's right edge, so
            // pixel offsets from there map straight to seconds.
            val edgeOffset = marginHorizontal + sliderWidth
            // Leaves room at both ends of the timeline for the slider handles
            rvTimeline.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    val position = parent.getChildAdapterPosition(view)
                    if (position == 0) {
                        outRect.left = edgeOffset
                    }
                    if (position == (parent.adapter?.itemCount ?: 0) - 1) {
                        outRect.right = edgeOffset
                    }
                }
            })
            val timelineAdapter =
                VideoTimelineAdapter(metadataRetriever!!, videoPath, itemWidth)
            // The slider is set up from the item count before the adapter is attached. Scroll
            // deltas are summed as they come, and the window is recomputed only once the scroll
            // comes to rest.
            initSlider(timelineAdapter.itemCount)
            rvTimeline.adapter = timelineAdapter
            rvTimeline.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    scrollLength += dx
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        updateClip()
                    }
                }
            })
            dismissLoading()
        }
    }

    /**
     * Maps pixels to milliseconds at 1000 ms per itemWidth. For example, ivStart.left 60, margin
     * 40, scroll 300 and itemWidth 16 give (20 + 300) × 1000 / 16 = 20000 ms. The default
     * CLOSEST_SYNC seek lands on a nearby keyframe, which is quicker during user interaction.
     */
    private fun updateClip(
        autoStart: Boolean = true,
        seekParameters: SeekParameters = SeekParameters.CLOSEST_SYNC,
    ) {
        Flog.d(TAG, "rvScrollLength=${scrollLength}")
        startTime = (1000f * (ivStart.left - marginHorizontal + scrollLength) / itemWidth).toLong()
        // The gap between the handles uses the same one-second-per-item mapping as startTime:
        // a 450 px gap with itemWidth 15 gives 30000 ms.
        duration = (1000f * (ivEnd.left - ivStart.right) / itemWidth).toLong()
        Flog.d(TAG, "ivEnd.left - ivStart.right = ${ivEnd.left - ivStart.right}")
        Flog.d(TAG, "duration = $duration")
        ivPause.gone()
        exoPlayer.apply {
            setSeekParameters(seekParameters)
            seekTo(startTime)
            if (autoStart) {
                play()
            }
        }
    }

    /**
     * Writes to a random file name under the record path; mkdir creates only the last missing
     * folder level.
     */
    private fun export() {
        exoPlayer.pause()
        val outVideoPath = "${Constants.recordPath}${UUID.randomUUID()}.mp4"
        val fileParent = File(outVideoPath).parentFile
        if (fileParent != null && !fileParent.exists()) {
            fileParent.mkdir()
        }
        showLoading()
        // Lengths above 59 seconds are passed to the clip as 60 seconds, and the start is
        // converted from milliseconds to seconds.
        val videoDurationSeconds =
            (duration.toFloat() / 1000f).let { if (it > 59f) 60f else it }
        val video = EpVideo(videoPath)
        video.clip(startTime / 1000f, videoDurationSeconds)
        val outputOption = EpEditor.OutputOption(outVideoPath)
        if (duration > 15) {
            var scale: Float
            // Landscape video is scaled so its width is 720 and other video so its height is 1080,
            // and only ever downward. For example, 1920×1080 gives a scale of 0.375 and an output
            // of 720×405.
            if (exoPlayer.videoSize.width > exoPlayer.videoSize.height) {
                scale = 720f / exoPlayer.videoSize.width
            } else {
                scale = 1080f / exoPlayer.videoSize.height
            }
            if (scale < 1) {
                outputOption.setHeight((scale * exoPlayer.videoSize.height).toInt())
                outputOption.setWidth((scale * exoPlayer.videoSize.width).toInt())
            }
        }
        EpEditor.exec(video, outputOption, object : OnEditorListener {
            override fun onSuccess() {
                dismissLoading()
                // On success the new path is either returned as the result or passed to the next
                // screen, together with an event to close the record screen. Failure only hides
                // the loading indicator and leaves the user on this screen.
                if (byResult) {
                    setResult(1001, Intent().putExtra("video_path", outVideoPath))
                } else {
                    go("/moment/addMoment2") {
                        withString("KEY_VIDEO_PATH", outVideoPath)
                        withString("OPEN_FROM", "OPEN_FROM_EDIT")
                    }
                    EventBusHelper.post(CloseRecordActivityEvent())
                }
                finish()
            }

            override fun onFailure() {
                dismissLoading()
            }

            override fun onProgress(progress: Float) {
                Flog.d("导出", "progress=$progress")
            }
        })
    }

}
