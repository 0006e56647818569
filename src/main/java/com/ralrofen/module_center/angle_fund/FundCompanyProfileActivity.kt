/*
 * Lets the user edit an angel-fund company profile (category, company name, project words, top
 * reason, description, and either up to four photos or one video) and save it to the server. The
 * fund entity arrives in the "FUND_ID" intent extra; initView fills the form from it and wires the
 * input listeners. Each input sets its own validity flag, and checkSaveBtnState enables the
 * toolbar save button only when all six flags are true. Saving either uploads the video through
 * UploadVideoHelper or compresses and uploads the local photos, then sends the attachment ids with
 * the text fields. On success it posts UpdateAngelFundEvent and finishes.
 */
package com.ralrofen.module_center.angle_fund

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.view.MotionEvent
import android.view.View
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.AngleFundResultEntity
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.BottomSingleChooseDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateAngelFundEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UploadVideoHelper
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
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

class FundCompanyProfileActivity : BaseActivity() {
    private val etCompany by bind<EditText>(R.id.etCompany)
    private val tvCategory by bind<TextView>(R.id.tvCategory)
    private val etProject by bind<EditText>(R.id.etProject)
    private val etReason by bind<EditText>(R.id.etReason)
    private val etDescription by bind<EditText>(R.id.etDescription)
    private val rvPhotos by bind<RecyclerView>(R.id.rv_photos)
    private val csVideoGroup by bind<ConstraintLayout>(R.id.cs_video_group)
    private val ivVideoClover by bind<ImageView>(R.id.ivVideo)
    private val ivDeleteVideo by bind<ImageView>(R.id.ivDeleteVideo)

    /**
     * Choices for the category picker; the picker preselects by indexOf on categoryStr and returns
     * the chosen entry by index.
     */
    private val categoryList = arrayOf(
        "Tech and Software",
        "E-Commerce and Online Retail",
        "Healthcare and Biotechnology",
        "Renewable Energy and Clean Tech",
        "FinTech,Tourism Hospitality",
        "Social Enterprises and Impact Ventures",
        "Manufacturing and Product Development",
        "Agriculture and Agribusiness",
        "Other"
    )

    /**
     * Validity flags, one per requirement; checkSaveBtnState requires all six to be true.
     */
    private var isCompanyOk = false
    private var isCategoryOk = false
    private var isProjectOk = false
    private var isReasonOk = false
    private var isDescriptionOk = false
    private var isMediaOk = false
    /**
     * A non-empty value means video mode: the photo grid is hidden and saveInfo takes the video
     * upload path.
     */
    var videoPath = ""
    /**
     * Snapshot of photos taken in initPhotos, compared against photos in showSaveDialog to detect
     * unsaved photo changes.
     */
    private var oldPhotos = mutableListOf<String>()
    /**
     * The grid list keeps the "photo_placeHolder" sentinel as its last element, the add-photo
     * tile; new paths are inserted at lastIndex so the sentinel stays last.
     */
    private var photos = mutableListOf<String>("photo_placeHolder")
    private var photoAdapter: MoreInfoStoryGalleryAdapter? = null
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0
    /**
     * Existing server attachments (id to url), seeded from currentFund.url; their non-empty ids
     * are resent by updateFundCompany alongside newly uploaded photo ids.
     */
    private var attachments = mutableListOf<AttachmentEntity>()
    /**
     * Its callback drives the video save: onStart shows loading, onSuccess saves with the cover
     * and video attachment ids, onFailed only hides loading.
     */
    private val uploadVideoHelper = UploadVideoHelper(this)

    private var btnDone: TextView? = null

    /**
     * Holds the selected category; it is compared with currentFund.category to detect unsaved
     * changes.
     */
    private var categoryStr: String = ""

    override fun getLayoutId(): Int = R.layout.activity_fund_company_profile

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            showSaveDialog()
        }
        toolbar.center(string(R.string.label_company_profile))
        btnDone = toolbar
            .right(getString(com.ralrofen.common.R.string.label_save_down), fontRes = com.ralrofen.libs.R.font.mm_hind_bold)

        // The callback is registered before any upload can start; success passes a two-entry
        // id-to-url map (cover, video) straight to saveFundCompanyInfo.
        uploadVideoHelper.apply {
            setUploadCallback(object : UploadVideoHelper.FileUploadCallback {
                override fun onStart() {
                    showLoading()
                }

                override fun onSuccess(entity: UploadVideoHelper.UploadEntity) {
                    saveFundCompanyInfo(
                        mapOf(
                            entity.coverAttachId to entity.coverUrl,
                            entity.videoAttachId to entity.videoUrl,
                        )
                    )
                }

                override fun onFailed(e: Exception) {
                    dismissLoading()
                }

            })
        }
        // This must run before initContent and initPhotos, which read currentFund. initContent
        // also sets videoPath, which initPhotos and changeSelectVideoPhoto depend on.
        currentFund = intent.getSerializableExtra("FUND_ID") as AngleFundResultEntity
        initListener()
        checkSaveBtnState()
        initContent()
        initPhotos()
        // isFirst = true skips the trailing checkSaveBtnState, though the photo branch still
        // refreshes the button before it returns.
        changeSelectVideoPhoto(null, true)
    }

    private fun initContent() {
        etCompany.setText(currentFund.company_name)
        // The thresholds match the minCount values given to wrapperContent in initListener, so
        // prefilled text gets the same validity as typed text.
        isCompanyOk = currentFund?.company_name?.length!! >= 2
        onTouch(etCompany)

        etProject.setText(currentFund.simple_words)
        isProjectOk = currentFund?.simple_words?.length!! >= 10
        onTouch(etProject)
        etReason.setText(currentFund.top_reason)
        isReasonOk = currentFund?.top_reason?.length!! >= 10
        onTouch(etReason)
        etDescription.setText(currentFund.description)
        isDescriptionOk = currentFund?.description?.length!! >= 10
        onTouch(etDescription)
        categoryStr = currentFund.category
        tvCategory.text = categoryStr
        isCategoryOk = categoryStr.length > 0

        // Any url value ending in ".mp4" becomes videoPath; if several do, the last one iterated
        // wins.
        if (!currentFund.url.isNullOrEmpty()) {
            currentFund.url.values.forEach {
                if (it.endsWith(".mp4")) {
                    videoPath = it
                }
            }
        }
    }

    override fun onBackPressed() {
        showSaveDialog()
    }


    /**
     * Finishes at once when nothing differs from currentFund; otherwise the discard dialog's left
     * action finishes and its right action leaves the user on the screen.
     */
    private fun showSaveDialog() {
        // Only existing local files are compared, so server URLs and the placeholder are ignored
        // on both sides.
        val photos2 = photos.filter { it != "photo_placeHolder" && File(it).isFile }
        val oldPhotos2 = oldPhotos.filter { it != "photo_placeHolder" && File(it).isFile }
        val sameCategory = currentFund.category == categoryStr
        val sameCompany = currentFund.company_name == etCompany.text.toString()
        val sameProject = currentFund.simple_words == etProject.text.toString()
        val sameReason = currentFund.top_reason == etReason.text.toString()
        val sameDescription = currentFund.description == etDescription.text.toString()
        val samePhotos = oldPhotos2 == photos2

        var sameVideos = false
        // For example, a fund whose url holds only photos and an empty videoPath compares "" with
        // "" and counts as unchanged.
        if (currentFund.url.isNullOrEmpty() && videoPath.isEmpty()) {
            sameVideos = true
        }else{
            if (videoPath == (currentFund.url.values.firstOrNull { it.endsWith(".mp4") } ?: "")) {
                sameVideos = true
            }
        }
        if (sameCategory && sameCompany && sameProject && sameReason && sameDescription && sameVideos && samePhotos) {
            finish()
            return
        }
        CustomAlertDialog.getDiscardDialog(this,
            rightAction = {
            }, leftAction = {
                finish()
            }).show()

    }

    /**
     * Merges retained attachment ids with ids from freshly uploaded photos. For example, kept "a1"
     * plus uploaded "b2" gives newAttachId "a1,b2". Passing null skips the upload merge.
     */
    private fun updateFundCompany(photoEntity: List<PhotoEntity>?) {
        showLoading()
        val idMap = mutableMapOf<String, String>()
        attachments?.filter { it.id.isNotEmpty() }?.forEach {
            idMap[it.id] = it.url
        }

        if (photoEntity?.isNotEmpty() == true) {
            photoEntity?.forEach {
                idMap[it.attachId] = it.url
            }
        }
        saveFundCompanyInfo(idMap)

    }

    private fun saveFundCompanyInfo(attachIdList: Map<String, String>) {

        // Only the keys of attachIdList reach the server, joined by commas; the urls are kept to
        // rebuild currentFund.url locally after success.
        ApiService.api.saveFundCompanyInfo(
            fundId = currentFund.fund_id,
            category = categoryStr,
            companyName = etCompany.text.toString(),
            newAttachId = attachIdList.keys.joinToString(","),
            simpleWords = etProject.text.toString(),
            description = etDescription.text.toString(),
            topReason = etReason.text.toString()
        ).compose(RxUtil.ioMain())

            .subscribe(HttpResultSubscriber(onSuccess = {
                currentFund.category = categoryStr
                currentFund.company_name = etCompany.text.toString()
                currentFund.simple_words = etProject.text.toString()
                currentFund.description = etDescription.text.toString()
                currentFund.top_reason = etReason.text.toString()
                currentFund.url = attachIdList.toMutableMap()
                currentFund.fund_id = it.ret
                EventBusHelper.post(UpdateAngelFundEvent(currentFund))
                finish()

            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
                dismissLoading()
            }))
    }

    private var currentFund: AngleFundResultEntity = AngleFundResultEntity()

    private fun initListener() {

        findViewById<View>(R.id.llCategory).click {
            showDataChooseDialog(
                string(R.string.label_fund_company_category), onItemClick = {
                     categoryStr = it
                    tvCategory.text = categoryStr
                    isCategoryOk = true
                    checkSaveBtnState()
                }
            )
        }

        // The enable callback reports whether the length is within minCount..maxCount and
        // re-evaluates the save button on every change.
        etCompany.wrapperContent(this, contentConfig = {
            minCount = 2
            maxCount = 50
            alwaysShow = true
        }, enable = {
            isCompanyOk = it
            checkSaveBtnState()
        })
        etProject.wrapperContent(this, contentConfig = {
            minCount = 10
            maxCount = 100
            alwaysShow = true
        }, enable = {
            isProjectOk = it
            checkSaveBtnState()
        })

        etReason.wrapperContent(this, contentConfig = {
            minCount = 10
            maxCount = 100
            alwaysShow = true
        }, enable = {
            isReasonOk = it
            checkSaveBtnState()
        })
        etDescription.wrapperContent(this, contentConfig = {
            minCount = 10
            maxCount = 2000
            alwaysShow = true
        }, enable = {
            isDescriptionOk = it
            checkSaveBtnState()
        })

        // Deletion happens only after the user confirms with the right-hand button.
        ivDeleteVideo.click {
            CustomAlertDialog(
                this,
                content = string(R.string.label_delete_video_tip),
                leftText = string(com.ralrofen.common.R.string.label_cancel),
                rightText = string(com.ralrofen.common.R.string.label_YES),
                leftAction = {},
                rightAction = {
                    deleteVideo()
                }
            ).show()
        }
        btnDone?.click {
            saveInfo()
        }
    }

    /**
     * Video mode and photo mode are exclusive; the upload path is chosen solely by whether
     * videoPath is set.
     */
    private fun saveInfo() {
        if (videoPath.isNotEmpty()) {
            uploadVideoAndUpdate()
        } else {
            uploadPhotoAndUpdate()
        }
    }


    private fun uploadPhotoAndUpdate() {
        // This filter leaves only existing local files. Server photos are not re-uploaded; they
        // are carried through attachments instead.
        val photos = photos.filter { it != "photo_placeHolder" && File(it).isFile }
        if (photos.isNullOrEmpty() || photos.isEmpty()) {
            updateFundCompany(null)
        } else {
            showLoading()
            // Compression hands back a multipart builder; its parts go to uploadFile, and the
            // returned PhotoEntity list feeds updateFundCompany. On error only the loading view is
            // hidden.
            CompressorPhoto().startByBody(this, photos) {
                ApiService.api
                    .uploadFile(it.build().parts.toMutableList())
                    .compose(RxUtil.ioMain())
                    .subscribe(
                        HttpResultSubscriber(
                            this,
                            onSuccess = {
                                updateFundCompany(it)
                            },
                            onError = {
                                dismissLoading()
                            }
                        )
                    )
            }
        }
    }

    private fun uploadVideoAndUpdate() {
        uploadVideoHelper.upload()
    }

    /**
     * Both the enabled state and the text colour come from the same check, so a disabled button
     * shows color_888888.
     */
    private fun checkSaveBtnState() {
        val (isEnable, colorRes) =
            if (isCategoryOk && isCompanyOk && isProjectOk && isReasonOk && isDescriptionOk && isMediaOk)
                Pair(true, com.ralrofen.common.R.color.text_theme)
            else
                Pair(false, com.ralrofen.common.R.color.color_888888)

        btnDone?.apply {
            isEnabled = isEnable
            setTextColor(color(context, colorRes))
        }
    }

    private fun showDataChooseDialog(
        title: String,
        onItemClick: (s: String) -> Unit = { _ -> },
    ) {
        // If categoryStr is not in categoryList, indexOf returns -1 and that value is passed as
        // the selected index.
        BottomSingleChooseDialog(
            this, categoryList.toMutableList(),
            categoryList.indexOf(
                categoryStr
            ), title,
            onFinish = { index ->
                onItemClick(categoryList[index])
            }
        ).show()
    }

    /**
     * Clearing attachments means no prior attachment ids are sent on the next save.
     */
    private fun deleteVideo() {
        videoPath = ""
        changeSelectVideoPhoto(null, false)
        attachments.clear()
    }

    /**
     * In photo mode the server URLs are inserted ahead of the placeholder, then copied into
     * oldPhotos as the baseline. Attachments are filled from every url entry, whichever mode is
     * active.
     */
    private fun initPhotos() {
        if (videoPath.isEmpty()) {
            photos.addAll(
                0,
                currentFund.url.values.toList()
            )
        }
        oldPhotos.addAll(photos)
        currentFund.url?.forEach {
            val item = AttachmentEntity(id = it.key, url = it.value)
            attachments.add(item)
        }
        photoAdapter = MoreInfoStoryGalleryAdapter(maxPhotoCount = MAX_SELECT_PHOTOS)
            .apply {
                setList(photos)
                setAddItemClick {
                    jumpAddPhoto()
                }
                setItemClick { position ->
                    val list = photos.subList(0, photos.lastIndex).map {
                        PhotoEntity(url = it)
                    }
                    go(
                        "/common/photoBrowser",
                        params = {
                            withString("photos", JsonUtil.toJson(list))
                            withInt("index", if (position < 0) 0 else position)
                            withString("user_entity", JsonUtil.toJson(UserManager.getInstance().getUser()))
                            withBoolean("is_preview", true)
                            withString("OPEN_FROM", "open_from_more_info_edit")
                        }
                    )
                }
                setDeleteClick { item, index ->
                    val url = item
                    val position = index
                    deleteTip(url, position)
                }
            }
        rvPhotos.apply {
            // Three columns with 5dp spacing between both rows and columns.
            layoutManager = GridLayoutManager(this@FundCompanyProfileActivity, 3)
            adapter = photoAdapter
            addGridItemDecoration(
                lineSpace = 5.dp2Px(),
                spanSpace = 5.dp2Px()
            )
        }
    }


    private fun deleteTip(url: String, position: Int) {
        CustomAlertDialog(
            this,
            content = string(R.string.label_delete_photo_tip),
            leftText = string(com.ralrofen.common.R.string.label_cancel),
            rightText = string(com.ralrofen.common.R.string.label_yes),
            rightAction = {

                photoAdapter?.remove(url)
                photos.remove(url)
                if (attachments.isNotEmpty() && position < attachments.size) {
                    attachments.removeAt(position)
                }
                // Media is valid when at least one real photo remains besides the placeholder
                isMediaOk = photoAdapter?.data?.any { it != "photo_placeHolder" } == true
                checkSaveBtnState()
            }
        ).show()
    }

    private fun jumpAddPhoto() {
        // With the placeholder last, lastIndex equals the number of real photos. For example, 3
        // photos plus the placeholder give lastIndex 3, so maxSelectSize is 4 - 3 = 1.
        val currentListSize = photos.lastIndex
        val maxSelectSize = MAX_SELECT_PHOTOS - currentListSize
        PermissionHelper.requestByPhoto(this) {
            go(
                "/common/gallery", this, 10001,
                params = {
                    withBoolean("text_show", false)
                    withBoolean("show_bottom_tip", false)
                    withInt("max_selected_size", maxSelectSize)
                    withIntegerArrayList("select_type", arrayListOf(1, 2))
                    withInt("min_duration", 11)
                    withInt("max_duration", 30)
                    withBoolean("trimmable", false)
                }
            )
        }
    }

    /**
     * Switches the screen between video mode and photo mode, and merges any newly picked photos
     * into the list while in photo mode.
     */
    private fun changeSelectVideoPhoto(photoList: List<AssetEntity>?, isFirst: Boolean = false) {
        if (videoPath.isNotEmpty()) {
            rvPhotos.gone()
            csVideoGroup.visible()
            showVideoImage()
            isMediaOk = true
        } else {
            rvPhotos.visible()
            csVideoGroup.gone()
            // With no new photos, only the media flag is recomputed and the button refreshed
            // before returning, regardless of isFirst.
            if (photoList.isNullOrEmpty()) {
                isMediaOk = photos.any { it != "photo_placeHolder" }
                checkSaveBtnState()
                return
            }
            photoList.forEach {
                // Paths already present trigger a toast and are skipped, so the same file can't
                // appear twice.
                if (photos.contains(it.path)) {
                    ToastUtils.textToast(com.ralrofen.common.R.string.moment_photo_has_exist)
                } else {
                    photos.add(photos.lastIndex, it.path)
                }
            }
            photoAdapter?.setList(photos)
            isMediaOk = photoAdapter?.data?.any { it != "photo_placeHolder" } == true
        }
        if (!isFirst) {
            checkSaveBtnState()
        }
    }

    private fun showVideoImage() {
        // For a remote video, each non-".mp4" url value is loaded as the cover; when there are
        // several, the last one loaded remains.
        if (URLUtil.isNetworkUrl(videoPath)) {
            if (!currentFund.url.isNullOrEmpty()) {
                currentFund.url.values.forEach {
                    if (!it.endsWith(".mp4")) {
                        ivVideoClover.load(it)
                    }
                }
            }
        } else {
            // The exception handler shows any failure as a toast. An unreadable file then leaves the
            // cover blank and the upload helper unset.
            CoroutineScope(Dispatchers.Main + CoroutineExceptionHandler { _, e -> ToastUtils.textToast(e.message) }).launch(Dispatchers.Main) {
                val mmr = MediaMetadataRetriever()
                try {
                    // setDataSource runs on the IO dispatcher; the frame and metadata reads after
                    // it run on Main.
                    withContext(Dispatchers.IO) {
                        mmr.setDataSource(videoPath)
                    }
                    val videoClover = mmr.frameAtTime
                    val duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    videoWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
                    videoHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
                    // The duration metadata is in milliseconds, so "45300" becomes 45 seconds;
                    // missing metadata gives 0.
                    val durationSecond = (duration?.toInt() ?: 0) / 1000L
                    ivVideoClover.load(videoClover)
                    // The upload helper gets its video, and its cover only when a frame was
                    // extracted, here. saveInfo's video upload relies on this having run for a
                    // local file.
                    uploadVideoHelper.apply {
                        videoClover?.let {
                            setCover(videoClover)
                        }
                        setVideo(videoPath, durationSecond, videoWidth, videoHeight)
                    }
                } finally {
                    // The retriever is released even when reading fails.
                    mmr.release()
                }
            }
        }
    }

    companion object {
        /**
         * Caps the photo grid; jumpAddPhoto subtracts the current count from it to limit the
         * gallery selection.
         */
        const val MAX_SELECT_PHOTOS = 4
    }

    /**
     * True when the text has more lines than maxLines, meaning the field needs to scroll
     * internally.
     */
    private fun canScroll(editText: EditText): Boolean {
        return editText.lineCount > editText.maxLines
    }

    private fun onTouch(editText: EditText) {
        // While the field can scroll, the parent is told not to intercept touches until ACTION_UP.
        // Returning false lets the EditText handle the event normally.
        editText.setOnTouchListener { v, event ->
            if (canScroll(editText)) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                if (event.action == MotionEvent.ACTION_UP) {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            10001 -> {
                if (resultCode == RESULT_OK) {
                    data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
                        ?.takeIf {
                            it.isNotEmpty()
                        }
                        ?.apply {
                            // Only the first asset's type decides the branch: type 1 merges all
                            // assets as photos, and type 2 takes the first asset's path as the
                            // video.
                            if (first().type == 1) {
                                changeSelectVideoPhoto(this)
                            } else if (first().type == 2) {
                                val first = first()
                                videoPath = first.path
                                changeSelectVideoPhoto(null)
                            }
                            return
                        }
                }
            }
        }
    }
}
