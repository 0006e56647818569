package com.ralrofen.moment

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.widget.preview.PicturePreviewDialog
import com.ralrofen.moment.service.PostMomentService
import com.ralrofen.moment.ui.add.AddLuxuryActivity
import com.ralrofen.moment.new_moment.AddMomentActivity2
import com.ralrofen.moment.ui.detail.MomentDetailActivity
import com.ralrofen.moment.ui.merge.AllFragment
import com.ralrofen.moment.ui.merge.LuxuryFragment
import com.ralrofen.moment.tiktok_video.dialog.TiktokCommentDialog
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** A moment one member posts with a photo shows its text in another's App Center moments page, which likes it and comments on it; a luxury moment shows on the Luxury page. */
@RunWith(RobolectricTestRunner::class)
class MomentFeedTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    /**
     * The id of the moment [text] that a new member posts on the page [type]: a moment from the "+" menu of the App Center's
     * moments (with the library's photo picked on its add tile; it goes through its post service), a luxury moment on its page, which no screen opens.
     */
    private fun posted(type: Class<out Activity>, text: String): String {
        val server = MomentBackend.server
        val poster = StandIn.account("poster${server.nextId()}@example.com")
        if (type == AddMomentActivity2::class.java) MomentBackend.add(poster, R.id.addMomentViewBtn, AddMomentActivity2::class.java).apply {
            pickPhoto()
            findViewById<EditText>(R.id.et_nacho_content).setText(text)
            val post = getString(com.ralrofen.common.R.string.post_upper)
            StandIn.tap(ArrayList<View>().also { window.decorView.findViewsWithText(it, post, View.FIND_VIEWS_WITH_TEXT) }.first { (it as TextView).text.toString().equals(post, true) })
            MomentBackend.runStartedService(PostMomentService::class.java)
        } else Robolectric.buildActivity(type.also { MomentBackend.use(poster) }).setup().get().apply {
            findViewById<EditText>(R.id.et_content).setText(text)
            StandIn.tap(findViewById(R.id.tv_post))
        }
        StandIn.until { server.timelines.values.any { it["userId"] == poster.id } }
        return server.timelines.values.single { it["userId"] == poster.id }["timelineId"] as String
    }

    /** On the post page, the library's photo picked in the gallery that a tap on the add tile opens: the page's photo grid. */
    private fun AddMomentActivity2.pickPhoto(): RecyclerView {
        shadowOf(application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val photos = findViewById<RecyclerView>(R.id.photos_recycle)
        StandIn.until { photos.findViewHolderForAdapterPosition(0)?.itemView?.height ?: 0 > 0 }
        StandIn.tap(photos.findViewHolderForAdapterPosition(0)!!.itemView)
        StandIn.until { shadowOf(this).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(this).nextStartedActivityForResult.intent
        val gallery = shadowOf(StandIn.pickInGallery(asked))
        shadowOf(this).receiveResult(asked, gallery.resultCode, gallery.resultIntent)
        return photos
    }

    @Test
    fun postedMomentIsLikedAndCommentedFromAnotherFeed() {
        val server = MomentBackend.server
        val id = posted(AddMomentActivity2::class.java, "Sunset at the pier")
        assertEquals(1, (server.timelines.getValue(id)["attachments"] as List<*>).size)

        val reader = StandIn.account("reader${server.nextId()}@example.com")
        val feed = MomentBackend.center(reader, com.ralrofen.common.R.string.moments_upper, AllFragment::class.java)
        val row = MomentBackend.row(feed, id)
        assertEquals(true, MomentBackend.texts(row).any { "Sunset at the pier" in it })
        StandIn.tap(row.findViewById(R.id.iv_heart))
        StandIn.until { (id to reader.id) in server.timelineLikes }
        assertEquals(true, (id to reader.id) in server.timelineLikes)

        StandIn.tap(row.findViewById(R.id.iv_message))
        val detail = StandIn.next(MomentDetailActivity::class.java)
        val shown = { ShadowDialog.getShownDialogs().filterIsInstance<TiktokCommentDialog>().lastOrNull { it.isShowing } }
        StandIn.until { shown() != null }
        val comments = shown()!!
        val list = comments.findViewById<RecyclerView>(R.id.rv_list)
        StandIn.until { list.isShown }
        comments.findViewById<TextView>(R.id.et_comment).text = "Lovely light"
        StandIn.tap(comments.findViewById(R.id.tv_post))
        val seen = { (0 until list.childCount).any { r -> MomentBackend.texts(list.getChildAt(r)).any { "Lovely light" in it } } }
        StandIn.until(seen)
        assertEquals(reader.id to true, server.comments.values.single { it["timelineId"] == id }["userId"] to seen())
        detail.finish()
    }

    /** The poster's own photo, opened full screen from her moments feed, offers its delete. */
    @Test
    fun ownPhotoPreviewOffersDelete() {
        val server = MomentBackend.server
        val id = posted(AddMomentActivity2::class.java, "My garden")
        val poster = synchronized(server.lock) { server.accounts.values.single { it.id == server.timelines.getValue(id)["userId"] } }
        val feed = MomentBackend.center(poster, com.ralrofen.common.R.string.moments_upper, AllFragment::class.java)
        val photos = MomentBackend.row(feed, id).findViewById<RecyclerView>(R.id.photos)
        StandIn.until { photos.childCount > 0 }
        StandIn.tap(photos.getChildAt(0))
        val preview = ShadowDialog.getShownDialogs().filterIsInstance<PicturePreviewDialog>().last { it.isShowing }
        assertEquals(true, preview.findViewById<View>(com.ralrofen.common.R.id.iv_report).isShown)
    }

    /** On the post page a picked photo's delete asks first: its cancel keeps the photo, its OK takes it off. */
    @Test
    fun pickedPhotoIsDeletedOnlyOnOk() {
        val poster = StandIn.account("poster${MomentBackend.server.nextId()}@example.com")
        MomentBackend.add(poster, R.id.addMomentViewBtn, AddMomentActivity2::class.java).apply {
            val photos = pickPhoto()
            // The add tile, then the photo.
            StandIn.until { photos.findViewHolderForAdapterPosition(1) != null }
            val answer = { label: Int ->
                StandIn.tap(photos.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.ivDeleteVideo))
                val words = getString(label)
                StandIn.tap(ArrayList<View>().also { ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(it, words, View.FIND_VIEWS_WITH_TEXT) }
                    .first { (it as TextView).text.toString().equals(words, true) })
                StandIn.settle()
            }
            answer(com.ralrofen.common.R.string.label_cancel)
            assertEquals(2, photos.adapter!!.itemCount)
            answer(com.ralrofen.common.R.string.label_ok)
            assertEquals(1, photos.adapter!!.itemCount)
        }
    }

    @Test
    fun luxuryMomentIsListedOnTheLuxuryPage() {
        val id = posted(AddLuxuryActivity::class.java, "A watch from my grandfather")
        val feed = MomentBackend.center(StandIn.account("viewer${MomentBackend.server.nextId()}@example.com"), R.string.label_luxury_title, LuxuryFragment::class.java)
        assertEquals(true, MomentBackend.texts(MomentBackend.row(feed, id)).any { "A watch from my grandfather" in it })
    }
}
