// Stand-in for the app's backend, the App Center part's calls: the app center's items (newest and
// most popular order), the apps a member added to his own list, the contests (none), and the reviews
// of the items (a score and text per member and item, liked by members).
package backend

import java.util.WeakHashMap

/** The app center items the server lists (by app id, with title and detail), and each member's own apps. */
class CenterState {
    val items = mutableListOf<J>()
    val myApps = linkedMapOf<String, MutableList<Int>>()
    val reviews = linkedMapOf<String, J>()
    val reviewVotes = mutableSetOf<Pair<String, String>>()
}

private val states = WeakHashMap<BackendServer, CenterState>()
val BackendServer.center: CenterState get() = synchronized(states) { states.getOrPut(this) { CenterState() } }

class CenterRoutes(private val b: BackendServer) {
    val table = HashMap<String, Call.() -> Any?>()
    private val st get() = b.center

    private fun r(vararg paths: String, h: Call.() -> Any?) = paths.forEach { table[it] = h }
    private fun done(): J = linkedMapOf("ret" to true, "result" to true, "msg" to "")
    private fun reviewsOf(item: Any?) = st.reviews.values.filter { it["itemId"].toString() == item.toString() }
    /** An item with its review count and average score. */
    private fun item(i: J): J = i.toMutableMap().apply {
        val rs = reviewsOf(i["id"]); this["reviewCnt"] = rs.size; this["avgScore"] = rs.map { it["score"] as Int }.average().takeIf { rs.isNotEmpty() } ?: 0.0
    }

    init {
        // sort 2 (most popular) puts the most reviewed first; sort 1 keeps the order they were added.
        r("v1/app/center/items") { st.items.map { item(it) }.let { l -> if (int("sort", 1) == 2) l.sortedByDescending { it["reviewCnt"] as Int } else l } }
        r("v1/get/app/center") { st.myApps[me.id].orEmpty() }
        r("v1/update/app/center") { st.myApps[me.id] = s("items").split(',').mapNotNull { it.trim().toIntOrNull() }.distinct().toMutableList(); done() }
        r("v1/contest/list") { emptyList<J>() }
        r("v1/app_center/review/add") {
            val item = need("itemId"); val score = need("score").toInt()
            if (score !in 1..5) throw ApiError(30003002, "Input parameters error: score.")
            if (reviewsOf(item).any { it["userId"] == me.id }) throw ApiError(30003002, "You have already reviewed this feature.")
            val id = b.nextId()
            st.reviews[id] = linkedMapOf("reviewId" to id, "itemId" to item, "userId" to me.id, "score" to score, "content" to s("content"), "reviewCreated" to now())
            linkedMapOf("reviewId" to id)
        }
        r("v1/app_center/review/list") {
            val rs = reviewsOf(need("itemId"))
            linkedMapOf("countInfo" to linkedMapOf("avgScore" to (rs.map { it["score"] as Int }.average().takeIf { rs.isNotEmpty() } ?: 0.0),
                "isReviewed" to if (rs.any { it["userId"] == me.id }) 1 else 0, "reviewCnt" to rs.size,
                "scoreGroupCnt" to (1..5).map { n -> rs.count { it["score"] == n } }),
                "list" to page(rs.reversed()).map { r -> r.toMutableMap().apply {
                    b.accounts[r["userId"] as String]?.let { putAll(b.brief(it)) }
                    this["voteCnt"] = st.reviewVotes.count { it.first == r["reviewId"] }; this["isVoted"] = if ((r["reviewId"] as String to me.id) in st.reviewVotes) 1 else 0
                } })
        }
        // A second vote takes the first one back.
        r("v1/app_center/review/vote") {
            val v = (st.reviews[need("reviewId")] ?: throw ApiError(30003002, "No such review."))["reviewId"] as String to me.id
            if (!st.reviewVotes.remove(v)) st.reviewVotes.add(v); Unit
        }
    }
}
