/*
 * Runs the photo step of registration. The user picks a picture through a tips dialog, a
 * permission request and the add-photo route, and the chosen path comes back as a
 * SelectedMutablePhotoEvent on the main thread. The event handler stores that path and shows a
 * preview. The next button then opens the picker, uploads the image, or publishes the returned
 * attachment id as the "user[avatar]" parameter and moves on. The EventBus registration made in
 * initView is released in onDestroyView.
 */
package com.ralrofen.sign.fragment

import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.ImageView

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.UploadPhotoBetterTipsDialog
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ImageCompressorUtils
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.sign.R
import com.ralrofen.sign.activity.TempParamEvent

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RegisterPhotoFragment : BaseRegisterFragment() {

    private val next by bind<Button>(R.id.next)
    private val photo by bind<ImageView>(R.id.addPhoto)
    /**
     * Server id for the uploaded photo. While it is null, the current imagePath has not been
     * uploaded yet. It is cleared whenever a different photo is picked.
     */
    private var attachId: String? = null

    private var imagePath: String? = null

    private val isAndroidQ by lazy { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }

    override val layoutResId get() = R.layout.frg_register_photo

    override fun initView(root: View) {
        EventBusHelper.register(this)

        next.isEnabled = true
        next.click {
            // Next has three outcomes. With no photo it opens the picker. With a photo but no id
            // it uploads, and uploadPhoto advances the step on success. With an id it advances
            // without uploading again.
            if (imagePath.isNullOrEmpty()) {
                jumpAddPhoto()
            } else {
                if (attachId == null) uploadFile()
                else {
                    registerParamViewMode.registerParam.value = "user[avatar]" to attachId!!
                    EventBusHelper.post(TempParamEvent("user[avatar]", attachId!!))
                    registerParamViewMode.registerNext.value = this::class.java.name
                }
            }
        }
        photo.click {
            jumpAddPhoto()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        if (event.photos.isNotEmpty()) {
            var truePath = event.photos[0].truePath
            // When the crop flag is on and a cropped path exists, that path is used instead of
            // truePath.
            if (boolean(com.ralrofen.common.R.bool.need_photo_crop) && !event.photos[0].path.isNullOrEmpty()) {
                truePath = event.photos[0].path
            }
            // The check runs before imagePath is overwritten, so picking the same photo again
            // keeps attachId and skips a second upload.
            if (truePath != imagePath) {
                attachId = null
            }
            imagePath = truePath
            // With an empty path, the button shows the upload label and the preview is left
            // unchanged.
            if (imagePath.isNullOrEmpty()) {
                next.text = string(com.ralrofen.common.R.string.register_upload)
                return
            } else next.text = string(com.ralrofen.common.R.string.register_next)
            // Paths starting with "http" are loaded as they are. Local paths are turned into file
            // URI strings, and the image is drawn with the "option_circle" option.
            photo.load(
                (if (imagePath!!.startsWith("http")) imagePath!!
                else if (isAndroidQ) Uri.fromFile(File(imagePath!!))
                else Uri.fromFile(File(imagePath!!))).toString(),
                "option_circle"
            )
        }
    }

    private fun uploadFile() {
        imagePath ?: return
        imagePath!!.apply {
            // Remote paths skip compression and are sent as a URL. Local files are compressed
            // first, and a compression error only shows a toast, so no upload starts.
            if (startsWith("http")) uploadPhoto(null, this)
            else ImageCompressorUtils.compressByCompressor(this, object :
                ImageCompressorUtils.Callback<File> {
                override fun onSuccess(result: File) {
                    result?.apply {
                        uploadPhoto(this, null)
                    }
                }

                override fun onStart() {}
                override fun onError(throwable: Throwable) {
                    ToastUtils.textToast(throwable.message)
                }
            })
        }
    }

    private fun uploadPhoto(file: File?, urlPath: String?) {
        val builder =
            MultipartBody.Builder().setType(MultipartBody.FORM)

        // A file takes priority over a URL. Its part is named "IMG_" followed by the current epoch
        // milliseconds.
        if (file != null) {
            val fileRequestBody =
                file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            builder.addFormDataPart(
                "file",
                "IMG_${System.currentTimeMillis()}",
                fileRequestBody
            )
        } else if (urlPath != null) {
            builder.addFormDataPart("isUrl", "1")
            builder.addFormDataPart("url", urlPath)
        }

        (activity as BaseActivity).showLoading()

        // The built multipart body's parts are sent as a list, not the body itself. The request
        // runs on the IO thread and its result comes back on the main thread.
        ApiService.getApi().uploadFile(builder.build().parts.toMutableList())
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                // Only the first returned attachment is used. The loading dialog is dismissed here
                // only when the list is empty.
                if (it.isNotEmpty()) {
                    attachId = it[0].attachId
                    registerParamViewMode.registerParam.value = "user[avatar]" to attachId!!
                    EventBusHelper.post(TempParamEvent("user[avatar]", attachId!!))
                    registerParamViewMode.registerNext.value = this::class.java.name
                } else {
                    (activity as BaseActivity).dismissLoading()
                }
                // This event reports "Successful" whenever the request succeeds, even if the
                // result list is empty.
                AnalysisHelper.logEvent(
                    "Register_Seventh_Upload_photo_Continue_Touch",
                    mapOf("Result" to "Successful")
                )
            }, {
                ToastUtils.textToast(it.message)
                AnalysisHelper.logEvent(
                    "Register_Seventh_Upload_photo_Continue_Touch",
                    mapOf("Result" to "onFailed")
                )
                (activity as BaseActivity).dismissLoading()
            }))

    }

    private fun jumpAddPhoto() {
        //jump add photo
        UploadPhotoBetterTipsDialog(requireContext(), {
            // The add-photo route opens only after the photo permission request. Its edit flags
            // follow the same need_photo_crop flag that onEvent checks.
            PermissionHelper.requestByPhoto(requireActivity()) {
                com.ralrofen.common.router.go("/common/addPhoto") {
                    withBoolean("text_show", true)
                    boolean(com.ralrofen.common.R.bool.need_photo_crop).apply {
                        withBoolean("support_edit", this)
                        withBoolean("edit_face_rect", this)
                    }
                }
            }
        }, false).show()
    }

    override fun onResume() {
        AnalysisHelper.logEvent("Register_Seventh_Upload_photo_Page_Open")
        super.onResume()

    }

    /**
     * This pairs with the register call in initView, so a recreated view registers again without a
     * duplicate subscriber.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBusHelper.unregister(this)
    }


}
