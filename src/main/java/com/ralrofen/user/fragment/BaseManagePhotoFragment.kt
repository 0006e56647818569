/*
 * Shows the user's photos in a three-column grid where they can be dragged to reorder, opened for
 * viewing, or added to through an add tile; subclasses supply the source list, the page type and
 * the tip refresh. initView registers for EventBus events, copies the subclass list into
 * photoList, then builds the adapter. photoList and the subclass list are kept in step after
 * reorders, and photoList is rebuilt on upload, delete and edit events. Reorders are sent to the
 * server and undone if the request fails. Selected photos go to UploadPhotoService, and
 * waitingUploadCount tracks uploads still in flight so the add tile hides once the album limit is
 * reached.
 */
package com.ralrofen.user.fragment

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.AlbumEntity
import com.ralrofen.common.data.entity.CustomAlbumEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.SetAvatarEntity
import com.ralrofen.common.event.ChangeAlbumOrderEvent
import com.ralrofen.common.event.ChangeAvatarEvent
import com.ralrofen.common.event.DeletePhotoEvent
import com.ralrofen.common.event.EditPhotoEvent
import com.ralrofen.common.event.PhotoUploadSuccessEvent
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.event.UploadPhotoStatusEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ManagePhotoItemTouchHelperCallback
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.appendUrlSuffix
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.ManagePhotoAdapter
import com.ralrofen.user.dialog.GalleryPhotoDialog
import com.ralrofen.user.service.UploadPhotoService
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseManagePhotoFragment : BaseFragment() {

    private val rvPhotos: RecyclerView by bind(R.id.rv_photos)
    /**
     * Photos handed to the upload service but not yet reported done; they count against the limit.
     * Each success event lowers it by one, and a failure event resets it to 0.
     */
    protected var waitingUploadCount: Int = 0

    protected lateinit var manageAdapter: ManagePhotoAdapter
    /**
     * The adapter is built with this same list object, so refreshPhoto clears and refills it in
     * place rather than replacing it.
     */
    protected var photoList = mutableListOf<PhotoEntity>()
    /**
     * Set to false after the first pass so URL suffixes are not appended twice to the same
     * entities.
     */
    private var enforcePhotoUrl = true // 防止重复
    /**
     * Stays -1 until initPhotoData reads photoPageType(). Type 1 is the one whose order and avatar
     * changes are written to the cached user; type 2 keeps its URLs unsuffixed.
     */
    private var photoType: Int = -1

    /**
     * The order matters: photoType must be set before the list is built, and photoList must be
     * filled before the adapter wraps it.
     */
    override fun initView(root: View) {
        EventBusHelper.register(this)
        initPhotoData()
        initPhotoList()
        showTipCall()
    }

    abstract fun showTipCall()

    /**
     * changePhotoOrder clears this list and refills it through two separate calls, so the two
     * lists only stay in step if every call returns the same list.
     */
    abstract fun setOriginalList(): MutableList<PhotoEntity>

    abstract fun photoPageType(): Int

    private fun initPhotoData() {
        photoType = photoPageType()
        refreshPhoto()
    }

    /**
     * With "delete", each entity has useCache turned off; any other value copies the entities
     * unchanged. The entity objects are shared with the source list, not copied.
     */
    protected fun refreshPhoto(type: String = "normal") {
        photoList.clear()
        setOriginalList().forEach {
            if (type == "delete") {
                it.useCache = false
            }
            photoList.add(it)
        }
    }

    private fun initPhotoList() {
        if (enforcePhotoUrl) {
            if (photoType != 2) {
                photoList.forEach {
                    it.url = it.url.appendUrlSuffix()
                }
            }
            enforcePhotoUrl = false
        }
        // A click at a position equal to or beyond photoList.size lands on the add tile after the
        // photos, so it opens the picker. The second callback reports a drag from one position to
        // another.
        manageAdapter = ManagePhotoAdapter(
            photoList,
            { position ->
                if (position >= photoList.size) {
                    jumpAddPhoto()
                } else {
                    viewPhoto(position)
                }
            },
            { from, to ->
                changePhotoOrder(from, to)
            }
        )
        rvPhotos.adapter = manageAdapter
        rvPhotos.layoutManager = GridLayoutManager(
            requireContext(),
            3,
            GridLayoutManager.VERTICAL,
            false
        )
        val callback = ManagePhotoItemTouchHelperCallback(manageAdapter)
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(rvPhotos)
    }

    /**
     * Moves the photo locally first, then sends the whole order to the server. Example: [a,b,c]
     * dragged from 0 to 5 clamps `to` to 2; removing a gives [b,c], inserting at 2 gives [b,c,a],
     * and ids is "b,c,a".
     */
    private fun changePhotoOrder(from: Int, to: Int) {
        // On an empty list, size - 1 would be -1, so the method returns before clamping.
        if (photoList.isEmpty())
            return
        val firstIndex = from.coerceAtMost(photoList.size - 1)
        val secondIndex = to.coerceAtMost(photoList.size - 1)
        photoList.add(secondIndex, photoList.removeAt(firstIndex)).also {
            setOriginalList().clear()
            setOriginalList().addAll(photoList)
        }
        val ids = photoList.joinToString(",") {
            it.attachId
        }
        showLoading()
        ApiService.getApi()
            .changePhotoOrder(
                photoType,
                ids,
                if (customAlbum() != null) customAlbum()!!.id else null
            )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<AlbumEntity>(this, {
                dismissLoading()
                // Only type 1 copies the server's photo order into the cached user and saves it.
                if (photoType == 1) {
                    UserManager.getInstance().getUser()?.apply {
                        photos = it.photos
                    }
                    UserManager.getInstance().saveUser()
                }
                EventBusHelper.post(ChangeAlbumOrderEvent())
                onChangePhotoOrder(from, to, it)
                showTipCall()
            }, {
                dismissLoading()
                // Undoes the move by taking the photo back out at secondIndex and reinserting it
                // at firstIndex; [b,c,a] becomes [a,b,c]. The grid already shows the dragged
                // order, so it is redrawn in full.
                photoList.add(firstIndex, photoList.removeAt(secondIndex))
                setOriginalList().clear()
                setOriginalList().addAll(photoList)
                manageAdapter.notifyDataSetChanged()
                ToastUtils.textToast(it.message)
            }))

    }

    /**
     * Called after a successful reorder with the server's album; it does nothing by default.
     */
    open fun onChangePhotoOrder(fromPosition: Int, toPosition: Int, albumEntity: AlbumEntity) {

    }

    open fun viewPhoto(position: Int) {
        GalleryPhotoDialog(this, photoType, position).show()
    }

    open fun isShowTips(): Boolean {
        return true
    }

    /**
     * 编辑页面是否需要美卡功能
     */
    open fun needCartoon(): Boolean {
        return true
    }

    /**
     * Free slots are the limit minus shown photos minus pending uploads. For example, with a limit
     * of 9, 6 shown and 2 pending, the picker allows 1 more photo.
     */
    protected fun jumpAddPhoto() {
        val privateNum = int(com.ralrofen.common.R.integer.private_album_num)
        val maxSelected = privateNum - photoList.size - waitingUploadCount
        if (maxSelected < 1) {
            ToastUtils.textToast(string(com.ralrofen.common.R.string.no_more_has_max))
            return
        }
        // The route opens only inside the callback given to requestByPhoto. The analytics events
        // below are logged whatever the permission result.
        PermissionHelper.requestByPhoto(
            requireActivity(),
            {
                go("/common/addPhoto") {
                    withBoolean("text_show", false)
                    withBoolean("support_mutable", true)
                    withBoolean("support_edit", boolean(com.ralrofen.common.R.bool.need_photo_crop))
                    // needCartoon is sent only when the cartoon feature flag is on.
                    if (boolean(com.ralrofen.common.R.bool.has_cartoon_feature)) {
                        withBoolean("needCartoon", needCartoon())
                    }
                    customAlbum()?.let {
                        withInt("customAlbumId", it.id)
                    }
                    withBoolean("show_bottom_tip", isShowTips())
                    withBoolean("edit_need_caption", true)
                    withInt("photo_type", photoType)
                    withInt("max_selected_size", maxSelected)
                }
            }
        )
        if (photoType == 1) {
            AnalysisHelper.logEvent("Photo_Public_Grid_Upload_Touch")
        }
        if (photoType == 2) {
            AnalysisHelper.logEvent("Photo_Private_Grid_Upload_Touch")
        }
    }

    open fun customAlbum(): CustomAlbumEntity? {
        return null
    }

    /**
     * An event with customAlbumId -1 is matched on photoType alone. Any other event must also
     * match this page's custom album id, so a page without a custom album never takes it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectedMutableEvent(event: SelectedMutablePhotoEvent) {
        if (event.customAlbumId != -1) {
            // 自定义相册
            if (event.photoType == photoType && event.customAlbumId == customAlbum()?.id) {
                serviceUploadPhoto(event)
            }
        } else {
            if (event.photoType == photoType) {
                serviceUploadPhoto(event)
            }
        }
    }

    /**
     * The selected photos travel to the service as JSON. open_from falls back to
     * "ManagePhotoActivity" when the hosting intent lacks it.
     */
    private fun serviceUploadPhoto(event: SelectedMutablePhotoEvent) {
        if (event.photos.isEmpty()) {
            return
        }
        var openFrom = requireActivity().intent.getStringExtra("open_from")
        if (openFrom.isNullOrEmpty()) {
            openFrom = "ManagePhotoActivity"
        }
        val startServiceIntent = Intent(activity, UploadPhotoService::class.java)
        startServiceIntent.putExtra("photoList", Gson().toJson(event.photos))
        startServiceIntent.putExtra("type", event.photoType)
        startServiceIntent.putExtra("open_from", openFrom)

        customAlbum()?.apply {
            startServiceIntent.putExtra("customAlbumId", id)
        }

        startServiceIntent.putExtra("statePopup", false)
        startServiceIntent.putExtra("showError", false)

        if (!event.about.isNullOrEmpty()) {
            startServiceIntent.putExtra("PHOTO_CAPTION", event.about)
        }
        activity?.startService(startServiceIntent)
        // Counted as soon as the service starts. Once shown plus pending photos reach the limit,
        // the add tile is hidden.
        waitingUploadCount += event.photos.size
        if (photoList.size + waitingUploadCount >= int(com.ralrofen.common.R.integer.private_album_num)) {
            manageAdapter.showAddField = false
            manageAdapter.notifyDataSetChanged()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onPhotoUploadSuccessEvent(event: PhotoUploadSuccessEvent) {
        if (event.photoType == photoType) {
            refreshPhoto()
            showTipCall()
            waitingUploadCount--
            manageAdapter.notifyDataSetChanged()
        }
    }

    /**
     * After a type-1 delete, if the first remaining photo is not already the avatar, it is made
     * the avatar. The add tile is restored because a slot has freed up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onDeletePhotoSuccessEvent(event: DeletePhotoEvent) {
        if (event.photoType == photoType) {
            refreshPhoto("delete")
            if (event.photoType == 1 && photoList.size >= 1) {
                if (!photoList[0].avatar) {
                    setUserAvatar(photoList[0])
                }
            }
            showTipCall()
            if (!manageAdapter.showAddField) {
                manageAdapter.showAddField = true
            }
            manageAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Unlike the reorder request, the subscriber gets null as its first argument. dismissLoading
     * sits in the third callback, not in the success or error one.
     */
    fun setUserAvatar(photoEntity: PhotoEntity) {
        showLoading()
        ApiService.getApi()
            .setAvatar(photoEntity.attachId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<SetAvatarEntity>(null, {
                UserManager.getInstance().getUser()?.avatar = photoEntity.url
                // When the avatar goes to review, both the entity and the matching cached user
                // photo get status 0.
                if (it.setPending) {//微审核
                    photoEntity.status = 0
                    UserManager.getInstance().getUser()?.photos?.forEach { picture ->
                        if (photoEntity.attachId == picture.attachId) {
                            picture.status = 0
                        }
                    }

                }
                if (it.verifiedInfo != null) {
                    UserHelper.showChangeAvatarVerified(requireContext(), it.verifiedInfo!!)
                }
                EventBusHelper.post(ChangeAvatarEvent())
            }, {
                ToastUtils.textToast(it.message)
            }, {
                dismissLoading()
            }))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadPhotoStatusEvent(event: UploadPhotoStatusEvent) {
        // On failure, pending uploads are discarded, and the add tile is restored if it had been
        // hidden.
        if (event.isFailed) {
            waitingUploadCount = 0
            if (!manageAdapter.showAddField) {
                // The list is rebuilt before the add tile is restored.
                refreshPhoto()
                manageAdapter.showAddField = true
                manageAdapter.notifyDataSetChanged()
            }
        }
    }

    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoEditEvent(event: EditPhotoEvent) {
        refreshPhoto()
        val attachId = event.photoEntity.attachId
        // indexOfFirst gives -1 when the edited photo is no longer in the rebuilt list, and then
        // only the redraw happens.
        val index = photoList.indexOfFirst { photoEntity ->
            photoEntity.attachId == attachId
        }
        if (index >= 0) {
            photoList[index].url = event.photoEntity.url
        }
        manageAdapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Matches the registration in initView, so the events stop reaching a fragment whose view
        // is gone.
        EventBusHelper.unregister(this)
    }
}
