// Stand-in for the app's backend, the message part's calls that Routes does not answer: custom
// stickers, chat wallpapers (two system ones, plain pictures), private-album requests (each a card in the owner's chat) and their answers, kept per member in memory; the GIF
// panel's categories, its GIFs (tiny images in the uploads, found by their tags) and the icebreaker
// openers (fixed banks).
package backend

class MessageRoutes(private val b: BackendServer) {
    val table = HashMap<String, Call.() -> Any?>()
    /** Custom stickers (upload ids) of each member, in the member's order. */
    val stickers = hashMapOf<String, MutableList<String>>()
    /** The wallpaper set on a conversation: (member, other) -> attach id. */
    private val wallpapers = hashMapOf<Pair<String, String>, String>()

    /** Private-album answers: (owner, asker) -> whether the owner let the asker see it. */
    val albumAccess = hashMapOf<Pair<String, String>, Boolean>()
    /** Private-album requests the owner has not answered: (owner, asker). */
    val albumRequests = hashSetOf<Pair<String, String>>()

    private fun r(vararg paths: String, h: Call.() -> Any?) = paths.forEach { table[it] = h }
    private fun Call.mine() = stickers.getOrPut(me.id) { mutableListOf() }
    private fun Call.stickerJson() = mine().mapNotNull { b.uploads[it] }.map { b.photoJson(it, 0) }
    /** The system wallpapers every member may pick (type 1), as the server lists them. */
    private val system = listOf("wallpaper_1", "wallpaper_2")
    private fun wallpaperJson(id: String): J = linkedMapOf("attachId" to id, "backgroundId" to id, "status" to "1", "url" to b.url(id), "type" to 1)

    /** The GIFs the search finds, id -> tags (the first is its category); each is a small one-colour GIF image in the uploads. */
    private val gifs = linkedMapOf("gif_happy_1" to listOf("happy", "smile"), "gif_happy_2" to listOf("happy", "dance"),
        "gif_love_1" to listOf("love", "heart"), "gif_love_2" to listOf("love", "hug"), "gif_thanks_1" to listOf("thanks", "smile"))

    init {
        gifs.keys.forEachIndexed { i, id -> b.uploads[id] = Upload(id, "image/gif", gif(96, 72, 0x3366CC + i * 0x302010), null) }
        // Each system wallpaper is a plain one-colour picture.
        system.forEachIndexed { i, id -> b.uploads[id] = Upload(id, "image/gif", gif(90, 160, listOf(0xF3E5D8, 0xD8E8F3)[i]), null) }
        r("v1/get/emoticons/list") { stickerJson() }
        r("v1/add/emoticons") {
            val id = need("attachId")
            if (b.uploads[id]?.owner != me.id) throw ApiError(30003002, "No such upload: $id")
            if (mine().size >= 15) throw ApiError(30003002, "You can add up to 15 stickers.")
            if (id !in mine()) mine().add(0, id)
            linkedMapOf("ret" to 1)
        }
        r("v1/delete/emoticons") { linkedMapOf("ret" to if (mine().remove(need("attachId"))) 1 else 0) }
        r("v1/sort/emoticons") {
            val order = need("attachIds").split(',').filter { it in mine() }
            mine().apply { val rest = filter { it !in order }; clear(); addAll(order + rest) }
            stickerJson()
        }
        // A request to see a member's private album: kept until she answers, and its card (type 15) in her chat, from the asker.
        r("v1/request/private/album") {
            val owner = user("userId"); albumRequests += owner.id to me.id
            b.deliver(me, owner.id, null, mapOf("type" to "say", "type_id" to 15, "message" to "Requested access to your private album")); done()
        }
        r("v1/accept/private/album") { (me.id to user("userId").id).let { albumAccess[it] = true; albumRequests -= it }; ok() }
        r("v1/reject/private/album") { (me.id to user("userId").id).let { albumAccess[it] = false; albumRequests -= it }; ok() }
        r("v1/chat/background/list") { system.map { wallpaperJson(it) } }
        r("v1/chat/set/background") {
            val other = user("profId")
            if ((me.profile["member"] as? Number)?.toInt() ?: 0 < 1) throw ApiError(30005001, "Upgrade to set a chat wallpaper.")
            val id = need("attachId").takeIf { it in system } ?: throw ApiError(30003002, "No such wallpaper.")
            wallpapers[me.id to other.id] = id
            ok()
        }
        // The GIF panel's categories (Tenor's search terms), each searched by its term.
        r("v1/tenor/categories") {
            linkedMapOf("locale" to s("locale").ifEmpty { "en" }, "tags" to listOf("happy", "love", "thanks").map {
                linkedMapOf("name" to "#$it", "searchterm" to it, "path" to "v1/tenor/search?q=$it", "image" to "") })
        }
        // Tenor's search: the GIFs with a tag that starts with the term q, 8 a page from the cursor pos.
        r("v1/tenor/search") {
            val term = s("q").trim().lowercase(); val from = s("pos").toIntOrNull() ?: 0
            val hits = gifs.filterValues { tags -> term.isNotEmpty() && tags.any { it.startsWith(term) } }.keys.toList()
            linkedMapOf("locale" to "en", "next" to if (from + 8 < hits.size) "${from + 8}" else "", "results" to hits.drop(from).take(8).map { id ->
                val gif = linkedMapOf("url" to b.url(id), "dims" to listOf(96, 72), "duration" to 0, "preview" to b.url(id), "size" to b.uploads[id]!!.bytes.size)
                linkedMapOf("id" to id, "title" to id, "content_description" to "${gifs[id]!![1]} GIF", "tags" to gifs[id], "flags" to emptyList<String>(),
                    "hasaudio" to false, "created" to 0.0, "url" to b.url(id), "itemurl" to b.url(id), "media_formats" to linkedMapOf("gif" to gif, "tinygif" to gif))
            })
        }
        // Conversation openers by kind; each id is the kind and its number.
        r("v1/icebreaking/words") {
            mapOf("controversial" to "Pineapple on pizza: yes or no?", "experience" to "What was your best trip?", "hypothetical" to "If you could live anywhere, where?",
                "personal_fact" to "What is something few people know about you?", "relationship" to "What makes a perfect first date?")
                .mapValues { (k, q) -> listOf(linkedMapOf("id" to "${k}_1", "content" to q)) }
        }
        r("v1/chat/cancel/background") { linkedMapOf("ret" to (wallpapers.remove(me.id to user("profId").id) != null)) }
    }

    /** A one-colour [w]x[h] GIF; its LZW codes stay 3 bits wide, a clear code before every two pixels. */
    private fun gif(w: Int, h: Int, rgb: Int): ByteArray {
        val codes = (0 until w * h).flatMap { if (it % 2 == 0) listOf(4, 0) else listOf(0) } + 5
        val data = ByteArray((codes.size * 3 + 7) / 8).also { d -> codes.forEachIndexed { i, c -> for (k in 0..2) if (c shr k and 1 == 1) (i * 3 + k).let { d[it / 8] = (d[it / 8].toInt() or (1 shl it % 8)).toByte() } } }
        val head = "GIF89a".toByteArray() + byteArrayOf(w.toByte(), (w shr 8).toByte(), h.toByte(), (h shr 8).toByte(), 0x80.toByte(), 0, 0,
            (rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte(), 0, 0, 0, 0x2C, 0, 0, 0, 0, w.toByte(), (w shr 8).toByte(), h.toByte(), (h shr 8).toByte(), 0, 2)
        return head + data.toList().chunked(255).flatMap { listOf(it.size.toByte()) + it }.toByteArray() + byteArrayOf(0, 0x3B)
    }

    fun wallpaper(member: String, other: String) = wallpapers[member to other]
}
