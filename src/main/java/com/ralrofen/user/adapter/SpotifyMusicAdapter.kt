/*
 * Binds each music entity to a row with a scrolling title, an artist line and a player view, and
 * tracks by layout position which row's player was last tapped. Tapping a player toggles that
 * item's isPlaying flag, starts playback through the player view and sets the title animation to
 * match. If a different row was tapped before, its flag is cleared and it is re-bound with the
 * CHANGE_LAST_MUSIC payload so its animations stop. Callers can stop the playing row either by
 * setting the stop flag before a full rebind or by sending the STOP_ADAPTER_MUSIC payload.
 */
package com.ralrofen.user.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.SpotifyMusicEntity
import com.ralrofen.common.util.MusicPlayerHelper
import com.ralrofen.common.view.CustomMarqueeView
import com.ralrofen.common.view.SpotifyMusicPlayerView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.user.R

class SpotifyMusicAdapter(
    private val lifecycleOwner: LifecycleOwner,
    private val onClickItem: (SpotifyMusicEntity) -> Unit,
    private val onPlayClick: () -> Unit
) :
    BaseQuickAdapter<SpotifyMusicEntity, BaseViewHolder>(R.layout.item_spotify_music) {
    /**
     * -1 means no player has been tapped since the last reset. Any other value is the layout
     * position of the last tapped row, and it is used directly to index data.
     */
    private var lastPosition = -1
    /**
     * While true, the next full bind of a row whose item is playing stops that row instead of
     * restoring its animations.
     */
    private var stopCurrentMusicFlag = false

    fun setStopMusicFlag(stopCurrentMusicFlag: Boolean) {
        this.stopCurrentMusicFlag = stopCurrentMusicFlag
    }

    private fun changePlayState(
        isPlaying: Boolean,
        musicMarqueeView: CustomMarqueeView,
        musicPlayerView: SpotifyMusicPlayerView
    ) {
        if (isPlaying) {
            musicMarqueeView.startAnim()
            musicPlayerView.startAnim()
            musicPlayerView.resetListener()
        } else {
            musicMarqueeView.stopAnim()
            musicPlayerView.stopAnim()
        }
    }

    fun resetFlag() {
        lastPosition = -1
        stopCurrentMusicFlag = false
    }

    /**
     * Clears the tracked position first, so a position from the old list is never used to index
     * the new one.
     */
    override fun setList(list: Collection<SpotifyMusicEntity>?) {
        resetFlag()
        super.setList(list)
    }

    /**
     * The player spacing is applied once per created holder rather than on every bind.
     */
    override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
        super.onItemViewHolderCreated(viewHolder, viewType)
        viewHolder.getView<SpotifyMusicPlayerView>(R.id.music_player_view).setViewSpace(
            10.dp2Px(),
            16.dp2Px(),
            10.dp2Px()
        )
    }

    override fun convert(holder: BaseViewHolder, item: SpotifyMusicEntity) {
        val musicPlayerView = holder.getView<SpotifyMusicPlayerView>(R.id.music_player_view)
        val musicMarqueeView = holder.getView<CustomMarqueeView>(R.id.tv_music_name)
        val musicArtist = holder.getView<TextView>(R.id.tv_music_author)

        // The title, artist and logo views all report the bound item to onClickItem.
        listOf<View>(
            musicMarqueeView,
            musicArtist,
            holder.getView<ImageView>(R.id.iv_spotify_logo)
        ).clicks { onClickItem.invoke(item) }
        musicPlayerView.setClover(item.image.url)
        // The flag is consumed by the playing row when it is next bound. resetFlag clears it along
        // with lastPosition.
        if (stopCurrentMusicFlag && item.isPlaying) {
            item.isPlaying = false
            musicPlayerView.stopMusic()
            musicMarqueeView.stopAnim()
            resetFlag()
        } else {
            changePlayState(item.isPlaying, musicMarqueeView, musicPlayerView)
        }
        musicPlayerView.click {
            // Music is stopped first only when a different row from the last tapped one is tapped.
            if (holder.layoutPosition != lastPosition) {
                musicPlayerView.stopMusic()
            }
            onPlayClick.invoke()
            // A tap cancels any pending stop request, so the row that just started is not stopped
            // by a later bind.
            stopCurrentMusicFlag = false
            musicPlayerView.setPlayListener(
                object : MusicPlayerHelper.PlayListener {
                    override fun changeState(state: MusicPlayerHelper.PlayState) {
                        // Only the end state is handled: it clears the flag and the title
                        // animation. Other states and progress updates are ignored.
                        if (state != MusicPlayerHelper.PlayState.state_end) return
                        item.isPlaying = false
                        musicMarqueeView.stopAnim()
                    }

                    override fun changeProgress(progress: Int) {}
                }
            )
            // Toggle: a playing item becomes stopped, and a stopped item becomes playing.
            // playMusic is called in both cases.
            if (item.isPlaying) {
                item.isPlaying = false
                musicMarqueeView.stopAnim()
            } else {
                item.isPlaying = true
                musicMarqueeView.startAnim()
            }
            musicPlayerView.playMusic(item.url, lifecycleOwner)
            // Example: row 2 was tapped and row 5 is tapped now. data[2] is marked not playing,
            // row 2 is re-bound with CHANGE_LAST_MUSIC so it stops animating, and lastPosition
            // becomes 5.
            if (lastPosition != -1 && lastPosition != holder.layoutPosition) {
                data[lastPosition].isPlaying = false
                notifyItemChanged(lastPosition, CHANGE_LAST_MUSIC)
            }
            lastPosition = holder.layoutPosition
        }
        musicMarqueeView.setText(item.name)
        musicArtist.setText(item.artists)
    }

    override fun convert(holder: BaseViewHolder, item: SpotifyMusicEntity, payloads: List<Any>) {
        super.convert(holder, item, payloads)
        val musicMarqueeView = holder.getView<CustomMarqueeView>(R.id.tv_music_name)
        val musicPlayerView = holder.getView<SpotifyMusicPlayerView>(R.id.music_player_view)
        // Only the first payload is handled
        if (payloads.isNotEmpty()) {
            val p = payloads[0]
            if (p is String) {
                // Re-applies the animations from item.isPlaying without re-binding the text or the
                // click handlers.
                if (p == CHANGE_LAST_MUSIC) {
                    changePlayState(item.isPlaying, musicMarqueeView, musicPlayerView)
                }
                // Stops this row and clears the tracked position, so the next tap does not try to
                // clear an older row.
                if (p == STOP_ADAPTER_MUSIC) {
                    item.isPlaying = false
                    resetFlag()
                    musicMarqueeView.stopAnim()
                    musicPlayerView.stopMusic()
                }
            }
        }
    }


    companion object {
        const val CHANGE_LAST_MUSIC = "CHANGE_LAST_MUSIC"
        const val STOP_ADAPTER_MUSIC = "STOP_ADAPTER_MUSIC"
    }
}
