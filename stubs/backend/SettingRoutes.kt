// Stand-in for the app's backend, the setting part's calls: auto-reply messages, customized winks,
// the private notes list, feedback and its captcha, payment history and cancelling a subscription,
// the FAQ, dating advice, and the members hidden from search or from messages. Their state is kept
// per server in SettingState (BackendServer.setting). The app reads the answers with snake_case
// field names.
package backend

import java.util.WeakHashMap

/** What the setting calls keep: per member (by id) lists of auto-reply messages and winks, and the rest; the FAQ and tips start with the data file's. */
class SettingState(b: BackendServer) {
    val autoMessages = linkedMapOf<String, MutableList<J>>()
    val winks = linkedMapOf<String, MutableList<J>>()
    val feedback = mutableListOf<J>()
    /** The captcha last issued to each token ("" for a caller without one). */
    val captchas = hashMapOf<String, String>()
    /** Subscriptions by member: the payment rows, newest first (whether it renews is the profile's autoRenew). */
    val payments = linkedMapOf<String, MutableList<J>>()
    val faq = b.list("faq")
    val advice = b.list("advice")
    /** Members [owner] hid their conversation with. */
    val hiddenChats = mutableSetOf<Pair<String, String>>()
}

private val states = WeakHashMap<BackendServer, SettingState>()
val BackendServer.setting: SettingState get() = synchronized(states) { states.getOrPut(this) { SettingState(this) } }

class SettingRoutes(private val b: BackendServer) {
    val table = HashMap<String, Call.() -> Any?>()
    private val st get() = b.setting

    /** The dating advice categories (the data file's), each with the children a tip is filed under by title. */
    private val adviceCategories = b.list("adviceCategories").onEach { c ->
        c["cid"] = c["id"]; c["category"] = c["title"]
        @Suppress("UNCHECKED_CAST")
        (c["children"] as List<J>).forEach { it["cid"] = it["id"]; it["category"] = it["title"]; it["category_parent_id"] = c["id"] }
    }
    @Suppress("UNCHECKED_CAST")
    private val adviceChildren = adviceCategories.flatMap { it["children"] as List<J> }.map { it["id"] as String to it["title"] as String }

    private fun r(vararg paths: String, h: Call.() -> Any?) = paths.forEach { table[it] = h }
    /** The captcha [code] as a PNG, Base64: the digits in black on white where the JVM has a font. */
    private fun captchaPng(code: String): String {
        val img = java.awt.image.BufferedImage(90, 32, java.awt.image.BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = java.awt.Color.WHITE; fillRect(0, 0, 90, 32); color = java.awt.Color.BLACK; runCatching { drawString(code, 20, 22) }; dispose() }
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "png", it) }.toByteArray().let { java.util.Base64.getEncoder().encodeToString(it) }
    }

    private fun Call.mine(m: Map<String, MutableList<J>>, k: String = "id"): J =
        m[me.id]?.firstOrNull { it["id"] == need(k) } ?: throw ApiError(30003002, "Input parameters error: no such ${need(k)}.")

    init {
        r("v1/auto_reply_message/list") { val l = st.autoMessages[me.id].orEmpty(); linkedMapOf("count" to l.size, "list" to page(l)) }
        r("v1/auto_reply_message/create") {
            val l = st.autoMessages.getOrPut(me.id) { mutableListOf() }
            if (l.size >= 10) throw ApiError(30003002, "You can keep up to 10 messages.")
            val id = b.nextId(); l.add(0, linkedMapOf("id" to id, "content" to need("content"), "status" to 0)); linkedMapOf("id" to id, "ret" to true)
        }
        r("v1/auto_reply_message/update") { mine(st.autoMessages)["content"] = need("content"); ok() }
        r("v1/auto_reply_message/delete") { val m = mine(st.autoMessages); st.autoMessages[me.id]!!.remove(m); ok() }
        r("v1/auto_reply_message/choose") {
            val m = mine(st.autoMessages); st.autoMessages[me.id]!!.forEach { it["status"] = 0 }; m["status"] = 1
            me.profile["openAutoReplyMsg"] = 1; ok()
        }
        r("v1/auto_reply_message/set") { me.profile["openAutoReplyMsg"] = int("status", 0); ok() }

        r("v1/customized/wink/list") { st.winks[me.id].orEmpty() }
        r("v1/customized/wink/add") {
            val id = b.nextId(); st.winks.getOrPut(me.id) { mutableListOf() }.add(0, linkedMapOf("id" to id, "content" to need("content"))); linkedMapOf("id" to id)
        }
        r("v1/customized/wink/update") { mine(st.winks)["content"] = need("content"); ok() }
        r("v1/customized/wink/delete") { val w = mine(st.winks); st.winks[me.id]!!.remove(w); ok() }

        r("v1/profile/get_note") {
            page(b.notes.filterKeys { it.first == me.id }.mapNotNull { (k, note) ->
                b.accounts[k.second]?.let { b.userJson(it, me) + mapOf("user_id" to it.id, "note" to note, "created" to now().toString(), "gender_id" to (it.profile["gender"] ?: 0).toString()) }
            })
        }
        r("v1/profile/set_note") { b.notes[me.id to user("userId").id] = need("note"); ok() }
        r("v1/profile/delete_note") { b.notes.remove(me.id to need("profId")); ok() }

        r("v1/get_captcha") {
            val c = (1000 + java.security.SecureRandom().nextInt(9000)).toString(); st.captchas[token ?: ""] = c
            linkedMapOf("captcha" to "data:image/png;base64," + captchaPng(c))
        }
        r("v1/feedback") {
            if (p.containsKey("code") && st.captchas.remove(token ?: "") != s("code")) throw ApiError(30003002, "The verification code is incorrect.")
            val f: J = linkedMapOf("feedbackId" to b.nextId(), "from" to meOrNull?.id, "time" to now()); f.putAll(p)
            st.feedback.add(f); linkedMapOf("feedback_id" to f["feedbackId"], "ret" to true)
        }

        r("v1/payment_subscriptions") {
            linkedMapOf("is_auto_renew" to (me.profile["autoRenew"] ?: 0), "subscribe_type" to st.payments[me.id]?.firstOrNull()?.get("type"), "payment_list" to st.payments[me.id].orEmpty())
        }
        r("v1/subscription/cancel") {
            if (me.password != s("password")) throw ApiError(30001007, "Incorrect email or password.")
            me.profile["autoRenew"] = 0; ok()
        }

        r("v1/faq/list") { st.faq }
        // A tip is sent under its category's title; a category id lists that category's tips, any other (most popular) all of them.
        r("v1/advice/list") {
            val c = adviceChildren.firstOrNull { it.first == s("categoryId") }?.second
            val l = st.advice.filter { c == null || it["category"] == c }
            linkedMapOf("count" to l.size, "results" to page(l))
        }
        r("v1/advice/category/list") {
            linkedMapOf("category_cnt" to adviceChildren.map { (id, t) -> linkedMapOf("category_id" to id, "cnt" to st.advice.count { it["category"] == t }.toString()) },
                "list" to adviceCategories)
        }
        r("v1/dating_advice/add") {
            if (adviceChildren.none { it.second == need("category") }) throw ApiError(30003002, "No such category.")
            st.advice.add(linkedMapOf<String, Any?>("from" to me.id, "time" to now(), "title" to need("subject"), "content" to need("content")).apply { putAll(p) }); ok()
        }
        // The wink kinds every member may send, then the member's own (isCustomType 1).
        r("v1/wink/type/list") {
            listOf("Hi there!", "You look great", "Let's chat").mapIndexed { i, d -> linkedMapOf<String, Any?>("id" to "${i + 1}", "descr" to d, "isCustomType" to 0) } +
                st.winks[me.id].orEmpty().map { linkedMapOf("id" to it["id"], "descr" to it["content"], "isCustomType" to 1) }
        }
        // Team channel messages: subscribed (1) until the member turns them off.
        r("v1/team_channel/subscribe_status") { linkedMapOf("ret" to (me.settings["team_channel"] ?: 1)) }
        r("v1/team_channel/subscribe") { me.settings["team_channel"] = int("status", 1); ok() }

        r("v1/search_hidden_users", "v1/new/search/hidden/users") { page(b.hidden.filter { it.first == me.id }.mapNotNull { b.accounts[it.second] }.map { b.userJson(it, me) }) }
        r("v1/hidden_chat/list") {
            val l = st.hiddenChats.filter { it.first == me.id }.mapNotNull { b.accounts[it.second] }.map { b.brief(it) }
            linkedMapOf("total" to l.size, "list" to page(l))
        }
    }
}
