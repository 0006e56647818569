/*
 * Shows the profile's chosen music in a player row, or a prompt to add music when none is set, and
 * opens the music picker when the row is tapped. attach wires the click handlers, fills the row,
 * then registers the row with the host fragment's scroll helper under "key_choose_music" and
 * starts that helper. update and stopMusic touch the views only while isInitialized is true, so
 * calling them earlier does nothing.
 */
package com.ralrofen.user.fragment.editor

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.extend.addEndImage
import com.ralrofen.common.router.go
import com.ralrofen.common.view.MusicPlayerLayout
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.fragment.EditProfileFragment
import com.ralrofen.user.fragment.editor.base.BaseEditor2
import com.ralrofen.user.fragment.editor.base.bind
import com.ralrofen.user.R as UserR

class SpotifyMusicEditor(fragment: Fragment) : BaseEditor2(fragment) {
    private val csSpotifyMusic by bind<ConstraintLayout>(UserR.id.cs_my_spotify_music)
    private val playerLayout by bind<MusicPlayerLayout>(UserR.id.player_layout)
    private val tvTitle by bind<TextView>(UserR.id.tv_my_spotify_music_title)
    override fun enable(): Boolean = boolean__4(R.bool.has_spotify_music)

    override fun viewStub(): Int = UserR.id.layout_spotify_music

    override fun attach() {
        editorView.click {
            // Playback is halted first so the current track does not keep playing once the picker
            // screen opens.
            stopMusic()
            go("/user/spotifyMusic")
        }
        playerLayout.setPlayClickListener {
            AnalysisHelper.logEvent("play_music_in_my_profile")
        }
        initMusicView()
        (fragment as EditProfileFragment).profileScrollHelper?.let {
            it.addView("key_choose_music" to csSpotifyMusic)
            it.start()
        }
    }

    private fun initMusicView() {
        // An empty music id means no track is chosen, so the player is hidden and the title
        // becomes the add prompt.
        if (userInfo.music.id.isEmpty()) {
            tvTitle.text = string(R.string.label_add_my_spotify_music)
            playerLayout.gone()
            playerLayout.stopMusic()
        } else {
            tvTitle.text = string(R.string.label_my_spotify_music)
            playerLayout.visible()
            // Any playing track is stopped before setUp loads the user's music, so a refresh
            // restarts the player from the new data.
            playerLayout.stopMusic()
            playerLayout.setUp(requireOwner(), userInfo.music)
        }
        tvTitle.addEndImage(R.drawable.icon_new_tip, isPadding = true)
    }

    fun stopMusic() {
        if (isInitialized) {
            playerLayout.stopMusic()
        }
    }

    override fun update(any: Any?) {
        super.update(any)
        if (isInitialized) {
            initMusicView()
        }
    }
}
