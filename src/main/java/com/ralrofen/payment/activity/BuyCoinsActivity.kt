/*
 * Shows a coin-purchase screen on top of BasePaymentActivity. onAddSku turns each product's
 * details and its index into a display row in skuShowList, and initPayView binds those rows to a
 * selectable grid and a two-page banner. The continue button buys the row in currentSelectItem. A
 * finished purchase is checked by the server in verifyPurchase, then consumed, and only then
 * credited as coins to the cached user before BuyCoinsEvent is posted. onDestroy keeps a per-user
 * count of page closings in shared preferences.
 */
package com.ralrofen.payment.activity

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.PaymentPlanEntity
import com.ralrofen.common.event.BuyCoinsEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.payment.R
import com.ralrofen.payment.adapter.BuyCoinsAdapter
import com.ralrofen.payment.adapter.BuyCoinsBannerAdapter
import com.ralrofen.payment.modle.PaymentBannerBean
import com.ralrofen.payment.modle.SkuShowTextBean
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 *@description 购买金币页面
 */
class BuyCoinsActivity : BasePaymentActivity() {

    private val mLoadingView: DataLoadingView by bind(R.id.loadingView)
    private val rvPayment: RecyclerView by bind(R.id.rvPayment)
    private val paymentBanner: Banner<PaymentBannerBean, BuyCoinsBannerAdapter> by bind(R.id.paymentBanner)

    /**
     * Assigned only in initPayView, so reading it earlier throws because it is lateinit.
     */
    private lateinit var mAdapter: BuyCoinsAdapter

    //每个商品对应的金币数量
    private var coinCount = intArrayOf(10, 30, 50)

    //banner标题
    private var bannerTitle = intArrayOf(
        R.string.label_buy_coins_banner_title_one,
        R.string.label_buy_coins_banner_title_two
    )

    //banner内容
    var bannerContent = intArrayOf(
        R.string.label_buy_coins_banner_content_one,
        R.string.label_buy_coins_banner_content_two
    )

    /**
     * Cleared and refilled by initBanner, so repeated calls do not duplicate pages.
     */
    private var paymentBannerList: MutableList<PaymentBannerBean> = arrayListOf()

    override fun getLayoutId(): Int {
        return R.layout.activity_buy_coins
    }

    /**
     * paymentPlan is ignored here, and the product ids always come from one comma-separated string
     * resource.
     */
    override fun getSkus(paymentPlan: PaymentPlanEntity): List<String> {
        return getString(R.string.google_play_coins_skus).split(",").toMutableList()
    }

    override fun initView() {
        super.initView()

        // Makes the status bar transparent, with light(false) for its icon style.
        UltimateBarX.with(this)
            .transparent()
            .light(false)
            .applyStatusBar()

        initListener()
    }

    private fun initListener() {
        findViewById<View>(R.id.ivBack).click {
            finish()
        }

        // currentSelectItem starts at the 30-coin row chosen in onAddSku and follows each tap in
        // the grid.
        findViewById<View>(R.id.tvContinue).click {
            toBuyGooglePlay(currentSelectItem)
        }
    }

    override fun getLoadingView(): DataLoadingView {
        return mLoadingView
    }

    override fun initPayView(dataList: MutableList<SkuShowTextBean>) {
        mAdapter = BuyCoinsAdapter(R.layout.item_buy_coins, dataList)
        // Keeps a single selection: every row is cleared, then the tapped one is set.
        // notifyDataSetChanged redraws all rows because any of them may have changed.
        mAdapter.setOnItemClickListener { _, _, position ->
            //重置所有item的选中状态
            dataList.forEach {
                it.isSelect = false
            }
            dataList[position].isSelect = true
            mAdapter.notifyDataSetChanged()
            currentSelectItem = position
        }
        rvPayment.adapter = mAdapter
        // Adds 5dp spacing between grid cells, and with includeEdge also at the outer edges.
        rvPayment.addGridItemDecoration(5.dp2Px(), 5.dp2Px(), includeEdge = true)

        // The banner and the content view are shown only after the product rows exist.
        initBanner()
        mLoadingView.showContentView()
    }

    override fun onAddSku(details: ProductDetails, index: Int) {
        // Only indices that have an entry in coinCount get a row, so at most three rows appear.
        // For example, index 3 returns at once.
        if (index >= coinCount.size) {
            return
        }

        val item = SkuShowTextBean()
        // A product with no one-time offer, such as a subscription, adds no row.
        details.oneTimePurchaseOfferDetails?.let {
            val originalTotalPrice = it.formattedPrice
            // Converts micros to currency units, for example 4990000 gives 4.99.
            val totalPrice = it.priceAmountMicros / 1000000f
            var priceCurrencyCode = it.priceCurrencyCode
            // A currency code equal to the label_USD text is shown as the label_US text instead.
            if (priceCurrencyCode == R.string.label_USD.string()) {
                priceCurrencyCode = R.string.label_US.string()
            }
            item.sku = details.productId
            item.isSub = details.productType.equals(ITEM_TYPE_SUBS, true)
            item.coinCount = coinCount[index]
            // Percent saved per coin compared with the minPriceIndex product. With minPrice 1.99
            // for 10 coins (0.199 each) and 4.99 for 30 (about 0.166 each), (0.199 - 0.166) /
            // 0.199 * 100 gives about 16.4.
            val save =
                ((minPrice / coinCount[minPriceIndex] - totalPrice / coinCount[index]) / (minPrice / coinCount[minPriceIndex])) * 100f
            // When the free_wording_remove flag is set, the savings text is left blank.
            item.paySave = if (boolean(com.ralrofen.common.R.bool.free_wording_remove)) {
                ""
            } else {
                // "%" is passed as an argument, so the format string itself need not escape it.
                String.format(getString(R.string.payment_item_save), save, "%")
            }
            item.paySumPrice = String.format(
                getString(R.string.payment_item_unit_sum_price),
                "$priceCurrencyCode ${findUnit(originalTotalPrice)}", totalPrice
            )
            item.price = totalPrice
            item.unit = findUnit(originalTotalPrice)
            // Shows what this coin count would cost at the reference per-coin rate. For example,
            // 1.99 / 10 * 30 gives 5.97.
            item.originalPrice = String.format(
                getString(R.string.payment_item_unit_sum_price),
                "$priceCurrencyCode ${findUnit(originalTotalPrice)}",
                minPrice / coinCount[minPriceIndex] * coinCount[index]
            )

            // The 30-coin row starts selected and becomes currentSelectItem, and the 50-coin row
            // is tagged best value. If no 30-coin row exists, nothing is preselected here.
            if (item.coinCount == 30) {
                item.isSelect = true
                currentSelectItem = index
                item.topTip = getString(R.string.label_most_popular)
            } else if (item.coinCount == 50) {
                item.topTip = getString(R.string.label_best_value)
            }
            skuShowList.add(item)
        }
    }

    private fun initBanner() {
        paymentBannerList.clear()
        // Pairs each title with the content at the same index, so bannerContent must be at least
        // as long as bannerTitle.
        bannerTitle.forEachIndexed { position: Int, it: Int ->
            PaymentBannerBean().apply {
                this.content = bannerContent[position].string()
                this.title = it.string()
                paymentBannerList.add(this)
            }
        }

        // Ties the banner to the activity lifecycle.
        paymentBanner.addBannerLifecycleObserver(this)
        paymentBanner.setAdapter(BuyCoinsBannerAdapter(this, paymentBannerList))
        paymentBanner.setIndicator(CircleIndicator(this))
    }

    override fun queryHistoryOrder() {
        // The in-app query runs inside the subscription callback, so the merged list holds both
        // kinds before any of it is handled. Both billing results are ignored.
        billingClient?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS)
                .build()
        ) { _, purchaseList ->
            val mergedList: MutableList<Purchase> = ArrayList(purchaseList)
            billingClient?.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
                    .build()
            ) { _, purchasesList ->
                mergedList.addAll(purchasesList)
                // Moves handling to the main thread in lifecycleScope, which is cancelled once the
                // activity is destroyed.
                lifecycleScope.launch(Dispatchers.Main) {
                    dealUnDealPurchases(mergedList, this@BuyCoinsActivity)
                }
            }
        }
    }

    override fun verifyPurchase(purchase: Purchase?) {
        purchase?.let {
            // Only the first product id is sent, or an empty string if there is none. A missing
            // orderId is also sent as an empty string.
            val sku = if (purchase.products.size > 0) purchase.products[0] else ""
            // The purchase is consumed only after the server accepts it, so coins are never
            // credited for an unverified purchase.
            ApiService.api.verifyCoinPurchase(
                purchase.packageName,
                purchase.orderId ?: "", sku, purchase.purchaseToken
            )
                .compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber<BooleanEntity>(onSuccess = {
                    subscribe.dispose()
                    // 购买成功
                    consumePurchase(purchase)
                }, onError = { apiException: ApiException ->
                    if (apiException.code == ErrorCode.ERROR_VERIFY_ANDROID_PAYMENT_REPEATED.code && loopCount < 5) {
                        // For the repeated-verification error, it only counts, up to 5 times, and
                        // keeps the subscription and the loading state.
                        loopCount++
                    } else {
                        // Any other error, or the repeated one after five counts, ends the
                        // request, shows the message and hides loading.
                        subscribe.dispose()
                        ToastUtils.textToast(apiException.message)
                        dismissLoading()
                    }
                }))
        }
    }

    /**
     * 消耗商品
     *
     * @param purchase
     */
    private fun consumePurchase(purchase: Purchase) {
        // Consuming by purchase token lets the same coin product be bought again.
        val consumeParams =
            ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient?.consumeAsync(consumeParams) { responseCode, _ ->
            dealWithConsumeResponse(purchase, responseCode)
        }
    }

    private fun dealWithConsumeResponse(purchase: Purchase, responseCode: BillingResult) {
        // A consume result other than OK does nothing: no coins are added, loading stays and the
        // page stays open.
        if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) {
            var purchaseSku = ""
            if (purchase.products.size > 0) {
                purchaseSku = purchase.products[0]
            }
            // Defaults to 0, and the last matching entry in mSku wins. An id that is not found
            // credits coinCount[0], which is 10 coins.
            var skuIndex = 0
            mSku.forEachIndexed { index, s ->
                if (s == purchaseSku) {
                    skuIndex = index
                }
            }
            // Updates only the cached user object, and does nothing when no user is loaded.
            UserManager.getInstance().user?.apply {
                coins += coinCount[skuIndex]
            }
            // Tells listeners the balance changed, then closes the page.
            EventBusHelper.post(BuyCoinsEvent())
            dismissLoading()
            finish()
        }
    }

    override fun stillPay() {
        // Opens the upgrade route and closes this page.
        goUpgrade(); finish()
    }

    override fun onDestroy() {
        // With no user, the key gets the suffix "null" through string interpolation.
        val userId = UserManager.getInstance().user?.userId
        // Counts closings per user, and every second closing resets both counters. For example, a
        // stored 1 becomes 2, which resets both to 0, while a stored 0 is saved as 1.
        val pageCount =
            (SharedPreferenceUtil.get("KEY_OPEN_COINS_PAGE_COUNT$userId", 0) as Number).toInt() + 1
        if (pageCount >= 2) {
            SharedPreferenceUtil.put("KEY_OPEN_COINS_PAGE_COUNT$userId", 0)
            SharedPreferenceUtil.put("KEY_OPEN_PAYMENT_PAGE_WITH_COINS_COUNT$userId", 0)
        } else {
            SharedPreferenceUtil.put("KEY_OPEN_COINS_PAGE_COUNT$userId", pageCount)
        }
        super.onDestroy()
    }
}
