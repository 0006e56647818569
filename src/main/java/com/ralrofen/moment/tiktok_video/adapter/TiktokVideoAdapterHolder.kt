/*
 * Binds one TimeLineEntity to a video player and its overlay of author, text, hashtag, counts and
 * buttons. The owner supplies behaviour through the set…Callback methods. They only store lambdas
 * that are read when a click or playback event fires, so a setter called after bindView still
 * takes effect. changeLikeStatus, changeCommentCount and changeFollowStatus each redraw one part
 * without rebinding. The owner can call them when a moment changes, while bindView calls all
 * three.
 */
package com.ralrofen.moment.tiktok_video.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.widget.MasonGSYVideoPlayer
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R
import com.ralrofen.moment.likeMoment
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack

/**
 * One full-screen page of the video feed. The player registers under the tag
 * "TiktokVideoAdapterHolder" with its adapter position, which the activity's page callback
 * compares. The callbacks are replaced on every bind, so they carry the current position.
 */
class TiktokVideoAdapterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Public so the owner can start, pause or release playback on this page.
     */
    val player: MasonGSYVideoPlayer = itemView.findViewById(R.id.video_view)
    private val ivAvatar = itemView.findViewById<ImageView>(R.id.iv_avatar)
    private val tvUsername = itemView.findViewById<TextView>(R.id.tv_username)
    private val tvFollow = itemView.findViewById<TextView>(R.id.tv_follow)
    private val tvContent = itemView.findViewById<TextView>(R.id.tvContent)
    private val tvTag = itemView.findViewById<TextView>(R.id.tvTag)
    private val ivLike = itemView.findViewById<ImageView>(R.id.iv_like)
    private val tvLikeCount = itemView.findViewById<TextView>(R.id.tv_like_count)
    private val ivComment = itemView.findViewById<ImageView>(R.id.iv_comment)
    private val tvCommentCount = itemView.findViewById<TextView>(R.id.tvCommentCount)
    private val tvViewCount = itemView.findViewById<TextView>(R.id.tv_view_count)
    private val ivMore = itemView.findViewById<ImageView>(R.id.more)

    /**
     * Each stays null until its setter is called; a click on an unset callback does nothing.
     */
    private var onVideoPlay: ((String, String) -> Unit)? = null
    private var clickComment: ((TimeLineEntity) -> Unit)? = null
    private var clickMore: ((TimeLineEntity) -> Unit)? = null
    private var clickHashTag: ((TypeEntity) -> Unit)? = null
    private var clickFollow: ((TimeLineEntity) -> Unit)? = null
    private var playProgressChange: ((TimeLineEntity, Long, Long, Long) -> Unit)? = null

    fun bindView(position: Int, item: TimeLineEntity) {
        // Only the first attachment is played. With no attachment the player gets a null url and
        // the id passed on play is "".
        val attachment = item.attachments.firstOrNull()
        player.setUp(attachment?.video?.url, true, "")
        // The cover falls back to the attachment's own url when it has no cover.
        player.loadCoverImage(attachment?.cover?.url ?: attachment?.url)
        player.setPlayTag("TiktokVideoAdapterHolder")
        player.setPlayPosition(position)
        player.setVideoAllCallBack(object : GSYSampleCallBack() {
            // Reports the author's id and the attachment id once the video is prepared.
            override fun onPrepared(url: String?, vararg objects: Any?) {
                onVideoPlay?.invoke(item.userId, attachment?.id ?: "")
            }
        })
        // The item is captured here so the owner knows which moment the progress belongs to.
        player.setGSYVideoProgressListener { progress, _, currentPosition, duration ->
            playProgressChange?.invoke(item, progress, currentPosition, duration)
        }

        ivAvatar.load(item.avatar, isAvatar = true)
        tvUsername.text = item.username
        ivAvatar.click { goProfile(item.userId, "Videos") }
        tvUsername.click { goProfile(item.userId, "Videos") }
        tvContent.text = item.timelineDes
        tvContent.visible(item.timelineDes.isNotEmpty())
        val tag = item.randomHashTagEntity
        // The hashtag label is hidden when there is no tag or its value is empty; tapping it with
        // no tag does nothing.
        tvTag.visible(tag != null && tag.value.isNotEmpty())
        tvTag.text = tag?.value
        tvTag.click { tag?.let { clickHashTag?.invoke(it) } }
        tvViewCount.text = item.videoViewsCount.formatter()
        // These are the same calls the owner uses for a partial refresh, so a full bind and a
        // later update draw alike.
        changeLikeStatus(item)
        changeCommentCount(item)
        changeFollowStatus(item)

        // Liking your own video skips needVerify. The new state comes back through
        // MomentStateEvent 1001, which calls changeLikeStatus.
        ivLike.click {
            if (item.userId == UserManager.instance.user?.userId) {
                // Toggles: liked == 1 unlikes; any other value likes.
                likeMoment(item, item.liked != 1)
            } else {
                needVerify(itemView.context) { likeMoment(item, item.liked != 1) }
            }
        }
        ivComment.click { clickComment?.invoke(item) }
        // The comment icon and the comment count both open the comments.
        tvCommentCount.click { clickComment?.invoke(item) }
        ivMore.click { clickMore?.invoke(item) }
        tvFollow.click { clickFollow?.invoke(item) }
    }

    fun changeLikeStatus(item: TimeLineEntity) {
        // The selected state switches the like icon between its two looks.
        ivLike.isSelected = item.liked == 1
        tvLikeCount.text = item.likedCnt.formatter()
    }

    fun changeCommentCount(item: TimeLineEntity) {
        tvCommentCount.text = item.commentsCount.formatter()
    }

    // Your own videos show no follow button; otherwise it shows as selected while following.
    fun changeFollowStatus(item: TimeLineEntity) {
        tvFollow.visible(item.userId != UserManager.instance.user?.userId)
        // Only followStatus 1 counts as following; any other value shows the button unselected.
        tvFollow.isSelected = item.followStatus == 1
    }

    fun setonVideoPlayCallback(callback: (String, String) -> Unit) {
        onVideoPlay = callback
    }

    fun setClickCommentCallback(callback: (TimeLineEntity) -> Unit) {
        clickComment = callback
    }

    fun setClickMoreCallback(callback: (TimeLineEntity) -> Unit) {
        clickMore = callback
    }

    fun setClickHashTagCallback(callback: (TypeEntity) -> Unit) {
        clickHashTag = callback
    }

    fun setClickFollowCallback(callback: (TimeLineEntity) -> Unit) {
        clickFollow = callback
    }

    fun setPlayProgressChangeCallback(callback: (TimeLineEntity, Long, Long, Long) -> Unit) {
        playProgressChange = callback
    }
}
