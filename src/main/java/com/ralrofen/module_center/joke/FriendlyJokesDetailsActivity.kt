/*
 * Shows one timeline post passed as JSON in the intent extra jokes_info: author header, text, like
 * state, an optional photo pager or video player, and a comment list with an input box. initView
 * parses the extra, stops if it was missing, then wires the views. Comments start from the post's
 * embedded list, and later pages of 10 are appended on load-more. Posting and deleting change the
 * adapter first, then copy its list and the new count into timeLineEntity before refreshing the
 * title and empty tip. The activity reacts to block and moment-state events on EventBus and posts
 * its own after comment changes and deletion, while video playback goes through GSYVideoManager
 * and follows pause, resume and destroy.
 */
package com.ralrofen.module_center.joke

import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.SoftKeyBoardListener
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.PreviewTimeLineBlogEntity
import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.BisexualJokesStateEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.net.subscriber.HttpResultSubscriberExt
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.MasonGSYVideoPlayer
import com.ralrofen.common.widget.preview.PicturePreviewDialog
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.ralrofen.moment.event.MomentStateEvent
import com.ralrofen.moment.likeMoment
import com.ralrofen.moment.ui.moments.MomentItemPicturePagerAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.shuyu.gsyvideoplayer.GSYVideoManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

/**
 * @des 动态详情
 */
class FriendlyJokesDetailsActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_detail_jokes

    private val avatar by bind<ImageView>(R.id.ic_avatar)
    private val name by bind<TextView>(R.id.tv_username)
    private val info by bind<TextView>(R.id.tv_info)
    private val content by bind<TextView>(R.id.tv_content)
    private val likeCount by bind<TextView>(R.id.tv_like_count)
    private val likeIcon by bind<LikeAnimView>(R.id.iv_like)
    private val commentList by bind<RecyclerView>(R.id.commentList)
    private val commentTitle by bind<TextView>(R.id.tv_comment_title)
    private val commentInput by bind<EditText>(R.id.et_comment)
    private val sendComment by bind<TextView>(R.id.tv_post)
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.smartRefresh)
    private val ivMore by bind<ImageView>(R.id.ic_more)
    private val tvEmptyTip by bind<TextView>(R.id.tvEmptyTip)
    private val photos: RecyclerView by bind(R.id.photos)
    private val photoNum: TextView by bind(R.id.photo_num)
    private val videoPlayer by bind<MasonGSYVideoPlayer>(R.id.video_play_view)
    private val tvVideoDuration by bind<TextView>(R.id.videoDuration)

    /**
     * Holds the comments on screen. Load-more, posting and deleting copy its data list back into
     * timeLineEntity.comments afterwards.
     */
    private val adapter: JokesCommentAdapter = JokesCommentAdapter()
    /**
     * Page number of the last comment page loaded. It starts at 1 because the first comments come
     * from the intent's entity, so the first load-more asks for page 2.
     */
    private var currentPage = 1

    private lateinit var softKeyBoardListener: SoftKeyBoardListener
    /**
     * Read from the intent extra show_key_board in initExtra and defaults to false.
     */
    private var showKeyBoard = false

    /**
     * Holds the post being shown. Its fields are changed in place as likes and comments change, so
     * later redraws and event handlers see the current counts.
     */
    private lateinit var timeLineEntity: TimeLineEntity

    /**
     * Order matters: initExtra must run first, initCommentList fills the adapter that showView
     * reads at the end, and EventBus registration comes after the entity exists because both
     * subscriber methods read it.
     */
    override fun initView() {
        initExtra()
        // A null or empty extra makes initExtra call finish without setting the entity. Returning
        // here keeps every later step from reading an uninitialized lateinit property, which would
        // throw.
        if (!::timeLineEntity.isInitialized) return
        initToolBar()
        initCommentList()
        initSmartRefresh()
        initMomentView()
        initCommentCount()
        initMomentsPhotos()
        initMomentVideo()
        EventBusHelper.register(this)
        registerKeyBoard()
        // When show_key_board is set, this branch only returns early, skipping showView, if the
        // activity is already finishing or destroyed.
        when {
            showKeyBoard -> {
                if (isFinishing || isDestroyed) return
            }
        }
        showView()
    }


    private fun registerKeyBoard() {
        // The first callback passed to SoftKeyBoardListener stops any running load-more animation
        // on the refresh layout. The second callback does nothing.
        softKeyBoardListener = SoftKeyBoardListener(
            this,
            {
                smartRefresh.finishLoadMore()
            },
            {
            }
        )
    }

    private val nsvRoot by bind<NestedScrollView>(R.id.nsv_root)

    /**
     * The back icon follows the same path as onBackPressed: it leaves video fullscreen first, and
     * otherwise may confirm discarding a draft comment. A tap on the title scrolls the page to the
     * top.
     */
    private fun initToolBar() {
        getToolbar().apply {
            left(com.ralrofen.common.R.drawable.icon_back)
                .click {
                    // backFromWindowFull returns true when it has just left the video's fullscreen
                    // window, so that tap is consumed and the page stays open.
                    if (GSYVideoManager.backFromWindowFull(this@FriendlyJokesDetailsActivity)) {
                        return@click
                    }
                    showBackDialog()
                }
            center(
                string(com.ralrofen.common.R.string.details_upper),
                colorRes = com.ralrofen.common.R.color.text_theme
            )
                .click {
                    nsvRoot.scrollTo(0, 0)
                }
            // ivMore opens the same menu, but initMomentView hides it.
            right(com.ralrofen.common.R.drawable.icon_more)
                .click {
                    showBottomDialog(timeLineEntity)
                }
        }
    }

    /**
     * The show_key_board flag is read before the JSON is checked, so it is set even when the
     * activity then finishes.
     */
    private fun initExtra() {
        // run receives the nullable JSON string as this. Null and empty values both end the
        // activity.
        intent.getStringExtra("jokes_info").run {
            showKeyBoard = intent.getBooleanExtra("show_key_board", false)
            if (!this.isNullOrEmpty()) {
                timeLineEntity = JsonUtil.fromJson(this, TimeLineEntity::class.java)
            } else {
                finish()
            }
        }
    }

    /**
     * Fills the author header, post text, like row and comment input. When needHidden() is true,
     * the avatar shows a placeholder drawable, the name turns grey and its bottom is constrained
     * to the avatar, and the info line is hidden.
     */
    private fun initMomentView() {
        avatar.load(
            if (timeLineEntity.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else timeLineEntity.avatar,
            "option_circle"
        )
        // Taps on the name and info reuse this listener through performClick, so the profile route
        // and its hidden flag are set in one place.
        avatar.click {
            goProfile(
                userId = timeLineEntity.userId,
                from = "",
                hidden = timeLineEntity.needHidden(),
                context = this
            )
        }
        name.apply {
            text = timeLineEntity.username
            if (timeLineEntity.needHidden()) {
                setTextColor(color(context, com.ralrofen.common.R.color.color_888888))
                val layoutParams =
                    layoutParams as ConstraintLayout.LayoutParams
                layoutParams.bottomToBottom = R.id.ic_avatar
            } else {
                setTextColor(color(context, com.ralrofen.common.R.color.text_theme))
                val layoutParams =
                    layoutParams as ConstraintLayout.LayoutParams
                // Visible authors have no bottom constraint.
                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            }
            click {
                avatar.performClick()
            }
        }
        info.apply {
            // Age, gender and location appear only when needHidden() is false.
            visible(!timeLineEntity.needHidden())
            text = buildInfo(timeLineEntity)
            click {
                avatar.performClick()
            }
        }
        content.apply {
            text = timeLineEntity.timelineDes
        }
        likeIcon.apply {
            // A liked value of 1 selects the icon. Any other value shows it unselected.
            isSelected = timeLineEntity.liked == 1
            click {
                // The toggle runs as needVerify's action callback, so it happens only if
                // needVerify invokes it.
                needVerify(
                    this@FriendlyJokesDetailsActivity,
                    action = {
                        likeMoment()
                    }
                )
            }
        }
        likeCount.apply {
            text = timeLineEntity.likedCnt.toString()
            // A zero count is made invisible rather than gone, so it keeps its space in the row.
            if (timeLineEntity.likedCnt == 0) {
                invisible()
            } else {
                visible()
            }

            // Above a user font scale of 1, the size is divided by the scale so that size times
            // scale stays 15. A scale of 1.5 gives 10, and a scale of 1 or below keeps 15.
            textSize = if (UserManager.getInstance().userSetFontScale > 1f)
                15 / UserManager.getInstance().userSetFontScale else 15f
        }
        commentInput.apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // text here is the EditText's own content, because afterTextChanged names its
                    // parameter s. Whitespace-only input keeps the send button disabled.
                    sendComment.isEnabled = text.trim().isNotEmpty()
                }

                override fun beforeTextChanged(
                    text: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    text: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

            })
        }
        sendComment.apply {
            click {
                // The keyboard is hidden before the request. The text is sent untrimmed, as typed.
                needVerify(
                    this@FriendlyJokesDetailsActivity,
                    action = {
                        hiddenInputMethod()
                        postComment(commentInput.text.toString())
                    }
                )
            }
        }
        ivMore.visible(false)
        ivMore.click {
            showBottomDialog(timeLineEntity)
        }
    }

    /**
     * The horizontal photo pager appears only for timelineType "15" posts that have at least one
     * attachment of type 1. Otherwise the pager and counter are hidden and the saved position is
     * reset to 0.
     */
    private fun initMomentsPhotos() {
        if (timeLineEntity.attachments.isNotEmpty() && timeLineEntity.timelineType == "15" &&
            timeLineEntity.attachments.any { it.type == 1 }
        ) {
            // Only a saved position past the last attachment falls back to the first page.
            if (timeLineEntity.attachScrollPosition >= timeLineEntity.attachments.size) {
                timeLineEntity.attachScrollPosition = 0
            }

            // Example: with three attachments, a saved position of 1 shows "2 / 3". A saved
            // position of 5 was reset above, so the label reads "1 / 3".
            photoNum.apply {
                text = "${timeLineEntity.attachScrollPosition + 1} / ${timeLineEntity.attachments.size}"
            }

            photos.visible()

            if (timeLineEntity.attachments.size > 1) {
                photoNum.visible()
            } else {
                photoNum.gone()
            }

            photos.layoutManager = LinearLayoutManager(
                this,
                RecyclerView.HORIZONTAL, false
            )
            // PagerSnapHelper.attachToRecyclerView throws IllegalStateException if the
            // RecyclerView already has an OnFlingListener, so any earlier one is cleared first.
            photos.onFlingListener = null
            PagerSnapHelper().attachToRecyclerView(photos)
            // Every attachment is handed to the pager, not only those of type 1. A tap opens the
            // preview dialog at the tapped index.
            photos.adapter = MomentItemPicturePagerAdapter(
                timeLineEntity.attachments.size,
                timeLineEntity.timelineType
            ).apply {
                setList(timeLineEntity.attachments.toMutableList())
                notifyDataSetChanged()
                setOnItemClickListener { _, _, position ->
                    showPreviewDialog(position, timeLineEntity)
                }
            }
            // On each scroll state change, the first visible page updates the counter and is
            // stored back on the entity so the pager can reopen there. Until the tag is set below,
            // the listener returns without doing anything.
            photos.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                    if (recyclerView.tag !is TimeLineEntity) {
                        return
                    }
                    val moment = recyclerView.tag as TimeLineEntity
                    photoNum.text = "${firstVisibleItemPosition + 1} / ${recyclerView.adapter?.itemCount ?: 0}"
                    if (firstVisibleItemPosition > moment.attachments.size) {
                        moment.attachScrollPosition = 0
                    } else {
                        moment.attachScrollPosition = firstVisibleItemPosition
                    }
                }
            })
            // Restores the saved page. The tag set next is the entity that the scroll listener
            // reads and updates.
            photos.scrollToPosition(timeLineEntity.attachScrollPosition)
            photos.tag = timeLineEntity
        } else {
            photos.gone()
            photoNum.gone()
            timeLineEntity.attachScrollPosition = 0
        }
    }

    /**
     * Copies the post's attachment URLs, like state and counts into the preview entity. The
     * preview's report, delete, like and block actions call back into this activity, while its
     * comment action does nothing.
     */
    private fun showPreviewDialog(position: Int, item: TimeLineEntity) {
        PicturePreviewDialog(
            this,
            PreviewTimeLineBlogEntity(
                item.timelineId,
                item.attachments.map { it.url },
                item.liked,
                item.userId,
                item.likedCnt,
                item.commentsCount
            ),
            position,
            report = {
                report(item)
            },
            delete = {
                delete(item)
            },
            like = {
                item.likeMoment(item.liked != 1)
            },
            comment = {

            },
            block = {
                block(item)
            },
            false,
            false
        ).show()
    }

    /**
     * Releasing first clears any earlier player setup. The player appears only for timelineType
     * "15" posts that have an attachment whose video type is 3, and the cover and URL are always
     * taken from the first attachment.
     */
    private fun initMomentVideo() {
        videoPlayer.release()
        if (timeLineEntity.attachments.isNotEmpty() && timeLineEntity.timelineType == "15" &&
            timeLineEntity.attachments.any { it.video?.type == 3 }
        ) {
            videoPlayer.apply {
                visible()
                loadCoverImage(timeLineEntity.attachments[0].cover?.url)
                // The second argument of GSYVideoPlayer's setUp turns on caching while playing,
                // and the title is left empty.
                setUp(timeLineEntity.attachments[0].video?.url, true, "")
                //增加全屏按钮点击事件
                val fullscreenButton = fullscreenButton
                fullscreenButton.click {
                    startWindowFullscreen(context, true, true)
                }

                // The duration label is hidden as soon as playback is started from the start icon,
                // and nothing here shows it again.
                setVideoAllCallBack(object : GSYSampleCallBack() {
                    override fun onClickStartIcon(url: String, vararg objects: Any) {
                        super.onClickStartIcon(url, *objects)
                        tvVideoDuration.visibility = View.INVISIBLE
                    }
                })
                // The label starts visible only when the first attachment's video sets
                // isShowDuration, with getReformatDuration() as its text.
                timeLineEntity.attachments[0].video?.run {
                    if (isShowDuration) {
                        tvVideoDuration.apply {
                            visibility = View.VISIBLE
                            text = getReformatDuration()
                        }
                    } else {
                        tvVideoDuration.visibility = View.INVISIBLE
                    }
                }
            }
        } else {
            videoPlayer.gone()
            tvVideoDuration.gone()
        }
    }

    /**
     * The result becomes the info line in initMomentView, which hides that line for hidden
     * authors.
     */
    private fun buildInfo(item: TimeLineEntity): String {
        val info = StringBuilder()
        val gender = TypeConfig.getInstance().typeGender.getValueByKey(item.gender, true)
        var location = LocationEntity(
            city = item.city,
            state = item.stateAbbr,
            countCode = item.countCode,
            country = item.country
        )
        // Example: age 25, gender "Male" and a location give "25, Male, " followed by the
        // location. An empty gender leaves "25, " followed by the location.
        info.append(item.age)
        if (gender.isNotEmpty()) {
            info.append(", ")
            info.append(gender)
            info.append(", ")
        } else {
            info.append(", ")
        }
        info.append(location.toDotAddressContainCountry())
        return info.toString()
    }

    /**
     * Pull-to-refresh is disabled and only load-more is used. The page counter is raised before
     * the request, and requestMoreComment lowers it again on error, so a failed page 2 is retried
     * as page 2.
     */
    private fun initSmartRefresh() {
        val refreshHeader = BaseListRefreshHeader(this)
        val refreshFooter = BaseListRefreshFooter(this)
        smartRefresh.run {
            // Ends any refresh still running before the header and footer are installed.
            if (isRefreshing) {
                finishRefresh()
            }
            setRefreshHeader(refreshHeader)
            setRefreshFooter(refreshFooter)
            setEnableRefresh(false)
            setOnLoadMoreListener {
                currentPage++
                requestMoreComment()
            }
        }

    }

    /**
     * The first comments come from the parsed entity, not from a request. Later pages are appended
     * by requestMoreComment.
     */
    private fun initCommentList() {
        commentList.vertical()
        commentList.adapter = adapter.apply {
            setList(timeLineEntity.comments)
        }
    }

    /**
     * 加载更多评论
     */
    private fun requestMoreComment() {
        // Asks for 10 comments of currentPage. On success they are appended, the entity's comments
        // are pointed at the adapter's list and the empty tip is updated. On error the page
        // increment is undone, and on completion the footer animation stops.
        ApiService.getApi().getTimelineComment(timeLineEntity.timelineId, currentPage, 10, false)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<MutableList<TimeLineCommentEntity>>(onSuccess = {
                adapter.addData(it.toMutableList())
                timeLineEntity.comments = adapter.data
                showView()
            }, onError = {
                currentPage--
            }, onComplete = {
                smartRefresh.finishLoadMore()
            }))
    }

    private fun likeMoment() {
        // Passes true to like when liked is not 1, and false to unlike otherwise.
        timeLineEntity.likeMoment(timeLineEntity.liked != 1)
    }

    /**
     * The local comment entry is built from the signed-in user before the request. Without a user,
     * every field keeps the default of TimeLineCommentEntity, including timelineId and content.
     */
    private fun postComment(content: String) {
        val entity = TimeLineCommentEntity()
        UserManager.getInstance().user?.let { user ->
            entity.username = user.username
            entity.avatarThumb = user.avatar
            entity.avatar = user.avatar
            entity.userId = user.userId
            entity.timelineId = timeLineEntity.timelineId
            entity.commentContent = content
        }
        ApiService.getApi().addTimelineComment(timeLineEntity.timelineId, content, null)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriberExt<String>(this, {
                // The server's reply string becomes the new comment's id, which deleteComment
                // later matches on.
                entity.commentId = it
                // The count and the list change together. The new comment goes to the top of the
                // adapter, then the entity list, the title, EventBus listeners and the empty tip
                // are updated.
                timeLineEntity.commentsCount++
                commentInput.text.clear()
                adapter.addData(0, entity)
                timeLineEntity.comments = adapter.data
                initCommentCount()
                EventBusHelper.post(BisexualJokesStateEvent(timeLineEntity.userId, entity, -1))
                AnalysisHelper.logEvent("Moments_Comment_Click")
                showView()
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * Chooses between two string resources: counts above 1 use the plural label, and 0 or 1 use
     * the singular one. A count of 1 shows the singular text, while 0 builds it too but hides the
     * title.
     */
    private fun initCommentCount() {
        var commentsCountString = if (timeLineEntity.commentsCount > 1) {
            string(R.string.label_std_details_comments_num, timeLineEntity.commentsCount.toString())
        } else {
            string(R.string.label_std_details_comment_num, timeLineEntity.commentsCount.toString())
        }
        commentTitle.apply {
            text = commentsCountString
            if (timeLineEntity.commentsCount > 0) {
                visible()
            } else {
                gone()
            }
        }
    }

    //屏蔽
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Only block events (isBlocked == 1) are handled. Blocking the post's author closes the
        // page. Blocking anyone else removes all their comments and lowers commentsCount by the
        // number removed, so 10 with 3 removed becomes 7. Block actions in this activity post this
        // event as well, so they also land here.
        when {
            event.isBlocked == 1 -> {
                if (timeLineEntity.userId == event.userId) {
                    finish()
                } else {
                    var blockItemCount = adapter.data.count {
                        it.userId == event.userId
                    }
                    if (blockItemCount > 0) {
                        adapter.data.removeAll {
                            it.userId == event.userId
                        }
                        adapter.notifyDataSetChanged()
                        this@FriendlyJokesDetailsActivity.timeLineEntity.commentsCount -= blockItemCount
                        initCommentCount()
                    }
                    // Runs whether or not anything was removed. An empty list calls autoRefresh on
                    // the refresh layout.
                    if (adapter.data.isEmpty()) {
                        smartRefresh.autoRefresh()
                    }
                }
            }
        }

    }

    /**
     * Compares the shown post's author with the signed-in user. The owner gets only delete, and
     * anyone else gets block and report. With no signed-in user the ids differ, so block and
     * report are shown.
     */
    private fun showBottomDialog(item: TimeLineEntity) {
        MoreDialog.Builder(this).run {
            if (timeLineEntity.userId != UserManager.getInstance().user?.userId) {
                addBlockItem {
                    block(item)
                }
                addReportItem {
                    report(item)
                }
            } else {
                addDeleteItem {
                    deleteDialog(item)
                }
            }
            cancelButton().build().show()
        }
    }

    /**
     * Asks for confirmation before deleting the post. The loading shown here is dismissed in
     * delete's completion callback.
     */
    private fun deleteDialog(item: TimeLineEntity) {
        CustomAlertDialog(this,
            content = getString(R.string.delete_joke_dialog_content),
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            rightAction = {
                showLoading()
                delete(item)
            }).show()
    }

    /**
     * On success, posts MomentStateEvent with action 1003, the value onEvent treats as a close
     * signal for a matching timeline id, and then closes this page.
     */
    private fun delete(timeLine: TimeLineEntity) {
        ApiService.getApi().deleteTimeline(timeLine.timelineId).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                EventBusHelper.post(MomentStateEvent(timeLine, 1003))
                this@FriendlyJokesDetailsActivity.finish()
            }, {
                ToastUtils.textToast(it.message)
            }, {
                dismissLoading()
            }))
    }

    /**
     * Shows the block dialog for the post's author, and the dialog lambda's argument goes straight
     * to blockUser. The block event is posted only when the server result is true, but the user's
     * cached info is removed either way.
     */
    private fun block(item: TimeLineEntity) {
        BlockUserDialog(this, leftAction = {//屏蔽
            ApiService.getApi().blockUser(item.userId, it)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    if (it.result) {
                        EventBusHelper.post(
                            UpdateUserStateEvent(
                                item.userId,
                                isBlocked = 1
                            )
                        )
                    }
                    UserManager.getInstance().removeUserInfo(item.userId)
                    showView()
                }, {
                    ToastUtils.textToast(it.message)
                }))
        }, reportAction = {
            report(item)  //举报
        }).show()

    }

    /**
     * Opens the report screen with only the author's user id.
     */
    private fun report(item: TimeLineEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
        }
    }

    /**
     * Switches between the comment list and the empty tip based on whether the adapter holds any
     * data.
     */
    private fun showView() {
        if (adapter.data.isEmpty()) {
            commentList.visible(false)
            tvEmptyTip.visible(true)
        } else {
            commentList.visible(true)
            tvEmptyTip.visible(false)
        }
    }

    /**
     * Inner class, so the row menus can call the activity's deleteComment, blockComment and
     * reportComment and use the activity as dialog context.
     */
    inner class JokesCommentAdapter :
        BaseQuickAdapter<TimeLineCommentEntity, BaseViewHolder>(R.layout.item_more_info_comment) {
        override fun convert(holder: BaseViewHolder, item: TimeLineCommentEntity) {
            holder.getView<ImageView>(R.id.iv_avatar).apply {
                load(
                    if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatar,
                    "option_circle"
                )
                click {
                    goProfile(
                        userId = item.userId,
                        from = "",
                        hidden = item.needHidden(),
                        context = context
                    )
                }
            }
            holder.getView<TextView>(R.id.tv_username).run {
                // Lowercased with Locale.ROOT, so the casing does not depend on the device
                // language.
                text = item.username.lowercase(Locale.ROOT)
                if (item.needHidden()) {
                    setTextColor(color(context, com.ralrofen.common.R.color.color_888888))
                } else {
                    setTextColor(color(context, com.ralrofen.common.R.color.text_theme))
                }
                click {
                    goProfile(
                        userId = item.userId,
                        from = "",
                        hidden = item.needHidden(),
                        context = context
                    )
                }
            }

            holder.getView<ExpandableTextView>(R.id.tv_comment)
                .setOriginalText(item.commentContent)

            // Own comments (isSelf) get only delete, and others get block and report.
            holder.getView<View>(R.id.iv_more).click {
                MoreDialog.Builder(this@FriendlyJokesDetailsActivity).run {
                    if (item.isSelf()) {
                        addDeleteItem {
                            deleteComment(item)
                        }
                    } else {
                        addBlockItem {
                            blockComment(item)
                        }
                        addReportItem {
                            reportComment(item)
                        }
                    }
                    cancelButton().build().show()
                }
            }

        }

    }

    /**
     * Same flow as block, but for a commenter. The resulting UpdateUserStateEvent reaches
     * onUpdateUserStateEvent, which removes that user's comments, or closes the page if the
     * commenter also wrote the post.
     */
    private fun blockComment(item: TimeLineCommentEntity) {
        BlockUserDialog(this, leftAction = {//屏蔽
            ApiService.getApi().blockUser(item.userId, it)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    if (it.result) {
                        EventBusHelper.post(
                            UpdateUserStateEvent(
                                item.userId,
                                isBlocked = 1
                            )
                        )
                    }
                    UserManager.getInstance().removeUserInfo(item.userId)
                    showView()
                }, {
                    ToastUtils.textToast(it.message)
                }))
        }, reportAction = {
            reportComment(item)
        }).show()
    }

    /**
     * The dialog cannot be dismissed by touching outside it. On success, every adapter entry with
     * the same comment id is removed while commentsCount drops by one. The entity, title and
     * EventBus listeners are then updated, and an empty list calls autoRefresh.
     */
    private fun deleteComment(item: TimeLineCommentEntity) {
        CustomAlertDialog(this,
            content = string(com.ralrofen.common.R.string.delete_blog_moment_comments_tips),
            leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = string(com.ralrofen.common.R.string.label_YES),
            canceledOutSide = false,
            leftAction = { },
            rightAction = {
                ApiService.getApi().deleteTimelineComment(item.commentId)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(onSuccess = {
                        adapter.data.removeIf {
                            it.commentId == item.commentId
                        }
                        adapter.notifyDataSetChanged()
                        timeLineEntity.commentsCount--
                        this.timeLineEntity.comments = adapter.data
                        initCommentCount()
                        if (adapter.data.isEmpty()) {
                            smartRefresh.autoRefresh()
                        }
                        EventBusHelper.post(
                            BisexualJokesStateEvent(
                                timeLineEntity.userId,
                                item,
                                -1,
                                deleteComment = true
                            )
                        )
                        showView()
                    }, onError = {
                        ToastUtils.textToast(it.message)
                    }))
            }).show()
    }

    private fun reportComment(item: TimeLineCommentEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
        }
    }

    /**
     * Each touch first lets hideInputWhenTouchOtherView handle touches outside the input and send
     * button, and is then dispatched normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        hideInputWhenTouchOtherView(ev, mutableListOf(commentInput, sendComment))
        return super.dispatchTouchEvent(ev)
    }

    /**
     * GSYVideoManager holds the shared player, so it is paused and resumed with this activity and
     * all videos are released in onDestroy.
     */
    override fun onPause() {
        super.onPause()
        GSYVideoManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        GSYVideoManager.onResume(false)
    }

    override fun finish() {
        EventBusHelper.unregister(this)
        super.finish()
    }

    override fun onDestroy() {
        GSYVideoManager.releaseAllVideos()
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Leaving video fullscreen takes priority over leaving the page.
     */
    override fun onBackPressed() {
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        showBackDialog()
    }

    /**
     * A non-blank draft asks for confirmation, and the dialog's left action closes the page.
     * Otherwise finish is called directly.
     */
    private fun showBackDialog() {
        if (commentInput.text.trim().isNotEmpty()) {
            CustomAlertDialog.getCommentTipsDialog(this, leftAction = {
                finish()
            }).show()
        } else {
            finish()
        }
    }

    /**
     * For the same timeline id, action 1003 closes the page. Any other action copies the comments,
     * like state, likers and counts into the entity and redraws only the like icon and count.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MomentStateEvent) {
        if (event.action == 1003 && event.timeLineEntity.timelineId == timeLineEntity.timelineId) {
            finish()
        } else if (timeLineEntity.timelineId == event.timeLineEntity.timelineId) {
            timeLineEntity.comments = event.timeLineEntity.comments
            timeLineEntity.liked = event.timeLineEntity.liked
            timeLineEntity.likers = event.timeLineEntity.likers
            timeLineEntity.likedCnt = event.timeLineEntity.likedCnt
            timeLineEntity.commentsCount = event.timeLineEntity.commentsCount

            likeIcon.isSelected = timeLineEntity.liked == 1
            likeCount.apply {
                text = timeLineEntity.likedCnt.toString()
                if (timeLineEntity.likedCnt == 0) {
                    invisible()
                } else {
                    visible()
                }
            }
        }
    }

}
