// Stand-in for the app's backend: the HTTP API that com.ralrofen.common.net.Api (and the chat,
// discover and spark services) call at Host.API_URL, and the chat socket that ok/WsManager opens at
// Host.IM_CONNECT_URL_PREFIX. It listens on loopback only and keeps all its state in memory.
package backend

import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

typealias J = MutableMap<String, Any?>

/** An error the app reads from the envelope: HTTP 200 with this code and msg (and the data, if any). */
class ApiError(val code: Int, msg: String, val data: Any? = null) : Exception(msg)

class Account(val id: String, var email: String, var password: String) {
    val profile: J = linkedMapOf()
    val settings: J = linkedMapOf()
    val devices = mutableSetOf<String>()
    val photos = mutableListOf<J>()
    var phone = ""
    /** The calling code of [phone] ("+" code number). */
    var phoneCountry = ""
    var disabled = false
    /** Suspended by the operator: sign-in answers 30001055. */
    var suspended = false
    val created = now()
}

class Upload(val id: String, val type: String, val bytes: ByteArray, val owner: String?)

fun now() = System.currentTimeMillis() / 1000

/** The answers of a call that only reports it was done: plain, and with the "result" some screens read. */
fun ok(): J = linkedMapOf("ret" to true, "msg" to "")
fun done(): J = linkedMapOf("ret" to true, "result" to true, "msg" to "")

/** An answer that is only its msg: a bare Result's text (v1/bottle/beach_bottle's count). */
class Msg(val text: String)

/** [m] with, beside its keys, the keys as the app's Gson reads the fields it does not name itself (lower case, "_" before each capital; commentId as comment_id), maps within too. */
@Suppress("UNCHECKED_CAST")
fun snake(m: Map<String, Any?>): J = linkedMapOf<String, Any?>().also { j ->
    m.forEach { (k, v) -> j[k] = if (v is Map<*, *>) snake(v as Map<String, Any?>) else v }
    m.keys.forEach { k -> j.putIfAbsent(k.mapIndexed { i, c -> if (c.isUpperCase() && i > 0) "_$c" else "$c" }.joinToString("").lowercase(), j[k]) }
}

/** One HTTP call: its merged query/form/multipart fields, its files and its caller. */
class Call(val server: BackendServer, val p: Map<String, String>, val files: List<Upload>, val token: String?) {
    val me: Account by lazy { server.accountFor(token) ?: throw ApiError(30001014, "Token is invalid.") }
    val meOrNull: Account? get() = server.accountFor(token)
    fun s(k: String) = p[k] ?: ""
    fun need(k: String) = p[k]?.takeIf { it.isNotBlank() } ?: throw ApiError(30003002, "Input parameters error: $k is required.")
    fun int(k: String, d: Int) = p[k]?.toIntOrNull() ?: d
    fun user(k: String) = server.accounts[need(k)] ?: throw ApiError(30001007, "User is invalid.")
    /** One page of [list]: page starts at 1, offset is the page size. */
    fun <T> page(list: List<T>): List<T> {
        val size = int("offset", 20).coerceAtLeast(1); val from = (int("page", 1).coerceAtLeast(1) - 1) * size
        return if (from >= list.size) emptyList() else list.subList(from, minOf(list.size, from + size))
    }
}

class BackendServer private constructor(private val web: MockWebServer) {
    val gson = Gson()
    val lock = Any()
    val accounts = linkedMapOf<String, Account>()
    val tokens = hashMapOf<String, String>()
    val refreshTokens = hashMapOf<String, String>()
    /** Codes issued for two-factor, phone and email checks: key -> (target, code). */
    val codes = hashMapOf<String, Pair<String, String>>()
    val uploads = linkedMapOf<String, Upload>()
    val likes = linkedMapOf<Pair<String, String>, Long>()
    val passes = mutableSetOf<Pair<String, String>>()
    val unmatched = mutableSetOf<Pair<String, String>>()
    val visits = linkedMapOf<Pair<String, String>, Long>()
    /** How often each (visitor, member) pair visited. */
    val visitCounts = hashMapOf<Pair<String, String>, Int>()
    /** Questions members ask their visitors (UserRoutes), by id. */
    val questions = linkedMapOf<String, J>()
    /** The fun questions (UserRoutes): a fixed bank, each member's answers by (member, question id) and skips. */
    val funBank = listOf("Coffee or tea?" to listOf("Coffee", "Tea"), "Beach or mountains?" to listOf("Beach", "Mountains"))
    val funAnswers = linkedMapOf<Pair<String, String>, String>()
    val funSkips = mutableSetOf<Pair<String, String>>()
    val winks = mutableListOf<J>()
    val blocks = linkedMapOf<Pair<String, String>, String>()
    val reports = mutableListOf<J>()
    val hidden = mutableSetOf<Pair<String, String>>()
    val notifications = mutableListOf<J>()
    val timelines = linkedMapOf<String, J>()
    val comments = linkedMapOf<String, J>()
    /** Comments on members' profiles (UserRoutes) by id, and requests that a member post public photos: (asker, member) -> 1 new, 0 read. */
    val profileComments = linkedMapOf<String, J>()
    val photoRequests = linkedMapOf<Pair<String, String>, Int>()
    /** The quality-single checks each member sent (v1/advanced/verify/apply, UserRoutes), by type. */
    val advanced = linkedMapOf<String, MutableMap<Int, J>>()
    val timelineLikes = linkedMapOf<Pair<String, String>, Long>()
    /** Chat history by room id (a pair's room, or a group id). */
    val messages = linkedMapOf<String, MutableList<J>>()
    val deletedConversations = mutableSetOf<Pair<String, String>>()
    /** Sockets in each chat room (by group id: a room type, or a topic room's id). */
    val groups = linkedMapOf<String, MutableSet<WebSocket>>()
    /** Topic rooms by id, their members, private notes (owner, user) -> note, bolt photos read (message, reader). */
    val topics = linkedMapOf<String, J>()
    val topicMembers = linkedMapOf<String, MutableSet<String>>()
    val notes = hashMapOf<Pair<String, String>, String>()
    val boltRead = mutableSetOf<Pair<String, String>>()
    /** The rows a fresh stand-in holds (stubs/backend/rows.json), read anew by [data]. */
    private val rows = JsonParser.parseReader(BackendServer::class.java.getResourceAsStream("rows.json")!!.reader()).asJsonObject
    /** A fresh copy of the rows under [key]: maps, lists, strings, and whole numbers as Int. */
    fun data(key: String): Any? = plain(gson.fromJson(rows[key], Any::class.java))
    private fun plain(v: Any?): Any? = when (v) {
        is Map<*, *> -> v.entries.associateTo(linkedMapOf<String, Any?>()) { it.key.toString() to plain(it.value) }
        is List<*> -> v.mapTo(mutableListOf()) { plain(it) }
        is Double -> if (v % 1 == 0.0) v.toInt() else v
        else -> v
    }
    @Suppress("UNCHECKED_CAST")
    fun list(key: String) = data(key) as MutableList<J>
    /** Server settings the app reads (app version, events, PPSA): the data file's, and what a test sets. */
    @Suppress("UNCHECKED_CAST")
    val config: J = data("config") as J
    /** The members a fresh stand-in holds: the data file's (the owners of its first date ideas). */
    init { list("members").forEach { m -> accounts[m["id"] as String] = Account(m["id"] as String, m["email"] as String, m["password"] as String).apply { profile.putAll(m["profile"] as J) } } }
    val sockets = mutableListOf<Pair<String, WebSocket>>()
    /** Play purchases the store recorded (purchase token -> product id), who claimed each, and the coin ones consumed. */
    val purchases = hashMapOf<String, String>()
    val purchaseOwners = hashMapOf<String, String>()
    val consumed = mutableSetOf<String>()
    /** When each of an account's boosts started (seconds), oldest first: at first the data file's members' (days ago). */
    val boosts = list("members").filter { "boosts" in it }
        .associateTo(hashMapOf()) { m -> m["id"] as String to (m["boosts"] as List<*>).map { now() - (it as Int) * 86400L }.toMutableList() }
    /** Accounts deleted or disabled by their members, with the reason given. */
    val closed = mutableListOf<J>()
    private var seq = 1000L
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "backend-timer").apply { isDaemon = true } }
    /** The message part's stickers and wallpapers. */
    val messageRoutes = MessageRoutes(this)
    private val routes = Routes(this).table

    /** Base URL for Host.API_URL, ending in "/". */
    val baseUrl get() = "http://127.0.0.1:${web.port}/"
    /** Value for Host.IM_CONNECT_URL_PREFIX: the token is appended to it. */
    val imUrlPrefix get() = "ws://127.0.0.1:${web.port}/ws?platform=2&token="

    fun nextId() = (++seq).toString()
    fun shutdown() { timer.shutdownNow(); web.shutdown() }

    fun accountFor(token: String?) = token?.let { tokens[it] }?.let { accounts[it] }?.takeIf { !it.disabled }

    /** The code last issued for [target] (an email, or "+countryCode phone"); it is also printed. */
    fun lastCode(target: String) = synchronized(lock) { codes.values.lastOrNull { it.first == target }?.second }

    fun issueCode(target: String): String {
        val key = UUID.randomUUID().toString().replace("-", "")
        val code = (100000 + java.security.SecureRandom().nextInt(900000)).toString()
        codes[key] = target to code
        println("[backend] code for $target: $code")
        return key
    }

    fun checkCode(key: String, code: String, vararg targets: String) {
        val c = codes[key]
        if (c == null || c.second != code || (targets.isNotEmpty() && c.first !in targets)) throw ApiError(30003002, "The verification code is incorrect.")
        codes.remove(key)
    }

    /** A new access token for [a], as the app's AccessToken reads it. */
    fun grant(a: Account): J {
        val t = UUID.randomUUID().toString().replace("-", ""); val r = UUID.randomUUID().toString().replace("-", "")
        tokens[t] = a.id; refreshTokens[r] = a.id
        return linkedMapOf("access_token" to t, "expried_in" to 86400 * 30, "refresh_token" to r)
    }

    fun roomId(a: String, b: String) = listOf(a, b).sortedBy { it.toLongOrNull() ?: 0 }.joinToString("_")
    fun isBlocked(a: String, b: String) = (a to b) in blocks || (b to a) in blocks
    fun isMatched(a: String, b: String) = (a to b) in likes && (b to a) in likes && (a to b) !in unmatched && (b to a) !in unmatched

    /** A notification to [to] about [from]; the row shows [description], which begins with [from]'s name unless [named] is false. */
    fun notify(to: String, from: Account?, type: Int, description: String, extra: Map<String, Any?> = emptyMap(), named: Boolean = true): J {
        val n: J = linkedMapOf("notification_id" to nextId(), "to" to to, "prof_id" to (from?.id?.toIntOrNull() ?: 0),
            "type" to type, "description" to (from?.takeIf { named }?.let { "${it.profile["username"]} " } ?: "") + description, "is_new" to 1, "is_deleted" to 0, "created" to now())
        from?.let { n.putAll(brief(it)) }
        n.putAll(extra)
        notifications.add(n)
        return n
    }

    fun photoJson(u: Upload, photoType: Any? = 1): J = linkedMapOf("attachId" to u.id, "attach_id" to u.id, "id" to u.id,
        "url" to url(u.id), "status" to 1, "photoType" to photoType, "photo_type" to photoType)

    fun url(attachId: String?) = if (attachId.isNullOrEmpty()) "" else baseUrl + "files/" + attachId

    /** The few profile fields a list row, comment or notification shows about its author. */
    fun brief(a: Account): J = linkedMapOf("userId" to a.id, "username" to a.profile["username"], "avatar" to url(a.profile["avatar"]?.toString()),
        "gender" to a.profile["gender"], "age" to age(a), "member" to (a.profile["member"] ?: 0), "verified" to (a.profile["verified"] ?: 0), "online" to online(a.id))

    /** [a]'s place as LocationEntity reads it: the names of the country, state and city the profile holds by id (a name it holds stays), and the ids. */
    fun place(a: Account): J = place(listOf("country", "state", "city").map { a.profile[it]?.toString() ?: "" })

    /** The place of the country, state and city [ids], as [place] of a member gives it. */
    @Suppress("UNCHECKED_CAST")
    fun place(ids: List<String>): J {
        val country = list("countries").firstOrNull { it["id"] == ids[0] }; val state = list("states").firstOrNull { it["id"] == ids[1] }
        val city = (data("cities") as Map<String, List<J>>).values.flatten().firstOrNull { it["cityId"] == ids[2] }
        return snake(linkedMapOf("country" to (country?.get("name") ?: ids[0]), "state" to (state?.get("name") ?: ids[1]), "city" to (city?.get("cityName") ?: ids[2]),
            "countryId" to ids[0], "stateId" to ids[1], "cityId" to ids[2], "countAbbr" to (country?.get("abbr") ?: ""), "stateAbbr" to (state?.get("abbr") ?: "")))
    }

    /** [a]'s notification switches: the data file's defaults (all on), then what the member set. */
    @Suppress("UNCHECKED_CAST")
    fun notificationConfig(a: Account): J = (data("notificationSettings") as J).apply { putAll(a.settings) }

    /** The fun questions that member [id] has neither answered nor skipped, by their place in the bank. */
    fun funLeft(id: String) = funBank.indices.filter { (id to "q$it") !in funAnswers && (id to "q$it") !in funSkips }

    fun online(id: String) = if (sockets.any { it.first == id }) 1 else 0

    /** The birthday as sign-up sends it ("yyyy-M-d") or as the profile editor does (epoch seconds). */
    fun birthday(a: Account): java.time.LocalDate? = a.profile["birthday"]?.toString()?.let { v ->
        v.toLongOrNull()?.let { java.time.Instant.ofEpochSecond(it).atZone(java.time.ZoneId.systemDefault()).toLocalDate() }
            ?: Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})").find(v)?.groupValues?.let { java.time.LocalDate.of(it[1].toInt(), it[2].toInt(), it[3].toInt()) }
    }

    /** The comments on [owner]'s profile that [viewer] sees, newest first: all of them for the owner, for others the shown ones and their own. */
    fun commentsSeen(owner: String, viewer: String) =
        profileComments.values.filter { it["ownerId"] == owner && (owner == viewer || it["commentStatus"] == 1 || it["userId"] == viewer) }.reversed()

    fun age(a: Account): Int = birthday(a)?.let { java.time.Period.between(it, java.time.LocalDate.now()).years } ?: 0

    /** [a]'s public album: his photos of type 1 (as [photoJson] gives one by default), which others see on his profile and in the dating gallery. */
    fun publicPhotos(a: Account) = a.photos.filter { (it["photoType"] ?: 1).toString() == "1" }

    /** A profile as UserEntity/ListUserEntity read it, seen by [viewer]. */
    fun userJson(a: Account, viewer: Account?): J {
        // A member's coins (the wallet, the Me tab's row) are open to every member.
        val j: J = linkedMapOf("is_can_use_coin" to 1)
        j.putAll(a.profile)
        j.putAll(brief(a))
        // The public album holds the public photos (type 1); the private album (photos of type 2): its count for all, its photos for the owner and for
        // the members the owner let see it (MessageRoutes.albumAccess), to whom it shows open (privateAlbumStatus 1); 2 while a request waits.
        // The pet album (photos of type 12) is apart from both. Each photo carries its album's type (1001 public, 1002 private,
        // 1007 pet), which picks its tile on the profile.
        val (pets, others) = a.photos.partition { it["photoType"].toString() == "12" }
        val shut = others.filter { it["photoType"].toString() == "2" }; val open = publicPhotos(a)
        val allowed = viewer == null || viewer.id == a.id || messageRoutes.albumAccess[a.id to viewer.id] == true
        j["photos"] = open.map { it + ("type" to 1001) }; j["privateAlbumCnt"] = shut.size
        if (allowed) j["privateAlbum"] = shut.map { it + ("type" to 1002) }
        j["location"] = place(a)
        j["my_question"] = questions.values.filter { it["userId"] == a.id }.let { q -> linkedMapOf("question" to (q.lastOrNull()?.get("question") ?: ""), "question_count" to q.size) }
        j["phoneVerified"] = if (a.phone.isEmpty()) 0 else 1
        // His custom albums (UserRoutes) and pet album, his posts row while he has moments, hosts fun events or has video moments (type 18), the Me tab's prompt
        // for a main photo while he has no public one. Sign-in reads the answer by the fields' own names, the other calls in snake_case (custom_album ...): these go under both.
        j.putAll(snake(linkedMapOf("customAlbum" to a.profile["customAlbum"], "hasMoment" to if (timelines.values.any { it["userId"] == a.id }) 1 else 0,
            "hasCompanionEvent" to if (companions.events.values.any { it["userId"] == a.id }) 1 else 0, "petAlbum" to pets.map { it + ("type" to 1007) },
            "shortVideoCnt" to timelines.values.count { it["userId"] == a.id && it["timelineType"] == "18" }, "noMainPhoto" to if (open.isEmpty()) 1 else 0)))
        j["created"] = a.created
        // The profile's comments row: how many comments the viewer sees there, and the latest.
        commentsSeen(a.id, viewer?.id ?: a.id).let { cs -> j["profileCommentNumber"] = cs.size; j["lastProfileComment"] = cs.take(1).map { snake(it + brief(accounts.getValue(it["userId"] as String))) } }
        // The first date idea (one a member) in its profile section: its likes, whether the viewer liked it, the members who did.
        val idea = center.dateIdeas.firstOrNull { it["userId"] == a.id }
        val likers = center.dateLikes.filter { it.first == idea?.get("perfectDateId") }.map { it.second }
        j["perfect_date"] = listOfNotNull(idea?.let { snake(it + mapOf("id" to it["perfectDateId"].toString(), "likeCnt" to likers.size.toString())) })
        j["perfect_like_status"] = if (viewer?.id in likers) "1" else "0"
        j["perfect_like_list"] = likers.mapNotNull { accounts[it] }.map(::brief)
        // The app reads the birthday as epoch seconds.
        birthday(a)?.let { j["birthday"] = it.atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond().toString() }
        if (viewer == null || viewer.id == a.id) {
            j["email"] = a.email; j["notificationConfig"] = notificationConfig(a)
            // His next fun question as the app keeps it after each answer (App Center's tile opens the unanswered tab while its text is
            // not ""): the first neither answered nor skipped, "" once none is left, and how many he answered. Under both names too.
            j["question"] = funLeft(a.id).firstOrNull().let { i -> snake(linkedMapOf("question" to (i?.let { funBank[it].first } ?: ""),
                "questionId" to (i?.let { "q$it" } ?: ""), "answeredCount" to funAnswers.keys.count { it.first == a.id })) }
            // His verified number, apart from its calling code.
            j.putAll(snake(linkedMapOf("phone" to a.phone.removePrefix("+" + a.phoneCountry), "phoneCountry" to a.phoneCountry)))
        } else {
            j.remove("email")
            j["liked"] = if ((viewer.id to a.id) in likes) 1 else 0
            j["likedMe"] = if ((a.id to viewer.id) in likes) 1 else 0
            j["blocked"] = if ((viewer.id to a.id) in blocks) 1 else 0
            j["blocked_me"] = if ((a.id to viewer.id) in blocks) 1 else 0
            j["canWink"] = canWink(viewer.id, a.id)
            j["room_id"] = roomId(viewer.id, a.id)
            j["note"] = notes[viewer.id to a.id] ?: ""
            j["privateAlbumStatus"] = if (allowed) 1 else if ((a.id to viewer.id) in messageRoutes.albumRequests) 2 else 0
            j["canAccessMyPrivate"] = if (messageRoutes.albumAccess[viewer.id to a.id] == true) 1 else 0
            j["hasRequestedPhoto"] = if ((viewer.id to a.id) in photoRequests) 1 else 0
        }
        return j
    }

    /** Stores a chat message from [from] and delivers it over the socket; returns the stored entry. */
    fun deliver(from: Account, to: String?, group: String?, f: Map<String, Any?>): J {
        val room = group?.takeIf { it.isNotEmpty() } ?: roomId(from.id, to!!)
        val id = nextId()
        val m: J = linkedMapOf("type" to (f["type"] ?: "say"), "type_id" to (f["type_id"] ?: 1), "from_uid" to from.id,
            "from_name" to from.profile["username"], "to_uid" to (group?.takeIf { it.isNotEmpty() } ?: to), "content" to (f["message"] ?: f["content"] ?: ""),
            "message" to (f["message"] ?: f["content"] ?: ""), "time" to now(), "message_id" to id, "room_id" to room,
            "local_id" to (f["local_id"] ?: ""), "status" to 0, "url" to (f["url"] ?: ""), "x_info" to (f["x_info"] ?: "{\"status\":-1}"),
            "attach_id" to f["attach_id"], "avatar" to url(from.profile["avatar"]?.toString()), "show_recall" to 1,
            "duration" to (f["duration"] as? Number)?.toInt())
        if (!group.isNullOrEmpty()) { m["group_id"] = group; m["group_type"] = f["group_type"] ?: "common" }
        f["canWink"]?.let { m["canWink"] = it }
        // The anonymous room shows its members by the names the room gave them, never their own.
        if (m["group_type"] == "anonymous") { m["anonymous_name"] = f["anonymous_name"]; m["from_name"] = f["anonymous_name"]; m["avatar"] = "" }
        messages.getOrPut(room) { mutableListOf() }.add(m)
        deletedConversations.removeIf { it.second == from.id || it.second == to }
        val text = gson.toJson(m)
        sockets.filter { if (group.isNullOrEmpty()) it.first == from.id || it.first == to else it.first == from.id || it.second in groups[group].orEmpty() }
            .forEach { it.second.send(text) }
        return m
    }

    /** A stored chat message as the history list (ChatMessageViewEntity) reads it. */
    fun historyJson(m: J): J {
        val s = accounts[m["from_uid"] as String]
        // In the anonymous room the sender is shown by the room's name for him and no photo, as on the live frames; his id stays.
        val anon = m["group_type"] == "anonymous"
        // A private-album request card (type 15, from the asker to the owner) carries the owner's answer: 1 allowed, 3 declined, 0 while it waits.
        val answer = if (m["type_id"] == 15) mapOf("can_access_my_private" to when (messageRoutes.albumAccess[m["to_uid"] as String to m["from_uid"] as String]) { true -> 1; false -> 3; null -> 0 }) else emptyMap()
        return linkedMapOf("history_id" to m["message_id"], "local_id" to m["local_id"], "message" to m["message"],
            "message_type" to m["type_id"], "room_id" to m["room_id"], "created" to m["time"], "url" to m["url"],
            "x_info" to m["x_info"], "status" to m["status"], "group_id" to m["group_id"],
            "sender" to linkedMapOf("profile" to (s?.let { linkedMapOf("user_id" to it.id, "username" to if (anon) m["anonymous_name"] else it.profile["username"], "gender" to it.profile["gender"], "avatar" to if (anon) "" else url(it.profile["avatar"]?.toString())) } ?: linkedMapOf<String, Any?>())),
            "web_socket_data" to (if ("canWink" in m) m + ("can_wink" to canWink(m["to_uid"] as String, m["from_uid"] as String)) else m) + answer)
    }

    /** canWink of a wink card to [who] or of [at]'s profile seen by [who]: 1 while [who] has not winked at [at] yet, so the card or row offers a wink. */
    fun canWink(who: String, at: String) = if (winks.any { it["from"] == who && it["to"] == at }) 0 else 1

    private fun onFrame(me: Account, ws: WebSocket, text: String) = synchronized(lock) {
        val f = try { gson.fromJson(text, Map::class.java) as Map<String, Any?> } catch (e: Exception) { return@synchronized }
        when (val type = f["type"] as? String ?: "") {
            // A pong comes back some seconds later, so the app's ping/pong exchange does not spin.
            "ping" -> timer.schedule({ ws.send("{\"type\":\"pong\"}") }, 25, TimeUnit.SECONDS)
            "pong" -> Unit
            // A room is named by its group_type, a topic room by its group_id.
            "join_group", "leave_group" -> {
                val gt = f["group_type"]?.toString() ?: "common"
                val id = (f["group_id"] as? String)?.takeIf { it.isNotEmpty() } ?: gt
                if (type == "leave_group") groups[id]?.remove(ws) else {
                    groups.getOrPut(id) { mutableSetOf() }.add(ws)
                    if (gt == "topic") topicMembers.getOrPut(id) { mutableSetOf() }.add(me.id)
                    ws.send(gson.toJson(mapOf("type" to "group_connected", "group_type" to gt, "group_id" to id, "chatroom_status" to 1)))
                }
            }
            else -> {
                val to = (f["to"] ?: f["to_uid"])?.toString()?.substringBefore('.')
                val group = (f["group_id"] ?: f["groupId"])?.toString()
                // A call's signals (call_status) go on to the other member as they are; other frames, a recall among them, carry call_status -1.
                if ((f["call_status"] as? Number)?.toInt() ?: -1 != -1) relay(me, to, f)
                else if (type.startsWith("say")) {
                    val err = when {
                        group.isNullOrEmpty() && (to == null || accounts[to] == null) -> 30003002 to "Input parameters error."
                        group.isNullOrEmpty() && (to!! to me.id) in blocks -> 30003004 to "You had been blocked by the user."
                        group.isNullOrEmpty() && (me.id to to!!) in blocks -> 30003006 to "You had blocked the user."
                        else -> null
                    }
                    if (err != null) ws.send(gson.toJson(mapOf("type" to "error", "code" to err.first, "message" to err.second,
                        "type_id" to f["type_id"], "local_id" to f["local_id"])))
                    else deliver(me, to, group, f)
                } else if (type == "recall") {
                    val id = f["message_id"]?.toString()
                    messages.values.forEach { l -> l.removeIf { it["message_id"] == id && it["from_uid"] == me.id } }
                    relay(me, to, f)
                } else relay(me, to, f)
            }
        }
    }

    /** Other frames (typing, read, reaction, recall...) go on to their receiver as they are. */
    private fun relay(me: Account, to: String?, f: Map<String, Any?>) {
        val text = gson.toJson(f + ("from_uid" to me.id))
        sockets.filter { it.first == to }.forEach { it.second.send(text) }
    }

    private fun socket(token: String?): MockResponse {
        val me = synchronized(lock) { accountFor(token) }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (me == null) {
                    webSocket.send("{\"type\":\"error\",\"code\":10001001,\"message\":\"Token is invalid.\"}")
                    webSocket.close(1008, "Token is invalid.")
                } else synchronized(lock) { sockets.add(me.id to webSocket) }
            }
            override fun onMessage(webSocket: WebSocket, text: String) { if (me != null) onFrame(me, webSocket, text) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { gone(webSocket); webSocket.close(1000, null) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { gone(webSocket) }
            private fun gone(ws: WebSocket) = synchronized(lock) { sockets.removeIf { it.second === ws }; groups.values.forEach { it.remove(ws) } }
        })
    }

    private fun dispatch(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath.trim('/')
        val token = r.getHeader("Token") ?: r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim() ?: url.queryParameter("token")
        if (path == "ws") return socket(token)
        if (path.startsWith("files/")) {
            val u = synchronized(lock) { uploads[path.removePrefix("files/")] } ?: return MockResponse().setResponseCode(404)
            return MockResponse().setHeader("Content-Type", u.type).setBody(Buffer().write(u.bytes))
        }
        val route = routes[path] ?: routes[path.removePrefix("v1/")] ?: routes[path.substringBeforeLast('/') + "/{id}"] ?: return MockResponse().setResponseCode(404)
        val query = (0 until url.querySize).associate { url.queryParameterName(it) to (url.queryParameterValue(it) ?: "") } +
            ("devicetoken" to (r.getHeader("devicetoken") ?: ""))
        val body: J = linkedMapOf()
        try {
            val data = synchronized(lock) {
                val (p, files) = fields(r, query)
                route(Call(this, p, files, token?.takeIf { it.isNotEmpty() }))
            }
            body["code"] = 200; body["msg"] = (data as? Msg)?.text ?: "success"
            if (data != Unit && data !is Msg) body["data"] = data
        } catch (e: ApiError) {
            body["code"] = e.code; body["msg"] = e.message; e.data?.let { body["data"] = it }
        }
        return MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))
    }

    /** Query, form, JSON and multipart fields in one map (repeated keys joined by ","), and the files sent. */
    private fun fields(r: RecordedRequest, query: Map<String, String>): Pair<Map<String, String>, List<Upload>> {
        val p = linkedMapOf<String, String>(); p.putAll(query)
        val files = mutableListOf<Upload>()
        fun put(k: String, v: String) { p[k] = p[k]?.let { "$it,$v" } ?: v }
        val type = r.getHeader("Content-Type") ?: ""
        val mt = type.toMediaTypeOrNull()
        when {
            type.startsWith("application/x-www-form-urlencoded") -> r.body.readUtf8().split('&').filter { it.isNotEmpty() }.forEach {
                put(URLDecoder.decode(it.substringBefore('='), "UTF-8"), URLDecoder.decode(it.substringAfter('=', ""), "UTF-8"))
            }
            type.startsWith("multipart/") && mt?.parameter("boundary") != null -> MultipartReader(r.body, mt.parameter("boundary")!!).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val cd = part.headers["Content-Disposition"] ?: ""
                    val name = Regex("name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: ""
                    val bytes = part.body.readByteArray()
                    if (cd.contains("filename=")) files.add(Upload(nextId(), part.headers["Content-Type"] ?: "application/octet-stream", bytes, null))
                    else put(name, String(bytes))
                }
            }
            type.contains("json") -> (JsonParser.parseString(r.body.readUtf8()).takeIf { it.isJsonObject }?.asJsonObject)?.entrySet()?.forEach { (k, v) ->
                put(k, if (v.isJsonPrimitive) v.asString else v.toString())
            }
            // A raw body (a file PUT to a signed upload URL) is the call's one file.
            r.bodySize > 0 -> files.add(Upload(nextId(), type.ifEmpty { "application/octet-stream" }, r.body.readByteArray(), null))
        }
        return p to files
    }

    companion object {
        /** Starts a server on 127.0.0.1 at [port] (0 picks a free one). */
        @JvmStatic
        fun start(port: Int = 0): BackendServer {
            val web = MockWebServer()
            val s = BackendServer(web)
            web.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = s.dispatch(request) }
            web.start(InetAddress.getByName("127.0.0.1"), port)
            return s
        }

        /** Runs it until stopped: prints the two values to give Host. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = start(args.firstOrNull()?.toInt() ?: (System.getenv("BACKEND_PORT")?.toInt() ?: 0))
            println("Host.API_URL=${s.baseUrl}")
            println("Host.IM_CONNECT_URL_PREFIX=${s.imUrlPrefix}")
            Thread.currentThread().join()
        }
    }
}
