/*
 * Seeds a moment by a member who is signed in, plus another account's like of it, straight into
 * the server's maps under its lock. The test then builds the likers activity with the moment's id
 * as the "key_timeline_id" extra and waits for the first row to bind its name. It checks that name
 * against the liker's profile username.
 */
package com.ralrofen.moment

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.moment.ui.liker.MomentLikerActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.StandIn

/** A moment's likers page lists the member who liked it. */
@RunWith(RobolectricTestRunner::class)
class MomentLikerTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @Test
    fun likersPageShowsWhoLiked() {
        val server = MomentBackend.server
        val fan = StandIn.account("fan${server.nextId()}@example.com")
        // The author is signed in on the app, but the fan is only created and never signs in.
        val me = MomentBackend.signIn("author")
        val id = server.nextId()
        synchronized(server.lock) {
            server.timelines[id] = linkedMapOf("timelineId" to id, "userId" to me.id, "timelineDescr" to "Hello", "timelineType" to "5",
                "timelineDate" to backend.now(), "attachments" to emptyList<Any>())
            // A like is keyed by the pair of moment id and member id, and its value is the time of
            // the like.
            server.timelineLikes[id to fan.id] = backend.now()
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), MomentLikerActivity::class.java).putExtra("key_timeline_id", id)
        val page = Robolectric.buildActivity(MomentLikerActivity::class.java, intent).setup().get()
        val list = page.findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)
        // The check waits for both a row count and a bound name view, because items can arrive
        // before row 0 is laid out.
        StandIn.until { (list.adapter?.itemCount ?: 0) > 0 && list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.name) != null }
        val name = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.name).text.toString()
        // Both sides are uppercased, so a display that changes the name's case still passes.
        assertEquals(fan.profile["username"].toString().uppercase(), name.uppercase())
    }
}
