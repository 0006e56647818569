/*
 * Checks that a hashtag opens a page listing only the moments that carry it. Two moments by one
 * author are written straight into the server's timelines, and both have "#sunset" in their text.
 * Only the tagged one carries a hashtag record, which holds a fresh id and "sunset". A second
 * member opens the moments feed and taps the only link in the tagged row's text. The test then
 * waits for the hashtag page's list to fill and checks that it holds the tagged moment alone.
 */
package com.ralrofen.moment

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.moment.ui.merge.AllFragment
import com.ralrofen.moment.ui.tag.HashTagMomentActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** A hashtag tapped in a moment of the App Center's moments opens its page, which lists only the moments that carry that hashtag. */
@RunWith(RobolectricTestRunner::class)
class HashTagMomentTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @Test
    fun hashtagPageListsItsMomentsOnly() {
        val server = MomentBackend.server
        val author = StandIn.account("tagger${server.nextId()}@example.com")
        // Each nextId call gives a fresh value, so the two moments and the tag never share an id.
        val (tagged, plain, tag) = Triple(server.nextId(), server.nextId(), server.nextId())
        // The maps are filled under server.lock, so the server never reads a moment that is half
        // written.
        synchronized(server.lock) {
            listOf(tagged, plain).forEach { id ->
                server.timelines[id] = linkedMapOf("timelineId" to id, "userId" to author.id, "timelineDescr" to "Moment $id at #sunset", "timelineType" to "5",
                    "timelineDate" to backend.now(), "attachments" to emptyList<Any>(),
                    "hashtags" to if (id == tagged) listOf(linkedMapOf("id" to tag, "descr" to "sunset")) else emptyList())
            }
        }
        val feed = MomentBackend.center(StandIn.account("browser${server.nextId()}@example.com"), com.ralrofen.common.R.string.moments_upper, AllFragment::class.java)
        // The tagged row's text must hold exactly one ClickableSpan, because single() on the next
        // line throws on zero or on two.
        val content = MomentBackend.row(feed, tagged).findViewById<TextView>(R.id.tv_content)
        (content.text as Spanned).getSpans(0, content.text.length, ClickableSpan::class.java).single().onClick(content)
        val page = StandIn.next(HashTagMomentActivity::class.java)
        // The lambda looks the adapter up again each time, so it gives null until the page's list
        // exists and has a BaseQuickAdapter.
        val list = { page.findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)?.adapter as? BaseQuickAdapter<*, *> }
        StandIn.until { (list()?.data?.size ?: 0) > 0 }

        // The two texts are the same but for their ids, so only the hashtag record can keep the
        // plain moment off this list.
        assertEquals(listOf(tagged), list()!!.data.map { (it as TimeLineEntity).timelineId })
    }
}
