// Stand-in for the app's backend, the App Center part's calls: the app center's items (newest and
// most popular order), the apps a member added to his own list, and the contests (none).
package backend

import java.util.WeakHashMap

/** The app center items the server lists (by app id, with title and detail), and each member's own apps. */
class CenterState {
    val items = mutableListOf<J>()
    val myApps = linkedMapOf<String, MutableList<Int>>()
}

private val states = WeakHashMap<BackendServer, CenterState>()
val BackendServer.center: CenterState get() = synchronized(states) { states.getOrPut(this) { CenterState() } }

class CenterRoutes(private val b: BackendServer) {
    val table = HashMap<String, Call.() -> Any?>()
    private val st get() = b.center

    private fun r(vararg paths: String, h: Call.() -> Any?) = paths.forEach { table[it] = h }

    init {
        // sort 2 (most popular) puts the most reviewed first; sort 1 keeps the order they were added.
        r("v1/app/center/items") { if (int("sort", 1) == 2) st.items.sortedByDescending { it["reviewCnt"] as? Int ?: 0 } else st.items.toList() }
        r("v1/get/app/center") { st.myApps[me.id].orEmpty() }
        r("v1/contest/list") { emptyList<J>() }
    }
}
