/*
 * Lets the user create or edit their single first-date idea: a category, a location, a place text,
 * a description, and either up to six photos or one video. initView wires the toolbar, location
 * picker, text watchers and video upload callback, and initPerfectDate seeds every field from the
 * first entry of the cached user's perfectDate list. The isCategoryOk, isContentOk and
 * isLocationOk flags feed checkSaveBtn, which enables Save. Save uploads a video through
 * UploadVideoHelper or compresses and uploads local photos, and both routes end in
 * updateFirstDateIdea; on success the cached entry is replaced, UpdateFirstDateIdeaEvent is posted
 * and the screen closes.
 */
package com.ralrofen.user.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.text.InputFilter
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.PerfectDataCategoryChildEntity
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.PerfectDateEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.event.UpdateFirstDateIdeaEvent
import com.ralrofen.common.extend.LengthInputFilter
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
import com.ralrofen.common.view.LocationSelectView
import com.ralrofen.common.widget.DownArrowItem
import com.ralrofen.common.widget.SolveEditTextScrollClash
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.adapter.FirstDaeIdeaGalleryAdapter
import com.ralrofen.user.dialog.ChooseFirstIdeaCategoryDialog
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.ralrofen.user.R
import com.ralrofen.common.R as HostR

class EditMyFirstDateIdeaActivity : BaseActivity() {

    private val epCategory by bind<DownArrowItem>(R.id.epCategory)
    private val etLocation by bind<EditText>(R.id.etLocation)
    private val locationView by bind<LocationSelectView>(R.id.location_view)
    private val tvContentTitle by bind<TextView>(R.id.tvContentTitle)
    private val etContent by bind<EditText>(R.id.etContent)
    private val srcView by bind<ScrollView>(R.id.srcView)
    private val root by bind<ConstraintLayout>(R.id.root)
    private val rvPhotos by bind<RecyclerView>(R.id.rv_photos)
    private val csVideoGroup by bind<ConstraintLayout>(R.id.cs_video_group)
    private val ivVideoClover by bind<ImageView>(R.id.ivVideo)
    private val ivDeleteVideo by bind<ImageView>(R.id.ivDeleteVideo)
    private val ivPlayVideo by  bind<ImageView>(R.id.ivPlayVideo)
    private val tvTip by bind<TextView>(R.id.tv_tip)

    private var photoAdapter: FirstDaeIdeaGalleryAdapter? = null
    /**
     * Place text from etLocation, refreshed on each edit by its watcher and sent as
     * firstDate[place]; it is not required for Save.
     */
    private var address = ""
    /**
     * Description text, refreshed by the etContent watcher and sent as firstDate[content].
     */
    private var ideaContent = ""
    private var oldPhotoNumber = 0
    private var oldLocationContent = ""
    private var oldIdeaDesContent = ""
    /**
     * Each flag becomes true once its field holds a usable value; Save can only be enabled while
     * all three are true.
     */
    private var isCategoryOk = false
    private var isContentOk = false
    private var isLocationOk = false
    /**
     * Mirrors tvSave's enabled state as last set by checkSaveBtn; backCall reads it to decide
     * whether to ask before leaving.
     */
    private var isEnable = false
    /**
     * Local file path or network URL of the chosen video. When non-empty, the media area shows the
     * video instead of the grid and Save goes through the video upload route.
     */
    private var videoPath = ""
    // The trailing placeholder entry is the "add photo" slot of the grid
    private var photos = mutableListOf("photo_placeHolder")
    private var oldPhotos = mutableListOf<String>()
    /**
     * Receives the local video through setVideo in showVideoImage, and reports upload progress to
     * the callback set in initView.
     */
    private var uploadVideoHelper = UploadVideoHelper(this)
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Attachments already stored on the server that are still kept. Their ids are sent with any
     * newly uploaded photo ids, and deleteTip removes entries from it by grid position.
     */
    private var currentAttachments = mutableListOf<AttachmentEntity>()
    private var photoVideoChange = false

    /**
     * Limits: at most 6 photos in the grid, and a description between 100 and 2000 characters.
     */
    companion object {
        private const val MAX_SELECT_PHOTOS = 6
        private const val MIN_CONTENT_COUNT = 100
        private const val MAX_CONTENT_COUNT = 2000
    }

    override fun getLayoutId() = R.layout.activity_edit_my_first_date_idea

    /**
     * Routes system back through backCall, so it shows the same discard prompt as the toolbar back
     * arrow.
     */
    override fun onBackPressed() {
        backCall()
    }

    private fun backCall() {
        // Ask before leaving when saving is possible, or when a new idea has unsaved input
        if (isEnable || userInfo.perfectDate.isEmpty() && (
                        currentCategory.category.isNotEmpty() || etContent.text.toString().isNotEmpty() ||
                                etLocation.text.toString().isNotEmpty() || photos.filter { it != "photo_placeHolder" && File(it).isFile }
                                    .isNotEmpty() || videoPath.isNotEmpty()
                        )
        ) {
            // The dialog is told whether Save is currently enabled. One action triggers Save's
            // click handler, and only if Save is enabled, which starts the upload route; the other
            // closes the screen without saving.
            CustomAlertDialog.getDiscardDialog(this, tvSave.isEnabled, null, {
                if (tvSave.isEnabled) {
                    tvSave.performClick()
                }
            }, {
                finish()
            }).show()
            return
        }
        finish()
    }

    /**
     * Assigned at the start of initView; initPerfectDate, backCall and both save routes read them.
     */
    private lateinit var userInfo: UserEntity
    private lateinit var currentCategory: PerfectDataCategoryChildEntity
    private lateinit var currentLocationEntity: LocationEntity

    private lateinit var tvSave: TextView
    override fun initView() {

        toolbar.left(HostR.drawable.icon_back).click { backCall() }
        // tvSave must exist before any checkSaveBtn call, because that method sets its enabled
        // state and colour.
        tvSave = toolbar.right(getString(R.string.label_save_up), padRect = Rect(0, 0, 13, 0))
        tvSave.click {
            // The route is chosen by videoPath alone: a selected video goes through
            // uploadVideoAndUpdate, and otherwise the photos go through uploadPhotoAndUpdate.
            if (videoPath.isNotEmpty()) {
                uploadVideoAndUpdate()
            } else {
                uploadPhotoAndUpdate()
            }
        }
        // Tapping the title scrolls the form back to the top.
        toolbar.center(string(HostR.string.label_first_date_ideas_title)).click {
            srcView.scrollTo(0, 0)
        }
        // With no cached user, an empty UserEntity is used, so its perfectDate list is empty and
        // the screen starts a new idea.
        userInfo = UserManager.getInstance().user ?: UserEntity()
        currentCategory = PerfectDataCategoryChildEntity()
        currentLocationEntity = LocationEntity()
        root.click { hiddenInputMethod() }
        locationView.hideTitle(true)
        locationView.setItemSpace(8)
        locationView.setLocationBackground(HostR.drawable.bg_first_date_idea_content)
        // Empty locations are ignored, so clearing the picker does not reset isLocationOk. A
        // non-empty location replaces currentLocationEntity and rechecks Save.
        locationView.setChangeLocationCallback {
            if (!it.isEmpty()) {
                currentLocationEntity = it
                isLocationOk = true
                checkSaveBtn()
            }
        }
        // Fields are seeded here, before the text watchers below are attached, so the setText
        // calls inside initPerfectDate run while no watcher exists yet.
        initPerfectDate()
        // hasChange = false keeps Save disabled even when a stored idea already satisfies all
        // three flags. It becomes enabled only after an edit calls checkSaveBtn().
        checkSaveBtn(false)
        initListener()
        // The second lambda stores every change in ideaContent. The last callback passes the
        // wrapper's validity result for the 100 to 2000 limits into isContentOk and rechecks Save.
        etContent.wrapperContent(this, {
            maxCount = MAX_CONTENT_COUNT
            minCount = MIN_CONTENT_COUNT
        }, { s ->
            ideaContent = s.toString()
            true
        },
            {
                isContentOk = it
                checkSaveBtn()
            })
        // Place text accepts 0 to 200 characters, so any length is valid; each change is stored
        // and rechecks Save without touching a flag.
        etLocation.wrapperContent(this, {
            maxCount = 200
            minCount = 0
            alwaysShow = true
        }, { s ->
            address = s.toString()
            checkSaveBtn()
            true
        })
        // onSuccess hands the uploaded video's path and attachment id to uploadVideoInfo. On
        // failure the loading indicator is only dismissed, so the screen stays open with the edits
        // intact.
        uploadVideoHelper.setUploadCallback(object : UploadVideoHelper.FileUploadCallback {
            override fun onStart() {
                showLoading()
            }

            override fun onSuccess(entity: UploadVideoHelper.UploadEntity) {
                dismissLoading()
                uploadVideoInfo(entity.videoPath, entity.videoAttachId)
            }

            override fun onFailed(e: Exception) {
                dismissLoading()
            }
        })
        // Sets the initial media area from the videoPath that initPerfectDate may have loaded.
        // isInit = true leaves the Save state set above untouched.
        changeSelectVideoPhoto(null, true)
        // Registration lets onPhotoCropEvent receive ClipPhotoEvent; onDestroy unregisters.
        EventBusHelper.register(this)
    }

    private fun uploadPhotoAndUpdate() {
        // Only entries that are existing local files count as new. Network URLs of already-stored
        // photos and the placeholder are left out.
        val newPhotos = photos.filter { it != "photo_placeHolder" && File(it).isFile }
        val networkIdeaPhotos = photos.filter { it != "photo_placeHolder" && it.startsWith("https://") }
        if (photos.isNotEmpty() && newPhotos.isNotEmpty()) {
            showLoading()
            CompressorPhoto().startByBody(this, newPhotos) { builder ->
                ApiService.getApi().uploadFile(builder.build().parts.toMutableList())
                    .compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(this, onSuccess = {
                        dismissLoading()
                        updatePhotoInfo(it)
                    }, onError = {
                        dismissLoading()
                    }))
            }
        } else {
            // With no local files, the save uses only the ids of the kept attachments.
            updatePhotoInfo(null)
        }
    }

    private fun updatePhotoInfo(photoEntity: List<PhotoEntity>?) {
        val resultPhotoIds = mutableListOf<String>()
        // Ids of kept attachments; entries with blank ids are dropped.
        val attachmentIds = currentAttachments.filter { it.id.isNotEmpty() }.map { it.id }
        // Kept ids come first, then new ones. For example, kept ["11","12"] and uploaded ["20"]
        // give firstDate[attachIds] = "11,12,20".
        if (photoEntity?.isNotEmpty() == true) {
            val newPhotoIds = photoEntity.map {
                it.attachId
            }
            resultPhotoIds.addAll(attachmentIds)
            resultPhotoIds.addAll(newPhotoIds)
        } else {
            resultPhotoIds.addAll(attachmentIds)
        }
        val params = mapOf(
            "firstDate[attachIds]" to resultPhotoIds.joinToString(","),
            "firstDate[place]" to address,
            "firstDate[content]" to ideaContent,
            "firstDate[categoryId]" to currentCategory.id.toString(),
            "firstDate[cityId]" to currentLocationEntity.cityId,
            "firstDate[stateId]" to currentLocationEntity.stateId,
            "firstDate[countryId]" to currentLocationEntity.countryId
        )
        // On success, a local copy of the saved idea is built. The texts go into contentPending
        // and placePending, which initPerfectDate reads first when this screen is next opened.
        updateFirstDateIdea(params, {
            val pendingEntity = PerfectDateEntity()
            pendingEntity.categoryId = currentCategory.id
            pendingEntity.category = currentCategory.category
            pendingEntity.cityId = currentLocationEntity.cityId
            pendingEntity.cityName = currentLocationEntity.city
            pendingEntity.stateId = currentLocationEntity.stateId
            pendingEntity.stateName = currentLocationEntity.state
            pendingEntity.stateAbbr = currentLocationEntity.stateAbbr ?: ""
            pendingEntity.countryId = currentLocationEntity.countryId
            pendingEntity.countryName = currentLocationEntity.country
            pendingEntity.countryCode = currentLocationEntity.countCode ?: ""
            pendingEntity.countryAbbr = currentLocationEntity.countAbbr
            pendingEntity.contentPending = ideaContent
            pendingEntity.placePending = address
            pendingEntity.attachments.clear()
            pendingEntity.attachments.addAll(currentAttachments)
            // Uploaded photos are appended after the kept attachments, in the same order as the
            // ids sent to the server.
            photoEntity?.forEach {
                pendingEntity.attachments.add(AttachmentEntity().apply { id = it.attachId;url = it.url })
            }
            // Clearing video attachments leaves the cached idea in photo mode.
            pendingEntity.videoAttachments.clear()
            // The list is replaced by this single entry. The user is written back to UserManager,
            // and the event lets other screens reload before this one finishes.
            userInfo.perfectDate.clear()
            userInfo.perfectDate.add(pendingEntity)
            Flog.d("perfect:${userInfo.perfectDate[0].placePending}")
            UserManager.getInstance().user = userInfo
            EventBusHelper.post(UpdateFirstDateIdeaEvent())
            finish()
        })
    }

    private fun initPhotosData() {
        // A stored video's URL becomes videoPath, which switches the screen to video mode.
        if (userInfo.perfectDate[0].videoAttachments.isNotEmpty()) {
            videoPath = userInfo.perfectDate[0].videoAttachments[0].url
        }
        // Stored photo URLs are inserted at index 0 only when there is no video, so the
        // placeholder stays the last entry.
        if (videoPath.isEmpty()) {
            photos.addAll(
                0,
                userInfo.perfectDate[0].attachments.map { it.url })
        }
        oldPhotos.addAll(photos)
        oldPhotoNumber = photos.size
        // Copied from the stored attachments in the same order as the grid's leading entries,
        // which lets deleteTip match by position.
        currentAttachments.addAll(userInfo.perfectDate[0].attachments)
    }

    /**
     * On confirmation, the path leaves both the adapter and photos. An attachment is removed only
     * when the position falls inside currentAttachments. For example, with 2 stored photos and 1
     * new local one, deleting position 2 removes no attachment, because that photo has none.
     */
    private fun deleteTip(path: String, position: Int) {
        CustomAlertDialog(
            this,
            content = string(HostR.string.post_delete_photo_tips),
            rightText = string(HostR.string.label_yes),
            leftText = string(HostR.string.label_cancel),
            rightAction = {
                photoAdapter?.remove(path)
                photos.remove(path)
                if (currentAttachments.isNotEmpty() && position < currentAttachments.size) {
                    currentAttachments.removeAt(position)
                }
                checkSaveBtn()
                photoVideoChange = true
            }).show()
    }

    private fun jumpAddPhoto() {
        // photos.lastIndex equals the number of real photos because the placeholder is last. For
        // example, 2 photos give lastIndex 2, so 6 − 2 = 4 more may be picked.
        val maxSelectedSize = MAX_SELECT_PHOTOS - photos.lastIndex
        PermissionHelper.requestByPhoto(this) {
            // Request code 10001 is the one onActivityResult handles. Select types 1 and 2 are the
            // photo and video asset types that handelResult distinguishes.
            go("/common/gallery", context = this, requestCode = 10001) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withInt("max_selected_size", maxSelectedSize)
                withIntegerArrayList("select_type", arrayListOf(1, 2))
                withInt("min_duration", 11)
                withInt("max_duration", 60)
                withBoolean("trimmable", true)
            }
        }
    }

    private fun initPerfectDate() {
        // The asterisk marks the category and description as required.
        epCategory.setTitle(string(R.string.label_category) + "*")
        tvContentTitle.append("*")
        // Editing an existing idea: every field is restored from the first stored entry.
        if (userInfo.perfectDate.isNotEmpty()) {
            currentCategory.id = userInfo.perfectDate[0].categoryId
            currentCategory.category = userInfo.perfectDate[0].category
            epCategory.setArrowTitle(currentCategory.category)
            // An entry with an empty category name leaves isCategoryOk false, so the user must
            // pick one.
            if (currentCategory.category.isNotEmpty()) {
                isCategoryOk = true
            }
            currentLocationEntity.apply {
                countAbbr = userInfo.perfectDate[0].countryAbbr
                country = userInfo.perfectDate[0].countryName
                countryId = userInfo.perfectDate[0].countryId
                state = userInfo.perfectDate[0].stateName
                stateId = userInfo.perfectDate[0].stateId
                stateAbbr = userInfo.perfectDate[0].stateAbbr
                city = userInfo.perfectDate[0].cityName
                cityId = userInfo.perfectDate[0].cityId
            }
            locationView.setLocation(currentLocationEntity)
            if (!currentLocationEntity.isEmpty()) {
                isLocationOk = true
            }
            Flog.d("init perfect:${userInfo.perfectDate[0].placePending}")
            // A pending place from a previous save takes priority over the stored place; the
            // description below follows the same rule.
            address =
                userInfo.perfectDate[0].placePending.ifEmpty { userInfo.perfectDate[0].place }
            // The 200-character filter matches the location watcher's maximum.
            etLocation.filters = arrayOf<InputFilter>(LengthInputFilter(200))
            oldLocationContent = address
            etLocation.setText(address)
            etLocation.setSelection(etLocation.text.length)
            etLocation.setOnTouchListener(SolveEditTextScrollClash(etLocation))
            ideaContent = when {
                userInfo.perfectDate[0].contentPending.isNotEmpty() -> {
                    userInfo.perfectDate[0].contentPending
                }
                else -> {
                    userInfo.perfectDate[0].content
                }
            }
            etContent.filters = arrayOf<InputFilter>(LengthInputFilter(MAX_CONTENT_COUNT))
            oldIdeaDesContent = ideaContent
            etContent.setText(ideaContent)
            etContent.setSelection(etContent.text.length)
            etContent.setOnTouchListener(SolveEditTextScrollClash(etContent))
            // Validity is computed here because the content watcher is not attached yet. For
            // example, a 99-character stored text gives false and Save stays off.
            isContentOk = ideaContent.length >= MIN_CONTENT_COUNT
            // Must run before initPhotos so the grid is built with the stored photos.
            initPhotosData()
        } else {
            // A new idea starts from the profile location, which counts as valid without a check.
            currentLocationEntity = userInfo.location
            locationView.setLocation(currentLocationEntity)
            isLocationOk = true
        }
        initPhotos()
    }

    private fun initPhotos() {
        photoAdapter = FirstDaeIdeaGalleryAdapter(MAX_SELECT_PHOTOS, true)
        photoAdapter?.setList(photos)
        photoAdapter?.setAddItemClick {
            jumpAddPhoto()
        }
        photoAdapter?.setItemClick {
            // The placeholder is excluded from the browsed list, and a negative index falls back
            // to 0.
            val photoList = photos.subList(0, photos.lastIndex).map {
                val photo = PhotoEntity()
                photo.url = it
                photo
            }
            go("/common/photoBrowser") {
                withString("photos", JsonUtil.toJson(photoList))
                withInt("index", if (it < 0) 0 else it)
                withString("user_entity", JsonUtil.toJson(UserManager.getInstance().user))
                withBoolean("is_preview", true)
                withString(
                    "OPEN_FROM",
                    "open_from_more_info_edit"
                )
            }
        }
        photoAdapter?.setDeleteClick { s, i ->
            deleteTip(s, i)
        }
        // Three-column grid with 5 dp gaps; the adapter caps it at MAX_SELECT_PHOTOS.
        rvPhotos.layoutManager = GridLayoutManager(this, 3)
        rvPhotos.adapter = photoAdapter
        rvPhotos.addGridItemDecoration(5.dp2Px(), 5.dp2Px())
    }

    /**
     * hasChange = false forces the disabled state regardless of the flags. The theme colour marks
     * Save as enabled and the sub-theme colour as disabled.
     */
    private fun checkSaveBtn(hasChange: Boolean = true) {
        val textColor: Int
        if (isCategoryOk && isContentOk && isLocationOk && hasChange) {
            isEnable = true
            textColor = HostR.color.text_theme
        } else {
            isEnable = false
            textColor = HostR.color.text_sub_theme
        }
        tvSave.isEnabled = isEnable
        tvSave.setTextColor(getColor(textColor))
    }


    private fun uploadVideoAndUpdate() {
        if (userInfo.perfectDate.isNotEmpty()) {
            if (userInfo.perfectDate[0].videoAttachments.isEmpty()) {
                uploadVideoHelper.upload()
            } else {
                // An unchanged stored video is saved again under its existing id and URL without
                // another upload. Any other video is uploaded first, and its result arrives
                // through the onSuccess callback set in initView.
                if (videoPath == userInfo.perfectDate[0].videoAttachments[0].url) {
                    uploadVideoInfo(
                        userInfo.perfectDate[0].videoAttachments[0].url,
                        userInfo.perfectDate[0].videoAttachments[0].id
                    )
                } else {
                    uploadVideoHelper.upload()
                }
            }
        } else {
            uploadVideoHelper.upload()
        }
    }

    /**
     * Sends videoIds instead of attachIds; otherwise the fields and the local cache update mirror
     * updatePhotoInfo.
     */
    private fun uploadVideoInfo(videoPath: String, videoId: String) {
        val params = mapOf(
            "firstDate[videoIds]" to videoId,
            "firstDate[place]" to address,
            "firstDate[content]" to ideaContent,
            "firstDate[categoryId]" to currentCategory.id.toString(),
            "firstDate[cityId]" to currentLocationEntity.cityId,
            "firstDate[stateId]" to currentLocationEntity.stateId,
            "firstDate[countryId]" to currentLocationEntity.countryId
        )
        updateFirstDateIdea(params, {
            val pendingEntity = PerfectDateEntity()
            pendingEntity.categoryId = currentCategory.id
            pendingEntity.category = currentCategory.category
            pendingEntity.cityId = currentLocationEntity.cityId
            pendingEntity.cityName = currentLocationEntity.city
            pendingEntity.stateId = currentLocationEntity.stateId
            pendingEntity.stateName = currentLocationEntity.state
            pendingEntity.stateAbbr = currentLocationEntity.stateAbbr ?: ""
            pendingEntity.countryId = currentLocationEntity.countryId
            pendingEntity.countryName = currentLocationEntity.country
            pendingEntity.countryCode = currentLocationEntity.countCode ?: ""
            pendingEntity.countryAbbr = currentLocationEntity.countAbbr
            pendingEntity.contentPending = ideaContent
            pendingEntity.placePending = address
            // The cached entry ends up with exactly one video attachment: the saved id and path.
            pendingEntity.videoAttachments.clear()
            pendingEntity.videoAttachments.add(AttachmentEntity().also {
                it.id = videoId
                it.url = videoPath
            })
            userInfo.perfectDate.clear()
            userInfo.perfectDate.add(pendingEntity)
            Flog.d("perfect:${userInfo.perfectDate[0].placePending}")
            UserManager.getInstance().user = userInfo
            EventBusHelper.post(UpdateFirstDateIdeaEvent())
            finish()
        })
    }

    private fun updateFirstDateIdea(map: Map<String, String>, onSuccess: () -> Unit) {
        // Nothing is sent, and no message is shown, unless all three flags are true. The analytics
        // event is logged before the caller's onSuccess runs.
        if (isCategoryOk && isContentOk && isLocationOk) {
            showLoading()
            ApiService.getApi().updateFirstIdea(map)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this, onSuccess = {
                    AnalysisHelper.logEvent("AppCenter_FirstDateIdea_Add_Item_Success")
                    onSuccess.invoke()
                }, onError = {
                    ToastUtils.textToast(it.message)
                }, onComplete = {
                    dismissLoading()
                }))
        }
    }

    private fun initListener() {
        epCategory.click {
            // The dialog opens with the current category selected, and a pick marks the category
            // as valid.
            val dialog = ChooseFirstIdeaCategoryDialog(
                this,
                TypeConfig.getInstance().typeFirstDateIdea
            ) {
                currentCategory = it
                epCategory.setArrowTitle(it.category)
                isCategoryOk = true
                checkSaveBtn()
            }
            dialog.setCurrentSelectItem(currentCategory)
            dialog.show()
        }

        // Keeps the content field in view while the keyboard changes the layout
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            srcView.smoothScrollTo(0, etContent.bottom)
        }
        // The listener is attached only while the field has focus and removed on blur, so layout
        // passes elsewhere do not scroll the form. The same instance is needed for removal.
        etContent.setOnFocusChangeListener { _: View, hasFocus: Boolean ->
            if (hasFocus) {
                etContent.viewTreeObserver.addOnGlobalLayoutListener(listener)
            } else {
                etContent.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }

        ivPlayVideo.click {
            // Plays either the local file or the remote URL, whichever videoPath holds.
            goPlayVideo(videoUrl = videoPath)
        }
        ivDeleteVideo.click {
            CustomAlertDialog(
                this, content = string(HostR.string.post_delete_video_tips),
                leftText = string(HostR.string.label_cancel),
                rightText = string(HostR.string.label_YES),
                leftAction = {

                },
                rightAction = {
                    deleteVideo()
                }
            ).show()

        }
    }

    /**
     * Clearing videoPath first makes changeSelectVideoPhoto switch back to the photo grid and
     * recheck Save.
     */
    private fun deleteVideo() {
        videoPath = ""
        changeSelectVideoPhoto(null)
        // When the stored idea had a video, its stored attachments, the kept ids and every
        // non-placeholder grid entry are dropped, leaving only the add slot.
        if (userInfo.perfectDate.isNotEmpty()  && userInfo.perfectDate[0].videoAttachments.isNotEmpty() ) {
            userInfo.perfectDate[0].attachments.clear()
            currentAttachments.clear()
            photos.removeAll { it != "photo_placeHolder" }
        }
        photoVideoChange = true
    }

    private fun showVideoImage() {
        // A stored remote video's cover is loaded straight from its URL. Local files are read with
        // MediaMetadataRetriever, which is opened on the IO dispatcher.
        if (userInfo.perfectDate.isNotEmpty() && videoPath.isNotEmpty() && URLUtil.isNetworkUrl(videoPath)) {
            ivVideoClover.load(videoPath)
        } else {
            // Any failure during frame or metadata extraction only prints the stack trace, so the
            // cover stays empty.
            CoroutineScope(Dispatchers.Main + CoroutineExceptionHandler { _, throwable ->
                throwable.printStackTrace()
            }).launch(Dispatchers.Main) {
                val retriever = withContext(Dispatchers.IO) {
                    MediaMetadataRetriever().apply { setDataSource(videoPath) }
                }
                val bitmap = retriever.frameAtTime
                val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // Missing width or height metadata becomes 0.
                videoWidth = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))?.toInt() ?: 0
                videoHeight = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))?.toInt() ?: 0
                // Duration metadata is in milliseconds and is floored to whole seconds. For
                // example, "45300" gives 45, and missing metadata gives 0.
                val duration = (time?.toInt() ?: 0) / 1000L
                retriever.release()
                ivVideoClover.load(bitmap)
                // Passes the local file and its metadata to the helper so that a later upload()
                // can send it.
                uploadVideoHelper.setVideo(videoPath, duration, videoWidth, videoHeight)
            }
        }
    }

    private fun changeSelectVideoPhoto(
        photoPathList: List<String>?,
        isInit: Boolean = false
    ) {
        // A resource flag enables the whole media section; when it is off, the grid, video group
        // and tip are all hidden.
        if (boolean(HostR.bool.first_dating_idea_can_upload_file)) {
            tvTip.visible()
            if (videoPath.isNotEmpty()) {
                rvPhotos.gone()
                csVideoGroup.visible()
                showVideoImage()
            } else {
                rvPhotos.visible()
                csVideoGroup.gone()
                // With no new paths this only refreshes the view; outside initial setup Save is
                // rechecked before returning.
                if (photoPathList.isNullOrEmpty()) {
                    if (!isInit) {
                        checkSaveBtn()
                    }
                    return
                }
                // Duplicates trigger a toast and are skipped. New paths go in before the
                // placeholder: [a, placeholder] plus b gives [a, b, placeholder].
                photoPathList.forEach {
                    if (photos.contains(it)) {
                        ToastUtils.textToast(HostR.string.moment_photo_has_exist)
                    } else {
                        photos.add(photos.lastIndex, it)
                    }
                }
                photoAdapter?.setList(photos)
            }
            if (!isInit) {
                checkSaveBtn()
            }
        } else {
            rvPhotos.gone()
            csVideoGroup.gone()
            tvTip.gone()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoCropEvent(event: ClipPhotoEvent) {
        // Each crop event adds one image path to the grid.
        changeSelectVideoPhoto(listOf(event.imageClipData.imagePath), false)
    }

    private fun handelResult(data: Intent?) {
        val bundle = data?.extras
        // Assets come back in the "selected_assets" parcelable list, and the type of the first
        // asset decides how the whole selection is handled.
        val selectAssetList = data?.let {
            bundle?.getParcelableArrayList<AssetEntity>("selected_assets")
        }
        if (!selectAssetList.isNullOrEmpty()) {
            if (selectAssetList[0].type == 1) {
                // A single photo opens the editPhoto route; several photos go through
                // MediaPicker's edit flow, whose result is added to the grid.
                if (selectAssetList.size == 1) {
                    ARouter.getInstance().build("/common/editPhoto")
                        .withString(
                            "edit_photo_url",
                            selectAssetList[0].path
                        ).navigation()
                } else {
                    goNewEditPhoto(selectAssetList.map { it.path })
                }
            } else if (selectAssetList[0].type == 2) {
                // For a video, only the first asset is used, and it replaces any previous
                // videoPath.
                videoPath = selectAssetList[0].path
                changeSelectVideoPhoto(null, false)
            }
            photoVideoChange = true
        }
    }

    private fun goNewEditPhoto(choosePhotos: List<String>) {
        MediaPicker.with(this, this)
                .byEdit()
                .setImagePathList(choosePhotos)
                .onResult {
                    changeSelectVideoPhoto(it.map { entity -> entity.imagePath }, false)
                }
                .launch()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the gallery request 10001 with RESULT_OK is handled; a cancelled pick leaves the
        // form unchanged.
        when (requestCode) {
            10001 -> {
                if (resultCode == Activity.RESULT_OK) {
                    handelResult(data)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initView.
        EventBusHelper.unregister(this)
    }

}
