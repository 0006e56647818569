package com.ralrofen.user

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.activity.photo.EditPhotoActivity
import com.ralrofen.user.activity.CustomAlbumActivity
import com.ralrofen.user.activity.ManagePhotoActivity
import com.ralrofen.user.adapter.ManagePhotoAdapter
import com.ralrofen.user.fragment.album.CustomAlbumFragment
import com.ralrofen.user.fragment.album.CustomPhotoFragment
import com.shizhefei.view.indicator.FixedIndicatorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/**
 * A gold member creates a custom album on the photos page (not with a blank name), uploads a photo into it
 * and crops it, deletes the photo, then renames and deletes the album from its page; his albums are listed when he signs in again.
 */
@RunWith(RobolectricTestRunner::class)
class CustomAlbumTest {
    @Test
    fun createsAnAlbumAndFillsIt() {
        val me = UserBackend.signIn("zoe", "member" to 1)
        val albums = albums()
        StandIn.tap(albums.findViewHolderForAdapterPosition(0)!!.itemView)
        val dialog = ShadowDialog.getLatestDialog()
        val name = dialog.findViewById<EditText>(R.id.et_custom_album_name)
        // A blank name can't be saved: not before typing, nor once what was typed is erased.
        assertFalse(dialog.findViewById<View>(R.id.btn_save_custom_album).isEnabled)
        name.setText("Tr"); name.setText("")
        assertFalse(dialog.findViewById<View>(R.id.btn_save_custom_album).isEnabled)
        name.setText("Trip")
        StandIn.tap(dialog.findViewById(R.id.btn_save_custom_album))
        StandIn.until { albums.adapter!!.itemCount == 2 }
        val album = (me.profile["customAlbum"] as List<Map<String, Any?>>).single()
        assertEquals("Trip", album["name"])

        albums.measure(0, 0); albums.layout(0, 0, 1080, 1920)
        StandIn.tap(albums.findViewHolderForAdapterPosition(1)!!.itemView)
        val photos = StandIn.next(CustomAlbumActivity::class.java)
        UserBackend.uploadOne(photos.findViewById(R.id.bt_upload))
        // Until the album page has shown the photo (its list laid out), not only the server holding it.
        val grid = photos.findViewById<RecyclerView>(R.id.rv_photos)
        StandIn.until { (grid.adapter as ManagePhotoAdapter).dataList.size == 1 && !grid.isLayoutRequested && !albums.isLayoutRequested }
        assertEquals(1, (album["photos"] as List<*>).size)

        // The photo's menu, its crop item; the editor shows the photo, and its upload cuts the photo on the server to 3:4.
        grid.measure(0, 0); grid.layout(0, 0, 1080, 1920)
        StandIn.tap(grid.findViewHolderForAdapterPosition(0)!!.itemView)
        val viewer = ShadowDialog.getLatestDialog()
        StandIn.tap(viewer.findViewById(R.id.ivMore))
        menu(0)
        val editor = StandIn.next(EditPhotoActivity::class.java)
        StandIn.until { !editor.findViewById<View>(com.ralrofen.common.R.id.pb_loading).isShown }
        editor.window.decorView.run { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) }
        StandIn.tap(editor.findViewById(com.ralrofen.common.R.id.upload))
        StandIn.until { editor.isFinishing }
        val cropped = UserBackend.server.uploads[me.photos.last()["attachId"]]!!.bytes
        assertEquals(600 to 800, BitmapFactory.decodeByteArray(cropped, 0, cropped.size).let { it.width to it.height })

        // The photo's DELETE PHOTO, then YES, deletes it, from the album too.
        val photo = me.photos.last()["attachId"]
        StandIn.tap(viewer.findViewById(R.id.ivMore))
        menu(2)
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.btn_right))
        StandIn.until { !viewer.isShowing }
        assertTrue(synchronized(UserBackend.server.lock) { me.photos.none { it["attachId"] == photo } })
        assertEquals(0, (album["photos"] as List<*>).size)

        // The album page's "more" menu: its edit renames the album, its delete (then YES) deletes it.
        val more = showing(photos.toolbar, com.ralrofen.common.R.drawable.icon_more)!!
        StandIn.tap(more)
        menu(0)
        val edit = ShadowDialog.getLatestDialog()
        edit.findViewById<EditText>(R.id.et_custom_album_name).setText("Beach")
        StandIn.tap(edit.findViewById(R.id.btn_save_custom_album))
        StandIn.until { !edit.isShowing }
        assertEquals("Beach", album["name"])
        albums.measure(0, 0); albums.layout(0, 0, 1080, 1920)
        assertEquals("Beach (0)", albums.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tv_album_title).text.toString())
        StandIn.tap(more)
        menu(1)
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.btn_right))
        StandIn.until { photos.isFinishing }
        assertEquals(emptyList<Any>(), me.profile["customAlbum"])
        assertEquals(1, albums.adapter!!.itemCount)
    }

    @Test
    fun listsTheAlbumsOnSigningInAgain() {
        val me = UserBackend.signIn("yves", "member" to 1)
        var albums = albums()
        StandIn.tap(albums.findViewHolderForAdapterPosition(0)!!.itemView)
        ShadowDialog.getLatestDialog().run { findViewById<EditText>(R.id.et_custom_album_name).setText("Trip"); StandIn.tap(findViewById(R.id.btn_save_custom_album)) }
        StandIn.until { albums.adapter!!.itemCount == 2 }
        // Signed in again, the tab lists the album the server holds for him.
        UserBackend.use(me)
        albums = albums()
        assertEquals("Trip (0)", albums.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<TextView>(R.id.tv_album_title)?.text?.toString())
    }

    /** The album page stays when the phone is turned: the page is made again from its saved state. */
    @Test
    fun keepsTheAlbumPageOnTurningThePhone() {
        UserBackend.signIn("uma", "member" to 1)
        val albums = albums()
        StandIn.tap(albums.findViewHolderForAdapterPosition(0)!!.itemView)
        ShadowDialog.getLatestDialog().run { findViewById<EditText>(R.id.et_custom_album_name).setText("Trip"); StandIn.tap(findViewById(R.id.btn_save_custom_album)) }
        StandIn.until { albums.adapter!!.itemCount == 2 }
        albums.measure(0, 0); albums.layout(0, 0, 1080, 1920)
        StandIn.tap(albums.findViewHolderForAdapterPosition(1)!!.itemView)
        val turned = Robolectric.buildActivity(CustomAlbumActivity::class.java, StandIn.started(CustomAlbumActivity::class.java)).setup().recreate().get()
        assertFalse(turned.isFinishing)
        assertTrue(turned.supportFragmentManager.fragments.any { it is CustomPhotoFragment })
    }

    /** The photos page's third tab, which a build with custom albums (has_custom_album) shows: its list of albums, laid out. */
    private fun albums(): RecyclerView {
        ARouter.getInstance().build("/user/managePhoto").navigation()
        val page = StandIn.next(ManagePhotoActivity::class.java)
        StandIn.tap(page.findViewById<FixedIndicatorView>(R.id.ivTop).getItemView(2))
        StandIn.until { page.supportFragmentManager.fragments.any { it is CustomAlbumFragment && it.isResumed } }
        val tab = page.supportFragmentManager.fragments.filterIsInstance<CustomAlbumFragment>().single()
        return tab.requireView().findViewById<RecyclerView>(R.id.rv_photos).apply { measure(0, 0); layout(0, 0, 1080, 1920) }
    }

    /** The view under [root] that shows the picture [res] (a toolbar's image button). */
    private fun showing(root: View, res: Int): View? = if ((root as? ImageView)?.drawable?.let { shadowOf(it).createdFromResId } == res) root
        else (root as? ViewGroup)?.children?.firstNotNullOfOrNull { showing(it, res) }

    /** A tap on row [row] of the menu the last tap opened. */
    private fun menu(row: Int) {
        val items = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(com.ralrofen.common.R.id.recycler)
        items.measure(0, 0); items.layout(0, 0, 1080, 1920)
        StandIn.tap(items.findViewHolderForAdapterPosition(row)!!.itemView)
    }
}
