/*
 * Robolectric tests of the main screen, each one starting with StandIn.launch and signing in a
 * member added through Members. The backend is started once for the whole class. One test opens
 * MainActivity through the "/main/mainTab" route and taps its bottom tabs. The push tests build a
 * string map; the chat test passes it to MainActivity as its launch extra, and the other two put
 * it into a Bundle, wrap it in a RemoteMessage and hand it straight to
 * FCMFirebaseInstanceIDService.onMessageReceived. The notifications shown are then read from the
 * shadow NotificationManager.
 */
package com.ralrofen.main

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.alibaba.android.arouter.launcher.ARouter
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import com.ralrofen.common.FCMFirebaseInstanceIDService
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.discover.Members
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.main.activity.MainActivity
import com.ralrofen.message.activity.ChatActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.StandIn

/** The main screen's bottom tabs switch its pages; a push the app receives is shown, and a chat push opens the chat from the main screen. */
@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @Test
    fun tabsSwitchThePages() {
        StandIn.launch()
        Members.signIn(Members.add("ida"))
        // The route starts MainActivity, and StandIn.next hands back the started instance.
        ARouter.getInstance().build("/main/mainTab").navigation()
        val main = StandIn.next(MainActivity::class.java)
        val menu = main.findViewById<BottomNavigationView>(com.ralrofen.main.R.id.navigation).menu
        // Comparing `?.isVisible` with true makes an item missing from the menu fail the assertion
        // rather than throw.
        listOf(R.id.navigation_spark, R.id.navigation_message, R.id.navigation_contacts, R.id.navigation_profile)
            .forEach { assertEquals(true, menu.findItem(it)?.isVisible) }
        val pager = main.findViewById<ViewPager2>(com.ralrofen.main.R.id.viewPager)
        // The pager's indices do not follow the order of the menu list above: contacts is page 3
        // and messages is page 2.
        StandIn.tap(main.findViewById<View>(R.id.navigation_contacts))
        assertEquals(3, pager.currentItem)
        // Tapping back to a lower tab checks that the pager also switches in the other direction.
        StandIn.tap(main.findViewById<View>(R.id.navigation_message))
        assertEquals(2, pager.currentItem)
    }

    @Test
    fun chatPushOpensTheChatWithTheSender() {
        StandIn.launch()
        val sender = Members.add("jon")
        Members.signIn(Members.add("kim"))
        // The "extra" value is itself JSON that holds the sender's userId, a roomId and userName,
        // nested inside the push map.
        val push = hashMapOf("type" to "Message", "extra" to JsonUtil.toJson(mapOf("userId" to sender.id, "roomId" to "r1", "userName" to "jon")))
        val app = RuntimeEnvironment.getApplication()
        // hashMapOf gives a HashMap, which is Serializable, so putExtra takes the map as one
        // extra; setup() drives the activity through create, start and resume.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("extra", push)).setup().get()
        // The stand-in's new member also has an unfinished profile: the chat comes among the pages it opens.
        val chat = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == ChatActivity::class.java.name }
        // The chat page receives the sender as a JSON ListUserEntity under this key.
        assertEquals(sender.id, JsonUtil.fromJson(chat.getStringExtra("chat_user_item_data_key"), ListUserEntity::class.java)!!.userId)
        // Opening the chat from a push also selects the Messages tab.
        assertEquals(R.id.navigation_message, main.findViewById<BottomNavigationView>(com.ralrofen.main.R.id.navigation).selectedItemId)
    }

    @Test
    fun aReceivedPushIsShownAndOpensTheMainScreen() {
        StandIn.launch()
        Members.signIn(Members.add("lou"))
        val push = mapOf("type" to "Message", "title" to "lou", "message" to "Hello there", "extra" to "{}")
        // A new service instance is called directly, with every push field put into the bundle as
        // a string.
        FCMFirebaseInstanceIDService().onMessageReceived(RemoteMessage(Bundle().apply { push.forEach { (k, v) -> putString(k, v) } }))
        val app = RuntimeEnvironment.getApplication()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "Hello there" }
        // The notification's tap intent must name MainActivity and carry the whole push map back
        // as "extra"; the Pair comparison checks both at once.
        val opens = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name to push, opens.component?.className to opens.getSerializableExtra("extra"))
    }

    /** Pushes whose sender's avatar is gone from the server (it fails to load) are each shown. */
    @Test
    fun pushesWhoseAvatarFailsToLoadAreEachShown() {
        StandIn.launch()
        Members.signIn(Members.add("max"))
        val texts = listOf("Hi from ann", "Hi from bea")
        texts.forEach { text ->
            val push = mapOf("type" to "Message", "message" to text, "extra" to JsonUtil.toJson(mapOf("avatarUrl" to StandIn.server.url("gone"))))
            FCMFirebaseInstanceIDService().onMessageReceived(RemoteMessage(Bundle().apply { push.forEach { (k, v) -> putString(k, v) } }))
        }
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // Only the texts this test sent are counted, so other notifications cannot change the
        // count.
        fun shown() = notifications.allNotifications.mapNotNull { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() }.filter { it in texts }
        // The notifications are shown after the avatar load, so the test waits until both texts
        // are present.
        StandIn.until { shown().size == 2 }
        // The texts are compared sorted because the order in which they are shown is not fixed;
        // the expected list is already in sorted order.
        assertEquals(texts, shown().sorted())
    }
}
