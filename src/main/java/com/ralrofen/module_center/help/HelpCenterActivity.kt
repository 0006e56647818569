/*
 * Shows a paged, sortable list of help posts fetched from the API, with pull-to-refresh and
 * load-more handled by a SmartRefreshLayout. initView wires the views, builds the sort options,
 * restores the saved sort choice and makes the first request. Every later load goes through
 * request, which reads currentPage and selectFilterEntity; the sort popup also sets
 * selectFilterEntity. Delete, block and report start from adapter callbacks, and delete and block
 * post EventBus events that this activity also subscribes to, so the list is pruned and reloaded
 * when they arrive. Registration in initView is paired with unregistration in onDestroy.
 */
package com.ralrofen.module_center.help

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.HelpCenterEntity
import com.ralrofen.common.data.entity.ItemHelpCenterEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.HelpCenterStateEvent
import com.ralrofen.common.event.UpdateHelpCenterEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.manager.HelpCenterManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.PostFloatButton
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HelpCenterActivity : BaseActivity() {


    private val add: TextView by bind(R.id.tv_add)
    private val title: TextView by bind(R.id.tv_title)
    private val back: ImageView by bind(R.id.iv_back)
    private val tvSort: TextView by bind(R.id.tv_sort)
    private val tvSortTip: TextView by bind(R.id.tv_sort_tips)
    private val smartRefresh: SmartRefreshLayout by bind(R.id.smartRefresh)
    private val recyclerView: RecyclerView by bind(R.id.recycler)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val addMenu: PostFloatButton by bind(R.id.iv_add_menu)
    private val fab: ImageButton by bind(R.id.fab)
    private val appBarLayout: AppBarLayout by bind(R.id.appbar_layout)
    private val ivSort: ImageView by bind(R.id.iv_sort)

    private lateinit var adapter: HelpCenterAdapter
    /**
     * Next page to ask for on load-more. It starts at 1, becomes 2 after a refresh or sort change
     * that returned items, and goes up by one after each load-more that returned items.
     */
    private var currentPage = 1
    override fun getLayoutId() = R.layout.activity_help_center

    override fun initView() {
        title.keepOriginTextSize(16f)
        title.click { recyclerView.scrollToPosition(0) }
        back.click { finish() }

        dataLoading.showLoading()
        initList()
        adapter = HelpCenterAdapter(
            goBlock = {
                block(it)
            },
            goReport = {
                report(it)
            },
            deleteHelpCenter = {
                CustomAlertDialog(
                    this,
                    content = string(com.ralrofen.common.R.string.label_delete_aid_center_tip),
                    leftText = string(com.ralrofen.common.R.string.label_YES),
                    leftBtnColor = com.ralrofen.common.R.color.color_888888,
                    rightText = string(com.ralrofen.common.R.string.label_cancel),
                    rightBtnColor = com.ralrofen.common.R.color.text_theme,
                    rightAction = {
                        // 删除
                        deleteHelp(it)
                    },
                    leftAction = {
                    }).show()

            }
        )

        recyclerView.vertical()
        recyclerView.adapter = adapter
        // The first load asks for page 1 whatever currentPage holds.
        request(true)
        listOf(add, addMenu).clicks {
            go("/user/editMyHelpCenter") {
                // Opens the editor with the user's current help text, or an empty string when none
                // is held.
                withString("HELP_CENTER_CONTENT", HelpCenterManager.getInstance().userHelpData.value?.help ?: "")
            }
        }
        // After this scroll the offset is 0, so the scroll listener from autoVisPinButton keeps
        // the button hidden until the user scrolls down again.
        fab.click {
            recyclerView.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }

        tvSort.text = selectFilterEntity.key
        listOf(tvSort, tvSortTip, ivSort).clicks {
            showSortPopup(tvSortTip)
            ivSort.animate().rotation(180f)
        }

        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)

        smartRefresh.setOnRefreshListener {
            request(true)
        }
        // Load-more calls request with both flags false, so page currentPage is fetched and
        // appended to the list.
        smartRefresh.setOnLoadMoreListener {
            request()
        }
        // Registered only after the adapter is set, because every subscriber below reads
        // adapter.data.
        EventBusHelper.register(this)
        autoVisPinButton()
        AnalysisHelper.logEvent("AppCenter_MutualAid_Page_View")


    }

    /**
     * On a true result, the user's stored help data is reset to an empty help of type 1. The
     * deleted item is then posted on EventBus, and onDeleteEvent in this activity receives it. A
     * false result shows the offline toast, and an error shows its message.
     */
    private fun deleteHelp(it: ItemHelpCenterEntity) {
        ApiService.getApi().deleteHelp(it.id)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<BooleanEntity?>(this, { result ->
                if (result.result) {
                    HelpCenterManager.getInstance()
                        .userHelpData.value = HelpCenterEntity(help = "", type = 1)
                    EventBusHelper.post(it)
                } else {
                    ToastUtils.textToast(com.ralrofen.common.R.string.network_offline)
                }
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    private fun autoVisPinButton() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // An offset of 0 or less means the list is at its top, so the scroll-to-top button
                // is hidden there and shown anywhere below.
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }
        })

    }


    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter

    private lateinit var sortList: MutableList<FilterSortTypeEntity>
    private lateinit var selectFilterEntity: FilterSortTypeEntity


    /**
     * Builds the five sort options. The key is the label shown in tvSort and the value is sent to
     * the server as the sort parameter. Only "My Post" sets myPost, which request uses to strip
     * the prefix and add the user id.
     */
    private fun initList() {

        sortList = mutableListOf(
            FilterSortTypeEntity().apply {
                key = "Nearest"
                value = "distance"
            },
            FilterSortTypeEntity().apply {
                key = "Newest"
                value = "created"
            },
            FilterSortTypeEntity().apply {
                key = "My Post"
                value = "myPostcreated"
                myPost = true
            },
            FilterSortTypeEntity().apply {
                key = "give help"
                value = "offerhelp"
            },
            FilterSortTypeEntity().apply {
                key = "get help"
                value = "askforhelp"

            },
            )


        // The saved choice is stored as JSON under KEY_APP_CENTER_FILTER_SELECT. When nothing is
        // saved, the default is the JSON of the first option, so a first launch starts with
        // "Nearest".
        selectFilterEntity = sortList[0].let {
            JsonUtil.fromJson(
                SharedPreferenceUtil.get("KEY_APP_CENTER_FILTER_SELECT", JsonUtil.toJson(it)),
                FilterSortTypeEntity::class.java
            )
        }


    }

    /**
     * isRefresh asks for page 1 instead of currentPage. isChange also empties the list and resets
     * currentPage before the call. The page size is fixed at 20.
     */
    private fun request(isRefresh: Boolean = false, isChange: Boolean = false) {
        if (isChange) {
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }
        // The full-screen loading view appears only when nothing is listed; otherwise the refresh
        // header or footer shows progress.
        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        ApiService.getApi()
            .getHelpCenterList(
                20, if (selectFilterEntity.myPost) {
                    selectFilterEntity.value.replace("myPost", "")
                } else {
                    selectFilterEntity.value
                }, if (isRefresh) 1 else currentPage,
                if (selectFilterEntity.myPost) {
                    UserManager.getInstance().getUser()?.userId
                } else {
                    null
                }
            )
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<MutableList<ItemHelpCenterEntity>>(this@HelpCenterActivity, {
                    // Posts with blocked or blockedMe equal to 1 are dropped before display.
                    // Paging below still counts the unfiltered response, so a page whose posts are
                    // all filtered out still moves currentPage forward.
                    it.filter {
                        it.blocked != 1 && it.blockedMe != 1
                    }.let { resultList ->
                        if (selectFilterEntity.value == "myPostcreated" && resultList.isEmpty()) {
                            addMenu.visible(false)
                        } else {
                            addMenu.visible(true)
                        }

                        // A refresh or sort change replaces the list with what it returns, an
                        // empty result too, so posts gone from the server leave the list.
                        if (isRefresh || isChange) {
                            adapter.setList(resultList)
                            if (isChange) {
                                recyclerView.scrollToPosition(0)
                            }
                        } else {
                            adapter.data.addAll(resultList)
                        }
                        adapter.notifyDataSetChanged()
                        dataLoading.showContentView()

                        // While the list is empty, both refresh and load-more are turned off. They
                        // come back only when a later request, such as one from a sort change or
                        // an event, leaves items in the list.
                        if (adapter.data.isNotEmpty()) {
                            smartRefresh.setEnableRefresh(true)
                            smartRefresh.setEnableLoadMore(true)
                        } else {
                            adapter.setEmptyView(createEmptyView())
                            smartRefresh.setEnableRefresh(false)
                            smartRefresh.setEnableLoadMore(false)
                        }

                        // After a refresh, page 1 is loaded, so the next load-more asks for page
                        // 2. A page the server returned empty leaves currentPage unchanged, so the
                        // same page is requested again next time.
                        if (it.isNotEmpty()) {
                            if (isRefresh || isChange) {
                                currentPage = 2
                            } else {
                                currentPage++
                            }
                        }
                    }


                }, {

                    // A failed load replaces the screen with the error view only when nothing is
                    // listed. Its retry calls request(true, true), which clears the list and
                    // resets paging. When items are already shown, the failure leaves them in
                    // place.
                    if (adapter.data.isEmpty()) {
                        dataLoading.showErrorView {
                            request(true, true)
                        }
                        smartRefresh.setEnableRefresh(false)
                        smartRefresh.setEnableLoadMore(false)
                    }
                }, {
                    // Both indicators are stopped because the same request serves both the
                    // pull-to-refresh and the load-more gesture.
                    smartRefresh.finishRefresh()
                    smartRefresh.finishLoadMore()

                })
            )


    }

    /**
     * A running refresh is finished before the header and footer are swapped.
     */
    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }

    /**
     * The dialog's first callback gets the chosen reason and calls blockUser; the trailing lambda
     * opens the report screen. A true result posts UpdateUserStateEvent, which
     * onUpdateUserStateEvent here handles. The user's info is removed from UserManager after any
     * successful response, whether the result is true or false.
     */
    private fun block(item: ItemHelpCenterEntity) {
        val blockDialog = BlockUserDialog(
            this,
            { reason ->
                ApiService.getApi()
                    .blockUser(item.userId, reason)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber<BooleanEntity>(this, {
                        if (it.result) {
                            EventBusHelper.post(UpdateUserStateEvent(userId = item.userId, isBlocked = 1))
                        }
                        UserManager.getInstance().removeUserInfo(item.userId)
                    }, {
                        ToastUtils.textToast(it.message)
                    }))
            }
        ) {
            report(item)
        }
        blockDialog.show()

    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    private fun report(it: ItemHelpCenterEntity) {
        // The report screen gets the poster's userId, not the post id.
        go("/setting/report_feedback", this) { withString("user_id", it.userId) }
    }

    private fun showSortPopup(filterView: View) {
        val filterPopup = AppCenterFilterPopup(
            this,
            filterView,
            sortList,
            selectFilterEntity,
            {
                //切换排序列表，同时滚动到列表最顶端
                val isChange = it.key != selectFilterEntity.key
                tvSort.text = it.key
                selectFilterEntity = it
                // The choice is saved before the request, so initList restores it on the next
                // launch.
                SharedPreferenceUtil.put("KEY_APP_CENTER_FILTER_SELECT", JsonUtil.toJson(it))
                request(true, isChange)
            }
        ) {
            ivSort.animate().rotation(360f)
        }
        filterPopup.show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: HelpCenterStateEvent) {
        // The like count, vote state and comment count from the event are copied onto every listed
        // item that has the event's userId.
        adapter.data.forEach {
            if (it.userId == event.itemHelpCenterEntity.userId) {
                it.likeCnt = event.itemHelpCenterEntity.likeCnt
                it.voted = event.itemHelpCenterEntity.voted
                it.commentCnt = event.itemHelpCenterEntity.commentCnt

            }
        }
        adapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateHelpCenterEvent) {
        // autoRefresh starts the refresh gesture, whose listener calls request(true).
        smartRefresh.autoRefresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Returns early when the list is empty, so no reload happens in that case. When isBlocked
        // is 1, the blocked user's posts are removed, and the empty view is shown if none remain.
        // Page 1 is then requested in every case that gets past the first check.
        if (adapter.data.isEmpty()) return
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
        request(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteEvent(event: ItemHelpCenterEntity) {
        // Removes every listed item whose userId matches the deleted post's userId, then shows the
        // empty view if the list ends up empty.
        if (adapter.data.isEmpty()) return
        adapter.data.removeAll {
            it.userId == event.userId
        }
        adapter.notifyDataSetChanged()
        if (adapter.data.isEmpty()) {
            adapter.setEmptyView(createEmptyView())
        }
    }


    /**
     * Inflates a new view on each call. Its btAdd button opens the same editor, with the same
     * prefilled text, as the add buttons in initView.
     */
    private fun createEmptyView(): View {
        val emptyView = UIHelper.inflate(this, R.layout.layout_empty_help_view)
        emptyView.findViewById<View>(R.id.btAdd).click {
            go("/user/editMyHelpCenter") {
                withString(
                    "HELP_CENTER_CONTENT",
                    HelpCenterManager.getInstance().userHelpData.value?.help ?: ""
                )
            }
        }
        return emptyView
    }
}
