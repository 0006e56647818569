/*
 * Shows a paged, pull-to-refresh list of treatment stories that can be filtered by frequency and
 * by disability. Every load goes through loadStory, which reads the sortFrequency, sortDisability
 * and pageNum fields and either replaces or appends the adapter's data. The two filter popups
 * write the chosen entry back to StdTreatmentSortManager before reloading. Votes change the
 * adapter items in place before the request returns and undo the change if it fails. EventBus
 * events from other screens patch comments, votes and blocked users into the same adapter list, so
 * the activity registers in initView and unregisters in onDestroy.
 */
package com.ralrofen.module_center.treatment

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.StdTreatmentSortManager
import com.ralrofen.common.data.entity.StdTreatmentStoryEntity
import com.ralrofen.common.data.entity.Voter
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.FilterPopupWindow
import com.ralrofen.common.event.TreatmentStoryEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.PostFloatButton
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Within initView, initList must run before initText and loadStory, because loadStory reads the
 * lateinit storyAdapter and the sort values that initText fills in.
 */
class StdTreatmentStoryActivity : BaseActivity() {

    private val refreshLayout: SmartRefreshLayout by bind(R.id.smartRefresh)
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private val tvStvStoryTitle: TextView by bind(R.id.tvStoryTitle)
    private val gpSortFrequency: TextView by bind(R.id.tv_sort)
    private val storyList: RecyclerView by bind(R.id.recycler)
    private val tvAddOrEdit: TextView by bind(R.id.tv_add)
    private val ivAddOrEdit: ImageView by bind(R.id.iv_add)
    private val ivAddStory: PostFloatButton by bind(R.id.ivAddStory)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private lateinit var storyAdapter: StdTreatmentStoryAdapter
    /**
     * These hold the sort values (not the display keys) that are sent with every list request;
     * initText fills them and the filter callbacks replace them.
     */
    private var sortFrequency = ""
    private var sortDisability = ""
    private val tvSortTip: TextView by bind(R.id.tv_sort_tips)
    /**
     * This is the next page to request for load-more. A successful refresh or filter change sets
     * it to 2, and each non-empty append adds one.
     */
    private var pageNum = 1
    private val fab by bind<ImageButton>(R.id.fab)
    private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)
    private var rightLayout: View? = null

    /**
     * The popup is built lazily on the first tap of the right toolbar icon and then reused, so its
     * item list is read from the sort manager only once.
     */
    private val sortDisabilityPopupWindow: FilterPopupWindow by lazy {
        val sortEntity = StdTreatmentSortManager.getInstance().getSortDisabilityEntity()
        val filterPopupWindow = FilterPopupWindow(
            this@StdTreatmentStoryActivity,
            StdTreatmentSortManager.getInstance().getStdDisabilitySortSortList(),
            sortEntity,
            {
                // The key is compared before it is stored. Choosing the entry that is already
                // active gives false, so the list is refreshed without being cleared first.
                val isRefresh = it.key != StdTreatmentSortManager.getInstance().getSortDisabilityEntity().key
                StdTreatmentSortManager.getInstance().setSortDisabilityEntity(it)
                sortDisability = it.value
                loadStory(true, isRefresh)
            }
        )
        // This undoes the 0.9 window dimming that initRightIcon applies when the popup is shown.
        filterPopupWindow.setOnDismissListener {
            val attributes = window.attributes
            attributes.alpha = 1f
            window.attributes = attributes
        }
        filterPopupWindow
    }


    override fun getLayoutId(): Int = R.layout.activity_std_treatment_story

    override fun initView() {
        EventBusHelper.register(this)
        refreshLayout.setEnableRefresh(true)
        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        (dataLoading.loadingView as LinearLayout).gravity = Gravity.CENTER_HORIZONTAL
        initList()
        initText()
        loadStory()
        getToolbar().apply {
            left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
            center(string(R.string.label_treatment_stories) + " (500+)", com.ralrofen.common.R.color.text_theme).click {
                storyList.scrollToPosition(0)
                appBarLayout.setExpanded(true)
            }
            // initRightIcon has to run before the next line reads rightLayout; otherwise it is
            // still null and no right view is added.
            initRightIcon()
            rightLayout?.let { right<View>(it) }
        }
        // The back-to-top button scrolls the list to the start, hides itself and re-expands the
        // collapsed app bar with animation.
        fab.click {
            storyList.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }
        autoVisPinButton()
        AnalysisHelper.logEvent("AppCenter_Treatment_Page_View")
    }

    /**
     * If a refresh is still running, it is finished first so the header is not replaced in the
     * middle of its animation.
     */
    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        if (refreshLayout.isRefreshing) {
            refreshLayout.finishRefresh()
        }
        refreshLayout.setRefreshHeader(header)
        refreshLayout.setRefreshFooter(footer)
    }

    /**
     * The button shows whenever the list is scrolled away from the top. An offset of 0 or less
     * means the first item is fully visible, so the button is hidden there.
     */
    private fun autoVisPinButton() {
        storyList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int,
            ) {
                super.onScrolled(recyclerView, dx, dy)
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }
        })
    }

    private fun initText() {
        // The tappable link that opens the post screen is built only when the resource flag is
        // true; otherwise the title keeps its layout text.
        if (boolean_(com.ralrofen.common.R.bool.need_hyperlink)) {
            tvStvStoryTitle.buildSpannableString {
                addText(string(R.string.treatment_story_title), true) {
                    config(color(com.ralrofen.common.R.color.text_theme), true, false) {
                        goPostStory()
                    }
                }
            }
        }

        // An empty stored key means nothing has been chosen yet, so the first list entry is used.
        // This default is only kept in local fields and is not saved to the manager.
        var sortEntity = StdTreatmentSortManager.getInstance().getSortEntity()
        if (sortEntity.key.isEmpty()) {
            sortEntity = StdTreatmentSortManager.getInstance().getStdFrequencySortList()[0]
        }
        var sortDisabilityEntity = StdTreatmentSortManager.getInstance().getSortDisabilityEntity()
        if (sortDisabilityEntity.key.isEmpty()) {
            sortDisabilityEntity = StdTreatmentSortManager.getInstance().getStdDisabilitySortSortList()[0]
        }
        sortFrequency = sortEntity.value
        sortDisability = sortDisabilityEntity.value

        listOf(tvAddOrEdit, ivAddOrEdit).clicks {
            goPostStory()
        }
        ivAddStory.click {
            goPostStory()
        }
        gpSortFrequency.text = sortEntity.key
        listOf(gpSortFrequency, tvSortTip).clicks {
            showFilter(tvSortTip)
        }
    }

    /**
     * Block and report handlers are passed into the adapter. Pull-to-refresh asks for page 1,
     * while load-more asks for the current pageNum.
     */
    private fun initList() {
        storyAdapter = StdTreatmentStoryAdapter(this::block) { report(it) }
        storyAdapter.setOnVoteClick {
            voteStory(it)
        }
        storyAdapter.setGoDetails { position, showKeyBoard ->
            goDetails(position, showKeyBoard)
        }
        storyList.setLayoutManager(LinearLayoutManager(this))
        storyList.setAdapter(storyAdapter)
        refreshLayout.setOnRefreshListener {
            loadStory(isRefresh = true)
        }
        refreshLayout.setOnLoadMoreListener {
            loadStory()
        }
    }


    /**
     * The frequency popup is created anew on each tap. Its callback saves the choice, updates the
     * label and always reloads as a refresh, clearing the list first only when the key changed.
     */
    private fun showFilter(view: View) {
        val sortEntity = StdTreatmentSortManager.getInstance().getSortEntity()
        AppCenterFilterPopup(this, view, StdTreatmentSortManager.getInstance().getStdFrequencySortList(), sortEntity, {
            val isRefresh = it.key != StdTreatmentSortManager.getInstance().getSortEntity().key
            StdTreatmentSortManager.getInstance().setSortEntity(it)
            sortFrequency = it.value
            gpSortFrequency.text = it.key
            loadStory(true, isRefresh)
        }).show()
    }

    private fun goPostStory() {
        go("/tabAppCenter/std_story/add")
    }

    /**
     * isRefresh fetches page 1 and replaces the items; isChange also clears the list first and
     * resets paging. For example, the first load asks for page 1 and sets pageNum to 2, load-more
     * then asks for page 2 and sets 3, and a pull refresh asks for page 1 and resets pageNum to 2.
     */
    private fun loadStory(isRefresh: Boolean = false, isChange: Boolean = false) {
        if (isChange) {
            storyAdapter.data.clear()
            storyAdapter.notifyDataSetChanged()
            pageNum = 1
        }
        // The full-screen loading view is shown only when there is nothing to display. Otherwise
        // the refresh header or footer shows progress.
        if (storyAdapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        ApiService.getApi().getStdTreatmentList(sortFrequency, if (isRefresh.not()) pageNum else 1, disability = sortDisability)
            .compose(RxUtil.ioMain()).subscribe(
                HttpResultSubscriber(
                    onSuccess = {
                        if ((isRefresh || isChange) && it.isNotEmpty()) {
                            // A refresh that returns an empty page falls through to addAll, so the
                            // items already shown stay in place.
                            storyAdapter.setList(it)
                            if (isChange) storyList.scrollToPosition(0)
                        } else {
                            storyAdapter.data.addAll(it)
                        }
                        storyAdapter.notifyDataSetChanged()
                        dataLoading.showContentView()
                        dataStatus()
                        if (it.isNotEmpty()) {
                            if (isRefresh || isChange) {
                                pageNum = 2
                            } else {
                                pageNum++
                            }
                        }
                    },
                    onError = {
                        if (storyAdapter.data.isEmpty()) {
                            // The error view appears only when the list is empty. Its retry button
                            // reloads as a refresh starting from page 1.
                            dataLoading.showErrorView {
                                loadStory(isRefresh = true)
                            }
                        }
                    },
                    onComplete = {
                        if (!isRefresh) {
                            // Filter changes pass isRefresh as true, so they also close the
                            // refresh header and not the footer.
                            refreshLayout.finishLoadMore()
                        } else {
                            refreshLayout.finishRefresh()
                        }
                    }
                )
            )
    }

    /**
     * The vote type is the opposite of the item's current state: 1 means vote and 0 means remove
     * the vote.
     */
    private fun voteStory(position: Int) {
        if (position >= storyAdapter.data.size) return
        val currentVoteType = if (storyAdapter.data[position].isVoted == 1) 0 else 1
        // Update the item optimistically, the failure callback reverts it
        updateVoteStatus(currentVoteType, position)
        // The item is captured by reference before the request. On error it is found again by
        // identity, because a refresh may have moved or dropped it in the meantime.
        val story = storyAdapter.data[position]
        val storyId = story.storyId
        ApiService.getApi().voteTreatmentStory(storyId, currentVoteType)
            .compose(RxUtil.ioMain()).subscribe(
                HttpResultSubscriber(
                    onSuccess = {},
                    onError = {
                        val index = storyAdapter.data.indexOfFirst { it === story }
                        if (index >= 0) {
                            // By this point isVoted already holds the optimistic value, so the
                            // opposite value is applied to restore the earlier state.
                            if (story.isVoted == 1) {
                                updateVoteStatus(0, index)
                            } else {
                                updateVoteStatus(1, index)
                            }
                        }
                    })
            )
    }

    /**
     * Voting adds a Voter built from the signed-in user; with no user, an empty Voter is added.
     * Removing a vote drops every voter whose userId matches the current user.
     */
    fun updateVoteStatus(voteType: Int, position: Int) {
        if (voteType == 1) {
            storyAdapter.data[position].isVoted = 1
            val voter = Voter()
            val user = UserManager.getInstance().user
            if (user != null) {
                voter.username = user.username
                voter.avatarThumb = user.avatar
                voter.avatar = user.avatar
                voter.userId = user.userId
            }
            storyAdapter.data[position].voters.add(voter)
        } else {
            storyAdapter.data[position].isVoted = 0
            storyAdapter.data[position].voters.removeIf { it.userId == UserManager.getInstance().user?.userId }
        }
        storyAdapter.notifyItemChanged(position)
    }

    /**
     * The whole entity is passed to the details screen as a Serializable, together with the flag
     * that opens the keyboard there.
     */
    private fun goDetails(position: Int, showKeyBoard: Boolean) {
        if (position >= storyAdapter.data.size) return
        go("/tabAppCenter/std_story/details") {

            withSerializable("story_entity", storyAdapter.data[position])
            withBoolean("key_show_keyboard", showKeyBoard)
        }
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TreatmentStoryEvent) {

        // Only the first story with a matching id is updated, and only the first matching flag
        // applies, in the order add comment, delete comment, vote, unvote.
        val find = storyAdapter.data.firstOrNull {
            it.storyId == event.storyId
        }
        if (find != null) {
            if (event.isAddComment) {
                find.commentCnt++
                if (event.storyComment != null) {
                    find.comments.add(event.storyComment!!)
                }
            } else if (event.isDeleteComment) {
                find.commentCnt--
                find.comments.removeIf { it.commentId == event.commentId }
            } else if (event.isVote) {
                find.isVoted = 1
                // A vote event has to carry a voter, because it is dereferenced with !!.
                find.voters.add(event.voter!!)
            } else if (event.isUnVote) {
                find.isVoted = 0
                find.voters.removeIf { it.userId == event.voter?.userId }
            }
            storyAdapter.notifyDataSetChanged()
        }
        // The refresh request is handled apart from the patch above, so it still runs when the
        // story is not in the loaded list.
        if (event.isRefresh) {
            loadStory(isRefresh = true, false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Only block events are handled. Stories written by the blocked user are removed, and
        // their comments are removed from the remaining stories.
        if (event.isBlocked == 1) {
            if (storyAdapter.data.isNotEmpty()) {
                var isUpdate = storyAdapter.data.removeAll { it.profile.userId == event.userId }

                storyAdapter.data.forEach {
                    // The count drops by the number of comments removed. For example, a story with
                    // commentCnt 12 that loses 2 comments goes to 10.
                    val commentSize = it.comments.size
                    isUpdate = (it.comments.removeIf { it.userId == event.userId }).or(isUpdate)
                    val currentSize = it.comments.size
                    it.commentCnt -= commentSize - currentSize
                    if (it.commentCnt < 0) it.commentCnt
                }
                storyAdapter.data.removeAll { it.profile.userId == event.userId }

                if (isUpdate) {
                    storyAdapter.notifyDataSetChanged()
                }
                // This is called even when nothing changed, so the empty view and the refresh
                // switches match the list after the pruning.
                dataStatus()
            }
        }
    }

    /**
     * With an empty list, both pull gestures are turned off while the empty view is shown. Any
     * later successful load calls this again and turns them back on.
     */
    private fun dataStatus() {
        if (storyAdapter.data.isEmpty()) {
            storyAdapter.setEmptyView(R.layout.layout_empty_inspire_story_view)
            refreshLayout.setEnableRefresh(false)
            refreshLayout.setEnableLoadMore(false)
        } else {
            refreshLayout.setEnableRefresh(true)
            refreshLayout.setEnableLoadMore(true)
        }
    }


    /**
     * The dialog hands over the chosen reason, and its last callback opens the report screen for
     * the same item.
     */
    private fun block(item: StdTreatmentStoryEntity) {
        val blockUserDialog = BlockUserDialog(this, { userBlockReason ->
            ApiService.getApi().blockUser(item.profile.userId, userBlockReason).compose(RxUtil.ioMain())
                .compose(withLoading()).subscribe(
                    HttpResultSubscriber(
                        this,
                        onSuccess = {
                            if (it.result) {
                                // This activity is itself subscribed to this event, so the blocked
                                // user's stories and comments are removed from this list as well.
                                EventBusHelper.post(UpdateUserStateEvent(item.profile.userId, isBlocked = 1))
                            }
                            UserManager.getInstance().removeUserInfo(item.profile.userId)
                        },
                        onError = {
                            ToastUtils.textToast(it.message)
                        },
                    )
                )
        }, null, { report(item) })
        blockUserDialog.show()
    }

    private fun report(item: StdTreatmentStoryEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.profile.userId)
            // For anonymous stories the report screen is told to hide its block option.
            if (item.anonymous == "1") {
                withBoolean("hide_block", true)
            }
        }
    }

    private fun initRightIcon() {
        // The view is inflated with no parent and then passed to the toolbar by initView.
        rightLayout = LayoutInflater.from(this).inflate(com.ralrofen.common.R.layout.layout_right_filter, null, false)
        rightLayout?.click {
            val loc = IntArray(2)
            rightLayout?.getLocationOnScreen(loc)
            // The popup is placed at the icon's left edge, directly below it, using its screen
            // position plus its measured height. The window is then dimmed until the popup's
            // dismiss listener restores it.
            sortDisabilityPopupWindow.showAtLocation(rightLayout, Gravity.NO_GRAVITY, loc[0], loc[1] + rightLayout!!.measuredHeight)
            val attributes = window.attributes
            attributes.alpha = 0.9f
            window.attributes = attributes
        }
    }

}
