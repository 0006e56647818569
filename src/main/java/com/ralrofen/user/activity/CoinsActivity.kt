/*
 * Shows the user's coin balance and a pager of upgrade offers read from a JSON list in the
 * launching intent. Taps lead to payment, the spent-record screen or the contact tabs. initView
 * sets the status bar, builds the banner, wires clicks and fills the balance, then registers on
 * the event bus; onDestroy undoes the registration. currentBannerBean follows the banner page in
 * view, so an upgrade tap pays for that offer. Pay-success and buy-coins events re-run the
 * upgrade-visibility and balance steps, so the screen stays current after a purchase.
 */
package com.ralrofen.user.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.event.BuyCoinsEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.MeUpgradeBannerAdapter
import com.ralrofen.user.model.MeUpgradeBannerBean
import com.ralrofen.user.view.MeUpgradeBanner
import com.youth.banner.indicator.CircleIndicator
import com.youth.banner.listener.OnPageChangeListener
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CoinsActivity : BaseActivity() {

    private val upgradeBanner: MeUpgradeBanner by bind(R.id.upgradeBanner)
    private val clUpgrade: View by bind(R.id.clUpgrade)
    private val tvCoinsCount: TextView by bind(R.id.tvCoinsCount)
    private val tvCoinsLeft: TextView by bind(R.id.tvCoinsLeft)
    private var meUpgradeBannerAdapter: MeUpgradeBannerAdapter? = null
    /**
     * Set to the first list entry when the list is non-empty, then to each page the user selects;
     * goToPayment reads it.
     */
    private lateinit var currentBannerBean: MeUpgradeBannerBean
    private val likedMeGroup: Group by bind(R.id.like_me_group)
    private val viewedMeGroup: Group by bind(R.id.view_me_group)

    override fun getLayoutId(): Int = R.layout.activity_coins

    /**
     * Registration comes last, so events can arrive only after the views are built.
     */
    override fun initView() {
        UltimateBarX.with(this).light(false).color(color(R.color.color_2A2A2A)).applyStatusBar()
        initPaymentBanner()
        initListener()
        initCoinsCount()
        EventBusHelper.register(this)
    }

    /**
     * Nothing changes when no user is held. A count of 1 or below, including 0, takes the singular
     * label, while 2 takes the plural.
     */
    private fun initCoinsCount() {
        UserManager.instance.getUser()?.let { userInfo ->
            tvCoinsCount.text = userInfo.coins.toString()
            if (userInfo.coins <= 1) tvCoinsLeft.text = string(R.string.label_coin_left)
            else tvCoinsLeft.text = string(R.string.label_coins_left)
        }
    }

    private fun initListener() {
        findViewById<View>(R.id.ivBack).click { finish() }
        findViewById<View>(R.id.tvBannerUpgrade).click { goToPayment() }
        findViewById<View>(R.id.tvSpentRecord).click {
            startActivity(Intent(this, CoinsSpentRecordActivity::class.java))
        }
        // Each view the Group references gets its own click. The handler opens the main tab, then
        // sets the main and sub page values for the contact screen to pick up.
        likedMeGroup.referencedIds.forEach { viewId ->
            findViewById<View>(viewId).click {
                go("/main/mainTab")
                PageManger.instance.mainPage.value = "/contact/contactTab"
                PageManger.instance.subPage.value = "/contact/likesMeTab"
            }
        }
        viewedMeGroup.referencedIds.forEach { viewId ->
            findViewById<View>(viewId).click {
                go("/main/mainTab")
                PageManger.instance.mainPage.value = "/contact/contactTab"
                PageManger.instance.subPage.value = "/contact/viewedMeTab"
            }
        }
    }

    private fun goToPayment() {
        goUpgrade(currentBannerBean.bannerType, from = "Me_Upgrade_Premium")
    }

    /**
     * Kept in the same order as the banner pages, so a page position indexes it directly.
     */
    private var profileUpgradeBeanList = listOf<MeUpgradeBannerBean>()

    private fun initPaymentBanner() {
        val listType = object : TypeToken<List<MeUpgradeBannerBean>>() {}.type
        // When the extra is missing or JsonUtil returns null, the code falls back to an empty
        // list, which takes the gone branch below.
        profileUpgradeBeanList =
            JsonUtil.fromJson(intent.getStringExtra("UPGRADE_BANNER_LIST"), listType)
                ?: mutableListOf()
        if (profileUpgradeBeanList.isNotEmpty()) {
            currentBannerBean = profileUpgradeBeanList[0]
            // The banner's own click takes the same payment path as the upgrade text.
            meUpgradeBannerAdapter = MeUpgradeBannerAdapter(this, profileUpgradeBeanList, {
                goToPayment()
            }, this)
            upgradeBanner.addBannerLifecycleObserver(this)
                .setAdapter(meUpgradeBannerAdapter)
                .setIndicator(CircleIndicator(this))

            upgradeBanner.addOnPageChangeListener(object : OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    currentBannerBean = profileUpgradeBeanList[position]
                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })
            clUpgrade.visible()
        } else {
            clUpgrade.gone()
        }
        // Runs after the list check, so the user's gold status sets the final visibility: a
        // non-gold user sees the area, while a gold user or no user hides it.
        showOrHideBuyView()
    }

    private fun showOrHideBuyView() {
        UserManager.instance.getUser()?.let {
            if (!it.isGold) {
                clUpgrade.visible()
            } else {
                clUpgrade.gone()
            }
        } ?: kotlin.run {
            clUpgrade.gone()
        }
    }

    /**
     * Delivered on the main thread because the handler changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        showOrHideBuyView()
    }


    /**
     * Reloads the balance text after a coin purchase.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun buyCoinsEvent(event: BuyCoinsEvent) {
        initCoinsCount()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initView.
        EventBusHelper.unregister(this)
    }

}
