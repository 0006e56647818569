/*
 * Shows the comment thread of one companion entry and lets the user post comments or replies, load
 * more replies, delete their own items, and block or report other users. The intent carries either
 * a full CompanionEntity, whose commentsCnt drives the title, or, when opened from a notification,
 * only an id, in which case the local commentCount is used instead. companionKey selects the id
 * used by every request and event. httpRequest fills the adapter page by page and builds the title
 * count from the first page. Posting, deleting and block events then adjust that count locally,
 * post a CompanionCommentEvent with the change, and redraw the title. EventBus is registered at
 * the end of initView and unregistered in onDestroy.
 */
package com.ralrofen.moment.ui.companion

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.CompanionCommentEntity
import com.ralrofen.common.data.entity.CompanionCommentReplyEntity
import com.ralrofen.common.data.entity.CompanionCommentReplytListEntity
import com.ralrofen.common.data.entity.CompanionEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.CompanionCommentEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.net.subscriber.HttpResultSubscriberExt
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.nachos.NachoTextView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.moment.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Activity holding the refreshable comment list, the mention-aware input field and the Post
 * button.
 */
class CompanionCommentActivity : BaseActivity() {
    private val dataLoadingView by bind<DataLoadingView>(R.id.dataLoading)
    private val refreshLayout by bind<SmartRefreshLayout>(R.id.smartRefresh)
    private val recycler by bind<RecyclerView>(R.id.dataList)
    private val etComment by bind<NachoTextView>(R.id.et_comment)
    private val tvPost by bind<TextView>(R.id.tv_post)
    /**
     * Page number used by load-more. It is raised before each request and lowered back on failure,
     * so a failed page is asked for again next time.
     */
    private var pageNum = 1
    /**
     * Set only when the screen was not opened from a notification. Every read is guarded by an
     * isFromNotification check, because reading it uninitialized would throw.
     */
    private lateinit var companionEntity: CompanionEntity
    private lateinit var companionId: String
    private lateinit var companionCommentAdapter: CompanionCommentAdapter
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    /**
     * Becomes true after the first successful response. Before that, a failure shows the
     * full-screen error view with a retry. After that, a failure only rolls back pageNum.
     */
    private var isInit = false
    /**
     * Stays true until the next successful response. That response's comments and their replyCnt
     * values are added to the title count; later pages are not counted.
     */
    private var isFirstRequest = true
    private var isFromNotification = false
    private lateinit var title: TextView
    private lateinit var companionKey: String
    private var replyTemp = ""
    /**
     * The top-level comment chosen as reply target. It is set by the adapter's reply callback and
     * is not cleared after posting.
     */
    private var commentEntity: CompanionCommentEntity? = null
    /**
     * Title counter used only in notification mode, in place of companionEntity.commentsCnt.
     */
    private var commentCount = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_companion_comments
    }

    override fun initView() {
        // The toolbar back arrow goes through the same unsent-draft check as the system back key.
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)
            .click {
                showBackDialog()
            }
        title = toolbar.center("COMMENTS")
        // Tapping the title jumps the list back to the first comment.
        title.click {
            recycler.scrollToPosition(0)
        }

        //解析数据
        companionId = intent.getStringExtra("KEY_COMPANION_ID") ?: ""
        // Notification launches carry only the id. Other launches also carry the serialized
        // CompanionEntity read below.
        isFromNotification = intent.getBooleanExtra("KEY_FROM_NOTIFICATION", false)
        if (!isFromNotification) {
            companionEntity = intent.getSerializableExtra("KEY_COMPANION") as CompanionEntity
            // The count is zeroed because the first page response rebuilds it by summing. Starting
            // from the extra's value would count the same comments twice.
            companionEntity.commentsCnt = 0
        }
        companionKey = if (isFromNotification) companionId else companionEntity.companionId

        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        // Refresh and load-more stay disabled until a non-empty page arrives and re-enables them,
        // so no gesture can start during the initial load.
        setCanRefreshOrLoadMore(false)
        refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshFirstPage()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The page is advanced before the request. The error callback of httpRequest
                // decrements it if the load fails.
                pageNum++
                httpRequest(pageNum)
            }
        })
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)

        recycler.layoutManager = LinearLayoutManager(this)
        // The adapter callbacks, in order, do the following. The first replies to a comment after
        // needVerify passes. The second opens the menu for an item with its parentId, so a delete
        // is treated as a reply. The third opens the menu with a null parent, so a delete removes
        // a whole comment. The fourth marks the item as loading and fetches more replies;
        // getCompanionRepliesByComment clears that flag at the end.
        companionCommentAdapter = CompanionCommentAdapter({ position, item ->
            needVerify(this) {
                commentEntity = item
                replyComment(item)
            }
        }, { item ->
            moreAction(item.isSelf(), item.commentId, item.userId, item.parentId)
        }, { postion, item ->
            moreAction(item.isSelf(), item.commentId, item.userId, null)
        }, { postion, item ->
            item.isLoading = true
            companionCommentAdapter.notifyDataSetChanged()
            getCompanionRepliesByComment(item)
        })
        recycler.adapter = companionCommentAdapter
        // The first page is requested right away. The adapter is still empty, so the full-screen
        // loading view is shown.
        httpRequest(1)

        initInputComment()

        // Subscribes onUpdateUserStateEvent, so blocks made here or elsewhere prune the list.
        EventBusHelper.register(this)
        refreshTitleCount()
    }

    /**
     * Builds the action sheet. The user's own items get only Delete, while other users' items get
     * Block and Report. A null parentId means a top-level comment is being deleted.
     */
    private fun moreAction(isSelf: Boolean, commentId: String, userId: String, parentId: String?) {
        val builder = MoreDialog.Builder(this)
        if (isSelf) {
            builder.addDeleteItem {
                deleteComment(commentId, parentId)
            }
        } else {
            builder.addBlockItem {
                blockUser(userId)
            }
            builder.addReportItem { report(userId) }
        }
        builder.cancelButton()
        builder.build().show()
    }

    /**
     * Uses singular wording for exactly one and the plural with a number above one; zero or
     * negative shows plain "COMMENTS". For example, 1 gives "COMMENT (1)" and 5 gives "COMMENTS
     * (5)".
     */
    private fun refreshTitleCount() {
        if (!isFromNotification) {
            if (companionEntity.commentsCnt > 1) {
                title.text = "COMMENTS (${companionEntity.commentsCnt})"
            } else if (companionEntity.commentsCnt > 0) {
                title.text = "COMMENT (${companionEntity.commentsCnt})"
            } else {
                title.text = "COMMENTS"
            }
        } else {
            if (commentCount > 1) {
                title.text = "COMMENTS ($commentCount)"
            } else if (commentCount > 0) {
                title.text = "COMMENT ($commentCount)"
            } else {
                title.text = "COMMENTS"
            }
        }

    }

    /**
     * Loads one page and merges it into the adapter. Page 1 replaces the list, while later pages
     * are appended after dropping comments already shown. An empty page turns load-more off.
     */
    private fun httpRequest(startPageNum: Int) {
        // The full-screen loading view is used only when nothing is shown yet. Refresh and
        // load-more rely on the refresh layout's own indicators.
        if (companionCommentAdapter.data.isEmpty()) {
            dataLoadingView.showLoading()
        }

        ApiService.api
            .getCompanionCommentList(companionKey, startPageNum)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<List<CompanionCommentEntity>>(null, { list ->
                dataLoadingView.showContentView()
                // An empty page 1 clears the list, while an empty later page leaves it as it is.
                // The empty view is attached only if the adapter ends up with no items.
                if (list.isEmpty()) {
                    if (startPageNum == 1) {
                        companionCommentAdapter.setList(list)
                    }
                    if (companionCommentAdapter.data.isEmpty()) {
                        companionCommentAdapter.removeEmptyView()
                        companionCommentAdapter.setEmptyView(commentsEmptyView())
                    }
                    // An empty page means there is nothing further to load. Load-more stays off
                    // until a non-empty page calls setCanRefreshOrLoadMore(true) again.
                    refreshLayout.setEnableLoadMore(false)
                } else {
                    companionCommentAdapter.removeEmptyView()
                    if (startPageNum == 1) {
                        companionCommentAdapter.setList(list)
                    } else {
                        // Skips any comment whose commentId is already in the adapter, so
                        // overlapping pages or a locally inserted comment do not appear twice.
                        val temp = ArrayList<CompanionCommentEntity>()
                        for (entity in list) {
                            val result = companionCommentAdapter.data.any {
                                it.commentId == entity.commentId
                            }
                            if (!result) {
                                temp.add(entity)
                            }
                        }
                        companionCommentAdapter.addData(temp)
                    }
                    setCanRefreshOrLoadMore(true)
                }
                isInit = true
                companionCommentAdapter.notifyDataSetChanged()
                // Only the first successful response is counted: each comment plus its replies.
                // For example, three comments with replyCnt 2, 0 and 1 give 3 + 3 = 6, which shows
                // "COMMENTS (6)".
                if (isFirstRequest) {
                    if (!isFromNotification) {
                        for (entity in list) {
                            companionEntity.commentsCnt = companionEntity.commentsCnt + entity.replyCnt
                        }
                        companionEntity.commentsCnt = companionEntity.commentsCnt + list.size
                    } else {
                        for (entity in list) {
                            commentCount += entity.replyCnt
                        }
                        commentCount += list.size
                    }

                    refreshTitleCount()
                    isFirstRequest = false
                }
            }, {
                // Before any success, the whole screen switches to an error view whose retry
                // reloads page 1. After that, only the page number is rolled back.
                if (!isInit) {
                    dataLoadingView.showErrorView {
                        httpRequest(1)
                    }
                } else {
                    if (startPageNum > 1) {
                        pageNum--
                    }
                }
            }, {
                // Both indicators are finished, whichever gesture started the request.
                refreshLayout.finishLoadMore()
                refreshLayout.finishRefresh()
            }))
    }

    private fun replyComment(commentEntity: CompanionCommentEntity) {
        val username = "@${commentEntity.username}"
        var etStr = etComment.text.toString().trim()
        if (etStr.contains(replyTemp)) {
            etStr = etStr.replace(replyTemp, "").trim()
        }
        etComment.setText(etStr)
        replyTemp = username
        etComment.addChipInsertZero(username)
        etComment.requestFocus()
        etComment.setSelection(etComment.text.length)
        showSoftInput(etComment)
    }

    /**
     * Keeps the Post button grey and disabled while the input is empty or holds only the reply
     * mention, and caps the input length. Tapping Post with a blank draft just hides the keyboard.
     */
    private fun initInputComment() {
        tvPost.setTextColor(color(com.ralrofen.common.R.color.color_888888))
        etComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s?.trim().toString().isNotEmpty()) {
                    tvPost.isEnabled = true
                    tvPost.setTextColor(color(com.ralrofen.common.R.color.text_theme))
                    val str = s?.trim().toString()
                    // Only the reply mention is left, so there is nothing to post
                    if (replyTemp.isNotEmpty() && s?.trim().toString().contains(replyTemp)) {
                        // Only the first mention is removed from the trimmed text. For example,
                        // "@userA " trims to "@userA" and leaves "", so Post is disabled; "@userA
                        // ok" leaves " ok", so Post stays enabled.
                        val realText = str.replaceFirst(replyTemp, "")
                        if (realText.isEmpty()) {
                            tvPost.isEnabled = false
                            tvPost.setTextColor(color(com.ralrofen.common.R.color.color_888888))
                            return
                        }
                    }
                } else {
                    tvPost.isEnabled = false
                    tvPost.setTextColor(color(com.ralrofen.common.R.color.color_888888))
                }
            }
        })

        // The input is limited by LengthInputFilter with a limit of 500.
        etComment.filters = arrayOf<InputFilter>(LengthInputFilter(500))
        tvPost.click {
            // Posting requires needVerify to pass. Whitespace-only text is not sent.
            needVerify(this) {
                val etStr = etComment.text.trim()
                if (etStr.isEmpty()) {
                    hiddenInputMethod()
                } else {
                    postComment()
                }
            }
        }
    }

    /**
     * A post counts as a reply only if a target was picked and its mention is still in the text.
     * Deleting the chip turns the post back into a top-level comment, even though commentEntity is
     * still set.
     */
    private fun reallyReply(content: String): Boolean {
        return commentEntity != null && content.contains(replyTemp)
    }

    /**
     * Strips the first mention and sends the parent commentId only for replies. On success it
     * builds the new item locally from the current user, so it shows without a reload. It then
     * bumps the count, posts a CompanionCommentEvent and clears the input.
     */
    private fun postComment() {
        var content = etComment.text.toString().trim()
        val reply = reallyReply(content)
        if (reply) {
            content = content.replaceFirst(replyTemp, "")
        }

        ApiService.api
            .postCompanionComment(companionKey, content, if (reply) {
                commentEntity?.commentId
            } else null)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriberExt<String>(null, { commentId ->
                companionCommentAdapter.removeEmptyView()
                // A reply is added at the front of its parent's replies. If the parent is no
                // longer in the adapter, the count, event and redraw are skipped and only the
                // input is cleared.
                if (reply) {
                    val entity = companionCommentAdapter.data.firstOrNull {
                        it.commentId == commentEntity?.commentId
                    }
                    entity?.let {
                        val commentReply = CompanionCommentReplyEntity(
                            content,
                            commentId = commentId,
                            companionId = companionKey,
                            parentId = commentEntity?.commentId ?: ""
                        )
                        val userInfo = UserManager.getInstance().user
                        if (userInfo != null) {
                            commentReply.username = userInfo.username
                            commentReply.avatarThumb = userInfo.avatar
                            commentReply.avatar = userInfo.avatar
                            commentReply.userId = userInfo.userId
                            commentReply.membership = userInfo.member
                            // The creation time is stored as whole seconds since the epoch,
                            // converted to Int.
                            commentReply.created = (System.currentTimeMillis() / 1000).toInt()
                        }
                        entity.replies.add(0, commentReply)
                        entity.replyCnt++

                        EventBusHelper.post(CompanionCommentEvent(companionKey, true, 1))
                        if (!isFromNotification) {
                            companionEntity.commentsCnt++
                        } else {
                            commentCount++
                        }
                        refreshTitleCount()
                        val index = companionCommentAdapter.data.indexOfFirst {
                            it.commentId == entity.commentId
                        }
                        // Only the parent row is redrawn.
                        companionCommentAdapter.notifyItemChanged(index)
                    }

                } else {
                    val commentEntity = CompanionCommentEntity(content, commentId = commentId, companionId = companionKey)
                    val user = UserManager.getInstance().user
                    if (user != null) {
                        commentEntity.username = user.username
                        commentEntity.avatarThumb = user.avatar
                        commentEntity.avatar = user.avatar
                        commentEntity.userId = user.userId
                        commentEntity.membership = user.member
                        commentEntity.created = (System.currentTimeMillis() / 1000).toInt()
                    }
                    EventBusHelper.post(CompanionCommentEvent(companionKey, true, 1))
                    if (!isFromNotification) {
                        companionEntity.commentsCnt++
                    } else {
                        commentCount++
                    }
                    refreshTitleCount()
                    // The first comment sets the whole list. Otherwise the comment is inserted at
                    // the top and only that position is notified.
                    if (companionCommentAdapter.data.isEmpty()) {
                        companionCommentAdapter.setList(listOf(commentEntity))
                        companionCommentAdapter.notifyDataSetChanged()
                    } else {
                        companionCommentAdapter.data.add(0, commentEntity)
                        companionCommentAdapter.notifyItemInserted(0)
                    }
                }
                // Clearing the text fires the TextWatcher, which greys out and disables Post
                // again.
                etComment.setText("")
            }, {
                ToastUtils.textToast(it.message)
            }, ))
    }

    /**
     * Derives the reply page from the replies already held, at 10 per page: 0 gives page 1, 10
     * gives page 2 and 13 also gives page 2. New replies are filtered by commentId and appended to
     * the matching comment. The final callback clears isLoading and redraws the list.
     */
    private fun getCompanionRepliesByComment(commentEntity: CompanionCommentEntity) {
        val page = (commentEntity.replies.size / 10.0).toInt() + 1
        ApiService.api
            .getCompanionCommentReplyList(commentEntity.commentId, page)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<CompanionCommentReplytListEntity>(null, { result ->
                if (result.list.isNotEmpty()) {
                    // return@continuing only ends the lambda for the current element; forEach
                    // still visits the remaining comments.
                    companionCommentAdapter.data.forEach continuing@{
                        if (it.commentId == commentEntity.commentId) {
                            val list = result.list.filter { newReply ->
                                !it.replies.any {
                                    newReply.commentId == it.commentId
                                }
                            }
                            it.replies.addAll(list)
                            it.replyCnt = it.replyCnt
                            return@continuing
                        }
                    }
                }
            }, {
                ToastUtils.textToast(it.message)
            }, {
                commentEntity.isLoading = false
                companionCommentAdapter.notifyDataSetChanged()
            }))
    }

    /**
     * Asks for confirmation first. Cancel does nothing, and Yes sends the delete request.
     */
    private fun deleteComment(commentId: String, parentCommentId: String?) {
        val title = string(com.ralrofen.common.R.string.delete_blog_moment_comments_tips)
        val negativeLabel = string(com.ralrofen.libs.R.string.label_CANCEL)
        val positiveLabel = string(com.ralrofen.common.R.string.label_YES)
        CustomAlertDialog(
            this, content = title,
            leftText = negativeLabel,
            rightText = positiveLabel,
            canceledOutSide = false,
            leftAction = {},
            rightAction = {
                deleteCommentRequest(commentId, parentCommentId)
            }).show()
    }

    /**
     * A non-empty parentCommentId marks a reply: it is removed from its parent's replies, the
     * parent's replyCnt drops by one (not below 0) and the total drops by 1. Otherwise the
     * top-level comment goes with all its replies, so replyCnt 4 lowers the total by 5.
     */
    private fun deleteCommentRequest(commentId: String, parentCommentId: String?) {
        ApiService.api
            .deleteCompanionComment(commentId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<BooleanEntity>(null, {
                // If the parent comment is not in the adapter, nothing local changes.
                if (!parentCommentId.isNullOrEmpty()) {
                    val entity = companionCommentAdapter.data.firstOrNull {
                        it.commentId == parentCommentId
                    }
                    entity?.let {
                        EventBusHelper.post(CompanionCommentEvent(companionKey, false, 1))
                        if (!isFromNotification) {
                            companionEntity.commentsCnt--
                        } else {
                            commentCount--
                        }
                        refreshTitleCount()
                        val list = it.replies
                        list.removeIf { reply ->
                            reply.commentId == commentId
                        }
                        it.replyCnt--
                        if (it.replyCnt < 0) {
                            it.replyCnt = 0
                        }
                        companionCommentAdapter.notifyDataSetChanged()
                    }
                } else {
                    val entry = companionCommentAdapter.data.firstOrNull {
                        it.commentId == commentId
                    }
                    if (entry != null) {
                        EventBusHelper.post(CompanionCommentEvent(companionKey, false, 1 + entry.replyCnt))
                        if (!isFromNotification) {
                            companionEntity.commentsCnt -= 1 + entry.replyCnt
                        } else {
                            commentCount -= 1 + entry.replyCnt
                        }
                        refreshTitleCount()
                        companionCommentAdapter.data.remove(entry)
                        companionCommentAdapter.notifyDataSetChanged()
                    }
                    // A deleted last comment leaves the list empty, which triggers a reload of
                    // page 1.
                    emptyRefresh()
                }
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * Refresh and load-more are always enabled or disabled together.
     */
    private fun setCanRefreshOrLoadMore(canDo: Boolean) {
        refreshLayout.setEnableRefresh(canDo)
        refreshLayout.setEnableLoadMore(canDo)
    }

    /**
     * Finishes any refresh in progress before swapping the header and footer.
     */
    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        if (refreshLayout.isRefreshing) {
            refreshLayout.finishRefresh()
        }
        refreshLayout.setRefreshHeader(header)
        refreshLayout.setRefreshFooter(footer)
    }

    private fun commentsEmptyView(): View {
        return UIHelper.inflate(this, R.layout.layout_companion_comment_empty)
    }

    /**
     * Touches outside the input and the Post button hide the keyboard. The event is still
     * dispatched normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        hideInputWhenTouchOtherView(ev, mutableListOf(etComment, tvPost))
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Handles only block events (isBlocked == 1). If the blocked user wrote the companion, which
     * is only known outside notification mode, the screen closes. Otherwise their comments,
     * counted with their replies, and their replies under other comments are removed. One event
     * reports the total, and the list reloads if it became empty. For example, one comment with 2
     * replies plus one reply elsewhere removes 4.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (event.isBlocked == 1) {
            if (!isFromNotification) {
                if (companionEntity.userId == event.userId) {
                    finish()
                    return
                }
            }
            //删除用户所有评论
            var removeReplyCount = 0
            companionCommentAdapter.data.forEach continuing@{
                if (it.userId == event.userId) {
                    // Despite its name, removeReplyCount sums each of the user's top-level
                    // comments plus its replyCnt.
                    removeReplyCount += (1 + it.replyCnt)
                }
            }

            if (removeReplyCount > 0) {
                companionCommentAdapter.data.removeAll {
                    it.userId == event.userId
                }
                companionCommentAdapter.notifyDataSetChanged()
            }
            //删除用户所有回复
            var removeCommentCount = 0
            companionCommentAdapter.data.forEach {
                it.replies.forEach { reply ->
                    if (reply.userId == event.userId) {
                        removeCommentCount++
                    }
                }
            }
            if (removeCommentCount > 0) {
                companionCommentAdapter.data.forEach {
                    val before = it.replies.size
                    it.replies.removeAll { reply ->
                        reply.userId == event.userId
                    }
                    // replyCnt drops by the number of replies actually removed here, and never
                    // below 0.
                    it.replyCnt = maxOf(0, it.replyCnt - (before - it.replies.size))
                }
            }
            if (removeCommentCount > 0) {
                companionCommentAdapter.data.removeAll {
                    it.userId == event.userId
                }
                companionCommentAdapter.notifyDataSetChanged()
            }

            // The event, the title count and the title text are updated only when something was
            // removed.
            if (removeReplyCount + removeCommentCount > 0) {
                EventBusHelper.post(CompanionCommentEvent(companionKey, false, removeReplyCount + removeCommentCount))
                if (!isFromNotification) {
                    companionEntity.commentsCnt -= (removeReplyCount + removeCommentCount)
                } else {
                    commentCount -= (removeReplyCount + removeCommentCount)
                }
                refreshTitleCount()
            }

            emptyRefresh()
        }
    }

    /**
     * When the list is empty, page 1 is reloaded so the empty view and the count come from the
     * server.
     */
    private fun emptyRefresh() {
        if (companionCommentAdapter.data.isEmpty()) {
            refreshFirstPage()
        }
    }

    /**
     * Reloads page 1 and recounts the title from scratch, so the counter and the first-request
     * flag are reset together with the page number.
     */
    private fun refreshFirstPage() {
        isFirstRequest = true
        pageNum = 1
        // Only the counter used by the current mode is reset before reloading.
        if (isFromNotification) {
            commentCount = 0
        } else {
            companionEntity.commentsCnt = 0
        }
        httpRequest(1)
    }

    /**
     * The block dialog's result is sent together with uid. A true result broadcasts
     * UpdateUserStateEvent, which this activity also receives to prune the list. removeUserInfo
     * runs on every successful response, whatever result holds.
     */
    private fun blockUser(uid: String) {
        BlockUserDialog(this, {
            ApiService.api
                .blockUser(uid, it)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber<BooleanEntity>(this@CompanionCommentActivity, { result ->
                    if (result.result) {
                        EventBusHelper.post(
                            UpdateUserStateEvent(
                                uid,
                                isBlocked = 1
                            )
                        )
                    }
                    UserManager.getInstance()
                        .removeUserInfo(uid)
                }, { error ->
                    ToastUtils.textToast(error.message)
                }))
        }, reportAction = {
            report(uid)
        }).show()
    }

    /**
     * Opens the report screen with the user id, a fixed report type and the companion key.
     */
    private fun report(uid: String) {
        "/setting/report_feedback".go(this) {
            withString("user_id", uid)
            withString("type_report", "11")
            withString("companion_id", companionKey)
        }
    }

    /**
     * Leaves at once when the draft is blank. Otherwise it asks for confirmation before the text
     * is discarded.
     */
    private fun showBackDialog() {
        if (etComment.text.trim().isEmpty()) {
            finish()
        } else {
            CustomAlertDialog.getCommentTipsDialog(this) {
                finish()
            }.show()
        }
    }

    /**
     * The system back key goes through the same draft check as the toolbar arrow.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    override fun onDestroy() {
        // Unregisters from EventBus before super.onDestroy, matching the registration in initView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
