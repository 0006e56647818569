/*
 * Two scenarios for the community recommendations board. The first posts a tip, then reopens the
 * board to find it among any other members' rows. It opens the tip's detail page and taps the
 * bookmark, which adds the member to the story's followers on the server. The second clears the
 * board's stories on the server, lets the board load its empty answer, adds a tip and expects the
 * same board to show it alone. Stories are keyed by board name and member id, so each member has
 * at most one entry per board.
 */
package com.ralrofen.module_center

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import backend.boards
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.discover.MemberTest
import com.ralrofen.module_center.morestory.DetailMoreInfoActivity
import com.ralrofen.module_center.recommend.EditRecommendCommunityActivity
import com.ralrofen.module_center.recommend.RecommendCommunityActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** A member recommends something to the community; it is stored and listed, and its page follows it. */
@RunWith(RobolectricTestRunner::class)
class RecommendCommunityTest : MemberTest() {
    @Test
    fun recommendsSomething() {
        val me = Center.signIn("remy")
        val tip = "The Saturday farmers market by the river: great coffee and friendly faces."
        val board = Center.open(50, RecommendCommunityActivity::class.java)
        StandIn.tap(board.findViewById(R.id.tv_add))
        val edit = StandIn.next(EditRecommendCommunityActivity::class.java)
        edit.findViewById<EditText>(R.id.etContent).setText(tip)
        StandIn.tap(Boards.labelled(edit.window.decorView, edit.getString(com.ralrofen.common.R.string.label_save_down))!!)

        assertEquals(tip, Boards.stored { Boards.server.boards.stories["things_recommend_to_community" to me.id]?.get("content") })
        // A new board instance is opened so its list loads after the save.
        val list = Center.open(50, RecommendCommunityActivity::class.java).findViewById<RecyclerView>(R.id.dataList)
        @Suppress("UNCHECKED_CAST")
        val rows = list.adapter as BaseQuickAdapter<MoreInfoStoryEntity, *>
        StandIn.until { rows.data.isNotEmpty() }
        // Rows are filtered to this member because stories posted by other tests may still be on
        // the board.
        assertEquals(listOf(me.id to tip), rows.data.filter { it.userId == me.id }.map { it.userId to it.content })

        // Its page offers to follow it (the bookmark), which the server keeps.
        StandIn.tap(Boards.row(list, rows.headerLayoutCount + rows.data.indexOfFirst { it.userId == me.id }))
        val bookmark = StandIn.next(DetailMoreInfoActivity::class.java).findViewById<View>(R.id.iv_bookmark)
        assertTrue(bookmark.isShown)
        StandIn.tap(bookmark)
        // takeIf gives null until the member is among the followers, so the result is true only
        // once the bookmark is stored; a missing followers set fails the cast.
        assertEquals(true, Boards.stored { (Boards.server.boards.stories["things_recommend_to_community" to me.id]?.get("followers") as Set<*>).takeIf { me.id in it } }?.isNotEmpty())
    }

    @Test
    fun aFirstRecommendationShowsOnTheEmptyBoard() {
        Center.signIn("rosa")
        // The board as a fresh stand-in holds it: the recommendations earlier tests posted go.
        synchronized(Boards.server.lock) { Boards.server.boards.stories.keys.removeAll { it.first == "things_recommend_to_community" } }
        val tip = "The old library on Elm Street has a quiet reading garden open to everyone."
        val board = Center.open(50, RecommendCommunityActivity::class.java)
        @Suppress("UNCHECKED_CAST")
        val rows = board.findViewById<RecyclerView>(R.id.dataList).adapter as BaseQuickAdapter<MoreInfoStoryEntity, *>
        // With the empty first answer already in, a non-empty list can only come from a load after
        // the save.
        StandIn.settle() // the board's first answer, empty, is in
        StandIn.tap(board.findViewById(R.id.tv_add))
        val edit = StandIn.next(EditRecommendCommunityActivity::class.java)
        edit.findViewById<EditText>(R.id.etContent).setText(tip)
        StandIn.tap(Boards.labelled(edit.window.decorView, edit.getString(com.ralrofen.common.R.string.label_save_down))!!)
        StandIn.until { rows.data.isNotEmpty() }
        // Only the new tip is expected because the board's stories were cleared above.
        assertEquals(listOf(tip), rows.data.map { it.content })
    }
}
