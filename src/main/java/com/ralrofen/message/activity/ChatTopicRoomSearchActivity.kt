/*
 * Search screen for topic rooms. Trimmed text from etChatSearch is pushed into a state flow,
 * debounced for 500 ms, and each non-empty value starts a page-one request through httpRequest.
 * Responses go to onSuccess or onFailed, which replace or extend dataList and hand it to the
 * adapter. A short or empty page adds a "no more" footer that also offers room creation. pageNum
 * is shared state: load-more raises it before requesting, and the failure and empty-page paths
 * lower it again. EventBus join and quit events update the joined flag of rows already shown.
 */
package com.ralrofen.message.activity

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.data.entity.SearchChatRoomTopicListEntity
import com.ralrofen.common.event.TopicRoomJoinEvent
import com.ralrofen.common.event.TopicRoomQuitEvent
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.NameInputFilter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.topicroom.ChatRoomCreateTopicDialog
import com.ralrofen.common.topicroom.CreateChatRoomTipDialog
import com.ralrofen.common.topicroom.ItemTopicAdapter
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.message.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 搜索话题
 */

class ChatTopicRoomSearchActivity : BaseActivity() {

    companion object {
        /**
         * Page number that marks a fresh search; comparing against it decides whether a response
         * replaces the list or is appended.
         */
        const val START_PAGE_NUM = 1
    }

    private val pbSearchLoading: LottieAnimationView by bind(R.id.pbSearchLoading)
    internal val etChatSearch: EditText by bind(R.id.etChatSearch)
    private val imgChatSearchClear: ImageView by bind(R.id.imgChatSearchClear)
    private val tvCancelSearchTopic: TextView by bind(R.id.tvCancelSearchTopic)
    private val tvChatSearchNo: TextView by bind(R.id.tvChatSearchNo)
    private val ivChatSearchNo: ImageView by bind(R.id.ivChatSearchNo)
    private val rvChatSearchList: RecyclerView by bind(R.id.rvChatSearchList)
    private val srlContent: SmartRefreshLayout by bind(R.id.srl_content_chat_search)

    private lateinit var chatSearchAdapter: ItemTopicAdapter

    private val dataList: ArrayList<ChatRoomTopicListEntity> = arrayListOf()

    /**
     * Last page requested. httpRequest overwrites it, onLoadMore raises it first, and onSuccess or
     * onFailed lower it when that page brings nothing.
     */
    var pageNum = START_PAGE_NUM

    /**
     * Only one request is kept. It is disposed before the next request starts and in onDestroy, so
     * a reply for an older keyword cannot reach onSuccess.
     */
    private var searchHttpResultSubscriber: HttpResultSubscriber<SearchChatRoomTopicListEntity?>? = null

    /**
     * Result-count header added to the adapter as a header view. It shifts every row's adapter
     * position by one, which the event handlers account for.
     */
    private var tvHeader: TextView? = null

    /**
     * A MutableStateFlow drops a value equal to its current one, so setting the same keyword again
     * does not start another search.
     */
    private val searchStateFlow = MutableStateFlow("")

    private var searchJob: Job? = null

    /**
     * Keyword of the last debounced search, reused by refresh and load-more so later pages match
     * the first.
     */
    var currentSearchName = ""
    private var currentTopicIndicatorPosition: Int = 0
    override fun getLayoutId(): Int = R.layout.activity_topic_room_search

    private fun initTvHeader() {
        tvHeader = UIHelper.inflate(this, R.layout.header_topic_search) as TextView?
        tvHeader?.visible(false)
    }

    override fun initView() {
        // When this extra is 2, requests send self = 2; for any other value, including the default
        // 0, they send null.
        currentTopicIndicatorPosition = intent.getIntExtra("TOPIC_ROOM_CURRENT_SHOW_POSITION", 0)
        EventBusHelper.register(this)
        val refreshHeader = BaseListRefreshHeader(this)
        val footer = BaseListRefreshFooter(this)

        chatSearchAdapter = ItemTopicAdapter(false)
        rvChatSearchList.adapter = chatSearchAdapter
        initTvHeader()
        tvHeader?.let { chatSearchAdapter.addHeaderView(it) }

        rvChatSearchList.layoutManager = LinearLayoutManager(this)
        rvChatSearchList.addLinearItemDecoration(false, 16.dp2Px(), false, true)

        // Paging stays off until a search returns; setCanRefreshOrLoadMore keeps pull-to-refresh
        // off in every case.
        setCanRefreshOrLoadMore(false)
        setRefreshHeaderAndFooter(refreshHeader, footer)
        srlContent.setOnRefreshLoadMoreListener(defaultOnRefreshLoadMoreListener())
        //清除按钮
        imgChatSearchClear.click {
            etChatSearch.setText("")
        }
        tvCancelSearchTopic.click { finish() }
        etChatSearch.filters = arrayOf(LengthInputFilter(20), NameInputFilter())
        etChatSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val search = s.toString().trim()
                // Empty input never reaches a request because the flow filters it out, so the
                // result UI is hidden here directly.
                if (search.isEmpty()) {
                    tvChatSearchNo.visible(false)
                    ivChatSearchNo.visible(false)
                    srlContent.visible(false)
                    imgChatSearchClear.visible(false)
                    pbSearchLoading.visible(false)
                } else {
                    imgChatSearchClear.visible(true)
                }
                // Every edit is emitted, but debounce keeps only the latest value. Typing "a",
                // "ab" and "abc" within 500 ms produces a single search for "abc".
                searchStateFlow.value = search
            }
        })
        showSoftInput(this, etChatSearch)

        // 输入防抖后再发起搜索
        searchJob = CoroutineScope(Dispatchers.Main + CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        }).launch {
            // The debounce comes before the empty filter, so clearing the field cancels a pending
            // keyword instead of letting it fire late.
            searchStateFlow.debounce(500)
                .filter { it.isNotEmpty() }
                .collect { search ->
                    currentSearchName = search
                    // A debounced keyword always starts again at page one with the full-screen
                    // loader.
                    updateNewSearchResult(search)
                }
        }

        // Any editor action hides the keyboard. Returning false leaves the event to the default
        // handling.
        etChatSearch.setOnEditorActionListener { v, actionId, _ ->
            //点击键盘搜索按钮
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // This value goes through the same flow, so it still waits for the debounce.
                // Unlike the watcher, it is not trimmed.
                searchStateFlow.value = v.text.toString()
            }
            hideKeyBoard()
            false
        }
        rvChatSearchList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        hideKeyBoard()
                    }
                }
            }
        })
    }

    /**
     * Looks up the input method service and hides the keyboard only while it is active. Any
     * exception is printed and swallowed.
     */
    fun hideKeyBoard() {
        try {
            var imm: InputMethodManager? = null
            getSystemService(Context.INPUT_METHOD_SERVICE).let {
                if (it is InputMethodManager)
                    imm = it
            }
            imm?.let {
                if (it.isActive) it.hideSoftInputFromWindow(etChatSearch.applicationWindowToken, InputMethodManager.HIDE_NOT_ALWAYS)

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    internal fun updateNewSearchResult(searchInput: String) {
        httpRequest(START_PAGE_NUM, searchInput, false)

    }

    private fun defaultOnRefreshLoadMoreListener(): OnRefreshLoadMoreListener {
        return object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Restarts at page one with the current keyword, without hiding the list behind
                // the loader.
                httpRequest(START_PAGE_NUM, currentSearchName, true)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The page is raised before the request. If the request fails, or the page comes
                // back empty, pageNum is stepped back.
                pageNum++
                httpRequest(pageNum, currentSearchName, true)
            }
        }
    }

    /**
     * When isRefreshOrLoadMore is false, the list is hidden and the Lottie loader shown. Otherwise
     * the refresh layout's own indicator is used. onComplete hides the loader.
     */
    private fun httpRequest(pageNum: Int, searchUsername: String, isRefreshOrLoadMore: Boolean = false) {
        this.pageNum = pageNum
        if (isRefreshOrLoadMore) {
            pbSearchLoading.visible(false)
        } else {
            srlContent.visible(false)
            pbSearchLoading.visible(true)
        }

        tvChatSearchNo.visible(false)
        ivChatSearchNo.visible(false)
        // Disposing the previous subscriber lets the newest request win when searches overlap.
        searchHttpResultSubscriber?.let {
            if (!it.isDisposed) it.dispose()
        }
        searchHttpResultSubscriber = HttpResultSubscriber<SearchChatRoomTopicListEntity?>(onSuccess = {
            if (etChatSearch.text.isNullOrEmpty()) {
                tvChatSearchNo.visible(false)
                ivChatSearchNo.visible(false)
                srlContent.visible(false)
                imgChatSearchClear.visible(false)
                tvHeader?.visible(false)
            } else {
                setCanRefreshOrLoadMore(true)
                onSuccess(it.list, pageNum)
                // Total 0 hides the header, 1 uses the singular string, and 5 uses the plural one.
                tvHeader?.visible(it.total > 0)
                if (it.total > 1) {
                    tvHeader?.text = string(R.string.label_search_results, it.total)
                } else {
                    tvHeader?.text = string(R.string.label_search_result, it.total)
                }
            }
        }, onError = {
            setCanRefreshOrLoadMore(true)
            onFailed(pageNum)
        }, onComplete = {
            pbSearchLoading.visible(false)
        })
        ApiService.api.getChatRoomSearchTopicsList(pageNum, keywords = searchUsername, self = if (currentTopicIndicatorPosition == 2) 2 else null)
            .compose(RxUtil.ioMain()).subscribe(searchHttpResultSubscriber!!)
    }

    /**
     * A page-one response replaces dataList; any later page is appended to it.
     */
    private fun onSuccess(list: List<ChatRoomTopicListEntity>, pageNum: Int) {
        chatSearchAdapter.removeEmptyView()
        if (pageNum == START_PAGE_NUM) {
            srlContent.finishRefresh()
            // Removes a previous "no more" footer so a new search can page again.
            chatSearchAdapter.removeAllFooterView()
            dataList.clear()
            dataList.addAll(list)
            // No results shows the empty-state views, hides the list and turns load-more off.
            if (dataList.isEmpty()) {
                setCanRefreshOrLoadMore(false)
                tvChatSearchNo.visible(true)
                ivChatSearchNo.visible(true)
                srlContent.visible(false)
            } else {
                tvChatSearchNo.visible(false)
                ivChatSearchNo.visible(false)
                srlContent.visible(true)
                // A first page with fewer than 20 items is treated as the last. For example, 12
                // results add the footer at once, while exactly 20 leave load-more on.
                if (list.size < 20) {
                    onLoadNoMore()
                }
            }
        } else {
            srlContent.finishLoadMore()
            // An empty later page means the previous page was the last. pageNum goes back to it
            // and the footer is added.
            if (list.isNullOrEmpty()){
                this.pageNum--
                onLoadNoMore()
            }
            dataList.addAll(list)
        }
        // The same dataList instance is passed on every response.
        chatSearchAdapter.setList(dataList)
    }
    /**
     * Builds the footer text with a styled, underlined link to create a room, attaches it, and
     * turns load-more off.
     */
    private fun onLoadNoMore() {
        val view = UIHelper.inflate(this, CommonR.layout.layout_no_more_topic)
        val textTip = view.findViewById<TextView>(CommonR.id.tvCreateChatRoom)
        textTip.text = ""
        val create = color(CommonR.color.text_theme)
        textTip.buildSpannableString {
            addText(string(CommonR.string.no_more_topic_room_tip0),true)
            addText(string(CommonR.string.no_more_topic_room_tip_to_create),true){
                config(
                    color = create,
                    useUnderLine = true,
                    isBold = true
                ){
                    AnalysisHelper.logEvent("TOPIC_ROOM_CREATE")
                    // Users whose isGold flag is true get the create dialog. Everyone else,
                    // including a null user, gets the tip dialog.
                    if (UserManager.instance.user?.isGold == true) {
                        showChatRoomCreateDialog()
                    } else {
                        CreateChatRoomTipDialog(this@ChatTopicRoomSearchActivity).show()
                    }
                }
            }
            addText(string(CommonR.string.no_more_topic_room_tip2),true)
        }
        chatSearchAdapter.addFooterView(view)
        setCanRefreshOrLoadMore(false)

    }

    private fun showChatRoomCreateDialog() {

        ChatRoomCreateTopicDialog(
            this, this,
            createTopicSuccess = {
        }).show()
    }

    /**
     * A failed first page empties the list and turns paging off. A failed later page only rolls
     * pageNum back, keeping the rows already loaded.
     */
    private fun onFailed(pageNum: Int) {
        if (pageNum == START_PAGE_NUM) {
            srlContent.finishRefresh(false)
            dataList.clear()
            chatSearchAdapter.setList(dataList)
            chatSearchAdapter.removeEmptyView()
            setCanRefreshOrLoadMore(false)
        } else {
            srlContent.finishLoadMore(false)
            this.pageNum--
        }
    }


    /**
     * Any running refresh is finished before the header and footer are replaced.
     */
    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        srlContent.let { refresh ->
            if (refresh.isRefreshing) refresh.finishRefresh()
            refresh.setRefreshHeader(header)
            refresh.setRefreshFooter(footer)
        }
    }

    /**
     * Only load-more follows canDo; pull-to-refresh is always disabled.
     */
    private fun setCanRefreshOrLoadMore(canDo: Boolean) {
        srlContent.setEnableRefresh(false)
        srlContent.setEnableLoadMore(canDo)
    }

    /**
     * The search coroutine runs in its own scope, not one tied to this activity, so it must be
     * cancelled here along with the pending request.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
        searchJob?.cancel()
        searchHttpResultSubscriber?.let {
            if (!it.isDisposed) it.dispose()
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomJoinSuccessEvent(event: TopicRoomJoinEvent) {
        if (!this::chatSearchAdapter.isInitialized) return
        // indexOfLast matches the last row with this roomId. One is added for the header view, so
        // data index 0 is adapter position 1.
        val index = chatSearchAdapter.data.indexOfLast { it.roomId == event.roomId }
        if (index != -1) {
            // The row is redrawn only when the flag actually changes.
            if (!chatSearchAdapter.data[index].joined) {
                chatSearchAdapter.data[index].joined = true
                chatSearchAdapter.notifyItemChanged(index + 1)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomQuitEvent(event: TopicRoomQuitEvent) {
        if (!this::chatSearchAdapter.isInitialized) return
        val index = chatSearchAdapter.data.indexOfLast { it.roomId == event.roomId }
        if (index != -1) {
            // On quit the flag is cleared and the row redrawn even if it was already false.
            chatSearchAdapter.data[index].joined = false
            chatSearchAdapter.notifyItemChanged(index+1)
        }
    }
}
