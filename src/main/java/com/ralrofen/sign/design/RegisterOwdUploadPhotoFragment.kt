/*
 * Runs a sign-up step where the user picks profile photos; the first photo becomes the avatar and
 * the rest are handed on as public photos. Tapping add opens a tips dialog, asks for photo
 * permission and routes to the add-photo screen, whose result comes back as a
 * SelectedMutablePhotoEvent on the event bus. onEvent fills two parallel lists, display URIs and
 * gallery models, which must stay in the same order through deletes and drags. On next, the first
 * photo is uploaded to get an attachment id, stored as user[avatar], and the step advances; a
 * cached id skips the upload.
 */
package com.ralrofen.sign.design

import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.UploadPhotoBetterTipsDialog
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ImageCompressorUtils
import com.ralrofen.common.util.ManagePhotoItemTouchHelperCallback
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.libs.widget.SpannedGridLayoutManager
import com.ralrofen.sign.R
import com.ralrofen.sign.adapter.RegisterPhotoOwdAdapter

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * EventBus registration is tied to initView and onDestroy, so selection events are only received
 * between those calls.
 */
class RegisterOwdUploadPhotoFragment : RegisterDesignFragment() {

    private val rvEditProfilePhoto: RecyclerView by bind(R.id.rvEditProfilePhoto)

    private val btnNext: Button by bind(R.id.next)

    private val ivAddPhoto: ImageView by bind(R.id.ivAddPhoto)

    private val tvTip: TextView by bind(R.id.tvTip)

    private lateinit var photoAdapter: RegisterPhotoOwdAdapter

    /**
     * Gallery models in display order; index 0 is the avatar, and every index matches the same
     * index in photoList.
     */
    private val publicPhotos = mutableListOf<GalleryModel>()

    /**
     * URI strings handed to the adapter for display, kept index-aligned with publicPhotos.
     */
    private val photoList = mutableListOf<String>()

    /**
     * True on API 29 and above; used only to choose how a local path becomes a URI.
     */
    private val isAndroidQ by lazy { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }

    /**
     * Photo count at which the next button is enabled.
     */
    private var minUploadPhoto = MIN_PHOTO_COUNT

    //图片地址
    private var imagePath: String? = null

    /**
     * Server id from the last successful avatar upload; cleared whenever slot 0 is deleted,
     * dragged, or replaced by a new path, so a changed avatar is uploaded again.
     */
    private var attachId: String? = null

    override val layoutResId get() = R.layout.frg_register_owd_upload_photo

    /**
     * nextEnable runs here with an empty list, so the button starts disabled (0 < 1).
     */
    override fun initView(root: View) {
        EventBusHelper.register(this)
        initPhotoList()
        initListener()
        nextEnable()
        tvTip.text = "${string(R.string.label_register_owd_upload_photo_tips)} ${string(R.string.label_privacy_controls)}"
    }

    private fun initListener() {
        btnNext.click {
            AnalysisHelper.logEvent("SignUp_5_Upload_photo_Page_Open", mapOf("photos number" to photoList.size.toString()))
            AnalysisHelper.logEvent("RegisterStep_Fiifth_Complete")
            // imagePath holds the path of the last photo processed in onEvent; if none was set,
            // tapping next opens the picker instead.
            if (!imagePath.isNullOrEmpty()) {
                // A cached attachId reuses the earlier upload; otherwise uploadFile uploads and
                // advances on success.
                attachId?.let {
                    putRegisterParameter("user[avatar]" to it)
                    // drop(1) leaves out the avatar, so only the remaining photos are passed on as
                    // public photos.
                    register?.setPublicPhoto(publicPhotos.drop(1).toMutableList())
                    register?.onNextStep()
                } ?: uploadFile()
            } else {
                jumpAddPhoto()
            }
        }
        ivAddPhoto.click {
            jumpAddPhoto()
        }
    }

    private fun initPhotoList() {

        // In the 3-column grid slot 0 spans 2x2 and every other slot 1x1, so the avatar fills two
        // columns and two rows while the next two photos stack in the third column.
        val spanInfoList: SpannedGridLayoutManager.GridSpanLookup = SpannedGridLayoutManager.GridSpanLookup { pos ->
            if (pos == 0) {
                SpannedGridLayoutManager.SpanInfo(2, 2)
            } else {
                SpannedGridLayoutManager.SpanInfo(1, 1)
            }
        }
        val gridLayoutManager = SpannedGridLayoutManager(requireContext(), spanInfoList, 3, 1F)
        rvEditProfilePhoto.layoutManager = gridLayoutManager
        // itemClick only opens the picker for positions at or past publicPhotos.size, the slots
        // holding no photo.
        photoAdapter = RegisterPhotoOwdAdapter(requireContext(), photoList, itemClick = { pos ->
            if (pos >= publicPhotos.size) {
                jumpAddPhoto()
            }
        }, itemDeleteClick = { position ->
            val tips = string(com.ralrofen.common.R.string.post_delete_photo_tips)
            val cancelLabel = string(com.ralrofen.common.R.string.label_cancel)
            val okLabel = string(com.ralrofen.common.R.string.label_yes)
            CustomAlertDialog(requireContext(), "", tips,
                cancelLabel, okLabel,
                leftAction = {
                    if (position == 0) attachId = null
                    photoList.removeAt(position)
                    publicPhotos.removeAt(position)
                    updateRecyclerView()
                    nextEnable()
                }
            ).show()
        }, itemUpdateClick = {
            jumpAddPhoto(true)
        })
        // A drag must be applied to both lists with the same indices to keep them aligned; any
        // move into or out of slot 0 changes the avatar, so attachId is dropped.
        photoAdapter.setOnActionListener(object : RegisterPhotoOwdAdapter.OnActionListener {
            override fun onItemMoved(fromPosition: Int, toPosition: Int) {
                if (fromPosition == 0 || toPosition == 0) attachId = null
                moveItemAdapter(photoList, fromPosition, toPosition)
                moveItem(publicPhotos, fromPosition, toPosition)
                photoAdapter.notifyDataSetChanged()
            }
        })
        rvEditProfilePhoto.adapter = photoAdapter
        val callback = ManagePhotoItemTouchHelperCallback(photoAdapter)
        val helper = ItemTouchHelper(callback)
        helper.attachToRecyclerView(rvEditProfilePhoto)
    }

    /**
     * Removes then reinserts; for [a,b,c] moving 0 to 2, removal gives [b,c] and insertion at 2
     * gives [b,c,a].
     */
    private fun moveItemAdapter(list: MutableList<String>, fromIndex: Int, toIndex: Int) {
        val realFromIndex = fromIndex.coerceAtMost(list.size)
        val realToIndex = toIndex.coerceAtMost(list.size)
        if (realToIndex >= 0 && realToIndex - 1 <= list.size) {
            val item = list.removeAt(realFromIndex)
            list.add(realToIndex, item)
        }
    }

    /**
     * Same move as moveItemAdapter but on the model list; both are called together with identical
     * indices.
     */
    private fun moveItem(list: MutableList<GalleryModel>, fromIndex: Int, toIndex: Int) {
        val realFromIndex = fromIndex.coerceAtMost(list.size)
        val realToIndex = toIndex.coerceAtMost(list.size)
        if (realToIndex >= 0 && realToIndex - 1 <= list.size) {
            val item = list.removeAt(realFromIndex)
            list.add(realToIndex, item)
        }
    }

    /**
     * Only the first photo is uploaded: a path starting with http is sent as a URL, anything else
     * is compressed first and sent as a file; a compression error is shown as a toast and nothing
     * is sent.
     */
    private fun uploadFile() {
        if (publicPhotos.size > 0) {
            val avatarImage = publicPhotos[0].path
            //是网络路径
            if (avatarImage != null) {
                if (avatarImage.startsWith("http")) {
                    uploadPhoto(null, avatarImage)
                } else {
                    ImageCompressorUtils.compressByCompressor(avatarImage, object : ImageCompressorUtils.Callback<File> {
                        override fun onSuccess(file: File) {
                            file?.let { uploadPhoto(it, null) }
                        }

                        override fun onError(throwable: Throwable) {
                            ToastUtils.textToast(throwable.message)
                        }

                        override fun onStart() {

                        }
                    })
                }
            }
        }
    }

    /**
     * Builds a form either with a file part named IMG_ plus the current millis, or with isUrl set
     * to 1 and the url field. On a non-empty result the first attachId is cached, stored as
     * user[avatar], and the step advances; an empty result only dismisses loading. Both outcomes
     * are logged.
     */
    private fun uploadPhoto(file: File?, urlPath: String?) {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        if (file != null) {
            val requestFile =
                file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            builder.addFormDataPart("file", "IMG_" + System.currentTimeMillis(), requestFile)
        } else if (urlPath != null) {
            builder.addFormDataPart("isUrl", "1")
            builder.addFormDataPart("url", urlPath)
        }
        ApiService.api.uploadFile(builder.build().parts.toMutableList())
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(this, onSuccess = {
                    if (it.isNotEmpty()) {
                        attachId = it[0].attachId
                        putRegisterParameter("user[avatar]" to it[0].attachId!!)
                        //删除首图
                        register?.setPublicPhoto(publicPhotos.drop(1).toMutableList())
                        register?.onNextStep()
                    } else {
                        dismissLoading()
                    }
                    AnalysisHelper.logEvent("SignUp_5_Upload_photo_Continue_Touch", mapOf("Result" to "Success"))
                }, onError = {
                    ToastUtils.textToast(it.message)
                    AnalysisHelper.logEvent("SignUp_5_Upload_photo_Continue_Touch", mapOf("Result" to "Failed"))
                })
            )
    }

    /**
     * With isUpdate the picker replaces one photo (max 1, is_update_photo set); otherwise up to
     * SHOW_PHOTO_COUNT may be picked and the current selection is passed along as JSON. Crop and
     * face-rect flags both follow the need_photo_crop resource.
     */
    private fun jumpAddPhoto(isUpdate: Boolean = false) {
        UploadPhotoBetterTipsDialog(requireContext(), takePhotoClick = {
            PermissionHelper.requestByPhoto(requireActivity()) {
                go("/common/addPhoto") {
                    val editPhoto = boolean(com.ralrofen.common.R.bool.need_photo_crop)
                    withBoolean("support_edit", editPhoto)
                    withBoolean("edit_face_rect", editPhoto)
                    withBoolean("support_mutable", true)
                    //根据是首图，还是非首图限定
                    val max = if (isUpdate) {
                        1
                    } else {
                        SHOW_PHOTO_COUNT
                    }
                    withInt("max_selected_size", max)
                    if (isUpdate) {
                        withBoolean("is_update_photo", true)
                    } else {
                        withString("select_photos", JsonUtil.toJson(publicPhotos))
                    }
                }
            }
        }, supportMutable = true).show()
    }

    /**
     * A normal selection replaces both lists wholesale; an update selection overwrites slot 0
     * only.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        if (event.photos.isNotEmpty()) {
            if (!event.isUpdatePhoto) {
                photoList.clear()
                publicPhotos.clear()
            }
            event.photos.forEach {
                var absolutePath = it.truePath
                // truePath is the default; path is used instead when the photo was cropped, or on
                // API 29 without legacy external storage, and only if path is non-empty.
                if (it.hasCrop || (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy())) {
                    if (TextUtils.isEmpty(it.path).not()) {
                        absolutePath = it.path
                    }
                }
                //需要重新上传图片
                if (absolutePath != imagePath) {
                    attachId = null
                }
                imagePath = absolutePath
                if (!imagePath.isNullOrEmpty()) {
                    val uri = if (imagePath!!.startsWith("http"))
                        imagePath!!
                    else if (isAndroidQ) {
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
                            Uri.parse(imagePath)
                        } else {
                            Uri.fromFile(File(imagePath!!))
                        }
                    } else {
                        Uri.fromFile(File(imagePath!!))
                    }
                    if (!event.isUpdatePhoto) {
                        photoList.add(uri.toString())
                        publicPhotos.add(it)
                    } else {
                        // Writes index 0, so both lists must already hold at least one photo for
                        // an update selection.
                        photoList[0] = uri.toString()
                        publicPhotos[0] = it
                    }
                }
            }
            nextEnable()
            updateRecyclerView()
        }
    }

    private fun nextEnable() {
        // With MIN_PHOTO_COUNT of 1, zero photos disables the button and one or more enables it.
        btnNext.isEnabled = photoList.size >= minUploadPhoto
    }

    /**
     * Shows the grid when there are photos and the large add button when the list is empty, after
     * refreshing the adapter.
     */
    private fun updateRecyclerView() {
        photoAdapter.notifyDataSetChanged()
        if (photoList.size > 0) {
            rvEditProfilePhoto.visible()
            ivAddPhoto.gone()
        } else {
            rvEditProfilePhoto.gone()
            ivAddPhoto.visible()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    /**
     * Set on the first onResume so the page-view event is logged once per fragment instance, not
     * on every return to the page.
     */
    private var isFirst = false

    override fun onResume() {
        super.onResume()
        if (isFirst.not()) {
            isFirst = true
            AnalysisHelper.logEvent("Register_Fifth_Page_View")
        }
    }

    companion object {
        const val MIN_PHOTO_COUNT = 1

        /**
         * Upper limit passed to the picker for a full selection.
         */
        const val SHOW_PHOTO_COUNT = 6
    }
}
