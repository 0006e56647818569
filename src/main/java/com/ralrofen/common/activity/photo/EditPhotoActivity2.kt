/*
 * Crops a batch of photos one at a time and hands the accepted crops back to MediaPickerHelper.
 * The paths arrive in the "edit_photo_paths" intent extra and go onto a stack. Each pop loads one
 * image, rotates it by its stored orientation and shows it in the clip view. Upload crops the
 * image, checks the minimum size and records the result, while cancel skips the photo. Both then
 * call checkImageClip, which loads the next photo or, once the stack is empty, passes clipResult
 * on and finishes.
 */
package com.ralrofen.common.activity.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.ralrofen.common.R
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.picker.MediaPickerHelper
import com.ralrofen.common.util.PhotoRotateUtils
import com.ralrofen.common.widget.clip.ClipView
import com.ralrofen.common.widget.clip.ClipViewLayout
import com.ralrofen.common.widget.clip.ImageClipData
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.WindowInsetsHelper
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.libs.utils.Flog
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.ArrayList
import java.util.Stack
import kotlinx.coroutines.launch

class EditPhotoActivity2 : BaseActivity() {
    private val csRoot: ConstraintLayout by bind(this, R.id.cs_root)
    private val clipView: ClipViewLayout by bind(this, R.id.crop_image_view)
    private val pbLoading: ProgressBar by bind(this, R.id.pb_loading)

    private val ivCancel: ImageView by bind(this, R.id.iv_cancel)
    private val ivUpload: ImageView by bind(this, R.id.iv_upload)
    private val ivUndo: ImageView by bind(this, R.id.iv_undo)
    private val ivTurn: ImageView by bind(this, R.id.iv_turn)
    private val tvUndo: TextView by bind(this, R.id.tv_undo)
    private val tvTurn: TextView by bind(this, R.id.tv_turn)

    /**
     * Accepted crops in the order they were made; handed over only when every path has been
     * consumed.
     */
    val clipResult: MutableList<ImageClipData> = ArrayList()
    private val pathsStack = Stack<String>()
    var currentImagePath: String? = null
    /**
     * Integer ratio of the decoded width to the width after rotation and compression, e.g. 4000 /
     * 1000 gives 4, while 4000 / 3000 truncates to 1.
     */
    private var compressionRatioFactor = 0
    private var originalBitmap: Bitmap? = null

    override fun getLayoutId() = R.layout.activity_edit_photo_2

    override fun initView() {
        val paths = intent.getStringArrayListExtra("edit_photo_paths")
        if (paths == null) {
            finish()
            return
        }
        // Paths are pushed in list order and popped from the end, so [a, b, c] is shown as c, then
        // b, then a.
        pathsStack.addAll(paths)

        // Failures here are printed, and the activity closes.
        try {
            bindView()
            loadStackBitmap()
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }

    private fun bindView() {
        WindowInsetsHelper.initWindowFlag(this)

        val aspectRatio = intent.getStringExtra("crop_ratio")

        csRoot.fixInsetsByPadding()

        ivCancel.click {
            cancelChip()
        }

        ivUpload.click {
            clipPhotos()
        }

        clicks(tvTurn, ivTurn) {
            clipView.rotateImage()
        }

        clicks(tvUndo, ivUndo) {
            clipView.reset()
            clipView.setImageBitmap(originalBitmap)
        }

        // Only the exact value "H9_16" changes the ratio; any other value, or none, keeps the clip
        // view's own setting.
        if (aspectRatio == "H9_16") {
            clipView.setAspectRatio(ClipView.AspectRatio.H9_16)
        }
    }

    /**
     * Moves on to the next photo without adding anything to clipResult.
     */
    private fun cancelChip() {
        checkImageClip()
    }

    private fun clipPhotos() {
        val clipData = clipView.clip()

        // A crop with no bitmap is ignored, so the same photo stays on screen.
        if (clipData.cropBitmap == null) {
            return
        }

        // Only a crop that passes the size check is recorded and advances; otherwise the dialog
        // shows and the user stays on this photo.
        if (checkImageSize(clipData)) {
            lifecycleScope.launch {
                clipResult.add(clipData)
                checkImageClip()
            }
        }
    }

    private fun loadStackBitmap() {
        // The reset runs only when an image was shown before, not on the first load.
        currentImagePath?.let { clipView.reset() }
        pbLoading.visible()
        // pop requires a non-empty stack: checkImageClip checks for that, and on the first load an
        // empty list throws inside initView's try, which finishes the activity.
        currentImagePath = pathsStack.pop()

        // From Android 10 on, the path may be a content URI rather than a file
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !File(currentImagePath!!).exists()) {
            val imageUri = Uri.parse(currentImagePath)

            try {
                contentResolver.openInputStream(imageUri)?.use { inputStream ->
                    val rotation = PhotoRotateUtils.readPictureDegree(inputStream)
                    val mBitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
                    compressBitmap(mBitmap, rotation)
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                Flog.e("FileNotFound", "File not found: $imageUri")
                checkImageClip()
            } catch (e: IOException) {
                e.printStackTrace()
                Flog.e("IOException", "Error reading or processing file: $imageUri")
                checkImageClip()
            }
        } else {
            try {
                FileInputStream(currentImagePath).use {

                    val bitmap = BitmapFactory.decodeStream(it)
                    compressBitmap(bitmap, PhotoRotateUtils.readPictureDegree(null, currentImagePath))

                }
            } catch (e: IOException) {
                e.printStackTrace()
                checkImageClip()
            }
        }
    }

    private fun compressBitmap(mBitmap: Bitmap?, degree: Int) {
        pbLoading.gone()
        if (mBitmap != null) {

            val originalBitmapWidth = mBitmap.width

            // Falls back to the unrotated bitmap when the utility returns null.
            val rotatedBitmap = PhotoRotateUtils.rotateAndCompressBitmap(degree, mBitmap) ?: mBitmap

            compressionRatioFactor = originalBitmapWidth / rotatedBitmap.width

            // Kept so that undo restores this rotated version instead of re-reading the source.
            originalBitmap = rotatedBitmap

            clipView.setImageBitmap(rotatedBitmap)
            clipView.requestLayout()
        }
    }

    // Loads the next photo, or hands the results back when none are left
    internal fun checkImageClip() {
        // Results are handed over even when the list is empty because every photo was cancelled.
        if (pathsStack.isEmpty()) {
            MediaPickerHelper.getInstance().setEditResult(clipResult)
            finish()
            return
        }
        loadStackBitmap()
    }

    /**
     * Check if image meets the minimum dimension
     */
    private fun checkImageSize(clipData: ImageClipData): Boolean {
        // Both the width must reach 330 and the height 440; for example, 500 by 400 is rejected
        // because of its height.
        return if (clipData.crop_witdh < 330 || clipData.crop_height < 440) {
            CustomAlertDialog(
                this,
                content = string(R.string.label_crop_size_error_tip),
                rightText = string(R.string.label_ok)
            ).show()
            return false
        } else {
            true
        }
    }

    private fun showCancelTipsDialog() {
        // The trailing action closes the activity without handing clipResult to MediaPickerHelper.
        CustomAlertDialog.getDiscardDialog(this, rightAction = {}) {
            this.finish()
        }
    }

    override fun onBackPressed() {
        // Back closes at once only when the clip view reports a zoom of 1 and no rotation; any
        // other change asks for confirmation first.
        if (clipView.oldDist() == 1f && clipView.degreesRotated() == 0f) {
            finish()
        } else {
            showCancelTipsDialog()
        }
    }
}
