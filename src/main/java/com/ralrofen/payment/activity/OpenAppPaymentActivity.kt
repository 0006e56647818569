/*
 * Shows a dialog-style Android screen that lists subscription plans under a swipeable feature
 * banner, extending BasePaymentActivity. getSkus picks the plan's product codes and fills the moth
 * and paymentType arrays. onAddSku then indexes those arrays by each product's position to build
 * one SkuShowTextBean per product. initPayView binds the collected beans to a vertical list, where
 * row clicks move the selection kept in currentSelectItem. initView sizes the window, counts and
 * logs how often the popup is shown, builds the banner and registers for EventBus. A
 * PaySuccessEvent closes the screen, and onDestroy unregisters.
 */
package com.ralrofen.payment.activity

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.ProductDetails
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.PaymentPlanEntity
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.AuthorityUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.payment.R
import com.ralrofen.payment.adapter.PaymentItemMMAdapter
import com.ralrofen.payment.adapter.PaymentOpenAppBannerAdapter
import com.ralrofen.payment.modle.PaymentBannerBean
import com.ralrofen.payment.modle.SkuShowTextBean
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.indicator.CircleIndicator
import kotlin.math.abs
import kotlin.math.roundToInt
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OpenAppPaymentActivity: BasePaymentActivity() {

    override fun getLayoutId(): Int = R.layout.activity_open_app_payment

    private val mLoadingView by bind<DataLoadingView>(R.id.loadingView)

    private val rvPayment by bind<RecyclerView>(R.id.rvPayment)
    /**
     * Assigned only in initPayView, and selectPaymentItem is reached only through the click
     * listener set there, so the adapter exists before it is used.
     */
    private lateinit var mAdapter: BaseQuickAdapter<SkuShowTextBean, BaseViewHolder>

    override fun getLoadingView(): DataLoadingView? = mLoadingView

    /**
     * Uses the promo plan when paymentActivity is the half-price marker, else the regular plan.
     * Codes are added in 6, 3, 1 month order and empty ones are skipped, so a plan with only 6-
     * and 1-month codes returns two entries. planId is recorded, and promoId only for the promo
     * case.
     */
    override fun getSkus(paymentPlan: PaymentPlanEntity): MutableList<String> {
        val skuList: MutableList<String> = mutableListOf()
        if (paymentActivity == "PAYMENT_ACTIVITY_HAS_HALF_PRICE"){
            if (paymentPlan.promoPlan.android.p6mPriceCode.isNotEmpty()) {
                skuList.add(paymentPlan.promoPlan.android.p6mPriceCode)
            }
            if (paymentPlan.promoPlan.android.p3mPriceCode.isNotEmpty()) {
                skuList.add(paymentPlan.promoPlan.android.p3mPriceCode)
            }
            if (paymentPlan.promoPlan.android.p1mPriceCode.isNotEmpty()) {
                skuList.add(paymentPlan.promoPlan.android.p1mPriceCode)
            }
            planId = paymentPlan.promoPlan.android.planId
            promoId = paymentPlan.promo.promoId
        }else {
            if (paymentPlan.regularPlan.android.p6mPriceCode.isNotEmpty()) {
                skuList.add(paymentPlan.regularPlan.android.p6mPriceCode)
            }
            if (paymentPlan.regularPlan.android.p3mPriceCode.isNotEmpty()) {
                skuList.add(paymentPlan.regularPlan.android.p3mPriceCode)
            }
            if (paymentPlan.regularPlan.android.p1mPriceCode.isNotEmpty()) {
                skuList.add(paymentPlan.regularPlan.android.p1mPriceCode)
            }
            planId = paymentPlan.regularPlan.android.planId
        }
        // With no configured codes, falls back to a comma-separated string resource and returns
        // before moth and paymentType are assigned here, so they keep their earlier values.
        if (skuList.size == 0) {
            return if (paymentActivity == "PAYMENT_ACTIVITY_HAS_HALF_PRICE"){
                getString(R.string.google_play_half_price_skus).split(",").toMutableList()
            }else {
                getString(R.string.google_play_skus).split(",").toMutableList()
            }
        }
        // moth[i] gives the month count for the SKU at position i, and paymentType holds the
        // matching label; onAddSku relies on this positional match.
        if (skuList.size <= 3){
            moth = intArrayOf(6,3,1)
            paymentType = arrayOf("6_Months","3_Months","1_Month")
        }
        else{
            if (paymentPlan.regularPlan.android.p1wPriceCode.isNotEmpty()) {
                // -1 marks the weekly plan; onAddSku treats any negative month as a week.
                moth = intArrayOf(6, 3, 1, -1)
                paymentType = arrayOf("6_Months", "3_Months", "1_Month", "1_Week")
            }else{
                moth = intArrayOf(12, 6, 3, 1)
                paymentType = arrayOf("12_Months", "6_Months", "3_Months", "1_Month")
            }
        }
        return skuList
    }

    /**
     * The adapter shares dataList with selectPaymentItem, so changes to the beans' isSelect flags
     * appear after notifyDataSetChanged.
     */
    override fun initPayView(dataList: MutableList<SkuShowTextBean>) {
        with(rvPayment) {
            mAdapter = PaymentItemMMAdapter(R.layout.item_payment_mm, dataList, true)
            val linearLayoutManager = LinearLayoutManager(context)
            linearLayoutManager.orientation = RecyclerView.VERTICAL
            layoutManager = linearLayoutManager
            mAdapter.setOnItemClickListener { _, _, position ->
                selectPaymentItem(position, dataList)
            }
            // Adds 12dp spacing between rows.
            addLinearItemDecoration(false, 12.dp2Px())
            adapter = mAdapter
            isNestedScrollingEnabled = false
        }
        // Switches the loading view from its loading state to the list once the list is bound.
        showPaymentContent()
    }

    /**
     * Clears every flag before setting the clicked one, so exactly one row is selected.
     * currentSelectItem is later passed to goUpgrade as the chosen index.
     */
    private fun selectPaymentItem(selectIndex: Int, dataList: MutableList<SkuShowTextBean>) {
        dataList.forEach {
            it.isSelect = false
        }
        dataList[selectIndex].isSelect = true
        mAdapter.notifyDataSetChanged()
        currentSelectItem = selectIndex
    }


    override fun onAddSku(details: ProductDetails, index: Int) {
        // A product past the known month slots is dropped without a bean.
        if (index >= moth.size) {
            return
        }
        val skuShowTextBean = SkuShowTextBean()
        if(moth[index] < 0){
            skuShowTextBean.isWeekType = true
        }
        // Only the first subscription offer is read; a product with no offers adds nothing.
        details.subscriptionOfferDetails?.takeIf { it.size > 0 }?.get(0)?.let{ offerDetail ->
            val offer = offerDetail.pricingPhases.pricingPhaseList[0]
            val priceStr = offer.formattedPrice
            // Converts micros to currency units, for example 4990000 micros to 4.99.
            val price = offer.priceAmountMicros/1000000f
            val sumPrice = String.format(this.getString(R.string.payment_item_unit_sum_price),findUnit(priceStr),price)
            skuShowTextBean.sku = details.productId
            skuShowTextBean.isSub = details.productType.equals(ITEM_TYPE_SUBS, ignoreCase = true)
            skuShowTextBean.priceCurrencyCode = offer.priceCurrencyCode
            skuShowTextBean.payTime = String.format(this.getString(R.string.payment_item), moth[index])
            skuShowTextBean.month = moth[index]
            // Per-month price rounded to two decimals: 29.99 over 6 gives 4.998, which becomes 500
            // after rounding and then 5.0. abs turns the weekly case (-1) positive, for example
            // 2.99 / -1 becomes 2.99.
            val payMoPrice = abs((price/moth[index]*100).roundToInt()/100.0)
            skuShowTextBean.payMoPrice = String.format(this.getString(R.string.payment_item_mo),findUnit(priceStr),payMoPrice)
            skuShowTextBean.payMoPriceMMFormat = String.format(this.getString(R.string.payment_item_mo_mm_format),findUnit(priceStr),payMoPrice)
            if (!skuShowTextBean.isWeekType) {
                // Saving against paying minPrice every month. With minPrice 9.99 and a 6-month
                // price of 29.99: (59.94 - 29.99) / 59.94 * 100 ≈ 50. "%" is passed as an
                // argument, so the format string does not need an escaped percent sign.
                val savePercent = (minPrice * moth[index] - price) / (minPrice * moth[index]) * 100
                if (savePercent > 0) {
                    skuShowTextBean.paySave = String.format(
                        this.getString(R.string.payment_item_save),
                        savePercent,
                        "%"
                    )
                }
            }
            // Infinite-recurring phases are the ongoing renewal price.
            val offerDetails = offerDetail.pricingPhases.pricingPhaseList.filter {
                it.recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING
            }
            // Finite-recurring phases are the limited-time introductory price.
            val offerIntroDetails = offerDetail.pricingPhases.pricingPhaseList.filter {
                it.recurrenceMode == ProductDetails.RecurrenceMode.FINITE_RECURRING
            }
            // An introductory price is shown only when the offer has both a finite and an infinite phase
            if (offerDetails.isNotEmpty() && offerIntroDetails.isNotEmpty()){
                // The intro figures come from the first finite phase and use the same
                // micros-to-units conversion.
                skuShowTextBean.sumIntroductoryPrice = offerIntroDetails[0].priceAmountMicros/1000000f
                skuShowTextBean.introductoryPrice = offerIntroDetails[0].formattedPrice
                skuShowTextBean.introductorySumPrice = String.format( this.getString(R.string.payment_item_unit_sum_price), findUnit(skuShowTextBean.introductoryPrice), skuShowTextBean.sumIntroductoryPrice)
                skuShowTextBean.isActivity = true
            }
            skuShowTextBean.paySumPrice = sumPrice
            skuShowTextBean.price = price
            skuShowTextBean.unit = findUnit(priceStr)
            // With moth as 6, 3, 1, the 3-month plan gets the most-popular label and the 6-month
            // plan gets best value. moth[1] is tested first.
            when {
                skuShowTextBean.month == moth[1] -> {
                    skuShowTextBean.topTip = getString(R.string.label_most_popular)
                }
                skuShowTextBean.month == moth[0] -> {
                    skuShowTextBean.topTip = getString(R.string.label_best_value)
                }
            }
            // Preselects the 3-month plan. The stored value is the product's position in moth,
            // which equals its list position only when every earlier product produced a bean.
            if (skuShowTextBean.month == 3){
                skuShowTextBean.isSelect = true
                currentSelectItem = index
            }
            skuShowList.add(skuShowTextBean)
        }
    }

    /**
     * bannerIcon, bannerTitle, bannerContent and bannerTypeList are parallel arrays of seven
     * entries in the same order; initBanner reads all four with one index, so adding to one means
     * adding to all.
     */
    private val bannerIcon = intArrayOf(R.drawable.icon_banner_message,
        R.drawable.icon_banner_fav,
        R.drawable.icon_banner_swipe,
        R.drawable.icon_banner_search,
        R.drawable.icon_banner_pin,
        R.drawable.icon_banner_chat,
        R.drawable.icon_upgrade_banner_more)

    private val bannerTitle = intArrayOf(com.ralrofen.common.R.string.label_banner_title_message,
        com.ralrofen.common.R.string.label_banner_title_fave,
        com.ralrofen.common.R.string.label_banner_title_like,
        com.ralrofen.common.R.string.label_banner_title_search,
        com.ralrofen.common.R.string.label_banner_title_pin,
        com.ralrofen.common.R.string.label_banner_title_chat,
        com.ralrofen.common.R.string.label_banner_title_more)

    private val bannerContent = intArrayOf(com.ralrofen.common.R.string.label_banner_content_message,
        com.ralrofen.common.R.string.label_banner_content_fave,
        com.ralrofen.common.R.string.label_banner_content_like,
        com.ralrofen.common.R.string.label_banner_content_search,
        com.ralrofen.common.R.string.label_banner_content_pin,
        com.ralrofen.common.R.string.label_banner_content_chat,
        com.ralrofen.common.R.string.label_banner_content_more)

    private val bannerTypeList = arrayOf(
        "PAYMENT_BANNER_INDEX_MESSAGE",
        "PAYMENT_BANNER_INDEX_ADMIRERS",
        "PAYMENT_BANNER_INDEX_SPARK",
        "PAYMENT_BANNER_INDEX_FILTER",
        "PAYMENT_BANNER_INDEX_VIDEO",
        "PAYMENT_BANNER_INDEX_REMATCH",
        "PAYMENT_BANNER_INDEX_MORE_FEATURE")

    /**
     * Each PaymentBannerBean built in initBanner becomes one banner page.
     */
    private val paymentBanner: Banner<PaymentBannerBean, BannerAdapter<PaymentBannerBean, RecyclerView.ViewHolder>> by bind(R.id.paymentBanner)
    private val paymentBannerList: MutableList<PaymentBannerBean> = mutableListOf()

    private fun initBanner(){
        for (i in bannerIcon.indices) {
            // The video entry is left out unless the need_video_chat flag is true; every other
            // entry is always added.
            if (boolean_(com.ralrofen.common.R.bool.need_video_chat) || bannerTypeList[i] != "PAYMENT_BANNER_INDEX_VIDEO") {
                val paymentBannerBean = PaymentBannerBean()
                paymentBannerBean.content = string(bannerContent[i])
                paymentBannerBean.title = string(bannerTitle[i])
                paymentBannerBean.icon = bannerIcon[i]
                paymentBannerBean.bannerType = bannerTypeList[i]
                paymentBannerBean.upgradeType = 3
                // The "more" entry is found by comparing its title to the raw string. That title
                // is then formatted with the size of the authority list, for example 12.
                if (string(com.ralrofen.common.R.string.label_banner_title_more) == paymentBannerBean.title) {
                    val paymentBeanList= AuthorityUtils.getAuthorityList(resources)
                    paymentBannerBean.title = String.format(string(com.ralrofen.common.R.string.label_banner_title_more), paymentBeanList.size.toString())
                    paymentBannerList.add(paymentBannerBean)
                } else {
                    paymentBannerList.add(paymentBannerBean)
                }
            }
        }
        with(paymentBanner){
            // Ties banner playback to this activity's lifecycle.
            addBannerLifecycleObserver(this@OpenAppPaymentActivity)
            setAdapter(PaymentOpenAppBannerAdapter(this@OpenAppPaymentActivity, paymentBannerList))
            setIndicator(CircleIndicator(this@OpenAppPaymentActivity))
        }
    }

    private fun showPaymentContent(){
        mLoadingView.showContentView()
    }

    override fun initView() {
        super.initView()
        // A transparent background, 16dp side padding and full width make the activity look like a
        // floating card.
        window.setBackgroundDrawable(ColorDrawable(0))
        window.decorView.setPadding(16.dp.toInt(),0,16.dp.toInt(),0)
        val attributes = window.attributes
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        window.attributes = attributes
        // mSku comes from the base class. More than three SKUs need a taller 620dp container to
        // fit the extra row.
        if (mSku.size > 3){
            val layoutParams = mLoadingView.layoutParams
            layoutParams.height = 620.dp.toInt()
            mLoadingView.layoutParams = layoutParams
        }
        // Each call to initView increments the stored show count and logs the new value. The close
        // and upgrade handlers read this count but do not increment it.
        val openAppUpgradeShowCount = SharedPreferenceUtil.get("OPEN_APP_UPGRADE_SHOW_COUNT",0)
        SharedPreferenceUtil.put("OPEN_APP_UPGRADE_SHOW_COUNT",(openAppUpgradeShowCount+1))
        AnalysisHelper.logEvent("Upgrade_Popup_View", hashMapOf("OPEN_APP_UPGRADE_SHOW_COUNT" to (openAppUpgradeShowCount+1).toString()))
        initBanner()
        initListener()
        EventBusHelper.register(this)
    }

    private fun initListener(){
        findViewById<View>(R.id.ivClose).click {
            onBackPressed()
        }
        // Logs the click, opens the upgrade flow with the current selection, and closes this
        // popup.
        findViewById<View>(R.id.btUpgrade).click {
            val openAppUpgradeShowCount = SharedPreferenceUtil.get("OPEN_APP_UPGRADE_SHOW_COUNT",0)
            AnalysisHelper.logEvent("Upgrade_Btn_Click", hashMapOf("OPEN_APP_UPGRADE_SHOW_COUNT" to openAppUpgradeShowCount.toString()))
            goUpgrade(index = currentSelectItem, from = "Upgrade_Popup_View")
            finish()
        }
    }

    /**
     * The close event is logged after super.onBackPressed, with the show count read from
     * preferences.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val openAppUpgradeShowCount = SharedPreferenceUtil.get("OPEN_APP_UPGRADE_SHOW_COUNT",0)
        AnalysisHelper.logEvent("Close_Popup", hashMapOf("OPEN_APP_UPGRADE_SHOW_COUNT" to openAppUpgradeShowCount.toString()))
    }

    /**
     * Runs on the main thread; any successful payment closes the popup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaySuccessEvent(event: PaySuccessEvent) {
        finish()
    }

    /**
     * Matches the registration in initView so the bus stops holding this activity after it is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

}
