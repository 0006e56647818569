/*
 * Robolectric tests that open each chat room from the Messages tab and check what it shows and
 * carries. MessageBackend.room signs a member in, picks the room from the rooms menu and returns
 * the resumed room fragment. For rooms with a second member, listener gives Bob a socket of his
 * own that joins the room by group type and collects what is said there. Other members' messages
 * are pushed in through server.deliver while holding server.lock. Every socket a test opens goes
 * into sockets so that close can stop it after the test.
 */
package com.ralrofen.message

import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.Account
import com.bumptech.glide.request.Request
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.fragment.ChatRoomAnonymousFragment
import com.ralrofen.message.fragment.ChatRoomCommonFragment
import com.ralrofen.message.fragment.ChatRoomMaleFragment
import com.ralrofen.message.fragment.ChatRoomMillionaireFragment
import com.ralrofen.payment.activity.PaymentActivity
import com.ralrofen.profile.activity.UserProfileActivity
import com.ralrofen.setting.SettingBackend
import com.ralrofen.user.UserBackend
import com.ralrofen.user.activity.ManagePhotoActivity
import com.ralrofen.user.addTile
import com.ralrofen.user.uploadOne
import ok.WsManager
import ok.listener.WsStatusListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.StandIn

/**
 * Each room picked from the Messages tab's rooms: the public room carries a message to the others
 * in it, and a tap on another sender's avatar opens his profile; the anonymous room shows my room name, not my own;
 * the men's room shows men only; the millionaires' room opens to a member whose income is verified.
 */
@RunWith(RobolectricTestRunner::class)
class ChatRoomTest {
    /**
     * This holds Bob's listener socket and the app's default socket, which room adds, so that
     * close can call stopConnect on each one after every test.
     */
    private val sockets = mutableListOf<WsManager>()

    @After
    fun close() = sockets.forEach { it.stopConnect() }

    /**
     * This passes sockets on so that room can record the app's socket there. Because main defaults
     * to StandIn.main(a), the room opens on a fresh main screen for a.
     */
    private fun <T : Fragment> open(a: Account, title: Int, type: Class<T>): T = MessageBackend.room(a, title, type, sockets)

    /**
     * This gives the message text of every item in rv_list in adapter order, using roomMessages.
     * The call to view!! throws if the fragment has no view yet.
     */
    private fun ChatRoomCommonFragment.rows() = view!!.findViewById<RecyclerView>(R.id.rv_list).roomMessages()

    @Test
    fun roomMessageReachesAnotherMemberInTheRoom() {
        val (ann, _) = MessageBackend.account("roomann")
        val (bob, bobToken) = MessageBackend.account("roombob")
        // listener sets UserManager.accessToken to Bob's token before it builds his socket. It
        // therefore has to run before open brings up Ann's screen.
        val heard = listener(bobToken, "common")

        val room = open(ann, R.string.label_chat_room, ChatRoomCommonFragment::class.java)
        // Typing waits until the room has its group id, so the send goes to a room the fragment
        // has already joined.
        MessageBackend.waitFor { room.imGroupId.isNotEmpty() }
        room.view!!.findViewById<EditText>(R.id.etInput).setText("Hello room")
        StandIn.tap(room.view!!.findViewById(R.id.btnSend))
        // The test waits for both Bob's socket and Ann's own list. Waiting for only one of them
        // could let an assertion below run before the other side had the message.
        MessageBackend.waitFor { heard.isNotEmpty() && room.rows().isNotEmpty() }

        // single() fails if Bob heard more than one say_to message, so the room must carry the
        // text exactly once.
        assertEquals("Hello room", heard.single().message)
        assertEquals(ann.id, heard.single().fromUid)
        // This compares whole lists, so Ann's list must hold her line and nothing else.
        assertEquals(listOf("Hello room"), room.rows())
        // Bob answers; a tap on his avatar opens his profile.
        synchronized(MessageBackend.server.lock) { MessageBackend.server.deliver(bob, null, "common", mapOf("type" to "say_to_group", "message" to "Hi Ann")) }
        val list = room.view!!.findViewById<RecyclerView>(R.id.rv_list)
        // roomRow returns null until the row has a laid-out view holder, so the tap waits for it.
        MessageBackend.waitFor { list.roomRow("Hi Ann") != null }
        StandIn.tap(list.roomRow("Hi Ann")!!.findViewById(R.id.imgAvatar))
        assertEquals(bob.id, StandIn.started(UserProfileActivity::class.java).getStringExtra("profile_user_id"))
    }

    @Test
    fun myMessageOfANewerKindShowsWithoutOpeningThePaywall() {
        val (ann, _) = MessageBackend.account("roomnewer")
        val room = open(ann, R.string.label_chat_room, ChatRoomCommonFragment::class.java)
        MessageBackend.waitFor { room.imGroupId.isNotEmpty() }
        // Sent from a newer app on another of her phones: a kind of message this one does not know.
        synchronized(MessageBackend.server.lock) { MessageBackend.server.deliver(ann, null, "common", mapOf("type" to "say_to_group", "type_id" to 999, "message" to "New kind")) }
        val list = room.view!!.findViewById<RecyclerView>(R.id.rv_list)
        MessageBackend.waitFor { list.roomRow("New kind") != null }
        // settle lets pending main-thread work run, so a paywall started after the row appears
        // would still be recorded before the check.
        StandIn.settle()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // generateSequence stops at the first null from nextStartedActivity. It therefore walks
        // every activity started so far, and any PaymentActivity among them fails the test.
        assertFalse(generateSequence { app.nextStartedActivity }.any { it.component?.className == PaymentActivity::class.java.name })
    }

    /** Bob's socket, in the room of [groupType]; what is said there lands in the returned list. */
    private fun listener(token: AccessToken, groupType: String): MutableList<CommonMessageResponseEntity> {
        val heard = mutableListOf<CommonMessageResponseEntity>()
        MessageBackend.signIn(token)
        // needReconnect(false) keeps this socket from reconnecting by itself. Adding it to sockets
        // lets close stop it.
        val bob = WsManager.Builder().needReconnect(false).build().also { sockets.add(it) }
        // The status listener and the join frame are only set up once the socket reports that it
        // is connected.
        bob.startConnect(); MessageBackend.waitFor { bob.isWsConnected }
        bob.setWsStatusListener(object : WsStatusListener() {
            // Frames whose data is not a CommonMessageResponseEntity cast to null and are dropped.
            // Of the rest, only types starting with say_to are kept, which includes say_to_group.
            override fun <T> onMessage(text: String?, data: T) { (data as? CommonMessageResponseEntity)?.takeIf { it.type.startsWith("say_to") }?.let { heard.add(it) } }
        })
        // groupType chooses the room that Bob joins, for example "common" or "anonymous".
        bob.sendMessage("{\"type\":\"join_group\",\"group_type\":\"$groupType\"}")
        return heard
    }

    /** Once the anonymous room has its id and my room name, [text] is sent there and reaches [heard]. */
    private fun ChatRoomAnonymousFragment.say(text: String, heard: List<CommonMessageResponseEntity>) {
        // Both the group id and the anonymous room name must be non-empty before typing, so the
        // message goes out under the room name.
        MessageBackend.waitFor { imGroupId.isNotEmpty() && GetAnonymousChatNameManger.getInstance().anonymousName.isNotEmpty() }
        view!!.findViewById<EditText>(R.id.etInput).setText(text)
        StandIn.tap(view!!.findViewById(R.id.btnSend))
        // This uses any rather than single, because heard can already hold earlier lines, as in
        // the next-member test.
        MessageBackend.waitFor { heard.any { it.message == text } }
    }

    /** Ann has a main photo, uploaded on the Me tab; Bob, opening the room after her, finds her row without her photo. */
    @Test
    fun anonymousRoomShowsMyRoomNameNotMine() {
        val (ann, _) = MessageBackend.account("anonann")
        val (bob, bobToken) = MessageBackend.account("anonbob")
        val heard = listener(bobToken, "anonymous")
        val main = StandIn.main(ann)
        // Tapping iv_avatar on the profile tab opens ManagePhotoActivity, which the next line
        // picks up.
        StandIn.tap(StandIn.tab(main, com.ralrofen.common.R.id.navigation_profile).requireView().findViewById(com.ralrofen.user.R.id.iv_avatar))
        UserBackend.uploadOne(UserBackend.addTile(StandIn.next(ManagePhotoActivity::class.java).findViewById(com.ralrofen.user.R.id.rv_photos)))
        // The test polls Ann's server profile under the lock until the upload has given her an
        // avatar.
        StandIn.until { synchronized(MessageBackend.server.lock) { ann.profile["avatar"] != null } }
        // Passing main makes the room open on the screen that already holds Ann's session instead
        // of a new one.
        MessageBackend.room(ann, R.string.label_anonymous_chat_room, ChatRoomAnonymousFragment::class.java, sockets, main).say("Who am I", heard)

        val said = heard.single()
        assertEquals("Who am I", said.message)
        assertEquals(GetAnonymousChatNameManger.getInstance().anonymousName, said.fromName)
        // account sets the profile username to the given name, so "anonann" is the name the room
        // must not show.
        assertNotEquals("anonann", said.fromName)
        val list = open(bob, R.string.label_anonymous_chat_room, ChatRoomAnonymousFragment::class.java).requireView().findViewById<RecyclerView>(R.id.rv_list)
        fun avatar() = list.roomRow("Who am I")?.findViewById<ImageView>(R.id.imgAvatar)
        // The Glide Request is read from the view's tag. While there is no row, no view or no
        // Request, the value is null, which is not false, so the wait goes on until a load has
        // finished.
        StandIn.until { (avatar()?.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as? Request)?.isRunning == false }
        // Once the load has finished, the avatar holds no BitmapDrawable, so Ann's photo was not
        // drawn for Bob.
        assertFalse(avatar()!!.drawable is BitmapDrawable)
    }

    /** Ann signs out in the settings; Cat, signing in next on the welcome screen it opens, speaks in the anonymous room by her own room name. */
    @Test
    fun nextMemberInTheAnonymousRoomGoesByHerOwnRoomName() {
        val (ann, _) = MessageBackend.account("anonfirst")
        val (cat, _) = MessageBackend.account("anonnext")
        // A third account only listens, so both Ann's and Cat's messages land in the same list.
        val heard = listener(MessageBackend.account("anonear").second, "anonymous")
        open(ann, R.string.label_anonymous_chat_room, ChatRoomAnonymousFragment::class.java).say("First here", heard)
        // signOut's result is passed to StandIn.signIn, so Cat signs in on the screen that Ann's
        // sign-out leaves open.
        StandIn.signIn(cat, SettingBackend.signOut())
        MessageBackend.room(cat, R.string.label_anonymous_chat_room, ChatRoomAnonymousFragment::class.java, sockets, StandIn.main()).say("Next here", heard)

        // The destructuring needs at least two heard messages, taken in the order they arrived:
        // Ann's first, then Cat's.
        val (first, next) = heard.map { it.fromUid to it.fromName }
        assertEquals(listOf(ann.id, cat.id), listOf(first.first, next.first))
        // The two room names must differ, so Cat does not inherit the name given to Ann.
        assertNotEquals(first.second, next.second)
        assertNotEquals("anonnext", next.second)
    }

    @Test
    fun mensRoomShowsOnlyMensMessages() {
        val server = MessageBackend.server
        val (man, _) = MessageBackend.account("roomman")
        val (woman, _) = MessageBackend.account("roomwoman")
        synchronized(server.lock) {
            // The gender values are set before delivery: 2 for the man and 1 for the woman.
            man.profile["gender"] = 2; woman.profile["gender"] = 1
            // Both messages go to the "male" group before the man opens the room, so the room's
            // list is what filters them.
            server.deliver(woman, null, "male", mapOf("type" to "say_to_group", "message" to "From a woman"))
            server.deliver(man, null, "male", mapOf("type" to "say_to_group", "message" to "From a man"))
        }
        val room = open(man, R.string.label_men_chat_room, ChatRoomMaleFragment::class.java)
        MessageBackend.waitFor { room.rows().isNotEmpty() }
        // (Other tests' men may have spoken in the room too.)
        assertTrue("From a man" in room.rows())
        assertFalse("From a woman" in room.rows())
    }

    @Test
    fun millionairesRoomOpensToAVerifiedIncome() {
        val server = MessageBackend.server
        val (rich, _) = MessageBackend.account("roomrich")
        synchronized(server.lock) {
            // Both income fields are set in the same locked block, before the message is delivered
            // and before the room opens.
            rich.profile["verifiedIncome"] = 1; rich.profile["verifiedIncomeType"] = 2
            server.deliver(rich, null, "millionaires", mapOf("type" to "say_to_group", "message" to "Sailing on Sunday"))
        }
        val room = open(rich, R.string.label_chat_room_millionaires, ChatRoomMillionaireFragment::class.java)
        MessageBackend.waitFor { "Sailing on Sunday" in room.rows() }
        assertTrue("Sailing on Sunday" in room.rows())
    }
}
