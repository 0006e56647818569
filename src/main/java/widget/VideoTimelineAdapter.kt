/*
 * Fills a horizontal RecyclerView with one thumbnail per whole second of a video. The duration is
 * read once from the retriever and sets the item count. Each bound position has Glide load the
 * frame at that second from the video path into a fixed-width, center-cropped image.
 */
package widget

import android.media.MediaMetadataRetriever
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * The trim timeline: one frame per whole second of the video, each itemWidth wide.
 */
class VideoTimelineAdapter(
    metadataRetriever: MediaMetadataRetriever,
    private val videoPath: String?,
    private val itemWidth: Int
) : RecyclerView.Adapter<VideoTimelineAdapter.FrameHolder>() {

    /**
     * Truncated to whole seconds: 3999 ms gives 3 items. Missing or non-numeric metadata gives 0,
     * an empty timeline.
     */
    private val seconds =
        (metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000

    class FrameHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FrameHolder {
        val imageView = ImageView(parent.context)
        imageView.layoutParams = ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        return FrameHolder(imageView)
    }

    override fun onBindViewHolder(holder: FrameHolder, position: Int) {
        // The frame at the start of the item's second, in microseconds.
        Glide.with(holder.imageView).load(videoPath)
            .apply(RequestOptions.frameOf(position * 1_000_000L))
            .into(holder.imageView)
    }

    override fun getItemCount(): Int = seconds.toInt()
}
