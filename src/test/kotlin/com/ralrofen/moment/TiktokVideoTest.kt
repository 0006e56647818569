/*
 * Seeds two moments by one poster under the server's lock. One has type "5" and no attachments.
 * The other has type "18" and one attachment, whose URL and video URL both come from server.url of
 * its id. A viewer is signed in before the short-video activity is built. The test checks the
 * first page's text and that the page adapter's list holds only type "18" moments without the
 * plain one. It then posts a comment from that page's comment dialog and waits until both the
 * dialog and the server show it.
 */
package com.ralrofen.moment

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.moment.tiktok_video.activity.TiktokVideoActivity
import com.ralrofen.moment.tiktok_video.adapter.TiktokVideoPageAdapter
import com.ralrofen.moment.tiktok_video.dialog.TiktokCommentDialog
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** The short-video feed shows only video moments, and a comment posted on one shows in its comments. */
@RunWith(RobolectricTestRunner::class)
class TiktokVideoTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @Test
    fun videoFeedListsVideosAndTakesComments() {
        val server = MomentBackend.server
        val poster = StandIn.account("filmer${server.nextId()}@example.com")
        // Both ids are fresh, and the video's id is reused as its attachment's attachId.
        val (words, video) = server.nextId() to server.nextId()
        synchronized(server.lock) {
            server.timelines[words] = linkedMapOf("timelineId" to words, "userId" to poster.id, "timelineDescr" to "Plain words", "timelineType" to "5",
                "timelineDate" to backend.now(), "attachments" to emptyList<Any>())
            server.timelines[video] = linkedMapOf("timelineId" to video, "userId" to poster.id, "timelineDescr" to "Waves", "timelineType" to "18",
                "timelineDate" to backend.now(), "attachments" to listOf(mapOf("attachId" to video, "url" to server.url(video), "video" to mapOf("url" to server.url(video)))))
        }
        // The viewer signs in before the activity exists, so the posted comment is filed under the
        // viewer's id.
        val viewer = MomentBackend.signIn("viewer")
        val feed = Robolectric.buildActivity(TiktokVideoActivity::class.java).setup().get()
        // getChildAt(0) is the RecyclerView that ViewPager2 holds inside it, and the test reads
        // the pages there.
        val pages = feed.findViewById<ViewPager2>(R.id.vp_video_page).getChildAt(0) as RecyclerView
        StandIn.until { pages.findViewHolderForAdapterPosition(0) != null }
        val first = pages.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Waves", first.findViewById<TextView>(R.id.tvContent).text.toString())
        val shown = (pages.adapter as TiktokVideoPageAdapter).dataList
        // none() shuts out the plain moment, and all() shuts out any moment whose type is not
        // "18".
        assertEquals(true, shown.none { it.timelineId == words } && shown.all { it.timelineType == "18" })

        StandIn.tap(first.findViewById(R.id.iv_comment))
        // last() picks the newest shown TiktokCommentDialog, which is the one this tap opened.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<TiktokCommentDialog>().last()
        val list = dialog.findViewById<RecyclerView>(R.id.rv_list)
        StandIn.until { list.isShown }
        dialog.findViewById<TextView>(R.id.et_comment).text = "Great swell"
        StandIn.tap(dialog.findViewById(R.id.tv_post))
        // The lambda scans only the comment rows laid out at the time, so it becomes true once the
        // new comment is bound.
        val seen = { (0 until list.childCount).any { r -> MomentBackend.texts(list.getChildAt(r)).any { "Great swell" in it } } }
        StandIn.until(seen)
        // single() expects exactly one comment on the video, and the pair checks its author and
        // its display in one assertion.
        assertEquals(viewer.id to true, server.comments.values.single { it["timelineId"] == video }["userId"] to seen())
    }
}
