/*
 * A screen for writing a friendly-joke text post with up to six photos or one video, then
 * submitting it. Text changes flow through wrapperContent into moreInfoContent and into the
 * enabled state of the save button. Media chosen in the gallery (request 10001) goes through
 * handelResult, which either adds photos to the grid through changeSelectVideoPhoto or switches to
 * video mode by setting videoPath. On save, a video is uploaded by UploadVideoHelper, or else
 * local photos are compressed and uploaded. Either way updateJokes then posts the text with any
 * attachment ids, updates the cached user, broadcasts events and closes the screen.
 */
package com.ralrofen.module_center.joke

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.view.MotionEvent
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.event.UpdateFriendlyJokeEvent
import com.ralrofen.common.event.UpdateJokesEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.picker.MediaPicker
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UploadVideoHelper
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.ralrofen.module_center.morestory.MoreInfoStoryGalleryAdapter
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EditFriendlyJokesActivity : BaseActivity() {
    companion object {
        /**
         * The save button is enabled only when the text has at least this many characters; the
         * same bound is checked again after every media change.
         */
        const val MIN_INPUT_LENGTH = 50  //最小输入
        /**
         * Limits the grid adapter and sets how many more items the gallery may return.
         */
        const val MAX_SELECT_PHOTOS = 6  //最多选取6张图片
        const val MAX_INPUT_LENGTH = 2000  //最大输入
    }

    private val tvTitle by bind<TextView>(R.id.tvTitle)
    private val rvPhotos by bind<RecyclerView>(R.id.rv_photos)
    private val tvTips by bind<TextView>(R.id.tv_tip)
    private val etContent by bind<EditText>(R.id.etContent)
    private val ivVideoClover by bind<ImageView>(R.id.ivVideo)  //视频封面
    private val ivPlayVideo by bind<ImageView>(com.ralrofen.moment.R.id.ivPlayVideo)  //播放视频icon
    private val csVideoGroup by bind<ConstraintLayout>(R.id.cs_video_group)  //视频组、父布局
    private val ivDeleteVideo by bind<ImageView>(R.id.ivDeleteVideo)  //删除视频在icon
    private var btnDone: TextView? = null  //保存按钮
    /**
     * Kept current by wrapperContent's onChange, and this is the text that is posted. It starts
     * empty, so the editor opens blank.
     */
    private var moreInfoContent = ""
    /**
     * Snapshot taken in initContent; backCall compares against it to decide whether to warn about
     * discarding changes.
     */
    private var oldMoreInfoContent = ""

    private var oldPhotoNumber = 0 //原先有多少张图
    /**
     * A non-empty value means video mode: the photo grid is hidden and saving uploads the video
     * instead of photos.
     */
    var videoPath = "" //视频地址
    /**
     * The last element is always the placeholder, and real paths are inserted before it, so
     * photos.lastIndex equals the number of real photos.
     */
    private var photos = mutableListOf(
        "photo_placeHolder"
    )
    /**
     * Copy of the initial list, compared by equality in backCall.
     */
    private var oldPhotos = mutableListOf<String>() //原数据
    /**
     * deleteTip removes entries by the grid position, and showVideoImage uses the first entry's
     * url as the cover for a network video.
     */
    private var attachments = mutableListOf<AttachmentEntity>()  //媒体集合
    private var photoAdapter: MoreInfoStoryGalleryAdapter? = null  //图片适配器
    /**
     * The `!!` throws while the activity is being built if UserManager has no user.
     */
    private var userInfo: UserEntity = UserManager.getInstance().getUser()!!
    private var photoVideoChange = false
    //--------------------- 视频条件 -------------
    private var uploadVideoHelper = UploadVideoHelper(this)
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Stored in whole seconds, converted from the retriever's milliseconds.
     */
    private var videoDuration = 0L //视频时间
    private var videoCoverBitmap: Bitmap? = null //封面


    override fun getLayoutId(): Int {
        return R.layout.activity_edit_friendly_jokes
    }

    override fun onBackPressed() {
        backCall()
    }

    /**
     * Warns only when the text is non-blank and differs from the snapshot, or when the photo list
     * differs. Clearing the text entirely with no photo changes exits without a prompt. Video
     * state is not part of the comparison.
     */
    private fun backCall() {
        val content = etContent.text.toString()
        if ((content.isNotBlank() && oldMoreInfoContent != content) || oldPhotos != photos) {
            CustomAlertDialog.getDiscardDialog(this) { finish() }.show()
        } else finish()
    }

    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        // Registered before the content is set so that ClipPhotoEvent can reach onPhotoCropEvent.
        EventBusHelper.register(this)
    }

    override fun initView() {
        // The toolbar back button uses the same discard check as the system back button.
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { backCall() }
        btnDone = toolbar.right(
            getString(com.ralrofen.common.R.string.label_save_down),
            fontRes = com.ralrofen.libs.R.font.mm_hind_medium
        )
        btnDone?.click { saveInfo() }
        tvTitle.text = string(com.ralrofen.common.R.string.edit_profile_friendly_jokes)
        etContent.hint = string(com.ralrofen.common.R.string.edit_profile_friendly_jokes_hint)
        initContent()
        // The button starts disabled; the enable callback from wrapperContent or a media change
        // turns it on.
        checkSaveBtn(false)
        initPhotos()
        ivPlayVideo.click { goPlayVideo(videoUrl = videoPath) }  //播放
        ivDeleteVideo.click {
            CustomAlertDialog(
                this,
                content = string(R.string.label_delete_video_tip),
                leftText = string(com.ralrofen.common.R.string.label_cancel),
                rightText = string(com.ralrofen.common.R.string.label_YES),
                canceledOutSide = false,
                leftAction = {},
                rightAction = { deleteVideo() }
            ).show()
        }
        // On success the uploaded video's attach id goes straight into updateJokes. On failure
        // only the loading state is cleared.
        uploadVideoHelper.setUploadCallback(object : UploadVideoHelper.FileUploadCallback {
            override fun onStart() {
                showLoading()
            }

            override fun onSuccess(entity: UploadVideoHelper.UploadEntity) {
                dismissLoading()
                updateJokes(entity.videoAttachId)
            }

            override fun onFailed(e: java.lang.Exception) {
                dismissLoading()
            }
        })
        // Runs with isInit true and an empty videoPath, so it shows the grid, hides the video
        // group and leaves the save button disabled.
        changeSelectVideoPhoto(null, true)
    }

    /**
     * Returns to photo mode. The non-init call re-checks the save button against text length.
     */
    private fun deleteVideo() {
        videoPath = ""
        changeSelectVideoPhoto(null, false)
        photoVideoChange = true
    }

    private fun initContent() {
        oldMoreInfoContent = moreInfoContent
        etContent.apply {
            setText(moreInfoContent)
            setHintTextColor(color(com.ralrofen.common.R.color.text_hint_color))
            wrapperContent(
                this@EditFriendlyJokesActivity,
                contentConfig = {
                    minCount = MIN_INPUT_LENGTH
                    maxCount = MAX_INPUT_LENGTH
                }, onChange = {
                    moreInfoContent = it.toString()
                    true
                },
                enable = { enableNext ->
                    checkSaveBtn(enableNext)
                }
            )
            // 内容超出可见行数时，让输入框自己处理滑动
            setOnTouchListener { v, event ->
                if (v?.id == R.id.etContent && this.lineCount > this.maxLines) {
                    // When the text has more lines than maxLines, the parent is kept from
                    // intercepting the touch so that the EditText scrolls itself; ACTION_UP
                    // releases that hold.
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                    if (event?.action == MotionEvent.ACTION_UP) {
                        v.parent?.requestDisallowInterceptTouchEvent(false)
                    }
                }
                // Returning false lets the EditText still handle the event for cursor placement
                // and scrolling.
                false
            }
        }
    }

    private fun checkSaveBtn(enable: Boolean) {
        // Enabled uses the theme text colour; disabled uses grey.
        val (touchStatus, textColor) = if (enable)
            Pair(true, com.ralrofen.common.R.color.text_theme)
        else
            Pair(false, com.ralrofen.common.R.color.color_888888)
        btnDone?.apply {
            isEnabled = touchStatus
            setTextColor(context.color(textColor))
        }
    }

    private fun initPhotos() {
        tvTips.text = string(com.ralrofen.common.R.string.label_add_photo_video_content_singing, MAX_SELECT_PHOTOS)
        // At this point the list holds only the placeholder, so oldPhotos starts as that single
        // entry.
        oldPhotos.addAll(photos)
        oldPhotoNumber = photos.size
        photoAdapter = MoreInfoStoryGalleryAdapter(MAX_SELECT_PHOTOS, true).apply {
            setList(this@EditFriendlyJokesActivity.photos)
            setAddItemClick {
                jumpAddPhoto()
            }
            setItemClick { index ->
                val allPhotos = this@EditFriendlyJokesActivity.photos
                // subList drops the last element, the placeholder: [a, b, placeholder] opens the
                // browser with a and b. A negative index is clamped to 0.
                val list = allPhotos.subList(0, allPhotos.lastIndex).map { PhotoEntity(url = it) }
                go(
                    path = "/common/photoBrowser",
                    params = {
                        withString("photos", JsonUtil.toJson(list))
                        withInt("index", if (index < 0) 0 else index)
                        withString("user_entity", JsonUtil.toJson(UserManager.getInstance().getUser()))
                        withBoolean("is_preview", true)
                        withString("OPEN_FROM", "open_from_more_info_edit")
                    }
                )
            }
            setDeleteClick { path, position ->
                deleteTip(path, position)
            }
        }
        rvPhotos.apply {
            layoutManager = GridLayoutManager(this@EditFriendlyJokesActivity, 3)
            adapter = photoAdapter
            addGridItemDecoration(5.dp2Px(), 5.dp2Px())
        }
    }

    /**
     * After confirmation, removes the path from both the adapter and photos. An attachment is
     * removed only when the position is within range, and the save state is re-evaluated from text
     * length.
     */
    private fun deleteTip(path: String, position: Int) {
        // 确认删除图片
        CustomAlertDialog(
            this,
            content = string(R.string.label_delete_photo_tip),
            leftText = string(com.ralrofen.common.R.string.label_cancel),
            rightText = string(com.ralrofen.common.R.string.label_yes),
            rightAction = {
                photoAdapter?.remove(path)
                photos.remove(path)
                if (attachments.isNotEmpty() && position < attachments.size) {
                    attachments.removeAt(position)
                }
                checkSaveBtn(etContent.text.length >= MIN_INPUT_LENGTH)
                photoVideoChange = true
            }
        ).show()
    }


    /**
     * 保存修改信息
     */
    private fun saveInfo() {
        // Video takes priority: any photo paths still in the list are not uploaded while videoPath
        // is set.
        if (videoPath.isNotEmpty()) {  //保存视频
            uploadVideoHelper.upload()
        } else {
            uploadPhotoAndUpdate()
        }
    }

    /**
     * 保存更改
     */
    private fun updateJokes(attachIds: String?) {
        // An empty or null id string is sent as null. On success the cached user gets the new text
        // and an incremented joke count, both events carry that count, and the screen finishes. On
        // error the server message is shown as a toast.
        showLoading()
        ApiService.api.postJokesTimeline(moreInfoContent, if (attachIds.isNullOrEmpty()) null else attachIds)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<TimeLineEntity>(
                    onSuccess = {
                        AnalysisHelper.logEvent("AppCenter_FriendlyJoke_Add_Item_Success")
                        dismissLoading()
                        userInfo.friendlyJoke = moreInfoContent
                        userInfo.friendlyJokeCnt += 1
                        UserManager.getInstance().user = userInfo
                        EventBusHelper.post(
                            UpdateFriendlyJokeEvent(
                                moreInfoContent,
                                userInfo.friendlyJokeCnt
                            )
                        )
                        EventBusHelper.post(UpdateJokesEvent(count = userInfo.friendlyJokeCnt))
                        finish()
                    },
                    onError = {
                        dismissLoading()
                        ToastUtils.textToast(it.message)
                    }, onComplete = {
                        dismissLoading()
                    }
                )
            )
    }

    /**
     * 保存、上传图片
     */
    private fun uploadPhotoAndUpdate() {
        // Drops the placeholder and any path that is not an existing regular file, for example a
        // network URL.
        val filterList = photos.filter { it != "photo_placeHolder" && File(it).isFile }
        // With no local files left, the post goes out without attachments through
        // updateFriendlyJokes(null).
        if (photos.isEmpty() || filterList.isEmpty()) {
            updateFriendlyJokes(null)
        } else {
            showLoading()
            val compressor = CompressorPhoto()
            // The compressor hands back a multipart builder, and its parts become the upload
            // request.
            compressor.startByBody(this, photos = filterList) {
                ApiService.api.uploadFile(it.build().parts.toMutableList()).compose(RxUtil.ioMain())
                    .subscribe(
                        HttpResultSubscriber<MutableList<PhotoEntity>>(
                            this,
                            onSuccess = { photoEntityList ->
                                dismissLoading()
                                updateFriendlyJokes(photoEntityList)
                            },
                            onError = {
                                dismissLoading()
                            }
                        )
                    )
            }
        }
    }


    /**
     * 更新内容
     */
    private fun updateFriendlyJokes(photoEntity: List<PhotoEntity>?) {
        // Joins the attach ids with commas: ids 11 and 12 give "11,12," and then "11,12" after the
        // suffix is removed. A null or empty list yields "", which updateJokes sends as null.
        val attachIds = StringBuilder().apply {
            photoEntity?.forEach {
                append(it.attachId)
                append(",")
            }
        }
        val attach = if (attachIds.isNotEmpty()) attachIds.removeSuffix(",").toString() else ""
        updateJokes(attach)
    }

    /**
     * 添加图片
     */
    private fun jumpAddPhoto() {
        // The remaining slots: with photos = [a, b, placeholder], lastIndex is 2, so 6 − 2 = 4
        // more can be picked.
        val maxSelect = MAX_SELECT_PHOTOS - photos.lastIndex  //最多选择多少张
        PermissionHelper.requestByPhoto(this) {
            // Request code 10001 is matched in onActivityResult. Select types 1 and 2 correspond
            // to the image and video branches in handelResult, and videos are limited to 11–60
            // seconds.
            go("/common/gallery",
                this@EditFriendlyJokesActivity,
                requestCode = 10001,
                params = {
                    withBoolean("text_show", false)
                    withBoolean("show_bottom_tip", false)  //是否显示底部提示文本
                    withInt("max_selected_size", maxSelect)  //选择多少张照片
                    withIntegerArrayList(
                        "select_type",
                        arrayListOf(1, 2)
                    ) //图片和视频
                    withInt("min_duration", 11) //最小时长 单位s
                    withInt("max_duration", 60) //最大时长 单位s
                    withBoolean("trimmable", true) //允许裁剪
                })
        }
    }


    /**
     * 显示视频封面
     */
    private fun showVideoImage() {
        // A network video takes its cover from the first attachment; this branch reads no metadata
        // and does not configure uploadVideoHelper.
        if (URLUtil.isNetworkUrl(videoPath)) {
            if (attachments.isNotEmpty()) {
                ivVideoClover.load(attachments[0].url)
            }
        } else {
            // Only opening the data source runs on IO. Frame and metadata reads run on Main, and
            // any exception is just printed.
            CoroutineScope(Dispatchers.Main + CoroutineExceptionHandler { _, e ->
                // 捕获异常
                e.printStackTrace()
            }).launch(Dispatchers.Main) {
                val mediaMetadataRetriever = withContext(Dispatchers.IO) {
                    MediaMetadataRetriever().apply { setDataSource(videoPath) }
                }
                videoCoverBitmap = mediaMetadataRetriever.frameAtTime
                val duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                val width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                val height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                videoWidth = width?.toInt() ?: 0
                videoHeight = height?.toInt() ?: 0
                // Integer division: "15300" ms becomes 15 s. A null value gives 0, and a
                // non-numeric value throws into the handler.
                videoDuration = (duration?.toInt() ?: 0).toLong() / 1000
                mediaMetadataRetriever.release()
                ivVideoClover.load(videoCoverBitmap)
                // The cover is set only when a frame was decoded. setVideo must run before
                // saveInfo triggers the upload.
                videoCoverBitmap?.let { uploadVideoHelper.setCover(it) }
                uploadVideoHelper.setVideo(videoPath, videoDuration, videoWidth, videoHeight)
            }
        }
    }

    /**
     * With a video set, switches to the video view and loads its cover. Otherwise the grid is
     * shown and any new paths are merged into it. When isInit is false, the save button is
     * re-checked against text length.
     */
    private fun changeSelectVideoPhoto(photoPathList: List<String>?, isInit: Boolean = false) {
        if (videoPath.isNotEmpty()) {
            rvPhotos.gone()
            csVideoGroup.visible()
            showVideoImage()
        } else {
            rvPhotos.visible()
            csVideoGroup.gone()
            if (!photoPathList.isNullOrEmpty()) {
                photoPathList.forEach {
                    if (photos.contains(it)) {
                        ToastUtils.textToast(com.ralrofen.common.R.string.moment_photo_has_exist)
                        // Skips only this duplicate after the toast; the loop goes on with the
                        // remaining paths.
                        return@forEach
                    } else {
                        // Inserting at lastIndex keeps the placeholder last: [a, placeholder] plus
                        // b gives [a, b, placeholder].
                        photos.add(photos.lastIndex, it)
                    }
                }
                photoAdapter?.setList(photos)
            } else if (!isInit) {
                checkSaveBtn(etContent.text.length >= MIN_INPUT_LENGTH)
            }
        }
        if (!isInit) {
            checkSaveBtn(etContent.text.length >= MIN_INPUT_LENGTH)
        }
    }

    /**
     * 处理pick回来的数据：单张图片走旧的图片编辑页，多张图片走新图片编辑页；
     * 选中视频则显示视频
     * @param data：图片Asset实体数据
     */
    private fun handelResult(data: Intent?) {
        // The first asset's type decides the branch for the whole selection. The single-image edit
        // route has no result callback here; the grid changes only through calls to
        // changeSelectVideoPhoto, such as the one in onPhotoCropEvent.
        val choosePhotos = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
        if (!choosePhotos.isNullOrEmpty()) {
            if (choosePhotos.first().type == 1) {
                   if (choosePhotos.size == 1) {
                       ARouter.getInstance().build("/common/editPhoto")
                           .withString("edit_photo_url", choosePhotos[0].path)
                           .navigation()
                    } else {
                       goNewEditPhoto(choosePhotos.map { it.path })
                    }
            } else if (choosePhotos.first().type == 2) {  // 视频
                 // Only the first asset is used as the video. The non-init call hides the grid and
                 // starts loading the cover.
                 videoPath = choosePhotos.first().path
                 changeSelectVideoPhoto(null)
            }
            photoVideoChange = true
        }
    }

    /**
     * 新的图片编辑组件：需要自己接收图片路径去走后面的流程
     */
    private fun goNewEditPhoto(choosePhotos: List<String>) {
        // The edited results are mapped back to file paths and appended to the grid.
        MediaPicker.with(this, this)
            .byEdit()
            .setImagePathList(choosePhotos)
            .onResult { pathList -> changeSelectVideoPhoto(pathList.map { it.imagePath }) } //返回 ImageClipData 列表，取图片路径
            .launch()
    }

    /**
     * 图片裁剪
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoCropEvent(event: ClipPhotoEvent) {
        // Delivered on the main thread, so the path is appended to the grid right away.
        changeSelectVideoPhoto(listOf(event.imageClipData.imagePath))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //选中的照片或视频
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            handelResult(data)
        }
    }

    // touch界面，隐藏输入法
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Hides the keyboard when the touch falls outside etContent, then lets the touch dispatch
        // as usual.
        hideInputWhenTouchOtherView(ev, mutableListOf(etContent))
        return super.dispatchTouchEvent(ev)
    }
}
