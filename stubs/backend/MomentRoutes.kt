// Stand-in for the app's backend, the moment part's calls beyond the plain moments in Routes: polls
// (posted as type 31 with voteOptions and voteEndTime, voted once per member), hashtags on a moment and
// the hashtag feed and the feeds of some moment types (type=18,33: videos). It wraps Routes' own moment handlers, so the moments stay in BackendServer.timelines.
package backend

class MomentRoutes(private val b: BackendServer, private val base: Map<String, Call.() -> Any?>) {
    val table = HashMap<String, Call.() -> Any?>()
    /** Votes by (timelineId, member) -> optionId. */
    private val votes = linkedMapOf<Pair<String, String>, String>()

    private fun r(vararg paths: String, h: Call.() -> Any?) = paths.forEach { table[it] = h }

    @Suppress("UNCHECKED_CAST")
    private fun Call.poll(t: Any?): Any? {
        if (t is List<*>) return t.map { poll(it) }
        val json = t as J
        val stored = b.timelines[json["timelineId"]] ?: return json
        val options = stored["voteOptions"] as? List<String> ?: return json.apply { this["hashtags"] = stored["hashtags"] }
        val id = stored["timelineId"] as String
        val cast = votes.filterKeys { it.first == id }
        val left = ((stored["voteEnd"] as Long) - now()).coerceAtLeast(0)
        json["hashtags"] = stored["hashtags"]
        json["pollLeftTime"] = left
        json["pollOptions"] = options.mapIndexed { i, text ->
            val count = cast.values.count { it == "$id-$i" }
            linkedMapOf("descr" to text, "option_id" to "$id-$i", "timeline_id" to id, "voteCount" to count,
                "iVoted" to if (cast[id to me.id] == "$id-$i") 1 else 0, "voteRate" to if (cast.isEmpty()) "0%" else "${count * 100 / cast.size}%")
        }
        return json
    }

    init {
        r("v1/post_timeline") {
            val t = base.getValue("v1/post_timeline")(this) as J
            val stored = b.timelines.getValue(t["timelineId"] as String)
            stored["hashtags"] = s("attachHashtags").split(',').filter { it.isNotBlank() }.map { linkedMapOf("id" to it.trim(), "descr" to it.trim()) }
            if (s("type") == "31") {
                val options = b.gson.fromJson(need("voteOptions"), Array<String>::class.java).map { it.trim() }.filter { it.isNotEmpty() }
                if (options.size < 2) throw ApiError(30003002, "A poll needs at least two choices.")
                stored["voteOptions"] = options
                stored["voteEnd"] = now() + (need("voteEndTime").toLongOrNull() ?: throw ApiError(30003002, "Input parameters error: voteEndTime."))
            }
            poll(t)
        }
        r("v1/timelines") {
            val tag = p["hashtagId"]?.takeIf { it.isNotEmpty() && it != "0" }
            val types = s("type").trim('[', ']').split(',').filter { it.isNotBlank() }
            if (tag == null && types.isEmpty()) poll(base.getValue("v1/timelines")(this))
            else poll(page(b.timelines.values.filter { t -> (tag == null || (t["hashtags"] as? List<*>)?.any { (it as Map<*, *>)["id"] == tag } == true) &&
                (types.isEmpty() || t["timelineType"] in types) && !b.isBlocked(me.id, t["userId"] as String) }
                .reversed().map { it["timelineId"] }.mapNotNull { id -> (base.getValue("v1/timeline")(Call(b, mapOf("timelineId" to id as String), emptyList(), token))) }))
        }
        r("v1/timeline") { poll(base.getValue("v1/timeline")(this)) }
        r("v1/vote/timeline") {
            val t = b.timelines[need("timelineId")] ?: throw ApiError(30003002, "The moment was deleted.")
            val id = t["timelineId"] as String
            if (t["voteOptions"] == null || !need("optionId").startsWith("$id-")) throw ApiError(30003002, "No such choice.")
            if ((t["voteEnd"] as Long) <= now()) throw ApiError(30003002, "This poll has ended.")
            if ((id to me.id) in votes) throw ApiError(30003002, "You have already voted.")
            votes[id to me.id] = need("optionId")
            poll(base.getValue("v1/timeline")(Call(b, mapOf("timelineId" to id), emptyList(), token)))
        }
    }
}
