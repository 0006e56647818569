/*
 * Shows a paged list of inspirational stories fetched through ApiService, filtered by a frequency
 * sort and a disability sort whose selections persist in InspirationalSortManager. initView wires
 * the views, builds the adapter in initList, reads the saved sorts in initText and then requests
 * the first page, so the sort fields are set before loadStory first runs. Filter popups,
 * pull-to-refresh, load-more and EventBus events all end in loadStory or in edits to
 * storyAdapter.data, which is the single list every method reads and mutates. pageNum,
 * sortFrequency and sortDisability are the shared request state. Votes are applied to the list
 * before the server answers and are reverted if the request fails.
 */
package com.ralrofen.module_center.inspirational

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.InspirationalSortManager
import com.ralrofen.common.data.entity.StdInspirationalStoryEntity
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
import com.ralrofen.libs.extend.boolean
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

class InspirationalStoryActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_std_treatment_story
    private val refreshLayout by bind<SmartRefreshLayout>(R.id.smartRefresh)
    private val tvStvStoryTitle by bind<TextView>(R.id.tvStoryTitle)
    private val tvShareStoryTip by bind<TextView>(R.id.tvShareStoryTip)
    private val tvSortFrequency by bind<TextView>(R.id.tv_sort)
    private val tvSortTip by bind<TextView>(R.id.tv_sort_tips)
    private val storyList by bind<RecyclerView>(R.id.recycler)
    private val tvAddOrEdit by bind<TextView>(R.id.tv_add)
    private val ivAddOrEdit by bind<ImageView>(R.id.iv_add)
    private val ivAddStory by bind<PostFloatButton>(R.id.ivAddStory)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val fab by bind<ImageButton>(R.id.fab)
    private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)
    private val tvNoticeTitle by bind<TextView>(R.id.tvNoticeTitle)
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter

    private var rightLayout: View? = null
    private lateinit var storyAdapter: BaseQuickAdapter<StdInspirationalStoryEntity, BaseViewHolder>

    /**
     * Holds the sort entries' values, which go to the API, while the entries' keys are what
     * tvSortFrequency shows; both are set in initText and then by the popup callbacks.
     */
    private var sortFrequency: String = ""
    private var sortDisability: String = ""

    /**
     * Next page for load-more: set to 2 after a non-empty refresh, incremented after each
     * non-empty append, reset to 1 when a filter changes, and left alone when a page comes back
     * empty.
     */
    private var pageNum = 1

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { this@InspirationalStoryActivity.finish() }
        // Tapping the title returns to the top of the list and re-expands the collapsed app bar.
        toolbar.center(
            "${string(R.string.label_inspirational_stories)} (500+)",
            com.ralrofen.common.R.color.text_theme
        ).click {
            storyList.scrollToPosition(0)
            appBarLayout.setExpanded(true)
        }
        initRightIcon()
        // initRightIcon always assigns rightLayout, so the filter icon is placed in the toolbar
        // here.
        rightLayout?.let { toolbar.right<View>(it) }

        // Registration is needed for onEvent and onUpdateUserStateEvent and is undone in
        // onDestroy.
        EventBusHelper.register(this)
        // Pull-to-refresh stays off until dataStatus finds a non-empty list.
        refreshLayout.setEnableRefresh(false)
        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        val loadingView = dataLoading.loadingView
        (loadingView as LinearLayout).gravity = Gravity.CENTER_HORIZONTAL
        tvNoticeTitle.text = string(R.string.hint_no_inspire)

        // initList must run before loadStory because storyAdapter is lateinit, and initText must
        // run before it so the request carries the saved sort values.
        initList()
        initText()
        loadStory(true)
        val color = color(com.ralrofen.common.R.color.text_theme)
        // The title becomes a tappable link to the post screen only when this boolean resource is
        // true.
        if (boolean(com.ralrofen.common.R.bool.need_hyperlink)) {
            tvStvStoryTitle.buildSpannableString {
                addText(string(R.string.inspirational_stories_title), false) {
                    config(color, true, false) { goPostStory() }
                }
            }
        }

        tvShareStoryTip.buildSpannableString {
            addText(string(R.string.inspirational_story_share_start), true)
            addText(string(R.string.sharing_your_story), true) {
                config(color, true, false) { goPostStory() }
            }
            addText(string(R.string.inspirational_story_share_end), false)
        }

        // The button scrolls to the first item and hides itself; the scroll listener shows it
        // again once the list moves away from the top.
        fab.click {
            storyList.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }

        autoVisPinButton()

        AnalysisHelper.logEvent("AppCenter_STDStories_Page_View")
    }

    /**
     * Any refresh still in progress is finished before the header and footer are replaced.
     */
    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        if (refreshLayout.isRefreshing) {
            refreshLayout.finishRefresh()
        }
        refreshLayout.setRefreshHeader(header)
        refreshLayout.setRefreshFooter(footer)
    }

    private fun autoVisPinButton() {
        storyList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The offset is 0 only when the list sits at its very top, so the button shows
                // whenever any content has scrolled past.
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }
        })
    }

    private fun initText() {
        val color = color(com.ralrofen.common.R.color.text_theme)
        tvShareStoryTip.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.app_center_condition_title), true) {
                config(color, true, false) { goPostStory() }
            }
            addText(string(R.string.treatment_story_share_end), true)
        }
        // With no stored key, the first entry of the list is used; indexing [0] throws if the list
        // is empty.
        var sort = InspirationalSortManager.getInstance().sortEntity
        if (sort.key.isEmpty()) {
            sort = InspirationalSortManager.getInstance().getStdFrequencySortList()[0]
        }
        var sortDisability = InspirationalSortManager.getInstance().sortDisabilityEntity
        if (sortDisability.key.isEmpty()) {
            sortDisability = InspirationalSortManager.getInstance().getStdDisabilitySortSortList()[0]
        }
        tvSortFrequency.text = sort.key
        val font = ResourcesCompat.getFont(this, com.ralrofen.libs.R.font.mm_hind_medium)
        tvSortFrequency.typeface = font

        tvSortTip.typeface = font
        this.sortFrequency = sort.value
        this.sortDisability = sortDisability.value
        // Three views open the post screen, and the sort label and its tip both open the frequency
        // popup.
        listOf(tvAddOrEdit, ivAddStory, ivAddOrEdit).clicks { goPostStory() }
        listOf(tvSortFrequency, tvSortTip).clicks { showFrequencySort() }
    }

    private fun initList() {
        storyAdapter = createAdapter()

        storyList.layoutManager = LinearLayoutManager(this)
        storyList.adapter = storyAdapter

        // Load-more asks for pageNum, while pull-to-refresh always restarts at page 1.
        refreshLayout.setOnLoadMoreListener {
            loadStory(false)
        }

        refreshLayout.setOnRefreshListener { loadStory(true) }
    }

    /**
     * isRefresh requests page 1 and replaces the list; isChange also clears the list and resets
     * pageNum before the request, so a new filter never shows stale rows.
     */
    private fun loadStory(isRefresh: Boolean = false, isChange: Boolean = false) {
        if (isChange) {
            storyAdapter.data.clear()
            storyAdapter.notifyDataSetChanged()
            pageNum = 1
        }
        // The full-screen loading view appears only when there is nothing on screen to keep
        // showing.
        if (storyAdapter.data.isEmpty()) {
            dataLoading.showLoading()
        }

        ApiService.api.getStdStoryList(
            sortFrequency,
            if (isRefresh) 1 else pageNum,
            disability = sortDisability
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, { resultList ->
                if ((isRefresh || isChange) && resultList.isNotEmpty()) {
                    storyAdapter.setList(resultList)
                    if (isChange) {
                        storyList.scrollToPosition(0)
                    }
                } else {
                    storyAdapter.data.addAll(resultList)
                }
                storyAdapter.notifyDataSetChanged()
                dataLoading.showContentView()
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
                // dataStatus decides from the updated list whether refresh and load-more stay
                // enabled.
                dataStatus()
                // For example, refresh returns 10 items so pageNum becomes 2; a load-more of page
                // 2 with items makes it 3; an empty page 3 keeps it at 3.
                if (resultList.isNotEmpty()) {
                    if (isRefresh || isChange) {
                        pageNum = 2
                    } else {
                        pageNum++
                    }
                }
            }, {
                refreshLayout.finishRefresh()
                // On failure, the error view with a retry is shown only if no items are on screen;
                // otherwise the existing list stays.
                if (storyAdapter.data.isEmpty()) {
                    dataLoading.showErrorView {
                        loadStory(true)
                    }
                }
            }, {
                // The third callback ends the load-more animation for page loads and calls
                // dismissLoading for refreshes.
                if (!isRefresh) {
                    refreshLayout.finishLoadMore()
                } else {
                    dismissLoading()
                }
            }))
    }

    /**
     * An empty list gets the empty view and disables both gestures, so only a filter change or an
     * event can load again.
     */
    private fun dataStatus() {
        if (storyAdapter.data.isEmpty()) {
            storyAdapter.setEmptyView(R.layout.layout_empty_inspire_story_view)
            storyAdapter.emptyLayout?.findViewById<TextView>(R.id.tvNoticeTitle)?.text =
                string(R.string.hint_no_inspire)
            refreshLayout.setEnableRefresh(false)
            refreshLayout.setEnableLoadMore(false)
        } else {
            refreshLayout.setEnableRefresh(true)
            refreshLayout.setEnableLoadMore(true)
        }
    }

    private fun showFrequencySort() {
        val sort = InspirationalSortManager.getInstance().sortEntity
        AppCenterFilterPopup(
            this,
            tvSortTip,
            InspirationalSortManager.getInstance().getStdFrequencySortList(),
            sort,
            {
                // Choosing the same key still refreshes page 1, but without clearing the list or
                // resetting pageNum.
                val isChange =
                    !(InspirationalSortManager.getInstance().sortEntity.key == it.key)
                InspirationalSortManager.getInstance().sortEntity = it
                sortFrequency = it.value
                tvSortFrequency.text = it.key
                loadStory(true, isChange)
            }
        ).show()
    }

    /**
     * Built lazily on the first filter tap, so the initial selection passed to the popup is read
     * only at that moment.
     */
    private val sortDisabilityPopupWindow: FilterPopupWindow by lazy {
        val sortDisability = InspirationalSortManager.getInstance().sortDisabilityEntity
        FilterPopupWindow(
            this,
            InspirationalSortManager.getInstance().getStdDisabilitySortSortList(),
            sortDisability,
            {
                var isChange = false
                // Unlike the frequency popup, this one detects a change by comparing values rather
                // than keys.
                if (!(InspirationalSortManager.getInstance().sortDisabilityEntity.value == it.value)) {
                    isChange = true
                }
                InspirationalSortManager.getInstance().sortDisabilityEntity = it
                this@InspirationalStoryActivity.sortDisability = it.value
                loadStory(true, isChange)
            }
        ).apply {
            // Restores full window opacity after the dim applied when the popup was shown.
            setOnDismissListener {
                val window = this@InspirationalStoryActivity.window
                window.attributes = window.attributes.apply { alpha = 1f }
            }
        }
    }

    private fun initRightIcon() {
        rightLayout =
            LayoutInflater.from(this)
                .inflate(com.ralrofen.common.R.layout.layout_right_filter, null, false)
                .apply {
                    click {
                        val loc = IntArray(2)
                        // Places the popup just below the icon: for an icon at screen (900, 80)
                        // with a measured height of 48, the popup's corner lands at (900, 128).
                        it.getLocationOnScreen(loc)
                        sortDisabilityPopupWindow.showAtLocation(
                            it,
                            Gravity.NO_GRAVITY,
                            loc[0],
                            loc[1] + it.measuredHeight
                        )
                        window.attributes = window.attributes.apply { alpha = 0.9f }
                    }
                }
    }

    /**
     * The type is 1 to vote and 0 to remove a vote, as chosen in voteStory.
     */
    private fun voteStoryItem(
        index: Int,
        type: Int
    ) =
        ApiService.api.voteStdStory(
            storyAdapter.data[index].storyId,
            type
        )

    private fun goDetails(index: Int, showKeyboard: Boolean) {
        // Guards against an index left over from a list that has since shrunk.
        if (index >= this.storyAdapter.data.size) return
        go("/tabAppCenter/std_inspirational_story/details") {
            withSerializable("story_entity", this@InspirationalStoryActivity.storyAdapter.data[index])
            withBoolean("key_show_keyboard", showKeyboard)
        }
    }

    private fun goPostStory() {
        go("/tabAppCenter/std_inspirational_story/add")
    }

    private fun createAdapter(): BaseQuickAdapter<StdInspirationalStoryEntity, BaseViewHolder> {
        // The two lambdas route the adapter's block and report actions; the vote and details
        // callbacks are set on the instance.
        return StdInspirationalAdapter(this, {
            block(it)
        }, {
            report(it)
        }).apply {
            setOnVoteClick {
                voteStory(it)
            }
            setGoDetails { index, showKeyboard -> goDetails(index, showKeyboard) }
        }
    }

    private fun voteStory(position: Int) {
        if (position >= storyAdapter.data.size) return
        val isVoted = storyAdapter.data[position].isVoted
        // Toggles the vote: a story with isVoted 1 sends 0 (unvote), and any other value sends 1.
        val voteType = if (isVoted == 1) 0 else 1
        val entity = storyAdapter.data[position]
        // The list is updated before the request, so the UI changes immediately.
        updateVoteStatus(voteType, position)
        voteStoryItem(position, voteType)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, {
            }, {
                // The entity is found again by identity because a refresh or a block may have
                // moved or removed it; if it is gone there is nothing to revert.
                val current = storyAdapter.data.indexOfFirst { it === entity }
                if (current < 0) return@HttpResultSubscriber
                // The revert flips whatever state the item now has back to the other one.
                if (storyAdapter.data[current].isVoted == 1) {
                    updateVoteStatus(0, current)
                } else {
                    updateVoteStatus(1, current)
                }
            }))
    }

    /**
     * Voting adds a Voter built from the logged-in user (left blank if none); unvoting removes
     * every voter whose userId equals the current user's.
     */
    fun updateVoteStatus(voteType: Int, position: Int) {
        if (voteType == 1) {
            storyAdapter.data[position].isVoted = 1
            val voter = Voter()
            UserManager.getInstance().user?.let {
                voter.username = it.username
                voter.avatarThumb = it.avatar
                voter.avatar = it.avatar
                voter.userId = it.userId
            }
            storyAdapter.data[position].voters.add(voter)
        } else {
            storyAdapter.data[position].isVoted = 0
            storyAdapter.data[position].voters.removeIf {
                it.userId == UserManager.getInstance().user?.userId
            }
        }
        storyAdapter.notifyItemChanged(position)
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Only the first story with a matching storyId is changed; isRefresh reloads page 1 whether or
     * not a story matched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TreatmentStoryEvent) {
        storyAdapter.data.find { it.storyId == event.storyId }?.let { entity ->
            if (event.isAddComment) {
                entity.commentCnt++
                event.storyComment?.let {
                    entity.comments.add(it)
                }
            } else if (event.isDeleteComment) {// delete comment
                // Counts are adjusted locally to match the change made on another screen, without
                // a reload.
                entity.commentCnt--
                entity.comments.removeIf {
                    it.commentId == event.commentId
                }
            } else if (event.isVote) {
                entity.isVoted = 1
                entity.voters.add(event.voter!!)
            } else if (event.isUnVote) {
                entity.isVoted = 0
                entity.voters.removeIf { it.userId == event.voter?.userId }
            }
            storyAdapter.notifyDataSetChanged()
        }
        if (event.isRefresh) loadStory(true)
    }

    private fun block(item: StdInspirationalStoryEntity) {
        // The dialog's first callback receives the value passed to blockUser, and reportAction
        // opens the report screen for the same story.
        return BlockUserDialog(this,
            {
                ApiService.api.blockUser(item.profile.userId, it)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this@InspirationalStoryActivity, {
                        // A true result posts UpdateUserStateEvent, which this activity also
                        // receives to prune the blocked user's stories and comments.
                        if (it.result) {
                            EventBusHelper.post(
                                UpdateUserStateEvent(
                                    userId = item.profile.userId,
                                    isBlocked = 1
                                )
                            )
                        }
                        // Runs on every successful response, whether or not the result was true.
                        UserManager.getInstance().removeUserInfo(item.profile.userId)
                    }, {
                        ToastUtils.textToast(it.message)
                    }))
            }, reportAction = {
                report(item)
            }).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (event.isBlocked == 1) {
            if (storyAdapter.data.isNotEmpty()) {
                // deleteCount only serves as a flag: it counts once for removed stories plus once
                // per story that lost comments.
                var deleteCount = 0
                if (storyAdapter.data.removeAll {
                        it.profile.userId == event.userId
                    }) {
                    deleteCount++
                }

                storyAdapter.data.forEach {
                    val removeCount = it.comments.size
                    if (it.comments.removeIf { it.userId == event.userId }) {
                        deleteCount++
                    }
                    // For example, commentCnt 5 with 3 loaded comments, 2 of them from the blocked
                    // user, drops to 3; the clamp keeps it from going below 0.
                    it.commentCnt -= (removeCount - it.comments.size)
                    if (it.commentCnt < 0) {
                        it.commentCnt = 0
                    }
                }
                if (deleteCount > 0) {
                    storyAdapter.notifyDataSetChanged()
                }
                // If every story was removed, this switches to the empty view and turns off the
                // gestures.
                dataStatus()
            }
        }
    }

    private fun report(item: StdInspirationalStoryEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.profile.userId)
            // Anonymous stories ("1") pass hide_block so the report screen hides its block option.
            if (item.anonymous == "1") {
                withBoolean("hide_block", true)
            }
        }
    }

}
