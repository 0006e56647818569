/*
 * Shows a paged, pull-to-refresh list of advice entries in which each title row expands to reveal
 * its HTML content. initView wires the refresh layout and node adapter, then requests page one.
 * Each response goes through setData, which replaces the list on page one and appends otherwise. A
 * failure while the list is empty swaps in an error view and disables refresh and load-more. The
 * loading, error and empty views are inflated once and swapped in as the adapter's empty view, and
 * a payment success event redraws every row.
 */
package com.ralrofen.setting.fragment

import android.text.Html
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.data.entity.AdviceEntity
import com.ralrofen.common.data.entity.AdviceListEntity
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.setting.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 约会建议
 */
class AdviceFragment : BaseFragment() {
    private val srlContent: SmartRefreshLayout by bind(R.id.srl_content)
    private val rvList: RecyclerView by bind(R.id.rv_list)
    /**
     * Holds the last page that returned successfully; load-more asks for pageNum + 1.
     */
    private var pageNum: Int = START_PAGE_NUM
    private lateinit var adapter: AdviceTitleAdapter
    private lateinit var loadingView: View
    private lateinit var errorView: View
    private lateinit var emptyView: View
    private lateinit var layoutManager: LinearLayoutManager

    override val layoutResId: Int get() {
        return R.layout.frg_setting_advice
    }

    /**
     * The three state views are created before the adapter so loadingView can be its first empty
     * view while page one loads.
     */
    override fun initView(root: View) {
        loadingView = createLoadingView()
        errorView = createErrorView()
        emptyView = createEmptyView()
        layoutManager = LinearLayoutManager(requireContext())
        srlContent.setEnableRefresh(true)
        srlContent.setOnRefreshLoadMoreListener(defaultOnRefreshLoadMoreListener())
        srlContent.setRefreshHeader(BaseListRefreshHeader(requireContext()))
        srlContent.setRefreshFooter(BaseListRefreshFooter(requireContext()))
        with(rvList) {
            // Inside with(rvList), bare layoutManager and adapter mean the RecyclerView's own
            // properties, so the fragment's fields need the this@AdviceFragment qualifier.
            layoutManager = this@AdviceFragment.layoutManager
            this@AdviceFragment.adapter = AdviceTitleAdapter().apply {
                setEmptyView(loadingView)
            }
            adapter = this@AdviceFragment.adapter
        }
        // The loading view stays as the empty view until setData or the failure branch replaces
        // it.
        httpRequest(START_PAGE_NUM)
        // Paired with the unregister in onDestroyView, so events are received only while the view
        // exists.
        EventBusHelper.register(this)
    }

    private fun defaultOnRefreshLoadMoreListener() = object : OnRefreshLoadMoreListener {
        override fun onRefresh(refreshLayout: RefreshLayout) {
            httpRequest(START_PAGE_NUM)
        }

        override fun onLoadMore(refreshLayout: RefreshLayout) {
            // The counter moves only when a page returns; setData stores the page that actually
            // returned.
            httpRequest(pageNum + 1)
        }
    }

    /**
     * Called with false while the error view is shown, so gestures can't start requests; the retry
     * clicks turn them back on.
     */
    private fun setCanRefreshOrLoadMore(canDo: Boolean) {
        srlContent.setEnableRefresh(canDo)
        srlContent.setEnableLoadMore(canDo)
    }

    private fun createLoadingView(): View {
        return UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_base_loading_view)
    }

    /**
     * Tapping the error view shows the loading view again, re-enables gestures and restarts from
     * page one.
     */
    private fun createErrorView(): View {
        return UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_base_error_view).apply {
            click {
                adapter.setEmptyView(loadingView)
                setCanRefreshOrLoadMore(true)
                httpRequest(START_PAGE_NUM)
            }
        }
    }

    private fun createEmptyView(): View {
        return UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_base_empty_view).apply {
            click {
                adapter.setEmptyView(loadingView)
                setCanRefreshOrLoadMore(true)
                httpRequest(START_PAGE_NUM)
            }
        }
    }

    /**
     * The parameter shadows the field, which only setData updates. Example: after page 3 returns,
     * pageNum is 3 and load-more requests 4; if that fails, pageNum stays 3 and the next load-more
     * asks for 4 again.
     */
    private fun httpRequest(pageNum: Int) {
        ApiService.api.getAdvice(pageNum)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, { data ->
                setData(data, pageNum)
            }, {
                // Both indicators are closed because the request does not record whether a refresh
                // or a load-more started it.
                srlContent.finishRefresh(false)
                srlContent.finishLoadMore()
                // Only an empty list switches to the error view; if rows are present, a failed
                // refresh or load-more keeps them on screen.
                if (adapter.data.size == 0) {
                    adapter.removeEmptyView()
                    adapter.setEmptyView(errorView)
                    setCanRefreshOrLoadMore(false)
                }
            }))
    }

    private fun setData(adviceListEntity: AdviceListEntity, pageNum: Int) {
        // Removes whichever state view is showing; it is re-added below only when page one comes
        // back empty.
        adapter.removeEmptyView()
        srlContent.finishRefresh(true)
        srlContent.finishLoadMore()
        this.pageNum = pageNum
        val result = mutableListOf<BaseNode>()
        // Each entry becomes a collapsed TitleNode whose single child carries its content.
        adviceListEntity.results.forEach {
            result.add(TitleNode(it))
        }
        // Page one, from the first load, a refresh or a retry, replaces all rows; any later page
        // is appended.
        if (pageNum == START_PAGE_NUM) {
            adapter.setList(result)
            if (result.isEmpty()) {
                adapter.setEmptyView(emptyView)
            }
        } else {
            adapter.addData(result)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        // Rebinding every row makes ContentProvider re-read isGold, so content opens up for a user
        // who has just paid.
        adapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBusHelper.unregister(this)
    }

    /**
     * A title node with exactly one ContentNode child, starting collapsed so that only titles show
     * until a row is tapped.
     */
    inner class TitleNode(val advice: AdviceEntity) : BaseExpandNode() {
        private var nodes = mutableListOf<BaseNode>()

        init {
            nodes.clear()
            nodes.add(ContentNode(advice.content))
            isExpanded = false
        }

        override val childNode: MutableList<BaseNode> get() {
            return nodes
        }
    }

    /**
     * A leaf node; the null child list marks it as having nothing to expand.
     */
    inner class ContentNode(val content: String) : BaseNode() {
        override val childNode: MutableList<BaseNode>? get() {
            return null
        }
    }

    inner class AdviceTitleAdapter : BaseNodeAdapter() {

        init {
            addNodeProvider(TitleProvider())
            addNodeProvider(ContentProvider())
        }

        /**
         * 1 and 2 match the itemViewType of TitleProvider and ContentProvider; any other node gets
         * -1, for which no provider is registered.
         */
        override fun getItemType(data: List<BaseNode>, position: Int): Int {
            val node = data[position]
            return when {
                node is TitleNode -> 1
                node is ContentNode -> 2
                else -> -1
            }
        }
    }

    inner class TitleProvider : BaseNodeProvider() {
        override val itemViewType: Int
            get() = 1
        override val layoutId: Int
            get() = R.layout.item_setting_advice_title

        /**
         * A full bind sets the arrow to the node's current state without animating, so a recycled
         * row never keeps another row's angle.
         */
        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            when (val data = item) {
                is TitleNode -> {
                    helper.setText(R.id.title, data.advice.title)
                    setArrowSpin(helper, data, false)
                }
            }
        }

        /**
         * A partial bind with payload 200 only animates the arrow and leaves the title text as it
         * is.
         */
        override fun convert(helper: BaseViewHolder, item: BaseNode, payloads: List<Any>) {
            for (payload in payloads) {
                // 200 is the payload passed by expandOrCollapse in onClick
                if (payload is Int && payload == 200) {
                    setArrowSpin(helper, item, true)
                }
            }
        }


        override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
            // Toggles the node with animation and notification, passing 200 as the payload so the
            // partial convert above runs.
            getAdapter()?.expandOrCollapse(position, true, true, 200)
            // If the tapped title is the last visible row, its toggled content would sit
            // off-screen. After 200 ms, the arrow's animation time, the list scrolls down by
            // 100dp.
            if (position == layoutManager.findLastVisibleItemPosition()) {
                rvList.postDelayed({
                    rvList.scrollBy(0, 100.dp2Px())
                }, 200)
            }
        }

        private fun setArrowSpin(helper: BaseViewHolder, data: BaseNode, isAnimate: Boolean) {
            val node = data as TitleNode
            val imageView = helper.getView<ImageView>(R.id.arrow)
            // Expanded points the arrow at 90 degrees and collapsed at 0, with a 200 ms
            // decelerating turn when animated.
            if (node.isExpanded) {
                if (isAnimate) {
                    ViewCompat.animate(imageView).setDuration(200).setInterpolator(DecelerateInterpolator()).rotation(90f).start()
                } else {
                    imageView.rotation = 90f
                }
            } else {
                if (isAnimate) {
                    ViewCompat.animate(imageView).setDuration(200).setInterpolator(DecelerateInterpolator()).rotation(0f).start()
                } else {
                    imageView.rotation = 0f
                }
            }
        }
    }

    inner class ContentProvider : BaseNodeProvider() {
        override val itemViewType: Int
            get() = 2
        override val layoutId: Int
            get() = R.layout.item_setting_advice_item

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            when (val data = item) {
                is ContentNode -> {
                    // With no user signed in, the user counts as not gold.
                    val isGold = UserManager.instance.getUser()?.isGold ?: false
                    val view = helper.getView<ExpandableTextView>(R.id.content)
                    // Inline white backgrounds are removed from the HTML before rendering.
                    view.originalText = Html.fromHtml(data.content.replace("background-color: #ffffff;", ""), Html.FROM_HTML_MODE_LEGACY)
                    // For gold users the text is shown uncollapsed and the collapse action is
                    // cleared.
                    if (isGold) {
                        view.collapsed = false
                        view.setCollapseAction("")
                    }
                    view.setExpandAction("click here", " For details, ", true)
                    // Tapping the text calls goUpgrade with the source tag Settings_Dating_Advice.
                    view.setClickListener {
                        goUpgrade("", 0, null, "Settings_Dating_Advice")
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Pages count from 1; setData compares against this value to choose between replacing and
         * appending.
         */
        const val START_PAGE_NUM = 1
    }
}
