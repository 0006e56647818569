// Stand-in for the app's backend, the App Center part's calls: the app center's items (newest and
// most popular order), the apps a member added to his own list, the contests (none), and the reviews
// of the items (a score and text per member and item, liked by members); the screens the App Center
// opens: drift bottles (thrown, picked by another member, replied to), members' photos of a type
// (liked; comments are the user part's photo comments), the dating gallery's votes, success
// stories, the help center's requests, innovation ideas, first date ideas, the quiz results, and
// the photo advice, which reads the stored upload.
package backend

import java.util.WeakHashMap

/** The app center items the server lists (by app id, with title and detail), and each member's own apps. */
class CenterState {
    val items = mutableListOf<J>()
    val myApps = linkedMapOf<String, MutableList<Int>>()
    val reviews = linkedMapOf<String, J>()
    val reviewVotes = mutableSetOf<Pair<String, String>>()
    val bottles = linkedMapOf<String, J>()
    /** A picked bottle: its relevance id -> bottle id and the member who picked it. */
    val picked = linkedMapOf<String, J>()
    val bottleComments = mutableListOf<J>()
    /** Dating gallery votes (photo id, member). */
    val galleryVotes = mutableSetOf<Pair<String, String>>()
    val stories = linkedMapOf<String, J>()
    val storyVotes = mutableSetOf<Pair<String, String>>()
    val storyComments = mutableListOf<J>()
    /** Help requests by their owner's id, their likes (owner, member) and comments. */
    val helps = linkedMapOf<String, J>()
    val helpLikes = mutableSetOf<Pair<String, String>>()
    val helpComments = mutableListOf<J>()
    val ideaTypes = mutableListOf<J>()
    val ideas = mutableListOf<J>()
    /** First date ideas (by perfectDateId), their categories and likes (idea, member). */
    val dateCategories = mutableListOf<J>()
    val dateIdeas = mutableListOf<J>()
    val dateLikes = mutableSetOf<Pair<Int, String>>()
    /** Quiz questions by test type, and each member's answers by (type, member). */
    val quiz = linkedMapOf<Int, MutableList<J>>()
    val quizResults = linkedMapOf<Pair<Int, String>, J>()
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
        bottles(); photos(); stories(); helps(); ideas(); quiz()
    }

    private fun <T> MutableSet<T>.set(k: T, on: Boolean) { if (on) add(k) else remove(k) }
    private fun Call.brief(id: Any?): J = b.accounts[id.toString()]?.let { b.brief(it) } ?: linkedMapOf()

    // ---- drift bottles: a thrown bottle is picked by one other member at a time; both then talk under its relevance id
    private fun bottles() {
        fun Call.bottleJson(rel: J): J {
            val bt = st.bottles.getValue(rel["bottle_id"] as String); val owner = b.accounts[bt["owner_id"]]; val rcv = b.accounts[rel["receiver_id"]]
            return (bt + rel).toMutableMap().apply {
                this["username"] = owner?.profile?.get("username"); this["receiver_username"] = rcv?.profile?.get("username")
                this["last_message"] = st.bottleComments.lastOrNull { it["relevance_id"] == rel["relevance_id"] }?.get("descr") ?: bt["descr"]
                this["bottle_picture"] = bt["attach_id"]?.let { linkedMapOf("url" to b.url(it as String)) }
            }
        }
        r("v1/bottle/send_bottle") {
            val id = b.nextId()
            st.bottles[id] = linkedMapOf("bottle_id" to id, "owner_id" to me.id, "descr" to need("descr"), "anonymous" to s("anonymous").ifEmpty { "0" },
                "attach_id" to p["attach_id"]?.takeIf { it.isNotEmpty() }, "timestamp" to now().toString()); done()
        }
        r("v1/bottle/search_bottle") {
            val bt = st.bottles.values.lastOrNull { bt -> bt["owner_id"] != me.id && st.picked.values.none { it["bottle_id"] == bt["bottle_id"] } && !b.isBlocked(me.id, bt["owner_id"] as String) }
                ?: throw ApiError(30007005, "Blank bottle")
            val rel: J = linkedMapOf("relevance_id" to b.nextId(), "bottle_id" to bt["bottle_id"], "receiver_id" to me.id, "receiver_anonymous" to s("anonymous").ifEmpty { "0" })
            st.picked[rel["relevance_id"] as String] = rel; bottleJson(rel)
        }
        r("v1/bottle/lose_bottle") { st.picked.values.removeIf { it["bottle_id"] == need("bottle_id") && it["receiver_id"] == me.id }; done() }
        r("v1/bottle/my_bottle") { page(st.picked.values.filter { it["receiver_id"] == me.id || st.bottles[it["bottle_id"]]?.get("owner_id") == me.id }.reversed().map { bottleJson(it) }) }
        r("v1/bottle/get_bottle_comment") { st.bottleComments.filter { it["relevance_id"] == need("relevance_id") } }
        r("v1/bottle/comment_bottle") {
            val rel = st.picked[need("relevance_id")]?.takeIf { it["receiver_id"] == me.id || st.bottles[it["bottle_id"]]?.get("owner_id") == me.id }
                ?: throw ApiError(30003002, "No such bottle.")
            val id = b.nextId()
            st.bottleComments.add(linkedMapOf("bottle_comment_id" to id, "relevance_id" to rel["relevance_id"], "owner_id" to me.id, "descr" to need("descr"), "timestamp" to now().toString()))
            linkedMapOf("comment_id" to id)
        }
    }

    // ---- members' photos of one type (5: show off your pics), with the user part's likes
    private fun photos() {
        r("v1/photo/type/list") {
            val type = need("type"); val self = s("self") == "1"
            page(b.accounts.values.filter { (!self || it.id == me.id) && !b.isBlocked(me.id, it.id) }.flatMap { a ->
                a.photos.filter { it["photoType"].toString() == type }.map { ph ->
                    val likers = (ph["likers"] as? Set<*>).orEmpty().map { it.toString() }
                    linkedMapOf("attachId" to ph["attachId"], "url" to ph["url"], "about" to (ph["about"] ?: ""), "likeCnt" to likers.size,
                        "liked" to if (me.id in likers) 1 else 0, "userData" to b.userJson(a, me))
                }
            }.let { l -> if (s("sort") == "2") l.sortedByDescending { it["likeCnt"] as Int } else l.reversed() })
        }
        // The dating gallery: every member's photos, each voted once per member.
        r("v1/gallery/list") {
            b.accounts.values.filter { !b.isBlocked(me.id, it.id) }.flatMap { a -> a.photos.map { ph ->
                val id = ph["attachId"] as String
                linkedMapOf("photo_id" to id, "src" to ph["url"], "likeCnt" to st.galleryVotes.count { it.first == id }, "voted" to if ((id to me.id) in st.galleryVotes) 1 else 0)
            } }.let { l -> if (s("sort") == "1") l.reversed() else l.sortedByDescending { it["likeCnt"] as Int } }
        }
        r("v1/gallery/vote") {
            val id = need("photo_id").also { id -> if (b.accounts.values.none { a -> a.photos.any { it["attachId"] == id } }) throw ApiError(30003002, "No such photo.") }
            st.galleryVotes.set(id to me.id, s("voted") == "1"); done()
        }
        // The advice on a photo reads the upload it names: an empty or unknown upload gets none.
        r("v1/get/ai/suggestion") {
            val u = b.uploads[need("attachId")] ?: throw ApiError(30003002, "No such upload.")
            if (u.bytes.isEmpty()) linkedMapOf("canProvideSuggest" to "0", "reason" to "The photo is empty.", "suggestion" to "")
            else linkedMapOf("canProvideSuggest" to "1", "reason" to "", "suggestion" to "Your ${u.type.substringAfter('/')} photo (${u.bytes.size} bytes) is clear enough to match.")
        }
    }

    // ---- success stories: posted with a subject and a relationship, voted and commented on by members
    private fun stories() {
        fun Call.storyJson(t: J): J = t.toMutableMap().apply {
            val id = t["storyId"] as String; val cs = st.storyComments.filter { it["storyId"] == id }
            b.accounts[t["userId"]]?.let { this["username"] = it.profile["username"]; this["profile"] = b.brief(it) }
            this["voters"] = st.storyVotes.count { it.first == id }; this["isVoted"] = if ((id to me.id) in st.storyVotes) 1 else 0
            this["totalCommentNum"] = cs.size; this["comments"] = cs.reversed().map { it + brief(it["userId"]) }
            this["attachments"] = (t["attachIds"] as String).split(',').filter { it.isNotBlank() }.map { linkedMapOf("id" to it, "url" to b.url(it)) }
        }
        r("v1/success_stories/list") {
            val mine = s("orderBy") == "me"
            page(st.stories.values.filter { (!mine || it["userId"] == me.id) && !b.isBlocked(me.id, it["userId"] as String) }.reversed().map { storyJson(it) })
        }
        // A member has one story: posting again replaces it.
        r("v1/success_stories/add") {
            val old = st.stories.values.firstOrNull { it["userId"] == me.id }
            val id = old?.get("storyId") as String? ?: b.nextId()
            st.stories[id] = linkedMapOf("storyId" to id, "userId" to me.id, "subject" to need("data[subject]"), "content" to need("data[content]"),
                "relationship" to need("data[relationship]"), "anonymous" to s("data[anonymous]"), "attachIds" to s("data[attachIds]"), "created" to now())
            done()
        }
        r("v1/success_stories/like") {
            val id = (st.stories[need("data[storyId]")] ?: throw ApiError(30003002, "No such story."))["storyId"] as String
            st.storyVotes.set(id to me.id, s("data[status]") == "1"); done()
        }
        r("v1/success_stories/comment") {
            val story = st.stories[need("data[storyId]")] ?: throw ApiError(30003002, "No such story.")
            val id = b.nextId().toInt()
            st.storyComments.add(linkedMapOf("commentId" to id.toString(), "storyId" to story["storyId"], "userId" to me.id, "content" to need("data[content]")))
            linkedMapOf("ret" to id)
        }
    }

    // ---- the help center: one request per member (kept by its owner's id), liked and commented on by others
    private fun helps() {
        r("v1/help_center") {
            val owner = p["profId"]?.takeIf { it.isNotEmpty() }
            page(st.helps.values.filter { (owner == null || it["userId"] == owner) && !b.isBlocked(me.id, it["userId"] as String) }.reversed().map { h ->
                val u = h["userId"] as String
                (brief(u) + h).toMutableMap().apply {
                    b.accounts[u]?.profile?.let { pr -> this["city"] = pr["city"] ?: ""; this["stateAbbr"] = pr["state"] ?: ""; this["countCode"] = pr["country"] ?: "" }
                    this["likeCnt"] = st.helpLikes.count { it.first == u }; this["voted"] = if ((u to me.id) in st.helpLikes) 1 else 0
                    this["commentCnt"] = st.helpComments.count { it["profId"] == u }; this["comments"] = emptyList<J>(); this["likes"] = emptyList<J>()
                }
            })
        }
        r("v1/help/center/like") { st.helpLikes.set((st.helps[need("profId")] ?: throw ApiError(30003002, "No such request."))["userId"] as String to me.id, s("type") == "1"); Unit }
        r("v1/help/center/comments") { page(st.helpComments.filter { it["profId"] == need("profId") }.reversed().map { brief(it["userId"]) + it }) }
        r("v1/help/center/comment") {
            val owner = (st.helps[need("profId")] ?: throw ApiError(30003002, "No such request."))["userId"]
            if (s("type") == "2") { st.helpComments.removeIf { it["commentId"].toString() == need("commentId") && it["userId"] == me.id }; return@r linkedMapOf("ret" to true) }
            val id = b.nextId().toInt()
            st.helpComments.add(linkedMapOf("commentId" to id, "profId" to owner, "userId" to me.id, "content" to need("comment")))
            linkedMapOf("commentId" to id, "ret" to true)
        }
    }

    // ---- innovation ideas (posted under a type, listed newest first) and first date ideas (liked by members)
    private fun ideas() {
        r("v1/valuable/idea/types") { st.ideaTypes }
        r("v1/valuable/idea/content") {
            val type = st.ideaTypes.firstOrNull { it["id"] == need("typeId") } ?: throw ApiError(30003002, "No such type.")
            st.ideas.add(linkedMapOf("ideaId" to b.nextId(), "userId" to me.id, "typeId" to type["id"], "typeDescr" to type["descr"], "content" to need("content"), "status" to 0,
                "created" to now().toString(), "attachments" to s("attachId").split(',').filter { it.isNotBlank() }.map { linkedMapOf("id" to it, "url" to b.url(it)) }))
            done()
        }
        // Status 0 lists a member's own pending ideas, 1 the approved ones, 2 his rejected ones.
        r("v1/valuable/idea/list") { page(st.ideas.filter { it["status"] == int("status", 0) && (it["status"] == 1 || it["userId"] == me.id) }.reversed().map { brief(it["userId"]) + it }) }
        r("v1/perfect/date/category") { st.dateCategories.map { c -> c + ("children" to (c["children"] as List<*>).map { ch -> (ch as J) + ("cnt" to st.dateIdeas.count { it["categoryId"] == ch["id"] }) }) } }
        r("v1/get/perfect/dates") {
            val l = st.dateIdeas.filter { s("condition[category_id]").let { c -> c.isEmpty() || c == "0" || it["categoryId"].toString() == c } && !b.isBlocked(me.id, it["userId"] as String) }
            linkedMapOf("count" to l.size, "results" to page(l.reversed()).map { d ->
                (brief(d["userId"]) + d).toMutableMap().apply { val id = d["perfectDateId"] as Int
                    this["genderValue"] = remove("gender") ?: 0
                    this["likeCnt"] = st.dateLikes.count { it.first == id }; this["likedIdea"] = if ((id to me.id) in st.dateLikes) 1 else 0 }
            })
        }
        r("v1/perfect/date/like") {
            val id = need("firstDate[id]").toInt().also { id -> if (st.dateIdeas.none { it["perfectDateId"] == id }) throw ApiError(30003002, "No such idea.") }
            st.dateLikes.set(id to me.id, s("firstDate[status]") == "1"); Unit
        }
    }

    // ---- the millionaire quiz: the score is the sum of the chosen options' scores, kept per member and test type
    private fun quiz() {
        r("v1/millionaire_test") { st.quiz[int("type", 1)].orEmpty() }
        r("v1/millionaire_test/save_result") {
            val type = int("type", 1); val chosen = need("options").split(',').map { it.trim() }
            val options = st.quiz[type].orEmpty().flatMap { it["OPTIONS"] as List<*> }.map { it as J }
            val score = chosen.sumOf { c -> (options.firstOrNull { it["question_option_id"] == c } ?: throw ApiError(30003002, "No such option: $c"))["score"].toString().toDouble() }
            linkedMapOf<String, Any?>("score" to score, "status" to true).also { st.quizResults[type to me.id] = it }
        }
        r("v1/millionaire_test/get_quiz_history_by_user_id") { st.quizResults[int("type", 1) to me.id] ?: throw ApiError(30002012, "You have no quiz history!") }
    }
}
