/*
 * Shows a paged list of premium-membership users, with controls that change depending on whether
 * the current user is gold. BaseListFragment runs the paging. createRequest builds the search
 * query from the shared filter in PremiumMemberFilterManager, processData drops hidden profiles,
 * and processDataBeforeAddInAdapter pads short first pages. Picking a sort in the popup writes
 * back into that shared filter and reloads the list. EventBus handlers for filter changes,
 * payment, expiry and hide-from-search rerun updateState, reload from the top, or remove rows.
 */
package com.ralrofen.discover.fragment

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.PremiumMemberFilterManager
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.PremiumMemberFilterEntity
import com.ralrofen.common.dialog.FilterPopupWindow
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.event.UpdateHideFromSearchEvent
import com.ralrofen.common.event.UpdatePremiumMemberFilterEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.discover.R
import com.ralrofen.discover.activity.PremiumMemberFilterActivity
import com.ralrofen.discover.adapter.PremiumListAdapter
import com.ralrofen.discover.net.DiscoverApiService
import com.ralrofen.discover.provider.IFilterProvider
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PremiumMemberFragment:BaseListFragment<ListUserEntity>(), IFilterProvider{
    private val vFilter: View by bind(this, R.id.vFilter)
    private val vBgBtn: View by bind(this, R.id.v_bg_btn)
    private val btUpgrade:Button by bind(this,R.id.btUpgrade)
    private val rvSort: RecyclerView by bind(this, R.id.rvSort)
    private val clFilter: View by bind(this, R.id.cl_top)

    private val ivFilterSort: ImageView by bind(this, R.id.iv_filter_sort)

    private val tvContent:TextView by bind(this, R.id.tvContent)
    override val layoutResId: Int get() {
        return R.layout.fragment_premium_list
    }

    override fun initView(root: View) {
        super.initView(root)

        vFilter.click {
            startActivity(Intent(context, PremiumMemberFilterActivity::class.java))
        }
        btUpgrade.click {
            goUpgrade(
                "PAYMENT_BANNER_INDEX_MORE_FEATURE",
                from = "Premium_Member_List"
            )
        }
        // The icon's on-screen position is passed on so the popup can open directly below it.
        ivFilterSort.click {
            val locationArray = IntArray(2)
            it.getLocationOnScreen(locationArray)
            showSortPop(it, locationArray)
        }

        val content = R.string.tip_see_premium_members.string()
        tvContent.text = content
        tvContent.click {
            goUpgrade()
        }
        updateState()
    }

    /**
     * Called on setup and after every filter or gold-status change, so the upgrade prompts and the
     * filter bar never show together for a known user. With no user, neither comparison holds, so
     * all four views get false.
     */
    private fun updateState(){
        val isGold = UserManager.instance.user?.isGold
        visible(btUpgrade, isGold ==false)
        visible(tvContent, isGold == false)
        visible(vBgBtn, isGold == false)
        visible(clFilter, isGold == true)
    }

    /**
     * Built once, on first use, with the selection current at that moment. Later opens resync the
     * highlight through notifyChoosePosition in showSortPop.
     */
    private val sortPopupWindow by lazy {
        FilterPopupWindow(requireContext(),
            PremiumMemberFilterManager.instance.getPremiumSortList(),
            PremiumMemberFilterManager.instance.premiumMemberFilterEntity.sortTypeEntity,
            {
                val user = UserManager.instance.user
                // Gold-only options send non-gold users to upgrade. With no user at all, the sort
                // is applied.
                if (it.needGold && user != null && !user.isGold) {
                    goUpgrade(from = "Browse_Advanced_Filters_Banner")
                } else {
                    val premiumMemberFilterEntity =
                        PremiumMemberFilterManager.instance.premiumMemberFilterEntity
                    premiumMemberFilterEntity.sortTypeEntity = it
                    // The modified entity is assigned back through the manager property instead of
                    // relying only on the in-place change.
                    PremiumMemberFilterManager.instance.premiumMemberFilterEntity = premiumMemberFilterEntity
                    refresh()
                }

            }).apply {
                // Undoes the 0.9 window dimming applied in showSortPop.
                setOnDismissListener {
                    requireActivity().window.attributes =
                        requireActivity().window.attributes.apply { alpha = 1.0f }
                }
            }
    }

    private fun showSortPop(anchor: View, locationArray: IntArray) {
        // Ignored while a request is in flight, so the sort cannot change under a load that is
        // still running.
        if (isRequesting) {
            return
        }
        sortPopupWindow.run {
            // The y coordinate is the anchor's top plus its measured height. For example, an
            // anchor at y 300 that is 48 px tall puts the popup at 348.
            showAtLocation(
                anchor,
                Gravity.NO_GRAVITY,
                locationArray[0],
                locationArray[1] + anchor.measuredHeight
            )
            notifyChoosePosition(PremiumMemberFilterManager.instance.premiumMemberFilterEntity.sortTypeEntity)
            requireActivity().window.attributes = requireActivity().window.attributes.apply {
                alpha = 0.9f
            }
        }
    }

    private fun initSortList(){
        gone(rvSort)
    }
    /**
     * Replaces the base list setup, and only hides the unused rvSort.
     */
    override fun initListView() {
        initSortList()
    }

    override fun createAdapter(): BaseQuickAdapter<ListUserEntity, BaseViewHolder> {
        val content = R.string.tip_see_premium_members.string()
        // The adapter receives the gold flag once, at creation. refreshUserState switches it
        // later.
        return PremiumListAdapter(UserManager.instance.user?.isGold == true, content).apply {
            setOnItemClickListener { adapter, _, position ->
                val user = UserManager.instance.user
                // Non-gold users get the upgrade screen instead of a profile. With no user, the
                // profile opens.
                if (user != null && !user.isGold) {
                    goUpgrade("PAYMENT_BANNER_INDEX_MORE_FEATURE", from = "Premium_Member_List")
                } else {
                    val entity = (adapter.getItem(position) as ListUserEntity)
                    goProfile(entity, from = "Premium_Member_List")
                }
            }
        }
    }

    override fun createRequest(): Flowable<HttpResult<List<ListUserEntity>>> {
        val user = UserManager.instance.user
        // Non-gold users are sent to upgrade instead of loading further pages
        if (user != null && !user.isGold && pageNum > START_PAGE_NUM && adapter.data.size >= 10) {
            goUpgrade("PAYMENT_BANNER_INDEX_MORE_FEATURE", from = "Premium_Member_List")
            // The returned empty Flowable completes without emitting a result, so the load-more
            // indicator is ended here.
            srlContent.finishLoadMore()
            return Flowable.empty()
        }
        val map = mutableMapOf<String, Any?>()
        map["page"] = "${pageNum}"
        // Only the first page carries refresh=1.
        if (pageNum == START_PAGE_NUM) {
            map["refresh"] = "1"
        }
        map["find[membership]"] = 1

        val premiumMemberFilterEntity =
            PremiumMemberFilterManager.instance.premiumMemberFilterEntity
        // A gender of 0 sends no find[seeking], and a gender of 3 sends no find[gender]. For
        // example, gender 1 sends find[seeking]=1 plus the user's own gender, or 0 if there is no
        // user.
        if (premiumMemberFilterEntity.gender != 0L) {
            map["find[seeking]"] = premiumMemberFilterEntity.gender
        }
        if (premiumMemberFilterEntity.gender != 3L) {
            map["find[gender]"] = UserManager.instance.user?.gender ?: 0
        }
        map.requestMapAppendSortEntity(premiumMemberFilterEntity)
        // A boolean resource picks the endpoint, and both endpoints receive the same map.
        return if (boolean(com.ralrofen.common.R.bool.search_use_new_api)) {
            DiscoverApiService.api.newSearch(map)
        } else {
            DiscoverApiService.api.search(map)
        }
    }

    override fun processData(data: List<ListUserEntity>): MutableList<ListUserEntity> {
        // Profiles flagged as hidden are removed from each page before the later steps run.
        return data.filter { !it.isHideProfile }.toMutableList()
    }

    override fun createEmptyView(): View {
        return UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_premium_frag_empty_view).apply {
            customEmptyView(this)
        }
    }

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
        // Whatever action is passed in, the empty view's button is relabelled and opens the filter
        // screen.
        super.customEmptyView(
            rootView, titleStr, { showFilter(rootView) }, "EDIT FILTERS FOR MORE", contentStr, iconDrawable,
            button2Str, button2Fun, animJsonPath
        )
    }

    // A sort value may look like "order;key:value", the part after ';' becoming an extra request parameter
    private fun MutableMap<String, Any?>.requestMapAppendSortEntity(sortEntity: PremiumMemberFilterEntity){
        // For example, "distance;online:1" gives order=distance and online=1, while "a;b" sets
        // only order=a. Anything after a second ':' is dropped, so "a;k:v:w" gives k=v.
        if (sortEntity.sortTypeEntity.value.contains(";")){
            val list = sortEntity.sortTypeEntity.value.split(";")
            this["order"] = list[0]
            if (list[1].contains(":")){
                val subList = list[1].split(":")
                this[subList[0]] = subList[1]
            }
        }else{
            this["order"] = sortEntity.sortTypeEntity.value
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateCertifiedFilterEvent(event: UpdatePremiumMemberFilterEvent) {
        // Re-enables paging, returns to the top and starts a refresh, then updates the views in
        // case gold status changed.
        setCanRefreshOrLoadMore(true)
        rvList.scrollToPosition(0)
        srlContent.autoRefresh()
        updateState()
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaySuccessEvent(event: PaySuccessEvent){
        refreshUserState()
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(event: PremiumExpireEvent){
        // Only an actual expiry causes a reload.
        if (event.expired){
            refreshUserState()
        }
    }
    private fun refreshUserState(){
        // The cast holds because createAdapter always returns a PremiumListAdapter. The adapter is
        // switched before the reload so that new rows bind with the current gold state.
        val premiumListAdapter = adapter as PremiumListAdapter
        premiumListAdapter.switchGold(UserManager.instance.user?.isGold == true)
        setCanRefreshOrLoadMore(true)
        rvList.scrollToPosition(0)
        srlContent.autoRefresh()
        updateState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun hideStateEvent(event: UpdateHideFromSearchEvent) {
        with(event) {
            if (isHide) {
                // Removes only the first row with that userId, and does nothing if there is none.
                // Un-hiding a profile does not add it back.
                adapter.data.firstOrNull { it.userId == event.userId }?.also {
                    adapter.remove(it)
                }
            }
        }
    }

    private fun refresh() {
        // Does nothing before the adapter exists. With no rows, it shows loadingView and requests
        // page 1 directly instead of running the pull-to-refresh animation.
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

    /**
     * IFilterProvider entry point. It opens the same filter screen as vFilter.
     */
    override fun showFilter(view: View) {
        startActivity(Intent(context, PremiumMemberFilterActivity::class.java))
    }

    /**
     * IFilterProvider entry point. It positions the popup below the given view, as the sort icon
     * does.
     */
    override fun showSortBy(view: View) {
        val locationArray = IntArray(2)
        view.getLocationOnScreen(locationArray)
        showSortPop(view, locationArray)
    }

    override fun processDataBeforeAddInAdapter(data: List<ListUserEntity>): MutableList<ListUserEntity> {
        val dataList = data.toMutableList()

        // A short first page gets a trailing placeholder item
        if (pageNum == START_PAGE_NUM && dataList.isNotEmpty() && dataList.size < 11) {
            dataList.add(ListUserEntity(userId = "-2"))
        }

        return dataList
    }
}
