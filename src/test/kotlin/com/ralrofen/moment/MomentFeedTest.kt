package com.ralrofen.moment

import android.widget.EditText
import android.widget.TextView
import com.ralrofen.moment.service.PostMomentService
import com.ralrofen.moment.ui.add.AddMomentActivity
import com.ralrofen.moment.ui.detail.MomentDetailActivity
import com.ralrofen.moment.tiktok_video.dialog.TiktokCommentDialog
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** Jobs 39 and 42: a moment one member posts shows in another's moments tab, which likes it and comments on it. */
@RunWith(RobolectricTestRunner::class)
class MomentFeedTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @Test
    fun postedMomentIsLikedAndCommentedFromAnotherFeed() {
        val server = MomentBackend.server
        val poster = MomentBackend.signIn("poster")
        val add = Robolectric.buildActivity(AddMomentActivity::class.java).setup().get()
        add.findViewById<EditText>(R.id.et_content).setText("Sunset at the pier")
        StandIn.tap(add.findViewById(R.id.tv_post))
        MomentBackend.runStartedService(PostMomentService::class.java)
        StandIn.until { server.timelines.values.any { it["userId"] == poster.id } }
        val id = server.timelines.values.single { it["userId"] == poster.id }["timelineId"] as String

        val reader = MomentBackend.signIn("reader")
        val feed = MomentBackend.feed()
        val row = MomentBackend.row(feed, id)
        StandIn.tap(row.findViewById(R.id.iv_heart))
        StandIn.until { (id to reader.id) in server.timelineLikes }
        assertEquals(true, (id to reader.id) in server.timelineLikes)

        StandIn.tap(row.findViewById(R.id.iv_message))
        val detail = StandIn.next(MomentDetailActivity::class.java)
        val shown = { ShadowDialog.getShownDialogs().filterIsInstance<TiktokCommentDialog>().lastOrNull { it.isShowing } }
        StandIn.until { shown() != null }
        val comments = shown()!!
        comments.findViewById<TextView>(R.id.et_comment).text = "Lovely light"
        StandIn.tap(comments.findViewById(R.id.tv_post))
        StandIn.until { server.comments.values.any { it["timelineId"] == id } }
        val comment = server.comments.values.single { it["timelineId"] == id }
        assertEquals(reader.id to "Lovely light", comment["userId"] to comment["commentContent"])
        detail.finish()
    }
}
