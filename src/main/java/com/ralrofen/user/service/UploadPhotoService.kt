/*
 * Runs as a started Android service that uploads a queue of gallery photos one at a time.
 * onStartCommand reads options from the intent and either loads a new list from JSON or re-queues
 * earlier failures, bumping a batch counter each time. compressPic then drives the loop: it skips
 * empty paths, sends remote URLs as-is, and compresses local files before a multipart upload. Each
 * upload's final callback advances uploadIndex and calls compressPic again, so within a batch only
 * one item is in flight. Callbacks compare the batch number they captured, so results from a
 * superseded batch are dropped. Progress goes out over EventBus, successes update the cached user
 * in UserManager, and the end of the queue shows a result popup.
 */
package com.ralrofen.user.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.text.TextUtils
import com.google.gson.Gson
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.ChangeAvatarEvent
import com.ralrofen.common.event.PhotoUploadSuccessEvent
import com.ralrofen.common.event.UpdateProfileScoreEvent
import com.ralrofen.common.event.UploadPhotoStatusEvent
import com.ralrofen.common.manager.ForceVerifyManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ImageCompressorUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.activity.ManagePhotoActivity
import com.ralrofen.user.view.UploadingPopup
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.greenrobot.eventbus.EventBus

class UploadPhotoService : Service() {

    /**
     * Set in onDestroy; compressPic checks it so a callback arriving after destruction stops the
     * chain instead of continuing.
     */
    private var isDestroyed = false
    /**
     * Position in waitImages of the item being processed, which is also the number of items
     * already handled; it serves as the progress count.
     */
    private var uploadIndex = 0
    /**
     * Incremented for every new list or retry; async callbacks capture it so results from an older
     * batch neither advance uploadIndex nor record failures.
     */
    private var uploadBatch = 0
    /**
     * Defaults to 1 and keeps its previous value across start commands when the intent omits
     * PHOTO_TYPE; it selects the album in uploadSuccess and the analytics key.
     */
    private var photoType = 1
    private var waitImages: ArrayList<GalleryModel> = arrayListOf()
    /**
     * Items whose server upload failed in the current batch; a RE_UPLOAD start moves them into a
     * fresh waitImages. Items skipped for empty paths or compression errors are not added.
     */
    private val failedImages = ArrayList<GalleryModel>()
    private var about = ""
    private var openFrom: String = ""
    private var openFromPlatform: String? = null
    private var needServiceStatePopup = true
    private var needShowErrorPopup = true
    /**
     * Error code of the most recent failed file upload, reset to 0 by a later file success;
     * showFailedNotification reads it.
     */
    private var failErrorCode = 0
    private var customAlbumId = -1

    /**
     * Intent extra keys read by onStartCommand.
     */
    companion object {

        const val PHOTO_TYPE = "type"
        const val PHOTO_LIST = "photoList"
        const val RE_UPLOAD = "reUpload"
        const val PHOTO_OPEN_FROM = "open_from"
        const val PHOTO_OPEN_FROM_VERIFICATIONS = "Verifications"
        const val PHOTO_OPEN_FROM_VERIFY_GUIDE = "PHOTO_OPEN_FROM_VERIFY_GUIDE"
        const val PHOTO_FROM_PLATFROM = "PHOTO_FROM_PLATFROM"
        const val PHOTO_CAPTION = "PHOTO_CAPTION"
        const val NEED_SERVICE_STATE_POPUP = "statePopup"
        const val NEED_SHOW_ERROR_POPUP = "showError"
        const val CUSTOM_ALBUM_ID = "customAlbumId"
    }

    /**
     * A null intent returns START_NOT_STICKY immediately; every other path ends by returning the
     * superclass result.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) return START_NOT_STICKY
        // -1 means the extra is absent, so the previous photoType is kept.
        intent.getIntExtra(PHOTO_TYPE, -1).let {
            if (it != -1) {
                photoType = it
            }
        }
        val reUpload = intent.getBooleanExtra(RE_UPLOAD, false)
        // When the extra is missing, getStringExtra gives null and toString turns it into the text
        // "null".
        openFrom = intent.getStringExtra(PHOTO_OPEN_FROM).toString()
        val photoCaption = intent.getStringExtra(PHOTO_CAPTION)
        // A missing or empty caption both become "".
        about = if (photoCaption != null && photoCaption.isNotEmpty())
            intent.getStringExtra(PHOTO_CAPTION).toString() else ""
        openFromPlatform = intent.getStringExtra(PHOTO_FROM_PLATFROM)
        needServiceStatePopup = intent.getBooleanExtra(NEED_SERVICE_STATE_POPUP, true)
        needShowErrorPopup = intent.getBooleanExtra(NEED_SHOW_ERROR_POPUP, true)
        customAlbumId = intent.getIntExtra(CUSTOM_ALBUM_ID, -1)
        // Retry: failed items become the whole new queue and the batch number moves on, so
        // callbacks still pending from the previous run are ignored.
        if (reUpload) {
            waitImages = java.util.ArrayList()
            waitImages.addAll(failedImages)
            failedImages.clear()
            uploadIndex = 0
            uploadBatch++
            compressPic()
            return super.onStartCommand(intent, flags, startId)
        }
        // A new list replaces the queue, restarts the index and clears old failures before the
        // loop starts.
        val photoListJson = intent.getStringExtra(PHOTO_LIST)
        if (!TextUtils.isEmpty(photoListJson)) {
            waitImages = Gson().fromJson(photoListJson,
                object : com.google.gson.reflect.TypeToken<ArrayList<GalleryModel?>?>() {}.type)
            uploadIndex = 0
            uploadBatch++
            failedImages.clear()
            compressPic()
        } else {
            // With neither a list nor a retry, the current progress is re-posted if a queue
            // exists; otherwise there is nothing to do and the service stops.
            if (waitImages.isNotEmpty()) {
                sendUploadStatus()
            } else {
                stopSelf()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * One step of the upload loop for waitImages[uploadIndex]; callbacks re-enter it after each
     * item finishes or is skipped.
     */
    private fun compressPic() {
        if (isDestroyed)  {
            stopSelf()
            return
        }
        // Progress is posted before each item and once more after the last one, except for "ins"
        // uploads.
        if (!isFromIns()){
            sendUploadStatus()
        }
        // End of queue: the popup is shown only when ManagePhotoActivity is not on top and the
        // source is not "ins". The service stops itself only after a run with no failures;
        // otherwise it stays alive, which keeps failedImages for a later RE_UPLOAD start.
        if (uploadIndex >= waitImages.size) {
            if (ActivityStackManager.getInstance()
                    .currentActivity() !is ManagePhotoActivity && !isFromIns()
            ) {
                if (failedImages.size > 0) {
                    showFailedNotification()
                } else {
                    showSuccessNotification()
                    stopSelf()
                }
            }
            return
        }
        val path = waitImages[uploadIndex].path
        // An empty path counts as processed, not as failed, so it still raises the progress count.
        if (path.isNullOrEmpty()) {
            uploadIndex++
            compressPic()
            return
        }
        // A remote URL is sent as a URL form without compression; that overload reads the caption
        // from the field.
        if (path.startsWith("http")) {
            uploadPhoto(path, photoType, uploadIndex)
            return
        }
        // Captured so the compressor callbacks can tell whether a newer batch has started.
        val batch = uploadBatch
        ImageCompressorUtils.compressByCompressor(path, object : ImageCompressorUtils.Callback<File> {
            override fun onSuccess(result: File) {
                if (batch != uploadBatch) return
                if (result == null) {
                    uploadIndex++
                    compressPic()
                    return
                }
                uploadPhoto(result, photoType, uploadIndex, about)
            }

            // A compression failure skips the item without adding it to failedImages.
            override fun onError(throwable: Throwable) {
                if (batch != uploadBatch) return
                uploadIndex++
                compressPic()
            }

            override fun onStart() {
            }

        })

    }


    /**
     * The retry flag is set only once the queue is finished with failures, and the count then
     * becomes the number of successes. Example: 5 images with 2 failed at the end gives count 3
     * and retry true; midway at index 2 it gives count 2 and retry false.
     */
    private fun sendUploadStatus() {
        val needShowRetry = if (uploadIndex >= waitImages.size && failedImages.size > 0) true
        else false
        val uploadCount = if (needShowRetry) waitImages.size - failedImages.size
        else uploadIndex
        EventBus.getDefault()
            .post(
                UploadPhotoStatusEvent(uploadCount,
                    waitImages.size,
                    needShowRetry,
                    openFrom,
                    needShowErrorPopup))

    }

    /**
     * Sends isUrl=1 with the URL, so the server receives a link rather than file bytes. The third
     * callback advances the loop only if the batch is still current.
     */
    private fun uploadPhoto(webUrl: String, type: Int, index: Int) {
        val batch = uploadBatch
        val multipartBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        multipartBodyBuilder.addFormDataPart("isUrl", "1")
        multipartBodyBuilder.addFormDataPart("url", webUrl)
        multipartBodyBuilder.addFormDataPart("photoType", type.toString())
        if (about.isNotEmpty()) {
            multipartBodyBuilder.addFormDataPart("about", about)
        }

        ApiService.api
            .uploadPicture(multipartBodyBuilder.build().parts.toMutableList())
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<MutableList<PhotoEntity>>(null, { resultBean: MutableList<PhotoEntity> ->
                    if (resultBean.isNotEmpty() && !isFromIns()) uploadSuccess(resultBean[0])
                    AnalysisHelper.logEvent("Photo_Private_Top_Upload_Touch")
                    if(isFromIns()) {
                        AnalysisHelper.logEvent(
                            "Edit_Profile_Ins_Connect_Touch",
                            hashMapOf("Upload Result" to "Success")
                        )
                    }
                    logUploadPhotoEvent(true, "FB")
                    EventBusHelper.post(UpdateProfileScoreEvent())
                }, { apiException ->
                    if (apiException.code == ErrorCode.ERROR_UPLOAD_SAME_PHOTO.code && !isFromIns()) {
                        ToastUtils.textToast(string(R.string.label_upload_same_photo_tip))
                    }
                    // The batch check and the size check keep a late failure from marking an item
                    // of another queue, or an index outside waitImages.
                    if (batch == uploadBatch && waitImages.size > index) {
                        failedImages.add(waitImages[index])
                    }
                    logUploadPhotoEvent(false, "FB")
                    if (isFromIns()) {
                        val map = HashMap<String, String>()
                        map["Upload Result"] = "Failed"
                        AnalysisHelper.logEvent("Edit_Profile_Ins_Connect_Touch", map)
                    }
                }, {
                    if (batch == uploadBatch) {
                        uploadIndex++
                        compressPic()
                    }
                }))
    }

    /**
     * A null platform compares unequal, so it counts as not "ins".
     */
    private fun isFromIns(): Boolean {
        return this.openFromPlatform == "ins"
    }

    /**
     * Uploads the compressed file as the "file" part, named IMG_ plus the current millis, with
     * angle 0. The about parameter shadows the field.
     */
    private fun uploadPhoto(uploadFile: File, type: Int, index: Int, about: String?) {
        val batch = uploadBatch
        val multipartBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val requestFile: RequestBody = uploadFile.asRequestBody("multipart/form-data".toMediaTypeOrNull())
        multipartBodyBuilder.addFormDataPart("file", "IMG_" + System.currentTimeMillis(), requestFile)
        multipartBodyBuilder.addFormDataPart("photoType", type.toString())
        multipartBodyBuilder.addFormDataPart("angle", "0")
        about?.let {
            if (about.isNotEmpty()) {
                multipartBodyBuilder.addFormDataPart("about", about)
            }
        }
        ApiService.api
            .uploadPicture(multipartBodyBuilder.build().parts.toMutableList())
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<MutableList<PhotoEntity>>(null, { resultBean: MutableList<PhotoEntity> ->
                    if (resultBean.isNotEmpty()) {
                        about?.let {
                            if (about.isNotEmpty()) {
                                // The caption is set on the returned entity before uploadSuccess
                                // stores it in the user's albums.
                                resultBean[0].about = about
                            }
                        }
                        uploadSuccess(resultBean[0])
                    }
                    // Only the latest outcome counts. Example: a same-photo failure followed by a
                    // success leaves 0, so the failed popup can show; a same-photo failure as the
                    // last error suppresses it even if earlier items failed for other reasons.
                    failErrorCode = 0
                    AnalysisHelper.logEvent("Photo_Private_Top_Upload_Touch")
                    logUploadPhotoEvent(true, "Libray")
                    EventBusHelper.post(UpdateProfileScoreEvent())
                }, { apiException ->
                    if (apiException.code == ErrorCode.ERROR_UPLOAD_SAME_PHOTO.code) {
                        ToastUtils.textToast(string(R.string.label_upload_same_photo_tip))
                    }
                    if (batch == uploadBatch && waitImages.size > index) {
                        failedImages.add(waitImages[index])
                    }
                    failErrorCode = apiException.code
                    logUploadPhotoEvent(false, "Libray")
                }, {
                    if (batch == uploadBatch) {
                        uploadIndex++
                        compressPic()
                    }
                }))
    }

    /**
     * Type 2 logs the private key and types 1 and 4 the public key; any other type, such as 5 or
     * 12, logs nothing.
     */
    private fun logUploadPhotoEvent(isSuccess: Boolean, from: String) {
        val eventkey: String = when (photoType) {
            2 -> {
                "Photo_Upload_Private_Photo"
            }
            1, 4 -> {
                "Photo_Upload_Public_Photo"
            }
            else -> {
                ""
            }
        }
        if (eventkey.isEmpty()) return
        val eventValue: MutableMap<String, String> = HashMap()
        eventValue["Result"] = if (isSuccess) "Successful" else "Failed"
        eventValue["from"] = from
        AnalysisHelper.logEvent(eventkey, eventValue)
    }


    /**
     * Adds the uploaded photo to the matching album of the cached user and posts
     * PhotoUploadSuccessEvent. Only type 1 calls saveUser.
     */
    private fun uploadSuccess(pictureBean: PhotoEntity) {
        if (pictureBean.originalUrl.isNullOrBlank()) {
            // Builds the original URL by replacing the "/b/" path segment with "/o/", for example
            // ".../b/x.jpg" becomes ".../o/x.jpg".
            pictureBean.originalUrl = pictureBean.url.replace("/b/", "/o/")
        }
        val uploadSuccessEvent = PhotoUploadSuccessEvent(pictureBean, photoType, customAlbumId)
        when (photoType) {
            1 -> {
                AnalysisHelper.logEvent("Public_Album_Upload_Success")
                val user = UserManager.getInstance().user?.photos
                // The first public photo becomes the avatar, and its status is set to 0 when the
                // need_verify_avatar resource flag is true.
                if (user == null || user.isEmpty()) {
                    pictureBean.isAvatar = 1
                    UserManager.getInstance().user?.avatar = pictureBean.url
                    if (boolean_(com.ralrofen.common.R.bool.need_verify_avatar)) {
                        pictureBean.status = 0
                    }
                }
                UserManager.getInstance().user?.photos?.add(pictureBean)
                UserManager.getInstance().saveUser()
                // In a forced-verification flow the completed step count rises by one (a null step
                // stays null) and the avatar event is always posted. Otherwise the avatar event is
                // posted only when this is now the only public photo.
                if (openFrom == ForceVerifyManager::class.java.name
                    && UserManager.getInstance().user?.mandatoryVerificationFlag == 1) {
                    ForceVerifyManager.getInstance().forceVerifyCompleteStep.value =
                        ForceVerifyManager.getInstance().forceVerifyCompleteStep.value?.plus(1)
                    EventBusHelper.post(ChangeAvatarEvent())
                } else {
                    if (UserManager.getInstance().user?.photos?.size == 1) {
                        EventBusHelper.post(ChangeAvatarEvent())
                    }
                }
            }
            2 -> {
                UserManager.getInstance().user?.privateAlbum?.add(pictureBean)
                AnalysisHelper.logEvent("Private_Album_Upload_Success")
            }
            4 -> {
                // Type 4 is marked as the avatar and added to photos without calling saveUser.
                pictureBean.isAvatar = 1
                UserManager.getInstance().user?.photos?.add(pictureBean)
            }
            5 -> {
                UserManager.getInstance().user?.luxuryAlbum?.add(pictureBean)
                AnalysisHelper.logEvent("Luxuries_Album_Upload_Success")
            }
            12 -> {
                UserManager.getInstance().user?.petAlbum?.add(pictureBean)
                AnalysisHelper.logEvent("Pet_Album_Upload_Success")
            }
        }
        EventBusHelper.post(uploadSuccessEvent)
    }


    /**
     * Started-only service: binding returns no binder.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Runs only at the end of the queue, where uploadIndex equals the queue size, so the popup
     * shows all items as done.
     */
    private fun showSuccessNotification() {
        val topActivity = ActivityStackManager.getInstance().currentActivity()
        if (topActivity != null && !topActivity.isFinishing && needServiceStatePopup) {
            UploadingPopup(topActivity).show(uploadIndex, waitImages.size)
        }
    }

    /**
     * Shows successes out of the total. It is suppressed when the last file error was a duplicate
     * photo, a case that already showed a toast.
     */
    private fun showFailedNotification() {
        val topActivity = ActivityStackManager.getInstance().currentActivity()
        if (topActivity != null && !topActivity.isFinishing && needServiceStatePopup && failErrorCode != ErrorCode.ERROR_UPLOAD_SAME_PHOTO.code) {
            val uploadingPopup = UploadingPopup(topActivity)
            uploadingPopup.setFailed(true, true)
            uploadingPopup.show(waitImages.size - failedImages.size, waitImages.size)
        }
    }

    /**
     * Callbacks still pending may fire after this; the flag makes their next compressPic call stop
     * instead of continuing the loop.
     */
    override fun onDestroy() {
        isDestroyed = true
        super.onDestroy()
    }
}
