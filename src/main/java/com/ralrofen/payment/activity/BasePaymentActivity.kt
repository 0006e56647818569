/*
 * Connects to Play Billing when the page opens, then looks for unverified subscription purchases
 * and queries the product details of mSku. Subclasses supply the SKUs, build the rows and show
 * them. A buy launches the store's flow, and onPurchasesUpdated hands each purchase to
 * startVerify. startVerify polls the server through the shared Disposable subscribe until the
 * server accepts the purchase, gives another error, or the retry limit is reached. Each
 * initBasePayment replaces billingClient, each verification replaces subscribe, and onDestroy
 * releases both.
 */
package com.ralrofen.payment.activity

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.ralrofen.common.data.entity.PaymentPlanEntity
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.CompPayment
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.payment.dialog.PaymentStayDialog
import com.ralrofen.payment.modle.SkuShowTextBean
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Holds the Play Billing client of the payment pages: getSkus names the products, onAddSku turns
 * each queried product into a row of skuShowList, initPayView shows the rows. A bought product is
 * verified with the server (verifyPurchase, repeated every 2 s while the server answers
 * "repeated", up to 5 times); only a verified purchase counts.
 */
abstract class BasePaymentActivity : BaseActivity(), PurchasesUpdatedListener {

    companion object {
        const val ITEM_TYPE_SUBS = BillingClient.ProductType.SUBS
    }

    /**
     * Rebuilt by every initBasePayment, which first ends the previous client's connection.
     */
    var billingClient: BillingClient? = null
    open var moth = intArrayOf(6, 3, 1)
    open var paymentType = arrayOf("6_Months", "3_Months", "1_Month")
    var paymentActivity: String = CompPayment.Payment.PAYMENT_ACTIVITY_NORMAL
    var mSku: List<String> = emptyList()
    val skuShowList: MutableList<SkuShowTextBean> = mutableListOf()
    /**
     * Index into skuShowList. stillPay relaunches the store flow for this row.
     */
    var currentSelectItem = 0
    /** Price of the cheapest product, in currency units, and its index in mSku. */
    var minPrice = 0f
    var minPriceIndex = 0
    /**
     * planId and promoId are sent as strings with every verifyPurchase call.
     */
    var planId = 0
    var promoId = 0
    /**
     * Count of "repeated" answers in the current verification. startVerify resets it, and polling
     * stops once it reaches 5.
     */
    var loopCount = 0
    /** The banner page and the plan row asked for by the opener (goUpgrade); -1 where none is asked for. */
    var bannerType: String = ""
    var paymentSelectIndex = -1
    /** The plan the SKUs were taken from; weekSku is its weekly product, when a page offers one. */
    var currentPaymentPlan: PaymentPlanEntity? = null
    var weekSku: String = ""
    /**
     * Every reference to subscribe first checks isInitialized, except the disposes inside
     * verifyPurchase's callbacks.
     */
    lateinit var subscribe: Disposable
    /**
     * Keyed by productId. onProductsLoaded fills it, and toBuyGooglePlay reads it through a row's
     * sku.
     */
    private val productDetails = mutableMapOf<String, ProductDetails>()

    abstract fun getLoadingView(): DataLoadingView?

    abstract fun getSkus(paymentPlan: PaymentPlanEntity): List<String>

    /**
     * index is the product's position among the products the store returned, kept in mSku order.
     * When an SKU is missing from the store's answer, index differs from the SKU's place in mSku.
     */
    abstract fun onAddSku(details: ProductDetails, index: Int)

    /**
     * Receives skuShowList itself, after onAddSku has filled it.
     */
    abstract fun initPayView(dataList: MutableList<SkuShowTextBean>)

    override fun initView() {
        paymentActivity = intent.getStringExtra(CompPayment.Payment.PAYMENT_ACTIVITY)
            ?: CompPayment.Payment.PAYMENT_ACTIVITY_NORMAL
        bannerType = intent.getStringExtra(CompPayment.Payment.PAYMENT_BANNER_TYPE) ?: ""
        paymentSelectIndex = intent.getIntExtra(CompPayment.Payment.PAYMENT_ITEM_CURRENT_SELECT_INDEX, -1)
        initBasePayment()
    }

    fun initBasePayment() {
        getLoadingView()?.showLoading()
        // Falls back to an empty plan when none is loaded yet, so the !! on the next line cannot
        // fail.
        currentPaymentPlan = PaymentPlanManager.getInstance().paymentPlanLiveData.value ?: PaymentPlanEntity()
        mSku = getSkus(currentPaymentPlan!!)
        // Ends the previous client first, so a retry from the error view does not leave an earlier
        // connection open.
        billingClient?.endConnection()
        // setListener(this) routes every purchase result to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryHistoryOrder()
                    queryProducts()
                } else {
                    // Setup failures and disconnects switch to the UI thread before touching the
                    // loading view.
                    runOnUiThread { showLoadError() }
                }
            }

            override fun onBillingServiceDisconnected() {
                runOnUiThread { showLoadError() }
            }
        })
    }

    private fun showLoadError() {
        // Skips view work once the activity is closing, because a late callback could arrive after
        // that.
        if (isFinishing) return
        getLoadingView()?.showErrorView()
        // Retry runs the whole setup again: plan, SKUs and a new client.
        getLoadingView()?.setErrorClickListener { initBasePayment() }
    }

    /** Subscriptions and one-time products are asked for separately; rows keep the mSku order. */
    private fun queryProducts() {
        val found = mutableListOf<ProductDetails>()
        val types = listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP)
        // The query for the next type starts only inside the previous callback. Only one callback
        // writes to found at a time, and onProductsLoaded runs once, after both types have
        // answered.
        fun query(typeIndex: Int) {
            if (typeIndex >= types.size) {
                runOnUiThread { onProductsLoaded(found) }
                return
            }
            val params = QueryProductDetailsParams.newBuilder().setProductList(mSku.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(types[typeIndex]).build()
            }).build()
            // The response code is ignored, so a type that fails simply adds no products.
            billingClient?.queryProductDetailsAsync(params) { _, list ->
                found.addAll(list)
                query(typeIndex + 1)
            }
        }
        query(0)
    }

    private fun onProductsLoaded(found: List<ProductDetails>) {
        if (isFinishing) return
        // Example: mSku [a, b, c] with found [c, a] gives details [a, c]; b is skipped.
        val details = mSku.mapNotNull { sku -> found.firstOrNull { it.productId == sku } }
        if (details.isEmpty()) {
            showLoadError()
            return
        }
        productDetails.clear()
        details.forEach { productDetails[it.productId] = it }
        val prices = details.map { priceMicros(it) }
        // Example: prices [29990000, 9990000] give minPriceIndex 1 and minPrice 9.99. The index
        // points into details. A product with no price counts as Long.MAX_VALUE and is never
        // picked while any other product has a price.
        minPriceIndex = prices.indices.minByOrNull { prices[it] } ?: 0
        minPrice = prices[minPriceIndex] / 1000000f
        skuShowList.clear()
        details.forEachIndexed { index, productDetails -> onAddSku(productDetails, index) }
        initPayView(skuShowList)
    }

    /** The one-time price, or a subscription's regular price (the last phase of its first offer). */
    private fun priceMicros(details: ProductDetails): Long =
        details.oneTimePurchaseOfferDetails?.priceAmountMicros
            ?: details.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()?.priceAmountMicros
            ?: Long.MAX_VALUE

    /** The currency sign of a formatted price: "US$4.99" gives "US$". */
    fun findUnit(price: String): String = price.replace(Regex("[\\d.,\\s\\u00A0]"), "")

    /**
     * Both functions would compile to findUnit(String) on the JVM, so the extension needs its own
     * JVM name.
     */
    @JvmName("findUnitOf")
    fun String.findUnit(): String = findUnit(this)

    fun toBuyGooglePlay(index: Int) {
        // Returns silently when the index has no row or the row's sku has no queried details.
        val details = skuShowList.getOrNull(index)?.let { productDetails[it.sku] } ?: return
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        // Subscriptions are bought with the token of their first offer; one-time products have no
        // offer details and get none.
        details.subscriptionOfferDetails?.firstOrNull()?.let { params.setOfferToken(it.offerToken) }
        showLoading()
        val result = billingClient?.launchBillingFlow(
            this, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).build()
        )
        // The loading view stays only when the flow actually launched. A null client or an error
        // response dismisses it.
        if (result?.responseCode != BillingClient.BillingResponseCode.OK) dismissLoading()
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        runOnUiThread {
            when (result.responseCode) {
                // Each purchase in the update goes to startVerify.
                BillingClient.BillingResponseCode.OK -> purchases?.forEach { startVerify(it) }
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    dismissLoading()
                    showCancelPaymentAlert(result.debugMessage)
                }
                else -> {
                    dismissLoading()
                    ToastUtils.textToast(result.debugMessage)
                }
            }
        }
    }

    private fun startVerify(purchase: Purchase) {
        // A purchase that is not yet PURCHASED, such as a pending one, only clears the loading
        // view.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            dismissLoading()
            return
        }
        showLoading()
        loopCount = 0
        // Disposes earlier polling, so at most one poll runs at a time.
        if (::subscribe.isInitialized) subscribe.dispose()
        // The first tick fires at once, then one every 2 s. Each tick starts a new request without
        // waiting for the previous one to answer.
        subscribe = Flowable.interval(0, 2, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { verifyPurchase(purchase) }
    }

    open fun verifyPurchase(purchase: Purchase?) {
        purchase ?: return
        // Uses the first product of the purchase, or an empty id when it has none.
        val sku = if (purchase.products.size > 0) purchase.products[0] else ""
        ApiService.api.verifyPurchase(
            purchase.packageName, sku, purchase.purchaseToken, planId.toString(), promoId.toString()
        ).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this, onSuccess = {
            subscribe.dispose()
            dismissLoading()
            EventBusHelper.post(PaySuccessEvent())
            finish()
        }, onError = {
            if (it.code == ErrorCode.ERROR_VERIFY_ANDROID_PAYMENT_REPEATED.code && loopCount < 5) {
                // The next interval tick retries. Repeated answers 1 to 5 raise loopCount to 5,
                // and a sixth ends polling.
                loopCount++
            } else {
                // Any other error, or the sixth repeated answer, stops the ticks and shows the
                // server's message.
                subscribe.dispose()
                ToastUtils.textToast(it.message)
                dismissLoading()
            }
        }))
    }

    /** Subscriptions bought before but not verified yet (not acknowledged) are verified now. */
    open fun queryHistoryOrder() {
        // Only subscriptions are checked; one-time purchases are not looked up here.
        billingClient?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { _, list ->
            runOnUiThread { dealUnDealPurchases(list, this) }
        }
    }

    fun dealUnDealPurchases(purchases: List<Purchase>, activity: Activity) {
        // Only the first purchased, unacknowledged item is verified.
        if (activity.isFinishing) return
        purchases.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged }
            ?.let { startVerify(it) }
    }

    /**
     * The default ignores content and offers to continue paying.
     */
    open fun showCancelPaymentAlert(content: String) {
        PaymentStayDialog(this, onContinueBtnClick = { stillPay() }).show()
    }

    open fun stillPay() {
        // Relaunches the store flow for the row selected before the cancel.
        toBuyGooglePlay(currentSelectItem)
    }

    override fun onDestroy() {
        // Stops verification polling before the billing connection is closed.
        if (::subscribe.isInitialized) subscribe.dispose()
        billingClient?.endConnection()
        super.onDestroy()
    }
}
