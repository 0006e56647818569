// Stand-in for the app's backend, the payment part's calls: plans, member count, special offers and
// the verification of Play purchases. A purchase verifies only when its token is among
// BackendServer.purchases (what the store recorded as bought); nothing is granted otherwise.
package backend

class PaymentRoutes(private val b: BackendServer) {
    val table = HashMap<String, Call.() -> Any?>()

    private fun r(vararg paths: String, h: Call.() -> Any?) = paths.forEach { table[it] = h }

    /** The product bought under the call's purchaseToken, claimed by the caller; once per token. */
    private fun Call.bought(): String {
        val token = need("purchaseToken")
        val product = b.purchases[token]?.takeIf { it == s("productId") } ?: throw ApiError(30005028, "The purchase could not be verified.")
        if (b.purchaseOwners.getOrPut(token) { me.id } != me.id) throw ApiError(30005028, "The purchase could not be verified.")
        return product
    }

    init {
        r("v1/member/count") { linkedMapOf("foundYears" to (b.config["foundYears"] ?: 0), "memberCount" to b.accounts.values.count { it.profile["member"] == 1 }) }
        r("v1/payment/plan") { b.config["paymentPlan"] ?: linkedMapOf<String, Any?>() }
        r("v1/coins/special_offer") { b.config["specialOffer"] ?: linkedMapOf<String, Any?>() }
        r("v1/verify_android_payment") { bought(); me.profile["member"] = 1; ok() }
        r("v1/payment/verify_android_coin") {
            val product = bought()
            if (b.consumed.add(need("purchaseToken"))) me.profile["coins"] = ((me.profile["coins"] as? Int) ?: 0) + (Regex("\\d+").find(product)?.value?.toInt() ?: 0)
            ok()
        }
    }
}
