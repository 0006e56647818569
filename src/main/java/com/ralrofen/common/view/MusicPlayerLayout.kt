/*
 * Compound view that shows a track's cover, quoted name, artist and a play icon, and swaps to a
 * player view when tapped. setUp must run first, because taps do nothing until it has stored both
 * the entity and the lifecycle owner. A tap on the cover or the player checks the shared
 * MusicPlayerHelper state. From idle or end it fires the play callback and switches views. In
 * every case it then attaches the listener and plays the entity's url, tied to the owner. stopAnim
 * returns to the cover state, and stopMusic also stops playback.
 */
package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner

import com.ralrofen.common.R
import com.ralrofen.common.data.entity.SpotifyMusicEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.MusicPlayerHelper
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper

class MusicPlayerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private val musicPlayerView by bind<SpotifyMusicPlayerView>(R.id.music_player_view)
    internal val musicMarqueeView by bind<CustomMarqueeView>(R.id.tv_music_name)
    private val tvMusicAuthor by bind<TextView>(R.id.tv_music_author)
    private val ivMusicClover by bind<ImageView>(R.id.iv_music_cover)
    private val ivPlay by bind<ImageView>(R.id.iv_play)

    private var entity: SpotifyMusicEntity? = null
    private var lifecycleOwner: LifecycleOwner? = null
    private var playClick: (() -> Unit)? = null

    /**
     * Lazy, so one listener instance wraps this view and is reused on every tap.
     */
    private val listener by lazy {
        MusicPlayerListener(this)
    }

    init {
        UIHelper.inflate(context, R.layout.layout_music_player_view, this)
        musicPlayerView.setViewSpace(18.dp2Px(), 24.dp2Px(), 18.dp2Px())
        arrayOf<View>(ivMusicClover, musicPlayerView).clicks {
            // Copies the mutable fields into locals so the null check smart-casts them for the
            // rest of the block.
            val entity = entity
            val owner = lifecycleOwner
            if (entity == null || owner == null) return@clicks
            // Only the idle and end states fire the callback and swap views; in other states the
            // tap skips both and still calls playMusic below.
            if(MusicPlayerHelper.getInstance().currentPlayState == MusicPlayerHelper.PlayState.state_idel
                    || MusicPlayerHelper.getInstance().currentPlayState == MusicPlayerHelper.PlayState.state_end) {
                playClick?.invoke()
                changeViewState(true)
            }
            musicPlayerView.setPlayListener(listener)
            musicPlayerView.playMusic(entity.url, owner)
        }
    }

    fun setPlayClickListener(playClick: () -> Unit) {
        this.playClick = playClick
    }

    /**
     * true shows the player and hides the play icon and cover; false does the reverse.
     */
    internal fun changeViewState(vis: Boolean) {
        if(vis) {
            ivPlay.gone()
            ivMusicClover.gone()
            musicPlayerView.visible()
        } else {
            ivPlay.visible()
            ivMusicClover.visible()
            musicPlayerView.gone()
        }
    }

    /**
     * Resets to the cover state before binding, so a view given a new track does not keep the old
     * animation running.
     */
    fun setUp(lifecycleOwner: LifecycleOwner, entity: SpotifyMusicEntity) {
        this.lifecycleOwner = lifecycleOwner
        this.entity = entity
        stopAnim()
        musicPlayerView.setClover(entity.image.url)
        musicMarqueeView.setText("\"${entity.name}\"")
        tvMusicAuthor.text = entity.artists
        ivMusicClover.load(
            entity.image.url, radius = 4.dp2Px(), placeholder = R.drawable.bg_def_private_1)
    }

    fun stopAnim() {
        changeViewState(false)
        musicPlayerView.stopAnim()
        musicMarqueeView.stopAnim()
    }

    /**
     * Also stops playback, unlike stopAnim, which only changes the views and animations.
     */
    fun stopMusic() {
        stopAnim()
        musicPlayerView.stopMusic()
    }
}
