/*
 * Shows a paged, sortable list of member quotes from the server, with pull-to-refresh, load-more,
 * a sort popup, and links to the add and detail screens. initView wires the views and fires the
 * first request. request fetches 20 items per page for the chosen sort, wraps each item's text in
 * double quotes, drops blocked entries, and either replaces or appends the adapter data while
 * tracking currentPage. The activity joins the event bus in initView and leaves it in onDestroy.
 * Three main-thread handlers patch rows in place when a user is blocked, when votes or comments
 * change, or when the current user edits a quote.
 */
package com.ralrofen.module_center.quotes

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
import com.ralrofen.common.event.UpdateMoreInfoStoryEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.PostFloatButton
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX
import java.util.Locale
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class QuotesListActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_quotes_list
    }

    companion object {
        /**
         * Category key sent to the list API and passed to the detail screen. Incoming events must
         * carry this same key, or the handlers ignore them.
         */
        private const val CATEGORY_NAME = "favoriteQuotes"
    }


    private lateinit var adapter: QuotesListAdapter
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    /**
     * Current sort option. Its value becomes the API sort parameter and its key is shown in
     * tvSort. A value of "time" also sends the logged-in user's id and hides the add button.
     */
    private lateinit var typeEntity: FilterSortTypeEntity
    private var isShowPhotos = false

    private val tvSort by bind<TextView>(R.id.tv_sort)
    private val tvSortTip by bind<TextView>(R.id.tv_sort_tips)
    private val tvAdd by bind<TextView>(R.id.tv_add)
    private val tvEmptyAdd by bind<TextView>(R.id.tvEmptyAdd)
    private val ivAddShape by bind<PostFloatButton>(R.id.iv_add_quotes)
    private val fab by bind<ImageButton>(R.id.fab)
    private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)
    private val ivSortArrow by bind<ImageView>(R.id.iv_sort_arrow)
    private var searchKeyword = ""
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.srl_content)
    private val recyclerView by bind<RecyclerView>(R.id.rv_list)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    /**
     * Next page to fetch on load-more. A refresh always asks for page 1, so after a non-empty
     * refresh this becomes 2.
     */
    private var currentPage = 1

    override fun initView() {
        UltimateBarX.with(this).light(true).color(color(com.ralrofen.common.R.color.color_F9F9F9)).applyStatusBar()
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(string(com.ralrofen.common.R.string.app_center_quotes_title).uppercase(Locale.ROOT)).click {
            appBarLayout.setExpanded(true)
            recyclerView.scrollToPosition(0)
        }
        toolbar.setBackground(com.ralrofen.common.R.drawable.quotes_tool_bar_background)
        typeEntity = QuotesFilter().defaultFilter()
        tvSort.text = typeEntity.key.toString()
        // Opening the popup turns the arrow to 180 degrees. The popup's onDismiss turns it on to
        // 360, which looks upright again.
        listOf(tvSort, tvSortTip, ivSortArrow).clicks {
            showFilter(tvSortTip)
            ivSortArrow.animate().rotation(180f)
        }
        listOf(tvAdd, ivAddShape, tvEmptyAdd).clicks {
            go("/tabAppCenter/quotes_edit")
        }
        adapter = QuotesListAdapter().apply {
            setOnItemClickListener { _, _, i ->
                go("/tabAppCenter/more_info_detail") {
                    // The row is sent as a JSON string, so the detail screen rebuilds the entity
                    // from the route extra. The index i is the adapter position at click time.
                    withString("more_info_entity", JsonUtil.toJson(adapter.data[i]))
                    withString("category_name", CATEGORY_NAME)
                    withBoolean("key_show_photos", isShowPhotos)
                }
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addLinearItemDecoration(false, 28.dp2Px())
        recyclerView.adapter = adapter
        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        // Header and footer are set before the refresh and load-more listeners, so the first
        // request already uses these views.
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        smartRefresh.setOnRefreshListener {
            request(true)
        }
        smartRefresh.setOnLoadMoreListener {
            request(false)
        }
        fab.click {
            recyclerView.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }
        // The first load runs as a refresh, so it asks for page 1 and sets currentPage to 2 once
        // items arrive.
        request(true)
        autoVisAddButton()
        EventBusHelper.register(this)
        AnalysisHelper.logEvent("AppCenter_MembersQuote_Page_View")
    }


    private fun autoVisAddButton() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // An offset of 0 means the list is at its top, so the fab is hidden there. Any
                // scroll, even 1 px, shows it.
                val offset = recyclerView.computeVerticalScrollOffset()
                if (offset <= 0) {
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }
        })
    }


    private fun block(item: MoreInfoStoryEntity) {
        // The dialog hands back the chosen cause for the block call. When the server reports
        // success, the posted event also reaches onUpdateUserStateEvent in this activity, which
        // removes that user's rows if isBlocked is 1. The cached user info is removed whatever the
        // result value is.
        BlockUserDialog(this, { cause ->
            ApiService.getApi().blockUser(item.userId, cause)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, onSuccess = {
                    if (it.result) {
                        EventBusHelper.post(UpdateUserStateEvent(item.userId, 0, 1))
                    }
                    UserManager.getInstance().removeUserInfo(item.userId)
                }, onError = {
                    ToastUtils.textToast(it.message)
                }))
        }, reportAction = {
            report(item)
        }).show()
    }

    private fun report(item: MoreInfoStoryEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
        }
    }

    private fun showFilter(view: View) {
        // onChooseItem sets changeCate only when the picked key differs from the current one. A
        // new key clears the list and scrolls to the top. Picking the same key still reloads page
        // 1, but the old rows stay visible until the reply replaces them.
        AppCenterFilterPopup(
            this,
            view,
            QuotesFilter().filterData(),
            typeEntity,
            onChooseItem = {
                val changeCate = it.key != typeEntity.key
                typeEntity = it
                tvSort.text = it.key
                QuotesFilter().saveFilter(it)
                request(isRefresh = true, isChange = changeCate)
            },
            onDismiss = {
                ivSortArrow.animate().rotation(360f)
            }).show()
    }

    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        // Any refresh in progress is finished before the header is swapped out.
        if (smartRefresh.isRefreshing) smartRefresh.finishRefresh()
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }

    private fun request(isRefresh: Boolean = false, isChange: Boolean = false) {
        // Clearing here also empties the adapter for the check below, so a sort change shows the
        // full loading view.
        if (isChange) {
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }
        // The loading view appears only when nothing is listed. Otherwise the refresh header or
        // footer shows progress.
        if (adapter.data.isEmpty()) dataLoading.showLoading()
        ivAddShape.visible(typeEntity.value != "time")
        // Arguments are category, keyword, sort value, page size 20, page (1 on refresh, else
        // currentPage), and user id. The "time" sort reads the logged-in user with !!, so it needs
        // a user to be signed in.
        ApiService.getApi().getMoreInfoList(
            CATEGORY_NAME, searchKeyword,
            typeEntity.value, 20,
            if (isRefresh) 1 else currentPage,
            if (typeEntity.value == "time") UserManager.getInstance().user!!.userId else ""
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = { list ->
                list.forEach { item ->
                    item.content = "\"${item.content}\""
                }
                val newList = list.filter { it.blocked != 1 && it.blockedMe != 1 }

                if (isRefresh || isChange) {
                    // Refresh or sort change replaces all rows, while load-more appends. Blocked
                    // items were filtered out before either path.
                    adapter.setList(newList)
                    if (isChange) {
                        recyclerView.scrollToPosition(0)
                    }
                } else {
                    adapter.data.addAll(newList)
                }
                adapter.notifyDataSetChanged()
                if (adapter.data.isNotEmpty()) {
                    // The empty view shows when no rows are left after filtering, even if the
                    // server returned items.
                    dataLoading.showContentView()
                } else {
                    dataLoading.showEmptyView()
                }
                ivAddShape.visible(typeEntity.value != "time")
                if (list.isNotEmpty()) {
                    // Page tracking example: a refresh with items sets currentPage to 2, and a
                    // load-more from page 2 with items sets it to 3. An empty reply leaves it
                    // unchanged, so the next load-more asks for the same page. A page whose items
                    // were all filtered out still advances it.
                    if (isRefresh) {
                        currentPage = 2
                    } else {
                        currentPage = if (isChange) 2 else currentPage.plus(1)
                    }
                }
            }, onError = {
                if (adapter.data.isEmpty()) {
                    // The error view appears only when there is nothing to show. Its retry clears
                    // the list and reloads from page 1.
                    dataLoading.showErrorView {
                        request(true, true)
                    }
                }
            }, onComplete = {
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }))
    }

    /**
     * 更新用户block状态
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Rows are removed by author id, so every quote by the blocked user disappears at once.
        if (adapter.data.isEmpty()) {
            return
        }
        if (event.isBlocked == 1) {
            adapter.data.removeAll { it.userId == event.userId }
            adapter.notifyDataSetChanged()
            // If the block empties the list, the empty view is shown and any pending refresh or
            // load-more spinner is stopped.
            if (adapter.data.isEmpty()) {
                dataLoading.showEmptyView()
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateMoreInfoEvent(event: MoreInfoStateEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        // Rows match by author id, not by quote, so every row of that author takes the event's
        // vote and comment values.
        if (event.categoryName == CATEGORY_NAME) {
            adapter.data.forEach { item ->
                if (item.userId == event.moreInfoStoryEntity.userId) {
                    item.isVoted = event.moreInfoStoryEntity.isVoted
                    item.voteCnt = event.moreInfoStoryEntity.voteCnt
                    item.comments = event.moreInfoStoryEntity.comments
                    item.totalCommentNum = event.moreInfoStoryEntity.totalCommentNum
                }
            }
            adapter.notifyDataSetChanged()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateMoreInfoStoryEvent(event: UpdateMoreInfoStoryEvent) {
        if (event.type != CATEGORY_NAME) {
            return
        }
        // With an empty list, only the "time" sort triggers a reload. Other sorts return here.
        if (adapter.data.isEmpty()) {
            if (typeEntity.value != "time") {
                return
            }
            request(true)
        }
        adapter.data.forEach {
            // Only rows written by the current user get the edited content and smallerContent.
            // With no signed-in user the id is null, so no row matches.
            if (it.userId == UserManager.getInstance().user?.userId) {
                it.content = event.content
                it.smallerContent = event.smallerContent
            }
        }
        adapter.notifyDataSetChanged()
    }


    override fun onDestroy() {
        // Unregistering before super stops events from reaching the activity while it is being
        // destroyed.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
