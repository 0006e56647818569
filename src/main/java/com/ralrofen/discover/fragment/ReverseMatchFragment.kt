/*
 * Shows a paged list of users from the reverse-match API, adding the sort and search-option
 * choices kept in ReverseMatchFilterManager to each request. Two lazily built FilterPopupWindow
 * instances let the user change those choices. Their callbacks write the pick back into the
 * manager's entity and call refresh, which reloads from the first page. Users explicitly marked
 * non-gold who already have 10 or more rows are sent to the upgrade screen instead of loading
 * more. EventBus hide events delivered on the main thread remove the matching user from the list.
 */
package com.ralrofen.discover.fragment

import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.ReverseMatchFilterManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.ReverseMatchFilterEntity
import com.ralrofen.common.dialog.FilterPopupWindow
import com.ralrofen.common.event.UpdateHideFromSearchEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.discover.R
import com.ralrofen.discover.adapter.CertifiedListAdapter
import com.ralrofen.discover.net.DiscoverApiService
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ReverseMatchFragment : BaseListFragment<ListUserEntity>() {
    override val layoutResId: Int get() = R.layout.fragment_reverse_match_list

    override fun initListView() {
        dimen(R.dimen.browse_list_item_space).apply {
            rvList.addLinearItemDecoration(false, this, false, true, this, this)
        }
    }

    override fun createAdapter(): BaseQuickAdapter<ListUserEntity, BaseViewHolder> {
        // The first flag is true only for a known gold user, so a null user is treated as not
        // gold.
        return CertifiedListAdapter(
            UserManager.getInstance().user?.isGold == true,
            true,
            string(R.string.tip_reverse_match_header)
        ).apply {
            setOnItemClickListener { adapter, view, position -> // 监听recycleView的item点击事件
                val user = adapter.getItem(position) as ListUserEntity
                goProfile(user.userId, from = "Reverse_Match")
            }
            addHeaderClick { }
        }
    }

    override fun createRequest(): Flowable<HttpResult<List<ListUserEntity>>> {
        // A null user gives null here, not false, so it is never blocked. Returning an empty
        // Flowable sends no request, and finishLoadMore stops the load-more spinner that would
        // otherwise keep spinning.
        if (UserManager.getInstance().user?.isGold == false && pageNum > START_PAGE_NUM && adapter.data.size >= 10) {
            goUpgrade()
            srlContent.finishLoadMore()
            return Flowable.empty()
        }
        // The page number is sent as a string, and "refresh" is added only for the start page.
        val map = mutableMapOf<String, Any>("page" to pageNum.toString()).apply {
            if (pageNum == START_PAGE_NUM) put("refresh", "1")
        }
        requestMapAppendSortEntity(
            ReverseMatchFilterManager.getInstance().reverseMatchEntity,
            map
        )
        return DiscoverApiService.getApi().reverseMatch(
            map
        )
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
        // The arguments passed in are ignored and replaced with this screen's own empty-state
        // text, icon and action, whose button opens profile editing.
        super.customEmptyView(
            rootView,
            "",
            { go("/user/editProfile") },
            string(R.string.btn_content_revers_match),
            string(R.string.content_empty_reversMatch),
            drawable(com.ralrofen.common.R.drawable.icon_matches_empty),
            "",
            { }, ""
        )
    }

    //添加 参数到  map
    private fun requestMapAppendSortEntity(
        entity: ReverseMatchFilterEntity,
        map: MutableMap<String, Any>
    ) {
        // A sort value shaped "a;b:c" gives order=a and b=c. "a;b" gives only order=a, and a value
        // without ";" is used whole as order. Splitting on ";" always yields at least two parts
        // here, so arr[1] exists.
        entity.sortTypeEntity.apply {
            if (value.contains(";")) {
                val arr: List<String> = value.split(";").toList()
                map["order"] = arr[0]
                if (arr[1].contains(":")) {
                    val secondArr = arr[1].split(":")
                    map[secondArr[0]] = secondArr[1]
                }
            } else {
                map["order"] = value
            }
        }
        // An option shaped "k=v" adds k=v. When the key contains disabilityValue, v is used as a
        // format string and filled with the user's disability as a Long, or with the first
        // disability type key when there is no user or disability.
        entity.searchOptionEntity.apply {
            if (this.value.isNotEmpty() && this.value.contains("=")) {
                val arr = value.split("=")
                if (arr[0].contains("disabilityValue")) {
                    map[arr[0]] = String.format(
                        arr[1], UserManager.getInstance().user?.disability?.toLong()
                            ?: TypeConfig.getInstance().typeDisability.getKeyList()[0].toLong()
                    )
                } else {
                    map[arr[0]] = arr[1]
                }
            }
        }
    }

    //过滤排序界面
    private val sortPopupWindow: FilterPopupWindow by lazy {
        // Built on first show, so the list and current selection are read at that time. The
        // callback stores the new sort in the manager's entity, assigns that entity back to the
        // manager, and then reloads.
        FilterPopupWindow(
            requireContext(),
            ReverseMatchFilterManager.getInstance().getReverseSortList(),
            ReverseMatchFilterManager.getInstance().reverseMatchEntity.sortTypeEntity,
            {
                ReverseMatchFilterManager.getInstance().reverseMatchEntity = ReverseMatchFilterManager.getInstance().reverseMatchEntity.apply {
                    sortTypeEntity = it
                }
                refresh()
            }
        ).apply {
            // Restores full window opacity, undoing the 0.9 dimming set when the popup is shown.
            setOnDismissListener {
                requireActivity().window.attributes = requireActivity().window.attributes.apply {
                    alpha = 1f
                }
            }
        }
    }
    //过滤选项界面
    private val optionPopupWindow: FilterPopupWindow by lazy {
        // Works like the sort popup, but stores the chosen search option instead of the sort type.
        FilterPopupWindow(
            requireContext(),
            ReverseMatchFilterManager.getInstance().getOptionList(),
            ReverseMatchFilterManager.getInstance().reverseMatchEntity.searchOptionEntity,
            {
                ReverseMatchFilterManager.getInstance().reverseMatchEntity = ReverseMatchFilterManager.getInstance().reverseMatchEntity.apply {
                    searchOptionEntity = it
                }
                refresh()
            }
        ).apply {
            setOnDismissListener {
                requireActivity().window.attributes = requireActivity().window.attributes.apply {
                    alpha = 1f
                }
            }
            translationArrow(42)
        }
    }

    //展示排序界面
    fun showSortPop(filterView: View, location: IntArray) {
        // Taps are ignored while a request is running, so the filter cannot change in the middle
        // of a load.
        if (isRequesting)
            return
        // The y offset adds the anchor's measured height to location[1], so the popup sits below
        // that point.
        sortPopupWindow.showAtLocation(
            filterView, Gravity.NO_GRAVITY,
            location[0],
            location[1] + filterView.measuredHeight
        )
        // Re-marks the current choice, because the lazily created popup may hold an older
        // selection.
        sortPopupWindow.notifyChoosePosition(ReverseMatchFilterManager.getInstance().reverseMatchEntity.sortTypeEntity)

        requireActivity().window.attributes = requireActivity().window.attributes.apply {
            alpha = 0.9f
        }
    }

    //展示过滤选项界面
    fun showOptionPop(filterView: View, location: IntArray) {
        if (isRequesting)
            return
        optionPopupWindow.showAtLocation(
            filterView, Gravity.NO_GRAVITY,
            location[0],
            location[1] + filterView.measuredHeight
        )
        optionPopupWindow.notifyChoosePosition(ReverseMatchFilterManager.getInstance().reverseMatchEntity.searchOptionEntity)

        requireActivity().window.attributes = requireActivity().window.attributes.apply {
            alpha = 0.9f
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun hideStateEvent(event: UpdateHideFromSearchEvent) {
        // Only the first row with a matching userId is removed. If no row matches, nothing
        // happens.
        if (event.isHide) {
            val handleData = adapter.data.firstOrNull {
                it.userId == event.userId
            }
            handleData?.let {
                adapter.remove(it)
            }
        }
    }

    private fun refresh() {
        // Does nothing before the adapter exists. An empty list shows the loading view and
        // requests page 1 directly. A filled list re-enables refresh and load-more, scrolls to the
        // top and triggers a pull refresh.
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

    fun goToTop() {
        rvList.scrollToPosition(0)
    }
}
