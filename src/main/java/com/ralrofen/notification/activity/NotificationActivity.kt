/*
 * Shows the notification centre as a ViewPager2 holding one InteractiveFragment, tied to an
 * indicator with an empty title list. The toolbar's back icon leaves the screen, and tapping the
 * title scrolls the fragment to the top. Each resume asks BadgeManager for fresh badges.
 */
package com.ralrofen.notification.activity

import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.notification.R
import com.ralrofen.notification.fragment.InteractiveFragment
import com.shizhefei.view.indicator.RecyclerIndicatorView

/**
 * @Description: 通知中心
 */
class NotificationActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_notification

    /**
     * The lazy instance is the same object that goes into the fragments list and that the title
     * tap scrolls.
     */
    private val fragment: InteractiveFragment by lazy { InteractiveFragment() }

    private val viewPager: ViewPager2 by bind(R.id.vp)
    private val indicator: RecyclerIndicatorView by bind(R.id.indicator)

    private val fragments: MutableList<BaseFragment> = mutableListOf()

    override fun initView() {
        initToolbar()
        // This must run before bindTitle2Indicator, which receives the filled list.
        initFragments()
        viewPager.bindTitle2Indicator(
            indicator = indicator,
            titles = emptyList(),
            fragments = fragments,
            fragmentManager = supportFragmentManager,
            lifecycle = lifecycle,
            layoutId = R.layout.notification_tab_layout_title
        )
    }

    override fun onResume() {
        super.onResume()
        // The callback is empty, so the refreshed badges are not used here.
        BadgeManager.instance.requestNewBadges { }
    }

    private fun initFragments() {
        // Clearing first keeps the list at a single entry if initView runs again.
        fragments.clear()
        fragments.add(fragment)
    }

    private fun initToolbar() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { onBackPressed() }
        toolbar.center(getString(com.ralrofen.common.R.string.label_notification)).click {
            // After initFragments, index 0 holds the lazily created fragment.
            if (fragments[0] is InteractiveFragment) fragment.goToTop()
        }
    }
}
