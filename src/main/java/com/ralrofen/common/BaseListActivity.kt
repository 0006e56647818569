/*
 * Base screen for paged lists that loads pages through a subclass-supplied Flowable and shows them
 * in a RecyclerView inside a SmartRefreshLayout. initView builds the views and adapter and
 * requests page one. Each reply goes through httpRequest to onSuccess or onFailed, which keep
 * dataList, the adapter and pageNum in step and choose between the loading, error and empty views.
 * Pull-to-refresh and load-more stay off until the first reply arrives. When items are
 * ListUserEntity, they are deduplicated by userId, and UpdateUserStateEvent posts patch or remove
 * the matching rows in place.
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
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * When the first item in a list is a ListUserEntity, the user-specific code casts every item to
 * ListUserEntity, so such lists must hold only that type.
 */
abstract class BaseListActivity<T> : BaseActivity() {
    companion object {
        /**
         * Pages are numbered from 1. A request for this page replaces the whole list, and a
         * request for any other page appends to it.
         */
        const val START_PAGE_NUM = 1
    }

    protected lateinit var rvList: RecyclerView
    protected lateinit var loadingView: View
    protected lateinit var errorView: View
    protected lateinit var emptyView: View
    protected lateinit var adapter: BaseQuickAdapter<T, BaseViewHolder>
    protected lateinit var srlContent: SmartRefreshLayout
    /**
     * Kept index-aligned with adapter.data, because onUpdateUserStateEvent removes the same index
     * from both.
     */
    protected var dataList: ArrayList<T> = arrayListOf()
    /**
     * Holds the page of the latest request. onLoadMore raises it before the request, and onFailed
     * or an empty later page lowers it again.
     */
    protected var pageNum = START_PAGE_NUM
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    private lateinit var baseRefreshHeader: BaseListRefreshHeader

    override fun getLayoutId() = R.layout.fragment_base_list

    /**
     * The views must be found before setCanRefreshOrLoadMore and the adapter touch them. The
     * loading view stands in as the adapter's empty view until page one answers.
     */
    override fun initView() {
        EventBusHelper.register(this)
        srlContent = findViewById(R.id.srl_content)
        rvList = findViewById(R.id.rv_list)
        loadingView = createLoadingView()
        errorView = createErrorView()
        emptyView =createEmptyView()

        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)

        rvList.layoutManager = createLayoutManager()
        rvList.addOnScrollListener(onScrollListener)
        initListView()

        //默认主动刷新都不可用
        setCanRefreshOrLoadMore(false)
        // A pull-down reloads page one and a pull-up asks for the next page. Both stay disabled
        // until setCanRefreshOrLoadMore(true) runs in a reply callback.
        srlContent.setOnRefreshLoadMoreListener(defaultOnRefreshLoadMoreListener())
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)

        val adapter = createAdapter()
        if (getNeedInitLoading()) {
            adapter.setEmptyView(loadingView)
        }
        rvList.adapter = adapter
        // The field is set before the request is fired, so the reply callbacks and the error
        // view's click handler can use it.
        this.adapter = adapter
        httpRequest(START_PAGE_NUM)
    }

    protected open fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        // A refresh still running is finished before its header is replaced.
        if (srlContent.isRefreshing) {
            srlContent.finishRefresh()
        }
        srlContent.setRefreshHeader(header)
        srlContent.setRefreshFooter(footer)
    }

    protected open fun defaultOnRefreshLoadMoreListener(): OnRefreshLoadMoreListener {
        return object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                httpRequest(START_PAGE_NUM)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // For example, if page 2 is showing, this requests page 3. A failure or an empty
                // reply rolls pageNum back to 2, so the next pull asks for 3 again.
                pageNum++
                httpRequest(pageNum)
            }
        }
    }

    protected open fun httpRequest(pageNum: Int) {
        // The callbacks capture the parameter rather than the field, so each reply is handled with
        // the page it asked for.
        this.pageNum = pageNum
        // Each outcome re-enables both pulls before handing off. onRequestFinish is called only
        // from the subscriber's onComplete.
        createRequest()
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    onSuccess = {
                        setCanRefreshOrLoadMore(true)
                        onSuccess(it, pageNum)
                    },
                    onError = {
                        setCanRefreshOrLoadMore(true)
                        onFailed(pageNum)
                    },
                    onComplete = {
                        onRequestFinish()
                    }))
    }

    /**
     * A failure on page one clears the list, shows the error view and turns off both pulls. That
     * leaves the error view's click as the way to retry.
     */
    protected open fun onFailed(pageNum: Int) {
        if (pageNum == START_PAGE_NUM) {
            srlContent.finishRefresh(false)
            dataList.clear()
            adapter.setList(dataList)
            adapter.removeEmptyView()
            adapter.setEmptyView(errorView)
            setCanRefreshOrLoadMore(false)
        } else {
            // A failed later page undoes the increment from onLoadMore.
            srlContent.finishLoadMore(false)
            this.pageNum--
        }
    }

    protected open fun onSuccess(list: List<T>, pageNum: Int) {
        var it = processData(list)
        // Keeps the first occurrence of each userId in this reply. For example, ids [5, 7, 5]
        // become [5, 7].
        if (it.isNotEmpty() && it[0] is ListUserEntity) {
            val idList = mutableSetOf<Any?>()
            val iterator = it.iterator()
            val targetList = mutableListOf<ListUserEntity>()
            while (iterator.hasNext()) {
                val next = iterator.next() as ListUserEntity
                if (idList.add(next.userId)) {
                    targetList.add(next)
                }
            }
            it = targetList as List<T>
        }
        // Removes the loading or error view before the new data goes in.
        adapter.removeEmptyView()
        if (pageNum == START_PAGE_NUM) {
            srlContent.finishRefresh()
            dataList.clear()
            dataList.addAll(it)
            adapter.setList(processDataBeforeAddInAdapter(it))
            // An empty first page shows the empty view and turns off both pulls, so only its
            // buttons can reload.
            if (it.isEmpty()) {
                adapter.setEmptyView(emptyView)
                setCanRefreshOrLoadMore(false)
            }
        } else {
            srlContent.finishLoadMore()
            // An empty later page is not counted, so the next load-more asks for the same page
            // number again.
            if (it.isEmpty()) {
                this.pageNum--
            }
            //处理一下列表中含有用户信息的接口，增量数据去掉存在的id
            if (it.isNotEmpty() && it[0] is ListUserEntity) {
                //先把已有的id转成List
                val filterList = dataList.map { any -> any as ListUserEntity }.map { it.userId }
                // Drops incoming users whose userId is already listed. For example, with ids [1,
                // 2] shown and [2, 3] arriving, only 3 is appended.
                val adapterList = it.filter { subItem -> !filterList.contains((subItem as ListUserEntity).userId) }
                val filterProcessList = processDataBeforeAddInAdapter(adapterList)
                dataList.addAll(filterProcessList)
                adapter.addData(filterProcessList)
            } else {
                val filterProcessList = processDataBeforeAddInAdapter(it)
                //其他数据，则直接增量
                dataList.addAll(filterProcessList)
                adapter.addData(filterProcessList)
            }
        }
    }

    /**
     * Runs on each reply before the userId deduplication.
     */
    protected open fun processData(it: List<T>): List<T> {
        return it
    }

    /**
     * Runs on each batch just before it reaches the adapter.
     */
    protected open fun processDataBeforeAddInAdapter(it: List<T>): List<T> {
        return it
    }

    protected open fun onRequestFinish() {}

    protected open fun createLayoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(this);
    }

    protected open fun createLoadingView(): View {
        return UIHelper.inflate(this, R.layout.layout_base_loading_view)
    }

    /**
     * Clicking shows the loading view, turns the pulls back on and requests page one again.
     */
    protected open fun createErrorView(): View {
        val view = UIHelper.inflate(this, R.layout.layout_base_error_view).apply {
            click {
                adapter.setEmptyView(loadingView)
                setCanRefreshOrLoadMore(true)
                httpRequest(START_PAGE_NUM)
            }
        }
        return view
    }

    /**
     * Filled through customEmptyView with its default arguments. A subclass can override that
     * method to change the text, buttons, icon or animation.
     */
    protected open fun createEmptyView(): View {
        val view = UIHelper.inflate(this, R.layout.layout_base_empty_view).apply {
            customEmptyView(this)
        }
        return view
    }

    protected open fun setCanRefreshOrLoadMore(canDo: Boolean) {
        srlContent.setEnableRefresh(canDo)
        srlContent.setEnableLoadMore(canDo)
    }

    /**
     * @param block: Reload 的点击事件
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
        iconDrawable: Drawable? = drawable(this, R.drawable.empty_default),
        button2Str: String = "",
        button2Fun: (() -> Unit)? = {
            srlContent.setEnableRefresh(true)
            srlContent.autoRefresh()
        },
        animJsonPath: String? = ""
    ) {
        // The layout passed in must contain all six ids, or these lookups fail when the views are
        // used below.
        val tvTitle = rootView.findViewById<TextView>(R.id.tvEmptyTitle)
        val tvContent = rootView.findViewById<TextView>(R.id.tvEmptyContent)
        val btReload = rootView.findViewById<CustomUnderlineTextView>(R.id.btReload)
        val bt02 = rootView.findViewById<CustomUnderlineTextView>(R.id.bt02)
        val ivIcon = rootView.findViewById<ImageView>(R.id.ivIcon)
        val animView = rootView.findViewById<LottieAnimationView>(R.id.ivEmptyAnim)

        tvTitle.text = titleStr
        // Each text and button is shown only when its string is non-empty, so an empty argument
        // hides that element.
        tvTitle.visible(titleStr.isNotEmpty())

        tvContent.text = contentStr
        tvContent.visible(contentStr.isNotEmpty())

        btReload.text = buttonStr
        btReload.visible(buttonStr.isNotEmpty())
        btReload.click { block() }

        bt02.text = button2Str
        bt02.visible(button2Str.isNotEmpty())
        // With the default, the second button turns refresh back on and starts a refresh, but it
        // stays hidden unless button2Str is non-empty.
        bt02.click { button2Fun?.invoke() }

        if (iconDrawable != null) {
            ivIcon.setImageDrawable(iconDrawable)
            ivIcon.visible()
        } else {
            ivIcon.gone()
        }

        // A non-empty animation path hides the icon even when a drawable was given, so the
        // animation wins.
        if (!animJsonPath.isNullOrEmpty()) {
            ivIcon.gone()
            animView.setAnimation(animJsonPath)
            animView.visible()
        } else {
            animView.gone()
        }
    }

    /**
     * Rebuilds the empty view from customEmptyView. The new view is shown, with both pulls off,
     * only when the adapter has no items.
     */
    protected fun refreshEmptyView() {
        emptyView = createEmptyView()
        if (adapter.data.isEmpty()) {
            adapter.setEmptyView(emptyView)
            setCanRefreshOrLoadMore(false)
        }
    }

    /**
     * When this returns false, nothing stands in for the list until the first reply arrives.
     */
    protected open fun getNeedInitLoading(): Boolean {
        return true
    }

    protected open fun recyclerViewOnScrolled() {}

    /**
     * Undoes the listener and the EventBus registration added in initView.
     */
    override fun onDestroy() {
        rvList.removeOnScrollListener(onScrollListener)
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    private val onScrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            recyclerViewOnScrolled()
        }
    }

    /**
     * Delivered on the main thread, so the adapter can be changed directly here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        //判断是否是list<用户信息>的数据列表
        if (adapter.data.isNotEmpty()
            && adapter.data[0] is ListUserEntity
        ) {
            //找到目标的下标
            val targetDataList = adapter.data.map { it as ListUserEntity }
                .filter { it.userId == event.userId }
            // When no item has the event's userId, nothing changes.
            if (targetDataList.isEmpty()) {
                return
            }
            targetDataList.forEach { it ->
                val targetIndex = (adapter.data as List<Any?>).indexOf(it)
                if (targetIndex > -1) {
                    val targetItem = (adapter.data[targetIndex]) as ListUserEntity
                    //xx 是否喜欢你
                    if (event.isLiked != -1) {
                        targetItem.liked = event.isLiked
                        adapter.notifyItemChanged(targetIndex + adapter.headerLayoutCount)
                    }
                    //xx 是否被你拉黑
                    if (event.isBlocked == 1 && canBlockDelete()) {
                        // The same index is removed from both lists, which keeps them aligned only
                        // if they were aligned before.
                        deleteItem(targetIndex)
                        dataList.removeAt(targetIndex)
                    }
                    //xx 是否开启了眨眼
                    if (event.canWink != -1 && targetItem.canWink != event.canWink) {
                        targetItem.canWink = event.canWink
                        adapter.notifyItemChanged(targetIndex + adapter.headerLayoutCount)
                    }
                }
            }
        }
    }

    /***
     * 拉黑之后需要删除点的view或者删除的item
     */
    protected fun deleteItem(position: Int) {
        // When the last item is removed, the empty view is shown and both pulls are turned off, as
        // for an empty first page.
        adapter.removeAt(position)
        if (adapter.data.isEmpty()) {
            adapter.setEmptyView(emptyView)
            setCanRefreshOrLoadMore(false)
        }
    }

    /**
     * Return false to keep blocked users in the list.
     */
    protected open fun canBlockDelete(): Boolean {
        return true
    }

    fun isRequesting(): Boolean {
        // True while either a refresh or a load-more is still running.
        return srlContent.isLoading || srlContent.isRefreshing
    }

    fun isAdapterInitialized(): Boolean {
        // Lets outside callers check the lateinit adapter before touching it.
        return ::adapter.isInitialized
    }

    /**
     * The adapter is created once in initView. Its item type must match the one produced by
     * createRequest.
     */
    protected abstract fun createAdapter(): BaseQuickAdapter<T, BaseViewHolder>
    protected abstract fun createRequest(): Flowable<HttpResult<List<T>>>
    protected abstract fun initListView()

}
