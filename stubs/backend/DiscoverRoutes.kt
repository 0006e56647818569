// Stand-in for the app's backend, the calls of discover and contacts beyond search and likes (those
// are in Routes.kt): the profile boost. Each account has one boost a day; a started boost runs 30
// minutes; the info's keys are the app's field names in lower case with underscores, as its API
// client reads them. The boost search lists the others whose boost runs now, of the gender the asker seeks.
package backend

class DiscoverRoutes(private val b: BackendServer) {
    val table = HashMap<String, Call.() -> Any?>()
    private val boosts get() = b.boosts

    private fun r(vararg paths: String, h: Call.() -> Any?) = paths.forEach { table[it] = h }

    private fun Call.boostInfo(): J {
        val started = boosts[me.id]?.lastOrNull()
        val today = started != null && started >= now() - now() % 86400
        val left = if (started == null) 0L else maxOf(0L, started + 30 * 60 - now())
        return linkedMapOf("boosts_remain_count" to if (today) 0 else 1, "normal_boosts_remain_time" to ((left + 59) / 60).toInt(), "gift_boosts_remain_time" to 0)
    }

    init {
        r("v1/boosts/info") { boostInfo() }
        r("v1/boosts/start") {
            if (boostInfo()["boosts_remain_count"] == 0) throw ApiError(30003002, "You have no boost left today.")
            boosts.getOrPut(me.id) { mutableListOf() }.add(now()); linkedMapOf("ret" to true, "msg" to "")
        }
        r("v1/boosts/search/{id}", "v1/new/boosts/search/{id}") {
            val g = p["find[seeking]"]?.takeIf { it != "0" }
            page(boosts.filter { (id, t) -> id != me.id && t.last() + 30 * 60 > now() }.keys.mapNotNull { b.accounts[it] }
                .filter { !it.disabled && !b.isBlocked(me.id, it.id) && (g == null || it.profile["gender"]?.toString() == g) }
                .map { b.userJson(it, me) })
        }
    }
}
