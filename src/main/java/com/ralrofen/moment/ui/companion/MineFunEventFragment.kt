/*
 * Hosts three CompanionFragment pages for the current user (attending, hosting and past) in a
 * ViewPager2 linked to a tab indicator. initView builds the fragments before binding the pager,
 * because the binding takes the filled list. Each page gets the user id and its own tab title as
 * its event status. setCurrentItem only switches pages after onResume has run.
 */
package com.ralrofen.moment.ui.companion

import android.view.View
import androidx.core.os.bundleOf
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.string
import com.ralrofen.moment.R
import com.shizhefei.view.indicator.RecyclerIndicatorView

class MineFunEventFragment : BaseFragment() {

    private val vpContent: ViewPager2 by bind(R.id.vp_content)
    private val indicatorView: RecyclerIndicatorView by bind(R.id.ivTop)

    private val fragmentList: ArrayList<BaseFragment> = ArrayList()
    private val titleList: List<String> by lazy {
        ArrayList<String>().apply {
            add(string(com.ralrofen.common.R.string.label_attending))
            add(string(com.ralrofen.common.R.string.label_hosting))
            add(string(com.ralrofen.common.R.string.label_past))
        }
    }

    override val layoutResId: Int = R.layout.fragment_mine_fun_event

    override fun initView(root: View) {
        initFragments()
        initViewPager()
    }

    private fun initViewPager() {
        vpContent.bindTitle2Indicator(
            indicatorView, titleList, fragmentList, childFragmentManager, lifecycle,
            selectFont = com.ralrofen.libs.R.font.mm_hind_semi_bold,
            unSelectFont = com.ralrofen.libs.R.font.mm_hind_semi_bold,
            unSelectColor = com.ralrofen.common.R.color.color_888888,
            layoutId = R.layout.custom_event_tab
        )
        // Equal to the page count, 3, so every page stays alive when the user switches tabs.
        vpContent.offscreenPageLimit = fragmentList.size
    }

    private fun initFragments() {
        // Clearing first keeps a repeated initView from stacking duplicate pages.
        fragmentList.clear()
        titleList.forEach {
            val companionFragment = CompanionFragment()
            val user = UserManager.instance.getUser()
            // The user id is null when UserManager has no user, and the localized tab title is
            // passed as key_event_status.
            companionFragment.arguments = bundleOf(
                "key_profile_id" to (user?.userId),
                "key_event_status" to it
            )
            fragmentList.add(companionFragment)
        }
    }

    fun setCurrentItem(index: Int) {
        // Calls made before the first onResume are dropped, not queued. The switch jumps to the
        // page without a smooth scroll.
        if (isInit) {
            vpContent.setCurrentItem(index, false)
        }
    }

    private var isInit = false
    override fun onResume() {
        super.onResume()
        isInit = true
    }


}
