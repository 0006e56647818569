// Stand-in for the app's backend, the calls of discover and contacts beyond search and likes (those
// are in Routes.kt): the profile boost. Each account has one boost a day; a started boost runs 30
// minutes.
package backend

class DiscoverRoutes(private val b: BackendServer) {
    val table = HashMap<String, Call.() -> Any?>()
    /** When each account's last boost started (seconds). */
    private val boosts = hashMapOf<String, Long>()

    private fun r(vararg paths: String, h: Call.() -> Any?) = paths.forEach { table[it] = h }

    private fun Call.boostInfo(): J {
        val started = boosts[me.id]
        val today = started != null && started >= now() - now() % 86400
        val left = if (started == null) 0L else maxOf(0L, started + 30 * 60 - now())
        return linkedMapOf("boostsRemainCount" to if (today) 0 else 1, "normalBoostsRemainTime" to ((left + 59) / 60).toInt(), "giftBoostsRemainTime" to 0)
    }

    init {
        r("v1/boosts/info") { boostInfo() }
        r("v1/boosts/start") {
            if (boostInfo()["boostsRemainCount"] == 0) throw ApiError(30003002, "You have no boost left today.")
            boosts[me.id] = now(); linkedMapOf("ret" to true, "msg" to "")
        }
    }
}
