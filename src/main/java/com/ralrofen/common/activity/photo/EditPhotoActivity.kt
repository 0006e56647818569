/*
 * Lets the user crop, rotate, mosaic or undo edits on one photo, then passes the crop on through a
 * route or an event bus event. initView reads the intent extras, picks a local path or a URL,
 * wires the buttons and starts loading. A network URL is first downloaded by Glide to a file, then
 * initBitmap decodes it on an IO coroutine with a sample size, rotates it, optionally runs face
 * processing and shows it in clipViewLayout. cropPhoto scales the crop back by that sample size
 * for a server crop when needed, and addCaptionAndDone then opens a caption or filter screen or
 * posts the result. When the caption screen is opened, onEvent later reads the publicClipData that
 * cropPhoto stored.
 */
package com.ralrofen.common.activity.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.R
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.AddCaptionEvent
import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.event.CropByAddPhotoEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.clip.ClipViewLayout
import com.ralrofen.common.widget.clip.ImageClipData
import com.ralrofen.common.widget.clip.MosaicDialog
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.fixInsetsByMargin
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EditPhotoActivity : BaseActivity() {

    /**
     * Intent extra keys read in initView; the cartoon flag is read under the literal key
     * needCartoon instead.
     */
    companion object {
        const val EDIT_PHOTO_URL = "edit_photo_url"
        const val EDIT_FACE_RECT = "edit_face_rect"
        const val EDIT_AVATAR = "edit_avatar"
        const val EDIT_PHOTO_TYPE = "edit_photo_type"
        const val EDIT_PHOTO_ATTACH_ID = "edit_photo_attachId"
        const val EDIT_BY_ADD_PHOTO = "form_add_photo"
        const val EDIT_NEED_CAPTION = "edit_need_caption"
        const val EDIT_PHOTO_ORIGIN_URL = "edit_photo_origin_url"
    }

    /**
     * initBitmap puts the decoded image into this view, and the rotate, undo, mosaic and upload
     * buttons act on it.
     */
    internal val clipViewLayout by bind<ClipViewLayout>(R.id.crop_image_view)
    private val clBottom by bind<ConstraintLayout>(R.id.cl_bottom)
    private val cancel by bind<ImageView>(R.id.cancel)
    private val upload by bind<ImageView>(R.id.upload)
    private val ivUndo by bind<ImageView>(R.id.iv_undo)
    private val ivTurn by bind<ImageView>(R.id.iv_turn)
    private val tvUndo by bind<TextView>(R.id.tv_undo)
    private val tvTurn by bind<TextView>(R.id.tv_turn)
    private val tvMosaic by bind<ImageView>(R.id.iv_mosaic)
    private val tvTips0 by bind<TextView>(R.id.tv_keep_upright)
    private val tvTips1 by bind<TextView>(R.id.tip1)
    private val tvTips2 by bind<TextView>(R.id.tip2)
    private val ivFaceRect by bind<ImageView>(R.id.iv_face_rect)
    internal val pbLoading by bind<ProgressBar>(R.id.pb_loading)

    /**
     * Set only when the image to load is a network URL; with a non-null attachId it makes
     * cropPhoto request a server crop.
     */
    private var isNetworkPicture = false
    private var hasFace = false
    /**
     * Passed through unchanged to the filter route and to both crop events.
     */
    private var photoType = 1
    private var attachId: String? = null
    private var formAddPhoto = false
    private var needAddCaption = false
    private var originUrl: String? = null
    private var hasCartoonFeature: Boolean = false
    /**
     * Runs the upload coroutine and is cancelled in onDestroy, so a pending upload stops with the
     * screen.
     */
    private val uiScope = MainScope()


    override fun getLayoutId() = R.layout.activity_edit_photo
    /**
     * Starts as the intent path or URL; after a download it is replaced by the absolute path of
     * the downloaded file.
     */
    internal var imagePath: String? = null
    /**
     * The decoded and rotated bitmap; undo restores it, discarding rotation and mosaic edits.
     */
    internal var originalBitmap: Bitmap? = null
    /**
     * The sample size used at decode, set by initBitmap's coroutine; it stays at its initial 0
     * until then.
     */
    internal var compressionRatioFactor = 0

    override fun initView() {
        // Paired with the unregister call in onDestroy; onEvent only receives AddCaptionEvent
        // while this screen is registered.
        EventBusHelper.register(this)
        // fitWindow(false) lets content extend under the status and navigation bars, so the bottom
        // bar is given inset margins.
        val instance = UltimateBarX.with(this).fitWindow(false).light(false)
        instance.applyStatusBar()
        instance.applyNavigationBar()
        clBottom.fixInsetsByMargin()

        imagePath = this.intent.getStringExtra(EDIT_PHOTO_URL)
        hasFace = this.intent.getBooleanExtra(EDIT_FACE_RECT, false)
        photoType = this.intent.getIntExtra(EDIT_PHOTO_TYPE, 1)
        attachId = this.intent.getStringExtra(EDIT_PHOTO_ATTACH_ID)
        formAddPhoto = this.intent.getBooleanExtra(EDIT_BY_ADD_PHOTO, false)
        needAddCaption = this.intent.getBooleanExtra(EDIT_NEED_CAPTION, false)
        originUrl = this.intent.getStringExtra(EDIT_PHOTO_ORIGIN_URL)
        hasCartoonFeature = intent.getBooleanExtra("needCartoon", false)

        // With neither a path nor an origin URL there is nothing to load, so the screen closes
        // before any view is wired.
        if (imagePath == null && originUrl == null) {
            finish()
            return
        }
        // When there is no local path, or both values are network URLs, the origin URL is the one
        // downloaded and edited.
        if (imagePath == null || (URLUtil.isNetworkUrl(imagePath) && URLUtil.isNetworkUrl(originUrl))) imagePath = originUrl

        // The face guide is only shown when avatar verification is enabled and the photo has a face
        val showFaceRect = boolean_(R.bool.need_verify_avatar) && hasFace
        tvTips1.visible(showFaceRect)
        tvTips2.visible(showFaceRect)
        ivFaceRect.visible(showFaceRect)

        tvTips0.keepOriginTextSize(14f)
        tvTips1.keepOriginTextSize(14f)
        tvTips2.keepOriginTextSize(14f)

        cancel.click { finish() }

        // Clips the current frame and stops if no bitmap came back or the crop is below the
        // minimum size; otherwise the upload runs in uiScope.
        upload.click {
            val imageClipData = clipViewLayout.clip()
            if (imageClipData.cropBitmap == null) return@click
            if (!checkImageSize(imageClipData)) {
                return@click
            }
            uiScope.launch {
                uploadCroppedPhoto(imageClipData, this@EditPhotoActivity)
            }
        }

        // Both the label and the icon rotate the image inside the crop view.
        arrayOf(tvTurn, ivTurn).clicks { clipViewLayout.rotateImage() }

        // Undo resets the crop view and shows originalBitmap again, so earlier rotation and mosaic
        // results are lost.
        arrayOf(tvUndo, ivUndo).clicks {
            clipViewLayout.reset()
            clipViewLayout.setImageBitmap(originalBitmap)
        }

        // The mosaic dialog edits the current crop; its result replaces the whole image, so later
        // crops are taken from that cropped bitmap.
        tvMosaic.click {
            val cropBitmap = clipViewLayout.clip().cropBitmap ?: return@click
            MosaicDialog.newInstance()
                .setBitmap(cropBitmap)
                .setMosaicCallback {
                    clipViewLayout.reset()
                    clipViewLayout.setImageBitmap(it)
                }.show(supportFragmentManager)
        }

        // Hidden again by the download failure callback or after decoding finishes in initBitmap.
        pbLoading.visible(true)
        // imagePath cannot be null here, because a null path was replaced by originUrl and both
        // being null already closed the screen.
        if (URLUtil.isNetworkUrl(imagePath)) {
            isNetworkPicture = true
            downloadImage(imagePath!!)
        } else {
            initBitmap()
        }
    }

    /**
     * Stores the crop for onEvent, then crops on the server for a downloaded photo with an
     * attachment id, or goes straight to addCaptionAndDone.
     */
    internal fun cropPhoto(clipData: ImageClipData) {
        publicClipData = clipData
        if (isNetworkPicture && attachId != null) {
            showLoading()
            // Crop values are scaled up by the decode sample size; e.g. crop_x 100, crop_witdh 400
            // and factor 2 give x2 200 and x1 1000.
            val x1 = (clipData.crop_x + clipData.crop_witdh) * compressionRatioFactor
            val y1 = (clipData.crop_y + clipData.crop_height) * compressionRatioFactor
            val x2 = clipData.crop_x * compressionRatioFactor
            val y2 = clipData.crop_y * compressionRatioFactor
            val angle = -clipData.angle
            // Passed as left, right, top, bottom, then the negated crop angle.
            ApiService.api.cropPicture(
                attachId!!,
                x2,
                x1,
                y2,
                y1,
                angle
            ).compose(RxUtil.ioMain()).subscribe(
                HttpResultSubscriber(null, {}, {}, {
                    // Only this last callback passed to HttpResultSubscriber continues the flow;
                    // the empty ones leave the loading state and the screen unchanged.
                    dismissLoading()
                    addCaptionAndDone(clipData)
                })
            )
        } else {
            addCaptionAndDone(clipData)
        }
    }

    /**
     * Chooses one of three exits: the caption screen when a caption is needed and there is no
     * cartoon feature, the filter screen when there is one, or a crop event.
     */
    private fun addCaptionAndDone(clipData: ImageClipData) {
        if (needAddCaption && !hasCartoonFeature) {
            // This branch does not finish the screen; it waits for AddCaptionEvent, which onEvent
            // handles using publicClipData.
            ARouter.getInstance().build("/common/addCaption")
                .withString("edit_photo_url", clipData.imagePath)
                .navigation()
        } else {
            if (hasCartoonFeature) {
                go("/user/photoFilter") {
                    withString("photoPath", clipData.imagePath)
                    withBoolean("needCaption", needAddCaption)
                    withInt("photo_type", photoType)
                }
            } else {
                // Photos added through the add-photo flow post CropByAddPhotoEvent; every other
                // case posts ClipPhotoEvent.
                if (formAddPhoto) {
                    EventBusHelper.post(CropByAddPhotoEvent(clipData, photoType))
                } else EventBusHelper.post(ClipPhotoEvent(clipData, photoType))
            }
            // Reached for the filter route and for both events.
            finish()
        }
    }

    private fun downloadImage(url: String) {
        // asFile makes Glide download the URL to a file instead of decoding it into a drawable.
        val glide = Glide.with(this).asFile().load(url)
        glide.into(object : CustomTarget<File>() {
            override fun onResourceReady(resource: File, transition: Transition<in File>?) {
                // The file now exists on disk, so initBitmap takes its file-decoding branch.
                imagePath = resource.absolutePath
                initBitmap()
            }

            // A failed download closes the screen; the toast is shown only in the add-photo flow.
            override fun onLoadFailed(errorDrawable: Drawable?) {
                pbLoading.visible(false)
                if (formAddPhoto) {
                    "".toast(R.string.label_update_image_failed)
                }
                finish()
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }

    /**
     * Evaluated once and reused on each initBitmap call.
     */
    private val isAndroidQ by lazy { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }

    /**
     * Decodes imagePath off the main thread, then shows the bitmap and records the sample size on
     * the main thread.
     */
    private fun initBitmap() {
        var bitmap: Bitmap? = null
        var size = 0 // 压缩比例
        // On Android Q and later, a path that is not an existing file is treated as a content Uri
        // and read through contentResolver.
        if (isAndroidQ && !File(imagePath!!).exists()) {
            val uri = Uri.parse(imagePath)
            try {
                CoroutineScope(Dispatchers.Main + CoroutineExceptionHandler { _, throwable ->
                    Flog.e(throwable)
                }).launch {
                    withContext(Dispatchers.IO) {
                        val options = BitmapFactory.Options().apply {
                            inJustDecodeBounds = true
                        }
                        // inJustDecodeBounds fills outWidth and outHeight without allocating
                        // pixels; the stream is then used up, so a second one is opened.
                        contentResolver.openInputStream(uri).run {
                            BitmapFactory.decodeStream(this, null, options)
                            this!!.close()
                        }
                        contentResolver.openInputStream(uri).run {
                            // max with imageLoaderMax keeps the ratio at least 1; e.g. a longest
                            // side 3.5 times imageLoaderMax gives size 3 by integer division.
                            val maxSide =
                                max(max(options.outHeight, options.outWidth), imageLoaderMax)
                            size = maxSide / imageLoaderMax
                            bitmap = if (size <= 1) {
                                BitmapFactory.decodeStream(this)
                            } else {
                                val decodeOptions = BitmapFactory.Options().apply {
                                    inSampleSize = size
                                }
                                BitmapFactory.decodeStream(this, null, decodeOptions)
                            }
                            this!!.close()
                        }
                        bitmap?.let { sourceBitmap ->
                            val degree = readPictureDegree(File(imagePath!!))
                            val rotatedBm =
                                rotateBitmap(sourceBitmap, degree.toFloat()) ?: sourceBitmap
                            // On the face path originalBitmap is the result of rotateFaceVector,
                            // and both intermediate bitmaps are recycled afterwards.
                            if (hasFace) {
                                originalBitmap = tag("图片Vetor").functime {
                                    rotateFaceVector(
                                        degree,
                                        rotatedBm,
                                        convertFDToAndroidFD(this@EditPhotoActivity)
                                    )
                                }
                                rotatedBm.recycle()
                                bitmap?.recycle()
                            } else {
                                originalBitmap = rotatedBm
                                // Recycles the source only when rotation produced a different
                                // bitmap, since originalBitmap may be the source itself.
                                if (rotatedBm !== bitmap) bitmap?.recycle()
                            }
                        }
                    }
                    // Back on the main thread after withContext, so the view can be updated here.
                    pbLoading.visible(false)
                    clipViewLayout.setImageBitmap(originalBitmap)
                    this@EditPhotoActivity.compressionRatioFactor = size
                }

            } catch (e: Exception) {
                Flog.e(e)
            }
            return
        } else {
            try {
                // Regular file path, including the file that downloadImage produced.
                CoroutineScope(Dispatchers.Main + CoroutineExceptionHandler { _, throwable ->
                    Flog.e(throwable)
                }).launch {
                    withContext(Dispatchers.IO) {
                        val options = BitmapFactory.Options().apply {
                            inJustDecodeBounds = true
                        }
                        BitmapFactory.decodeFile(imagePath, options)
                        val maxSide = max(max(options.outHeight, options.outWidth), imageLoaderMax)
                        // highestOneBit rounds the ratio down to a power of two; e.g. a longest
                        // side 3.5 times imageLoaderMax gives ratio 3 and size 2.
                        size = Integer.highestOneBit(maxSide / imageLoaderMax)
                        bitmap = if (size <= 1) {
                            BitmapFactory.decodeFile(imagePath)
                        } else {
                            val decodeOptions = BitmapFactory.Options().apply {
                                inSampleSize = size
                            }
                            BitmapFactory.decodeFile(imagePath, decodeOptions)
                        }
                        // Falls back to the unrotated bitmap when rotateBitmap returns null or
                        // decoding failed.
                        val rotatedBm = bitmap?.let { sourceBitmap ->
                            tag("图片旋转").functime {
                                rotateBitmap(sourceBitmap, readPictureDegree(imagePath!!).toFloat())
                            }
                        } ?: bitmap
                        if (hasFace) {
                            originalBitmap = tag("图片Vetor").functime {
                                try {
                                    // A face processing failure is logged and yields a null
                                    // originalBitmap, which closes the screen below.
                                    rotateFaceVector(
                                        readPictureDegree(imagePath!!),
                                        rotatedBm!!,
                                        convertFDToAndroidFD(this@EditPhotoActivity)
                                    )
                                } catch (e: Exception) {
                                    Flog.e(e)
                                    null
                                }
                            }
                            // Both intermediates are recycled, so originalBitmap must be neither
                            // of them.
                            bitmap?.recycle()
                            rotatedBm?.recycle()
                        } else {
                            originalBitmap = rotatedBm
                            if (rotatedBm !== bitmap) bitmap?.recycle()
                        }
                    }
                    pbLoading.visible(false)
                    clipViewLayout.setImageBitmap(originalBitmap)
                    this@EditPhotoActivity.compressionRatioFactor = size

                    // A null bitmap means decoding or face processing failed; the screen closes,
                    // with a toast only in the add-photo flow.
                    if (originalBitmap == null) {
                        if (formAddPhoto) {
                            "".toast(R.string.label_update_image_failed)
                        }
                        finish()
                        return@launch
                    }
                }

            } catch (e: Exception) {
                Flog.e(e)
            }
        }
    }

    /**
     * Set by cropPhoto and read in onEvent after the caption screen returns, so cropPhoto must run
     * before that event arrives.
     */
    private var publicClipData: ImageClipData? = null

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
        uiScope.cancel()
    }

    /**
     * Posts the stored crop with the caption entered on the caption screen, choosing the event
     * type the same way as addCaptionAndDone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AddCaptionEvent) {
        if (formAddPhoto) {
            EventBusHelper.post(CropByAddPhotoEvent(publicClipData!!, photoType, event.caption))
        } else {
            EventBusHelper.post(ClipPhotoEvent(publicClipData!!, photoType, event.caption))
        }
        finish()
    }

    private fun checkImageSize(clipData: ImageClipData): Boolean {
        // Both crop sides must reach the minimum; e.g. a 320 by 500 crop fails on width, shows the
        // dialog and blocks the upload.
        if (clipData.crop_witdh < 330 || clipData.crop_height < 440) {
            CustomAlertDialog(
                this,
                content = string(R.string.label_crop_size_error_tip),
                rightText = string(R.string.label_ok)
            ).show()
            return false
        }
        return true
    }

}
