/*
 * Shows a paged, sortable list of entries in the "myWish" category, with pull-to-refresh,
 * load-more and a button that opens the wish editor. initView wires the views, builds the adapter
 * and makes the first call to request. Every later load also goes through request, which reads the
 * shared typeEntity and currentPage, then either replaces or appends the adapter's data. EventBus
 * handlers drop blocked users' entries, update vote and comment fields in place, or force a full
 * reload. Registration happens in initView and is undone in onDestroy.
 */
package com.ralrofen.module_center.wish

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
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.event.UpdateWishEvent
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

class MyWishListActivity : BaseActivity() {
    private val ivSortArrow by bind<ImageView>(R.id.iv_sort_arrow)
    private val tvSortTip by bind<TextView>(R.id.tv_sort_tips)
    private val tvAdd by bind<TextView>(R.id.tv_add)
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.smartRefresh)
    private val recyclerView by bind<RecyclerView>(R.id.dataList)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val ivAddWish by bind<PostFloatButton>(R.id.iv_add_menu)
    private val fab by bind<ImageButton>(R.id.fab)
    private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)
    private lateinit var adapter: MoreInfoListAdapter
    /**
     * Page to fetch on the next load-more. A non-empty refresh sets it to 2, each non-empty append
     * adds one, and an empty response leaves it unchanged.
     */
    private var currentPage = 1;
    /**
     * The selected sort option. It is lateinit, so initView must assign it before request or
     * showFilter read it. Its myPost flag switches the list to the signed-in user's own entries.
     */
    private lateinit var typeEntity: FilterSortTypeEntity
    private var searchKeyword: String = ""

    companion object {
        /**
         * Sent as the API category, passed to the adapter and the detail screen, and compared with
         * MoreInfoStateEvent.categoryName.
         */
        private const val CATEGORY_NAME = "myWish"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_my_wish_list
    }

    override fun initView() {
        // Registration lasts until onDestroy, so the @Subscribe handlers below only receive events
        // while this activity exists.
        EventBusHelper.register(this)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        // Tapping the title expands the app bar and jumps to the first item.
        toolbar.center(string(com.ralrofen.common.R.string.app_center_my_life_wish_title)).click {
            appBarLayout.setExpanded(true)
            recyclerView.scrollToPosition(0)
        }
        // The starting sort comes from MyWishFilter's default, and the label shows its key.
        typeEntity = MyWishFilter().defaultFilter()
        tvSortTip.text = string(com.ralrofen.common.R.string.sort_by_gender, typeEntity.key)
        listOf(
            ivSortArrow, tvSortTip
        ).clicks {
            showFilter(ivSortArrow)
            // The arrow turns to 180 degrees while the popup is open; the popup's dismiss callback
            // in showFilter turns it on to 360.
            ivSortArrow.animate().rotation(180f)
        }
        listOf(
            tvAdd,
            ivAddWish
        ).clicks {
            go("/tabAppCenter/editLifeWish")
        }
        adapter = MoreInfoListAdapter(
            hasPhoto = true,
            hasVideo = true,
            goBlock = { block(it) },
            goReport = {
                report(it)
            },
            categoryName = CATEGORY_NAME
        ).apply {
            // The detail screen receives the tapped entry as JSON, together with the category
            // name.
            setOnItemClickListener { _, _, position ->
                go("/tabAppCenter/more_info_detail", params = {
                    withString("more_info_entity", JsonUtil.toJson(data[position]))
                    withString("category_name", CATEGORY_NAME)
                })
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        setRefreshHeaderAndFooter()
        // Pull-to-refresh fetches page 1 and replaces the list; load-more fetches currentPage and
        // appends to it.
        smartRefresh.setOnRefreshListener {
            request(true)
        }
        smartRefresh.setOnLoadMoreListener {
            request()
        }
        // Scrolls to the top, hides the button and expands the app bar with animation.
        fab.click {
            recyclerView.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }
        request(true)
        autoVisAddButton()
        AnalysisHelper.logEvent(
            "AppCenter_LifeGoal_Page_View",
        )
    }

    private fun autoVisAddButton() {
        recyclerView.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // An offset of 0 means the list sits at its top, so the back-to-top button hides;
                // any scroll below that shows it.
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }
        })
    }

    private fun showFilter(view: View) {
        MyWishFilter().apply {
            AppCenterFilterPopup(this@MyWishListActivity, view, filterData(), typeEntity, {
                // isChange is true only when a different key is picked, which makes request clear
                // the list and reset the page. Re-picking the same option still reloads page 1,
                // but keeps the old items until the response replaces them.
                val isChange = it.key != typeEntity.key
                typeEntity = it
                tvSortTip.text = string(com.ralrofen.common.R.string.sort_by_gender, it.key)
                MyWishFilter().saveFilter(it)
                request(true, isChange)
            }, {
                ivSortArrow.animate().rotation(360f)
            }).show()
        }
    }

    private fun setRefreshHeaderAndFooter() {
        val refreshHeader = BaseListRefreshHeader(this)
        val refreshFooter = BaseListRefreshFooter(this)
        // Ends any running refresh before the header and footer are replaced.
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.setRefreshHeader(refreshHeader)
        smartRefresh.setRefreshFooter(refreshFooter)
    }

    private fun request(isRefresh: Boolean = false, isChange: Boolean = false) {
        // The add button is hidden while the user's own entries are listed.
        if (typeEntity.myPost) {
            ivAddWish.gone()
        } else {
            ivAddWish.visible()
        }
        // On a sort change the old items are cleared before the check below, so the full-screen
        // loading view appears.
        if (isChange) {
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }
        // The full-screen loader shows only when the list is empty; otherwise the refresh header
        // or footer shows progress.
        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        // For myPost options the text "myPost" is stripped from value before it is sent as type,
        // and profId carries the signed-in user's id. Otherwise profId is null.
        ApiService.api.getMoreInfoList(
            categoryName = CATEGORY_NAME, keyword = searchKeyword,
            type = if (typeEntity.myPost) typeEntity.value.replace("myPost", "") else typeEntity.value,
            offset = 20,
            page = if (isRefresh) 1 else currentPage,
            profId = if (typeEntity.myPost) UserManager.getInstance().getUser()?.userId else null
        ).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(owner = this@MyWishListActivity, onSuccess = {
                val list = it.filter {
                    // Entries where blocked or blockedMe equals 1 are dropped before display.
                    it.blocked != 1 && it.blockedMe != 1
                }
                if (isRefresh || isChange) {
                    // A refresh or sort change replaces the items, but the list scrolls back to
                    // the top only on a sort change.
                    adapter.setList(list)
                    if (isChange) {
                        recyclerView.scrollToPosition(0)
                    }
                } else {
                    adapter.data.addAll(list)
                }
                adapter.notifyDataSetChanged()
                dataLoading.showContentView()
                if (adapter.data.isEmpty()) {
                    // When no items remain, the own-entries view gets a view whose button opens
                    // the editor, and other sorts get the search-empty layout. Both pull gestures
                    // stay off until a later non-empty result turns them back on.
                    if (typeEntity.myPost) {
                        adapter.setEmptyView(createEmptyView())
                    } else {
                        adapter.setEmptyView(R.layout.layout_keep_body_search_empty)
                    }
                    smartRefresh.setEnableRefresh(false)
                    smartRefresh.setEnableLoadMore(false)
                } else {
                    smartRefresh.setEnableRefresh(true)
                    smartRefresh.setEnableLoadMore(true)
                }
                if (it.isNotEmpty()) {
                    // Paging uses the unfiltered response, so a page whose entries were all
                    // blocked still moves currentPage forward. Example: a refresh with items sets
                    // 2; a load-more then fetches page 2 and, if it is non-empty, sets 3.
                    if (isRefresh || isChange) {
                        currentPage = 2
                    } else {
                        currentPage++
                    }
                }
            }, onError = {
                if (adapter.data.isEmpty()) {
                    // The error view replaces the list only when nothing is shown; its retry
                    // reloads from page 1 with the list cleared. If items are already shown, they
                    // stay on error.
                    dataLoading.showErrorView(retry = {
                        request(true, true)
                    })
                }
            }, onComplete = {
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }))
    }

    private fun block(item: MoreInfoStoryEntity) {
        // The dialog supplies an optional reason for the block call, and its reportAction opens
        // the same report screen as the adapter's report.
        BlockUserDialog(this, { reason: String? ->
            ApiService.api.blockUser(item.userId, reason)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, onSuccess = {
                    if (it.result) {
                        // The event reaches onUpdateUserStateEvent here and in any other
                        // subscriber, which then remove that user's entries. The cached user info
                        // is removed even when result is false.
                        EventBusHelper.post(UpdateUserStateEvent(userId = item.userId, isBlocked = 1))
                    }
                    UserManager.getInstance().removeUserInfo(item.userId)
                }, onError = {
                    ToastUtils.textToast(it.message)
                }))
        },
            reportAction = {
                report(item)
            }).show()
    }

    private fun report(item: MoreInfoStoryEntity) {
        // The report screen receives only the author's user id.
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // With nothing loaded there is nothing to prune.
        if (adapter.data.isEmpty()) return
        if (event.isBlocked == 1) {
            // Removes every entry by the blocked user. If none remain, the empty view is shown and
            // both refresh indicators are stopped.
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
        // Only events for this category apply. Vote and comment fields are copied onto each entry
        // whose userId matches the event entry's author, then the list is redrawn.
        if (adapter.data.isEmpty()) return
        //我的更多信息更新
        if (event.categoryName == CATEGORY_NAME) {
            (adapter.data.forEach {
                if (it.userId == event.moreInfoStoryEntity.userId) {
                    it.isVoted = event.moreInfoStoryEntity.isVoted
                    it.voteCnt = event.moreInfoStoryEntity.voteCnt
                    it.comments = event.moreInfoStoryEntity.comments
                    it.totalCommentNum = event.moreInfoStoryEntity.totalCommentNum
                }
            })
            adapter.notifyDataSetChanged()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateSelfInfoEvent(event: UpdateWishEvent) {
        // Any UpdateWishEvent reloads page 1 with the list cleared.
        request(true, true)
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    private fun createEmptyView(): View {
        return UIHelper.inflate(this, R.layout.layout_center_wish_empty).apply {
            // The empty view's button, looked up by an id from the moment module, opens the same
            // editor as the add buttons.
            findViewById<View>(com.ralrofen.moment.R.id.tv_black).click {
                go("/tabAppCenter/editLifeWish")
            }
        }
    }
}
