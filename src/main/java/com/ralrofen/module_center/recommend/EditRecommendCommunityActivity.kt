/*
 * Lets the signed-in user edit the "things recommend to community" story: text, a companion type,
 * and either up to six photos or one video. initView loads the saved story from the cached user
 * into the view state. It then switches the screen between a photo grid and a video preview
 * depending on whether videoPath is empty. Saving takes one of two routes. Video mode uploads the
 * video or reuses the saved one, then posts ids. Photo mode compresses and uploads local files,
 * then posts the combined attachment ids. Both routes finish by updating the cached user and
 * posting UpdateMoreInfoStoryEvent.
 */
package com.ralrofen.module_center.recommend

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.view.MotionEvent
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.companion.CompanionBottomTypeDialog
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.CompanionTypeEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.event.UpdateMoreInfoStoryEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.CompanionTypeManager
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
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditRecommendCommunityActivity : BaseActivity() {
    private val tvTitle: TextView by bind(R.id.tvTitle)
    private val rvPhotos: RecyclerView by bind(R.id.rv_photos)
    private val etContent: EditText by bind(R.id.etContent)

    private val ivVideoClover: ImageView by bind(R.id.ivVideo)
    private val ivPlayVideo: ImageView by bind(com.ralrofen.moment.R.id.ivPlayVideo)
    private val csVideoGroup: ConstraintLayout by bind(R.id.cs_video_group)
    private val ivDeleteVideo: ImageView by bind(R.id.ivDeleteVideo)

    private val llType: LinearLayout by bind(R.id.ll_type)
    private val ivArrow: ImageView by bind(R.id.iv_arrow)
    private val tvType: TextView by bind(R.id.tv_type)

    /**
     * Obtained from the toolbar in initView, so it is null before that runs; every use goes
     * through a safe call.
     */
    private var btnDone: TextView? = null

    /**
     * Sent as the categoryName form field and carried by UpdateMoreInfoStoryEvent, so it ties this
     * screen to one story category on the server.
     */
    private var moreInfoStoryType = "thingsRecommendToCommunity"
    private var moreInfoContent = ""
    private var oldMoreInfoContent = ""
    /**
     * A non-empty value means video mode: the grid is hidden, saveInfo takes the video route, and
     * photos are not filled from saved attachments.
     */
    var videoPath = ""
    /**
     * Always ends with the "photo_placeHolder" sentinel that the adapter shows as the add button;
     * real paths are inserted before it, and code that counts or lists real photos skips the last
     * element.
     */
    private var photos = mutableListOf("photo_placeHolder") //展示的照片
    /**
     * Snapshot taken in initPhotos and compared with photos in backCall to detect unsaved photo
     * edits.
     */
    private var oldPhotos = mutableListOf<String>() //原照片
    /**
     * Saved server attachments, kept in the same order as the first entries of photos so that a
     * grid index can also remove the matching attachment.
     */
    private var attachments = mutableListOf<AttachmentEntity>()

    /**
     * The non-null assertion makes a signed-in user a precondition for opening this screen.
     */
    private var userInfo = UserManager.getInstance().user!!

    /**
     * Set by any photo delete, video delete or new gallery result, so backCall offers the discard
     * dialog even when the photo list ends up equal.
     */
    private var photoVideoChange = false

    private var photoAdapter: MoreInfoStoryGalleryAdapter? = null
    private var oldPhotoNumber = 0

    private var uploadVideoHelper = UploadVideoHelper(this)

    private var companionType: CompanionTypeEntity? = null
    private var companionTypeList = mutableListOf<CompanionTypeEntity>()

    override fun getLayoutId(): Int = R.layout.activity_edit_recommend_community

    override fun onBackPressed() {
        backCall()
    }

    /**
     * Asks before leaving only if something differs from the saved story. Blank text alone does
     * not count as a change. Clearing the type counts: "" is compared with the saved eventType.
     */
    private fun backCall() {
        val temp = etContent.text.toString()
        val oldType: String = companionType?.id ?: ""
        val typeChange =
            oldType != userInfo.thingsRecommendToCommunity?.eventType
        if ((temp.isNotBlank() && oldMoreInfoContent != temp) ||
            oldPhotos != photos ||
            photoVideoChange ||
            typeChange
        ) {
            // The dialog's right button saves only when the save button is enabled; performClick
            // reuses the same saveInfo path as tapping save.
            CustomAlertDialog.getDiscardDialog(this, btnDone?.isEnabled ?: false, rightAction = {
                if (btnDone?.isEnabled == true) {
                    btnDone?.performClick()
                }
            }, leftAction = {
                finish()
            }).show()
        } else {
            finish()
        }
    }

    /**
     * Registered before the content is set so that ClipPhotoEvent from the photo editor reaches
     * onPhotoCropEvent.
     */
    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        EventBusHelper.register(this)
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            backCall()
        }
        btnDone = toolbar.right(
            getString(com.ralrofen.common.R.string.label_save_down),
            fontRes = com.ralrofen.libs.R.font.mm_hind_medium
        )
        btnDone?.click {
            saveInfo()
        }
        // videoPath must be set before initPhotos runs. With a saved video, the saved attachments
        // hold the cover rather than gallery photos, so they must not enter the grid.
        userInfo.thingsRecommendToCommunity?.videoAttachments?.let {
            if (it.isNotEmpty()) {
                videoPath = it[0].url
            }
        }
        tvTitle.text = string(
            com.ralrofen.common.R.string.label_recommend_community_s,
            string(com.ralrofen.common.R.string.app_short_name)
        )
        etContent.hint = string(com.ralrofen.common.R.string.label_recommend_community_hint)
        initTypeEntity()
        initContent()
        // Save starts disabled; the wrapperContent enable callback and the edit actions turn it on
        // later.
        checkSaveBtn(false)
        initPhotos()
        ivPlayVideo.click {
            goPlayVideo(videoUrl = videoPath)
        }
        ivDeleteVideo.click {
            CustomAlertDialog(
                this,
                content = string(R.string.label_delete_video_tip),
                rightText = string(com.ralrofen.common.R.string.label_YES),
                leftText = string(com.ralrofen.common.R.string.label_cancel),
                canceledOutSide = false,
                leftAction = {},
                rightAction = {
                    deleteVideo()
                }
            ).show()
        }

        // After a fresh upload succeeds, the returned cover and video ids go to uploadVideoInfo,
        // the same call used when the saved video is kept.
        uploadVideoHelper.setUploadCallback(object :
            UploadVideoHelper.FileUploadCallback {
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
        // isInit keeps the initial view switch from re-evaluating the save button.
        changeSelectVideoPhoto(null, true)
    }

    /**
     * Clearing videoPath returns the screen to photo mode. If the saved story had a video, its
     * attachments are the cover. So they, the local attachment list and every real photo are
     * dropped, leaving only the placeholder.
     */
    private fun deleteVideo() {
        videoPath = ""
        changeSelectVideoPhoto(null)
        if (userInfo.thingsRecommendToCommunity?.videoAttachments?.isNotEmpty() == true) {
            userInfo.thingsRecommendToCommunity?.attachments?.clear()
            attachments.clear()
            photos.removeAll {
                it != "photo_placeHolder"
            }
        }
        photoVideoChange = true
    }


    /**
     * Both copies start from the saved text; moreInfoContent then tracks every edit through
     * onChange and is what gets sent on save.
     */
    private fun initContent() {
        moreInfoContent = userInfo.thingsRecommendToCommunity.content
        oldMoreInfoContent = moreInfoContent
        etContent.setText(moreInfoContent)
        etContent.setHintTextColor(etContent.color(com.ralrofen.common.R.color.text_hint_color))
        // The enable callback drives the save button from the length limits of 50 to 2000
        // characters.
        etContent.wrapperContent(this, contentConfig = {
            minCount = MIN_INPUT_LENGTH
            maxCount = MAX_INPUT_LENGTH
        }, onChange = {
            moreInfoContent = it.toString()
            true
        }, enable = {
            checkSaveBtn(it)
        })
        // While the text is taller than maxLines, the parent is told not to intercept touches so
        // the EditText can scroll itself. The block is released on ACTION_UP. Returning false
        // leaves normal EditText handling in place.
        etContent.setOnTouchListener { v, event ->
            if (v?.id == R.id.etContent) {
                if (canVerticalScroll(etContent)) {
                    //解决ScrollView中嵌套EditText
                    //父布局不要拦截点击事件
                    v?.parent?.requestDisallowInterceptTouchEvent(true)
                    if (event?.action == MotionEvent.ACTION_UP) {
                        v?.parent?.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            false
        }
    }

    /**
     * 判断edittext是否可以垂直滚动
     */
    private fun canVerticalScroll(editText: EditText): Boolean {
        // For example, 12 lines against maxLines 8 gives true.
        return editText.lineCount > editText.maxLines
    }

    /**
     * The shared type list is copied before the trailing "100" entry is removed, so the manager's
     * own list is untouched. Type "100" carries a user-written description in otherEventTypeDesc.
     * Any other saved id is looked up in the list, and companionType stays null if it is not
     * found.
     */
    private fun initTypeEntity() {
        companionTypeList.addAll(CompanionTypeManager.getInstance().companionTypeList)
        if (companionTypeList.isNotEmpty()) {
            if (companionTypeList[companionTypeList.size - 1].id == "100") {
                companionTypeList.removeAt(companionTypeList.size - 1)
            }
        }
        companionType = when (userInfo.thingsRecommendToCommunity?.eventType == "100") {
            true -> CompanionTypeEntity(
                "100",
                userInfo.thingsRecommendToCommunity.otherEventTypeDesc!!
            )
            false -> {
                companionTypeList.firstOrNull {
                    it.id == userInfo.thingsRecommendToCommunity.eventType
                }
            }
        }
        tvType.text = companionType?.descr
        llType.click {
            showTypeDialog()
        }
    }

    /**
     * The arrow turns to 180° while the dropdown is open and to 360° on dismiss. Both selecting
     * and clearing a type re-check the save button against the minimum text length.
     */
    private fun showTypeDialog() {
        ivArrow.animate().rotation(180f)
        val companionTypeDialog =
            CompanionBottomTypeDialog(this,
                companionTypeList = companionTypeList,
                companionType = companionType,
                selected = {
                    companionType = it
                    tvType.text = companionType?.descr
                    checkSaveBtn(etContent.text.length >= MIN_INPUT_LENGTH)
                },
                clear = {
                    companionType = null
                    tvType.text = ""
                    checkSaveBtn(etContent.text.length >= MIN_INPUT_LENGTH)
                })
        companionTypeDialog.setOnDismissListener {
            ivArrow.animate().rotation(360f)
        }
        companionTypeDialog.showAsDropDown(llType)
    }

    /**
     * Maps the flag to an enabled state and a text colour in one step, so the button's look and
     * clickability always agree.
     */
    private fun checkSaveBtn(canSaved: Boolean) {
        val (btnStatus, btnColor) = if (canSaved) {
            true to com.ralrofen.common.R.color.text_theme
        } else {
            false to com.ralrofen.common.R.color.color_888888
        }
        btnDone?.apply {
            isEnabled = btnStatus
            setTextColor(context.color(btnColor))
        }
    }

    /**
     * In photo mode the saved attachment URLs are put before the placeholder, e.g. two saved URLs
     * give [url1, url2, "photo_placeHolder"]. The snapshot is taken after that, so reopening
     * without edits compares equal.
     */
    private fun initPhotos() {
        if (videoPath.isEmpty()) {
            photos.addAll(
                0,
                userInfo.thingsRecommendToCommunity.attachments.map {
                    it.url
                }
            )
        }
        oldPhotos.addAll(photos)
        oldPhotoNumber = photos.size
        attachments.addAll(userInfo.thingsRecommendToCommunity.attachments)
        photoAdapter = MoreInfoStoryGalleryAdapter(MAX_SELECT_PHOTOS, true).apply {
            setList(photos)
            setAddItemClick {
                jumpAddPhoto()
            }
            // The browser gets every entry except the trailing placeholder; a negative index is
            // clamped to 0.
            setItemClick {
                val list =
                    photos.subList(0, photos.lastIndex).map { path -> PhotoEntity(image = path) }
                        .toMutableList() as ArrayList<PhotoEntity>
                go("/common/photoBrowser") {
                    withString("photos", JsonUtil.toJson(list))
                    withInt("index", if (it < 0) {
                        0
                    } else {
                        it
                    })
                    withString("user_entity", JsonUtil.toJson(UserManager.getInstance().user))
                    withBoolean("is_preview", true)
                    withString("OPEN_FROM", "open_from_more_info_edit")
                }
            }
            setDeleteClick { path, index ->
                deleteTip(path, index)
            }
        }
        // Three-column grid with 5dp gaps between items.
        rvPhotos.layoutManager = GridLayoutManager(
            this@EditRecommendCommunityActivity, 3
        )
        rvPhotos.adapter = photoAdapter
        rvPhotos.addGridItemDecoration(
            5.dp2Px(), 5.dp2Px()
        )
    }

    /**
     * After confirmation the path leaves both the adapter and photos. The attachment at the same
     * index is removed only if the index falls inside attachments, so deleting a newly added local
     * photo leaves the saved attachments intact.
     */
    private fun deleteTip(path: String, index: Int) {
        CustomAlertDialog(this,
            content = string(R.string.label_delete_photo_tip),
            leftText = string(com.ralrofen.common.R.string.label_cancel),
            rightText = string(com.ralrofen.common.R.string.label_yes),
            rightAction = {
                photoAdapter?.remove(path)
                photos.remove(path)
                if (attachments.isNotEmpty() && index < attachments.size) {
                    attachments.removeAt(index)
                }
                checkSaveBtn(etContent.text.length >= MIN_INPUT_LENGTH)
                photoVideoChange = true
            }).show()
    }

    /**
     * The mode is chosen only by whether videoPath is empty.
     */
    private fun saveInfo() {
        if (videoPath.isNotEmpty()) {
            uploadVideoAndUpdate()
        } else {
            uploadPhotoAndUpdate()
        }
    }

    /**
     * A new upload happens only if no video was saved or the chosen path differs from the saved
     * URL. Otherwise the saved cover comes from attachments[0] and the saved video id from
     * attachId, falling back to id when attachId is empty, and these are resent unchanged.
     */
    private fun uploadVideoAndUpdate() {
        if (userInfo.thingsRecommendToCommunity.videoAttachments.isEmpty()) {
            uploadVideoHelper.upload()
        } else {
            if (videoPath == userInfo.thingsRecommendToCommunity.videoAttachments[0].url) {
                val imageAttachId = userInfo.thingsRecommendToCommunity.attachments[0].url
                val imageId = userInfo.thingsRecommendToCommunity.attachments[0].id
                val videoAttachId =
                    if (userInfo.thingsRecommendToCommunity.videoAttachments[0].attachId.isEmpty()) {
                        userInfo.thingsRecommendToCommunity.videoAttachments[0].id
                    } else {
                        userInfo.thingsRecommendToCommunity.videoAttachments[0].attachId
                    }
                uploadVideoInfo(
                    imageAttachId,
                    imageId,
                    userInfo.thingsRecommendToCommunity.videoAttachments[0].url,
                    videoAttachId
                )
            } else {
                uploadVideoHelper.upload()
            }
        }
    }

    /**
     * The video route sends a single cover id as attachIds and a single video id as videoIds. Once
     * the server confirms, the cached story takes the returned attachments. Its first video entry
     * is then updated in place, or added if the list was empty.
     */
    private fun uploadVideoInfo(
        coverUrl: String,
        coverAttachId: String,
        videoPath: String,
        videoAttachId: String
    ) {
        val parameterData: MutableMap<String, String> = mutableMapOf(
            "categoryName" to moreInfoStoryType,
            "moreInfoData[content]" to moreInfoContent,
            "moreInfoData[attachIds]" to coverAttachId,
            "moreInfoData[videoIds]" to videoAttachId
        )
        // The type fields are sent only when a type is chosen; the description goes under
        // otherEventTypeDesc for every type.
        companionType?.let {
            parameterData["moreInfoData[eventType]"] = it.id
            parameterData["moreInfoData[otherEventTypeDesc]"] = it.descr
        }
        updateMoreInfo(parameterData) {
            userInfo.thingsRecommendToCommunity.apply {
                this.content = moreInfoContent
                companionType?.let {
                    this.eventType = it.id
                    this.eventDesc = it.descr
                    this.otherEventTypeDesc = it.descr
                }
                attachments.clear()
                attachments.addAll(it)
                if (videoAttachments.isNotEmpty()) {
                    videoAttachments[0].apply {
                        this.attachId = videoAttachId
                        this.coverUrl = coverUrl
                        this.url = videoPath
                    }
                } else {
                    videoAttachments.add(
                        ProfileVideoEntity(videoAttachId, coverAttachId, url = videoPath)
                    )
                }
            }
            UserManager.getInstance().user = userInfo
            EventBusHelper.post(
                UpdateMoreInfoStoryEvent(
                    moreInfoStoryType
                )
            )
        }
    }

    /**
     * Shared by both save routes. On success it logs the analytics event, runs the caller's cache
     * update, hides loading and finishes the screen; on error it shows the message as a toast.
     */
    private fun updateMoreInfo(
        parameterData: MutableMap<String, String>,
        onSuccess: (List<AttachmentEntity>) -> Unit
    ) {
        showLoading()
        ApiService.api.updateMoreInfo(parameterData).compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber(onSuccess = {
                AnalysisHelper.logEvent("AppCenter_Highly_Recom_Add_Item_Success")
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
     * Only local files are uploaded. The placeholder and saved remote URLs fail the
     * File(...).isFile test and are skipped, since saved photos are already represented by their
     * attachment ids. With no local files the update is sent straight away.
     */
    private fun uploadPhotoAndUpdate() {
        val uploadPhotoList =
            photos.filter { item ->
                item != "photo_placeHolder" && File(item).isFile
            }
        if (photos.isNotEmpty() && uploadPhotoList.isNotEmpty()) {
            showLoading()
            CompressorPhoto().startByBody(this, uploadPhotoList) {
                ApiService.api.uploadFile(it.build().parts.toMutableList())
                    .compose(RxUtil.ioMain())
                    .subscribe(
                        HttpResultSubscriber(
                            this@EditRecommendCommunityActivity,
                            onSuccess = { list ->
                                dismissLoading()
                                updateBodyShape(list)
                            },
                            onError = {
                                dismissLoading()
                            }
                        )
                    )
            }
        } else {
            updateBodyShape(null)
        }
    }

    /**
     * attachIds keeps the saved attachments that have a non-empty id, then appends the ids from
     * the fresh upload. For example, saved "a","b" plus uploaded "c" are sent as "a,b,c".
     */
    private fun updateBodyShape(photoEntity: List<PhotoEntity>?) {
        val attachIds = ArrayList<String>()
        attachments.filter {
            it.id.isNotEmpty()
        }.map {
            it.id
        }.run {
            attachIds.addAll(this)
        }
        if (photoEntity?.isNotEmpty() == true) {
            photoEntity.map { it.attachId }.run {
                attachIds.addAll(this)
            }
        }
        val parameterData: MutableMap<String, String> = mutableMapOf(
            "categoryName" to moreInfoStoryType,
            "moreInfoData[content]" to moreInfoContent,
            "moreInfoData[attachIds]" to attachIds.joinToString(separator = ",")
        )
        companionType?.let {
            parameterData["moreInfoData[eventType]"] = it.id
            parameterData["moreInfoData[otherEventTypeDesc]"] = it.descr
        }
        // The photo route clears videoAttachments in the cached story, since a photo save replaces
        // any video.
        updateMoreInfo(parameterData) {
            userInfo.thingsRecommendToCommunity.apply {
                this.content = moreInfoContent
                companionType?.let {
                    this.eventType = it.id
                    this.eventDesc = it.descr
                    this.otherEventTypeDesc = it.descr
                }
                attachments.clear()
                attachments.addAll(it)
                videoAttachments.clear()
            }
            UserManager.getInstance().user = userInfo
            EventBusHelper.post(
                UpdateMoreInfoStoryEvent(
                    moreInfoStoryType
                )
            )
            finish()
        }
    }

    /**
     * Slots left are six minus the real photos, e.g. three photos plus the placeholder gives 6 -
     * (4 - 1) = 3. The gallery allows photos (1) and videos (2), with trimmable videos of 11 to 60
     * seconds, and returns with request code 10001.
     */
    private fun jumpAddPhoto() {
        val maxSelectedSize = MAX_SELECT_PHOTOS - (photos.size - 1)
        PermissionHelper.requestByPhoto(this) {
            go("/common/gallery", this@EditRecommendCommunityActivity, 10001) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withInt("max_selected_size", maxSelectedSize)
                withIntegerArrayList(
                    "select_type",
                    arrayListOf(1, 2)
                )
                withInt("min_duration", 11)
                withInt("max_duration", 60)
                withBoolean("trimmable", true)
            }
        }
    }

    /**
     * Filled from the local video's metadata in showVideoImage and passed to uploadVideoHelper; 0
     * when the metadata is absent.
     */
    private var videoWidth = 0
    private var videoHeight = 0

    /**
     * A network URL means the saved video, whose cover is the first saved attachment. A local path
     * is opened on the IO dispatcher and its first frame becomes the cover. Its duration arrives
     * in milliseconds and is turned into seconds, e.g. "15300" gives 15. The cover, duration and
     * size are all handed to uploadVideoHelper for a later upload.
     */
    private fun showVideoImage() {
        if (URLUtil.isNetworkUrl(videoPath)) {
            userInfo.thingsRecommendToCommunity.attachments.let {
                if (it.isNotEmpty()) {
                    ivVideoClover.load(it[0].url)
                }
            }
            return
        }
        // The empty exception handler means a failure while reading the file stops the coroutine
        // without crashing the screen.
        CoroutineScope(Dispatchers.Main + CoroutineExceptionHandler { _, _ -> }).launch(Dispatchers.Main) {
            val retriever = withContext(Dispatchers.IO) { openMediaRetriever(videoPath) }
            val bitmap = retriever.frameAtTime
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
            videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
            val time = (duration?.toInt() ?: 0) / 1000L
            retriever.release()
            ivVideoClover.load(bitmap)
            uploadVideoHelper.apply {
                bitmap?.let { setCover(it) }
                setVideo(videoPath, time, videoWidth, videoHeight)
            }
        }
    }

    /**
     * Video mode shows the preview and returns to the button check. Photo mode inserts each new
     * path before the placeholder, showing a toast for a path already present instead. A null list
     * means no new photos and returns early. The button check is skipped when isInit is true.
     */
    private fun changeSelectVideoPhoto(photoPathList: List<String>?, isInit: Boolean = false) {
        if (videoPath.isNotEmpty()) {
            rvPhotos.gone()
            csVideoGroup.visible()
            showVideoImage()
        } else {
            rvPhotos.visible()
            csVideoGroup.gone()
            photoPathList?.let {
                if (it.isNotEmpty()) {
                    for (i in it) {
                        if (photos.contains(i)) {
                            ToastUtils.textToast(com.ralrofen.common.R.string.moment_photo_has_exist)
                        } else {
                            photos.add(photos.lastIndex, i)
                        }
                    }
                    photoAdapter?.setList(photos)
                }
            } ?: kotlin.run {
                if (!isInit) {
                    checkSaveBtn(etContent.text.length >= MIN_INPUT_LENGTH)
                }
                return
            }
        }
        if (!isInit) {
            checkSaveBtn(etContent.text.length >= MIN_INPUT_LENGTH)
        }
    }

    /**
     * The first asset's type decides the mode: 1 is photos and 2 is a video. A single photo opens
     * the one-photo editor, whose result arrives through onPhotoCropEvent. Several photos go
     * through MediaPicker. A video replaces videoPath and switches the view.
     */
    private fun handelResult(data: Intent?) {
        data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")?.let { result ->
            if (result.isNotEmpty()) {
                if (result.first().type == 1) {
                    if (result.size == 1) {
                        ARouter.getInstance().build("/common/editPhoto")
                            .withString(
                                "edit_photo_url",
                                result[0].path
                            )
                            .navigation()
                    } else {
                        goNewEditPhoto(result.map { item ->
                            item.path
                        })
                    }
                } else if (result.first().type == 2) {
                    videoPath = result.first().path
                    changeSelectVideoPhoto(null)
                }
                photoVideoChange = true
            }
        }
    }

    private fun goNewEditPhoto(choosePhotos: List<String>) {
        MediaPicker.with(this, this)
            .byEdit()
            .setImagePathList(choosePhotos)
            .onResult {
                changeSelectVideoPhoto(it.map { clip ->
                    clip.imagePath
                })
            }.launch()
    }

    /**
     * Runs on the main thread so the grid can be updated directly from the editor's event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoCropEvent(stickerEvent: ClipPhotoEvent) {
        changeSelectVideoPhoto(listOf(stickerEvent.imageClipData.imagePath))
    }

    /**
     * Only results for request code 10001 from jumpAddPhoto with RESULT_OK are handled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10001) {
            if (resultCode == Activity.RESULT_OK) {
                handelResult(data)
            }
        }
    }

    /**
     * The keyboard is hidden when a touch falls outside etContent; the event is then always passed
     * on as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean = hideInputWhenTouchOtherView(
        ev, mutableListOf(etContent)
    ).let {
        super.dispatchTouchEvent(ev)
    }

    companion object {
        /**
         * Photo limit, counted without the placeholder.
         */
        const val MAX_SELECT_PHOTOS = 6

        /**
         * Text length limits for the content field; saving is disabled below the minimum.
         */
        const val MIN_INPUT_LENGTH = 50
        const val MAX_INPUT_LENGTH = 2000
    }
}
