// Stand-in for the app's backend, the App Center part's calls: the app center's items (newest and
// most popular order, and how often each was opened), the apps a member added to his own list, the contests (none), and the reviews
// of the items (a score and text per member and item, liked by members); the screens the App Center
// opens: drift bottles (thrown, picked by another member, replied to, left by one side, its anonymity; the count afloat), members' photos of a type
// (posted with a brand and about, liked; comments are the user part's photo comments), the dating gallery's votes, success
// stories, the help center's requests (one per member, written and deleted by him), innovation ideas, first date ideas, the quiz results, and
// the photo advice, which reads the stored upload.
package backend

import java.util.WeakHashMap

/** The app center items the server lists (by app id, with title and detail), and each member's own apps; idea types, first date categories and ideas, and quiz questions are the data file's. */
class CenterState(b: BackendServer) {
    /** The server's items: the app center's numbered features (the app shows its own titles where these give none). */
    val items = (1..70).map { linkedMapOf<String, Any?>("id" to it, "item_title" to "", "item_detail" to "") }.toMutableList<J>()
    /** How often each item was opened (v1/event/report). */
    val opened = linkedMapOf<Int, Int>()
    val myApps = linkedMapOf<String, MutableList<Int>>()
    val reviews = linkedMapOf<String, J>()
    val reviewVotes = mutableSetOf<Pair<String, String>>()
    val bottles = linkedMapOf<String, J>()
    /** A picked bottle: its relevance id -> bottle id and the member who picked it. */
    val picked = linkedMapOf<String, J>()
    val bottleComments = mutableListOf<J>()
    /** Picked bottles' talks a member deleted from his list: (relevance id, member). */
    val hiddenTalks = mutableSetOf<Pair<String, String>>()
    /** Dating gallery votes (photo id, member). */
    val galleryVotes = mutableSetOf<Pair<String, String>>()
    val stories = linkedMapOf<String, J>()
    /** The relationship a story names, by its code: the list the app chooses it from (its asset type_relationship_status.json). */
    @Suppress("UNCHECKED_CAST")
    val relationships = (b.gson.fromJson(BackendServer::class.java.getResourceAsStream("type_relationship_status.json")!!.reader(), Map::class.java)["data"] as List<Map<String, Any>>)
        .associate { (it["key"] as Double).toLong().toString() to it["value"] }
    val storyVotes = mutableSetOf<Pair<String, String>>()
    val storyComments = mutableListOf<J>()
    /** Help requests by their owner's id, their likes (owner, member) and comments. */
    val helps = linkedMapOf<String, J>()
    val helpLikes = mutableSetOf<Pair<String, String>>()
    val helpComments = mutableListOf<J>()
    val ideaTypes = b.list("ideaTypes")
    val ideas = mutableListOf<J>()
    /** First date ideas (by perfectDateId), their categories and likes (idea, member). */
    val dateCategories = b.list("dateCategories")
    val dateIdeas = b.list("dateIdeas")
    val dateLikes = mutableSetOf<Pair<Int, String>>()
    /** Quiz questions by test type, and each member's answers by (type, member). */
    @Suppress("UNCHECKED_CAST")
    val quiz = (b.data("quiz") as Map<String, MutableList<J>>).mapKeysTo(linkedMapOf()) { it.key.toInt() }
    val quizResults = linkedMapOf<Pair<Int, String>, J>()
}

private val states = WeakHashMap<BackendServer, CenterState>()
val BackendServer.center: CenterState get() = synchronized(states) { states.getOrPut(this) { CenterState(this) } }

class CenterRoutes(private val b: BackendServer) {
    val table = HashMap<String, Call.() -> Any?>()
    private val st get() = b.center

    private fun r(vararg paths: String, h: Call.() -> Any?) = paths.forEach { table[it] = h }
    private fun reviewsOf(item: Any?) = st.reviews.values.filter { it["itemId"].toString() == item.toString() }
    /** An item with its review count and average score. */
    private fun item(i: J): J = snake(i.toMutableMap().apply {
        val rs = reviewsOf(i["id"]); this["reviewCnt"] = rs.size; this["avgScore"] = rs.map { it["score"] as Int }.average().takeIf { rs.isNotEmpty() } ?: 0.0
    })

    init {
        // sort 2 (most popular) puts the most reviewed first; sort 1 keeps the order they were added.
        r("v1/app/center/items") { st.items.map { item(it) }.let { l -> if (int("sort", 1) == 2) l.sortedByDescending { it["review_cnt"] as Int } else l } }
        r("v1/get/app/center") { st.myApps[me.id].orEmpty() }
        r("v1/update/app/center") { st.myApps[me.id] = s("items").split(',').mapNotNull { it.trim().toIntOrNull() }.distinct().toMutableList(); done() }
        r("v1/contest/list") { b.list("contests").filter { s("type").isEmpty() || it["type"] == s("type") } }
        r("v1/app_center/review/add") {
            val item = need("itemId"); val score = need("score").toInt()
            if (score !in 1..5) throw ApiError(30003002, "Input parameters error: score.")
            if (reviewsOf(item).any { it["userId"] == me.id }) throw ApiError(30003002, "You have already reviewed this feature.")
            val id = b.nextId()
            st.reviews[id] = linkedMapOf("reviewId" to id, "itemId" to item, "userId" to me.id, "score" to score, "content" to s("content"), "reviewCreated" to now())
            linkedMapOf("review_id" to id)
        }
        r("v1/app_center/review/list") {
            val rs = reviewsOf(need("itemId"))
            linkedMapOf("count_info" to snake(linkedMapOf("avgScore" to (rs.map { it["score"] as Int }.average().takeIf { rs.isNotEmpty() } ?: 0.0),
                "isReviewed" to if (rs.any { it["userId"] == me.id }) 1 else 0, "reviewCnt" to rs.size,
                "scoreGroupCnt" to (1..5).map { n -> rs.count { it["score"] == n } })),
                "list" to page(rs.reversed()).map { r -> snake(r.toMutableMap().apply {
                    b.accounts[r["userId"] as String]?.let { putAll(b.brief(it)) }
                    this["voteCnt"] = st.reviewVotes.count { it.first == r["reviewId"] }; this["isVoted"] = if ((r["reviewId"] as String to me.id) in st.reviewVotes) 1 else 0
                }) })
        }
        fun Call.myReview() = st.reviews[need("reviewId")]?.takeIf { it["userId"] == me.id } ?: throw ApiError(30003002, "No such review.")
        r("v1/app_center/review/edit") {
            val score = need("score").toInt(); if (score !in 1..5) throw ApiError(30003002, "Input parameters error: score.")
            myReview().putAll(mapOf("score" to score, "content" to s("content"), "reviewCreated" to now())); done()
        }
        r("v1/app_center/review/del") { val id = myReview()["reviewId"] as String; st.reviews.remove(id); st.reviewVotes.removeIf { it.first == id }; done() }
        r("v1/event/report") { val id = need("itemId").toInt(); st.opened[id] = (st.opened[id] ?: 0) + 1; done() }
        // A second vote takes the first one back.
        r("v1/app_center/review/vote") {
            val v = (st.reviews[need("reviewId")] ?: throw ApiError(30003002, "No such review."))["reviewId"] as String to me.id
            if (!st.reviewVotes.remove(v)) st.reviewVotes.add(v); Unit
        }
        bottles(); photos(); stories(); helps(); ideas(); quiz(); boards()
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
        /** The bottles waiting for [me] to pick: thrown by others (none blocked), picked by no one. */
        fun Call.afloat() = st.bottles.values.filter { bt -> bt["owner_id"] != me.id && st.picked.values.none { it["bottle_id"] == bt["bottle_id"] } && !b.isBlocked(me.id, bt["owner_id"] as String) }
        r("v1/bottle/search_bottle") {
            val bt = afloat().lastOrNull() ?: throw ApiError(30007005, "Blank bottle")
            val rel: J = linkedMapOf("relevance_id" to b.nextId(), "bottle_id" to bt["bottle_id"], "receiver_id" to me.id, "receiver_anonymous" to s("anonymous").ifEmpty { "0" })
            st.picked[rel["relevance_id"] as String] = rel; bottleJson(rel)
        }
        // Their count, as the text of a bare Result's msg.
        r("v1/bottle/beach_bottle") { Msg(afloat().size.toString()) }
        r("v1/bottle/lose_bottle") { st.picked.values.removeIf { it["bottle_id"] == need("bottle_id") && it["receiver_id"] == me.id }; done() }
        fun Call.owns(rel: J) = st.bottles[rel["bottle_id"]]?.get("owner_id") == me.id
        r("v1/bottle/my_bottle") { page(st.picked.values.filter { (it["receiver_id"] == me.id || owns(it)) && (it["relevance_id"] to me.id) !in st.hiddenTalks }.reversed().map { bottleJson(it) }) }
        r("v1/bottle/get_bottle_comment") { st.bottleComments.filter { it["relevance_id"] == need("relevance_id") } }
        /** The picked bottle of relevance_id that [me] threw or picked. */
        fun Call.talk() = st.picked[need("relevance_id")]?.takeIf { it["receiver_id"] == me.id || owns(it) } ?: throw ApiError(30003002, "No such bottle.")
        // Deleted from his list only: the other member keeps the talk.
        r("v1/bottle/hide_bottle_comment") { st.hiddenTalks.add(talk()["relevance_id"] as String to me.id); done() }
        // His own anonymity in this talk: the owner's ("anonymous", over the bottle's) or the receiver's.
        r("v1/bottle/change_bottle_anonymous") { val rel = talk(); rel[if (owns(rel)) "anonymous" else "receiver_anonymous"] = need("anonymous"); done() }
        r("v1/bottle/comment_bottle") {
            val rel = talk()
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
                    snake(linkedMapOf("attachId" to ph["attachId"], "url" to ph["url"], "about" to (ph["about"] ?: ""), "brand" to (ph["brand"] ?: ""), "likeCnt" to likers.size,
                        "liked" to if (me.id in likers) 1 else 0, "userData" to b.userJson(a, me)))
                }
            }.let { l -> if (s("sort") == "2") l.sortedByDescending { it["like_cnt"] as Int } else l.reversed() })
        }
        // The add page's post: the member's upload that attachId names, among his photos of photoType with its brand and about.
        r("v1/add/photo/more-info") {
            val u = b.uploads[need("attachId")]?.takeIf { it.owner == me.id } ?: throw ApiError(30003002, "No such upload.")
            val ph = me.photos.firstOrNull { it["attachId"] == u.id } ?: b.photoJson(u).also { me.photos.add(it) }
            ph.putAll(b.photoJson(u, need("photoType").toIntOrNull()) + mapOf("brand" to need("brand"), "about" to s("about"))); done()
        }
        // The dating gallery: every member's public photos, each voted once per member.
        r("v1/gallery/list") {
            b.accounts.values.filter { !b.isBlocked(me.id, it.id) }.flatMap { a -> b.publicPhotos(a).map { ph ->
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
            snake(if (u.bytes.isEmpty()) linkedMapOf("canProvideSuggest" to "0", "reason" to "The photo is empty.", "suggestion" to "")
            else linkedMapOf("canProvideSuggest" to "1", "reason" to "", "suggestion" to "Your ${u.type.substringAfter('/')} photo (${u.bytes.size} bytes) is clear enough to match."))
        }
    }

    // ---- success stories: posted with a subject and a relationship, voted and commented on by members
    private fun stories() {
        fun Call.storyJson(t: J): J = snake(t.toMutableMap().apply {
            val id = t["storyId"] as String; val cs = st.storyComments.filter { it["storyId"] == id }
            b.accounts[t["userId"]]?.let { this["username"] = it.profile["username"]; this["profile"] = b.brief(it) }
            this["voters"] = st.storyVotes.count { it.first == id }; this["isVoted"] = if ((id to me.id) in st.storyVotes) 1 else 0
            this["relationship"] = st.relationships[t["relationship"]]; this["totalCommentNum"] = cs.size; this["comments"] = cs.reversed().map { snake(it) + brief(it["userId"]) }
            this["attachments"] = (t["attachIds"] as String).split(',').filter { it.isNotBlank() }.map { linkedMapOf("id" to it, "url" to b.url(it)) }
        })
        // The stories as the App Center's success story card reads them, newest first.
        r("v1/success/story/list") {
            page(st.stories.values.filter { !b.isBlocked(me.id, it["userId"] as String) }.reversed()).map { t ->
                val a = b.accounts[t["userId"]]; val att = (t["attachIds"] as String).split(',').filter { it.isNotBlank() }
                linkedMapOf("story_id" to t["storyId"], "user_id" to t["userId"], "username" to a?.profile?.get("username"), "content" to t["content"],
                    "anonymous" to (t["anonymous"].toString().toIntOrNull() ?: 0), "has_photo" to if (att.isEmpty()) 0 else 1, "attachments" to att.map { linkedMapOf("id" to it, "url" to b.url(it)) })
            }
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
        // A member deletes a comment of his own.
        r("v1/success_stories/deleteComment") {
            st.storyComments.remove(st.storyComments.firstOrNull { it["commentId"] == need("data[commentId]") && it["userId"] == me.id }
                ?: throw ApiError(30003003, "You can not delete this comment.")); done()
        }
    }

    // ---- the help center: one request per member (kept by its owner's id), liked and commented on by others
    private fun helps() {
        fun Call.helpJson(h: J): J {
            val u = h["userId"] as String
            return (brief(u) + h).toMutableMap().apply {
                b.accounts[u]?.profile?.let { pr -> this["city"] = pr["city"] ?: ""; this["stateAbbr"] = pr["state"] ?: ""; this["countCode"] = pr["country"] ?: "" }
                this["likeCnt"] = st.helpLikes.count { it.first == u }; this["voted"] = if ((u to me.id) in st.helpLikes) 1 else 0
                this["commentCnt"] = st.helpComments.count { it["profId"] == u }; this["comments"] = emptyList<J>(); this["likes"] = emptyList<J>()
            }
        }
        r("v1/help_center") {
            val owner = p["profId"]?.takeIf { it.isNotEmpty() }
            page(st.helps.values.filter { (owner == null || it["userId"] == owner) && !b.isBlocked(me.id, it["userId"] as String) }.reversed().map { helpJson(it) })
        }
        // A member's own request (empty until written), with the comments on it as its answers.
        r("v1/get/user/help") {
            val u = need("userId")
            (st.helps[u]?.let { helpJson(it) } ?: linkedMapOf<String, Any?>("help" to "", "type" to 1, "comments" to emptyList<J>(), "likes" to emptyList<J>()))
                .apply { this["answer"] = st.helpComments.filter { it["profId"] == u }.map { it["content"] } }
        }
        r("v1/update/user/help") { st.helps[me.id] = linkedMapOf("id" to me.id, "userId" to me.id, "help" to need("help"), "type" to int("type", 1)); Unit }
        r("v1/delete/user/help") { st.helps.remove(need("id").takeIf { it == me.id } ?: throw ApiError(30003002, "No such request.")); done() }
        r("v1/help/center/like") { st.helpLikes.set((st.helps[need("profId")] ?: throw ApiError(30003002, "No such request."))["userId"] as String to me.id, s("type") == "1"); Unit }
        r("v1/help/center/comments") { page(st.helpComments.filter { it["profId"] == need("profId") }.reversed().map { snake(brief(it["userId"]) + it) }) }
        r("v1/help/center/comment") {
            val owner = (st.helps[need("profId")] ?: throw ApiError(30003002, "No such request."))["userId"]
            if (s("type") == "2") { st.helpComments.removeIf { it["commentId"].toString() == need("commentId") && it["userId"] == me.id }; return@r linkedMapOf("ret" to true) }
            val id = b.nextId().toInt()
            st.helpComments.add(linkedMapOf("commentId" to id, "profId" to owner, "userId" to me.id, "content" to need("comment")))
            linkedMapOf("comment_id" to id, "ret" to true)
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
        r("v1/valuable/idea/list") { page(st.ideas.filter { it["status"] == int("status", 0) && (it["status"] == 1 || it["userId"] == me.id) }.reversed().map { snake(brief(it["userId"]) + it) }) }
        // A category counts the ideas of its children.
        r("v1/perfect/date/category") { st.dateCategories.map { c -> (c["children"] as List<*>).map { ch -> (ch as J) + ("cnt" to st.dateIdeas.count { it["categoryId"] == ch["id"] }) }
            .let { l -> c + ("children" to l) + ("cnt" to l.sumOf { it["cnt"] as Int }) } } }
        r("v1/get/perfect/dates") {
            val l = st.dateIdeas.filter { s("condition[category_id]").let { c -> c.isEmpty() || c == "0" || it["categoryId"].toString() == c } && !b.isBlocked(me.id, it["userId"] as String) }
            linkedMapOf("count" to l.size, "results" to page(l.reversed()).map { d ->
                (brief(d["userId"]) + d).toMutableMap().apply { val id = d["perfectDateId"] as Int
                    this["genderValue"] = remove("gender") ?: 0
                    this["likeCnt"] = st.dateLikes.count { it.first == id }; this["likedIdea"] = if ((id to me.id) in st.dateLikes) 1 else 0 }
            })
        }
        // A member's own first date idea (one each: saving again edits it), under a category of the list above and the place he names.
        r("v1/perfect/date/update") {
            val cat = st.dateCategories.flatMap { it["children"] as List<*> }.map { it as J }.firstOrNull { it["id"].toString() == need("firstDate[categoryId]") }
                ?: throw ApiError(30003002, "No such category.")
            val d = st.dateIdeas.firstOrNull { it["userId"] == me.id } ?: linkedMapOf<String, Any?>("perfectDateId" to b.nextId().toInt(), "userId" to me.id).also { st.dateIdeas.add(it) }
            val at = b.place(listOf(s("firstDate[countryId]"), s("firstDate[stateId]"), s("firstDate[cityId]")))
            d.putAll(linkedMapOf("categoryId" to cat["id"], "category" to cat["category"], "content" to need("firstDate[content]"), "place" to s("firstDate[place]"),
                "cityName" to at["city"], "stateName" to at["state"], "stateAbbr" to at["stateAbbr"], "countryName" to at["country"], "countryAbbr" to at["countAbbr"],
                "attachments" to s("firstDate[attachIds]").split(',').filter { it.isNotBlank() }.map { linkedMapOf("id" to it, "url" to b.url(it)) },
                "videoAttachments" to s("firstDate[videoIds]").split(',').filter { it.isNotBlank() }.map { linkedMapOf("id" to it, "url" to b.url(it)) }, "postTime" to now()))
            linkedMapOf("ret" to 1)
        }
        r("v1/perfect/date/like") {
            val id = need("firstDate[id]").toInt().also { id -> if (st.dateIdeas.none { it["perfectDateId"] == id }) throw ApiError(30003002, "No such idea.") }
            st.dateLikes.set(id to me.id, s("firstDate[status]") == "1"); Unit
        }
    }

    // ---- the millionaire quiz: the score is the sum of the chosen options' scores, kept per member and test type
    private fun quiz() {
        r("v1/millionaire_test") { st.quiz[int("type", 1)].orEmpty().map { snake(it) } }
        r("v1/millionaire_test/save_result") {
            val type = int("type", 1); val chosen = need("options").split(',').map { it.trim() }
            val options = st.quiz[type].orEmpty().flatMap { it["OPTIONS"] as List<*> }.map { it as J }
            val score = chosen.sumOf { c -> (options.firstOrNull { it["question_option_id"] == c } ?: throw ApiError(30003002, "No such option: $c"))["score"].toString().toDouble() }
            linkedMapOf<String, Any?>("score" to score, "status" to true).also { st.quizResults[type to me.id] = it }
        }
        r("v1/millionaire_test/get_quiz_history_by_user_id") { st.quizResults[int("type", 1) to me.id] ?: throw ApiError(30002012, "You have no quiz history!") }
    }


    private val bs get() = b.boards
    private fun Call.attach(ids: String) = ids.split(',').filter { it.isNotBlank() }.map { linkedMapOf("id" to it, "attach_id" to it, "url" to b.url(it)) }

    /** One more-info story (a board's post) as the list and detail read it, seen by [viewer]. */
    private fun story(e: J, viewer: Account): J {
        val a = b.accounts.getValue(e["userId"] as String)
        val cs = bs.comments.filter { it["storyId"] == e["categoryId"] }
        // The app's API reads snake_case names for the fields it does not name itself (its Gson naming policy).
        return (b.brief(a) + e.filterKeys { it !in setOf("voters", "followers", "userId", "smallerContent", "attachments", "videoAttachments") }.mapKeys { bs.cat(it.key) } +
            mapOf("smallerContent" to e["smallerContent"], "attachments" to e["attachments"], "videoAttachments" to e["videoAttachments"],
            "vote_cnt" to (e["voters"] as Set<*>).size, "is_voted" to if (viewer.id in e["voters"] as Set<*>) 1 else 0, "is_subscribed" to if (viewer.id in e["followers"] as Set<*>) 1 else 0, "totalCommentNum" to cs.size,
            "comments" to cs.takeLast(3).reversed(), "blocked" to if ((viewer.id to a.id) in b.blocks) 1 else 0, "blockedMe" to if ((a.id to viewer.id) in b.blocks) 1 else 0)).toMutableMap()
    }
    private fun storyOf(name: String, prof: String) = bs.stories[bs.cat(name) to prof] ?: throw ApiError(30003002, "No such story.")
    private fun Call.storyById() = bs.stories.values.firstOrNull { it["categoryId"].toString() == need("categoryId") } ?: throw ApiError(30003002, "No such story.")

    private fun stdQuestion(q: J, viewer: Account): J = (q + mapOf("ANSWER_CNT" to bs.answers.count { it["QUESTION_ID"] == q["QUESTION_ID"] }.toString(),
        "VOTE_CNT" to (q["likers"] as Set<*>).size.toString(), "QUESTION_VOTED_CNT" to (q["likers"] as Set<*>).size.toString(),
        "LIKED" to if (viewer.id in q["likers"] as Set<*>) "1" else "0", "VOTED_STATUS" to if (viewer.id in q["likers"] as Set<*>) "1" else "0") - "likers").toMutableMap()

    /** The boards of the App Center: more-info stories, social media badges, STD Q&A. */
    private fun boards() {
        // The more-info boards share one store: one story per member and category, its votes, followers and comments.
        r("v1/more/info/update") {
            val name = need("categoryName")
            val e = bs.story(b, name, me.id)
            p.forEach { (k, v) -> Regex("^moreInfoData\\[(\\w+)]$").find(k)?.groupValues?.get(1)?.let { f ->
                when (f) { "attachIds" -> e["attachments"] = attach(v); "videoIds" -> e["videoAttachments"] = attach(v).map { it + ("attachId" to it["id"]) }; else -> e[f] = v }
            } }
            // The profile keeps the story as the app sent it (its type too), under the fields' own names and in snake_case, as sign-in and get_profile read it.
            e["created"] = now(); me.profile[name] = snake(e.filterKeys { it !in setOf("categoryId", "categoryName", "userId", "voters", "followers", "created") })
            linkedMapOf("ret" to 1, "attachments" to e["attachments"])
        }
        r("v1/more/info/get") { linkedMapOf("content" to (bs.stories[bs.cat(s("categoryName")) to (p["profId"] ?: me.id)]?.get("content") ?: "")) }
        r("v1/more/info/list") {
            val kw = s("keyword"); val prof = p["condition[profId]"]; val marked = s("condition[type]") == "subscribe"
            page(bs.stories.values.filter { it["categoryName"] == bs.cat(need("categoryName")) && (prof == null || it["userId"] == prof) && (!marked || me.id in it["followers"] as Set<*>) &&
                (kw.isEmpty() || (it["content"] as? String).orEmpty().contains(kw, true)) }.reversed().map { story(it, me) })
        }
        r("v1/more/info/vote") {
            val v = storyById()["voters"] as MutableSet<String>
            if (int("vote", 1) == 1) v.add(me.id) else v.remove(me.id); done()
        }
        r("v1/more/info/subscribe") { (storyById()["followers"] as MutableSet<String>).add(me.id); done() }
        r("v1/more/info/unsubscribe") { (storyById()["followers"] as MutableSet<String>).remove(me.id); done() }
        r("v1/get/user/more/info/comments") {
            val id = storyOf(need("categoryName"), need("profId"))["categoryId"]
            bs.comments.filter { it["storyId"] == id }.reversed().drop(int("start", 0)).take(int("offset", 20))
        }
        r("v1/get/user/more/info/add-comments") {
            val e = storyOf(need("categoryName"), need("userId"))
            val c: J = linkedMapOf("comment_id" to b.nextId(), "storyId" to e["categoryId"], "content" to need("comment"), "comment" to s("comment"), "created" to now())
            c.putAll(b.brief(me)); bs.comments.add(c); c
        }

        // Career stories (a member's work history): experience[field] form parts.
        fun Call.vitae(v: J) = p.forEach { (k, x) -> Regex("^experience\\[(\\w+)]$").find(k)?.groupValues?.get(1)?.takeIf { it != "id" }
            ?.let { v[it] = if (it == "isHighlight") x.toIntOrNull() ?: 0 else x } }
        fun Call.myVitae() = bs.vitae.firstOrNull { it["id"] == need("experience[id]") && it["userId"] == me.id } ?: throw ApiError(30003002, "No such story.")
        r("v1/vitae_info") { bs.vitae.filter { it["userId"] == (p["profId"]?.takeIf { it.isNotEmpty() } ?: me.id) } }
        r("v1/vitae_work/create") { bs.vitae.add(linkedMapOf<String, Any?>("id" to b.nextId(), "userId" to me.id, "status" to "1").also { vitae(it) }); done() }
        r("v1/vitae_work/update") { vitae(myVitae()); done() }
        r("v1/vitae_work/delete") { bs.vitae.remove(myVitae()); done() }

        // STD treatment stories and inspirational stories: story[field] posts, votes and comments, one store per kind.
        listOf("treatment/" to bs.treatments, "" to bs.inspirations).forEach { (kind, store) ->
            fun Call.profile(a: Account) = b.userJson(a, me).apply { this["location"] = listOf("city", "cityId", "countAbbr", "countCode", "country", "countryId",
                "state", "stateAbbr", "stateId").associate { k -> bs.cat(k) to ((this["location"] as Map<*, *>)[k]?.toString() ?: "") } }
            fun Call.shown(t: J) = (t.filterKeys { it != "comments" }.mapKeys { bs.cat(it.key) } + mapOf("is_voted" to if (me.id in t["voters"] as Set<*>) 1 else 0, "profile" to profile(b.accounts.getValue(t["authorId"] as String)),
                "voters" to (t["voters"] as Set<*>).mapNotNull { b.accounts[it]?.let(b::brief) }, "comment_cnt" to (t["comments"] as List<*>).size,
                "comments" to (t["comments"] as List<*>).takeLast(3).reversed())).toMutableMap()
            fun Call.stored() = store.firstOrNull { it["storyId"] == need("storyId") } ?: throw ApiError(30003002, "No such story.")
            r("v1/std/${kind}story/list") { page(store.filter { s("disability").isEmpty() || it["disability"].toString() == s("disability") }.reversed()).map { shown(it) } }
            r("v1/set/std/${kind}story") {
                val t: J = linkedMapOf("storyId" to b.nextId(), "authorId" to me.id, "username" to me.profile["username"], "anonymous" to "0",
                    "voters" to mutableSetOf<String>(), "comments" to mutableListOf<J>(), "attachments" to emptyList<J>())
                listOf("title", "subject", "text", "details", "dosages", "efficacy", "sideEffects", "otherTreatments", "advice").forEach { t[it] = "" }
                p.forEach { (k, v) -> Regex("^story\\[(\\w+)]$").find(k)?.groupValues?.get(1)?.let { t[it] = v } }
                store.add(t); linkedMapOf("storyId" to t["storyId"])
            }
            r("v1/vote/std/${kind}story") { val v = stored()["voters"] as MutableSet<String>; if (int("voteType", 1) == 1) v.add(me.id) else v.remove(me.id); done() }
            r("v1/std/${kind}story/comment/set") {
                val cs = stored()["comments"] as MutableList<J>
                if (int("type", 1) == 2) { cs.removeIf { it["comment_id"] == need("commentId") && it["userId"] == me.id }; done() }
                else b.nextId().let { id -> cs.add((b.brief(me) + mapOf("comment_id" to id, "content" to need("comment"))).toMutableMap()); linkedMapOf("commentId" to id) }
            }
            r("v1/std/${kind}story/comment/list") { val cs = stored()["comments"] as List<J>; linkedMapOf("comment_cnt" to cs.size, "list" to page(cs.reversed())) }
        }

        // Angel fund application: one per member, saved step by step (riskFund[field]); a resubmission is pending again.
        r("v1/mm_risk_fund/get") { bs.funds[me.id] ?: linkedMapOf<String, Any?>() }
        r("v1/mm_risk_fund/save") {
            val f = bs.funds.getOrPut(me.id) { linkedMapOf("fund_id" to b.nextId(), "status" to 0, "url" to linkedMapOf<String, String>()) }
            p.forEach { (k, v) -> Regex("^riskFund\\[(\\w+)]$").find(k)?.groupValues?.get(1)?.takeIf { it != "fund_id" }?.let { when (it) {
                "newAttachId" -> f["url"] = v.split(',').filter { a -> a.isNotBlank() }.associateWith { a -> b.url(a) }
                "changeStatus" -> if (v == "1") f["status"] = 0
                else -> f[it] = v
            } } }
            linkedMapOf("ret" to f["fund_id"])
        }

        // Upscale wedding vendors: the data file's and the companies members post, listed newest first; one that named no city shows in every city.
        r("v1/wedding_company/list") { page(bs.weddings.filter { int("cityId", 0) == 0 || (it["address"] as J)["cityId"].toString().let { c -> c.isEmpty() || c == s("cityId") } }.reversed()) }
        // The states of the data file's first country with their cities, where a vendor may be added.
        r("v1/wedding_company/state/list") {
            @Suppress("UNCHECKED_CAST") val cities = b.data("cities") as Map<String, List<J>>
            val states = b.list("states").filter { it["countryId"] == b.list("countries").first()["id"] && it["id"] in cities }
            linkedMapOf("city_list" to states.associate { it["id"] to cities.getValue(it["id"] as String).map { c -> snake(c) } },
                "state_list" to states.map { linkedMapOf("state_id" to it["id"], "state_name" to it["name"]) })
        }
        r("v1/wedding_company/add") {
            val id = b.nextId(); val at = b.place(listOf(s("param[country]"), s("param[state]"), s("param[city]")))
            bs.weddings.add(linkedMapOf("id" to id, "userId" to me.id, "subject" to need("param[subject]"), "description" to s("param[content]"),
                "offical_url" to s("param[url]"), "phone" to need("param[phone]"), "price_range" to "", "rating" to 0, "review_count" to 0,
                "attachIds" to s("param[attachId]"), "address" to linkedMapOf("street" to s("param[address]"), "country" to at["country"],
                    "state" to at["state"], "stateId" to s("param[state]"), "city" to at["city"], "cityId" to s("param[city]"),
                    "latitude" to "", "longitude" to "", "state_abbr" to at["stateAbbr"])))
            linkedMapOf("companyId" to id)
        }

        // Social media badges: each platform type unclaimed (-1) until a member submits it, then pending (0).
        r("v1/social_media_badges/list") {
            listOf("Tik Tok", "Facebook", "YouTube", "X", "Instagram", "Other").mapIndexed { i, d ->
                val t = (i + 1).toString(); val sub = bs.badges[me.id to t]
                linkedMapOf("type" to t, "type_descr" to d, "status" to (sub?.get("status") ?: "-1"), "account_url" to (sub?.get("account_url") ?: ""),
                    "attachments" to (sub?.get("attachments") ?: emptyList<J>()), "followers" to "", "followers_format" to "", "reject_reason" to "")
            }
        }
        r("v1/social_media_badges/submit") {
            bs.badges[me.id to need("type")] = linkedMapOf("status" to "0", "account_url" to need("accountUrl"), "attachments" to attach(s("attachIds")))
            true
        }

        // STD anonymous Q&A: questions by type, their answers and likes.
        r("v1/std/qa/std_types") { bs.stdTypes }
        r("v1/std/qa/list") {
            val type = s("stdType").takeIf { it.isNotEmpty() && it != "all_types_of_stds" }
            val list = bs.questions.values.filter { (type == null || it["STD_NAME"] == type || it["STD_TYPE"] == type) && (int("myQuestions", 0) == 0 || it["AUTHOR_ID"] == me.id) &&
                (int("myAnswers", 0) == 0 || bs.answers.any { a -> a["QUESTION_ID"] == it["QUESTION_ID"] && a["AUTHOR_ID"] == me.id }) &&
                (s("keywords").isEmpty() || (it["QUESTION_TITLE"] as String).contains(s("keywords"), true)) }.reversed()
            linkedMapOf("count" to list.size.toString(), "list" to page(list).map { stdQuestion(it, me) }, "answers_cnt" to emptyMap<String, String>(),
                "question_voted_cnt" to emptyMap<String, String>(), "voted_status" to emptyMap<String, String>())
        }
        r("v1/std/qa/add_question") {
            val t = bs.stdTypes.firstOrNull { it["id"] == need("typeId") } ?: throw ApiError(30003002, "No such type.")
            val id = b.nextId()
            bs.questions[id] = linkedMapOf("QUESTION_ID" to id, "QUESTION_TITLE" to need("title"), "QUESTION_DESC" to s("desc"), "AUTHOR_ID" to me.id,
                "AUTHOR_NAME" to "Anonymous", "POSTED_DATE" to "just now", "STD_TYPE" to t["word"], "STD_NAME" to t["name"], "TYPE_ID" to t["id"],
                "STATUS" to "1", "APPROVED_BY" to "", "APPROVED_DATE" to "", "CUSTOM_PATH" to "", "MY_ROWNUM" to "", "likers" to mutableSetOf<String>())
            linkedMapOf("ret" to id.toInt())
        }
        r("v1/std/qa/like_question") {
            val l = (bs.questions[need("questionId")] ?: throw ApiError(30003002, "No such question."))["likers"] as MutableSet<String>
            linkedMapOf("ret" to if (l.remove(me.id)) 0 else { l.add(me.id); 1 })
        }
        r("v1/std/qa/add_answer") {
            val q = bs.questions[need("questionId")] ?: throw ApiError(30003002, "No such question.")
            val anon = s("anonymously") == "1"
            bs.answers.add(linkedMapOf("ANSWER_ID" to b.nextId(), "QUESTION_ID" to q["QUESTION_ID"], "ANSWER" to need("answer"), "AUTHOR_ID" to me.id,
                "ANONYMOUSLY" to s("anonymously"), "USERNAME" to if (anon) "Anonymous" else me.profile["username"], "AVATAR" to "", "AVATAR_ID" to "",
                "IS_COUNSELOR" to "0", "MEMBERSHIP" to "0", "MY_ROWNUM" to "", "POSITIVE_SINCE" to 0, "POSTED_DATE" to "just now", "VERIFIED" to "0",
                "likers" to mutableSetOf<String>()))
            done()
        }
        r("v1/std/qa/like_answer") {
            val l = (bs.answers.firstOrNull { it["ANSWER_ID"] == need("answerId") } ?: throw ApiError(30003002, "No such answer."))["likers"] as MutableSet<String>
            linkedMapOf("ret" to if (l.remove(me.id)) 0 else { l.add(me.id); 1 })
        }
        r("v1/std/qa/details") {
            val q = bs.questions[need("qid")] ?: throw ApiError(30003002, "No such question.")
            val ans = bs.answers.filter { it["QUESTION_ID"] == q["QUESTION_ID"] }.map { a -> (a + mapOf("VOTE_CNT" to (a["likers"] as Set<*>).size.toString(),
                "LIKED" to if (me.id in a["likers"] as Set<*>) "1" else "0") - "likers").toMutableMap() }
            linkedMapOf("question" to stdQuestion(q, me), "answers" to ans, "count" to ans.size.toString())
        }
    }
}

/** The App Center boards' own state: more-info stories by (category, member) with their voters, their comments, career stories, angel fund applications, wedding vendors, badges, STD Q&A and stories. */
class BoardsState(b: BackendServer) {
    val stories = linkedMapOf<Pair<String, String>, J>()
    val comments = mutableListOf<J>()
    /** A board's name as the server keeps it: the app asks for "myWish" or "my_wish", the stories say "my_wish". */
    fun cat(name: String) = name.replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase()

    /** [user]'s story on the board [name], new and empty the first time. */
    fun story(b: BackendServer, name: String, user: String) = stories.getOrPut(cat(name) to user) { linkedMapOf("categoryId" to b.nextId().toLong(), "categoryName" to cat(name),
        "userId" to user, "voters" to mutableSetOf<String>(), "followers" to mutableSetOf<String>(), "attachments" to emptyList<J>(), "videoAttachments" to emptyList<J>()) }
    val badges = linkedMapOf<Pair<String, String>, J>()
    val vitae = mutableListOf<J>()
    /** Wedding vendors: the data file's, then those members add. */
    val weddings = b.list("weddings")
    val funds = linkedMapOf<String, J>()
    val treatments = mutableListOf<J>()
    val inspirations = mutableListOf<J>()
    val stdTypes = listOf<J>(linkedMapOf("id" to "0", "name" to "all_types_of_stds", "word" to "All STDs"),
        linkedMapOf("id" to "1", "name" to "herpes", "word" to "Herpes"), linkedMapOf("id" to "2", "name" to "hpv", "word" to "HPV"))
    val questions = linkedMapOf<String, J>()
    val answers = mutableListOf<J>()
}

private val boardStates = WeakHashMap<BackendServer, BoardsState>()
val BackendServer.boards: BoardsState get() = synchronized(boardStates) { boardStates.getOrPut(this) { BoardsState(this) } }
