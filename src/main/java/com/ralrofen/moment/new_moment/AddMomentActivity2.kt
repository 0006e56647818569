/*
 * Lets the user compose and publish a moment made of text, hashtag chips and either photos or one
 * video. Photo posts are packed into a CacheMoment and handed to PostMomentService, after which
 * the screen closes. Video posts are uploaded in a chain of asynchronous steps: getAwsSign, then
 * uploadVideoToAws, then uploadCover, then addProfileVideo, then uploadVideoSuccess. Each failing
 * step logs a failed analytics event, hides the loading indicator and shows a toast. The two modes
 * share mutable state that every step reads: selectedAssetList, videoPath, videoCover, the video
 * metadata fields and chooseHashTagList. After any change to that state, the code calls
 * setRightState so the Post button stays in sync.
 */
package com.ralrofen.moment.new_moment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.FileUtils
import com.ralrofen.common.R
import com.ralrofen.common.SoftKeyBoardListener
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.common.dialog.AddMomentTipDialog
import com.ralrofen.common.dialog.AllTagsDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MaxTagReminderDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.ChangeCoverEvent
import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.event.UpdateProfileVideoEvent
import com.ralrofen.common.extend.fixScrollClash
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UploadVideoHelper
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.view.nachos.NachoTextView
import com.ralrofen.common.view.nachos.validator.ChipifyingNachoValidator
import com.ralrofen.common.widget.preview.AddPicturePreviewDialog
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.md5Characters32
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.openMediaRetriever
import com.ralrofen.moment.entity.CacheMoment
import com.ralrofen.moment.service.PostMomentService
import com.ralrofen.moment.ui.add.MomentAllTagSourceAdapter
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddMomentActivity2 : BaseActivity() {
    /**
     * View fields are looked up through bind with ids from the moment module's R. Strings, colors,
     * drawables and bools come from the common R imported above.
     */
    private val tvReviewVideoTip by bind<TextView>(com.ralrofen.moment.R.id.tvReviewVideoTip)
    private val tvNote by bind<TextView>(com.ralrofen.moment.R.id.tv_note)
    private val tvServiceAgreement by bind<TextView>(com.ralrofen.moment.R.id.tv_service_agreement)
    private val etNachoContent by bind<NachoTextView>(com.ralrofen.moment.R.id.et_nacho_content)
    private val photoRecycler by bind<RecyclerView>(com.ralrofen.moment.R.id.photos_recycle)
    private val rvLabelSourceList by bind<RecyclerView>(com.ralrofen.moment.R.id.rvLabelSourceList)
    private val ivVideo by bind<ImageView>(com.ralrofen.moment.R.id.ivVideo)
    private val tvCover by bind<TextView>(com.ralrofen.moment.R.id.tvCover)
    private val ivPlayVideo by bind<ImageView>(com.ralrofen.moment.R.id.ivPlayVideo)
    private val gpVideo by bind<Group>(com.ralrofen.moment.R.id.gpVideo)
    private val ivDeleteVideo by bind<ImageView>(com.ralrofen.moment.R.id.ivDeleteVideo)
    private val tvAddPhotos by bind<TextView>(com.ralrofen.moment.R.id.tvAddPhotos)
    private val tvAddPhotoContent by bind<TextView>(com.ralrofen.moment.R.id.tvAddPhotoContent)
    private val addTags by bind<LinearLayout>(com.ralrofen.moment.R.id.addTags)
    private val scrollView by bind<ScrollView>(com.ralrofen.moment.R.id.scrollView)
    private val tvAddMoment by bind<TextView>(com.ralrofen.moment.R.id.tvAddMoment)

    /**
     * Kept as a field so the crop action inside the dialog's menu can dismiss it.
     */
    private var previewDialog: AddPicturePreviewDialog? = null
    /**
     * Created in initPhotoVideo. notifyPhotoData uses it without an isInitialized check, so it
     * must be built before any photo refresh.
     */
    private lateinit var photoAdapter: MomentItemPicturePagerAdapter
    /**
     * Built only when initTags runs with hashtags enabled and a non-empty hashTagList. For that
     * reason every use outside initTags checks isInitialized first.
     */
    private lateinit var tagAdapter: MomentAllTagSourceAdapter
    /**
     * An empty string means photo mode. The Post button then calls postMoment; otherwise it starts
     * the video upload chain.
     */
    private var videoPath = ""
    /**
     * Starts as the first frame read in showVideoImage and can be replaced by ChangeCoverEvent.
     * uploadCover needs it, and it is recycled in onDestroy.
     */
    private var videoCover: Bitmap? = null
    /**
     * Stored in seconds, not milliseconds (see showVideoImage).
     */
    private var videoDuration = 0L
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Its success callback goes to the String overload of addProfileVideo. The Post button path
     * goes through getAwsSign instead.
     */
    private var uploadVideoHelper = UploadVideoHelper(this)
    /**
     * Every selectable hashtag. Built by fillTagsData from the cached config and refilled when
     * enforceUpdateTags gets a fresh response.
     */
    private val hashTagList = mutableListOf<TagEntity>()
    /**
     * Tags the user picked. Each one is mirrored as a chip in etNachoContent, and their ids are
     * sent with a video post.
     */
    private val chooseHashTagList = mutableListOf<TagEntity>()
    /**
     * Handed to photoAdapter when it is created. Every change here is followed by notifyPhotoData
     * so the grid matches.
     */
    private val selectedAssetList = mutableListOf<AssetEntity>()
    /**
     * Resolved from the OPEN_FROM_ADD_HASHTAG extra and preselected as a chip in initView.
     */
    private var hasAddTag: TagEntity? = null
    private val eachTagMaxTimes = 1 // 每个tag累计出现次数
    private val totalTagMaxTimes = 2 // 所有tag累计出现次数
    /**
     * Limits the text field counter and blocks adding a tag chip that would push the text past
     * this length.
     */
    private val contentMaxLength = 2000
    /**
     * Sent only as the Key_Page_Open_From value in logVideoUpload.
     */
    private var openFrom = ""
    private var videoOnly = false
    /**
     * Remembers which photo is being cropped. onPhotoCropEvent writes the cropped path back at
     * this index.
     */
    private var currentPhotoIndex = 0
    private var rightText: TextView? = null
    private var softKeyBoardListener: SoftKeyBoardListener? = null

    override fun getLayoutId() = com.ralrofen.moment.R.layout.activity_add_moment_2

    /**
     * initIntentData runs first because videoPath and videoOnly decide the toolbar title, texts
     * and adapter mode built by the following steps.
     */
    override fun initView() {
        initIntentData()
        initToolBar()
        initTextAgreement()
        initPhotoVideo()
        initTags()
        initContent()
        setupChipTextView()
        // The preselected tag is added only after setupChipTextView has installed the validator
        // and the chip-remove listener.
        hasAddTag?.let {
            chooseHashTagList.add(it)
            etNachoContent.addChip(it.descr)
            notifyTagData()
        }
        // Sets the initial Post button state. It is disabled unless the intent already supplied a
        // video path.
        setRightState()
    }

    private fun initToolBar() {
        toolbar.left(R.drawable.icon_back).click {
            showBackDialog()
        }
        // The title reads as a video post when a video path came in or the screen is video-only.
        // Otherwise it is the plain add-moment title.
        toolbar.center(
            if (videoPath.isEmpty() && !videoOnly) {
                string(R.string.label_add_a_moment)
            } else {
                string(
                    R.string.posted_a_video
                )
            },
            maxLines = 2
        ).click {
            // Tapping the title scrolls the form back to the top.
            scrollView.scrollTo(0, 0)
        }
        // Kept in rightText so setRightState can recolor and enable or disable it later.
        rightText = toolbar.right(string(R.string.post_upper))
        rightText!!.click {
            // The mode is chosen at click time from videoPath, so a video picked after opening
            // still goes through the upload chain.
            if (videoPath.isEmpty()) {
                postMoment()
            } else {
                uploadVideo()
            }
        }
    }

    /**
     * Builds the three numbered notes under the form. Their texts depend on the
     * moment_need_video_tab flag and on videoOnly.
     */
    private fun initTextAgreement() {
        val serviceNameColor = color(R.color.text_theme)
        tvServiceAgreement.buildSpannableString {
            val serviceName = string(R.string.label_service_agreement)
            val text =
                "3. " + if (boolean(R.bool.moment_need_video_tab)) {
                    if (videoOnly) {
                        string(R.string.add_moment_service_agreement_only_video_3)
                    } else {
                        string(R.string.add_moment_service_agreement_video_2)
                    }
                } else {
                    string(R.string.add_moment_service_agreement_2)
                }
            // The link range covers the first place the service name appears in note 3.
            val i = text.indexOf(serviceName)
            // Only that range is made clickable, in the theme text color. It opens the agreement
            // page in the phone browser.
            addTextByIndex(text, i, i + serviceName.length, false) {
                config(serviceNameColor, true, false) {
                    jumpPhoneBrowser("https://www.app.example/${string(R.string.serviceAgreement_url)}", string(R.string.label_service_agreement))
                }
            }
        }
        // Note 1 depends only on the video-tab flag, not on videoOnly.
        tvNote.text = "1. " + if (tvNote.boolean(R.bool.moment_need_video_tab)) {
            string(R.string.add_moment_service_agreement_only_video_1)
        } else {
            string(R.string.add_moment_service_agreement_1)
        }
        // Note 2, the video review tip, is shown only when the video tab is enabled.
        tvReviewVideoTip.visible(boolean(R.bool.moment_need_video_tab))
        tvReviewVideoTip.text = "2. " + if (videoOnly) {
            string(R.string.add_moment_service_agreement_only_video_2)
        } else {
            string(R.string.add_moment_service_agreement_video_review_tip)
        }
        // The hint picks one of three texts: video-only, photo-or-video when the video tab exists,
        // or photo-only when it does not.
        etNachoContent.hint = if (etNachoContent.boolean(R.bool.moment_need_video_tab)) {
            if (videoOnly) {
                string(R.string.what_s_on_your_mind_video)
            } else {
                string(R.string.what_s_on_your_mind)
            }
        } else {
            string(R.string.what_s_on_your_mind_no_video)
        }
    }

    private fun initContent() {
        // Shows a length counter from 0 to contentMaxLength. Every text change re-evaluates the
        // Post button.
        etNachoContent.wrapperContent(
            this,
            contentConfig = {
                minCount = 0
                maxCount = contentMaxLength
                alwaysShow = true
            },
            onChange = {
                setRightState()
                true
            }
        )
        // fixScrollClash is applied to the text field so it can scroll inside the outer
        // ScrollView.
        etNachoContent.fixScrollClash()
        // When the keyboard opens, the form scrolls so tvAddMoment is in view. Nothing happens
        // when it closes.
        softKeyBoardListener = SoftKeyBoardListener(this, {
            stickyScrollTo(tvAddMoment)
        }, {})
    }

    private fun initPhotoVideo() {
        // The list is cleared before the adapter is built, so the grid always starts empty.
        selectedAssetList.clear()
        // Deleting a photo removes it from the list and then refreshes the grid, the labels and
        // the Post button, in that order.
        photoAdapter = MomentItemPicturePagerAdapter(this, selectedAssetList, onDelete = {
            selectedAssetList.remove(it)
            notifyPhotoData()
            videoOrImageShow()
            setRightState()
        }, onClick = { index, _ ->
            showPreviewDialog(index)
        }, videoOnly = videoOnly)
        // Photos are laid out in three columns with 5 dp gaps both ways.
        photoRecycler.layoutManager = GridLayoutManager(
            this,
            3
        )
        photoRecycler.addGridItemDecoration(5.dp2Px(), 5.dp2Px())
        photoRecycler.adapter = photoAdapter
        // Deleting the video resets videoPath and videoDuration and clears the assets.
        // videoOrImageShow then switches back to the photo grid.
        ivDeleteVideo.click {
            deletePhotoDialog(false) {
                videoPath = ""
                videoDuration = 0L
                selectedAssetList.clear()
                videoOrImageShow()
                setRightState()
            }
        }
        ivPlayVideo.click {
            goPlayVideo(videoUrl = videoPath)
        }
        tvCover.click {
            // The path is copied before navigation so the cover picker gets the value current at
            // click time. The chosen cover comes back through onUpdateCoverEvent.
            val path = videoPath
            go("/videoCover/select") {
                withString("video_path", path)
            }
        }
        videoOrImageShow()
        // The helper's start, success and failure callbacks drive the loading indicator. Success
        // continues with the String overload of addProfileVideo.
        uploadVideoHelper.setUploadCallback(object : UploadVideoHelper.FileUploadCallback {
            override fun onStart() {
                showLoading()
            }

            override fun onSuccess(entity: UploadVideoHelper.UploadEntity) {
                dismissLoading()
                addProfileVideo(entity.videoAttachId, entity.coverAttachId)
            }

            override fun onFailed(e: Exception) {
                dismissLoading()
                logVideoUpload(false)
            }
        })
    }

    private fun showPreviewDialog(index: Int) {
        // The preview gets a snapshot of the paths at open time, not the live list.
        val paths = selectedAssetList.map { it.path }.toList()
        previewDialog =
            AddPicturePreviewDialog(this, paths, index) {
                // The preview's menu offers a single CROP PHOTO action plus a cancel button.
                val builder = MoreDialog.Builder(this)
                builder.addItem(
                    MoreDialog.Item(R.drawable.icon_crop_photo, "CROP PHOTO") to {
                        // The index in it selects both the photo to crop and, through
                        // currentPhotoIndex, where the cropped result is written back.
                        jumpEditPhoto(selectedAssetList[it].path)
                        currentPhotoIndex = it
                        previewDialog?.dismiss()
                    }
                )
                builder.cancelButton()
                builder.build().show()
                false
            }
        previewDialog?.show()
    }

    private fun jumpEditPhoto(path: String) {
        // The edit-photo page opens only after the photo permission request lets the block run.
        PermissionHelper.requestByPhoto(this) {
            ARouter.getInstance().build("/common/editPhoto")
                .withString("edit_photo_url", path)
                .navigation()
        }
    }

    private fun enforceUpdateTags() {
        // Tags are refetched only when the cached hashtag config is local; the response replaces
        // the config and the contents of hashTagList.
        if (TypeConfig.instance.typeHashTag.isLocal) {
            ApiService.api
                .getProfileOption()
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(null, {
                    TypeConfig.instance.updateTypeConfig(it)
                    hashTagList.clear()
                    fillTagsData(it.hashtags)
                    // A response that arrives before initTags has built the adapter, or while tags
                    // are disabled, only updates hashTagList.
                    if (::tagAdapter.isInitialized) tagAdapter.setList(hashTagList)
                }))
        }
    }

    private fun setupChipTextView() {
        with(etNachoContent) {
            // Sets the chip validator for the text field before any chip is added.
            nachoValidator = ChipifyingNachoValidator()
            enableEditChipOnTouch(true, true)
            disableEditChipOnTouch()
            // A chip removed from the text drops every chosen tag with the same description, then
            // refreshes the tag list's selection marks.
            setOnChipRemoveListener {
                chooseHashTagList.removeAll { tag -> tag.descr == it.text }
                notifyTagData()
            }
        }
    }

    private fun videoOrImageShow() {
        // 显示图片列表还是显示视频
        if (boolean(R.bool.moment_need_video_tab) && videoPath.isNotEmpty()) {
            // The video group is shown only when the video tab exists and a video path is set.
            // Otherwise the photo grid is refreshed and shown.
            photoRecycler.gone()
            gpVideo.visible()
            showVideoImage()
        } else {
            gpVideo.gone()
            photoRecycler.visible()
            notifyPhotoData()
        }
        if (!boolean(R.bool.moment_need_video_tab)) {
            // Without a video tab, the label shows the current photo count against a maximum of 9.
            tvAddPhotos.text =
                string(R.string.add_photo_0_max_low, selectedAssetList.size, 9)
            tvAddPhotoContent.text =
                string(R.string.label_add_photo_content_singing)
        } else {
            if (videoOnly) {
                tvAddPhotos.text = string(R.string.label_add_a_video_must)
                tvAddPhotoContent.text = string(R.string.label_add_video_content_singing)
            } else {
                tvAddPhotos.text = string(R.string.label_add_a_moment)
                tvAddPhotoContent.text =
                    string(R.string.label_add_photo_video_content_singing_moment, 9)
            }
            tvAddPhotoContent.visible()
        }
        // When the helper text contains the tips phrase, that phrase is turned into a black link
        // that opens AddMomentTipDialog.
        val mark = string(R.string.label_add_photo_video_content_tips)
        if (tvAddPhotoContent.text.contains(mark)) {
            tvAddPhotoContent.buildSpannableString {
                val i = tvAddPhotoContent.text.indexOf(mark)
                addTextByIndex(tvAddPhotoContent.text.toString(), i, i + mark.length, false) {
                    config(Color.BLACK, isBold = false) {
                        AddMomentTipDialog(this@AddMomentActivity2).show()
                    }
                }
            }
        }
        // Every branch above sets a new tvAddPhotos text first, so exactly one asterisk is added
        // per call, never a growing run of them.
        tvAddPhotos.text = "${tvAddPhotos.text}*"
    }

    private fun initTags() {
        // With hashtags disabled, neither the all-tags button nor tagAdapter is set up.
        if (!boolean(R.bool.moment_need_post_hash_tag)) {
            return
        }
        // The all-tags dialog only adds or removes chips. A true selected flag means the tag was
        // already chosen, so its chip is removed.
        addTags.click {
            val dialog =
                AllTagsDialog(this, etNachoContent.text.length, contentMaxLength, hashTagList, chooseHashTagList)
                { entity, selected ->
                    if (selected) {
                        etNachoContent.removeChip(entity.descr)
                    } else {
                        etNachoContent.addChip(entity.descr)
                    }
                    notifyTagData()
                }
            dialog.show()
        }
        // With no known tags the source row stays hidden and tagAdapter stays uninitialized. A
        // later enforceUpdateTags response will not show it.
        if (hashTagList.isEmpty()) {
            rvLabelSourceList.gone()
            return
        }
        rvLabelSourceList.visible()
        // Only the last tag gets 32 dp of right spacing. With 5 tags, position 4 matches because 4
        // + 1 == 5.
        rvLabelSourceList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                if (parent.getChildAdapterPosition(view) + 1 == hashTagList.size) {
                    outRect.right = 32.dp2Px()
                } else {
                    outRect.right = 0
                }
            }
        })
        tagAdapter = MomentAllTagSourceAdapter(chooseHashTagList).also {
            it.setList(hashTagList)
            it.setOnItemClickListener { _, _, position ->
                val entity = hashTagList[position]
                // This counts how many chosen tags share the clicked tag's id.
                val filterHashTagList = chooseHashTagList.filter { chooseTag ->
                    chooseTag.id == entity.id
                }
                // Clicking a tag that is already chosen acts as a toggle and removes it, so the
                // limit checks below apply only to additions.
                if (filterHashTagList.size >= eachTagMaxTimes) {
                    etNachoContent.removeChip(entity.descr)
                    chooseHashTagList.remove(entity)
                    notifyTagData()
                    return@setOnItemClickListener
                }
                // With a limit of 2, a third distinct tag is refused with a reminder dialog.
                if (chooseHashTagList.size >= totalTagMaxTimes) {
                    MaxTagReminderDialog(
                        this,
                        string(R.string.max_reached),
                        string(R.string.max_tag_reached_detail)
                    ).show()
                    return@setOnItemClickListener
                }
                // The chip must fit in the text together with one extra character. With 1990
                // characters, a 9-character tag gives 2000 and is allowed; a 10-character tag
                // gives 2001 and is silently ignored.
                if (etNachoContent.text.length + hashTagList[position].descr.length + 1 > contentMaxLength) {
                    return@setOnItemClickListener
                }
                // Records the current text length as start, and the tag's length as end, on the
                // shared TagEntity before it is added.
                entity.start = etNachoContent.text.length
                entity.end = entity.descr.length
                chooseHashTagList.add(entity)
                etNachoContent.addChip(entity.descr)
                // Only the clicked row is redrawn to show its selected state.
                tagAdapter.notifyItemChanged(position)
                setRightState()
            }
        }
        // With no item animator, the notifyItemChanged above redraws the row without a change
        // animation.
        rvLabelSourceList.itemAnimator = null
        // Lays the tags out in two horizontally scrolling rows.
        rvLabelSourceList.layoutManager = StaggeredGridLayoutManager(2, RecyclerView.HORIZONTAL)
        rvLabelSourceList.adapter = tagAdapter
    }

    private fun initIntentData() {
        // Missing extras fall back to an empty origin, no video and a mixed photo/video screen.
        openFrom = intent.getStringExtra("OPEN_FROM") ?: ""
        videoPath = intent.getStringExtra("KEY_VIDEO_PATH") ?: ""
        videoOnly =
            intent.getBooleanExtra("VIDEO_ONLY", false)
        // The tag extra is matched by id against hashTagList. It can only be found if that list
        // was already filled from the cached config.
        val tag = intent.getSerializableExtra("OPEN_FROM_ADD_HASHTAG")
        if (tag != null && tag is TypeEntity) {
            hasAddTag = hashTagList.firstOrNull { it.id == tag.key.toString() }
        }
    }

    private fun fillTagsData(list: List<TypeEntity>) {
        // Appends without clearing, so a caller that refills must clear hashTagList first. Each
        // key becomes the id as a string, and each value becomes the description.
        hashTagList.addAll(arrayListOf<TagEntity>().apply {
            list.forEach {
                this += TagEntity().also { entity ->
                    entity.id = it.key.toString()
                    entity.descr = it.value
                }
            }
        }.toMutableList())
    }

    override fun initBeforeSetContent() {
        // Registers for the cover and crop events handled below. onDestroy unregisters.
        EventBusHelper.register(this)
        // Fills tags from the cached config first. enforceUpdateTags may then replace them from
        // the network.
        fillTagsData(TypeConfig.instance.typeHashTag.data)
        enforceUpdateTags()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only OPEN_FROM is read from the new intent. videoPath keeps its earlier value, and when
        // set its preview and metadata are extracted again.
        openFrom = intent?.getStringExtra("OPEN_FROM") ?: ""
        if (videoPath.isNotEmpty()) {
            showVideoImage()
        }
    }

    private fun setRightState() {
        // Text or tags alone never enable Post. At least one asset or a video path is required.
        if (selectedAssetList.isEmpty() && videoPath.isEmpty()) {
            rightText?.setTextColor(color(R.color.text_sub_theme))
            rightText?.isEnabled = false
        } else {
            rightText?.setTextColor(color(R.color.text_theme))
            rightText?.isEnabled = true
        }
    }

    private fun showVideoImage() {
        // The handler drops any exception thrown inside this coroutine, so a failed extraction
        // leaves the preview and metadata unchanged.
        CoroutineScope(Dispatchers.Main + CoroutineExceptionHandler { _, _ -> }).launch(Dispatchers.Main) {
            // Only opening the retriever happens on the IO dispatcher. Reading the frame and
            // metadata happens back on the main dispatcher.
            val retriever = withContext(Dispatchers.IO) { openMediaRetriever(videoPath) }
            try {
                videoCover = retriever.frameAtTime
                // Duration metadata is in milliseconds and is stored in whole seconds: "15500"
                // becomes 15500 / 1000 = 15. Missing values become 0.
                videoDuration =
                    (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt() ?: 0) / 1000L
                videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
                videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
            } finally {
                retriever.release()
            }
            // The preview views are shown only after the retriever has been released in the
            // finally block.
            ivVideo.visible()
            ivDeleteVideo.visible()
            ivPlayVideo.visible()
            ivDeleteVideo.visible()
            ivVideo.load(videoCover)
            videoCover?.let { bitmap ->
                uploadVideoHelper.setCover(bitmap)
            }
            // The helper receives the cover, when a frame exists, and the path with its seconds,
            // width and height for its own upload flow.
            uploadVideoHelper.setVideo(videoPath, videoDuration, videoWidth, videoHeight)
        }
    }

    /**
     * Changes its argument: every missing path is removed from photos. With [a, b] where b is
     * missing, photos becomes [a] and the result is true.
     */
    private fun isPathsNotFound(photos: MutableList<String>): Boolean {
        val notFoundPathList = mutableListOf<String>()
        photos.forEach {
            if (!FileUtils.isFileExists(it)) {
                notFoundPathList.add(it)
            }
        }
        photos.removeAll(notFoundPathList)
        return notFoundPathList.isNotEmpty()
    }

    private fun postMoment() {
        val photos = selectedAssetList.map { it.path }.toMutableList()
        // Missing files only trigger a toast. The moment is still posted with the remaining paths.
        if (isPathsNotFound(photos)) {
            ToastUtils.textToast(string(R.string.image_path_not_found))
        }
        val content = etNachoContent.rawText!!
        // The current time in milliseconds, the raw text, the existing photo paths and the chosen
        // tags are bundled for PostMomentService, which does the actual post.
        val moment = CacheMoment(System.currentTimeMillis(), content, photos, chooseHashTagList)
        startService(Intent(this, PostMomentService::class.java).apply {
            putExtra("moment_cache", moment)
        })
        // The screen closes right after handing off, without waiting for the service.
        finish()
    }

    /**
     * The loading indicator shown here is dismissed by whichever step of the chain ends it, on
     * failure or in uploadVideoSuccess.
     */
    private fun uploadVideo() {
        showLoading()
        getAwsSign()
    }

    private fun getAwsSign() {
        videoPath?.let {
            val file = File(it)
            // Asks the server for an upload URL with the file's metadata. The extension is the
            // text after the last dot: "clip.mp4" gives "mp4", and a name without a dot gives "".
            ApiService.api.getAwsSign(
                duration = videoDuration.toInt(),
                fileType = "video",
                fileName = file.name,
                extName = it.substringAfterLast('.', ""),
                width = videoWidth,
                height = videoHeight,
                size = file.length(),
                hash = file.hashCode().toString().md5Characters32()
            )
                .compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber(
                        this,
                        {
                            // In this lambda, it is the server response. Its s3url and attachId
                            // feed the raw upload.
                            uploadVideoToAws(it.s3url, it.attachId)
                        },
                        {
                            logVideoUpload(false)
                            dismissLoading()
                            ToastUtils.textToast(it.message)
                        },
                    )
                )
        }
    }

    private fun uploadVideoToAws(s3Url: String, attachId: Int) {
        val file = File(videoPath)
        //video
        val body = file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
        val multipartBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, body)
        val request = Request.Builder().url(s3Url).put(body).build()
        // OkHttp runs these callbacks off the main thread, so every UI step is wrapped in
        // runOnUiThread.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Flog.e("Fail:${e.message}")
                // A transport failure only dismisses the loading indicator, with no toast or
                // analytics event.
                runOnUiThread {
                    dismissLoading()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is not read. Closing first frees the connection, and the status code
                // stays readable for isSuccessful.
                response.close()
                if (response.isSuccessful) {
                    runOnUiThread {
                        // The attach id from the sign step is passed on as a string to tie the
                        // cover to the uploaded video.
                        uploadCover(attachId.toString())
                    }
                } else {
                    runOnUiThread {
                        logVideoUpload(false)
                        dismissLoading()
                        ToastUtils.textToast(string(R.string.net_error))
                    }
                }
            }
        })
    }

    /**
     * Fails the post when no cover frame exists. On success only the first returned PhotoEntity is
     * used as the cover.
     */
    private fun uploadCover(videoAttachId: String) {
        videoCover?.let {
            // The current videoCover bitmap, the extracted frame or a picked replacement, is
            // converted to bytes and sent as a form part named file.
            val fileBinary = ConvertUtils.bitmap2Bytes(it)
            val part = MultipartBody.Part.createFormData(
                "file", "cover", fileBinary.toRequestBody(
                    "multipart/form-data".toMediaTypeOrNull()
                )
            )
            // On success, the first returned entity becomes the cover, and the PhotoEntity
            // overload of addProfileVideo finishes the post.
            ApiService.api
                .uploadFile(mutableListOf(part))
                .compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber(
                        this,
                        { list ->
                            addProfileVideo(videoAttachId, list.first())
                        },
                        {
                            logVideoUpload(false)
                            dismissLoading()
                            ToastUtils.textToast(it.message)
                        }
                    )
                )
        } ?: run {
            logVideoUpload(false)
            dismissLoading()
            ToastUtils.textToast(string(R.string.net_error))
        }
    }

    private fun addProfileVideo(videoAttachId: String, coverEntity: PhotoEntity) {
        // This overload sends the trimmed visible text as the caption, unlike the String overload,
        // which uses rawText.
        val caption = etNachoContent.text.toString().trim()
        // Tag ids are joined with ", ", for example "3, 7". With no tags, an empty string is sent.
        val hashTag = if (chooseHashTagList.isNotEmpty()) {
            chooseHashTagList.joinToString(", ") { it.id }
        } else null
        ApiService.api.addProfileVideo(videoAttachId, coverEntity.attachId, caption, tag = hashTag ?: "")
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    {
                        logVideoUpload()
                        uploadVideoSuccess(it)
                    },
                    {
                        dismissLoading()
                        // An already-uploaded-video error clears the video state, returns to the
                        // photo layout and shows a dedicated dialog, without a failed analytics
                        // event.
                        if (it.code == ErrorCode.VIDEO_FAIL_UPLOADED.code) {
                            videoPath = ""
                            videoDuration = 0L
                            selectedAssetList.clear()
                            videoOrImageShow()
                            setRightState()
                            CustomAlertDialog.showVideoUploadedDialog(this).show()
                        } else {
                            logVideoUpload(false)
                            ToastUtils.textToast(it.message)
                        }
                    }
                )
            )
    }

    /**
     * Reached from uploadVideoHelper's success callback. It finishes the post with the attachment
     * ids and the same success and failure handling.
     */
    private fun addProfileVideo(videoId: String, coverId: String) {
        val caption = etNachoContent.rawText.trim()
        var hashTag: String? = null
        // The caption is sent unchanged unless chosen tags exist and text remains after taking
        // them out.
        var completeCaption = caption
        if (chooseHashTagList.isNotEmpty()) {
            hashTag = chooseHashTagList.joinToString(", ") { it.id }
            // Tag descriptions "#a" and "#b" join as "#a #b". A caption "#a #b hello" becomes "#a
            // #b\n hello", with the tags moved to their own first line.
            val hashTagString = chooseHashTagList.joinToString(" ") { it.descr }
            val captionWithoutTags = caption.replace(hashTagString, "")
            // If the caption is only the tags, so nothing remains after removal, the original
            // caption is kept. Only an exact run of the tags in chosen order is removed.
            if (captionWithoutTags.isNotEmpty()) {
                completeCaption = "$hashTagString\n$captionWithoutTags"
            }
        }
        ApiService.api.addProfileVideo(videoId, coverId, completeCaption, tag = hashTag ?: "")
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    {
                        logVideoUpload()
                        uploadVideoSuccess(it)
                    },
                    {
                        logVideoUpload(false)
                        dismissLoading()
                        ToastUtils.textToast(it.message)
                    }
                )
            )
    }

    /**
     * Rebinds the whole grid, because deletes, picker results and crops all change the list in
     * place.
     */
    private fun notifyPhotoData() {
        photoAdapter.notifyDataSetChanged()
    }

    private fun notifyTagData() {
        if (::tagAdapter.isInitialized) tagAdapter.notifyDataSetChanged()
    }

    /**
     * Adds the new video to the cached user's profile videos, tells other screens through
     * UpdateProfileVideoEvent, and then closes this screen.
     */
    private fun uploadVideoSuccess(videoEntity: ProfileVideoEntity) {
        UserManager.instance.getUser()?.let { it.profileVideo = it.profileVideo + videoEntity }
        EventBusHelper.post(UpdateProfileVideoEvent())
        ToastUtils.textToast(string(R.string.video_success), level = ToastUtils.TOAST_LEVEL_SUCCESS)
        dismissLoading()
        finish()
    }

    /**
     * Called without an argument to log success. Every failure path passes false.
     */
    private fun logVideoUpload(success: Boolean = true) {
        AnalysisHelper.logEvent(
            "Edit_Profile_Post_Video_Page_Post",
            hashMapOf(
                "Result" to if (success) "Successful" else "Failed",
                "Key_Page_Open_From" to openFrom
            )
        )
    }

    /**
     * Asks before discarding when anything was entered: non-blank text, any asset, a video or a
     * tag. Otherwise the screen closes at once.
     */
    private fun showBackDialog() {
        if (etNachoContent.text.trim().isNotEmpty()
            || selectedAssetList.size >= 1
            || videoPath.isNotEmpty()
            || chooseHashTagList.size > 0
        ) {
            CustomAlertDialog.getDiscardDialog(this) {
                finish()
            }.show()
        } else {
            finish()
        }
    }

    private fun handleResult(data: Intent?) {
        // Results without extras or without a selected_assets list are ignored.
        data?.extras?.run {
            getParcelableArrayList<AssetEntity>("selected_assets")?.let {
                // An empty selection keeps the current assets. A non-empty one replaces them
                // completely.
                if (it.isNotEmpty()) {
                    selectedAssetList.clear()
                    selectedAssetList.addAll(it)
                    // When the first asset's type equals 2, its path becomes videoPath, which
                    // makes Post use the video upload chain. A non-matching result does not clear
                    // an earlier videoPath.
                    if (it.first().type == 2) {
                        videoPath = it.first().path
                    }
                    notifyPhotoData()
                    videoOrImageShow()
                    setRightState()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateCoverEvent(event: ChangeCoverEvent) {
        // The new bitmap becomes the cover that uploadCover sends and that the preview shows.
        videoCover = event.bitmap
        ivVideo.load(videoCover)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoCropEvent(event: ClipPhotoEvent) {
        // The cropped image replaces the path at the index saved when the crop was chosen. The
        // index then goes back to 0.
        selectedAssetList[currentPhotoIndex].path = event.imageClipData.imagePath
        currentPhotoIndex = 0
        notifyPhotoData()
    }

    override fun onBackPressed() {
        showBackDialog()
    }

    override fun onDestroy() {
        // The cover bitmap is recycled before unregistering, so it must not be used after this
        // point.
        videoCover?.recycle()
        EventBusHelper.unregister(this)
        softKeyBoardListener?.destroy()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results for request code 10001 are passed to handleResult.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            handleResult(data)
        }
    }

    /**
     * The delete action runs only when the user taps OK. isPhoto picks whether the photo or the
     * video warning text is shown.
     */
    private fun deletePhotoDialog(isPhoto: Boolean, delete: () -> Unit) {
        CustomAlertDialog(
            this,
            content = string(if (isPhoto) R.string.post_delete_photo_tips else R.string.post_delete_video_tips),
            rightText = string(R.string.label_ok),
            leftText = string(R.string.label_cancel),
            rightAction = { delete() },
        ).show()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Touches outside the text field hide the keyboard. The event is still dispatched normally
        // and never consumed here.
        hideInputWhenTouchOtherView(ev, mutableListOf(etNachoContent))
        return super.dispatchTouchEvent(ev)
    }

    private fun stickyScrollTo(view: View) {
        // The scroll target is read from view.top when the 400 ms delay ends, not when the call is
        // made.
        view.postDelayed({
            scrollView.smoothScrollTo(0, view.top)
        }, 400)
    }
}
