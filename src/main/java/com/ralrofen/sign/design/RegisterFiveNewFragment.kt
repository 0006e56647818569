/*
 * Runs the registration step where the user picks profile photos, reorders or deletes them in a
 * grid, and uploads the first one as the avatar. Two parallel lists are kept in the same order by
 * every add, delete and move: photoList holds the URI strings the adapter shows, and publicPhotos
 * holds the GalleryModel objects. attachId caches the server id of the uploaded first photo and is
 * cleared whenever that photo may have changed, so Next either uploads again or reuses the id. On
 * success the avatar id goes into the register parameters, the remaining photos are handed to
 * register, and the flow advances.
 */
package com.ralrofen.sign.design

import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.widget.Button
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
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.libs.widget.SpannedGridLayoutManager
import com.ralrofen.sign.R
import com.ralrofen.sign.adapter.RegisterPhotoMMAdapter

import java.io.File
import java.util.ArrayList

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RegisterFiveNewFragment : RegisterDesignFragment() {

    private val rvEditProfilePhoto by bind<RecyclerView>(R.id.rvEditProfilePhoto)
    private val tvRequireTip by bind<TextView>(R.id.tvRequireTip)
    private val tvPrivacyControls by bind<TextView>(R.id.tvPrivacyControls)
    private val btnNext by bind<Button>(R.id.next)
    private lateinit var photoAdapter: RegisterPhotoMMAdapter

    /**
     * Gallery models in display order; index 0 is the avatar candidate, and everything after it is
     * passed on as public photos.
     */
    private val publicPhotos: ArrayList<GalleryModel> = ArrayList()
    /**
     * URI strings the adapter renders, index-aligned with publicPhotos; its size alone decides
     * whether Next is enabled.
     */
    private var photoList: MutableList<String> = mutableListOf()
    /**
     * Server attach id for the current first photo; null means the photo must be uploaded before
     * the step can advance.
     */
    private var attachId: String? = null
    /**
     * Path of the most recently handled selected photo; while it is empty, Next opens the picker
     * instead of uploading.
     */
    private var imagePath: String? = null
    /**
     * True on Android 10 (API 29) and later; decides which Uri form onEvent builds.
     */
    private val isAndroidQ by lazy {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    companion object {
        const val MIN_PHOTO_COUNT = 3
        const val MIN_PHOTO_COUNT_ONE = 1
        const val SHOW_PHOTO_COUNT = 6
    }

    override val layoutResId get() = R.layout.frg_register_design_five_for_mm


    /**
     * Number of photos needed before Next is enabled, set in initView from a bool resource to
     * either 3 or 1.
     */
    private var minUploadPhoto = MIN_PHOTO_COUNT

    override fun initView(root: View) {
        // Registered here and unregistered in onDestroy, so onEvent receives selection events for
        // as long as the fragment exists.
        EventBusHelper.register(this)
        if (boolean(com.ralrofen.common.R.bool.app_is_new_upload_photo_page)){
            tvRequireTip.visible()
            tvRequireTip.text = string(R.string.register_drag_tips)
            minUploadPhoto = MIN_PHOTO_COUNT
        }else{
            tvRequireTip.visible()
            tvRequireTip.text = string(R.string.register_drag_tips_one)
            minUploadPhoto = MIN_PHOTO_COUNT_ONE
        }
        tvPrivacyControls.visible()
        initPhotoList()
        initListener()

        // Sets the starting button state; with an empty list and a minimum of 3, Next starts
        // disabled.
        nextEnable()
    }

    private fun resetData() {
        registerMap["user[avatar]"]?.let {
            attachId = it
        }
        registerMap["registerAvatarPath"]?.let {
            imagePath = it
            photoList.add(it)
        }
        nextEnable()
    }

    private fun initListener() {
        // Next has three outcomes. With no photo path yet, it opens the picker. With no attach id,
        // it uploads the first photo and advances only after that upload succeeds. With an
        // existing attach id, it reuses that id and advances at once.
        btnNext.click {
            AnalysisHelper.logEvent(
                "SignUp_5_Upload_photo_Page_Open",
                mapOf("photos number" to photoList.size.toString())
            )
            if (imagePath.isNullOrEmpty()) {
                jumpAddPhoto()
                return@click
            }

            if (attachId == null) {
                uploadFile()
            } else {
                AnalysisHelper.logEvent("RegisterStep_Fiifth_Complete")
                putRegisterParameter("user[avatar]" to attachId!!)
                // The first photo is sent as the avatar, so it is dropped here; for example, five
                // photos pass four on.
                register?.setPublicPhoto(ArrayList(publicPhotos.drop(1)))
                register?.onNextStep()
            }

        }
    }


    private fun initPhotoList() {
        // Gives the avatar slot at position 0 a 2-by-2 span and every other photo a 1-by-1 span.
        val gridLayoutManager = SpannedGridLayoutManager(requireContext(), { position ->
            if (position == 0) {
                SpannedGridLayoutManager.SpanInfo(2, 2)
            } else {
                SpannedGridLayoutManager.SpanInfo(1, 1)
            }
        }, 3, 1f)
        rvEditProfilePhoto.layoutManager = gridLayoutManager
        // Adapter callbacks, in order, handle a tap, a delete after confirmation, and a replace. A
        // delete removes the same index from both lists and clears attachId when the photo at
        // index 0 is removed.
        photoAdapter = RegisterPhotoMMAdapter(
            requireContext(),
            photoList,
            { position ->
                if (position >= publicPhotos.size) {
                    // Opens the picker only for positions at or beyond publicPhotos.size; for
                    // example, with two photos a tap at position 2 opens it, while positions 0 and
                    // 1 do nothing here.
                    jumpAddPhoto()
                }
            },
            { position ->
                CustomAlertDialog(
                    requireContext(),
                    content = string(com.ralrofen.common.R.string.post_delete_photo_tips),
                    rightText = string(com.ralrofen.common.R.string.label_cancel),
                    leftText = string(com.ralrofen.common.R.string.label_yes),
                    leftAction = {
                        photoList.removeAt(position)
                        publicPhotos.removeAt(position)
                        if (position == 0) attachId = null
                        updateRecyclerView()
                        nextEnable()
                    }
                ).show()
            },
            {
                // Replace mode: the picker allows one photo, and onEvent writes the result over
                // index 0.
                jumpAddPhoto(true)
            }
        )
        photoAdapter.setOnActionListener(object : RegisterPhotoMMAdapter.OnActionListener {
            override fun onItemMoved(fromPosition: Int, toPosition: Int) {
                // Both lists are moved the same way so they stay aligned; any move that touches
                // index 0 changes the avatar, so its cached upload id is dropped.
                moveItemAdapter(photoList, fromPosition, toPosition)
                moveItem(publicPhotos, fromPosition, toPosition)
                if (fromPosition == 0 || toPosition == 0) attachId = null
                photoAdapter.notifyDataSetChanged()
            }
        })
        rvEditProfilePhoto.adapter = photoAdapter

        val touchHelperCallback = ManagePhotoItemTouchHelperCallback(photoAdapter)
        val touchHelper = ItemTouchHelper(touchHelperCallback)
        touchHelper.attachToRecyclerView(rvEditProfilePhoto)
    }

    /**
     * Moves one string by removing it and reinserting it. Both positions are first clamped to the
     * list size, and the move happens only when the target is in 0..size. For example, [a,b,c,d]
     * moved from 3 to 0 becomes [d,a,b,c].
     */
    private fun moveItemAdapter(
        list: MutableList<String>,
        fromPosition: Int,
        toPosition: Int
    ) {
        val validFromPosition = fromPosition.coerceAtMost(list.size)
        val validToPosition = toPosition.coerceAtMost(list.size)

        if (validToPosition in 0..list.size - 1 + 1) {
            val itemToMove = list.removeAt(validFromPosition)
            list.add(validToPosition, itemToMove)
        }
    }

    /**
     * Generic twin of moveItemAdapter used for publicPhotos, so the same clamped removal and
     * reinsertion keeps both lists index-aligned.
     */
    private fun <T> moveItem(list: MutableList<T>, fromPosition: Int, toPosition: Int) {
        val validFromPosition = fromPosition.coerceAtMost(list.size)
        val validToPosition = toPosition.coerceAtMost(list.size)

        if (validToPosition in 0..list.size - 1 + 1) {
            val itemToMove = list.removeAt(validFromPosition)
            list.add(validToPosition, itemToMove)
        }
    }

    /**
     * 上传文件
     */
    private fun uploadFile() {
        // Only the first photo is uploaded; with no photos or a null path nothing is sent and the
        // click has no further effect.
        if (publicPhotos.isNotEmpty()) {
            val path = publicPhotos.get(0).path
            path?.let {
                // Remote photos are sent by URL; local ones are compressed first, and the
                // resulting file is uploaded.
                if (it.startsWith("http")) {
                    uploadPhoto(null, it)
                } else {
                    ImageCompressorUtils.compressByCompressor(
                        it,
                        object : ImageCompressorUtils.Callback<File> {
                            override fun onStart() {

                            }

                            override fun onSuccess(result: File) {
                                result?.let { f ->
                                    uploadPhoto(f, null)
                                }
                            }

                            // On a compression error nothing is uploaded and the error message
                            // is shown.
                            override fun onError(throwable: Throwable) {
                                ToastUtils.textToast(throwable.message)
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * Builds a form with either a file part under a timestamped name or the isUrl and url fields.
     * The url branch runs only when file is null, so both never appear together, and if both
     * inputs are null the form has no parts.
     */
    private fun uploadPhoto(file: File?, urlPath: String?) {
        val photoListBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        file?.let {
            val body = it.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            photoListBuilder.addFormDataPart(
                "file",
                "IMG_${System.currentTimeMillis()}",
                body
            )
        } ?: urlPath?.let {
            photoListBuilder.addFormDataPart("isUrl", "1")
            photoListBuilder.addFormDataPart("url", it)
        }
        // Runs the call on IO, delivers the result on main, and shows loading while the request is
        // in flight.
        ApiService.api.uploadFile(photoListBuilder.build().parts.toMutableList())
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    onSuccess = {
                        if (it.isNotEmpty()) {
                            // Only the first returned entity is used; its id becomes attachId, so
                            // a later Next skips the upload.
                            val entity = it[0]
                            attachId = entity.attachId
                            putRegisterParameter("user[avatar]" to attachId!!)
                            //已经上传成功之后 传递除第一条以外的照片
                            register?.setPublicPhoto(ArrayList(publicPhotos.drop(1)))
                            register?.onNextStep()
                        }else{
                            // An empty result keeps the user on this step and only hides the
                            // loading.
                            dismissLoading()
                        }
                        AnalysisHelper.logEvent(
                            "SignUp_5_Upload_photo_Continue_Touch",
                            mapOf("Result" to "Success")
                        )
                    },
                    onError = {
                        ToastUtils.textToast(it.message)
                        AnalysisHelper.logEvent(
                            "SignUp_5_Upload_photo_Continue_Touch",
                            mapOf("Result" to "Failed")
                        )
                    }
                )
            )

    }

    /**
     * Shows the tips dialog, then asks for photo permission, then opens the add-photo route with
     * multi-select. Normal mode allows up to SHOW_PHOTO_COUNT photos and sends the current
     * selection as JSON; update mode allows one.
     */
    private fun jumpAddPhoto(isUpdate: Boolean = false) {
        UploadPhotoBetterTipsDialog(requireContext(), takePhotoClick = {
            PermissionHelper.requestByPhoto(requireActivity()) {
                go(
                    "/common/addPhoto",
                    params = {
                        var maxSelectedSize = SHOW_PHOTO_COUNT
                        val needPhotoCrop: Boolean = boolean(com.ralrofen.common.R.bool.need_photo_crop)
                        withBoolean("support_edit", needPhotoCrop)
                        withBoolean("edit_face_rect", needPhotoCrop)
                        withBoolean("support_mutable", true)//支持多选

                        if (isUpdate) {
                            maxSelectedSize = 1
                            withBoolean("is_update_photo", true)
                        } else {
                            withString("select_photos", JsonUtil.toJson(publicPhotos))
                        }
                        withInt("max_selected_size", maxSelectedSize)

                    }
                )
            }
        }, true).show()
    }


    /**
     * Handles selected photos on the main thread, either appending them to both lists or, in
     * update mode, writing over index 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        if (event.photos.isNotEmpty()) {
            event.photos.forEach { model ->
                var path = model.truePath
                // Uses model.path instead of truePath when the photo was cropped, or on Android 10
                // without legacy external storage, as long as path is non-empty.
                if (model.hasCrop || (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy())) {
                    if (!TextUtils.isEmpty(model.path)) {
                        path = model.path
                    }
                }
                // A path that differs from the previous one means the first photo may have
                // changed, so the cached upload id is dropped; after the loop, imagePath holds the
                // last non-empty path in the event.
                if (path != imagePath) {
                    attachId = null
                }
                imagePath = path
                // Empty paths are skipped and added to neither list.
                if (imagePath.isNullOrEmpty()) {
                    return@forEach
                }
                // Paths starting with http stay as strings; on Android 10 with scoped storage the
                // path is parsed as a content URI; otherwise it is wrapped as a file URI.
                val uri = when {
                    imagePath!!.startsWith("http") -> imagePath
                    isAndroidQ -> {
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
                            Uri.parse(imagePath) // 使用 Uri.parse() 处理 content URI
                        } else {
                            Uri.fromFile(File(imagePath!!))
                        }
                    }
                    else -> Uri.fromFile(File(imagePath!!)) // Android 版本低于 10 的情况
                }
                if (!event.isUpdatePhoto) {
                    photoList.add(uri.toString())
                    publicPhotos.add(model)
                } else {
                    // Update mode only writes over index 0, so if the event carries several
                    // photos, each replaces the one before and the last wins.
                    photoList[0] = uri.toString()
                    publicPhotos[0] = model
                }
            }
            nextEnable()
            updateRecyclerView()
        }
    }

    private fun nextEnable() {
        // For example, with a minimum of 3, two photos disable Next and a third enables it.
        btnNext.isEnabled = (photoList.size >= minUploadPhoto)
    }

    private fun updateRecyclerView() {
        // Refreshes the whole list because deletes, moves and additions can change any position,
        // including the 2-by-2 first slot.
        photoAdapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    /**
     * Guards the page-view event so it is logged only on the first resume of this fragment
     * instance.
     */
    private var isFirst = false

    override fun onResume() {
        super.onResume()
        if (!isFirst) {
            isFirst = true
            AnalysisHelper.logEvent("Register_Fifth_Page_View")
        }
    }
}
