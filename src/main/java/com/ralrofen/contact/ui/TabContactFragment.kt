/*
 * Hosts the contacts tab: four child pages sit in a ViewPager2 tied to a title indicator, with
 * swiping turned off. Route events from PageManger pick the page, and badge counts from
 * BadgeManager are drawn on the indicator titles. The sort icon opens a FilterPopupWindow. The
 * chosen sort is stored in ContactSortManager and pushed to the current page through
 * ContactsSortInterface. The boost button shows or hides from BoostManager data and the user's
 * gold status, and its dialog starts a boost or sends the user to upgrade.
 */
package com.ralrofen.contact.ui

import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.ContactBoostDialog
import com.ralrofen.common.dialog.FilterPopupWindow
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.extend.updateText
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.BoostManager
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.router.go
import com.ralrofen.contact.R
import com.ralrofen.contact.sort.ContactSortManager
import com.ralrofen.contact.sort.ContactsSortInterface
import com.ralrofen.contact.ui.like.ContactLikeMeFragment
import com.ralrofen.contact.ui.like.MatchesFragment
import com.ralrofen.contact.ui.like.MyLikesFragment
import com.ralrofen.contact.ui.viewedme.ContactViewedMeFragment
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.getDp
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.user.dialog.BoostAvatarDialog

class TabContactFragment : BaseFragment() {


    override val layoutResId: Int get() = R.layout.frg_tab_contacts

    companion object {
        // Larger counts get a narrower horizontal offset for the badge
        private fun TabContactFragment.showTipPoint(index: Int, count: Int) {
            // The index is the tab position. Only tabs 0, 2 and 3 get badges from the observer
            // below. For example, a count of 11 uses a 2dp horizontal offset and a count of 10
            // uses 3dp. The vertical offset is 2dp in both cases.
            if (count > 10) {
                ivTop.updateText(index, count, 0, "", true, getDp(2).toInt(), getDp(2).toInt(), Gravity.TOP or Gravity.END)
            } else {
                ivTop.updateText(index, count, 0, "", true, getDp(3).toInt(), getDp(2).toInt(), Gravity.TOP or Gravity.END)
            }
        }
    }

    private val viewPager by bind<ViewPager2>(R.id.vp)
    private val ivTop by bind<CustomMasonRecyclerIndicatorView>(R.id.ivTop)
    private val ibBoost by bind<ImageButton>(R.id.ib_boost)
    private val ivSort by bind<ImageView>(R.id.iv_sort)

    /**
     * The order must match initFragments, because the titles and pages are paired by position in
     * bindTitle2Indicator. Being lazy, the strings are first read inside initView, once the
     * fragment has a context.
     */
    private val titleList by lazy {
        arrayOf(
            string(R.string.contacts_liked_me),
            string(R.string.my_likes_upper),
            string(R.string.contacts_viewed_me),
            string(R.string.matches_upper),
        )
    }
    /**
     * The list positions double as ViewPager positions. The sort code casts entries by
     * viewPager.currentItem.
     */
    private val fragments = arrayListOf<BaseFragment>()

    override fun initView(root: View) {
        // This must run before bindTitle2Indicator, which receives the fragments list. Clearing it
        // first keeps a recreated view from holding eight pages.
        initFragments()
        initBoostEntry()
        viewPager.bindTitle2Indicator(
            ivTop,
            titleList.toList(),
            fragments,
            childFragmentManager,
            lifecycle,
            layoutId = R.layout.contact_tab_layout_title_with_scroll_bar,
            selectTextSize = 16,
            selectFont = com.ralrofen.libs.R.font.mm_hind_bold,
            unSelectFont = com.ralrofen.libs.R.font.mm_hind_bold
        )
        // Swipes are ignored, so page changes come from setCurrentItem calls such as the route
        // observer below.
        viewPager.isUserInputEnabled = false
        PageManger.getInstance().subPage.observe(viewLifecycleOwner) {
            // Sub-page routes are ignored unless the contact tab is the active main page.
            if (PageManger.getInstance().mainPage.value != "/contact/contactTab") return@observe
            when (it) {
                "/contact/likesMeTab" -> {
                    viewPager.setCurrentItem(0, false)
                }
                "/contact/myLikesTab" -> {
                    viewPager.setCurrentItem(1, false)
                }
                "/contact/viewedMe/Notification" -> {
                    // Unlike the other routes, the notification route uses the default
                    // setCurrentItem, which scrolls smoothly instead of jumping.
                    viewPager.setCurrentItem(2)
                }
                "/contact/viewedMeTab" -> {
                    viewPager.setCurrentItem(2, false)
                }
            }
        }
        BadgeManager.getInstance().badgeLiveData.observe(viewLifecycleOwner) {
            when (it.observeType) {
                "all", "likedme", "matched", "visitedme" -> {
                    showTipPoint(0, it.likedMeWithoutMatched)
                    showTipPoint(2, it.newVisitedMe)
                    showTipPoint(3, it.newMatched)
                }
            }
        }
        ivSort.click {
            // Every page must implement ContactsSortInterface or this cast throws. Taps are
            // ignored while the current page is loading.
            val fragment = fragments[viewPager.currentItem] as ContactsSortInterface
            if (fragment.isLoading()) {
                return@click
            }
            val location = IntArray(2)
            it.getLocationOnScreen(location) //  获取控件左上角的坐标
            val filterPopupWindow = createSortPopupWindow()
            // The popup's top-left corner goes at the icon's bottom-left. For example, an icon at
            // y=100 with height 48 puts the popup at y=148.
            filterPopupWindow.showAtLocation(
                it,
                Gravity.NO_GRAVITY,
                location[0],
                location[1] + it.measuredHeight
            )
            filterPopupWindow.notifyChoosePosition(
                if (viewPager.currentItem == 0) {
                    ContactSortManager.getInstance().contactLikeEntity
                } else {
                    ContactSortManager.getInstance().contactViewEntity
                }
            )
            // Dims the whole window while the popup is open. The dismiss listener in
            // createSortPopupWindow restores alpha to 1.
            val lp = requireActivity().window.attributes
            lp.alpha = 0.9f
            requireActivity().window.attributes = lp
        }
    }

    /**
     * 设置顶部条的筛选入口是否显示
     */
    fun setBarSortVisible(vis: Boolean) {
        ivSort.visible(vis)
    }

    private fun createSortPopupWindow(): FilterPopupWindow {
        // Page 0 keeps its own sort choice. Pages 1 to 3 all read and write the shared
        // contactViewEntity.
        val filterSortTypeEntity = if (viewPager.currentItem == 0) {
            ContactSortManager.getInstance().contactLikeEntity
        } else {
            ContactSortManager.getInstance().contactViewEntity
        }
        val popupWindow = FilterPopupWindow(
            requireContext(),
            ContactSortManager.getInstance().getContactSortList(viewPager.currentItem == 0),
            filterSortTypeEntity, {
                fun performClick() {
                    if (viewPager.currentItem == 0) {
                        ContactSortManager.getInstance().contactLikeEntity = it
                    } else {
                        ContactSortManager.getInstance().contactViewEntity = it
                    }
                    val contactTab = fragments[viewPager.currentItem] as ContactsSortInterface
                    contactTab.updateSort(it.value)
                }
                // A gold-only option picked by a non-gold user opens the upgrade screen and leaves
                // the stored sort unchanged. With no user, isGold == false is false, so
                // performClick runs.
                if ( it.needGold && UserManager.getInstance().user?.isGold == false){
                    goUpgrade()
                }else{
                    performClick()
                }
            }
        )
        popupWindow.setOnDismissListener {
            val lp = requireActivity().window.attributes
            lp.alpha = 1f
            requireActivity().window.attributes = lp
        }
        return popupWindow
    }

    private fun initBoostEntry() {
        // This is observed with the fragment itself as owner, not viewLifecycleOwner, so it is
        // tied to the fragment's lifecycle rather than the view's.
        BoostManager.getInstance().boostLiveData.observe(this) {
            val user = UserManager.getInstance().user
            // Visible when a gold user has boosts left and no normal boost is running, or when the
            // user is not gold. For example, gold with 2 boosts and remain time 0 shows the
            // button, but remain time 30 hides it. A null user hides it.
            ibBoost.visible(
                (user?.isGold == true
                        && (it?.boostsRemainCount ?: 0) > 0
                        && (it?.normalBoostsRemainTime ?: 0) <= 0)
                        || UserManager.getInstance().user?.isGold == false
            )
            Flog.d(
                "boostsRemainCount：${it?.boostsRemainCount}, " +
                        "normalBoostsRemainTime：${it?.normalBoostsRemainTime}, ibBoost visible:${ibBoost.visibility == View.VISIBLE}"
            )
        }
        ibBoost.click {
            ContactBoostDialog(requireContext(), {
                // A gold user with boosts left starts a boost here. Everyone else falls through to
                // the upgrade check and logging below.
                if (UserManager.getInstance().user?.isGold == true &&
                    (BoostManager.getInstance().boostLiveData.value?.boostsRemainCount ?: 0) > 0
                ) {
                    // The user is non-null here because the isGold == true check above passed.
                    // Without photos, the avatar dialog comes first: one callback opens profile
                    // editing and the other starts the boost anyway.
                    if (UserManager.getInstance().user!!.photos.isEmpty()) {
                        BoostAvatarDialog(requireContext(), {
                            go("/user/editProfile")
                        }) {
                            BoostManager.getInstance().startBoost(requireContext(), this)
                        }.show()
                        AnalysisHelper.logEvent(
                            "My_My_Boost_Use_Touch",
                            mapOf("from" to "CONTACT")
                        )
                        AnalysisHelper.logEvent("Contacts_Get_boost_Touch")
                        return@ContactBoostDialog
                    }
                    BoostManager.getInstance().startBoost(requireContext(), this)
                    AnalysisHelper.logEvent(
                        "My_My_Boost_Use_Touch",
                        mapOf("from" to "CONTACT")
                    )
                    AnalysisHelper.logEvent("Contacts_Get_boost_Touch")
                    return@ContactBoostDialog
                }
                // A gold user with zero boosts reaches here and only logs the events.
                if (UserManager.getInstance().user?.isGold == false) {
                    goUpgrade("PAYMENT_BANNER_INDEX_BOOST", from = "Contact_Boost")
                }
                AnalysisHelper.logEvent(
                    "My_My_Boost_Use_Touch",
                    mapOf("from" to "CONTACT")
                )
                AnalysisHelper.logEvent("Contacts_Get_boost_Touch")
            }).show()
            // Logged on every tap, right after the dialog is shown.
            AnalysisHelper.logEvent("Contacts_Get_boost_Page_View")
        }
    }

    /**
     * likeMe, myLikes, viewedMe, matches
     */
    private fun initFragments() {
        fragments.clear()
        // Only the liked-me page receives the OPEN_FROM argument.
        fragments.add(ContactLikeMeFragment().apply {
            arguments = bundleOf("OPEN_FROM" to "OPEN_FROM_CONTACT")
        })
        fragments.add(MyLikesFragment())
        fragments.add(ContactViewedMeFragment())
        fragments.add(MatchesFragment())
    }

}
