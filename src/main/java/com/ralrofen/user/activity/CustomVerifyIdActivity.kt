/*
 * Runs a full-screen camera in picture mode and, on a shot, hands the bytes to
 * GalleryToolsQ.saveImage with a timestamped file name and a random UUID. Whatever saveImage
 * returns goes into the result intent. The camera is bound to this activity's lifecycle, so it
 * opens and closes with the screen. The activity finishes after every shot, whether or not saving
 * produced an item. Camera errors only show a toast and leave the screen open.
 */
package com.ralrofen.user.activity

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.widget.ImageView
import android.widget.TextView
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Mode
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.gallery.GalleryToolsQ
import com.ralrofen.user.R
import java.util.UUID

/**
 * 拍摄证件: photographs an ID document from the gallery's camera cell, saves the shot to the
 * gallery and returns it to the caller under "camera_result".
 */
class CustomVerifyIdActivity : BaseActivity() {

    private val cameraView by bind<CameraView>(R.id.cv)
    private val ivBack by bind<ImageView>(R.id.ivBack)
    private val tvTakePhoto by bind<TextView>(R.id.tvTakePhoto)

    override fun getLayoutId(): Int {
        return R.layout.activity_custom_verify_id
    }

    override fun initView() {
        ivBack.click { finish() }
        cameraView.setLifecycleOwner(this)
        cameraView.mode = Mode.PICTURE
        cameraView.addCameraListener(object : CameraListener() {
            override fun onPictureTaken(result: PictureResult) {
                // saveImage may return null; then setResult is never called and the caller sees
                // RESULT_CANCELED, because finish() below still runs.
                GalleryToolsQ.saveImage(
                    this@CustomVerifyIdActivity,
                    result.data,
                    "${System.currentTimeMillis()}.jpeg",
                    UUID.randomUUID().toString()
                )?.let { item ->
                    setResult(Activity.RESULT_OK, Intent().apply {
                        putExtra("camera_result", item as Parcelable)
                    })
                }
                finish()
            }

            override fun onCameraError(exception: CameraException) {
                ToastUtils.textToast(string(R.string.camera_error))
            }
        })
        // Nothing is returned here; the captured picture arrives asynchronously in onPictureTaken
        // above.
        tvTakePhoto.click { cameraView.takePictureSnapshot() }
    }
}
