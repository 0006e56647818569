package com.ralrofen.agora

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.AgoraCallVideoSignalStatus
import com.ralrofen.common.data.entity.SendAgoraSignalMessageEntity
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.activity.ChatActivity
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.fragment.ConversationAndUnreadMessageFragment
import com.ralrofen.common.manager.UserManager
import ok.WsManager
import ok.listener.WsStatusListener
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/**
 * Job 140: the call image of a chat (a first call, no earlier call in it) calls the match: the invitation reaches
 * their socket through the app's own socket.
 */
@RunWith(RobolectricTestRunner::class)
class VideoCallTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    private fun token(id: String) = AccessToken().apply { accessToken = StandIn.server.grant(StandIn.server.accounts[id]!!)["access_token"] as String }

    @Suppress("UNCHECKED_CAST")
    private fun <T> RecyclerView.rows() = adapter as BaseQuickAdapter<T, *>

    @Test
    fun callImageOfTheChatInvitesTheMatchOverTheSocket() {
        val alice = StandIn.account("alice.call@example.org").apply { profile["member"] = 1 }
        val bob = StandIn.account("bob.call@example.org")
        synchronized(StandIn.server.lock) { StandIn.server.deliver(bob, alice.id, null, mapOf("message" to "Call me?")) }

        val signals = mutableListOf<SendAgoraSignalMessageEntity>()
        UserManager.instance.accessToken = token(bob.id)
        val bobSocket = WsManager.Builder().needReconnect(false).build().apply { startConnect() }
        bobSocket.setWsStatusListener(object : WsStatusListener() {
            override fun <T> onMessage(text: String?, data: T) {
                if (text!!.contains("call_status")) signals.add(JsonUtil.fromJson(text, SendAgoraSignalMessageEntity::class.java))
            }
        })
        StandIn.until { bobSocket.isWsConnected }

        // Alice, with a plan, signed in: the main screen starts the socket and the call kit (need_video_chat).
        val main = StandIn.main(alice)
        StandIn.until { WsManager.getDefault()?.isWsConnected == true }
        val tab = StandIn.tab(main, com.ralrofen.main.R.id.navigation_message)
        fun pages(f: Fragment): List<Fragment> = f.childFragmentManager.fragments.flatMap { listOf(it) + pages(it) }
        StandIn.until { pages(tab).any { it is ConversationAndUnreadMessageFragment && it.view != null } }
        val list = pages(tab).first { it is ConversationAndUnreadMessageFragment }.requireView()
        val people = list.findViewById<RecyclerView>(com.ralrofen.message.R.id.rv_list).rows<ChatUsersListEntity>()
        StandIn.until { people.data.any { it.userId == bob.id } }
        people.getOnItemClickListener()!!.onItemClick(people, list, people.data.indexOfFirst { it.userId == bob.id })

        val call = StandIn.next(ChatActivity::class.java).findViewById<View>(com.ralrofen.message.R.id.img_trtc)
        assertEquals(View.VISIBLE, call.visibility)
        StandIn.tap(call)
        StandIn.until { signals.isNotEmpty() }

        val invite = JsonUtil.fromJson(signals.single().x_info, AgoraCallVideoSignalStatus::class.java)
        assertEquals(alice.id, invite.fromUid)
        assertEquals(bob.id, invite.toUid)
        bobSocket.stopConnect()
        WsManager.getDefault()?.stopConnect()
    }
}
