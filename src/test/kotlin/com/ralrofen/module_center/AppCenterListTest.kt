/*
 * Tests the App Center tab through the in-process server. Center.tab opens the tab with the given
 * id and title pairs, and row finds a child view in an app's row by its title. Each test adds,
 * edits, reviews or likes through the screens. It then waits until the server's stored state, and
 * where checked the app's AppCenterManager copy, match what was done.
 */
package com.ralrofen.module_center

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.center
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.AppCenterReviewEntity
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.discover.MemberTest
import com.ralrofen.discover.Members
import com.willy.ratingbar.ScaleRatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** The App Center tab keeps a member's own apps, and its features are rated and the reviews liked. */
@RunWith(RobolectricTestRunner::class)
class AppCenterListTest : MemberTest() {
    /**
     * A getter, so each use reads Members.server at that moment instead of a value cached when the
     * test object was built.
     */
    private val server get() = Members.server

    /**
     * Looks the title up in the adapter's data and returns the view with the given id from that
     * row's holder. A title missing from the list gives index -1, and the !! then fails the test.
     */
    private fun row(page: AppCenterFragment, title: String, id: Int): View {
        val list = page.requireView().findViewById<RecyclerView>(R.id.app_list)
        val index = (list.adapter as AppCenterAdapter).data.indexOfFirst { it.title == title }
        return list.findViewHolderForAdapterPosition(index)!!.itemView.findViewById(id)
    }

    @Test
    fun anAddedAppIsStoredAndTheEditorSavesTheList() {
        val me = Center.signIn("ada")
        val page = Center.tab(3 to "Help Desk", 11 to "Joke Corner")

        // Adding Joke Corner should store its id 11 on the server and list it in the my-apps
        // strip.
        StandIn.tap(row(page, "Joke Corner", R.id.add))
        StandIn.until { "Joke Corner" in Center.texts(page.requireView().findViewById(R.id.my_app_list)) }
        assertEquals(listOf(11), server.center.myApps[me.id])
        assertTrue("Joke Corner" in Center.texts(page.requireView().findViewById(R.id.my_app_list)))

        StandIn.tap(page.requireView().findViewById(R.id.edit))
        val editor = StandIn.next(EditAppCenterActivity::class.java)
        // The added app is the only entry in the editor, so it sits at position 0.
        StandIn.tap(editor.findViewById<RecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.appDelete))
        // The save button is matched by label_save_up in upper case, which is how the editor shows
        // it.
        StandIn.tap(Center.views(editor.window.decorView).first { (it as? TextView)?.text?.toString() == editor.getString(com.ralrofen.common.R.string.label_save_up).uppercase() })
        // The server stores the list before its answer reaches the app, which then empties its own copy.
        StandIn.until { server.center.myApps[me.id]?.isEmpty() == true && AppCenterManager.instance.myAppList.isEmpty() }
        assertEquals(emptyList<Int>(), server.center.myApps[me.id])
        assertEquals(emptyList<Any>(), AppCenterManager.instance.myAppList)
    }

    @Test
    fun pageDotsGrowWithTheAddedApps() {
        Center.signIn("cai")
        // The seven apps are added one at a time. The wait after each tap lets the manager's list
        // reach exactly i + 1 entries before the next tap.
        val apps = listOf(3, 5, 6, 8, 11, 12, 13).map { it to "App $it" }
        val page = Center.tab(*apps.toTypedArray())
        apps.forEachIndexed { i, (id, title) ->
            StandIn.tap(row(page, title, R.id.add))
            StandIn.until { AppCenterManager.instance.myAppList.size == i + 1 }
        }
        // Seven apps make three pages of three, each page a dot as wide as two dot widths.
        val dots = page.requireView().findViewById<View>(R.id.scrolling_pager_indicator)
        // 3 pages × 2 dot widths × 6 dp, scaled by density. At a density of 1 that is 36 px, and
        // toInt drops any fraction.
        val width = (3 * 2 * 6 * dots.resources.displayMetrics.density).toInt()
        StandIn.until { dots.width == width }
        assertEquals(width, dots.width)
    }

    @Test
    fun aReviewIsStoredShownAndLiked() {
        val me = Center.signIn("bea")
        val page = Center.tab(3 to "Help Desk", 11 to "Joke Corner")

        StandIn.tap(row(page, "Help Desk", R.id.tvWriteComment))
        val rate = StandIn.next(RateAppCenterActivity::class.java)
        rate.findViewById<ScaleRatingBar>(R.id.simpleRatingBar).rating = 4f
        rate.findViewById<EditText>(R.id.etContent).setText("Quick answers")
        StandIn.tap(Center.views(rate.window.decorView).first { (it as? TextView)?.text?.toString() == rate.getString(com.ralrofen.common.R.string.label_post) })
        StandIn.until { server.center.reviews.values.any { it["userId"] == me.id } }
        // itemId comes back as the string "3", while score is the number 4, so the expected list
        // uses the types the server stores.
        assertEquals(listOf("3", 4, "Quick answers"), server.center.reviews.values.single { it["userId"] == me.id }.let { listOf(it["itemId"], it["score"], it["content"]) })

        StandIn.tap(row(page, "Help Desk", R.id.clickRateView))
        val reviews = StandIn.next(AppCenterReviewListActivity::class.java)
        val list = reviews.findViewById<RecyclerView>(R.id.recycler)
        val shown = list.adapter as BaseQuickAdapter<*, *>
        StandIn.until { shown.data.any { (it as AppCenterReviewEntity).content == "Quick answers" } }
        assertEquals(setOf("Quick answers"), shown.data.map { (it as AppCenterReviewEntity).content }.toSet())
        // Boards.row is given headerLayoutCount so that any header rows are skipped and the first
        // review row is tapped.
        StandIn.tap(Boards.row(list, shown.headerLayoutCount).findViewById(R.id.ic_like))
        StandIn.until { server.center.reviewVotes.isNotEmpty() }
        // The vote set must hold exactly one pair of the review's id and the voter, so one tap
        // records one vote.
        assertEquals(setOf(server.center.reviews.values.single { it["userId"] == me.id }["reviewId"] to me.id), server.center.reviewVotes)
    }
}
