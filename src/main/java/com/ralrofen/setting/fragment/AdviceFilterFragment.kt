/*
 * Shows a list of advice entries, filtered by a category picked from a collapsible category tree.
 * initView sets up two node adapters, then starts the first page request and the category request
 * side by side. Both results arrive on the main thread through RxUtil.ioMain and share one
 * DataLoadingView, whose error view retries both requests. Tapping a leaf category or a child
 * category writes categoryId and topPopular into the fragment and reloads from page one; the page
 * control reloads a chosen page with the same filter. Title rows in either list expand in place,
 * passing payload 200 so their arrows rotate.
 */
package com.ralrofen.setting.fragment

import android.text.Html
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.data.entity.AddAdviceCategoryEntity
import com.ralrofen.common.data.entity.AdviceCategoryChildrenEvent
import com.ralrofen.common.data.entity.AdviceCategoryEntity
import com.ralrofen.common.data.entity.AdviceListEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.view.PageControlView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.setting.R
import com.ralrofen.setting.adapter.AdviceContentNode
import com.ralrofen.setting.adapter.AdviceTitleNode
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AdviceFilterFragment : BaseFragment() {

    companion object {
        /**
         * Pages are counted from one, and every first load, retry and category change asks for
         * this page.
         */
        const val START_PAGE_NUM = 1
    }

    /**
     * Lets the category list tell whether a tapped row is the last visible one; listLayoutManager
     * does the same for the advice list.
     */
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var listLayoutManager: LinearLayoutManager
    private val pageView by bind<PageControlView>(this, R.id.page_view)
    private val rvCategory by bind<RecyclerView>(this, R.id.rv_category)
    private val rvList by bind<RecyclerView>(this, R.id.rv_list)
    private val tvCategoryTitle by bind<TextView>(this, R.id.tv_category_title)
    private val groupCategory by bind<Group>(this, R.id.group_category)
    private val scrollView by bind<NestedScrollView>(this, R.id.scrollView)
    private val dataLoading by bind<DataLoadingView>(this, R.id.dataLoading)
    private val appBarLayout by bind<AppBarLayout>(this, R.id.appbar_layout)
    private lateinit var adapter: AdviceTitleAdapter
    private lateinit var adviceListAdapter: AdviceListAdapter
    private lateinit var loadingView: View
    private lateinit var emptyView: View
    /**
     * Last page whose results were shown. setData writes it only once a response has arrived.
     */
    private var pageNum = START_PAGE_NUM
    private val tvAdd by bind<TextView>(this, R.id.tv_add)

    /**
     * categoryId and topPopular together form the filter sent with every advice request. The
     * defaults match the synthetic MOST POPULAR TIPS entry that setCategoryData puts first.
     */
    private var categoryId = "most_popular_advices"
    private var topPopular = 1

    override val layoutResId: Int get() {
        return R.layout.frg_setting_filter_advice
    }

    override fun initView(root: View) {
        loadingView = createLoadingView()
        emptyView = createEmptyView()
        layoutManager = LinearLayoutManager(requireContext())
        listLayoutManager = LinearLayoutManager(requireContext())
        rvCategory.layoutManager = layoutManager
        adapter = AdviceTitleAdapter()
        rvCategory.adapter = adapter
        rvList.layoutManager = listLayoutManager
        adviceListAdapter = AdviceListAdapter()
        rvList.adapter = adviceListAdapter
        // Page buttons pass isRefresh false, so the total page count and buttons set up by the
        // first load of this filter stay as they are.
        pageView.setPageChangeListener(object : PageControlView.OnPageChangeListener {
            override fun pageChanged(pageControl: PageControlView, numPerPage: Int) {
                pageView.changeButtonStatus(numPerPage)
                httpRequest(numPerPage, false)
            }
        })
        // The two requests run on their own. Whichever one fails shows the error view, and its
        // retry starts both again.
        httpRequest(START_PAGE_NUM)
        getCategoryList()

        tvAdd.setOnClickListener {
            go("/setting/add_advice")
        }

        // Paired with the unregister in onDestroyView, so paySuccessEvent only arrives while the
        // views exist.
        EventBusHelper.register(this)
    }

    private fun createLoadingView(): View {
        return UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_base_loading_view)
    }

    private fun createEmptyView(): View {
        return UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_base_empty_view).apply {
            click {
                // Puts the loading view in place of the empty view before retrying page one, so
                // the list shows progress while it waits.
                adviceListAdapter.setEmptyView(loadingView)
                httpRequest(START_PAGE_NUM)
            }
        }
    }

    /**
     * With isRefresh true, the default, the page control is rebuilt from the response count.
     * Paging passes false so the control keeps its current page.
     */
    private fun httpRequest(pageNum: Int, isRefresh: Boolean = true) {
        showLoading()
        ApiService.getApi()
            .getAdvice(pageNum, 10, categoryId, topPopular)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<AdviceListEntity>(this, {
                    dismissLoading()
                    dataLoading.showContentView()
                    groupCategory.visible()
                    // Ceiling of count over the page size of 10. A count of 25 gives 2 plus 1 for
                    // the remainder, so 3 pages; 20 gives exactly 2; 0 gives 0.
                    val pageCount: Int = it.count / 10 + (if (it.count % 10 > 0) 1 else 0)
                    // The page control shows only when topPopular is 0 and there is more than one
                    // page.
                    pageView.visible(topPopular == 0 && pageCount > 1)
                    if (isRefresh) {
                        pageView.setTotalPage(pageCount)
                        pageView.initPageComposite()
                    }
                    setData(it, pageNum)
                    // Each new page or filter starts at the top of the scroll view and app bar.
                    scrollToTop()
                }, {
                    dataLoading.showErrorView {
                        httpRequest(START_PAGE_NUM)
                        getCategoryList()
                    }
                    // Hides the category group on failure, leaving only the error view in sight.
                    groupCategory.gone()
                    dismissLoading()
                })
            )
    }

    fun scrollToTop() {
        scrollView.scrollTo(0, 0)
        val layoutParams = appBarLayout.layoutParams
        // The cast needs the app bar's parent to be a CoordinatorLayout. If the behavior is
        // missing or of another type, behavior is null and the reset is skipped.
        val behavior: AppBarLayout.Behavior? = (layoutParams as CoordinatorLayout.LayoutParams).behavior as? AppBarLayout.Behavior
        behavior?.let {
            // A non-zero offset means the app bar is partly or fully collapsed. Resetting it and
            // expanding with animation brings the header back into view.
            if (it.topAndBottomOffset != 0) {
                it.topAndBottomOffset = 0
                appBarLayout.setExpanded(true, true)
            }
        }
    }

    private fun getCategoryList() {
        ApiService.getApi()
            .getAdviceCategory()
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<AddAdviceCategoryEntity>(this, {
                    // A successful category load also shows the content view, which clears any
                    // error view the advice request showed.
                    dataLoading.showContentView()
                    setCategoryData(it)
                }, {
                    dataLoading.showErrorView {
                        httpRequest(START_PAGE_NUM)
                        getCategoryList()
                    }
                })
            )
    }

    private fun setCategoryData(adviceCategoryList: AddAdviceCategoryEntity) {
        val list = ArrayList<AdviceCategoryEntity>()
        // Two synthetic entries are placed before the server categories. Only the first one sets
        // topPopular to 1, matching the field defaults.
        list.add(AdviceCategoryEntity(category = "", id = "most_popular_advices", title = "MOST POPULAR TIPS", topPopular = 1))
        list.add(AdviceCategoryEntity(category = "", id = "tips_by_date", title = "TIPS BY DATE"))
        list.addAll(adviceCategoryList.list)
        // Fills each child's cnt by matching categoryCnt entries to the child id. A child with no
        // match keeps its current cnt, and when several entries match, the last one wins. The cost
        // is parents times children times count entries.
        list.forEach { parent ->
            parent.children.forEach { child ->
                adviceCategoryList.categoryCnt.forEach {
                    if (it.categoryId == child.id) {
                        child.cnt = it.cnt
                    }
                }
            }
        }
        adapter.setList(list)
    }

    private fun setData(adviceListEntity: AdviceListEntity, pageNum: Int) {
        adviceListAdapter.apply {
            removeEmptyView()
            // The parameter shadows the field, so the qualified name is needed to store it.
            this@AdviceFilterFragment.pageNum = pageNum
            val list = ArrayList<AdviceTitleNode>()
            // Each result is wrapped as a title node, and setList replaces the previous page as a
            // whole.
            adviceListEntity.results.forEach {
                list.add(AdviceTitleNode(it))
            }
            setList(list)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        // Rebinds every category row from the nodes already held, without a new request.
        adapter.notifyDataSetChanged()
        // Setting the adapter again drops the bound rows and their upgrade taps.
        rvList.adapter = adviceListAdapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBusHelper.unregister(this)
    }

    inner class AdviceTitleAdapter : BaseNodeAdapter() {

        init {
            addNodeProvider(TitleProvider())
            addNodeProvider(ContentProvider())
        }

        /**
         * The returned types must equal the providers' itemViewType values, 1 for parents and 2
         * for children. Any other node gets -1, which no provider here registers.
         */
        override fun getItemType(data: List<BaseNode>, position: Int): Int {
            val node = data[position]
            return when (node) {
                is AdviceCategoryEntity -> 1
                is AdviceCategoryChildrenEvent -> 2
                else -> -1
            }
        }
    }

    inner class AdviceListAdapter : BaseNodeAdapter() {

        init {
            addNodeProvider(AdviceTitleProvider())
            addNodeProvider(AdviceContentProvider())
        }

        /**
         * Uses the same numbers as the category adapter. Because this is a separate adapter, 1 and
         * 2 here select AdviceTitleProvider and AdviceContentProvider.
         */
        override fun getItemType(data: List<BaseNode>, position: Int): Int {
            val node = data[position]
            return when (node) {
                is AdviceTitleNode -> 1
                is AdviceContentNode -> 2
                else -> -1
            }
        }
    }

    inner class TitleProvider : BaseNodeProvider() {

        override val itemViewType: Int
            get() = 1

        override val layoutId: Int
            get() = R.layout.item_setting_advice_category_title

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            (item as? AdviceCategoryEntity)?.apply {
                helper.setText(R.id.title, title)
                // A row with children sets its arrow without animation, so a recycled view matches
                // the node's current expanded state. A row without children is a leaf filter and
                // shows no arrow.
                if (children.isNotEmpty()) {
                    helper.setGone(R.id.arrow, false)
                    setArrowSpin(helper, item, false)
                } else {
                    helper.setGone(R.id.arrow, true)
                }
            }
        }

        /**
         * Handles partial updates. onClick passes 200 to expandOrCollapse, so only this path
         * animates the arrow instead of rebinding the whole row.
         */
        override fun convert(helper: BaseViewHolder, item: BaseNode, payloads: List<Any>) {
            payloads.forEach {
                // 200 is the expand/collapse payload, used to animate the arrow
                when (it as? Int) {
                    200 -> {
                        val adviceEntity = item as AdviceCategoryEntity
                        if (adviceEntity.children.isNotEmpty()) {
                            helper.setGone(R.id.arrow, false)
                            setArrowSpin(helper, item, true)
                        } else {
                            helper.setGone(R.id.arrow, true)
                                .setGone(R.id.view, true)
                        }
                    }
                }
            }
        }

        override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
            (data as AdviceCategoryEntity).apply {
                if (children.isNotEmpty()) {
                    // The two true flags request animation and notification, and 200 becomes the
                    // payload handled in the payload convert.
                    getAdapter()?.expandOrCollapse(position, true, true, 200)
                    // Expanding the last visible row would leave its children below the fold.
                    // After waiting 200 ms, the length of the arrow animation, the list scrolls
                    // down by 100 dp.
                    if (position == layoutManager.findLastVisibleItemPosition()) {
                        rvCategory.postDelayed({
                            rvCategory.scrollBy(0, 100.dp2Px())
                        }, 200)
                    }
                } else {
                    // A parent with no children, such as either synthetic entry, is itself a
                    // filter. Its title may contain HTML, and the new filter replaces the old one
                    // before page one is reloaded.
                    tvCategoryTitle.text = Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY)
                    this@AdviceFilterFragment.categoryId = id
                    this@AdviceFilterFragment.topPopular = topPopular
                    httpRequest(START_PAGE_NUM)
                }
            }
        }

        private fun setArrowSpin(helper: BaseViewHolder, data: BaseNode, isAnimate: Boolean) {
            val childNode = data as AdviceCategoryEntity
            val arrow = helper.getView<ImageView>(R.id.arrow)
            // When expanded, the arrow turns to 90 degrees and R.id.view is hidden; when
            // collapsed, the arrow returns to 0 degrees and R.id.view shows.
            if (childNode.isExpanded) {
                if (isAnimate) {
                    ViewCompat.animate(arrow).setDuration(200)
                        .setInterpolator(DecelerateInterpolator())
                        .rotation(90f)
                        .start()
                } else {
                    arrow.rotation = 90f
                }
                helper.setGone(R.id.view, true)
            } else {
                if (isAnimate) {
                    ViewCompat.animate(arrow).setDuration(200)
                        .setInterpolator(DecelerateInterpolator())
                        .rotation(0f)
                        .start()
                } else {
                    arrow.rotation = 0f
                }
                helper.setGone(R.id.view, false)
            }
        }
    }

    inner class ContentProvider : BaseNodeProvider() {

        override val itemViewType: Int
            get() = 2

        override val layoutId: Int
            get() = R.layout.item_advice_second_title_item

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            (item as? AdviceCategoryChildrenEvent)?.apply {
                // Removes a white inline background from the HTML title and appends the count. For
                // example, a title of Dating with cnt 4 renders as Dating (4).
                helper.getView<TextView>(R.id.title).text =
                    Html.fromHtml("$title ($cnt)".replace("background-color: #ffffff;", ""), Html.FROM_HTML_MODE_LEGACY)
            }
        }

        override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
            // After the base handling, the child's id and title become the current filter, and the
            // list reloads from page one.
            super.onClick(helper, view, data, position)
            (data as AdviceCategoryChildrenEvent).apply {
                this@AdviceFilterFragment.categoryId = id
                this@AdviceFilterFragment.topPopular = topPopular
                tvCategoryTitle.text = Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY)
                httpRequest(START_PAGE_NUM)
            }
        }
    }

    inner class AdviceTitleProvider : BaseNodeProvider() {

        override val itemViewType: Int
            get() = 1

        override val layoutId: Int
            get() = R.layout.item_setting_advice_title

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            (item as? AdviceTitleNode)?.apply {
                helper.setText(R.id.title, this.advice.title)
                // Every advice title can expand, so the arrow is set to the node's current state
                // without animation.
                setArrowSpin(helper, item, false)
            }
        }

        override fun convert(helper: BaseViewHolder, item: BaseNode, payloads: List<Any>) {
            payloads.forEach {
                when (it as? Int) {
                    200 -> {
                        setArrowSpin(helper, item, true)
                    }
                }
            }
        }

        override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
            // Expands or collapses the advice body with payload 200, then applies the same delayed
            // 100 dp scroll when the tapped row is the last visible one.
            getAdapter()?.expandOrCollapse(position, true, true, 200)
            if (position == listLayoutManager.findLastVisibleItemPosition()) {
                rvList.postDelayed({
                    rvList.scrollBy(0, 100.dp2Px())
                }, 200)
            }
        }

        /**
         * Works like the category arrow but does not toggle R.id.view.
         */
        private fun setArrowSpin(helper: BaseViewHolder, data: BaseNode, isAnimate: Boolean) {
            val node = data as AdviceTitleNode
            val arrow = helper.getView<ImageView>(R.id.arrow)
            if (node.isExpanded) {
                if (isAnimate) {
                    ViewCompat.animate(arrow).setDuration(200)
                        .setInterpolator(DecelerateInterpolator())
                        .rotation(90f)
                        .start()
                } else {
                    arrow.rotation = 90f
                }
            } else {
                if (isAnimate) {
                    ViewCompat.animate(arrow).setDuration(200)
                        .setInterpolator(DecelerateInterpolator())
                        .rotation(0f)
                        .start()
                } else {
                    arrow.rotation = 0f
                }
            }
        }
    }

    inner class AdviceContentProvider : BaseNodeProvider() {

        override val itemViewType: Int
            get() = 2

        override val layoutId: Int
            get() = R.layout.item_setting_advice_item

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            (item as? AdviceContentNode)?.let {
                // A null user counts as not gold, just like a user whose isGold is false or null.
                val user: UserEntity? = UserManager.getInstance().user
                var isGold = false
                if (user?.isGold == true) {
                    isGold = true
                }
                val view = helper.getView<ExpandableTextView>(R.id.content)
                // Strips the same white inline background as the category titles before the HTML
                // is parsed into the expandable text.
                val content: String = it.content.replace("background-color: #ffffff;", "")
                view.originalText = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)

                if (!isGold) {
                    // Users who are not gold get a tap handler that opens the upgrade screen,
                    // tagged with this screen as the source.
                    view.setClickListener {
                        goUpgrade(from = "Settings_Dating_Advice")
                    }
                }

                if (isGold) {
                    // Gold users get the text collapsed and the collapse action label cleared.
                    view.collapsed = true
                    view.setCollapseAction("")
                }
                // The expand action is set for every user, after the gold-specific settings.
                view.setExpandAction("click here", " For details, ", true)
            }

        }

    }
}
