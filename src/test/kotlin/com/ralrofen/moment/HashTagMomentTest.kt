package com.ralrofen.moment

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.moment.ui.tag.HashTagMomentActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.StandIn

/** Job 44: a hashtag's page lists only the moments that carry that hashtag. */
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
        val (tagged, plain, tag) = Triple(server.nextId(), server.nextId(), server.nextId())
        synchronized(server.lock) {
            listOf(tagged, plain).forEach { id ->
                server.timelines[id] = linkedMapOf("timelineId" to id, "userId" to author.id, "timelineDescr" to "Moment $id", "timelineType" to "5",
                    "timelineDate" to backend.now(), "attachments" to emptyList<Any>(),
                    "hashtags" to if (id == tagged) listOf(linkedMapOf("id" to tag, "descr" to "sunset")) else emptyList())
            }
        }
        MomentBackend.signIn("browser")
        val intent = Intent(RuntimeEnvironment.getApplication(), HashTagMomentActivity::class.java)
            .putExtra("moment/hashTagMoments/id", tag.toLong()).putExtra("moment/hashTagMoments/title", "sunset")
        val page = Robolectric.buildActivity(HashTagMomentActivity::class.java, intent).setup().get()
        val list = { page.findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)?.adapter as? BaseQuickAdapter<*, *> }
        StandIn.until { (list()?.data?.size ?: 0) > 0 }

        assertEquals(listOf(tagged), list()!!.data.map { (it as TimeLineEntity).timelineId })
    }
}
