package com.ralrofen.module_center

import android.animation.ArgbEvaluator
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.IntRange
import androidx.annotation.LayoutRes
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.PageScrollTopInterface
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.BlogFilterManager
import com.ralrofen.common.data.MomentFilterManager
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.dialog.FilterPopupWindow
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.common.extend.CustomMasonTextWidthColorBar
import com.ralrofen.common.extend.updateAppCenterUnread
import com.ralrofen.common.extend.updateNewTipsUseImage
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.BottleBadgeManger
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.common.manager.MainTabClickNotification
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.router.go
import com.ralrofen.common.router.provider.IBlogService
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.bool
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.ui.companion.CompanionFragment
import com.ralrofen.moment.ui.companion.MineFunEventFragment
import com.ralrofen.moment.ui.merge.AllFragment
import com.ralrofen.moment.ui.merge.LuxuryFragment
import com.shizhefei.view.indicator.Indicator
import com.shizhefei.view.indicator.slidebar.ScrollBar

/**
 * Hosts the app center tabs. titleList and fragments are built from the same flags in the same
 * order, so a title's index is also its page index. Every tab lookup here uses titleList.indexOf
 * on the title text.
 */
class TabAppCenter : BaseFragment() {
    private val viewPager by bind<ViewPager2>(R.id.vp_app_center)
    private val ivFilter by bind<ImageView>(R.id.iv_filter_app_center)
    private val indicatorView by bind<CustomMasonRecyclerIndicatorView>(R.id.indicator_app_center)

    private var blogPopupWindow: PopupWindow? = null
    private var allMomentPopupWindow: PopupWindow? = null
    private var companionPopupWindow: PopupWindow? = null
    private val fragments = mutableListOf<Fragment>()

    /**
     * Enables the extra mine companion tab and the search type "3" redirect between the two
     * companion tabs.
     */
    private val isNewFunEvent by lazy {
        bool(
            com.ralrofen.common.R.bool.fun_event_logic_optimization
        )
    }

    /**
     * Must stay in step with initFragments: same conditions, same order. Tabs are matched by their
     * text, so two tabs with equal text would be treated as the same tab.
     */
    internal val titleList by lazy {
        mutableListOf<String>().apply {
            add(string(com.ralrofen.common.R.string.app_center_title))
            if (bool(com.ralrofen.common.R.bool.app_has_blog)) add(string(com.ralrofen.common.R.string.blogs_upper))
            if (bool(com.ralrofen.common.R.bool.moment_need_luxury_tab)) add(string(com.ralrofen.moment.R.string.label_luxury_title))
            if (bool(com.ralrofen.common.R.bool.moment_need_video_tab)) add(string(com.ralrofen.common.R.string.videos))
            add(string(com.ralrofen.common.R.string.moments_upper))
            add(string(com.ralrofen.common.R.string.label_companion_tab))
            if (isNewFunEvent) {
                add(string(com.ralrofen.common.R.string.label_mine_companion_tab))
            }
        }
    }

    override val layoutResId: Int = R.layout.frg_tab_app_center

    override fun initView(root: View) {
        initRightIcon()
        // fragments must be filled before initViewPager, which hands this same list to the pager
        // adapter and the indicator listeners.
        initFragments()
        initViewPager()
        initSubpageObserver()
        // 确保在指示器更新后再设置文本
        indicatorView.post {
            updateIndicatorText()
        }

        observeBadge()
    }

    private fun observeBadge() {
        BadgeManager.getInstance().badgeLiveData.observe(this) {
            refreshAppCenterWithBottle()
        }
        BottleBadgeManger.getInstance().beachCount.observe(this) {
            refreshAppCenterWithBottle()
        }
        BottleBadgeManger.getInstance().pickCount.observe(this) {
            refreshAppCenterWithBottle()
        }
        BottleBadgeManger.getInstance().throwCount.observe(this) {
            refreshAppCenterWithBottle()
        }
    }


    /**
     * Index 0 is the app center tab, which is always first in titleList. Only the drift count is
     * shown. The badge LiveData must already hold a value when this runs.
     */
    private fun refreshAppCenterWithBottle() {
        if (com.ralrofen.libs.extend.bool(com.ralrofen.common.R.bool.has_bottle_draft)) {
            val driftCount = BadgeManager.getInstance().badgeLiveData.value!!.newDriftCount
            indicatorView.updateAppCenterUnread(0, driftCount)
        }
    }

    private fun initRightIcon() {
        // 右边的icon
        ivFilter.click {
            // Screen coordinates of the icon. The popup is placed at its left edge, directly below
            // it (y plus measuredHeight).
            val pos = IntArray(2)
            ivFilter.getLocationOnScreen(pos)

            // The branch is chosen from the indicator's title, but the page comes from
            // viewPager.currentItem. With search type "3" these differ: the indicator shows the
            // companion title while the pager holds the mine companion page. That is why the
            // companion branch accepts any BaseFragment.
            val title = titleList[indicatorView.currentItem]
            when {
                title == string(com.ralrofen.common.R.string.blogs_upper) -> {
                    showBlogPopLogic(
                        fragments[viewPager.currentItem] as IBlogService,
                        ivFilter,
                        pos
                    )
                }

                title == string(com.ralrofen.common.R.string.moments_upper) -> {
                    showAllPopLogic(
                        fragments[viewPager.currentItem] as AllFragment,
                        ivFilter,
                        pos
                    )
                }

                title == string(com.ralrofen.common.R.string.label_companion_tab) || title == string(com.ralrofen.common.R.string.label_mine_companion_tab) -> {
                    showCompanionPopLogic(
                        fragments[viewPager.currentItem] as BaseFragment,
                        ivFilter,
                        pos
                    )
                }
            }
        }
    }

    private fun initSubpageObserver() {
        // Direct index navigation. Unlike subPage, it does not check the main page, and it moves
        // the pager and the indicator together.
        PageManger.getInstance().subPageByIndex.observe(this) {
            viewPager.setCurrentItem(it)
            indicatorView.currentItem = it
        }

        PageManger.getInstance().subPage.observe(this) {
            if (MainTabClickNotification.getInstance().mainPage.value != "/tabAppCenter/appCenter") {
                // 不在应用中心页，不做处理
                return@observe
            }
            when (it) {
                "/tabAppCenter/subAppCenter" -> {
                    viewPager.currentItem =
                        titleList.indexOf(string(com.ralrofen.common.R.string.app_center_title))
                }

                "/blog/list" -> {
                    viewPager.currentItem =
                        titleList.indexOf(string(com.ralrofen.common.R.string.blogs_upper))
                }

                "/moment/momentTab" -> {
                    viewPager.currentItem =
                        titleList.indexOf(string(com.ralrofen.common.R.string.moments_upper))
                }

                "/tabAppCenter/subEventPath" -> {
                    // The mine companion page is chosen over the companion page only when the new
                    // mode is on and the saved search type is "3". Otherwise the companion tab is
                    // used. The mine page's inner pager is reset to its first page before
                    // switching.
                    val mineFunEventIndex =
                        titleList.indexOf(string(com.ralrofen.common.R.string.label_mine_companion_tab))
                    val moveToCompanionIndex = if (isNewFunEvent) {
                        if (CompanionTypeManager.getInstance().getCompanionSearchType()
                                .value == "3"
                        ) {
                            mineFunEventIndex
                        } else {
                            titleList.indexOf(string(com.ralrofen.common.R.string.label_companion_tab))
                        }
                    } else {
                        titleList.indexOf(string(com.ralrofen.common.R.string.label_companion_tab))
                    }

                    if (isNewFunEvent && mineFunEventIndex >= 0) {
                        (fragments[mineFunEventIndex] as? MineFunEventFragment)?.setCurrentItem(0)
                    }
                    if (moveToCompanionIndex >= 0) {
                        viewPager.setCurrentItem(moveToCompanionIndex, false)
                    }
                }
            }
            // Applies the same filter icon rule as onItemSelected. The icon is visible only on the
            // blog, moments, companion and mine companion tabs, which are the tabs initRightIcon
            // handles.
            if (titleList[viewPager.currentItem] != string(com.ralrofen.common.R.string.blogs_upper) && titleList[viewPager.currentItem] != string(
                    com.ralrofen.common.R.string.moments_upper
                ) && titleList[viewPager.currentItem] != string(com.ralrofen.common.R.string.label_companion_tab) && titleList[viewPager.currentItem] != string(
                    com.ralrofen.common.R.string.label_mine_companion_tab
                )
            ) {
                ivFilter.gone()
            } else {
                ivFilter.visible()
            }
        }
    }

    private fun initFragments() {
        fragments.clear()
        fragments.add(AppCenterFragment())
        if (bool(com.ralrofen.common.R.bool.app_has_blog)) {
            // 博客列表
            fragments.add((go("/blog/list") as BaseFragment).apply {
                arguments = bundleOf(
                    "key_has_contest" to true,
                )
            })
        }
        if (bool(com.ralrofen.common.R.bool.moment_need_luxury_tab)) {
            fragments.add(LuxuryFragment().apply {
                arguments = bundleOf(
                    "key_profile_id" to 0,
                    "key_moment_type" to 2
                )
            })
        }
        if (bool(com.ralrofen.common.R.bool.moment_need_video_tab)) {
            // Placeholder for the video tab that keeps page indices aligned with titleList.
            // Tapping that title opens "/moment/tiktokVideo" instead of selecting this page.
            fragments.add(Fragment())
        }
        fragments.add(AllFragment().apply {
            arguments = bundleOf(
                "key_profile_id" to 0
            )
        })
        fragments.add(CompanionFragment().apply {
            arguments = bundleOf(
                "key_profile_id" to 0
            )
        })
        if (isNewFunEvent) {
            fragments.add(MineFunEventFragment())
        }
    }

    private fun initViewPager() {
        viewPager.bindPageIndicator(
            indicatorView,
            titleList,
            fragments,
            customLayout = com.ralrofen.common.R.layout.item_tab_title_with_scroll_bar_and_dot
        )
        // Swiping is off, so pages change only through the indicator and the navigation observers.
        viewPager.isUserInputEnabled = false
    }

    private fun ViewPager2.bindPageIndicator(
        indicator: Indicator,
        titles: List<String>,
        pages: List<Fragment>,
        @ColorRes selectedColor: Int = com.ralrofen.common.R.color.text_theme,
        @ColorRes unselectedColor: Int = com.ralrofen.common.R.color.text_theme,
        @LayoutRes customLayout: Int,
        @IntRange(from = 0) selectedTextSize: Int = 16,
        @IntRange(from = 0) unSelectedTextSize: Int = 16,
        selectTypeface: Int = com.ralrofen.libs.R.font.mm_hind_bold,
        @ColorRes selectedScrollerColor: Int = com.ralrofen.common.R.color.text_theme,
        @ColorRes unselectedScrollerColor: Int = com.ralrofen.common.R.color.white,
        needScrollbar: Boolean? = false
    ) {

        // No caller here passes needScrollbar, so the default false leaves the indicator without a
        // scroll bar. The per-item indicatorScroller view is coloured instead.
        if (needScrollbar == true) {
            indicator.setScrollBar(
                CustomMasonTextWidthColorBar(
                    this@TabAppCenter.context,
                    indicator,
                    Color.BLACK,
                    2.dp2Px(),
                    ScrollBar.Gravity.BOTTOM
                )
            )
        }
        // These let onItemSelected tell a repeat tap from a selection caused by a page change.
        // onPageSelected records the position and clears isFormUser, and onItemSelected sets it
        // back to true after each call.
        var lastActivePosition = 0
        var isFormUser = true
        indicator.setAdapter(
            object : Indicator.IndicatorAdapter() {
                override fun getCount(): Int = titles.size

                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    // Reuses convertView when one is given. Only the current item gets
                    // selectTypeface here; the transition listener updates the rest.
                    val itemView = convertView ?: layoutInflater.inflate(customLayout, parent, false)
                    itemView.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator)?.apply {
                        text = titles[position]
                        if (indicator.currentItem == position) {
                            typeface = ResourcesCompat.getFont(context, selectTypeface)
                        }
                    }
                    return itemView
                }
            }
        )

        indicator.setOnTransitionListener(
            Indicator.OnTransitionListener { _, position, positionOffset ->
                val evaluator = ArgbEvaluator()
                // Blends by positionOffset: 0 gives the unselected colour and 1 the selected one.
                // With the defaults both text colours are text_theme, so the text colour never
                // changes. The scroller goes from white at 0 to text_theme at 1, passing their
                // midpoint at 0.5.
                val color = evaluator.evaluate(
                    positionOffset,
                    color(unselectedColor),
                    color(selectedColor)
                ) as Int

                val scrollCurrentColor = evaluator.evaluate(
                    positionOffset,
                    color(unselectedScrollerColor),
                    color(selectedScrollerColor)
                ) as Int

                // Requires an item view for every position the indicator reports.
                indicator.getItemView(position)!!.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator)
                    .apply {
                        setTextColor(color)

                        val ftTypeface = if (indicator.currentItem == position
                            || positionOffset == 1f
                        ) selectTypeface else com.ralrofen.libs.R.font.mm_hind_bold
                        val tf = ResourcesCompat.getFont(context, ftTypeface)
                        typeface = tf

                        val tfz =
                            if (indicator.currentItem == position || positionOffset == 1f) selectedTextSize else unSelectedTextSize
                        textSize = tfz.toFloat()
                    }

                val tfIndicator =
                    indicator.getItemView(position)?.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicatorNum)
                tfIndicator?.run {
                    setTextColor(color)

                    val ftTypeface = if (indicator.currentItem == position) {
                        com.ralrofen.libs.R.font.mm_hind_bold
                    } else if (positionOffset == 1f) {
                        com.ralrofen.libs.R.font.mm_hind_bold
                    } else {
                        com.ralrofen.libs.R.font.mm_hind_bold
                    }
                    val tf = ResourcesCompat.getFont(context, ftTypeface)
                    typeface = tf

                    val tfz =
                        if (indicator.currentItem == position || positionOffset == 1f) selectedTextSize else unSelectedTextSize
                    textSize = tfz.toFloat()
                }

                indicator.getItemView(position)?.findViewById<View>(com.ralrofen.common.R.id.indicatorScroller)
                    ?.run {
                        setBackgroundColor(scrollCurrentColor)
                    }
            }
        )
        indicator.setOnIndicatorItemClickListener(
            Indicator.OnIndicatorItemClickListener { _, position ->
                if (titleList[position] == string(com.ralrofen.common.R.string.videos)) {
                    go("/moment/tiktokVideo")
                    return@OnIndicatorItemClickListener true
                } else {
                    // In the new mode, with search type "3", a tap on the companion title opens
                    // the mine companion page instead.
                    if (isNewFunEvent && position == titleList.indexOf(string(com.ralrofen.common.R.string.label_companion_tab))) {
                        if (CompanionTypeManager.getInstance().getCompanionSearchType()
                                .value == "3"
                        ) {
                            setCurrentItem(
                                titleList.indexOf(string(com.ralrofen.common.R.string.label_mine_companion_tab)),
                                false
                            )
                        } else {
                            setCurrentItem(position, false)
                        }
                    } else {
                        setCurrentItem(position, false)
                    }
                }
                return@OnIndicatorItemClickListener false
            }
        )
        indicator.setOnItemSelectListener(object : Indicator.OnItemSelectedListener {
            override fun onItemSelected(
                selectItemView: View?,
                select: Int,
                preSelect: Int
            ) {
                // pages and titles share indices, so select indexes both.
                val page = pages[select]
                if (page is PageScrollTopInterface) {
                    // 用户重复选中当前页面时，回到顶部
                    if (select == lastActivePosition && isFormUser) {
                        page.onScrollTop()
                    }
                }
                isFormUser = true
                if (titleList[select] == string(com.ralrofen.common.R.string.blogs_upper) || titleList[select] == string(
                        com.ralrofen.common.R.string.moments_upper
                    ) || titleList[select] == string(com.ralrofen.common.R.string.label_companion_tab) || titleList[select] == string(
                        com.ralrofen.common.R.string.label_mine_companion_tab
                    )
                ) {
                    ivFilter.visible()
                } else {
                    ivFilter.gone()
                }
                if (titleList[select] == string(com.ralrofen.common.R.string.label_companion_tab)) {
                    // 每次选中时调用
                    SharedPreferenceUtil.put(
                        "show_companion_new",
                        true
                    )
                    updateIndicatorText()
                    AnalysisHelper.logEvent(
                        "Events_Page_View"
                    )
                }
            }
        })
        // connect viewPager
        adapter = object : FragmentStateAdapter(
            childFragmentManager,
            lifecycle
        ) {
            override fun getItemCount(): Int = pages.size

            override fun createFragment(position: Int): Fragment = pages[position]
        }
        registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                var newPosition = position
                // Inverse of the tap redirect. While the search type is "3", the mine companion
                // page keeps the companion title selected in the indicator.
                if (isNewFunEvent && titleList[position] == string(com.ralrofen.common.R.string.label_mine_companion_tab)) {
                    if (CompanionTypeManager.getInstance().getCompanionSearchType()
                            .value == "3"
                    ) {
                        newPosition =
                            titleList.indexOf(string(com.ralrofen.common.R.string.label_companion_tab))
                    }
                }

                indicatorView.currentItem = newPosition
                lastActivePosition = newPosition
                isFormUser = false
            }
        })
    }


    /**
     * 更新指示器上的新功能提示
     */
    private fun updateIndicatorText() {
        // "show_companion_new" is set to true whenever the companion tab is selected. Until then
        // the tip call gets true; afterwards it gets false. Runs on resume as well, and does
        // nothing when the companion tab is absent.
        var companionIndex =
            titleList.indexOf(string(com.ralrofen.common.R.string.label_companion_tab))

        if (companionIndex >= 0) {
            if (SharedPreferenceUtil.get(
                    "show_companion_new",
                    false
                )
            ) {
                indicatorView.updateNewTipsUseImage(companionIndex, false)
            } else {
                indicatorView.updateNewTipsUseImage(companionIndex, true)
            }
        }
    }

    private fun showBlogPopLogic(
        blogFragment: IBlogService,
        filterView: View,
        pos: IntArray
    ) {
        // A filter tap is ignored while the page is loading.
        if (blogFragment.isRequesting()) {
            return
        }
        getBlogPopWindow(viewPager.currentItem).apply {
            // Dims the whole window to 0.9 while the popup is open. The dismiss listener restores
            // alpha to 1.
            this.showAtLocation(filterView, Gravity.NO_GRAVITY, pos[0], pos[1] + filterView.measuredHeight)
            var lp = requireActivity().window.getAttributes()
            lp.alpha = 0.9f
            requireActivity().window.setAttributes(lp)
        }
    }

    /**
     * Built once and cached. currentItem is captured by the first call, which holds because the
     * blog page's index is fixed after initFragments.
     */
    private fun getBlogPopWindow(currentItem: Int): PopupWindow {
        if (blogPopupWindow == null) {
            blogPopupWindow =
                FilterPopupWindow(
                    requireContext(),
                    BlogFilterManager.getInstance()
                        .filterData(),
                    BlogFilterManager.getInstance()
                        .defaultFilter(),
                    { filter ->
                        if (fragments[currentItem] is IBlogService) {
                            val blogFragment =
                                (fragments[currentItem] as IBlogService)
                            // While the page is loading, the choice is discarded and the popup
                            // resets to the default filter, not the last saved one.
                            if (blogFragment.isRequesting()) {
                                // 请求中，重置UI
                                (blogPopupWindow as FilterPopupWindow).notifyChoosePosition(
                                    BlogFilterManager.getInstance()
                                        .defaultFilter()
                                )
                            } else {
                                BlogFilterManager.getInstance()
                                    .saveFilter(filter)
                                (fragments[currentItem] as IBlogService).refreshPage()
                            }
                        }
                    }
                )
            blogPopupWindow?.setOnDismissListener {
                var lp = requireActivity().window.getAttributes()
                lp.alpha = 1f
                requireActivity().window.setAttributes(lp)
            }
        }
        return blogPopupWindow!!
    }

    private fun showCompanionPopLogic(
        baseFragment: BaseFragment,
        filterView: View,
        pos: IntArray
    ) {
        // Only CompanionFragment is checked for an ongoing request. Other pages open the popup
        // directly.
        if (baseFragment is CompanionFragment && baseFragment.isRequesting) {
            return
        }

        getCompanionPopWindow(baseFragment).apply {
            this.showAtLocation(filterView, Gravity.NO_GRAVITY, pos[0], pos[1] + filterView.measuredHeight)
            var lp = requireActivity().window.getAttributes()
            lp.alpha = 0.9f
            requireActivity().window.setAttributes(lp)
        }
    }

    private fun showAllPopLogic(
        allFragment: AllFragment,
        filterView: View,
        pos: IntArray
    ) {
        if (allFragment.isRequesting) {
            return
        }
        getAllMomentPopWindow(allFragment).apply {
            this.showAtLocation(filterView, Gravity.NO_GRAVITY, pos[0], pos[1] + filterView.measuredHeight)
            var lp = requireActivity().window.getAttributes()
            lp.alpha = 0.9f
            requireActivity().window.setAttributes(lp)
        }
    }

    /**
     * 用于全部的排序
     */
    private fun getAllMomentPopWindow(allFragment: AllFragment): PopupWindow {
        if (allMomentPopupWindow == null) {
            allMomentPopupWindow =
                FilterPopupWindow(
                    requireContext(),
                    MomentFilterManager.getInstance()
                        .getMomentSortList(),
                    MomentFilterManager.getInstance()
                        .momentFilerEntity
                        .sortTypeEntity,
                    {
                        // The sort is saved before refresh so the reload uses it. allFragment is
                        // the instance captured when the popup was first built, which is the
                        // single AllFragment in fragments.
                        if (!allFragment.isRequesting) {
                            MomentFilterManager.getInstance()
                                .momentFilerEntity.apply {
                                    this.sortTypeEntity = it
                                }.let {
                                    MomentFilterManager.getInstance()
                                        .momentFilerEntity = it
                                }
                            allFragment.refresh()
                        } else {
                            // 请求中，重置UI
                            (allMomentPopupWindow as FilterPopupWindow).notifyChoosePosition(
                                MomentFilterManager.getInstance()
                                    .momentFilerEntity
                                    .sortTypeEntity
                            )
                        }
                    }
                )
            allMomentPopupWindow?.apply {
                setOnDismissListener {
                    var lp = requireActivity().window.getAttributes()
                    lp.alpha = 1f
                    requireActivity().window.setAttributes(lp)
                }
                (this as FilterPopupWindow).setPopWidth(220.dp.toInt())
            }
        }
        return allMomentPopupWindow!!
    }

    /**
     * Built once. The selection is re-synced on every call below, because the stored search type
     * may have changed since the popup was last shown.
     */
    private fun getCompanionPopWindow(baseFragment: BaseFragment): PopupWindow {
        if (companionPopupWindow == null) {
            companionPopupWindow =
                FilterPopupWindow(
                    requireContext(),
                    CompanionTypeManager.getInstance()
                        .companionInviteTypePlural.map {
                            // Keys go through toInt(), so "03" becomes "3" and matches the "3"
                            // checks. A non-numeric key throws NumberFormatException.
                            FilterSortTypeEntity(
                                it.value,
                                it.key.toInt().toString()
                            )
                        }
                        .toList(),
                    CompanionTypeManager.getInstance()
                        .getCompanionSearchType(),
                    {
                        // In the new mode the type is saved and the app center re-routes through
                        // "/tabAppCenter/subEventPath". That route picks the mine companion page
                        // for type "3" and the companion page otherwise. It only takes effect
                        // while the main page is "/tabAppCenter/appCenter".
                        if (isNewFunEvent) {
                            CompanionTypeManager.getInstance()
                                .saveCompanionSearchType(it)
                            PageManger.getInstance()
                                .subPage.value =
                                "/tabAppCenter/subEventPath"
                        } else {
                            if (baseFragment is CompanionFragment) {
                                if (!baseFragment.isRequesting) {
                                    CompanionTypeManager.getInstance()
                                        .saveCompanionSearchType(it)
                                    baseFragment.refresh()
                                } else {
                                    // 请求中，重置UI
                                    (companionPopupWindow as FilterPopupWindow).notifyChoosePosition(
                                        CompanionTypeManager.getInstance()
                                            .getCompanionSearchType()
                                    )
                                }
                            }
                        }
                    }
                )
            companionPopupWindow?.apply {
                setOnDismissListener {
                    var lp = requireActivity().window.getAttributes()
                    lp.alpha = 1f
                    requireActivity().window.setAttributes(lp)
                }
                (this as FilterPopupWindow).setPopWidth(240.dp.toInt())
            }
        }
        (companionPopupWindow as? FilterPopupWindow)?.notifyChoosePosition(
            CompanionTypeManager.getInstance().getCompanionSearchType()
        )
        return companionPopupWindow!!
    }


    override fun onResume() {
        super.onResume()
        this.updateIndicatorText()
    }

}
