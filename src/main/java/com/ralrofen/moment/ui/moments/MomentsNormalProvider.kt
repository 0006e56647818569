/*
 * Binds one row of the moments feed. convert fills the header, text, photo pager, like area,
 * comment area and inline video from a TimeLineEntity. Taps are passed back to the caller through
 * the constructor lambdas: detail, report, delete, block, tag and full-screen video. The header
 * step must run before the video step, because it resets and recomputes the shared isSupport flag
 * that the video step reads when it decides on the top tag. One inline player is remembered at a
 * time in lastVideoPlay, and the photo pager stores its page in the entity's attachScrollPosition
 * so a recycled row reopens on the same picture.
 */
package com.ralrofen.moment.ui.moments

import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import cn.jzvd.JZUtils
import cn.jzvd.Jzvd

import com.blankj.utilcode.util.StringUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.VideoFilterManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.LuxyCaptionWithPicture
import com.ralrofen.common.data.entity.PreviewCaptionEntity
import com.ralrofen.common.data.entity.PreviewTimeLineBlogEntity
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.support2AppName
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.MasonClickableSpan
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.jzvd.JZMediaExo
import com.ralrofen.common.widget.jzvd.MsJzvdStd
import com.ralrofen.common.widget.preview.PicturePreviewDialog
import com.ralrofen.common.widget.preview.PictureWithCaptionDialog
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.cleanString
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.defaultStr
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R
import com.ralrofen.moment.likeMoment

import java.util.HashSet
import java.util.Locale

/**
 * currentMomentType is compared against 1 when binding video, where it enables the top tag, and
 * against 2 when opening a photo preview, where it selects the caption dialog. Any other value
 * takes the default path in both places.
 */
class MomentsNormalProvider(
    private val needShowAgeAndGender: Boolean = false,
    private val goDetail: (TimeLineEntity, Boolean) -> Unit,
    private val goReport: (TimeLineEntity) -> Unit,
    private val delete: (TimeLineEntity) -> Unit,
    private val goBlock: (TimeLineEntity) -> Unit,
    private val clickTag: (TypeEntity) -> Unit,
    private val goFullVideo: (TimeLineEntity, Long) -> Unit,
    private val currentMomentType: Int = 0,
    private val clickMore: (TimeLineEntity) -> Unit,

    ) :
    BaseItemProvider<TimeLineEntity>() {
    /**
     * Loaded once per provider. A row whose displayed name matches any entry, ignoring case, is
     * treated as support: location and the more button are hidden and profile taps do nothing.
     */
    private val supportArray: Array<String> =
        StringUtils.getStringArray(com.ralrofen.common.R.array.support_username)
    /**
     * Shared by all rows of this provider, so at most one inline player is remembered; startPlay
     * replaces it and backReplay resumes it.
     */
    var lastVideoPlay: MsJzvdStd? = null
    /**
     * Rewritten on every header bind, so it only describes the row currently being bound; click
     * handlers copy it into a local instead of reading this field later.
     */
    var isSupport = false
    /**
     * The adapter routes items reporting view type 1 to this provider, which inflates item_moments
     * for them.
     */
    override val itemViewType: Int = 1
    override val layoutId: Int = R.layout.item_moments


    /**
     * Call order matters: initMomentHeader sets isSupport before initMomentVideo reads it for the
     * top tag.
     */
    override fun convert(helper: BaseViewHolder, item: TimeLineEntity) {
        initMomentHeader(helper, item, needShowAgeAndGender)
        initMomentContent(helper, item)
        initMomentsPhotos(helper, item)
        initMomentsLike(helper, item)
        initMomentsComment(helper, item)
        initMomentVideo(helper, item)
        // timelineDate is held as a string and converted to Long for the relative time; the view
        // gets this text even though it is kept hidden, while the video block shows createdFormat
        // instead.
        val beforeTime = DateUtils.getBeforeTime(item.timelineDate.toLong())
        helper.getView<TextView>(R.id.tv_time).apply {
            visible(false)
            text = beforeTime
        }
        // A tap elsewhere on the row opens the detail with false as the second argument; the
        // comment icon and the preview dialogs pass true.
        helper.itemView.click {
            goDetail.invoke(item, false)
        }
    }


    /**
     * Chooses one of three video layouts by timelineType and attachment shape, or hides clVideo.
     * Types 18 and 33 take video and cover from the first attachment's video and cover fields; 17
     * and 9 search for a type 3 attachment as the video and a type 1 attachment as the cover; 15
     * needs some attachment whose nested video has type 3. initMomentsPhotos hides the picture
     * pager in exactly these cases.
     */
    private fun initMomentVideo(holder: BaseViewHolder, item: TimeLineEntity) {
        val ivVideoPreview = holder.getView<ImageView>(R.id.ivVideoPreview)
        val clVideo = holder.getView<ConstraintLayout>(R.id.clVideo)
        val videoDuration = holder.getView<TextView>(R.id.videoDuration)
        val videoView = holder.getView<MsJzvdStd>(R.id.videoView)
        val topTag = holder.getView<ImageView>(R.id.topTag)
        val viewCountBottom = holder.getView<TextView>(R.id.view_count_bottom)
        val postTime = holder.getView<TextView>(R.id.postTime)
        postTime.text = item.createdFormat.defaultStr()
        // Full screen is left to the caller, which receives the player's current position so
        // playback can continue from there.
        videoView.canFullScreen {
            goFullVideo.invoke(item, videoView.mediaInterface.currentPosition)
        }

        when {
            item.attachments.isNotEmpty() && (item.timelineType == "18" || item.timelineType == "33") -> {
                clVideo.visible()
                ivVideoPreview.load(item.attachments[0].cover?.url, "option_normal")
                // The ConstraintSet forces the preview to a square: "h,1:1" makes its height
                // follow its width.
                val set = ConstraintSet()
                set.clone(clVideo)
                set.setDimensionRatio(R.id.ivVideoPreview, "h,1:1")
                set.applyTo(clVideo)
                // Duration shows only when the video asks for it; INVISIBLE keeps its space in the
                // layout. With a null video the label keeps whatever an earlier bind left.
                item.attachments[0].video?.let {
                    if (it.isShowDuration) {
                        videoDuration.visibility = View.VISIBLE
                        videoDuration.text = it.getReformatDuration()
                    } else {
                        videoDuration.visibility = View.INVISIBLE
                    }
                }
                videoView.pauseProgressWhenDown = false
                // The first attachment must carry a video here, since its URL is read through !!;
                // the poster image comes from that attachment's cover.
                videoView.setUp(
                    item.attachments.first().video!!.url,
                    "",
                    Jzvd.SCREEN_NORMAL,
                    JZMediaExo::class.java
                )
                Glide.with(videoView.context)
                    .load(item.attachments.first().cover?.url)
                    .into(videoView.posterImageView)
                // Hidden first so a recycled row never keeps it; it is shown again only when all
                // four conditions below hold.
                topTag.gone()
                if (currentMomentType == 1
                    && item.freeVideo == 1
                    && !isSupport
                    && VideoFilterManager.getInstance().videoFilter.sortTypeEntity.key == "Most Recent"
                ) {
                    // Only the first two positions of the adapter's list qualify: index 0 or 1
                    // shows the tag, while index 2 or a missing item (-1) does not.
                    val firstIndex = getAdapter()?.data?.indexOf(item)
                    if (firstIndex != null && firstIndex >= 0 && firstIndex < 2) {
                        topTag.visible()
                    }
                }
            }

            item.attachments.isNotEmpty() && (item.timelineType == "17" || item.timelineType == "9") -> {
                val hasVideo = item.attachments.firstOrNull {
                    it.type == 3
                }
                if (hasVideo != null) {
                    clVideo.visible()
                    val video = item.attachments.firstOrNull {
                        it.type == 3
                    }
                    val cover = item.attachments.firstOrNull {
                        it.type == 1
                    }
                    // If no type 1 attachment exists or its url is empty, the preview is loaded
                    // from the video URL itself.
                    var url = cover?.url
                    if (url.isNullOrEmpty()) {
                        url = video?.url
                    }
                    ivVideoPreview.load(url, "option_normal")
                    val set = ConstraintSet()
                    set.clone(clVideo)
                    set.setDimensionRatio(R.id.ivVideoPreview, "h,1:1")
                    set.applyTo(clVideo)
                    // This branch never shows a duration.
                    videoDuration.visibility = View.INVISIBLE
                    videoView.pauseProgressWhenDown = false
                    videoView.setUp(
                        video!!.url,
                        "",
                        Jzvd.SCREEN_NORMAL,
                        JZMediaExo::class.java
                    )
                    Glide.with(videoView.context).load(cover?.url)
                        .into(videoView.posterImageView)
                    topTag.gone()
                } else {
                    clVideo.gone()
                }

            }

            //1.根据 AttachmentEntity 里的 type区分 type = 3 的就是短视频
            //2.首帧图取 Attachment 里的type = 1
            //3.timelineType == 15 时 取的 Attachment 里的 video 下的 type = 3 为短视频
            item.attachments.isNotEmpty() && item.timelineType == "15" -> {
                val hasVideo = item.attachments.firstOrNull {
                    it.video?.type == 3
                }
                if (hasVideo != null) {
                    clVideo.visible()
                    // Preview, duration and player all use attachments[0], not the attachment
                    // matched by the search above.
                    val cover = item.attachments[0].cover
                    ivVideoPreview.load(cover?.url, "option_normal")
                    val set = ConstraintSet()
                    set.clone(clVideo)
                    set.setDimensionRatio(R.id.ivVideoPreview, "h,1:1")
                    set.applyTo(clVideo)
                    item.attachments[0].video?.let {
                        if (it.isShowDuration) {
                            videoDuration.visibility = View.VISIBLE
                            videoDuration.text = it.getReformatDuration()
                        } else {
                            videoDuration.visibility = View.INVISIBLE
                        }
                    }
                    videoView.pauseProgressWhenDown = false
                    videoView.setUp(
                        item.attachments.first().video!!.url,
                        "",
                        Jzvd.SCREEN_NORMAL,
                        JZMediaExo::class.java
                    )
                    Glide.with(videoView.context)
                        .load(item.attachments.first().cover?.url)
                        .into(videoView.posterImageView)
                    topTag.gone()
                    if (currentMomentType == 1
                        && item.freeVideo == 1
                        && !isSupport
                        && VideoFilterManager.getInstance().videoFilter.sortTypeEntity.key == "Most Recent"
                    ) {
                        val firstIndex = getAdapter()?.data?.indexOf(item)
                        if (firstIndex != null && firstIndex >= 0 && firstIndex < 2) {
                            topTag.visible()
                        }
                    }
                } else {
                    clVideo.gone()
                }
            }

            else -> {
                // Any other type, or an empty attachment list, hides the whole video area.
                clVideo.gone()
            }
        }
        // Tapping the preview area starts inline playback of the player set up above.
        clVideo.click {
            startPlay(videoView)
        }
    }

    /**
     * Resets the tapped player, then hides the previously played one and toggles its UI. Only a
     * player that has a data source is looped, made visible, started and remembered; otherwise
     * lastVideoPlay keeps the old player. If the tapped player is already the remembered one, it
     * is hidden and then shown again.
     */
    fun startPlay(videoView: MsJzvdStd) {
        videoView.reset()
        lastVideoPlay?.let {
            it.gone()
            it.onClickUiToggle()
        }
        if (videoView.jzDataSource != null) {
            videoView.jzDataSource.looping = true
            videoView.visible()
            videoView.startVideo()
            lastVideoPlay = videoView
        }
    }


    /**
     * Restarts the remembered player from the progress JZUtils saved for its current URL. Does
     * nothing if no video has been started. startPlay only stores players whose data source is
     * set, so jzDataSource is present here.
     */
    fun backReplay() {
        lastVideoPlay?.let {
            it.seekToInAdvance =
                JZUtils.getSavedProgress(it.context, it.jzDataSource.currentUrl);
            it.startVideo()
        }
    }


    private fun initMomentHeader(
        holder: BaseViewHolder,
        item: TimeLineEntity,
        needShowAgeAndGender: Boolean = false
    ) {
        val tvName = holder.getView<TextView>(R.id.tv_name)
        val tvLocation = holder.getView<TextView>(R.id.tv_location)
        val ivAvatar = holder.getView<ImageView>(R.id.iv_avatar)
        val ivMore = holder.getView<ImageView>(R.id.ib_more)

        val llAnotyBadPerson = holder.getView<View>(R.id.ll_pinned)
        // Hidden authors get a fixed hidden drawable instead of their avatar; default_avatar
        // covers both loading and failure.
        ivAvatar.load(
            if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatar,
            "option_circle",
            false,
            placeholder = com.ralrofen.common.R.drawable.default_avatar,
            error = com.ralrofen.common.R.drawable.default_avatar,
            cropInfo = item.cropInfo
        )
        // Reset before the name check so a recycled row never inherits support status from the
        // previous item.
        isSupport = false
        // The name is cleaned and then uppercased with Locale.ROOT only when the username_need_cap
        // resource is true. The support comparison uses this displayed form.
        val userName = com.ralrofen.common.util.StringUtils.deleteSugar(item.username).support2AppName().run {
            if (tvName.boolean(com.ralrofen.common.R.bool.username_need_cap)) {
                uppercase(Locale.ROOT)
            } else {
                this
            }
        }
        tvName.text = userName
        // Any case-insensitive match sets the flag; the loop has no early exit and never clears
        // it.
        supportArray.let {
            it.forEach {
                if (it.equals(userName, true)) {
                    isSupport = true
                }
            }
        }
        if (item.needHidden()) {
            tvName.setTextColor(tvName.color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvName.setTextColor(tvName.color(com.ralrofen.libs.R.color.text_theme))
        }
        tvLocation.text = UserHelper.getAddress2Age2Gender(
            LocationEntity(
                city = item.city,
                country = item.country,
                countCode = item.countCode,
                stateAbbr = item.stateAbbr,
                state = item.state
            ).toDotAddress(),
            item.age,
            item.gender
        )

        tvLocation.visible(!isSupport)
        ivMore.visible(!isSupport)
        ivMore.click {
            clickMore(item)
        }
        // Captured per row: the click must use this row's status, not the value a later bind
        // writes into isSupport.
        val rowIsSupport = isSupport
        listOf(tvName, tvLocation, ivAvatar).clicks {
            if (rowIsSupport) {
                return@clicks
            }
            goProfile(
                userId = item.userId,
                from = "Moments",
                hidden = item.needHidden(),
                context = context,
            )
        }
        // timelinePinned is a string. Null or non-numeric counts as 0, and any positive value
        // shows the pinned marker and hides the more button, overriding the support-based
        // visibility above.
        val pinned = item.timelinePinned?.toIntOrNull() ?: 0
        if (pinned > 0) {
            llAnotyBadPerson.visible()
            ivMore.visible(false)
        } else {
            llAnotyBadPerson.visible(false)
        }
    }

    /**
     * Sets the small type line and whether the quoted content shows, per timelineType. Type 1
     * shows a join date and no content; 20, 27, 37 and 41 move timelineDes into the type line and
     * hide content; 2, 5, 18 and 33 drop the type line; 15 uses a fixed string. Unlisted types use
     * timelineTypeDes and timelineDes as given.
     */
    private fun initMomentContent(holder: BaseViewHolder, item: TimeLineEntity) {
        val tvType = holder.getView<TextView>(R.id.type_desc)
        val tvContent = holder.getView<ExpandableTextView>(R.id.tv_content)
        var typeDesc: String? = item.timelineTypeDes
        var contentDesc: String? = item.timelineDes

        when (item.timelineType) {
            "1" -> {
                // timelineDate is in seconds, so it is multiplied by 1000 to get milliseconds
                // before formatting.
                typeDesc = "joined on " + DateUtils.timeStampToString(item.timelineDate.toLong() * 1000)
                contentDesc = ""
            }

            "2" -> {
                contentDesc = item.timelineDes
                typeDesc = ""
            }

            "5" -> {
                typeDesc = ""
            }

            "18" -> {
                typeDesc = ""
            }

            "33" -> {
                typeDesc = ""
            }

            "15" -> {
                typeDesc = string(R.string.update_friendly_tips)
            }

            "20" -> {
                typeDesc = item.timelineDes
                contentDesc = ""
            }

            "27" -> {
                typeDesc = item.timelineDes
                contentDesc = ""
            }

            "37" -> {
                typeDesc = item.timelineDes
                contentDesc = ""
            }

            "41" -> {
                typeDesc = item.timelineDes
                contentDesc = ""
            }

            else -> {

            }
        }
        // Both descriptions must be non-null at this point; an empty type line hides the view with
        // gone.
        if (typeDesc!!.isNotEmpty()) {
            tvType.visible()
            tvType.text = typeDesc
        } else {
            tvType.gone()
        }
        // Visibility follows contentDesc, but the text below is always built from timelineDes:
        // hashtag replacements, then tag spans, then a pair of double quotes.
        tvContent.visible(contentDesc!!.isNotEmpty() &&  contentDesc.length > 0)
        tvContent.setOriginalText(TextUtils.concat("\"", showTagWithContent(item, filterContent(item.timelineDes).cleanString()), "\""))
    }

    /**
     * Applies every entry of TypeConfig's hashtag map in iteration order, replacing all
     * occurrences, so a later key can match text produced by an earlier replacement. An empty map
     * returns the input unchanged.
     */
    private fun filterContent(content: String): String {
        var result = content
        TypeConfig.instance.hashtagReplaceMap.iterator().forEach {
            if (result.contains(it.key)) {
                result = result.replace(it.key, it.value)
            }
        }
        return result
    }

    /**
     * Makes each occurrence of each hashtag's descr in the content a clickable span that passes
     * the tag's id and descr to clickTag. Tags with a repeated id are kept once, and the first one
     * wins. Any exception while building spans is printed, and the partly spanned text is
     * returned.
     */
    private fun showTagWithContent(
        item: TimeLineEntity,
        mContent: String
    ): SpannableString {
        val tagContent: SpannableString = SpannableString(mContent)
        try {
            val hashtags = item.hashtags
            val map = HashSet<String>()
            val list = arrayListOf<TagEntity>()
            hashtags.forEach {
                if (map.add(it.id)) {
                    list.add(it)
                }
            }
            list.forEach {
                if (mContent.isEmpty()) {
                    return@forEach
                }
                if (!mContent.contains(it.descr)) {
                    return@forEach
                }
                // getStringCount gives how many times descr occurs; each pass searches from the
                // end of the previous match. For example, "#a" in "#a x #a" gives spans at 0..2
                // and 5..7.
                val tagCount = com.ralrofen.common.util.StringUtils.getStringCount(mContent, it.descr)
                if (tagCount <= 0) {
                    return@forEach
                }
                var yetStartIndex = 0
                for (i in 0 until tagCount) {
                    val startIndex = mContent.indexOf(it.descr, yetStartIndex)
                    val spannedEnd = (startIndex + it.descr.length)
                    tagContent.setSpan(
                        MasonClickableSpan(
                            context.color(com.ralrofen.common.R.color.text_theme),
                            false,
                            false,
                            com.ralrofen.libs.R.font.mm_hind_medium,
                            click = {
                                clickTag.invoke(
                                    TypeEntity(
                                        key = it.id.toLong(),
                                        value = it.descr
                                    )
                                )
                            },
                        ),
                        startIndex,
                        spannedEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // Searching resumes right after this match, so the next indexOf finds the
                    // following occurrence.
                    yetStartIndex = startIndex + it.descr.length
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return tagContent
    }

    /**
     * Shows the horizontal paged picture list unless the row has no attachments or is one of the
     * video cases drawn by initMomentVideo; in those cases attachScrollPosition is reset to 0.
     * Each bind creates a new layout manager, snap helper and adapter, restores the page from
     * attachScrollPosition and writes it back on scroll.
     */
    private fun initMomentsPhotos(holder: BaseViewHolder, item: TimeLineEntity) {
        val rv = holder.getView<RecyclerView>(R.id.photos)
        val photoNum = holder.getView<TextView>(R.id.photo_num)


        if (item.attachments.isEmpty() || item.timelineType == "18" || item.timelineType == "33") {
            rv.gone()
            photoNum.gone()
            item.attachScrollPosition = 0
            return
        }


        if (item.timelineType == "17" || item.timelineType == "9") {
            val hasVideo = item.attachments.firstOrNull {
                it.type == 3
            }
            if (hasVideo != null) {
                rv.gone()
                photoNum.gone()
                item.attachScrollPosition = 0
                return
            }
        }

        if (item.timelineType == "15") {
            val hasVideo = item.attachments.firstOrNull {
                it.video?.type == 3
            }
            if (hasVideo != null) {
                rv.gone()
                photoNum.gone()
                item.attachScrollPosition = 0
                return
            }
        }

        //多图
        if (item.attachScrollPosition >= item.attachments.size) {
            item.attachScrollPosition = 0
        }
        // The counter is 1-based, so page 0 of 3 reads "1 / 3"; it is shown only when there is
        // more than one picture.
        photoNum.text =
            (item.attachScrollPosition + 1).toString() + " / " + item.attachments.size
        rv.visible()
        if (item.attachments.size > 1) {
            photoNum.visible()
        } else {
            photoNum.gone()
        }
        rv.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // The view is recycled, so old listeners and the fling listener are removed first;
        // SnapHelper.attachToRecyclerView throws IllegalStateException when an OnFlingListener is
        // already set, which a previous bind's snap helper would leave.
        rv.clearOnScrollListeners()
        rv.onFlingListener = null
        val startSnapHelper = PagerSnapHelper()
        startSnapHelper.attachToRecyclerView(rv)


        val adapterWrapper =
            MomentItemPicturePagerAdapter(item.attachments.size, item.timelineType)
        adapterWrapper.setList(item.attachments.toMutableList())
        adapterWrapper.notifyDataSetChanged()
        adapterWrapper.setOnItemClickListener { adapter, view, position ->
            showPreviewDialog(position, item, rv, photoNum)
        }
        rv.adapter = adapterWrapper
        // The page is read on each scroll state change from the first visible position, which
        // matches the shown page once the pager has snapped.
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val scrollPosition =
                    ((recyclerView.layoutManager) as LinearLayoutManager).findFirstVisibleItemPosition()
                scroll(recyclerView, photoNum, scrollPosition)
            }
        })
        rv.scrollToPosition(item.attachScrollPosition)
        // The tag ties the list to the current entity, so scroll() stores the page in the right
        // item even after recycling.
        rv.tag = item
    }

    /**
     * Updates the counter from the adapter's item count and stores the page in the entity held in
     * the tag; it does nothing if the tag is not a TimeLineEntity. A position above the attachment
     * count is stored as 0. The preview dialogs also call it with the page they ended on.
     */
    private fun scroll(recyclerView: RecyclerView, photoNum: TextView, currentPosition: Int) {
        if (recyclerView.tag is TimeLineEntity) {
            val blogEntity: TimeLineEntity = recyclerView.tag as TimeLineEntity
            photoNum.text =
                (currentPosition + 1).toString() + " / " + (recyclerView.adapter?.itemCount ?: 0)
            if (currentPosition > blogEntity.attachments.size) {
                blogEntity.attachScrollPosition = 0
            } else {
                blogEntity.attachScrollPosition = currentPosition
            }
        }
    }

    /**
     * Opens a full-screen preview at the tapped picture. Moment type 2 uses the caption dialog,
     * which gets each attachment's hashtags and size; any other type uses the plain URL list. Both
     * dialogs send report, delete, like, comment and block back to the constructor lambdas, and on
     * return they scroll this row's pager to their last page.
     */
    private fun showPreviewDialog(
        itemPosition: Int,
        item: TimeLineEntity,
        photoRecyclerView: RecyclerView,
        photoNum: TextView
    ) {
        // Each caption entry is marked as the viewer's own when the author id equals the signed-in
        // user's id.
        val fromMe = item.userId == UserManager.instance.user?.userId
        if (currentMomentType == 2) {
            PictureWithCaptionDialog(
                context,
                PreviewCaptionEntity(
                    timeLineBlogId = item.timelineId,
                    captionWithPictureUrls = item.attachments.map {
                        LuxyCaptionWithPicture().apply {
                            // Every attachment must carry a hashtag list here, since it is read
                            // through !!.
                            data = it.hashtags!!
                            height = it.height
                            width = it.width
                            path = it.url
                            isFromMe = fromMe
                        }
                    },
                    liked = item.liked,
                    userId = item.userId,
                    likeCnt = item.likedCnt,
                    commentCnt = item.commentsCount
                ),
                mPosition = itemPosition,
                report = {
                    goReport.invoke(item)
                },
                delete = {
                    delete.invoke(item)
                },
                like = {
                    likeMoment(
                        item,
                        if (item.liked == 1) {
                            // liked equal to 1 means already liked, so the toggle sends false; any
                            // other value sends true.
                            false
                        } else {
                            true
                        },
                    )
                },
                goDetail = {
                    goDetail.invoke(item, true)
                },
                goBlock = {
                    goBlock.invoke(item)
                },
                isLuxyDetail = false,
                update = {
                    photoRecyclerView.scrollToPosition(it)
                    scroll(photoRecyclerView, photoNum, it)
                }
            ).show()

        } else {
            PicturePreviewDialog(
                context,
                PreviewTimeLineBlogEntity(
                    timeLineBlogId = item.timelineId,
                    blogMomentsPictureUrls = item.attachments.map {
                        it.url
                    },
                    liked = item.liked,
                    userId = item.userId,
                    likeCnt = item.likedCnt,
                    commentCnt = item.commentsCount
                ),
                index = itemPosition,
                report = {
                    goReport.invoke(item)
                },
                delete = {
                    delete.invoke(item)
                },
                like = {
                    likeMoment(
                        item,
                        if (item.liked == 1) {
                            false
                        } else {
                            true
                        },
                    )
                },
                comment = {
                    goDetail.invoke(item, true)
                },
                block = {
                    goBlock.invoke(item)
                },

                dismiss = {
                    photoRecyclerView.scrollToPosition(it)
                    scroll(photoRecyclerView, photoNum, it)
                }
            ).show()
        }

    }


    /**
     * Sets the heart's selected state from liked == 1 and shows the like count; a count below 1 is
     * made invisible, so it keeps its space.
     */
    private fun initMomentsLike(holder: BaseViewHolder, item: TimeLineEntity) {
        val iv = holder.getView<LikeAnimView>(R.id.iv_heart)
        val tvLikeCount = holder.getView<TextView>(R.id.tv_like_count)
        if (UserManager.instance.userSetFontScale > 1f) {
            // Above a user font scale of 1 the size is divided by that scale: scale 1.5 gives 15 /
            // 1.5 = 10. At or below 1 it stays 15.
            tvLikeCount.setTextSize(15 / UserManager.instance.userSetFontScale)
        } else {
            tvLikeCount.setTextSize(15f)
        }
        iv.isSelected = item.liked == 1
        iv.click {
            // Liking your own moment skips needVerify. Any other like runs only through
            // needVerify.
            if (item.userId == UserManager.instance.user?.userId) {
                likeMoment(
                    item,
                    if (item.liked == 1) {
                        false
                    } else {
                        true
                    },
                )
            } else {
                needVerify(context, action = {
                    likeMoment(
                        item,
                        if (item.liked == 1) {
                            false
                        } else {
                            true
                        },
                    )
                })
            }
        }
        when {
            item.likedCnt < 1 -> {
                tvLikeCount.invisible()
            }
            else -> {
                tvLikeCount.text = item.likedCnt.formatter()
                tvLikeCount.visible()
            }
        }
    }

    /**
     * Shows at most two inline comments, each with an uppercased name that opens the commenter's
     * profile. "View more" depends on the size of the loaded list, while the count label and the
     * "view more" text use the total commentsCount.
     */
    private fun initMomentsComment(holder: BaseViewHolder, item: TimeLineEntity) {
        val comment1 = holder.getView<TextView>(R.id.tv_comment1)
        val comment2 = holder.getView<TextView>(R.id.tv_comment2)
        val viewMore = holder.getView<TextView>(R.id.tv_view_more_comments)
        val tvComCount = holder.getView<TextView>(R.id.tv_comment_count)
        if (UserManager.instance.userSetFontScale > 1f) {
            tvComCount.setTextSize(15 / UserManager.instance.userSetFontScale)
        } else {
            tvComCount.setTextSize(15f)
        }
        // For example, 5 loaded comments give 2 lines, 1 gives 1, and an empty list gives 0 with
        // both lines hidden.
        val commentSize = item.comments.size.coerceAtMost(2)

        for (i in 0 until commentSize) {
            val commentEntity = item.comments[i]
            // Unlike the header, the name is uppercased before deleteSugar, and a colon is added
            // after it.
            val nameStr = com.ralrofen.common.util.StringUtils.deleteSugar(commentEntity.username.uppercase(Locale.ROOT))
            val userName = "$nameStr:"
            val spanned =
                getSpan(
                    commentEntity.userId,
                    userName,
                    com.ralrofen.common.util.StringUtils.deleteSugar(commentEntity.commentContent)
                )
            when (i) {
                0 -> {
                    comment1.text = spanned
                    // LinkMovementMethod lets the ClickableSpan on the name receive taps inside
                    // the TextView.
                    comment1.movementMethod = LinkMovementMethod()
                }
                1 -> {
                    comment2.text = spanned
                    comment2.movementMethod = LinkMovementMethod()
                }
            }
        }
        when {
            commentSize > 0 -> {
                if (commentSize == 1) {
                    comment1.visible()
                    comment2.gone()
                }
                if (commentSize == 2) {
                    comment1.visible()
                    comment2.visible()
                }
            }
            else -> {
                comment1.gone()
                comment2.gone()
            }
        }
        when {
            item.commentsCount < 1 -> {
                tvComCount.gone()
            }
            else -> {
                tvComCount.text = item.commentsCount.formatter()
                tvComCount.visible()
            }
        }
        // Depends on the loaded comments, so it appears only when more than two are attached to
        // the entity.
        viewMore.visible(item.comments.size > 2)
        viewMore.text = string(com.ralrofen.common.R.string.view_more_comments, item.commentsCount)
        holder.getView<ImageView>(R.id.iv_message).click {
            goDetail.invoke(item, true)
        }
    }


    /**
     * Builds "NAME:  content" with two spaces and makes the name part, from 0 to its length, open
     * that commenter's profile. Because updateDrawState does not call super, the name keeps the
     * normal text color and only gets the mm_hind_medium typeface.
     */
    private fun getSpan(userId: String, commentUserName: String, commentContent: String): SpannableStringBuilder {
        val span = SpannableStringBuilder("$commentUserName  $commentContent")

        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                goProfile(
                    userId = userId,
                    from = "",
                )
            }

            // 设置不显示下划线
            override fun updateDrawState(ds: TextPaint) {
                ds.typeface = ResourcesCompat.getFont(context.applicationContext, com.ralrofen.libs.R.font.mm_hind_medium)
            }
        }
        // SPAN_INCLUSIVE_EXCLUSIVE: text inserted at the start of the name would join the span,
        // but text inserted at its end would not.
        span.setSpan(
            clickableSpan,
            0,
            commentUserName.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return span
    }


}
