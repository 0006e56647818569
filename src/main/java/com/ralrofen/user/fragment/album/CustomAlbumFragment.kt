/*
 * Shows the current user's custom albums in a two-column grid and keeps that grid in step with
 * album changes posted on the event bus. initView registers for events, copies the user's albums
 * into a new list for the adapter and routes taps: a null entity starts the add flow, and any
 * other entity opens that album's screen. Adding an album is allowed only for gold users, and a
 * new album goes into both the user's list and the adapter's list. Changes made on other screens
 * arrive as CustomAlbumChangeEvent and are applied to the adapter's list. Registration ends in
 * onDestroyView.
 */
package com.ralrofen.user.fragment.album

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.CustomAlbumEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CustomAlbumChangeEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.CustomAlbumAdapter
import com.ralrofen.user.dialog.AddCustomAlbumDialog
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CustomAlbumFragment : BaseFragment() {
    private val rvPhotos: RecyclerView by bind(this, R.id.rv_photos)
    /**
     * Nullable because it is built in initView; the event handler uses safe calls, so an event
     * that arrives before setup changes nothing.
     */
    private var albumAdapter: CustomAlbumAdapter? = null

    override val layoutResId get() = R.layout.fragment_custom_album

    override fun initView(root: View) {
        EventBusHelper.register(this)
        // A new list is built from the user's albums, so removing an item from it later does not
        // remove it from the user's list. A user with no album list gives an empty grid.
        val list = ArrayList<CustomAlbumEntity>().apply {
            addAll(UserManager.getInstance().user?.customAlbum ?: ArrayList())
        }
        albumAdapter = CustomAlbumAdapter(list) { entity ->
            if (entity == null) {
                addCustomAlbum()
            } else {
                go("/user/customAlbum"){
                    withSerializable("keyCustomAlbumEntity", entity)
                }
            }
        }
        rvPhotos.adapter = albumAdapter
        rvPhotos.layoutManager = GridLayoutManager(requireContext(), 2)
    }

    private fun addCustomAlbum(){
        // Throws if no user is loaded.
        val user = UserManager.getInstance().user!!
        if (!user.isGold){
            CustomAlertDialog(requireContext(),
                content = string(R.string.label_custom_album_limit_upgrade),
                leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
                rightText = string(com.ralrofen.common.R.string.label_upgrade_now),
                canceledOutSide = false,
                rightAction = {  goUpgrade("PAYMENT_BANNER_INDEX_CUSTOM_ALBUM", from = "custom_photo_album_pay_success") },
                leftAction = {}
            ).show()
            // Non-gold users only see the upgrade prompt and never reach the add dialog.
            return
        }
        AddCustomAlbumDialog(requireActivity() as BaseActivity, null) {
            // The album is stored on the user as well as in the adapter, because
            // CustomPhotoFragment looks up an album's photos in the user's list by id.
            UserManager.getInstance().user?.customAlbum?.add(it)
            albumAdapter?.list?.add(it)
            albumAdapter?.notifyDataSetChanged()
        }.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Matches the register call in initView, so the subscription lasts as long as the view.
        EventBusHelper.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCustomAlbumChangeEvent(event: CustomAlbumChangeEvent) {
        when (val action = event.action) {
            is CustomAlbumChangeEvent.Action.ChangeName -> {
                // An id that matches no album leaves the list unchanged, but the grid is still
                // redrawn below.
                val entity = albumAdapter?.list?.firstOrNull { it.id == event.albumId }
                entity?.name = action.name
            }
            is CustomAlbumChangeEvent.Action.DeleteAlbum -> {
                // Only the adapter's list loses the album here. The user's album list is not
                // touched by this handler.
                albumAdapter?.list?.removeAll { it.id == event.albumId }
            }
            is CustomAlbumChangeEvent.Action.DeletePhoto -> {
                val entity = albumAdapter?.list?.firstOrNull { it.id == event.albumId }
                // Removes every photo in that album whose attachId matches the deleted one.
                entity?.photos?.removeAll { it.attachId == action.attachId }
            }
            is CustomAlbumChangeEvent.Action.AddPhoto -> {}
        }
        // Runs for every action, including AddPhoto, so any change to an album or its photos is
        // redrawn.
        albumAdapter?.notifyDataSetChanged()
    }
}
