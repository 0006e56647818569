// Stand-in for the app's backend, the moment part's calls beyond the plain moments in Routes: polls
// (posted as type 31 with voteOptions and voteEndTime, voted once per member), hashtags on a moment and
// the hashtag feed and the feeds of the moment types asked for (of one member with profId). A post
// that names no type is a moment the member wrote, text and photos (type 5). It wraps Routes' own moment handlers, so the moments stay in BackendServer.timelines.
// A video moment: a signed upload URL takes the video file (PUT), then the video is posted with its cover as a type 18 moment.
// Fun events (companions): their types, posted, listed, liked, deleted; members ask to join (or join an open one), the host accepts;
// the discussion's comments, replies and the host's pin.
package backend

import java.util.WeakHashMap

/** Fun events by id, who asked to join each (event -> member -> 0 asked, 1 attending), their likes (event, member) and comments; the event types by id. */
class CompanionState {
    val types = linkedMapOf("1" to "Dinner", "2" to "Hiking", "3" to "Movie", "4" to "Sports")
    val events = linkedMapOf<String, J>()
    val attendees = linkedMapOf<String, LinkedHashMap<String, Int>>()
    val likes = mutableSetOf<Pair<String, String>>()
    val comments = linkedMapOf<String, J>()
}

private val companionStates = WeakHashMap<BackendServer, CompanionState>()
val BackendServer.companions: CompanionState get() = synchronized(companionStates) { companionStates.getOrPut(this) { CompanionState() } }

@Suppress("UNCHECKED_CAST")
class MomentRoutes(private val b: BackendServer, private val base: Map<String, Call.() -> Any?>) {
    val table = HashMap<String, Call.() -> Any?>()
    /** Votes by (timelineId, member) -> optionId. */
    private val votes = linkedMapOf<Pair<String, String>, String>()

    /** Signed video uploads not yet sent: attach id -> member. */
    private val signed = hashMapOf<String, String>()
    private val c get() = b.companions

    private fun r(vararg paths: String, h: Call.() -> Any?) = paths.forEach { table[it] = h }
    /** The hashtags of posted ids, each with its name from the data file's hashtags. */
    private fun tags(ids: String) = ids.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        .map { id -> linkedMapOf("id" to id, "descr" to (b.list("hashtags").firstOrNull { it["key"].toString() == id }?.get("value") ?: id)) }

    private fun event(id: String) = c.events[id] ?: throw ApiError(30003002, "This event has been removed.")
    private fun Call.hosted(id: String) = event(id).takeIf { it["userId"] == me.id } ?: throw ApiError(30003003, "Only the host can do this.")

    /** An event as CompanionEntity reads it, seen by the caller: host, counts, attendees and the join button's state. */
    private fun Call.eventJson(e: J): J {
        val id = e["companionId"] as String
        val going = c.attendees[id].orEmpty()
        val attending = going.filterValues { it == 1 }.keys.mapNotNull { b.accounts[it] }
        return e.toMutableMap().apply {
            b.accounts[e["userId"] as String]?.let { putAll(b.brief(it)) }
            this["liked"] = if ((id to me.id) in c.likes) 1 else 0
            this["likedCnt"] = c.likes.count { it.first == id }
            this["commentsCnt"] = c.comments.values.count { it["companionId"] == id }
            this["attendeesNum"] = attending.size
            this["attendees"] = attending.map { attendJson(it) }
            this["buttonStatus"] = when { e["userId"] == me.id -> 1; going[me.id] == 1 -> 2; going[me.id] == 0 -> 3; else -> 0 }
            this["isAsked"] = if (me.id in going) 1 else 0
        }.let { snake(it) }
    }

    private fun attendJson(a: Account): J = linkedMapOf("profile" to b.brief(a) + ("status" to 1))

    private fun commentJson(m: J): J = m.toMutableMap().apply {
        b.accounts[m["userId"] as String]?.let { putAll(b.brief(it)) }
        this["replyCnt"] = c.comments.values.count { it["parentId"] == m["commentId"] }
        this["replies"] = emptyList<J>()
    }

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
        json["poll_left_time"] = left
        json["poll_options"] = options.mapIndexed { i, text ->
            val count = cast.values.count { it == "$id-$i" }
            linkedMapOf("descr" to text, "option_id" to "$id-$i", "timeline_id" to id, "voteCount" to count,
                "iVoted" to if (cast[id to me.id] == "$id-$i") 1 else 0, "voteRate" to if (cast.isEmpty()) "0%" else "${count * 100 / cast.size}%")
        }
        return json
    }

    init {
        r("v1/post_timeline") {
            val t = base.getValue("v1/post_timeline")(Call(b, p + ("type" to s("type").ifEmpty { "5" }), files, token)) as J
            val stored = b.timelines.getValue(t["timelineId"] as String)
            stored["hashtags"] = tags(s("attachHashtags"))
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
            val prof = p["profId"]?.takeIf { it.isNotEmpty() && it != "0" }
            if (tag == null && types.isEmpty()) poll(base.getValue("v1/timelines")(this))
            else poll(page(b.timelines.values.filter { t -> (tag == null || (t["hashtags"] as? List<*>)?.any { (it as Map<*, *>)["id"] == tag } == true) &&
                (prof == null || t["userId"] == prof) &&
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
        // ---- video moments
        r("v1/s3/uploading/signed/url") {
            val id = b.nextId(); signed[id] = me.id
            snake(linkedMapOf("attachId" to id.toInt(), "s3url" to b.baseUrl + "s3/put?key=" + id, "url" to b.url(id)))
        }
        r("s3/put") {
            // The key works for one upload and never expires, unlike an S3 presigned URL, which
            // accepts any number of uploads until it expires.
            val owner = signed.remove(need("key")) ?: throw ApiError(30003002, "The upload URL is invalid.")
            val f = files.singleOrNull() ?: throw ApiError(30003002, "Input parameters error: file is required.")
            b.uploads[s("key")] = Upload(s("key"), f.type, f.bytes, owner); Unit
        }
        r("v1/profile/video/create") {
            val video = b.uploads[need("attachId")]?.takeIf { it.owner == me.id } ?: throw ApiError(30003002, "No such video.")
            val cover = b.uploads[need("coverAttachId")] ?: throw ApiError(30003002, "No such cover.")
            val id = b.nextId()
            b.timelines[id] = linkedMapOf("timelineId" to id, "userId" to me.id, "timelineDescr" to s("descr"), "timelineType" to "18", "timelineDate" to now(),
                "attachments" to listOf(linkedMapOf("id" to video.id, "url" to b.url(cover.id), "type" to 2, "status" to 1,
                    "video" to linkedMapOf("url" to b.url(video.id)), "cover" to linkedMapOf("url" to b.url(cover.id)))),
                "hashtags" to tags(s("tag")))
            snake(linkedMapOf("id" to id, "attachId" to video.id, "url" to b.url(video.id), "coverUrl" to b.url(cover.id), "descr" to s("descr"), "created" to now(), "status" to 1))
        }
        // ---- fun events: the types an event is of (100: one the host names in otherEventDesc); inviteType 0 all, 1/2 by size; 3 hosting, 4 attending, 5 past (mine)
        r("v1/companion/types") { c.types.map { (id, descr) -> linkedMapOf("id" to id, "descr" to descr) } }
        r("v1/companion/get_companion") {
            page(c.events.values.filter { e ->
                val mine = e["userId"] == me.id; val joined = c.attendees[e["companionId"]]?.get(me.id) == 1
                val past = (e["expectedTime"] as Long) < now()
                !b.isBlocked(me.id, e["userId"] as String) && (s("includeExpired") == "1" || !past) && when (s("inviteType")) {
                    "", "0" -> true
                    "3" -> mine && !past
                    "4" -> joined && !past
                    "5" -> (mine || joined) && past
                    else -> e["inviteType"].toString() == s("inviteType")
                }
            }.reversed().map { eventJson(it) })
        }
        r("v1/companion/detail") {
            page(c.events.values.filter { it["userId"] == need("profId") && (s("companionId").isEmpty() || it["companionId"] == s("companionId")) }.reversed().map { eventJson(it) })
        }
        r("v1/companion/set_companion") {
            val start = need("departure_time").toLong(); val end = need("expected_time").toLong()
            if (end <= start) throw ApiError(30003002, "The event must end after it starts.")
            if (need("type") !in c.types && (s("type") != "100" || s("otherEventDesc").isBlank())) throw ApiError(30003002, "No such event type.")
            need("title"); need("describe")
            val e = p["companion_id"]?.takeIf { it.isNotEmpty() }?.let { hosted(it) }
                ?: linkedMapOf<String, Any?>("companionId" to b.nextId(), "userId" to me.id, "created" to now().toString(), "status" to 1).also { c.events[it["companionId"] as String] = it }
            e.putAll(mapOf("title" to need("title"), "describe" to need("describe"), "type" to need("type").toInt(), "otherEventDesc" to s("otherEventDesc"),
                "departureTime" to start, "expectedTime" to end, "detailLocation" to s("detailLocation"), "inviteType" to int("inviteType", 0),
                "backGroundKey" to s("backGroundKey"), "backGroundUrl" to (b.uploads[s("backGroundKey")]?.let { b.url(it.id) } ?: ""), "anyoneCanAttend" to int("anyoneCanAttend", 1),
                "destination" to linkedMapOf("countryId" to s("country_id"), "stateId" to s("state_id"), "cityId" to s("city_id"))))
            ok()
        }
        r("v1/companion/set_like") {
            val id = event(need("companionId"))["companionId"] as String
            if (s("status") == "1") c.likes.add(id to me.id) else c.likes.remove(id to me.id); ok()
        }
        r("v1/companion/delete_companion") {
            val id = hosted(need("companion_id"))["companionId"] as String
            c.events.remove(id); c.attendees.remove(id); c.comments.values.removeIf { it["companionId"] == id }; ok()
        }
        r("v1/companion/ask_to_join") {
            val e = event(need("id"))
            if (e["userId"] == me.id) throw ApiError(30003002, "You are hosting this event.")
            val going = c.attendees.getOrPut(e["companionId"] as String) { linkedMapOf() }
            if (me.id in going) throw ApiError(30003002, "You have already asked to join.")
            going[me.id] = if (e["anyoneCanAttend"] == 1) 1 else 0; ok()
        }
        r("v1/companion/get_attendess_list") {
            val e = event(need("companionId"))
            if (s("status") == "0" && e["userId"] != me.id) throw ApiError(30003003, "Only the host can do this.")
            page(c.attendees[e["companionId"]].orEmpty().filterValues { it.toString() == s("status") }.keys.mapNotNull { b.accounts[it] }.map { attendJson(it) })
        }
        r("v1/companion/process_application") {
            val going = c.attendees[hosted(need("companionId"))["companionId"]]
            if (going?.get(need("profId")) != 0) throw ApiError(30003002, "No such request.")
            going[s("profId")] = 1; ok()
        }
        // Comments: type 1 on the event, type 2 its discussion (host and attendees only); commentId answers one.
        r("v1/companion/get/comments") {
            val id = event(need("companionId"))["companionId"]
            page(c.comments.values.filter { it["companionId"] == id && it["parentId"] == "" && it["type"] == s("type").ifEmpty { "1" } }
                .reversed().sortedByDescending { it["pinned"] as Int }.map { commentJson(it) })
        }
        r("v1/companion/comment/replies") {
            val l = c.comments.values.filter { it["parentId"] == need("commentId") }
            linkedMapOf("list" to page(l).map { commentJson(it) }, "count" to l.size)
        }
        r("v1/companion/add/comment") {
            val e = event(need("companionId")); val id = e["companionId"] as String
            if (s("type") == "2" && e["userId"] != me.id && c.attendees[id]?.get(me.id) != 1) throw ApiError(30003003, "Only attendees can join the discussion.")
            val parent = s("commentId").takeIf { it.isNotEmpty() }?.let { c.comments[it]?.takeIf { p -> p["companionId"] == id } ?: throw ApiError(30003002, "No such comment.") }
            val cid = b.nextId()
            c.comments[cid] = linkedMapOf("commentId" to cid, "companionId" to id, "userId" to me.id, "commentContent" to need("content"),
                "commentCreated" to now(), "parentId" to (parent?.get("commentId") ?: ""), "type" to s("type").ifEmpty { "1" }, "pinned" to 0)
            linkedMapOf("commentId" to cid)
        }
        r("v1/companion/delete/comment") {
            val m = c.comments[need("commentId")] ?: throw ApiError(30003002, "No such comment.")
            if (m["userId"] != me.id && event(m["companionId"] as String)["userId"] != me.id) throw ApiError(30003003, "You can not delete this comment.")
            c.comments.values.removeIf { it === m || it["parentId"] == m["commentId"] }; ok()
        }
        // Pinning keeps one pinned comment per event.
        fun pin(on: Boolean): Call.() -> Any? = {
            val id = hosted(need("companionId"))["companionId"]
            val m = c.comments[need("commentId")]?.takeIf { it["companionId"] == id } ?: throw ApiError(30003002, "No such comment.")
            c.comments.values.filter { it["companionId"] == id }.forEach { it["pinned"] = 0 }
            if (on) m["pinned"] = 1; ok()
        }
        r("v1/companion/pin/comment", h = pin(true))
        r("v1/companion/unpin/comment", h = pin(false))
    }
}
