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
        boards()
    }

    private val bs get() = b.boards
    private fun ok(): J = linkedMapOf("ret" to true, "result" to true, "msg" to "")
    private fun Call.attach(ids: String) = ids.split(',').filter { it.isNotBlank() }.map { linkedMapOf("id" to it, "attach_id" to it, "url" to b.url(it)) }

    /** One more-info story (a board's post) as the list and detail read it, seen by [viewer]. */
    private fun story(e: J, viewer: Account): J {
        val a = b.accounts.getValue(e["userId"] as String)
        val cs = bs.comments.filter { it["storyId"] == e["categoryId"] }
        // The app's API reads snake_case names for the fields it does not name itself (its Gson naming policy).
        return (b.brief(a) + e.filterKeys { it !in setOf("voters", "userId", "smallerContent", "attachments", "videoAttachments") }.mapKeys { bs.cat(it.key) } +
            mapOf("smallerContent" to e["smallerContent"], "attachments" to e["attachments"], "videoAttachments" to e["videoAttachments"],
            "vote_cnt" to (e["voters"] as Set<*>).size, "is_voted" to if (viewer.id in e["voters"] as Set<*>) 1 else 0, "totalCommentNum" to cs.size,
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
            e["created"] = now()
            linkedMapOf("ret" to 1, "attachments" to e["attachments"])
        }
        r("v1/more/info/get") { linkedMapOf("content" to (bs.stories[bs.cat(s("categoryName")) to (p["profId"] ?: me.id)]?.get("content") ?: "")) }
        r("v1/more/info/list") {
            val kw = s("keyword"); val prof = p["condition[profId]"]
            page(bs.stories.values.filter { it["categoryName"] == bs.cat(need("categoryName")) && (prof == null || it["userId"] == prof) &&
                (kw.isEmpty() || (it["content"] as? String).orEmpty().contains(kw, true)) }.reversed().map { story(it, me) })
        }
        r("v1/more/info/vote") {
            val v = storyById()["voters"] as MutableSet<String>
            if (int("vote", 1) == 1) v.add(me.id) else v.remove(me.id); ok()
        }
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
        r("v1/vitae_work/create") { bs.vitae.add(linkedMapOf<String, Any?>("id" to b.nextId(), "userId" to me.id, "status" to "1").also { vitae(it) }); ok() }
        r("v1/vitae_work/update") { vitae(myVitae()); ok() }
        r("v1/vitae_work/delete") { bs.vitae.remove(myVitae()); ok() }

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
                    "voters" to mutableSetOf<String>(), "comments" to mutableListOf<J>())
                p.forEach { (k, v) -> Regex("^story\\[(\\w+)]$").find(k)?.groupValues?.get(1)?.let { t[it] = v } }
                store.add(t); linkedMapOf("storyId" to t["storyId"])
            }
            r("v1/vote/std/${kind}story") { val v = stored()["voters"] as MutableSet<String>; if (int("voteType", 1) == 1) v.add(me.id) else v.remove(me.id); ok() }
            r("v1/std/${kind}story/comment/set") {
                val cs = stored()["comments"] as MutableList<J>
                if (int("type", 1) == 2) { cs.removeIf { it["comment_id"] == need("commentId") && it["userId"] == me.id }; ok() }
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

        // Upscale wedding vendors: the companies members post, listed newest first; one that named no city shows in every city.
        r("v1/wedding_company/list") { page(bs.weddings.filter { int("cityId", 0) == 0 || (it["address"] as J)["cityId"].toString().let { c -> c.isEmpty() || c == s("cityId") } }.reversed()) }
        r("v1/wedding_company/state/list") { linkedMapOf("city_list" to linkedMapOf<String, Any?>(), "state_list" to emptyList<J>()) }
        r("v1/wedding_company/add") {
            val id = b.nextId()
            bs.weddings.add(linkedMapOf("id" to id, "userId" to me.id, "subject" to need("param[subject]"), "description" to s("param[content]"),
                "offical_url" to s("param[url]"), "phone" to need("param[phone]"), "price_range" to "", "rating" to 0, "review_count" to 0,
                "attachIds" to s("param[attachId]"), "address" to linkedMapOf("street" to s("param[address]"), "country" to s("param[country]"),
                    "state" to s("param[state]"), "stateId" to s("param[state]"), "city" to s("param[city]"), "cityId" to s("param[city]"),
                    "latitude" to "", "longitude" to "", "state_abbr" to "")))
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
            ok()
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
class BoardsState {
    val stories = linkedMapOf<Pair<String, String>, J>()
    val comments = mutableListOf<J>()
    /** A board's name as the server keeps it: the app asks for "myWish" or "my_wish", the stories say "my_wish". */
    fun cat(name: String) = name.replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase()

    /** [user]'s story on the board [name], new and empty the first time. */
    fun story(b: BackendServer, name: String, user: String) = stories.getOrPut(cat(name) to user) { linkedMapOf("categoryId" to b.nextId().toLong(), "categoryName" to cat(name),
        "userId" to user, "voters" to mutableSetOf<String>(), "attachments" to emptyList<J>(), "videoAttachments" to emptyList<J>()) }
    val badges = linkedMapOf<Pair<String, String>, J>()
    val vitae = mutableListOf<J>()
    val weddings = mutableListOf<J>()
    val funds = linkedMapOf<String, J>()
    val treatments = mutableListOf<J>()
    val inspirations = mutableListOf<J>()
    val stdTypes = listOf<J>(linkedMapOf("id" to "0", "name" to "all_types_of_stds", "word" to "All STDs"),
        linkedMapOf("id" to "1", "name" to "herpes", "word" to "Herpes"), linkedMapOf("id" to "2", "name" to "hpv", "word" to "HPV"))
    val questions = linkedMapOf<String, J>()
    val answers = mutableListOf<J>()
}

private val boardStates = WeakHashMap<BackendServer, BoardsState>()
val BackendServer.boards: BoardsState get() = synchronized(boardStates) { boardStates.getOrPut(this) { BoardsState() } }
