/*
 * Covers two boards that save a member's text through an edit page and then list it. The wish test
 * waits for the edit page's loading view to show content before typing, saves, then checks the
 * stored entry and the board opened at the start. The quote test also stores an author and waits
 * for the edit page to close. It then reopens the list to check the quoted text and the author
 * line. rows casts either list's adapter to the story entity type both boards use.
 */
package com.ralrofen.module_center

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.boards
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.discover.MemberTest
import com.ralrofen.module_center.quotes.QuotesEditActivity
import com.ralrofen.module_center.quotes.QuotesListActivity
import com.ralrofen.module_center.wish.EditMyWishActivity
import com.ralrofen.module_center.wish.MyWishListActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** A member writes a life wish and a quote with its author; both are stored and listed. */
@RunWith(RobolectricTestRunner::class)
class LifeWishQuotesTest : MemberTest() {
    @Suppress("UNCHECKED_CAST")
    private fun rows(list: RecyclerView) = list.adapter as BaseQuickAdapter<MoreInfoStoryEntity, *>

    @Test
    fun writesAWish() {
        val me = Center.signIn("wim")
        val wish = "To sail around the islands with someone who laughs at my jokes."
        val board = Center.open(41, MyWishListActivity::class.java)
        StandIn.tap(board.findViewById(R.id.tv_add))
        val edit = StandIn.next(EditMyWishActivity::class.java)
        val loading = edit.findViewById<DataLoadingView>(R.id.dataLoading)
        StandIn.until { loading.currentState == DataLoadingView.TYPE_CONTENT }
        // The content field's id comes from the moment module's resources, not this module's R.
        edit.findViewById<EditText>(com.ralrofen.moment.R.id.et_content).setText(wish)
        StandIn.tap(Boards.labelled(edit.window.decorView, edit.getString(com.ralrofen.common.R.string.label_save_up))!!)

        // Stories are keyed by board name and author, here "my_wish" and this member's id.
        assertEquals(wish, Boards.stored { Boards.server.boards.stories["my_wish" to me.id]?.get("content") })
        val list = rows(board.findViewById(R.id.dataList))
        // The board opened before editing is the one checked, so it must pick up the new wish
        // without being reopened.
        StandIn.until { list.data.isNotEmpty() }
        assertEquals(listOf(wish), list.data.map { it.content })
    }

    @Test
    fun writesAQuoteWithItsAuthor() {
        val me = Center.signIn("quinn")
        val quote = "The best way to find out if you can trust somebody is to trust them."
        val board = Center.open(19, QuotesListActivity::class.java)
        StandIn.tap(board.findViewById(R.id.tv_add))
        val edit = StandIn.next(QuotesEditActivity::class.java)
        edit.findViewById<EditText>(R.id.ce_text).setText(quote)
        edit.findViewById<EditText>(R.id.et_author).setText("Ernest Hemingway")
        StandIn.tap(Boards.labelled(edit.window.decorView, edit.getString(com.ralrofen.common.R.string.label_save_down))!!)

        val stored = Boards.stored { Boards.server.boards.stories["favorite_quotes" to me.id] }!!
        // The edit screen hands its saved row to the list when the answer is in, then closes.
        StandIn.until { edit.isFinishing }
        // The author is stored as smallerContent, next to the quote in content.
        assertEquals(quote to "Ernest Hemingway", synchronized(Boards.server.lock) { stored["content"] to stored["smallerContent"] })
        val again = Center.open(19, QuotesListActivity::class.java)
        val list = again.findViewById<RecyclerView>(R.id.rv_list)
        // The list shows the quote wrapped in double quotes, so the displayed content is the
        // stored text plus those two characters.
        StandIn.until { rows(list).data.any { it.content == "\"$quote\"" } }
        assertEquals(listOf("\"$quote\""), rows(list).data.map { it.content })
        // The expected author line is built from the same quotes_author format string the row
        // uses.
        assertEquals(again.getString(R.string.quotes_author, "Ernest Hemingway"),
            Boards.row(list, 0).findViewById<TextView>(R.id.tv_quotes_author).text.toString())
    }
}
