/*
 * Shows a paged, two-column grid of Tenor GIFs inside a chat panel and switches it into a search
 * mode driven by the TenorSearchInterface callbacks. Category browsing and search keep separate
 * result lists and separate paging cursors (pos and searchPos), and isSearchMode decides which
 * pair each request, success handler and failure handler uses. Wording from onSearchChange goes
 * into a state flow that is debounced before a refresh request is made with it. Tapping a GIF
 * hands it to a view model owned by the fragment two levels up. The search callbacks do nothing
 * until initView has finished.
 */
package com.ralrofen.message.fragment

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.message.R
import com.ralrofen.message.entity.TenorSearchResult
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.SendMessageStickerModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import com.ralrofen.common.R as CommonR

class ChatTenorFragment: BaseFragment(), TenorSearchInterface {
    /**
     * Category results; kept while searching so onSearchClose can put them back in the adapter.
     */
    private val dataList = arrayListOf<TenorSearchResult>()
    private val searchList = arrayListOf<TenorSearchResult>()
    private val pbSearchLoading by bind<LottieAnimationView>(R.id.pbSearchLoading)

    /**
     * Sent as the query: the category from the arguments while browsing, or the latest search
     * wording in search mode. initView sets it to an empty string when the argument is missing, so
     * it is not null after that.
     */
    private var tensorCategories: String? = null
    /**
     * Paging cursors taken from each response's next field; null means the next request fetches
     * the first page.
     */
    private var pos: String? = null
    private var searchPos: String? = null
    private var isSearchMode = false
    private lateinit var srlContent: SmartRefreshLayout
    private lateinit var rvList: TenorCategoriesItemRecyclerView
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    private lateinit var loadingView: View
    private lateinit var errorView: View
    private lateinit var emptyView: View
    private lateinit var adapter: BaseQuickAdapter<TenorSearchResult, BaseViewHolder>
    /**
     * Set at the end of initView; the search callbacks check it because they use views and the
     * adapter created there.
     */
    private var isInitializerFragment = false
    /**
     * When true, a pull-to-refresh in search mode restarts from the first page instead of reusing
     * searchPos.
     */
    private var isSearchWordingChange = false
    private var lastSearchWording = ""
    private val searchStateFlow =  MutableStateFlow("")

    override val layoutResId get() = R.layout.fragment_tensor_item_list

    /**
     * Scoped to the grandparent fragment so that fragment sees the tapped GIF;
     * requireParentFragment throws if either parent is missing.
     */
    private val sendMessageStickerModel by viewModels<SendMessageStickerModel>(
        ownerProducer = {
            requireParentFragment().requireParentFragment()
        }
    )

    /**
     * Views, refresh header/footer and adapter are all set up before httpRequest, because its
     * callbacks use them. The loading view fills the list until the first page arrives.
     */
    override fun initView(root: View) {
        Flog.e("---------:${requireParentFragment().requireParentFragment().javaClass.simpleName}")
        tensorCategories = arguments?.getString("CHAT_TENSOR_CATEGORIES") ?: ""
        srlContent = findViewById(R.id.srlTenorContent)
        rvList = findViewById(R.id.rvTenorList)
        loadingView = createLoadingView()
        errorView = createErrorView()
        emptyView = createEmptyView()
        baseRefreshHeader = BaseListRefreshHeader(requireActivity())
        baseRefreshFooter = BaseListRefreshFooter(requireActivity())
        rvList.layoutManager = StaggeredGridLayoutManager(2, RecyclerView.VERTICAL)
        // Refresh and load-more stay off until a response or failure in httpRequest turns them
        // back on.
        setCanRefreshOrLoadMore(false)
        srlContent.setOnRefreshLoadMoreListener(defaultOnRefreshLoadMoreListener())
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        adapter = createAdapter()
        adapter.setEmptyView(loadingView)
        rvList.adapter = adapter
        httpRequest()
        launchSearch()
        isInitializerFragment = true
    }

    private fun createAdapter(): BaseQuickAdapter<TenorSearchResult, BaseViewHolder> {
        return ItemEmojiItemAdapter()
    }

    /**
     * Any refresh still running is finished before the header and footer are replaced.
     */
    private fun setRefreshHeaderAndFooter(refreshHeader: RefreshHeader, refreshFooter: RefreshFooter) {
        if (srlContent.isRefreshing) {
            srlContent.finishRefresh()
        }
        srlContent.setRefreshHeader(refreshHeader)
        srlContent.setRefreshFooter(refreshFooter)
    }

    private fun defaultOnRefreshLoadMoreListener(): OnRefreshLoadMoreListener {
        return object : OnRefreshLoadMoreListener {

            /**
             * Pull-to-refresh clears the active cursor so the first page is fetched again. In
             * search mode the cursor is cleared only after the wording has changed.
             */
            override fun onRefresh(refreshLayout: RefreshLayout) {
                if (isSearchMode) {
                    if (isSearchWordingChange) {
                        searchPos = null
                    }
                } else {
                    pos = null
                }
                httpRequest(true)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                httpRequest()
            }
        }
    }

    /**
     * isOnRefresh picks whether onSuccess replaces the active list or appends to it.
     */
    private fun httpRequest(isOnRefresh: Boolean = false) {
        // Only category browsing sends the "categories" content type. Search requests send null,
        // with the wording carried in tensorCategories.
        val contentType = if (!isSearchMode && tensorCategories != null) {
            "categories"
        } else {
            null
        }
        ChatApiService.chat_api.getTenorSearchCategories(
            tensorCategories,
            if (isSearchMode) { searchPos } else { pos },
            contentType
        ).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this, {
            // The new cursor is stored for the mode active when the response arrives, not when the
            // request was sent.
            if (isSearchMode) {
                searchPos = it.next
            } else {
                pos = it.next
            }
            setCanRefreshOrLoadMore(true)
            onSuccess(it.results, isOnRefresh)
        }, {
            setCanRefreshOrLoadMore(true)
            onFailed()
        }, {
            srlContent.visible(true)
            pbSearchLoading.visible(false)
        }))
    }

    /**
     * A refresh replaces the active list, and a load-more appends to it. For example, 20 loaded
     * items plus a 20-item page gives 40 in both the backing list and the adapter.
     */
    private fun onSuccess(results: List<TenorSearchResult>, isOnRefresh: Boolean = false) {
        adapter.removeEmptyView()
        if (isOnRefresh) {
            srlContent.finishRefresh()
            val dataList = if (isSearchMode) {
                searchList.clear()
                searchList.addAll(results)
                searchList
            } else {
                this.dataList.clear()
                this.dataList.addAll(results)
                this.dataList
            }
            adapter.setList(dataList)
            // An empty first page shows the empty view and turns paging off, so the only way back
            // is the empty view's buttons.
            if (dataList.isEmpty()) {
                adapter.setEmptyView(emptyView)
                setCanRefreshOrLoadMore(false)
            }
        } else {
            srlContent.finishLoadMore()
            val dataList = if (isSearchMode) {
                searchList
            } else {
                this.dataList
            }
            dataList.addAll(results)
            adapter.addData(results)
        }
    }

    /**
     * A null cursor for the active mode means no page has loaded yet, so the failure replaces the
     * list with the error view. Otherwise only the load-more footer is closed as failed.
     */
    private fun onFailed() {
        val list = if (isSearchMode) searchList else dataList
        if ((if (isSearchMode) searchPos else pos) == null) {
            srlContent.finishRefresh(false)
            list.clear()
            adapter.setList(list)
            adapter.removeEmptyView()
            adapter.setEmptyView(errorView)
            setCanRefreshOrLoadMore(false)
        } else {
            srlContent.finishLoadMore(false)
        }
    }

    private fun createLoadingView(): View {
        return UIHelper.inflate(requireContext(), CommonR.layout.layout_base_loading_view)
    }

    /**
     * Tapping the error text shows the loading view again and reloads with the current cursor.
     */
    private fun createErrorView(): View {
        val errorView = UIHelper.inflate(requireContext(), CommonR.layout.layout_gif_error_view).apply {
            val errorTvContent = findViewById<TextView>(CommonR.id.errorStateContentTextView)
            errorTvContent.keepOriginTextSize(14f)
            errorTvContent.click {
                adapter.setEmptyView(loadingView)
                setCanRefreshOrLoadMore(true)
                // This runs as a load-more call. onFailed already cleared the list, so the
                // returned page is appended to an empty list.
                httpRequest()
            }
            findViewById<TextView>(CommonR.id.errorStateTitleTextView).keepOriginTextSize(14f)
        }
        return errorView
    }

    private fun createEmptyView(): View {
        val emptyView = UIHelper.inflate(requireContext(), CommonR.layout.layout_base_empty_view).apply {
            customEmptyView(this)
        }
        return emptyView
    }

    private fun setCanRefreshOrLoadMore(can: Boolean) {
        srlContent.setEnableRefresh(can)
        srlContent.setEnableLoadMore(can)
    }

    /**
     * Sets up the shared empty layout. Each text or button is hidden when its string is empty. The
     * defaults give a retry button that reloads like the error view and no second button.
     */
    private fun customEmptyView(
        view: View,
        title: String = string(CommonR.string.empty),
        reloadFun: (() -> Unit) = {
            adapter.setEmptyView(loadingView)
            setCanRefreshOrLoadMore(true)
            httpRequest()
        },
        reloadTitle: String = string(CommonR.string.retry),
        contentTitle: String = "",
        image: Drawable? = drawable(CommonR.drawable.empty_default),
        button2Title: String = "",
        button2Fun: (() -> Unit)? = {
            srlContent.setEnableRefresh(true)
            srlContent.autoRefresh()
        },
        animJsonPath: String? = ""
    ) {
        val tvEmptyTitle: TextView = view.findViewById(CommonR.id.tvEmptyTitle)
        val tvEmptyContent: TextView = view.findViewById(CommonR.id.tvEmptyContent)
        val reloadClick: CustomUnderlineTextView = view.findViewById(CommonR.id.btReload)
        val reloadClick2: CustomUnderlineTextView = view.findViewById(CommonR.id.bt02)
        val ivIcon: ImageView = view.findViewById(CommonR.id.ivIcon)
        val ivEmptyAnim: LottieAnimationView = view.findViewById(CommonR.id.ivEmptyAnim)
        tvEmptyTitle.text = title
        tvEmptyTitle.visible(title.isNotEmpty())
        tvEmptyContent.text = contentTitle
        tvEmptyContent.visible(contentTitle.isNotEmpty())

        reloadClick.text = reloadTitle
        reloadClick.visible(reloadTitle.isNotEmpty())
        reloadClick.click {
            reloadFun()
        }

        reloadClick2.text = button2Title
        reloadClick2.visible(button2Title.isNotEmpty())
        reloadClick2.click {
            button2Fun?.invoke()
        }

        if (image != null) {
            ivIcon.setImageDrawable(image)
            ivIcon.visible()
        } else {
            ivIcon.gone()
        }

        // A non-empty animation path hides the icon even when an image was given.
        if (!animJsonPath.isNullOrEmpty()) {
            ivIcon.gone()
            ivEmptyAnim.setAnimation(animJsonPath)
            ivEmptyAnim.visible(true)
        } else {
            ivEmptyAnim.gone()
        }
    }

    private fun launchSearch() {
        // The collector is tied to lifecycleScope, so it runs for the life of the fragment and
        // stops when it is destroyed.
        lifecycleScope.launch {
            // Only query once the search wording has stopped changing for a moment
            searchStateFlow
                .debounce(500)
                .filter { it.isNotBlank()}
                .collect {
                    if (isSearchMode) {
                        // Repeated wording only restores the list. For example, typing "cat", then
                        // "cats", then "cat" again within 500 ms debounces to "cat". That equals
                        // lastSearchWording, so no request is made.
                        if (lastSearchWording == it) {
                            srlContent.visible(true)
                            pbSearchLoading.visible(false)
                            return@collect
                        }
                        lastSearchWording = it
                        // The wording becomes the query that httpRequest sends.
                        tensorCategories = it
                        isSearchWordingChange = true
                        searchPos = null
                        httpRequest(true)
                        adapter.removeEmptyView()
                        adapter.setEmptyView(loadingView)
                        setCanRefreshOrLoadMore(true)
                    } else {
                        searchList.clear()
                        adapter.setList(dataList)
                        pbSearchLoading.visible(false)
                        adapter.notifyDataSetChanged()
                        return@collect
                    }
                }
        }
    }

    /**
     * Shows the search list, which may be empty, before search mode is turned on.
     */
    override fun onSearchStart() {
        if (isInitializerFragment) {
            adapter.setList(searchList)
            isSearchMode = true
        }
    }

    override fun onSearchClose() {
        if (isInitializerFragment) {
            adapter.setList(dataList)
            srlContent.visible(true)
            searchList.clear()
            isSearchMode = false
            // Puts back the category query that search had replaced with the wording.
            tensorCategories = arguments?.getString("CHAT_TENSOR_CATEGORIES") ?: ""
            pbSearchLoading.visible(false)
        }
    }

    /**
     * Empties the results but stays in search mode.
     */
    override fun onSearchClean() {
        if (isInitializerFragment) {
            searchList.clear()
            adapter.setList(searchList)
            pbSearchLoading.visible(false)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onSearchChange(wording: String) {
        if (isInitializerFragment) {
            // The list stays hidden and the spinner stays on until the debounced wording's request
            // finishes or is skipped as unchanged.
            srlContent.invisible()
            pbSearchLoading.visible(true)
            searchStateFlow.value = wording
        }
    }

    /**
     * Reports whether search mode is on.
     */
    override fun getSearchModel() = isSearchMode

    inner class ItemEmojiItemAdapter : BaseQuickAdapter<TenorSearchResult, BaseViewHolder>(R.layout.chat_bottom_tenor_gif_image_item) {

        override fun convert(holder: BaseViewHolder, item: TenorSearchResult) {
            val imgTenorGif = holder.getView<ImageView>(R.id.imgTenorGif)
            imgTenorGif.load(item.media_formats.gif.url)
            // dims is read as width then height and must have at least two entries.
            val w = item.media_formats.gif.dims[0].toInt()
            val h = item.media_formats.gif.dims[1].toInt()
            // The size query is added only once, because convert runs again whenever a row is
            // rebound. For example, ".../a.gif" with dims 220×150 becomes ".../a.gif?w=220&h=150",
            // and a later bind sees that suffix and leaves the URL alone. This changes the item
            // itself.
            if (!"${item.media_formats.gif.url}".endsWith("?w=$w&h=$h")) {
                item.media_formats.gif.url = "${item.media_formats.gif.url}?w=$w&h=$h"
            }
            // The image is decoded at the GIF's own width and height, with a placeholder until it
            // loads.
            Glide.with(context).load(item.media_formats.gif.url)
                .apply(RequestOptions().override(w, h).placeholder(drawable(CommonR.drawable.default_avatar_place_holder)))
                .into(imgTenorGif)
            imgTenorGif.click {
                // Hands the tapped result to the shared model and logs the click event.
                sendMessageStickerModel.tenorGif.value = item
                AnalysisHelper.logEvent("message_GIF_emoji_click_to_send")
            }
        }
    }
}
