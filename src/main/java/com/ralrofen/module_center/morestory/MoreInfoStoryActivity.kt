/*
 * Edits one of two profile stories for the current user, chosen by the "type" intent extra:
 * "businessStory" shows category and occupation pickers, and any other type shows a photo grid.
 * initView reads the extras, loads the stored text into a length-limited editor and builds the
 * section for that type. Edits and picked photos update the fields that checkSaveBtn checks before
 * it enables the toolbar save button. Saving either posts the business fields directly or first
 * uploads new local photos and then sends the attachment ids. On server success the cached user is
 * updated, an UpdateMoreInfoStoryEvent is posted and the screen closes.
 */
package com.ralrofen.module_center.morestory

import android.view.MotionEvent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.StoryResultEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.event.UpdateMoreInfoStoryEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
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
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R

import java.io.File

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Deprecated("拆分了,不好维护")
class MoreInfoStoryActivity : BaseActivity() {
    private val tvTitle by bind<TextView>(R.id.tvTitle)
    /**
     * Created by toolbar.right in initView, so it is nullable; backCall and checkSaveBtn treat a
     * null button as disabled.
     */
    private var btnDone: TextView? = null
    private val rvPhotos by bind<RecyclerView>(R.id.rv_photos)
    private val llCategory by bind<LinearLayout>(R.id.ll_category)
    private val llOccupation by bind<LinearLayout>(R.id.ll_occupation)
    private val tvOccupation by bind<TextView>(R.id.tv_occupation)
    private val tvTips by bind<TextView>(R.id.tv_tip)
    private val tvCategory by bind<TextView>(R.id.tv_category)
    private val tvPhotoCount by bind<TextView>(R.id.tv_photo_count)
    private val ceEditView by bind<EditText>(R.id.ce_text)
    private val occupationTitle by bind<TextView>(R.id.occupation_title)

    /**
     * Stays empty when the extra is missing, and any value other than "businessStory" takes the
     * photo path.
     */
    private var moreInfoStoryType = ""
    /**
     * Holds the trimmed text last reported by the editor listener; this is the value sent on save.
     */
    private var moreInfoContent = ""
    private var occupationId: Long = 0
    private var categoryId: Long = 0
    /**
     * Snapshot of the loaded text that backCall compares against to detect unsaved edits.
     */
    private var oldMoreInfoContent = ""
    private var photoAdapter: MoreInfoStoryGalleryAdapter? = null
    /**
     * Real entries are always inserted before the trailing "photo_placeHolder" entry, so size - 1
     * counts real photos and lastIndex is the insertion point. For example, with two photos the
     * size is 3.
     */
    private val photos = mutableListOf("photo_placeHolder")

    /**
     * Read once at construction with !!, so a logged-in user must exist; edits are made on this
     * object and written back to UserManager only after the server succeeds.
     */
    private var userInfo: UserEntity = UserManager.getInstance().user!!
    private var occupationStr = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_more_info_story
    }

    override fun onBackPressed() {
        backCall()
    }

    private fun backCall() {
        // Stored attachments loaded into photos also count here, so a body-shape story that
        // already has photos always shows the discard dialog, even when nothing changed.
        if (oldMoreInfoContent == ceEditView.text.toString() && photos.size <= 1) {
            finish()
        } else {
            // The save option fires the done button only while it is enabled, so it reuses
            // saveInfo and its checks through performClick.
            CustomAlertDialog.getDiscardDialog(
                this,
                btnDone?.isEnabled ?: false,
                rightAction = {
                    if (btnDone?.isEnabled == true) btnDone?.performClick()
                },
                leftAction = { finish() }
            ).show()
        }
    }

    override fun initView() {
        // Registered first so that SelectedMutablePhotoEvent from the photo picker reaches
        // onEvent.
        registerEventBus()
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            backCall()
        }
        btnDone = toolbar.right(
            getString(com.ralrofen.common.R.string.label_save_down),
            fontRes = com.ralrofen.libs.R.font.mm_hind_medium
        )
        btnDone?.click { saveInfo() }

        val getTitle = intent.getStringExtra("title")
        moreInfoStoryType = intent.getStringExtra("type") ?: ""
        tvTitle.text = getTitle

        ceEditView.hint = intent.getStringExtra("hint")

        initContent()
        // Runs after initContent has set the text, so the button always starts disabled whatever
        // the listener did during setText.
        checkSaveBtn(false)

        if (moreInfoStoryType == "businessStory") {
            initCategory()
            initOccupation()
        } else {
            initPhotos()
        }

        // Makes the editor taller (230 dp) when the user's font scale is above 1.0.
        if (UserManager.getInstance().userSetFontScale > 1.0f) ceEditView.layoutParams.height =
            230.dp2Px()
    }

    private fun initOccupation() {
        llOccupation.visible()
        occupationTitle.visible()
        val typeOccupation = TypeConfig.getInstance().typeOccupation

        occupationStr = if (moreInfoStoryType == "businessStory") {
            userInfo.businessStory.smallerContent
        } else {
            userInfo.bodyShapeStory.smallerContent
        }
        tvOccupation.text = occupationStr
        // Reverse lookup of the key by its label; if several entries match, the last one wins, and
        // if none match occupationId stays 0.
        if (occupationStr.isNotEmpty()) {
            for (item in typeOccupation.data) {
                if (item.value == occupationStr) {
                    occupationId = item.key
                }
            }
        }

        llOccupation.click {
            showDataChooseDialog(
                occupationId,
                getString(com.ralrofen.common.R.string.label_occupation),
                typeOccupation,
                supportBlank = false
            ) {
                occupationId = it
                occupationStr = typeOccupation.getValueByKey(occupationId)
                tvOccupation.text = occupationStr
                // Also requires non-empty content and an occupation label; checkSaveBtn still
                // applies its length and photo rules on top.
                checkSaveBtn(moreInfoContent.isNotEmpty() && occupationStr.isNotEmpty())
            }
        }
    }

    /**
     * Wrapper around BottomSelectedDialog that logs "skip" on cancel and "filled" on selection,
     * then passes the chosen key to onItemClick.
     */
    private fun showDataChooseDialog(
        defaultData: Long,
        title: String,
        valueList: TypeEntityList,
        multiNum: Int = 1,
        supportBlank: Boolean = true,
        subTitle: String = "",
        chooseAtLeastOne: Boolean = false,
        genderToPlural: Boolean = false,
        onItemClick: (Long) -> Unit = {}
    ) {
        BottomSelectedDialog(
            this,
            valueList,
            defaultData,
            supportBlank,
            multiNum,
            subTitle,
            title,
            {
                AnalysisHelper.logEvent("Edit_Profile_Option_View", hashMapOf("Result" to "skip"))
            },
            {
                AnalysisHelper.logEvent("Edit_Profile_Option_View", hashMapOf("Result" to "filled"))
                onItemClick.invoke(it)
            },
            chooseAtLeastOne,
            genderToPlural
        ).show()
    }

    private fun initContent() {
        moreInfoContent =
            if (moreInfoStoryType == "businessStory") userInfo.businessStory.content else userInfo.bodyShapeStory.content
        // The second lambda stores the trimmed text and returns true. The third gets the editor's
        // done flag and, for business stories, also needs an occupation label on screen.
        ceEditView.wrapperContent(this, {
            minCount = MIN_INPUT_LENGTH
            maxCount = MAX_INPUT_LENGTH
        }, { editable ->
            editable?.apply {
                moreInfoContent = trim().toString()
            }
            true
        }, { done ->
            checkSaveBtn(done && (moreInfoStoryType != "businessStory" || tvOccupation.text.isNotEmpty()))
        })
        // Taken from the stored content, not from the editor, so backCall compares against what
        // the server last had.
        oldMoreInfoContent = moreInfoContent
        ceEditView.setText(oldMoreInfoContent)
    }

    private fun checkSaveBtn(enable: Boolean) {
        // Saving needs the caller's flag, at least one real photo outside business story mode and
        // more than 200 trimmed characters. For example, 200 characters still disables it.
        val (first, second) = if (enable && (moreInfoStoryType == "businessStory" || photos.size > 1) && ceEditView.text.trim().length > 200)
            Pair(true, com.ralrofen.common.R.color.text_theme)
        else Pair(false, com.ralrofen.common.R.color.color_888888)

        btnDone?.apply {
            isEnabled = first
            setTextColor(context.color(second))
        }
    }

    private fun initCategory() {
        llCategory.visible()
        // A subCategoryId of 0 counts as unset and defaults to the first business story type,
        // written straight into userInfo; data[0] needs that list to be non-empty.
        if (userInfo.businessStory.subCategoryId == 0L) {
            userInfo.businessStory.subCategoryId =
                TypeConfig.getInstance().typeBusinessStory.data[0].key
        }
        categoryId = userInfo.businessStory.subCategoryId
        val title =
            TypeConfig.getInstance().typeBusinessStory.getValueByKey(userInfo.businessStory.subCategoryId)
        if (title.isNotEmpty()) {
            tvCategory.text = title
        }

        // Changing the category does not call checkSaveBtn, so picking a category alone never
        // enables saving.
        llCategory.click {
            BottomSelectedDialog(
                this,
                TypeConfig.getInstance().typeBusinessStory,
                defaultData = categoryId,
                supportBlank = false,
                multipleNum = 1,
                onCancelClick = {},
                onSelectClick = {
                    categoryId = it
                    val text =
                        TypeConfig.getInstance().typeBusinessStory.getValueByKey(categoryId)
                    tvCategory.text = text
                },
                chooseAtLeastOne = false
            ).show()
        }
    }

    private fun initPhotos() {
        rvPhotos.visible()
        tvTips.visible()
        tvPhotoCount.visible()
        occupationTitle.gone()
        tvPhotoCount.text =
            string(com.ralrofen.common.R.string.add_photo_0_6, userInfo.bodyShapeStory.attachments.size)
        // Stored URLs go in at index 0, ahead of the placeholder. attachments gets the matching
        // entities in the same order, so grid positions line up for deleteTip.
        photos.addAll(0, userInfo.bodyShapeStory.attachments.map { it.url })
        attachments.addAll(userInfo.bodyShapeStory.attachments)
        photoAdapter = MoreInfoStoryGalleryAdapter(MAX_SELECT_PHOTOS, true).apply {
            setNewInstance(photos)
            setAddItemClick { jumpAddPhoto() }
            setItemClick { position ->
                val result = photos.subList(0, photos.lastIndex)
                val showPhotos =
                    result.map { PhotoEntity(image = it) }.toMutableList() as ArrayList<PhotoEntity>
                // A negative position is clamped to 0 before it is passed as the browser's start
                // index.
                val index = if (position < 0) 0 else position
                "/common/photoBrowser".go {
                    this.withString("photos", JsonUtil.toJson(showPhotos))
                    this.withInt("index", index)
                    this.withString("user_entity", JsonUtil.toJson(UserManager.getInstance().user))
                    this.withBoolean("is_preview", true)
                    this.withString("OPEN_FROM", "open_from_more_info_edit")
                }
            }
            setDeleteClick { path, position -> deleteTip(path, position) }
        }
        rvPhotos.apply {
            layoutManager = GridLayoutManager(this@MoreInfoStoryActivity, 3)
            adapter = photoAdapter
            addGridItemDecoration(5.dp2Px(), 5.dp2Px())
        }
    }

    /**
     * Holds only the server-side photos loaded in initPhotos. Local files picked later are not
     * added, so deleting at or past its size leaves it unchanged; with two stored and one new
     * photo, deleting position 2 removes nothing here.
     */
    private var attachments = mutableListOf<AttachmentEntity>()

    private fun deleteTip(path: String, position: Int) {
        CustomAlertDialog(this,
            content = string(com.ralrofen.module_center.R.string.label_delete_photo_tip),
            leftText = string(com.ralrofen.common.R.string.label_cancel),
            rightText = string(com.ralrofen.common.R.string.label_yes),
            rightAction = {
                photoAdapter?.remove(path)
                if (attachments.isNotEmpty() && position < attachments.size) {
                    attachments.removeAt(position)
                }
                tvPhotoCount.text =
                    string(com.ralrofen.common.R.string.add_photo_0_6, photos.size - 1)
                checkSaveBtn(photos.size > 1)
            }).show()
    }

    private fun saveInfo() {
        // Business stories send fields only; other types may need to upload photos first.
        if (moreInfoStoryType == "businessStory") updateBusiness() else uploadPhotoAndUpdate()
    }

    /**
     * Loading shows before the request and is dismissed in onComplete. Success passes the server's
     * attachment list to onSuccess, and errors are shown as a toast.
     */
    private fun updateMoreInfo(params: Map<String, String>, onSuccess: (List<AttachmentEntity>) -> Unit) {
        showLoading()
        ApiService.api.updateMoreInfo(params)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<StoryResultEntity?>(onSuccess = {
                onSuccess.invoke(it.attachments)
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
                dismissLoading()
            }))
    }

    private fun uploadPhotoAndUpdate() {
        val realAdd = arrayListOf<String>()
        photos.forEach {
            // Only paths that are existing local files are uploaded; stored URL entries are not
            // local files, and their ids come from attachments instead.
            if (it != "photo_placeHolder" && File(it).isFile) {
                realAdd.add(it)
            }
        }
        if (photos.isNotEmpty() && realAdd.isNotEmpty()) {
            showLoading()
            // The selected files are compressed into multipart parts. The upload result's
            // PhotoEntity list supplies the new attachIds for updateBodyShape.
            CompressorPhoto().startByBody(this@MoreInfoStoryActivity, realAdd) { part ->
                val requestBody = part.build().parts.toMutableList()
                ApiService.api.uploadFile(requestBody)
                    .compose(RxUtil.ioMain())
                    .subscribe(
                        HttpResultSubscriber(this,
                            onSuccess = {
                                dismissLoading()
                                updateBodyShape(it)
                            },
                            onError = {
                                dismissLoading()
                            })
                    )
            }
        } else {//用数据接口的数据来更新
            // With no new local files, only the ids of the already stored attachments are sent.
            updateBodyShape(null)
        }
    }

    private fun updateBodyShape(photoEntity: List<PhotoEntity>?) {
        val params = mutableListOf<String>()

        // Entries with empty ids are skipped. Existing ids come first, then uploaded ones, joined
        // by commas: "a", "b" plus uploaded "c" gives "a,b,c".
        val attachIds = attachments.filter { it.id.isNotEmpty() }.map { it.id }
        if (photoEntity == null || photoEntity.isEmpty()) {
            params.addAll(attachIds)
        } else {
            params.addAll(attachIds)
            params.addAll(photoEntity.map { it.attachId })
        }

        val map = mapOf(
            "categoryName" to moreInfoStoryType,
            "moreInfoData[content]" to this.moreInfoContent,
            "moreInfoData[attachIds]" to params.joinToString(",")
        )
        // On success the cached story takes the sent text, and its attachments are replaced with
        // the list the server returned.
        updateMoreInfo(map) {
            userInfo.bodyShapeStory.let { story ->
                story.content = moreInfoContent
                story.attachments.clear()
                story.attachments.addAll(it)
            }
            //userInfo 更新
            UserManager.getInstance().user = userInfo
            EventBusHelper.post(
                UpdateMoreInfoStoryEvent(
                    type = moreInfoStoryType
                )
            )
            finish()
        }
    }

    /**
     * The occupation is sent as the label shown on screen, not as occupationId.
     */
    private fun updateBusiness() {
        val map = mapOf(
            "categoryName" to moreInfoStoryType,
            "moreInfoData[content]" to this.moreInfoContent,
            "moreInfoData[subCategoryId]" to categoryId.toString(),
            "moreInfoData[smallerContent]" to tvOccupation.text.toString(),
        )
        updateMoreInfo(map) {
            userInfo.businessStory.let { body ->
                body.content = moreInfoContent
                body.subCategoryId = categoryId
                body.smallerContent = tvOccupation.text.toString()
            }
            UserManager.getInstance().user = userInfo
            EventBusHelper.post(
                UpdateMoreInfoStoryEvent(
                    type = moreInfoStoryType
                )
            )
            finish()
        }
    }

    private fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(this) {
            // lastIndex equals the number of real photos, so this is the number of free slots:
            // with 2 photos, 6 - 2 = 4.
            val selectedSiz = MAX_SELECT_PHOTOS - photos.lastIndex
            "/common/addPhoto".go {
                this.withBoolean("support_mutable", true)
                this.withInt("photo_type", 800)
                this.withInt("max_selected_size", selectedSiz)
                this.withBoolean("show_bottom_tip", false)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        // 800 matches the photo_type that jumpAddPhoto passes, so picks made by other screens are
        // ignored.
        if (event.photoType == 800) {
            event.photos.forEach {
                // A path already in the list is skipped with a toast, and a null truePath is
                // ignored.
                if (photos.contains(it.truePath)) {
                    ToastUtils.textToast(com.ralrofen.common.R.string.moment_photo_has_exist)
                } else {
                    it.truePath?.apply {
                        // Inserting at lastIndex keeps the placeholder last.
                        photos.add(photos.lastIndex, this)
                    }
                }
            }
            tvPhotoCount.text = string(com.ralrofen.common.R.string.add_photo_0_6, photos.size - 1)
            photoAdapter?.setList(photos)
            // Passing true only lifts the caller's condition; the length rule and the real-photo
            // rule still apply.
            checkSaveBtn(true)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Hides the keyboard when a touch lands outside the editor, then dispatches the event as
        // usual.
        hideInputWhenTouchOtherView(ev, mutableListOf(ceEditView))
        return super.dispatchTouchEvent(ev)
    }

    private fun showSaveDialog() {
        CustomAlertDialog(
            this,
            content = "Would your like to save your changes?",
            leftText = "SAVE",
            rightText = "DISCARD",
            leftAction = { saveInfo() },
            rightAction = { finish() }
        ).show()
    }

    companion object {
        /**
         * Passed to wrapperContent as the editor limits; checkSaveBtn checks the same 200 as a
         * literal of its own.
         */
        const val MIN_INPUT_LENGTH = 200
        const val MAX_INPUT_LENGTH = 2000
        const val MAX_SELECT_PHOTOS = 6
    }
}
