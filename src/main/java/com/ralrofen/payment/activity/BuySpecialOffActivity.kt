/*
 * Shows one special-offer product from Google Play and buys it. getSkus supplies the SKUs, and
 * each product's details reach onAddSku with an index, which turns the offer into a
 * SkuShowTextBean. initPayView then puts the first bean on screen. The buy button hands
 * currentSelectItem to toBuyGooglePlay; a purchase is verified with the server in verifyPurchase
 * and then consumed through the billing client. After an OK consume, the shared special-offer
 * LiveData is marked bought and a success dialog closes the screen. EventBus registration in
 * initView and unregistration in onDestroy bound the time in which paySuccessEvent can finish the
 * activity.
 */
package com.ralrofen.payment.activity

import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.ralrofen.common.data.entity.PaymentPlanEntity
import com.ralrofen.common.data.entity.SpecialOfferEntity
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.manager.SpecialOfferManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.payment.R
import com.ralrofen.payment.dialog.BuySpecialOfferSuccessDialog
import com.ralrofen.payment.modle.SkuShowTextBean
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BuySpecialOffActivity : BasePaymentActivity() {

    private val mLoadingView by bind<DataLoadingView>(R.id.loadingView)

    /**
     * Coin counts by SKU index; with one entry, onAddSku accepts only index 0, and its guard drops
     * every other index.
     */
    private var coinCount = intArrayOf(1)


    override fun getSkus(paymentPlan: PaymentPlanEntity): MutableList<String> {
        // Each comma-separated entry of the resource becomes one SKU; the paymentPlan argument is
        // not used.
        return getString(R.string.google_play_special_off_skus).split(",").toMutableList()
    }


    override fun getLoadingView(): DataLoadingView {
        return mLoadingView
    }


    override fun initView() {
        super.initView()
        UltimateBarX.with(this)
            .transparent()
            .light(true)
            .applyStatusBar()
        initListener()


        // Registered here and unregistered in onDestroy, so paySuccessEvent can reach this screen
        // only between the two.
        EventBusHelper.register(this)
    }

    private fun initListener() {
        findViewById<View>(R.id.ivBack).click {
            finish()
        }
        findViewById<View>(R.id.tvBuy).click {
            // currentSelectItem is set in onAddSku when a 30-coin row is built; otherwise it keeps
            // the value it already holds.
            toBuyGooglePlay(currentSelectItem)
        }
        findViewById<View>(R.id.tvUpgrade).click {
            goUpgrade()
        }
    }

    /**
     * Left empty, so this screen shows no cancel-payment alert.
     */
    override fun showCancelPaymentAlert(content: String) {
    }


    override fun initPayView(dataList: MutableList<SkuShowTextBean>) {
        // The offer's row: its coins and its price.
        dataList.firstOrNull()?.let {
            findViewById<TextView>(R.id.tvCoinCount).text = "${it.coinCount} ${string(R.string.label_coins)}"
            findViewById<TextView>(R.id.tvPrice).text = it.paySumPrice
        }
        // The content shows even when the list is empty, leaving the coin and price texts as they
        // are in the layout.
        mLoadingView.showContentView()
    }


    override fun queryHistoryOrder() {
        // 订阅类型
        billingClient?.run {
            // Subscription purchases are fetched first and in-app ones inside that callback, so
            // both lists are joined before dealUnDealPurchases runs once, on the main thread.
            queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS)
                    .build()
            ) { _, list ->
                val subsItemPurchaseList = ArrayList(list)
                // 查询应用内商品
                billingClient?.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build()
                ) { _, list1 ->
                    subsItemPurchaseList.addAll(list1)
                    lifecycleScope.launch(Dispatchers.Main) {
                        dealUnDealPurchases(subsItemPurchaseList, this@BuySpecialOffActivity)
                    }
                }
            }
        }
    }


    override fun onAddSku(
        details: ProductDetails,
        index: Int
    ) {
        if (index >= coinCount.size) {
            return
        }
        val bean = SkuShowTextBean()
        // Only one-time products carry these details; a product without them adds no row.
        details.oneTimePurchaseOfferDetails?.run {
            val formatPrice = formattedPrice
            // Converts micros to units: 4990000 micros gives 4.99.
            val unitPrice = priceAmountMicros / 1000000f
            var priceCurrencyCode = priceCurrencyCode
            if (priceCurrencyCode == string(R.string.label_USD)) {
                priceCurrencyCode = string(R.string.label_US)
            }
            bean.sku = details.productId
            bean.isSub = details.productType.equals(ITEM_TYPE_SUBS, true)
            bean.coinCount = coinCount[index]
            // The saving against the cheapest per-coin price: minPrice 10 over 1 coin and
            // unitPrice 8 over 1 coin give (10 - 8) / 10 * 100 = 20.
            val percent =
                (minPrice / coinCount[minPriceIndex] - unitPrice / coinCount[index]) / (minPrice / coinCount[minPriceIndex]) * 100
            val paySaveStr = if (boolean_(
                    com.ralrofen.common.R.bool.free_wording_remove
                )
            ) {
                ""
            } else {
                // The template gets the percent and a literal percent sign as its two arguments.
                String.format(getString(R.string.payment_item_save), percent, "%")
            }
            bean.paySave = paySaveStr
            bean.paySumPrice = String.format(
                getString(R.string.payment_item_unit_sum_price),
                "$priceCurrencyCode ${findUnit(formatPrice)}",
                unitPrice
            )

            bean.price = unitPrice
            bean.unit = findUnit(formatPrice)
            // The original price scales the cheapest per-coin price to this row's coins; for
            // example, 10 per coin times 3 coins gives 30.
            bean.originalPrice = String.format(
                getString(R.string.payment_item_unit_sum_price),
                "$priceCurrencyCode ${
                    findUnit(formatPrice)
                }", minPrice / coinCount[minPriceIndex] * coinCount[index]
            )
            // A 30-coin row becomes the default selection; a 50-coin row only gets a label.
            if (bean.coinCount == 30) {
                bean.isSelect = true
                currentSelectItem = index
                bean.topTip = getString(R.string.label_most_popular)
            } else if (bean.coinCount == 50) {
                bean.topTip = getString(R.string.label_best_value)
            }
            skuShowList.add(bean)
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_buy_special_off
    }


    override fun verifyPurchase(purchase: Purchase?) {
        purchase?.run {
            val productId = if (products.size > 0) products[0] else ""
            // A purchase with no products is sent with an empty product id, and a missing order id
            // is sent as empty too.
            ApiService.api.verifyCoinPurchase(packageName, orderId ?: "", productId, purchaseToken)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(onSuccess = {
                    subscribe.dispose()
                    consumePurchase(purchase)
                }, onError = {
                    if (it.code == ErrorCode.ERROR_VERIFY_ANDROID_PAYMENT_REPEATED.code && loopCount < 5) {
                        loopCount++
                    } else {
                        subscribe.dispose()
                        ToastUtils.textToast(it.message)
                        dismissLoading()
                    }
                }))
        }
    }

    private fun consumePurchase(purchase: Purchase) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        // Consuming lets the one-time product be bought again; dealWithConsumeResponse uses the
        // result to decide whether the offer is marked bought.
        billingClient?.consumeAsync(consumeParams) { billingResult, _ ->
            dealWithConsumeResponse(purchase, billingResult)
        }
    }

    private fun dealWithConsumeResponse(purchase: Purchase, billingResult: BillingResult) {
        // The purchase is verified: the loading ends whatever the store answers; only an OK consume
        // marks the offer bought.
        dismissLoading()
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val product = if (purchase.products.size > 0) purchase.products[0] else ""
            mSku.forEachIndexed { _, sku ->
                if (sku == product) {
                    return@forEachIndexed
                }
            }
            // LiveData.value must be set on the main thread, hence the launch on Dispatchers.Main;
            // observers of specialOffLiveData then see the offer with 5 coins and canBuy false.
            lifecycleScope.launch(Dispatchers.Main) {
                SpecialOfferManager.instance.specialOffLiveData.value = SpecialOfferEntity().also {
                    it.specialOffer = true
                    it.coins = 5
                    it.canBuy = false
                }
                showBuySuccessDialog()
            }
        }
    }


    private fun showBuySuccessDialog() {
        BuySpecialOfferSuccessDialog(this).also {
            // Closing the dialog in any way also closes this screen.
            it.setOnDismissListener {
                finish()
            }
        }.show()
    }

    override fun stillPay() {
        // Opens the upgrade screen in place of this one.
        goUpgrade()
        finish()
    }


    /**
     * Any PaySuccessEvent, whether posted from this screen or another, finishes this activity on
     * the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        finish()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initView, so the bus drops its reference to this
        // activity.
        EventBusHelper.unregister(this)
    }

}
