/*
 * Shows a paged, pull-to-refresh list of joke timeline posts from ApiService.getTimeLines, with a
 * sort/filter popup and add, delete, block and report actions on each item. initView wires the
 * views, builds JokeListAdapter with item callbacks and starts the first requestData. currentPage
 * and adapter.data are shared state that requestData, the delete flow and the EventBus handlers
 * all change. Incoming events either patch matching items in place or trigger a reload. The user's
 * stored friendlyJoke text and friendlyJokeCnt are kept in step after edits and deletions, and
 * GSYVideoManager follows the activity lifecycle.
 */
package com.ralrofen.module_center.joke

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.EditProfileContentDialog
import com.ralrofen.common.event.BisexualJokesStateEvent
import com.ralrofen.common.event.UpdateJokesEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int_
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.PostFloatButton
import com.ralrofen.module_center.R
import com.ralrofen.moment.event.MomentStateEvent
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.shuyu.gsyvideoplayer.GSYVideoManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FriendlyJokesActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_friendly_jokes

    /**
     * Both are created in initView and handed to smartRefresh through setRefreshHeaderAndFooter.
     */
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    private lateinit var adapter: JokeListAdapter

    private val add by bind<TextView>(R.id.tv_add)
    private val tvSort by bind<TextView>(R.id.tv_sort)
    private val tvSortTip by bind<TextView>(R.id.tv_sort_tips)
    private val fab by bind<ImageButton>(R.id.fab)
    private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.smartRefresh)
    private val recyclerView by bind<RecyclerView>(R.id.dataList)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val ivSortArrow by bind<ImageView>(R.id.iv_sort_arrow)
    private val friendlyJokesFilter = FriendlyJokesFilter()
    private val addMenu by bind<PostFloatButton>(R.id.iv_add_menu)
    /**
     * Page counter for load-more. It is reset to 1 only when the filter changes, and requestData's
     * success handler moves it forward.
     */
    private var currentPage = 1

    /**
     * Read lazily on first use, which happens in initView. The !! means the activity requires
     * UserManager to already hold a user and throws otherwise.
     */
    private val userInfo: UserEntity by lazy {
        UserManager.getInstance().getUser()!!
    }

    /**
     * Local copy of the user's joke count. The delete event lowers it, a profile update replaces
     * it, and getFirstJokes writes it back to the stored user.
     */
    private var myJokesCount: Int = 0

    override fun initView() {
        val pageTitle = intent.getStringExtra("page_title")
        // The "page_title" extra overrides the default title string when the caller supplies one.
        val title = pageTitle ?: string(com.ralrofen.common.R.string.app_center_friendly_jokes)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        // Tapping the toolbar title expands the app bar and jumps the list to the top, as the fab
        // does.
        toolbar.center(title).click {
            appBarLayout.setExpanded(true)
            recyclerView.scrollToPosition(0)
        }
        myJokesCount = userInfo.friendlyJokeCnt
        // The text button and the floating add menu both open the same edit route.
        listOf(add, addMenu).clicks {
            "/tabAppCenter/edit_friendly_jokes".go()
        }
        tvSort.text = friendlyJokesFilter.defaultFilter().key
        // Any of the three sort views opens the popup and turns the arrow to 180 degrees. The
        // popup's dismiss callback turns it on to 360.
        listOf(tvSort, tvSortTip, ivSortArrow).clicks {
            showFilter(tvSortTip)
            ivSortArrow.animate().rotation(180f)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Adapter callbacks map to item tap (goDetail with a focus flag), report, delete
        // confirmation and block, in that order.
        adapter = JokeListAdapter({ timeLine, focus ->
            goDetail(timeLine, focus)
        }, {
            report(it)
        }, { deleteDialog(it) }, { block(it) })
        adapter.setEmptyView(createEmptyView())
        recyclerView.adapter = adapter
        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        // Pull-to-refresh asks for page 1 and load-more asks for the next page. Neither clears the
        // list up front, so old items stay visible until the response arrives.
        smartRefresh.setOnRefreshListener {
            requestData(false, true)
        }
        smartRefresh.setOnLoadMoreListener {
            requestData(false, false)
        }

        fab.click {
            recyclerView.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }
        autoVisPinButton()
        requestData(false, true)
        // Registration comes after the first request is started and is undone in onDestroy before
        // super.onDestroy.
        EventBusHelper.register(this)
        AnalysisHelper.logEvent("AppCenter_FriendlyJoke_Page_View")
    }

    private fun showAddDialog() {
        val title = string(com.ralrofen.common.R.string.edit_profile_friendly_jokes)
        val hintDefault = string(com.ralrofen.common.R.string.edit_profile_friendly_jokes_hint)
        val limitDefault = int_(com.ralrofen.common.R.integer.experience_condition_max_limit)
        val minDefault = int_(com.ralrofen.common.R.integer.experience_condition_min_limit)
        // Saving the dialog text stores it on userInfo first and then sends it to the server
        // through editMySelfJokes.
        EditProfileContentDialog(this, title, limitDefault, minDefault, "", hintDefault, 0, 17, {
            userInfo.friendlyJoke = it
            editMySelfJokes(it)
        }, null, false, true).show()
    }

    /**
     * Shows the scroll-to-top fab whenever the list is scrolled down at all and hides it at offset
     * 0.
     */
    private fun autoVisPinButton() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }
        })
    }

    /**
     * Reuses the shared empty layout with its icon and title hidden, and turns the reload button
     * into a second entry point to the add-joke route.
     */
    private fun createEmptyView(): View {
        val view = UIHelper.inflate(this, R.layout.layout_joke_empty_view)
        val icon: View = view.findViewById(R.id.ivIcon)
        icon.gone()
        val titleView: View = view.findViewById(R.id.tvEmptyTitle)
        titleView.gone()
        val contentView: TextView = view.findViewById(R.id.tvEmptyContent)
        contentView.visible()
        contentView.text = string(R.string.label_no_jokes)
        val button: CustomUnderlineTextView = view.findViewById(R.id.btReload)
        button.text = "ADD A JOKE"
        button.click {
            "/tabAppCenter/edit_friendly_jokes".go()
        }
        return view
    }

    /**
     * Any refresh in progress is finished before the header and footer are swapped.
     */
    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        with(smartRefresh) {
            setRefreshHeader(header)
            setRefreshFooter(footer)
        }
    }

    /**
     * On success the returned user replaces the stored one and its friendlyJokeCnt replaces
     * myJokesCount. autoRefresh then fires the refresh listener, so the list reloads page 1.
     */
    private fun editMySelfJokes(content: String) {
        val params = mapOf("user[friendlyJoke]" to content)
        ApiService.getApi().updateProfile(params).compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                UserManager.getInstance().user = it
                myJokesCount = it.friendlyJokeCnt
                smartRefresh.autoRefresh()
            }, onError = {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * The popup receives the full filter list and the current selection. Picking the entry that is
     * already selected does nothing.
     */
    private fun showFilter(view: View) {
        AppCenterFilterPopup(
            this,
            view,
            friendlyJokesFilter.filterData(),
            friendlyJokesFilter.defaultFilter(),
            {
                if (it.key != friendlyJokesFilter.defaultFilter().key) {
                    // saveFilter changes what defaultFilter() returns, so the label and
                    // requestData both pick up the new choice.
                    friendlyJokesFilter.saveFilter(it)
                    tvSort.text = friendlyJokesFilter.defaultFilter().key
                    requestData(true)
                }
            }, {
                ivSortArrow.animate().rotation(360f)
            }).show()
    }

    /**
     * Three modes. changeFilter clears the list and asks for page 1. refresh asks for page 1 but
     * keeps the old items until the response arrives. Otherwise it asks for currentPage + 1 and
     * appends the results.
     */
    private fun requestData(changeFilter: Boolean = false, refresh: Boolean = true) {
        val params = HashMap<String, String>()
        if (changeFilter) {
            adapter.data.clear()
            currentPage = 1
            params["page"] = "$currentPage"
        } else {
            if (refresh) {
                params["page"] = "1"
            } else {
                params["page"] = "${currentPage + 1}"
            }
        }
        params["type"] = "15"
        params["offset"] = "30"
        params["type"] = "15"
        // The selected filter becomes query parameters. A gender filter sends gender=value. For
        // any other filter, value is used as the parameter name: "profId" gets the user's id and
        // every other name gets "1". For example, a filter whose value is "profId" sends
        // profId=<userId>.
        friendlyJokesFilter.defaultFilter().run {
            if (isGender) {
                params["gender"] = value
            } else {
                if (value == "profId") {
                    params[value] = userInfo.userId.toString()
                } else {
                    params[value] = "1"
                }
            }
        }
        // The full-screen loading state appears only when nothing is shown yet, so paging and
        // refreshing a filled list rely on the refresh header and footer.
        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        ApiService.getApi().getTimeLines(params)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                if (currentPage == 1) addMenu.visible(it.isNotEmpty())
                if (it.isNotEmpty()) {
                    // This step runs only for a non-empty page, so an empty load-more leaves
                    // currentPage unchanged. For example, after a filter change requests page 1, a
                    // non-empty result sets currentPage to 2.
                    if (changeFilter || refresh) {
                        currentPage = 2
                    } else {
                        currentPage += 1
                    }
                }

                if (refresh) {
                    // The list is cleared only now, when the response has arrived. On a refresh
                    // this swaps old items for new ones in a single step.
                    adapter.data.clear()
                }
                adapter.addData(adapter.data.size, it)
                if (adapter.data.isEmpty()) {
                    dataLoading.showContentView()
                } else {
                    if (changeFilter) {
                        recyclerView.scrollToPosition(0)
                    }
                    dataLoading.showContentView()
                }
            }, onError = {
                if (adapter.data.isEmpty()) {
                    // The error view with retry appears only when the list is empty. Otherwise the
                    // existing items stay and the error is not shown.
                    dataLoading.showErrorView {
                        requestData(false, true)
                    }
                } else {
                    dataLoading.showContentView()
                }
            }, onComplete = {
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }))
    }

    /**
     * Handles MomentStateEvent. Action 1003, the code that delete() posts after deleteTimeline
     * succeeds, removes the post and may reload. Every other action copies the like and comment
     * fields from the event onto the matching item.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MomentStateEvent) {
        event.run {
            if (action == 1003) {
                // Counts down the user's own jokes and refreshes the stored friendlyJoke from the
                // server before changing the local list.
                myJokesCount -= 1
                getFirstJokes()
                adapter.data.removeAll { timeLineEntity ->
                    timeLineEntity.timelineId == event.timeLineEntity.timelineId
                }
                // clear the list when only entries with userId "-2" remain
                var isFirstLoadingItem = true
                // The flag stays true when every remaining entry has userId "-2", and also when
                // the list is now empty. Either case clears the list and reloads page 1.
                adapter.data.forEach {
                    if (it.userId != "-2") {
                        isFirstLoadingItem = false
                        return@forEach
                    }
                }
                if (isFirstLoadingItem) {
                    adapter.data.clear()
                }
                adapter.notifyDataSetChanged()
                if (isFirstLoadingItem) {
                    requestData(false, true)
                }
            } else {
                // The loop stops at the first item with a matching timelineId, so a duplicated
                // post updates only once.
                for (timeLine in adapter.data) {
                    if (timeLine.timelineId == event.timeLineEntity.timelineId) {
                        timeLine.comments = event.timeLineEntity.comments
                        timeLine.liked = event.timeLineEntity.liked
                        timeLine.likers = event.timeLineEntity.likers
                        timeLine.likedCnt = event.timeLineEntity.likedCnt
                        timeLine.commentsCount = event.timeLineEntity.commentsCount
                        // Comments whose atCommentId matches a deleted id are dropped on top of
                        // the comment list copied above.
                        if (event.deleteCommentIds.isNotEmpty()) {
                            for (deleteId in event.deleteCommentIds) {
                                timeLine.comments.removeAll { comment -> comment.atCommentId == deleteId }
                            }
                        }
                        // For action 1001 only the heart and like-count views are updated in
                        // place, with no item rebind. The position adds headerLayoutCount because
                        // the adapter counts headers before data. If that row is not on screen,
                        // getViewByPosition returns null and nothing is drawn.
                        if (action == 1001) {
                            val position = adapter.headerLayoutCount + adapter.data.indexOf(timeLine)
                            val clOtherInfo = adapter.getViewByPosition(position, R.id.clOtherInfo)
                            if (clOtherInfo != null) {
                                val heartImg = clOtherInfo.findViewById<LikeAnimView>(R.id.iv_heart)
                                val likeCount = clOtherInfo.findViewById<TextView>(R.id.tv_like_count)
                                if (heartImg != null && likeCount != null) {
                                    heartImg.isSelected = timeLine.liked == 1
                                    // A like count of zero or below is hidden rather than shown as
                                    // 0.
                                    if (timeLine.likedCnt < 1) {
                                        likeCount.invisible()
                                    } else {
                                        likeCount.text = timeLine.likedCnt.formatter()
                                        likeCount.visible()
                                    }
                                }
                            }
                        } else {
                            adapter.notifyItemChanged(adapter.headerLayoutCount + adapter.data.indexOf(timeLine))
                        }
                        break
                    }
                }
            }
        }
    }

    /**
     * When a user is blocked (isBlocked == 1), their posts leave the list and their comments on
     * other posts are removed. commentsCount drops by the number removed, so two removed comments
     * turn 5 into 3.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (adapter.data.isNullOrEmpty()) return
        if (event.isBlocked == 1) {
            adapter.data.removeAll {
                it.userId == event.userId
            }
            adapter.notifyDataSetChanged()
            var isUpdateComment = false
            adapter.data.forEach { data ->
                val deleteNum = data.comments.count {
                    it.userId == event.userId
                }
                if (deleteNum > 0) {
                    isUpdateComment = true
                    data.comments.removeAll {
                        it.userId == event.userId
                    }
                    data.commentsCount = data.commentsCount - deleteNum
                }
            }
            if (isUpdateComment) {
                adapter.notifyDataSetChanged()
            }
            // If blocking emptied the list, page 1 is fetched again so the screen is not left
            // blank.
            if (adapter.data.isNullOrEmpty()) requestData(false, true)
        }
    }

    /**
     * The whole entity is passed to the detail route as JSON. focus becomes show_key_board.
     */
    private fun goDetail(timeLineEntity: TimeLineEntity, focus: Boolean) {
        "/tabAppCenter/jokes_details".go {
            withString("jokes_info", JsonUtil.toJson(timeLineEntity))
            withBoolean("show_key_board", focus)
        }
    }

    private fun deleteDialog(item: TimeLineEntity) {
        CustomAlertDialog(
            this,
            content = getString(R.string.delete_joke_dialog_content),
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            rightAction = {
                showLoading()
                delete(item)
            },
        ).show()
    }

    /**
     * After a successful deletion a MomentStateEvent with action 1003 is posted, which onEvent
     * uses to remove the item. Errors show a toast, and the loading indicator is dismissed in
     * either case.
     */
    private fun delete(timeLine: TimeLineEntity) {
        ApiService.getApi().deleteTimeline(timeLine.timelineId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this,
                onSuccess = {
                    EventBusHelper.post(
                        MomentStateEvent(
                            timeLine,
                            1003
                        )
                    )
                    checkAndDelMySelfJoke(timeLine)
                },
                onError = { ToastUtils.textToast(it.message) },
                onComplete = { dismissLoading() }
            ))
    }

    /**
     * Clears the stored friendlyJoke when the deleted post's text equals it. It also clears it
     * when the text differs but the adapter list is empty.
     */
    private fun checkAndDelMySelfJoke(timeLine: TimeLineEntity) {
        if (timeLine.timelineDes != UserManager.getInstance().getUser()?.friendlyJoke) {
            if (!adapter.data.isNullOrEmpty()) return
        }
        UserManager.getInstance().getUser()?.friendlyJoke = ""
        userInfo.friendlyJoke = ""
    }

    /**
     * Block and report are offered in one dialog. A successful block broadcasts
     * UpdateUserStateEvent only when the server returns result true, but the cached info for that
     * user is removed either way.
     */
    private fun block(item: TimeLineEntity) {
        BlockUserDialog(
            this,
            leftAction = {
                ApiService.getApi().blockUser(item.userId, it)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, onSuccess = {
                        if (it.result) {
                            val event = UpdateUserStateEvent(item.userId, isBlocked = 1)
                            EventBusHelper.post(event)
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

    private fun report(item: TimeLineEntity) {
        "/setting/report_feedback".go(this) {
            withString("user_id", item.userId)
            // The report screen gets the user id, moment id, a fixed report type string and
            // is_video false.
            withString("type_report", "6")
            withString("moment_id", item.timelineId)
            withBoolean("is_video", false)
        }
    }

    //---------------------------分割线-------------------------------------------------

    override fun onPause() {
        super.onPause()
        GSYVideoManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Resumes the shared video player paused in onPause.
        GSYVideoManager.onResume(false)
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        // All videos are released because the player manager is shared beyond this screen.
        GSYVideoManager.releaseAllVideos()
        super.onDestroy()
    }

    /**
     * Applies a comment or like change from BisexualJokesStateEvent to the matching item. An event
     * without a comment looks for timelineId "" and usually finds nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun jokeStateEvent(event: BisexualJokesStateEvent) {
        val joke = adapter.data.find { it.timelineId == event.comment?.timelineId ?: "" }
        if (joke != null) {
            event.comment?.run {
                // A deletion removes the comment with that commentId and lowers commentsCount by
                // one. Otherwise the comment is placed first and the count goes up by one.
                if (event.deleteComment) {
                    joke.comments.removeIf {
                        it.commentId == event.comment!!.commentId
                    }
                    joke.commentsCount -= 1
                } else {
                    joke.comments.add(0, event.comment!!)
                    joke.commentsCount += 1
                }
            }
            // A liked value of -1 leaves the like state alone. A value of 0 lowers likedCnt by one
            // and 1 raises it by one, so a like followed by an unlike on a count of 4 ends back at
            // 4.
            if (event.liked != -1) {
                joke.liked = event.liked
                if (event.liked == 0) {
                    joke.likedCnt -= 1
                } else if (event.liked == 1) {
                    joke.likedCnt += 1
                }
            }
            val index = adapter.data.indexOfFirst { it.timelineId == joke.timelineId }
            if (index > -1 && index < adapter.data.size) {
                adapter.notifyItemChanged(index)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateJokeEvent(event: UpdateJokesEvent) {
        // Any UpdateJokesEvent reloads page 1 with the current filter.
        requestData(false, true)
    }

    /**
     * 获取最新的我发布的有效jokes
     */
    private fun getFirstJokes() {
        // Writes myJokesCount back to the stored user before the request.
        UserManager.getInstance().getUser()?.friendlyJokeCnt = myJokesCount
        val params = HashMap<String, String>()
        params["page"] = "1"
        params["type"] = "15"
        // Fetches the first page of this user's own posts (profId, offset 10, filter[time]=1) and
        // uses only the first item.
        params["profId"] = "${userInfo.userId}"
        params["offset"] = "10"
        params["filter[time]"] = "1"
        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        ApiService.getApi().getTimeLines(params).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                if (it.isNotEmpty()) {
                    // The first returned post's text becomes the friendlyJoke on userInfo and on
                    // the stored user. With no posts left both are set to "", and saveUser then
                    // persists the change.
                    userInfo.friendlyJoke = it[0].timelineDes
                    UserManager.getInstance().getUser()?.friendlyJoke = it[0].timelineDes
                } else {
                    userInfo.friendlyJoke = ""
                    UserManager.getInstance().getUser()?.friendlyJoke = ""
                }
                UserManager.getInstance().saveUser()
            }
            ))
    }

    override fun onBackPressed() {
        // If the video player is in full-window mode, back only leaves that mode and the activity
        // stays open.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        super.onBackPressed()
    }
}
