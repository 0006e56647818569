/*
 * Binds each TimeLineEntity to an item_joke row: avatar and name, an age, gender and location
 * line, an expandable description, like state and count, up to two comment previews, a paged photo
 * strip or a video player, and a more menu. Most taps are passed to the four constructor
 * callbacks, while likes and profile taps call likeMoment and goProfile directly. The two-argument
 * convert rebinds the whole row, and the payload overload refreshes only the heart and like count.
 * The photo page is saved in the entity's attachScrollPosition and the strip's tag points at the
 * current entity, so scroll events and later binds use the right page. morePopShowing is shared
 * between the more dialog's show and dismiss steps.
 */
package com.ralrofen.module_center.joke

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.PreviewTimeLineBlogEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.support2AppName
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.MasonGSYVideoPlayer
import com.ralrofen.common.widget.preview.PicturePreviewDialog
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R
import com.ralrofen.moment.likeMoment
import com.ralrofen.moment.ui.moments.MomentItemPicturePagerAdapter
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import java.util.Locale

/**
 * The four callbacks receive the bound entity. goDetail's Boolean is true from the message icon
 * and the picture preview, and false from every other entry point in this adapter.
 */
class JokeListAdapter(
    private val goDetail: (TimeLineEntity, Boolean) -> Unit,
    private val goReport: (TimeLineEntity) -> Unit,
    private val delete: (TimeLineEntity) -> Unit,
    private val goBlock: (TimeLineEntity) -> Unit,
) : BaseQuickAdapter<TimeLineEntity, BaseViewHolder>(R.layout.item_joke) {
    /**
     * Set true when the more dialog is shown and false when it is dismissed, so repeated taps on
     * the more button cannot stack dialogs.
     */
    var morePopShowing = false
    /**
     * Partial rebind for like changes. It expects payloads[0] to be the new liked flag as an Int,
     * so an empty list or a non-Int first payload throws.
     */
    override fun convert(holder: BaseViewHolder, item: TimeLineEntity, payloads: List<Any>) {
        super.convert(holder, item, payloads)
        val ivHeart: LikeAnimView = holder.getView(R.id.iv_heart)
        val tvLikeCount: TextView = holder.getView(R.id.tv_like_count)
        item.apply {
            // Writes the flag back into the entity so later full binds and the toggle check (liked
            // != 1) see the new state.
            liked = payloads[0] as Int
        }
        ivHeart.isSelected = item.liked == 1
        // A count of 0 uses invisible rather than gone, so the label keeps its space and the row
        // does not shift when the first like arrives.
        if (item.likedCnt < 1) {
            tvLikeCount.invisible()
        } else {
            tvLikeCount.text = formatter(item.likedCnt)
            tvLikeCount.visible()
        }
    }

    override fun convert(holder: BaseViewHolder, item: TimeLineEntity) {
        val tvName: TextView = holder.getView(R.id.tv_name)
        val tvLocation: TextView = holder.getView(R.id.tv_location)
        val ivAvatar: ImageView = holder.getView(R.id.iv_avatar)
        val ibMore: ImageView = holder.getView(R.id.ib_more)
        val ivHeart: LikeAnimView = holder.getView(R.id.iv_heart)
        val tvLikeCount: TextView = holder.getView(R.id.tv_like_count)
        val tvDescCount: TextView = holder.getView(R.id.tv_comment_count)
        // Counters shrink against the user's scale: a scale of 1.5 gives 15 / 1.5 = 10f. At or
        // below 1 they stay 15f, and the explicit else resets sizes left on a recycled row.
        if (UserManager.instance.userSetFontScale > 1f) {
            tvLikeCount.textSize = 15f / UserManager.instance.userSetFontScale
            tvDescCount.textSize = 15f / UserManager.instance.userSetFontScale
        } else {
            tvLikeCount.textSize = 15f
            tvDescCount.textSize = 15f
        }
        // Hidden entries load the fixed hidden_circle drawable instead of the user's avatar, and
        // cropInfo is passed through to the loader.
        ivAvatar.load(
            if (item.needHidden()) {
                com.ralrofen.common.R.drawable.hidden_circle
            } else item.avatar,
            "option_circle",
            false,
            com.ralrofen.common.R.drawable.default_avatar,
            com.ralrofen.common.R.drawable.default_avatar,
            cropInfo = item.cropInfo
        )
        // The name is cleaned by deleteSugar and support2AppName, then uppercased only when the
        // username_need_cap bool resource is true. Locale.ROOT keeps the casing the same on every
        // device locale.
        tvName.text = (StringUtils.deleteSugar(item.username).support2AppName()).let {
            if (tvName.boolean(com.ralrofen.common.R.bool.username_need_cap)) {
                it.uppercase(Locale.ROOT)
            } else {
                it
            }
        }
        // Both branches set a color because rows are recycled, so a hidden entry's gray would
        // otherwise carry over to the next item.
        if (item.needHidden()) {
            tvName.setTextColor(tvName.context.color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvName.setTextColor(tvName.context.color(com.ralrofen.common.R.color.text_theme))
        }
        // The location line is the buildInfo prefix followed by the dotted address, for example
        // "28, X, " plus the address text.
        tvLocation.text = buildInfo(item) +
                LocationEntity(
                    city = item.city,
                    country = item.country,
                    state = item.state,
                    countCode = item.countCode,
                    stateAbbr = item.stateAbbr,
                ).toDotAddressContainCountry()
        // Opens the more menu on each tap, but showBottomDialog shows it only while no other menu
        // is open.
        ibMore.click {
            showBottomDialog(item, ibMore.context)
        }

        // Name, location and avatar share one handler, and the hidden flag is passed so the
        // profile screen can treat hidden users differently.
        listOf(tvName, tvLocation, ivAvatar).clicks {
            goProfile(
                userId = item.userId,
                from = "Moments",
                hidden = item.needHidden(),
                context = context
            )
        }
        //推文内容描述
        val tvContent: ExpandableTextView = holder.getView(R.id.tv_content)
        // Text is trimmed before being set, and a tap on it opens detail with false.
        tvContent.setOriginalText(item.timelineDes.trim())
        tvContent.click {
            goDetail(item, false)
        }
        //默认收起
        tvContent.collapsed = true

        //点赞
        ivHeart.isSelected = item.liked == 1
        // Both branches run inside needVerify. For other users' posts likeMoment is wrapped in a
        // second needVerify call. The argument is true when the post is not yet liked, so each tap
        // toggles the like.
        ivHeart.click {
            context.needVerify {
                if (item.userId == UserManager.instance.user?.userId) {
                    likeMoment(item, item.liked != 1)
                } else {
                    context.needVerify {
                        likeMoment(item, item.liked != 1)
                    }
                }
            }
        }
        // Same rule as the payload path, so full and partial binds agree.
        if (item.likedCnt < 1) {
            tvLikeCount.invisible()
        } else {
            tvLikeCount.text = formatter(item.likedCnt)
            tvLikeCount.visible()
        }
        //前两条评论
        val tvComment1: TextView = holder.getView(R.id.tv_comment1)
        val tvComment2: TextView = holder.getView(R.id.tv_comment2)
        val tvViewMoreComments: TextView = holder.getView(R.id.tv_view_more_comments)
        // At most two comments are previewed: with 5 loaded comments, indexes 0 and 1 are shown
        // and the view-more label appears.
        val commentCount = Math.min(item.comments.size, 2)
        for (index in 0 until commentCount) {
            val entity = item.comments[index]
            // The name is uppercased with Locale.ROOT and gets a colon. If deleteSugar leaves
            // "ann" unchanged, it becomes "ANN:".
            val commentUserName = "${StringUtils.deleteSugar(entity.username.uppercase(Locale.ROOT))}:".uppercase(Locale.ROOT)
            getSpan(commentUserName, StringUtils.deleteSugar(entity.commentContent))
            when (index) {
                0 -> {
                    // The name part uses the bold font and opens the commenter's profile. The
                    // content part uses the medium font and opens detail with false.
                    tvComment1.buildSpannableString {
                        addText(commentUserName, true) {
                            config(
                                context.color(com.ralrofen.libs.R.color.text_theme),
                                false,
                                false,
                                fontRes = com.ralrofen.libs.R.font.mm_hind_bold
                            ) {
                                goProfile(
                                    userId = entity.userId,
                                    from = "Moments"
                                )
                            }
                        }
                        addText(StringUtils.deleteSugar(entity.commentContent), true) {
                            config(
                                context.color(com.ralrofen.libs.R.color.text_theme),
                                false,
                                false,
                                fontRes = com.ralrofen.libs.R.font.mm_hind_medium
                            ) {
                                goDetail(item, false)
                            }
                        }
                    }
                }
                1 -> {
                    // Same layout as the first comment, written into the second TextView.
                    tvComment2.buildSpannableString {
                        addText(commentUserName, true) {
                            config(
                                context.color(com.ralrofen.libs.R.color.text_theme),
                                false,
                                false,
                                fontRes = com.ralrofen.libs.R.font.mm_hind_bold
                            ) {
                                goProfile(
                                    userId = entity.userId,
                                    from = "Moments"
                                )
                            }
                        }
                        addText(StringUtils.deleteSugar(entity.commentContent), true) {
                            config(
                                context.color(com.ralrofen.libs.R.color.text_theme),
                                false,
                                false,
                                fontRes = com.ralrofen.libs.R.font.mm_hind_medium
                            ) {
                                goDetail(item, false)
                            }
                        }
                    }
                }
                else -> {
                }
            }
        }
        // Visibility is set after the text for every count, including zero, because a recycled row
        // may still show comments from another entity.
        if (commentCount > 0) {
            if (commentCount == 1) {
                tvComment1.visible()
                tvComment2.gone()
            }
            if (commentCount == 2) {
                tvComment1.visible()
                tvComment2.visible()
            }
        } else {
            tvComment1.gone()
            tvComment2.gone()
        }

        //评论数量
        if (item.commentsCount < 1) {
            // A zero comment count uses gone, unlike the like count, which stays invisible.
            tvDescCount.gone()
        } else {
            tvDescCount.text = formatter(item.commentsCount)
            tvDescCount.visible()
        }
        //显示view more comments
        tvViewMoreComments.visible(item.comments.size > 2)
        // The label shows only when more than two comments are loaded. Its text uses the total
        // commentsCount, not the loaded list size.
        tvViewMoreComments.visible(item.comments.size > 2)
        tvViewMoreComments.click {
            goDetail(item, false)
        }
        tvViewMoreComments.text = string(com.ralrofen.common.R.string.view_more_comments, item.commentsCount)
        // The message icon is the entry point that opens detail with true.
        holder.getView<ImageView>(R.id.iv_message).click {
            goDetail(item, true)
        }
        // Photos and video are both set up on every bind. Each checks the attachments and
        // timelineType again, and hides its own views when it does not apply.
        initMomentsPhotos(holder, item)
        initMomentVideo(holder, item)
    }

    /**
     * The strip shows only for timelineType "15" with at least one attachment of type 1. Once
     * shown, it pages through all attachments, not just type 1. Any other case hides it and resets
     * the saved page to 0, so a later bind starts at page 0.
     */
    private fun initMomentsPhotos(holder: BaseViewHolder, item: TimeLineEntity) {
        val recyclerAttachView = holder.getView<RecyclerView>(R.id.rv_photos)
        val photoNum = holder.getView<TextView>(com.ralrofen.moment.R.id.photo_num)
        if (item.attachments.isNotEmpty() && item.timelineType == "15") {
            val attachment = item.attachments.firstOrNull { it.type == 1 }
            if (attachment != null) {
                // Resets the saved page only when it is past the last attachment. With page 0 of
                // 3 attachments the counter reads "1 / 3".
                if (item.attachScrollPosition >= item.attachments.size) {
                    item.attachScrollPosition = 0
                }
                photoNum.text = "${item.attachScrollPosition + 1} / ${item.attachments.size}"
                recyclerAttachView.visible()
                if (item.attachments.size > 1) photoNum.visible() else photoNum.gone()
                // A new layout manager is set on each bind, replacing whatever a recycled row
                // held.
                recyclerAttachView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                // The fling listener must be cleared first: PagerSnapHelper.attachToRecyclerView
                // throws IllegalStateException when a fling listener is already set. Clearing the
                // scroll listeners keeps listeners from a previous bind from updating this
                // counter.
                recyclerAttachView.onFlingListener = null
                recyclerAttachView.clearOnScrollListeners()
                val snapHelper = PagerSnapHelper()
                snapHelper.attachToRecyclerView(recyclerAttachView)
                // A fresh adapter is built for each bind, filled with a copy of the attachment
                // list, and only then set on the strip.
                MomentItemPicturePagerAdapter(item.attachments.size, item.timelineType).apply {
                    setList(item.attachments.toMutableList())
                    notifyDataSetChanged()
                    // Tapping a page opens the preview at that page, so the preview and the strip
                    // start on the same index.
                    setOnItemClickListener { _, _, position: Int ->
                        showPreviewDialog(position, item, recyclerAttachView, photoNum)
                    }
                    recyclerAttachView.adapter = this
                }
                recyclerAttachView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        // On every scroll state change the first visible page is read and passed
                        // to scroll(), which updates the counter and the saved page.
                        val currentPosition = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                        scroll(recyclerView, photoNum, currentPosition)
                    }
                })
                // Restores the page the user left. The tag lets scroll() find which entity to
                // update after the row is rebound.
                recyclerAttachView.scrollToPosition(item.attachScrollPosition)
                recyclerAttachView.tag = item
            } else {
                recyclerAttachView.gone()
                photoNum.gone()
                item.attachScrollPosition = 0
            }
        } else {
            recyclerAttachView.gone()
            photoNum.gone()
            item.attachScrollPosition = 0
        }
    }

    /**
     * Works only when the tag holds a TimeLineEntity. The counter uses the adapter's item count:
     * position 1 of 3 gives "2 / 3". The position is stored unless it exceeds the attachment
     * count, in which case 0 is stored.
     */
    private fun scroll(recyclerView: RecyclerView, photoNum: TextView, currentPosition: Int) {
        if (recyclerView.tag is TimeLineEntity) {
            (recyclerView.tag as? TimeLineEntity)?.let { item ->
                photoNum.text = "${currentPosition + 1} / ${recyclerView.adapter?.itemCount ?: 0}"
                if (currentPosition > item.attachments.size) {
                    item.attachScrollPosition = 0
                } else {
                    item.attachScrollPosition = currentPosition
                }
            }
        }
    }

    /**
     * Builds the preview from the entity's picture URLs, like state and counts, and opens it at
     * the tapped position. Report, delete, like, detail and block actions go to the same handlers
     * as the row. The trailing lambda receives a page index, moves the strip to it, and updates
     * the counter and saved page.
     */
    private fun showPreviewDialog(position: Int, item: TimeLineEntity, recyclerView: RecyclerView, photoNum: TextView) {
        PicturePreviewDialog(
            context,
            PreviewTimeLineBlogEntity(
                timeLineBlogId = item.timelineId,
                blogMomentsPictureUrls = item.attachments.map { it.url },
                liked = item.liked,
                userId = item.userId,
                likeCnt = item.likedCnt,
                commentCnt = item.commentsCount,
            ),
            position,
            { goReport(item) },
            { delete(item) },
            { likeMoment(item, item.liked != 1) },
            { goDetail(item, true) },
            { goBlock(item) },
        ) {
            recyclerView.scrollToPosition(it)
            scroll(recyclerView, photoNum, it)
        }.show()
    }


    /**
     * The player is released before anything else, so a recycled row never keeps playing the
     * previous item's video.
     */
    private fun initMomentVideo(holder: BaseViewHolder, item: TimeLineEntity) {
        val videoPlayer = holder.getView<MasonGSYVideoPlayer>(R.id.videoView)
        val videoDuration = holder.getView<TextView>(R.id.videoDuration)
        videoPlayer.release()
        if (item.attachments.isNotEmpty() && item.timelineType == "15") {
            // The video is the first attachment whose video type is 3. Its cover image is loaded
            // before setUp gives the player the URL.
            val attachment = item.attachments.firstOrNull { it.video?.type == 3 }
            if (attachment != null) {
                videoPlayer.visible()
                videoPlayer.loadCoverImage(attachment.cover?.url)
                videoPlayer.setUp(attachment.video?.url, true, "")
                videoPlayer.fullscreenButton.click {
                    videoPlayer.startWindowFullscreen(videoPlayer.context, true, true)
                }
                // The duration label hides once playback is prepared, so it covers only the still
                // cover.
                videoPlayer.setVideoAllCallBack(object : GSYSampleCallBack() {
                    override fun onPrepared(url: String?, vararg objects: Any?) {
                        super.onPrepared(url, *objects)
                        videoDuration.invisible()
                    }
                })
                // The duration label is driven by the first attachment's video. When that video is
                // null, neither branch runs and the label keeps its previous visibility.
                if (item.attachments[0].video?.isShowDuration == true) {
                    videoDuration.visibility = View.VISIBLE
                    videoDuration.text = item.attachments[0].video?.getReformatDuration()
                } else if (item.attachments[0].video != null) {
                    videoDuration.visibility = View.INVISIBLE
                }
            } else {
                videoPlayer.gone()
                videoDuration.gone()
            }
        } else {
            videoPlayer.gone()
            videoDuration.gone()
        }
    }

    private fun buildInfo(item: TimeLineEntity): String {
        val sb = StringBuilder()
        // Builds the prefix of the location line. For age 28 and a gender label "X" it gives "28,
        // X, " followed by the address. An empty label leaves "28, " followed by the address.
        val value = TypeConfig.instance.typeGender.getValueByKey(item.gender, true)
        // The age is appended as is, so the line always starts with the age and a comma.
        sb.append(item.age)
        if (value.isNotEmpty()) {
            sb.append(", ").append(value).append(", ")
        } else {
            sb.append(", ")
        }
        return sb.toString()
    }

    /**
     * Builds "name  content" with two spaces and attaches a ClickableSpan over just the name
     * range. For "ANN:" that range is 0 to 4, and its only effect is the medium font.
     */
    private fun getSpan(commentUserName: String, commentContent: String): SpannableStringBuilder {
        val span = SpannableStringBuilder(commentUserName + "  " + commentContent)
        span.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.typeface = ResourcesCompat.getFont(context.applicationContext, com.ralrofen.libs.R.font.mm_hind_medium)
            }

            override fun onClick(widget: View) {

            }
        }, 0, commentUserName.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return span
    }

    /**
     * The author of the post gets only a delete entry. Anyone else gets block and report entries.
     * Each entry forwards to the matching constructor callback.
     */
    private fun showBottomDialog(item: TimeLineEntity, context: Context) {
        // it is me
        val builder = MoreDialog.Builder(context).run {
            if (item.userId == UserManager.instance.user?.userId) {
                addDeleteItem {
                    delete(item)
                }
            } else {
                addBlockItem {
                    goBlock(item)
                }
                addReportItem {
                    goReport(item)
                }
            }
        }
        // The dialog is built on every tap. If a menu is already open, the new one is discarded
        // without being shown.
        val dialog = builder.cancelButton().build()
        dialog.setOnDismissListener {
            // Resets the flag on every dismiss, whether by an action, the cancel button or a tap
            // outside, so the next tap can open a new menu.
            morePopShowing = false
        }
        if (!morePopShowing) {
            dialog.show()
            morePopShowing = true
        }
    }

}
