/*
 * Shows a paged, pull-to-refresh list of success stories that can be sorted through a filter
 * popup, and lets the user block or report a story's author. initView must run first: it sets the
 * filter, the adapter and the refresh listeners, then starts the first request. Every load goes
 * through request, which either replaces the list (refresh or filter change) or appends to it
 * (load more), with currentPage tracking the next page. The popup replaces typeEntity and saves
 * it, then reloads. EventBus events, received on the main thread, drop a blocked user's stories
 * and copy vote and comment changes into the matching items.
 */
package com.ralrofen.module_center.success_story

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.SuccessStoryEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.event.SuccessInfoStateEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.Otherwise
import com.ralrofen.libs.extend.WithData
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
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SuccessStoryListActivity : BaseActivity() {
    private val tvAdd by bind<TextView>(R.id.tv_add)
    private val ivAddBodyShape by bind<PostFloatButton>(R.id.iv_add_body_shape)
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.srl_content)
    private val recyclerView by bind<RecyclerView>(R.id.rv_list)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private lateinit var adapter: SuccessStoreListAdapter
    /**
     * Next page for load more. It becomes 2 after a non-empty refresh and goes up by one after
     * each non-empty append. It goes back to 1 only on a filter change or an error retry.
     */
    private var currentPage = 1
    /**
     * lateinit: it must be set in initView before any request, because request reads its value,
     * key and myPost.
     */
    private lateinit var typeEntity: FilterSortTypeEntity
    private val tvSort by bind<TextView>(R.id.tv_sort)
    private val ivSort by bind<ImageView>(R.id.iv_sort_arrow)

    override fun getLayoutId(): Int {
        return R.layout.activity_success_story_list
    }

    override fun initView() {
        EventBusHelper.register(this)
        toolbar.apply {
            left(com.ralrofen.common.R.drawable.icon_back).click {
                finish()
            }
            center(string(com.ralrofen.common.R.string.label_success_stories))
        }
        listOf(tvAdd, ivAddBodyShape).clicks {
            go("/tabAppCenter/show_your_story")
        }
        // The filter has to be assigned here, before the sort label and the first request read it.
        typeEntity = SuccessStoryFilter().defaultFilter()
        tvSort.text = string(com.ralrofen.common.R.string.sort_by_gender, typeEntity.key)
        listOf(tvSort, ivSort).clicks {
            showFilter(ivSort)
            // The arrow turns to 180 degrees while the popup is open. The dismiss callback turns
            // it on to 360, which looks the same as its starting position.
            ivSort.animate().rotation(180f)
        }
        adapter = SuccessStoreListAdapter(true, {
            block(it)
        }, {
            report(it)
        })
        adapter.setOnItemClickListener { _, _, position ->
            go("/tabAppCenter/success_story_info_detail") {
                // The tapped story is passed to the detail screen as a JSON string under
                // "info_entity".
                withString("info_entity", JsonUtil.toJson(adapter.data[position]))
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        setRefreshHeaderAndFooter()
        smartRefresh.setOnRefreshListener { request(true) }
        smartRefresh.setOnLoadMoreListener { request(false) }
        request(true)
    }

    /**
     * With both flags false, this loads the next page. isRefresh asks for page 1 and replaces the
     * list. isChange first clears the list and resets the page, and afterwards scrolls to the top.
     */
    private fun request(isRefresh: Boolean = false, isChange: Boolean = false) {
        if (isChange) {
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }
        // The full-screen loading view appears only when nothing is on screen. Otherwise the
        // refresh header or load-more footer shows progress.
        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        // Pages hold 20 items. For example, after a refresh currentPage is 2, so load more asks
        // for page 2, appends it and moves currentPage to 3.
        ApiService.api.getSuccessStoryList(20, if (isRefresh) 1 else currentPage, typeEntity.value).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<MutableList<SuccessStoryEntity>>(this, {
                if (isRefresh || isChange) {
                    adapter.setList(it)
                    if (isChange) {
                        recyclerView.scrollToPosition(0)
                    }
                } else {
                    adapter.data.addAll(it)
                }
                adapter.notifyDataSetChanged()
                dataLoading.showContentView()
                // An empty result turns off both refresh and load more. They come back only when a
                // later request, such as a filter change or an error retry, returns items. The
                // post button is hidden only for the myPost filter.
                if (adapter.data.isEmpty()) {
                    if (typeEntity.myPost) {
                        adapter.setEmptyView(R.layout.layout_empty_story_view)
                        ivAddBodyShape.gone()
                    } else {
                        adapter.setEmptyView(R.layout.layout_empty_story_view)
                        ivAddBodyShape.visible()
                    }
                    adapter.setEmptyView(R.layout.layout_empty_story_view)
                    smartRefresh.setEnableRefresh(false)
                    smartRefresh.setEnableLoadMore(false)
                } else {
                    ivAddBodyShape.visible()
                    smartRefresh.setEnableRefresh(true)
                    smartRefresh.setEnableLoadMore(true)
                }
                // An empty page leaves currentPage unchanged, so the next load more asks for the
                // same page again.
                if (it.isNotEmpty()) {
                    if (isRefresh || isChange) {
                        currentPage = 2
                    } else {
                        currentPage++
                    }
                }
            }, {
                // The error view appears only over an empty list. Its retry clears the list and
                // loads page 1 again.
                if (adapter.data.isEmpty()) {
                    dataLoading.showErrorView {
                        request(true, true)
                    }
                }
            }, {
                // One function serves both listeners, so both the refresh and the load-more
                // animations are ended here.
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }))
    }

    private fun block(item: SuccessStoryEntity) {
        // The dialog's first callback passes a value that is sent with the author's id to
        // blockUser. Its second callback opens the report screen.
        BlockUserDialog(this, {
            ApiService.api.blockUser(item.userId, it).compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber<BooleanEntity>(this, {
                    if (it.result) {
                        // This activity also receives the posted event, which removes that
                        // author's stories from the list.
                        EventBusHelper.post(UpdateUserStateEvent(item.userId, isBlocked = 1))
                    }
                    // This runs for any successful response, even when result is false.
                    UserManager.getInstance().removeUserInfo(item.userId)
                }, {
                    ToastUtils.textToast(it.message)
                }))
        }) {
            report(item)
        }.show()
    }

    private fun report(item: SuccessStoryEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
        }
    }

    private fun setRefreshHeaderAndFooter() {
        val header = BaseListRefreshHeader(this)
        val footer = BaseListRefreshFooter(this)
        // A refresh that is already running is finished before the header and footer are swapped.
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }

    private fun showFilter(v: View) {
        AppCenterFilterPopup(this, v, SuccessStoryFilter().filterData(), typeEntity, { it ->
            val refresh = it.key != typeEntity.key
            typeEntity = it
            tvSort.text = string(com.ralrofen.common.R.string.sort_by_gender, it.key)
            SuccessStoryFilter().saveFilter(it)
            request(true, refresh)
        }, {
            ivSort.animate().rotation(360f)
        }).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // With no stories loaded, there is nothing to remove.
        if (adapter.data.isEmpty()) return
        if (event.isBlocked == 1) {
            // Every story by the blocked user is removed. If that empties the list, the empty view
            // is shown and both spinners are stopped.
            adapter.data.removeAll { i -> i.userId == event.userId }
            adapter.notifyDataSetChanged()
            if (adapter.data.isEmpty()) {
                dataLoading.showEmptyView()
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }
            WithData(Unit)
        } else {
            Otherwise
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateMoreInfoEvent(event: SuccessInfoStateEvent) {
        // A new post reloads the list from a cleared state, but only when the filter shows the
        // user's own posts.
        if (event.type == "add") {
            if (typeEntity.myPost) {
                request(true, true)
            }
        } else {
            if (adapter.data.isEmpty()) return
            // Any other event type updates the story with the same storyId. Fields missing from
            // the event become 0 or an empty list.
            adapter.data.forEach {
                if (it.storyId == event.successStoryEntity?.storyId) {
                    it.isVoted = event.successStoryEntity?.isVoted ?: 0
                    it.voteCnt = event.successStoryEntity?.voteCnt ?: 0
                    it.comments = event.successStoryEntity?.comments ?: ArrayList()
                    it.totalCommentNum = event.successStoryEntity?.totalCommentNum ?: 0
                }
            }
            adapter.notifyDataSetChanged()
        }
    }
}
