/*
 * Shows a paged, pull-to-refresh list of experience timeline entries from getTimeLines, narrowed
 * by the sort or filter choice held in typeEntity. initView wires the toolbar, filter popup,
 * adapter and refresh listeners, then makes the first request and registers on EventBus; onDestroy
 * unregisters. request is the single loading path: it builds query parameters from typeEntity and
 * currentPage, replaces or appends adapter data, and switches between loading, content, empty and
 * error states. Delete, block and moment-update events arrive through EventBus and change
 * adapter.data in place, sometimes starting a new request.
 */
package com.ralrofen.module_center.experience

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CancelTimeLineBlogPicturePreviewDialogEvent
import com.ralrofen.common.event.UpdateExperienceEvent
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
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.PostFloatButton
import com.ralrofen.module_center.R
import com.ralrofen.module_center.morestory.MoreExperienceAdapter
import com.ralrofen.moment.event.MomentStateEvent
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyExperienceActivity : BaseActivity() {

    private val ivSortArrow by bind<ImageView>(R.id.iv_sort_arrow)
    private val tvSort by bind<TextView>(R.id.tv_sort)
    private val tvSortTip by bind<TextView>(R.id.tv_sort_tips)
    private val ivAddMenu by bind<PostFloatButton>(R.id.iv_add_menu)
    private val tvAdd by bind<TextView>(R.id.tv_add)
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.smartRefresh)
    private val recyclerView by bind<RecyclerView>(R.id.dataList)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)

    private lateinit var adapter: MoreExperienceAdapter
    /**
     * Next page for load-more: reset to 1 when the filter changes, set to 2 after a refresh that
     * returned items, and incremented after each load-more that returned items.
     */
    private var currentPage: Int = 1

    /**
     * Read with !! when the activity is constructed, so a logged-in user must exist before this
     * screen opens; its userId is sent as profId for the "My Post" filter.
     */
    private val userInfo = UserManager.getInstance().user!!
    /**
     * Passed to the detail screen as key_empty_comment_string.
     */
    private val emptyDetailCommentString = string(com.ralrofen.common.R.string.no_comments_yet)
    /**
     * Twenty spaces, so the center title shows no visible text but still carries the click handler
     * below.
     */
    private val emptyCenterTitle = String(CharArray(20) { ' ' })

    /**
     * Set in initView before the first request, because request reads it; showFilter later
     * replaces and saves it.
     */
    private lateinit var typeEntity: FilterSortTypeEntity

    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    private lateinit var baseRefreshHeader: BaseListRefreshHeader

    override fun getLayoutId() = R.layout.activity_my_experience

    override fun initView() {
        // 设置头部
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        // Scrolls back to the first row and expands the app bar, so the header area is visible
        // again.
        toolbar.center(s = emptyCenterTitle).click {
            recyclerView.scrollToPosition(0)
            appBarLayout.setExpanded(true)
        }

        typeEntity = MyExperienceFilter().defaultFilter()
        tvSort.text = typeEntity.key.toString()

        listOf(tvSort, tvSortTip, ivSortArrow).clicks {
            showFilter(tvSortTip)
            // Turns the arrow to 180 degrees while the popup is open; onDismiss rotates it to 360,
            // which looks like the starting position again.
            ivSortArrow.animate().rotation(180f)
        }

        listOf(ivAddMenu, tvAdd).clicks {
            jumpEditBusiness()
        }

        // Row actions in the adapter call back into this activity's block, report, delete and
        // detail navigation.
        adapter = MoreExperienceAdapter(
            goBlock = { block(it) },
            goReport = { report(it) },
            delete = { deleteDialog(it) },
            goDetail = { item, keyboard ->
                go("/moment/momentDetail") {
                    // Only the moment id and keyboard flag come from the tapped row; the other
                    // extras are fixed.
                    withString("key_moment_id", item.timelineId)
                    withBoolean("key_show_keyboard", keyboard)
                    withString("key_empty_comment_string", emptyDetailCommentString)
                    withBoolean("key_show_reply", false)
                    withBoolean("key_force_case", false)
                    withBoolean("key_show_type_desc", false)
                }
            }
        )

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)

        // The header and footer are installed before the listeners and the first request, so the
        // first load already uses them.
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)

        smartRefresh.setOnRefreshListener {
            request(isRefresh = true)
        }
        smartRefresh.setOnLoadMoreListener {
            request(isRefresh = false)
        }

        // First load goes through the refresh path, so it asks for page "1".
        request(isRefresh = true)

        // Registered after adapter is assigned because every handler reads adapter.data; an event
        // delivered earlier would touch the uninitialized lateinit field.
        EventBusHelper.register(this)

        AnalysisHelper.logEvent("AppCenter_MyExperience_Page_View")
        AnalysisHelper.logEvent("experienceOfHavingMyCondition_appCenter_click_android")

    }

    private fun deleteDialog(item: TimeLineEntity) {
        // timelineType "18" or "30" selects the video wording of the confirmation; every other
        // type gets the general text.
        val content = when (item.timelineType) {
            "18", "30" -> getString(com.ralrofen.moment.R.string.delete_moment_video_dialog_content)
            else -> getString(com.ralrofen.moment.R.string.delete_moment_dialog_content)
        }
        // The left button does nothing; only the right button calls delete.
        CustomAlertDialog(this, content = content,
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            leftAction = {},
            rightAction = {
                delete(item)
            }).show()
    }

    /**
     * On success the MomentStateEvent with action 1003 also reaches this activity's onEvent, which
     * removes the entry and reloads if the list becomes empty; on failure only a toast with the
     * error message is shown.
     */
    private fun delete(timeLine: TimeLineEntity) {
        ApiService.api
            .deleteTimeline(timeLine.timelineId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // 删除成功的回调
                // 发送事件
                EventBusHelper.post(MomentStateEvent(timeLine, 1003))
                // 已删除，移除图片浏览弹窗
                EventBusHelper.post(CancelTimeLineBlogPicturePreviewDialogEvent(timeLine.timelineId))
                // 前端删除
                adapter.remove(timeLine)
            }, {
                ToastUtils.textToast(text = it.message)
            }, onComplete = {}))
    }

    private fun showFilter(view: View) {
        // The list is rebuilt on each open; when the resource flag is false the last entry keyed
        // "Couples" is removed, and if there is none, lastOrNull gives null and nothing is
        // removed.
        val fData = MyExperienceFilter().filterData()
        if (!boolean(com.ralrofen.common.R.bool.need_experience_sort_couples)) {
            val filterCouplesSort = fData.lastOrNull { it.key == "Couples" }
            @Suppress("UNCHECKED_CAST")
            (fData as MutableCollection<FilterSortTypeEntity?>).remove(filterCouplesSort)
        }
        // isChange is computed before typeEntity is overwritten; picking the same key reloads page
        // 1 without clearing the list, while a different key clears it first.
        AppCenterFilterPopup(this, view, fData, currentSortTypeEntity = typeEntity, onChooseItem = {
            val isChange = it.key != typeEntity.key
            typeEntity = it
            tvSort.text = typeEntity.key
            MyExperienceFilter().saveFilter(typeEntity)
            request(isRefresh = true, isChange = isChange)
        }, onDismiss = {
            ivSortArrow.animate().rotation(360f)
        }).show()
    }

    /**
     * 设置自定义刷新头和刷新脚和处理刷新完成逻辑
     */
    private fun setRefreshHeaderAndFooter(
        header: RefreshHeader,
        footer: RefreshFooter
    ) {
        // Ends a refresh in progress before the header is swapped.
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }

    /**
     * 接口请求
     */
    private fun request(isRefresh: Boolean = false, isChange: Boolean = false) {
        // A filter change empties the list and resets the page, so rows from the previous filter
        // are not shown while the new ones load.
        if (isChange) {
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }
        // The full loading view appears only when nothing is displayed; otherwise only the refresh
        // header or footer shows progress.
        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        val map = HashMap<String, String>()
        // Refresh always asks for page "1"; load-more asks for currentPage.
        map["page"] = if (isRefresh) "1" else "$currentPage"
        map["offset"] = "20"
        map["type"] = "35"
        // Men, Women and Couples send typeEntity.value as gender, Newest and Most Popular set one
        // filter flag, My Post limits results to the current user, and any other key adds none of
        // these.
        when (typeEntity.key) {
            "Men", "Women", "Couples" -> {
                map["gender"] = typeEntity.value
            }
            "Newest" -> {
                map["filter[time]"] = "1"
            }
            "Most Popular" -> {
                map["filter[likes]"] = "1"
            }
            "My Post" -> {
                map["profId"] = userInfo.userId
            }
        }
        ApiService.api
            .getTimeLines(map)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                // Entries where either blocked or blockedMe equals 1 are dropped before display.
                val viewData = it.filter { entity -> entity.blocked != 1 && entity.blockedMe != 1 }
                // Refresh or filter change replaces the list; load-more appends to it.
                if (isRefresh || isChange) {
                    adapter.setList(viewData)
                    if (isChange) {
                        recyclerView.scrollToPosition(0)
                    }
                } else {
                    adapter.data.addAll(viewData)
                }
                adapter.notifyDataSetChanged()
                dataLoading.showContentView()
                // With no rows, My Post gets its own empty view and other filters a shared layout,
                // and both pull-to-refresh and load-more are switched off until a later request
                // returns rows.
                if (adapter.data.isEmpty()) {
                    if (typeEntity.myPost) {
                        adapter.setEmptyView(createEmptyView())
                    } else {
                        adapter.setEmptyView(R.layout.layout_empty_story_view)
                    }
                    smartRefresh.setEnableRefresh(false)
                    smartRefresh.setEnableLoadMore(false)
                } else {
                    smartRefresh.setEnableRefresh(true)
                    smartRefresh.setEnableLoadMore(true)
                }
                // The page advances whenever the server returned items, even if the block filter
                // removed all of them, so the next load-more asks for the following page.
                if (it.isNotEmpty()) {
                    // Example: a refresh with items sets the page to 2, the next load-more asks
                    // for "2" and moves it to 3; an empty response leaves it unchanged.
                    if (isRefresh || isChange) {
                        currentPage = 2
                    } else {
                        currentPage++
                    }
                }
            }, {
                // The error view with retry appears only when the list is empty; retry clears the
                // list and resets the page. With rows on screen a failure changes nothing visible.
                if (adapter.data.isEmpty()) {
                    dataLoading.showErrorView(retry = {
                        request(isRefresh = true, isChange = true)
                    })
                }
            }, onComplete = {
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }))
    }

    /**
     * After a reason is chosen, the user is blocked; a true result posts UpdateUserStateEvent,
     * which onUpdateUserStateEvent here handles by removing that user's rows. The cached user info
     * is removed whenever the call succeeds, whatever the result.
     */
    private fun block(item: TimeLineEntity) {
        BlockUserDialog(this, { reason ->
            ApiService.api
                .blockUser(item.userId, reason)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(
                    HttpResultSubscriber(this,
                        {
                            if (it.result) {
                                EventBusHelper.post(
                                    UpdateUserStateEvent(
                                        item.userId,
                                        isBlocked = 1
                                    )
                                )
                            }
                            // 更新本地缓存数据
                            UserManager.getInstance().removeUserInfo(item.userId)
                        },
                        { ToastUtils.textToast(text = it.message) })

                )
        }, reportAction = {
            report(item)
        }).show()
    }

    /**
     * Also reached from the block dialog's report action.
     */
    private fun report(item: TimeLineEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
        }
    }


    /**
     * 用户被拉黑
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Nothing to remove when the list is already empty.
        if (adapter.data.isEmpty()) {
            return
        }
        if (event.isBlocked == 1) {
            // Removes every row by that user; if none remain, the DataLoadingView empty state is
            // shown and both indicators are stopped.
            adapter.data.removeAll { it.userId == event.userId }
            adapter.notifyDataSetChanged()
            if (adapter.data.isEmpty()) {
                dataLoading.showEmptyView()
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MomentStateEvent) {
        // Action 1003 removes the entry by id and, once the list is empty, reloads from page 1
        // with the list cleared.
        if (event.action == 1003) {
            adapter.data.removeAll { it.timelineId == event.timeLineEntity.timelineId }
            // 只剩下 userId 为 "-2" 的条目时清空列表
            val realItem = adapter.data.find { item -> item.userId != "-2" }
            if (realItem == null) {
                adapter.data.clear()
            }
            adapter.notifyDataSetChanged()
            if (adapter.data.isEmpty()) {
                request(isRefresh = true, isChange = true)
            }
            return
        }
        // Any other action copies the comment and like fields into the first matching row in
        // place.
        for (item in adapter.data) {
            if (item.timelineId == event.timeLineEntity.timelineId) {
                item.comments = event.timeLineEntity.comments
                item.liked = event.timeLineEntity.liked
                item.likers = event.timeLineEntity.likers
                item.likedCnt = event.timeLineEntity.likedCnt
                item.commentsCount = event.timeLineEntity.commentsCount

                if (event.deleteCommentIds.isNotEmpty()) {
                    for (id in event.deleteCommentIds) {
                        // Each deleted id removes the comments whose atCommentId equals it.
                        item.comments.removeAll { it.atCommentId == id }
                    }
                }
                // Action 1001 updates the data without redrawing; other actions redraw only that
                // row, offset by the header count because adapter positions include header rows.
                if (event.action != 1001) {
                    // 刷新对应的item
                    val headCount = adapter.headerLayoutCount
                    adapter.notifyItemChanged(headCount + adapter.data.indexOf(item))
                }
                break
            }
        }
    }

    /**
     * 重新刷新我的经历列表
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateExperienceEvent(event: UpdateExperienceEvent) {
        // Reloads from page 1, keeping current rows visible until the response replaces them.
        request(isRefresh = true)
    }

    private fun jumpEditBusiness() {
        AnalysisHelper.logEvent("experienceOfHavingMyCondition_appCenter_addOrEdit_click_android")
        go("/user/shareYourStory")
    }

    /**
     * Used only for the My Post filter; tapping tvNoticeContent opens the same route as the add
     * button.
     */
    private fun createEmptyView(): View {
        val emptyView = UIHelper.inflate(this, R.layout.layout_empty_experience_view)
        val hintView = emptyView.findViewById<View>(R.id.tvNoticeContent)
        hintView.click {
            go("/user/shareYourStory")
        }
        return emptyView
    }

    /**
     * Pairs with the register call in initView, so no events reach this activity after it is
     * destroyed.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

}
