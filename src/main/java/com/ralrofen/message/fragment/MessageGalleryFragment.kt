/*
 * Shows a three-column grid of device images, with a camera tile at position 0, loaded page by
 * page from GalleryDataSource as the user scrolls. Tapping an image toggles it in the selection
 * list galleryModels, which is pushed to the activity-scoped SendMessageImageModel before the grid
 * redraws its mask and check marks. Tapping the camera tile asks for storage and camera
 * permission, then starts the system camera with an output Uri. When the camera returns OK, the
 * shot is decoded with Glide, inserted just after the camera tile and selected, and a selected
 * shot is posted as TakePhotoSendImmediatelyEvent instead of going to the view model.
 */
package com.ralrofen.message.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.core.content.FileProvider
import androidx.core.os.EnvironmentCompat
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.ralrofen.common.CommonApplication
import com.ralrofen.common.R
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.TakePhotoSendImmediatelyEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.gallery.GalleryDataSource
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.message.viewmodel.SendMessageImageModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MessageGalleryFragment : BaseFragment() {
    companion object {
        /**
         * Item view types: TYPE_CAMERA is used for position 0 and is also passed to selectPhoto to
         * mark a shot that came from the camera.
         */
        const val TYPE_CAMERA = 0
        const val TYPE_IMAGE = 1

        /**
         * Matched in onActivityResult to recognise the camera result.
         */
        const val REQUEST_CODE_TAKE = 1001

        /**
         * Cap on the selection in multi-select mode.
         */
        const val Max_SELECTED_IMAGE_SIZE = 4

        /**
         * Page size passed to GalleryDataSource.start, and also used to spot the last page.
         */
        const val limit = 100
    }
    private val recycler: RecyclerView by bind(this, R.id.recycler)
    private val refreshLayout: SmartRefreshLayout by bind(this, R.id.refresh_layout)

    /**
     * page is the number of the page being requested and is bumped before each load; offset counts
     * the items received so far and is passed as the start offset.
     */
    private var page = 0
    private var offset = 0
    /**
     * Backing list of the adapter, with a placeholder GalleryModel for the camera tile at index 0,
     * so a grid position is also an index here.
     */
    private var photos = mutableListOf<GalleryModel>()

    /**
     * Current selection, read by the adapter's convert to draw the selected state; contains and
     * remove rely on GalleryModel's equals.
     */
    private var galleryModels = mutableListOf<GalleryModel>()
    /**
     * Read from the "support_mutable" argument: true allows up to Max_SELECTED_IMAGE_SIZE picks,
     * and false keeps only one pick.
     */
    private var supportMutable = false
    /**
     * On API 29 and above the camera writes into a MediaStore Uri; below that it writes into a
     * file shared through FileProvider.
     */
    private val isAndroidQ by lazy { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }

    // Uri 方式返回照片
    private var mCameraUri: Uri? = null

    // Path 方式返回照片
    private var mCameraImagePath: String? = null

    private val sendMessageImageModel: SendMessageImageModel by activityViewModels()

    private val galleryAdapter by lazy {
        GalleryAdapter().apply {
            // The position indexes photos directly because the adapter was given this same list.
            setOnItemClickListener { _, _, position ->
                val isCamera = position == 0
                if (isCamera){
                    takeCapture()
                }else{
                    selectPhoto(photos[position])
                }
            }
        }
    }

    override val layoutResId get(): Int {
        return R.layout.frg_photo_gallery
    }

    override fun initView(root: View) {
        arguments?.run {
            supportMutable = getBoolean("support_mutable", false)
        }
        // Setup runs only while the recycler has no adapter yet, so the placeholder and decoration
        // are not added twice; loadPhotos still runs on every call.
        if(recycler.adapter == null){
            photos.add(0, GalleryModel())
            recycler.addGridItemDecoration(10.dp2Px(),10.dp2Px(),true,false,true)
            recycler.layoutManager = GridLayoutManager(context, 3)
            recycler.adapter = galleryAdapter
            refreshLayout.setEnableRefresh(false)
            // The next page is requested on load more, and finishLoadMore is called at once
            // without waiting for the async result.
            refreshLayout.setOnLoadMoreListener {
                loadPhotos()
                refreshLayout.finishLoadMore()
            }
        }
        loadPhotos()
    }

    // the adapter's data setter is internal to BRVAH
    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    private fun loadPhotos() {
        // Because page is bumped first, the first call asks for page 1.
        page++
        GalleryDataSource(requireActivity(), {
            // On page 1 the list is rebuilt with a fresh camera placeholder at 0; later pages are
            // appended, and setNewInstance keeps photos itself as the adapter data.
            if (page == 1) {
                photos.clear()
                photos.add(0, GalleryModel())
            }
            photos.addAll(it)
            galleryAdapter.setNewInstance(photos)
            galleryAdapter.notifyDataSetChanged()
        }, arrayListOf("image")).start(page, offset, limit){ count->
            offset += count.toInt()
            if(page * limit != offset){
                refreshLayout.setEnableLoadMore(false)
            }
        }
    }

    private fun takeCapture() {
        // CAMERA is added to the storage permissions in the lambda, and the camera opens only when
        // they are granted.
        PermissionHelper.requestStorage(requireActivity(), { add(Permission.CAMERA) },
            object :OnPermissionCallback{
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    openCamera()
                }

                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    super.onDenied(permissions, never)
                    CustomAlertDialog.showCameraAccessDialog(requireContext())
                }
            })
    }

    /**
     * Nothing happens unless the device has a camera and an output Uri could be made.
     */
    private fun openCamera(){
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        activity?.apply {
            if (this.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                // The lock page is switched off while the camera app is in front; onActivityResult
                // switches it back on 350 ms after any result.
                CommonApplication.StatisticActivityLifecycleCallback.allowShowLockPage = (false)
                mCameraUri = if (isAndroidQ) {
                    createImageUri()
                } else {
                    try {
                        val imageFile = createImageFile()
                        if (null != imageFile) {
                            // The path is kept because below API 29 onActivityResult loads the
                            // shot by file path, not by Uri.
                            mCameraImagePath = imageFile.absolutePath
                            FileProvider.getUriForFile(this, "$packageName.fileProvider", imageFile)
                        } else {
                            null
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        null
                    }
                }

                if (null != mCameraUri) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri)
                    // Lets the camera app write into the content Uri.
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    this@MessageGalleryFragment.startActivityForResult(intent, REQUEST_CODE_TAKE)
                }

            }
        }
    }

    /**
     * Inserts an empty image row into MediaStore and returns its Uri for the camera to fill, using
     * the external store when it is mounted and the internal store otherwise; the result is null
     * when the activity is detached.
     */
    private fun createImageUri(): Uri? {
        val status = Environment.getExternalStorageState()
        // 判断是否有 SD 卡, 优先使用 SD 卡存储, 当没有 SD 卡时使用手机存储
        return if (status == Environment.MEDIA_MOUNTED) {
            activity?.contentResolver?.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues()
            )
        } else {
            activity?.contentResolver?.insert(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                ContentValues()
            )
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Throws(IOException::class)
    private fun createImageFile(): File? {
        // The file name is only the timestamp, with no extension, so two shots taken in the same
        // second share a name.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = timeStamp
        val storageDir = activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val tempFile: File?
        if (!storageDir!!.exists()) {
            storageDir.mkdir()
        }
        tempFile = File(storageDir, imageFileName)
        // Returns null unless the storage holding the file is mounted, and openCamera then does
        // not launch.
        return if (Environment.MEDIA_MOUNTED == EnvironmentCompat.getStorageState(tempFile)) {
            tempFile
        } else {
            null
        }
    }

    /**
     * An inner class, so that convert can read the fragment's galleryModels.
     */
    inner class GalleryAdapter: BaseDelegateMultiAdapter<GalleryModel, BaseViewHolder>() {
        init {
            setMultiTypeDelegate(object : BaseMultiTypeDelegate<GalleryModel>() {
                // The type depends on position alone, so the camera entry must stay at index 0.
                override fun getItemType(data: List<GalleryModel>, position: Int): Int {
                    return if (position == 0) TYPE_CAMERA else TYPE_IMAGE
                }
            })
            getMultiTypeDelegate()?.addItemType(TYPE_CAMERA, R.layout.item_gallery_camera)
                ?.addItemType(TYPE_IMAGE, R.layout.item_gallery_image)
        }
        override fun convert(holder: BaseViewHolder, item: GalleryModel) {
            // The camera tile binds nothing; an image tile loads its thumbnail and, when selected,
            // shows the mask and check mark in place of the empty box.
            if (holder.itemViewType != TYPE_CAMERA) {
                holder.getView<ImageView>(R.id.iv_thumb).load(item.path)
                val v_mask = holder.getView<View>(R.id.v_mask)
                val iv_check = holder.getView<ImageView>(R.id.gallery_check)
                val cb_check = holder.getView<View>(R.id.cb_check)
                if (galleryModels.contains(item)) {
                    v_mask.visibility = View.VISIBLE
                    iv_check.visibility = View.VISIBLE
                    cb_check.visibility = View.GONE
                } else {
                    v_mask.visibility = View.GONE
                    iv_check.visibility = View.GONE
                    cb_check.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Toggles photo in galleryModels: it is removed if present; otherwise multi mode adds it below
     * the cap and single mode replaces the selection.
     */
    private fun selectPhoto(photo: GalleryModel, type: Int = TYPE_IMAGE) {
        if (galleryModels.contains(photo)) {
            galleryModels.remove(photo)
        } else {
            if (supportMutable) {
                if (galleryModels.size < Max_SELECTED_IMAGE_SIZE) {
                    galleryModels.add(photo)
                }else{
                    // When full, the photo is not added; for a gallery tap the current selection
                    // is still passed on below.
                    ToastUtils.textToast(string(R.string.no_more_than_4))
                }
            }else{
                galleryModels.clear()
                galleryModels.add(photo)
            }
        }
        if(type == TYPE_CAMERA) {
            // A camera shot is sent only if it ended up selected, which fails when the cap was
            // already reached.
            if (galleryModels.contains(photo)) {
                EventBusHelper.post(TakePhotoSendImmediatelyEvent(galleryModels))
            }
        }else{
            // For gallery taps the whole selection is published and the grid redrawn, even when
            // nothing changed.
            sendMessageImageModel.select(galleryModels)
            galleryAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Resets the selection; SendMessageImageModel is not updated here.
     */
    fun clearSelectPhoto(){
        galleryModels.clear()
        galleryAdapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == REQUEST_CODE_TAKE){
            // Runs for every camera result, including a cancel.
            LifecycleHandler(this).postDelayed({
                CommonApplication.StatisticActivityLifecycleCallback.allowShowLockPage = (true)
            }, 350)
            if(resultCode == Activity.RESULT_OK) {
                // On API 29 and above Glide gets the Uri string, below that the file path.
                val localPath:String? = if(isAndroidQ) mCameraUri.toString() else mCameraImagePath

                // The bitmap is decoded only to read its width and height; it is not kept.
                Glide.with(this)
                    .asBitmap().load(localPath)
                    .into(object : CustomTarget<Bitmap>(){
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            val model = GalleryModel()
                            model.path = localPath
                            model.width = resource.width
                            model.height = resource.height
                            // Index 1 puts the newest shot right after the camera tile.
                            photos.add(1, model)
                            galleryAdapter.notifyDataSetChanged()
                            selectPhoto(model, TYPE_CAMERA)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {

                        }
                    })
            }
        }
    }
}
