/*
 * Shows the paged list of comments left on one user profile, on top of BaseListFragment, which
 * drives loading through createRequest, onSuccess and onRequestFinish. Row actions from
 * ProfileCommentAdapter (hide or show, block, unblock, report, delete) call ApiService, patch the
 * loaded entities in place and post EventBusHelper events so other screens can stay in step. The
 * fragment also handles UpdateUserStateEvent to mirror block changes. profId is resolved in
 * initView before super.initView runs, and comparing it with the logged-in user decides whether
 * the post bar and which empty-state texts appear.
 */
package com.ralrofen.user.fragment

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.ProfileCommentEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.UpgradeDialog
import com.ralrofen.common.event.NewProfileCommentEvent
import com.ralrofen.common.event.ProfileCommentEvent
import com.ralrofen.common.event.UpdateProfileCommentEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.R as LibsR
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.ProfileCommentAdapter

import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProfileCommentFragment : BaseListFragment<ProfileCommentEntity>() {

    private val tvPost by bind<TextView>(R.id.tv_post)
    private val etComment by bind<EditText>(R.id.et_comment)
    private val llPost by bind<LinearLayout>(R.id.ll_post)

    override val layoutResId: Int get() = R.layout.fragment_profile_comment
    /**
     * Id of the profile whose comments are listed, kept as an Int and compared with the user's
     * string id through toString().
     */
    private var profId = 0

    override fun initListView() {
        rvList.addLinearItemDecoration(space = dp2Px(10), includeStart = true, includeEnd = true)
    }

    /**
     * profId is passed by value, so the adapter sees whatever profId holds when this is called.
     */
    override fun createAdapter(): BaseQuickAdapter<ProfileCommentEntity, BaseViewHolder> {
        return ProfileCommentAdapter(
            profId,
            hideOrShowProfileComment,
            blockUser = blockUser,
            reportUser = reportUser,
            unBlockUser = unblockUser,
            deleteComment = {
                deleteProfileComment(adapter.getItem(it).commentId, it)
            }
        ).apply {
            addChildClickViewIds(R.id.iv_delete)
        }
    }

    /**
     * Status 1 sends a "hide" request, and any other status sends "show"; for example a row with
     * commentStatus 1 asks to hide and, on success, becomes 2.
     */
    private val hideOrShowProfileComment = { position: Int ->
        val item = dataList[position]
        val commentId = item.commentId
        val action = if (item.commentStatus == 1) "hide" else "show"
        hideOrShowComment(commentId, action, position)
    }

    private fun hideOrShowComment(commentId: String, action: String, position: Int) {
        showLoading()
        ApiService.api.hideOrShowProfileComment(
            commentId,
            action
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                // Mirrors the request locally: hide stores 2 and show stores 1, the same values
                // hideOrShowProfileComment tests on the next tap.
                val item = adapter.getItem(position)
                if (action == "hide") {
                    item.commentStatus = 2
                } else {
                    item.commentStatus = 1
                }
                // Carries the profile id, the comment id and the new status so listeners can
                // update their own copy.
                EventBusHelper.post(ProfileCommentEvent(profId.toString(), commentId, item.commentStatus))
                adapter.notifyItemChanged(position)
            }, {
                ToastUtils.textToast(it.message)
            }, {
                dismissLoading()
            }))
    }

    private val blockUser = { position: Int ->
        val item = adapter.getItem(position)
        BlockUserDialog(
            requireContext(),
            {
                // The value the dialog hands to its callback is forwarded unchanged as the second
                // argument of blockUser.
                ApiService.api.blockUser(item.userId, it)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, {
                        // The row is marked blocked on any successful response, but the user-state
                        // event goes out only when the result flag is true; stateEvent then syncs
                        // every row from that user.
                        item.blocked = 1
                        if (it.result) {
                            EventBusHelper.post(
                                UpdateUserStateEvent(
                                    userId = item.userId,
                                    isBlocked = 1,
                                )
                            )
                        }
                        // Counts the loaded rows that belong to the blocked user; with no match
                        // the list is empty and count is 0.
                        val blockCount = adapter.data.filter {
                            item.userId == it.userId
                        }
                        val count = if (blockCount.isNotEmpty()) blockCount.size else 0
                        // With nothing left loaded, the list refreshes and listeners get only the
                        // profile id; otherwise they receive the count and the current first row.
                        if (adapter.data.isEmpty()) {
                            srlContent.autoRefresh()
                            EventBusHelper.post(
                                UpdateProfileCommentEvent(
                                    profId.toString()
                                )
                            )
                        } else {
                            EventBusHelper.post(
                                UpdateProfileCommentEvent(
                                    profId.toString(),
                                    count,
                                    mutableListOf(
                                        adapter.data[0]
                                    )
                                )
                            )
                        }
                        ToastUtils.textToast(
                            string(CommonR.string.blocked_successfully),
                            toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS
                        )
                    }, {
                        ToastUtils.textToast(it.message)
                    }))
            },
            reportAction = {
                go("/setting/report_feedback") {
                    withString("user_id", item.userId)
                    // hide_block tells the report screen whether the user is already blocked.
                    withBoolean("hide_block", item.isBlocked())
                }
            }
        ).show()
    }

    /**
     * Only a true result clears the blocked flag and broadcasts the unblock; a false result leaves
     * the row as it was.
     */
    private val unblockUser = { position: Int ->
        val item = dataList[position]
        ApiService.api.unblockUser(item.userId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                if (it.result) {
                    dataList[position].blocked = 0
                    EventBusHelper.post(
                        UpdateUserStateEvent(
                            userId = item.userId,
                            isBlocked = 0,
                        )
                    )
                }
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    private val reportUser = { position: Int ->
        if (position >= 0 && position < adapter.data.count()) {
            val item = adapter.getItem(position)
            go("/setting/report_feedback") {
                withString("user_id", item.userId)
                withBoolean("hide_block", item.isBlocked())
                // The whole entity is serialized to JSON for the report screen.
                withString("user_info", JsonUtil.toJson(item))
                withBoolean("is_show_chats", true)
            }
        }
    }

    /**
     * Requests the page given by the base class's pageNum for profId.
     */
    override fun createRequest() = ApiService.api.getProfileComments(profId, pageNum) as Flowable<HttpResult<List<ProfileCommentEntity>>>

    /**
     * Runs after each load, successful or not, as far as the base class calls it.
     */
    override fun onRequestFinish() {
        super.onRequestFinish()
        // Re-enables the comment box that initView disabled, so posting is possible only once a
        // load has finished.
        etComment.isEnabled = true
        val user = UserManager.instance.user
        // On the viewer's own profile the stored comment count only ever grows: with 3 stored and
        // 5 rows loaded it becomes 5 and an event is posted; with 2 loaded nothing changes.
        if (user != null && profId.toString() == user.userId && adapter.data.size > user.profileCommentNumber) {
            UserManager.instance.user?.profileCommentNumber = adapter.data.size
            EventBusHelper.post(ProfileCommentEvent(profId.toString()))
        }
        val count = adapter.data.size
    }

    override fun initView(root: View) {
        // Defaults to the logged-in user's id, or 0 with no user; the key_profile_id argument
        // overrides it when present.
        profId = UserManager.instance.user?.userId?.toInt() ?: 0
        arguments?.let {
            profId = it.getInt("key_profile_id", profId)
        }
        // isSelf and isFromPreview are read before super.initView so the empty view can be
        // tailored right after it.
        val isSelf = profId.toString() == UserManager.instance.user?.userId
        val isFromPreview = arguments?.getBoolean("key_from_preview", false) ?: false
        super.initView(root)
        emptyView.findViewById<TextView>(CommonR.id.tvEmptyTitle).apply {
            // The owner sees a no-comments title, and visitors see a prompt to comment first with
            // extra line spacing.
            text = if (isSelf) {
                string(CommonR.string.no_comments_old)
            } else {
                string(CommonR.string.be_the_first_to_comment)
            }
            typeface = ResourcesCompat.getFont(requireContext(), LibsR.font.mm_hind_medium)
            isAllCaps = false
            if (!isSelf) setLineSpacing(8f, 1.2f)
        }

        // Visitors get an empty body text, and the owner gets one of two hints depending on
        // key_from_preview.
        emptyView.findViewById<TextView>(CommonR.id.tvEmptyContent).text = if (isSelf) {
            if (isFromPreview) {
                string(CommonR.string.people_comment_profile_will_show)
            } else {
                string(CommonR.string.submit_a_comment_profile_tips)
            }
        } else {
            ""
        }
        emptyView.findViewById<View>(CommonR.id.tvEmptyContent).visible(true)
        emptyView.findViewById<View>(CommonR.id.btReload).gone()

        emptyView.findViewById<ImageView>(CommonR.id.ivIcon).setImageResource(CommonR.drawable.icon_commits_blank)

        // Owners cannot comment on their own profile, so the post bar is hidden.
        if (isSelf) {
            llPost.gone()
        }
        etComment.isEnabled = false

        etComment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Post is enabled only for text with non-blank content, so "   " keeps it
                // disabled.
                tvPost.isEnabled = etComment.text.trim().isNotEmpty()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // Input is limited to 500 by LengthInputFilter.
        etComment.filters = arrayOf(LengthInputFilter(500))
        tvPost.click {
            val comment = etComment.text.toString()
            if (comment.isEmpty()) return@click
            // The add request runs only inside the needVerify callback.
            needVerify(context) {
                ApiService.api.addProfileComment(profId, comment)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, {
                        // Clears the box and reloads the current page so the new comment shows up.
                        etComment.setText("")
                        httpRequest(pageNum)
                        EventBusHelper.post(NewProfileCommentEvent())
                    }, {
                        // The upgrade error opens UpgradeDialog only when the
                        // need_upgrade_for_comments flag is set; every other failure is shown as a
                        // toast.
                        if (it.code == ErrorCode.ERROR_UPGRADE_FOR_COMMENTS.code) {
                            if (boolean(CommonR.bool.need_upgrade_for_comments)) {
                                UpgradeDialog(requireContext(), string(CommonR.string.tips_upgrade_content), "User_Profile_Comment_Pay_Success").show()
                            } else {
                                ToastUtils.textToast(it.message)
                            }
                        } else {
                            ToastUtils.textToast(it.message)
                        }
                    }, {
                        dismissLoading()
                    }))
            }
        }
    }

    /**
     * Checks the raw text, so whitespace alone counts as not empty.
     */
    fun isEtCommentEmpty() = etComment.text.isEmpty()

    /**
     * Deletion waits for the YES button, and the dialog is created with canceledOutSide = false.
     */
    private fun deleteProfileComment(commentId: String, position: Int) {
        CustomAlertDialog(
            requireContext(),
            content = getString(CommonR.string.delete_blog_moment_comments_tips),
            leftText = getString(LibsR.string.label_CANCEL),
            rightText = getString(CommonR.string.label_YES),
            canceledOutSide = false,
            rightAction = {
                delete(commentId, position)
            }
        ).show()
    }

    private fun delete(commentId: String, position: Int) {
        ApiService.api.deleteProfileComment(commentId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // Drops the row at the tapped position, refreshes when none remain, then tells
                // listeners the count changed.
                adapter.removeAt(position)
                if (adapter.data.isEmpty()) {
                    srlContent.autoRefresh()
                }
                changeState()
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    override fun onSuccess(list: List<ProfileCommentEntity>, pageNum: Int) {
        super.onSuccess(list, pageNum)
        // A page shorter than 30 rows is treated as the end, and the footer is added once; for
        // example a 12-row page adds it, and later loads don't add a second.
        if (list.size < 30 && !adapter.hasFooterLayout()) {
            val footer = LayoutInflater.from(context).inflate(R.layout.profile_comment_no_more, null)
            adapter.addFooterView(footer)
        }
    }

    private fun changeState() {
        // A null comment id with status -1 signals a count change rather than a single comment
        // update.
        EventBusHelper.post(ProfileCommentEvent(profId.toString(), null, -1))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun stateEvent(stateEvent: UpdateUserStateEvent) {
        // Only block (1) and unblock (0) states are handled; other values are ignored.
        if (stateEvent.isBlocked == 1 || stateEvent.isBlocked == 0) {
            adapter.data.forEach { item1 ->
                if (item1.userId == stateEvent.userId) {
                    item1.blocked = stateEvent.isBlocked
                }
            }
            // On someone else's profile a blocked user's comments are removed; on the viewer's own
            // profile they stay, flagged as blocked.
            if (stateEvent.isBlocked == 1 && profId.toString() != UserManager.instance.user?.userId) {
                adapter.data.removeAll {
                    it.userId == stateEvent.userId
                }
                changeState()
            }
            adapter.notifyDataSetChanged()
            // Sets the empty view again once removals leave no rows.
            if (adapter.data.isEmpty()) {
                adapter.setEmptyView(emptyView)
            }
        }
    }

    /**
     * Uses the profile-comment empty layout, passed through customEmptyView from the base class.
     */
    override fun createEmptyView(): View {
        return UIHelper.inflate(
            requireContext(),
            CommonR.layout.layout_profile_comment_empty_view
        ).also {
            customEmptyView(it)
        }
    }

    /**
     * Jumps straight to the first row without a smooth scroll.
     */
    fun goToTop() {
        rvList.scrollToPosition(0)
    }
}
