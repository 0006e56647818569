/*
 * Shows the discussion thread for one companion event: a paged list of top-level comments with
 * nested replies, and an input box for posting comments or replies. ApiService requests run
 * through RxUtil.ioMain, and their results are written straight into CompanionDiscussAdapter's
 * data list, which is then notified. The title count lives in companionEntity.commentsCnt, or in
 * commentCount when the screen was opened from a notification; every load, post, delete and block
 * path updates whichever one applies and then calls refreshTitleCount. Blocking posts an
 * UpdateUserStateEvent over EventBus, and this same activity receives it to remove the blocked
 * user's content.
 */
package com.ralrofen.moment.ui.companion

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.CompanionCommentEntity
import com.ralrofen.common.data.entity.CompanionCommentReplyEntity
import com.ralrofen.common.data.entity.CompanionEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.CompanionReviewEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.net.subscriber.HttpResultSubscriberExt
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.nachos.NachoTextView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.ifTrue
import com.ralrofen.libs.extend.otherwise
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.moment.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * companionEntity is only initialized when the screen is not opened from a notification, so every
 * read of it sits behind an isFromNotification check.
 */
class CompanionDiscussActivity : BaseActivity() {

    private val dataLoadingView: DataLoadingView by bind(R.id.dataLoading)
    private val refreshLayout: SmartRefreshLayout by bind(R.id.smartRefresh)
    private val recycler: RecyclerView by bind(R.id.dataList)

    private val etComment: NachoTextView by bind(R.id.et_comment)
    private val tvPost: TextView by bind(R.id.tv_post)
    private val ivCloseTip: ThemeImageView by bind(R.id.iv_close_tip)
    private val csDiscussTip: ConstraintLayout by bind(R.id.cs_discuss_tip)

    private lateinit var title: TextView
    private lateinit var companionCommentAdapter: CompanionDiscussAdapter
    private lateinit var companionId: String
    private lateinit var companionEntity: CompanionEntity
    /**
     * Comment total used only in the notification case, where there is no companionEntity to hold
     * commentsCnt.
     */
    private var commentCount = 0
    private var isFromNotification = false
    /**
     * Page last asked for by load-more; it goes up before the request and back down if a later
     * page fails.
     */
    private var pageNum = 1
    /**
     * While true, the next successful list response rebuilds the title count from that page's
     * comments and their reply counts.
     */
    private var isFirstRequest = true
    /**
     * User id of the event host; it decides whether the pin and unpin action is offered and is
     * also handed to the adapter.
     */
    private var eventOwnerUserId = ""

    /**
     * Top-level comment picked as the reply target; postComment only treats a post as a reply
     * while this is set and the tag is still in the text.
     */
    private var commentEntity: CompanionCommentEntity? = null
    private var replyTemp = ""

    /**
     * Becomes true after the first successful list load; after that, load errors keep the content
     * visible instead of showing the error view.
     */
    private var isInit = false

    override fun getLayoutId() = R.layout.activity_companion_discuss

    override fun initView() {
        // Registers for onUpdateUserStateEvent; the matching unregister is in onDestroy.
        EventBusHelper.register(this)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)
            .click { showBackDialog() }
        title = toolbar.center(string(R.string.label_companion_discussions))
        // Tapping the title jumps the list back to the first comment.
        title.click { recycler.scrollToPosition(0) }

        // 处理intent数据
        companionId = intent.getStringExtra("KEY_COMPANION_ID") ?: ""
        // This flag decides whether the count lives in companionEntity or in commentCount for the
        // whole lifetime of the activity.
        isFromNotification = intent.getBooleanExtra("KEY_FROM_NOTIFICATION", false)
        eventOwnerUserId = intent.getStringExtra("KEY_COMPANION_OWNER_USER_ID") ?: ""

        if (!isFromNotification) {
            // Outside the notification case the KEY_COMPANION extra is required; a missing extra
            // makes this non-null cast throw.
            companionEntity = intent.getSerializableExtra("KEY_COMPANION") as CompanionEntity
            // The count is set to zero so the first page response can rebuild it from the loaded
            // comments and their replyCnt values.
            companionEntity.commentsCnt = 0
        }
        // From a notification the id comes straight from the intent extra; otherwise the entity's
        // own companionId takes its place.
        companionId = if (isFromNotification) {
            companionId
        } else {
            companionEntity.companionId
        }

        // 讨论提示
        val closeEventDiscussTip = SharedPreferenceUtil.get(KEY_SP_CLOSE_EVENT_DISCUSS_TIP, false)
        // Once the user closes the tip, the saved flag hides the tip and its close icon on later visits.
        ivCloseTip.visible(!closeEventDiscussTip)
        if (closeEventDiscussTip) csDiscussTip.gone()
        // Closing the tip hides it now and stores the flag, so later visits start with the tip
        // hidden.
        ivCloseTip.click {
            csDiscussTip.gone()
            SharedPreferenceUtil.put(KEY_SP_CLOSE_EVENT_DISCUSS_TIP, true)
        }


        // initRvList must come before httpRequest, because httpRequest reads
        // companionCommentAdapter.data and the lateinit adapter would not exist yet.
        initRefresh()
        initRvList()
        httpRequest()
        initInputComment()

        // Runs before the response arrives, so the first title shows the plain label; httpRequest
        // calls this again once counts are known.
        refreshTitleCount()
    }

    private fun initRefresh() {
        // Pull-to-refresh and load-more stay off until a page with comments has loaded, when
        // httpRequest turns them on.
        setCanRefreshOrLoadMore(false)
        refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshFirstPage()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The page number goes up before the request; httpRequest's error path takes it
                // back down so the same page is tried on the next load-more.
                pageNum += 1
                httpRequest(pageNum)
            }
        })
        setRefreshHeaderAndFooter(BaseListRefreshHeader(this), BaseListRefreshFooter(this))
    }

    private fun initRvList() {
        recycler.layoutManager = LinearLayoutManager(this)
        // The four callbacks are reply tap, comment menu, reply menu and load more replies; a
        // reply tap only picks the target after needVerify lets it through.
        companionCommentAdapter = CompanionDiscussAdapter(eventOwnerUserId, { position, data ->
            needVerify(this) {
                commentEntity = data
                replyComment(data)
            }
        }, { position, comment ->
            moreAction(comment.isSelf(), comment.commentId, comment.userId, null, pinned = comment.pinned)
        }, { reply ->
            moreAction(reply.isSelf(), reply.commentId, reply.userId, reply.parentId, null)
        }, { position, comment ->
            comment.isLoading = true
            // The row is redrawn with isLoading set before the fetch starts, and
            // getCompanionRepliesByComment clears the flag when the request completes.
            companionCommentAdapter.notifyItemChanged(position)
            getCompanionRepliesByComment(comment)
        })
        recycler.adapter = companionCommentAdapter
    }

    private fun moreAction(
        isSelf: Boolean,
        commentId: String,
        userId: String,
        parentId: String?,
        pinned: Int?,
    ) {
        // The viewer is the host when the event owner id passed in the intent equals the logged-in
        // user's id.
        val isEventHost = eventOwnerUserId == UserManager.getInstance().user?.userId

        val moreDialogBuilder = MoreDialog.Builder(this)
        // The pin item is shown only to the host and only for top-level comments, since reply
        // menus pass a null parentId check failure and a null pinned.
        if (isEventHost && parentId == null && pinned != null) {
            val item =
                if (pinned == 1) string(com.ralrofen.common.R.string.label_unpin_title) else string(com.ralrofen.common.R.string.label_pin_to_top)
            moreDialogBuilder.addItem(
                Pair(
                    MoreDialog.Item(com.ralrofen.common.R.drawable.ic_delete, item),
                    {
                        // 1 - pinned flips the state: a pinned comment (1) asks for 0, which
                        // pinTopEvent treats as unpin, and an unpinned one (0) asks for 1.
                        pinTopEvent(companionId, commentId, 1 - pinned)
                    })
            )
        }
        // 判断是否是自己的回复
        if (isSelf) {
            moreDialogBuilder.addDeleteItem { deleteComment(commentId, parentId) }
        } else {
            moreDialogBuilder.addBlockItem {
                blockUser(userId)
            }
            moreDialogBuilder.addReportItem {
                report(userId)
            }
        }
        moreDialogBuilder.cancelButton()
        moreDialogBuilder.build().show()
    }

    private fun refreshTitleCount() {
        val discusses = string(R.string.label_companion_discussions)
        val discuss = string(R.string.label_companion_discussion)
        // Worked example: a total of 3 shows the plural label with "(3)", a total of 1 shows the
        // singular label with "(1)", and 0 shows the plural label alone.
        val total = if (isFromNotification) commentCount else companionEntity.commentsCnt
        if (total > 1) {
            title.text = "$discusses ($total)"
        } else if (total > 0) {
            title.text = "$discuss ($total)"
        } else {
            title.text = discusses
        }
    }

    private fun pinTopEvent(companionId: String, commentId: String, pinned: Int) {
        // pinned is the requested new state, so 0 means the user chose unpin; that always goes
        // through a confirm dialog whose left button confirms.
        if (pinned == 0) {
            val label = string(R.string.label_unpin_companion_discuss)
            val negative = string(com.ralrofen.libs.R.string.label_CANCEL)
            val confirm = string(com.ralrofen.common.R.string.label_confirm)
            CustomAlertDialog(
                this, "", label, leftText = confirm, rightText = negative,
                leftAction = {
                    requestCommentUnPin(companionId, commentId)
                },
                rightAction = {}
            ).show()
        } else {
            // 有置顶
            val isCompanionCommentPinned = companionCommentAdapter.data.any { it.pinned == 1 }
            // Pinning while another comment is already pinned asks for confirmation first, because
            // requestCommentPin clears every other pin.
            if (isCompanionCommentPinned) {
                val title = string(R.string.label_pin_companion_discuss_title)
                val label = string(R.string.label_pin_companion_discuss_tip)
                val negative = string(com.ralrofen.libs.R.string.label_CANCEL)
                val confirm = string(com.ralrofen.common.R.string.label_confirm)
                CustomAlertDialog(
                    this,
                    title,
                    label,
                    confirm,
                    negative,
                    leftAction = {
                        requestCommentPin(companionId, commentId)
                    },
                    rightAction = {}
                ).show()
            } else {
                // 没有置顶
                requestCommentPin(companionId, commentId)
            }
        }
    }

    private fun requestCommentPin(companionId: String, commentId: String) {
        ApiService.api.companionCommentPin(companionId, commentId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                val index = companionCommentAdapter.data.indexOfFirst { it.commentId == commentId }
                if (index != -1) {
                    // The item is saved before the data is reordered so the same object can be put
                    // back in at index 0.
                    val item = companionCommentAdapter.data[index]
                    // update data
                    companionCommentAdapter.data.forEach {
                        if (it.commentId == commentId) {
                            it.pinned = 1
                        } else {
                            it.pinned = 0
                        }
                    }
                    // move item from index to top
                    companionCommentAdapter.data.removeAt(index)
                    // The pinned comment is moved to the top; postComment relies on this when it
                    // adds new comments at index 1 below the pinned one.
                    companionCommentAdapter.data.add(0, item)
                    // A full refresh is needed because the pin flag of every row may have changed
                    // and one row has moved.
                    companionCommentAdapter.notifyDataSetChanged()
                }
            }, onError = {
                eventErrorHandle(it)
            }))
    }

    private fun requestCommentUnPin(companionId: String, commentId: String) {
        ApiService.api.companionCommentUnPin(companionId, commentId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                // update data
                val index = companionCommentAdapter.data.indexOfFirst { it.commentId == commentId }
                if (index != -1) {
                    // Unpinning only clears the flag; the comment stays where it is until the list
                    // is reloaded.
                    companionCommentAdapter.data[index].pinned = 0
                    companionCommentAdapter.notifyItemChanged(index)
                }
            }, onError = {
                eventErrorHandle(it)
            }))
    }

    private fun httpRequest(startPageNum: Int = 1) {
        // The full loading view is only shown when nothing is on screen yet, so refreshes and
        // load-more keep the current list visible.
        if (companionCommentAdapter.data.isEmpty()) {
            dataLoadingView.showLoading()
        }
        // postComment sends the same fixed type value, 2, when it posts.
        ApiService.api.getCompanionCommentList(companionId, startPageNum, type = 2)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                dataLoadingView.showContentView()
                if (it.isEmpty()) {
                    // An empty first page clears the list; an empty later page just means the end
                    // of the list, so the loaded data is kept.
                    if (startPageNum == 1) companionCommentAdapter.setList(it)
                    if (companionCommentAdapter.data.isEmpty()) {
                        companionCommentAdapter.removeEmptyView()
                        companionCommentAdapter.setEmptyView(getCommentsEmptyView())
                    }
                    // Only load-more is switched off here, so pull-to-refresh stays on if it was
                    // already enabled.
                    refreshLayout.setEnableLoadMore(false)
                } else {
                    companionCommentAdapter.removeEmptyView()
                    if (startPageNum == 1) {
                        companionCommentAdapter.setList(it)
                    } else {
                        // 去重
                        val list = it.filter { comment ->
                            companionCommentAdapter.data.none { replay -> replay.commentId == comment.commentId }
                        }
                        companionCommentAdapter.addData(list)
                    }
                    setCanRefreshOrLoadMore(true)
                }
                isInit = true
                companionCommentAdapter.notifyDataSetChanged()
                // update comment cnt
                if (isFirstRequest) {
                    if (!isFromNotification) {
                        it.forEach { comment ->
                            companionEntity.commentsCnt += comment.replyCnt
                        }
                        companionEntity.commentsCnt += it.size
                    } else {
                        it.forEach { comment -> commentCount += comment.replyCnt }
                        commentCount += it.size
                    }
                    refreshTitleCount()
                    isFirstRequest = false
                }
            }, onError = {
                if (!isInit) {
                    dataLoadingView.showErrorView { httpRequest() }
                } else {
                    if (startPageNum > 1) {
                        // After a failed load-more, the page number steps back so the next
                        // load-more asks for the same page again.
                        pageNum -= 1
                    }
                }
            }, onComplete = {
                refreshLayout.finishLoadMore()
                refreshLayout.finishRefresh()
            }))
    }

    private fun replyComment(commentEntity: CompanionCommentEntity) {
        // The tag is the reply target's username with an "@" in front; the text of the previous
        // tag is removed from the input first so that only one tag appears at a time.
        val temp = "@${commentEntity.username}"
        val text = etComment.text.toString().trim()
        // Worked example: input "hi @Ann" with replyTemp "@Ann" becomes "hi", and the new tag is
        // then passed to addChipInsertZero.
        val newText = if (text.contains(replyTemp)) {
            text.replace(replyTemp, "").trim()
        } else text
        etComment.setText(newText)
        replyTemp = temp
        etComment.addChipInsertZero(temp)
        etComment.requestFocus()
        // The cursor goes to the end of the text and the keyboard opens, so the user can type
        // straight after the tag.
        etComment.setSelection(etComment.text.length)
        showSoftInput(this, etComment)
    }

    private fun initInputComment() {
        // 初始状态
        tvPost.setTextColor(color(com.ralrofen.common.R.color.color_888888))
        etComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                "${s?.trim()}".isNotEmpty().ifTrue {
                    tvPost.isEnabled = true
                    tvPost.setTextColor(color(com.ralrofen.common.R.color.text_theme))
                    val text = "${s?.trim()}"
                    // Text that is nothing but the reply tag does not count as content: "@Ann"
                    // with replyTemp "@Ann" keeps Post disabled, while "@Ann hi" enables it.
                    if (replyTemp.isNotEmpty() && "${s?.trim()}".contains(replyTemp) && text.replaceFirst(
                            replyTemp,
                            ""
                        ).isEmpty()
                    ) {
                        tvPost.isEnabled = false
                        tvPost.setTextColor(color(com.ralrofen.common.R.color.color_888888))
                    }
                } otherwise {
                    tvPost.isEnabled = false
                    tvPost.setTextColor(color(com.ralrofen.common.R.color.color_888888))
                }
            }
        })
        // The comment length limit is handed to LengthInputFilter with a value of 500.
        etComment.filters = arrayOf<InputFilter>(LengthInputFilter(500))
        tvPost.click {
            needVerify(this) {
                val text = etComment.text
                // An input that is blank after trimming does not post; the tap only hides the
                // keyboard.
                if (text.trim().isEmpty()) {
                    hiddenInputMethod()
                    return@needVerify
                }
                postComment()
            }
        }
    }

    /**
     * A post is a reply only if a target comment was picked and its tag is still in the text; if
     * the user deleted the tag, the text goes out as a top-level comment.
     */
    private fun reallyReply(content: String) =
        commentEntity != null && content.contains(replyTemp)

    private fun postComment() {
        var content = etComment.text.trim().toString()
        val reply = reallyReply(content)
        // Only the first copy of the tag is removed, so the server gets the reply text without the
        // "@username" prefix.
        if (reply) content = content.replaceFirst(replyTemp, "")
        ApiService.api.postCompanionComment(
            companionId,
            content,
            if (reply) commentEntity?.commentId else null,
            2
        )
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriberExt(onNext = { commentId ->
                    companionCommentAdapter.removeEmptyView()
                    if (reply) {
                        // The reply is added to the local list using the id the server returned,
                        // instead of reloading the list.
                        val rootComment =
                            companionCommentAdapter.data.firstOrNull { it.commentId == commentEntity?.commentId }
                        // update reply list and reply count
                        rootComment?.let {
                            val toUpdateReplies = it.replies
                            val reply =
                                CompanionCommentReplyEntity(
                                    content,
                                    commentId = commentId,
                                    companionId = it.companionId,
                                    parentId = commentEntity?.commentId ?: ""
                                )
                            UserManager.getInstance().user?.let { user ->
                                reply.apply {
                                    username = user.username
                                    avatarThumb = user.avatar
                                    avatar = user.avatar
                                    userId = user.userId
                                    membership = user.member
                                    // The creation time is stored in seconds: the millisecond
                                    // clock is divided by 1000 and then cast to Int.
                                    created = (System.currentTimeMillis() / 1000).toInt()
                                }
                            }
                            // The new reply goes to the front of its parent's reply list, and the
                            // parent's replyCnt and the title count each go up by one.
                            toUpdateReplies.add(0, reply)
                            it.replyCnt += 1
                            if (!isFromNotification) {
                                companionEntity.commentsCnt += 1
                            } else {
                                commentCount += 1
                            }
                            refreshTitleCount()
                            val index =
                                companionCommentAdapter.data.indexOfFirst { companionComment ->
                                    companionComment.commentId == it.commentId
                                }
                            companionCommentAdapter.notifyItemChanged(index)
                        }
                    } else {
                        val companionComment =
                            CompanionCommentEntity(content, commentId = commentId, companionId = companionId)
                        UserManager.getInstance().user?.let { user ->
                            companionComment.apply {
                                username = user.username
                                avatarThumb = user.avatar
                                avatar = user.avatar
                                userId = user.userId
                                membership = user.member
                                created = (System.currentTimeMillis() / 1000).toInt()
                            }
                        }
                        if (!isFromNotification) {
                            companionEntity.commentsCnt += 1
                        } else {
                            commentCount += 1
                        }
                        refreshTitleCount()
                        // On an empty list, setList replaces the empty view with the single new
                        // comment.
                        if (companionCommentAdapter.data.isEmpty()) {
                            companionCommentAdapter.setList(listOf(companionComment))
                            companionCommentAdapter.notifyDataSetChanged()
                        } else {
                            // 判断是否有置顶
                            val isCompanionCommentPinned =
                                companionCommentAdapter.data.any { it.pinned == 1 }
                            // A pinned comment sits at index 0 after requestCommentPin, so a new
                            // comment is inserted at index 1 to keep the pin on top.
                            if (isCompanionCommentPinned) {
                                companionCommentAdapter.data.add(1, companionComment)
                                companionCommentAdapter.notifyItemInserted(1)
                            } else {
                                companionCommentAdapter.data.add(0, companionComment)
                                companionCommentAdapter.notifyItemInserted(0)
                            }
                        }
                    }
                    etComment.setText("")
                }, onError = {
                    eventErrorHandle(it)
                }, )
            )
    }

    private fun getCompanionRepliesByComment(commentEntity: CompanionCommentEntity) {
        // Loaded replies are treated as pages of ten: 3 loaded replies ask for page 1, 10 ask for
        // page 2, and 23 ask for page 3.
        val lastPageNum = commentEntity.replies.size / 10 + 1
        ApiService.api.getCompanionCommentReplyList(commentEntity.commentId, lastPageNum)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(onSuccess = { result ->
                    if (result.list.isNotEmpty()) {
                        companionCommentAdapter.data.forEach {
                            if (it.commentId == commentEntity.commentId) {
                                // 去重
                                val list = result.list.filter { reply ->
                                    it.replies.none { replay -> replay.commentId == reply.commentId }
                                }
                                it.replies.addAll(list)
                                it.replyCnt = it.replyCnt
                            }
                        }
                    }
                }, onError = {
                    eventErrorHandle(it)
                }, onComplete = {
                    commentEntity.isLoading = false
                    companionCommentAdapter.notifyDataSetChanged()
                })
            )
    }

    private fun deleteComment(commentId: String, parentCommentId: String?) {
        val label = string(com.ralrofen.common.R.string.delete_blog_moment_comments_tips)
        val negative = string(com.ralrofen.libs.R.string.label_CANCEL)
        val confirm = string(com.ralrofen.common.R.string.label_YES)
        // Here the left button cancels and the right button deletes, and tapping outside does not
        // close the dialog.
        CustomAlertDialog(
            this, "", label, leftText = negative, rightText = confirm,
            canceledOutSide = false,
            leftAction = {},
            rightAction = {
                deleteCommentRequest(commentId, parentCommentId)
            }
        ).show()
    }

    private fun deleteCommentRequest(commentId: String, parentCommentId: String?) {
        ApiService.api.deleteCompanionComment(commentId).compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(onSuccess = {
                    if (parentCommentId.isNullOrEmpty()) {
                        // 删除父评论
                        val findComment = companionCommentAdapter.data.firstOrNull {
                            it.commentId == commentId
                        }
                        findComment?.let {
                            // update comment cnt
                            if (!isFromNotification) {
                                // A top-level comment takes its replies with it: deleting one with
                                // replyCnt 4 lowers the title count by 5.
                                companionEntity.commentsCnt -= 1 + it.replyCnt
                            } else {
                                commentCount -= 1 + it.replyCnt
                            }
                            refreshTitleCount()
                            companionCommentAdapter.data.remove(it)
                            companionCommentAdapter.notifyDataSetChanged()
                        }
                        // 判断是否删空
                        emptyRefresh()
                    } else {
                        // 删除子评论
                        val rootComment =
                            companionCommentAdapter.data.firstOrNull { it.commentId == parentCommentId }
                        rootComment?.let {
                            if (!isFromNotification) {
                                companionEntity.commentsCnt -= 1
                            } else {
                                commentCount -= 1
                            }
                            refreshTitleCount()
                            // The reply is removed from the local list, the parent's replyCnt is
                            // lowered, and the count is held at zero or above.
                            it.replies.removeIf { reply -> reply.commentId == commentId }
                            // update parent comment reply count
                            it.replyCnt -= 1
                            if (it.replyCnt < 0) it.replyCnt = 0
                            companionCommentAdapter.notifyDataSetChanged()
                        }
                    }
                }, onError = {
                    eventErrorHandle(it)
                })
            )
    }

    private fun setCanRefreshOrLoadMore(canDo: Boolean) {
        // Both gestures are switched together; httpRequest turns only load-more back off when a
        // page comes back empty.
        refreshLayout.setEnableRefresh(canDo)
        refreshLayout.setEnableLoadMore(canDo)
    }

    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        // A refresh that is still running is finished before its header is replaced.
        if (refreshLayout.isRefreshing) {
            refreshLayout.finishRefresh()
        }
        refreshLayout.setRefreshHeader(header)
        refreshLayout.setRefreshFooter(footer)
    }

    // 空的评论view
    private fun getCommentsEmptyView(): View {
        // httpRequest shows this view only when the adapter has no comments left.
        return UIHelper.inflate(this, R.layout.layout_companion_discuss_empty)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Touches that land outside the input and the Post button hide the soft keyboard, and the
        // event is still dispatched as usual.
        hideInputWhenTouchOtherView(
            ev, mutableListOf<TextView>(
                etComment,
                tvPost,
            )
        )
        return super.dispatchTouchEvent(ev)
    }

    /**
     * This runs on the main thread for every UpdateUserStateEvent, including the one blockUser
     * posts from this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (event.isBlocked == 1) {
            if (!isFromNotification) {
                // Blocking the event owner closes the whole screen; this check needs
                // companionEntity, so it is skipped when opened from a notification.
                if (companionEntity.userId == event.userId) {
                    finish()
                    return
                }
            }
            // This local counter shadows the commentCount field; the field is reached through
            // this.commentCount further down.
            var commentCount = 0
            companionCommentAdapter.data.forEach {
                if (it.userId == event.userId) {
                    // Each top-level comment from the blocked user counts itself plus its replies,
                    // for example one comment with 2 replies adds 3.
                    commentCount += (1 + it.replyCnt)
                }
            }
            if (commentCount > 0) {
                // 删除父评论
                companionCommentAdapter.data.removeAll {
                    it.userId == event.userId
                }
                companionCommentAdapter.notifyDataSetChanged()
            }

            var replyCount = 0
            companionCommentAdapter.data.forEach {
                it.replies.forEach { reply ->
                    if (reply.userId == event.userId) {
                        replyCount += 1
                    }
                }
            }
            if (replyCount > 0) {
                // 删除子评论
                companionCommentAdapter.data.forEach {
                    // replyCnt is lowered by the number of replies actually removed from each
                    // comment, and is never allowed below zero.
                    val before = it.replies.size
                    it.replies.removeAll { reply ->
                        reply.userId == event.userId
                    }
                    it.replyCnt = maxOf(0, it.replyCnt - (before - it.replies.size))
                }
            }

            if (replyCount > 0) {
                // 删除该用户的评论并刷新
                companionCommentAdapter.data.removeAll {
                    it.userId == event.userId
                }
                companionCommentAdapter.notifyDataSetChanged()
            }

            // 更新comment cnt
            if (commentCount + replyCount > 0) {
                if (!isFromNotification) {
                    companionEntity.commentsCnt -= (commentCount + replyCount)
                } else {
                    this.commentCount -= (commentCount + replyCount)
                }
                refreshTitleCount()
            }
            // If the block left the list empty, page 1 is loaded again.
            emptyRefresh()
        }
    }

    private fun emptyRefresh() {
        if (companionCommentAdapter.data.isEmpty()) {
            refreshFirstPage()
        }
    }

    /** Reloads page 1 and forces the next response to rebuild the title count from zero. */
    private fun refreshFirstPage() {
        isFirstRequest = true
        pageNum = 1
        if (isFromNotification) {
            commentCount = 0
        } else {
            companionEntity.commentsCnt = 0
        }
        httpRequest()
    }

    private fun blockUser(uid: String) {
        // BlockUserDialog supplies the reason text for the block request and also offers a report
        // shortcut that goes through report.
        BlockUserDialog(this, { reason ->
            ApiService.api.blockUser(uid, reason)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(
                    HttpResultSubscriber(owner = this,
                        onSuccess = { result ->
                            if (result.result) {
                                // The posted event reaches onUpdateUserStateEvent, which removes
                                // the blocked user's comments and replies from this list.
                                EventBusHelper.post(
                                    UpdateUserStateEvent(
                                        userId = uid,
                                        isBlocked = 1
                                    )
                                )
                            }
                            UserManager.getInstance().removeUserInfo(uid)
                        },
                        onError = {
                            eventErrorHandle(it)
                        }
                    )
                )
        }, reportAction = {
            report(uid)
        }).show()
    }

    private fun report(uid: String) {
        // The report screen is opened through the router with the user id, a fixed report type
        // string and this companion's id.
        go("/setting/report_feedback", this) {
            withString("user_id", uid)
                .withString("type_report", "11")
                .withString("companion_id", companionId)
        }
    }

    private fun showBackDialog() {
        val text = etComment.text
        // Input that is blank after trimming closes the screen at once; any other text first shows
        // the comment-tips dialog, which finishes the activity on confirm.
        if (text.trim().isEmpty()) {
            finish()
        } else {
            CustomAlertDialog.getCommentTipsDialog(this) {
                finish()
            }.show()
        }
    }

    private fun eventErrorHandle(error: ApiException) {
        // For this one error code, the host-review notice is shown; confirming posts
        // CompanionReviewEvent for this companion and closes the screen, and every other error
        // only shows its message as a toast.
        if (error.code == 30001142) {
            val label =
                "This event is being reviewed due to recent edits by the host. Please check back later."
            val confirm = string(com.ralrofen.common.R.string.label_ok)
            CustomAlertDialog(
                this, "", label, rightText = confirm,
                canceledOutSide = false,
                rightAction = {
                    EventBusHelper.post(CompanionReviewEvent(companionId))
                    finish()
                }
            ).show()
        } else {
            ToastUtils.textToast(error.message)
        }
    }

    override fun onBackPressed() {
        // System back goes through the same unsent-text check as the toolbar arrow.
        showBackDialog()
    }

    override fun onDestroy() {
        // Unregistering here, before super.onDestroy, ends EventBus delivery to this destroyed
        // activity.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    companion object {
        /**
         * SharedPreferences key for the flag saying the user closed the discussion tip.
         */
        private const val KEY_SP_CLOSE_EVENT_DISCUSS_TIP = "closeEventDiscussTip"
    }
}
