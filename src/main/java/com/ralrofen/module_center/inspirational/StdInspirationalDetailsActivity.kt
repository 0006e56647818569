/*
 * Shows one inspirational story passed in the launching intent: the author header, the story text
 * and advice, a horizontal photo pager, likes, and a paged comment list with a post box. initView
 * reads the entity and runs the init steps, which all read and change the single held storyEntity.
 * Comments, voters, the comment count and the photo scroll position are changed locally, and other
 * screens are told through EventBus events. Network calls go through ApiService with
 * RxUtil.ioMain, so their callbacks update views on the main thread. The activity registers on the
 * event bus as soon as it starts, unregisters in onDestroy, and closes itself when the story's
 * author is blocked.
 */
package com.ralrofen.module_center.inspirational

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.internal.LinkedTreeMap
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.InspirationalSortManager
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.StdInspirationalStoryEntity
import com.ralrofen.common.data.entity.TreatmentStoryComment
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.data.entity.Voter
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.LeaveCommentDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.TreatmentStoryEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.view.CustomTreatmentStoryItemView
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.R as LibsR
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.ralrofen.module_center.treatment.StdTreatmentStoryCommentAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

/**
 * Expects a serializable StdInspirationalStoryEntity under the "story_entity" extra and an
 * optional "key_show_keyboard" boolean. Without the entity it finishes at once and never runs the
 * init steps.
 */
class StdInspirationalDetailsActivity : BaseActivity() {

    private val ivAvatar: ImageView by bind(R.id.iv_avatar)
    private val tvName: TextView by bind(R.id.tv_name)
    private val tvLocation: TextView by bind(R.id.tv_location)
    private val ibMore: ImageButton by bind(R.id.ib_more)

    private val tvTitle: TextView by bind(R.id.tvStoryTitle)
    private val tvContent: ExpandableTextView by bind(R.id.tvContent)
    private val tvAdviceTitle: TextView by bind(R.id.tvAdviceTitle)
    private val tvAdviceContent: ExpandableTextView by bind(R.id.tvAdviceContent)

    private val ivHeart: LikeAnimView by bind(R.id.iv_like)
    private val tvLikeCount: TextView by bind(R.id.tv_like_count)
    private val recyclerComments: RecyclerView by bind(R.id.recycler_comments)
    private val etComment: EditText by bind(R.id.et_comment)
    private val tvPost: TextView by bind(R.id.tv_post)
    private val refreshLayout: SmartRefreshLayout by bind(R.id.refresh)
    private val rvPhotos: RecyclerView by bind(R.id.rvPhotos)
    private val tvPhotoNum: TextView by bind(R.id.tvPhotoNum)
    private val nsvRoot: NestedScrollView by bind(R.id.nsv_top)

    /**
     * This label lives in the adapter's header view, so it exists only after initRecyclerComments
     * has inflated that header. setCommentCount must not run before then.
     */
    private lateinit var tvCommentCount: TextView
    private lateinit var commentsAdapter: StdTreatmentStoryCommentAdapter
    /**
     * Assigned only when the intent carries a story. Every init step and event handler reads it,
     * and none of them runs on the finish() path.
     */
    private lateinit var storyEntity: StdInspirationalStoryEntity
    /**
     * Holds the 1-based page of comments last requested. The load-more listener raises it before
     * fetching, and loadComments steps it back on failure, so a failed request for page 3 returns
     * it to 2.
     */
    private var pageNum: Int = 1

    private var replyTemp = ""  // 当前回复的内容
    /**
     * Copied from the author profile in initHeader. initToolBar reads it to hide the toolbar's
     * more button on the user's own story, so initHeader must run first.
     */
    private var isMineStory: Boolean = false

    override fun getLayoutId(): Int = R.layout.activity_std_inspirational_details

    override fun initView() {
        // A missing extra gives null, which falls through to finish() below.
        val entity = intent.getSerializableExtra("story_entity") as StdInspirationalStoryEntity?
        EventBusHelper.register(this)
        entity?.let {
            storyEntity = it
            // Order matters here. initHeader sets isMineStory before initToolBar reads it, and
            // initRecyclerComments builds the adapter and the count header that the comment, vote
            // and event code use later.
            initHeader()
            initToolBar()
            initContent()
            initLikeUsers()
            initRecyclerComments()
            initInputComment()
            if (intent.getBooleanExtra("key_show_keyboard", false)) {
                // The focus and keyboard request is posted 200 ms later through a LifecycleHandler
                // bound to this activity, not run inside initView itself.
                LifecycleHandler(this)
                    .postDelayed({
                        etComment.requestFocus()
                        showSoftInput(this, etComment)
                    }, 200)
            }

            initPhotoView()
        } ?: finish()
    }

    private fun initHeader() {
        // Picks the image in priority order. Anonymous stories always get the anonymous head, a
        // hidden profile gets the hidden placeholder, and only otherwise is the real avatar
        // loaded.
        ivAvatar.load(
            if (storyEntity.anonymous == "1")
                CommonR.drawable.icon_anonymous_head
            else if (storyEntity.profile.needHidden()) {
                CommonR.drawable.hidden_circle
            } else {
                storyEntity.profile.avatar
            },
            "option_circle",
            false,
            CommonR.drawable.svg_man_circle,
            CommonR.drawable.svg_man_circle
        )
        isMineStory = storyEntity.profile.isSelf
        // The real name is used only for non-anonymous stories. It is upper-cased with Locale.ROOT
        // when the username_need_cap resource flag is set, so the result does not depend on the
        // device locale.
        var name = StringUtils.deleteSugar(storyEntity.username)
        // Anonymous stories grey out both name and location, and hidden profiles grey out only the
        // name. The location line itself is hidden in both of these cases further down.
        if (storyEntity.anonymous == "1") {
            tvName.text = "Anonymous"
            tvName.setTextColor(color(CommonR.color.color_888888))
            tvLocation.setTextColor(color(CommonR.color.color_888888))
        } else {
            if (boolean_(CommonR.bool.username_need_cap)) name = name.uppercase(Locale.ROOT)
            tvName.text = name
            if (storyEntity.profile.needHidden()) {
                tvName.setTextColor(color(CommonR.color.color_888888))
            } else {
                tvName.setTextColor(color(CommonR.color.text_theme))
            }
            tvLocation.setTextColor(color(CommonR.color.text_theme))
        }

        // The disability display name is appended after a " | " separator only when it is
        // non-empty. For example, address "Paris" and name "X" give "Paris | X"; otherwise the
        // address stands alone.
        var displayName = InspirationalSortManager.instance.getDisplayName(storyEntity.disability)
        if (displayName.isNotEmpty()) {
            displayName = " | $displayName"
        }
        val address =
            storyEntity.profile.location.toDotAddress() + displayName

        val title = UserHelper.getAddress2Age2Gender(
            address,
            storyEntity.profile.age,
            storyEntity.profile.gender
        )
        tvLocation.visible(!storyEntity.profile.needHidden() && storyEntity.anonymous != "1")
        tvLocation.text = title

        // The header's own more button stays hidden even though its click is wired. The toolbar's
        // right button opens the same dialog.
        ibMore.visible(false)
        ibMore.click {
            showBottomDialog(storyEntity)
        }

        // Avatar, name and location share one click handler. Anonymous stories ignore the tap,
        // while hidden profiles still navigate and pass hidden=true to the profile screen.
        listOf(ivAvatar, tvName, tvLocation).clicks {
            if (storyEntity.anonymous == "1") return@clicks
            goProfile(
                userId = storyEntity.profile.userId,
                from = "blog",
                hidden = storyEntity.profile.needHidden(),
                context = this
            )
        }
    }

    private fun initContent() {
        tvTitle.text = storyEntity.subject
        // The body is shown only when it has text. It gets its text, is made visible and is
        // toggled once; empty text removes the view from the layout.
        if (storyEntity.text.isNotEmpty()) {
            tvContent.setOriginalText(storyEntity.text)
            tvContent.apply {
                visible()
                toggle()
            }
        } else {
            tvContent.gone()
        }

        // The advice heading and body are shown or hidden together, so empty advice leaves no
        // heading on its own.
        if (storyEntity.advice.isNotEmpty()) {
            tvAdviceTitle.visible()
            tvAdviceContent.apply {
                visible()
                toggle()
            }
            tvAdviceContent.setOriginalText(storyEntity.advice)
        } else {
            tvAdviceTitle.gone()
            tvAdviceContent.gone()
        }
    }

    private fun initLikeUsers() {
        // The heart starts from isVoted == 1. A click passes needVerify and then votes or unvotes
        // based on the heart's selected state, not on the entity field. addVoter and removeVoter
        // keep the two in step.
        ivHeart.isSelected = storyEntity.isVoted == 1
        ivHeart.click {
            needVerify(this) {
                if (!ivHeart.isSelected) voteStory() else unVote()
            }
        }
        // The label shows the size of the voters list, and is blank rather than "0" when nobody
        // has liked the story.
        if (storyEntity.voters.size > 0) {
            tvLikeCount.text = storyEntity.voters.size.toString()
        } else {
            tvLikeCount.text = ""
        }
    }

    private fun initRecyclerComments() {
        // Pull-to-refresh is off. Only load-more at the bottom fetches data, and it advances
        // pageNum before requesting the next page.
        refreshLayout.setEnableRefresh(false)
        refreshLayout.setOnLoadMoreListener {
            pageNum += 1
            loadComments()
        }

        commentsAdapter = StdTreatmentStoryCommentAdapter().apply {
            // Only these three child views report clicks. The more button offers deletion behind a
            // confirmation dialog, and the avatar and name open the commenter's profile unless the
            // comment is hidden.
            addChildClickViewIds(R.id.ibMore, R.id.ivAvatar, R.id.tvUserName)
            setOnItemChildClickListener { _, view, position ->
                val entity = getItem(position)
                when (view.id) {
                    R.id.ibMore -> { // 评论的更多按钮
                        MoreDialog.Builder(this@StdInspirationalDetailsActivity)
                            .addDeleteItem {
                                CustomAlertDialog(
                                    context = this@StdInspirationalDetailsActivity,
                                    content = string(CommonR.string.delete_blog_moment_comments_tips),
                                    leftText = string(LibsR.string.label_CANCEL),
                                    rightText = string(CommonR.string.label_ok),
                                    canceledOutSide = false,
                                    leftAction = {},
                                    rightAction = {
                                        deleteComment(getItem(position))
                                    }).show()
                            }
                            .cancelButton()
                            .build()
                            .show()
                    }

                    R.id.ivAvatar, R.id.tvUserName -> {
                        if (entity.needHidden()) return@setOnItemChildClickListener
                        goProfile(userId = entity.userId, from = "blog")
                    }
                }
            }
        }
        // The rest of the class edits storyEntity.comments and then calls notifyDataSetChanged,
        // rather than using adapter add or remove methods.
        commentsAdapter.setNewInstance(storyEntity.comments)
        val headerView = UIHelper.inflate(this, R.layout.layout_comment_count)
        tvCommentCount = headerView.findViewById(R.id.tvCommentCount)
        // The count is set before the header is attached, so the header shows the right text from
        // its first layout.
        setCommentCount()
        commentsAdapter.addHeaderView(headerView)
        recyclerComments.adapter = commentsAdapter

        recyclerComments.layoutManager = LinearLayoutManager(this)
        // The first server page is fetched right away. Until it arrives, the list shows the
        // comments that came with the intent entity; a non-empty page 1 then replaces them.
        loadComments()
    }

    // 更新评论总数，可能本地加，可能本地减
    private fun setCommentCount() {
        // Chooses the plural or singular string. A count above 1 goes through formatter() into the
        // plural string, exactly 1 uses the singular string with the raw number, and 0 hides the
        // label. A negative count matches no branch and leaves the label as it was.
        when {
            storyEntity.commentCnt > 1 -> {
                tvCommentCount.visible()
                tvCommentCount.text = string(
                    R.string.label_std_details_comments_num,
                    storyEntity.commentCnt.formatter()
                )
            }

            storyEntity.commentCnt == 1 -> {
                tvCommentCount.visible()
                tvCommentCount.text = string(
                    R.string.label_std_details_comment_num,
                    storyEntity.commentCnt
                )
            }

            storyEntity.commentCnt == 0 -> tvCommentCount.gone()
        }
    }

    // 评论为空时显示
    private fun getCommentsEmptyView(): View {
        val parent = UIHelper.inflate(this, R.layout.layout_comment_empty_view)
        val tvEmptyContent: TextView = parent.findViewById(R.id.tvEmptyContent)
        // The prompt is upper-cased with Locale.ROOT. When the user's font scale is above 1.0,
        // every newline becomes a space, so the text wraps on its own instead of at fixed breaks.
        tvEmptyContent.text = string(CommonR.string.be_the_first_to_comment).uppercase(Locale.ROOT)
        if (UserManager.instance.userSetFontScale > 1.0f) {
            val content = tvEmptyContent.text.replace("\n".toRegex(), " ")
            tvEmptyContent.text = content
        }
        return parent
    }

    private fun initInputComment() {
        // Post starts in the muted colour. afterTextChanged switches it on, in the theme colour,
        // only when the trimmed text is not blank.
        tvPost.setTextColor(color(CommonR.color.text_sub_theme))
        etComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s?.trim().toString().isNotEmpty()) {
                    tvPost.isEnabled = true
                    tvPost.setTextColor(color(CommonR.color.text_theme))
                    // 处理@后面跟的用户名
                    if (replyTemp.isNotEmpty() && s?.trim().toString().contains(replyTemp)) {
                        // Strips the first occurrence of the reply prefix. If nothing is left, for
                        // example when the text is just the prefix, Post is disabled again.
                        val replyWord = s?.trim().toString().replaceFirst(replyTemp, "")
                        if (replyWord.isEmpty()) {
                            tvPost.isEnabled = false
                            tvPost.setTextColor(color(CommonR.color.text_sub_theme))
                        }
                    }
                } else {
                    tvPost.isEnabled = false
                    tvPost.setTextColor(color(CommonR.color.text_sub_theme))
                }
            }
        })
        // Input is capped at 4000 by LengthInputFilter. Assigning the array replaces any filters
        // the EditText already had.
        etComment.filters = arrayOf<InputFilter>(LengthInputFilter(4000))
        tvPost.click {
            needVerify(this) {
                // After needVerify lets the action through, whitespace-only text just hides the
                // keyboard instead of posting.
                if (etComment.text.trim().isEmpty()) {
                    hiddenInputMethod()
                    return@needVerify
                }
                postComment()
            }
        }
    }

    // 删除评论
    private fun deleteComment(commentEntity: TreatmentStoryComment) {
        // Local state changes only after the server reports success. The comment is removed, the
        // count drops by one, and other screens get an isDeleteComment event with the comment id.
        ApiService.api.deleteStdStoryComment(storyEntity.storyId, commentEntity.commentId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                storyEntity.comments.remove(commentEntity)
                storyEntity.commentCnt -= 1
                setCommentCount()
                commentsAdapter.notifyDataSetChanged()
                val event = TreatmentStoryEvent(
                    storyId = storyEntity.storyId,
                    isDeleteComment = true,
                    commentId = commentEntity.commentId
                )
                EventBusHelper.post(event)
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    private fun postComment() {
        // The new comment is built locally from the signed-in user and the trimmed text. If
        // getUser() returns null, none of these fields are set, including the content.
        val newItem = TreatmentStoryComment()
        val content = etComment.text.trim().toString()
        UserManager.instance.getUser()?.run {
            newItem.apply {
                username = this@run.username
                avatarThumb = this@run.avatar
                avatar = this@run.avatar
                userId = this@run.userId
                this.content = content
            }
        }
        ApiService.api.addStdStoryComment(storyEntity.storyId, content)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // The success payload is read as a Gson LinkedTreeMap. commentId is copied only
                // when the key is present; otherwise the local item keeps its default id.
                val map = it as LinkedTreeMap<*, *>
                if (map.containsKey("commentId")) {
                    newItem.commentId = map["commentId"] as String
                }
                storyEntity.commentCnt += 1
                storyEntity.commentCnt
                setCommentCount()
                // Index 0 puts the new comment first. The box is then cleared, its hint is reset,
                // and an isAddComment event carries the same object to other screens.
                storyEntity.comments.add(0, newItem)

                commentsAdapter.notifyDataSetChanged()
                etComment.text.clear()
                etComment.hint = string(CommonR.string.add_a_comment_cap)
                EventBusHelper.post(
                    TreatmentStoryEvent(
                        storyId = storyEntity.storyId,
                        isAddComment = true,
                        storyComment = newItem
                    )
                )
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    private fun showBottomDialog(item: StdInspirationalStoryEntity) {
        // Anonymous stories get no block entry, but the report entry is always added.
        MoreDialog.Builder(this)
            .apply {
                if (item.anonymous != "1") addBlockItem {
                    blockUser(item)
                }
                addReportItem {
                    report()
                }
            }
            .cancelButton()
            .build()
            .show()
    }

    // 举报
    private fun report() {
        // Passes the author's id and the literal "3" as type_report. For anonymous stories it also
        // sets hide_block.
        go("/setting/report_feedback", this) {
            withString("user_id", storyEntity.profile.userId)
            withString("type_report", "3")
            if (storyEntity.anonymous == "1") {
                withBoolean("hide_block", true)
            }
        }
    }

    private fun initToolBar() {
        // The back arrow and the system back both go through showBackDialog. Tapping the title
        // scrolls the page back to the top.
        toolbar.left(CommonR.drawable.icon_back).click {
            showBackDialog()
        }
        toolbar.center(string(R.string.label_details), CommonR.color.text_theme).click {
            nsvRoot.scrollTo(0, 0)
        }
        // This button is hidden on the user's own story, which relies on initHeader having already
        // set isMineStory.
        toolbar.right(CommonR.drawable.icon_more).apply {
            visible(!isMineStory)
        }.click {
            showBottomDialog(storyEntity)
        }
    }

    /**
     * super is not called, so back only leaves through the finish() calls in showBackDialog.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    private fun showBackDialog() {
        // A non-blank draft opens a confirmation dialog whose action finishes the activity. With
        // no draft, the activity finishes at once.
        if (etComment.text.trim().toString().isNotEmpty()) {
            LeaveCommentDialog(context = this) {
                finish()
            }.show()
        } else {
            finish()
        }
    }

    private fun loadComments() {
        // On error the page number is stepped back; onFinish still ends the load-more spinner.
        ApiService.api.getStdStoryCommentList(storyEntity.storyId, pageNum)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                commentsAdapter.removeEmptyView()
                if (it.list.isEmpty()) {
                    // Any empty page, including an empty later page, shows the empty-comment view.
                    // The removeEmptyView call above clears a previous one first.
                    commentsAdapter.setEmptyView(getCommentsEmptyView())
                } else {
                    // A non-empty first page replaces storyEntity.comments wholesale; later pages
                    // are appended. An empty page leaves the held list untouched and only sets the
                    // empty view.
                    if (pageNum == 1) storyEntity.comments.clear()
                    // Later pages are appended after the held comments. For example, if page 1
                    // returned 20 items, page 2's items start at index 20.
                    storyEntity.comments.addAll(it.list)
                    commentsAdapter.notifyDataSetChanged()
                }
                refreshLayout.finishLoadMore(0)
            }, onError = {
                if (pageNum > 1) pageNum -= 1
                ToastUtils.textToast(it.message)
            }, onComplete = { refreshLayout.finishLoadMore() }))
    }

    // 拉黑用户
    private fun blockUser(item: StdInspirationalStoryEntity) {
        // The dialog's left action receives the chosen reason and blocks the author. Its report
        // action opens the same report screen as the more menu.
        BlockUserDialog(this,
            leftAction = { reason ->
                ApiService.api.blockUser(item.profile.userId, reason)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, {
                        // Only a true result broadcasts the blocked state. On any successful
                        // response, though, the cached user info is removed and the screen closes.
                        if (it.result) {
                            val event = UpdateUserStateEvent(
                                userId = item.profile.userId, isBlocked = 1
                            )
                            EventBusHelper.post(event)
                        }
                        UserManager.instance.removeUserInfo(item.profile.userId)
                        finish()
                    }, { error -> ToastUtils.textToast(error.message) }))
            },
            reportAction = {
                report()
            }).show()
    }


    override fun onDestroy() {
        // Unregisters before super.onDestroy. This matches the registration in initView, which
        // happens even when the activity finishes straight away.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Blocking the story's author closes the screen. Any block event also strips that user's
        // comments below.
        if (event.userId == storyEntity.profile.userId && event.isBlocked == 1) {
            finish()
        }

        // Matches are gathered first and removed after the loop, so the list is not changed while
        // forEach walks it. The count drops by the number removed and is clamped at zero; for
        // example, 5 with 2 matches becomes 3.
        if (event.isBlocked == 1 && storyEntity.comments.isNotEmpty()) {
            val list = arrayListOf<TreatmentStoryComment>()
            storyEntity.comments.forEach {
                if (it.userId == event.userId) {
                    list.add(it)
                }
            }
            storyEntity.comments.removeAll(list)
            storyEntity.commentCnt -= list.size
            if (storyEntity.commentCnt < 0) {
                storyEntity.commentCnt = 0
            }
            commentsAdapter.notifyDataSetChanged()
            setCommentCount()
        }
    }

    /**
     * Updates are optimistic. addVoter sets the heart, count and voters list before the request; a
     * failure calls removeVoter to undo them, and success posts an isVote event with the voter
     * made here.
     */
    private fun voteStory() {
        val storyId = storyEntity.storyId
        val voter = addVoter()
        ApiService.api.voteStdStory(storyId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onError = {
                removeVoter()
            }, onSuccess = {
                val event = TreatmentStoryEvent(
                    storyId = storyEntity.storyId,
                    isVote = true,
                    voter = voter
                )
                EventBusHelper.post(event)
            }))
    }

    /**
     * Appends a voter built from the current user, whose fields stay default when there is no
     * user, and returns the last element, which is that voter. For example, 3 voters become 4 and
     * the label shows "4".
     */
    private fun addVoter(): Voter {
        storyEntity.isVoted = 1
        ivHeart.isSelected = true

        storyEntity.voters.add(
            Voter().apply {
                UserManager.instance.getUser()?.run {
                    username = this@run.username
                    avatarThumb = this@run.avatar
                    avatar = this@run.avatar
                    userId = this@run.userId
                }
            }
        )
        tvLikeCount.text = storyEntity.voters.size.toString()
        return storyEntity.voters[storyEntity.voters.lastIndex]
    }

    private fun removeVoter() {
        storyEntity.isVoted = 0
        ivHeart.isSelected = false

        // Removes every entry with the current user's id, not only the first one.
        storyEntity.voters.removeIf { UserManager.instance.getUser()?.userId == it.userId }
        if (storyEntity.voters.size > 0) {
            tvLikeCount.text = storyEntity.voters.size.toString()
        } else {
            tvLikeCount.text = ""
        }
    }

    /**
     * Mirrors voteStory. removeVoter runs before the request, which passes 0 as its second
     * argument; a failure re-adds the voter, and success posts isUnVote with a fresh Voter for the
     * current user.
     */
    private fun unVote() {
        val storyId = storyEntity.storyId
        removeVoter()
        ApiService.api.voteStdStory(storyId, 0)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onError = {
                addVoter()
            }, onSuccess = {
                val event = TreatmentStoryEvent(
                    storyId = storyEntity.storyId,
                    isUnVote = true,
                    voter = Voter().apply {
                        UserManager.instance.getUser()?.run {
                            username = this@run.username
                            avatarThumb = this@run.avatar
                            avatar = this@run.avatar
                            userId = this@run.userId
                        }
                    }
                )
                EventBusHelper.post(event)
            }))
    }

    fun initPhotoView() {
        // With no attachments, both the pager and the counter are hidden.
        if (storyEntity.attachments.isEmpty()) {
            rvPhotos.gone()
            tvPhotoNum.gone()
        } else {
            // 保存的位置越界时重置
            if (storyEntity.attachScrollPosition >
                storyEntity.attachments.size
            ) {
                storyEntity.attachScrollPosition = 0
            }

            // The counter is 1-based: a saved position of 2 with 5 photos shows "3/5". It is
            // visible only when there is more than one photo.
            tvPhotoNum.text =
                "${storyEntity.attachScrollPosition + 1}/${storyEntity.attachments.size}"
            rvPhotos.visible()

            if (storyEntity.attachments.size > 1) {
                tvPhotoNum.visible()
            } else {
                tvPhotoNum.gone()
            }

            val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            rvPhotos.layoutManager = layoutManager
            // SnapHelper.attachToRecyclerView throws if an OnFlingListener is already set, so the
            // listener is cleared before PagerSnapHelper is attached.
            rvPhotos.onFlingListener = null
            val snapHelper = PagerSnapHelper()
            snapHelper.attachToRecyclerView(rvPhotos)
            rvPhotos.adapter = StdStoryPhotoPagerAdapter(this).apply {
                // toMutableList hands the adapter its own list, separate from
                // storyEntity.attachments.
                setNewInstance(storyEntity.attachments.toMutableList())
                notifyDataSetChanged()
                setOnItemClickListener { _, _, position ->
                    val photos = storyEntity.attachments.map {
                        PhotoEntity(url = it.url).apply {
                            userId = storyEntity.profile.userId
                            attachId = it.id
                        }
                    }
                    val userEntity = UserEntity(userId = storyEntity.profile.userId)
                    go("/common/photoBrowser") {
                        withString("photos", JsonUtil.toJson(photos))
                        withInt("index", position)
                        withString("user_entity", JsonUtil.toJson(userEntity))
                        withBoolean("is_preview", false)
                        withBoolean("IS_BLOCK_FINISH_PAGE", true)
                        withBoolean("IS_SHOW_REPORT", true)
                        withBoolean("IS_SHOW_BLOCK", storyEntity.anonymous != "1")
                        withBoolean("is_anonymous", storyEntity.anonymous == "1")
                    }
                }
            }

            // 监听相册的滑动，主要是刷新页码
            rvPhotos.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Each scroll-state change rebuilds the counter from the first visible item; for
                // example, index 1 of 4 items shows "2/4". That index is saved back to the entity,
                // so a later initPhotoView starts from it.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                    tvPhotoNum.text = "${firstVisiblePosition + 1}/${recyclerView.adapter?.itemCount ?: 0}"
                    //  防呆逻辑
                    if (firstVisiblePosition > storyEntity.attachments.size) {
                        storyEntity.attachScrollPosition = 0
                    } else {
                        storyEntity.attachScrollPosition = firstVisiblePosition
                    }
                }
            })
            // 滚到上次浏览的位置
            rvPhotos.scrollToPosition(storyEntity.attachScrollPosition)
        }
    }

    /**
     * Clears the given container and rebuilds it: first the body with an empty title, then the
     * advice under its tip title.
     */
    fun initStoryContent(contentLayout: LinearLayout, item: StdInspirationalStoryEntity) {
        contentLayout.removeAllViews()
        addContentItem(contentLayout, "", item.text)
        addContentItem(contentLayout, string(R.string.advice_to_other_members_tip), item.advice)
    }

    private fun addContentItem(
        contentLayout: LinearLayout,
        title: String,
        content: String
    ) {
        // Empty content adds nothing, so a story with neither text nor advice leaves the container
        // empty. Each added view is toggled once before it is attached.
        if (content.isEmpty()) return
        val contentItem =
            CustomTreatmentStoryItemView(context = this, title = title, content = content)
        contentItem.toggle()
        contentLayout.addView(contentItem)
    }
}
