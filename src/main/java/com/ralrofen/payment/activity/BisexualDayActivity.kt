/*
 * Builds a subscription purchase page from store product details. getSkus chooses which product
 * codes to query. onAddSku turns each returned ProductDetails into a SkuShowTextBean in
 * skuShowList. initPayView shows the list it is given in a grid, where a tap moves the selection
 * and currentSelectItem. The continue button passes currentSelectItem to toBuyGooglePlay. After
 * the grid is bound, a member count request fills the note and shows the content, or shows an
 * error view whose retry reruns initBasePayment.
 */
package com.ralrofen.payment.activity

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.ProductDetails
import com.ralrofen.common.data.entity.PaymentPlanEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.payment.R
import com.ralrofen.payment.adapter.BisexualDayAdapter
import com.ralrofen.payment.modle.SkuShowTextBean
import java.text.DecimalFormat
import kotlin.math.roundToInt

class BisexualDayActivity : BasePaymentActivity() {

    private val mLoadingView: DataLoadingView by bind(this, R.id.loadingView)
    override fun getLoadingView(): DataLoadingView {
        return mLoadingView
    }

    /**
     * Assigned in initPayView; the item click listener reads it, and clicks can only arrive after
     * that assignment.
     */
    private lateinit var mAdapter: BisexualDayAdapter

    private val rvPayment: RecyclerView by bind(this, R.id.rvPayment)
    private val tvMemberCount: TextView by bind(this, R.id.tvMemberCount)
    private val tvSubTip: TextView by bind(this, R.id.tvSubTip)

    /**
     * Both arrays are read with the same SKU index. onAddSku drops any index at or past moth.size,
     * so every accepted index also has a tip: 0 is 1 month, 1 is 3 months, 2 is 6 months.
     */
    private val topTips = arrayOf("+10 days", "+1 month", "+2 months")
    override var moth = intArrayOf(1, 3, 6)

    /**
     * Empty codes are skipped, so the result can hold fewer than three entries. planId and promoId
     * are stored as a side effect before any fallback, so they are set even when the bundled lists
     * are returned.
     */
    override fun getSkus(paymentPlan: PaymentPlanEntity): List<String> {
        val skus = mutableListOf<String>()
        if (paymentPlan.promoPlan.android.p1mPriceCode.isNotEmpty()) {
            skus.add(paymentPlan.promoPlan.android.p1mPriceCode)
        }
        if (paymentPlan.promoPlan.android.p3mPriceCode.isNotEmpty()) {
            skus.add(paymentPlan.promoPlan.android.p3mPriceCode)
        }
        if (paymentPlan.promoPlan.android.p6mPriceCode.isNotEmpty()) {
            skus.add(paymentPlan.promoPlan.android.p6mPriceCode)
        }
        planId = paymentPlan.promoPlan.android.planId
        promoId = paymentPlan.promo.promoId

        // 判断后台是否返回的有订阅信息
        // The bundled lists run 6-, 3-, 1-month, so they are reversed into this page's order.
        if (skus.size == 0) {
            // The half-price list is chosen only when paymentActivity equals this exact constant;
            // any other value gets the regular list.
            return if (paymentActivity == "PAYMENT_ACTIVITY_HAS_HALF_PRICE") {
                getString(R.string.google_play_half_price_skus).split(",").reversed()
            } else {
                getString(R.string.google_play_skus).split(",").reversed()
            }
        }
        return skus
    }

    override fun onAddSku(details: ProductDetails, index: Int) {
        // Extra products beyond the three known durations are ignored, which keeps the moth and
        // topTips lookups below in range.
        if (index >= moth.size) {
            return
        }
        val item = SkuShowTextBean()

        details.subscriptionOfferDetails?.let {
            if (it.isNotEmpty()) {
                // Only the first pricing phase of the first offer is used for every figure on the
                // card.
                val oneTimePurchaseOfferDetails = it[0].pricingPhases.pricingPhaseList[0]
                val formattedPrice = oneTimePurchaseOfferDetails.formattedPrice
                // Micros become whole units; for example, 29990000 becomes 29.99.
                val priceAmountMicros = oneTimePurchaseOfferDetails.priceAmountMicros / 1000000f

                val code = oneTimePurchaseOfferDetails.priceCurrencyCode
                // Only the USD code is replaced by a display label; every other currency code is
                // shown unchanged.
                val priceCurrencyCode =
                    if (code == string(R.string.label_USD)) string(R.string.label_US) else code

                val format = String.format(
                    getString(R.string.payment_item_unit_sum_price),
                    priceCurrencyCode + " " + findUnit(formattedPrice),
                    priceAmountMicros
                )

                item.apply {
                    sku = details.productId
                    isSub = details.productType.equals(ITEM_TYPE_SUBS, true)
                    payTime = String.format(getString(R.string.payment_item), moth[index])
                    month = moth[index]
                    // Per-month price is rounded to two decimals. For 29.99 over 3 months: 9.9967
                    // times 100 is 999.67, which rounds to 1000, so the card shows 10.0.
                    payMoPrice = String.format(
                        getString(R.string.payment_item_mo),
                        findUnit(formattedPrice), (priceAmountMicros / moth[index] * 100).roundToInt() / 100.0
                    )
                    // Saving compares this price with minPrice times the month count. If minPrice
                    // is 9.99 and 3 months cost 25.99, then (29.97 - 25.99) / 29.97 * 100 gives
                    // about 13.3, with "%" passed as its own argument.
                    paySave = String.format(
                        getString(R.string.payment_item_save),
                        (minPrice * moth[index] - priceAmountMicros) / (minPrice * moth[index]) * 100f,
                        "%"
                    )
                    paySumPrice = format
                    price = priceAmountMicros
                    unit = findUnit(formattedPrice)
                    // The 3-month plan is preselected, and its index becomes the default purchase
                    // target.
                    if (month == 3) {
                        currentSelectItem = index
                        isSelect = true
                    }
                    topTip = topTips[index]
                }

                skuShowList.add(item)
            }

        }
    }

    override fun initView() {
        super.initView()

        initListener()
        initSubTip()
    }

    /**
     * The agreement label is the clickable, colored span; tapping it opens the agreement page in
     * the phone browser, titled with the same label.
     */
    private fun initSubTip() {
        val color = color(com.ralrofen.common.R.color.text_sub_theme)
        tvSubTip.buildSpannableString {
            addText(string(R.string.label_sub_tip), true)
            addText(string(com.ralrofen.common.R.string.label_service_agreement), true) {
                config(color, true, false) {
                    jumpPhoneBrowser(
                        this@BisexualDayActivity,
                        "https://www.service.example/" + string(com.ralrofen.common.R.string.serviceAgreement_url),
                        string(com.ralrofen.common.R.string.label_service_agreement)
                    )
                }
            }
            addText(".", false)
        }
    }

    private fun initListener() {
        findViewById<View>(R.id.ivClose).click {
            finish()
        }
        findViewById<View>(R.id.tvContinue).click {
            toBuyGooglePlay(currentSelectItem)
        }
    }

    /**
     * A tap clears every isSelect flag, marks only the tapped row and redraws the whole list. It
     * then stores the position that the continue button will buy.
     */
    override fun initPayView(dataList: MutableList<SkuShowTextBean>) {
        mAdapter = BisexualDayAdapter(R.layout.item_bisexual_day, dataList).apply {
            //设置item点击事件
            setOnItemClickListener { adapter, view, position ->
                for (bean in dataList) {
                    bean.isSelect = false
                }
                dataList[position].isSelect = true
                mAdapter.notifyDataSetChanged()

                currentSelectItem = position
            }
        }
        rvPayment.adapter = mAdapter
        rvPayment.addGridItemDecoration(dp2Px(5), dp2Px(5), true, false, true)

        //查询app会员数量
        getAppMemberCount()
    }

    /**
     * The loading view leaves its loading state only here, after the member count request succeeds
     * or fails.
     */
    private fun getAppMemberCount() {
        ApiService.api.getAppMemberCount()
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    {
                        tvMemberCount.text = String.format(
                            string(R.string.payment_note_with_count),
                            DecimalFormat("#,###").format(it.memberCount.toInt()),
                            it.foundYears
                        )
                        mLoadingView.showContentView()
                    },
                    {
                        mLoadingView.showErrorView()
                        // Retry repeats the whole base payment setup rather than only this count
                        // request.
                        mLoadingView.setErrorClickListener {
                            initBasePayment()
                        }
                    }
                )
            )
    }

    /**
     * Supplies the layout that holds every view bound above.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_bisexual_day
    }
}
