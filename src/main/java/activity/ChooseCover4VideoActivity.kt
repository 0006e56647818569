/*
 * Lets the user pick a cover image for the video named by the "video_path" extra. Frames are
 * sampled on an IO coroutine and then handed to the main thread. There the bitmaps list is filled,
 * the first frame is shown in the large preview and the thumbnail list is built. Tapping a
 * thumbnail stores its index in the adapter and previews it. Done posts the chosen bitmap as a
 * ChangeCoverEvent and closes, while Cancel only closes. Until sampling ends there is no adapter,
 * so Done posts nothing.
 */
package activity

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.widget.Button
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.event.ChangeCoverEvent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.record_video.R
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import widget.ChooseCoverAdapter

class ChooseCover4VideoActivity : BaseActivity() {
    private val ivCover by bind<ImageView>(R.id.ivCover)
    private val rvCovers by bind<RecyclerView>(R.id.rvCovers)
    private val btDone by bind<Button>(R.id.btDone)
    private val btCancel by bind<Button>(R.id.btCancel)
    private lateinit var metadataRetriever: MediaMetadataRetriever
    private val bitmaps = mutableListOf<Bitmap>()
    private var videoPath: String? = null
    /**
     * Used as both the width and height bound for scaled frame extraction, so each frame fits a
     * square of this many pixels.
     */
    private var imageHeight = 512.dp2Px()

    override fun getLayoutId(): Int = R.layout.activity_choose_cover

    override fun initView() {
        val operator = UltimateBarX.with(this)
            .transparent()
            .light(false)
        operator.applyStatusBar()
        operator.applyNavigationBar()

        btDone.click {
            val adapter = rvCovers.adapter
            if (adapter is ChooseCoverAdapter) {
                val position = adapter.chooseItemPosition
                // The index check guards a chosen position past the end of the list; the activity
                // finishes either way.
                if (position < bitmaps.size) {
                    EventBusHelper.post(ChangeCoverEvent(bitmaps[position]))
                }
            }
            finish()
        }

        btCancel.click {
            finish()
        }

        // Sampling starts only when the path extra is present; without it the screen stays empty
        // and Done just finishes.
        videoPath = intent.getStringExtra("video_path")
        videoPath?.let {
            getCoverFromPath()
        }
    }

    private fun getCoverFromPath() {
        showLoading()
        lifecycleScope.launch(Dispatchers.IO) {
            metadataRetriever = MediaMetadataRetriever().apply { setDataSource(videoPath) }
            val duration =
                metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt()
                    ?: 0
            // The duration is in milliseconds, and missing metadata gives 0, which still samples
            // one frame at time zero. For example, 4500 ms gives indices 0..3, and each index i is
            // read at i seconds (1000000 microseconds each).
            val frames = mutableListOf<Bitmap>()
            (0..duration / 1500).forEach {
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    // On API 27 and up, each frame is scaled to fit the imageHeight square and
                    // taken from the sync frame nearest the time. Older versions get the full-size
                    // frame. Null frames are skipped, so the list can be shorter than the number
                    // of indices.
                    metadataRetriever.getScaledFrameAtTime(
                        1000000L * it,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        imageHeight,
                        imageHeight
                    )
                } else {
                    metadataRetriever.getFrameAtTime(1000000L * it)
                })?.let { bitmap ->
                    frames.add(bitmap)
                    Flog.d("Cover", "预先获取帧图---$it")
                }

            }
            metadataRetriever.release()
            // Frames are gathered in a local list and are added to bitmaps only here, on the main
            // thread, so the list the UI reads is never changed from the IO thread.
            withContext(Dispatchers.Main) {
                bitmaps.addAll(frames)
                dismissLoading()
                bitmaps.firstOrNull()?.let { ivCover.setImageBitmap(it) }
                rvCovers.adapter = ChooseCoverAdapter(bitmaps).apply {
                    // The listener updates the adapter's chosen index, then redraws every row so
                    // the new choice is shown.
                    setOnItemClickListener { _, _, position ->
                        chooseItemPosition = position
                        ivCover.setImageBitmap(bitmaps[position])
                        notifyDataSetChanged()
                    }
                }
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        if (bitmaps.isNotEmpty()) {
            bitmaps.clear()
        }
    }
}
