/*
 * Shows a bottom-anchored dialog with the paged comment list for one companion, and lets the user
 * post, reply, delete, block and report from it. httpRequest fills the adapter page by page. The
 * adapter's callbacks lead into postComment, moreAction and getCompanionRepliesByComment, which
 * change adapter.data in place from server results and then notify the adapter. Posting, deleting
 * and blocking post a CompanionCommentEvent with how many comments were added or removed. pageNum,
 * isInit and the adapter's list are shared by all requests, and EventBus registration follows
 * init, onStart and onStop.
 */
package com.ralrofen.moment.ui.companion

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.R
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.CompanionCommentEntity
import com.ralrofen.common.data.entity.CompanionCommentReplyEntity
import com.ralrofen.common.data.entity.CompanionCommentReplytListEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.CompanionCommentEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.net.subscriber.HttpResultSubscriberExt
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Needs a BaseActivity because its withLoading transformer and context are used for requests,
 * headers, dialogs and navigation, and companionID picks which companion's comments every request
 * reads or writes.
 */
class CompanionCommentDialog(
    private val baseActivity: BaseActivity,
    private val companionID: String
) : Dialog(baseActivity, R.style.MoreDialog) {

    /**
     * Views from dialog_comment_companion, looked up through the bind delegate after
     * setContentView in init.
     */
    private val close by bind<ImageView>(com.ralrofen.moment.R.id.iv_close)
    private val rvList by bind<RecyclerView>(com.ralrofen.moment.R.id.rv_list)
    private val refreshLayout by bind<SmartRefreshLayout>(com.ralrofen.moment.R.id.refresh)
    private val dataLoadingView by bind<DataLoadingView>(com.ralrofen.moment.R.id.loading)
    private val llPost by bind<LinearLayout>(com.ralrofen.moment.R.id.ll_post)
    private val tvTitle by bind<TextView>(com.ralrofen.moment.R.id.tv_title)

    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    /**
     * Public so the comment list can be reached from outside, but it is only assigned in
     * initCommentList, which init calls before the first request.
     */
    lateinit var companionCommentAdapter: CompanionCommentAdapter

    /**
     * Last page that was requested. onRefresh resets it to 1, onLoadMore increments it before
     * requesting, and a failed load-more steps it back so the same page is asked for again.
     */
    private var pageNum = 1
    /**
     * Set after the first successful list response. Before that a failure shows the full error
     * view; after it a failure only rolls back pageNum.
     */
    private var isInit = false
    /**
     * Guards against registering or unregistering with EventBus twice when init, onStart and
     * onStop run in sequence.
     */
    private var isEventBusRegistered = false

    init {
        setContentView(com.ralrofen.moment.R.layout.dialog_comment_companion)
        window?.apply {
            setGravity(Gravity.BOTTOM)
            // Two thirds of the screen height, so on a 2400 px tall screen the dialog is 1600 px
            // high.
            attributes.height = ScreenUtil.getScreenHeight() * 2 / 3
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        }

        close.click { dismiss() }

        llPost.click {
            // Posting needs the needVerify check to pass first. A null entity opens the content
            // dialog for a new top-level comment.
            needVerify(context) {
                CompanionCommentContentDialog(context, null) { _, content ->
                    postComment(isReply = false, replyCommentId = null, content = content)
                }.show()
            }
        }

        // The adapter must exist before httpRequest runs, because httpRequest reads
        // companionCommentAdapter.data to decide whether to show the loading view.
        initRefresh()
        initCommentList()
        httpRequest(pageNum)
        // Registered in init so that block events can arrive even before onStart runs.
        EventBusHelper.register(this)
        isEventBusRegistered = true
    }

    override fun onStart() {
        super.onStart()
        // Re-registers after onStop has unregistered, so a dialog that is shown again still
        // receives events.
        if (!isEventBusRegistered) {
            EventBusHelper.register(this)
            isEventBusRegistered = true
        }
    }

    override fun onStop() {
        super.onStop()
        if (isEventBusRegistered) {
            EventBusHelper.unregister(this)
            isEventBusRegistered = false
        }
    }

    private fun initRefresh() {
        baseRefreshHeader = BaseListRefreshHeader(baseActivity)
        baseRefreshFooter = BaseListRefreshFooter(baseActivity)

        // Refresh and load-more stay off until a page with comments arrives; httpRequest turns
        // them back on.
        setCanRefreshOrLoadMore(false)
        refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                pageNum = 1
                httpRequest(pageNum = pageNum)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                pageNum = pageNum.plus(1)
                httpRequest(pageNum = pageNum)
            }
        })

        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
    }

    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        if (refreshLayout.isRefreshing) {
            refreshLayout.finishRefresh()
        }
        refreshLayout.setRefreshHeader(header)
        refreshLayout.setRefreshFooter(footer)
    }

    private fun initCommentList() {
        companionCommentAdapter = CompanionCommentAdapter(
            { _, entity ->
                needVerify(this.context) {
                    // The content dialog reports whether the text is a reply. A reply is attached
                    // to this comment's id, and anything else is posted as a new top-level
                    // comment.
                    CompanionCommentContentDialog(this.context, entity) { isReply, content ->
                        if (isReply) {
                            postComment(isReply = true, replyCommentId = entity.commentId, content = content)
                        } else {
                            postComment(isReply = false, replyCommentId = null, content = content)
                        }
                    }.show()
                }
            },
            { entity ->
                moreAction(entity.isSelf(), entity.commentId, entity.userId, entity.parentId)
            },
            { _, entity ->
                moreAction(entity.isSelf(), entity.commentId, entity.userId, null)
            },
            { _, entity ->
                entity.isLoading = true
                companionCommentAdapter.notifyDataSetChanged()
                getCompanionRepliesByComment(entity)
            }
        )

        rvList.layoutManager = LinearLayoutManager(baseActivity)
        rvList.adapter = companionCommentAdapter
    }

    private fun moreAction(isSelf: Boolean, commentId: String, userId: String, parentId: String?) {
        val moreDialogBuilder: MoreDialog.Builder = MoreDialog.Builder(context)
        // The user's own comments offer only delete; other users' comments offer block and report.
        // Both cases get a cancel button.
        if (isSelf) {
            moreDialogBuilder.addDeleteItem {
                deleteComment(commentId, parentId)
            }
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

    private fun postComment(isReply: Boolean, replyCommentId: String?, content: String) {
        // A null replyCommentId posts a top-level comment. On success the server returns the new
        // comment id, and a local entity is built from it instead of reloading the list.
        ApiService.api.postCompanionComment(companionID, content, replyCommentId)
            .compose(RxUtil.ioMain())
            .compose(baseActivity.withLoading())
            .subscribe(
                HttpResultSubscriberExt(onNext = { commentId ->
                    companionCommentAdapter.removeEmptyView()

                    if (isReply) {
                        // If the parent comment is not among the loaded comments, nothing changes
                        // locally and no count event is posted.
                        val replyComment = companionCommentAdapter.data.find { it.commentId == replyCommentId }
                        replyComment?.let { entity ->
                            val replies = entity.replies
                            val newReply = CompanionCommentReplyEntity(
                                content, 0, commentId, 0, companionID, replyCommentId ?: ""
                            ).apply {
                                // Author fields come from the current user when one is present.
                                // created is seconds since the epoch.
                                UserManager.instance.getUser()?.let { user ->
                                    username = user.username
                                    avatarThumb = user.avatar
                                    avatar = user.avatar
                                    userId = user.userId
                                    membership = user.member
                                    created = (System.currentTimeMillis() / 1000).toInt()
                                }
                            }

                            // The new reply goes to the front of the parent's loaded replies, and
                            // the parent row is redrawn through its index.
                            replies.add(0, newReply)
                            entity.replyCnt = entity.replyCnt + 1
                            EventBusHelper.post(CompanionCommentEvent(companionID, true, 1))
                            val itemIndex = companionCommentAdapter.data.indexOfFirst { it.commentId == entity.commentId }
                            companionCommentAdapter.notifyItemChanged(itemIndex)
                        }
                    } else {
                        val newComment = CompanionCommentEntity(
                            content, 0, commentId, 0, companionID
                        ).apply {
                            UserManager.instance.getUser()?.let { user ->
                                username = user.username
                                avatarThumb = user.avatar
                                avatar = user.avatar
                                userId = user.userId
                                membership = user.member
                                created = (System.currentTimeMillis() / 1000).toInt()
                            }
                        }
                        EventBusHelper.post(CompanionCommentEvent(companionID, true, 1))
                        // On an empty list setList replaces the contents, followed by a full
                        // refresh. Otherwise the comment is put at index 0 and only that row is
                        // inserted.
                        if (companionCommentAdapter.data.isEmpty()) {
                            companionCommentAdapter.setList(listOf(newComment))
                            companionCommentAdapter.notifyDataSetChanged()
                        } else {
                            companionCommentAdapter.data.add(0, newComment)
                            companionCommentAdapter.notifyItemInserted(0)
                        }
                    }
                }, onError = {
                    ToastUtils.textToast(it.message)
                }, )
            )
    }

    private fun deleteComment(commentId: String, parentCommentId: String?) {
        // Confirmation first; only the right-hand button sends the delete request.
        val tips: String = string(R.string.delete_blog_moment_comments_tips)
        val cancel: String = string(com.ralrofen.libs.R.string.label_CANCEL)
        val yes: String = string(R.string.label_YES)

        val customAlertDialog = CustomAlertDialog(
            baseActivity, content = tips, leftText = cancel, rightText = yes,
            canceledOutSide = false,
            leftAction = {},
            rightAction = { deleteCommentRequest(commentId, parentCommentId) }
        )
        customAlertDialog.show()
    }

    private fun deleteCommentRequest(commentId: String, parentCommentId: String?) {
        ApiService.api.deleteCompanionComment(commentId)
            .compose(RxUtil.ioMain())
            .compose(baseActivity.withLoading())
            .subscribe(
                HttpResultSubscriber(onSuccess = {
                    if (!parentCommentId.isNullOrEmpty()) {
                        val parentComment = companionCommentAdapter.data.find { it.commentId == parentCommentId }
                        parentComment?.let { entity ->
                            EventBusHelper.post(CompanionCommentEvent(companionID, false, 1))
                            entity.replies.removeIf { it.commentId == commentId }
                            entity.replyCnt = entity.replyCnt - 1
                            if (entity.replyCnt < 0) entity.replyCnt = 0
                            companionCommentAdapter.notifyDataSetChanged()
                        }
                    } else {
                        val comment = companionCommentAdapter.data.find { it.commentId == commentId }
                        comment?.let {
                            // Removing a top-level comment also removes its replies, so the event
                            // count is replyCnt + 1. For example, a comment with 3 replies reports
                            // 4.
                            EventBusHelper.post(CompanionCommentEvent(companionID, false, it.replyCnt + 1))
                            companionCommentAdapter.data.remove(it)
                            companionCommentAdapter.notifyDataSetChanged()
                        }
                        // If the last comment was removed, emptyRefresh asks for page 1 again.
                        emptyRefresh()
                    }
                }, onError = {
                    ToastUtils.textToast(it.message)
                })
            )
    }

    /**
     * Called after removals; it reloads from page 1 only when nothing is left in the list.
     */
    private fun emptyRefresh() {
        if (companionCommentAdapter.data.isEmpty()) {
            pageNum = 1
            httpRequest(pageNum = 1)
        }
    }

    private fun httpRequest(pageNum: Int) {
        // The full loading view appears only when the list is empty, so a refresh or load-more
        // keeps the current comments on screen.
        if (companionCommentAdapter.data.isEmpty()) {
            dataLoadingView.showLoading()
        }
        ApiService.api.getCompanionCommentList(companionID, pageNum)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = { result ->
                dataLoadingView.showContentView()
                if (result.isEmpty()) {
                    // An empty page 1 clears the list. When the list ends up empty the empty view
                    // is set, and load-more is turned off either way.
                    if (pageNum == 1) companionCommentAdapter.setList(result)
                    if (companionCommentAdapter.data.isEmpty()) {
                        companionCommentAdapter.removeEmptyView()
                        companionCommentAdapter.setEmptyView(commentsEmptyView)
                    }
                    refreshLayout.setEnableLoadMore(false)
                } else {
                    companionCommentAdapter.removeEmptyView()
                    if (pageNum == 1) {
                        companionCommentAdapter.setList(result)
                    } else {
                        // Later pages may repeat comments that are already shown, so entries whose
                        // commentId is already in the list are dropped before appending.
                        val newList = result.filter { episode ->
                            companionCommentAdapter.data.none { it.commentId == episode.commentId }
                        }
                        companionCommentAdapter.addData(newList)
                    }
                    setCanRefreshOrLoadMore(true)
                }
                isInit = true
                companionCommentAdapter.notifyDataSetChanged()
            }, onError = {
                if (!isInit) {
                    // If no page has ever loaded, a full error view is shown, and its retry starts
                    // again from page 1.
                    dataLoadingView.showErrorView(retry = { httpRequest(pageNum = 1) })
                } else {
                    // The condition reads the page parameter, while the decrement changes the
                    // field that onLoadMore increased.
                    if (pageNum > 1) this@CompanionCommentDialog.pageNum--
                }
            }, onComplete = {
                refreshLayout.finishLoadMore()
                refreshLayout.finishRefresh()
            }))
    }

    private fun setCanRefreshOrLoadMore(canDoOrCancel: Boolean) {
        refreshLayout.setEnableRefresh(canDoOrCancel)
        refreshLayout.setEnableLoadMore(canDoOrCancel)
    }

    /**
     * A new empty view is inflated each time this property is read.
     */
    private val commentsEmptyView: View
        get() = UIHelper.inflate(baseActivity, com.ralrofen.moment.R.layout.layout_companion_comment_empty)

    /**
     * BlockUserDialog gathers an optional reason. When the server reports success it posts
     * UpdateUserStateEvent, which this dialog also receives in onUpdateUserStateEvent to remove
     * that user's comments. The user's cached info is removed after any successful response.
     */
    private fun blockUser(uid: String) {
        val blockingUserDialog = BlockUserDialog(baseActivity, { blockReason: String? ->
            ApiService.api.blockUser(uid, blockReason)
                .compose(RxUtil.ioMain())
                .compose(baseActivity.withLoading())
                .subscribe(
                    HttpResultSubscriber(baseActivity, onSuccess = { data ->
                        if (data.result) {
                            EventBusHelper.post(UpdateUserStateEvent(uid, isBlocked = 1))
                        }
                        UserManager.instance.removeUserInfo(uid)
                    }, onError = { error ->
                        ToastUtils.textToast(error.message)
                    })
                )
        }, reportAction = {
            report(uid)
        })
        blockingUserDialog.show()
    }

    /**
     * Opens the report screen through the router, passing the reported user, a report type and
     * this companion's id.
     */
    fun report(uid: String) {
        go("/setting/report_feedback", baseActivity) {
            withString("user_id", uid)
            withString("type_report", "11")
            withString("companion_id", companionID)
        }
    }

    private fun getCompanionRepliesByComment(commentEntity: CompanionCommentEntity) {
        // The reply page number comes from how many replies are already loaded: 0 gives page 1, 10
        // gives page 2 and 15 gives page 2. Replies that are already present are skipped by
        // commentId.
        val currentReplyPage = (commentEntity.replies.size / 10) + 1
        ApiService.api.getCompanionCommentReplyList(commentEntity.commentId, currentReplyPage)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = { result ->
                if (result.list.isNotEmpty()) {
                    companionCommentAdapter.data.forEach { entity ->
                        if (entity.commentId == commentEntity.commentId) {
                            val newReplies = result.list.filter { reply ->
                                entity.replies.none { it.commentId == reply.commentId }
                            }
                            entity.replies.addAll(newReplies)
                            entity.replyCnt = entity.replyCnt
                        }
                    }
                }
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
                commentEntity.isLoading = false
                companionCommentAdapter.notifyDataSetChanged()
            }))
    }

    /**
     * Runs on the main thread because it changes adapter data and notifies the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(updateUserStateEvent: UpdateUserStateEvent) {
        if (updateUserStateEvent.isBlocked == 1) {
            var blockCount1 = 0
            companionCommentAdapter.data.forEach { entity ->
                if (entity.userId == updateUserStateEvent.userId) {
                    // Each top-level comment by the blocked user counts itself plus its replies.
                    // Comments with 2 and 0 replies add up to 4.
                    blockCount1 += entity.replyCnt + 1
                }
            }
            if (blockCount1 > 0) {
                companionCommentAdapter.data.removeAll { it.userId == updateUserStateEvent.userId }
                companionCommentAdapter.notifyDataSetChanged()
            }
            var blockCount2 = 0
            // Then counts the blocked user's replies that are loaded under every remaining
            // comment.
            companionCommentAdapter.data.forEach { employmentPageCommentReplyEntity ->
                employmentPageCommentReplyEntity.replies.forEach {
                    if (it.userId == updateUserStateEvent.userId) {
                        blockCount2++
                    }
                }
            }
            if (blockCount2 > 0) {
                companionCommentAdapter.data.forEach { employmentPageCommentReplyEntity ->
                    val repliesBefore = employmentPageCommentReplyEntity.replies.size
                    employmentPageCommentReplyEntity.replies.removeAll { it.userId == updateUserStateEvent.userId }
                    // replyCnt drops by the number of replies actually removed. With 5 loaded
                    // replies, 2 of them from the blocked user, the count falls by 2.
                    employmentPageCommentReplyEntity.replyCnt =
                        employmentPageCommentReplyEntity.replyCnt - (repliesBefore - employmentPageCommentReplyEntity.replies.size)
                }
            }
            if (blockCount2 > 0) {
                companionCommentAdapter.data.removeAll { it.userId == updateUserStateEvent.userId }
                companionCommentAdapter.notifyDataSetChanged()
            }
            if (blockCount1 + blockCount2 > 0) {
                // One event carries the total number of comments and replies removed for the
                // blocked user.
                EventBusHelper.post(CompanionCommentEvent(companionID, false, blockCount1 + blockCount2))
            }
            emptyRefresh()
        }
    }
}
