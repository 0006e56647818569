/*
 * Shows privileges to a user who is not premium, in two swipeable tabs (premium benefits and free
 * benefits) with an upgrade button. initView loads the benefit list first, because its size feeds
 * both the toolbar title and the first tab title. It then builds the fragments, wires the pager to
 * its indicator, sets the click handlers and registers for event bus events. Page views and
 * upgrade taps are logged with a payment-status label. A successful payment closes the page, and
 * onDestroy undoes the event bus registration.
 */
package com.ralrofen.user.activity

import android.widget.Button
import android.widget.ImageView
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.AuthorityItemBean
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.AuthorityUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.fragment.AuthorityFreeFragment
import com.ralrofen.user.fragment.AuthorityGoldForNoPurchaseFragment
import com.shizhefei.view.indicator.FixedIndicatorView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AuthorityForNotGoldActivity : BaseActivity() {
    private val fivTop: FixedIndicatorView by bind(R.id.tl_top)
    private val vpContent: ViewPager2 by bind(R.id.vp_content)
    private val btUpgrade: Button by bind(R.id.bt_upgrade)
    private val btBack: ImageView by bind(R.id.bt_back)
    /**
     * Parallel lists: titles[i] labels fragments[i], and initFragments fills both in tab order.
     */
    private val fragments = ArrayList<BaseFragment>()
    private val titles = ArrayList<String>()

    /**
     * Benefit items read from resources; only its size is used here, in the two titles.
     */
    private var goldDataList: List<AuthorityItemBean> = ArrayList()

    override fun getLayoutId() = R.layout.activity_authority_for_not_gold;

    override fun initView() {
        readList()
        getToolbar().let {
            it.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
            it.center(
                string(R.string.string_my_premium_title, goldDataList.size),
                com.ralrofen.common.R.color.text_theme,
                maxLines = 2
            ).click {
                val query1 = fragments[0]
                val query2 = fragments[1]

                (query1 as? AuthorityGoldForNoPurchaseFragment).let {
                    it?.scrollToTop()
                }
                (query2 as? AuthorityFreeFragment).let {
                    it?.scrollToTop()
                }
            }
        }

        initFragments()
        initViewPager()
        initListener()
        EventBusHelper.register(this)
        AnalysisHelper.logEvent("My_Privilege_Page_View", mapOf("type" to getPaymentStatus()))
    }

    /**
     * Maps the signed-in user's payment fields to an analytics label. A missing user counts as pay
     * way 0 and not gold, which gives "Never premium". Only lastPayWay 3 reads
     * googlePlayNotifyStatus: for example 13 gives "Expired", 6 gives "Grace period", and any
     * unlisted value, 0 included, gives "Premium auto-on".
     */
    private fun getPaymentStatus(): String {
        val user = UserManager.getInstance().user

        val paymentStatus = user?.googlePlayNotifyStatus ?: 0
        val lastPayWay = user?.lastPayWay ?: 0
        val isGold = user?.isGold ?: false

        val status = when (lastPayWay) {
            3 -> {
                when (paymentStatus) {
                    13 -> {
                        "Expired"
                    }

                    5 -> {
                        "ON HOLD"
                    }

                    3 -> {
                        "Premium auto-off"
                    }

                    6 -> {
                        "Grace period"
                    }

                    else -> {
                        "Premium auto-on"
                    }

                }
            }

            else -> {
                // For every pay way other than 3, the gold flag alone picks between these two
                // labels.
                if (isGold) {
                    "Premium non-android"
                } else {
                    "Never premium"
                }
            }
        }



        return status
    }

    private fun initListener() {
        btBack.click {
            finish()
        }

        btUpgrade.click {
            // The status label is computed again on each tap, so it reflects the user data at that
            // moment.
            goUpgrade(from = "MY_Privilege_Upgrade_Now")
            AnalysisHelper.logEvent("My_Privilege_Button_Touch", mapOf("type" to getPaymentStatus()))
        }
    }

    private fun initFragments() {
        // Titles and fragments are added in matching order: index 0 holds premium benefits and
        // index 1 free benefits, the order the title click handler expects.
        titles.add(string(com.ralrofen.common.R.string.label_what_your_get_s, goldDataList.size))
        fragments.add(AuthorityGoldForNoPurchaseFragment())

        titles.add(getString(R.string.free_standard_4)); fragments.add(
            AuthorityFreeFragment()
        )
    }

    private fun initViewPager() {
        val showGoldParam = intent.getBooleanExtra("SHOW_GOLD_PARAM", false)
        // Links the pager, indicator, titles and fragments. Selected and unselected tabs use the
        // same color and font, with text size 15.
        vpContent.bindTitle2Indicator(
            fivTop,
            titles,
            fragments,
            supportFragmentManager,
            lifecycle,
            com.ralrofen.common.R.color.text_theme,
            com.ralrofen.common.R.color.text_theme,
            R.layout.item_tab_authority,
            15,
            selectFont = com.ralrofen.libs.R.font.hind_semibold,
            unSelectFont = com.ralrofen.libs.R.font.hind_semibold
        )
        // Forwards scroll progress so the indicator follows the finger during a swipe.
        vpContent.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                fivTop.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }
        })

        // SHOW_GOLD_PARAM selects index 0, the premium-benefits tab.
        if (showGoldParam) vpContent.currentItem = 0
    }

    /***
     * 读取列表
     */
    private fun readList() {
        goldDataList = AuthorityUtils.getAuthorityList(resources)
    }

    /**
     * Runs on the main thread whenever a payment succeeds, and closes this page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(paySuccessEvent: PaySuccessEvent) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the registration made in initView; without it, the bus would keep a reference
        // to this activity.
        EventBusHelper.unregister(this)
    }
}
