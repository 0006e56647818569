/*
 * Shows the detail screen for one story that arrives as JSON in the launching intent, with its
 * author, text, media, like count, bookmark state and paged comments. initView parses the extras
 * first and stops if no story was parsed, then sets up the toolbar, comment list, load-more paging
 * and media before binding the story fields. Like, bookmark, comment and block actions change the
 * in-memory story object right away, send the matching API call, and post a MoreInfoStateEvent so
 * other screens can mirror the change. The activity listens on EventBus for user-block and
 * photo-index events, and unregisters in both finish and onDestroy. Video playback goes through
 * the GSYVideoManager singleton, which is paused, resumed and released along with the activity
 * lifecycle.
 */
package com.ralrofen.module_center.morestory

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
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.MoreInfoComment
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.MoreInfoStateEvent
import com.ralrofen.common.event.PhotosNumberEvent
import com.ralrofen.common.event.SubscribedStatusEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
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
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import java.util.Locale
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Holds one story for the screen's lifetime; moreInfoStoryEntity is changed in place by the like,
 * bookmark and comment actions, and that same object is what the posted state events carry.
 */
class DetailMoreInfoActivity : BaseActivity() {

    /**
     * Created in initSmartRefresh; being lateinit, they are only usable after initView has run.
     */
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter

    /**
     * Assigned only by initExtra when the intent extra is non-empty; otherwise it stays
     * uninitialized, which is why initView checks isInitialized before touching it.
     */
    private lateinit var moreInfoStoryEntity: MoreInfoStoryEntity
    /**
     * Becomes an empty string when the extra is absent; it is sent to the comment APIs, attached
     * to every posted event, and compared with "thingsRecommendToCommunity" to decide whether
     * bookmarks are shown.
     */
    private lateinit var categoryName: String

    override fun getLayoutId(): Int {
        return R.layout.activity_detail_more_info
    }

    private val avatar by bind<ImageView>(R.id.ic_avatar)
    private val name by bind<TextView>(R.id.tv_username)
    private val info by bind<TextView>(R.id.tv_info)
    private val content by bind<TextView>(R.id.tv_content)
    private val likeCount by bind<TextView>(R.id.tv_like_count)
    private val likeIcon by bind<LikeAnimView>(R.id.iv_like)
    private val commentList by bind<RecyclerView>(R.id.commentList)
    private val commentTitle by bind<TextView>(R.id.tv_comment_title)
    private val videoDuration by bind<TextView>(R.id.videoDuration)
    private val commentInput by bind<EditText>(R.id.et_comment)
    private val sendComment by bind<TextView>(R.id.tv_post)
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.smartRefresh)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val ivMore by bind<ImageView>(R.id.ic_more)
    private val photoRecycler by bind<RecyclerView>(R.id.photos)
    private val photoNum by bind<TextView>(R.id.photo_num)
    private val videoPlayView by bind<MasonGSYVideoPlayer>(R.id.video_play_view)
    private val certifiedIcon: UserCertifiedIconLayout by bind(R.id.certified_icon)
    private val smallerContent: TextView by bind(R.id.tv_detail_smallerContent)

    private val nsvRoot: NestedScrollView by bind(R.id.nsv_root)

    private val ivBookMark by bind<ImageView>(R.id.iv_bookmark)

    private val tvBookMark by bind<TextView>(R.id.tv_bookmark)

    private val flMedia by bind<ConstraintLayout>(R.id.flMedia)
    /**
     * Its data list is the live comment list; request and updateCommentCounter copy it back into
     * moreInfoStoryEntity.comments, and its size is the paging offset.
     */
    private val adapter = MoreInfoCommentAdapter()

    /**
     * Read from the intent in initExtra; its only use is to gate the isFinishing/isDestroyed check
     * in initView.
     */
    private var showSoftBoard: Boolean = false

    /**
     * When false, photo attachments are not shown at all; video attachments are still shown.
     */
    private var isShowPhotos: Boolean = true
    /**
     * initExtra must run first because every later step reads moreInfoStoryEntity; if it was not
     * parsed, finish() has already been called and the early return avoids touching the
     * uninitialized lateinit.
     */
    override fun initView() {
        initExtra()
        if (!::moreInfoStoryEntity.isInitialized) return
        initToolBar()
        initCommentList()
        initSmartRefresh()
        initPhotoVideo()
        EventBusHelper.register(this)
        // Hidden stories show a placeholder circle instead of the author's avatar, and the same
        // needHidden flag is passed to goProfile.
        avatar.load(if (moreInfoStoryEntity.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else moreInfoStoryEntity.avatar,
                option = "option_circle", isAvatar = true)
        avatar.click {
            goProfile(
                    userId = moreInfoStoryEntity.userId,
                    from = "",
                    hidden = moreInfoStoryEntity.needHidden(),
                    context = this@DetailMoreInfoActivity
            )
        }
        // For hidden stories the name's bottom is pinned to the avatar's bottom; the info line is
        // hidden in that case below, so the name sits alone beside the avatar. UNSET removes that
        // constraint for visible authors.
        name.run {
            if (moreInfoStoryEntity.needHidden()) {
                setTextColor(context.color(com.ralrofen.common.R.color.color_888888))
                (layoutParams as ConstraintLayout.LayoutParams).bottomToBottom = R.id.ic_avatar
            } else {
                setTextColor(context.color(com.ralrofen.common.R.color.text_theme))
                (layoutParams as ConstraintLayout.LayoutParams).bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            }
            text = moreInfoStoryEntity.username
            click {
                goProfile(
                        userId = moreInfoStoryEntity.userId,
                        from = "",
                        hidden = moreInfoStoryEntity.needHidden(),
                        context = this@DetailMoreInfoActivity
                )
            }
        }
        // Tapping the info line delegates to the name's click handler, so both open the same
        // profile.
        info.apply {
            visible(!moreInfoStoryEntity.needHidden())
            click { name.performClick() }
            text = UserHelper.getAddress2Age2Gender(
                    moreInfoStoryEntity.location.toDotAddressContainCountry(),
                    moreInfoStoryEntity.age,
                    moreInfoStoryEntity.gender
            )
        }
        // Stories with an event type get an extra first line "#" plus eventDesc; deleteSugar is
        // applied to the content only, not to that prefix.
        content.text = if (moreInfoStoryEntity.eventType.isNotEmpty()) {
            "#${moreInfoStoryEntity.eventDesc}\n${StringUtils.deleteSugar(moreInfoStoryEntity.content)}"
        } else {
            StringUtils.deleteSugar(moreInfoStoryEntity.content)
        }

        // The author line appears only for the "favorite_quotes" category and only when
        // smallerContent is non-empty.
        smallerContent.apply {
            if (moreInfoStoryEntity.categoryName == "favorite_quotes" && moreInfoStoryEntity.smallerContent.isNotEmpty()) {
                visible()
                text = string(R.string.quotes_author, moreInfoStoryEntity.smallerContent)
            } else {
                gone()
            }
        }

        // The plural string is used only above one comment: a total of 1 gives the singular text,
        // and a total of 0 also gets the singular text but the view is then hidden.
        commentTitle.run {
            text = if (moreInfoStoryEntity.totalCommentNum > 1) {
                string(R.string.label_std_details_comments_num,
                        moreInfoStoryEntity.totalCommentNum.toString())
            } else {
                string(R.string.label_std_details_comment_num,
                        moreInfoStoryEntity.totalCommentNum.toString())
            }
            if (moreInfoStoryEntity.totalCommentNum > 0) {
                visible()
            } else {
                gone()
            }
        }
        // Liking is optimistic: isVoted flips between 0 and 1 and voteCnt moves with it before the
        // request is sent. For example, isVoted 0 with voteCnt 4 becomes isVoted 1 with voteCnt 5,
        // and like() sends type 1. like() has empty callbacks, so the toggled local state stays
        // whatever the server replies.
        likeIcon.apply {
            isSelected = moreInfoStoryEntity.isVoted == 1
            click {
                needVerify(this@DetailMoreInfoActivity) {
                    moreInfoStoryEntity.isVoted = if (moreInfoStoryEntity.isVoted == 0) 1 else 0
                    isSelected = moreInfoStoryEntity.isVoted == 1
                    if (moreInfoStoryEntity.isVoted == 0) {
                        moreInfoStoryEntity.voteCnt--
                    } else {
                        moreInfoStoryEntity.voteCnt++
                    }
                    likeCount.apply {
                        text = moreInfoStoryEntity.voteCnt.toString()
                        // invisible rather than gone keeps the count's space in the layout when it
                        // reaches zero.
                        if (moreInfoStoryEntity.voteCnt == 0) {
                            invisible()
                        } else {
                            visible()
                        }
                    }
                    like(moreInfoStoryEntity.isVoted, moreInfoStoryEntity)
                    EventBusHelper.post(MoreInfoStateEvent(moreInfoStoryEntity, categoryName))
                }
            }
        }
        // Applies the same zero-hides rule when the screen first opens.
        likeCount.apply {
            text = moreInfoStoryEntity.voteCnt.toString()
            if (moreInfoStoryEntity.voteCnt == 0) {
                invisible()
            } else {
                visible()
            }
            keepOriginTextSize(15f)
        }
        // Send is enabled only when the trimmed text is non-empty, so whitespace-only input leaves
        // it disabled.
        commentInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                sendComment.isEnabled = commentInput.text.trim().isNotEmpty()
            }
        })
        // The keyboard is hidden before the post starts, and comment() receives the raw untrimmed
        // text.
        sendComment.click {
            needVerify(this@DetailMoreInfoActivity) {
                hiddenInputMethod()
                comment(moreInfoStoryEntity, commentInput.text.toString())
            }
        }
        // This in-layout more button stays hidden; the toolbar's right icon opens the same dialog.
        ivMore.apply {
            visible(false)
            click {
                showBottomDialog(moreInfoStoryEntity)
            }
        }
        EventBusHelper.register(this)
        if (showSoftBoard) {
            if (isFinishing || isDestroyed)
                return
        }

        // The certified badge is given a UserEntity built only from the story's membership and
        // verification fields, and only for visible authors; for hidden stories the badge is
        // hidden.
        if (!moreInfoStoryEntity.needHidden()) {
            val userEntity = UserEntity()
            userEntity.member = moreInfoStoryEntity.member
            userEntity.verified = moreInfoStoryEntity.verified
            userEntity.gender = moreInfoStoryEntity.gender
            userEntity.verifiedIncome = moreInfoStoryEntity.verifiedIncome
            userEntity.verifiedIncomeType = moreInfoStoryEntity.verifiedIncomeType
            certifiedIcon.setUser(userEntity)
        }
        certifiedIcon.visible(!moreInfoStoryEntity.needHidden())
        // Bookmarks appear only when the has_recommend_community resource is true and the category
        // is "thingsRecommendToCommunity"; in every other case both bookmark views are gone.
        if (boolean(com.ralrofen.common.R.bool.has_recommend_community)) {
            if (categoryName == "thingsRecommendToCommunity") {
                tvBookMark.keepOriginTextSize(15f)
                ivBookMark.visible()
                ivBookMark.apply {
                    // 是否被收藏
                    isSelected = moreInfoStoryEntity.isSubscribed == 1
                    // The icon flips first, then the branch uses the entity's current
                    // isSubscribed, so the icon and the entity change together; a value other than
                    // 0 or 1 changes only the icon and label.
                    click {
                        ivBookMark.isSelected = !ivBookMark.isSelected
                        tvBookMark.text = if (ivBookMark.isSelected) "Saved" else "Save"
                        if (moreInfoStoryEntity.isSubscribed == 0) {
                            subscribeRequest(moreInfoStoryEntity)
                        } else if (moreInfoStoryEntity.isSubscribed == 1) {
                            unSubscribeRequest(moreInfoStoryEntity)
                        }

                    }
                }
                tvBookMark.text = if (moreInfoStoryEntity.isSubscribed == 1) "Saved" else "Save"
            } else {
                tvBookMark.gone()
                ivBookMark.gone()
            }
        } else {
            tvBookMark.gone()
            ivBookMark.gone()
        }
    }

    /**
     * The post is marked saved, the success toast shown and the event posted before the request is
     * even sent; both callbacks are empty, so isSubscribed stays 1 whatever the server answers.
     */
    private fun subscribeRequest(item: MoreInfoStoryEntity) {
        item.isSubscribed = 1
        ToastUtils.textToast("You saved the post successfully.", toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
        EventBusHelper.post(MoreInfoStateEvent(item, categoryName))
        ApiService.api.moreInfoSubscribe(
                item.categoryId.toString(),
                item.userId
        ).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(onSuccess = {
            // BY default it's success and it's already marked as success.
        }, onError = {
            // If the api failed don't do any thing,It's already marked as success.
        }))
    }

    /**
     * Mirror of subscribeRequest without a toast: the entity is marked unsaved and the event is
     * posted before the request.
     */
    private fun unSubscribeRequest(item: MoreInfoStoryEntity) {
        item.isSubscribed = 0
        EventBusHelper.post(MoreInfoStateEvent(item, categoryName))
        ApiService.api.moreInfoUnSubscribe(
                item.categoryId.toString(),
                item.userId
        ).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(onSuccess = {
            // BY default it's success and it's already marked as success.
        }, onError = {
            // If the api failed don't do any thing,It's already marked as success.
        }))
    }

    /**
     * Back finishes only when the input holds nothing but whitespace, posting
     * SubscribedStatusEvent first; otherwise the discard dialog is shown. Tapping the title
     * scrolls the page back to the top.
     */
    private fun initToolBar() {
        toolbar.run {
            left(com.ralrofen.common.R.drawable.icon_back).click {
                if (commentInput.text.replace("\\s".toRegex(), "").isEmpty()) {
                    EventBusHelper.post(SubscribedStatusEvent(moreInfoStoryEntity, categoryName))
                    finish()
                } else {
                    showWarnDialog()
                }
            }
            center(string(com.ralrofen.common.R.string.details_upper), com.ralrofen.common.R.color.text_theme).click {
                nsvRoot.scrollTo(0, 0)
            }
            right(com.ralrofen.common.R.drawable.icon_more).run {
                // The more icon is shown whenever the logged-in user is not the author; with no
                // logged-in user getUser() yields null, which never equals the author id, so the
                // icon is visible.
                visible(UserManager.getInstance().getUser()?.userId != moreInfoStoryEntity.userId)
                click {
                    showBottomDialog(moreInfoStoryEntity)
                }
            }
        }
    }

    /**
     * Confirming the dialog calls finish() directly, so this path does not post
     * SubscribedStatusEvent the way the toolbar and back-key paths do.
     */
    private fun showWarnDialog() {
        CustomAlertDialog.getCommentTipsDialog(this@DetailMoreInfoActivity) {
            finish()
        }.show()
    }

    /**
     * A missing or empty story extra calls finish() and leaves the entity unset; the other extras
     * are still read, with defaults of "", false and true.
     */
    private fun initExtra() {
        val data = intent.getStringExtra("more_info_entity") ?: ""
        if (data.isNotEmpty()) {
            moreInfoStoryEntity = JsonUtil.fromJson(data, MoreInfoStoryEntity::class.java)
        } else {
            finish()
        }
        categoryName = intent.getStringExtra("category_name") ?: ""
        showSoftBoard = intent.getBooleanExtra("key_show_softboard", false)
        isShowPhotos = intent.getBooleanExtra("key_show_photos", true)
    }

    /**
     * Pull-to-refresh is disabled, so only load-more is used, and each load-more fetches the next
     * page through request().
     */
    private fun initSmartRefresh() {
        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        smartRefresh.apply {
            setEnableRefresh(false)
            setOnLoadMoreListener {
                request()
            }
        }
    }

    /**
     * Any refresh still running is finished before the header and footer are swapped.
     */
    private fun setRefreshHeaderAndFooter(
            header: RefreshHeader,
            footer: RefreshFooter
    ) {
        if (smartRefresh.isRefreshing) smartRefresh.finishRefresh()
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }

    /**
     * The list starts with the comments embedded in the story; the empty view with the no-comments
     * text shows while the adapter's list is empty.
     */
    private fun initCommentList() {
        commentList.apply {
            vertical()
            adapter = this@DetailMoreInfoActivity.adapter.also {
                val emptyView = UIHelper.inflate(
                        this@DetailMoreInfoActivity,
                        R.layout.layout_comment_empty_view)
                emptyView.findViewById<TextView>(R.id.tvEmptyContent).text =
                        string(R.string.label_help_center_no_comments)
                it.setEmptyView(emptyView)
                it.setList(moreInfoStoryEntity.comments)
            }
        }
    }

    /**
     * Three cases: with no attachments every media view is hidden; with a video the player is
     * shown and photos are hidden; otherwise photos are shown, but only when isShowPhotos is true.
     */
    private fun initPhotoVideo() {
        if (moreInfoStoryEntity.attachments.isEmpty()) {
            photoRecycler.gone()
            photoNum.gone()
            videoPlayView.gone()
            videoDuration.invisible()
            return
        }
        // The duration badge is shown only when the first video reports isShowDuration, and it is
        // hidden again once the user taps the start icon.
        if (moreInfoStoryEntity.videoAttachments.isNotEmpty()) {
            photoRecycler.gone()
            photoNum.gone()
            videoPlayView.visible()
            moreInfoStoryEntity.videoAttachments[0].let { videoItem ->
                if (videoItem.isShowDuration()) {
                    videoDuration.visibility = View.VISIBLE
                    videoDuration.text = videoItem.getReformatDuration()
                } else {
                    videoDuration.visibility = View.INVISIBLE
                }
            }
            videoPlayView.apply {
                // The cover image comes from the first of all attachments, while the stream URL
                // comes from the first video attachment.
                loadCoverImage(moreInfoStoryEntity.attachments[0].url)
                setUp(moreInfoStoryEntity.videoAttachments[0].url, true, "")
                fullscreenButton.click {
                    startWindowFullscreen(context, true, true)
                }
                setVideoAllCallBack(object : GSYSampleCallBack() {
                    override fun onClickStartIcon(
                            url: String?,
                            vararg objects: Any?
                    ) {
                        super.onClickStartIcon(url, *objects)
                        videoDuration.visibility = View.INVISIBLE
                    }
                })
            }
        } else {
            // The counter starts at "1 / n" and is shown only when n is above 1; with 3
            // attachments it reads "1 / 3".
            if (isShowPhotos) {
                photoNum.text = "1" + " / " + moreInfoStoryEntity.attachments.size
                photoNum.visible(moreInfoStoryEntity.attachments.size > 1)
                photoRecycler.apply {
                    visible()
                    addGridItemDecoration(5.dp2Px(), 5.dp2Px())
                    layoutManager = LinearLayoutManager(this@DetailMoreInfoActivity,
                            LinearLayoutManager.HORIZONTAL,
                            false
                    )
                    // PagerSnapHelper.attachToRecyclerView throws IllegalStateException if the
                    // RecyclerView already has an OnFlingListener, so the listener is cleared
                    // first; the snap helper then makes the strip page one photo at a time.
                    onFlingListener = null
                    PagerSnapHelper().attachToRecyclerView(this)
                    adapter = MomentItemPicturePagerAdapter().also {
                        it.setList(moreInfoStoryEntity.attachments.toMutableList())
                        // Tapping a photo opens the browser at that index with every attachment
                        // tagged with the author id and attachment id; the content_id sent here is
                        // what onEvent later matches against PhotosNumberEvent.
                        it.setOnItemClickListener { _, _, position ->
                            val photos = mutableListOf<PhotoEntity>()
                            moreInfoStoryEntity.attachments.forEach { att ->
                                photos.add(
                                        PhotoEntity(url = att.url).apply {
                                            userId = moreInfoStoryEntity.userId
                                            attachId = att.id
                                        }
                                )
                            }
                            val owner = UserEntity(userId = moreInfoStoryEntity.userId)
                            go("/common/photoBrowser") {
                                withString(
                                        "photos",
                                        JsonUtil.toJson(photos)
                                )
                                withInt("index", position)
                                withString("user_entity", JsonUtil.toJson(owner))
                                withBoolean("is_preview", false)
                                withBoolean("IS_BLOCK_FINISH_PAGE", true)
                                withBoolean("IS_SHOW_REPORT", true)
                                withString("content_id", moreInfoStoryEntity.categoryId.toString())
                            }
                        }
                    }
                    // The counter is rebuilt from the first visible item whenever the scroll state
                    // changes; if the first visible position is 2 of 4 items, it reads "3 / 4".
                    addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                            super.onScrollStateChanged(recyclerView, newState)
                            photoNum.text =
                                    ((recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() + 1).toString() + " / " + (recyclerView.adapter?.itemCount
                                            ?: 0)
                        }
                    })
                }
            }
        }
    }

    /**
     * Pages of 20 are requested with the number of comments already loaded as the offset, so after
     * 20 loaded the next call asks from offset 20. New items are appended and the story's comment
     * list is synced, and load-more is finished in onComplete.
     */
    private fun request() {
        ApiService.api.getMoreInfoComments(
                categoryName,
                20,
                moreInfoStoryEntity.userId,
                adapter.data.size
        )
                .compose(RxUtil.ioMain())
                .subscribe(
                        HttpResultSubscriber(
                                onSuccess = {
                                    dataLoading.showContentView()
                                    adapter.addData(it.toMutableList())
                                    moreInfoStoryEntity.comments = adapter.data
                                },
                                onComplete = {
                                    smartRefresh.finishLoadMore()
                                })
                )
    }

    /**
     * type is the new isVoted value, 1 to like and 0 to unlike; both callbacks are empty.
     */
    private fun like(type: Int, item: MoreInfoStoryEntity) {
        ApiService.api.moreInfoVote(
                item.categoryId.toString(),
                item.userId,
                type
        )
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this, onSuccess = {}, onError = {}))
    }

    /**
     * On success the local comment is built from the input field's current text, the commentId
     * returned by the server, and the logged-in user, which the !! requires to exist. It is
     * inserted at the top, the input cleared and the counter raised by one.
     */
    private fun comment(item: MoreInfoStoryEntity, content: String) {
        ApiService.api.postMoreInfoComment(
                categoryName,
                item.userId,
                content
        )
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(onSuccess = {
                    val currentUser = UserManager.getInstance().getUser()
                    val comment = MoreInfoComment(
                            content = commentInput.text.toString()
                    ).apply {
                        commentId = it.commentId
                        userId = currentUser!!.userId
                        avatar = currentUser.avatar
                        username = currentUser.username
                    }
                    commentInput.text.clear()
                    adapter.addData(0, comment)
                    updateCommentCounter(true)
                }, onError = {
                    ToastUtils.textToast(it.message)
                }))
    }

    /**
     * Adds or subtracts num from the story's total; for example, a total of 5 becomes 3 when a
     * blocked user had 2 loaded comments. It then reapplies the singular/plural title rule, syncs
     * the comment list into the story and posts the updated state.
     */
    private fun updateCommentCounter(add: Boolean, num: Int = 1) {
        if (add) moreInfoStoryEntity.totalCommentNum += num
        else moreInfoStoryEntity.totalCommentNum -= num
        commentTitle.run {
            text = if (moreInfoStoryEntity.totalCommentNum > 1) {
                string(R.string.label_std_details_comments_num,
                        moreInfoStoryEntity.totalCommentNum.toString())
            } else {
                string(R.string.label_std_details_comment_num,
                        moreInfoStoryEntity.totalCommentNum.toString())
            }
            visible(moreInfoStoryEntity.totalCommentNum > 0)
        }
        moreInfoStoryEntity.comments = adapter.data
        EventBusHelper.post(MoreInfoStateEvent(moreInfoStoryEntity, categoryName))

    }

    /**
     * A block of the story's author closes the screen. A block of anyone else removes that user's
     * loaded comments and lowers the total by that number; if no comments are left, autoRefresh is
     * triggered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (event.isBlocked == 1) {
            if (moreInfoStoryEntity.userId == event.userId) {
                finish()
            } else {
                // The count must be taken before removeAll, because afterwards it would always be
                // zero.
                val blockUserSize = adapter.data.count {
                    it.userId == event.userId
                }
                updateCommentCounter(false, blockUserSize)
                adapter.data.removeAll { it.userId == event.userId }
                adapter.notifyDataSetChanged()
                if (adapter.data.isEmpty()) {
                    smartRefresh.autoRefresh()
                }
            }
        }
    }

    /**
     * Offers block and report for the story's author; it is reached only through the more icons.
     */
    private fun showBottomDialog(item: MoreInfoStoryEntity) {
        MoreDialog.Builder(this@DetailMoreInfoActivity)
                .apply {
                    addBlockItem {
                        block(item)
                    }
                    addReportItem {
                        report(item)
                    }
                }
                .cancelButton()
                .build().show()
    }

    /**
     * The dialog's left action receives an optional reason. On success the block event is posted
     * only when the server result is true, while the user's cached info is removed either way.
     */
    private fun block(item: MoreInfoStoryEntity) {
        BlockUserDialog(
                this@DetailMoreInfoActivity,
                leftAction = { content: String? ->
                    ApiService.api.blockUser(item.userId, content).compose(
                            RxUtil.ioMain())
                            .compose(withLoading())
                            .subscribe(HttpResultSubscriber(this, onSuccess = {
                                if (it.result) {
                                    EventBusHelper.post(
                                            UpdateUserStateEvent(
                                                    userId = item.userId,
                                                    isBlocked = 1
                                            )
                                    )
                                }
                                UserManager.getInstance().removeUserInfo(item.userId)
                            }, onError = {
                                ToastUtils.textToast(it.message)
                            }))
                },
                reportAction = {
                    report(item)
                }
        ).show()
    }

    /**
     * After confirmation the comment is deleted on the server, and on success the row at the
     * captured position is removed and the total lowered by one.
     */
    private fun deleteComment(position: Int, commentId: String) {
        CustomAlertDialog(
                this@DetailMoreInfoActivity,
                content = string(com.ralrofen.common.R.string.delete_blog_moment_comments_tips),
                leftText = string(com.ralrofen.common.R.string.label_NO),
                rightText = string(com.ralrofen.common.R.string.label_YES),
                leftBtnColor = com.ralrofen.common.R.color.color_888888,
                rightBtnColor = com.ralrofen.common.R.color.text_theme,
                leftAction = {},
                rightAction = {
                    ApiService.api.deleteMoreInfoComments(commentId)
                            .compose(RxUtil.ioMain())
                            .compose(withLoading())
                            .subscribe(
                                    HttpResultSubscriber(this, onSuccess = {
                                        adapter.removeAt(position)
                                        updateCommentCounter(false)
                                    }, onError = {
                                        ToastUtils.textToast(it.message)
                                    }))
                }).show()
    }

    /**
     * Opens the report route carrying only the story author's user id.
     */
    private fun report(item: MoreInfoStoryEntity) {
        go("/setting/report_feedback", this@DetailMoreInfoActivity) {
            withString("user_id", item.userId)
        }
    }

    /**
     * Inner class so its rows can call the activity's deleteComment, blockComment and
     * reportComment.
     */
    inner class MoreInfoCommentAdapter : BaseQuickAdapter<MoreInfoComment, BaseViewHolder>(
            R.layout.item_more_info_comment
    ) {
        override fun convert(holder: BaseViewHolder, item: MoreInfoComment) {
            holder.getView<ImageView>(R.id.iv_avatar).apply {
                load(if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatar,
                        option = "option_circle", isAvatar = true)
                click {
                    goProfile(
                            userId = item.userId,
                            from = "",
                            hidden = item.needHidden(),
                            context = context
                    )
                }
            }
            holder.getView<TextView>(R.id.tv_username).apply {
                // Names are lowercased with Locale.ROOT so the result does not vary with the
                // device language.
                text = item.username.lowercase(Locale.ROOT)
                if (item.needHidden()) {
                    setTextColor(context.color(com.ralrofen.common.R.color.color_888888))
                } else {
                    setTextColor(context.color(com.ralrofen.common.R.color.text_theme))
                }
            }
            holder.getView<ExpandableTextView>(R.id.tv_comment)
                    .setOriginalText(item.content)
            holder.getView<ImageView>(R.id.iv_more).apply {
                click {
                    // The !! requires a logged-in user. Your own comment offers only delete;
                    // anyone else's offers block and report.
                    val isSelf = item.userId == UserManager.getInstance().getUser()!!.userId
                    MoreDialog.Builder(this.context).apply {
                        if (isSelf) {
                            addDeleteItem {
                                // bindingAdapterPosition is read when the menu item is tapped, not
                                // at bind time, so it follows rows inserted at the top after
                                // binding.
                                deleteComment(holder.bindingAdapterPosition, item.commentId)
                            }
                        } else {
                            addBlockItem {
                                blockComment(item.userId)
                            }
                            addReportItem {
                                reportComment(item.userId)
                            }
                        }
                    }.cancelButton().build()
                            .show()
                }
            }
        }
    }

    /**
     * Same flow as block() but for a comment's author; the posted event reaches
     * onUpdateUserStateEvent here, which strips that user's comments from the list.
     */
    private fun blockComment(userId: String) {
        BlockUserDialog(this@DetailMoreInfoActivity, leftAction = { content: String? ->
            ApiService.api.blockUser(userId, content).compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this@DetailMoreInfoActivity, onSuccess = {
                        if (it.result) {
                            EventBusHelper.post(UpdateUserStateEvent(
                                    userId = userId,
                                    isBlocked = 1
                            ))
                        }
                        UserManager.getInstance().removeUserInfo(userId)
                    }, onError = {
                        ToastUtils.textToast(it.message)
                    }))
        }, reportAction = {
            reportComment(userId)
        }).show()
    }

    private fun reportComment(userId: String) {
        go("/setting/report_feedback", this@DetailMoreInfoActivity) {
            withString(
                    "user_id",
                    userId
            )
        }
    }

    /**
     * The keyboard is hidden for touches outside the input and send button, and the event is still
     * passed on so the touch is handled normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        hideInputWhenTouchOtherView(ev, mutableListOf(commentInput, sendComment))
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Order matters: unsent text triggers the discard dialog first, then a full-screen video is
     * returned to normal, and only after both is SubscribedStatusEvent posted and the screen
     * closed.
     */
    override fun onBackPressed() {
        if (commentInput.text.replace("\\s".toRegex(), "").isNotEmpty()) {
            showWarnDialog()
            return
        }

        //先返回正常状态
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        EventBusHelper.post(SubscribedStatusEvent(moreInfoStoryEntity, categoryName))

        super.onBackPressed()
    }

    /**
     * Pauses the shared video player whenever the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        GSYVideoManager.onPause()
    }

    /**
     * Resumes the shared player when the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        GSYVideoManager.onResume(false)
    }

    /**
     * Unregisters from events and releases every video held by the shared GSYVideoManager before
     * normal teardown.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        GSYVideoManager.releaseAllVideos()
        super.onDestroy()
    }

    /**
     * Unregisters as soon as finish is requested, before onDestroy, so events posted while the
     * screen is closing are not delivered to it.
     */
    override fun finish() {
        EventBusHelper.unregister(this)
        super.finish()
    }

    /**
     * Handles only events whose contentId matches this story's categoryId, the content_id given to
     * the photo browser. It scrolls to that photo and updates the counter, so index 2 of 5 shows
     * "3 / 5"; any exception is printed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PhotosNumberEvent) {
        if (moreInfoStoryEntity.categoryId.toString() != event.contentId) {
            return
        }
        try {
            photoRecycler.scrollToPosition(event.photoIndex)
            photoNum.text = "${event.photoIndex + 1} / ${photoRecycler.adapter?.itemCount ?: 0}"
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Binds each attachment's URL with no corner radius and always hides the item's llBg view.
     */
    inner class MomentItemPicturePagerAdapter :
            BaseQuickAdapter<AttachmentEntity, BaseViewHolder>(
                    com.ralrofen.moment.R.layout.item_moment_picture
            ) {
        override fun convert(holder: BaseViewHolder, item: AttachmentEntity) {
            holder.getView<ImageView>(com.ralrofen.moment.R.id.iv).load(item.url, option = "option_normal", radius = 0)
            holder.getView<View>(com.ralrofen.moment.R.id.llBg).gone()
        }
    }
}
