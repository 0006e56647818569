/*
 * Uploads a video, a cover bitmap, or both, and reports the result through FileUploadCallback.
 * upload() picks the path. With a video path, it asks ApiService for an upload URL, PUTs the file
 * to that URL with OkHttp, and then uploads the cover if one is set. Without a video path, it
 * uploads only the cover. Results build up in one shared UploadEntity, so the setters must run
 * before upload(). OkHttp callbacks are moved onto the main dispatcher of the lifecycle scope, so
 * callback methods are not run once that scope is cancelled.
 */
package com.ralrofen.common.util

import android.graphics.Bitmap

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.blankj.utilcode.util.ConvertUtils
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class UploadVideoHelper(private val lifecycleOwner: LifecycleOwner) {

    /**
     * An empty path means there is no video to upload.
     */
    private var mVideoPath: String = ""
    private var videoDuration: Long = 0
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0
    private var mCover: Bitmap? = null
    private var uploadCallback: FileUploadCallback? = null
    /**
     * One instance serves every upload() call and is never reset, so fields from an earlier upload
     * stay unless a later upload overwrites them.
     */
    private val uploadEntity = UploadEntity()

    fun setUploadCallback(uploadCallback: FileUploadCallback) {
        this.uploadCallback = uploadCallback
    }

    fun setVideo(path: String, duration: Long, videoWidth: Int, videoHeight: Int): UploadVideoHelper {
        mVideoPath = path
        videoDuration = duration
        this.videoWidth = videoWidth
        this.videoHeight = videoHeight
        return this
    }

    fun setCover(cover: Bitmap): UploadVideoHelper {
        mCover = cover
        return this
    }

    fun upload() {
        uploadCallback?.onStart()
        // onStart has already fired when this check fails, so a caller gets onStart followed by
        // onFailed.
        if (mVideoPath.isEmpty() && mCover == null){
            uploadCallback?.onFailed(IllegalArgumentException("没有需要上传的文件!"))
            return
        }
        // The check above guarantees that mCover is set when the path is empty, so the cover-only
        // branch always has a bitmap to send.
        if (mVideoPath.isEmpty()) uploadCover() else getAwsSign()
    }

    private fun getAwsSign() {
        val videoFile = File(mVideoPath)
        // The duration is truncated to Int. The extension is the text after the last dot, for
        // example "clip.mp4" gives "mp4", and a name with no dot gives "".
        ApiService.getApi()
            .getAwsSign(videoDuration.toInt(), "video", videoFile.name,
                mVideoPath.substringAfterLast('.', ""),
                videoWidth, videoHeight, videoFile.length(), videoFile.hashCode().toString())
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                lifecycleOwner,
                {
                    uploadVideoToAws(it.s3url, it.attachId, it.url)
                },
                {
                    uploadCallback?.onFailed(it)
                    // The error is also shown as a toast, but textToast shows nothing when the
                    // message is null or empty.
                    ToastUtils.textToast(it.message)
                }))
    }

    private fun uploadVideoToAws(s3Url: String, attachId: Int, url: String) {
        val videoFile = File(mVideoPath)
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val fileBody = videoFile.asRequestBody("application/octet-stream".toMediaTypeOrNull())
        builder.addFormDataPart("file", videoFile.name, fileBody)

        //2 创建request
        val request = Request.Builder().url(s3Url).put(fileBody).build()
        val okHttpClient = OkHttpClient()
        val call = okHttpClient.newCall(request)
        // 3 执行call和callback
        call.enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                // OkHttp calls back on its own thread. Launching on Main keeps callback methods on
                // the main thread and ties them to the owner's lifecycle.
                lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    uploadCallback?.onFailed(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Closing the response frees the connection. The status code and message checked
                // below do not come from the body, so they stay readable.
                response.close()
                lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        uploadEntity.videoAttachId = attachId.toString()
                        uploadEntity.videoUrl = url
                        uploadEntity.videoPath = mVideoPath
                        // onSuccess fires only after every requested part has finished: the video
                        // alone, or the video followed by the cover.
                        if (mCover != null) {
                            uploadCover()
                        } else {
                            uploadCallback?.onSuccess(uploadEntity)
                        }
                    } else {
                        uploadCallback?.onFailed(Exception(response.message))
                    }
                }
            }
        })
    }

    private fun uploadCover() {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // The bitmap is sent from memory as bytes. Its part name is "IMG_" plus the current
        // milliseconds, with no extension.
        val body = ConvertUtils.bitmap2Bytes(mCover).toRequestBody("multipart/form-data".toMediaTypeOrNull())
        builder.addFormDataPart("file", "IMG_" +System.currentTimeMillis(), body)
        ApiService.getApi()
            .uploadFile(builder.build().parts.toMutableList())
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                lifecycleOwner,
                {
                    // Only the first returned item is used. If the server returns an empty list,
                    // first() throws NoSuchElementException.
                    uploadEntity.coverAttachId = it.first().attachId
                    uploadEntity.coverUrl = it.first().url
                    uploadCallback?.onSuccess(uploadEntity)
                },
                {
                    uploadCallback?.onFailed(it)
                }))
    }

    /**
     * Each upload() call fires onStart once and then usually onSuccess or onFailed, unless the
     * lifecycle scope is cancelled first.
     */
    interface FileUploadCallback {
        fun onStart()
        fun onSuccess(entity: UploadEntity)
        fun onFailed(e: Exception)
    }

    /**
     * The video fields are filled after a successful PUT and the cover fields after a successful
     * cover upload. Any part not uploaded keeps its empty string.
     */
    data class UploadEntity(
        var videoAttachId: String = "",
        var videoUrl: String = "",
        var videoPath: String = "",
        var coverAttachId: String = "",
        var coverUrl: String = ""
    )

}
