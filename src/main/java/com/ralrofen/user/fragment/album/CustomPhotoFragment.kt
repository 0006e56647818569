/*
 * Manages the photos of one custom album on top of the shared photo-management base and exposes
 * that album through CustomAlbumInterface. The album entity comes from the arguments set in
 * newInstance. It is read before super.initView, so it is already set if the base calls back into
 * this class during setup. Photos are looked up by album id in the current user's albums, not
 * taken from the argument entity. After a photo is deleted, a CustomAlbumChangeEvent is posted. An
 * uploaded photo for this album is first linked to the album through an API call, and the event is
 * posted only after that call succeeds, so the album grid can follow.
 */
package com.ralrofen.user.fragment.album

import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.CustomAlbumEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.CustomAlbumChangeEvent
import com.ralrofen.common.event.DeletePhotoEvent
import com.ralrofen.common.event.PhotoUploadSuccessEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.ralrofen.user.dialog.CustomAlbumPhotoDialog
import com.ralrofen.user.fragment.BaseManagePhotoFragment

/**
 * Create it through newInstance, so the arguments always carry the album
 * entity.
 */
class CustomPhotoFragment : BaseManagePhotoFragment(), CustomAlbumInterface {
    companion object {
        /**
         * The entity is stored as a Serializable and read back under the same key in initView.
         */
        fun newInstance(entity: CustomAlbumEntity) = CustomPhotoFragment().apply {
            arguments = bundleOf("keyCustomAlbumEntity" to entity)
        }
    }

    private val tvTip: TextView by bind(this, R.id.tv_tip)
    private val dragTip: TextView by bind(this, R.id.tv_bottom)
    /**
     * Kept as a field because the empty view is inflated in initView and its text is set again
     * whenever updateAlbum renames the album.
     */
    private var tvEmptyContent: TextView? = null
    private var customAlbumEntity: CustomAlbumEntity? = null

    override val layoutResId get() = R.layout.fragment_custom_photo

    override fun initView(root: View) {
        // A missing argument yields null, and later calls that use the id with !! then throw.
        customAlbumEntity = arguments?.getSerializable("keyCustomAlbumEntity") as CustomAlbumEntity?
        super.initView(root)
        // The empty view's upload button starts the same add-photo flow as the base class and is
        // handed to the adapter to show when there are no photos.
        val emptyView = UIHelper.inflate(requireContext(), R.layout.layout_private_empty_view)
        tvEmptyContent = emptyView.findViewById(R.id.tv_empty_content)
        updateEmptyView()
        emptyView.findViewById<View>(R.id.bt_upload).click {
            jumpAddPhoto()
        }
        manageAdapter.setEmptyView(emptyView)
    }

    private fun updateEmptyView() {
        // For example, an album named Trip shows TRIP, while a missing entity or name falls back
        // to Custom Album.
        tvEmptyContent?.text = string(R.string.label_custom_album_empty_tip, customAlbumEntity?.name?.uppercase() ?: "Custom Album")
    }

    override fun setOriginalList(): MutableList<PhotoEntity> {
        val user = UserManager.getInstance().user!!
        return customAlbumEntity?.let {
            // Finds the album in the user's list by id and returns that album's photo list. An
            // unknown id or a null entity gives a new empty list. Throws if no user is loaded.
            user.customAlbum.firstOrNull { custom -> custom.id == it.id }?.photos
        } ?: ArrayList()
    }

    override fun photoPageType() = 15

    override fun viewPhoto(position: Int) {
        CustomAlbumPhotoDialog(this,
            customAlbumEntity!!.id,
            position
        ).show()
    }

    override fun customAlbum(): CustomAlbumEntity? {
        return customAlbumEntity
    }

    override fun showTipCall() {
        // The two tips use different counts. The first tip uses the adapter's item count, and the
        // drag tip uses photoList. With two photos in photoList the drag tip shows; with one it is
        // hidden.
        val visible = if (manageAdapter.itemCount > 1) View.VISIBLE else View.GONE
        tvTip.visibility = visible
        dragTip.visibility = if (photoList.size > 1) View.VISIBLE else View.GONE
    }

    /**
     * Without an entity these return 0, an empty name and a new empty entity instead of null.
     */
    override fun getAlbumId() = customAlbumEntity?.id ?: 0

    override fun getAlbumName() = customAlbumEntity?.name ?: ""

    override fun getAlbum() = customAlbumEntity ?: CustomAlbumEntity()

    override fun getPhotos() = photoList

    override fun updateAlbum(entity: CustomAlbumEntity) {
        // Keeps the empty-view text in step with a rename.
        this.customAlbumEntity = entity
        updateEmptyView()
    }

    override fun needCartoon() = false

    override fun onDeletePhotoSuccessEvent(event: DeletePhotoEvent) {
        super.onDeletePhotoSuccessEvent(event)
        // The base class handles the deletion first. The posted event then lets
        // CustomAlbumFragment remove the photo from this album in its list.
        EventBusHelper.post(CustomAlbumChangeEvent(customAlbumEntity!!.id, CustomAlbumChangeEvent.Action.DeletePhoto(event.attachId)))
    }

    override fun onPhotoUploadSuccessEvent(event: PhotoUploadSuccessEvent) {
        // Logged for every upload event, before the album id is checked.
        AnalysisHelper.logEvent("Custom_Album_Upload_Success")
        // Uploads meant for other albums are ignored here.
        if (event.albumId == customAlbumEntity!!.id) {
            // On success, the photo is added to the user's copy of the album, the list and tips
            // are refreshed, the pending upload count drops by one, and the AddPhoto event is
            // posted. A failed call skips all of these steps.
            ApiService.getApi().addToCustomAlbum(customAlbumEntity!!.id, event.photo.attachId)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber<BooleanEntity?>(onSuccess = {
                    UserManager.getInstance().user!!.customAlbum.firstOrNull {
                        it.id == customAlbumEntity!!.id
                    }?.photos?.add(event.photo)
                    refreshPhoto()
                    showTipCall()
                    waitingUploadCount--
                    manageAdapter.notifyDataSetChanged()
                    EventBusHelper.post(CustomAlbumChangeEvent(event.albumId, CustomAlbumChangeEvent.Action.AddPhoto(event.photo)))
                }))
        }
    }
}
