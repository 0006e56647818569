/*
 * Binds each row of a feed of stories: the author header, the text, an optional photo pager or
 * video, and like, comment, bookmark and "more" controls. The full convert fills a row, and the
 * payload convert redraws only its like state. A like tap changes the item and views at once, then
 * voteRequest sends the vote, and onVoteError rolls the count back on failure.
 * onItemViewHolderCreated sets up the nested photo list once per holder, and each bind gives it a
 * fresh MomentItemPicturePagerAdapter. The host supplies the block, report and unsubscribe
 * actions.
 */
package com.ralrofen.module_center.morestory

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.facade.Postcard
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.view.UserCertifiedIconLayout
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.MasonGSYVideoPlayer
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R

/**
 * hasPhoto and hasVideo apply to every row alike and decide whether the media area is shown at
 * all. categoryName turns on bookmarks when it equals "thingsRecommendToCommunity" and is passed
 * on to the detail screen. isShowPhotos is only passed on to that screen.
 */
class MoreInfoListAdapter(
    private val hasPhoto: Boolean,
    private val hasVideo: Boolean,
    private val goBlock: (MoreInfoStoryEntity) -> Unit,
    private val goReport: (MoreInfoStoryEntity) -> Unit,
    private val categoryName: String,
    private val isShowPhotos: Boolean = true,
    private val unSubscribe: ((MoreInfoStoryEntity) -> Unit)? = null,
) :
    BaseQuickAdapter<MoreInfoStoryEntity, BaseViewHolder>(R.layout.item_more_info_list) {
    /**
     * Partial rebind for a like change. The first payload must be an Int: 1 marks the item voted
     * and adds one, and any other value subtracts one. For example, voteCnt 3 with payload 1
     * becomes 4 with the heart selected, and payload 0 gives 2. A count of 0 hides the number.
     */
    override fun convert(holder: BaseViewHolder, item: MoreInfoStoryEntity, payloads: List<Any>) {
        super.convert(holder, item, payloads)
        val likeView = holder.getView<LikeAnimView>(R.id.iv_like)
        val tvLikeCount = holder.getView<TextView>(R.id.likeCnt)
        item.isVoted = payloads[0] as Int
        if (payloads[0] == 1) {
            item.voteCnt++
        } else {
            item.voteCnt--
        }


        tvLikeCount.visible(item.voteCnt > 0)
        tvLikeCount.text = "${item.voteCnt}"
        tvLikeCount.visible(item.voteCnt>0)
        likeView.isSelected = item.isVoted == 1

    }

    /**
     * Full bind. Holders are recycled, so every view state and click listener is set again from
     * the item on each call.
     */
    override fun convert(holder: BaseViewHolder, item: MoreInfoStoryEntity) {
        val likeView = holder.getView<LikeAnimView>(R.id.iv_like)
        val tvLikeCount = holder.getView<TextView>(R.id.likeCnt)
        val ivBookmark = holder.getView<ImageView>(R.id.iv_bookmark)
        val tvBookmark = holder.getView<TextView>(R.id.tv_bookmark)
        val certified_icon = holder.getView<UserCertifiedIconLayout>(R.id.certified_icon)
        // Rows with needHidden lose the certification icons and the info line, get a placeholder
        // avatar, and show the name in grey.
        if (item.needHidden()) {
            certified_icon.gone()
        } else {
            certified_icon.visible()
            initIcons(item, certified_icon)
        }
        // Bookmarks need both the boolean resource and the matching category name.
        if (boolean(com.ralrofen.common.R.bool.has_recommend_community) && categoryName == "thingsRecommendToCommunity") {
            ivBookmark.visible()
            tvBookmark.keepOriginTextSize(15F)
            ivBookmark.isSelected = item.isSubscribed == 1
            // The tap flips the icon and label first, then chooses the request from the item's
            // current flag. 0 saves and 1 unsaves, after calling the host's unSubscribe callback.
            // Any other value changes only the view.
            ivBookmark.click {
                ivBookmark.isSelected = !ivBookmark.isSelected
                tvBookmark.text = if (ivBookmark.isSelected) "Saved" else "Save"
                if (item.isSubscribed == 0) {
                    subscribeRequest(item)
                } else if (item.isSubscribed == 1) {
                    unSubscribe?.invoke(item)
                    unSubscribeRequest(item)
                }
            }
            tvBookmark.visible()
            tvBookmark.text = if (item.isSubscribed == 1) "Saved" else "Save"
        } else {
            tvBookmark.gone()
            ivBookmark.gone()
        }
        tvBookmark.gone()
        ivBookmark.gone()
        likeView.click {
            // needVerify wraps the toggle, so the like state changes only when its block runs. The
            // item and views update before the request, which gets type 1 when the heart becomes
            // selected and 0 otherwise.
            needVerify(likeView.context) {
                likeView.isSelected = !likeView.isSelected
                var type = 0
                if (likeView.isSelected) {
                    type = 1
                    item.isVoted = 1
                    item.voteCnt++
                } else {
                    type = 0
                    item.isVoted = 0
                    item.voteCnt--
                }
                // At zero the count turns invisible instead of gone, so the row keeps its spacing.
                if (item.voteCnt > 0) {
                    tvLikeCount.text = "${item.voteCnt}"
                    tvLikeCount.visible()
                } else {
                    tvLikeCount.invisible()
                }
                voteRequest(type, item)
            }
        }

        likeView.isSelected = item.isVoted == 1
        tvLikeCount.visible(item.voteCnt>0)
        tvLikeCount.text = "${item.voteCnt}"
        tvLikeCount.visible(item.voteCnt>0)


        // 图片、视频
        if (hasPhoto || hasVideo) {
            holder.getView<View>(R.id.flMedia).visible()
            if (hasPhoto) {
                initPhotos(holder, item)
            }
            if (hasVideo) {
                initVideo(holder, item)
            }
        } else {
            holder.getView<View>(R.id.flMedia).gone()
        }

        val tvInfo = holder.getView<TextView>(R.id.tv_info)
        // The info line is built from the location, age and gender. Tapping it, or the username
        // below, replays the avatar click, so all three open the same profile.
        tvInfo.text =
            UserHelper.getAddress2Age2Gender(item.location.toDotAddressContainCountry(), item.age, item.gender)
        tvInfo.click { holder.getView<ImageView>(R.id.iv_avatar).performClick() }
        if (item.needHidden()) tvInfo.gone() else tvInfo.visible()

        holder.getView<ImageView>(R.id.iv_avatar).apply {
            load(
                if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatar,
                "option_circle", isAvatar = true
            )
            click {
                // The hidden flag is passed on, so the profile screen knows the row was
                // anonymised.
                goProfile(userId = item.userId, from = "", hidden = item.needHidden(), context = context)
            }
        }

        holder.getView<TextView>(R.id.tv_username).apply {
            text = item.username
            if (item.needHidden()) {
                setTextColor(color(context, com.ralrofen.common.R.color.color_888888))
            } else {
                setTextColor(
                    color(
                        context,
                        com.ralrofen.common.R.color.text_theme
                    )
                )
            }
            click { holder.getView<ImageView>(R.id.iv_avatar).performClick() }
            // Rows with needHidden have no info line, so the username is centred on the avatar.
            // Otherwise only the top is pinned, and the bottom constraint is unset.
            val params = layoutParams as ConstraintLayout.LayoutParams
            if (item.needHidden()) {
                params.topToTop = R.id.iv_avatar
                params.bottomToBottom = R.id.iv_avatar
            } else {
                params.topToTop = R.id.iv_avatar
                params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            }
            layoutParams = params
        }

        val tvContent = holder.getView<ExpandableTextView>(R.id.tv_content)
        val tvSmallerContent = holder.getView<TextView>(R.id.tv_smallerContent)
        val tvAuthor = holder.getView<TextView>(R.id.tv_quotes_author)


        if (item.smallerContent.isNotEmpty()) {
            val smallerContent = buildString {
                if (item.categoryName == "business_story")
                    append("I'm in the field of ")
                append(item.smallerContent)
            }
            tvSmallerContent.text = smallerContent
            tvSmallerContent.visible()
        } else {
            tvSmallerContent.gone()
        }
        // A non-empty eventType adds a "#" line with eventDesc above the body text.
        val contentStr = if (item.eventType.isNotEmpty()) {
            "#${item.eventDesc}\n${StringUtils.deleteSugar(item.content)}"
        } else {
            StringUtils.deleteSugar(item.content)
        }
        tvContent.setOriginalText(contentStr)
        // This must run after the smallerContent block: for favorite_quotes it hides that view
        // again and shows the same text as the quote's author.
        if (item.categoryName == "favorite_quotes" && item.smallerContent.isNotEmpty()) {
            tvAuthor.visible()
            tvSmallerContent.gone()
            tvAuthor.text = string(R.string.quotes_author, item.smallerContent)
        } else {
            tvAuthor.gone()
        }

        holder.getView<ImageView>(R.id.ic_more).apply {
            // The menu is hidden on the signed-in user's own posts. When nobody is signed in, the
            // compare is against null, so the menu shows unless item.userId is also null.
            visible(item.userId != UserManager.instance.user?.userId)
            click { showBottomDialog(item) }
        }

        val ivComment = holder.getView<ImageView>(R.id.ic_comment)
        val tvCommentCount = holder.getView<TextView>(R.id.tv_comment_count)
        tvLikeCount.keepOriginTextSize(15F)
        tvCommentCount.keepOriginTextSize(15F)
        // With zero comments the count text is empty, and the icon stays visible.
        if (item.totalCommentNum > 0) {
            tvCommentCount.text = "${item.totalCommentNum}"
        } else {
            tvCommentCount.text = ""
        }
        // The icon and the count open the same detail screen. They pass the whole item as JSON and
        // ask for the soft keyboard to open.
        listOf(ivComment, tvCommentCount).clicks {
            go("/tabAppCenter/more_info_detail") {
                withString("more_info_entity", JsonUtil.toJson(item))
                withString("category_name", categoryName)
                withBoolean("key_show_softboard", true)
                withBoolean("key_show_photos", isShowPhotos)
            }
        }
    }


    /**
     * The item is already changed by the click. Success only confirms isVoted, and failure goes to
     * onVoteError.
     */
    private fun voteRequest(type: Int, item: MoreInfoStoryEntity) {
        ApiService.api.moreInfoVote(item.categoryId.toString(), item.userId, type)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                item.isVoted = type
            }, onError = {
                onVoteError(type, item, it)
            }))

    }

    /**
     * Undoes the count change from the click: a failed like (type 1) subtracts one and a failed
     * unlike adds one. isVoted and the views are left as they are.
     */
    private fun onVoteError(type: Int, item: MoreInfoStoryEntity, error: ApiException) {
        when (type) {
            1 -> {
                item.voteCnt--
            }
            0 -> {
                item.voteCnt++
            }
        }

    }

    /**
     * The flag and the success toast are set before the request is sent, and neither callback
     * changes them afterwards.
     */
    private fun subscribeRequest(item: MoreInfoStoryEntity) {
        item.isSubscribed = 1
        ToastUtils.textToast("You saved the post successfully.", toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
        ApiService.api.moreInfoSubscribe(item.categoryId.toString(), item.userId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {

            }, onError = {

            }))

    }

    /**
     * The flag is cleared before the request, and neither callback changes it afterwards.
     */
    private fun unSubscribeRequest(item: MoreInfoStoryEntity) {
        item.isSubscribed = 0
        ApiService.api.moreInfoUnSubscribe(item.categoryId.toString(), item.userId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {

            }, onError = {

            }))

    }

    private fun showBottomDialog(item: MoreInfoStoryEntity) {
        // The dialog has block, report and cancel entries. Block and report pass this row's item
        // to the host's callbacks.
        val build = MoreDialog.Builder(context).apply {
            addBlockItem { goBlock(item) }
            addReportItem { goReport(item) }
            cancelButton()
        }.build()
        build.show()
    }

    private fun initVideo(holder: BaseViewHolder, item: MoreInfoStoryEntity) {
        val videoPlayer = holder.getView<MasonGSYVideoPlayer>(R.id.videoView)
        val videoDuration = holder.getView<TextView>(R.id.videoDuration)
        // The holder may still hold the previous row's player, so it is released before reuse.
        videoPlayer.release()

        // With no video, the photo list shows only if there are attachments, and the player and
        // duration are hidden.
        if (item.videoAttachments.isEmpty()) {
            if (item.attachments.isEmpty()) {
                holder.getView<View>(R.id.rv_photos).gone()
            } else {
                holder.getView<View>(R.id.rv_photos).visible()
            }
            videoPlayer.gone()
            videoDuration.gone()
            return
        } else {
            holder.getView<View>(R.id.rv_photos).gone()
        }
        // The cover comes from the first photo attachment. Without one the player stays hidden,
        // but the duration below is still set from the first video.
        if (item.attachments.isEmpty()) {
            videoPlayer.gone()
        } else {
            videoPlayer.visible()
            videoPlayer.loadCoverImage(item.attachments[0].url)
            videoPlayer.setUp(item.videoAttachments[0].url, true, "")
            videoPlayer.fullscreenButton.click {
                videoPlayer.startWindowFullscreen(videoPlayer.context, true, true)
            }
            videoPlayer.setVideoAllCallBack(VideoCallBackListener(videoDuration))
        }


        val entity = item.videoAttachments[0]
        // INVISIBLE, not GONE, keeps the duration label's space when there is no duration to show.
        if (entity.isShowDuration()) {
            videoDuration.visibility = View.VISIBLE
            videoDuration.text = entity.getReformatDuration()
        } else {
            videoDuration.visibility = View.INVISIBLE
        }
    }

    /**
     * The counter is 1-based from scrollIndex: scrollIndex 1 with 4 attachments shows "2 / 4". It
     * is hidden when there is only one photo.
     */
    private fun initPhotos(holder: BaseViewHolder, item: MoreInfoStoryEntity) {
        val rvPhotos = holder.getView<RecyclerView>(R.id.rv_photos)
        val photoNum = holder.getView<TextView>(R.id.photo_num)
        if (item.attachments.isEmpty()) {
            rvPhotos.gone()
            photoNum.gone()
            return
        } else {
            rvPhotos.visible()
        }
        photoNum.visible(item.attachments.size > 1)
        photoNum.text = "${item.scrollIndex + 1} / ${item.attachments.size}"
        // Each bind makes a new pager adapter from a copy of the attachment list.
        val rvAdapter = MomentItemPicturePagerAdapter()
        rvAdapter.setList(item.attachments.toMutableList())
        // A tap builds the browser list from all attachments, each tagged with the author and
        // attachment id, and opens it at the tapped position.
        rvAdapter.setOnItemClickListener { adapter, view, position ->
            // 跳转大图
            val imageList = arrayListOf<PhotoEntity>()
            for (attachment in item.attachments) {

                val photoEntity = PhotoEntity(
                    url = attachment.url,
                )
                photoEntity.userId = item.userId
                photoEntity.attachId = attachment.id
                imageList.add(photoEntity)
            }
            val user = UserEntity(userId = item.userId)
            go("/common/photoBrowser") {
                photoBrowserParams(imageList, position, user, item, this)
            }
        }
        rvPhotos.adapter = rvAdapter

        rvPhotos.addOnScrollListener(PhotoScrollListener(photoNum))
        // Scrolls back to the page stored on the item, so a recycled row reopens on the same
        // photo.
        rvPhotos.scrollToPosition(item.scrollIndex)
    }

    private fun photoBrowserParams(
        photos: ArrayList<PhotoEntity>,
        index: Int,
        user: UserEntity,
        item: MoreInfoStoryEntity,
        it: Postcard
    ) {
        // Fills the photo browser's extras: the photos and author as JSON, the start index, the
        // block and report flags, and the story's categoryId as the content id.
        it.withString("photos", JsonUtil.toJson(photos))
        it.withInt("index", index)
        it.withString("user_entity", JsonUtil.toJson(user))
        it.withBoolean("is_preview", false)
        it.withBoolean("IS_BLOCK_FINISH_PAGE", true)
        it.withBoolean("IS_SHOW_REPORT", true)
        it.withString("content_id", item.categoryId.toString())
    }

    /**
     * 设置用户认证信息
     */
    private fun initIcons(user: MoreInfoStoryEntity, iconLayout: UserCertifiedIconLayout) {
        // Only the certification fields are copied into a new UserEntity, which is enough for the
        // icon layout.
        val _user = UserEntity()
        _user.member = user.member
        _user.verified = user.verified
        _user.gender = user.gender
        _user.verifiedIncome = user.verifiedIncome
        _user.verifiedIncomeType = user.verifiedIncomeType
        iconLayout.setUser(_user)
    }

    /**
     * Runs once per created holder, so the photo list's layout manager, snapping and spacing are
     * not added again on rebinds.
     */
    override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
        super.onItemViewHolderCreated(viewHolder, viewType)
        val rvPhotos = viewHolder.getView<RecyclerView>(R.id.rv_photos)
        rvPhotos.layoutManager = LinearLayoutManager(rvPhotos.context, RecyclerView.HORIZONTAL, false)
        // PagerSnapHelper.attachToRecyclerView throws if the RecyclerView already has a fling
        // listener, so the listener is cleared first.
        rvPhotos.onFlingListener = null
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(rvPhotos)
        // Adds 5dp spacing between photo pages.
        rvPhotos.addGridItemDecoration(5.dp2Px(), 5.dp2Px())
    }

    /**
     * Shows each attachment as an image with no corner radius, and hides the item layout's llBg
     * view.
     */
    inner class MomentItemPicturePagerAdapter :
        BaseQuickAdapter<AttachmentEntity, BaseViewHolder>(com.ralrofen.moment.R.layout.item_moment_picture) {
        override fun convert(holder: BaseViewHolder, item: AttachmentEntity) {
            holder.getView<ImageView>(com.ralrofen.moment.R.id.iv)
                .load(item.url, "option_normal", radius = 0)
            holder.getView<View>(com.ralrofen.moment.R.id.llBg).gone()
        }

    }
}
