/*
 * Lets the user pick a Spotify track for their profile from a popular list or from search results,
 * preview tracks, and save or remove the choice. initView wires the toolbar, clicks, list, search
 * and favorite player, then loads the popular list. Text typed in the search field feeds a
 * StateFlow; after a debounce, requestSpotifyMusic fetches results into the adapter. Popular
 * results are kept in backupList so the list can be restored when the search is cleared. Playback
 * goes through the MusicPlayerHelper singleton: the list and the favorite player stop each other,
 * onPause stops both and onDestroy releases the player.
 */
package com.ralrofen.user.activity

import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.observerSoftKeyBoard
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.SpotifyMusicEntity
import com.ralrofen.common.event.SpotifyMusicChangeEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.MusicPlayerHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.CustomMarqueeView
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.common.view.SpotifyMusicPlayerView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.isMotionMove
import com.ralrofen.libs.extend.isShouldHideInput
import com.ralrofen.libs.extend.showInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.user.R
import com.ralrofen.user.adapter.SpotifyMusicAdapter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

class SpotifyMusicActivity : BaseActivity() {
    private var spotifyMusicAdapter: SpotifyMusicAdapter? = null
    private val rvSpotifyMusic by bind<RecyclerView>(R.id.rv_spotify_music)
    private val etSearchMusic by bind<EditText>(R.id.et_search_music)
    private val ivClearSearch by bind<ThemeImageView>(R.id.iv_clear_search)
    private val tvPopularMusic by bind<TextView>(R.id.tv_popular_music)
    private val tvRemoveMusic by bind<CustomUnderlineTextView>(R.id.tv_remove_music)
    private val tvMyMusic by bind<TextView>(R.id.tv_my_music)
    private val playerLayoutFav by bind<View>(R.id.player_layout_fav)

    /**
     * Holds the latest search text for the debounced collector in initSearch; a StateFlow does not
     * re-emit a value equal to its current one.
     */
    private val searchStateFlow = MutableStateFlow("")
    /**
     * Current search text; a non-empty value puts requestSpotifyMusic and the header into search
     * mode.
     */
    private var searchWording = ""
    /**
     * Popular results, filled only by non-search responses and restored by resetList.
     */
    private val backupList = mutableListOf<SpotifyMusicEntity>()
    /**
     * Read from the "isFormAppCenter" extra; decides whether finishPage routes to the edit-profile
     * page.
     */
    private var isOpenFormAppCenter = false

    override fun getLayoutId(): Int = R.layout.activity_spotify_music

    override fun initView() {
        val toolbar = getToolbar()
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finishPage() }
        toolbar.center(string(R.string.label_choose_favorite_music))
        isOpenFormAppCenter = intent.getBooleanExtra("isFormAppCenter", false)
        backupList.clear()
        initClick()
        initRvList()
        initSearch()
        initFavMusic()
        // searchWording is still empty here, so this loads the popular list with the loading
        // indicator.
        requestSpotifyMusic()
        observerSoftKeyBoard(this) {
            etSearchMusic.clearFocus()
        }
    }

    private fun initClick() {
        // The screen starts in the non-search layout.
        changeViewState(false)
        // Passing null sends status "0", which clears the saved music.
        tvRemoveMusic.click { saveMusic(null) }
        // Clearing the text also fires afterTextChanged with empty text; focus and keyboard are
        // then restored so a new query can be typed at once.
        ivClearSearch.click {
            etSearchMusic.text.clear()
            searchWording = ""
            resetList()
            etSearchMusic.requestFocus()
            etSearchMusic.showInputMethod()
        }
    }

    private fun finishPage(){
        // When opened from the app center, the edit-profile page is opened with key_choose_music
        // set before this page closes.
        if (isOpenFormAppCenter) {
            go("/user/editProfile") {
                withBoolean("key_choose_music", true)
            }
        }
        finish()
    }

    private fun initFavMusic() {
        // Requires a logged-in user; the non-null assertion throws otherwise.
        val user = UserManager.getInstance().getUser()!!
        val music = user.music
        val playerView = playerLayoutFav.findViewById<SpotifyMusicPlayerView>(R.id.music_player_view)
        val tvMusicName = playerLayoutFav.findViewById<CustomMarqueeView>(R.id.tv_music_name)
        val tvMusicAuthor = playerLayoutFav.findViewById<TextView>(R.id.tv_music_author)
        playerView.setViewSpace(10.dp2Px(), 16.dp2Px(), 10.dp2Px())
        tvMusicName.setText(music.name)
        tvMusicAuthor.text=music.artists
        playerView.setClover(music.image.url)
        playerView.click {
            // Stop any list item that is playing before the favorite starts
            spotifyMusicAdapter?.run {
                if (data.any { it.isPlaying }) {
                    data.forEach { it.isPlaying = false }
                    notifyDataSetChanged()
                    MusicPlayerHelper.getInstance().stopAudio()
                }
            }
            playerView.setPlayListener(object : MusicPlayerHelper.PlayListener {
                // The marquee runs while playing, is left as is during buffering, and stops on any
                // other state.
                override fun changeState(state: MusicPlayerHelper.PlayState) {
                    if (state == MusicPlayerHelper.PlayState.state_play) tvMusicName.startAnim()
                    else if (state != MusicPlayerHelper.PlayState.state_buffering) tvMusicName.stopAnim()
                }

                override fun changeProgress(progress: Int) {}
            })
            // The listener is set before playback starts, so the first state change is seen.
            playerView.playMusic(music.url, this)
        }
    }

    private fun stopFavMusic() {
        val playerView = playerLayoutFav.findViewById<SpotifyMusicPlayerView>(R.id.music_player_view)
        val tvMusicName = playerLayoutFav.findViewById<CustomMarqueeView>(R.id.tv_music_name)
        // Only acts when the favorite is playing; called by the adapter's play click and by
        // onPause.
        if (playerView.isPlaying()) {
            playerView.stopMusic()
            tvMusicName.stopAnim()
        }
    }

    private fun resetList() {
        changeViewState(false)
        // Audio is stopped and every backup entry is marked not playing, so the restored list
        // shows no stale playing item.
        MusicPlayerHelper.getInstance().stopAudio()
        backupList.forEach { it.isPlaying = false }
        spotifyMusicAdapter?.setList(backupList)
    }

    private fun initSearch() {
        etSearchMusic.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Pressing search on the keyboard requests at once if there is text; returning
                // false leaves the default editor handling in place.
                if (etSearchMusic.text.isNotEmpty()) {
                    requestSpotifyMusic()
                }
                hiddenInputMethod()
            }
            false
        }

        etSearchMusic.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Every edit updates the text and the flow; empty text restores the popular list
                // without waiting for the debounce, and the clear icon shows only while there is
                // text.
                searchWording = s.toString()
                searchStateFlow.tryEmit(searchWording)
                if (searchWording.isEmpty()) {
                    resetList()
                }
                ivClearSearch.visible(searchWording.isNotEmpty())
            }
        })
        // Search automatically once typing pauses
        lifecycleScope.launch {
            // Only text left unchanged for 800 ms passes, so typing "a" then "ab" quickly sends a
            // single request for "ab"; empty text is dropped because resetList already handles it.
            searchStateFlow.debounce(800)
                .filter { text ->
                    when {
                        text.isEmpty() -> false
                        else -> true
                    }
                }
                .collect {
                    requestSpotifyMusic()
                }
        }
    }

    private fun changeViewState(isSearch: Boolean) {
        tvPopularMusic.visible()
        // The header is shown in both modes; search mode hides the favorite section, while the
        // normal mode shows it only when the user's saved music id is non-empty.
        if (isSearch) {
            tvRemoveMusic.gone()
            tvMyMusic.gone()
            playerLayoutFav.gone()
            tvPopularMusic.text = string(R.string.label_results)
        } else {
            val hasChoose = UserManager.getInstance().getUser()!!.music.id.isNotEmpty()
            tvRemoveMusic.visible(hasChoose)
            tvMyMusic.visible(hasChoose)
            playerLayoutFav.visible(hasChoose)
            tvPopularMusic.text = string(R.string.label_popular_spotify)
        }
    }

    private fun initRvList() {
        // Tapping an item saves it; pressing its play control stops the favorite player so only
        // one source plays.
        spotifyMusicAdapter = SpotifyMusicAdapter(this,
            onClickItem = {
                saveMusic(it)
            }, onPlayClick ={
                stopFavMusic()
            })
        rvSpotifyMusic.layoutManager = LinearLayoutManager(this)
        rvSpotifyMusic.adapter = spotifyMusicAdapter
    }

    private fun requestSpotifyMusic() {
        val isSearch = searchWording.isNotEmpty()
        // The wording is captured at request time so the response can be checked against the text
        // as it is when the response arrives.
        val wording = searchWording
        val spotifyMusic = if (isSearch) {
            ApiService.getApi().getSpotifyMusic(0, searchWording)
        } else {
            // The loading indicator is shown only for the popular request; both success and error
            // dismiss it.
            showLoading()
            ApiService.getApi().getSpotifyMusic(1)
        }
        spotifyMusic.compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this@SpotifyMusicActivity, onSuccess = success@{
                // A search response whose wording no longer matches the text is ignored.
                if (isSearch && wording != searchWording) return@success
                // The user's current favorite is removed from the results because it is already
                // shown in the favorite section.
                it.removeAll { entity ->
                    entity.id == UserManager.getInstance().getUser()!!.music.id
                }
                spotifyMusicAdapter?.run {
                    // The empty view is installed once, on the first response, and is shown
                    // whenever a later list is empty.
                    if (!hasEmptyView()) {
                        val emptyView = UIHelper.inflate(
                            this@SpotifyMusicActivity,
                            R.layout.layout_music_search_empty
                        )
                        setEmptyView(emptyView)
                    }
                }
                dismissLoading()
                changeViewState(isSearch)
                // Any preview is stopped because the list it belonged to is being replaced.
                MusicPlayerHelper.getInstance().stopAudio()
                if (!isSearch) {
                    // Only popular results are stored for restoring after a search.
                    backupList.addAll(it)
                }
                spotifyMusicAdapter?.setList(it)
                // The header is hidden when there are no results.
                tvPopularMusic.visible(it.isNotEmpty())
            }, onError = {
                dismissLoading()
                ToastUtils.textToast(it.message)
            })
        )
    }

    private fun saveMusic(music: SpotifyMusicEntity?) {
        // Form fields for the save call; status "1" saves the given track, "0" removes the saved
        // one.
        val map = if (music != null) {
            mapOf(
                "music[artists]" to music.artists,
                "music[coverH]" to music.image.height.toString(),
                "music[coverW]" to music.image.width.toString(),
                "music[coverUrl]" to music.image.url,
                "music[externalUrl]" to music.externalUrl,
                "music[musicId]" to music.id,
                "music[musicName]" to music.name,
                "music[previewUrl]" to music.url,
                "status" to "1"
            )
        } else {
            mapOf("status" to "0")
        }
        ApiService.getApi().saveSpotifyMusic(map).compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this@SpotifyMusicActivity, onSuccess = {
                if (music == null) {
                    tvRemoveMusic.gone()
                    tvMyMusic.gone()
                    playerLayoutFav.gone()
                    AnalysisHelper.logEvent("cancel_save_music_in_profile")
                    // The cached user is updated so later checks in changeViewState and
                    // requestSpotifyMusic see the new choice.
                    UserManager.getInstance().getUser()?.music?.clear()
                } else {
                    AnalysisHelper.logEvent("save_music_in_profile")
                    UserManager.getInstance().getUser()?.music=music
                }
                EventBusHelper.post(SpotifyMusicChangeEvent(map["status"] ?: ""))
                if (music != null) {
                    // Saving a track leaves the page; removing one keeps the user here to choose
                    // another.
                    finishPage()
                }
            }, onError = {
                ToastUtils.textToast(it.message)
            }))
    }

    private fun stopAdapterMusic() {
        spotifyMusicAdapter?.let { adapter ->
            MusicPlayerHelper.getInstance().stopAudio()
            // The adapter's stop flag is set for this change and reset afterwards; only the first
            // playing item is cleared, refreshed with the "STOP_ADAPTER_MUSIC" payload.
            adapter.setStopMusicFlag(true)
            var index = adapter.data.indexOfFirst {
                it.isPlaying
            }
            if (index != -1) {
                adapter.data[index].isPlaying = false
                adapter.notifyItemChanged(index, "STOP_ADAPTER_MUSIC")
            }
            adapter.resetFlag()
        }
    }

    override fun onPause() {
        // Both playback sources are stopped whenever the page leaves the foreground.
        stopAdapterMusic()
        stopFavMusic()
        super.onPause()
    }

    /**
     * Back goes through finishPage so the app-center route still applies.
     */
    override fun onBackPressed() = finishPage()

    /**
     * A move gesture that isShouldHideInput reports for the focused search field hides the
     * keyboard and clears focus; the event is then not passed to super, so no view receives it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent) = if (ev.isMotionMove()
        && etSearchMusic.isShouldHideInput(ev)
        && etSearchMusic.hasFocus()
    ) {
        hiddenInputMethod()
        etSearchMusic.clearFocus()
        false
    } else {
        super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        // The shared player is released when the page is destroyed.
        MusicPlayerHelper.getInstance().release()
        super.onDestroy()
    }
}
