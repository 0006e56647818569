/*
 * Shows the photos of one of the signed-in user's custom albums as a full-screen pager, with like
 * and comment counts for the page on screen and a menu to crop, caption or delete it. The
 * constructor copies the album's photos from UserManager into photoList, and onCreate binds the
 * pager, the listeners and the start page. Every action reads the entity at
 * photoViewpager.currentItem, changes it on the spot or after a server call, then refreshes the
 * footer through photoComment. Results are mirrored into UserManager's user, and EventBus events
 * are received only between show and dismiss.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager2.widget.ViewPager2
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.EditProfileContentDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.CancelLikeUserPhotoEvent
import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.event.DeletePhotoEvent
import com.ralrofen.common.event.DeleteProfilePhotoCommentEvent
import com.ralrofen.common.event.EditPhotoEvent
import com.ralrofen.common.event.LikeUserPhotoEvent
import com.ralrofen.common.event.NewProfilePhotoCommentEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.dialog.LoadingDialog
import com.ralrofen.libs.extend.appendUrlSuffix
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.GalleryPhotoAdapter
import com.ralrofen.user.view.UploadingPopup
import okhttp3.MultipartBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CustomAlbumPhotoDialog(
    private val fragment: BaseFragment,
    private val customAlbumId: Int,
    private val defaultPosition: Int = 0,
    private val photoId: String = ""
) : Dialog(
    fragment.requireContext(),
    com.ralrofen.libs.R.style.fullscreen_dialog_BlackBg
) {

    /**
     * Views are resolved lazily through bind, so they must not be read before setContentView runs
     * in onCreate.
     */
    private val photoViewpager: ViewPager2 by bind(R.id.photo_viewpager)
    private val tvIndicator: TextView by bind(R.id.tv_indicator)
    private val ivClose: ImageView by bind(R.id.iv_dismiss_gallery)
    private val ivMore: ImageView by bind(R.id.ivMore)
    private val ivHeart: ImageView by bind(R.id.iv_heart)
    private val ivComment: ImageView by bind(R.id.iv_comment)
    private val tvLikeCount: TextView by bind(R.id.tv_like_count)
    private val tvCommentCount: TextView by bind(R.id.tv_comment_count)

    /**
     * Holds the entities that are shown, edited and liked; the pager adapter is built on this same
     * list in init.
     */
    private var photoList: MutableList<PhotoEntity> = mutableListOf()

    private var partLis: List<MultipartBody.Part>? = null

    /**
     * Built in init so that any show or dismiss call after construction has a dialog to act on; a
     * request calls showLoading before it starts and dismissLoading in onComplete.
     */
    private lateinit var loadingDialog: LoadingDialog

    private var uploadingPopup: UploadingPopup? = null

    private var uploadPictureSubscriber: HttpResultSubscriber<MutableList<PhotoEntity>>? = null

    private lateinit var mAdapter: GalleryPhotoAdapter

    /**
     * When the user is absent or no custom album has customAlbumId, photoList stays empty, and the
     * handlers that check isEmpty return early.
     */
    init {
        UserManager.getInstance().user?.customAlbum?.find { it.id == customAlbumId }?.also {
            it.photos.forEach {
                photoList.add(it)
            }
        }
        loadingDialog = LoadingDialog(fragment.requireContext())
        mAdapter = GalleryPhotoAdapter(R.layout.item_gallery_photo, photoList, fragment as LifecycleOwner)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_custom_album_photo)
        initViewPager()
        initListener()
        // A non-empty photoId takes precedence over defaultPosition; if no photo has that
        // attachId, none of the three positioning calls run.
        if (photoId.isNotEmpty()) {
            val index = photoList.indexOfFirst { it.attachId == photoId }
            if (index >= 0) {
                initTypeIcon(index)
                photoComment(index)
                setCurrentPosition(index)
            }
        } else {
            initTypeIcon(defaultPosition)
            photoComment(defaultPosition)
            setCurrentPosition(defaultPosition)
        }
    }

    /**
     * The indicator text is always set, but it is shown only when there are at least two photos,
     * so a single photo has no "1 / 1" label.
     */
    private fun initTypeIcon(position: Int) {
        setIndicator(position + 1)
        tvIndicator.visible(photoList.size > 1)
    }

    private fun initViewPager() {
        photoViewpager.adapter = mAdapter
        photoViewpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // The footer is refreshed before the empty check because photoComment guards against
            // an empty list itself.
            override fun onPageSelected(position: Int) {
                initTypeIcon(position)
                photoComment(position)
                if (photoList.isEmpty()) return
                // The more button is hidden only for a photo marked avatar when the
                // need_photo_crop resource is false; every other photo shows it.
                if (photoList[position].avatar && !boolean(com.ralrofen.common.R.bool.need_photo_crop)) {
                    ivMore.gone()
                } else {
                    ivMore.visible()
                }
            }
        })
    }

    /**
     * Refreshes the like and comment counts and the heart for one page. INVISIBLE rather than GONE
     * keeps the footer layout steady when a count is zero.
     */
    private fun photoComment(position: Int) {
        if (photoList.isEmpty()) return
        // A negative position is clamped to 0 so that the index - 1 call from deletePhoto cannot
        // read index -1.
        val index = if (position < 0) 0 else position
        val picEntity = photoList[index]
        if (picEntity.likeCnt > 0) {
            tvLikeCount.text = picEntity.likeCnt.toString()
            tvLikeCount.visibility = View.VISIBLE
        } else {
            tvLikeCount.visibility = View.INVISIBLE
        }
        if (picEntity.commentCnt > 0) {
            tvCommentCount.text = picEntity.commentCnt.toString()
            tvCommentCount.visibility = View.VISIBLE
        } else {
            tvCommentCount.visibility = View.INVISIBLE
        }
        ivHeart.isSelected = picEntity.liked == 1
    }

    private fun initListener() {
        ivClose.click { dismiss() }
        ivMore.click { moreAction() }
        // The like is optimistic: liked and likeCnt change and the footer is redrawn before the
        // request, and a second tap on a liked photo does nothing. For example, 4 likes show as 5
        // at once and go back to 4 if the request fails.
        ivHeart.click {
            if (photoList.isEmpty()) return@click
            val photoEntity = photoList[photoViewpager.currentItem]
            if (photoEntity.liked == 1) return@click
            photoEntity.liked = 1
            photoEntity.likeCnt += 1
            photoComment(photoViewpager.currentItem)
            likePhoto(photoEntity, "upVote")
        }
        // The comment screen receives the current photo and the user as JSON strings, plus the
        // numeric profile id and the attachId.
        ivComment.click {
            UserManager.getInstance().user?.also {
                go("/user/photoComment") {
                    withInt("key_profile_id", it.userId.toInt())
                    withString("key_attach_id", photoList[photoViewpager.currentItem].attachId)
                    withString("key_photo", JsonUtil.toJson(photoList[photoViewpager.currentItem]))
                    withString("user_entity", JsonUtil.toJson(it))
                }
            }
        }
    }

    /**
     * Only "upVote" is sent from this class. On success the new state is copied into every entry
     * with the same attachId in the user's photos and privateAlbum, the user is saved and an event
     * is posted. Because this dialog also receives LikeUserPhotoEvent, and the entity is already
     * liked by then, its handler skips it and the count is not raised twice.
     */
    private fun likePhoto(itemPhoto: PhotoEntity, type: String) {
        UserManager.getInstance().user?.also { data ->
            showLoading()
            ApiService.getApi().likeUserPhoto(data.userId, itemPhoto.attachId, type)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber<BooleanEntity>(
                    onSuccess = {
                        data.photos.forEach {
                            if (it.attachId == itemPhoto.attachId) {
                                it.liked = itemPhoto.liked
                                it.likeCnt = itemPhoto.likeCnt
                            }
                        }
                        data.privateAlbum.forEach {
                            if (it.attachId == itemPhoto.attachId) {
                                it.liked = itemPhoto.liked
                                it.likeCnt = itemPhoto.likeCnt
                            }
                        }
                        UserManager.getInstance().saveUser()
                        if (type == "upVote") {
                            EventBusHelper.post(LikeUserPhotoEvent(data, itemPhoto.attachId))
                        } else {
                            EventBusHelper.post(CancelLikeUserPhotoEvent(data, itemPhoto.attachId))
                        }
                    },
                    onError = {
                        if (type == "upVote") {
                            // Undoes the optimistic change made in the heart click handler; the
                            // footer is redrawn for whichever page is current now.
                            itemPhoto.liked = 0
                            itemPhoto.likeCnt -= 1
                            photoComment(photoViewpager.currentItem)
                        }
                        ToastUtils.textToast(it.message)
                    },
                    onComplete = {
                        dismissLoading()
                    }
                ))
        }
    }

    /**
     * The menu lists crop, caption and delete in that order. The caption label reads edit when
     * about or aboutPending has text and add otherwise.
     */
    private fun moreAction() {
        val builder = MoreDialog.Builder(context)
        val photoEntity = photoList[photoViewpager.currentItem]
        val editCaptionItem = Pair(
            MoreDialog.Item(
                com.ralrofen.common.R.drawable.icon_edit_caption,
                if (photoEntity.about.isNotEmpty() || photoEntity.aboutPending.isNotEmpty()
                ) string(com.ralrofen.common.R.string.edit_caption).uppercase() else string(com.ralrofen.common.R.string.add_caption).uppercase()
            ),
            {
                // The index is read again when the item is tapped rather than taken from the
                // photoEntity captured when the menu was built.
                val currentItem = photoViewpager.currentItem
                editCaption(photoList[currentItem])
            }
        )
        val deleteItem = Pair(
            MoreDialog.Item(
                com.ralrofen.common.R.drawable.icon_delete,
                string(R.string.delete_photo).uppercase()
            ),
            {
                showDeleteDialog()
            }
        )
        builder.addItem(
            Pair(
                MoreDialog.Item(
                    com.ralrofen.common.R.drawable.icon_crop_photo,
                    string(R.string.crop_photo).uppercase()
                ),
                {
                    jumpEditPhoto()
                }
            )
        )
        builder.addItem(editCaptionItem)
        builder.addItem(deleteItem)
        builder.cancelButton()
            .build()
            .show()
    }

    /**
     * The editor opens only from the permission callback. It receives the current photo's url,
     * original url, attachId and avatar flag, with type 15, the same value used in
     * DeletePhotoEvent.
     */
    private fun jumpEditPhoto() {
        PermissionHelper.requestByPhoto(fragment.requireActivity()) {
            val index = photoViewpager.currentItem
            val originPhotoUrl = photoList[index].url
            val originAttachId = photoList[index].attachId
            val originAvatar = photoList[index].avatar
            ARouter.getInstance().build("/common/editPhoto")
                .withString("edit_photo_url", originPhotoUrl)
                .withString("edit_photo_attachId", originAttachId)
                .withInt("edit_photo_type", 15)
                .withBoolean("edit_face_rect", originAvatar)
                .withString("edit_photo_origin_url", photoList[index].originalUrl)
                .navigation()
        }
    }

    private fun editCaption(photoEntity: PhotoEntity) {
        // The editor is filled with the approved caption when there is one and with the pending
        // caption otherwise.
        val text = photoEntity.about.ifEmpty { photoEntity.aboutPending }
        EditProfileContentDialog(
            context,
            if (photoEntity.about.isNotEmpty() || photoEntity.aboutPending.isNotEmpty()) string(com.ralrofen.common.R.string.edit_caption).uppercase() else string(
                com.ralrofen.common.R.string.add_caption
            ).uppercase(),
            300,
            0,
            content = text,
            contentHint = string(R.string.edit_caption_hint),
            onSaveCallback = { content ->
                if (content.trimEnd() != photoEntity.about.trimEnd()) {
                    // A request is sent only when the new text differs after trailing whitespace
                    // is trimmed from both. For example, "Hi " against a stored "Hi" sends
                    // nothing.
                    val hashMap = mapOf(
                        "about" to content,
                        "attachId" to photoEntity.attachId
                    )
                    showLoading()
                    ApiService.getApi().updatePhotoInfo(hashMap)
                        .compose(RxUtil.ioMain())
                        .subscribe(HttpResultSubscriber<BooleanEntity>(
                            onSuccess = {
                                photoEntity.about = content
                                val currentItem = photoViewpager.currentItem
                                mAdapter.notifyItemChanged(currentItem)
                                UserManager.getInstance().user?.also { user ->
                                    user.customAlbum?.firstOrNull { it.id == customAlbumId }?.also { customAlbum ->
                                        customAlbum.photos?.firstOrNull { it.attachId == photoEntity.attachId }?.also {
                                            // Only the matching photo in the user's custom album
                                            // is updated in memory; other copies of the user data
                                            // are left as they are here.
                                            it.about = photoEntity.about
                                        }
                                    }
                                }
                            },
                            onError = {
                                ToastUtils.textToast(it.message)
                            },
                            onComplete = {
                                dismissLoading()
                            }
                        ))
                }
            }
        ).show()
    }

    //删除相片
    private fun deletePhoto() {
        // The index and attachId are read before the request so that the photo removed on success
        // is the one that was on screen when delete was confirmed, even if the page changes
        // meanwhile.
        showLoading()
        val index = photoViewpager.currentItem
        val attachId = photoList[index].attachId
        ApiService.getApi().deletePhoto(attachId).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<BooleanEntity>(
                onSuccess = {
                    try {
                        // The whole success path is wrapped in try/catch, so an index error while
                        // removing or redrawing is printed rather than thrown.
                        mAdapter.removeAt(index)
                        // For example, deleting index 2 of 3 photos leaves size 2: the removed
                        // photo was last, so the footer shows index 1. Deleting index 1 of 3 is
                        // not last, so the indicator is rebuilt from currentItem and the footer
                        // shows index 1 again.
                        val isRemoveLast = index == mAdapter.data.size
                        if (!isRemoveLast) {
                            setIndicator()
                        }
                        if (index != mAdapter.data.size) {
                            photoComment(index)
                        } else {
                            photoComment(index - 1)
                        }
                        // The same index is removed from the user's album copy, which relies on
                        // that copy being in the same order as photoList.
                        UserManager.getInstance().user?.also { user ->
                            user.customAlbum?.firstOrNull { it.id == customAlbumId }?.also { customAlbum ->
                                customAlbum.photos?.removeAt(index)
                            }
                        }
                        EventBusHelper.post(DeletePhotoEvent(15, attachId))
                        // The dialog closes itself once the last photo is gone.
                        if (photoList.isEmpty()) {
                            dismiss()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                },
                onError = {
                    ToastUtils.textToast(it.message)
                },
                onComplete = {
                    dismissLoading()
                }
            ))
    }

    /**
     * deletePhoto runs only after the user confirms with the right-hand button.
     */
    private fun showDeleteDialog() {
        CustomAlertDialog(
            context,
            content = string(R.string.Delete_photo_tip),
            leftText = string(com.ralrofen.common.R.string.label_cancel),
            rightText = string(com.ralrofen.common.R.string.label_YES),
            rightAction = {
                deletePhoto()
            }
        ).show()
    }

    /**
     * setCurrentItem is called without animation, and the footer is redrawn here as well as in
     * onPageSelected.
     */
    private fun setCurrentPosition(position: Int) {
        photoViewpager.setCurrentItem(position, false)
        photoComment(position)
    }

    /**
     * With no argument the number comes from the pager, for example currentItem 1 of 5 photos
     * gives "2 / 5". Callers that know the target page pass the 1-based number themselves.
     */
    private fun setIndicator(index: Int? = null) {
        val currentIndex = index ?: (photoViewpager.currentItem + 1)
        tvIndicator.text = "$currentIndex / ${photoList.size}"
    }

    // 多文件上传
    private fun uploadPhoto() {
        uploadPictureSubscriber = HttpResultSubscriber<MutableList<PhotoEntity>>(
            onSuccess = {
                showUploadStatus(isSuccess = true)
            },
            onError = {
                showUploadStatus(isFailed = true)
            },
            owner = fragment
        )
        if (partLis == null) return
        showUploadStatus()
        ApiService.getApi().uploadPicture(partLis!!.toMutableList()).compose(RxUtil.ioMain())
            .subscribe(uploadPictureSubscriber)
    }

    //显示上传上传状态
    private fun showUploadStatus(isSuccess: Boolean = false, isFailed: Boolean = false) {
        uploadingPopup = uploadingPopup ?: UploadingPopup(
            context = fragment.activity,
            retry = {
                // 重新上传
                uploadPhoto()
            },
            cancel = {
                uploadPictureSubscriber?.dispose()
            }
        )
        uploadingPopup?.setFailed(isFailed, true)

        uploadingPopup?.show(
            current = if (isSuccess) 1 else 0,
            total = 1,
            parent = window?.decorView
        )
    }

    /**
     * Events for another user are ignored. Every entity with the matching attachId gets the new
     * count.
     */
    private fun dealCommentPhoto(attachId: String, userId: String, photoCnt: Int) {
        val user = UserManager.getInstance().user ?: return
        if (userId != user.userId) return
        // When no photo matches, photoIndex stays 0, so only page 0 can be redrawn.
        var photoIndex = 0
        mAdapter.data.forEachIndexed { index, picEntity ->
            if (picEntity.attachId == attachId) {
                picEntity.commentCnt = photoCnt
                photoIndex = index
            }
        }
        // The footer is redrawn only when the changed photo is the one on screen; other pages pick
        // up their new count when selected.
        if (photoViewpager.currentItem == photoIndex) {
            photoComment(photoIndex)
        }
    }
    private fun showLoading() {
        loadingDialog.show()
    }

    private fun dismissLoading() {
        loadingDialog.dismiss()
    }

    /**
     * Registration follows super.show() and unregistration comes before super.dismiss(), so events
     * reach this dialog only while it is shown, and dismissing it through the close button or
     * after the last delete unsubscribes it.
     */
    override fun show() {
        super.show()
        EventBusHelper.register(this)
    }

    override fun dismiss() {
        EventBusHelper.unregister(this)
        super.dismiss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NewProfilePhotoCommentEvent) {
        dealCommentPhoto(event.attachId, event.userId, event.photoCommentCnt)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DeleteProfilePhotoCommentEvent) {
        dealCommentPhoto(event.attachId, event.userId, event.photoCommentCnt)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LikeUserPhotoEvent) {
        // Only a like on the photo now on screen that is not yet marked liked is applied, which
        // prevents counting again a like this dialog already made.
        if (event.attachId == photoList[photoViewpager.currentItem].attachId
            && photoList[photoViewpager.currentItem].liked != 1
        ) {
            ivHeart.isSelected = true
            photoList[photoViewpager.currentItem].likeCnt += 1
            photoList[photoViewpager.currentItem].liked = 1
            tvLikeCount.text = photoList[photoViewpager.currentItem].likeCnt.toString()
            tvLikeCount.visible()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClipPhotoEvent(event: ClipPhotoEvent) {
        val currentItem = photoViewpager.currentItem
        // Photos of type 1002 have their cache turned off instead of having their url changed
        // through appendUrlSuffix.
        if (photoList[currentItem].type != 1002) {
            photoList[currentItem].url = photoList[currentItem].url.appendUrlSuffix()
        } else {
            photoList[currentItem].useCache = false
        }
        // Crop info is cleared and "://pic" in the url is replaced with "://s3" before the page is
        // redrawn and the changed entity is posted in EditPhotoEvent.
        photoList[currentItem].cropInfo = null
        photoList[currentItem].url = photoList[currentItem].url.replace("://pic", "://s3")
        Flog.d("newPath:" + photoList[currentItem].url + "---" + photoList[currentItem].useCache)
        mAdapter.notifyItemChanged(currentItem)

        EventBusHelper.post(
            EditPhotoEvent(
                photoList[currentItem]
            )
        )
    }
}
