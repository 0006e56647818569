/*
 * Shows one success story passed in as JSON under the "info_entity" extra: the author header, a
 * photo pager, the story text, the like state and a comment list. It also handles posting,
 * deleting, blocking and reporting. initView parses the extra first and stops if it is missing. It
 * then wires each section from the single successStoryEntity, which every later handler reads and
 * changes. Like toggles and comment count changes update that entity and post
 * SuccessInfoStateEvent with it. Blocking a user posts UpdateUserStateEvent, which this activity
 * also receives through EventBus to close itself or drop that user's comments.
 */
package com.ralrofen.module_center.success_story

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.bold
import androidx.core.text.buildSpannedString
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.MoreInfoComment
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.SuccessStoryEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.SuccessInfoStateEvent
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
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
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
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

class SuccessStoryInfoActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_detail_more_info

    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter

    private val avatar: ImageView by bind(R.id.ic_avatar)
    private val name: TextView by bind(R.id.tv_username)
    private val info: TextView by bind(R.id.tv_info)
    private val content: TextView by bind(R.id.tv_content)
    private val likeCount: TextView by bind(R.id.tv_like_count)
    private val likeIcon: LikeAnimView by bind(R.id.iv_like)
    private val commentList: RecyclerView by bind(R.id.commentList)
    private val commentTitle: TextView by bind(R.id.tv_comment_title)
    private val videoDuration: TextView by bind(R.id.videoDuration)
    private val commentInput: EditText by bind(R.id.et_comment)
    private val sendComment: TextView by bind(R.id.tv_post)
    private val smartRefresh: SmartRefreshLayout by bind(R.id.smartRefresh)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val ivMore: ImageView by bind(R.id.ic_more)
    private val photoRecycler: RecyclerView by bind(R.id.photos)
    private val photoNum: TextView by bind(R.id.photo_num)
    private val nsvRoot: NestedScrollView by bind(R.id.nsv_root)
    private val ivBookMark: ImageView by bind(R.id.iv_bookmark)
    private val tvBookMark: TextView by bind(R.id.tv_bookmark)
    private val flMedia: ConstraintLayout by bind(R.id.flMedia)
    private val tvSmallerContent: TextView by bind(R.id.tv_smallerContent)

    /**
     * Comment list adapter. Its data list is the live list that updateCommentCounter copies back
     * into the entity's comments.
     */
    private val adapter = CommentAdapter()
    /**
     * Set only by initExtra. Every method below reads it, which holds only after initView passes
     * its isInitialized check.
     */
    private lateinit var successStoryEntity: SuccessStoryEntity
    override fun initView() {
        // Subscribes this activity to UpdateUserStateEvent, which is handled in
        // onUpdateUserStateEvent.
        EventBusHelper.register(this)
        initExtra()
        // initExtra calls finish() when the extra is empty but leaves the entity unset. This
        // return skips the rest of setup, which would otherwise throw on the lateinit access.
        if (!::successStoryEntity.isInitialized) return

        initToolBar()

        initCommentList()

        initSmartRefresh()
        initPhoto()

        // Hidden profiles get the placeholder avatar, a grey name and no info line. The same flag
        // is passed to goProfile, so the profile screen opens in hidden mode.
        val isHideProfile = successStoryEntity.profile?.isHideProfile() == true
        avatar.load(
            if (isHideProfile) com.ralrofen.common.R.drawable.hidden_circle else successStoryEntity.profile?.avatar,
            "option_circle",
            isAvatar = true
        )
        avatar.click {
            goProfile(userId = successStoryEntity.userId, from = "", hidden = isHideProfile, context = this)
        }
        name.text = successStoryEntity.username
        // With the info line gone, the name's bottom is tied to the avatar's bottom. Setting it to
        // UNSET in the other branch removes that constraint again.
        if (isHideProfile) {
            name.setTextColor(name.context.color(com.ralrofen.common.R.color.color_888888))
            (name.layoutParams as ConstraintLayout.LayoutParams).bottomToBottom = R.id.ic_avatar
        } else {
            name.setTextColor(name.context.color(com.ralrofen.common.R.color.text_theme))
            (name.layoutParams as ConstraintLayout.LayoutParams).bottomToBottom = ConstraintLayout.LayoutParams.UNSET
        }
        name.click {
            goProfile(userId = successStoryEntity.userId, from = "", hidden = isHideProfile, context = this)
        }
        info.visible(!isHideProfile)
        // Tapping the info line reuses the name's click handler, so both open the same profile.
        info.click {
            name.performClick()
        }
        info.text = buildInfo(successStoryEntity)

        content.text = successStoryEntity.content

        // The subject is shown in bold, directly followed by the relationship with a leading #.
        // For example, subject "Met online" and relationship "Dating" give Met online#Dating.
        tvSmallerContent.text = buildSpannedString {
            bold { append(successStoryEntity.subject) }
            append("#${successStoryEntity.relationship}")
        }

        // The plural string is used only above one; zero and one use the singular form. At zero
        // the title is hidden entirely. updateCommentCounter repeats the same rule.
        commentTitle.text = if (successStoryEntity.totalCommentNum > 1)
            R.string.label_std_details_comments_num.string(successStoryEntity.totalCommentNum.toString())
        else
            R.string.label_std_details_comment_num.string(successStoryEntity.totalCommentNum.toString())
        if (successStoryEntity.totalCommentNum > 0) {
            commentTitle.visible()
        } else {
            commentTitle.gone()
        }

        //点赞
        likeIcon.isSelected = successStoryEntity.isVoted == 1
        // The toggle is applied locally before the request: isVoted flips between 0 and 1 and
        // voteCnt moves by one. For example, voteCnt 3 with isVoted 0 becomes 4 with isVoted 1. At
        // zero the count is made invisible rather than gone, so its space in the layout is kept.
        likeIcon.click {
            needVerify(this) {
                val vote = if (successStoryEntity.isVoted == 0) 1 else 0
                successStoryEntity.isVoted = vote
                likeIcon.isSelected = vote == 1
                if (vote == 0) {
                    successStoryEntity.voteCnt -= 1
                } else {
                    successStoryEntity.voteCnt += 1
                }
                likeCount.text = successStoryEntity.voteCnt.toString()
                if (successStoryEntity.voteCnt == 0) {
                    likeCount.invisible()
                } else {
                    likeCount.visible()
                }
                // Posts the changed entity so listeners can update their own copy of this story.
                EventBusHelper.post(SuccessInfoStateEvent(successStoryEntity))
                like(vote, successStoryEntity)
            }
        }
        likeCount.text = successStoryEntity.voteCnt.toString()
        if (successStoryEntity.voteCnt == 0) {
            likeCount.invisible()
        } else {
            likeCount.visible()
        }
        likeCount.keepOriginTextSize(15f)

        //评论按钮
        commentInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Send is enabled only when the input has non-whitespace text. trim() drops
                // leading and trailing whitespace, so "  " keeps the button disabled.
                sendComment.isEnabled = commentInput.text.trim().isNotEmpty()
            }
        })
        sendComment.click {
            needVerify(this) {
                hiddenInputMethod(this)
                // The untrimmed text is sent. comment() reads the input again on success to build
                // the local item.
                comment(successStoryEntity, commentInput.text.toString())
            }
        }

        // The in-content more button is hidden; the toolbar's right icon opens the same dialog.
        ivMore.visible(false)
        ivMore.click {
            showBottomDialog(successStoryEntity)
        }

        // Bookmarking is not offered on this screen.
        tvBookMark.gone()
        ivBookMark.gone()
    }

    private fun initPhoto() {
        // The counter starts at the first page and shows only for more than one attachment. For
        // example, 3 attachments show 1 / 3.
        photoNum.text = "1 / ${successStoryEntity.attachments.size}"
        photoNum.visible(successStoryEntity.attachments.size > 1)
        photoRecycler.visible()
        photoRecycler.addGridItemDecoration(5.dp2Px(), 5.dp2Px())
        val manager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        photoRecycler.layoutManager = manager
        // The fling listener is cleared first because attachToRecyclerView throws
        // IllegalStateException if the RecyclerView already has one set.
        photoRecycler.onFlingListener = null
        // Each swipe settles on exactly one photo, so findFirstVisibleItemPosition below matches
        // the page being shown.
        PagerSnapHelper().attachToRecyclerView(photoRecycler)
        photoRecycler.adapter = MomentItemPicturePagerAdapter().apply {
            setList(successStoryEntity.attachments.toMutableList())
            // Builds the browser's photo list from all attachments, not just the tapped one, and
            // passes position as the starting index. The author's id is set on each photo and on
            // the user entity.
            setOnItemClickListener { _, _, position ->
                val list = successStoryEntity.attachments.map {
                    PhotoEntity(url = it.url).apply {
                        this.userId = successStoryEntity.userId
                        this.attachId = it.id
                    }
                }
                val user = UserEntity(userId = successStoryEntity.userId)

                go("/common/photoBrowser") {
                    withString("photos", JsonUtil.toJson(list))
                    withInt("index", position)
                    withString("user_entity", JsonUtil.toJson(user))
                    withBoolean("is_preview", false)
                    withBoolean("IS_BLOCK_FINISH_PAGE", true)
                    withBoolean("IS_SHOW_REPORT", true)
                }
            }
        }
        photoRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Updated on every scroll state change. Positions are zero-based, so one is added;
                // the second of three pages shows 2 / 3.
                photoNum.text =
                    "${(recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition().plus(1)} / ${recyclerView.adapter?.itemCount ?: 0}"
            }
        })
    }

    /**
     * A header and footer are installed, but refresh and load-more are both disabled, so the empty
     * load-more listener is never triggered.
     */
    private fun initSmartRefresh() {
        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        smartRefresh.setEnableRefresh(false)
        smartRefresh.setEnableLoadMore(false)
        smartRefresh.setOnLoadMoreListener {

        }
    }

    /**
     * Parses the JSON extra into the entity. An absent or empty extra finishes the activity
     * without setting the entity, which initView detects through isInitialized.
     */
    private fun initExtra() {
        val intent = intent
        val s = intent.getStringExtra("info_entity") ?: ""
        if (s.isNotEmpty()) {
            successStoryEntity = JsonUtil.fromJson(s, SuccessStoryEntity::class.java)
        } else
            finish()
    }

    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        // Any refresh still running is ended before the header and footer are replaced.
        smartRefresh.apply { if (isRefreshing) finishRefresh() }
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }

    private fun initToolBar() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            // All whitespace is removed before the check, so a draft of only spaces or newlines
            // closes the screen without the warning.
            if (commentInput.text.replace("\\s".toRegex(), "").isEmpty()) {
                finish()
            } else {
                showWarnDialog()
            }
        }
        toolbar.center(com.ralrofen.common.R.string.details_upper.string(), com.ralrofen.common.R.color.text_theme).click {
            // Tapping the title scrolls the content back to the top.
            nsvRoot.scrollTo(0, 0)
        }
        toolbar.right(com.ralrofen.common.R.drawable.icon_more).apply {
            // The menu offers only block and report, so it is hidden on the viewer's own story.
            // With no current user the comparison is true and the icon shows.
            visible(successStoryEntity.userId != UserManager.getInstance().getUser()?.userId)
            click {
                showBottomDialog(successStoryEntity)
            }
        }
    }

    private fun initCommentList() {
        commentList.vertical()
        commentList.adapter = adapter.apply {
            val emptyView = UIHelper.inflate(this@SuccessStoryInfoActivity, com.ralrofen.module_center.R.layout.layout_comment_empty_view)
            emptyView.findViewById<TextView>(R.id.tvEmptyContent).text = R.string.label_help_center_no_comments.string()
            setEmptyView(emptyView)
            setList(successStoryEntity.comments)
        }
    }

    private fun showWarnDialog() {
        // The callback runs finish(), discarding the draft comment.
        CustomAlertDialog.getCommentTipsDialog(this) {
            finish()
        }.show()
    }

    /**
     * Both actions target the story's author, not a comment.
     */
    private fun showBottomDialog(item: SuccessStoryEntity) {
        MoreDialog.Builder(this)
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
     * The dialog's left action sends the block request with the chosen reason; its report action
     * opens the report screen for the same user.
     */
    private fun block(item: SuccessStoryEntity) {
        BlockUserDialog(this, leftAction = { reason ->
            ApiService.api
                .blockUser(item.userId, reason)
                .compose(RxUtil.ioMain())
                .compose(this@SuccessStoryInfoActivity.withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    // The event is posted only when result is true, but the cached user info is
                    // removed on any success response. Because the blocked user is the author,
                    // onUpdateUserStateEvent then closes this screen.
                    if (it.result)
                        EventBusHelper.post(UpdateUserStateEvent(userId = item.userId, isBlocked = 1))
                    UserManager.getInstance().removeUserInfo(item.userId)
                }, {
                    ToastUtils.textToast(it.message)
                }))
        }, reportAction = {
            report(item)
        })
            .show()
    }

    private fun report(item: SuccessStoryEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
        }
    }

    /**
     * The row is removed locally and the count lowered only after the server confirms the delete.
     * position is the holder's bindingAdapterPosition read when delete was chosen.
     */
    private fun deleteComment(position: Int, commentId: String) {
        CustomAlertDialog(
            this,
            content = com.ralrofen.common.R.string.delete_blog_moment_comments_tips.string(),
            leftText = com.ralrofen.common.R.string.label_NO.string(),
            rightText = com.ralrofen.common.R.string.label_YES.string(),
            leftBtnColor = com.ralrofen.common.R.color.color_888888,
            rightBtnColor = com.ralrofen.common.R.color.text_theme,
            canceledOutSide = false,
            leftAction = {
            },
            rightAction = {
                ApiService.api.deleteSuccessStoryComments(commentId)
                    .compose(RxUtil.ioMain())
                    .compose(this@SuccessStoryInfoActivity.withLoading())
                    .subscribe(HttpResultSubscriber(this@SuccessStoryInfoActivity, {
                        adapter.removeAt(position)
                        updateCommentCounter(false)
                    }, { error ->
                        ToastUtils.textToast(error.message)
                    }))
            }
        ).show()
    }

    /**
     * Moves totalCommentNum by count: 1 for a single post or delete, or the number of removed
     * comments after a block. It then copies the adapter list into the entity, redraws the title
     * with the singular and plural rule from initView, and posts the entity. For example, 2
     * comments minus 1 gives 1 and the singular label.
     */
    private fun updateCommentCounter(isAddComment: Boolean, count: Int = 1) {
        if (isAddComment) {
            successStoryEntity.totalCommentNum += count
        } else {
            successStoryEntity.totalCommentNum -= count
        }
        successStoryEntity.comments = adapter.data
        commentTitle.text = if (successStoryEntity.totalCommentNum > 1)
            R.string.label_std_details_comments_num.string(successStoryEntity.totalCommentNum.toString())
        else
            R.string.label_std_details_comment_num.string(successStoryEntity.totalCommentNum.toString())
        commentTitle.visible(successStoryEntity.totalCommentNum > 0)
        EventBusHelper.post(SuccessInfoStateEvent(successStoryEntity))
    }

    /**
     * Same flow as block() but for a commenter. The resulting event removes that user's comments
     * through onUpdateUserStateEvent.
     */
    private fun blockComment(userId: String) {
        BlockUserDialog(this, leftAction = { reason ->
            ApiService.api
                .blockUser(userId, reason)
                .compose(RxUtil.ioMain())
                .compose(this@SuccessStoryInfoActivity.withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    if (it.result)
                        EventBusHelper.post(UpdateUserStateEvent(userId = userId, isBlocked = 1))
                    UserManager.getInstance().removeUserInfo(userId)
                }, {
                    ToastUtils.textToast(it.message)
                }))
        }, reportAction = {
            reportComment(userId)
        })
            .show()
    }

    /**
     * Sends the new vote state (1 liked, 0 not) for the story. Both callbacks are empty, so the
     * count on screen stays as the click handler set it, whatever the server answers.
     */
    private fun like(status: Int, item: SuccessStoryEntity) {
        ApiService.api.successStoreVote(status, item.storyId).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
            }, {
            }))
    }

    private fun reportComment(userId: String) {
        go("/setting/report_feedback", this) {
            withString("user_id", userId)
        }
    }

    /**
     * Joins age and the gender label. For example, age 28 with label L gives "28, L". A missing
     * gender key is looked up as 0L, and an empty label is left out so only the age remains.
     */
    private fun buildInfo(item: SuccessStoryEntity): String {
        val sb = StringBuilder().apply {
            val gender = TypeConfig.getInstance().typeGender.getValueByKey(item.profile?.gender ?: 0L, true)
            append("${item.profile?.age}")
            if (gender.isNotEmpty()) {
                append(", $gender")
            }
        }
        return sb.toString()
    }

    /**
     * On success the local comment takes the text from the input field and the returned ret as
     * commentId. It must be built before the input is cleared. It is inserted at the top, and then
     * the counter is raised by one.
     */
    private fun comment(item: SuccessStoryEntity, content: String) {
        ApiService.api.postSuccessStoryComments(content, item.storyId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                val user = UserManager.getInstance().getUser()
                val comment = MoreInfoComment(content = commentInput.text.toString()).apply {
                    commentId = it.ret.toString()
                    userId = user!!.userId
                    avatar = user.avatar
                    username = user.username
                }
                commentInput.text.clear()
                adapter.addData(0, comment)
                updateCommentCounter(true)
            }, onError = {
                ToastUtils.textToast(it.message)
            }))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Only block events are handled. If the author was blocked, the screen closes. Otherwise
        // that user's comments are counted, removed and subtracted from the total; 2 of 5 by that
        // user leave 3. Counting must come before removeAll. notifyDataSetChanged is needed
        // because the adapter list is edited directly.
        if (event.isBlocked == 1) {
            if (successStoryEntity.userId == event.userId) {
                finish()
            } else {
                val totalSize = adapter.data.count {
                    it.userId == event.userId
                }
                adapter.data.removeAll {
                    it.userId == event.userId
                }
                updateCommentCounter(false, totalSize)
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Binds one comment row. Hidden authors get the placeholder avatar and a grey name. The row's
     * menu offers delete for the viewer's own comments, or block and report for anyone else's.
     */
    inner class CommentAdapter : BaseQuickAdapter<MoreInfoComment, BaseViewHolder>(R.layout.item_more_info_comment) {
        override fun convert(holder: BaseViewHolder, item: MoreInfoComment) {
            holder.getView<ImageView>(R.id.iv_avatar).apply {
                val holderTips = if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatar
                this.load(holderTips, "option_circle", isAvatar = true)
                this.click {
                    goProfile(userId = item.userId, from = "", hidden = item.needHidden(), context = context)
                }
            }
            holder.getView<TextView>(R.id.tv_username).apply {
                // Lowercasing with the root locale keeps the result the same on every device
                // language, for example no dotless i under Turkish.
                text = item.username.lowercase(Locale.ROOT)
                if (item.needHidden()) {
                    setTextColor(context.color(com.ralrofen.common.R.color.color_888888))
                } else {
                    setTextColor(context.color(com.ralrofen.common.R.color.text_theme))
                }
            }
            holder.getView<ExpandableTextView>(R.id.tv_comment).setOriginalText(item.content)
            holder.getView<ImageView>(R.id.iv_more).apply {
                click {
                    // Ownership is checked against the current user when the menu is tapped, not
                    // when the row is bound.
                    val isMine = item.userId == UserManager.getInstance().getUser()?.userId
                    MoreDialog.Builder(this.context)
                        .apply {
                            if (isMine) {
                                addDeleteItem {
                                    // The position is read only when delete is chosen, so it
                                    // accounts for comments inserted at the top after the row was
                                    // bound.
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
                        }
                        .cancelButton()
                        .build().show()
                }
            }
        }

    }

    /**
     * Story photo pages use the shared moment picture layout. Each attachment loads its url with
     * no corner radius, and the llBg view is hidden.
     */
    inner class MomentItemPicturePagerAdapter : BaseQuickAdapter<AttachmentEntity, BaseViewHolder>(com.ralrofen.moment.R.layout.item_moment_picture) {
        override fun convert(holder: BaseViewHolder, item: AttachmentEntity) {
            holder.getView<ImageView>(com.ralrofen.moment.R.id.iv).load(item.url, "option_normal", radius = 0)
            holder.getView<View>(com.ralrofen.moment.R.id.llBg).gone()
        }

    }
}
