/*
 * Shows a paged, sortable list of body-shape stories and keeps it in step with changes made
 * elsewhere in the app. initView registers for EventBus, wires the toolbar, sort popup, add
 * buttons and adapter, then starts the first load. request fetches a page for the current
 * typeEntity, drops stories involving blocked users, and either replaces or appends to the
 * adapter's data while advancing currentPage. The @Subscribe handlers patch that same adapter data
 * in place after blocks, vote or comment changes, edits to the user's own story and photo
 * scrolling. GSYVideoManager follows the activity lifecycle, and onDestroy unregisters from
 * EventBus before releasing videos.
 */
package com.ralrofen.module_center.body

import android.view.LayoutInflater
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
import com.shuyu.gsyvideoplayer.GSYVideoManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Body shape story list.
 */
class KeepBodyShapeActivity : BaseActivity() {
    /**
     * CATEGORY_NAME is the category sent to the list API and passed to the adapter and detail
     * screen. Event handlers compare it with the event's category or type so that only events for
     * this list are applied.
     */
    companion object {
        private const val CATEGORY_NAME = "bodyShapeStory"
    }

    private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)
    private val tvSort by bind<TextView>(R.id.tv_sort)
    private val ivSort by bind<ImageView>(R.id.iv_sort_arrow)
    private val tvAdd by bind<TextView>(R.id.tv_add)
    private val tvTitle by bind<TextView>(R.id.tv_title)
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.srl_content)
    private val recyclerView by bind<RecyclerView>(R.id.rv_list)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val fab by bind<ImageButton>(R.id.fab)
    private val ivAddBodyShape by bind<PostFloatButton>(R.id.iv_add_body_shape)

    private var searchKeyword = ""
    private var rightIcon: View? = null
    /**
     * currentPage is the page that the next load-more asks for. Refreshes always request page 1,
     * and a successful non-empty response moves this value forward.
     */
    private var currentPage = 1
    /**
     * typeEntity is the active sort or filter, starting from KeepBodyShapeFilter's default and
     * replaced by popup choices. Its myPost flag switches the request and the empty state over to
     * the current user's own posts.
     */
    private lateinit var typeEntity: FilterSortTypeEntity
    private lateinit var adapter: MoreInfoListAdapter

    override fun getLayoutId() = R.layout.activity_keep_body_shape_list

    override fun initView() {
        EventBusHelper.register(this)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        // Tapping the title jumps back to the top of the list and expands the app bar.
        tvTitle.click {
            appBarLayout.setExpanded(true)
            recyclerView.scrollToPosition(0)
        }
        initRightIcon()
        typeEntity = KeepBodyShapeFilter().defaultFilter() // default sort
        tvSort.text = string(com.ralrofen.common.R.string.sort_by_gender, typeEntity.key)
        // Opening the popup turns the arrow to 180 degrees, and the popup's dismiss callback turns
        // it to 360, which looks the same as the starting position.
        listOf(tvSort, ivSort).clicks {
            showFilter(ivSort)
            ivSort.animate().rotation(180F)
        }
        listOf(tvAdd, ivAddBodyShape).clicks {
            go("/tabAppCenter/edit_body_shape")
        }
        // The fab hides itself here. The scroll listener in autoVisAddButton shows it again once
        // the list is scrolled away from the top.
        fab.click {
            recyclerView.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }

        // block and report are passed as callbacks, so an item's actions call back into this
        // activity.
        adapter = MoreInfoListAdapter(true, true, ::block, ::report, CATEGORY_NAME)
        // The detail screen gets the tapped story serialized to JSON, along with the category
        // name.
        adapter.setOnItemClickListener { _, _, i ->
            go("/tabAppCenter/more_info_detail") {
                withString("more_info_entity", JsonUtil.toJson(adapter.data[i]))
                withString("category_name", CATEGORY_NAME)
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        setRefreshHeaderAndFooter()
        smartRefresh.setOnRefreshListener {
            request(true)
        }
        smartRefresh.setOnLoadMoreListener {
            request()
        }
        // The first load is a refresh, so it requests page 1 whatever currentPage holds.
        request(true)
        autoVisAddButton()
        AnalysisHelper.logEvent("AppCenter_BodyInShape_Page_View")
    }

    private fun initRightIcon() {
        rightIcon = LayoutInflater.from(this).inflate(R.layout.tool_bar_search, null, false)
    }

    /**
     * The fab is hidden whenever the vertical scroll offset is 0 or less and shown for any
     * positive offset.
     */
    private fun autoVisAddButton() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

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
     * The dialog's callback argument is passed to blockUser. On a true result, the posted
     * UpdateUserStateEvent also reaches onUpdateUserStateEvent here, which removes that user's
     * stories. removeUserInfo runs on any successful response, whether the result is true or
     * false. Errors only show a toast.
     */
    private fun block(item: MoreInfoStoryEntity) {
        BlockUserDialog(this, {
            ApiService.api.blockUser(item.userId, it)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    if (it.result) {
                        EventBusHelper.post(UpdateUserStateEvent(userId = item.userId, isBlocked = 1))
                    }
                    UserManager.instance.removeUserInfo(item.userId)
                }, {
                    ToastUtils.textToast(it.message)
                }))
        }, reportAction = { report(item) }).show()
    }

    private fun report(item: MoreInfoStoryEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
        }
    }

    /**
     * Every selection is saved and triggers a refresh. isChange is true only when the key differs,
     * and in that case request clears the list and resets paging before loading.
     */
    private fun showFilter(view: View) {
        val typeList = KeepBodyShapeFilter().filterData()
        AppCenterFilterPopup(this, view, typeList, typeEntity, {
            val isChange = it.key != typeEntity.key
            typeEntity = it
            tvSort.text = string(com.ralrofen.common.R.string.sort_by_gender, it.key)
            KeepBodyShapeFilter().saveFilter(it)
            request(true, isChange)
        }, {
            ivSort.animate().rotation(360F)
        }).show()
    }

    /**
     * Any refresh already in progress is finished before the header and footer are replaced.
     */
    private fun setRefreshHeaderAndFooter() {
        val listRefreshHeader = BaseListRefreshHeader(this)
        val refreshFooter = BaseListRefreshFooter(this)
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.setRefreshHeader(listRefreshHeader)
        smartRefresh.setRefreshFooter(refreshFooter)
    }

    /**
     * isRefresh asks for page 1, and otherwise currentPage is used. isChange first empties the
     * list and sets currentPage to 1. The loading view appears only when there are no items, so a
     * pull-to-refresh over a filled list keeps the list visible.
     */
    private fun request(isRefresh: Boolean = false, isChange: Boolean = false) {
        if (isChange) {
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }
        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }

        // In myPost mode the add button is hidden while a refresh runs, and the response handler
        // decides whether it shows again.
        if (typeEntity.myPost && isRefresh) {
            ivAddBodyShape.gone()
        }
        ApiService.api.getMoreInfoList(
            CATEGORY_NAME,
            searchKeyword,
            if (typeEntity.myPost) typeEntity.value.replace("myPost", "") else typeEntity.value,
            20,
            if (isRefresh) 1 else currentPage,
            if (typeEntity.myPost) UserManager.instance.user?.userId else null
        ).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                this,
                {
                    // skip stories of blocked users
                    val resultList = arrayListOf<MoreInfoStoryEntity>()
                    // A story is dropped when either blocked or blockedMe equals 1.
                    it.forEach { entity ->
                        if (entity.blocked != 1 && entity.blockedMe != 1) {
                            resultList.add(entity)
                        }
                    }
                    // A refresh or filter change replaces the list, and it scrolls to the top only
                    // on a filter change. A load-more appends the filtered stories.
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
                    // With nothing to show, myPost mode uses a custom empty view whose button
                    // opens the editor, and it hides the add button. Other modes use the generic
                    // empty layout and show the add button. Both pull gestures are then disabled
                    // until a later request returns items.
                    if (adapter.data.isEmpty()) {
                        if (typeEntity.myPost) {
                            adapter.setEmptyView(createEmptyView())
                            ivAddBodyShape.gone()
                        } else {
                            adapter.setEmptyView(R.layout.layout_empty_story_view)
                            ivAddBodyShape.visible()
                        }
                        smartRefresh.setEnableRefresh(false)
                        smartRefresh.setEnableLoadMore(false)
                    } else {
                        ivAddBodyShape.visible()
                        smartRefresh.setEnableRefresh(true)
                        smartRefresh.setEnableLoadMore(true)
                    }
                    // currentPage only moves on when the server returned at least one story.
                    // After a refresh it becomes 2, since page 1 was just loaded. A load-more of
                    // page 3 makes it 4.
                    if (it.isNotEmpty()) {
                        if (isRefresh || isChange) {
                            currentPage = 2
                        } else {
                            currentPage++
                        }
                    }
                },
                {
                    // The error view replaces the list only when nothing is displayed. Its retry
                    // runs a full refresh with isChange set, which also resets paging.
                    if (adapter.data.isEmpty()) {
                        dataLoading.showErrorView {
                            request(true, true)
                        }
                    }
                },
                {
                    // This completion callback ends both the refresh and load-more indicators,
                    // whichever of them started the request.
                    smartRefresh.finishRefresh()
                    smartRefresh.finishLoadMore()
                }
            ))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Every story by the blocked user is removed. If that empties the list, the empty view is
        // shown and any pending refresh or load-more is finished.
        if (adapter.data.isEmpty()) return
        if (event.isBlocked == 1) {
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
    fun onUpdateMoreInfoEvent(event: MoreInfoStateEvent) {
        // Stories are matched by userId rather than by a story id, so the vote and comment fields
        // are copied onto every loaded story by that user.
        if (adapter.data.isEmpty()) return
        if (event.categoryName == CATEGORY_NAME) {
            adapter.data.forEach {
                if (it.userId == event.moreInfoStoryEntity.userId) {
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
    fun onUpdateSelfInfoEvent(event: UpdateMoreInfoStoryEvent) {
        // In myPost mode the whole list reloads from page 1. Otherwise the first loaded story by
        // the current user takes its content and attachments from UserManager's bodyShapeStory,
        // keeping the old value for each field that is null there. If none of that user's stories
        // is loaded, nothing changes.
        if (event.type == CATEGORY_NAME) {
            if (typeEntity.myPost) {
                request(true, true)
            } else {
                val moreInfoEntity = adapter.data.firstOrNull {
                    it.userId == UserManager.instance.user?.userId
                } ?: return
                moreInfoEntity.content = UserManager.instance.user?.bodyShapeStory?.content
                    ?: moreInfoEntity.content
                moreInfoEntity.attachments = UserManager.instance.user?.bodyShapeStory?.attachments
                    ?: moreInfoEntity.attachments
                moreInfoEntity.videoAttachments =
                    UserManager.instance.user?.bodyShapeStory?.videoAttachments
                        ?: moreInfoEntity.videoAttachments
                // The same predicate as firstOrNull is used, so position points at the story just
                // updated.
                val position =
                    adapter.data.indexOfFirst { it.userId == UserManager.instance.user?.userId }
                adapter.notifyItemChanged(position)
            }
        }
    }

    override fun onBackPressed() {
        // While a video is in fullscreen, back only leaves fullscreen and keeps the activity open.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        GSYVideoManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        GSYVideoManager.onResume(false)
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        GSYVideoManager.releaseAllVideos()
        super.onDestroy()
    }

    /**
     * This empty view is used only in myPost mode, and its button opens the same editor route as
     * the add buttons.
     */
    private fun createEmptyView(): View {
        val emptyView = UIHelper.inflate(this, R.layout.layout_center_body_empty)
        emptyView.findViewById<View>(com.ralrofen.moment.R.id.tv_black).click {
            go("/tabAppCenter/edit_body_shape")
        }
        return emptyView
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PhotosNumberEvent) {
        // Each story by event.userId gets the reported photoIndex. Unlike the other handlers, this
        // one checks neither the category nor whether the list is empty.
        adapter.data.forEach {
            if (it.userId == event.userId) {
                it.scrollIndex = event.photoIndex
            }
        }
        adapter.notifyDataSetChanged()
    }
}
