/*
 * Lets the user edit their business story: text, one of two categories, an industry from a fixed
 * list, and either up to six photos or one video. The screen's state lives in fields seeded from
 * the current user when the activity is built and in initView: the photo list with its trailing
 * placeholder, saved attachments, videoPath, the industry, the category id and the text. Each edit
 * calls checkSaveBtn, which turns the toolbar save button on or off. Saving takes one of two
 * paths, chosen by whether videoPath is empty: a video upload followed by uploadVideoInfo, or a
 * photo upload followed by updateBusiness. Both send the form through updateMoreInfo, which writes
 * the result back into the user, posts events and closes the screen.
 */
package com.ralrofen.module_center.careerlist

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.data.entity.StoryResultEntity
import com.ralrofen.common.dialog.BottomSingleChooseDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateBusinessEvent
import com.ralrofen.common.event.UpdateMoreInfoStoryEvent
import com.ralrofen.common.extend.fixScrollClash
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.picker.MediaPicker
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.PermissionHelper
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
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.ralrofen.module_center.morestory.MoreInfoStoryGalleryAdapter
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditCareerActivity : BaseActivity() {
    /**
     * Null until initView takes it from the toolbar. backCall also reads its enabled state as the
     * sign that there are valid unsaved edits.
     */
    private var btnDone: TextView? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_edit_career_list
    }

    override fun onBackPressed() {
        backCall()
    }

    /**
     * When save is enabled, a discard dialog offers to save (by clicking the button again) or to
     * leave; otherwise the screen closes at once. isSaving is always true on this branch, because
     * the outer condition already requires the button to be enabled.
     */
    private fun backCall() {
        if (btnDone != null && btnDone?.isEnabled == true) {
            val isSaving = btnDone?.isEnabled ?: false
            CustomAlertDialog.getDiscardDialog(this, isSaving, rightAction = {
                if (btnDone != null && btnDone?.isEnabled == true) {
                    btnDone?.performClick()
                }
            }) {
                finish()
            }.show()
        } else {
            finish()
        }
    }

    /**
     * The order matters: videoPath must be set before initPhotos, and the final
     * changeSelectVideoPhoto call picks the video or photo layout only after the photo list and
     * adapter exist.
     */
    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            backCall()
        }
        btnDone = toolbar.right(
            getString(com.ralrofen.common.R.string.label_save_down),
            fontRes = com.ralrofen.libs.R.font.mm_hind_medium
        )

        // initPhotos reads videoPath and skips loading the saved photo URLs when a video exists,
        // so this has to run first.
        if (userInfo.businessStory.videoAttachments.isNotEmpty()) {
            videoPath = userInfo.businessStory.videoAttachments[0].url
        }

        btnDone?.click {
            saveInfo()
        }

        tvTitle.text = string(com.ralrofen.common.R.string.edit_profile_business_story_title)
        val hintString = string(com.ralrofen.common.R.string.edit_profile_business_story_msg)
        etContent.setHintTextColor(color(this, com.ralrofen.common.R.color.text_hint_color))
        etContent.hint = hintString
        etContent.fixScrollClash()
        // Save starts disabled; only later edits call checkSaveBtn and can turn it on.
        initSave(false)
        initContent()
        initPhotos()
        initCategory()
        initOccupation()

        // Stack the category options vertically for enlarged font scales
        if (UserManager.getInstance().userSetFontScale > 1f) {
            rgBusinessType.orientation = LinearLayout.VERTICAL
            rbCareer.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                marginStart = 0
            }
        }

        ivPlayVideo.click {
            goPlayVideo(videoUrl = videoPath)
        }

        // Going back to photo mode. If the story had a saved video, the stored attachments are
        // dropped as well, because in video mode those hold the cover; this clears the user
        // object's list in place before any save. The photo list is reset to just the placeholder.
        ivDeleteVideo.click {
            rvPhotos.visible()
            csVideoGroup.gone()
            videoPath = ""
            if (userInfo.businessStory.videoAttachments.isNotEmpty()) {
                userInfo.businessStory.attachments.clear()
                attachments.clear()
                photos.removeAll { it != "photo_placeHolder" }
            }
            checkSaveBtn()
        }

        // On success the server's cover and video ids go straight into uploadVideoInfo. On failure
        // the loading view is hidden and the screen stays open with nothing saved.
        uploadVideoHelper.setUploadCallback(object : UploadVideoHelper.FileUploadCallback {
            override fun onStart() {
                showLoading()
            }

            override fun onSuccess(entity: UploadVideoHelper.UploadEntity) {
                dismissLoading()
                uploadVideoInfo(entity.coverUrl, entity.coverAttachId, entity.videoPath, entity.videoAttachId)
            }

            override fun onFailed(e: Exception) {
                dismissLoading()
            }
        })

        // isFirst is true so that laying out the initial state does not re-evaluate the save
        // button.
        changeSelectVideoPhoto(null, true)
    }


    private val tvTitle: TextView by bind(R.id.tvTitle)
    private val llOccupation: LinearLayout by bind(R.id.ll_occupation)
    private val tvOccupation: TextView by bind(R.id.tv_occupation)
    private val tvCategory: TextView by bind(R.id.tv_category)
    private val rgBusinessType: RadioGroup by bind(R.id.rgBusinessType)
    private val rbBusiness: RadioButton by bind(R.id.rbBusiness)
    private val rbCareer: RadioButton by bind(R.id.rbCareer)
    private val etContent: EditText by bind(R.id.et_content)
    private val ivVideoClover: ImageView by bind(R.id.ivVideo)
    private val rvPhotos: RecyclerView by bind(R.id.rv_photos)
    private val ivPlayVideo: ImageView by bind(com.ralrofen.moment.R.id.ivPlayVideo)
    private val csVideoGroup: ConstraintLayout by bind(R.id.cs_video_group)
    private val ivDeleteVideo: ImageView by bind(R.id.ivDeleteVideo)
    private val tvTips: TextView by bind(R.id.tv_tip)

    /**
     * Sent as categoryName with every save and carried by UpdateMoreInfoStoryEvent.
     */
    private var moreInfoStoryType = "businessStory"

    /**
     * The list shown in the grid. The placeholder string stays as the last element, and real
     * entries (remote URLs or local file paths) are always inserted before it.
     */
    private var photos = mutableListOf<String>("photo_placeHolder")
    /**
     * Attachments already saved on the server. Their ids are sent again on save, and deleteTip
     * removes entries by grid position.
     */
    private var attachments = mutableListOf<AttachmentEntity>()

    private var moreInfoContent = ""
    private var oldMoreInfoContent = ""
    /**
     * Read when the activity is constructed; the !! throws if no user is logged in. Edits change
     * this object, and it is then assigned back to UserManager.
     */
    private var userInfo = UserManager.getInstance().user!!

    private var photoAdapter: MoreInfoStoryGalleryAdapter? = null
    private var uploadVideoHelper = UploadVideoHelper(this)

    /**
     * Empty means photo mode. Otherwise it holds a network URL for the saved video or a local path
     * for a newly picked one.
     */
    internal var videoPath: String = ""


    /**
     * The industry is stored in the story's smallerContent. Picking one updates the label and
     * re-checks the save button.
     */
    private fun initOccupation() {
        llOccupation.visible()
        occupationStr = userInfo.businessStory.smallerContent
        tvOccupation.text = occupationStr
        llOccupation.click {
            val string = getString(com.ralrofen.common.R.string.label_Select_an_Industry)
            showDataChooseDialog(string) {
                occupationStr = it
                tvOccupation.text = occupationStr
                checkSaveBtn()
            }
        }
    }

    /**
     * Must be non-empty for save to be enabled.
     */
    private var occupationStr = ""

    /**
     * The chosen string itself is saved, not its index. A stored value that is not in this list
     * makes indexOf return -1 as the dialog's selection.
     */
    private val myBusinessIndustryList = arrayOf(
        "Pharmaceutical Manufacturing",
        "Biotechnology Research",
        "Appliances, Electrical, and Electronics Manufacturing",
        "Human Resources Services",
        "Medical Equipment Manufacturing",
        "Wholesale",
        "IT Services and IT Consulting",
        "Primary and Secondary Education",
        "Semiconductor Manufacturing",
        "Motor Vehicle Manufacturing",
        "Hospitality",
        "Software Development",
        "Professional Services",
        "Business Consulting and Services",
        "Technology, Information and Internet",
        "Computer Hardware Manufacturing",
        "Other"
    )


    /**
     * The dialog reports an index, which is mapped back to its industry string before onItemClick
     * is called.
     */
    private fun showDataChooseDialog(title: String, onItemClick: (String) -> Unit = {}) {
        val mDialog = BottomSingleChooseDialog(
            context = this,
            data = myBusinessIndustryList.toMutableList(),
            selected = myBusinessIndustryList.indexOf(occupationStr),
            titleText = title
        ) { index ->
            onItemClick.invoke(myBusinessIndustryList[index])
        }
        mDialog.show()
    }

    private fun initPhotos() {
        tvTips.text =
            string(com.ralrofen.common.R.string.label_add_photo_video_content_singing, MAX_SELECT_PHOTOS)
        // Saved URLs are inserted at index 0 so the placeholder stays last. For example, two saved
        // URLs give [u1, u2, placeholder].
        if (videoPath.isEmpty()) {
            photos.addAll(0, userInfo.businessStory.attachments.map { it.url })
        }

        // Copied even in video mode, where these entries hold the video cover read by
        // uploadVideoAndUpdate and showVideoImage.
        attachments.addAll(userInfo.businessStory.attachments)
        photoAdapter = MoreInfoStoryGalleryAdapter(MAX_SELECT_PHOTOS, true).apply {
            setList(photos)
            setAddItemClick {
                jumpAddPhoto()
            }
            setItemClick {
                // The last entry is the add-photo placeholder
                val photoList = photos.subList(0, photos.lastIndex)
                    .map { PhotoEntity(image = it) }
                    .toMutableList() as ArrayList<PhotoEntity>
                "/common/photoBrowser".go {
                    withString("photos", JsonUtil.toJson(photoList))
                    withInt("index", it.coerceAtLeast(0))
                    withString("user_entity", JsonUtil.toJson(UserManager.getInstance().user))
                    withBoolean("is_preview", true)
                    withString("OPEN_FROM", "open_from_more_info_edit")
                }
            }
            setDeleteClick { photoUrl, index ->
                deleteTip(photoUrl, index)
            }
        }

        rvPhotos.apply {
            layoutManager = GridLayoutManager(this@EditCareerActivity, 3)
            adapter = photoAdapter
            addGridItemDecoration(5.dp2Px(), 5.dp2Px())
        }
    }

    /**
     * The photo is removed by path from the adapter and the list, but from attachments by position
     * and only when that position is in range. With two saved attachments, deleting a new local
     * photo at position 3 leaves attachments unchanged.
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
                checkSaveBtn()
            }).show()
    }

    private fun jumpAddPhoto() {
        // lastIndex equals the number of real photos, since the placeholder is last
        val maxSelected = MAX_SELECT_PHOTOS - photos.lastIndex
        // Request code 10001 is checked in onActivityResult, where type 1 assets are treated as
        // images and type 2 as a video. The 10 to 60 duration bounds and the trimming flag are
        // passed through to the gallery.
        PermissionHelper.requestByPhoto(this) {
            "/common/gallery".go(this, 10001) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withInt("max_selected_size", maxSelected)
                withIntegerArrayList("select_type", arrayListOf(1, 2))
                withInt("min_duration", 10)
                withInt("max_duration", 60)
                withBoolean("trimmable", true)
            }
        }
    }

    /**
     * The text is set before the watcher is attached. After that, every change updates
     * moreInfoContent and re-checks save, and the callback returns true.
     */
    private fun initContent() {
        moreInfoContent = userInfo.businessStory.content
        oldMoreInfoContent = moreInfoContent
        etContent.setText(moreInfoContent)
        etContent.wrapperContent(this, {
            minCount = MIN_INPUT_LENGTH
            maxCount = MAX_INPUT_LENGTH
        }, {
            moreInfoContent = it.toString()
            checkSaveBtn()
            true
        })
    }

    /**
     * Enabled only if the text has at least MIN_INPUT_LENGTH characters and an industry is chosen;
     * 199 characters keep it off. Category and media do not affect it.
     */
    private fun checkSaveBtn() {
        initSave(moreInfoContent.isNotEmpty() && moreInfoContent.length >= MIN_INPUT_LENGTH && occupationStr.isNotEmpty())
    }

    /**
     * The flag sets both the enabled state and the color: theme color when enabled, grey when
     * disabled.
     */
    private fun initSave(isSuccess: Boolean) {
        val enable: Boolean
        val btnColor: Int
        if (isSuccess) {
            enable = true
            btnColor = com.ralrofen.common.R.color.text_theme
        } else {
            enable = false
            btnColor = com.ralrofen.common.R.color.color_888888
        }
        btnDone?.run {
            isEnabled = enable
            setTextColor(color(btnColor))
        }
    }

    private var selectedCategoryId: Long = 0

    /**
     * Assumes typeBusinessStory.data has at least two entries, with index 0 backing the business
     * option and index 1 the career option. A stored id of 0 is replaced in the user object by the
     * first key.
     */
    private fun initCategory() {
        rgBusinessType.visible()
        rbBusiness.text = TypeConfig.getInstance().typeBusinessStory.data[0].value
        rbCareer.text = TypeConfig.getInstance().typeBusinessStory.data[1].value

        if (userInfo.businessStory.subCategoryId == 0L) {
            userInfo.businessStory.subCategoryId = TypeConfig.getInstance().typeBusinessStory.data[0].key
        }
        selectedCategoryId = userInfo.businessStory.subCategoryId
        val category = TypeConfig.getInstance().typeBusinessStory.getValueByKey(
            userInfo.businessStory.subCategoryId
        )
        if (category.isNotEmpty()) {
            tvCategory.text = category
        }

        // Any stored id other than the first key selects the career option.
        if (selectedCategoryId == TypeConfig.getInstance().typeBusinessStory.data[0].key) {
            rgBusinessType.check(R.id.rbBusiness)
        } else {
            rgBusinessType.check(R.id.rbCareer)
        }

        // The listener is attached after the initial check(), so setting up the selection does not
        // re-check save.
        rgBusinessType.setOnCheckedChangeListener { _, checkedId ->
            selectedCategoryId =
                if (checkedId == R.id.rbBusiness) TypeConfig.getInstance().typeBusinessStory.data[0].key
                else TypeConfig.getInstance().typeBusinessStory.data[1].key
            checkSaveBtn()
            Flog.d("selectedCategoryId:$selectedCategoryId")
        }
    }

    /**
     * The mode is chosen only by whether videoPath is set. In video mode, photos are not uploaded.
     */
    private fun saveInfo() {
        if (videoPath.isNotEmpty()) {
            uploadVideoAndUpdate()
        } else {
            uploadPhotoAndUpdate()
        }
    }

    /**
     * No saved video, or a different path, means a fresh upload whose callback continues in
     * uploadVideoInfo. Reusing the saved video reads the cover from attachments[0].
     */
    private fun uploadVideoAndUpdate() {
        if (userInfo.businessStory.videoAttachments.isEmpty())
            uploadVideoHelper.upload()
        else if (videoPath == userInfo.businessStory.videoAttachments[0].url) {
            // The video is unchanged, reuse the already uploaded ids
            uploadVideoInfo(
                userInfo.businessStory.attachments[0].url,
                userInfo.businessStory.attachments[0].id,
                userInfo.businessStory.videoAttachments[0].url,
                userInfo.businessStory.videoAttachments[0].attachId
            )
        } else {
            uploadVideoHelper.upload()
        }
    }

    private fun uploadVideoInfo(coverUrl: String, coverId: String, videoPath: String, videoId: String) {
        // This request sends the content, the category, the industry, the cover id as attachIds
        // and the video id.
        updateMoreInfo(
            mapOf(
                "categoryName" to moreInfoStoryType,
                "moreInfoData[content]" to moreInfoContent,
                "moreInfoData[subCategoryId]" to selectedCategoryId.toString(),
                "moreInfoData[smallerContent]" to tvOccupation.text.toString(),
                "moreInfoData[attachIds]" to coverId,
                "moreInfoData[videoIds]" to videoId
            )
        ) {
            // Runs from updateMoreInfo's success callback before the screen closes. The returned
            // attachments replace the stored ones, and the first video entry is updated, or
            // created if there is none.
            userInfo.businessStory.content = moreInfoContent
            userInfo.businessStory.subCategoryId = selectedCategoryId
            userInfo.businessStory.smallerContent = tvOccupation.text.toString()
            userInfo.businessStory.attachments.clear()
            userInfo.businessStory.attachments.addAll(it)

            if (userInfo.businessStory.videoAttachments.isNotEmpty()) {
                userInfo.businessStory.videoAttachments[0].attachId = videoId
                userInfo.businessStory.videoAttachments[0].coverUrl = coverUrl
                userInfo.businessStory.videoAttachments[0].url = videoPath
            } else {
                userInfo.businessStory.videoAttachments.add(
                    ProfileVideoEntity(
                        attachId = videoId,
                        coverUrl = coverUrl,
                        url = videoPath
                    )
                )
            }
            UserManager.getInstance().user = userInfo
            EventBusHelper.post(UpdateMoreInfoStoryEvent(moreInfoStoryType))
        }
    }

    private fun uploadPhotoAndUpdate() {
        // Only local files still need uploading
        val showPhotos = photos.filter { it != "photo_placeHolder" && File(it).isFile }
        // photos always contains the placeholder, so showPhotos decides. Remote URLs fail the
        // isFile check. For example, [https URL, /sdcard/x.jpg, placeholder] uploads only x.jpg,
        // and the URL's id comes from attachments in updateBusiness.
        if (photos.isNotEmpty() && showPhotos.isNotEmpty()) {
            showLoading()
            // The compressed files are sent as one multipart upload. Success passes the returned
            // PhotoEntity list to updateBusiness; an error only hides the loading view.
            CompressorPhoto().startByBody(this@EditCareerActivity, showPhotos) {
                ApiService.getApi().uploadFile(it.build().parts.toMutableList())
                    .compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(this@EditCareerActivity, {
                        dismissLoading()
                        updateBusiness(it)
                    }, {
                        dismissLoading()
                    }))
            }
        } else {
            updateBusiness(null)
        }
    }

    /**
     * On success, the caller's onSuccess runs with the returned attachments before
     * UpdateBusinessEvent is posted and the activity finishes, so the user object is already
     * updated when listeners react. On error, the message is shown as a toast and the screen stays
     * open.
     */
    private fun updateMoreInfo(
        params: Map<String, String>,
        onSuccess: (attachmentList: List<AttachmentEntity>) -> Unit
    ) {
        showLoading()
        ApiService.getApi().updateMoreInfo(params)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<StoryResultEntity?>(onSuccess = {
                AnalysisHelper.logEvent("AppCenter_SucceedCareer_Add_Item_Success")
                onSuccess.invoke(it.attachments)
                dismissLoading()
                EventBusHelper.post(UpdateBusinessEvent())
                finish()
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
                dismissLoading()
            }))
    }

    /**
     * Saved ids come first and new ones after, skipping empty ids. Saved ids 11 and 12 plus a new
     * 21 send "11,12,21". On success the video attachments are cleared, because this path is photo
     * mode.
     */
    private fun updateBusiness(photoEntity: List<PhotoEntity>?) {
        val attachIds = mutableListOf<String>()
        val oldAttachIds = attachments.filter { it.id.isNotEmpty() }.map { it.id }
        if (photoEntity.isNullOrEmpty()) {
            attachIds.addAll(oldAttachIds)
        } else {
            val newAttachIds = photoEntity.map { it.attachId }
            attachIds.addAll(oldAttachIds)
            attachIds.addAll(newAttachIds)
        }
        updateMoreInfo(
            mapOf(
                "categoryName" to moreInfoStoryType,
                "moreInfoData[content]" to moreInfoContent,
                "moreInfoData[subCategoryId]" to selectedCategoryId.toString(),
                "moreInfoData[smallerContent]" to tvOccupation.text.toString(),
                "moreInfoData[attachIds]" to attachIds.joinToString(",")
            )
        ) {
            userInfo.businessStory.content = moreInfoContent
            userInfo.businessStory.subCategoryId = selectedCategoryId
            userInfo.businessStory.smallerContent = tvOccupation.text.toString()
            userInfo.businessStory.attachments.clear()
            userInfo.businessStory.attachments.addAll(it)
            userInfo.businessStory.videoAttachments.clear()
            UserManager.getInstance().user = userInfo
            EventBusHelper.post(UpdateMoreInfoStoryEvent(moreInfoStoryType))
        }
    }

    private fun showVideoImage() {
        // A network URL means the saved video, so its cover comes from the first stored attachment
        // and nothing is extracted.
        if (URLUtil.isNetworkUrl(videoPath)) {
            val attachments = userInfo.businessStory.attachments
            if (attachments.isNotEmpty()) {
                ivVideoClover.load(attachments[0].url)
            }
            return
        }

        // For a local file, only setDataSource runs on IO; reading the frame and the metadata runs
        // on Main. The empty exception handler means errors do nothing visible, and finally always
        // releases the retriever.
        CoroutineScope(Dispatchers.Main + CoroutineExceptionHandler { _, _ -> }).launch(Dispatchers.Main) {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            try {
                withContext(Dispatchers.IO) {
                    mediaMetadataRetriever.setDataSource(videoPath)
                }
                val coverImageBitmap = mediaMetadataRetriever.frameAtTime
                // The duration comes in milliseconds and is divided into whole seconds, so 15500
                // becomes 15. Missing metadata gives 0.
                val duration = (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt()
                    ?: 0) / 1000L
                val videoWidth = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt()
                    ?: 0
                val videoHeight = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt()
                    ?: 0
                ivVideoClover.load(coverImageBitmap)
                if (coverImageBitmap != null) {
                    uploadVideoHelper.setCover(coverImageBitmap)
                }
                // Stores the path, size and duration (and the cover above) that the later upload()
                // call in uploadVideoAndUpdate uses.
                uploadVideoHelper.setVideo(videoPath, duration, videoWidth, videoHeight)
            } finally {
                mediaMetadataRetriever.release()
            }
        }
    }

    /**
     * Video mode hides the grid and loads the cover. Photo mode adds new paths before the
     * placeholder and skips duplicates with a toast, so [a, placeholder] plus [b] gives [a, b,
     * placeholder].
     */
    private fun changeSelectVideoPhoto(photoList: List<String>?, isFirst: Boolean = false) {
        if (videoPath.isNotEmpty()) {
            rvPhotos.gone()
            csVideoGroup.visible()
            showVideoImage()
        } else {
            rvPhotos.visible()
            csVideoGroup.gone()
            if (photoList.isNullOrEmpty()) {
                return
            }
            for (photo in photoList) {
                if (photos.contains(photo)) {
                    ToastUtils.textToast(com.ralrofen.common.R.string.moment_photo_has_exist)
                } else {
                    photos.add(photos.lastIndex, photo)
                }
            }
            photoAdapter?.setList(photos)
        }

        if (isFirst.not()) {
            checkSaveBtn()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            val assets = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
            if (!assets.isNullOrEmpty()) {
                if (assets.first().type == 1) {
                    MediaPicker.with(this, this).byEdit()
                        .setImagePathList(assets.map { it.path })
                        .onResult { list ->
                            changeSelectVideoPhoto(list.map { it.imagePath })
                        }
                        .launch()
                } else if (assets.first().type == 2) {
                    videoPath = assets.first().path
                    changeSelectVideoPhoto(null)
                }
            }
        }
    }

    /**
     * Hides the keyboard when a touch lands outside etContent, then dispatches the event as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        hideInputWhenTouchOtherView(ev, mutableListOf(etContent))
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The lengths count characters of the story text. MAX_SELECT_PHOTOS limits the grid adapter,
     * the tip text and the gallery's selection size.
     */
    companion object {
        const val MAX_INPUT_LENGTH = 2000
        const val MIN_INPUT_LENGTH = 200
        const val MAX_SELECT_PHOTOS = 6
    }

}
