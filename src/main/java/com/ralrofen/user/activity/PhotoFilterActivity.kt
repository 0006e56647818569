/*
 * Loads the photo at photoPath into a GPUImageView and lists the filters in a horizontal row.
 * Every tap first reloads the original file, so filters never stack. It then applies a local
 * filter (type 2), sends the photo to aiCartoon and shows the returned image (type 1), or resets
 * to the pass-through filter (any other type). Saving writes the preview with its filter to a
 * cache JPEG, then either opens the caption page or posts the file as a picked photo.
 */
package com.ralrofen.user.activity

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.CompUser
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.PhotoFilterAdapter
import com.ralrofen.user.imageFilter.FilterManager
import jp.co.cyberagent.android.gpuimage.GPUImageView
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * Filters for a picked or cropped photo (photoPath): the styles of FilterManager run on the phone,
 * the cartoon styles (type 1) on the server. All but the original are for premium members. Done
 * hands the filtered photo on as the pick of photo_type, through the caption page when
 * needCaption asks for one.
 */
class PhotoFilterActivity : BaseActivity() {
    private val gpuPreview by bind<GPUImageView>(R.id.gpu_photo_filter_preview)
    private val rvFilter by bind<RecyclerView>(R.id.rv_photo_filter)
    private lateinit var photoPath: String
    private val filterAdapter by lazy { PhotoFilterAdapter() }
    /**
     * Incremented on every filter tap; cartoon() keeps the value it started with and compares it
     * when the image arrives. Example: tap a cartoon style (count 1), then a local filter (count
     * 2); the late cartoon reply carries 1 ≠ 2 and is dropped.
     */
    private var cartoonRequest = 0

    override fun getLayoutId() = R.layout.activity_photo_filter

    override fun initView() {
        photoPath = intent.getStringExtra(CompUser.PhotoFilter.KEY_PHOTO_PATH).orEmpty()
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { onBackPressed() }
        toolbar.right(string(R.string.label_save_up)).click { done() }
        gpuPreview.setImage(File(photoPath))
        rvFilter.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvFilter.adapter = filterAdapter
        filterAdapter.setItemClickListener { _, item ->
            gpuPreview.setImage(File(photoPath))
            cartoonRequest++
            when (item.type) {
                // A new filter instance is made on each tap; filterType must be a key of
                // filerClass.
                2 -> gpuPreview.filter = FilterManager.instance.filerClass[item.filterType]!!.newInstance()
                1 -> {
                    // While the cartoon is being made, the preview shows the original photo
                    // through the identity filter.
                    gpuPreview.filter = GPUImageFilter()
                    cartoon(item.filterType)
                }
                else -> gpuPreview.filter = GPUImageFilter()
            }
        }
    }

    private fun cartoon(style: Int) {
        val request = cartoonRequest
        // The photo is posted as a multipart form with the file part and the style number under
        // "type".
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", File(photoPath).name, File(photoPath).asRequestBody("multipart/form-data".toMediaTypeOrNull()))
            .addFormDataPart("type", style.toString()).build()
        ApiService.api.aiCartoon(body).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(this, { url ->
                Glide.with(this).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // Only applied if no other filter was tapped since this request started.
                        if (request == cartoonRequest) gpuPreview.setImage(resource)
                    }
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
            }, { ToastUtils.textToast(it.message) }))
    }

    private fun done() {
        // Any selection other than type 0 (the original) needs a gold member. A missing user
        // counts as not gold and is sent to the upgrade page without saving.
        if (filterAdapter.selectItem.type != 0 && UserManager.getInstance().user?.isGold != true) {
            goUpgrade(from = "photo_filter")
            return
        }
        val file = File(cacheDir, "filter_${System.currentTimeMillis()}.jpg")
        // bitmapWithFilterApplied renders the current filter on the image shown in the preview,
        // which for a cartoon is the bitmap returned by the server; it is written as JPEG at
        // quality 95.
        file.outputStream().use { gpuPreview.gpuImage.bitmapWithFilterApplied.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        if (intent.getBooleanExtra("needCaption", false)) {
            go("/common/addCaption") { withString("edit_photo_url", file.path) }
        } else {
            val photo = GalleryModel(path = file.path, truePath = file.path)
            // photo_type defaults to 0 when the extra is absent; receivers filter on this type, as
            // VerifyIdActivity does for 200.
            EventBusHelper.post(SelectedMutablePhotoEvent(listOf(photo), intent.getIntExtra("photo_type", 0)))
        }
        finish()
    }

    /**
     * Back never leaves directly, including the toolbar arrow that routes here: it asks to
     * discard, and only the dialog's right button finishes the page.
     */
    override fun onBackPressed() {
        CustomAlertDialog(this, title = string(R.string.label_photo_filter_discard),
            content = string(R.string.label_photo_filter_discard_tips),
            leftText = string(com.ralrofen.common.R.string.label_cancel), rightText = string(com.ralrofen.common.R.string.label_discard),
            rightAction = { finish() }).show()
    }
}
