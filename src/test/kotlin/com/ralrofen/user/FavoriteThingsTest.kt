/*
 * Walks from the profile tab to Edit profile and checks two of its rows. The favourite things row
 * opens FavoriteThingActivity and shows the picked items as FlowLayout children; the music row
 * opens SpotifyMusicActivity. The first test picks two things, saves, picks a song and reopens the
 * things page to see both still checked. The second types a search, lets the main looper idle 900
 * ms, deletes the text and expects the popular list back unchanged. The view helpers walk the
 * whole tree to find views by type or text.
 */
package com.ralrofen.user

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.user.activity.EditProfileActivity
import com.ralrofen.user.activity.FavoriteThingActivity
import com.ralrofen.user.activity.SpotifyMusicActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.StandIn
import java.time.Duration

/** From Edit profile's favourite things row a member picks two things; the row shows both, and the page reopens with both checked. A song picked from its music row shows there too. */
@RunWith(RobolectricTestRunner::class)
class FavoriteThingsTest {
    /**
     * Lists this view and every view under it, each parent before its children.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    /**
     * Takes the first TextView whose text matches exactly; throws if there is none.
     */
    private fun View.withText(t: String) = all().first { it is TextView && it.text.toString() == t }

    @Test
    fun keepsTwoFavouriteThings() {
        UserBackend.signIn("fay")
        val main = StandIn.main()
        // The main screen loads the profile option lists a few seconds after it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The favourite things options must be loaded before the row's page can offer them.
        StandIn.until { TypeConfig.instance.typeFavoriteThings.isNotEmpty() }
        StandIn.tap(StandIn.tab(main, com.ralrofen.common.R.id.navigation_profile).requireView().findViewById(R.id.editProfileLayer))
        val edit = StandIn.next(EditProfileActivity::class.java)
        StandIn.until { edit.findViewById<View>(R.id.fl_layout) != null }
        val row = edit.findViewById<FlowLayout>(R.id.fl_layout)
        // The row is opened by tapping its parent, and each open waits until the page shows at
        // least one CheckBox.
        fun open() = StandIn.tap(row.parent as View).let { StandIn.next(FavoriteThingActivity::class.java) }
            .also { page -> StandIn.until { page.window.decorView.all().any { it is CheckBox } } }

        val page = open()
        // Each thing is tapped through the parent of its label.
        listOf("Coffee", "Jazz").forEach { StandIn.tap(page.window.decorView.withText(it).parent as View) }
        StandIn.tap(page.window.decorView.withText(page.getString(R.string.label_save_up)))
        // Waits for both conditions: the page has closed and the row holds two items.
        StandIn.until { page.isFinishing && row.childCount == 2 }
        assertEquals(listOf("Coffee", "Jazz"), (0 until row.childCount).map { row.getChildAt(it).findViewById<TextView>(com.ralrofen.common.R.id.tvOption).text.toString() })

        val title = edit.findViewById<TextView>(R.id.tv_my_spotify_music_title)
        StandIn.tap(title.parent as View)
        val music = StandIn.next(SpotifyMusicActivity::class.java)
        val songs = music.findViewById<RecyclerView>(R.id.rv_spotify_music)
        StandIn.until { songs.childCount > 0 }
        StandIn.tap(songs.getChildAt(0).findViewById(R.id.tv_music_name))
        StandIn.until { music.isFinishing }
        // After a song is picked, the music row's title must read this label.
        assertEquals(edit.getString(com.ralrofen.common.R.string.label_my_spotify_music), title.text.toString())

        val again = open()
        // The checked boxes, read by their text, must be the two saved things, in order.
        assertEquals(listOf("Coffee", "Jazz"), again.window.decorView.all().filterIsInstance<CheckBox>().filter { it.isChecked }.map { it.text.toString() })
    }

    @Test
    fun deletedSearchKeepsThePopularSongs() {
        UserBackend.signIn("gil")
        StandIn.tap(StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_profile).requireView().findViewById(R.id.editProfileLayer))
        val edit = StandIn.next(EditProfileActivity::class.java)
        StandIn.until { edit.findViewById<View>(R.id.tv_my_spotify_music_title) != null }
        StandIn.tap(edit.findViewById<TextView>(R.id.tv_my_spotify_music_title).parent as View)
        val music = StandIn.next(SpotifyMusicActivity::class.java)
        val songs = music.findViewById<RecyclerView>(R.id.rv_spotify_music)
        StandIn.until { songs.childCount > 0 }
        val popular = songs.adapter!!.itemCount
        // The search goes out once typing pauses; the member deletes the text before its answer comes.
        val search = music.findViewById<EditText>(R.id.et_search_music)
        search.setText("Lanterns")
        // The main looper idles 900 ms before the text is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        search.setText("")
        StandIn.settle()
        assertEquals(music.getString(R.string.label_popular_spotify), music.findViewById<TextView>(R.id.tv_popular_music).text.toString())
        // The label and song count must match the popular list seen before the search.
        assertEquals(popular, songs.adapter!!.itemCount)
    }
}
