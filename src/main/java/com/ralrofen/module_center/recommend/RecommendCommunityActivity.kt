/*
 * Shows a paged, filterable list of community recommendation posts and keeps it in step with
 * changes made elsewhere in the app. initView wires the views, builds the adapter and makes the
 * first request. request reads typeEntity to build the query, then either replaces or appends to
 * the adapter data and moves currentPage forward. The filter popup swaps typeEntity and isFavorite
 * before reloading. EventBus handlers, registered in initView and unregistered in onDestroy, drop
 * blocked authors, copy vote and comment state, and reload after a new post.
 */
package com.ralrofen.module_center.recommend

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
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.MoreInfoStateEvent
import com.ralrofen.common.event.UpdateMoreInfoStoryEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.PostFloatButton
import com.ralrofen.module_center.R
import com.ralrofen.module_center.morestory.MoreInfoListAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.shuyu.gsyvideoplayer.GSYVideoManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RecommendCommunityActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_recommend_community_list

    companion object {
        /**
         * Used as the API category, passed to the adapter and detail screen, and compared with
         * incoming events so only this list reacts to them.
         */
        const val CATEGORY_NAME = "thingsRecommendToCommunity"
    }

    private lateinit var adapter: MoreInfoListAdapter
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    private val ivBack by bind<ImageView>(R.id.iv_back)
    private val tvSort by bind<TextView>(R.id.tv_sort)
    private val tvSortTip by bind<TextView>(R.id.tv_sort_tips)
    private val tvAdd by bind<TextView>(R.id.tv_add)
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.smartRefresh)
    private val recyclerView by bind<RecyclerView>(R.id.dataList)
    private val ivAddMenu by bind<PostFloatButton>(R.id.iv_add_menu)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val fab by bind<ImageButton>(R.id.fab)
    private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)
    private val sortArrow by bind<ImageView>(R.id.iv_sort_arrow)
    private val tvTitle by bind<TextView>(R.id.tv_title)

    /**
     * The page the next load-more will ask for; it starts at 1 and becomes 2 once a refresh has
     * loaded page 1.
     */
    private var currentPage = 1
    /**
     * True when the selected filter's type is "subscribe"; request and the unsubscribe callback
     * both depend on it.
     */
    private var isFavorite = false
    private var searchKeyword = ""
    /**
     * Assigned in initView before the first request, which reads its value, type and myPost.
     */
    private lateinit var typeEntity: FilterSortTypeEntity

    override fun initView() {
        tvTitle.click {
            recyclerView.scrollToPosition(0)
            appBarLayout.setExpanded(true)
        }
        // The title is a format string filled with the app's short name.
        tvTitle.text = string(com.ralrofen.common.R.string.label_recommend_community_s, string(com.ralrofen.common.R.string.app_short_name))
        val filterData = RecommendCommunityFilter()
        typeEntity = filterData.defaultFilter()
        // Recomputed with the same rule whenever the popup changes the filter.
        isFavorite = typeEntity.type == "subscribe"
        // Wires the add link inside the empty view so an empty list still offers a way to post.
        setEmptyView()
        tvSort.text = typeEntity.key.toString()
        // All three views open the popup anchored at the tips text; the arrow turns 180 degrees
        // here and the popup's dismiss callback turns it to 360.
        listOf(tvSort, tvSortTip, sortArrow).clicks {
            showFilter(tvSortTip)
            sortArrow.animate().rotation(180f)
        }
        listOf(tvAdd, ivAddMenu).clicks {
            go("/tabAppCenter/edit_recommend_community")
        }

        // The first lambda blocks the item's author, the second reports them, and the trailing
        // lambda runs when an item is unsubscribed.
        adapter = MoreInfoListAdapter(true,
                true,
                { item ->
                    block(item)
                },
                { item ->
                    report(item)
                },
                CATEGORY_NAME) { item ->
                    // In the subscribed filter, an unsubscribed item leaves the list
                    if (isFavorite) {
                        adapter.remove(item)
                        // Removing the last item by unsubscribing switches straight to the empty
                        // view without a new request.
                        if (adapter.data.isEmpty()) {
                            dataLoading.showEmptyView()
                        }
                    }
                }
        // The tapped entity is serialized to JSON and passed with the category, so the detail
        // screen gets the item as it is loaded here.
        adapter.setOnItemClickListener { _, _, position ->
            go("/tabAppCenter/more_info_detail") {
                withString("more_info_entity", JsonUtil.toJson(adapter.data[position]))
                withString("category_name", CATEGORY_NAME)
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)

        // Any refresh in progress is finished before the header and footer are replaced.
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        // A pull asks for page 1 and replaces the list; load-more asks for currentPage and
        // appends.
        smartRefresh.setOnRefreshListener {
            request(true)
        }
        smartRefresh.setOnLoadMoreListener {
            request(false)
        }
        ivBack.click {
            finish()
        }
        // Hides itself right away; the scroll listener shows it again once the list leaves the
        // top.
        fab.click {
            recyclerView.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }
        autoVisAddButton()
        // The first load runs before registering for events, and registration is paired with the
        // unregister in onDestroy.
        request(true)
        EventBusHelper.register(this)
        AnalysisHelper.logEvent("AppCenter_Highly_Recom_Page_View")
        AnalysisHelper.logEvent("recommendCommunity_appCenter_click_android")
    }

    private fun setEmptyView() {
        val emptyView = dataLoading.emptyView
        // Looks up the empty view's own tv_add, a different view from the toolbar's tvAdd field.
        val tvAdd = emptyView.findViewById<CustomUnderlineTextView>(R.id.tv_add)
        tvAdd.click {
            go("/tabAppCenter/edit_recommend_community")
        }
    }

    private fun autoVisAddButton() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // An offset of zero or less means the list is at its top, where the back-to-top
                // button is hidden.
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }
        })
    }

    private fun showFilter(view: View) {
        val filterData = RecommendCommunityFilter()
        // The popup gets all filter options plus the current selection; the first lambda handles a
        // choice and the second handles dismissal.
        AppCenterFilterPopup(this,
            view,
            filterData.filterData(),
            typeEntity,
            {
                // Picking the same key again gives isUpdate false, so the list is refreshed in
                // place instead of being cleared and scrolled to the top.
                val isUpdate = it.key != typeEntity.key
                typeEntity = it
                tvSort.text = it.key
                isFavorite = typeEntity.type == "subscribe"
                setEmptyView()
                // The choice is persisted through the filter helper.
                RecommendCommunityFilter().saveFilter(it)
                request(true, isUpdate)
            },
            {
                sortArrow.animate().rotation(360f)
            }).show()
    }

    private fun setRefreshHeaderAndFooter(header: RefreshHeader,
                                          footer: RefreshFooter) {
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }

    /**
     * isRefresh asks for page 1. isChange also clears the list at once, resets currentPage and
     * scrolls to the top after loading.
     */
    private fun request(isRefresh: Boolean = false, isChange: Boolean = false) {
        if (isChange) {
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }
        // The loading view appears only over an empty list, so a refresh over existing items keeps
        // them visible.
        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        // For "my post" filters the marker is stripped from the value, so "myPostlatest" would be
        // sent as "latest".
        val type = if (typeEntity.myPost) typeEntity.value.replace(
            "myPost", "") else typeEntity.value
        val page = if (isRefresh) 1 else currentPage
        // Only "my post" filters send the current user's id; it is null when no user is loaded.
        val friUserId = if (typeEntity.myPost) UserManager.Companion.getInstance().user?.userId else null
        // An empty type is passed as null instead of an empty string.
        val friendFlag = typeEntity.type.ifEmpty { null }
        // The call passes 20 along with the page number; results come back on the main thread
        // through the subscriber's callbacks.
        ApiService.api.getMoreInfoList(CATEGORY_NAME,
                                       searchKeyword,
                                       type,
                                       20,
                                       page,
                                       friUserId,
                                       friendFlag)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, { entityList ->
                entityList.filter { entity -> (entity.blocked != 1 && entity.blockedMe != 1) }.let { list ->
                    if (isRefresh || isChange) {
                        // setList replaces the whole list on refresh or filter change.
                        adapter.setList(list)
                        if (isChange) {
                            recyclerView.scrollToPosition(0)
                        }
                    } else {
                        // Load-more appends, and the notify call below redraws the list.
                        adapter.data.addAll(list)
                    }

                    adapter.notifyDataSetChanged()
                    // The floating add button is shown only while the list has content.
                    if (adapter.data.isNotEmpty()) {
                        dataLoading.showContentView()
                        ivAddMenu.visible()
                    } else {
                        dataLoading.showEmptyView()
                        ivAddMenu.gone()
                    }
                    // Paging moves on based on the unfiltered response. If page 3 returns 20 items
                    // that are all blocked, nothing is added but currentPage still becomes 4.
                    if (entityList.isNotEmpty()) {
                        if (isRefresh || isChange) {
                            // After page 1 loads, the next load-more asks for page 2. A page that
                            // comes back empty leaves currentPage unchanged, so the same page is
                            // asked for again next time.
                            currentPage = 2
                        } else {
                            currentPage++
                        }
                    }
                }
            }, { throwable ->
                if (adapter.data.isEmpty()) {
                    // The error view appears only when nothing is loaded. Its retry runs a full
                    // reset through request(true, true), and on other errors the items already
                    // shown stay as they are.
                    dataLoading.showErrorView {
                        request(true, true)
                    }
                }
            }, {
                // The third callback stops both the pull and load-more spinners.
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }))
    }

    private fun block(item: MoreInfoStoryEntity) {
        // The dialog returns a reason for blockUser; its report action opens the same report
        // screen as the list's report button.
        BlockUserDialog(this, { reason ->
            ApiService.api.blockUser(item.userId, reason)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, {
                        // A successful block posts UpdateUserStateEvent, which this activity also
                        // receives, so that author's items leave the list.
                        if (it.result) {
                            EventBusHelper.post(UpdateUserStateEvent(item.userId,
                                                                     isBlocked = 1))
                        }
                        // Cached user info is removed whatever the result flag says.
                        UserManager.Companion.getInstance()
                            .removeUserInfo(item.userId)
                    },
                               { throwable ->
                                   ToastUtils.textToast(throwable.message)
                               }))
        }, reportAction = {
            report(item)
        }).show()
    }

    private fun report(item: MoreInfoStoryEntity) {
        // The report screen gets only the author's user id.
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // With nothing loaded there is nothing to prune, so the event is ignored.
        if (adapter.data.isEmpty()) return
        if (event.isBlocked == 1) {
            // Every item by the blocked user is removed, not only the one that was tapped.
            adapter.data.removeAll { entity -> entity.userId == event.userId }
            adapter.notifyDataSetChanged()
            if (adapter.data.isEmpty()) {
                dataLoading.showEmptyView()
                // Both spinners are stopped so none stays spinning over the empty view.
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMoreInfoStateEvent(event: MoreInfoStateEvent) {
        if (adapter.data.isEmpty()) return
        if (event.categoryName == CATEGORY_NAME) {
            // Items are matched by userId, so every loaded item by the same author gets these
            // values.
            adapter.data.filter { entity -> entity.userId == event.moreInfoStoryEntity.userId }
                .forEach {
                    it.isVoted = event.moreInfoStoryEntity.isVoted
                    it.voteCnt = event.moreInfoStoryEntity.voteCnt
                    it.comments = event.moreInfoStoryEntity.comments
                    it.totalCommentNum = event.moreInfoStoryEntity.totalCommentNum
                    it.isSubscribed = event.moreInfoStoryEntity.isSubscribed
                }
            adapter.notifyDataSetChanged()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateMoreInfoEvent(event: UpdateMoreInfoStoryEvent) {
        // An empty list is refreshed too, so a first post shows and the follow-up dialog opens.
        if (event.type == CATEGORY_NAME) {
            // Page 1 is reloaded, then a dialog invites a follow-up post using the event
            // description from the user's profile, or an empty string when it is missing.
            request(true)
            val eventDesc = UserManager.Companion.getInstance().user?.thingsRecommendToCommunity?.eventDesc
                ?: ""
            val type = UserManager.Companion.getInstance().user?.thingsRecommendToCommunity?.eventType
            val message = string(com.ralrofen.common.R.string.label_recommend_community_type_post,
                                 eventDesc)
            // The dialog cannot be closed by tapping outside; "continue" opens the companion
            // screen with the type and description, and "later" does nothing.
            CustomAlertDialog(this,
                              content = message,
                              rightText = string(com.ralrofen.common.R.string.label_continue),
                              leftText = string(com.ralrofen.common.R.string.maybe_later),
                              canceledOutSide = false,
                              rightAction = {
                                  go("/moment/addCompanion") {
                                      withString(
                                          "KEY_SELECT_COMPANION_TYPE",
                                          type)
                                      withString(
                                          "KEY_SELECT_COMPANION_DESC",
                                          eventDesc)
                                  }
                              },
                              leftAction = {}).show()
        }
    }

    override fun onDestroy() {
        // Unregistering here stops handlers from touching views after the activity is destroyed.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // When a video is in full-window mode, back only leaves full window and the activity stays
        // open.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        super.onBackPressed()
    }
}
