// Stand-in for the app's backend: the table of API paths the app calls (Api.kt and the chat/discover
// services) and what each one reads from and writes to the stand-in's in-memory state.
package backend

class Routes(private val b: BackendServer) {
    val table = HashMap<String, Call.() -> Any?>()
    private val pins = mutableSetOf<Pair<String, String>>()
    /** Keys of identity checks (v1/identify/key) and the member each was issued to. */
    private val identifyKeys = hashMapOf<String, String>()

    private fun r(vararg paths: String, h: Call.() -> Any?) = paths.forEach { table[it] = h }
    private val emailRe = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    private fun wrongPassword() = ApiError(30001007, "Incorrect email or password.")
    private fun taken(what: String, code: Int) = ApiError(code, "This $what is already in use.")
    private fun byEmail(e: String) = b.accounts.values.firstOrNull { it.email == e.trim().lowercase() }
    private fun nameTaken(n: String, self: Account?) = b.accounts.values.any { it !== self && (it.profile["username"] as? String).equals(n.trim(), true) }
    /** "+code phone": the code as countryCode, or as phoneCountry (two-factor's phone route). */
    private fun Call.phoneKey() = "+" + s("countryCode").ifEmpty { s("phoneCountry") }.trimStart('+') + need("phone")
    private fun Call.checkPw(a: Account, k: String) { if (a.password != s(k)) throw wrongPassword() }
    private fun Call.other(k: String): Account { val t = user(k); if (t.id == me.id) throw ApiError(30003002, "Input parameters error."); return t }
    private fun Call.notBlocked(t: Account) {
        if ((me.id to t.id) in b.blocks) throw ApiError(30001032, "You have blocked the user.")
        if ((t.id to me.id) in b.blocks) throw ApiError(30001033, "The user has blocked you.")
    }

    private fun Call.signedIn(a: Account): J {
        p["devicetoken"]?.takeIf { it.isNotEmpty() }?.let { a.devices.add(it) }
        val t = b.grant(a)
        return (b.userJson(a, a) + t + ("token" to t)).toMutableMap()
    }

    /** user[name] fields into the profile; ids of country/state/city are kept under the plain names. */
    private fun setProfile(a: Account, p: Map<String, String>) = p.forEach { (k, v) ->
        val key = Regex("^user\\[(\\w+)]$").find(k)?.groupValues?.get(1)?.removeSuffix("Id")
            ?.let { if (it in setOf("country", "state", "city")) it else Regex("^user\\[(\\w+)]$").find(k)!!.groupValues[1] } ?: return@forEach
        if (key in setOf("email", "password", "afJson", "tid")) return@forEach
        a.profile[key] = if (key != "avatar" && Regex("-?\\d{1,18}").matches(v)) v.toLong() else v
    }

    private fun addPhoto(a: Account, id: String, type: Any?, about: String? = null) {
        val u = b.uploads[id] ?: throw ApiError(30003002, "No such upload: $id")
        if (a.photos.none { it["attachId"] == id }) a.photos.add(b.photoJson(u, type).apply { about?.let { this["about"] = it } })
        if (type == 1 && (a.profile["avatar"] as? String).isNullOrEmpty()) a.profile["avatar"] = id
    }

    /** A list row (ListUserEntity) for [a], with the time of the like, visit or match. */
    private fun row(a: Account, me: Account, time: Long?) = b.userJson(a, me).apply { this["created"] = time; this["isNew"] = 0 }

    private fun Call.rows(pairs: List<Pair<String, Long>>, by: (Pair<String, Long>) -> Long = { it.second }) = page(pairs.sortedByDescending(by)
        .mapNotNull { (id, t) -> b.accounts[id]?.takeIf { !it.disabled && !b.isBlocked(me.id, id) }?.let { row(it, me, t) } })

    private fun timelineJson(t: J, viewer: Account?): J {
        val id = t["timelineId"] as String
        val likers = b.timelineLikes.filterKeys { it.first == id }
        val cs = b.comments.values.filter { it["timelineId"] == id }
        return t.toMutableMap().apply {
            b.accounts[t["userId"] as String]?.let { putAll(b.brief(it)) }
            this["likedCnt"] = likers.size; this["commentsCount"] = cs.size
            this["liked"] = if (viewer != null && (id to viewer.id) in likers) 1 else 0
            this["comments"] = cs.takeLast(2).map { commentJson(it) }
            this["likers"] = likers.entries.mapNotNull { (k, v) -> b.accounts[k.second]?.let { b.brief(it) + mapOf("likeCreated" to v, "timelineId" to id) } }
        }
    }

    /** The push names of the notification types (the app asks for a list of names, or of numbers). */
    private val pushNames = mapOf(1 to "Like", 2 to "View", 3 to "Match", 4 to "Wink", 7 to "RequestPhoto", 8 to "SharePhoto", 9 to "ProfileComment", 10 to "LikeTimeline", 11 to "CommentTimeline", 25 to "View", 26 to "View")
    private fun Call.ofType(n: J): Boolean {
        val asked = s("type").split(',').filter { it.isNotEmpty() }
        return asked.isEmpty() || asked == listOf("0") || n["type"].toString() in asked || pushNames[n["type"]] in asked
    }

    /** Whether [a] meets the search's find[...] filters: age and height ranges (an unknown one passes), verified, income verified,
     *  a photo, the place, and the option lists (bit masks: one of the chosen options). */
    private fun Call.meets(a: Account): Boolean {
        fun n(k: String) = p["find[$k]"]?.toLongOrNull() ?: 0L
        fun v(k: String) = a.profile[k]?.toString()?.toLongOrNull() ?: 0L
        val age = b.age(a).toLong(); val h = v("height")
        val masks = listOf("marital", "relation", "ethnicity", "smoke", "drink", "body", "income", "education", "religion", "disability").associateWith { it } + ("children" to "haveChildren")
        return (age == 0L || (n("minAge") == 0L || age >= n("minAge")) && (n("maxAge") == 0L || age <= n("maxAge"))) &&
            (h == 0L || (n("minHeight") == 0L || h >= n("minHeight")) && (n("maxHeight") == 0L || h <= n("maxHeight"))) &&
            (n("verified") == 0L || v("verified") == 1L) && (n("verifiedIncome") == 0L || v("verifiedIncome") == 1L) && (n("photo") == 0L || a.photos.isNotEmpty()) &&
            listOf("country", "state", "city").all { n(it) == 0L || v(it) == n(it) } && masks.all { (f, k) -> n(f) == 0L || v(k) and n(f) != 0L }
    }

    private fun commentJson(c: J): J = c.toMutableMap().apply { b.accounts[c["userId"] as String]?.let { putAll(b.brief(it)) } }

    init {
        // ---- accounts, sign-in, codes
        r("v1/signup") {
            val email = need("user[email]").trim().lowercase(); val pw = need("user[password]")
            if (!emailRe.matches(email)) throw ApiError(30003002, "Please enter a valid email address.")
            if (byEmail(email) != null) throw taken("email", 30001004)
            p["user[username]"]?.let { if (nameTaken(it, null)) throw taken("username", 30001005) }
            val a = Account(b.nextId(), email, pw)
            setProfile(a, p)
            a.profile.putIfAbsent("username", email.substringBefore('@'))
            a.profile["avatar"]?.toString()?.let { a.profile.remove("avatar"); addPhoto(a, it, 1) }
            b.accounts[a.id] = a
            signedIn(a)
        }
        r("v1/signin") {
            val a = byEmail(s("email"))
            if (a == null || a.password != s("password")) throw wrongPassword()
            if (a.disabled) throw ApiError(30001021, "User is inactive.")
            if (a.suspended) throw ApiError(30001055, "Your account has been suspended.")
            val device = s("devicetoken")
            if (s("twoFactorKey").isNotEmpty()) b.checkCode(s("twoFactorKey"), s("twoFactorCode"), a.email, a.phone)
            else if (s("needDetect") != "0" && device.isNotEmpty() && a.devices.isNotEmpty() && device !in a.devices)
                throw ApiError(30001052, "Need to use twoFactorCode verify.", a.phone.takeIf { it.isNotEmpty() }?.let { linkedMapOf("phone" to it.removePrefix("+" + a.phoneCountry), "phoneCountry" to a.phoneCountry) })
            signedIn(a)
        }
        r("v1/two/factor/code") {
            val a = (if (s("email").isNotEmpty()) byEmail(s("email")) else b.accounts.values.firstOrNull { it.phone == phoneKey() })
                ?: throw ApiError(30001007, "User is invalid.")
            val key = b.issueCode(if (s("type") == "2" && a.phone.isNotEmpty()) a.phone else a.email)
            linkedMapOf("ret" to true, "two_factor_key" to key, "twoFactorKey" to key)
        }
        r("v1/access_token") {
            val id = b.refreshTokens.remove(s("refresh_token")) ?: meOrNull?.id ?: throw ApiError(2000116, "Fail to refresh token.")
            b.grant(b.accounts[id] ?: throw ApiError(2000116, "Fail to refresh token."))
        }
        r("v1/signout") { me; b.tokens.remove(token); ok() }
        // permanently=1 removes the account; 0 disables it (enable/account brings it back). The reason is kept with either.
        r("v1/delete/account") {
            checkPw(me, "password"); val a = me
            b.closed.add(linkedMapOf("userId" to a.id, "email" to a.email, "reason" to need("reason"), "permanently" to int("permanently", 0), "time" to now()))
            if (int("permanently", 0) == 1) b.accounts.remove(a.id) else a.disabled = true
            b.tokens.values.removeAll { it == a.id }; ok()
        }
        r("v1/disable/account") { checkPw(me, "password"); me.disabled = true; b.tokens.values.removeAll { it == me.id }; ok() }
        r("v1/enable/account") {
            val a = byEmail(s("email")) ?: throw wrongPassword(); checkPw(a, "password"); a.disabled = false; signedIn(a)
        }
        // As v1/signin; a disabled account is brought back when the app asks with enable 1.
        r("v1/google/signin") {
            val a = b.accounts.values.firstOrNull { it.profile["googleUid"]?.toString() == need("googleUid") } ?: throw ApiError(30001007, "User is invalid.")
            if (a.disabled && s("enable") != "1") throw ApiError(30001021, "User is inactive.")
            if (a.suspended) throw ApiError(30001055, "Your account has been suspended.")
            a.disabled = false; signedIn(a)
        }
        r("v1/identify/key") { linkedMapOf("key" to java.util.UUID.randomUUID().toString().also { identifyKeys[it] = me.id }) }
        // A selfie (10) or ID document (3) for review, from the member signed in or the one the key was issued to.
        r("v1/verify/identity") {
            val a = meOrNull ?: identifyKeys[need("key")]?.let { b.accounts[it] } ?: throw ApiError(30001014, "Token is invalid.")
            if (b.uploads[need("attachId")] == null) throw ApiError(30003002, "No such upload: ${s("attachId")}")
            a.profile["verified"] = 2; a.profile["verifyType"] = int("type", 0); ok()
        }
        r("v1/check_username") { if (nameTaken(need("username"), meOrNull)) throw taken("username", 30001005); ok() }
        r("v1/check_email") {
            if (!emailRe.matches(need("email").trim())) throw ApiError(30003002, "Please enter a valid email address.")
            if (byEmail(s("email")) != null) throw taken("email", 30001004); ok()
        }
        r("v1/change_password") { checkPw(me, "oldPW"); me.password = need("newPW"); ok() }
        r("v1/confirm_password") { checkPw(me, "password"); ok() }
        r("v1/change_username") { if (nameTaken(need("username"), me)) throw taken("username", 30001005); me.profile["username"] = s("username"); ok() }
        r("v1/change_email") {
            checkPw(me, "password"); val e = need("email").trim().lowercase()
            if (byEmail(e) != null) throw taken("email", 30001004)
            if (p.containsKey("key")) b.checkCode(need("key"), need("code"), e); me.email = e; ok()
        }
        r("v1/forget_password") { b.issueCode((byEmail(need("email")) ?: throw ApiError(30001007, "User is invalid.")).email); ok() }
        r("v1/email_verification_code") { linkedMapOf("key" to b.issueCode(need("email").trim().lowercase())) }
        r("v1/verify_email") { b.checkCode(need("key"), need("code"), me.email); me.profile["emailVerified"] = 1; ok() }
        // ---- phone
        r("v1/check/phone") { if (b.accounts.values.any { it.phone == phoneKey() && it !== meOrNull }) throw taken("phone number", 30001006); ok() }
        r("v1/get/phone/code") { me; linkedMapOf("key" to b.issueCode(phoneKey())) }
        r("v1/get/phone/code/with_no_login") {
            if (b.accounts.values.none { it.phone == phoneKey() }) throw ApiError(30001007, "User is invalid.")
            linkedMapOf("key" to b.issueCode(phoneKey()))
        }
        r("v1/verify/phone/code") {
            b.checkCode(need("key"), need("code"), phoneKey()); me.phone = phoneKey(); me.phoneCountry = phoneKey().removePrefix("+").removeSuffix(s("phone"))
            me.profile["needVerifyPhone"] = 0; ok()
        }
        r("v1/phone/signin") {
            val a = b.accounts.values.firstOrNull { it.phone == phoneKey() } ?: throw wrongPassword(); checkPw(a, "password"); signedIn(a)
        }
        r("v1/phone/verify/signin") {
            b.checkCode(need("key"), need("verifyCode"), phoneKey())
            signedIn(b.accounts.values.firstOrNull { it.phone == phoneKey() } ?: throw ApiError(30001007, "User is invalid."))
        }
        // ---- profile, settings
        r("v1/get_profile") {
            val a = b.accounts[p["profId"]?.takeIf { it.isNotEmpty() } ?: me.id] ?: throw ApiError(30001007, "User is invalid.")
            if (a.id != me.id) {
                if ((a.id to me.id) in b.blocks) throw ApiError(30001033, "The user has blocked you.")
                if (a.disabled) throw ApiError(30001029, "The user is unavailable now.")
                if (s("isViewProfile") != "0") { b.visits[me.id to a.id] = now(); b.visitCounts.merge(me.id to a.id, 1, Int::plus); b.notify(a.id, me, 2, "viewed your profile") }
            }
            b.userJson(a, me)
        }
        r("v1/update_profile") {
            p["user[username]"]?.let { if (nameTaken(it, me)) throw taken("username", 30001005) }
            // A gender or birthday changed from the one held is the member's one change of it (changedGender, changedBirthday).
            val gender = me.profile["gender"]?.toString(); val birthday = b.birthday(me)
            setProfile(me, p)
            if (gender != null && me.profile["gender"].toString() != gender) me.profile["changedGender"] = 1
            if (birthday != null && b.birthday(me) != birthday) me.profile["changedBirthday"] = 1
            b.userJson(me, me)
        }
        // The profile keeps each privacy switch under the name UserEntity reads (hidden_all and the hidden_except_* modes, one at a time, as hidden; hidden_online as hiddenOnline ...).
        r("v1/set_profile_privacy") {
            val t = need("type"); me.settings[t] = s("status")
            val keys = if (t == "reset") listOf("hidden", "hiddenGender", "hiddenView", "hiddenCurrentLocation", "hiddenOnline") else listOf(when {
                t == "hidden_all" || t.startsWith("hidden_except_") -> "hidden"; t.startsWith("hidden_") -> t.replace(Regex("_([a-z])")) { it.groupValues[1].uppercase() }; else -> t })
            keys.forEach { me.profile[it] = if (t == "reset") 0 else int("status", 0) }; ok()
        }
        r("v1/set_notification") { me.settings[need("type")] = int("status", 0); ok() }
        // The new switches are sent by kind (match, view ...) and read back as new_match, new_view ...
        r("v1/new/notification/set-status") {
            val t = need("type")
            me.settings[mapOf("request_photo" to "new_private_photo_request", "share_photo" to "new_share_private_photo_to_me", "drift" to "drift")[t]
                ?: if (t.startsWith("new_")) t else "new_$t"] = int("status", 0); ok()
        }
        r("v1/set/notification/status") { me.settings.putAll(p); ok() }
        r("v1/get/notification/status") { b.notificationConfig(me) }
        r("v1/set/device") { me.devices.add(need("deviceId")); ok() }
        // The crop guide (type 1) is due until the app reports it shown; other popups only once something sets them.
        r("v1/get/show/popup/status") { linkedMapOf("status" to (me.settings["popup_" + s("typeId")] ?: if (s("typeId") == "1") 1 else 0)) }
        r("v1/set/show/popup/status") { me.settings["popup_" + need("typeId")] = s("status").toIntOrNull() ?: 0; linkedMapOf("ret" to 1) }
        r("v1/get/search/condition", "v1/get/new/search/condition") { me.settings["condition"] }
        // Server-side settings: BackendServer.config holds them when set. No upgrade is pending unless it says so.
        r("v1/app/version") { b.config["appVersion"] ?: linkedMapOf("force_upgrade" to 0, "show_upgrade" to 0) }
        // The app is up and the member's account usable unless config["appStatus"] says otherwise.
        r("v1/check/app/status") { b.config["appStatus"] ?: linkedMapOf("downStatus" to 0, "disableStatus" to 0, "needPay" to 0) }
        r("v1/get/latest/ppsa") { b.config["ppsa"] }
        // An agreed PPSA is the one the member's profile names from then on.
        r("v1/deal/with/ppsa") { if (need("result") == "1") me.profile["agreedPpsaId"] = need("ppsaId"); linkedMapOf("ret" to 1) }
        r("v1/event/christmas/status") { b.config["christmasEvent"] }
        // The member's joining of an event is kept in the member's settings under its event id.
        r("v1/event/christmas/join") { me.settings["christmas_" + need("eventId")] = now(); ok() }
        // Empty option lists leave the app's bundled ones; the topic room covers are the stand-in's own.
        r("v1/profile_options") { b.config["profileOptions"] ?: linkedMapOf("topicBackground" to listOf("cover_1", "cover_2").map { linkedMapOf("coverId" to it, "coverUrl" to b.url(it)) }, "hashtags" to b.data("hashtags"), "favoriteThings" to b.data("favoriteThings")) }
        // Today's likes and winks of the member against the daily limits.
        r("v1/service/config") {
            val day = now() - now() % 86400
            b.config["serviceConfig"] ?: linkedMapOf("cur_like_cnt" to b.likes.count { it.key.first == me.id && it.value >= day }, "like_limit" to 100,
                "cur_wink_cnt" to b.winks.count { it["from"] == me.id && (it["time"] as Long) >= day }, "wink_limit" to 40,
                "cur_spark_cnt" to 0, "spark_limit" to 50, "remain_time" to 0, "force_upgrade" to 0, "show_upgrade" to 0)
        }
        r("v1/block/reasons") { b.data("blockReasons") }
        // A member, a chat room message or a photo is reported for one of these (the ids of the app's bundled report_items.json).
        r("v1/report_items") { b.data("reportItems") }
        // Cities by state id.
        r("v1/city_list") { ((b.data("cities") as Map<*, *>)[need("stateId")] as List<*>?).orEmpty().map { snake(it as J) } }
        // ---- uploads and photos
        // A picture given by address (isUrl=1, url) is kept as an upload of no bytes of its own. Its caption (about) stays on the photo.
        r("v1/upload_file", "v1/upload_picture") {
            val sent = if (s("isUrl") == "1") listOf(Upload(b.nextId(), "image/jpeg", ByteArray(0), null).also { need("url") }) else files
            if (sent.isEmpty()) throw ApiError(30003002, "Input parameters error: file is required.")
            sent.map { f ->
                val u = Upload(f.id, f.type, f.bytes, meOrNull?.id); b.uploads[u.id] = u
                // A protected upload (an ID or selfie sent for verification) joins no album: it puts the member's verification under review.
                p["photoType"]?.let { t -> meOrNull?.let { if (s("protect") == "1") it.profile["verified"] = 2 else addPhoto(it, u.id, t.toIntOrNull() ?: t, p["about"]) } }
                b.photoJson(u, p["photoType"]?.toIntOrNull() ?: 1).apply { p["about"]?.let { this["about"] = it } }
            }
        }
        r("v1/set_avatar") { addPhoto(me, need("attachId"), 1); me.profile["avatar"] = s("attachId"); linkedMapOf("ret" to true, "set_pending" to false) }
        r("v1/delete_photo") {
            me.photos.removeIf { it["attachId"] == need("attachId") }
            // The custom album holding it (UserRoutes' albums, listed as the profile's customAlbum) loses it too.
            (me.profile["customAlbum"] as List<J>?).orEmpty().forEach { (it["photos"] as MutableList<J>).removeIf { ph -> ph["attachId"] == s("attachId") } }
            if (me.profile["avatar"] == s("attachId")) me.profile["avatar"] = me.photos.firstOrNull()?.get("attachId")
            ok()
        }
        r("v1/change_photo_type") {
            val ph = me.photos.firstOrNull { it["attachId"] == need("attachId") } ?: throw ApiError(30003002, "No such photo.")
            ph["photoType"] = s("photoType").toIntOrNull(); ph["photo_type"] = ph["photoType"]; ok()
        }
        r("v1/photos/sort") {
            val order = need("attachIds").split(',').map { it.trim() }
            me.photos.sortBy { order.indexOf(it["attachId"]).let { i -> if (i < 0) Int.MAX_VALUE else i } }
            linkedMapOf("photos" to me.photos)
        }
        // The member's photo cut to the box x0..x1, y0..y1 (source pixels) of its picture turned by angle degrees; the photo keeps its id and its type.
        r("v1/crop_picture") {
            val u = b.uploads[need("attachId")]?.takeIf { it.owner == me.id } ?: throw ApiError(30003002, "No such photo.")
            val src = javax.imageio.ImageIO.read(u.bytes.inputStream()) ?: throw ApiError(30003002, "The photo is not an image.")
            val a = Math.toRadians(int("angle", 0).toDouble())
            val tw = Math.round(Math.abs(src.width * Math.cos(a)) + Math.abs(src.height * Math.sin(a))).toInt()
            val th = Math.round(Math.abs(src.width * Math.sin(a)) + Math.abs(src.height * Math.cos(a))).toInt()
            val turned = java.awt.image.BufferedImage(tw, th, java.awt.image.BufferedImage.TYPE_INT_ARGB)
            turned.createGraphics().apply { translate(tw / 2.0, th / 2.0); rotate(a); drawImage(src, -src.width / 2, -src.height / 2, null); dispose() }
            val x0 = int("x0", 0).coerceIn(0, turned.width - 1); val y0 = int("y0", 0).coerceIn(0, turned.height - 1)
            val cut = turned.getSubimage(x0, y0, (int("x1", turned.width).coerceAtMost(turned.width) - x0).coerceAtLeast(1), (int("y1", turned.height).coerceAtMost(turned.height) - y0).coerceAtLeast(1))
            val out = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(cut, "png", it) }
            Upload(u.id, "image/png", out.toByteArray(), u.owner).also { b.uploads[u.id] = it }.let { b.photoJson(it, me.photos.firstOrNull { ph -> ph["attachId"] == u.id }?.get("photoType") ?: 1) }
        }
        // ---- likes, matches, visits, winks, blocks, reports
        r("v1/like_user") {
            val t = other("userId"); notBlocked(t)
            b.likes[me.id to t.id] = now(); b.passes.remove(me.id to t.id); b.unmatched.remove(me.id to t.id)
            val matched = b.isMatched(me.id, t.id)
            if (matched) { b.notify(t.id, me, 3, "matched with you"); b.notify(me.id, t, 3, "matched with you") } else b.notify(t.id, me, 1, "liked you")
            linkedMapOf("matched" to if (matched) 1 else 0)
        }
        r("v1/cancel_like_user") {
            if (s("all") == "1") { b.passes.removeIf { it.first == me.id }; Unit }
            else { b.likes.remove(me.id to user("userId").id); linkedMapOf("matched" to 0) }
        }
        r("v1/unlike_user") { val t = other("userId"); b.likes.remove(me.id to t.id); b.passes.add(me.id to t.id); linkedMapOf("matched" to 0) }
        r("v1/likedme_users") {
            rows(b.likes.filter { it.key.second == me.id && !(s("isFilterMatchedUsers") == "1" && b.isMatched(me.id, it.key.first)) }
                .map { it.key.first to if ((me.id to it.key.first) in pins) Long.MAX_VALUE else it.value })
        }
        // A pinned liker is listed first.
        r("v1/top/likedme/profile/yes") { pins.add(me.id to user("profId").id); ok() }
        r("v1/top/likedme/profile/no") { pins.remove(me.id to user("profId").id); ok() }
        r("v1/liked_users") {
            rows(b.likes.filter { it.key.first == me.id && !(s("isFilterMatchedUsers") == "1" && b.isMatched(me.id, it.key.second)) }.map { it.key.second to it.value })
        }
        r("v1/matched_users") {
            rows(b.accounts.keys.filter { it != me.id && b.isMatched(me.id, it) }.map { it to maxOf(b.likes[me.id to it]!!, b.likes[it to me.id]!!) })
        }
        // The viewers with how often each came; sort=visitedCnt puts the most frequent first.
        r("v1/visitedme_users") {
            fun count(id: Any?) = b.visitCounts[id.toString() to me.id] ?: 1
            rows(b.visits.filter { it.key.second == me.id }.map { it.key.first to it.value }) { if (s("sort") == "visitedCnt") count(it.first).toLong() else it.second }
                .map { it + mapOf("visitedMeCnt" to count(it["userId"]), "visited_me_cnt" to count(it["userId"])) }
        }
        r("v1/blocked_users") {
            val ids = b.blocks.keys.filter { it.first == me.id }.map { it.second }
            if (s("onlyUid") == "1") linkedMapOf("userId" to ids.joinToString(","))
            else page(ids.mapNotNull { b.accounts[it] }.map { row(it, me, null) })
        }
        r("v1/delete_liked_me_user") { b.likes.remove(user("userId").id to me.id); ok() }
        // The new badges of a list (matched, likedMe, visitedMe, winkedMe) are read for the members named, or for all.
        r("v1/delete_new") {
            val type = mapOf("likedMe" to 1, "visitedMe" to 2, "matched" to 3, "winkedMe" to 4)[need("type")]; val ids = s("userIds").split(',').filter { it.isNotBlank() }
            b.notifications.filter { it["to"] == me.id && it["type"] == type && (ids.isEmpty() || it["prof_id"].toString() in ids) }.forEach { it["is_new"] = 0 }; done()
        }
        r("v1/delete_visited_me_user") { val k = user("userId").id to me.id; b.visits.remove(k); b.visitCounts.remove(k); ok() }
        r("v1/delete_matched_user") { b.unmatched.add(me.id to user("userId").id); ok() }
        r("v1/rematch/user") { val t = user("profId"); b.unmatched.remove(me.id to t.id); b.unmatched.remove(t.id to me.id); ok() }
        r("v1/block_user") { b.blocks[me.id to other("userId").id] = s("note"); ok() }
        r("v1/unblock_user") { b.blocks.remove(me.id to user("userId").id); ok() }
        r("v1/hide_profile_from_search", "v1/hide/profile/from/search") { b.hidden.add(me.id to user("userId").id); ok() }
        r("v1/unhide_profile_from_search", "v1/unhide/profile/from/search") { b.hidden.remove(me.id to user("userId").id); ok() }
        r("v1/report_user") {
            // A chat-room message is reported by its room, with no member named.
            val t = if (s("userId").isEmpty() && s("chatRoomId").isNotEmpty()) null else other("userId")
            b.reports.add(linkedMapOf<String, Any?>("reporter" to me.id, "time" to now()).apply { putAll(p) })
            if (s("block") == "1" && t != null) b.blocks[me.id to t.id] = s("content"); ok()
        }
        r("v1/set_winked_user") {
            val t = b.accounts[p["profId"]?.takeIf { it.isNotEmpty() } ?: need("userId")] ?: throw ApiError(30001007, "User is invalid.")
            notBlocked(t)
            b.winks.add(linkedMapOf("from" to me.id, "to" to t.id, "msg" to s("winkMsg"), "type" to s("winkedType"), "time" to now()))
            b.notify(t.id, me, 4, "winked at you")
            // An invite to a chat room (winkedType 7) is a wink card that carries its room (xInfo[roomType], [roomId], [roomName]).
            val room = if (s("winkedType") == "7") b.gson.toJson(listOf("roomType", "roomId", "roomName").associateWith { s("xInfo[$it]") }) else null
            b.deliver(me, t.id, null, mapOf("type" to "say", "type_id" to 5, "message" to s("winkMsg").ifEmpty { "Wink" }, "canWink" to b.canWink(t.id, me.id), "x_info" to room)); ok()
        }
        r("v1/verify/required") {
            val day = now() - now() % 86400
            linkedMapOf("userId" to me.id, "winkedCnt" to b.winks.count { it["from"] == me.id && (it["time"] as Long) >= day }, "verifyRequired" to 0, "userVerifyRequired" to 0)
        }
        // ---- notifications
        // A row is read at its second listing: the main screen lists page 1 unseen at start, before it asks the unread count.
        r("v1/get/notification/list", "v1/notification/foreach") {
            val list = b.notifications.filter { it["to"] == me.id && ofType(it) }.reversed()
            page(list).map { n -> n.toMutableMap().also { if (n.put("listed", 1) != null) n["is_new"] = 0 } }
        }
        r("v1/get/notification/unread/count") {
            linkedMapOf("total" to b.notifications.count { it["to"] == me.id && it["is_new"] == 1 && ofType(it) })
        }
        // The contact and notification counters: totals from the likes, matches, visits and winks, "new" from the unread notifications of each type.
        r("v1/new_badges") {
            fun unread(type: Int) = b.notifications.count { it["to"] == me.id && it["is_new"] == 1 && it["type"] == type }
            val matched = b.accounts.keys.filter { it != me.id && b.isMatched(me.id, it) }
            val chatted = matched.filter { b.messages[b.roomId(me.id, it)].orEmpty().isNotEmpty() }
            val access = b.messageRoutes.albumAccess
            linkedMapOf("likedMe" to b.likes.keys.count { it.second == me.id }, "matched" to matched.size, "visitedMe" to b.visits.keys.count { it.second == me.id },
                "winkedMe" to b.winks.count { it["to"] == me.id }, "newLikedMe" to unread(1), "newVisitedMe" to unread(2), "newMatched" to unread(3), "newWinkedMe" to unread(4),
                "iLikedCntWithoutMatched" to b.likes.keys.count { it.first == me.id && it.second !in matched },
                "newLikedMeWithoutMatched" to b.likes.keys.count { it.second == me.id && it.first !in matched },
                "newMatchedWithoutChatted" to matched.size - chatted.size, "MatchedWithoutChattedTotal" to matched.size - chatted.size,
                "accessedMyPriAlbum" to access.count { it.key.first == me.id && it.value }, "accessedPriAlbum" to access.count { it.key.second == me.id && it.value },
                "un_read_count" to b.notifications.count { it["to"] == me.id && it["is_new"] == 1 })
        }
        r("v1/notification/delete") { b.notifications.removeIf { it["to"] == me.id && it["notification_id"] == need("notificationId") }; ok() }
        // ---- search (DiscoverApi / SparkApi): everyone else who is visible to me, newest first
        r("v1/search", "v1/new/search", "v1/ext/search") {
            me.settings["condition"] = p.toMap()
            // find[gender] is the searcher's own gender, find[seeking] the one sought (0: any); find[membership]=1 keeps members only.
            val g = (p["find[seeking]"] ?: p["gender"])?.takeIf { it != "0" }
            page(b.accounts.values.reversed().filter {
                it !== me && !it.disabled && !b.isBlocked(me.id, it.id) && (it.id to me.id) !in b.hidden && (me.id to it.id) !in b.passes &&
                    (g.isNullOrEmpty() || it.profile["gender"]?.toString() == g) &&
                    (p["find[membership]"] != "1" || it.profile["member"]?.toString() == "1") && meets(it)
            }.map { row(it, me, it.created) })
        }
        // Reverse match: the others whose sought gender (if they set one) is mine, newest first.
        r("v1/reverse_match") {
            page(b.accounts.values.reversed().filter {
                it !== me && !it.disabled && !b.isBlocked(me.id, it.id) &&
                    (it.profile["matchGender"] == null || it.profile["matchGender"]?.toString() == me.profile["gender"]?.toString())
            }.map { row(it, me, it.created) })
        }
        // ---- moments and comments
        r("v1/post_timeline") {
            val id = b.nextId()
            val att = s("attachIds").split(',').filter { it.isNotBlank() }.map { a ->
                linkedMapOf("id" to a.trim(), "url" to b.url(a.trim()), "type" to 1, "status" to 1).also { b.uploads[a.trim()] ?: throw ApiError(30003002, "No such upload: $a") }
            }
            if (att.isEmpty() && s("content").isBlank()) throw ApiError(30003002, "Input parameters error: content is required.")
            val t: J = linkedMapOf("timelineId" to id, "userId" to me.id, "timelineDescr" to s("content"), "timelineType" to s("type").ifEmpty { "1" },
                "timelineDate" to now(), "attachments" to att, "tag" to s("tag"))
            b.timelines[id] = t; timelineJson(t, me)
        }
        r("v1/timelines") {
            val prof = p["profId"]?.takeIf { it.isNotEmpty() && it != "0" }
            page(b.timelines.values.filter { (prof == null || it["userId"] == prof) && !b.isBlocked(me.id, it["userId"] as String) }.reversed()).map { timelineJson(it, me) }
        }
        r("v1/timeline") { timelineJson(b.timelines[need("timelineId")] ?: throw ApiError(30003002, "The moment was deleted."), me) }
        r("v1/like_timeline") {
            val t = b.timelines[need("timelineId")] ?: throw ApiError(30003002, "The moment was deleted.")
            b.timelineLikes[t["timelineId"] as String to me.id] = now()
            if (t["userId"] != me.id) b.notify(t["userId"] as String, me, 10, "liked your moment", mapOf("timeline_id" to t["timelineId"])); ok()
        }
        r("v1/cancel_like_timeline") { b.timelineLikes.remove(need("timelineId") to me.id); ok() }
        r("v1/get/timeline/likes") {
            page(b.timelineLikes.filterKeys { it.first == need("timelineId") }.entries.reversed().mapNotNull { (k, v) ->
                b.accounts[k.second]?.let { b.brief(it) + mapOf("likeCreated" to v, "timelineId" to k.first) }
            })
        }
        r("v1/add/timeline/comment") {
            val t = b.timelines[need("timelineId")] ?: throw ApiError(30003002, "The moment was deleted.")
            val id = b.nextId()
            b.comments[id] = linkedMapOf("commentId" to id, "timelineId" to t["timelineId"], "userId" to me.id, "commentContent" to need("content"),
                "commentCreated" to now(), "atCommentId" to s("atCommentId"))
            if (t["userId"] != me.id) b.notify(t["userId"] as String, me, 11, "commented on your moment: ${s("content")}", mapOf("timeline_id" to t["timelineId"]))
            linkedMapOf("commentId" to id)
        }
        r("v1/get/timeline/comments") { page(b.comments.values.filter { it["timelineId"] == need("timelineId") }.map { commentJson(it) }) }
        r("v1/del/timeline/comment") {
            val c = b.comments[need("commentId")] ?: throw ApiError(30003002, "No such comment.")
            if (c["userId"] != me.id && b.timelines[c["timelineId"] as String]?.get("userId") != me.id) throw ApiError(30003003, "You can not delete this comment.")
            b.comments.remove(c["commentId"] as String); ok()
        }
        r("v1/del_timeline") {
            val t = b.timelines[need("timelineId")]?.takeIf { it["userId"] == me.id } ?: throw ApiError(30003002, "No such moment.")
            b.timelines.remove(t["timelineId"] as String); b.comments.values.removeIf { it["timelineId"] == t["timelineId"] }; ok()
        }
        // ---- chat
        r("v1/can_chat") { linkedMapOf("ret" to !b.isBlocked(me.id, user("receiver").id), "msg" to "") }
        r("v1/send/message") {
            val t = other("receiver")
            if ((t.id to me.id) in b.blocks) throw ApiError(30003004, "You had been blocked by the user.")
            if ((me.id to t.id) in b.blocks) throw ApiError(30003006, "You had blocked the user.")
            val m = b.deliver(me, t.id, null, mapOf("type" to "say", "type_id" to (s("type").toIntOrNull() ?: 1), "message" to need("message"), "x_info" to p["xInfo"]))
            linkedMapOf("history_id" to (m["message_id"] as String).toInt(), "room_id" to m["room_id"])
        }
        // History of a pair's room (profId) or a group room (roomId / groupId, else its group_type), newest first;
        // historyId: only messages older than that one.
        r("v1/chat/history", "v1/chatroom/history") {
            val room = p["profId"]?.takeIf { it.isNotEmpty() }?.let { b.roomId(me.id, user("profId").id) }
                ?: listOf("roomId", "groupId").firstNotNullOfOrNull { p[it]?.takeIf { v -> v.isNotEmpty() } } ?: need("group_type")
            val before = s("historyId").toLongOrNull() ?: Long.MAX_VALUE
            page(b.messages[room].orEmpty().filter { (it["message_id"] as String).toLong() < before }.reversed()).map { b.historyJson(it) }
        }
        // The people I have a conversation with, latest first, with the last message.
        fun Call.chatUsers(name: String = ""): List<Map<String, Any?>> = b.messages.filterKeys { k -> k.split('_').let { it.size == 2 && me.id in it } }
            .mapNotNull { (room, l) ->
                val other = b.accounts[room.split('_').first { it != me.id }] ?: return@mapNotNull null
                val last = l.lastOrNull() ?: return@mapNotNull null
                if ((me.id to other.id) in b.deletedConversations || b.isBlocked(me.id, other.id) || !(other.profile["username"]?.toString() ?: "").contains(name, true)) null
                else row(other, me, last["time"] as Long) + mapOf("status" to if (other.disabled) 3 else 1, "roomId" to room, "last_message" to last["message"], "last_history_id" to last["message_id"],
                    "last_message_created" to last["time"], "last_message_sender_id" to last["from_uid"], "message_type" to last["type_id"].toString(),
                    // The wallpaper I set on the conversation (ChatSelectOriginThemeActivity's save), which the chat shows.
                    "backgroundAttachId" to (b.messageRoutes.wallpaper(me.id, other.id) ?: ""), "backgroundUrl" to b.url(b.messageRoutes.wallpaper(me.id, other.id)))
            }.sortedByDescending { it["last_message_created"] as Long }
        r("v1/chat/users") { page(chatUsers()) }
        r("v1/chat/users/search") { page(chatUsers(s("username"))) }
        r("v1/chat/users/total_search") { val l = chatUsers(s("username")); linkedMapOf("list" to page(l), "total" to l.size) }
        r("v1/chat/bolt/read") { linkedMapOf("ret" to if (b.boltRead.add(need("messageId") to me.id)) 1 else 0) }
        r("v1/tag/save-tag-note") { b.notes[me.id to user("profId").id] = s("note"); ok() }
        r("v1/chatroom/anonymous/name") { linkedMapOf("anonymous_name" to "Anonymous ${me.id}", "anonymous_avatar" to "") }
        r("v1/chatroom/anonymous/request_profile") {
            // The row shows the room's name for the asker, never the member's own name and picture.
            b.notify(user("profId").id, me, 25, "asked to see your profile", mapOf("username" to s("anonymousName"), "avatar" to ""), named = false); linkedMapOf("ret" to 1)
        }
        // The answer to such a request (type 1 accepted, 2 declined) stays on its notification, which lists it as allow_view_profile;
        // an accepted one tells the asker, from the member (type 26).
        r("v1/anonymous-chats/set-request") {
            val n = b.notifications.firstOrNull { it["to"] == me.id && it["notification_id"] == need("notificationId") && it["type"] == 25 }
                ?: throw ApiError(30003002, "No such request.")
            n["allow_view_profile"] = int("type", 0)
            if (n["allow_view_profile"] == 1) b.notify(n["userId"] as String, me, 26, "accepted your request to see their profile")
            linkedMapOf("ret" to 1)
        }
        // ---- topic rooms
        fun topicJson(t: J, viewer: Account): J = t.toMutableMap().apply {
            val members = b.topicMembers[t["roomId"] as String].orEmpty()
            this["total"] = members.size; this["totalJoined"] = members.size; this["joined"] = viewer.id in members
            this["total_message"] = b.messages[t["roomId"] as String].orEmpty().size
            this["userList"] = members.mapNotNull { b.accounts[it] }.take(3).map { b.brief(it) }
            // The API's entities read underscore names (room_id, cover_url ...).
            t.keys.filter { k -> k.any { it.isUpperCase() } }.forEach { k -> this[k.replace(Regex("[A-Z]")) { "_" + it.value.lowercase() }] = t[k] }
        }
        fun Call.topic(k: String) = b.topics[need(k)]?.takeIf { it["ownerId"] == me.id } ?: throw ApiError(30003002, "No such topic room.")
        r("v1/chatroom/topic/list") {
            val l = b.topics.values.filter {
                when (s("self")) { "1" -> it["ownerId"] == me.id; "2" -> me.id in b.topicMembers[it["roomId"] as String].orEmpty(); else -> true } &&
                    (it["roomId"] == p["roomId"] || p["roomId"].isNullOrEmpty()) && (it["title"] as String).contains(s("keywords"), true)
            }.reversed().map { topicJson(it, me) }
            if (s("getTotal") == "1") linkedMapOf("total" to l.size, "list" to page(l)) else page(l)
        }
        r("v1/chatroom/topics/count") { linkedMapOf("ret" to b.topics.values.count { it["ownerId"] == me.id }) }
        r("v1/chatroom/topic/create") {
            val id = "topic_" + b.nextId()
            val t: J = linkedMapOf("roomId" to id, "title" to need("title"), "description" to s("description"), "coverId" to s("coverId"),
                "coverUrl" to b.url(p["coverId"]), "ownerId" to me.id, "userId" to me.id, "status" to 1)
            b.topics[id] = t; b.topicMembers[id] = mutableSetOf(me.id); topicJson(t, me)
        }
        r("v1/chatroom/topic/update") {
            topic("chatroomId").putAll(mapOf("title" to need("title"), "description" to s("description"), "coverId" to s("coverId"), "coverUrl" to b.url(p["coverId"]))); ok()
        }
        r("v1/chatroom/topic/dismiss") { b.topics.remove(topic("topicRoomId")["roomId"]); ok() }
        r("v1/chatroom/topic/quit") { b.topicMembers[need("chatroomId")]?.remove(me.id); ok() }
        r("v1/chatroom/members") { page(b.topicMembers[need("chatroomId")].orEmpty().mapNotNull { b.accounts[it] }.map { row(it, me, null) }) }
        r("v1/chatroom/online/list") {
            val ws = b.groups[p["groupId"]?.takeIf { it.isNotEmpty() } ?: "common"].orEmpty()
            page(b.sockets.filter { it.second in ws }.map { it.first }.distinct().mapNotNull { b.accounts[it] }.map { row(it, me, null) })
        }
        // A conversation taken off the list is kept among the hidden chats; status 2 brings it back.
        r("v1/delete_conversation") {
            val k = me.id to user("profId").id
            if (s("status") == "2") { b.deletedConversations.remove(k); b.setting.hiddenChats.remove(k) } else { b.deletedConversations.add(k); b.setting.hiddenChats.add(k) }; ok()
        }
        table.putAll(UserRoutes(b).table)
        table.putAll(PaymentRoutes(b).table)
        table.putAll(DiscoverRoutes(b).table)
        table.putAll(SettingRoutes(b).table)
        table.putAll(CenterRoutes(b).table)
        table.putAll(b.messageRoutes.table)
        table.putAll(MomentRoutes(b, HashMap(table)).table)
    }
}
