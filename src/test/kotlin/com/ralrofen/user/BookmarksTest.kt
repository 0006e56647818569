/*
 * Sets up data through ApiService: one member posts a story in the thingsRecommendToCommunity
 * category, a second signs in, finds it and subscribes to it, then opens BookmarkListActivity by
 * route. The first test unmarks the row and expects both the server's subscribe list and the
 * adapter to be empty. The second test expects the row's badge group to show exactly one badge for
 * a writer created with verified set to 1.
 */
package com.ralrofen.user

import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.net.ApiService
import com.ralrofen.user.activity.BookmarkListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** The saved list shows the stories a member bookmarked; unmarking one drops it on the server. */
@RunWith(RobolectricTestRunner::class)
class BookmarksTest {
    /**
     * Both the writer's post and the list queries use this category.
     */
    private val category = "thingsRecommendToCommunity"

    /**
     * Reads the signed-in member's subscribed stories, page 1 with offset 20, and blockingFirst
     * makes the call synchronous.
     */
    private fun marked() = ApiService.api.getMoreInfoList(category, offset = 20, page = 1, type = "subscribe").blockingFirst().data!!

    @Test
    fun listsAndUnmarksASavedStory() {
        val writer = UserBackend.signIn("lena")
        ApiService.api.updateMoreInfo(mapOf("categoryName" to category, "moreInfoData[content]" to "Try the night market.")).blockingFirst()
        UserBackend.signIn("marc")
        val story = ApiService.api.getMoreInfoList(category, offset = 20, page = 1).blockingFirst().data!!.first { it.content == "Try the night market." }
        // Subscribing takes the story's categoryId as text together with the writer's id.
        ApiService.api.moreInfoSubscribe(story.categoryId.toString(), writer.id).blockingFirst()
        ARouter.getInstance().build("/user/bookMark").navigation()
        val page = StandIn.next(BookmarkListActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.rv_list)
        StandIn.until { list.adapter?.itemCount == 1 }
        // The page loads at its start and again on resume while empty: the later answer would put the row back.
        StandIn.settle()
        // The list is measured and laid out at 1080 by 2000 by hand, so that position 0 has a view
        // holder to tap.
        list.measure(0, 0); list.layout(0, 0, 1080, 2000)
        StandIn.tap(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.iv_bookmark))
        // The unmark reaches the server only after the tap, so the check waits for the subscribe
        // list to empty.
        StandIn.until { marked().isEmpty() }
        assertEquals(0, marked().size)
        assertEquals(0, list.adapter?.itemCount)
    }

    /** A saved story's row shows its writer's badges: a verified writer's photo badge. */
    @Test
    fun showsTheWritersBadges() {
        // The writer is created with verified set to 1, the property the single expected badge
        // rests on.
        val writer = UserBackend.signIn("lena", "verified" to 1)
        ApiService.api.updateMoreInfo(mapOf("categoryName" to category, "moreInfoData[content]" to "Bring a lantern.")).blockingFirst()
        UserBackend.signIn("marc")
        val story = ApiService.api.getMoreInfoList(category, offset = 20, page = 1).blockingFirst().data!!.first { it.content == "Bring a lantern." }
        ApiService.api.moreInfoSubscribe(story.categoryId.toString(), writer.id).blockingFirst()
        ARouter.getInstance().build("/user/bookMark").navigation()
        val list = StandIn.next(BookmarkListActivity::class.java).findViewById<RecyclerView>(R.id.rv_list)
        StandIn.until { list.adapter?.itemCount == 1 }
        StandIn.settle()
        list.measure(0, 0); list.layout(0, 0, 1080, 2000)
        // The badges are read from the row's certified_icon group only after the manual layout, so
        // that position 0 has a holder.
        val badges = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.ViewGroup>(R.id.certified_icon)
        assertTrue(badges.isShown && badges.childCount == 1)
    }
}
