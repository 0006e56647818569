/*
 * Binds the profile's music row. When the adapter's user has a music id, the row gets wrap-content
 * height and the player is set up for that track; otherwise the player is hidden and the row
 * collapses to zero height. The provider remembers the last track id it set up, so rebinding the
 * same user does not reset the player. stopMusic sets a pending flag and sends a partial update to
 * the row; the payload convert then stops the bound player and clears the flag.
 */
package com.ralrofen.profile.adapter

import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.view.MusicPlayerLayout
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R

class UserProfileSpotifyMusicProvider(private val lifecycleOwner: LifecycleOwner) : BaseItemProvider<Any>() {
    override val itemViewType = UserProfileBaseAdapter.TYPE_SPOTIFY_MUSIC.toInt()
    override val layoutId = R.layout.item_profile_spotify_music

    /**
     * Id of the track last passed to setUp, starting empty; only a different id makes a full bind
     * call setUp again.
     */
    private var currentMusicId = ""

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user

        helper.getView<MusicPlayerLayout>(R.id.player_layout).also { playerLayout ->
            playerLayout.setPlayClickListener {
                AnalysisHelper.logEvent("play_music_in_other_profile")
            }
            if (user.music.id.isNotEmpty()) {
                helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                playerLayout.visible()
                // If a stop is pending and a full rebind arrives for the same track, the player is
                // stopped instead of set up again, and the flag is consumed.
                if (stopCurrentMusicFlag && currentMusicId == user.music.id) {
                    playerLayout.stopMusic()
                    stopCurrentMusicFlag = false
                } else if (currentMusicId != user.music.id) {
                    playerLayout.setUp(lifecycleOwner, user.music)
                    currentMusicId = user.music.id
                }
            } else {
                playerLayout.gone()
                helper.itemView.layoutParams.height = 0
            }
        }
    }

    override fun convert(helper: BaseViewHolder, item: Any, payloads: List<Any>) {
        super.convert(helper, item, payloads)
        // A "40" payload asks the bound player to stop
        if (payloads.isNotEmpty() && payloads[0] == "40") {
            helper.getView<MusicPlayerLayout>(R.id.player_layout).stopMusic()
            stopCurrentMusicFlag = false
        }
    }

    private var stopCurrentMusicFlag = false

    fun stopMusic() {
        getAdapter()?.let {
            stopCurrentMusicFlag = true
            // The row is found by matching the data item against the TYPE_SPOTIFY_MUSIC value
            // itself.
            val position = it.data.indexOfFirst { data -> data == UserProfileBaseAdapter.TYPE_SPOTIFY_MUSIC }
            it.notifyItemChanged(position, "40")
        }
    }
}
