/*
 * Runs a full-screen camera used to take one verification photo and return it to the caller.
 * initView wires insets, the arguments, the CameraView, the capture button and an optional guide
 * image in that order. A shot taken through CameraButton.capture comes back in onPictureTaken and
 * is kept in imageResult for preview. doneImage saves those bytes to the gallery and returns the
 * saved item under "camera_result". The mode callbacks clear imageResult, so switching modes
 * discards a pending shot.
 */
package com.ralrofen.user.activity

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.text.TextUtils
import android.widget.ImageView

import com.ralrofen.common.activity.gallery.CameraButton
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.GalleryToolsQ
import com.ralrofen.libs.insets.WindowInsetsHelper
import com.ralrofen.libs.insets.fixInsetsByMargin
import com.ralrofen.user.R
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraLogger
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Mode

import java.util.UUID

class VerifyTakePhotoActivity : BaseActivity() {
    /**
     * Holds the last captured shot; it is null until a picture arrives and again after any mode
     * switch.
     */
    private var imageResult: PictureResult? = null

    private val cameraView by bind<CameraView>(R.id.cv)
    private val ivBack by bind<ImageView>(R.id.ivBack)
    private val cameraButton by bind<CameraButton>(R.id.camera_btn)
    private val ivGuide by bind<ImageView>(R.id.ivGuide)
    private val ivRotation by bind<ImageView>(R.id.ivRotation)

    private var guideUrl = ""
    /**
     * initArgs sets this before initCameraBtn reads it, so the call order in initView matters.
     */
    private var types: ArrayList<Int> = arrayListOf()

    override fun getLayoutId(): Int {
        return R.layout.activity_verify_take_photo
    }

    override fun initView() {
        WindowInsetsHelper.initWindowFlag(this)

        ivBack.fixInsetsByMargin()
        ivBack.click { finish() }

        CameraLogger.setLogLevel(0)
        initArgs()
        initCamera()
        initCameraBtn()
        initGuideView()

        ivRotation.click {
            cameraView.toggleFacing()
        }
    }

    private fun initGuideView() {
        guideUrl = intent.getStringExtra("guideUrl") ?: ""
        // An empty or absent "guideUrl" extra hides the overlay entirely.
        if (TextUtils.isEmpty(guideUrl)) {
            ivGuide.gone()
        } else {
            ivGuide.visible()
            ivGuide.load(guideUrl, "option_corner", radius = 6.dp2Px())
        }

    }

    private fun initArgs() {
        // Always [1], so initCameraBtn enables capture and disables video, and the video callbacks
        // are never needed.
        types = arrayListOf(1)
    }

    private fun initCamera() {
        cameraView.apply {
            // Binding to the activity lets CameraView follow its lifecycle; open is posted so it
            // runs after the view is attached.
            setLifecycleOwner(this@VerifyTakePhotoActivity)
            mode = Mode.PICTURE
            addCameraListener(object : CameraListener() {
                // Stores the result before previewing it, and hides the facing toggle while a
                // preview is showing.
                override fun onPictureTaken(result: PictureResult) {
                    imageResult = result
                    cameraButton.stopCapture()
                    cameraButton.showImagePreview(imageResult!!)
                    ivRotation.gone()
                }

                override fun onCameraError(exception: CameraException) {
                    ToastUtils.textToast("camera error ${exception.reason}.")
                }
            })
            post {
                open()
            }
        }
    }

    private fun initCameraBtn() {
        // first flag enables video, second enables capture
        cameraButton.showVideoOrCapture(
            types.contains(2),
            types.contains(1)
        )
        cameraButton.setActionListener(object : CameraButton.Actions {
            override fun changeCapture() {
                cameraView.mode = Mode.PICTURE
                // Returning to capture drops the previous shot and restores the guide and the
                // facing toggle.
                imageResult = null
                ivGuide.visible()
                ivRotation.visible()
            }

            override fun changeVideo() {
                cameraView.mode = Mode.VIDEO
                imageResult = null
                ivRotation.visible()
            }

            override fun capture() {
                if (cameraView.mode != Mode.PICTURE) {
                    cameraView.mode = Mode.PICTURE
                }
                // Snapshot capture takes the frame from the preview stream. The guide is hidden so
                // it does not cover the preview that follows.
                cameraView.takePictureSnapshot()
                ivGuide.gone()
            }

            override fun doneImage() {
                // The file name comes from the current time and the extra argument is a random
                // UUID. If there is no shot, or saving returns null, the activity finishes without
                // setting a result, so the caller receives RESULT_CANCELED.
                imageResult?.let {
                    GalleryToolsQ.saveImage(
                        this@VerifyTakePhotoActivity,
                        it.data,
                        "${System.currentTimeMillis()}.jpeg",
                        UUID.randomUUID().toString()
                    )?.let { item ->
                        setResult(Activity.RESULT_OK, Intent().apply {
                            putExtra("camera_result", item as Parcelable)
                        })
                    }
                }
                finish()
            }

            override fun doneVideo() {
            }

            override fun recordEnd() {
            }

            override fun recordVideo() {
            }

        })
    }

}
