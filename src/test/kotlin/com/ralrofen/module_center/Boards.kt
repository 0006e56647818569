package com.ralrofen.module_center

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.activity.photo.EditPhotoActivity
import com.ralrofen.user.UserBackend
import com.ralrofen.user.galleryPick
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import start.StandIn
import java.time.Duration

/** The App Center pages' list rows, toolbar buttons and stored posts (the boards and the other pages). */
object Boards {
    val server get() = StandIn.server

    /** Row [index] of [list], once it is laid out (the next frames are run: the clock stands still otherwise). */
    fun row(list: RecyclerView, index: Int): View {
        list.scrollToPosition(index)
        StandIn.until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); list.findViewHolderForAdapterPosition(index) != null }
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    /** The view [id] of a page outside its list [skip] (whose rows may use the same id). */
    fun outside(root: View, id: Int, skip: View): View? = when {
        root === skip -> null
        root.id == id -> root
        else -> (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { outside(g.getChildAt(it), id, skip) } }
    }

    /** The view under [root] that shows [text] (a toolbar's text button). */
    fun labelled(root: View, text: String): View? = if ((root as? TextView)?.text?.toString() == text) root
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { labelled(g.getChildAt(it), text) } }

    fun <T> stored(read: () -> T?): T? { StandIn.until { synchronized(server.lock) { read() } != null }; return synchronized(server.lock) { read() } }

    /** A photo added on [page] with a tap on its [grid]'s add tile (its last, shown with a height): picked in the gallery, then sent on by the photo editor when [edited]. */
    fun addPhoto(page: Activity, grid: RecyclerView, edited: Boolean = true) {
        val tile = row(grid, grid.adapter!!.itemCount - 1)
        assertTrue(tile.isShown && tile.height > 0)
        UserBackend.galleryPick(page, tile)
        if (!edited) return
        val editor = StandIn.next(EditPhotoActivity::class.java)
        StandIn.until { !editor.findViewById<View>(com.ralrofen.common.R.id.pb_loading).isShown }
        StandIn.tap(editor.findViewById(com.ralrofen.common.R.id.upload))
    }
}
