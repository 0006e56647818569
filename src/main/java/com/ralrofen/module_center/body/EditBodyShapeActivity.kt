/*
 * Edits the body-shape story of the signed-in user: a text of 200 to 2000 characters plus either
 * up to six photos or one video, then saves it to the server. The photo list always ends with the
 * "photo_placeHolder" entry, so real photos sit before it and attachments mirrors their leading
 * server-side entries. Saving takes one of two paths: when videoPath is set, the video is uploaded
 * through uploadVideoHelper (or its stored ids are reused); otherwise new local photos are
 * compressed and uploaded, and their ids are merged with the kept ones. Both paths end in
 * updateMoreInfo, which writes the server's attachments back into the cached user, posts
 * UpdateMoreInfoStoryEvent and closes the screen. Picked media returns through onActivityResult,
 * the MediaPicker callback or a ClipPhotoEvent, and each of these funnels into
 * changeSelectVideoPhoto.
 */
package com.ralrofen.module_center.body

import android.app.Activity
import android.content.Intent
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
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.event.UpdateMoreInfoStoryEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.picker.MediaPicker
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UploadVideoHelper
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.libs.utils.openMediaRetriever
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

class EditBodyShapeActivity : BaseActivity() {

    companion object {
        /**
         * The photo limit is also used as the adapter capacity and to work out how many more items
         * the gallery may return.
         */
        const val MAX_SELECT_PHOTOS = 6
        /**
         * Together with MAX_INPUT_LENGTH, this sets the text length range that enables the save
         * button.
         */
        const val MIN_INPUT_LENGTH = 200
        const val MAX_INPUT_LENGTH = 2000
    }

    override fun getLayoutId() = R.layout.activity_edit_body_shape

    private val tvTitle by bind<TextView>(R.id.tvTitle)
    private val rvPhotos by bind<RecyclerView>(R.id.rv_photos)
    private val tvTips by bind<TextView>(R.id.tv_tip)
    private val etContent by bind<EditText>(R.id.etContent)

    /*视频*/
    private val ivVideoClover by bind<ImageView>(R.id.ivVideo)
    private val ivPlayVideo by bind<ImageView>(com.ralrofen.moment.R.id.ivPlayVideo)
    private val csVideoGroup by bind<ConstraintLayout>(R.id.cs_video_group)
    private val ivDeleteVideo by bind<ImageView>(R.id.ivDeleteVideo)

    /**
     * Sent as the server category name and carried in the update event after a successful save.
     */
    private var moreInfoStoryType = "bodyShapeStory"
    /**
     * Kept up to date by the text watcher in initContent and sent as the story content on save.
     */
    private var moreInfoContent = ""
    private var oldMoreInfoContent = ""
    private var photoAdapter: MoreInfoStoryGalleryAdapter? = null
    /**
     * The photo count at load time, placeholder included, compared in deleteTip to tell whether
     * the photo set changed.
     */
    private var oldPhotoNumber = 0
    private var btnDone: TextView? = null
    var videoPath = "" // 视频路径
    /**
     * Starts with only the placeholder; stored and new photo paths are always inserted before it,
     * so lastIndex equals the number of real photos.
     */
    private var photos = mutableListOf("photo_placeHolder")
    private var oldPhotos = mutableListOf<String>()
    /**
     * These entries match the leading photos by position, which lets deleteTip drop the matching
     * attachment by index.
     */
    private var attachments = mutableListOf<AttachmentEntity>()
    /**
     * Read once at construction; if no user is cached, the non-null assertion throws and the
     * activity cannot be created.
     */
    private var userInfo = UserManager.getInstance().user!!
    private var photoVideoChange = false
    /**
     * Holds the cover and the local video that showVideoImage gives it, so a later upload() call
     * has its data.
     */
    private var uploadVideoHelper = UploadVideoHelper(this)
    private var videoWidth = 0
    private var videoHeight = 0

    override fun onBackPressed() {
        backCall()
    }

    /**
     * Asks before leaving only when the text is non-blank and changed, or the photo list differs
     * from the one loaded; otherwise it closes at once.
     */
    private fun backCall() {
        val content = etContent.text.toString()
        val needSave =
            (content.isNotBlank() && oldMoreInfoContent != content) || oldPhotos != photos
        if (needSave) {
            CustomAlertDialog.getDiscardDialog(
                this,
                btnDone?.isEnabled ?: false,
                rightAction = {
                    if (btnDone?.isEnabled == true) {
                        // Saving from the dialog goes through the normal save button path, and
                        // only while that button is enabled.
                        btnDone?.performClick()
                    }
                },
                leftAction = {
                    finish()
                }
            ).show()
        } else {
            finish()
        }
    }

    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        // Registered before the content is set so the ClipPhotoEvent subscriber is active for the
        // whole screen.
        EventBusHelper.register(this)
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { backCall() }
        btnDone = toolbar.right(
            getString(com.ralrofen.common.R.string.label_save_down),
            fontRes = com.ralrofen.libs.R.font.mm_hind_medium
        )
        btnDone?.click {
            saveInfo()
        }

        // videoPath has to be filled before initPhotos runs, because stored attachments are only
        // shown as photos when the story has no video.
        val videoAttachments = userInfo.bodyShapeStory.videoAttachments
        if (videoAttachments.isNotEmpty()) {
            videoPath = videoAttachments[0].url
        }

        tvTitle.text = string(com.ralrofen.common.R.string.edit_profile_body_shape_story_title)

        etContent.hint = string(com.ralrofen.common.R.string.edit_profile_body_shape_story_hint)
        initContent()
        // Save stays disabled until the text callback or a media change enables it.
        checkSaveBtn(false)
        initPhotos()

        ivPlayVideo.click {
            goPlayVideo(videoUrl = videoPath)
        }

        ivDeleteVideo.click {
            CustomAlertDialog(
                this,
                content = string(R.string.label_delete_video_tip),
                leftText = string(com.ralrofen.common.R.string.label_cancel),
                rightText = string(com.ralrofen.common.R.string.label_YES),
                canceledOutSide = false,
                leftAction = {},
                rightAction = {
                    deleteVideo()
                }
            ).show()
        }
        // A successful upload passes the new cover and video ids to uploadVideoInfo; a failure
        // only removes the loading indicator.
        uploadVideoHelper.setUploadCallback(object : UploadVideoHelper.FileUploadCallback {
            override fun onStart() {
                showLoading()
            }

            override fun onSuccess(entity: UploadVideoHelper.UploadEntity) {
                dismissLoading()
                uploadVideoInfo(
                    entity.coverUrl,
                    entity.coverAttachId,
                    entity.videoPath,
                    entity.videoAttachId
                )
            }

            override fun onFailed(e: Exception) {
                dismissLoading()
            }
        })
        // isInit keeps the save button disabled while the stored video or photos are first shown.
        changeSelectVideoPhoto(null, true)
    }

    /**
     * With a stored video, the stored attachments hold its cover, so they are cleared along with
     * any photos added since, leaving only the placeholder.
     */
    private fun deleteVideo() {
        videoPath = ""
        changeSelectVideoPhoto(null)
        if (userInfo.bodyShapeStory.videoAttachments.isNotEmpty()) {
            userInfo.bodyShapeStory.attachments.clear()
            attachments.clear()
            photos.removeAll { photo -> photo != "photo_placeHolder" }
        }
        photoVideoChange = true
    }

    private fun initContent() {
        moreInfoContent = userInfo.bodyShapeStory.content
        oldMoreInfoContent = moreInfoContent
        etContent.setText(moreInfoContent)
        etContent.setHintTextColor(etContent.color(com.ralrofen.common.R.color.text_hint_color))
        // In the callbacks given here, the first one records every text change and returns true,
        // and the second one turns the save button on or off from the flag it receives.
        etContent.wrapperContent(this, {
            this.minCount = MIN_INPUT_LENGTH
            this.maxCount = MAX_INPUT_LENGTH
        }, { str ->
            moreInfoContent = str.toString()
            true
        }, { enable ->
            checkSaveBtn(enable)
        })
        // When the text has more lines than it can show, the parent is told not to take the touch
        // so the field can scroll itself; this stops on ACTION_UP, and returning false keeps
        // normal EditText handling.
        etContent.setOnTouchListener { v, event ->
            if (v?.id == R.id.etContent) {
                if (canVerticalScroll(etContent)) {
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                    if (event?.action == MotionEvent.ACTION_UP) {
                        v.parent?.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            false
        }
    }

    private fun canVerticalScroll(editText: EditText): Boolean {
        // For example, with maxLines 8 and 10 lines of text this returns true.
        return editText.lineCount > editText.maxLines
    }

    /**
     * Sets both the enabled state and the text color, so a disabled button looks grey and an
     * enabled one uses the theme color.
     */
    private fun checkSaveBtn(done: Boolean) {
        val enable: Boolean
        val color: Int
        if (done) {
            enable = true
            color = com.ralrofen.common.R.color.text_theme
        } else {
            enable = false
            color = com.ralrofen.common.R.color.color_888888
        }
        btnDone?.run {
            isEnabled = enable
            setTextColor(context.color(color))
        }
    }

    private fun initPhotos() {
        tvTips.text =
            string(com.ralrofen.common.R.string.label_add_photo_video_content_singing, MAX_SELECT_PHOTOS)
        if (videoPath.isEmpty()) {
            // Inserting at index 0 keeps the placeholder last; two stored urls a and b give [a, b,
            // placeholder] and an oldPhotoNumber of 3.
            photos.addAll(
                0, userInfo.bodyShapeStory.attachments.map { attachment -> attachment.url })
        }
        oldPhotos.addAll(photos)
        oldPhotoNumber = photos.size
        attachments.addAll(userInfo.bodyShapeStory.attachments)
        photoAdapter = MoreInfoStoryGalleryAdapter(MAX_SELECT_PHOTOS, true).apply {
            setList(photos)
            setAddItemClick { jumpAddPhoto() }
            // The preview list is built with subList(0, lastIndex) so it leaves out the
            // placeholder, and a negative position opens the first photo.
            setItemClick { position ->
                val preList = photos.subList(0, photos.lastIndex)
                    .map { url ->
                        PhotoEntity(
                            path = url
                        )
                    }.toMutableList() as ArrayList<PhotoEntity>
                go("/common/photoBrowser") {
                    withString("photos", JsonUtil.toJson(preList))
                    withInt("index", if (position < 0) 0 else position)
                    withString("user_entity", JsonUtil.toJson(UserManager.getInstance().user))
                    withBoolean("is_preview", true)
                    withString("OPEN_FROM", "open_from_more_info_edit")
                }
            }
            setDeleteClick { path, position ->
                deleteTip(path, position)
            }
        }
        rvPhotos.layoutManager = GridLayoutManager(this@EditBodyShapeActivity, 3)
        rvPhotos.adapter = photoAdapter
        rvPhotos.addGridItemDecoration(5.dp2Px(), 5.dp2Px())
    }

    /**
     * New local photos come after the stored ones, so a position at or past attachments.size
     * removes no attachment.
     */
    private fun deleteTip(path: String, position: Int) {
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
                checkSaveBtn(
                    photos.size != oldPhotoNumber &&
                        etContent.text.length in MIN_INPUT_LENGTH..MAX_INPUT_LENGTH
                )
                photoVideoChange = true
            }
        ).show()
    }

    private fun saveInfo() {
        if (videoPath.isNotEmpty()) {
            uploadVideoAndUpdate()
        } else {
            uploadPhotoAndUpdate()
        }
    }

    /**
     * An unchanged stored video is saved again with its stored cover and video ids and no upload;
     * a new or replaced video is uploaded first, and the upload callback then calls
     * uploadVideoInfo.
     */
    private fun uploadVideoAndUpdate() {
        if (userInfo.bodyShapeStory.videoAttachments.isEmpty()) {
            uploadVideoHelper.upload()
        } else {
            // 判断新视频变化
            if (videoPath == userInfo.bodyShapeStory.videoAttachments[0].url) {
                uploadVideoInfo(
                    userInfo.bodyShapeStory.attachments[0].url,
                    userInfo.bodyShapeStory.attachments[0].id,
                    userInfo.bodyShapeStory.videoAttachments[0].url,
                    userInfo.bodyShapeStory.videoAttachments[0].attachId.ifEmpty { userInfo.bodyShapeStory.videoAttachments[0].id }
                )
            } else {
                uploadVideoHelper.upload()
            }
        }
    }

    /**
     * The cover id is sent as the story's only attachment id, next to the video id.
     */
    private fun uploadVideoInfo(coverUrl: String, coverId: String, videoPath: String, videoId: String) {
        updateMoreInfo(
            mapOf(
                Pair("categoryName", moreInfoStoryType),
                Pair("moreInfoData[content]", moreInfoContent),
                Pair("moreInfoData[attachIds]", coverId),
                Pair("moreInfoData[videoIds]", videoId)
            )
        ) { attachments ->
            userInfo.bodyShapeStory.run {
                this.content = moreInfoContent
                this.attachments.run {
                    clear()
                    addAll(attachments)
                }
                // The stored video entry is updated in place if there is one; otherwise a new
                // entry is added using videoId as its id.
                if (videoAttachments.isNotEmpty()) {
                    videoAttachments[0].run {
                        this.attachId = videoId
                        this.coverUrl = coverUrl
                        this.url = videoPath
                    }
                } else {
                    videoAttachments.add(
                        ProfileVideoEntity(
                            id = videoId,
                            coverUrl = coverUrl,
                            url = videoPath
                        )
                    )
                }
            }
            UserManager.getInstance().user = userInfo
            EventBusHelper.post(UpdateMoreInfoStoryEvent(moreInfoStoryType))
        }
    }

    /**
     * Shows loading, runs the request via RxUtil.ioMain, and on success logs the analytics event,
     * hands the server's attachments to onSuccess, then closes the activity; on error it shows the
     * message, and loading is hidden on completion.
     */
    private fun updateMoreInfo(params: Map<String, String>, onSuccess: (List<AttachmentEntity>) -> Unit) {
        showLoading()
        ApiService.api.updateMoreInfo(params)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(onSuccess = {
                    AnalysisHelper.logEvent("AppCenter_BodyInShape_Add_Item_Success")
                    onSuccess.invoke(it.attachments)
                    dismissLoading()
                    finish()
                }, onError = {
                    ToastUtils.textToast(it.message)
                }, onComplete = {
                    dismissLoading()
                })
            )
    }

    /**
     * Stored photos are remote urls and are not local files, so only photos picked on this device
     * are uploaded; if there are none, the update is sent with just the kept ids.
     */
    private fun uploadPhotoAndUpdate() {
        val photoList = mutableListOf<String>()
        photos.forEach {
            if (it != "photo_placeHolder" && File(it).isFile) {
                photoList.add(it)
            }
        }
        if (photos.isNotEmpty() && photoList.isNotEmpty()) {
            showLoading()
            // The photos are compressed into a multipart body, and its parts are uploaded in one
            // request whose result gives the new attachment ids.
            CompressorPhoto()
                .startByBody(
                    this,
                    photoList
                ) { multipartBodyBuilder ->
                    ApiService.api
                        .uploadFile(multipartBodyBuilder.build().parts.toMutableList())
                        .compose(RxUtil.ioMain())
                        .subscribe(HttpResultSubscriber(this, onSuccess = { uploadList ->
                            dismissLoading()
                            updateBodyShape(uploadList)
                        }, onError = {
                            dismissLoading()
                        }))
                }
        } else {
            updateBodyShape(null)
        }
    }

    /**
     * The kept ids with non-empty values come first, followed by the new upload ids; for example,
     * kept 11 and 12 plus new 21 are sent as "11,12,21".
     */
    private fun updateBodyShape(photoEntity: List<PhotoEntity>?) {
        val idStrings = mutableListOf<String>()
        val oldIdList = attachments.filter { it.id.isNotEmpty() }.map { it.id }
        if (!photoEntity.isNullOrEmpty()) {
            val newIdList = photoEntity.map { it.attachId }
            idStrings.addAll(oldIdList)
            idStrings.addAll(newIdList)
        } else {
            idStrings.addAll(oldIdList)
        }
        updateMoreInfo(
            mapOf(
                Pair("categoryName", moreInfoStoryType),
                Pair("moreInfoData[content]", moreInfoContent),
                Pair(
                    "moreInfoData[attachIds]",
                    idStrings.joinToString(separator = ",")
                )
            )
        ) { attachments ->
            userInfo.bodyShapeStory.run {
                this.content = moreInfoContent
                this.attachments.run {
                    clear()
                    addAll(attachments)
                }
                // A photo save replaces any video, so the cached video entries are cleared.
                this.videoAttachments.clear()
            }
            UserManager.getInstance().user = userInfo
            EventBusHelper.post(UpdateMoreInfoStoryEvent(moreInfoStoryType))
            finish()
        }
    }

    private fun jumpAddPhoto() {
        // lastIndex is the number of real photos, so [a, b, placeholder] lets the gallery return 4
        // more items.
        val number = MAX_SELECT_PHOTOS - photos.lastIndex
        PermissionHelper.requestByPhoto(this) {
            // Request code 10001 is the one onActivityResult looks for.
            go("/common/gallery", this, 10001) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withInt("max_selected_size", number)
                withIntegerArrayList("select_type", arrayListOf(1, 2))
                withInt("min_duration", 11)
                withInt("max_duration", 60)
                withBoolean("trimmable", true)
            }
        }
    }

    /**
     * For a remote video, the stored cover attachment is shown; for a local file, the first frame,
     * size and duration are read from the file and passed to uploadVideoHelper.
     */
    private fun showVideoImage() {
        if (URLUtil.isNetworkUrl(videoPath)) {
            val attachments = userInfo.bodyShapeStory.attachments
            if (attachments.isNotEmpty()) {
                ivVideoClover.load(attachments[0].url)
            }
        } else {
            CoroutineScope(
                Dispatchers.Main + CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }
            ).launch(Dispatchers.Main) {
                // Opening the retriever runs on the IO dispatcher, and the view and helper updates
                // that follow run on the main thread.
                val mediaRetrieve = withContext(Dispatchers.IO) { openMediaRetriever(videoPath) }
                val frame = mediaRetrieve.frameAtTime
                val duration = mediaRetrieve.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                videoWidth =
                    mediaRetrieve.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
                videoHeight =
                    mediaRetrieve.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
                // Metadata duration is in milliseconds and is turned into whole seconds, so
                // "65432" becomes 65; missing metadata gives 0.
                val realVideoDuration = (duration?.toInt() ?: 0) / 1000L
                mediaRetrieve.release()
                ivVideoClover.load(frame)
                uploadVideoHelper.run {
                    if (frame != null) {
                        setCover(frame)
                    }
                    setVideo(videoPath, realVideoDuration, videoWidth, videoHeight)
                }
            }
        }
    }

    /**
     * In video mode the photo grid is hidden. In photo mode each new path goes before the
     * placeholder, and a path already in the list is skipped with a toast.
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
                    } else {
                        this.photos.add(photos.lastIndex, it)
                    }
                }
                photoAdapter?.setList(photos)
            }
        }
        // 鉴于初始化的时候相当于对默认的照片进行二次选择不需要判断是否开启保存按钮
        if (!isInit) checkSaveBtn(etContent.text.length >= MIN_INPUT_LENGTH)
    }

    /**
     * The first asset's type decides how the whole selection is handled: type 1 goes to photo
     * editing, type 2 takes the first path as the video.
     */
    private fun handelResult(data: Intent?) {
        data?.extras?.getParcelableArrayList<AssetEntity>(
            "selected_assets"
        )?.let {
            if (it.isNotEmpty()) {
                if (it[0].type == 1) {
                    // A single photo is sent to the edit route, and the ClipPhotoEvent subscriber
                    // adds the path it gets back; several photos go through MediaPicker editing
                    // instead.
                    if(it.size==1) {
                        ARouter.getInstance().build("/common/editPhoto")
                            .withString(
                                "edit_photo_url",
                                it[0].path
                            )
                            .navigation()
                    }else{
                        goNewEditPhoto(it.map { asset -> asset.path })
                    }
                } else if (it[0].type == 2) {
                    videoPath = it[0].path
                    changeSelectVideoPhoto(null)
                }
                photoVideoChange = true
            }
        }
    }

    private fun goNewEditPhoto(choosePhotos: List<String>) {
        MediaPicker
            .with((this),this)
            .byEdit()
            .setImagePathList(choosePhotos)
            .onResult { mediaData ->
                changeSelectVideoPhoto(
                    mediaData.map { clipData -> clipData.imagePath },
                    false
                )
            }
            .launch()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            handelResult(data)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // A touch outside the text field hides the keyboard, and the event is still passed on as
        // usual.
        hideInputWhenTouchOtherView(ev, mutableListOf(etContent))
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Delivered on the main thread, so the photo list and adapter can be changed right away.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoCropEvent(event: ClipPhotoEvent) {
        changeSelectVideoPhoto(listOf(event.imageClipData.imagePath), false)
    }

}
