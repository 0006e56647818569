/*
 * Builds a tabbed browse screen whose pages come from boolean resources. The search page is always
 * first, followed by an optional verified page and an optional premium page. pageTitles and
 * fragments are filled in the same order, so index i of one matches index i of the other. These
 * lists are then bound to a ViewPager2 and its indicator, and the indicator is hidden when only
 * one page exists. It listens for navigation to the browse sub-page to jump back to search, and it
 * refreshes the verified title after a basic info update. Filter and sort requests are passed to
 * the current page if it implements IFilterProvider.
 */
package com.ralrofen.discover.fragment

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.discover.R
import com.ralrofen.discover.provider.IFilterProvider
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.shizhefei.view.indicator.RecyclerIndicatorView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BrowseFragment : BaseFragment() {

    private val tlTop by bind<RecyclerIndicatorView>(R.id.tl_top)
    private val vpContent by bind<ViewPager2>(R.id.vp_content)

    /**
     * This list is kept index-aligned with pageTitles, and the ViewPager and indicator rely on
     * that pairing.
     */
    private val fragments = arrayListOf<BaseFragment>()
    private val pageTitles = arrayListOf<String>()

    override val layoutResId: Int get() = R.layout.fragment_browse

    /**
     * The EventBus registration made here is undone in onDestroy. The lists must be filled before
     * initViewPager, because the binding reads them.
     */
    override fun initView(root: View) {
        EventBusHelper.register(this)
        initFragments()
        initViewPager()
        // The jump happens only when the main page is the discover tab. It then moves to page 0,
        // which is always the search page.
        PageManger.instance.subPage.observe(this) {
            if (PageManger.instance.mainPage.value != "/discover/tabDiscover") return@observe
            if (it == "/discover/browse") {
                vpContent.setCurrentItem(0)
            }
        }
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    private fun initFragments() {
        pageTitles.add(string(com.ralrofen.common.R.string.label_search))
        fragments.add(BigSearchFragment())

        if (boolean(com.ralrofen.common.R.bool.browse_need_verified_list)) {
            // A user counted as female sees the certified-male label, and everyone else sees the
            // verified-female label. When there is no user, gender 0 is passed.
            if (boolean(com.ralrofen.common.R.bool.browse_need_verified_list_by_gender)) {
                //根据不同性别显示不同名字
                pageTitles.add(
                    string(
                        if (TypeConfig.instance.isFemale(UserManager.instance.user?.gender ?: 0)) {
                            com.ralrofen.common.R.string.label_certified_male
                        } else {
                            com.ralrofen.common.R.string.label_verified_female
                        }
                    )
                )
            } else {
                pageTitles.add(string(com.ralrofen.common.R.string.label_verified_millionaires))
            }
            fragments.add(CertifiedFragment())
        }

        // The fragment and its title are both added inside this block, so the two lists stay
        // aligned.
        if (boolean(com.ralrofen.common.R.bool.browse_need_premium_member_list)) {
            fragments.add(PremiumMemberFragment())
            pageTitles.add(string(com.ralrofen.common.R.string.label_premium_member))
        }

        // With only the search page present, the tab strip is hidden.
        if (fragments.size <= 1) {
            //隐藏tab
            tlTop.gone()
        }
    }

    private fun initViewPager() {
        // Unselected tabs use color_888888, and the selected tab uses the medium font at size 15.
        vpContent.bindTitle2Indicator(
            tlTop, pageTitles,
            fragments, childFragmentManager, lifecycle,
            unSelectColor = com.ralrofen.common.R.color.color_888888,
            selectFont = com.ralrofen.libs.R.font.mm_hind_medium,
            selectTextSize = 15
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateBasicInfoSuccessEvent) {
        // Index 1 holds the verified tab only when that list is enabled, and the size check
        // ensures the index exists. The label is recomputed because the updated info may change
        // the gender.
        if (pageTitles.size > 1 && boolean(com.ralrofen.common.R.bool.browse_need_verified_list)) {
            if (boolean(com.ralrofen.common.R.bool.browse_need_verified_list_by_gender)) {
                //根据不同性别显示不同名字
                pageTitles[1] = string(
                    if (TypeConfig.instance.isFemale(UserManager.instance.user?.gender ?: 0)) {
                        com.ralrofen.common.R.string.label_certified_male
                    } else {
                        com.ralrofen.common.R.string.label_verified_female
                    }
                )
            } else {
                pageTitles[1] = string(com.ralrofen.common.R.string.label_verified_millionaires)
            }
            // The indicator adapter is notified so it redraws with the new title.
            tlTop.adapter?.notifyDataSetChanged()
        }
    }

    fun doFilter(view: View) {
        // Returns early when the current page index has no matching fragment. Pages that do not
        // implement IFilterProvider are ignored.
        if (fragments.size <= vpContent.currentItem) return
        if (fragments[vpContent.currentItem] is IFilterProvider) {
            (fragments[vpContent.currentItem] as IFilterProvider).showFilter(view)
        }
    }

    fun doSortBy(view: View) {
        // This uses the same guard and delegation as doFilter, but it opens the sort menu instead.
        if (fragments.size <= vpContent.currentItem) return
        if (fragments[vpContent.currentItem] is IFilterProvider) {
            (fragments[vpContent.currentItem] as IFilterProvider).showSortBy(view)
        }
    }
}
