/*
 * Presents a three-slide banner and two buttons that record whether the user claims the rainbow
 * badge. initLgbtBanner builds the slides by pairing string and drawable resources by index and
 * hands them to the banner adapter. Either button sends a profile update with the claim flag and
 * the current time. On success it stores the returned user in UserManager and closes the screen,
 * and claiming also posts LightUpPrideMonthEvent carrying the opener tag. Failures show the error
 * message as a toast and keep the screen open, and the loading indicator is dismissed on
 * completion.
 */
package com.ralrofen.user.activity

import android.view.View
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.PrideMonthBannerEntity
import com.ralrofen.common.event.LightUpPrideMonthEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.HttpParam
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.PrideMonthBannerAdapter
import com.ralrofen.user.view.LgbtCircleIndicator
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX

class PrideMonthActivity : BaseActivity() {

    private lateinit var prideMonthBannerAdapter: PrideMonthBannerAdapter
    private val lgbtBanner by bind<Banner<PrideMonthBannerEntity, PrideMonthBannerAdapter>>(R.id.lgbtBanner)

    private var openFrom = ""

    /**
     * Each entry pairs with the drawable at the same index in prideMonthBannerBgList, so both
     * arrays must stay the same length; a shorter background array would throw during
     * initLgbtBanner.
     */
    private val prideMonthBannerContentList = intArrayOf(
        R.string.label_pride_month_banner_content_one,
        R.string.label_pride_month_banner_content_two,
        R.string.label_pride_month_banner_content_three
    )

    private val prideMonthBannerBgList = intArrayOf(
        R.drawable.icon_pride_month_banner_one,
        R.drawable.icon_pride_month_banner_two,
        R.drawable.icon_pride_month_banner_three
    )
    private val prideMonthBannerList = mutableListOf<PrideMonthBannerEntity>()

    override fun getLayoutId(): Int {
        return R.layout.activity_pride_month
    }

    override fun initView() {
        UltimateBarX
            .with(this)
            .transparent()
            .light(true)
            .applyStatusBar()

        // Defaults to KEY_OPEN_FROM_MAIN when the launching intent carries no tag; the value is
        // only forwarded in the light-up event.
        openFrom = intent.getStringExtra("KEY_OPEN_FROM")
            ?: "KEY_OPEN_FROM_MAIN"

        initLgbtBanner()
        initListener()

        // The same event name is logged again after a successful claim, so both opening the screen
        // and claiming count under Rainbow_Badge_Claims.
        AnalysisHelper.logEvent("Rainbow_Badge_Claims")
    }

    private fun initListener() {
        findViewById<View>(R.id.tvNotPrideForMe).click {
            actionLgbtMonth(false)
        }

        findViewById<View>(R.id.tvGetBadge).click {
            actionLgbtMonth(true)
        }
    }

    private fun actionLgbtMonth(lightUp: Boolean = false) {
        showLoading()
        // The flag is sent as 1 or 0, and the time is converted from milliseconds to whole seconds
        // by integer division, so 5,999 ms becomes 5.
        ApiService.api.updateProfile(HttpParam.valueOf(
            "user[gotPrideBadge]" to if (lightUp) 1 else 0,
            "user[lastPrideBadgePopupTime]" to System.currentTimeMillis() / 1000
        ))
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    owner = this,
                    onSuccess = {
                        UserManager.instance.user = it
                        if (lightUp) {
                            EventBusHelper.post(LightUpPrideMonthEvent(openFrom))
                            AnalysisHelper.logEvent("Rainbow_Badge_Claims")
                            finish()
                        } else
                            finish()
                    },
                    onError = {
                        ToastUtils.textToast(it.message)
                    },
                    onComplete = {
                        dismissLoading()
                    }
                )
            )
    }

    private fun initLgbtBanner() {
        for ((index, value) in prideMonthBannerContentList.withIndex()) {
            prideMonthBannerList.add(
                PrideMonthBannerEntity(
                    prideMonthBannerBgList[index],
                    string(value)
                )
            )
        }
        prideMonthBannerAdapter = PrideMonthBannerAdapter(this, prideMonthBannerList)
        lgbtBanner.addBannerLifecycleObserver(this)
            .setAdapter(prideMonthBannerAdapter)
            .setIndicator(CircleIndicator(this))
        lgbtBanner.setIndicator(LgbtCircleIndicator(this))
    }
}
