/*
 * Shows a four-column grid of device images with optional camera and folder tiles at the front,
 * and keeps the user's picks in the activity-scoped UploadPhotoViewModel. The view model's
 * LiveData is the single source for highlights: every change is copied into the adapter and the
 * whole grid is redrawn. A tap on the camera tile checks the limit, asks for permissions, then
 * launches the system camera or a routed capture screen. Results arrive through onActivityResult
 * or a Camera4VerifyIdEvent, are inserted into photos and selected. initView must read the
 * arguments before the lazy adapter and the fixed tiles are built.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ralrofen.common.wink

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.FileProvider
import androidx.core.os.EnvironmentCompat
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.reflect.TypeToken
import com.hjq.permissions.OnPermissionCallback
import com.ralrofen.common.CommonApplication
import com.ralrofen.common.R
import com.ralrofen.common.activity.photo.SelectImagesActivity
import com.ralrofen.common.activity.photo.adapter.GalleryAdapter
import com.ralrofen.common.dialog.CustomAlertDialog2
import com.ralrofen.common.event.Camera4VerifyIdEvent
import com.ralrofen.common.extend.setOnItemClickListenerEx
import com.ralrofen.common.router.fragmentNavigation
import com.ralrofen.common.router.with
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.viewmodel.UploadPhotoViewModel
import com.ralrofen.common.widget.gallery.GalleryDataSource
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.getTruePath
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.permission.PermissionFactor
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.json.JsonUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

@Suppress("DEPRECATION")
class GalleryFragment : BaseFragment() {
    /**
     * Views are bound from R.layout.frg_photo_gallery, which layoutResId supplies.
     */
    private val recycler by bind<RecyclerView>(R.id.recycler)
    private val refreshLayout by bind<SmartRefreshLayout>(R.id.refresh_layout)
    /**
     * Backing list for the grid: the fixed tiles first, then the loaded images and captures; taps
     * on ordinary items index into it by adapter position.
     */
    private var photos: MutableList<GalleryModel> = ArrayList()
    private var supportMutable = false
    private var maxSelectedSize = 4
    private var supportCamera = true
    private var supportPhoto = true
    private var showtext = false
    private var title: String? = null
    /**
     * Counts loadPhotos calls, so it is 1 during the first page's callback.
     */
    private  var page = 0
    /**
     * Running total of items returned by the data source, used both as the next start position and
     * to detect the last page.
     */
    private  var offset = 0
    private val uploadPhotoViewModel: UploadPhotoViewModel by activityViewModels()
    /**
     * Values 3 and 200 send the camera tile to the routed capture screen instead of the system
     * camera.
     */
    var photoTypeFrom = -1
    /**
     * Camera output target, kept between openCamera and onActivityResult; the path is only set
     * below Android 10.
     */
    private var mCameraUri: Uri? = null
    private var mCameraImagePath: String? = null

    private val isAndroidQ by lazy { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }

    companion object {
        const val limit = 100

        const val TYPE_CAMERA = 0  // 拍照
        const val TYPE_IMAGE = 1  // 单张图片
        const val TYPE_IMAGE_FOLDER = 2  //图片文件夹
        const val TYPE_ATTENTION = 2  //其他

        const val REQUEST_CODE_TAKE = 1001
        const val REQUEST_CODE_TAKE_CUSTOM = 1002
    }
    /**
     * Toggles a photo: a match on truePath, or on originPath against the candidate's truePath or
     * path, removes it. In multi mode a new pick is refused once the limit is reached. In single
     * mode the pick replaces the current selection.
     */
    private fun selectPhoto(photo: GalleryModel) {
        val exits =
            uploadPhotoViewModel.galleryListItem.value?.any { it.truePath == photo.truePath || it.originPath == photo.truePath || it.originPath == photo.path } == true
        if (exits) {
            uploadPhotoViewModel.remove(photo)
        } else {
            if (supportMutable) {
                // Expects galleryListItem to hold a list; the message depends on the limit, e.g. a
                // limit of 6 uses the formatted string with 6.
                if (uploadPhotoViewModel.galleryListItem.value?.size!! >= maxSelectedSize
                ) {
                    if (maxSelectedSize == 4) {
                        ToastUtils.textToast(string(R.string.no_more_than_4))
                    } else if (maxSelectedSize == 1) {
                        ToastUtils.textToast(string(R.string.no_more_than_max_1))
                    } else {
                        ToastUtils.textToast(string(R.string.no_more_than_max, maxSelectedSize))
                    }
                    return
                }
                uploadPhotoViewModel.add(photo)
            } else {
                uploadPhotoViewModel.clear()
                uploadPhotoViewModel.add(photo)
            }
        }
    }

    /**
     * Lazy so that GalleryAdapter is first built in initView, after maxSelectedSize has been read
     * from the arguments.
     */
    private val galleryAdapter by lazy {
        GalleryAdapter(maxSelectedSize).apply {
            setOnItemClickListenerEx { adapter, view, position ->
                val model = getItem(position)

                // "camera" and "image_folder" are the type strings loadBaseStart gives the fixed
                // tiles; every other item is a selectable image.
                when (model.type) {
                    "camera" -> {
                        val size = uploadPhotoViewModel.galleryListItem.value?.size!!
                        // The limit is checked in single mode too, e.g. with a limit of 1 and one
                        // pick made, the camera is not opened.
                        if (size >= maxSelectedSize) {
                            if (maxSelectedSize == 4) {
                                ToastUtils.textToast(string(R.string.no_more_than_4))
                            } else if (maxSelectedSize == 1) {
                                ToastUtils.textToast(string(R.string.no_more_than_max_1))
                            } else {
                                ToastUtils.textToast(
                                    string(
                                        R.string.no_more_than_max,
                                        maxSelectedSize
                                    )
                                )
                            }
                            return@setOnItemClickListenerEx
                        }
                        takeCapture()
                    }
                    "image_folder" -> {
                        // Hands the current selection to the folder screen as JSON, together with
                        // the mode, limit and title.
                        startActivity(
                            Intent(
                                requireContext(),
                                SelectImagesActivity::class.java
                            )
                                .putExtra(
                                    "select_photos",
                                    JsonUtil.toJson(
                                        uploadPhotoViewModel.galleryListItem.value
                                    )
                                )
                                .putExtra(
                                    "support_mutable",
                                    supportMutable
                                )
                                .putExtra(
                                    "max_selected_size",
                                    maxSelectedSize
                                )
                                .putExtra("title", title)
                        )
                    }
                    else -> {
                        selectPhoto(
                            photos[position]
                        )
                    }
                }
            }
        }
    }

    override val layoutResId get() = R.layout.frg_photo_gallery

    /**
     * Arguments are read first because the lazy adapter, the fixed tiles and load-more all depend
     * on them; a missing select_photos value gives an empty list.
     */
    override fun initView(root: View) {
        var photosString: List<GalleryModel> = emptyList()
        arguments?.apply {
            supportMutable = getBoolean("support_mutable", false)
            supportCamera = getBoolean("support_camera", true)
            supportPhoto = getBoolean("support_photo", true)
            maxSelectedSize = getInt(
                "max_selected_size", 4
            )
            showtext = getBoolean("text_show", false)
            photosString =
                JsonUtil.fromJson(
                    getString("select_photos"), object :
                        TypeToken<List<GalleryModel>>() {}.type
                ) ?: arrayListOf()

            title = getString("title", null)
        }
        // The attention header is only added when text_show is true.
        if (showtext) {
            val header =
                LayoutInflater.from(context).inflate(R.layout.item_photo_attention, null)
            galleryAdapter.addHeaderView(
                header,
                0,
                1
            )
        }
        loadBaseStart()
        recycler.run {
            addGridItemDecoration(
                10.dp2Px(),
                10.dp2Px(),
                true,
                true,
                true
            )
            layoutManager =
                GridLayoutManager(recycler.context, 4)
            adapter = galleryAdapter
        }
        refreshLayout.run {
            // Only load-more is used; pull-to-refresh stays off.
            setEnableRefresh(false)
            setOnLoadMoreListener {
                if (supportPhoto) loadPhotos()
                // Called straight away because GalleryDataSource delivers its result later through
                // the callback passed in loadPhotos.
                finishLoadMore()
            }
        }
        if (supportPhoto) loadPhotos()

        // Each selection change replaces the adapter's selects with a copy and redraws every cell.
        uploadPhotoViewModel.galleryListItem.observe(viewLifecycleOwner, {
            galleryAdapter.selects = it.toMutableList()
            galleryAdapter.notifyDataSetChanged()
        })
        // Preselected photos go through selectPhoto after the observer is attached, so the limit
        // applies and a duplicate toggles off, e.g. the same photo listed twice ends up
        // unselected.
        photosString.forEach {
            selectPhoto(it)
        }
        refreshLayout.setEnableLoadMore(supportPhoto)
    }

    /**
     * Adds the fixed tiles at the front of photos. If both camera and photos are disabled, nothing
     * is added.
     */
    private fun loadBaseStart() {
        if (supportCamera && supportPhoto) {
            photos.add(
                0, GalleryModel().apply {
                    type = "camera"
                }
            )
            photos.add(
                1,
                GalleryModel().apply { type = "image_folder" }
            )
        } else if (!supportCamera && supportPhoto) {
            photos.add(
                0,
                GalleryModel().apply { type = "image_folder" }
            )
        } else if (supportCamera && !supportPhoto) {
            // Only this camera-only branch pushes the list to the adapter, because no photo page
            // will load to do it.
            photos.add(
                0, GalleryModel().apply {
                    type = "camera"
                }
            )
            galleryAdapter.setNewInstance(photos)
            galleryAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Fetches the next page of images only (the "image" filter) starting at offset, up to limit
     * items.
     */
    private fun loadPhotos() {
        page++
        GalleryDataSource(
            requireActivity(),
            {
                // The first page clears the list and re-adds the tiles so they stay ahead of the
                // images; later pages append.
                if (page == 1) {
                    photos.clear()
                    loadBaseStart()
                }
                photos.addAll(it)
                galleryAdapter.setNewInstance(photos)
                galleryAdapter.notifyDataSetChanged()
            },
            arrayListOf("image")
        ).start(
            page,offset, limit
        ) {
           // The completion callback receives the number of items returned.
           offset += it
            // A short page ends paging, e.g. page 2 with 100 + 40 returned gives 140 instead of
            // 200, so load-more is switched off.
            if (page * limit != offset) {
                refreshLayout.setEnableLoadMore(false)
            }
        }
    }

    /**
     * Asks for storage access plus CAMERA; onGranted opens the camera without checking the all
     * flag, and a denial shows a dialog that leads to the app's permission settings.
     */
    private fun takeCapture() =
        PermissionHelper.requestStorage(requireActivity(), {
            this.add("android.permission.CAMERA")
        }, object : OnPermissionCallback {
            override fun onGranted(permissions: List<String>, all: Boolean) {
                openCamera()
            }

            override fun onDenied(permissions: List<String>, never: Boolean) {
                super.onDenied(permissions, never)
                CustomAlertDialog2(requireContext()) {
                    setTitle(string(R.string.permission_camera_title))
                    setContent(
                        string(R.string.permission_camera_content, string(R.string.app_name))
                    )
                    val button = CustomAlertDialog2.ActionButton()
                    button.text = string(R.string.label_allow)
                    button.click = {
                        PermissionFactor.goToSettingAccessPermission(requireContext())
                    }
                    setPositiveButton(button)
                    setUppercase(true)
                }.show()
            }
        })

    private fun openCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The routed screen reports back through onActivityResult with REQUEST_CODE_TAKE and a
        // "camera_result" extra.
        if(photoTypeFrom==3|| photoTypeFrom==200){
            fragmentNavigation(
                ARouter.getInstance().build("/user/customVerifyIdPreview").with { },
                REQUEST_CODE_TAKE
            )
        }else{
            activity?.packageManager?.apply {
                if (hasSystemFeature(
                        PackageManager.FEATURE_CAMERA_ANY
                    )
                ) {
                    // The lock-page flag is turned off before launch and turned back on in
                    // onActivityResult, or at once if starting the camera throws.
                    val imageUri: Uri?
                    // 禁止相机拉起后APP锁屏弹窗
                    CommonApplication.StatisticActivityLifecycleCallback.allowShowLockPage = false
                    if (isAndroidQ) {
                        // 适配android 10
                        imageUri = createImageUri()
                    } else {
                        // Below Android 10 the photo goes to an app-specific file that is shared
                        // with the camera through a FileProvider URI.
                        var photoFile: File? = null
                        try {
                            photoFile = createImageFile()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        imageUri = if (photoFile != null) {
                            mCameraImagePath = photoFile.absolutePath
                            // The authority is the package name plus ".fileProvider", so it must
                            // match the provider declared for this app.
                            FileProvider.getUriForFile(
                                activity as Context,
                                "${activity!!.packageName}.fileProvider",
                                photoFile
                            )
                        } else {
                            null
                        }
                    }
                    // Stored before launch because the camera's result intent is not read for the
                    // output location.
                    mCameraUri = imageUri
                    imageUri?.let { uri ->
                        try {
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                            startActivityForResult(
                                takePictureIntent,
                                REQUEST_CODE_TAKE
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                            CommonApplication.StatisticActivityLifecycleCallback.allowShowLockPage = true
                        }
                    }
                }
            }
        }
    }

    /**
     * 创建保存图片的uri
     */
    private fun createImageUri(): Uri? {
        // Inserts an empty image row in external storage when it is mounted, else in internal
        // storage; any exception returns null.
        return try {
            val status = Environment.getExternalStorageState()
            if (status == Environment.MEDIA_MOUNTED) {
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
        } catch (e: Exception) {
            null
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File? {
        // 创建用来保存照片的文件
        val path = Environment.DIRECTORY_PICTURES
        // The file name is only the timestamp, with no extension; the file itself is not created
        // here.
        val timeStamp = SimpleDateFormat(
            "yyyyMMdd_HHmmss",
            Locale.getDefault()
        ).format(Date())
        val file = activity?.getExternalFilesDir(path)
        // Returns null when the app's pictures directory is unavailable or its storage is not
        // mounted.
        if (null == file) return null
        if (!file.exists()) {
            file.mkdir()
        }
        val image = File(file, timeStamp)
        val state = EnvironmentCompat.getStorageState(image)
        return if (Environment.MEDIA_MOUNTED == state) {
            image
        } else {
            null
        }
    }



    /**
     * Runs on the main thread for captures reported over EventBus; an empty path is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: Camera4VerifyIdEvent) {
        if (event.path.isNotEmpty()) {

            // The 350 ms delay matches onActivityResult, so the lock page comes back only after
            // the return from the camera.
            LifecycleHandler(this).postDelayed({
                // 相机返回后恢复APP锁屏弹窗
                CommonApplication.StatisticActivityLifecycleCallback.allowShowLockPage = true
            }, 350)

            val imageFile = GalleryModel()
            imageFile.path = event.path
            // The current time gives the capture an id, which the custom-camera branch of
            // onActivityResult does not set.
            imageFile.id = System.currentTimeMillis()
            imageFile.truePath =
                Uri.parse(event.path).getTruePath()
            // With at least two entries, the capture goes in right after the fixed tiles; otherwise it is appended.
            if (photos.size > 1) {
                photos.add(if (supportCamera && supportPhoto) 2 else 1, imageFile)
            } else {
                photos.add(imageFile)
            }
            selectPhoto(imageFile)
        }
    }


    /**
     * Handles both the system camera and the routed capture screen, which share REQUEST_CODE_TAKE.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_TAKE) {
            // The lock-page flag is restored for any result code, including a cancelled capture.
            LifecycleHandler(this).postDelayed({
                // 相机返回后恢复APP锁屏弹窗
                CommonApplication.StatisticActivityLifecycleCallback.allowShowLockPage = true
            }, 350)

            if (resultCode == Activity.RESULT_OK) {
                // take photo return path
                val imageFile = GalleryModel()
                if(photoTypeFrom==3|| photoTypeFrom==200){
                    // 自定义拍照 拍照bean
                    data?.extras?.getParcelable<AssetEntity?>("camera_result")?.let { camera->
                        imageFile.path = camera.path
                        // The routed screen's path serves as both the display path and the true
                        // path.
                        imageFile.truePath = camera.path
                    }
                }else{

                    // On Android 10+ the stored MediaStore URI is the display path and is resolved
                    // for the true path; below that the file path serves as both.
                    var path = if (isAndroidQ) mCameraUri.toString() else mCameraImagePath
                    imageFile.path = path
                    imageFile.id = System.currentTimeMillis()
                    imageFile.truePath =
                        if (isAndroidQ) mCameraUri?.getTruePath() else mCameraImagePath
                }
                // With more than one entry the capture is inserted at index 2, otherwise it is
                // appended; selectPhoto then selects it.
                if (photos.size > 1) {
                    photos.add(2, imageFile)
                } else {
                    photos.add(imageFile)
                }
                selectPhoto(imageFile)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration here and removal in onDestroy keep Camera4VerifyIdEvent delivery tied to
        // the fragment's whole lifetime, not only to its view.
        EventBusHelper.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }
}
