/*
 * Shows a half-price subscription offer and closes itself once no half-price promotion is running.
 * It watches the payment plan LiveData for the countdown and promotion state. getSkus supplies the
 * promo price code and records planId and promoId. onAddSku turns each ProductDetails into a
 * SkuShowTextBean by splitting the first offer's pricing phases into an introductory price and a
 * regular price, and initPayView renders the first bean. Buying goes through toBuyGooglePlay(0),
 * and onDestroy bumps a per-user open counter in shared preferences.
 */
package com.ralrofen.payment.activity

import android.graphics.Paint
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.ProductDetails
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.PaymentPlanEntity
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.visible
import com.ralrofen.payment.R
import com.ralrofen.payment.modle.SkuShowTextBean
import it.sephiroth.android.library.tooltip.Tooltip
import kotlin.math.roundToInt

class HalfPricePaymentActivity : BasePaymentActivity() {

    private val mLoadingView by bind<DataLoadingView>(R.id.loadingView)
    private val tvNormallyPrice by bind<TextView>(R.id.tvNormallyPrice)
    private val tvCurrentPrice by bind<TextView>(R.id.tvCurrentPrice)
    private val tvRenew by bind<TextView>(R.id.tvRenew)
    private val tvRenewTip by bind<TextView>(R.id.tvRenewTip)
    private val tvHalfPriceUpgrade by bind<TextView>(R.id.tvHalfPriceUpgrade)
    private val tvOffer by bind<TextView>(R.id.tvOffer)
    private val tvUpgradeTip by bind<TextView>(R.id.tvUpgradeTip)

    override fun initView() {
        super.initView()
        initListener()
        initPaymentPlan()
    }

    private fun initPaymentPlan() {
        // The observer is bound to this activity's lifecycle and runs on every plan update, so the
        // countdown text is refreshed from promo.remainingTime (seconds passed to
        // DateUtils.secToTime) each time the plan changes.
        PaymentPlanManager.getInstance().paymentPlanLiveData.observe(this) {
            if (PaymentPlanManager.getInstance().isHalfPricePromoing) {
                tvOffer.visible()
                tvOffer.text = String.format(getString(R.string.label_offer_ends_in), DateUtils.secToTime(it.promo.remainingTime))
            } else {
                tvOffer.gone()
                // When the promotion is over while the screen is open, the screen is closed rather
                // than left showing a stale offer.
                finish()
            }
        }
    }

    private fun initListener() {
        tvHalfPriceUpgrade.click {
            AnalysisHelper.logEvent("App_Login in_Show")
            // Index 0 matches the single SKU that getSkus puts in the list.
            toBuyGooglePlay(0)
        }

        findViewById<View>(R.id.ivClose).click {
            finish()
        }

        findViewById<View>(R.id.ivQuestion).click {
            val noticeThree = String.format(string(R.string.label_half_price_notice_three), string(com.ralrofen.common.R.string.app_name))
            val styleId = com.ralrofen.common.R.style.ToolTipLayoutDefaultStyle_Default
            // The tooltip uses id 101 and closes on any touch, which consumes that touch, or after
            // 100000 ms. Its text is the three notice strings joined by <br /> tags, with the app
            // name formatted into the third.
            val toolTip = Tooltip.make(
                this,
                Tooltip.Builder(101)
                    .anchor(it, Tooltip.Gravity.BOTTOM)
                    .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 100000)
                    .maxWidth(300.dp2Px())
                    .text(string(R.string.label_half_price_notice_one) + "<br />" + string(R.string.label_half_price_notice_two) + "<br />" + noticeThree)
                    .withArrow(true)
                    .withOverlay(false)
                    .withStyleId(styleId)
                    .build()
            )
            toolTip.show()
        }
    }

    override fun getSkus(paymentPlan: PaymentPlanEntity): MutableList<String> {
        val skus = mutableListOf<String>()
        // When the promo plan has no monthly price code, a SKU from a string resource is used
        // instead, and planId and promoId keep whatever values they already had.
        if (paymentPlan.promoPlan.android.p1mPriceCode.isNotEmpty()) {
            skus.add(paymentPlan.promoPlan.android.p1mPriceCode)
            planId = paymentPlan.promoPlan.android.planId
            promoId = paymentPlan.promo.promoId
        } else {
            skus.add(string(R.string.google_play_activity_skus))
        }
        return skus
    }

    override fun getLoadingView(): DataLoadingView? {
        return mLoadingView
    }

    override fun initPayView(dataList: MutableList<SkuShowTextBean>) {
        // The content view is shown even when dataList is empty; in that case the price and
        // renewal views keep their layout defaults.
        mLoadingView.showContentView()

        if (dataList.size > 0) {
            val bean = dataList[0]

            // Both renewal texts quote the regular (post-introductory) total price, not the
            // discounted one.
            tvRenew.text = String.format(getString(R.string.label_half_price_renew_tip), bean.paySumPrice)

            tvRenewTip.text = String.format(getString(R.string.label_half_price_auto_renew_tip), bean.paySumPrice)

            val color = color(this, com.ralrofen.common.R.color.text_sub_theme)
            tvRenewTip.buildSpannableString {
                addText(String.format(getString(R.string.label_half_price_auto_renew_tip), bean.paySumPrice), true)
                // The agreement label is a clickable span in the sub-theme color that opens the
                // agreement page in the phone browser, built from a fixed base URL plus a path
                // from resources.
                addText(string(com.ralrofen.common.R.string.label_service_agreement), true) {
                    config(color, true, false) {
                        jumpPhoneBrowser(
                            "https://www.sample-site.example/" + string(com.ralrofen.common.R.string.serviceAgreement_url),
                            string(com.ralrofen.common.R.string.label_service_agreement)
                        )
                    }
                }
                addText(" and auto-renewal.", false)
            }

            // The view named tvCurrentPrice receives the introductory total price. tvNormallyPrice
            // below receives the regular total price and is drawn with a strike-through.
            tvCurrentPrice.text = String.format(getString(R.string.label_normally_price), bean.introductorySumPrice)

            // Strike-through is added to the paint flags already set on this text.
            tvNormallyPrice.paint.flags = tvNormallyPrice.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            tvNormallyPrice.text = String.format(getString(R.string.label_current_price), bean.paySumPrice)

            tvUpgradeTip.text = bean.activityPaySave
        }
    }

    override fun onAddSku(details: ProductDetails, index: Int) {
        // moth holds the month count for each SKU position; SKUs beyond its size are ignored,
        // which keeps the moth[index] reads below in range.
        if (index >= moth.size) {
            return
        }

        val bean = SkuShowTextBean()

        val subscriptionOfferDetails = details.subscriptionOfferDetails
        // Only the first subscription offer is examined. A product whose first offer lacks a
        // finite or an infinite phase adds no bean, so skuShowList can end up shorter than the
        // number of products.
        if (subscriptionOfferDetails != null && subscriptionOfferDetails.size > 0) {
            val offerDetails = subscriptionOfferDetails[0]
            // Introductory (finite) phases and regular (infinite) phases of the offer
            val finitePhases = offerDetails.pricingPhases.pricingPhaseList.filter {
                it.recurrenceMode == ProductDetails.RecurrenceMode.FINITE_RECURRING
            }
            val infinitePhases = offerDetails.pricingPhases.pricingPhaseList.filter {
                it.recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING
            }
            if (finitePhases.isNotEmpty() && infinitePhases.isNotEmpty()) {
                var currencyCode = finitePhases[0].priceCurrencyCode
                var isUsd = false
                // For USD, the currency code is not prefixed; " USD" is appended after the number
                // instead. For other currencies, the code is put before the unit taken from
                // formattedPrice.
                if (currencyCode == string(R.string.label_USD)) {
                    currencyCode = string(R.string.label_US)
                    isUsd = true
                }

                val formattedPrice = infinitePhases[0].formattedPrice
                // Micros are converted to units, e.g. 9990000 micros becomes 9.99.
                val price = infinitePhases[0].priceAmountMicros / 1000000f
                val paySumPrice = if (isUsd) {
                    String.format(getString(R.string.payment_item_unit_sum_price), findUnit(formattedPrice), price) + " USD"
                } else {
                    String.format(getString(R.string.payment_item_unit_sum_price), currencyCode + findUnit(formattedPrice), price)
                }

                bean.sku = details.productId
                bean.isSub = details.productType.equals(ITEM_TYPE_SUBS, true)

                bean.payTime = String.format(getString(R.string.payment_item), moth[index])
                bean.month = moth[index]
                // The monthly price is rounded to two decimals, e.g. 59.99 over 12 months gives
                // 4.999…, which becomes 499.9 and rounds to 500, giving 5.0.
                val monthlyPrice = (price / moth[index] * 100).roundToInt() / 100.0
                bean.payMoPrice = String.format(getString(R.string.payment_item_mo), findUnit(formattedPrice), monthlyPrice)

                val introPrice = finitePhases[0].priceAmountMicros / 1000000f
                val introFormattedPrice = finitePhases[0].formattedPrice
                bean.introductoryPrice = introFormattedPrice
                bean.introductorySumPrice = if (isUsd) {
                    String.format(getString(R.string.payment_item_unit_sum_price), findUnit(introFormattedPrice), introPrice) + " USD"
                } else {
                    String.format(getString(R.string.payment_item_unit_sum_price), currencyCode + findUnit(introFormattedPrice), introPrice)
                }

                // The saving percentage is (regular - intro) / regular × 100, e.g. 9.99 and 4.99
                // give about 50.05. A "%" sign is passed as a separate format argument. Because
                // this is float math, a zero regular price gives a non-finite value rather than an
                // exception.
                bean.activityPaySave = String.format(getString(R.string.label_half_price_tip), (price - introPrice) / price * 100f, "%")

                bean.paySumPrice = paySumPrice
                bean.price = price
                bean.unit = findUnit(formattedPrice)

                skuShowList.add(bean)
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_half_price_payment

    override fun onDestroy() {
        val key = "KEY_OPEN_PAYMENT_PAGE_WITH_COINS_COUNT${UserManager.getInstance().user?.userId}"
        // The stored value is read as a Number, so either an Int or a Long is accepted, with 0 as
        // the default. With no logged-in user, the key ends in the text "null".
        val openCount = (SharedPreferenceUtil.get(key, 0) as Number).toInt()
        SharedPreferenceUtil.put(key, openCount + 1)
        // The counter is written before the base class tears the activity down.
        super.onDestroy()
    }
}
