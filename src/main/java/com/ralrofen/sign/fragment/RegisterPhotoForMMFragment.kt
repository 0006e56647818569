/*
 * Runs a registration step where the user picks photos and the first one becomes the avatar.
 * Photos come back from a picker screen as a SelectedMutablePhotoEvent, and three index-aligned
 * lists hold each pick for display, for its path and as its GalleryModel. The next button turns on
 * once enough photos are held. Tapping it uploads only the first photo, or reuses the id of an
 * earlier upload, then writes the avatar id and the remaining photos into registerParamViewMode
 * and sets registerNext last. The fragment registers for events in initView and unregisters in
 * onDestroy.
 */
package com.ralrofen.sign.fragment

import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.UploadPhotoBetterTipsDialog
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ImageCompressorUtils
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.widget.SpannedGridLayoutManager
import com.ralrofen.sign.R
import com.ralrofen.sign.activity.TempParamEvent
import com.ralrofen.sign.adapter.RegisterPhotoMMAdapter
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

class RegisterPhotoForMMFragment : BaseRegisterFragment() {

    private val rvEditProfilePhoto by bind<RecyclerView>(R.id.rvEditProfilePhoto)
    private val tvRequireTip by bind<TextView>(R.id.tvRequireTip)
    private val next by bind<Button>(R.id.next)
    /**
     * Index 0 is the avatar, and this list stays index-aligned with photoList and imagePathList:
     * every add, replace or delete touches the same index in all three.
     */
    private val publicPhotos = mutableListOf<GalleryModel>()
    private lateinit var photoAdapter: RegisterPhotoMMAdapter
    /**
     * The adapter is built over this same list object, so changes show up only after
     * updateRecyclerView.
     */
    private var photoList: MutableList<String> = mutableListOf()
    private var imagePathList: MutableList<String> = mutableListOf()
    /**
     * Server id of the uploaded avatar. Null means the current first photo has not been uploaded
     * yet, so the next tap uploads before moving on.
     */
    private var attachId: String? = null
    /**
     * Set by onEvent and checked on the next tap to tell whether any photo has been picked.
     */
    private var imagePath: String? = null
    /**
     * True on API 29 and above, while the scoped-storage checks below test for exactly API 29.
     */
    private val isAndroidQ by lazy {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    /**
     * Threshold that nextEnable compares with photoList.size.
     */
    private var minUploadPhoto = MIN_PHOTO_COUNT

    override val layoutResId: Int get() {
        return R.layout.fragment_register_photo_for_mm
    }

    override fun initView(root: View) {
        EventBusHelper.register(this)
        // A resource flag picks the minimum: 3 photos on the new page with the tip shown, 1
        // otherwise.
        val isNewUploadPage = boolean(com.ralrofen.common.R.bool.app_is_new_upload_photo_page)
        if (isNewUploadPage) {
            tvRequireTip.visible()
            minUploadPhoto = MIN_PHOTO_COUNT
        } else {
            tvRequireTip.gone()
            minUploadPhoto = MIN_PHOTO_COUNT_ONE
        }
        initPhotoList()
        initListener()
        // Runs after the lists exist, so with no photos the button starts disabled, since 0 is
        // below both minimums.
        nextEnable()
    }


    private fun initListener() {
        next.click {
            AnalysisHelper.logEvent(
                "SignUp_5_Upload_photo_Page_Open",
                mapOf("photos number" to photoList.size.toString())
            )
            // With no photo picked yet, the tap opens the picker in add mode instead of going on.
            if (imagePath.isNullOrEmpty()) {
                jumpAddPhoto(false)
                return@click
            }
            // Copied to a local val so the null check smart-casts, since attachId is a mutable
            // property.
            val id = attachId
            if (id == null) {
                uploadFile()
            } else {
                // Publishes the same values as a successful upload, and sets registerNext last so
                // the parameters are in place before the next step reacts.
                registerParamViewMode.registerParam.value = "user[avatar]" to id
                registerParamViewMode.photosParam.value = publicPhotos.drop(1).toMutableList()
                EventBusHelper.post(TempParamEvent("user[avatar]", id))
                registerParamViewMode.registerNext.value = this.javaClass.name
            }
        }
    }


    private fun initPhotoList() {
        // Grid of 3 columns where position 0 spans 2 columns and 2 rows and every other position
        // takes one cell, so the avatar is drawn larger.
        val layoutManager =
            SpannedGridLayoutManager(requireContext(), { position ->
                //定义每个 item 的布局
                if (position == 0) {
                    SpannedGridLayoutManager.SpanInfo(2, 2)
                } else {
                    SpannedGridLayoutManager.SpanInfo(1, 1)
                }
            }, 3, 1f)
        rvEditProfilePhoto.layoutManager = layoutManager
        photoAdapter = RegisterPhotoMMAdapter(requireContext(), photoList, {
            // A click on a position at or past the photo count is an empty slot, so it opens the
            // picker in add mode.
            if (it >= publicPhotos.size) {
                jumpAddPhoto()
            }
        }, {
            // Deleting the avatar shifts another photo into index 0, so the cached upload id no
            // longer matches and is dropped.
            if (it == 0) attachId = null
            photoList.removeAt(it)
            imagePathList.removeAt(it)
            publicPhotos.removeAt(it)
            updateRecyclerView()
            nextEnable()
        }, {
            // Opens the picker in update mode, which replaces only the first photo.
            jumpAddPhoto(true)
        })
        rvEditProfilePhoto.adapter = photoAdapter
    }

    private fun uploadFile() {
        // Only the first photo is uploaded, as the avatar. A remote http path is sent as a URL,
        // and a local file is compressed first. If compression fails, nothing is uploaded and a
        // message is shown.
        if (publicPhotos.size > 0) {
            // A null path on the first photo ends the upload with nothing sent.
            publicPhotos[0].path?.let {
                if (it.startsWith("http")) {
                    uploadPhoto(null, it)
                } else {
                    ImageCompressorUtils.compressByCompressor(
                        it,
                        object : ImageCompressorUtils.Callback<File> {
                            override fun onSuccess(result: File) {
                                result?.let { file ->
                                    uploadPhoto(file, null)
                                }
                            }

                            override fun onError(throwable: Throwable) {
                                ToastUtils.textToast(throwable.message)
                            }

                            // No start action is needed; the loading state comes from withLoading
                            // on the request.
                            override fun onStart() {

                            }
                        })
                }
            }
        }
    }

    private fun uploadPhoto(file: File?, urlPath: String?) {
        // Builds a form with either a file part or the isUrl and url fields, matching the two
        // calls from uploadFile.
        val header = MultipartBody.Builder().setType(MultipartBody.FORM)
        if (file != null) {
            val body = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            // The part's file name is "IMG_" followed by the current epoch milliseconds.
            header.addFormDataPart("file", "IMG_${System.currentTimeMillis()}", body)
        } else if (urlPath != null) {
            header.addFormDataPart("isUrl", "1")
            header.addFormDataPart("url", urlPath)
        }
        ApiService.api.uploadFile(header.build().parts.toMutableList()).compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this,
                {
                    // An empty result stores no id and does not advance the page, though the
                    // success event is still logged.
                    if (it.isNotEmpty()) {
                        attachId = it[0].attachId
                        registerParamViewMode.registerParam.value = "user[avatar]" to attachId!!
                        // photosParam carries only the photos after the avatar, and publicPhotos
                        // stays in step with the other lists.
                        registerParamViewMode.photosParam.value = publicPhotos.drop(1).toMutableList()
                        EventBusHelper.post(TempParamEvent("user[avatar]", attachId!!))
                        registerParamViewMode.registerNext.value = this.javaClass.name
                    }
                    AnalysisHelper.logEvent(
                        "Register_Seventh_Upload_photo_Continue_Touch",
                        mapOf("Result" to "Successful")
                    )
                },
                {
                    ToastUtils.textToast(it.message)
                    AnalysisHelper.logEvent(
                        "SignUp_5_Upload_photo_Continue_Touch",
                        mapOf("Result" to "Failed")
                    )
                }
            ))

    }

    /**
     * Collects the current photos so the picker can show them as already selected. A photo whose
     * chosen path is null or empty is skipped, so this list can be shorter than publicPhotos.
     */
    private fun jumpAddPhoto(isUpdate: Boolean = false) {
        val photos = ArrayList<String>()
        publicPhotos.forEach {
            if (it.hasCrop) {
                // On API 29 without legacy storage, a cropped photo is passed by originUrl and an
                // uncropped one by path; on other versions both use truePath.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
                    if (!TextUtils.isEmpty(it.originUrl)) {
                        photos.add(it.originUrl!!)
                    }
                } else {
                    it.truePath?.let { path ->
                        photos.add(path)
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
                    it.path?.let { path ->
                        photos.add(path)
                    }
                } else {
                    it.truePath?.let { path ->
                        photos.add(path)
                    }
                }
            }
        }
        // The tips dialog is shown first; its callback asks for photo permission and only then
        // routes to the picker.
        UploadPhotoBetterTipsDialog(requireContext(), {
            PermissionHelper.requestByPhoto(requireActivity()) {
                // Update mode allows 1 selection to replace the avatar and sends no preselection;
                // add mode allows up to 6 and sends the current photos.
                val photoMax = if (isUpdate) {
                    MIN_PHOTO_COUNT_ONE
                } else {
                    SHOW_PHOTO_COUNT
                }
                go("/common/addPhoto") {
                    // One resource flag turns on both the edit option and the face-rectangle
                    // option of the picker.
                    val isOpen = boolean(com.ralrofen.common.R.bool.need_photo_crop)
                    withBoolean("support_edit", isOpen)
                    withBoolean("edit_face_rect", isOpen)
                    withBoolean("support_mutable", true)
                    withInt("max_selected_size", photoMax)
                    if (!isUpdate) {
                        withStringArrayList("select_photos", photos)
                    } else {
                        withBoolean("is_update_photo", isUpdate)
                    }
                }
            }
        }, true).show()
    }


    /**
     * Runs on the main thread, so the lists and views can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        if (event.photos.isNotEmpty()) {
            // The first path is saved before any clearing so a change of avatar can be detected
            // after the loop.
            val firstPath = imagePathList.firstOrNull()
            // Add mode replaces the whole selection with the event's photos; update mode keeps the
            // lists and overwrites index 0.
            if (!event.isUpdatePhoto) {
                photoList.clear()
                imagePathList.clear()
                publicPhotos.clear()
            }
            for (data in event.photos) {
                var path = data.truePath
                // Cropped photos, and any photo on API 29 without legacy storage, use path when it
                // is non-empty; otherwise truePath is kept.
                if (data.hasCrop || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
                    if (!TextUtils.isEmpty(data.path)) {
                        path = data.path
                    }
                }
                // Only the last photo of the event is left in imagePath.
                imagePath = path
                if (!imagePath.isNullOrEmpty()) {
                    // Display strings: an http path is kept as is, on API 29 without legacy
                    // storage the path is parsed as a URI, and a local file becomes a file URI.
                    // For example, a local path on API 30 goes through File and Uri.fromFile.
                    val url = if (imagePath!!.startsWith("http")) {
                        imagePath
                    } else {
                        if (isAndroidQ) {
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
                                Uri.parse(imagePath)
                            } else {
                                Uri.fromFile(File(imagePath!!))
                            }
                        } else {
                            Uri.fromFile(File(imagePath!!))
                        }
                    }
                    // An empty path adds nothing to any list, which keeps the three lists aligned.
                    if (!event.isUpdatePhoto) {
                        imagePathList.add(imagePath!!)
                        photoList.add(url.toString())
                        publicPhotos.add(data)
                    } else {
                        // In update mode with no photos held, the event is ignored, since there is
                        // no index 0 to replace.
                        if (imagePathList.size > 0) {
                            imagePathList[0] = imagePath!!
                            photoList[0] = url.toString()
                            publicPhotos[0] = data
                        }
                    }
                }

            }
            // A different first photo means the cached attachId belongs to an older image, so it
            // is cleared and the next tap uploads again.
            if (imagePathList.firstOrNull() != firstPath) {
                attachId = null
            }
            nextEnable()
            updateRecyclerView()
        }
    }

    private fun nextEnable() {
        // For example, 2 photos against a minimum of 3 leaves the button disabled, and a third
        // photo enables it.
        next.isEnabled = photoList.size >= minUploadPhoto
    }

    private fun updateRecyclerView() {
        // A full refresh, because the adapter reads the shared photoList and no single change is
        // reported.
        photoAdapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initView, so events stop arriving once the fragment is
        // destroyed.
        EventBusHelper.unregister(this)
    }

    companion object {
        /**
         * Photo minimum when the new upload page is on.
         */
        const val MIN_PHOTO_COUNT = 3
        /**
         * Most photos the picker may return in add mode.
         */
        const val SHOW_PHOTO_COUNT = 6
        /**
         * Photo minimum on the old page, and the selection limit in update mode.
         */
        const val MIN_PHOTO_COUNT_ONE = 1
    }
}
