package backend

import com.google.gson.Gson
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class BackendServerTest {
    private val server = BackendServer.start()
    private val client = OkHttpClient()
    private val gson = Gson()

    @After
    fun stop() = server.shutdown()

    private fun call(path: String, token: String? = null, vararg fields: Pair<String, String>): Map<String, Any?> {
        val b = Request.Builder().url(server.baseUrl + path)
        token?.let { b.header("Token", it) }
        if (fields.isNotEmpty()) b.post(FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build())
        return client.newCall(b.build()).execute().use { gson.fromJson(it.body!!.string(), Map::class.java) as Map<String, Any?> }
    }

    private fun code(r: Map<String, Any?>) = (r["code"] as Double).toInt()
    @Suppress("UNCHECKED_CAST")
    private fun data(r: Map<String, Any?>) = r["data"] as Map<String, Any?>

    private fun register(email: String, name: String) =
        data(call("v1/signup", null, "user[email]" to email, "user[password]" to "secret1", "user[username]" to name, "user[gender]" to "1"))

    @Test
    fun registerThenSignInThenAuthedCall() {
        val id = register("ann@example.org", "ann")["userId"]
        val signIn = call("v1/signin", null, "email" to "ann@example.org", "password" to "secret1", "twoFactorCode" to "", "twoFactorKey" to "")
        assertEquals(200, code(signIn))
        val token = data(signIn)["access_token"] as String
        val profile = call("v1/get_profile", token)
        assertEquals(200, code(profile))
        assertEquals(id, data(profile)["userId"])
        assertEquals("ann", data(profile)["username"])
        assertEquals(30001014, code(call("v1/get_profile", "not-a-token")))
        call("v1/signout", token, "x" to "1")
        assertEquals(30001014, code(call("v1/get_profile", token)))
    }

    @Test
    fun wrongPasswordAndTakenEmailAreErrors() {
        register("bob@example.org", "bob")
        assertEquals(30001007, code(call("v1/signin", null, "email" to "bob@example.org", "password" to "wrong")))
        assertEquals(30001004, code(call("v1/check_email?email=bob@example.org")))
        assertEquals(30001004, code(call("v1/signup", null, "user[email]" to "BOB@example.org", "user[password]" to "x")))
        assertEquals(200, code(call("v1/check_email?email=new@example.org")))
    }

    @Test
    fun chatMessageReachesOtherUserAndHistory() {
        val a = register("a@example.org", "a"); val b = register("b@example.org", "b")
        val got = LinkedBlockingQueue<String>()
        val listener = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { got.add(text) }
        }
        val opened = LinkedBlockingQueue<Boolean>()
        val wsB = client.newWebSocket(Request.Builder().url(server.imUrlPrefix + b["access_token"]).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { opened.add(true) }
            override fun onMessage(webSocket: WebSocket, text: String) = listener.onMessage(webSocket, text)
        })
        val wsA = client.newWebSocket(Request.Builder().url(server.imUrlPrefix + a["access_token"]).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { opened.add(true) }
        })
        opened.poll(5, TimeUnit.SECONDS); opened.poll(5, TimeUnit.SECONDS)
        Thread.sleep(200)
        wsA.send("""{"type":"say","to":"${b["userId"]}","message":"hello","type_id":1,"local_id":"L1"}""")
        val frame = gson.fromJson(got.poll(5, TimeUnit.SECONDS), Map::class.java)
        assertEquals(a["userId"], frame["from_uid"])
        assertEquals("hello", frame["content"])
        val history = call("v1/chat/history?profId=${a["userId"]}", b["access_token"] as String)["data"] as List<Map<String, Any?>>
        assertEquals(1, history.size)
        assertEquals("hello", history[0]["message"])
        assertTrue(history[0]["history_id"] == frame["message_id"])
        wsA.close(1000, null); wsB.close(1000, null)
    }
}
