package com.ralrofen.message

import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import backend.Account
import androidx.fragment.app.Fragment
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.fragment.ChatRoomAnonymousFragment
import com.ralrofen.message.fragment.ChatRoomCommonFragment
import com.ralrofen.message.fragment.ChatRoomMaleFragment
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import ok.WsManager
import ok.listener.WsStatusListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import start.StandIn

/**
 * Jobs 31-33: the public room carries a message to the others in it; the anonymous room shows my room name,
 * not my own; the men's room shows men only.
 */
@RunWith(RobolectricTestRunner::class)
class ChatRoomTest {
    private val sockets = mutableListOf<WsManager>()

    @After
    fun close() = sockets.forEach { it.stopConnect() }

    /** The app's own socket, [me] signed in. */
    private fun appSocket(me: Account): WsManager {
        MessageBackend.session(me)
        return WsManager.init("").also { it.startConnect(); sockets.add(it); MessageBackend.waitFor { it.isWsConnected } }
    }

    private fun <T : Fragment> open(room: T): T {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, room).commitNow()
        return room
    }

    @Suppress("UNCHECKED_CAST")
    private fun ChatRoomCommonFragment.rows() = (view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_list).adapter
        as BaseQuickAdapter<ViewModelWithFlag, *>).data.map { it.item.message.ifEmpty { it.item.webSocketData?.message ?: "" } }

    @Test
    fun roomMessageReachesAnotherMemberInTheRoom() {
        val (ann, _) = MessageBackend.account("roomann")
        val (_, bobToken) = MessageBackend.account("roombob")
        val heard = listener(bobToken, "common")

        appSocket(ann)
        val room = open(ChatRoomCommonFragment())
        MessageBackend.waitFor { room.imGroupId.isNotEmpty() }
        room.view!!.findViewById<EditText>(R.id.etInput).setText("Hello room")
        StandIn.tap(room.view!!.findViewById(R.id.btnSend))
        MessageBackend.waitFor { heard.isNotEmpty() && room.rows().isNotEmpty() }

        assertEquals("Hello room", heard.single().message)
        assertEquals(ann.id, heard.single().fromUid)
        assertEquals(listOf("Hello room"), room.rows())
    }

    /** Bob's socket, in the room of [groupType]; what is said there lands in the returned list. */
    private fun listener(token: AccessToken, groupType: String): MutableList<CommonMessageResponseEntity> {
        val heard = mutableListOf<CommonMessageResponseEntity>()
        MessageBackend.signIn(token)
        val bob = WsManager.Builder().needReconnect(false).build().also { sockets.add(it) }
        bob.startConnect(); MessageBackend.waitFor { bob.isWsConnected }
        bob.setWsStatusListener(object : WsStatusListener() {
            override fun <T> onMessage(text: String?, data: T) { (data as? CommonMessageResponseEntity)?.takeIf { it.type.startsWith("say_to") }?.let { heard.add(it) } }
        })
        bob.sendMessage("{\"type\":\"join_group\",\"group_type\":\"$groupType\"}")
        return heard
    }

    @Test
    fun anonymousRoomShowsMyRoomNameNotMine() {
        val (ann, _) = MessageBackend.account("anonann")
        val (_, bobToken) = MessageBackend.account("anonbob")
        val heard = listener(bobToken, "anonymous")
        appSocket(ann)
        val room = open(ChatRoomAnonymousFragment())
        MessageBackend.waitFor { room.imGroupId.isNotEmpty() && GetAnonymousChatNameManger.getInstance().anonymousName.isNotEmpty() }
        room.view!!.findViewById<EditText>(R.id.etInput).setText("Who am I")
        StandIn.tap(room.view!!.findViewById(R.id.btnSend))
        MessageBackend.waitFor { heard.isNotEmpty() }

        val said = heard.single()
        assertEquals("Who am I", said.message)
        assertEquals(GetAnonymousChatNameManger.getInstance().anonymousName, said.fromName)
        assertNotEquals("anonann", said.fromName)
    }

    @Test
    fun mensRoomShowsOnlyMensMessages() {
        val server = MessageBackend.server
        val (man, _) = MessageBackend.account("roomman")
        val (woman, _) = MessageBackend.account("roomwoman")
        synchronized(server.lock) {
            man.profile["gender"] = 2; woman.profile["gender"] = 1
            server.deliver(woman, null, "male", mapOf("type" to "say_to_group", "message" to "From a woman"))
            server.deliver(man, null, "male", mapOf("type" to "say_to_group", "message" to "From a man"))
        }
        appSocket(man)
        val room = open(ChatRoomMaleFragment())
        MessageBackend.waitFor { room.rows().isNotEmpty() }
        // (Other tests' men may have spoken in the room too.)
        assertTrue("From a man" in room.rows())
        assertFalse("From a woman" in room.rows())
    }
}
