/*
 * Shows a bottom sheet that lists one timeline's comments with their replies, loading them from
 * the API in pages of 10 and letting the user post, reply, delete, block or report. Taps on the
 * compose bar or on a comment open TiktokCommentContentDialog. Its first callback copies the draft
 * and the reply target back into this dialog, and its second posts. postComment then has
 * updateComments insert the new entry locally instead of reloading. currentReplyComment and
 * replyPosition hold the reply target shared by the compose bar, the post button and checkPost.
 * totalComments is the running count; every add, delete or block changes it and sends it through
 * commentCountCallback and the title.
 */
package com.ralrofen.moment.tiktok_video.dialog

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.R
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.MomentReplyEntity
import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.net.subscriber.HttpResultSubscriberExt
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.moment.tiktok_video.adapter.TiktokCommentsAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * commentCount seeds totalComments, and commentCountCallback receives every later total so the
 * caller can show it outside this dialog.
 */
class TiktokCommentDialog(
        private val baseActivity: BaseActivity,
        private val mTimelineId: String,
        private val commentCount: Int,
        private val commentCountCallback: (commentCount: Int) -> Unit
) : Dialog(baseActivity, R.style.MoreDialog) {
    private val close: ImageView by bind(com.ralrofen.moment.R.id.iv_close)
    private val rvList: RecyclerView by bind(com.ralrofen.moment.R.id.rv_list)
    private val smartRefreshLayout: SmartRefreshLayout by bind(com.ralrofen.moment.R.id.refresh)
    private val loading: DataLoadingView by bind(com.ralrofen.moment.R.id.loading)
    private val llPost: LinearLayout by bind(com.ralrofen.moment.R.id.ll_post)
    private val tvTitle: TextView by bind(com.ralrofen.moment.R.id.tv_title)
    /**
     * Holds the draft copied back from the content dialog, and it is the text tvPost sends.
     */
    private val etComment: TextView by bind(com.ralrofen.moment.R.id.et_comment)
    private val tvPost: TextView by bind(com.ralrofen.moment.R.id.tv_post)

    /**
     * One-based page index: reset to 1 on refresh, raised before each load-more, and stepped back
     * if that load fails.
     */
    private var commentPage = 1
    private lateinit var commentsAdapter: TiktokCommentsAdapter
    /**
     * Null means the draft is a top-level comment; otherwise the draft replies to this comment,
     * which sits at adapter index replyPosition.
     */
    private var currentReplyComment: TimeLineCommentEntity? = null
    private var replyPosition = 0
    private var totalComments = commentCount

    init {
        setContentView(com.ralrofen.moment.R.layout.dialog_comment_tiktok)
        window?.run {
            // Zero dim leaves the content behind the sheet fully visible; the height is two thirds
            // of the screen, e.g. 1600 px on a 2400 px screen.
            setDimAmount(0f)
            setGravity(Gravity.BOTTOM)
            attributes.height = ScreenUtil.getScreenHeight() * 2 / 3
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        close.click {
            dismiss()
        }
        llPost.click {
            // The composer opens only once needVerify lets the action through.
            needVerify(context) {
                // The current reply target and draft are handed over so the content dialog resumes
                // where the user left off.
                val commentContentDialog = TiktokCommentContentDialog(
                        context,
                        currentReplyComment,
                        etComment.text.toString(),
                        { isReply, content ->
                            if (!isReply) {
                                // A non-reply result drops the reply target so the next post goes
                                // out as a top-level comment.
                                currentReplyComment = null
                                replyPosition = 0
                            }
                            etComment.text = content
                            checkPost(content)
                        },
                        { isReply, content ->
                            if (isReply && currentReplyComment != null) {
                                // Removes the upper-cased mention before sending, e.g. replying to
                                // "amy" turns "@ AMY thanks" into "thanks".
                                postComment(replyPosition, currentReplyComment!!.commentId, content.replace("@ ${currentReplyComment!!.username.uppercase()}", "").trim())
                            } else {
                                postComment(0, null, content)
                            }
                        }
                )
                commentContentDialog.show()
            }
        }
        // Posts the draft shown in etComment; checkPost has already decided whether this button is
        // enabled.
        tvPost.click {
            val commentContent = etComment.text.toString()
            if (currentReplyComment != null) {
                // strip the "@ USERNAME" prefix that marks a reply before posting
                postComment(replyPosition, currentReplyComment!!.commentId, commentContent.replace("@ ${currentReplyComment!!.username.uppercase()}", "").trim())
            } else {
                postComment(0, null, commentContent)
            }
        }
        // initCommentList must run before loadComments, because the load callbacks and the
        // load-more listener use the lateinit commentsAdapter.
        updateTitle()
        initCommentList()
        initRefresh()
        loadComments(true)
        // Registered here and unregistered in dismiss, so block events from elsewhere reach
        // onUpdateUserStateEvent only while the dialog is open.
        EventBusHelper.register(this)
    }

    /**
     * Enables posting only for non-blank text that is more than the bare reply mention, e.g. when
     * replying to "bob", "@ BOB " trims to the placeholder and disables, while "@ BOB hi" enables.
     */
    private fun checkPost(content: String) {
        if (currentReplyComment != null) {
            val replyPlaceholderText = "@ ${currentReplyComment!!.username.uppercase()}"
            tvPost.isEnabled = if (content.trim() == replyPlaceholderText) {
                false
            } else {
                content.trim().isNotEmpty()
            }
        } else {
            tvPost.isEnabled = content.trim().isNotEmpty()
        }
    }

    private fun updateTitle() {
        tvTitle.text = when {
            // Counts of 2 or more use the formatted plural string, 1 uses the singular one, and
            // zero or below falls back to the plain title.
            totalComments > 1 -> string(R.string.comment_counts_new, totalComments)
            totalComments == 1 -> string(R.string.comment_counts_new_one)
            else -> string(R.string.Comments)
        }
    }



    private fun initRefresh() {
        val header = BaseListRefreshHeader(context)
        val footer = BaseListRefreshFooter(context)

        if (smartRefreshLayout.isRefreshing) {
            smartRefreshLayout.finishRefresh()
        }
        smartRefreshLayout.setRefreshHeader(header)
        smartRefreshLayout.setRefreshFooter(footer)
        // Pull-to-refresh is off, so the first page comes only from loadComments(true) in init and
        // later pages come from load-more.
        smartRefreshLayout.setEnableRefresh(false)

        smartRefreshLayout.setOnLoadMoreListener {
            commentPage++
            loadComments(false)
        }
    }

    /**
     * The loading indicator shown here is hidden by updateComments on success and by onError on
     * failure. onNext receives the id the server assigned, which becomes the local entry's
     * commentId.
     */
    private fun postComment(position: Int, parentCommentId: String?, content: String) {
        baseActivity.showLoading()
        ApiService.api.addTimelineComment(mTimelineId, content, parentCommentId ?: "")
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriberExt<String>(baseActivity, onNext = {
                    updateComments(position, parentCommentId, it, content)
                    etComment.text = ""
                    tvPost.isEnabled = false
                }, onError = {
                    ToastUtils.textToast(it.message)
                    baseActivity.dismissLoading()
                }))
    }

    /**
     * A reply goes to the front of the replies of the comment at position and redraws that row. A
     * top-level comment goes to index 0 and the list scrolls to it. Either way the total rises by
     * one.
     */
    private fun updateComments(position: Int, parentCommentId: String?, commentId: String, content: String) {
        if (parentCommentId != null) {
            commentsAdapter.data[position].replies.add(0, MomentReplyEntity().apply {
                // The user fields are filled only when UserManager holds a logged-in user;
                // otherwise the entity is inserted with its defaults.
                UserManager.getInstance().user?.let { user ->
                    username = user.username
                    avatarThumb = user.avatar
                    avatar = user.avatar
                    userId = user.userId
                    this.commentId = commentId
                    atCommentId = parentCommentId
                    commentContent = content
                }
            })
            commentsAdapter.notifyItemChanged(position)
        } else {
            commentsAdapter.addData(0, TimeLineCommentEntity().apply {
                UserManager.getInstance().user?.let { user ->
                    username = user.username
                    avatarThumb = user.avatar
                    avatar = user.avatar
                    userId = user.userId
                    timelineId = mTimelineId
                    commentContent = content
                    this.commentId = commentId
                }
            })
            rvList.scrollToPosition(0)
        }
        baseActivity.dismissLoading()
        totalComments++
        updateCommentCount()
    }

    private fun updateCommentCount() {
        commentCountCallback(totalComments)
        updateTitle()
    }

    /**
     * Requests page commentPage of size 10. A refresh replaces the list and swaps the loading
     * view, and a load-more appends. The last callback stops both indicators whichever path ran.
     */
    private fun loadComments(isRefresh: Boolean) {
        if (isRefresh) {
            loading.showLoading()
            commentPage = 1
        }
        ApiService.api.getTimelineComment(mTimelineId, commentPage, 10, true)
                .compose(RxUtil.ioMain())
                .subscribe(
                        HttpResultSubscriber(null, {
                            if (isRefresh) {
                                commentsAdapter.setList(it)
                                loading.showContentView()
                            } else {
                                commentsAdapter.addData(it)
                            }
                        }, {
                            if (isRefresh) {
                                loading.showErrorView()
                            } else {
                                // Undoes the increment from the load-more listener, e.g. a failed
                                // page 3 leaves commentPage at 2 so the next load-more asks for
                                // page 3 again.
                                commentPage--
                            }
                        }, {
                            smartRefreshLayout.finishRefresh()
                            smartRefreshLayout.finishLoadMore()
                        })
                )
    }

    private fun initCommentList() {
        // The first adapter callback handles a reply tap on the comment at position: it clears the
        // draft and sets the target before the composer opens. The second handles "more" on a
        // single reply.
        commentsAdapter = TiktokCommentsAdapter({ position, comment ->
            etComment.text = ""
            currentReplyComment = comment
            val commentContentDialog = TiktokCommentContentDialog(
                    context,
                    comment,
                    "",
                    { isReply, content ->
                        checkPost(content)
                        // The tapped comment stays the target only while the content dialog
                        // reports a reply; otherwise the bar goes back to top-level posting.
                        if (isReply) {
                            currentReplyComment = comment
                            replyPosition = position
                        } else {
                            currentReplyComment = null
                            replyPosition = 0
                        }
                        etComment.text = content
                    },
                    { isReply, content ->
                        if (isReply) {
                            postComment(position, comment.commentId, content)
                        } else {
                            postComment(position, null, content)
                        }
                    }
            )
            commentContentDialog.show()
        }, {
            clickCommentMore(null, it)
        })

        // Only views whose ids are registered here trigger setOnItemChildClickListener.
        commentsAdapter.addChildClickViewIds(
                com.ralrofen.moment.R.id.ib_item_detail_comment_more, com.ralrofen.moment.R.id.iv_item_detail_comment_avatar, com.ralrofen.moment.R.id.tv_item_detail_comment_name, com.ralrofen.moment.R.id.tvExpand, com.ralrofen.moment.R.id.tvHideReplies
        )
        commentsAdapter.setOnItemChildClickListener { _, view, position ->
            val item = commentsAdapter.getItem(position)
            when (view.id) {
                com.ralrofen.moment.R.id.ib_item_detail_comment_more -> {
                    clickCommentMore(item, null)
                }
                com.ralrofen.moment.R.id.iv_item_detail_comment_avatar -> {
                    // A blocked author's avatar shows a toast instead of opening the profile; the
                    // name tap below does not make this check.
                    if (item.isBlocked()) {
                        ToastUtils.textToast(R.string.you_blocked_this_user)
                        return@setOnItemChildClickListener
                    }
                    goProfile(userId = item.userId, from = "Moments", hidden = item.needHidden(), context = commentsAdapter.context)
                }
                com.ralrofen.moment.R.id.tv_item_detail_comment_name -> {
                    goProfile(userId = item.userId, from = "Moments", hidden = item.needHidden(), context = commentsAdapter.context)
                }

                com.ralrofen.moment.R.id.tvExpand -> {
                    // The expand and hide buttons flip the same flag, and redrawing the row
                    // applies it.
                    item.isHideReplies = item.isHideReplies == false
                    commentsAdapter.notifyItemChanged(position)
                }

                com.ralrofen.moment.R.id.tvHideReplies -> {
                    item.isHideReplies = item.isHideReplies == false
                    commentsAdapter.notifyItemChanged(position)
                }
            }
        }
        // Shown by the adapter when the list has no items.
        val empty: View = UIHelper.inflate(context, com.ralrofen.moment.R.layout.layout_tiktok_comment_empty)
        commentsAdapter.setEmptyView(empty)

        rvList.adapter = commentsAdapter
        rvList.layoutManager = LinearLayoutManager(rvList.context)
    }

    /**
     * Callers pass one of comment or reply. The author gets delete behind a confirmation, and
     * anyone else gets block and report. The user!! call requires a logged-in user.
     */
    private fun clickCommentMore(comment: TimeLineCommentEntity?, reply: MomentReplyEntity?) {
        val userId = comment?.userId ?: reply?.userId ?: ""
        val isMyComment = UserManager.getInstance().user!!.userId == userId
        val builder = MoreDialog.Builder(context)
        if (isMyComment) {
            builder.addDeleteItem {
                CustomAlertDialog(context, content = string(com.ralrofen.moment.R.string.delete_blog_videos_comments_tips), leftText = string(com.ralrofen.libs.R.string.label_CANCEL), rightText = string(R.string.label_YES), leftAction = {}, rightAction = {
                    deleteComment(comment, reply)
                }).show()
            }
        } else {
            builder.addBlockItem {
                blockComment(userId)
            }
            builder.addReportItem {
                reportComment(userId)
            }
        }

        builder.cancelButton().build().show()
    }

    private fun blockComment(userId: String) {
        // leftAction receives the chosen reason and calls the block API; reportAction skips
        // blocking and opens the report screen.
        BlockUserDialog(context, leftAction = { reason ->
            baseActivity.showLoading()
            ApiService.api.blockUser(userId, reason)
                    .compose(RxUtil.ioMain())
                    .subscribe(
                            HttpResultSubscriber(baseActivity, {
                                // The event is posted only when the server reports success, but
                                // blockedRefresh runs on any successful response.
                                if(it.result){
                                    EventBusHelper.post(UpdateUserStateEvent(userId, isBlocked = 1))
                                }
                                blockedRefresh(userId)
                            }, {
                                ToastUtils.textToast(it.message)
                            }, {
                                baseActivity.dismissLoading()
                            })
                    )
        },reportAction = { reportComment(userId) }).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent){
        if(event.isBlocked == 1){
            blockedRefresh(event.userId)
        }
    }

    /**
     * Counts comments plus replies before and after dropping every entry by userId, and lowers
     * totalComments by the difference. E.g. 5 comments holding 3 replies is 8; if the user wrote
     * one comment carrying 2 replies and the other reply, 4 remain and the total falls by 4.
     */
    private fun blockedRefresh(userId:String){
        var count = 0
        count += commentsAdapter.data.size
        commentsAdapter.data.forEach { comment ->
            count += comment.replies.size
        }
        commentsAdapter.data.removeAll {
            it.userId == userId
        }
        commentsAdapter.data.forEach { comment ->
            comment.replies.removeAll {
                it.userId == userId
            }
        }
        var newCount = 0
        newCount += commentsAdapter.data.size
        commentsAdapter.data.forEach { comment ->
            newCount += comment.replies.size
        }
        totalComments -= count - newCount
        updateCommentCount()
        commentsAdapter.notifyDataSetChanged()
        // The blocked user's cached info is dropped after the list no longer shows them.
        UserManager.getInstance().removeUserInfo(userId)
    }


    private fun reportComment(userId: String) {
        "/setting/report_feedback".go(context){
            withString("user_id", userId)
        }
    }

    /**
     * Uses the comment's id if one is given, otherwise the reply's id. A deleted reply is found
     * through its parent, matched by atCommentId, and that row is redrawn.
     */
    private fun deleteComment(commentEntity: TimeLineCommentEntity? = null, replyEntity: MomentReplyEntity? = null) {
        if (commentEntity == null && replyEntity == null) return
        baseActivity.showLoading()
        ApiService.api.deleteTimelineComment(commentEntity?.commentId ?: replyEntity!!.commentId)
                .compose(RxUtil.ioMain())
                .subscribe(
                        HttpResultSubscriber(baseActivity, {
                            if (commentEntity != null) commentsAdapter.remove(commentEntity)
                            if (replyEntity != null) {
                                val index = commentsAdapter.data.indexOfFirst { it.commentId == replyEntity.atCommentId }
                                commentsAdapter.data[index].replies.remove(replyEntity)
                                commentsAdapter.notifyItemChanged(index)
                            }
                            // The total drops by one, plus the replies of a removed top-level
                            // comment.
                            totalComments -= 1 + (commentEntity?.replies?.size ?: 0)
                            updateCommentCount()
                        }, {
                            ToastUtils.textToast(it.message)
                        }, {
                            baseActivity.dismissLoading()
                        })
                )
    }

    /**
     * Unregisters first so that no event is delivered to a dismissed dialog.
     */
    override fun dismiss() {
        EventBusHelper.unregister(this)
        super.dismiss()
    }


}
