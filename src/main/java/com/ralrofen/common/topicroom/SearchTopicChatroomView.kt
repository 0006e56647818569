/*
 * A search panel for topic chat rooms. Text typed into the field goes into a debounced state flow,
 * and the collector turns it into a first-page HTTP request. Results fill a RecyclerView inside a
 * SmartRefreshLayout, and load-more requests append later pages. The methods share `pageNum`,
 * `currentSearchName`, `dataList` and one live subscriber. The collector starts in `init` and
 * again on attach, and it is cancelled on detach, so searches only run while the view is attached.
 */
package com.ralrofen.common.topicroom

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.data.entity.SearchChatRoomTopicListEntity
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.NameInputFilter
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.glideTransform.CustomRoundedCorners
import com.ralrofen.libs.utils.UIHelper
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter

class SearchTopicChatroomView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    // region member variable
    private lateinit var searchHttpResultSubscriber: HttpResultSubscriber<SearchChatRoomTopicListEntity?>

    private val pbSearchLoading by bind<LottieAnimationView>(R.id.pbSearchLoading)
    private val etChatSearch by bind<EditText>(R.id.etChatSearch)
    private val imgChatSearchClear by bind<ImageView>(R.id.imgChatSearchClear)
    private val tvChatSearchNo by bind<TextView>(R.id.tvChatSearchNo)
    private val rvChatSearchList by bind<RecyclerView>(R.id.rvChatSearchList)
    private val srlContent by bind<SmartRefreshLayout>(R.id.srl_content_chat_search)
    private val dataList = ArrayList<ChatRoomTopicListEntity>()
    /**
     * The page most recently requested. It is rolled back by one when a load-more fails or comes
     * back empty, so the next load-more asks for the same page again.
     */
    private var pageNum = START_PAGE_NUM
    /**
     * Being a StateFlow, it re-emits only when the value changes, so writing the same string twice
     * starts no second search.
     */
    private val searchStateFlow = MutableStateFlow<String>("")
    /**
     * The keyword of the last new search; refresh and load-more reuse it, so they never read the
     * edit field.
     */
    private var currentSearchName = ""
    private var searchJob: Job? = null
    /**
     * Called on every text change with non-empty trimmed input, not once per search.
     */
    var onSearchStart: (() -> Unit)? = {}
    /**
     * Called on every text change whose trimmed input is empty.
     */
    var onSearchEnd: (() -> Unit)? = {}
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    private lateinit var chatSearchAdapter: ItemTopicAdapter
    // endregion

    // region init
    init {
        // The layout is inflated into this view before any `bind` delegate is read in
        // `initAdapter`.
        UIHelper.inflate(context, R.layout.custom_search_topic_room_layout, this)
        initAdapter(context)
    }
    // endregion

    // region custom internal fun
    @OptIn(FlowPreview::class)
    private fun initAdapter(context: Context) {
        baseRefreshHeader = BaseListRefreshHeader(context)
        baseRefreshFooter = BaseListRefreshFooter(context)
        chatSearchAdapter = ItemTopicAdapter()
        rvChatSearchList.adapter = chatSearchAdapter
        rvChatSearchList.layoutManager = LinearLayoutManager(context)
        rvChatSearchList.addLinearItemDecoration(
            false,
            16.dp2Px(),
            false,
            true
        )
        // Paging stays off until the first response arrives.
        setCanRefreshOrLoadMore(canDo = false)
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        srlContent.setOnRefreshLoadMoreListener(defaultOnRefreshLoadMoreListener())
        // Clearing the text goes through the TextWatcher below, which hides the panel and pushes
        // an empty value.
        imgChatSearchClear.click {
            etChatSearch.setText("")
        }
        etChatSearch.filters =
            arrayOf<InputFilter>(LengthInputFilter(20), NameInputFilter())
        etChatSearch.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Trimmed, so input of only spaces counts as empty and hides the panel.
                    val searchInput = s.toString().trim()
                    if(searchInput.isEmpty()){
                        tvChatSearchNo.visible(false)
                        srlContent.visible(false)
                        imgChatSearchClear.visible(false)
                        pbSearchLoading.visible(false)
                        onSearchEnd?.invoke()
                    }else{
                        imgChatSearchClear.visible(true)
                        onSearchStart?.invoke()
                    }
                    // The empty value is written too. The filter drops it, but it changes the
                    // flow's value. Typing "cat", clearing it and typing "cat" again therefore
                    // searches twice.
                    searchStateFlow.value = searchInput
                }
            }
        )
        // The collector is started here and again in `onAttachedToWindow`. The `isActive` guard
        // keeps it to one collector.
        startSearchCollector()

        etChatSearch.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The untrimmed text is written. If it equals the current flow value, nothing new
                // is emitted and no request starts.
                searchStateFlow.value = v.text.toString()
            }
            // Runs for every editor action, not only search. Returning false lets the default IME
            // handling go on.
            hideKeyBoard()
            false
        }

        rvChatSearchList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Dragging the result list hides the keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyBoard()
                }
            }
        })


    }

    fun hideKeyBoard() {
        // Failures while hiding the keyboard are printed and ignored.
        try {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            if (null != imm) {
                if (imm.isActive) {
                    imm.hideSoftInputFromWindow(etChatSearch.applicationWindowToken, 2)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A new keyword always restarts at the first page.
     */
    private fun updateNewSearchResult(searchInput: String) {
        currentSearchName = searchInput
        httpRequest(START_PAGE_NUM, searchInput)
    }

    @OptIn(FlowPreview::class)
    private fun startSearchCollector() {
        // Stops a second collector when attach follows `init` while the first is still running.
        if (searchJob?.isActive == true) return
        // A fresh scope on the main dispatcher. The empty handler swallows any exception, which
        // ends the collector silently until the next attach.
        searchJob = CoroutineScope(Dispatchers.Main + CoroutineExceptionHandler { _, _ ->
        }).launch {
            // Only a value that stays unchanged for 500 ms gets through. Typing "a", "ab" and
            // "abc" within that window sends a single request for "abc".
            searchStateFlow.debounce(500)
                .filter {
                    return@filter it.isNotEmpty()
                }
                .collect {
                    updateNewSearchResult(it)
                }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // After re-attach the StateFlow replays its current value, so a non-empty keyword is
        // searched again once 500 ms have passed.
        startSearchCollector()
    }

    override fun onDetachedFromWindow() {
        // The job is cleared so that the next attach can start a new collector.
        searchJob?.cancel()
        searchJob = null
        super.onDetachedFromWindow()
    }

    private fun defaultOnRefreshLoadMoreListener(): OnRefreshLoadMoreListener {
        return object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Reached only if refresh is enabled, and `setCanRefreshOrLoadMore` always turns
                // refresh off.
                httpRequest(START_PAGE_NUM, currentSearchName, true)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The page is advanced before the request. `onSuccess` or `onFailed` rolls it back
                // when the page is empty or fails.
                pageNum += 1
                httpRequest(pageNum, currentSearchName, true)
            }
        }
    }

    private fun httpRequest(pageNum: Int, searchUsername: String, isRefreshOrLoadMore: Boolean = false) {
        // Kept here so the listener and the rollback logic see the page that was last requested.
        this.pageNum = pageNum
        if (isRefreshOrLoadMore) {
            // Refresh and load-more show their own header or footer, so the centre spinner appears
            // only for new searches.
            pbSearchLoading.visible(false)
        } else {
            pbSearchLoading.visible(true)
        }
        tvChatSearchNo.visible(false)
        if (::searchHttpResultSubscriber.isInitialized) {
            if (!searchHttpResultSubscriber.isDisposed) searchHttpResultSubscriber.dispose()
        }
        searchHttpResultSubscriber = HttpResultSubscriber<SearchChatRoomTopicListEntity?>(onSuccess = {
            if (etChatSearch.text.isNullOrEmpty()) {
                tvChatSearchNo.visible(false)
                srlContent.visible(false)
                imgChatSearchClear.visible(false)
            } else {
                setCanRefreshOrLoadMore(canDo = true)
                onSuccess(it.list, pageNum)
            }
        }, onError = {
            setCanRefreshOrLoadMore(canDo = true)
            onFailed(pageNum)
        }, onComplete = {
            pbSearchLoading.visible(false)
        })
        // The captured `pageNum` parameter, not the field, is passed to `onSuccess` and
        // `onFailed`, so each response is handled for the page it asked for.
        ApiService.api.getChatRoomSearchTopicsList(
            pageNum,
            keywords = searchUsername
        ).compose(RxUtil.ioMain())
            .subscribe(searchHttpResultSubscriber)
    }

    private fun onSuccess(list: List<ChatRoomTopicListEntity>, pageNum: Int) {
        // 隐藏空页面
        chatSearchAdapter.removeEmptyView()
        // The first page replaces the list, and later pages append to it.
        if (pageNum == START_PAGE_NUM) {
            // 刷新
            srlContent.finishRefresh()
            dataList.clear()
            dataList.addAll(list)
            if (dataList.isEmpty()) {
                setCanRefreshOrLoadMore(canDo = false)
                tvChatSearchNo.visible(true)
                srlContent.visible(false)
            } else {
                tvChatSearchNo.visible(false)
                srlContent.visible(true)
                // A first page with fewer than 20 items is treated as the last one. With 12
                // results the no-more footer is shown, and with 20 it is hidden, so load-more can
                // ask for page 2.
                if(list.size < 20){
                    onLoadNoMore()
                } else {
                    chatSearchAdapter.footerLayout?.visible(false)
                }
            }
        } else {
            // 加载更多
            srlContent.finishLoadMore()
            // An empty later page steps back, for example from 3 to 2, and shows the footer. A
            // non-empty page shorter than 20 does not show it.
            if (list.isEmpty()) {
                // 没有更多数据了
                this.pageNum -= 1
                onLoadNoMore()
            }
            dataList.addAll(list)
        }
        // The same `dataList` instance is handed to the adapter each time.
        chatSearchAdapter.setList(dataList)
    }
    private fun onLoadNoMore() {
        // A view is inflated on every call but added only the first time. Later calls just show
        // the footer that is already there.
        val footerView = UIHelper.inflate(context, R.layout.layout_no_more_topic)
        if (chatSearchAdapter.hasFooterLayout()) {
            chatSearchAdapter.footerLayout?.visible()
        } else {
            chatSearchAdapter.addFooterView(
                footerView
            )
        }
    }
    private fun onFailed(pageNum: Int) {
        if (pageNum == START_PAGE_NUM) {
            // 刷新失败
            srlContent.finishRefresh(false)
            // A failed first page clears the old results rather than leaving results from another
            // keyword.
            dataList.clear()
            chatSearchAdapter.setList(dataList)
            chatSearchAdapter.removeEmptyView()
            setCanRefreshOrLoadMore(false)
        } else {
            // 加载更多失败
            srlContent.finishLoadMore(false)
            this.pageNum -= 1
        }
    }

    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        // A running refresh is finished before the header and footer are replaced.
        if (srlContent.isRefreshing) {
            srlContent.finishRefresh()
        }
        srlContent.run {
            setRefreshHeader(header)
            setRefreshFooter(footer)
        }
    }

    private fun setCanRefreshOrLoadMore(canDo: Boolean) {
        srlContent.run {
            // Refresh is disabled whatever `canDo` is, so only load-more follows the flag.
            setEnableRefresh(false)
            setEnableLoadMore(canDo)
        }
    }
    // endregion

    // region internal inner class
    private inner class ItemTopicAdapter :
        BaseQuickAdapter<ChatRoomTopicListEntity, BaseViewHolder>(R.layout.item_chat_room_topic_new) {
        override fun convert(holder: BaseViewHolder, item: ChatRoomTopicListEntity) {
            holder.getView<TextView>(R.id.tvMembers).apply {
                // Under 100 members the label is hidden and empty. A count of 250 shows "100+" and
                // 1500 shows "1k+".
                visible(item.totalJoined >= 100)
                text = if(item.totalJoined < 100){
                    ""
                }else if(item.totalJoined < 1000){
                    string(R.string.topic_room_member, "100+")
                }else{
                    string(R.string.topic_room_member, "1k+")
                }
            }

            // The title has line feeds removed, runs of two or more whitespace characters
            // collapsed to one space and blank lines dropped. It is then upper-cased with
            // `Locale.ROOT`, so the result does not depend on the device locale.
            holder.setText(
                R.id.tvTopicTitle,
                item.title.replace("\\n".toRegex(), "")
                    .replace("\\s{2,}".toRegex(), " ")
                    .replace("(?m)^\\s*$(\\n|\\r\\n)".toRegex(), "")
                    .uppercase(Locale.ROOT)
            )
            // Single line breaks are kept, but "a\n\nb" becomes "a b" because the whitespace run
            // is collapsed.
            holder.setText(
                R.id.tvTopicDescription,
                item.description
                    .replace("\\s{2,}".toRegex(), " ")
                    .replace("(?m)^\\s*$(\\n|\\r\\n)".toRegex(), "")
            )
            val imgBack = holder.getView<ImageView>(R.id.imgBack)

            // With no cover URL the item falls back to `coverResource`. Both branches apply the
            // same 4 dp rounded corners.
            if (item.coverUrl.isEmpty()) {
                Glide.with(context).load(item.coverResource).transform(
                    CustomRoundedCorners(
                        4.dp2Px(),
                        4.dp2Px(),
                        4.dp2Px(),
                        4.dp2Px()
                    )
                )
                    .into(imgBack)
            } else {
                Glide.with(context).load(item.coverUrl).transform(
                    CustomRoundedCorners(
                        4.dp2Px(),
                        4.dp2Px(),
                        4.dp2Px(),
                        4.dp2Px()
                    )
                )
                    .into(imgBack)
            }
            // The click logs the event first, then navigates with the room's ids, title and
            // description as string extras.
            holder.itemView.click {
                AnalysisHelper.logEvent("TOPIC ROOM ENTER")
                "/message/topicDetailActivity".go(context) {
                    withString("CHAT_ROOM_GROUP_ID", item.roomId)
                    withString("CHAT_ROOM_GROUP_TITLE", item.title)
                    withString("CHAT_ROOM_TOPIC_COVER_ID", item.coverId)
                    withString("CHAT_ROOM_TOPIC_DESCRIPTION", item.description)
                    withString("CHAT_ROOM_TOPIC_OWNER_ID", item.ownerId)
                    withBoolean("ENTER_CHAT_SELF_TOPIC_ROOM", false)
                }
            }
        }

    }
    //endregion

    // region data class or object
    companion object {
        /**
         * The first page is numbered 1. `onSuccess` and `onFailed` compare against it to choose
         * between replacing and appending.
         */
        const val START_PAGE_NUM = 1
    }
    // endregion
}
