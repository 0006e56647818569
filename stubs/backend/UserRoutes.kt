// Stand-in for the app's backend, the user part's calls: profile and photo comments, photo captions
// and likes, custom albums, customized hobbies, the questions a member asks visitors and the fun
// questions (a fixed bank; each member answers or skips each once), the profile's completion score
// (from the fields filled in) and liveness sessions, coins spent on profiles, and the music search
// (the data file's songs) and a profile's song. Routes merges this table into its own.
package backend

class UserRoutes(private val b: BackendServer) {
    val table = HashMap<String, Call.() -> Any?>()

    private fun r(vararg paths: String, h: Call.() -> Any?) = paths.forEach { table[it] = h }
    private val profileComments get() = b.profileComments
    private val photoComments = linkedMapOf<String, J>()
    private val albums = linkedMapOf<Int, J>()
    private val hobbies = linkedMapOf<Long, J>()
    private val questions get() = b.questions
    /** Coins each member spent, newest last. */
    private val spent = linkedMapOf<String, MutableList<J>>()
    private val funBank get() = b.funBank
    private val funAnswers get() = b.funAnswers
    private val funSkips get() = b.funSkips
    // The app's Gson reads unannotated fields in snake_case.
    private fun funQ(i: Int, answerId: String = ""): J = linkedMapOf("question_id" to "q$i", "question" to funBank[i].first, "question_order" to i,
        "question_total" to funBank.size, "answer_id" to answerId,
        "answers" to funBank[i].second.mapIndexed { k, a -> linkedMapOf("answer_id" to "q$i-a$k", "answer" to a, "answer_order" to k, "question_id" to "q$i") })
    private fun Call.photo(a: Account, id: String) = a.photos.firstOrNull { it["attachId"] == id } ?: throw ApiError(30003002, "No such photo.")
    private fun Call.mine(m: MutableMap<String, J>, k: String, owner: String = "ownerId"): J =
        m[need(k)]?.takeIf { it["userId"] == me.id || it[owner] == me.id } ?: throw ApiError(30003003, "You can not change this.")
    private fun show(c: J): J = snake(c.toMutableMap().apply { b.accounts[c["userId"] as String]?.let { putAll(b.brief(it)) } })

    init {
        // ---- profile comments: others comment on a profile; its owner hides (2) or shows (1) them
        r("v1/profile/comment/add") {
            val t = user("profId"); if (t.id == me.id) throw ApiError(30003002, "Input parameters error.")
            if (b.isBlocked(me.id, t.id)) throw ApiError(30001033, "The user has blocked you.")
            val id = b.nextId()
            profileComments[id] = linkedMapOf("commentId" to id, "ownerId" to t.id, "userId" to me.id, "text" to need("text"), "commentStatus" to 1, "created" to now())
            b.notify(t.id, me, 9, "commented on your profile"); show(profileComments[id]!!)
        }
        r("v1/profile/comment/list") {
            val owner = p["profId"]?.takeIf { it.isNotEmpty() } ?: me.id
            page(b.commentsSeen(owner, me.id).map { show(it) })
        }
        r("v1/profile/comment/delete") { profileComments.remove(mine(profileComments, "commentId")["commentId"]); done() }
        r("v1/profile/comment/hide") {
            val c = profileComments[need("commentId")]?.takeIf { it["ownerId"] == me.id } ?: throw ApiError(30003003, "You can not change this.")
            c["commentStatus"] = if (s("action") == "hide") 2 else 1; done()
        }
        // ---- photo comments, captions and likes
        r("v1/photo/comment") {
            val t = user("profId"); photo(t, need("attachId"))
            val id = b.nextId()
            photoComments[id] = linkedMapOf("commentId" to id, "ownerId" to t.id, "attachId" to s("attachId"), "userId" to me.id, "commentContent" to need("content"), "commentStatus" to "2")
            show(photoComments[id]!!)
        }
        r("v1/photo/comment/list") {
            page(photoComments.values.filter { it["ownerId"] == need("profId") && it["attachId"] == need("attachId") }.reversed().map { show(it) })
        }
        r("v1/photo/comment/del") { photoComments.remove(mine(photoComments, "commentId")["commentId"]); done() }
        r("v1/photo/info/update") { photo(me, need("attachId"))["aboutPending"] = s("about"); done() }
        r("v1/like/user/photo") {
            val ph = photo(user("profId"), need("attachId")); val likers = ph.getOrPut("likers") { mutableSetOf<String>() } as MutableSet<String>
            if (s("likeType") == "upVote") likers.add(me.id) else likers.remove(me.id); ph["likeCnt"] = likers.size; done()
        }
        // ---- custom albums: listed in the owner's profile as customAlbum
        r("v1/custom_album/save") {
            val id = p["data[id]"]?.toIntOrNull() ?: b.nextId().toInt(); val name = need("data[name]")
            val a = albums.getOrPut(id) { linkedMapOf("id" to id, "userId" to me.id, "photos" to mutableListOf<J>(), "created" to now().toString(), "status" to 1) }
            if (a["userId"] != me.id) throw ApiError(30003003, "You can not change this.")
            a["name"] = name; me.profile["customAlbum"] = albums.values.filter { it["userId"] == me.id }
            // A new album's id comes back in ret; an edit answers ret true.
            linkedMapOf("ret" to if (p["data[id]"] == null) id else true)
        }
        r("v1/custom_album/add_photo") {
            val a = albums[need("data[album_id]").toInt()]?.takeIf { it["userId"] == me.id } ?: throw ApiError(30003002, "No such album.")
            (a["photos"] as MutableList<J>).add(photo(me, need("data[attach_id]"))); done()
        }
        // An album goes with its photos ("Delete custom album and photo").
        r("v1/custom_album/delete") {
            (albums.remove(need("data[id]").toInt())?.get("photos") as List<J>?).orEmpty().forEach { ph -> me.photos.removeIf { it["attachId"] == ph["attachId"] } }
            me.profile["customAlbum"] = albums.values.filter { it["userId"] == me.id }; done()
        }
        // ---- customized hobbies
        r("v1/customized/hobby/add_hobby") {
            val id = b.nextId().toLong(); hobbies[id] = linkedMapOf("id" to id, "content" to need("param[content]"), "userId" to me.id); linkedMapOf("ret" to id)
        }
        r("v1/customized/hobby/get_hobbies") { hobbies.values.filter { it["userId"] == (p["param[profId]"] ?: me.id) } }
        r("v1/customized/hobby/del_hobby") { hobbies.values.removeIf { it["id"].toString() == need("param[id]") && it["userId"] == me.id }; done() }
        // ---- coins: spent on a profile (from the member's coins), and the record of what was spent
        r("v1/coins/deduct/coins") {
            val t = user("profId"); val n = int("coins", 1); val has = (me.profile["coins"] as? Number)?.toInt() ?: 0
            if (n < 1 || has < n) throw ApiError(30005001, "You don't have enough coins.")
            me.profile["coins"] = has - n
            spent.getOrPut(me.id) { mutableListOf() }.add(linkedMapOf("coins" to n, "created" to now(), "prof_id" to t.id, "type" to int("type", 2), "user_id" to me.id)); done()
        }
        r("v1/coins/get/history") {
            page(spent[me.id].orEmpty().reversed()).map { c -> b.accounts[c["prof_id"]].let { a -> c + mapOf("username" to (a?.profile?.get("username") ?: ""), "is_show_profile" to if (a == null || a.disabled) 0 else 1) } }
        }
        // ---- music: the most popular songs (getPopular=1) or those whose name or artist has the keywords; a profile's one song
        r("v1/search/music") {
            b.list("music").filter { m -> s("keywords").isBlank() || listOf("name", "artists").any { (m[it] as String).contains(s("keywords").trim(), true) } }
                .sortedByDescending { it["popularity"] as Int }.map { snake(it + mapOf("externalUrl" to "", "url" to "", "image" to linkedMapOf("url" to "", "width" to 0, "height" to 0))) }
        }
        r("v1/save/music") {
            if (s("status") == "1") me.profile["music"] = snake(linkedMapOf("id" to need("music[musicId]"), "name" to s("music[musicName]"), "artists" to s("music[artists]"),
                "url" to s("music[previewUrl]"), "externalUrl" to s("music[externalUrl]"), "image" to linkedMapOf("url" to s("music[coverUrl]"), "width" to int("music[coverW]", 0), "height" to int("music[coverH]", 0))))
            else me.profile.remove("music"); done()
        }
        // ---- questions a member asks visitors, and the visitors' answers
        r("v1/my/question/post") {
            val id = p["questionId"]?.takeIf { it.isNotEmpty() } ?: b.nextId()
            questions[id]?.let { if (it["userId"] != me.id) throw ApiError(30003003, "You can not change this.") }
            questions[id] = linkedMapOf("questionId" to id, "question" to need("question"), "userId" to me.id, "answers" to mutableListOf<J>())
            linkedMapOf("result" to true, "id" to id)
        }
        r("v1/my/question/list") { questions.values.filter { it["userId"] == need("profId") }.map { it + ("question_id" to it["questionId"]) } }
        r("v1/my/question/delete") { questions.remove(mine(questions, "questionId")["questionId"]); done() }
        r("v1/my/question/answer") {
            val q = questions[need("answer[questionId]")] ?: throw ApiError(30003002, "No such question.")
            val id = b.nextId()
            (q["answers"] as MutableList<J>).add(show(linkedMapOf("answerId" to id, "questionId" to q["questionId"], "answer" to need("answer[text]"), "userId" to me.id)))
            linkedMapOf("result" to true, "id" to id)
        }
        r("v1/my/question/answers") { need("questionIds").split(',').associateWith { questions[it.trim()]?.get("answers") ?: emptyList<J>() } }
        // ---- fun questions
        r("v1/fun_question/un_answered_list") { b.funLeft(me.id).map { funQ(it) } }
        r("v1/fun_question/answered_list") { funBank.indices.mapNotNull { i -> funAnswers[me.id to "q$i"]?.let { funQ(i, it) } } }
        r("v1/fun_question/skip") { funSkips.add(me.id to need("questionId")); done() }
        r("v1/fun_question/save", "v1/fun_question/update") {
            val q = need("questionId"); val i = q.removePrefix("q").toIntOrNull()?.takeIf { it in funBank.indices } ?: throw ApiError(30003002, "No such question.")
            val a = need("answerId"); if (funBank[i].second.indices.none { "q$i-a$it" == a }) throw ApiError(30003002, "No such answer.")
            funAnswers[me.id to q] = a
            val all = funAnswers.filterKeys { it.second == q }.values
            linkedMapOf("ret" to true, "percentage_data" to funBank[i].second.indices.map { k -> linkedMapOf("answer_id" to "q$i-a$k", "percentage" to all.count { it == "q$i-a$k" } * 100 / all.size) })
        }
        r("v1/my/question/answer/delete") {
            questions.values.forEach { q -> (q["answers"] as MutableList<J>).removeIf { it["answerId"] == need("answerId") && (it["userId"] == me.id || q["userId"] == me.id) } }; done()
        }
        photoAccess(); more()
        verification()
    }

    /** Requests to post public photos: (asker, owner) -> 1 while the owner has not read it. */
    private val photoRequests get() = b.photoRequests
    private fun Call.rowOf(id: String, isNew: Int = 0) = b.accounts[id]?.let { snake(b.userJson(it, me).apply { this["isNew"] = isNew }) }

    /** My private album shared with members (kept with the answers to their requests), and requests to post public photos. */
    private fun photoAccess() {
        val access = b.messageRoutes.albumAccess
        r("v1/share/private/album") { val t = user("userId"); access[me.id to t.id] = true; b.notify(t.id, me, 8, "shared their private album with you"); done() }
        r("v1/notshare/private/album") { access[me.id to user("userId").id] = false; done() }
        r("v1/who/accessed/private/album") { page(access.filter { it.key.first == me.id && it.value }.keys.reversed().mapNotNull { rowOf(it.second) }) }
        r("v1/photo/request/add") {
            val t = user("profId"); if (t.id == me.id) throw ApiError(30003002, "Input parameters error.")
            photoRequests[me.id to t.id] = 1; b.notify(t.id, me, 7, "asked you to post public photos"); done()
        }
        r("v1/photo/request/list") { page(photoRequests.filter { it.key.second == me.id }.entries.reversed().mapNotNull { rowOf(it.key.first, it.value) }) }
        r("v1/photo/request/delete") { photoRequests.remove(need("profId") to me.id); done() }
        r("v1/photo/request/read") { photoRequests.computeIfPresent(need("profId") to me.id) { _, _ -> 0 }; done() }
    }

    /** The profile's parts the completion score counts: each filled field (or photo, up to six) earns its part's share of 25. */
    private val scoreParts = listOf("basic_score" to listOf("username", "gender", "birthday", "matchGender", "country", "city"),
        "my_info_score" to listOf("height", "body", "ethnicity", "education", "occupation", "income", "religion", "drink", "smoke", "marital"),
        "text_score" to listOf("headline", "about"))
    /** Liveness sessions (sid) and the member each was opened for. */
    private val liveness = hashMapOf<String, String>()

    private fun Call.mineUpload(id: String) = id.takeIf { b.uploads[it]?.owner == me.id } ?: throw ApiError(30003002, "No such upload: $id")

    /** Verification: the gesture a selfie copies (one of five pictures, chosen at random), a recorded video, and income. */
    private fun verification() {
        r("v1/profile/complete_score") {
            fun part(filled: Int, total: Int) = linkedMapOf("filled_in_count" to filled, "total_count" to total, "user" to 25 * filled / total, "weight" to 25)
            val parts = scoreParts.associate { (k, fields) -> k to part(fields.count { f -> me.profile[f]?.toString().let { !it.isNullOrEmpty() && it != "0" } }, fields.size) } +
                ("photo_score" to part(minOf(me.photos.size, 6), 6))
            parts + mapOf("ProfileCompleteScoreUserId" to me.id, "total_score" to linkedMapOf("user" to parts.values.sumOf { it["user"] as Int }, "weight" to 100))
        }
        // Liveness: a session opened for the member; with no face seen by the stand-in its result is not live (ret 0).
        r("v1/liveness/getToken") { linkedMapOf("sid" to java.util.UUID.randomUUID().toString().also { liveness[it] = me.id }) }
        r("v1/liveness/result") { if (liveness[need("sid")] != me.id) throw ApiError(30003002, "No such session."); linkedMapOf("ret" to 0) }
        r("v1/get/gesture/code") { me; val n = 1 + java.security.SecureRandom().nextInt(5); linkedMapOf("code" to n, "pic" to b.url("gesture$n")) }
        // The recorded video (put at a signed address, see MomentRoutes) sent for review.
        r("v1/profile/video/verify") {
            if (b.uploads[need("videoId")] == null) throw ApiError(30003002, "No such upload: ${s("videoId")}")
            me.profile["verified"] = 2; done()
        }
        // An ID photo is checked on its own first; the income proof then goes with it and the names, for review (pending, 2).
        r("v1/check/valid/id") { mineUpload(need("attachId")); done() }
        // The handheld-ID page's two photos, the ID and the member holding it, both the member's uploads, for review (pending, 2).
        r("v1/profile/identity/verify") { mineUpload(need("identityId")); mineUpload(need("selfieId")); me.profile["verified"] = 2; done() }
        r("v1/profile/verify/income") {
            val proof = need("incomeAttachIdString").split(',').map { it.trim() }; mineUpload(need("idCardAttachIdString"))
            proof.forEach { mineUpload(it) }
            need("firstName"); need("lastName")
            me.profile["verifiedIncome"] = 2; me.profile["verifiedIncomeType"] = s("verifyType").toIntOrNull() ?: 1
            me.profile["verifiedIncomeAttach"] = proof.joinToString(","); linkedMapOf("ret" to true)
        }
    }

    // ---- the bisexual tendency test (a fixed bank, each answer worth points), and boost history
    private val biBank = listOf("Who do you notice first in a crowd?", "Who do you daydream about?")
    private val biPoints = listOf(0, 10, 20)
    private val biAnswers = linkedMapOf<Pair<String, String>, Int>()
    private val advanced get() = b.advanced

    private fun more() {
        // ---- bisexual tendency test
        r("v1/test/questions") {
            biBank.mapIndexed { i, q -> linkedMapOf("question_id" to "bi$i", "question" to q, "question_order" to i, "question_total" to biBank.size,
                "answers" to biPoints.indices.map { k -> linkedMapOf("answer_id" to "bi$i-a$k", "answer" to "${biPoints[k]} points", "answer_order" to k, "question_id" to "bi$i") }) }
        }
        r("v1/test/submit") {
            val q = need("questionId"); val k = biPoints.indices.firstOrNull { "$q-a$it" == need("answerId") && q.removePrefix("bi").toIntOrNull() in biBank.indices }
                ?: throw ApiError(30003002, "No such answer.")
            biAnswers[me.id to q] = biPoints[k]; done()
        }
        r("v1/test/result") { val id = user("profId").id; linkedMapOf("score" to biAnswers.filterKeys { it.first == id }.values.sum().toDouble()) }
        // ---- boost history: the member's boosts, newest first, each with its rank among that day's boosts
        r("v1/boosts/histories") {
            val all = b.boosts.values.flatten()
            page(b.boosts[me.id].orEmpty().reversed().map { t -> linkedMapOf("start_time" to t, "end_time" to t + 30 * 60, "my_rownum" to all.count { it >= t - t % 86400 && it <= t },
                "notified" to 0, "popped_up" to 0, "recommend_reason" to 0, "type" to 0, "user_id" to me.id.toInt(), "used_time" to java.time.Instant.ofEpochSecond(t).toString().take(10)) })
        }
        // ---- quality-single checks: what a member sent for each type (1-4), pending (0) until reviewed (passQualitySingle)
        r("v1/advanced/verify/apply") {
            val t = need("data[verifyType]").toInt(); val ids = need("data[proofAttachIds]").split(',').map { it.trim() }
            ids.forEach { if (it !in b.uploads) throw ApiError(30003002, "No such upload: $it") }
            advanced.getOrPut(me.id) { linkedMapOf() }[t] = linkedMapOf("type" to t, "status" to 0, "verify_descr" to need("data[verifyDescr]"),
                "verify_details" to p["data[verifyDetails]"], "linkedin_url" to p["data[linkedinUrl]"], "proof_attach_ids" to ids)
            linkedMapOf("result" to true)
        }
        r("v1/advanced/verify/get") { advanced[me.id] ?: emptyMap<Int, J>() }
        // The quality-single certificate of a member with a passed check, drawn with the name asked for (displayType 1 username, 2 real name).
        r("v1/advanced/verify/update") {
            if (advanced[me.id].orEmpty().values.none { it["status"] == 1 }) throw ApiError(30003003, "No quality-single check has passed.")
            linkedMapOf("attach" to linkedMapOf("url" to b.certificate(me, int("data[displayType]", 1), need("data[name]"))))
        }
        r("v1/boosts/date") { val t = b.boosts[me.id]?.lastOrNull(); linkedMapOf("next_days" to if (t != null && t >= now() - now() % 86400) 1 else 0, "plan_date" to "0") }
    }
}

/** [a]'s quality-single certificate drawn with [name] (displayType [type]: 1 username, 2 real name) and put on the profile; its URL. */
private fun BackendServer.certificate(a: Account, type: Int, name: String): String {
    val img = java.awt.image.BufferedImage(600, 400, java.awt.image.BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply { color = java.awt.Color.WHITE; fillRect(0, 0, 600, 400); color = java.awt.Color.BLACK; runCatching { drawString(name.uppercase(), 40, 200) }; dispose() }
    val u = Upload(nextId(), "image/png", java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "png", it) }.toByteArray(), a.id)
    uploads[u.id] = u
    a.profile["advancedDisplayType"] = type; a.profile["verifiedAdvancedAttach"] = url(u.id); if (type == 2) a.profile["advancedRealName"] = name
    return url(u.id)
}

/**
 * The review of [a]'s quality-single checks, which the stand-in leaves to a test (as PlayStore.record stands for a purchase):
 * the pending ones pass, the member counts as verified (verifiedAdvanced), and the certificate is issued as a passed check has it,
 * with the username (display type 1).
 */
fun BackendServer.passQualitySingle(a: Account) = synchronized(lock) {
    advanced[a.id].orEmpty().values.filter { it["status"] == 0 }.forEach { it["status"] = 1 }
    a.profile["verifiedAdvanced"] = 1
    certificate(a, 1, a.profile["username"].toString())
}
