/*
 * Lets the signed-in user edit a text-plus-photo section of their profile and save it to the
 * server. initView wires the listeners and fills the form from the cached user in UserManager.
 * Each text edit, photo pick or clear sets isChanged and reruns checkContent, which decides
 * whether submit is enabled. On submit, a photo whose path differs from the cached album's first
 * url is compressed and uploaded first, then the text is sent. On success the cached user is
 * updated to the new values and the screen finishes.
 */
package com.ralrofen.user.activity

import android.graphics.Rect
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.fixScrollClash
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.picker.MediaPicker
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.user.fragment.editor.BusinessOwnEditor
import com.ralrofen.user.fragment.editor.base.updateEditor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class EditBusinessOwnActivity : BaseActivity() {

    private val btnSubmit: Button by bind(R.id.btn_submit)
    private val etBusinessOwnContent: EditText by bind(R.id.et_business_own_content)
    private val ivBusinessOwnPhoto: ImageView by bind(R.id.iv_business_own_photo)
    private val ivBusinessOwnAdd: ImageView by bind(R.id.iv_business_own_add)
    private val ivClearPhoto: ImageView by bind(R.id.iv_clear_photo)
    /**
     * Set by any edit, pick or clear and never reset, so typing the original text back still makes
     * back ask before discarding.
     */
    private var isChanged = false
    /**
     * Holds either a local file path from the picker or the saved album url; empty means no photo,
     * which keeps submit disabled.
     */
    private var selectPhotoPath = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_edit_business_own
    }

    override fun onBackPressed() {
        backCheck()
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            backCheck()
        }

        // The 50-character minimum here matches the length check in checkContent, so the counter
        // and the submit button agree.
        etBusinessOwnContent.wrapperContent(this, {
            minCount = 50
            maxCount = 2000
            padding = Rect(0, 8.dp.toInt(), 0, 0)
        }, {
            isChanged = true
            checkContent()
            return@wrapperContent true
        })
        etBusinessOwnContent.fixScrollClash()

        ivBusinessOwnAdd.click {
            // Picking is two steps: choose one photo, then pass it to the editor. An empty result
            // at either step returns early and keeps the current photo.
            MediaPicker.with(this@EditBusinessOwnActivity, this@EditBusinessOwnActivity).byChoosePhoto().setMaxSelect(1).onResult { photos ->
                if (photos.isEmpty()) {
                    return@onResult
                }
                MediaPicker.with(this@EditBusinessOwnActivity, this@EditBusinessOwnActivity).byEdit().setImagePath(photos[0].path).onResult { cropPhotos ->
                    if (cropPhotos.isEmpty()) {
                        return@onResult
                    }
                    selectPhotoPath = cropPhotos[0].imagePath
                    isChanged = true
                    checkPhoto()
                }.launch()
            }.launch()
        }

        // Clearing empties the path, so checkContent disables submit until another photo is
        // chosen.
        ivClearPhoto.click {
            ivBusinessOwnAdd.visible()
            ivClearPhoto.gone()
            ivBusinessOwnPhoto.gone()
            selectPhotoPath = ""
            isChanged = true
            checkContent()
        }

        btnSubmit.click {
            uploadBusinessOwn()
        }

        fillContent()
    }

    private fun backCheck() {
        if (isChanged) {
            // rightAction is empty, so that choice only closes the dialog and keeps the edits;
            // leftAction discards them by finishing.
            CustomAlertDialog.getDiscardDialog(this, rightAction = {
            }, leftAction = {
                finish()
            }).show()
        } else {
            finish()
        }
    }

    private fun checkPhoto() {
        ivBusinessOwnAdd.gone()
        ivBusinessOwnPhoto.visible()
        ivBusinessOwnPhoto.load(selectPhotoPath)
        ivClearPhoto.visible()
        checkContent()
    }

    /**
     * Compares the form with the cached user. For example, with saved text T and album url U, an
     * untouched form has both flags true and submit stays off; changing only the text enables it.
     */
    private fun checkContent() {
        val user = UserManager.instance.user!!

        var lastUploadPath = ""
        if (!user.myBusinessAlbum.isNullOrEmpty()) {
            lastUploadPath = user.myBusinessAlbum!![0].url
        }

        val lastContent = user.myBusiness?.content
        // A null lastContent, meaning no saved section, never equals a String, so the text always
        // counts as changed. Trimming means added surrounding spaces do not count as a change.
        val isContentEqual = lastContent == etBusinessOwnContent.text.trim().toString()
        val isPhotoEqual = lastUploadPath == selectPhotoPath

        // Submit needs enough text, a photo, and a change from the saved values
        btnSubmit.isEnabled = etBusinessOwnContent.text.trim().length >= 50 && selectPhotoPath.isNotEmpty() && !(isPhotoEqual && isContentEqual)
    }

    private fun fillContent() {
        UserManager.instance.user?.let { user ->
            if (user.myBusiness != null) {
                etBusinessOwnContent.setText(user.myBusiness!!.content)
            }
            // Only the first album entry is shown and edited.
            if (!user.myBusinessAlbum.isNullOrEmpty()) {
                selectPhotoPath = user.myBusinessAlbum!![0].url
                checkPhoto()
            }
        }
    }

    private fun uploadBusinessOwn() {
        showLoading()
        val user = UserManager.instance.user!!
        var lastUploadPath = ""
        if (!user.myBusinessAlbum.isNullOrEmpty()) {
            lastUploadPath = user.myBusinessAlbum!![0].url
        }
        // An equal path means the photo is still the saved server url, so only the text needs
        // sending.
        if (selectPhotoPath == lastUploadPath) {
            uploadContent()
        } else {
            uploadPhoto()
        }
    }

    private fun uploadPhoto() {
        // The callback receives the compressed files; only the first is uploaded, matching the
        // single-photo picker.
        CompressorPhoto().start(this, listOf(selectPhotoPath)) {
            val file = it[0]
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            builder.addFormDataPart("file", file.name, file.asRequestBody("multipart/form-data".toMediaTypeOrNull()))
            builder.addFormDataPart("photoType", "6")
            ApiService.api.uploadPicture(builder.build().parts.toMutableList())
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(onSuccess = { list ->
                    if (list.isEmpty()) {
                        return@HttpResultSubscriber
                    }
                    deleteLastPhoto()
                    updateUserAlbum(list[0])
                    uploadContent()
                }, onError = { apiException ->
                    dismissLoading()
                    if (apiException.code == ErrorCode.ERROR_UPLOAD_SAME_PHOTO.code) {
                        ToastUtils.textToast(string(R.string.label_upload_same_photo_tip))
                    } else {
                        ToastUtils.textToast(apiException.message)
                    }
                }))
        }
    }

    private fun deleteLastPhoto() {
        val photos = UserManager.instance.user?.myBusinessAlbum
        if (photos.isNullOrEmpty()) {
            return
        }
        // Subscribed with no handlers, so the delete runs alongside the text upload and its result
        // is not awaited.
        ApiService.api.deletePhoto(photos[0].attachId)
            .compose(RxUtil.ioMain())
            .subscribe()
    }

    private fun uploadContent() {
        val content = etBusinessOwnContent.text.trim().toString()
        val map = mapOf(
            "categoryName" to "myBusiness",
            "moreInfoData[content]" to content
        )
        // The text is sent as form fields naming the category and its content.
        ApiService.api.updateMoreInfo(map)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                updateUserContent()
                updateEditor(BusinessOwnEditor::class.java)
                dismissLoading()
                finish()
            }, onError = { apiException ->
                ToastUtils.textToast(apiException.message)
            }, onComplete = {
                dismissLoading()
            }))
    }

    /**
     * A null photo leaves the cache untouched. A non-empty list is cleared and refilled in place,
     * so it ends with exactly one entry; otherwise a new one-item list is assigned.
     */
    private fun updateUserAlbum(photo: PhotoEntity?) {
        if (photo == null) {
            return
        }
        if (!UserManager.instance.user?.myBusinessAlbum.isNullOrEmpty()) {
            UserManager.instance.user?.myBusinessAlbum!!.clear()
            UserManager.instance.user?.myBusinessAlbum!!.add(photo)
        } else {
            UserManager.instance.user?.myBusinessAlbum = mutableListOf(photo)
        }
    }

    /**
     * Creates the section entity when the user had none, otherwise overwrites its content with the
     * same trimmed text that was sent.
     */
    private fun updateUserContent() {
        val content = etBusinessOwnContent.text.trim().toString()
        if (UserManager.instance.user?.myBusiness == null) {
            UserManager.instance.user?.myBusiness = MoreInfoStoryEntity().let {
                it.content = content
                it
            }
        } else {
            UserManager.instance.user?.myBusiness!!.content = content
        }
    }
}
