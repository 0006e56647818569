/*
 * Shows the app center screen: a horizontally paged strip of the user's favorite apps, a vertical
 * list of the remaining apps ordered as "newest" or "most popular", and a keyword search over the
 * apps. Loading runs as a chain: needRequest, requestNewest, requestPopular, requestMyAppCenter,
 * then bindView. An empty result or a failure at any step shows an error view whose retry starts
 * the chain again at needRequest. Server items are matched against a resource id array and merged
 * into the shared entries of AppCenterManager.localCenterList, which are stored in appCenterMap
 * under sort keys 1 and 2. AppCenterManager.instance.myAppList holds the favorites, and the main
 * list is rebuilt as the selected map entry minus that list. EventBus events and badge LiveData
 * only redraw or rebuild the adapters from this shared state.
 */
package com.ralrofen.module_center

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.PageScrollTopInterface
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.entity.AppCenterEntity
import com.ralrofen.common.data.entity.AppCenterServiceEntity
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.dialog.ContestDialog
import com.ralrofen.common.event.ChangeAppCenterEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.UpdateAppReviewListEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.BottleBadgeManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.FixScrollLinearManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.view.scrollingpagerindicator.ScrollingPagerIndicator
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.intArray
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.toIntExt
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements PageScrollTopInterface through onScrollTop, which scrolls the activity's nest_scroll
 * view back to the top.
 */
class AppCenterFragment : BaseFragment(), PageScrollTopInterface {
    private val edit by bind<TextView>(R.id.edit)
    private val tvSort by bind<TextView>(R.id.tv_sort)
    private val tvSortTitle by bind<TextView>(R.id.tv_sort_title)
    private val arrow by bind<ImageView>(R.id.arrow)
    private val myAppEmpty by bind<TextView>(R.id.my_empty_tip)
    private val myAppContainer by bind<ConstraintLayout>(R.id.my_app_container)
    private val appCenterRecycler by bind<RecyclerView>(R.id.app_list)
    private val myAppsRecycler by bind<RecyclerView>(R.id.my_app_list)
    private val tvMyFavAppTitle by bind<TextView>(R.id.tvMyFavAppTitle)
    /**
     * Created in initAppList; until then it is null and updateMyAppsScroll does nothing.
     */
    private var myAppsLayoutManager: FixScrollLinearManager? = null
    private var myAppCenterLeftOffset = 0
    private var myAppIsExpand: Boolean = false
    private val normalPage by bind<LinearLayout>(R.id.normal_page)
    private val searchResultRecycler by bind<RecyclerView>(R.id.search_result)
    private val sortLayout by bind<LinearLayout>(R.id.btn)
    private val loadingView by bind<DataLoadingView>(R.id.loadingView)
    private val tvAllApp by bind<TextView>(R.id.tv_allApp)
    private val etChatSearch by bind<EditText>(R.id.etChatSearch)
    private val imgChatSearchClear by bind<ImageView>(R.id.imgChatSearchClear)
    private val scrollingPagerIndicator by bind<ScrollingPagerIndicator>(R.id.scrolling_pager_indicator)
    /**
     * Filled by requestNewest (key 1) and requestPopular (key 2). The `!!` lookups in bindView,
     * initAppList, requestMyAppCenter and onEvent need sortType to be 1 or 2 and the chain to have
     * reached requestMyAppCenter.
     */
    private var appCenterMap: MutableMap<Int, MutableList<AppCenterEntity>> = mutableMapOf() //1:newest 2:popular
    /**
     * Holds only the newest list, replaced on each successful requestNewest; search runs over
     * these entries.
     */
    private var allAppList: MutableList<AppCenterEntity> = mutableListOf()
    /**
     * Makes onResume log the page view event only once per fragment instance.
     */
    private var isAdd = false
    companion object {
        const val EXP_MAX_COUNT = 4
    }
    override val layoutResId: Int = R.layout.frg_app_center

    /**
     * The sort preference key is per user, with 1 as the default. With no user, the template
     * writes "null" into the key. The load chain is started here, before any adapter is bound.
     */
    override fun initView(root: View) {
        sortType = SharedPreferenceUtil.get(
            "${UserManager.instance.user?.userId}_KEY_APP_CENTER_SORT", 1
        )
        needRequest()
        etChatSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Only toggles the clear icon while text is present. Emptying the field also
                // returns to the normal page and drops the old results.
                changeViewStatus(s != null && s.isNotEmpty())
            }

        })
        // Returning true on blank input consumes the action, so nothing happens. After a search
        // the listener returns false, so the editor's default handling still runs.
        etChatSearch.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // 处理搜索逻辑或其他操作
                if (v.text.toString().trim().isEmpty()) {
                    return@setOnEditorActionListener true
                }
                searchApp()
            }
            false
        }
        // Starts with the clear icon hidden and the normal page showing.
        changeViewStatus(false)
        imgChatSearchClear.click {
            etChatSearch.text.clear()
        }
    }

    private var searchResultList = mutableListOf<AppCenterEntity>()
    /**
     * Switches to the result list first, then scores on the IO dispatcher inside
     * sortItemsByRelevance and fills the adapter back on the main thread. The keyword is the raw
     * field text, including any surrounding spaces.
     */
    private fun searchApp() {
        normalPage.gone()
        searchResultRecycler.visible()
        CoroutineScope(Dispatchers.Main).launch {
            val filteredAndSorted = allAppList.sortItemsByRelevance(
                etChatSearch.text.toString()
            )
            hiddenInputMethod()
            searchResultList = filteredAndSorted.toMutableList()
            searchAppCenterAdapter.setList(searchResultList)
        }
    }

    /**
     * Passing true only shows the clear icon; the result list becomes visible only through
     * searchApp. Passing false resets to the normal page with an empty result list.
     */
    private fun changeViewStatus(show: Boolean) {
        imgChatSearchClear.visible(show)
        if (!show) {
            normalPage.visible()
            searchResultRecycler.gone()
            searchAppCenterAdapter.setList(mutableListOf())
            searchResultList.clear()
        }
    }

    /**
     * Runs after requestMyAppCenter succeeds, once both sort lists and the favorites are known. It
     * binds the lists, then registers the LiveData observers and EventBus, so events sent before
     * this point are not received.
     */
    private fun bindView() {
        // The values "1" and "2" match the appCenterMap keys and the values sortType can take.
        val sortFilterList = mutableListOf(
            FilterSortTypeEntity().apply {
                key = "Newest"
                value = "1"
            },
            FilterSortTypeEntity().apply {
                key = "Most Popular"
                value = "2"
            },
        )
        tvSort.text = AppCenterManager.sortMap[sortType]
        sortLayout.click {
            AppCenterFilterPopup(requireActivity(),
                tvSortTitle,
                sortFilterList,
                sortFilterList.first { it.value == sortType.toString() },
                {
                    // Picking the option that is already selected does nothing.
                    if (it.value != sortType.toString()) {
                        sortType = it.value.toIntExt()
                        // toSet drops duplicate entries and keeps the map's order. minus then
                        // removes the favorites by equality, so the list never shows an app that
                        // is already a favorite.
                        val list = appCenterMap[sortType]!!.toSet()
                            .minus(AppCenterManager.instance.myAppList.toSet())
                        appCenterAdapter.setList(list)
                        tvSort.text = AppCenterManager.sortMap[sortType]
                    }
                },
                {
                    // Called when the popup is dismissed. Rotating to 360 degrees looks the same
                    // as the starting 0, so the arrow points back up.
                    arrow.animate().rotation(360f)
                }).show()
            // Flips the arrow while the popup is open.
            arrow.animate().rotation(180f)
        }
        initAppList()
        updateView()
        edit.visible(AppCenterManager.instance.myAppList.isNotEmpty())
        edit.click {
            go("/tabAppCenter/editAppCenter")
        }
        registerObserver()
        //get identify key
        getIdentifyKey()
        EventBusHelper.register(this)
    }

    /**
     * Both the first load and every retry enter here, so the whole chain is requested again from
     * the newest list.
     */
    private fun needRequest() {
        loadingView.showLoading()
        requestNewest()
    }

    /**
     * Both server lists pass through here, but only the first entity with a non-empty contestId is
     * used. When both lists carry the same contest, pendingContestIds stops the second fetch.
     */
    private fun updateContest(list: List<AppCenterServiceEntity>) {
        // Find the first entity that carries a contest id
        val contestEntity = list.firstOrNull { it.contestId.isNotEmpty() }

        if (contestEntity != null) {
            // Create a TypeEntity object with the hashtag id and description
            val tag = TypeEntity(contestEntity.hashtag.id.toLong(), contestEntity.hashtag.descr)
            // Set the contest ID and tag in the app center manager
            AppCenterManager.instance.blogContestId = contestEntity.contestId
            AppCenterManager.instance.blogContestTag = tag

            // Show the dialog of this contest if needed
            getContest(contestEntity.contestId)
        }
    }

    /**
     * Holds the contest ids already fetched or being fetched by this fragment. An id is removed on
     * error so that a later call can try again.
     */
    private val pendingContestIds = mutableSetOf<String>()

    private fun getContest(id: String) {
        // The flag is stored per contest id, defaults to true, and is set to false once the dialog
        // is shown, so each contest's dialog appears at most once.
        val open = SharedPreferenceUtil["show_contest_dialog_$id", true]
        // add returns false for an id that is already present, which skips a repeated request.
        if (!open || !pendingContestIds.add(id)) {
            return
        }
        ApiService.api.getContestList(2)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                try {
                    val contestEntity =
                        it.firstOrNull { item -> item.id == id }
                    // The dialog needs the has_help_fund resource flag, a non-empty id and isPopup
                    // equal to "0". An id that does not appear in the returned list shows nothing.
                    if (contestEntity != null && boolean(com.ralrofen.common.R.bool.has_help_fund) && contestEntity.id.isNotEmpty() && contestEntity.isPopup == "0") {
                        ContestDialog(
                            requireContext(),
                            contestEntity.id
                        ).show()
                        SharedPreferenceUtil.put("show_contest_dialog_$id", false)
                    }
                } catch (e: Exception) {
                    // Errors here are only printed. For example, requireContext throws
                    // IllegalStateException if the fragment is detached before the response
                    // arrives.
                    e.printStackTrace()
                }
            }, onError = {
                pendingContestIds.remove(id)
            }))
    }

    /**
     * Requests the newest list (argument 1). On success it requests the popular list, and on an
     * empty or failed result it shows the retry view.
     */
    private fun requestNewest() {
        ApiService.api.getAppCenterItems(1)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                if (it.isNotEmpty()) {
                    updateContest(it)
                    val realList = mutableListOf<AppCenterEntity>()
                    // Debug builds filter against the test id array and release builds against the
                    // normal one.
                    val arrays = if (AppUtil.isDebug()) intArray(com.ralrofen.common.R.array.app_centers_test) else intArray(
                        com.ralrofen.common.R.array.app_centers
                    )
                    // realList follows the server's order. Ids that are missing from the array, or
                    // that have no local entry, are dropped.
                    it.forEach { serviceData ->
                        if (serviceData.id in arrays) {
                            // The local entry is updated in place and reused. The newest list, the
                            // popular list and the favorites therefore hold the same objects,
                            // which is what lets minus and remove find them across lists.
                            val localCenter =
                                AppCenterManager.localCenterList.firstOrNull { center -> center.id == serviceData.id }
                            localCenter?.let {
                                // Entry 9 always keeps its local title. Any entry also keeps its
                                // local title and content when the server sends empty strings.
                                if (serviceData.id != 9) {
                                    if (serviceData.itemTitle.isNotEmpty()) {
                                        localCenter.title = serviceData.itemTitle
                                    }
                                }
                                if (serviceData.itemDetail.isNotEmpty()) {
                                    localCenter.content = serviceData.itemDetail
                                }
                                // The review count, review list and score are always taken from
                                // the server, even when they are empty.
                                localCenter.reviewCnt = serviceData.reviewCnt
                                localCenter.reviewList = serviceData.reviewList
                                localCenter.avgScore = serviceData.avgScore
                                realList.add(localCenter)
                            }
                        }

                    }
                    if (realList.isNotEmpty()) {
                        appCenterMap[1] = realList
                        allAppList.clear()
                        allAppList.addAll(realList)
                        // The popular list is requested only after the newest list produced at
                        // least one entry.
                        requestPopular()
                    } else {
                        loadingView.showErrorView {
                            // 点击重试
                            needRequest()
                        }
                    }
                } else {
                    loadingView.showErrorView {
                        // 点击重试
                        needRequest()
                    }
                }
            }, onError = {
                loadingView.showErrorView {
                    // 点击重试
                    needRequest()
                }
            }))
    }

    /**
     * Uses the same merge as requestNewest, with argument 2. Because the local entries are shared,
     * the review fields are overwritten again with this response's values.
     */
    private fun requestPopular() {
        ApiService.api.getAppCenterItems(2)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                if (it.isNotEmpty()) {
                    updateContest(it)
                    val realList = mutableListOf<AppCenterEntity>()
                    val arrays = if (AppUtil.isDebug()) intArray(com.ralrofen.common.R.array.app_centers_test) else intArray(
                        com.ralrofen.common.R.array.app_centers
                    )
                    it.forEach { serviceData ->
                        if (serviceData.id in arrays) {
                            val localCenter =
                                AppCenterManager.localCenterList.firstOrNull { center -> center.id == serviceData.id }
                            localCenter?.let {
                                if (serviceData.id != 9) {
                                    if (serviceData.itemTitle.isNotEmpty()) {
                                        localCenter.title = serviceData.itemTitle
                                    }
                                }
                                if (serviceData.itemDetail.isNotEmpty()) {
                                    localCenter.content = serviceData.itemDetail
                                }
                                localCenter.reviewCnt = serviceData.reviewCnt
                                localCenter.reviewList = serviceData.reviewList
                                localCenter.avgScore = serviceData.avgScore
                                realList.add(localCenter)
                            }
                        }
                    }
                    if (realList.isNotEmpty()) {
                        appCenterMap[2] = realList
                        requestMyAppCenter()
                    } else {
                        loadingView.showErrorView {
                            // 点击重试
                            needRequest()
                        }
                    }
                } else {
                    loadingView.showErrorView {
                        // 点击重试
                        needRequest()
                    }
                }
            }, onError = {
                loadingView.showErrorView {
                    // 点击重试
                    needRequest()
                }
            }))
    }

    /**
     * Rebuilds the favorites from the server's id list. Ids are looked up in the list for the
     * current sort type, and ids with no entry there are skipped. For example, ids 5, 3, 5 become
     * the favorites [5, 3] if both exist.
     */
    private fun requestMyAppCenter() {
        ApiService.api.getAppCenter()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = { appIds ->
                AppCenterManager.instance.myAppList.clear()
                val list = appCenterMap[sortType]!!
                appIds.distinct().forEach { id ->
                    val appCenterEntity = list.find { it.id == id.toInt() }
                    appCenterEntity?.let {
                        AppCenterManager.instance.myAppList.add(it)
                    }
                }
                loadingView.showContentView()
                bindView()
            }, onError = {
                loadingView.showErrorView {
                    // 点击重试
                    needRequest()
                }
            }))
    }

    /**
     * Takes the values 1 or 2, matching the appCenterMap keys. It is set from preferences in
     * initView and changed by the sort popup.
     */
    private var sortType = 1

    @SuppressLint("NotifyDataSetChanged")
    private fun viewMoreChange() {
        myAppCenterAdapter.notifyDataSetChanged()
    }

    /**
     * Registered only when the has_bottle_draft resource flag is set. Each badge or bottle count
     * change redraws both lists, and the observers follow the fragment's lifecycle.
     */
    private fun registerObserver() {
        if (boolean(com.ralrofen.common.R.bool.has_bottle_draft)) {
            BadgeManager.instance.badgeLiveData.observe(this) {
                appCenterAdapter.notifyDataSetChanged()
                myAppCenterAdapter.notifyDataSetChanged()
            }
            BottleBadgeManger.instance.beachCount.observe(this) {
                appCenterAdapter.notifyDataSetChanged()
                myAppCenterAdapter.notifyDataSetChanged()
            }
            BottleBadgeManger.instance.pickCount.observe(this) {
                appCenterAdapter.notifyDataSetChanged()
                myAppCenterAdapter.notifyDataSetChanged()
            }
            BottleBadgeManger.instance.throwCount.observe(this) {
                appCenterAdapter.notifyDataSetChanged()
                myAppCenterAdapter.notifyDataSetChanged()
            }
        }
    }

    private val myAppCenterAdapter by lazy {
        // Lazy, so requireContext runs on first use, in initAppList or updateView, after the
        // fragment is attached.
        NewMyAppCenterAdapter(requireContext())
    }

    private val appCenterAdapter by lazy {
        // Every callback is routed back to this fragment, so adding an app from this list goes
        // through addApp and the server update.
        AppCenterAdapter(
            add = {
                addApp(it)
            }, goToRateAppCenterPage = {
                goToRateAppCenterPage(it)
            }, goToReviewListPage = {
                goToReviewListPage(it)
            }, trackClickEvent = {
                trackClickEvent(it)
            }
        ).apply {
            val emptyView = UIHelper.inflate(
                requireActivity(), R.layout.layout_app_center_empty_view
            )
            emptyView.findViewById<TextView>(R.id.no_more_tip).buildSpannableString {
                addText(
                    "You've added all features to your favorites. More interesting features are coming soon. ",
                    true
                )
            }
            // The empty view appears when every app has been added to the favorites.
            setEmptyView(emptyView)
        }
    }

    @SuppressLint("NotifyDataSetChanged", "SetTextI18n")
    private fun updateView() {
        val myAppsCount = myAppCenterAdapter.itemCount
        // The page indicator is shown only when the strip has more than one item.
        scrollingPagerIndicator.visible(myAppsCount > 1)
        myAppEmpty.visible(AppCenterManager.instance.myAppList.isEmpty())
        myAppContainer.visible(AppCenterManager.instance.myAppList.isNotEmpty())
        if (appCenterAdapter.data.isEmpty()) {
            tvAllApp.gone()
        } else {
            if (AppCenterManager.instance.myAppList.isEmpty()) {
                tvAllApp.visible()
                tvAllApp.text = string(R.string.app_center_all_apps)
            } else {
                tvAllApp.visible()
                tvAllApp.text = string(R.string.app_center_all_apps)
            }
        }
        // Keeps the header at a fixed 15 size.
        tvAllApp.keepOriginTextSize(15f)

        sortLayout.visible(!appCenterAdapter.hasEmptyView())
        appCenterAdapter.notifyDataSetChanged()
        myAppCenterAdapter.notifyDataSetChanged()
        edit.visible(AppCenterManager.instance.myAppList.isNotEmpty())

        viewMoreChange()
        val appCenterCount = appCenterAdapter.data.size
        // Runs after the empty-view check above, so this call decides the sort bar's final
        // visibility: it is shown only with at least two remaining apps.
        sortLayout.visible(appCenterCount > 1)
        updateMyAppsScroll()
        initDeveloperContainer()
        // For example, with 3 favorites the title reads "<title> (3)".
        tvMyFavAppTitle.text = if (AppCenterManager.instance.myAppList.size > 0) {
            string(com.ralrofen.common.R.string.my_fav_apps_showing_profile) + " (${AppCenterManager.instance.myAppList.size})"
        } else {
            string(com.ralrofen.common.R.string.my_fav_apps_showing_profile)
        }
    }

    /**
     * Jumps the strip to a far position with the saved left offset; with zero or one favorite it
     * does not move. The target is always a multiple of itemCount above 500. For example, 3 items
     * give a multiplier of 500 / 3 + 1 = 167 and position 501.
     */
    private fun updateMyAppsScroll() {
        val itemCount = AppCenterManager.instance.myAppList.size
        if (itemCount <= 1) return
        val totalItems = 500
        val offsetMultiplier = (totalItems / itemCount) + 1
        myAppsLayoutManager?.scrollToPositionWithOffset(
            itemCount * offsetMultiplier, myAppCenterLeftOffset
        )
    }

    private fun addApp(bean: AppCenterEntity) {
        // Marks the favorites as expanded and redraws the strip before the server call.
        myAppIsExpand = true
        viewMoreChange()
        updateAppCenter(bean)
    }

    private fun updateAppCenter(bean: AppCenterEntity) {
        // Only ids 42 and 46 log an analytics event; other ids log nothing here.
        when (bean.id) {
            42 -> {
                AnalysisHelper.logEvent("AppCenter_Mi_AddButton_Click")
            }

            46 -> {
                AnalysisHelper.logEvent("AppCenter_Bi_OpenButton_Click")
            }
        }
        // Sends the new id first, followed by the current favorites. For example, adding 7 with
        // favorites [3, 5] sends "7,3,5".
        val list = mutableListOf<Int>()
        list.add(bean.id)
        AppCenterManager.instance.myAppList.forEach {
            list.add(it.id)
        }
        // The local list changes only when the server accepts the update. On error a toast is
        // shown and nothing moves.
        ApiService.api.updateAppCenter(list.joinToString(","))
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                AppCenterManager.instance.myAppList.add(0, bean)
                edit.visible(AppCenterManager.instance.myAppList.isNotEmpty())
                appCenterAdapter.remove(bean)
                updateView()
                onScrollTop()
                changeViewStatus(false)
                etChatSearch.setText("")
            }, onError = {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * Makes the favorites strip stop on one page at a time; it is attached in initAppList.
     */
    private val myAppPagerSnapHelper = PagerSnapHelper()

    /**
     * Sets up all three lists. It runs once from bindView, after appCenterMap is filled.
     */
    private fun initAppList() {
        // The list lives inside a NestedScrollView, so it does not scroll by itself
        appCenterRecycler.layoutManager = object : LinearLayoutManager(requireActivity()) {
            // Turning off vertical scrolling leaves the scrolling to the NestedScrollView.
            override fun canScrollVertically(): Boolean = false
        }
        // Subtracting the favorite set removes every occurrence of each favorite from the sort
        // list.
        val list = appCenterMap[sortType]!!.minus(AppCenterManager.instance.myAppList.toSet())
        appCenterAdapter.setList(list)
        appCenterRecycler.adapter = appCenterAdapter

        searchResultRecycler.layoutManager = LinearLayoutManager(requireActivity())
        searchResultRecycler.adapter = searchAppCenterAdapter
        // searchFooterView is assigned here, so it is only available after bindView.
        searchFooterView = UIHelper.inflate(searchResultRecycler.context, R.layout.layout_search_app_footer)
        searchFooterView.findViewById<TextView>(R.id.tv_empty_view_message).buildSpannableString {
            val content = string(com.ralrofen.common.R.string.search_app_footer_content)
            // The tappable span runs from two characters after the first "?" to the end. For text
            // like "Missing one? Tell us", the span is "Tell us". Without any "?", indexOf returns
            // -1 and the span starts at index 1.
            addTextByIndex(
                content, content.indexOf("?") + 2, content.length, false
            ) {
                config(Color.BLACK, isBold = false) {
                    go("/setting/feedback") {
                        withBoolean("key_contain_developer", true)
                    }
                }
            }
        }
        searchAppCenterAdapter.addFooterView(searchFooterView)

        // My apps scroll horizontally, one page at a time
        myAppsLayoutManager = FixScrollLinearManager(requireActivity(), RecyclerView.HORIZONTAL, false)
        myAppsRecycler.layoutManager = myAppsLayoutManager
        myAppsRecycler.adapter = myAppCenterAdapter
        myAppPagerSnapHelper.attachToRecyclerView(myAppsRecycler)
        // This decoration adds no offsets and draws nothing.
        myAppsRecycler.addItemDecoration(object : RecyclerView.ItemDecoration() {})

        edit.visible(AppCenterManager.instance.myAppList.isNotEmpty())
        // The indicator follows the favorites strip's scroll position.
        scrollingPagerIndicator.attachToRecyclerView(myAppsRecycler)
    }

    private val searchAppCenterAdapter by lazy {
        // Uses the same callbacks as the main list, so adding an app from a search result also
        // clears the search once the add succeeds.
        AppCenterAdapter(
            add = {
                addApp(it)
            }, goToRateAppCenterPage = {
                goToRateAppCenterPage(it)
            }, goToReviewListPage = {
                goToReviewListPage(it)
            }, trackClickEvent = {
                trackClickEvent(it)
            }
        ).apply {
            val emptyView = UIHelper.inflate(
                requireActivity(), com.ralrofen.moment.R.layout.layout_search_app_center_empty
            )
            emptyView.findViewById<TextView>(R.id.tv_empty_view_message).buildSpannableString {
                val content = string(com.ralrofen.common.R.string.search_app_empty_content)
                addTextByIndex(content, content.indexOf("?") + 2, content.length, false) {
                    config(Color.BLACK, isBold = false) {
                        go("/setting/feedback") {
                            withBoolean("key_contain_developer", true)
                        }
                    }
                }
            }
            // Shown when no app scores above zero for the keyword.
            setEmptyView(emptyView)
        }
    }
    /**
     * Reading this before initAppList throws UninitializedPropertyAccessException.
     */
    lateinit var searchFooterView: View
    private fun goToRateAppCenterPage(appCenterId: Int) {
        // Does nothing when the fragment has no activity.
        activity?.let {
            val openUserInfoIntent =
                Intent(it, RateAppCenterActivity::class.java)
            openUserInfoIntent.putExtra(
                "RATE_APP_CENTER_OPEN_FROM",
                "OPEN_FROM_APP_CENTER_LIST"
            )
            openUserInfoIntent.putExtra("APP_CENTER_ITEM_ID", appCenterId)
            startActivity(openUserInfoIntent)
        }
    }

    private fun goToReviewListPage(appCenterId: Int) {
        // Does nothing when the fragment has no activity. Only the item id is passed.
        activity?.let {
            val openUserInfoIntent =
                Intent(it, AppCenterReviewListActivity::class.java)
            openUserInfoIntent.putExtra("APP_CENTER_ITEM_ID", appCenterId)
            startActivity(openUserInfoIntent)
        }
    }

    /**
     * Fetches a key only when none is cached. It clears all WebView cookies first, then stores the
     * "key" value from the response. A failure is ignored and leaves the cache empty, so a later
     * call tries again.
     */
    private fun getIdentifyKey() {
        val cacheKey = SharedPreferenceUtil["key_identify_key_(user_id)", ""]
        if (cacheKey.isEmpty()) {
            CookieManager.getInstance().removeAllCookies { }
            ApiService.api.getIdentifyKey()
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(onSuccess = {
                    SharedPreferenceUtil.put("key_identify_key_(user_id)", it["key"])
                }, onError = {
                }))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ChangeAppCenterEvent) {
        myAppCenterAdapter.notifyDataSetChanged()
        val list =
            appCenterMap[sortType]!!.minus(AppCenterManager.instance.myAppList.toSet())
        appCenterAdapter.data.clear()
        appCenterAdapter.setList(list)
        appCenterAdapter.notifyDataSetChanged()
        edit.visible(AppCenterManager.instance.myAppList.isNotEmpty())
        updateView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateAppReviewListEvent(event: UpdateAppReviewListEvent) {
        AppCenterManager.instance.myAppList.forEach {
            if (it.id == event.appCenterItemId) {
                it.avgScore = event.avgScore
                it.reviewCnt = event.reviewCount
            }
        }
        myAppCenterAdapter.notifyDataSetChanged()

        appCenterAdapter.data.forEach {
            if (it.id == event.appCenterItemId) {
                it.avgScore = event.avgScore
                it.reviewCnt = event.reviewCount
            }
        }
        appCenterAdapter.notifyDataSetChanged()

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        // Only redraws both lists; no data is changed.
        myAppCenterAdapter.notifyDataSetChanged()
        appCenterAdapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        // Pairs with the register call in bindView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Hidden for good once the user taps close, because the per-user flag stays true. Otherwise
     * the close button and the tips text are bound again on each updateView.
     */
    private fun initDeveloperContainer() {
        val container = findViewById<LinearLayout>(R.id.developContainer)
        val open =
            SharedPreferenceUtil["${UserManager.instance.user?.userId}_close_app_center_develop", false]
        if (!open) {
            findViewById<ImageView>(R.id.close_developer).click {
                SharedPreferenceUtil.put("${UserManager.instance.user?.userId}_close_app_center_develop", true)
                container.gone()
            }

            findViewById<TextView>(R.id.develop_tips).buildSpannableString {
                // Builds "Please", a "contact us" link that opens feedback with the developer
                // flag, and then the be_a_developer text.
                addText("Please", true)
                addText("contact us", true) {
                    config(color(com.ralrofen.common.R.color.text_theme), true, false, fontRes = null) {
                        go("/setting/feedback") {
                            withBoolean("key_contain_developer", true)
                        }
                    }
                }
                addText(string(R.string.be_a_developer), true)
            }
        } else {
            container.gone()
        }
    }

    override fun onScrollTop() {
        // Looks the view up in the activity, not in this fragment's view; nothing happens when it
        // is missing.
        val scrollView =
            activity?.findViewById<NestedScrollView>(R.id.nest_scroll)
        scrollView?.scrollTo(0, 0)
    }

    /**
     * Sends the click and ignores both the result and any error.
     */
    private fun trackClickEvent(appCenterItemId: Int) {
        ApiService.api.trackAppCenterEvent(appCenterItemId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
            }, onError = {
            }))

    }
    /**
     * Matching is a case-insensitive substring test. A match in both title and content scores 3,
     * title only 2, content only 1, and no match 0.
     */
    private fun relevanceScore(item: AppCenterEntity, keyword: String): Int {
        val titleMatch = item.title.contains(keyword, ignoreCase = true)
        val contentMatch = item.content.contains(keyword, ignoreCase = true)

        var score = 0
        if (titleMatch) score += 2 // 给标题匹配更高权重
        if (contentMatch) score += 1 // 给内容匹配较低权重

        return score
    }
    private suspend fun List<AppCenterEntity>.sortItemsByRelevance(keyword: String): List<AppCenterEntity> {
        // Only apps scoring above zero are kept. sortedByDescending is stable, so apps with equal
        // scores keep their order from allAppList.
        return withContext(Dispatchers.IO) {
            // Keep the matching apps, best matches first
            this@sortItemsByRelevance
                .map { it to relevanceScore(it, keyword) }
                .filter { it.second > 0 }
                .sortedByDescending { it.second }
                .map { it.first }
        }
    }

    override fun onResume() {
        super.onResume()
        // The analytics event is logged on the first resume only, not on later returns to the
        // page.
        if (!isAdd) {
            isAdd = true
            AnalysisHelper.logEvent("AppCenter_Page_View")
        }
    }

}
