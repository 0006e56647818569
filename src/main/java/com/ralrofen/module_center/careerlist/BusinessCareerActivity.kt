/*
 * Shows a paged list of stories in the businessStory category and lets the user sort it, block or
 * report authors, and open a story. Data comes from ApiService and is shown through
 * MoreInfoListAdapter inside a SmartRefreshLayout. initView wires the clicks, installs the adapter
 * and makes the first request. Pull-to-refresh and load-more both go through request, which tracks
 * the next page in currentPage and switches between the loading, empty, error and content views.
 * The chosen sort lives in typeEntity. EventBus handlers, registered in initView and unregistered
 * in onDestroy, change adapter items in place when a user is blocked, votes or comments change, a
 * photo index changes, or the current user edits their own story.
 */
package com.ralrofen.module_center.careerlist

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
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.event.MoreInfoStateEvent
import com.ralrofen.common.event.PhotosNumberEvent
import com.ralrofen.common.event.UpdateBusinessEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.PostFloatButton
import com.ralrofen.module_center.R
import com.ralrofen.module_center.morestory.MoreInfoListAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 事业成就列表
 */
class BusinessCareerActivity : BaseActivity() {

    companion object {
        /**
         * Sent as the category of each list request, passed to the adapter and the detail screen,
         * and compared with MoreInfoStateEvent.categoryName so only this category's events touch
         * the list.
         */
        private const val CATEGORY_NAME = "businessStory"
    }

    private val ivSortArrow by bind<ImageView>(R.id.iv_sort_arrow)
    private val tvSortTip by bind<TextView>(R.id.tv_sort_tips)
    private val tvAdd by bind<TextView>(R.id.tv_add)
    private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.smartRefresh)
    private val recyclerView by bind<RecyclerView>(R.id.dataList)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val ivAddBusiness by bind<PostFloatButton>(R.id.iv_add_business)
    private val tvTitle by bind<TextView>(R.id.tv_title)
    private val fab by bind<ImageButton>(R.id.fab)

    private lateinit var adapter: MoreInfoListAdapter
    private lateinit var typeEntity: FilterSortTypeEntity
    /**
     * Next page to use for load-more. Refresh requests always ask for page 1 and ignore this
     * value.
     */
    private var currentPage = 1
    /**
     * Passed as the keyword of each list request.
     */
    private var searchKeyword = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_business_career_list
    }

    override fun initView() {
        EventBusHelper.register(this)

        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        // Tapping the title does the same as the fab: expand the app bar and jump to the first
        // item.
        tvTitle.click {
            appBarLayout.setExpanded(true)
            recyclerView.scrollToPosition(0)
        }

        // The label shows the key of the starting filter, filled into the sort_by_gender format
        // string.
        typeEntity = BusinessCareerFilter().defaultFilter()
        tvSortTip.text = string(com.ralrofen.common.R.string.sort_by_gender, typeEntity.key)

        // The arrow turns to 180 degrees while the popup is open, and onDismiss turns it to 360,
        // which looks the same as the starting position.
        listOf(ivSortArrow, tvSortTip).clicks {
            showFilter(ivSortArrow)
            ivSortArrow.animate().rotation(180f)
        }

        listOf(tvAdd, ivAddBusiness).clicks {
            go("/tabAppCenter/edit_career_list")
        }

        // The adapter's block and report callbacks are routed to block() and report() below.
        adapter = MoreInfoListAdapter(true, true,
            goBlock = { block(it) },
            goReport = { report(it) },
            categoryName = CATEGORY_NAME)
        adapter.setOnItemClickListener { _, _, position ->
            go("/tabAppCenter/more_info_detail") {
                // The tapped item is serialized to JSON so the detail screen can rebuild it.
                withString("more_info_entity", JsonUtil.toJson(adapter.data[position]))
                withString("category_name", CATEGORY_NAME)
            }
        }

        // Hides itself after scrolling up. The scroll listener from autoVisAddButton shows it
        // again once the list is scrolled away from the top.
        fab.click {
            recyclerView.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        setRefreshHeaderAndFooter()
        // A refresh reloads page 1 and replaces the list. Load-more fetches currentPage and
        // appends it.
        smartRefresh.setOnRefreshListener {
            request(true)
        }
        smartRefresh.setOnLoadMoreListener {
            request(false)
        }
        request(true)
        autoVisAddButton()
        AnalysisHelper.logEvent("AppCenter_SucceedCareer_Page_View")
    }

    private fun autoVisAddButton() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // An offset of 0 or less means the list is at the top, where the jump-to-top
                // button has no use.
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

        })
    }

    /**
     * isChange is true only when the picked key differs from the current one. Picking the same
     * entry again still refreshes, but keeps the visible items until the response arrives.
     */
    private fun showFilter(v: View) {
        val list = BusinessCareerFilter().filterData()
        AppCenterFilterPopup(this,
            v,
            list,
            typeEntity,
            onChooseItem = {
                val isChange = it.key != typeEntity.key
                typeEntity = it
                tvSortTip.text =
                    string(com.ralrofen.common.R.string.sort_by_gender, it.key)
                BusinessCareerFilter().saveFilter(typeEntity)
                request(true, isChange)
            },
            onDismiss = {
                ivSortArrow.animate().rotation(360f)
            }).show()
    }

    private fun setRefreshHeaderAndFooter() {
        val header = BaseListRefreshHeader(this)
        val footer = BaseListRefreshFooter(this)
        // Any refresh in progress is finished before the header and footer are swapped.
        if (smartRefresh.isRefreshing)
            smartRefresh.finishRefresh()
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }

    /**
     * isRefresh asks for page 1 and replaces the list. isChange also clears the list and resets
     * paging first, and scrolls to the top on success. Example: after a filter change the list is
     * emptied, page 1 is requested, the result is set as the list and currentPage becomes 2.
     */
    private fun request(isRefresh: Boolean = false, isChange: Boolean = false) {
        if (isChange) {
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }
        // The full loading view appears only when nothing is on screen, so a refresh over existing
        // items does not blank the list.
        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        // In my-post mode the add button is hidden during a refresh until the response decides
        // whether to show it.
        if (typeEntity.myPost && isRefresh) {
            ivAddBusiness.gone()
        }
        // 我的发布：去掉 myPost 标记作为排序参数，并按当前用户筛选
        ApiService.api.getMoreInfoList(CATEGORY_NAME,
            keyword = searchKeyword,
            sort = if (typeEntity.myPost) typeEntity.value.replace("myPost",
                "") else typeEntity.value,
            offset = 20,
            page = if (isRefresh) 1 else currentPage,
            profId = if (typeEntity.myPost) UserManager.instance.user?.userId else null
        ).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                // Entries the user blocked, or that block the user, are dropped before display.
                // Paging below is based on the page the server returned, not on this filtered list.
                val tmp = it.filter { entity -> entity.blocked != 1 && entity.blockedMe != 1 }
                // A refresh or filter change replaces the items; a load-more appends the filtered
                // page.
                if (isRefresh || isChange) {
                    adapter.setList(tmp)
                    if (isChange) {
                        recyclerView.scrollToPosition(0)
                    }
                } else {
                    adapter.data.addAll(tmp)
                }
                adapter.notifyDataSetChanged()
                dataLoading.showContentView()
                // If nothing is left after filtering, both pull gestures are turned off. In
                // my-post mode a custom empty view links to the editor; otherwise the search-empty
                // layout is shown along with the add button.
                if (adapter.data.isEmpty()) {
                    if (typeEntity.myPost) {
                        adapter.setEmptyView(createEmptyView())
                        ivAddBusiness.gone()
                    } else {
                        adapter.setEmptyView(R.layout.layout_keep_body_search_empty)
                        ivAddBusiness.visible()
                    }
                    smartRefresh.setEnableRefresh(false)
                    smartRefresh.setEnableLoadMore(false)
                } else {
                    // A non-empty list turns both gestures back on.
                    ivAddBusiness.visible()
                    smartRefresh.setEnableRefresh(true)
                    smartRefresh.setEnableLoadMore(true)
                }
                // currentPage is the next page to load. After a refresh (page 1) it becomes 2, and
                // each non-empty load-more adds one. An empty server page leaves it unchanged.
                if (it.isNotEmpty()) {
                    if (isRefresh || isChange) {
                        currentPage = 2
                    } else {
                        currentPage++
                    }
                }
            }, {
                // The error view with retry appears only when no items are shown. Retry does a
                // full filter-change style reload. If items are already shown, a failure leaves
                // them in place.
                if (adapter.data.isEmpty()) {
                    dataLoading.showErrorView {
                        request(true, true)
                    }
                }
            }, {
                // The third callback ends both the refresh and the load-more animations, whichever
                // one was running.
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }))
    }

    /**
     * The dialog's confirm callback sends the block request with the dialog's value. A true result
     * posts UpdateUserStateEvent, which onUpdateUserStateEvent here also receives to drop that
     * user's items. The dialog's second callback opens the report screen.
     */
    private fun block(item: MoreInfoStoryEntity) {
        val userId = item.userId
        BlockUserDialog(this, {
            ApiService.api.blockUser(userId, it)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    if (it.result) {
                        EventBusHelper.post(UpdateUserStateEvent(userId, isBlocked = 1))
                    }

                    // Runs whether the server result was true or false.
                    UserManager.instance.removeUserInfo(userId)
                }, {
                    ToastUtils.textToast(it.message)
                }))
        }) {
            report(item)
        }.show()
    }

    private fun report(item: MoreInfoStoryEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Only a blocking event (isBlocked == 1) removes items. It removes every item by that
        // user, and shows the empty view if none remain.
        if (adapter.data.isEmpty())
            return
        if (event.isBlocked == 1) {
            adapter.data.removeAll {
                it.userId == event.userId
            }
            adapter.notifyDataSetChanged()
            if (adapter.data.isEmpty()) {
                dataLoading.showEmptyView()
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateMoreInfoEvent(event: MoreInfoStateEvent) {
        if (adapter.data.isEmpty())
            return
        // Items are matched by author userId, not by story, so every item by that author gets the
        // event's vote and comment fields.
        if(event.categoryName == CATEGORY_NAME){
            adapter.data.forEach {
                if (it.userId ==  event.moreInfoStoryEntity.userId) {
                    it.isVoted = event.moreInfoStoryEntity.isVoted
                    it.voteCnt = event.moreInfoStoryEntity.voteCnt
                    it.comments = event.moreInfoStoryEntity.comments
                    it.totalCommentNum = event.moreInfoStoryEntity.totalCommentNum
                }
            }
            adapter.notifyDataSetChanged()
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateSelfInfoEvent(event: UpdateBusinessEvent) {
        // In my-post mode the list holds the user's own posts, so an edit triggers a full reload.
        // Otherwise the current user's businessStory fields are copied into their items.
        if (typeEntity.myPost) {
            request(true, true)
        } else {
            if (adapter.data.isEmpty())
                return
            adapter.data.forEach {
                if (it.userId == UserManager.instance.user?.userId) {
                    it.apply {
                        UserManager.instance.user?.let { user ->
                            attachments = user.businessStory.attachments
                            content = user.businessStory.content
                            videoAttachments = user.businessStory.videoAttachments
                            categoryName = user.businessStory.categoryName
                            subCategoryId = user.businessStory.subCategoryId
                            smallerContent = user.businessStory.smallerContent
                        }
                    }
                    // The position notified is that of the first item with the current user's id.
                    adapter.notifyItemChanged(adapter.data.indexOfFirst { entity ->
                        entity.userId == UserManager.instance.user?.userId
                    })
                }
            }
        }
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so no handler runs on a destroyed activity.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Used as the empty view in my-post mode. Its button opens the same editor route as the add
     * buttons.
     */
    private fun createEmptyView(): View {
        val view = UIHelper.inflate(this, R.layout.layout_center_business_empty)
        view.findViewById<View>(com.ralrofen.moment.R.id.tv_black).click {
            go("/tabAppCenter/edit_career_list")
        }
        return view
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PhotosNumberEvent) {
        // Saves the photo index as scrollIndex on every item by that user, so redrawn rows keep
        // the same photo position.
        adapter.data.forEach {
            if (it.userId == event.userId) {
                it.scrollIndex = event.photoIndex
            }
        }
        adapter.notifyDataSetChanged()
    }
}
