/*
 * Robolectric tests of AddCustomStickerActivity against the sticker list that the server keeps for
 * each member. One test adds a sticker through the gallery and deletes it after a confirm dialog.
 * The other starts with fifteen stickers already stored and checks that the add tile is gone.
 */
package com.ralrofen.message

import android.Manifest
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Upload
import com.ralrofen.common.activity.gallery.GalleryActivity
import com.ralrofen.common.manager.CustomStickerManager
import com.ralrofen.message.activity.AddCustomStickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** A photo picked in the gallery becomes a custom sticker on the server; a deleted one is gone; 15 is the most. */
@RunWith(RobolectricTestRunner::class)
class CustomStickerTest {
    @Test
    fun pickedPhotoBecomesAStickerAndADeletedOneIsGone() {
        val (me, _) = MessageBackend.account("sticker")
        MessageBackend.session(me)
        StandIn.routes()
        // The manager's stickers are cleared so that nothing left from an earlier test is shown.
        CustomStickerManager.instance.clearCustomSticker()
        // Granting the media permissions up front lets the gallery open without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
        val activity = Robolectric.buildActivity(AddCustomStickerActivity::class.java).setup().get()
        val title = activity.findViewById<TextView>(R.id.titleCount)
        // empty_add is shown while the member has no stickers; it is the test's starting point.
        MessageBackend.waitFor { activity.findViewById<View>(R.id.empty_add).visibility == View.VISIBLE }

        StandIn.tap(activity.findViewById(R.id.empty_add))
        val asked = StandIn.started(GalleryActivity::class.java)
        val gallery = shadowOf(StandIn.pickInGallery(asked))
        // The gallery's result code and intent are handed back to the activity as the answer to
        // its own request.
        shadowOf(activity).receiveResult(asked, gallery.resultCode, gallery.resultIntent)
        // The title counts stickers out of 15, so a count of (1/15) means the upload was added.
        MessageBackend.waitFor { title.text.endsWith("(1/15)") }
        val sticker = MessageBackend.server.messageRoutes.stickers[me.id]!!.single()
        assertEquals("Custom stickers (1/15)", title.text.toString())

        // The tile after the add tile is the sticker; its delete asks first.
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        // Measuring and laying out the recycler creates view holders. Position 0 is the add tile
        // and position 1 is the sticker.
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 1920)
        StandIn.tap(recycler.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<ImageView>(R.id.ivDelete))
        // The dialog's btn_right confirms the delete.
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById<Button>(com.ralrofen.common.R.id.btn_right))
        MessageBackend.waitFor { MessageBackend.server.messageRoutes.stickers[me.id]!!.isEmpty() }
        assertTrue(sticker !in MessageBackend.server.messageRoutes.stickers[me.id]!!)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_add).visibility)
    }

    @Test
    fun fifteenStickersLeaveNoAddTile() {
        val server = MessageBackend.server
        val (me, _) = MessageBackend.account("stickerfull")
        synchronized(server.lock) {
            // Fifteen one-byte uploads are registered in uploads, and their ids are stored as the
            // member's stickers.
            server.messageRoutes.stickers[me.id] = (1..15).map { Upload(server.nextId(), "image/png", byteArrayOf(1), me.id).also { u -> server.uploads[u.id] = u }.id }.toMutableList()
        }
        MessageBackend.session(me)
        CustomStickerManager.instance.clearCustomSticker()
        val activity = Robolectric.buildActivity(AddCustomStickerActivity::class.java).setup().get()
        val title = activity.findViewById<TextView>(R.id.titleCount)
        MessageBackend.waitFor { title.text.endsWith("(15/15)") }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.maxTips).visibility)
        // All 15 adapter items are stickers, so no add tile remains.
        assertEquals(15, activity.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)
    }
}
