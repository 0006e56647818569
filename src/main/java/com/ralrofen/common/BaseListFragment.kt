/*
 * Provides a reusable paged list screen: a SmartRefreshLayout wraps a RecyclerView, and a subclass
 * supplies the request, the adapter and the list setup. initView wires up the views, then asks for
 * page START_PAGE_NUM. Every response goes through httpRequest into onSuccess or onFailed, which
 * swap between the loading, error and empty placeholders and turn pull-to-refresh and load-more on
 * or off. pageNum and dataList are shared state: pageNum holds the page last asked for, and
 * dataList mirrors the adapter rows so that user entries can be deduplicated and removed. An
 * EventBus subscription patches or removes user rows when a user's state changes.
 */
package com.ralrofen.common

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseListFragment<T> : BaseFragment(),PageScrollTopInterface {
    //srl下拉刷新组件，对展示的列表用rv控制
    // rv相关
    protected lateinit var rvList: RecyclerView
    protected lateinit var adapter: BaseQuickAdapter<T, BaseViewHolder>

    //刷新组件
    protected lateinit var srlContent: SmartRefreshLayout
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter

    //空白占位页面
    protected lateinit var loadingView: View
    protected lateinit var errorView: View
    protected lateinit var emptyView: View
    /**
     * Kept index-aligned with adapter.data, because onUpdateUserStateEvent removes the same index
     * from both.
     */
    protected var dataList = ArrayList<T>()

    //分页参数
    protected var pageNum = START_PAGE_NUM
    companion object {
        const val START_PAGE_NUM = 1
    }
    override val layoutResId: Int
        get() = R.layout.fragment_base_list

    /**
     * The order matters: refresh and load-more stay disabled until the first response arrives, and
     * the loading placeholder is attached before the adapter is set, so the first frame shows it
     * instead of a blank list.
     */
    override fun initView(root: View) {
        EventBusHelper.register(this)
        srlContent = findViewById(R.id.srl_content)
        rvList = findViewById(R.id.rv_list)
        loadingView = createLoadingView()
        // The click handlers inside these placeholders read adapter only when clicked, so building
        // them before the adapter exists is fine.
        errorView = createErrorView()
        emptyView = createEmptyView()
        baseRefreshHeader = BaseListRefreshHeader(requireContext())
        baseRefreshFooter = BaseListRefreshFooter(requireContext())
        rvList.layoutManager = createLayoutManager()
        rvList.addOnScrollListener(onScrollListener)
        initListView()
        setCanRefreshOrLoadMore(false)
        srlContent.setOnRefreshLoadMoreListener(defaultOnRefreshLoadMoreListener())
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        val adapter = createAdapter()
        if (getNeedInitLoading()) {
            adapter.setEmptyView(loadingView)
        }
        rvList.adapter = adapter
        this.adapter = adapter
        httpRequest(START_PAGE_NUM)
    }

    /**回到顶部*/
    override fun onScrollTop() {
        // Can be called before initView has run, while rvList is still uninitialized.
        if(::rvList.isInitialized){
            rvList.scrollToPosition(0)
        }
    }
    protected open fun processData(it: List<T>): List<T> {
        return it
    }

    protected open fun processDataBeforeAddInAdapter(it: List<T>): List<T> {
        return it
    }
    protected open fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        // Any refresh in progress is finished first, so that the header being replaced does not
        // stay in its refreshing state.
        if (srlContent.isRefreshing) {
            srlContent.finishRefresh()
        }
        srlContent.setRefreshHeader(header)
        srlContent.setRefreshFooter(footer)
    }
    //控制列表行为的监听器
    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            recyclerViewOnScrolled()
        }
    } //加载更多监听
    protected open fun defaultOnRefreshLoadMoreListener(): OnRefreshLoadMoreListener {
        return object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                httpRequest(START_PAGE_NUM)
            }
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Moves to the next page before the request; onFailed and onSuccess step it back
                // if that page fails or is empty.
                pageNum++
                httpRequest(pageNum)
            }
        }
    }
    //*************************************************
    //抽象：
    protected abstract fun createRequest(): Flowable<HttpResult<List<T>>>
    protected abstract fun initListView()
    protected abstract fun createAdapter(): BaseQuickAdapter<T, BaseViewHolder>
    //钩子函数：
    protected open fun recyclerViewOnScrolled() {

    }

    protected open fun onLoadNoMore() {

    }

    protected open fun onRequestFinish() {

    }

    protected open fun canBlockDelete():Boolean{
        return true
    }

    protected open fun getNeedInitLoading(): Boolean {
        return true
    }
    //自定义它的效果:
    protected open fun createLayoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(context)
    }

    protected open fun createLoadingView(): View {
        return UIHelper.inflate(requireContext(), R.layout.layout_base_loading_view)
    }

    protected open fun createErrorView(): View {
        val errorView = UIHelper.inflate(requireContext(), R.layout.layout_base_error_view)
        // Retry shows the loading placeholder again and reloads from the first page.
        errorView.click {
            adapter.setEmptyView(loadingView)
            setCanRefreshOrLoadMore(true)
            httpRequest(START_PAGE_NUM)
        }
        return errorView
    }

    protected open fun createEmptyView(): View {
        val emptyView = UIHelper.inflate(requireContext(), R.layout.layout_base_empty_view)
        customEmptyView(emptyView)
        return emptyView
    }

    protected open fun setCanRefreshOrLoadMore(canDo: Boolean) {
        srlContent.setEnableRefresh(canDo)
        srlContent.setEnableLoadMore(canDo)
    }

    /**
     * Each text and button is shown only when its string is not empty, so by default the content
     * line and the second button stay hidden. A non-empty animJsonPath takes priority over
     * iconDrawable: the icon is hidden and the Lottie animation is played instead. A null
     * iconDrawable with no animation hides both.
     */
    protected open fun customEmptyView(
        rootView: View,
        titleStr: String = string(R.string.empty),
        block: () -> Unit = {
            adapter.setEmptyView(loadingView)
            setCanRefreshOrLoadMore(true)
            httpRequest(START_PAGE_NUM)
        },
        buttonStr: String = string(R.string.retry),
        contentStr: String = "",
        iconDrawable: Drawable? = drawable(R.drawable.empty_default),
        button2Str: String = "",
        button2Fun: (() -> Unit)? = {
            srlContent.setEnableRefresh(true)
            srlContent.autoRefresh()
        },//默认是刷新页面
        animJsonPath: String? = ""
    ) {
        val tvEmptyTitle = rootView.findViewById<TextView>(R.id.tvEmptyTitle)
        val tvEmptyContent = rootView.findViewById<TextView>(R.id.tvEmptyContent)
        val btReload = rootView.findViewById<CustomUnderlineTextView>(R.id.btReload)
        val bt02 = rootView.findViewById<CustomUnderlineTextView>(R.id.bt02)
        val ivIcon = rootView.findViewById<ImageView>(R.id.ivIcon)
        val ivEmptyAnim = rootView.findViewById<LottieAnimationView>(R.id.ivEmptyAnim)
        tvEmptyTitle.text = titleStr
        tvEmptyTitle.visible(titleStr.isNotEmpty())
        tvEmptyContent.text = contentStr
        tvEmptyContent.visible(contentStr.isNotEmpty())
        btReload.text = buttonStr
        btReload.visible(buttonStr.isNotEmpty())
        btReload.click {
            block()
        }
        bt02.text = button2Str
        bt02.visible(button2Str.isNotEmpty())
        bt02.click {
            button2Fun?.invoke()
        }
        if (iconDrawable != null) {
            ivIcon.setImageDrawable(iconDrawable)
            ivIcon.visible()
        } else {
            ivIcon.gone()
        }
        if (!animJsonPath.isNullOrEmpty()) {
            ivIcon.gone()
            ivEmptyAnim.setAnimation(animJsonPath)
            ivEmptyAnim.visible(true)
        } else {
            ivEmptyAnim.gone()
        }
    }

    protected open fun httpRequest(pageNum: Int) {
        this.pageNum = pageNum
        // Both the success and failure callbacks turn refresh and load-more back on before handing
        // off; onRequestFinish runs after either one.
        createRequest().compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(this, {
                    setCanRefreshOrLoadMore(true)
                    onSuccess(it, pageNum)
                }, {
                    setCanRefreshOrLoadMore(true)
                    onFailed(pageNum)
                }, {
                    onRequestFinish()
                }
                )
            )
    }

    protected open fun onFailed(pageNum: Int) {
        // A failed first page clears the list and shows errorView with pull gestures turned off,
        // so its retry button is the only way back. A failed later page keeps the rows already
        // loaded and lowers pageNum; for example, a failure on page 3 sets it back to 2, so the
        // next load-more asks for page 3 again.
        if (pageNum == START_PAGE_NUM) {
            srlContent.finishRefresh(false)
            dataList.clear()
            adapter.setList(dataList)
            adapter.removeEmptyView()
            adapter.setEmptyView(errorView)
            setCanRefreshOrLoadMore(false)
        } else {
            srlContent.finishLoadMore(false)
            this.pageNum--
        }
    }

    protected fun refreshEmptyView() {
        // Rebuilds the placeholder through createEmptyView, so an overriding subclass gets its
        // current settings applied, and shows it only if the adapter holds no rows.
        emptyView = createEmptyView()
        if (adapter.data.isEmpty()) {
            adapter.setEmptyView(emptyView)
            setCanRefreshOrLoadMore(false)
        }
    }

    protected open fun onSuccess(list: List<T>, pageNum: Int) {
        var listResponse = list
        listResponse = processData(listResponse)
        // Only the first element is checked to decide whether the list holds ListUserEntity rows.
        // Repeated userIds within one response are dropped: HashSet.add returns false for a userId
        // it has already seen, so only the first occurrence is kept, for example ids [5, 7, 5]
        // become [5, 7].
        if (listResponse.isNotEmpty() && listResponse[0] is ListUserEntity) {
            if (AppUtil.isDebug()) {
                Flog.e("列表",
                    JsonUtil.toJson(listResponse.map { (it as ListUserEntity).username }))
            }
            val userSet = HashSet<Any?>()
            val noReapeatList: List<T> = listResponse.filter { userSet.add((it as ListUserEntity).userId) }
            listResponse = noReapeatList
        }
        adapter.removeEmptyView()
        // For the first page, the adapter is emptied with setList(null) before the new rows are
        // set, and an empty result shows emptyView with pull gestures turned off.
        if (pageNum == START_PAGE_NUM) {
            srlContent.finishRefresh()
            dataList.clear()
            dataList.addAll(listResponse)
            adapter.setList(null)
            val processedList = processDataBeforeAddInAdapter(listResponse)
            adapter.setList(processedList)
            if (listResponse.isEmpty()) {
                adapter.setEmptyView(emptyView)
                setCanRefreshOrLoadMore(false)
            }
        } else {
            srlContent.finishLoadMore()
            // An empty later page means there is no more data: pageNum is moved back and the
            // onLoadNoMore hook runs. The empty list is still passed on below.
            if (listResponse.isEmpty()) {
                this.pageNum--
                onLoadNoMore()
            }
            // Drops users already loaded on earlier pages, so a userId that shifts between pages
            // is not shown twice.
            if (listResponse.isNotEmpty() && listResponse[0] is ListUserEntity) {
                val idList = dataList.map { (it as ListUserEntity).userId }
                listResponse = listResponse.filter { !idList.contains((it as ListUserEntity).userId) }
            }
            val processedList = processDataBeforeAddInAdapter(listResponse)
            dataList.addAll(processedList)
            adapter.addData(processedList)
        }
    }

    val isRequesting: Boolean
        get() {
            // True while either a load-more or a pull-to-refresh is in progress.
            return srlContent.isLoading || srlContent.isRefreshing
        }

    val isAdapterInitialized: Boolean
        get() = ::adapter.isInitialized


    override fun onDestroyView() {
        // Detaches the listener added in initView.
        rvList.removeOnScrollListener(onScrollListener)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Balances the register call made in initView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Runs on the main thread, and only when the list holds ListUserEntity rows. Every row
        // with the event's userId is updated. In isLiked and canWink, -1 means no change;
        // isBlocked == 1 removes the row when canBlockDelete allows it.
        if (adapter.data.isNotEmpty() && adapter.data[0] is ListUserEntity) {
            val blockedList =
                adapter.data.filter { (it as ListUserEntity).userId == event.userId }
            if (blockedList.isEmpty()) {
                return
            }
            blockedList.forEach { entity ->
                val indexOf =
                    adapter.data.indexOf(entity)
                if (indexOf > -1) {
                    val data = adapter.data[indexOf] as ListUserEntity
                    if (event.isLiked != -1) {
                        data.liked = event.isLiked
                        // notifyItemChanged takes adapter positions, which count header rows, so
                        // headerLayoutCount is added to the data index.
                        adapter.notifyItemChanged(adapter.headerLayoutCount + indexOf)
                    }
                    if (event.isBlocked == 1 && canBlockDelete()) {
                        deleteItem(indexOf)
                        // Removes the same index from dataList so it stays aligned with
                        // adapter.data.
                        dataList.removeAt(indexOf)
                    }
                    if (event.canWink != -1) {
                        if (data.canWink != event.canWink) {
                            data.canWink = event.canWink
                            adapter.notifyItemChanged(indexOf + adapter.headerLayoutCount)
                        }
                    }
                }
            }
        }
    }

    protected fun deleteItem(position: Int) {
        // Once the last row is removed, the empty placeholder is shown and refresh and load-more
        // are turned off.
        adapter.removeAt(position)
        if (adapter.data.isEmpty()) {
            adapter.setEmptyView(emptyView)
            setCanRefreshOrLoadMore(false)
        }
    }
}
