// Stand-in for the app's backend, the payment part's calls: plans, member count, special offers and
// the verification of Play purchases. The plan is built from the premium terms' prices and product
// codes; a promotion that the operator runs (config["paymentPlan"]'s promo) adds its plan at half the
// price (a half-price one in place of the regular plan too). A purchase verifies only when its token is
// among BackendServer.purchases (what the store recorded as bought); nothing is granted otherwise. A
// verified purchase is acknowledged with the store, as the server does with Play. A coin purchase credits the coins of its pack (rows.json's coinPacks).
package backend

import com.android.billingclient.api.PlayStore

class PaymentRoutes(private val b: BackendServer) {
    val table = HashMap<String, Call.() -> Any?>()

    private fun r(vararg paths: String, h: Call.() -> Any?) = paths.forEach { table[it] = h }

    /** Premium terms (1w a week, else months) and their regular prices. */
    private val prices = linkedMapOf("1w" to 4.99, "1m" to 19.99, "3m" to 44.99, "6m" to 59.99, "12m" to 89.99)

    /** A plan as BillingPlanEntity reads it: each term's price at [share] of the regular one, and its product code. */
    private fun plan(id: Int, name: String, share: Double, code: String): J = snake(linkedMapOf("android" to linkedMapOf<String, Any?>(
        "planId" to id, "billingName" to name, "isPromotional" to if (share < 1) 1 else 0, "basicMonthlyPrice" to prices.getValue("1m")).apply {
        prices.forEach { (t, price) ->
            this["p${t}Price"] = Math.round(price * share * 100) / 100.0; this["r${t}Price"] = price; this["p${t}PriceCode"] = "$code$t"
        }
    }))

    /** The product bought under the call's purchaseToken, claimed by the caller; once per token. */
    private fun Call.bought(): String {
        val token = need("purchaseToken")
        val product = b.purchases[token]?.takeIf { it == s("productId") } ?: throw ApiError(30005028, "The purchase could not be verified.")
        if (b.purchaseOwners.getOrPut(token) { me.id } != me.id) throw ApiError(30005028, "The purchase could not be verified.")
        PlayStore.acknowledge(token)
        return product
    }

    init {
        r("v1/member/count") { snake(linkedMapOf("foundYears" to ((b.config["foundedYear"] as? Int)?.let { java.time.Year.now().value - it } ?: 0), "memberCount" to b.accounts.values.count { it.profile["member"] == 1 })) }
        r("v1/payment/plan") {
            need("packageName")
            @Suppress("UNCHECKED_CAST")
            val promo = snake((b.config["paymentPlan"] as? Map<String, Any?>)?.get("promo") as? Map<String, Any?> ?: emptyMap())
            val running = promo["is_promo"]?.toString() == "1"
            val promoPlan = if (running) plan(2, "Premium promotion", 0.5, "premium_promo_") else linkedMapOf<String, Any?>()
            // A half-price promotion (no free days, not Bisexual Day's type 2) sells its plan on the upgrade pages too.
            val halfPrice = running && promo["type"]?.toString() != "2" && promo.none { it.key.startsWith("free_") && it.value.toString() != "0" }
            snake(linkedMapOf("promo" to promo, "regularPlan" to if (halfPrice) promoPlan else plan(1, "Premium", 1.0, "premium_"), "promoPlan" to promoPlan))
        }
        r("v1/coins/special_offer") { b.config["specialOffer"] ?: linkedMapOf<String, Any?>() }
        // A verified subscription makes a member whose plan renews, with a payment history row (newest first) at the price of the product bought.
        r("v1/verify_android_payment") {
            val product = bought(); val term = product.substringAfterLast('_'); val days = if (term == "1w") 7 else (term.removeSuffix("m").toIntOrNull() ?: 1) * 30
            me.profile["member"] = 1; me.profile["autoRenew"] = 1
            b.setting.payments.getOrPut(me.id) { mutableListOf() }.add(0, snake(linkedMapOf("paymentId" to b.nextId(), "amount" to PlayStore.price(product),
                "currency" to "USD", "type" to "android", "typeName" to product, "transId" to s("purchaseToken"), "username" to me.profile["username"], "paymentDateTsp" to now(), "expiredDateTsp" to now() + days * 86400L)))
            ok()
        }
        r("v1/payment/verify_android_coin") {
            val coins = (b.data("coinPacks") as Map<*, *>)[s("productId")] as? Int ?: throw ApiError(30005028, "The purchase could not be verified.")
            bought()
            if (b.consumed.add(need("purchaseToken"))) me.profile["coins"] = ((me.profile["coins"] as? Int) ?: 0) + coins
            ok()
        }
    }
}
