/*
 * Shows a paged, sortable feed of user photo posts in a pull-to-refresh list and keeps each row's
 * vote and comment state in step with the server and with other screens. initView wires the views,
 * builds the adapter with vote, block and report callbacks, loads the first page and registers for
 * bus events, and onDestroy unregisters. request is the single loader: pull-to-refresh, load-more,
 * sort changes and the error view's retry all go through it, sharing currentPage and sort with the
 * filter popup. Votes and bus events from other screens patch rows in adapter.data in place,
 * matched by attachId.
 */
package com.ralrofen.module_center.showoff

import android.text.TextUtils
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
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.TypePhotoFeedEntity
import com.ralrofen.common.event.CancelLikeUserPhotoEvent
import com.ralrofen.common.event.LikeUserPhotoEvent
import com.ralrofen.common.event.ShowOffYourStatusChangeEvent
import com.ralrofen.common.event.ShowOffYourStatusForProfileChangeEvent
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
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.PostFloatButton
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import java.io.Serializable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ShowOffYourPicsActivity : BaseActivity() {

    private val tvTitle: TextView by bind(R.id.title)
    private val tvSort: TextView by bind(R.id.tv_sort)
    private val tvAdd: TextView by bind(R.id.tv_add)
    private val tvSortTip: TextView by bind(R.id.tv_sort_tips)
    private val addMenu: PostFloatButton by bind(R.id.iv_add_menu)
    private val appBarLayout: AppBarLayout by bind(R.id.appbar_layout)
    private val back: ImageView by bind(R.id.back)
    private val fab: ImageButton by bind(R.id.fab)
    private val smartRefresh: SmartRefreshLayout by bind(R.id.smartRefresh)
    private val recyclerView: RecyclerView by bind(R.id.dataList)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)

    override fun getLayoutId(): Int = R.layout.activity_show_off_your_pics

    private lateinit var adapter: ShowOffYourPicsAdapter
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    /**
     * Next page to ask for on load-more. request sets it to 2 after a refresh or sort change that
     * returned rows and adds one after each non-empty load-more, so an empty page leaves it
     * unchanged.
     */
    private var currentPage = 1;
    private val filter = ShowOffYourPicsFilter()
    /**
     * Current sort choice. It is set in initView before the first request, which reads sort.value
     * and sort.myPost and would throw if this lateinit were still unset.
     */
    private lateinit var sort: FilterSortTypeEntity

    override fun initView() {
        back.click {
            finish()
        }
        // Must stay ahead of request(true) below, because request reads sort.
        sort = filter.defaultFilter()
        tvSort.text = sort.key.toString()
        // Both the sort label and its tip open the popup, which is anchored to the tip view in
        // both cases.
        listOf(tvSort, tvSortTip).clicks {
            showFilter(tvSortTip)
        }
        listOf(tvAdd, addMenu).clicks {
            "/tabAppCenter/showOffYourPicsAdd".go()
        }
        tvTitle.click {
            recyclerView.scrollToPosition(0)
            appBarLayout.setExpanded(true, true)
        }
        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        // Pull-down reloads page 1 and replaces the list, while pull-up sends currentPage and
        // appends the result.
        smartRefresh.setOnRefreshListener {
            request(true)
        }
        smartRefresh.setOnLoadMoreListener {
            request(false)
        }

        setEmptyView()
        // The callbacks are, in order, an ignored one, then like, down vote, block and report. The
        // vote callbacks receive an adapter position, and block and report receive the row entity.
        adapter = ShowOffYourPicsAdapter({ _, _ ->
        }, {
            onLikeBtnClick(it)
        }, {
            onDisLikeBtnClick(it)
        }, {
            block(it)
        }, {
            report(it)
        })

        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            "/tabAppCenter/showOffYourPicsDetails".go {
                withSerializable("KEY_SHOW_OFF_YOUR_PICS_DETAILS", item as Serializable)
            }
        }
        // dataLoading covers the loading and error states, while this adapter empty view appears
        // when a load succeeds with no rows and offers the ADD route.
        adapter.setEmptyView(createEmptyView())
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        request(true)
        EventBusHelper.register(this)
        fab.click {
            recyclerView.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }
        autoVisPinButton()
        AnalysisHelper.logEvent("AppCenter_Luxuries_Page_View")
    }

    private fun setEmptyView() {
        val emptyView = dataLoading.emptyView
        val title = emptyView.findViewById<TextView>(R.id.tvNoticeTitle)
        title.text = ""
    }

    private fun autoVisPinButton() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The offset is 0 only at the very top, so the scroll-to-top button hides there
                // and shows after any downward scroll.
                if (recyclerView.computeVerticalScrollOffset() <= 0){
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }
        })
    }

    /**
     * The dialog's left action calls blockUser with the row's user id and the value the dialog
     * passes in. Any success removes that user from UserManager, and its report action reuses
     * report.
     */
    private fun block(item: TypePhotoFeedEntity) {
        BlockUserDialog(this, leftAction = {
            ApiService.api.blockUser(item.userData.userId, it).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(
                HttpResultSubscriber(
                    owner = this,
                    onSuccess = {
                        if (it.result) {
                            // This activity also receives the event in onUpdateUserStateEvent,
                            // which refreshes the list so the blocked user's rows can drop out.
                            EventBusHelper.post(UpdateUserStateEvent(item.userData.userId, isBlocked = 1))
                        }
                        UserManager.instance.removeUserInfo(item.userData.userId)
                    },
                    onError = {
                        ToastUtils.textToast(it.message)
                    }))
        }, reportAction = {
            report(item)
        }).show()
    }

    private fun report(item: TypePhotoFeedEntity) {
        "/setting/report_feedback".go(this) {
            withString("user_id", item.userData.userId)
        }
    }

    /**
     * Updates the row before the server answers. type is upVote when liked is 0 and cancel
     * otherwise. hadDownVote is captured before the change so the error path can restore a down
     * vote the up vote removed.
     */
    private fun onLikeBtnClick(position: Int) {
        val item = adapter.getItem(position)
        val type = if (item.liked == 0) "upVote" else "cancel"
        val hadDownVote = item.downLiked == 1
        adapter.apply {
            // Every row sharing the attachId changes. Example: liked 0, likeCnt 5, downLiked 1,
            // downVoteCnt 2 becomes liked 1, likeCnt 6, downLiked 0, downVoteCnt 1.
            data.forEach {
                if (it.attachId == item.attachId) {
                    if (type == "upVote") {
                        it.liked = 1
                        it.likeCnt += 1
                        if (it.downLiked == 1){
                            it.downLiked = 0
                            it.downVoteCnt -= 1
                        }
                    } else {
                        it.liked = 0
                        it.likeCnt -= 1
                    }
                }
            }
        }.notifyDataSetChanged()
        // No withLoading here, so the list stays usable while the request runs; success needs no
        // work because the rows already show the new state.
        ApiService.api.likeUserPhoto(item.userData.userId, item.attachId, type)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    owner = this,
                    onSuccess = {
                        // do nothing
                    },
                    onError = {
                        // Roll back the like state that was applied before the request
                        adapter.apply {
                            data.forEach {
                                if (it.attachId == item.attachId) it.undoLike(type, hadDownVote)
                            }
                        }.notifyDataSetChanged()
                        ToastUtils.textToast(it.message)
                    }, onComplete = {
                        dismissLoading()
                    }
                )
            )
    }

    /**
     * Unlike an up vote, a down vote changes the rows only after the server succeeds, and
     * withLoading shows progress meanwhile, so on error the rows stay untouched.
     */
    private fun onDisLikeBtnClick(position: Int) {
        val item = adapter.getItem(position)
        val type = if (item.downLiked == 0) "downVote" else "cancel"
        ApiService.api.likeUserPhoto(item.userData.userId, item.attachId, type)
            .compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    owner = this,
                    onSuccess = {
                        adapter.apply {
                            data.forEach {
                                if (it.attachId == item.attachId) {
                                    // Example: downLiked 0, downVoteCnt 3, liked 1, likeCnt 7
                                    // becomes downLiked 1, downVoteCnt 4, liked 0, likeCnt 6.
                                    if (type == "downVote") {
                                        it.downLiked = 1
                                        it.downVoteCnt += 1
                                        if (it.liked == 1){
                                            it.liked = 0
                                            it.likeCnt -= 1
                                        }
                                    } else {
                                        it.downLiked = 0
                                        it.downVoteCnt -= 1
                                    }
                                }
                            }
                        }.notifyDataSetChanged()
                    },
                    onError = {
                        ToastUtils.textToast(it.message)
                    }, onComplete = {
                        dismissLoading()
                    }
                )
            )
    }


    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        // Ends any running refresh before the header is swapped out.
        if (smartRefresh.isRefreshing) smartRefresh.finishRefresh()
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }

    /**
     * The popup callback stores and saves the picked sort, then reloads. isChange is true only
     * when the key differs, so choosing the same sort again reloads page 1 without first clearing
     * the rows.
     */
    private fun showFilter(view: View) {
        val filterList = filter.filterData()
        val function: (FilterSortTypeEntity) -> Unit = {
            val isChange = it.key != sort.key
            tvSort.text = it.key
            sort = it
            filter.saveFilter(it)
            request(true, isChange)
        }
        AppCenterFilterPopup(
            this, view, filterList, sort, function
        ).show()
    }

    /**
     * 请求晒图列表
     */
    private fun request(isRefresh: Boolean = false, isChange: Boolean = false) {
        // Clearing here lets the loading view show while the new sort loads. A sort change that
        // returns nothing ends with an empty list, not the old rows.
        if (isChange) {
            // Clearing here also makes the isEmpty check below true, so the loading view appears.
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }
        //列表为空，则显示加载中
        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        // A refresh always sends page 1, and load-more sends currentPage; offset and type are
        // fixed values sent with every request.
        val map = mutableMapOf(
            "page" to if (isRefresh) "1" else "$currentPage",
            "offset" to "20",
            "type" to "5"
        )
        // Own-posts mode sends self=1 and never sort. Example: myPost true with a non-empty value
        // gives page, offset, type and self only, while myPost false with an empty value sends
        // neither sort nor self.
        if (!TextUtils.isEmpty(sort.value)) {
            if (!sort.myPost) {
                map["sort"] = sort.value
            }
        }
        if (sort.myPost) {
            map["self"] = "1"
        }
        ApiService.api.getTypePhotoFeedList(map)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    owner = this,
                    onSuccess = {
                        if (isRefresh || isChange) {
                            // Refreshes and sort changes replace the rows, and only a sort change
                            // jumps back to the top.
                            adapter.setList(it)
                            if (isChange) {
                                recyclerView.scrollToPosition(0)
                            }
                        } else {
                            // Load-more appends, and the notify below redraws the whole list.
                            adapter.data.addAll(it)
                        }
                        if (sort.myPost && it.isEmpty()) {
                            addMenu.gone()
                        } else {
                            addMenu.visible()
                        }
                        adapter.notifyDataSetChanged()
                        dataLoading.showContentView()
                        if (it.isNotEmpty()) {
                            // Example: a refresh that returns rows sets 2, and a load-more at page
                            // 3 that returns rows sets 4.
                            currentPage = if (isRefresh || isChange) {
                                2
                            } else {
                                currentPage + 1
                            }
                        }
                    },
                    onError = {
                        if (adapter.data.isEmpty()) {
                            dataLoading.showErrorView {
                                request(true, true)
                            }
                        }
                    },
                    onComplete = {
                        smartRefresh.finishRefresh()
                        smartRefresh.finishLoadMore()
                    }
                )
            )
    }


    /**
     * Skips an empty list; otherwise autoRefresh fires the refresh listener, which runs
     * request(true).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        smartRefresh.autoRefresh()
        if (adapter.data.isEmpty()) {
            smartRefresh.finishRefresh()
            smartRefresh.finishLoadMore()
        }
    }

    /**
     * Replaces each row whose attachId matches with the entity carried by the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showOffYourStatusChangeEvent(event: ShowOffYourStatusChangeEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        adapter.data.forEachIndexed { index, item ->
            if (item.attachId == event.detailItem.attachId) {
                adapter.setData(index, event.detailItem)
            }
        }
    }

    /**
     * A new post refreshes the list even when it is empty, unlike the other handlers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showOffPostEvent(event: PostShowOffEvent) {
        smartRefresh.autoRefresh()
    }

    /**
     * like user photo
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LikeUserPhotoEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        adapter.data.forEachIndexed { index, item ->
            if (item.attachId == event.attachId) {
                item.liked = 1;
                item.likeCnt = item.likeCnt + 1;
                adapter.setData(index, item)
            }
        }
    }

    /**
     * cancel like user photo
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CancelLikeUserPhotoEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        adapter.data.forEachIndexed { index, item ->
            if (item.attachId == event.attachId) {
                item.liked = 0;
                item.likeCnt = item.likeCnt - 1;
                adapter.setData(index, item)
            }
        }
    }

    /**
     * update comments of user photo
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ShowOffYourStatusForProfileChangeEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        adapter.data.forEachIndexed { index, item ->
            if (item.attachId == event.attachId) {
                item.commentCnt = event.commentCnt;
                item.comments = event.comments;
                adapter.setData(index, item)
            }
        }
    }

    override fun onDestroy() {
        // Pairs with the register call in initView so the bus drops this activity before it is
        // destroyed.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Builds the adapter's empty view: the title is hidden, the tip text is shown, and the reload
     * button is relabelled ADD and opens the same add route as tvAdd and addMenu.
     */
    private fun createEmptyView(): View {
        val emptyView = UIHelper.inflate(this, R.layout.layout_joke_empty_view)
        emptyView.findViewById<ImageView>(R.id.ivIcon).setImageResource(com.ralrofen.common.R.drawable.icon_empty_my_post)
        val tvEmptyTitle: TextView = emptyView.findViewById(R.id.tvEmptyTitle)
        tvEmptyTitle.gone()
        val tvEmptyContent: TextView = emptyView.findViewById(R.id.tvEmptyContent)
        tvEmptyContent.visible()
        tvEmptyContent.text = string(R.string.label_empty_luxury_collections_tip)
        val btReload: CustomUnderlineTextView = emptyView.findViewById(R.id.btReload)
        btReload.text = "ADD"
        btReload.click {
            "/tabAppCenter/showOffYourPicsAdd".go()
        }
        return emptyView
    }

}
