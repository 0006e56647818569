/*
 * Shows a paged list of first date ideas narrowed by a category row, a sort or gender filter popup
 * and an optional age range. initView wires the toolbar, click handlers and both adapters, then
 * requestCategory loads the categories, picks a starting child and starts the first requestData
 * call. requestData builds the query from the shared fields categoryId, sortString, sortGender,
 * ageRange and currentPage, then fills the list and the page control. On the first load it also
 * adds an age category. Event bus handlers, registered in initView and unregistered in onDestroy,
 * keep like counts and blocked users in step with other screens.
 */
package com.ralrofen.module_center.firstdateidea

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.CategoryChildrenEntity
import com.ralrofen.common.data.entity.FirstDateIdeaCategoryEntity
import com.ralrofen.common.data.entity.FirstDateIdeaEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.event.FirstIdeaLikeChangeEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.PageControlView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.toolbar.ToolbarView
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.PostFloatButton
import com.ralrofen.module_center.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FirstDateIdeaActivity : BaseActivity() {

    private val add: TextView by bind(R.id.tv_add)
    private val addIcon: ImageView by bind(R.id.icon_add)
    private val tvSort: TextView by bind(R.id.tv_sort)
    private val ivSort: ImageView by bind(R.id.iv_sort)
    private val recyclerView: RecyclerView by bind(R.id.recycler)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val addMenu: PostFloatButton by bind(R.id.iv_add_menu)
    private val fab: ImageButton by bind(R.id.fab)
    private val appBarLayout: AppBarLayout by bind(R.id.appbar_layout)

    private lateinit var adapter: FirstDateIdeaAdapter
    /**
     * Page number, starting at 1. requestData sets it before every request, and it is sent as the
     * "page" parameter.
     */
    private var currentPage = 1
    /**
     * Sent as condition[gender] only when not null. initSortData overwrites it from currentFilter
     * before any request is made.
     */
    private var sortGender: Long? = 2
    /**
     * Sent as the "sort" parameter. It stays empty while a gender filter is chosen.
     */
    private var sortString = ""

    private val filterManage: FirstDateIdeaFilterManage = FirstDateIdeaFilterManage()
    /**
     * Sent as condition[category_id]. Age entries never end up here, because their negative ids
     * are replaced by DEFAULT_CATEGORY_ID.
     */
    private var categoryId: Long = DEFAULT_CATEGORY_ID
    /**
     * Starts from the filter manager's default. It is replaced, and saved through filterManage,
     * only when a popup item is accepted.
     */
    private var currentFilter = filterManage.defaultFilter()
    private val pageView: PageControlView by bind(R.id.page_view)
    private val rvCategory: RecyclerView by bind(R.id.rv_category)
    private lateinit var categoryAdapter: FirstDateIdeaCategoryTitleAdapter
    private val tvNoticeTitle: TextView by bind(R.id.tvNoticeTitle)
    private lateinit var listLayoutManager: LinearLayoutManager
    /**
     * An empty string leaves condition[ageRange] out of the request. Otherwise it holds the decade
     * number as text.
     */
    private var ageRange: String = ""

    companion object {
        //default category id
        private const val DEFAULT_CATEGORY_ID = 6L
        //id offset for age categories
        private const val AGE_SORT = -100L
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_first_date_idea
    }

    override fun initView() {
        EventBusHelper.register(this)
        toolbar.apply {
            // Uses a taller toolbar when the user's font scale is above 1, so the larger text
            // fits.
            if (UserManager.getInstance().userSetFontScale > 1f) {
                defaultHeight = 55.dp2Px()
            }

            left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
            center(string(com.ralrofen.common.R.string.label_first_date_idea))
        }

        initSortData()
        listOf(add, addMenu, addIcon).clicks {
            go("/user/editMyFirstDateIdea")
        }
        // The value the page control reports is used as the page number to load.
        pageView.setPageChangeListener(object : PageControlView.OnPageChangeListener {
            override fun pageChanged(pageControl: PageControlView, numPerPage: Int) {
                pageView.changeButtonStatus(numPerPage)
                requestData(numPerPage)
            }
        })
        //打开过滤弹框
        listOf(tvSort, ivSort).clicks {
            // Ignores taps while the loading view is in its loading state, so the filter can't be
            // changed in the middle of a load.
            if (dataLoading.currentState == "type_loading") {
                return@clicks
            }
            showSortPopup(ivSort)
            //arrow rotation animation
            ivSort.animate().rotation(180f)
        }
        // Hides the button straight away. The scroll listener from autoVisPinButton shows it again
        // once the list is scrolled away from the top.
        fab.click {
            recyclerView.scrollToPosition(0)
            fab.visible(false)
            //force appbar to expanded state when scroll to position
            appBarLayout.setExpanded(true, true)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = FirstDateIdeaAdapter(
            { block(it) }, { report(it) }
        )

        // A separate LayoutManager instance is needed because a LayoutManager can be attached to
        // only one RecyclerView.
        listLayoutManager = LinearLayoutManager(this)

        rvCategory.layoutManager = listLayoutManager
        // The second callback runs when a child is picked. For an age entry built in requestData,
        // for example ageRange 3 with id -97, the request uses category 6 with ageRange "3". A
        // child whose ageRange is 0 clears the age filter.
        categoryAdapter = FirstDateIdeaCategoryTitleAdapter(
            {},
            {
                //age categories have negative ids, fall back to the default category
                categoryId = if (it.id < 0) {
                    DEFAULT_CATEGORY_ID
                } else {
                    it.id
                }

                ageRange = if (it.ageRange == 0) {
                    ""
                } else {
                    "${it.ageRange}"
                }
                //update list data when change category
                requestData(1)
                // Gets the raw id, which may be negative, so the age entry shows as selected even
                // though the request used the default category.
                categoryAdapter.setCategoryId(it.id)
            }
        )
        rvCategory.adapter = categoryAdapter

        recyclerView.adapter = adapter
        requestCategory()
        autoVisPinButton()
        AnalysisHelper.logEvent("AppCenter_FirstDateIdea_Page_View")
    }

    private fun requestCategory() {
        dataLoading.showLoading()
        ApiService.api.getFirstDateCategory()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                if (it.isNotEmpty()) {
                    //get first category that has children
                    val category = it.firstOrNull { !it.children.isNullOrEmpty() }
                    if (category != null) {
                        //select the first child of that category
                        categoryId = category.children[0].id
                        categoryAdapter.setCategoryId(categoryId)
                    }
                }
                // Drops children whose count is not positive before the list reaches the adapter.
                // This runs after the initial child was chosen.
                it.forEach { firstDateIdeaCategoryEntity ->
                    firstDateIdeaCategoryEntity.children = firstDateIdeaCategoryEntity.children.filter {
                        it.cnt > 0
                    }
                }
                //first request of list data
                requestData(1, isInit = true)
                categoryAdapter.setList(it)
            }, {
                // Retrying reloads the categories, which in turn reloads the list.
                dataLoading.showErrorView {
                    requestCategory()
                }
            }, {}))
    }

    private fun autoVisPinButton() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // An offset of zero means the list sits at its top, so the back-to-top button is
                // hidden.
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }
            }
        })
    }

    private fun report(item: FirstDateIdeaEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId.toString())
        }
    }

    private fun initSortData() {
        // Both branches show the chosen key in the label. A gender filter parses its value as a
        // Long for condition[gender] and clears the sort. Any other filter sends its value as the
        // sort and drops the gender condition.
        currentFilter.apply {
            if (isGender) {
                tvSort.text = string(com.ralrofen.common.R.string.sort_by_gender, key)
                sortGender = value.toLong()
                sortString = ""
            } else {
                tvSort.text = string(com.ralrofen.common.R.string.sort_by_gender, key)
                sortString = value
                sortGender = null
            }
        }
    }

    private fun showSortPopup(filterView: View) {
        AppCenterFilterPopup(
            this, filterView,
            filterList = filterManage.filterData(),
            currentSortTypeEntity = currentFilter,
            onChooseItem = {
                if (it.needGold && UserManager.getInstance().user?.isGold == false) {
                    goUpgrade(from = "Browse_Advanced_Filters_Banner")
                } else {
                    currentFilter = it
                    filterManage.saveFilter(it)
                    initSortData()
                    requestData(1)
                }
            },
            onDismiss = {
                ivSort.animate().rotation(360f)
            }
        ).show()
    }

    private fun requestData(pageNum: Int, isInit: Boolean = false) {
        currentPage = pageNum
        if (!isInit)
            showLoading()

        val params = mutableMapOf<String, String>()
        params["condition[category_id]"] = categoryId.toString()
        params["sort"] = sortString
        params["page"] = currentPage.toString()
        // Page size of 10, which matches the division by 10 in the page count below.
        params["offset"] = "10"
        if (ageRange.isNotEmpty()) {
            params["condition[ageRange]"] = ageRange
        }
        sortGender?.let { params["condition[gender]"] = it.toString() }

        ApiService.api.getFirstDateIdeaList(params)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                dataLoading.showContentView()
                // Only the initial load adds the age category, so later requests don't add it
                // again. For example, entries (2, 5) and (3, 4) become "20s" with id -98 and "30s"
                // with id -97, under a parent with a count of 9.
                if (it.ageRangeDate.isNotEmpty() && isInit) {
                    var totalAge = 0
                    val list = mutableListOf<CategoryChildrenEntity>()
                    it.ageRangeDate.forEach {
                        totalAge = totalAge.plus(it.ageCnt)

                        val childrenEntity = CategoryChildrenEntity(
                            category = "${it.ageRange * 10}s",
                            id = (AGE_SORT + (it.ageRange)),
                            cnt = it.ageCnt,
                            ageRange = it.ageRange
                        )
                        list.add(childrenEntity)
                    }
                    val ageCategoryEntity = FirstDateIdeaCategoryEntity("DATING IDEAS BY AGE", children = list, cnt = totalAge)
                    categoryAdapter.addData(ageCategoryEntity)
                }
                // Removes the current user's own ideas from the page before showing it.
                it.results.removeAll { it.userId == UserManager.getInstance().user?.userId }
                adapter.setList(it.results)
                adapter.notifyDataSetChanged()
                if (adapter.data.isNotEmpty()) {
                    tvNoticeTitle.gone()
                    recyclerView.visible()
                } else {
                    tvNoticeTitle.visible()
                    recyclerView.gone()
                }
                // The page control is hidden when the server reports no results.
                pageView.visible(it.count > 0)
                // The total page count is recomputed only for page 1, rounding up. For example, a
                // count of 23 gives 2 + 1 = 3 pages.
                if (pageNum == 1) {
                    val pageCount = it.count / 10 + if (it.count % 10 > 0) 1 else 0
                    pageView.setTotalPage(pageCount)
                    pageView.initPageComposite()
                }
                scrollToTop()
            }, {
                // The error view replaces the list only when nothing is shown yet. Otherwise the
                // current page stays visible.
                if (adapter.data.isEmpty()) {
                    dataLoading.showErrorView {
                        requestData(1)
                    }
                }
            }, {
                // The final callback hides the loading indicator that showLoading put up for
                // requests that aren't the initial one.
                dismissLoading()
            }))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in initView, so events stop reaching this activity once it is
        // destroyed.
        EventBusHelper.unregister(this)
    }

    private fun block(item: FirstDateIdeaEntity) {
        // The dialog's callback supplies the value passed as the second argument to blockUser.
        BlockUserDialog(this, {
            ApiService.api.blockUser(item.userId.toString(), it)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    // The posted event also reaches onUpdateUserStateEvent in this activity, which
                    // removes the blocked user's ideas. The cache entry below is removed whatever
                    // the result.
                    if (it.result) {
                        EventBusHelper.post(
                            UpdateUserStateEvent(
                                userId = item.userId.toString(),
                                isBlocked = 1
                            )
                        )
                    }
                    // remove cache
                    UserManager.getInstance().removeUserInfo(item.userId.toString())
                }, {
                    ToastUtils.textToast(it.message)
                }))
        }, reportAction = {
            report(item)
        }).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFirstIdeaLikeEvent(event: FirstIdeaLikeChangeEvent) {
        // Updates only the first idea from that user. A liked value of 0 lowers likeCnt by one,
        // and any other value raises it by one.
        adapter.data.firstOrNull { it.userId.toString() == event.userId }?.let {
            it.likedIdea = event.liked
            it.likeCnt += if (event.liked == 0) {
                -1
            } else {
                1
            }
            val index = adapter.data.indexOf(it)
            adapter.notifyItemChanged(index)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // With nothing listed there is nothing to remove, and the empty view is left alone.
        if (adapter.data.isEmpty()) return
        when (event.isBlocked) {
            1 -> {
                // Removes every idea from the blocked user. If none remain, the empty view is
                // shown.
                adapter.data.removeAll { it.userId.toString() == event.userId }
                adapter.notifyDataSetChanged()
                if (adapter.data.isEmpty()) {
                    dataLoading.showEmptyView()
                }
            }
        }
    }

    private fun scrollToTop() {
        // Resets the outer scroll position. It then expands the app bar only when its offset is
        // not already zero.
        scrollView.scrollTo(0, 0)
        (appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior?.let {
            if (it is AppBarLayout.Behavior) {
                if (it.topAndBottomOffset != 0) {
                    it.topAndBottomOffset = 0
                    appBarLayout.setExpanded(true, true)
                }
            }
        }
    }

    private val scrollView: NestedScrollView by bind(R.id.scrollView)

}
