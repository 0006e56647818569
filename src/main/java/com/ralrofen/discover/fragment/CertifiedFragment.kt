/*
 * Shows a paged list of verified users, fetched through DiscoverApiService, with features gated by
 * the current user's gold status. createRequest builds the query from config booleans and the sort
 * and gender held in CertifiedFilterManager's shared filter entity. processData then drops hidden
 * profiles before the adapter shows them. The sort popup writes the chosen sort back into that
 * shared entity and calls refresh, and main-thread EventBus handlers reload or prune the list
 * after filter, payment, expiry and hide events. updateState chooses between the upgrade prompt
 * and the filter bar by gold status.
 */
package com.ralrofen.discover.fragment

import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.CertifiedFilterManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.CertifiedFilterEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.FilterPopupWindow
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.event.UpdateCertifiedFilterEvent
import com.ralrofen.common.event.UpdateHideFromSearchEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.discover.R
import com.ralrofen.discover.activity.CertifiedFilterActivity
import com.ralrofen.discover.adapter.CertifiedListAdapter
import com.ralrofen.discover.net.DiscoverApiService
import com.ralrofen.discover.provider.IFilterProvider
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CertifiedFragment : BaseListFragment<ListUserEntity>(), IFilterProvider {
    private val btUpgrade: Button by bind(R.id.btUpgrade)
    private val vFilter: View by bind(R.id.vFilter)
    private val vBgBtn: View by bind(R.id.v_bg_btn)
    private val ivFilterSort: ImageView by bind(R.id.iv_filter_sort)
    private val tvContent: TextView by bind(R.id.tvContent)
    private val rvSort: RecyclerView by bind(R.id.rvSort)
    private val clFilter: View by bind(R.id.cl_top)


    /**
     * Built on first use, so the selection passed here is read once; showSortPop calls
     * notifyChoosePosition each time to resync it with the shared entity.
     */
    private val sortPopupWindow by lazy {
        FilterPopupWindow(
            requireContext(),
            CertifiedFilterManager.instance.certifiedSortList,
            CertifiedFilterManager.instance.certifiedFilterEntity.sortTypeEntity,
            {
                // A null user does not count as non-gold here, because null == false is false, so
                // the option is applied.
                if (it.needGold && UserManager.instance.user?.isGold == false) {
                    goUpgrade(from = "Browse_Advanced_Filters_Banner")
                    return@FilterPopupWindow
                }
                CertifiedFilterManager.instance.certifiedFilterEntity =
                    CertifiedFilterManager.instance.certifiedFilterEntity.also { filterEntity ->
                        filterEntity.sortTypeEntity = it
                    }
                refresh()
            }
        ).apply {
            // Restores the window alpha that showSortPop lowers to 0.9 while the popup is open.
            setOnDismissListener {
                requireActivity().window.attributes =
                    requireActivity().window.attributes.apply { alpha = 1.0f }
            }
        }
    }


    override val layoutResId: Int get() {
        return R.layout.fragment_certified_list
    }

    override fun initView(root: View) {
        super.initView(root)
        adapter.setEmptyView(loadingView)

        vFilter.click {
            startActivity(Intent(context, CertifiedFilterActivity::class.java))
        }
        ivFilterSort.click {
            showSortPop(it, IntArray(2).apply { it.getLocationOnScreen(this) })
        }
        // The header tip depends on the user's gender when the list is split by gender
        val tipString = if (!boolean__2(com.ralrofen.common.R.bool.browse_need_verified_list_by_gender)) {
            string(R.string.tip_certified_header)
        } else if (TypeConfig.instance.isFemale(UserManager.instance.user?.gender ?: 0)) {
            string(R.string.tip_certified_header_man)
        } else {
            string(R.string.tip_certified_header_woman)
        }
        tvContent.text = tipString.let {
            // Only the first registered sign is affected, since indexOf finds the first match; for
            // "Abc® x" both spans cover index 3 to 4, raising it and shrinking it to 60%.
            if (it.contains("\u00ae")) {
                SpannableString(it).apply {
                    this.setSpan(
                        SuperscriptSpan(),
                        it.indexOf("\u00ae"), it.indexOf("\u00ae") + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    this.setSpan(
                        RelativeSizeSpan(0.6f),
                        it.indexOf("\u00ae"),
                        it.indexOf("\u00ae") + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            } else {
                it
            }
        }
        tvContent.click {
            goUpgrade()
        }
    }

    override fun initListView() {
        btUpgrade.keepOriginTextSize(12f)
        if (boolean__2(com.ralrofen.common.R.bool.browse_need_verified_list_by_gender)) {
            btUpgrade.text = string(com.ralrofen.common.R.string.label_upgrade_to_verified)
        }
        btUpgrade.click {
            goUpgrade()
        }

        // Applies the gold-dependent visibility once the list view is set up; the payment and
        // filter events call it again later.
        updateState()
    }

    override fun createEmptyView(): View {
        return UIHelper.inflate(context, R.layout.layout_certified_emptyview).also {
            it.findViewById<View>(R.id.tv_edit_filter).click { _ ->
                startActivity(Intent(it.context, CertifiedFilterActivity::class.java))
            }
        }
    }

    override fun createAdapter(): BaseQuickAdapter<ListUserEntity, BaseViewHolder> {
        // The gold flag is fixed when the adapter is built; the payment and filter handlers update
        // it through switchGold.
        return CertifiedListAdapter(UserManager.instance.user?.isGold == true, showCountry = true).apply {
            // Non-gold users are sent to upgrade instead of the profile; a null user falls through
            // and opens the profile.
            setOnItemClickListener { adapter, _, position ->
                if (UserManager.instance.user?.isGold == false) {
                    goUpgrade()
                    return@setOnItemClickListener
                }
                goProfile(adapter.getItem(position) as ListUserEntity, from = "Certified")
            }
            addHeaderClick {
                goUpgrade()
            }
        }
    }

    override fun processData(it: List<ListUserEntity>): MutableList<ListUserEntity> {
        // Filtering happens on the client, so a page can show fewer rows than the server returned.
        return it.filter { user -> !user.isHideProfile }.toMutableList()
    }

    override fun createRequest(): Flowable<HttpResult<List<ListUserEntity>>> {
        // Free users get no pages past the first once at least 10 rows are loaded. With pageNum
        // above the start and 10 rows, the upgrade screen opens and Flowable.empty emits nothing,
        // so finishLoadMore stops the spinner by hand. With 8 rows left after hidden profiles were
        // removed, the request still goes out.
        if (UserManager.instance.user?.isGold == false) {
            if (pageNum > START_PAGE_NUM && adapter.data.size >= 10) {
                goUpgrade()
                srlContent.finishLoadMore()
                return Flowable.empty()
            }
        }
        val reqMap = mutableMapOf<String, Any>()
        reqMap["page"] = pageNum.toString()
        // The refresh flag is sent only with the first page.
        if (pageNum == START_PAGE_NUM) {
            reqMap["refresh"] = "1"
        }

        // When the list is split by gender, the seeking gender and the verification kind follow the user's gender
        if (!boolean__2(com.ralrofen.common.R.bool.browse_need_verified_list_by_gender)) {
            // Without the gender split, every user sees income-verified members, and seeking is
            // sent only when the filter's gender is not 0.
            reqMap["find[verifiedIncome]"] = 1
            CertifiedFilterManager.instance.certifiedFilterEntity.apply {
                if (gender != 0L) {
                    reqMap["find[seeking]"] = gender
                }
            }.apply {
                requestMapAppendSortEntity(this, reqMap)
            }
        } else if (TypeConfig.instance.isFemale(UserManager.instance.user?.gender ?: 0)) {
            // first() requires the key list to be non-empty. Female users seek the first male key
            // with income verification, and all others seek the first female key with plain
            // verification.
            reqMap["find[seeking]"] = TypeConfig.instance.maleKeyList.first()
            reqMap["find[verifiedIncome]"] = 1
            requestMapAppendSortEntity(CertifiedFilterManager.instance.certifiedFilterEntity, reqMap)
        } else {
            reqMap["find[seeking]"] = TypeConfig.instance.femaleKeyList.first()
            reqMap["find[verified]"] = 1
            requestMapAppendSortEntity(CertifiedFilterManager.instance.certifiedFilterEntity, reqMap)
        }
        // Both endpoints receive the same query map; the config boolean picks which one is called.
        return if (boolean__2(com.ralrofen.common.R.bool.search_use_new_api)) {
            DiscoverApiService.api.newSearch(reqMap)
        } else {
            DiscoverApiService.api.search(reqMap)
        }
    }

    /**
     * Turns a sort value into query keys. "a;k:v" gives order=a and k=v as strings. "a;k" or "a;"
     * gives only order=a. Parts after a second ";" and text after a second ":" are dropped. A
     * value with no ";" becomes the order as it is.
     */
    private fun requestMapAppendSortEntity(filterEntity: CertifiedFilterEntity, reqMap: MutableMap<String, Any>) {
        filterEntity.sortTypeEntity.value.let {
            if (it.contains(";")) {
                (it.split(";").also { req ->
                    reqMap["order"] = req[0]
                    if (req[1].contains(":")) {
                        (req[1].split(":")[0] to req[1].split(":")[1]).also { (key, value) ->
                            reqMap[key] = value
                        }
                    }
                })
            } else {
                reqMap["order"] = it
            }
        }
    }


    private fun showSortPop(filterView: View, location: IntArray) {
        // Sorting cannot be opened while a load is in flight, so the shared sort entity does not
        // change mid-request.
        if (isRequesting) {
            return
        }
        // Adding measuredHeight to the anchor's screen y opens the popup just below the anchor.
        sortPopupWindow.showAtLocation(
            filterView,
            Gravity.NO_GRAVITY,
            location[0],
            location[1] + filterView.measuredHeight
        )
        sortPopupWindow.notifyChoosePosition(CertifiedFilterManager.instance.certifiedFilterEntity.sortTypeEntity)
        // Dims the window while the popup shows; the dismiss listener set up in sortPopupWindow
        // brings it back to 1.0.
        requireActivity().window.attributes =
            requireActivity().window.attributes.apply {
                alpha = 0.9f
            }
    }

    /**
     * Syncs the adapter's gold mode, re-enables refresh and load-more, jumps to the top and
     * reloads. It then re-applies the gold-dependent views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateCertifiedFilterEvent(event: UpdateCertifiedFilterEvent) {
        (adapter as CertifiedListAdapter).switchGold(UserManager.instance.user?.isGold == true)
        setCanRefreshOrLoadMore(true)
        rvList.scrollToPosition(0)
        srlContent.autoRefresh()
        updateState()
    }

    /**
     * Handled the same way as a filter change, because a purchase changes the gold flag that the
     * adapter, the paging limit and the views all read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaySuccessEvent(event: PaySuccessEvent) {
        (adapter as CertifiedListAdapter).switchGold(UserManager.instance.user?.isGold == true)
        setCanRefreshOrLoadMore(true)
        rvList.scrollToPosition(0)
        srlContent.autoRefresh()
        updateState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(event: PremiumExpireEvent) {
        // The comparison with true accepts a nullable flag. Only a reload happens; the adapter's
        // gold mode and the views are left as they were.
        if (event.expired == true) {
            srlContent.autoRefresh()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun hideStateEvent(event: UpdateHideFromSearchEvent) {
        // Unhiding does nothing here; that user shows again only on a later load.
        if (!event.isHide) {
            return
        }
        // Removes only the first row with a matching userId.
        adapter.data.firstOrNull {
            event.userId == it.userId
        }?.also {
            adapter.remove(it)
        }
    }

    private fun updateState() {
        // With a null user, the upgrade views and the filter bar are all hidden, since isGold is
        // neither false nor true.
        val isGold = UserManager.instance.user?.isGold
        btUpgrade.visible(isGold == false)
        tvContent.visible(isGold == false)
        vBgBtn.visible(isGold == false)
        clFilter.visible(isGold == true)
    }

    /**
     * This member takes no arguments, so calls that pass arguments, as in the sort popup, resolve
     * to the imported router function instead.
     */
    private fun goUpgrade() {
        goUpgrade(
            "PAYMENT_BANNER_INDEX_MORE_FEATURE",
            from = "Certified_Millionaire"
        )
    }

    /**
     * Does nothing before the adapter exists. An empty list shows the loading view and requests
     * page 1 directly. Otherwise the list scrolls to the top and pulls to refresh.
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

    override fun showFilter(view: View) {
        startActivity(Intent(context, CertifiedFilterActivity::class.java))
    }

    /**
     * Anchors the sort popup to the view the host passes in, the same as the in-layout sort icon.
     */
    override fun showSortBy(view: View) {
        showSortPop(view, IntArray(2).apply { view.getLocationOnScreen(this) })
    }

}
