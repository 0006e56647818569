/*
 * Drives a paged list of user profiles. The stored search filter becomes query parameters, results
 * are filtered, and placeholder items with negative ids are mixed in for upgrade, renew and
 * verification banners before the base list fragment shows them. Pages are requested by the
 * pull-to-refresh and load-more listener. They are also requested when the shared
 * SearchListUserProfileManager's currentIndex nears the end of its list; isLoadingMore is set true
 * on that request and false in onRequestFinish. Bus events for payment, expiry, filter changes,
 * income verification and user state reload the list or patch the adapter data; registration
 * starts in initListView and ends in onDestroyView. A sort popup, the filter screen, a
 * location-permission child fragment and the rate-us and viewed-me dialogs all read the same page
 * state.
 */
package com.ralrofen.discover.fragment

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.BrowseLocationType
import com.ralrofen.common.data.SearchFilterManager
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.FilterPopupWindow
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.event.ClickDiscoverLocationPermissionEvent
import com.ralrofen.common.event.GoToRenewPageEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.event.UpdateHideFromSearchEvent
import com.ralrofen.common.event.UpdateSearchFilterEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.event.VerifyIncomeSuccessEvent
import com.ralrofen.common.manager.CustomLocationManager
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.manager.SearchListUserProfileManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.manager.showedToday
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.discover.R
import com.ralrofen.discover.adapter.SearchListAdapter
import com.ralrofen.discover.dialog.ViewedMeDialog
import com.ralrofen.discover.net.DiscoverApiService
import com.ralrofen.discover.provider.IFilterProvider
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

import io.reactivex.Flowable

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class BigSearchFragment : BaseListFragment<ListUserEntity>() , IFilterProvider{

    override val layoutResId: Int get() {
        return R.layout.fragment_search
    }


    /**
     * Reset to false in onResume; while it is true, showViewedMeDialog does nothing.
     */
    private var clickFilter = false

    /**
     * Id given to the most recently inserted upgrade or renew placeholder. Its last position in
     * adapter.data anchors the spacing of the next page's banners. It is cleared on the first
     * page.
     */
    private var lastUpId: String? = null
    private val vFilter: View by bind(R.id.vFilter)

    private val rvSort: RecyclerView by bind(R.id.rvSort)

    /**
     * Filled by requestViewedMeList after page 2 finishes for non-gold users, and read by
     * showViewedMeDialog.
     */
    private var viewedMeList: List<ListUserEntity> = emptyList()

    /**
     * Users hidden from search while this page was in the background. They are removed from the
     * adapter in one pass on the next onResume rather than at once.
     */
    private var tmpRemoveUserList = mutableListOf<ListUserEntity>()

    override fun initListView() {
        // Paired with unregister in onDestroyView, so the event handlers only run while the view
        // exists.
        EventBusHelper.register(this)
        initSortList()
        vFilter.click {
            go("/discover/srarchFilter")
        }
        showLocationPermission()

        // Prefetch: when the shared current index comes within 3 of the shared list's size, the
        // next page is requested. Example: 20 entries at index 17 gives 3, so pageNum goes up and
        // a request is sent; index 16 gives 4 and nothing happens. isLoadingMore blocks repeat
        // triggers until onRequestFinish clears it.
        SearchListUserProfileManager.getInstance().currentIndex.observe(this) {
            val list = SearchListUserProfileManager.getInstance().listUserEntities.value
            if (list != null && list.size > 0) {
                val lastIndex = list.size
                val lastIndexError = lastIndex - it
                if (lastIndexError <= 3 && SearchListUserProfileManager.getInstance().isLoadingMore.value != true) {
                    pageNum++
                    httpRequest(pageNum)
                    SearchListUserProfileManager.getInstance().isLoadingMore.value = true
                }
            }
        }
        AnalysisHelper.logEvent("Discover_Page_View")
    }

    private fun initSortList() {
        rvSort.gone()
    }

    /**
     * Reloads from page 1. With no data yet, it shows the loading view and requests directly.
     * Otherwise it scrolls to the top and lets autoRefresh trigger onRefresh, which calls
     * httpRequest(1). It does nothing before the adapter exists.
     */
    private fun refresh() {
        if (isAdapterInitialized) {
            if (adapter.data.isEmpty()) {
                adapter.setEmptyView(loadingView)
                httpRequest(1)
            } else {
                setCanRefreshOrLoadMore(true)
                rvList.scrollToPosition(0)
                srlContent.autoRefresh()
            }
        }
    }


    override fun initView(root: View) {
        super.initView(root)
        initPaymentPlan()
        // Replaces the base listener so that load-more also checks the rate-us dialog.
        srlContent.setOnRefreshLoadMoreListener(defaultOnRefreshLoadMoreListener())

        ivFilterSort.click {
            val location = IntArray(2)
            it.getLocationOnScreen(location)
            showSortPop(it, location)
        }
    }

    private val ivFilterSort: ImageView by bind(R.id.iv_filter_sort)

    private fun showSortPop(filterView: View, location: IntArray) {
        // Ignored while a request is running, so the sort can't be changed mid-load.
        if (isRequesting) return
        // Places the popup directly under the anchor: x is the anchor's left edge, and y is its
        // top plus its measured height.
        sortPopupWindow.showAtLocation(filterView, Gravity.NO_GRAVITY, location[0], location[1] + filterView.measuredHeight)
        // Highlights the stored sort, or the default sort when none has been chosen.
        sortPopupWindow.notifyChoosePosition(SearchFilterManager.getInstance().searchFilterEntity.filterSortEntity ?: SearchFilterManager.getInstance().getNormalSortEntity())
        // Dims the window while the popup is open; the popup's dismiss listener sets alpha back to
        // 1.
        requireActivity().window.attributes = (requireActivity().window.attributes.apply {
            alpha = 0.9f
        })
    }

    private fun initPaymentPlan() {
        // Any change to the half-price promo state redraws every row.
        PaymentPlanManager.getInstance().isInHalfPricePromo.observe(this) {
            adapter.notifyDataSetChanged()
        }
        UserManager.getInstance().autoRenewLiveData.observe(this) {
            if (it != null && it == 1) {
                // auto-renew is on, so the renew banners are no longer needed
                val iterator = adapter.data.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next().userId == "-13") {
                        iterator.remove()
                    }
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun createAdapter(): SearchListAdapter {
        // The lambda given to the adapter posts GoToRenewPageEvent, then opens the subscription
        // URL from resources in whatever app handles ACTION_VIEW.
        val adapter = SearchListAdapter(this) {
            EventBusHelper.post(GoToRenewPageEvent())
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(string(com.ralrofen.common.R.string.label_play_store_subscription_url))
            }.run {
                startActivity(this)
            }
        }
        adapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position) as ListUserEntity
            if (item.userId == "-1") {
                doCertifiedMillionaireTypeClick()
            } else {
                // Only items still in dataList with a positive numeric id open a profile; clicks
                // on other placeholder items do nothing.
                val profileIndex = dataList.indexOf(item)
                if (profileIndex != -1) {
                    if (item.userId.toInt() > 0)
                    goProfile(
                        item.userId, from = "Browse"
                    )
                }
            }
        }
        return adapter
    }

    override fun httpRequest(pageNum: Int) {
        val searchFilterEntity = SearchFilterManager.getInstance().searchFilterEntity
        // Location is only resolved for the first page under CURRENT_LOCATION; later pages reuse
        // the coordinates already stored in the filter.
        if (pageNum == START_PAGE_NUM && searchFilterEntity.locationType == BrowseLocationType.CURRENT_LOCATION) {
            val customLocationManager = CustomLocationManager(activity as BaseActivity)
            if (customLocationManager.canLocation()) {
                // Latitude 0.0 means no coordinates yet. The device location is fetched and the
                // request is sent from the callback even when no location comes back; in that case
                // the filter is left unchanged.
                if (searchFilterEntity.locationType == BrowseLocationType.CURRENT_LOCATION && searchFilterEntity.latitude == 0.0) {
                    customLocationManager.updateLocation({ locationAndGPSEntity ->
                        if (locationAndGPSEntity != null) {
                            searchFilterEntity.latitude = locationAndGPSEntity.lat
                            searchFilterEntity.longitude = locationAndGPSEntity.lon
                            SearchFilterManager.getInstance().searchFilterEntity =
                                searchFilterEntity
                        }
                        super.httpRequest(pageNum)
                    })
                } else {
                    super.httpRequest(pageNum)
                }
            } else {
                // Without location access, the filter switches to REGION. When no country is set,
                // it is filled from the user's own country, state and city. It is saved back, so
                // later requests and pages use it too.
                searchFilterEntity.locationType = BrowseLocationType.REGION
                if (searchFilterEntity.countryId.isEmpty()) {
                    val user = UserManager.getInstance().user
                    if (user != null) {
                        searchFilterEntity.countryId = user.location.countryId
                        searchFilterEntity.stateId = user.location.stateId
                        searchFilterEntity.cityId = user.location.cityId
                    }
                }
                SearchFilterManager.getInstance().searchFilterEntity = searchFilterEntity
                super.httpRequest(pageNum)
            }
        } else {
            super.httpRequest(pageNum)
        }
    }

    override fun processData(it: List<ListUserEntity>): List<ListUserEntity> {
        // Drops profiles flagged isHideProfile before they reach the adapter.
        return it.filter{!it.isHideProfile}.toMutableList()
    }

    override fun defaultOnRefreshLoadMoreListener(): OnRefreshLoadMoreListener {
        return object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                httpRequest(1)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Checked before pageNum is incremented, so it sees the number of the page already
                // loaded.
                showRateUsDialog()

                pageNum++
                httpRequest(pageNum)
            }
        }
    }

    override fun createRequest(): Flowable<HttpResult<List<ListUserEntity>>> {
        // Works on a copy, so clearing fields for the request leaves the stored filter untouched.
        val searchFilterEntity = SearchFilterManager.getInstance().searchFilterEntity.copy()
        // ANYWHERE clears both the region and the coordinates, CURRENT_LOCATION clears only the
        // region, and REGION clears only the coordinates. The server therefore gets at most one
        // kind of location.
        if (searchFilterEntity.locationType == BrowseLocationType.ANYWHERE || searchFilterEntity.locationType == BrowseLocationType.CURRENT_LOCATION) {
            searchFilterEntity.country = ""
            searchFilterEntity.countryId = ""
            searchFilterEntity.state = ""
            searchFilterEntity.stateId = ""
            searchFilterEntity.city = ""
            searchFilterEntity.cityId = ""
            if (searchFilterEntity.locationType == BrowseLocationType.ANYWHERE) {
                searchFilterEntity.latitude = 0.0
                searchFilterEntity.longitude = 0.0
            }
        } else if (searchFilterEntity.locationType == BrowseLocationType.REGION) {
            searchFilterEntity.latitude = 0.0
            searchFilterEntity.longitude = 0.0
        }
        val searchParams = searchFilterEntity.getMap()
        searchParams["page"] = pageNum.toString()


        // When the income filter is shown and set, an income from 23 to 32 inclusive is sent as a
        // range capped at 32, and any other value is sent as a lower bound. Example: 25 gives
        // "range:25,32", and 40 gives "gte:40".
        if (boolean(com.ralrofen.common.R.bool.is_filter_income_showing)) {
            if (searchFilterEntity.income != 0L) {
                if (searchFilterEntity.income >= 23 && searchFilterEntity.income <= 32) {
                    searchParams["find[income]"] = "range:" + searchFilterEntity.income + "," + 32
                } else {
                    searchParams["find[income]"] = "gte:" + searchFilterEntity.income
                }
            }
        }
        // Only the first page carries refresh=1.
        if (pageNum == START_PAGE_NUM) {
            searchParams["refresh"] = "1"
        }

        // A boolean resource picks the endpoint; both endpoints take the same parameter map.
        return if (boolean(com.ralrofen.common.R.bool.search_use_new_api)) {
            DiscoverApiService.api.newSearch(searchParams)
        } else {
            DiscoverApiService.api.search(searchParams)
        }
    }

    override fun onRequestFinish() {
        // Each time page 2 finishes, the viewed-me list is fetched, but only when a user exists
        // and is not gold.
        if (pageNum == 2) {
            if (UserManager.getInstance().user?.isGold == false) {
                requestViewedMeList()
            }
        }
        // Clears the flag set by the currentIndex observer so it can trigger the next page.
        SearchListUserProfileManager.getInstance().isLoadingMore.value = false
    }

    // Upgrade banners go after the first 8 profiles, then after every 12 more.
    override fun processDataBeforeAddInAdapter(it: List<ListUserEntity>): List<ListUserEntity> {
        // Publishes dataList to the shared manager whose size the prefetch observer compares
        // against.
        SearchListUserProfileManager.getInstance().listUserEntities.value = dataList
        // A first page restarts both the banner spacing and the banner rotation.
        if (pageNum == START_PAGE_NUM) {
            lastUpId = null
            upgradeIndex = 0
        }
        val mutableList = it.toMutableList()
        // days left until the membership expires, at least 1
        val noGoldUntilText =
            (((UserManager.getInstance().user?.expiredDate
                ?: 0L) * 1000L - System.currentTimeMillis()) / DateUtils.ONE_DAY_TIME).let {
                // Integer division truncates, so 2.5 days left gives 2. Less than a day gives 0,
                // which is raised to 1.
                if (it == 0L) 1L else it
            }
        // Gold users with auto-renew off get renew banners instead of upgrade banners once close
        // to expiry: 3 days or less after a weekly payment, 7 days or less otherwise.
        val isNeedNoGoldList = if (UserManager.getInstance().user?.lastPaymentIsWeek() == true) {
            UserManager.getInstance().user?.autoRenew == 0 && UserManager.getInstance().user?.isGold == true && noGoldUntilText <= 3
        } else {
            UserManager.getInstance().user?.autoRenew == 0 && UserManager.getInstance().user?.isGold == true && noGoldUntilText <= 7
        }
        // Non-gold users get upgrade banners, near-expiry gold users get renew banners, and other
        // gold users get none. A user must exist at this point.
        if (!UserManager.getInstance().user!!.isGold || isNeedNoGoldList) {
            val upgradeItem = ListUserEntity().apply {
                if (lastUpId != null) {
                    userId = lastUpId!!
                }
            }
            val lastUpIdIndex = adapter.data.indexOfLast { it.userId == lastUpId }
            // With no earlier banner, the first one goes at index 8 of the new page minus the
            // adapter's current size; otherwise it goes 12 items after the last banner. Example:
            // 32 items in the adapter with the last banner at 21 leaves 10 after it, so the index
            // is 12 - 10 = 2 in the new page.
            var index = if (lastUpIdIndex == -1) {
                8 - adapter.data.size
            } else {
                12 - (adapter.data.size - lastUpIdIndex - 1)
            }
            // too few items to reach the banner position: insert nothing
            if (mutableList.size > index) {
                lastUpId = if (isNeedNoGoldList) "-13" else getUpgradeId()
                upgradeItem.userId = lastUpId!!
                mutableList.add(index, upgradeItem)
                // Each further banner goes 13 slots on: 12 profiles plus the banner. Example: 30
                // new items and a first banner at 8 make 31; 8 + 12 < 31, so another goes at 21,
                // making 32; 21 + 12 = 33 is not below 32, so the loop stops.
                while (index + 12 < mutableList.size) {
                    index += 13
                    val nextUpgradeItem = ListUserEntity()
                    // Every banner in a page uses the same kind: "-13" for renew, otherwise the
                    // next id from the rotation.
                    lastUpId = if (isNeedNoGoldList) "-13" else getUpgradeId()
                    nextUpgradeItem.userId = lastUpId!!
                    mutableList.add(index, nextUpgradeItem)
                }
            }
        }

        // A non-empty page with fewer than 30 entries, banners included, gets a "-2" item appended
        // at its end.
        if (pageNum >= 1 && mutableList.isNotEmpty() && mutableList.size < 30) {
            mutableList.add(
                ListUserEntity().apply {
                    userId = "-2"
                }
            )
        } else if (pageNum == START_PAGE_NUM && mutableList.isNotEmpty() && mutableList.size < 11) {
            mutableList.add(
                ListUserEntity().apply {
                    userId = "-7"
                }
            )
        }

        // On the first page, gold users without verified or pending income get a "-1" item at
        // certifiedBannerPosition when the resource flag asks for it. The list needs at least 2
        // entries for this.
        if (pageNum == START_PAGE_NUM && UserManager.getInstance().user?.isGold == true) {
            if (UserManager.getInstance().user?.incomeVerifiedOrPending() == false && boolean(com.ralrofen.common.R.bool.browse_need_verified_list)) {
                if (mutableList.size > certifiedBannerPosition) {
                    mutableList.add(
                        certifiedBannerPosition,
                        ListUserEntity().apply {
                            userId = "-1"
                        }
                    )
                }
            }
        }


        return mutableList
    }


    /**
     * Index of the "-1" item, shared by the insertion and by the removal in
     * onVerifyIncomeSuccessEvent.
     */
    private val certifiedBannerPosition = 1

    /**
     * The checks run in order, and each one ends the flow. Income below the resource minimum (0
     * when there is no user) asks the user to edit income. No photos asks for an upload. Only
     * after both pass does the income verification screen open, with type -1 or 3 chosen by a
     * resource flag.
     */
    private fun doCertifiedMillionaireTypeClick() {
        if ((UserManager.getInstance().user?.income ?: 0L) < int(com.ralrofen.common.R.integer.minimum_income_certified)) {
            CustomAlertDialog(
                requireContext(),
                content = string(com.ralrofen.common.R.string.tips_verify_least),
                rightText = string(com.ralrofen.common.R.string.label_ok),
                rightBtnColor = com.ralrofen.common.R.color.text_theme,
                rightAction = {
                    go("/user/editProfile") {
                        withBoolean("choose_income", true)
                    }
                },
            ).show()
            return
        }
        if ((UserManager.getInstance().user?.photos?.size ?: 0) <= 0) {
            showUploadMainPhotoDialog()
            return
        }
        go("/user/verifyIncome", context) {
            withInt(
                "Income_Verify_Type",
                if (boolean(com.ralrofen.common.R.bool.browse_need_verified_list_by_gender)) -1 else 3
            )
        }
    }

    /**
     * Counts picks from upgradeBanner; reset to 0 on each first page.
     */
    private var upgradeIndex = 0

    /**
     * Built once: "-10", then "-12" if video chat is enabled, then "-11", so it has 2 or 3
     * entries.
     */
    private val upgradeBanner: ArrayList<String> by lazy {
        arrayListOf("-10").apply {
            if (boolean(com.ralrofen.common.R.bool.need_video_chat)) {
                add("-12")
            }
            add("-11")
        }
    }

    /**
     * Cycles through upgradeBanner by upgradeIndex modulo its size, then increments the index.
     * With 3 entries the ids go "-10", "-12", "-11", "-10"; with 2 they alternate between "-10"
     * and "-11".
     */
    private fun getUpgradeId() =
        when {
            (upgradeIndex % upgradeBanner.size == 0) -> {
                upgradeBanner[0]
            }
            (upgradeIndex % upgradeBanner.size == 1) -> {
                upgradeBanner[1]
            }
            (upgradeIndex % upgradeBanner.size == 2) -> {
                upgradeBanner[2]
            }
            else -> {
                "-10"
            }
        }.apply {
            upgradeIndex++
        }

    private fun showUploadMainPhotoDialog() {
        CustomAlertDialog(
            requireContext(),
            content = string(com.ralrofen.common.R.string.verify_profile_need_photo_tips),
            rightText = string(com.ralrofen.common.R.string.label_ok),
            rightBtnColor = com.ralrofen.common.R.color.text_theme,
            canceledOutSide = false,
            rightAction = {
                go("/user/managePhoto") {
                    withBoolean("jump_to_add", true)
                }
                AnalysisHelper.logEvent("Discover_Certified_Upload_Photo")
            },
        ).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVerifyIncomeSuccessEvent(event: VerifyIncomeSuccessEvent) {
        // Removes the "-1" item only if it still sits at its fixed position, and notifies just
        // that row.
        adapter.data.apply {
            if (this.size > certifiedBannerPosition) {
                if (this[certifiedBannerPosition].userId == "-1") {
                    removeAt(certifiedBannerPosition)
                    adapter.notifyItemRemoved(certifiedBannerPosition)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBusHelper.unregister(this)
    }


    /**
     * Uses one transaction for both branches. The prompt fragment is added into clRoot when
     * showedToday reports false for its key and location access is missing. Otherwise, any prompt
     * already present, found by its tag, is removed. A transaction with nothing in it is still
     * committed.
     */
    private fun showLocationPermission() {
        val infoFragment =
            childFragmentManager.beginTransaction()
        if (!showedToday("KEY_DISCOVER_LOCATION_PERMISSION_REMIND(user_id)")) {
            val customLocationManager = CustomLocationManager(activity as BaseActivity)
            if (!customLocationManager.canLocation()) {
                infoFragment.add(
                    R.id.clRoot,
                    LocationPermissionFragment(),
                    "locationPermissionFragment"
                )
                infoFragment.commit()
                return
            }
        }

        childFragmentManager.findFragmentByTag("locationPermissionFragment")
            ?.let {
                infoFragment.remove(it)
            }
        infoFragment.commit()
    }

    /**
     * All incoming arguments are ignored. The empty state always shows the fixed "no profiles"
     * texts, the location icon, and a button that opens the filter screen.
     */
    override fun customEmptyView(
        rootView: View,
        titleStr: String,
        block: () -> Unit,
        buttonStr: String,
        contentStr: String,
        iconDrawable: Drawable?,
        button2Str: String,
        button2Fun: (() -> Unit)?,
        animJsonPath: String?
    ) {
        super.customEmptyView(
            rootView,
            string(com.ralrofen.common.R.string.no_profiles_found),
            { go("/discover/srarchFilter") },
            string(com.ralrofen.common.R.string.label_edit_filters).uppercase(),
            string(R.string.search_empty_content),
            drawable(com.ralrofen.common.R.drawable.location_icon),
            "",
            null,
            ""
        )
    }

    /**
     * On success, it shows a toast and posts UpdateUserStateEvent with isLiked = 1, which
     * onUpdateUserStateEvent leaves in the list. On failure, it calls onFailed before the error
     * toast.
     */
    private fun like(userId: String, onFailed: () -> Unit) {
        ApiService.api.likeUser(userId).compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                ToastUtils.textToast(
                    string(R.string.like_success),
                    toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS
                )
                EventBusHelper.post(
                    UpdateUserStateEvent(
                        userId = userId,
                        isLiked = 1,
                    )
                )
            }, {
                onFailed()
                ToastUtils.textToast(it.message)
            }, {}))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClickDiscoverLocationPermissionEvent(event: ClickDiscoverLocationPermissionEvent) {
        showLocationPermission()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaySuccessEvent(event: PaySuccessEvent) {
        // Gold status decides which banners are inserted, so a payment reloads the list.
        srlContent.autoRefresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(event: PremiumExpireEvent) {
        // Only an actual expiry reloads the list.
        if (event.expired) {
            srlContent.autoRefresh()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateFilterEvent(event: UpdateSearchFilterEvent) {
        // Same steps as refresh() when data is present: re-enable paging, jump to the top, and
        // reload.
        setCanRefreshOrLoadMore(true)
        rvList.scrollToPosition(0)
        srlContent.autoRefresh()
    }

    /**
     * Events with isLiked 1 or canWink 0 leave the user in place. A hide or unhide
     * (isHideFormSearch not -1) is only recorded, and is applied on the next onResume. Any other
     * event for a listed user removes that user now.
     */
    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        val hitUser = adapter.data.firstOrNull { it.userId == event.userId }
        if (hitUser != null) {
            if (event.isLiked == 1) {
                return
            }
            if (event.canWink == 0) {
                return
            }
            if (event.isHideFormSearch != -1) {
                updateHideSearchData(event.userId, event.isHideFormSearch == 1)
                return
            }
            adapter.remove(hitUser)
        }
    }

    override fun onResume() {
        super.onResume()
        clickFilter = false
        AnalysisHelper.logEvent("Browse_Page_View")
        // Applies the removals that were queued while the page was not visible.
        asyncHideFromSearchData()
    }

    override fun onPause() {
        super.onPause()
    }

    private fun showViewedMeDialog() {
        if (clickFilter) {
            return
        }
        // Shown at most once per day, as tracked by showedToday, and only after at least 40 items
        // are loaded and at least 4 viewers are known. The dialog gets at most the first 6
        // viewers.
        if (dataList.size >= 40 && !showedToday("KEY_BROWSE_VIEWED_ME_DIALOG(user_id)")) {
            if (viewedMeList.isNotEmpty() && viewedMeList.size >= 4) {
                ViewedMeDialog(
                    requireActivity(),
                    if (viewedMeList.size > 6) viewedMeList.subList(0, 6) else viewedMeList
                ).show()
                showedToday("KEY_BROWSE_VIEWED_ME_DIALOG(user_id)", true)
            }
        }

    }

    override fun onSuccess(list: List<ListUserEntity>, pageNum: Int) {
        super.onSuccess(list, pageNum)
        showViewedMeDialog()
    }

    /**
     * Shown only once, tracked by a stored preference flag, and only when pageNum has reached 3
     * before the next load-more.
     */
    private fun showRateUsDialog() {
        if (SharedPreferenceUtil.get(
                "key_is_show_rate_in_discover",
                false
            ) != true
        ) {
            if (pageNum >= 3) {
                RateUsDialog(requireContext()).show()
                SharedPreferenceUtil.put("key_is_show_rate_in_discover", true)
            }
        }
    }

    private fun requestViewedMeList() {
        ApiService.api.getVisitedMeUsers(1, 9, "visitedCnt", 0).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                viewedMeList = it
            }))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun hideStateEvent(event: UpdateHideFromSearchEvent) {
    }

    private fun updateHideSearchData(userId: String, isHide: Boolean) {
        // Hiding queues the listed entry for removal, and unhiding cancels any queued removal for
        // that id. A user not in the adapter is not queued.
        if (isHide) {
            adapter.data.firstOrNull { userId == it.userId }?.let {
                tmpRemoveUserList.add(it)
            }
        } else {
            tmpRemoveUserList.removeAll { userId == it.userId }
        }
    }

    private fun asyncHideFromSearchData() {
        if (tmpRemoveUserList.isEmpty()) {
            return
        }
        tmpRemoveUserList.forEach {
            adapter.remove(it)
        }
        tmpRemoveUserList.clear()
    }

    /**
     * Created on first use, so its initial selection is the sort stored at that moment; each later
     * opening gets the current sort from showSortPop.
     */
    private val sortPopupWindow by lazy {
        FilterPopupWindow(
            requireContext(),
            SearchFilterManager.getInstance().getSearchOrders(),
            SearchFilterManager.getInstance().searchFilterEntity.filterSortEntity ?: SearchFilterManager.getInstance().getNormalSortEntity(),
            object : Function1<FilterSortTypeEntity, Unit> {
                override fun invoke(it: FilterSortTypeEntity) {
                    val userEntity = UserManager.getInstance().user
                    // A sort that needs gold sends a non-gold user to the upgrade page and leaves
                    // the filter unchanged; when there is no user, the sort is applied.
                    if (it.needGold && userEntity != null && !userEntity.isGold) {
                        goUpgrade(
                            "PAYMENT_BANNER_INDEX_FILTER",
                            from = "Browse_Advanced_Filters_Banner"
                        )
                        return
                    }
                    // The entity is written back through the manager's setter, then the list is
                    // reloaded from page 1.
                    val filterEntity = SearchFilterManager.getInstance().searchFilterEntity
                    filterEntity.filterSortEntity = it
                    SearchFilterManager.getInstance().searchFilterEntity = filterEntity
                    refresh()
                }
            }
        ).apply {
            setOnDismissListener {
                requireActivity().window.attributes = (requireActivity().window.attributes.apply {
                    alpha = 1f
                })
            }
        }
    }

    /**
     * Both IFilterProvider entry points do the same as the in-page filter and sort buttons.
     */
    override fun showFilter(view: View) {
        go("/discover/srarchFilter")
    }

    override fun showSortBy(view: View) {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        showSortPop(view, location)
    }

}
