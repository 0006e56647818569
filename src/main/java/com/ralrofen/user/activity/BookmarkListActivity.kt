/*
 * Loads a paged, pull-to-refresh list of stories for one fixed category, requested with a
 * "subscribe" argument, and hides stories tied to blocked users. initView registers for EventBus
 * events, wires the toolbar, refresh and adapter callbacks, and fires the first request.
 * requestApi then fills or extends the adapter's list and switches the loading view between
 * loading, content, empty and error states. Adapter callbacks trigger block, report, subscribe and
 * unsubscribe, and the EventBus handlers edit the same adapter data list when changes arrive from
 * elsewhere. Registration in initView is paired with unregistration in onDestroy.
 */
package com.ralrofen.user.activity

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.event.MoreInfoStateEvent
import com.ralrofen.common.event.SubscribedStatusEvent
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
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.BookMarkAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BookmarkListActivity : BaseActivity() {
    companion object {
        private const val CATEGORY_NAME = "thingsRecommendToCommunity"
    }

    private val refreshLayout by bind<SmartRefreshLayout>(R.id.refresh_layout)
    private val loadingView by bind<DataLoadingView>(R.id.loading_view)
    private val rvList by bind<RecyclerView>(R.id.rv_list)
    private val tvSaveNow by bind<TextView>(R.id.tv_save_now)

    private lateinit var bookMarkAdapter: BookMarkAdapter
    /**
     * Next page for load-more; a refresh always asks for page 1 and then resets this to 2.
     */
    private var currentPage = 1

    override fun getLayoutId(): Int = R.layout.activity_bookmark_list

    override fun initView() {
        EventBusHelper.register(this)

        val toolbar = this.toolbar
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(string(R.string.label_saved_posts))
        tvSaveNow.click { go("/tabAppCenter/recommend_community") }

        initRefreshLayout()
        initRvList()
        requestApi(true)
    }

    override fun onResume() {
        super.onResume()
        // Asks for page 1 again whenever the list is empty on resume, for example after every row
        // was unsubscribed or removed.
        if (bookMarkAdapter.data.isEmpty()) requestApi(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    private fun initRefreshLayout() {
        if (refreshLayout.isRefreshing) refreshLayout.finishRefresh()
        refreshLayout.setRefreshHeader(BaseListRefreshHeader(this))
        refreshLayout.setRefreshFooter(BaseListRefreshFooter(this))
        refreshLayout.setOnRefreshListener { requestApi(true) }
        refreshLayout.setOnLoadMoreListener { requestApi(false) }
    }

    private fun initRvList() {
        // Each adapter callback sends one row action back to this activity; unsubscribe also gets
        // the row position so that row can be removed.
        bookMarkAdapter = BookMarkAdapter(
            CATEGORY_NAME,
            { item -> block(item) },
            { item -> report(item) },
            { item -> subscribeRequest(item) },
            { position, item -> unSubscribeRequest(position, item) }
        )
        bookMarkAdapter.setOnItemClickListener { _, _, position ->
            go("/tabAppCenter/more_info_detail") {
                // The whole clicked entity is sent to the detail screen as JSON, together with the
                // category name.
                withString("more_info_entity", JsonUtil.toJson(bookMarkAdapter.data[position]))
                withString("category_name", CATEGORY_NAME)
            }
        }
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = bookMarkAdapter
    }

    private fun requestApi(isRefresh: Boolean) {
        // The loading view appears only when nothing is listed, so refreshing a filled list keeps
        // the rows visible.
        if (bookMarkAdapter.data.isEmpty()) loadingView.showLoading()
        // The page size is 20. A refresh asks for page 1 whatever currentPage holds.
        ApiService.getApi().getMoreInfoList(CATEGORY_NAME, null, null, 20, if (isRefresh) 1 else currentPage, null, "subscribe")
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this,
                { data: List<MoreInfoStoryEntity> ->
                    // Hide stories of users I blocked or who blocked me
                    val list = data.filter { !(it.blocked == 1 || it.blockedMe == 1) }
                    // A refresh replaces the list; load-more appends to it.
                    if (isRefresh) bookMarkAdapter.setList(list)
                    else {
                        bookMarkAdapter.data.addAll(list)
                        bookMarkAdapter.notifyDataSetChanged()
                    }
                    // This check runs on the filtered list, so a page where every story was hidden
                    // leaves the empty view showing. The page counter below still counts the raw
                    // data: after a refresh it is 2, a non-empty load-more makes it 3, and an
                    // empty page leaves it at 3 so the next load-more asks for the same page
                    // again.
                    if (bookMarkAdapter.data.isNotEmpty()) loadingView.showContentView() else loadingView.showEmptyView()
                    // Only advance the page when the server returned items
                    if (data.isNotEmpty()) if (isRefresh) currentPage = 2 else currentPage++
                },
                {
                    // The error view replaces content only when there is none; its retry reloads
                    // page 1.
                    if (bookMarkAdapter.data.isEmpty()) loadingView.showErrorView {
                        requestApi(true)
                    }
                },
                {
                    // Stops both indicators, whichever gesture started the request.
                    refreshLayout.finishRefresh()
                    refreshLayout.finishLoadMore()
                }))
    }

    private fun subscribeRequest(item: MoreInfoStoryEntity) {
        // The local flag is set before the request, and the response is not read.
        item.isSubscribed = 1
        ApiService.getApi().moreInfoSubscribe(item.categoryId.toString(), item.userId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, { _: BooleanEntity -> }, {}))
    }

    private fun unSubscribeRequest(position: Int, item: MoreInfoStoryEntity) {
        item.isSubscribed = 0
        // The row is removed before the server call, so the list updates even if the call fails.
        bookMarkAdapter.removeAt(position)
        if (bookMarkAdapter.data.isEmpty()) loadingView.showEmptyView()
        ApiService.getApi().moreInfoUnSubscribe(item.categoryId.toString(), item.userId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, { _: BooleanEntity -> }, {}))
    }

    private fun block(item: MoreInfoStoryEntity) {
        BlockUserDialog(this, {
            // The dialog's first callback supplies the second blockUser argument; its second
            // callback opens the report screen.
            ApiService.getApi().blockUser(item.userId, it)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this,
                    { blockSuccess: BooleanEntity ->
                        if (blockSuccess.result) EventBusHelper.post(UpdateUserStateEvent(item.userId, isBlocked = 1))
                        // This runs on any successful response, while the event above is posted
                        // only when result is true. This activity receives that event itself, and
                        // onUpdateUserStateEvent then drops the user's rows.
                        UserManager.getInstance().removeUserInfo(item.userId)
                    },
                    { apiException -> ToastUtils.textToast(apiException.message) }))
        }) { report(item) }.show()
    }

    private fun report(item: MoreInfoStoryEntity) {
        go("/setting/report_feedback", this) { withString("user_id", item.userId) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (bookMarkAdapter.data.isEmpty()) return
        if (event.isBlocked == 1) {
            // Removes every story by that user, not just one.
            bookMarkAdapter.data.removeAll { it.userId == event.userId }
            bookMarkAdapter.notifyDataSetChanged()
            if (bookMarkAdapter.data.isEmpty()) {
                loadingView.showEmptyView()
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateMoreInfoEvent(event: MoreInfoStateEvent) {
        if (bookMarkAdapter.data.isEmpty()) return
        if (event.categoryName == CATEGORY_NAME) {
            bookMarkAdapter.data.forEach {
                // Matching is by userId, so every story from that user gets the same vote and
                // comment values.
                if (it.userId == event.moreInfoStoryEntity.userId) {
                    it.isVoted = event.moreInfoStoryEntity.isVoted
                    it.voteCnt = event.moreInfoStoryEntity.voteCnt
                    it.comments = event.moreInfoStoryEntity.comments
                    it.totalCommentNum = event.moreInfoStoryEntity.totalCommentNum
                }
            }
            bookMarkAdapter.notifyDataSetChanged()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSubscribedStatusEvent(event: SubscribedStatusEvent) {
        if (bookMarkAdapter.data.isEmpty()) return
        if (event.categoryName == CATEGORY_NAME) {
            bookMarkAdapter.data.forEach {
                // Only a story whose update says it is no longer subscribed is removed.
                if (it.userId == event.moreInfoStoryEntity.userId && event.moreInfoStoryEntity.isSubscribed == 0) {
                    bookMarkAdapter.remove(it)
                    // Returning right after remove stops forEach from going on over the list it
                    // just changed, so at most one story is removed per event.
                    return
                }
            }
            // Reached only when no story matched.
            bookMarkAdapter.notifyDataSetChanged()
        }
    }
}
